package jp.lanmezo.coordisnap;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.lanmezo.coordisnap.home.HomeActivity;

import static org.junit.Assert.assertEquals;

/**
 * Opens every Activity of the manifest with the extras its callers pass, and checks that the
 * views its own code looks up (findViewById on the activity) are on the screen.
 */
public class ScreensTest extends AppTestBase {

    interface Starter {
        Intent start(AppCompatActivity host) throws Exception;
    }

    private final Map<String, Starter> screens = new LinkedHashMap<>();

    private void screen(Class<? extends Activity> cls, Starter starter) {
        screens.put(cls.getName(), starter);
    }

    private void declareScreens() {
        screen(HomeActivity.class, host -> {
            HomeActivity.startActivity(host);
            return startedBy(host);
        });
    }

    @Test
    public void everyScreenOpensWithItsViews() throws Exception {
        declareScreens();
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, Starter> entry : screens.entrySet()) {
            try {
                Activity activity = open(entry.getValue().start(host()));
                for (String id : idsLookedUp(entry.getKey())) {
                    int res = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
                    if (activity.findViewById(res) == null) {
                        problems.add(entry.getKey() + ": no view #" + id);
                    }
                }
            } catch (Throwable e) {
                problems.add(entry.getKey() + ": " + e);
            }
        }
        assertEquals(String.join("\n", problems), 0, problems.size());
    }

    /** The ids that the activity's source looks up on itself with findViewById(R.id.x). */
    private static List<String> idsLookedUp(String className) throws Exception {
        File source = new File("src/main/java/" + className.replace('.', '/') + ".java");
        String text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("[^.\\w]findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)").matcher(text);
        List<String> ids = new ArrayList<>();
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }
}
