/*
 * Reads a raw resource fully into memory in 4 KB chunks until the end of the stream, then decodes
 * all of it as UTF-8 text.
 */
package jp.lanmezo.coordisnap.util;

import android.content.Context;
import android.support.annotation.RawRes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads files bundled in res/raw.
 */
public class RawResourceUtils {

    private RawResourceUtils() {
    }

    /**
     * The whole raw resource as UTF-8 text.
     */
    public static String getRawResourceString(Context context, @RawRes int resId) throws IOException {
        InputStream in = context.getResources().openRawResource(resId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding runs once after all bytes are collected, so a multi-byte character split
            // across two chunks stays whole.
            return out.toString("UTF-8");
        } finally {
            // Closes the stream even when reading or decoding throws.
            in.close();
        }
    }
}
