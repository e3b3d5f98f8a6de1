/*
 * Detail screen for a collaboration thread, with CollaborationDetailHeader as its header. The
 * thread comes in through the arguments as JSON. The header is created in getHeader and is
 * afterwards updated through resetData and onAddComment. After a successful upload it reloads the
 * thread and refreshes the header with didUpload set.
 */
package jp.lanmezo.coordisnap.fragment.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;

/**
 * コラボの詳細を表示する画面
 */
public class CollaborationDetailFragment extends AbstractCommunityDetailFragment {

    CollaborationDetailHeader header;

    public static CollaborationDetailFragment newInstance(BbsThread bbsThread) {
        CollaborationDetailFragment communityDetailFragment = new CollaborationDetailFragment();
        Bundle args = new Bundle();
        // The thread travels as a JSON string under the key bbs_thread.
        args.putString("bbs_thread", GsonUtil.toJSON(bbsThread));
        communityDetailFragment.setArguments(args);
        return communityDetailFragment;
    }

    @Override
    protected View getHeader() {
        // resetData and onAddComment use this field, so they depend on getHeader having run first.
        header = new CollaborationDetailHeader(this,bbsThread);
        return header.getView();
    }

    @Override
    protected void resetData() {
        header.bbsThread = bbsThread;
        header.setVariableContents();
    }

    @Override
    protected void onAddComment() {
        header.onAddComment();
    }

    @Override
    protected boolean isHiddenLikeButton() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Only a successful upload reloads; REQUEST_CODE_LOGIN_UPLOAD results are not
                // handled here.
                case CollaborationDetailHeader.REQUEST_CODE_UPLOAD:
                    new APITypedClient<BbsThreadResultWrapper>() {
                        @Override
                        protected void onSuccess(BbsThreadResultWrapper result) {
                            bbsThread = result.bbsThread;
                            // Set before resetData so that, when picCount > 0, the
                            // recent-coordinates request carries recache=1.
                            header.didUpload = true;
                            resetData();
                        }
                    }.get("/collaborations/get/?id="+Long.toString(bbsThread.id), BbsThreadResultWrapper.class);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is cleared before this screen's title is set.
        ActionBarViewHelper.clearActionBar(this);
        getActivity().getActionBar().setTitle(R.string.community_collaboration_title);

    }
}
