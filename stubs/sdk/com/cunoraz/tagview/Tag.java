// Stand-in for com.cunoraz.tagview's Tag (not served by any registry here): one tag's text and looks.
package com.cunoraz.tagview;

import android.graphics.Color;

public class Tag {

    public String text;
    public int tagTextColor = Color.WHITE;
    public int layoutColor = Color.rgb(0xaa, 0xaa, 0xaa);
    public int layoutColorPress = Color.rgb(0x88, 0x88, 0x88);
    /** Corner radius in dp. */
    public float radius = 100f;
    /** Shows a delete mark that calls the tag view's OnTagDeleteListener. */
    public boolean isDeletable;

    public Tag(String text) {
        this.text = text;
    }
}
