package jp.obralia.opencameraandroid.model;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * A named group of stamp items; its title image is cached in the files directory as the title's
 * hash code plus ".png".
 */
public class StampItem {

    public String title;
    public List<Item> stamp;

    public File getTitleFile(Context context) {
        return new File(context.getFilesDir(), title.hashCode() + ".png");
    }
}
