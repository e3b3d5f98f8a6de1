// Stand-in for the photo editor's stamp catalogue server (OpenCamera.STAMP_API_URL, not reachable here): the catalogue and its files.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stub.backend.Views.obj;

/**
 * GET /properties/camera answers the catalogue in the shape CameraProperties reads: "background", a list of files,
 * and "stamp", a list of groups with a "title" and their own "stamp" list; a file has "image", "image_byte",
 * "thumbnail" and "thumbnail_byte". GET /stamps/{name}.png serves each file: a plain placeholder PNG (a solid disc
 * or square for a stamp, a filled rectangle for a background), made once.
 */
final class StampCatalogue {
    private StampCatalogue() { }

    /** File name to its shape: disc, square (stamps, on a clear ground) or fill (backgrounds); and its colour. */
    private static final Object[][] FILES = {
            {"bg-pink", "fill", new Color(0xF8BBD0)}, {"bg-sky", "fill", new Color(0xB3E5FC)},
            {"stamp-red-disc", "disc", new Color(0xE53935)}, {"stamp-blue-square", "square", new Color(0x1E88E5)},
    };

    private static final Map<String, byte[]> PNGS = new LinkedHashMap<>();

    static synchronized byte[] png(String name, boolean thumbnail) {
        return PNGS.computeIfAbsent(name + (thumbnail ? "-s" : ""), k -> {
            for (Object[] f : FILES) {
                if (!f[0].equals(name)) continue;
                int size = thumbnail ? 48 : "fill".equals(f[1]) ? 300 : 120;
                BufferedImage img = new BufferedImage(size, "fill".equals(f[1]) ? size * 4 / 3 : size, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor((Color) f[2]);
                if ("disc".equals(f[1])) g.fillOval(0, 0, img.getWidth(), img.getHeight());
                else g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.dispose();
                return Store.encode(img, "png");
            }
            return null;
        });
    }

    static void register(BackendServer b) {
        b.get("/properties/camera", r -> {
            List<Object> backgrounds = new ArrayList<>();
            List<Object> stamps = new ArrayList<>();
            for (Object[] f : FILES) {
                Map<String, Object> file = file(r.v.base, (String) f[0]);
                if ("fill".equals(f[1])) backgrounds.add(file);
                else stamps.add(file);
            }
            return obj("background", backgrounds, "stamp", List.of(obj("title", "Shapes", "stamp", stamps)));
        });
    }

    private static Map<String, Object> file(String base, String name) {
        return obj("image", base + "/stamps/" + name + ".png", "image_byte", png(name, false).length,
                "thumbnail", base + "/stamps/" + name + "-s.png", "thumbnail_byte", png(name, true).length);
    }

    /** Serves /stamps/{name}.png or /stamps/{name}-s.png (its thumbnail). */
    static void serve(HttpExchange ex, String raw) throws IOException {
        String name = raw.substring("/stamps/".length()).replaceAll("\\.png$", "");
        boolean thumbnail = name.endsWith("-s");
        byte[] body = png(thumbnail ? name.substring(0, name.length() - 2) : name, thumbnail);
        if (body == null) BackendServer.send(ex, 404, "text/plain; charset=UTF-8", "no such stamp".getBytes(StandardCharsets.UTF_8));
        else BackendServer.send(ex, 200, "image/png", body);
    }
}
