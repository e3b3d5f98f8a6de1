/*
 * Shows one community thread in a detail fragment. The thread arrives in one of two ways. It can
 * come as a JSON extra from a caller that already holds it. Otherwise it comes as an id, taken
 * from an int extra or the bbs_thread_id query value of the intent's data URI, and is fetched from
 * the API first. startFragment picks the question or collaboration fragment by category and adds
 * it under a fixed tag. Every starter uses startActivityForResult, and onDelete reports a deletion
 * back to the caller.
 */
package jp.lanmezo.coordisnap.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import retrofit.client.Response;

public class CommunityDetailActivity extends AppCompatActivity implements AbstractCommunityDetailFragment.DeleteListener {

    /**
     * Shared by all three starters, so callers can recognise results from this screen by this
     * single code.
     */
    public static final int COMMUNITY_DETAIL_REQUEST_CODE = 1200;
    private static final String COMMUNITY_DETAIL = "community_detail";
    public static final String RESULT_FROM_DELETE = "from_delete";
    public static final String BBS_THREAD_KEY = "bbsThread_key";
    public static final String BBS_THREAD_ID_KEY = "bbsThreadId_key";

    /**
     * Passes only the id; onCreate then fetches the full thread before showing anything.
     */
    public static void startActivity(final Activity activity, final int bbsThreadId) {
        final Bundle bundle = new Bundle();
        bundle.putInt(BBS_THREAD_ID_KEY, bbsThreadId);
        final Intent intent = new Intent(activity, CommunityDetailActivity.class);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, COMMUNITY_DETAIL_REQUEST_CODE);
    }

    public static void startActivity(final Fragment fragment, final BbsThread bbsThread) {
        final Intent intent = getBbsThreadIntent(fragment.getContext(), bbsThread);
        fragment.startActivityForResult(intent, COMMUNITY_DETAIL_REQUEST_CODE);
    }

    public static void startActivity(final Activity activity, final BbsThread bbsThread) {
        final Intent intent = getBbsThreadIntent(activity, bbsThread);
        activity.startActivityForResult(intent, COMMUNITY_DETAIL_REQUEST_CODE);
    }

    @NonNull
    private static Intent getBbsThreadIntent(final Context context, final BbsThread bbsThread) {
        final Bundle bundle = new Bundle();
        // The thread is serialized to a JSON string, so the full object travels in the intent and
        // no fetch is needed.
        bundle.putString(BBS_THREAD_KEY, GsonUtil.toJSON(bbsThread));
        final Intent intent = new Intent(context, CommunityDetailActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(getClass().getSimpleName());
        setContentView(R.layout.base_frame);
        ToolbarInitializeHelper.initialize(this, getString(R.string.community_title));

        final String bbsJson = getIntent().getStringExtra(BBS_THREAD_KEY);
        // A JSON extra takes priority; the id path is used only when that extra is absent or
        // empty.
        if (StringUtils.isNotEmpty(bbsJson)) {
            final BbsThread bbsThread = GsonUtil.fromJSON(bbsJson, BbsThread.class);
            // JSON that cannot be parsed into a thread closes the screen.
            if (bbsThread == null) {
                finish();
            } else {
                startFragment(bbsThread);
            }
        } else {
            final int bbsThreadId = getBbsThreadIdFromIntent();
            if (bbsThreadId == 0) {
                GLog.e("CommunityDetailActivity", "bbsThreadId = 0");
                finish();
            }
            final CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
            api.bbsThreadsGet(bbsThreadId, new ApiCallback<BbsThreadResultWrapper>() {
                @Override
                public void success(final BbsThreadResultWrapper result, final Response response) {
                    if (result.bbsThread == null) {
                        GLog.e("CommunityDetailActivity", "BBSが取得できなかった");
                    } else if (!isFinishing()) {
                        startFragment(result.bbsThread);
                    }
                }
            });
        }
    }

    private void startFragment(@NonNull final BbsThread bbsThread) {
        // After recreation, a fragment may already be registered under this tag; the check stops a
        // second one being stacked in the frame.
        if (getSupportFragmentManager().findFragmentByTag(COMMUNITY_DETAIL) == null) {
            // A thread in neither category adds no fragment, leaving only the toolbar.
            if (bbsThread.isQuestionCategory()) {
                final Fragment fragment = QuestionDetailFragment.newInstance(bbsThread);
                getSupportFragmentManager().beginTransaction()
                  .add(R.id.content_frame, fragment, COMMUNITY_DETAIL)
                  .commit();
            } else if (bbsThread.isCollaborationCategory()) {
                final Fragment fragment = CollaborationDetailFragment.newInstance(bbsThread);
                getSupportFragmentManager().beginTransaction()
                  .add(R.id.content_frame, fragment, COMMUNITY_DETAIL)
                  .commit();
            }
        }
    }

    private int getBbsThreadIdFromIntent() {
        final int bbsThreadId;
        // An int extra wins; otherwise the data URI's query value is parsed, and a missing or
        // non-numeric value yields 0. For example, "bbs_thread_id=42" gives 42, and "abc" gives 0.
        if (getIntent().hasExtra(BBS_THREAD_ID_KEY)) {
            bbsThreadId = getIntent().getIntExtra(BBS_THREAD_ID_KEY, 0);
        } else {
            int id = 0;
            final Uri data = getIntent().getData();
            if (data != null) {
                final String idStr = data.getQueryParameter("bbs_thread_id");
                if (NumberUtils.isNumber(idStr)) {
                    id = NumberUtils.toInt(idStr);
                }
            }

            bbsThreadId = id;
        }
        return bbsThreadId;
    }

    /**
     * Called by the detail fragment through DeleteListener; RESULT_OK plus the from_delete flag
     * lets the caller tell a deletion apart from other results.
     */
    @Override
    public void onDelete() {
        final Intent data = new Intent();
        final Bundle bundle = new Bundle();
        bundle.putBoolean(RESULT_FROM_DELETE, true);
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }
}
