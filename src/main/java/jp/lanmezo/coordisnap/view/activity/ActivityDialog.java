/*
 * Shows the user's activity feed in a dialog whose rows come from an ActivityListAdapter supplied
 * by the host screen. Creating the dialog calls refresh(). refresh() fetches the feed through the
 * API and rebuilds the shared static ActivityList. It then pushes the list, campaign and
 * admin-message state into the adapter and notifies the registered listener. Tapping a row opens
 * the matching screen from the host activity and then dismisses the dialog. Rows 0 to 2 are fixed
 * header rows, so an activity row maps to ActivityList.list at its position minus three, the same
 * offset the adapter uses.
 */
package jp.lanmezo.coordisnap.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.chat.ChatActivity;
import jp.lanmezo.coordisnap.community.CommunityDetailActivity;
import jp.lanmezo.coordisnap.detail.CoordinateDetailActivity;
import jp.lanmezo.coordisnap.model.ActivityList;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.ActivityData;
import jp.lanmezo.coordisnap.model.data.ActivityInformation;
import jp.lanmezo.coordisnap.model.data.ActivityResult;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.user_list.ThankYouUserActivity;
import jp.lanmezo.coordisnap.util.DialogUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity list Dialog
 */
public class ActivityDialog extends Dialog {

    private static final Context CTX = Application.getContext();
    /**
     * Host screen from which every destination screen is started.
     */
    private final AppCompatActivity activity;

    private ActivityListAdapter activityListAdapter = null;
    private OnNotificationRefreshListener refreshListener;


    public ActivityDialog(AppCompatActivity activity, ActivityListAdapter adapter) {
        super(activity, R.style.ActivityListDialog);
        this.activity = activity;
        activityListAdapter = adapter;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(getClass().getSimpleName());
        // Must come before setContentView, as the platform requires window features to be
        // requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_list_view);
        setCanceledOnTouchOutside(true);

        DialogUtils.setDefaultListSize(this, 0.9, 0.8);

        ListView listView = (ListView) findViewById(R.id.main_list);
        TextView emptyView = (TextView) findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);
        listView.setFocusable(false);

        listView.setAdapter(activityListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Row 0 is the campaign banner, opened with the url and title of the adapter's
                // campaign data.
                if (i == 0) {
                    WebViewActivity.startActivity(activity, activityListAdapter.getCampaignData().url, activityListAdapter.getCampaignData().title);
                } else if (i == 1) {
                    ActivityList.hasAdminMessages = false;
                    WebViewActivity.startActivity(activity, Constants.PAGE_URL + "/mode/admin-messages/", activity.getString(R.string.admin_messages));
                } else if (i != 2) {
                    ActivityData activityData = ActivityList.list.get(getPosition(i));
                    // Greys the tapped row and stores its id in preferences under the key
                    // "activityList" plus the id.
                    view.setBackgroundColor(ContextCompat.getColor(CTX, R.color.view_background_light_grey));
                    PreferencesUtils.putString("activityList" + activityData.activity_id, activityData.activity_id);

                    if (activityData instanceof ActivityInformation) {
                        ActivityInformation activityInformation = (ActivityInformation) activityData;
                        WebViewActivity.startActivity(activity, activityInformation.url, ActivityDialog.this.getContext().getString(R.string.information));
                    } else {
                        onClickActivity(activityData, view);
                    }

                }
                // Runs for every row, including the inert row 2, so any tap closes the dialog.
                ActivityDialog.this.dismiss();
            }
        });

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.accent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refresh() only starts an asynchronous Retrofit call. The loop below therefore
                // records the ids of the list held before the new response arrives, and the
                // spinner stops right away rather than when the fetch finishes.
                ActivityDialog.this.refresh();
                if (ActivityList.list != null) {
                    for (ActivityData activity : ActivityList.list) {
                        PreferencesUtils.putString("activityList" + activity.activity_id, activity.activity_id);
                    }
                }
                refreshLayout.setRefreshing(false);
            }
        });
        // Fetches the feed as soon as the dialog is created, so the adapter fills without a manual
        // pull.
        refresh();
    }

    private void onClickActivity(ActivityData activityData, View view) {

        // WATCH needs a user lookup before navigating, and the three community types share one
        // handler. Any type not listed opens the coordinate detail for activityData.coordinate.
        switch (activityData.activityType) {
            case WATCH:
                fetchAndStartUserActivity(activityData);
                break;
            case THANK_YOU:
                ThankYouUserActivity.startActivity(activity);
                break;
            case COMMUNITY:
            case REPLY_COMMUNITY:
            case LIKE_COMMUNITY:
                startCommunityActivity(activityData);
                break;
            case MESSAGE:
                ChatActivity.startActivityWithBundle(activity, activityData.user, activityData.user.userId, null);
                break;
            default:
                CoordinateDetailActivity.startActivity(activity,activityData.coordinate.coordinateId);
                break;
        }
    }

    private void startCommunityActivity(ActivityData activityData) {
        BbsThread bbsThread = activityData.bbsThread;
        // Question and collaboration threads open the same detail screen; a thread in any other
        // category opens nothing.
        if (bbsThread.isQuestionCategory()) {
            CommunityDetailActivity.startActivity(activity,bbsThread);
        } else if (bbsThread.isCollaborationCategory()) {
            CommunityDetailActivity.startActivity(activity,bbsThread);
        }
    }

    private void fetchAndStartUserActivity(final ActivityData activityData) {
        UserInfo.fetchById(activityData.user.userId, new UserInfo.OnFetchCompleteListener() {
            @Override
            public void onComplete(RetrofitError error, UserInfo userInfo) {
                // On a failed lookup nothing is opened and the error is dropped.
                if (error == null) {
                    UserActivity.startActivity(activity, userInfo);
                }
            }
        });
    }

    public void refresh() {
        CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        int FORCE_V3 = 3;
        // Only success is overridden. The shared ActivityList is rebuilt first because every
        // adapter setter below reads from it.
        coordiSnapAPI.activity(FORCE_V3, new ApiCallback<ActivityResult>() {
            @Override
            public void success(ActivityResult activityResult, Response response) {
                ActivityList.refreshWith(activityResult);
                activityListAdapter.setActivites(ActivityList.list);
                activityListAdapter.setCampaignActivites(ActivityList.campaign);
                activityListAdapter.setAdminMessages(ActivityList.hasAdminMessages, ActivityList.admimMessageTitle);
                refreshListener.OnRefreshComplete();
            }

        });

    }

    /**
     * Should be set before the first fetch completes, since the success callback in refresh()
     * invokes the listener without a null check.
     */
    public void setNotificationRefreshListener(OnNotificationRefreshListener listener) {
        refreshListener = listener;
    }
    public interface OnNotificationRefreshListener {
        void OnRefreshComplete();

    }

    /**
     * Same three-row offset as ActivityListAdapter; the two must stay in step or taps open the
     * wrong activity.
     */
    private int getPosition(int i) {
        int position = i - 3;
        return position;
    }

}
