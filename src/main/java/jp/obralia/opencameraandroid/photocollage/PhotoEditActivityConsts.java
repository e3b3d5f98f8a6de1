/*
 * Defines the photo-edit tabs as an enum, where each constant has an id equal to its constant name
 * and a display name. It also keeps a fixed, package-visible list that sets the tab order.
 */
package jp.obralia.opencameraandroid.photocollage;

import java.util.ArrayList;
import java.util.List;

public final class PhotoEditActivityConsts {
    
    public static enum TAB_ID {
        ADD_BACKGROUND_IMAGE("ADD_BACKGROUND_IMAGE", "背景追加"),
        STAMP("STAMP", "スタンプ"), 
        ADD_IMAGE("ADD_IMAGE", "写真追加");
        
        private String mId;
        private String mName;
        
        TAB_ID(String id, String name) {
            mId = id;
            mName = name;
        }
        
        public String getId() {
            return mId;
        }
        
        public String getName() {
            return mName;
        }
    }
    
    private static final List<TAB_ID> TITLE_LIST = new ArrayList<PhotoEditActivityConsts.TAB_ID>();
    static {
        // The tab order here (`ADD_IMAGE`, `STAMP`, `ADD_BACKGROUND_IMAGE`) differs from the
        // enum's declaration order, so callers must use this list rather than `values()`.
        TITLE_LIST.add(TAB_ID.ADD_IMAGE);
        TITLE_LIST.add(TAB_ID.STAMP);
        TITLE_LIST.add(TAB_ID.ADD_BACKGROUND_IMAGE);
    }
    
    /**
     * Returns the shared static list itself, not a copy.
     */
    static List<TAB_ID> getTabIdList() {
        return TITLE_LIST;
    }
}
