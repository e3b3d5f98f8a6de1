/*
 * Question version of the community detail fragment. newInstance stores the thread as a JSON
 * argument. The header view, data refresh and comment handling are all handed to a
 * QuestionDetailHeader.
 */
package jp.lanmezo.coordisnap.community;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.util.GsonUtil;

public class QuestionDetailFragment extends AbstractCommunityDetailFragment {

    public static QuestionDetailFragment newInstance(final BbsThread bbsThread) {
        final QuestionDetailFragment communityDetailFragment = new QuestionDetailFragment();
        final Bundle args = new Bundle();
        args.putString("bbs_thread", GsonUtil.toJSON(bbsThread));
        communityDetailFragment.setArguments(args);
        return communityDetailFragment;
    }

    /**
     * Created in getHeader, and used by resetData and onAddComment, so those two rely on getHeader
     * having run first.
     */
    QuestionDetailHeader header;

    @Override
    protected Fragment getSelf() {
        return this;
    }

    @Override
    protected View getHeader() {
        header = new QuestionDetailHeader(this, bbsThread);
        return header.getView();
    }

    @Override
    protected void resetData() {
        // The header gets the current thread before setBody redraws it, so it shows the refreshed
        // data.
        header.bbsThread = bbsThread;
        header.setBody();
    }

    @Override
    protected void onAddComment() {
        header.onAddComment();
    }

    @Override
    protected boolean isHiddenLikeButton() {
        // Returning false keeps the like button visible for questions.
        return false;
    }
}
