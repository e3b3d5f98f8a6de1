// Stand-in for com.cunoraz.tagview's OnTagDeleteListener (not served by any registry here): told when a tag's delete mark is tapped.
package com.cunoraz.tagview;

public interface OnTagDeleteListener {

    /** position is the tag's index in view.getTags(). The listener removes it if it wants it gone. */
    void onTagDeleted(TagView view, Tag tag, int position);
}
