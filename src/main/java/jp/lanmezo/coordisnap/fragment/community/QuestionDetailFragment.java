/*
 * Shows one question thread; the thread travels as JSON in the arguments, and QuestionDetailHeader
 * builds the header view. getHeader creates the header, and resetData and onAddComment forward to
 * it, so they need getHeader to have run first.
 */
package jp.lanmezo.coordisnap.fragment.community;

import android.os.Bundle;
import android.view.View;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;

public class QuestionDetailFragment extends AbstractCommunityDetailFragment {
    QuestionDetailHeader header;

    public QuestionDetailFragment() {
    }

    public static QuestionDetailFragment newInstance(BbsThread bbsThread) {
        QuestionDetailFragment communityDetailFragment = new QuestionDetailFragment();
        Bundle args = new Bundle();
        // Stored as a JSON string under "bbs_thread" so it can travel as a plain string argument.
        args.putString("bbs_thread", GsonUtil.toJSON(bbsThread));
        communityDetailFragment.setArguments(args);
        return communityDetailFragment;
    }


    @Override
    protected View getHeader() {
        // Keeps the header so that later refreshes update this same view.
        header = new QuestionDetailHeader(this, bbsThread);
        return header.getView();
    }

    @Override
    protected void resetData() {
        // Only the body is redrawn; the other header fields keep the values from when the header
        // was built.
        header.bbsThread = bbsThread;
        header.setBody();
    }

    @Override
    protected void onAddComment() {
        header.onAddComment();
    }

    @Override
    protected boolean isHiddenLikeButton() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarViewHelper.clearActionBar(this);
        getActivity().getActionBar().setTitle(R.string.community_question_title);
    }
}
