/*
 * Adds a comment list to a board thread; the list starts empty rather than null.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.ArrayList;
import java.util.List;

public class BbsThreadDetail extends BbsThread {
    List<BbsComment> comments = new ArrayList<BbsComment>();
}
