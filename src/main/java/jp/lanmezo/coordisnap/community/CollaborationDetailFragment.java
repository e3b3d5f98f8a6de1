/*
 * Shows the detail of a collaboration thread by filling the base detail fragment's hooks with a
 * CollaborationDetailHeader. getHeader builds the header and keeps it, and resetData and
 * onAddComment forward to it, so they depend on getHeader having run first. When an upload started
 * from the header returns, the thread is fetched again and the header is redrawn.
 */
package jp.lanmezo.coordisnap.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.util.GsonUtil;

import retrofit.client.Response;

public class CollaborationDetailFragment extends AbstractCommunityDetailFragment {
    CollaborationDetailHeader header;

    public static CollaborationDetailFragment newInstance(BbsThread bbsThread) {
        CollaborationDetailFragment f = new CollaborationDetailFragment();

        Bundle args = new Bundle();
        // The thread is stored as a JSON string under the key bbs_thread, so it is kept in the
        // fragment's arguments.
        args.putString("bbs_thread", GsonUtil.toJSON(bbsThread));
        f.setArguments(args);

        return f;
    }

    @Override
    protected Fragment getSelf() {
        return this;
    }

    @Override
    protected View getHeader() {
        header = new CollaborationDetailHeader(this, bbsThread);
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

        if (resultCode == Activity.RESULT_OK && requestCode == CollaborationDetailHeader.REQUEST_CODE_UPLOAD) {
            // Fetches the thread again so its picture count is current. It sets didUpload so that
            // the header's next coordinate request asks for a recache.
            ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).collaborationsGet(bbsThread.id,
                    new ApiCallback<BbsThreadResultWrapper>() {
                        @Override
                        public void success(BbsThreadResultWrapper result, Response response) {
                            bbsThread = result.bbsThread;
                            header.didUpload = true;
                            resetData();
                        }
                    });
        }
    }
}
