/*
 * Row model for the comment section, holding the comment list, the coordinate it belongs to and
 * the helper that built the row.
 */
package jp.lanmezo.coordisnap.detail.model;

import java.util.List;

import jp.lanmezo.coordisnap.detail.DetailRecyclerHelper;
import jp.lanmezo.coordisnap.model.data.Comment;
import jp.lanmezo.coordisnap.model.data.DetailCoordinate;

public class CommentModel extends DetailItemModel {

    public final List<Comment> comments;
    public final DetailCoordinate coordinate;
    /**
     * DetailRecyclerHelper passes itself here, giving the comment row access to its public
     * methods.
     */
    public final DetailRecyclerHelper controller;

    public CommentModel(List<Comment> comments, DetailCoordinate coordinate, DetailRecyclerHelper controller) {
        this.comments = comments;
        this.coordinate = coordinate;
        this.controller = controller;
    }

    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.Comment;
    }
}
