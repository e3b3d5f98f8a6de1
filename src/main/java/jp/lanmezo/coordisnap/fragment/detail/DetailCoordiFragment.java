/*
 * Shows one coordinate post as a list whose header holds the post details and whose rows are its
 * comments, with an optional ad footer. When the content view is built, the coordinate comes from
 * the field set by newInstance or, after recreation, from the JSON in the arguments; then the
 * detail request, the user request and the action bar icon start. The detail response, handled by
 * the inner client, fills the header and adapter, adds the ad footer once and starts an app index
 * view, which onStop ends. onPause saves the scroll position, and onResume restores it along with
 * the action bar.
 */
package jp.lanmezo.coordisnap.fragment.detail;

import retrofit.RetrofitError;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.loopj.android.http.RequestParams;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.FragmentStack;
import jp.lanmezo.coordisnap.fragment.user.ProfileSlidingTabFragment;
import jp.lanmezo.coordisnap.model.ListenerRemover;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.model.data.Comment;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.DetailCoordinate;
import jp.lanmezo.coordisnap.model.data.DetailCoordinateResultWrapper;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;
import jp.lanmezo.coordisnap.view.AdGenerationHelper;
import jp.lanmezo.coordisnap.view.AdMobHelper;

@SuppressLint("ValidFragment")
public class DetailCoordiFragment extends BaseFragment {
    /**
     * Request code that onActivityResult acts on, and only for a RESULT_OK result.
     */
    public static final int REQUEST_CODE_UPLOAD = 202;
    /**
     * Argument key under which newInstance stores the coordinate as JSON.
     */
    public static final String COORDINATE = "COORDINATE";
    private Coordinate coordinate;
    private ListView listView;
    private HeaderViewHelper header;
    private CommentListAdapter commentListAdapter;
    private ImageView actionBarIcon;
    /**
     * First visible list position and the top offset of that row in pixels, saved in onPause and
     * restored in onResume; both zero is treated as nothing to restore.
     */
    private int beforePosition;
    private int beforeY;
    /**
     * Set by the first non-null ad from a detail response; it blocks a second footer and forwards
     * pause, resume and destroy to the AdMob view.
     */
    private AdDetail ad;
    /**
     * Non-null only between setAppIndex and onStop, so onStop uses it to know whether a view must
     * be ended.
     */
    private Uri appIndexUri;
    private GoogleApiClient googleApiClient;

    public static DetailCoordiFragment newInstance(Coordinate coordinate) {
        DetailCoordiFragment fragment = new DetailCoordiFragment();
        // Setting the field lets onCreateContentView skip parsing; the JSON copy in the arguments
        // is what remains when the system recreates the fragment without this field.
        fragment.coordinate = coordinate;
        Bundle args = new Bundle();
        args.putString(COORDINATE, GsonUtil.toJSON(coordinate));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.comment_list, null);
        if (coordinate == null) {
            // Rebuilds the coordinate from the arguments, as happens after the fragment is
            // recreated and the field is empty.
            coordinate = GsonUtil.fromJSON(getArguments().getString(COORDINATE), Coordinate.class);
        }
        header = new HeaderViewHelper(this, listView, coordinate);
        listView.addHeaderView(header.getView(), null, false); //OnItemClickが発生しないようにするためにfalseを指定

        // The adapter shares the header's comment input helper, so comment rows and the header
        // input work on the same state.
        commentListAdapter = new CommentListAdapter(this, header.getCommentInputHelper(), coordinate);
        listView.setAdapter(commentListAdapter);
        // The first load asks for everything (loadAll true); the same call is repeated after an
        // edit returns.
        fetchDetail(true);
        fetchUser();
        setActionBarIcon();
        return listView;
    }

    private void setAd(AdDetail ad) {
        // A null ad leaves this.ad null, so a later detail response can still add the footer.
        if (ad == null) return;
        this.ad = ad;
        RelativeLayout layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.ad_layout, null);
        View adview;
        switch (ad.adStyle) {
            //AdMob
            case 1:
                adview = AdMobHelper.createAdview(getActivity(), ad);
                break;
            //ADGeneration
            case 2:
                adview = AdGenerationHelper.createAdview(getActivity(), AdGenerationHelper.Frame.DETAIL);
                break;
            // Any other style returns with no footer, but this.ad is already set, so later
            // responses do not try again.
            default:
                return;
        }

        layout.addView(adview);
        listView.addFooterView(layout);
    }

    private void setAppIndex(DetailCoordinate detail) {
        // A new client is built and connected on every call, so every successful fetch creates
        // one.
        googleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.APP_INDEX_API).build();
        googleApiClient.connect();

        appIndexUri = Uri.parse("android-app://" + getActivity().getPackageName() + "/coordisnap" + "/detail?coordinate_id=" + detail.coordinateId);
        Uri webUrl = Uri.parse(detail.url);
        GLog.d("AppIndex", webUrl.toString());
        String title = detail.user.userName + "さんのコーデ by CoordiSnap";

        GLog.d("AppIndex", "start: " + appIndexUri.toString());
        AppIndex.AppIndexApi.view(googleApiClient, getActivity(), appIndexUri, title, webUrl, null);
    }

    @Override
    public void onStop() {
        // Clearing the URI afterwards makes a second onStop skip viewEnd and disconnect.
        if (appIndexUri != null) {
            GLog.d("AppIndex", "stop: " + appIndexUri.toString());
            // The view is ended while the client is still connected, and only then disconnected.
            AppIndex.AppIndexApi.viewEnd(googleApiClient, getActivity(), appIndexUri);
            googleApiClient.disconnect();
            appIndexUri = null;
        }
        super.onStop();
    }

    private void setActionBarIcon() {
        ViewGroup customMenu = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.menu_right_user_icon, null);
        actionBarIcon = (ImageView) customMenu.findViewById(R.id.icon);
        customMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentStack stack = getFragmentStack();
                // Clicks arriving when there is no fragment stack do nothing.
                if (stack == null) return;

                if(coordinate.user == null){
                    GLog.e("Empty User", "Empty User", new IllegalStateException("User instance is null."));
                } else {
                    GAHelper.sendScreenNameAndEvent(DetailCoordiFragment.this, "Action Bar icon");
                    stack.push(ProfileSlidingTabFragment.newInstance(coordinate.user));

                }
            }
        });

        if (coordinate != null) {
            ImageLoader.loadImage(getActivity(), actionBarIcon, coordinate.user.thumbnail);
        }

        // The custom view is wrapped to its content width, fills the action bar height and sits at
        // the right, centered vertically.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER);
        getActivity().getActionBar().setCustomView(customMenu, lp);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause turns the custom view off, so each resume clears the bar, rebuilds the icon and
        // shows it again with the user's name as the title.
        if (getActivity() != null  && coordinate.user != null) {
            ActionBarViewHelper.clearActionBar(this);
            setActionBarIcon();
            getActivity().getActionBar().setTitle(getString(R.string.menu_title_name_coordi, coordinate.user.userName));
            getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        }
        if (beforePosition != 0 || beforeY != 0) {
            listView.setSelectionFromTop(beforePosition, beforeY);
        }
        if (ad != null && ad.adMob != null) {
            ad.adMob.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getActionBar().setDisplayShowCustomEnabled(false);
        header.hideKeyboard();
        // With no child rows getChildAt(0) has nothing to return; the offset can be negative, e.g.
        // position 3 with top -40 restores row 3 with 40 pixels scrolled off.
        if (listView != null && listView.getChildCount() > 0) {
            beforePosition = listView.getFirstVisiblePosition();
            beforeY = listView.getChildAt(0).getTop();
        }
        if (ad != null && ad.adMob != null) {
            ad.adMob.pause();
        }
    }

    @Override
    public void onDestroy() {
        if (ad != null && ad.adMob != null) {
            ad.adMob.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {
        ListenerRemover.removeOnClickListenersAndAdapters(contentView);
        // The header is a list header rather than part of the content view, so its listeners are
        // removed in a separate call.
        if (header != null) ListenerRemover.removeOnClickListenersAndAdapters(listView, header.getView(), null);
        if (actionBarIcon != null) actionBarIcon.setOnClickListener(null);
    }

    public void fetchDetail(boolean loadAll) {
        RequestParams param = new RequestParams();
        // The request carries good_max set to 18 as a parameter of the detail request.
        param.put("good_max", "18");
        String url = "/pic/coordinate/" + coordinate.coordinateId;
        APITypedClient<DetailCoordinateResultWrapper> client = new MyClient(this, loadAll);
        // The progress flag is cleared for this request and set back to true only by a non-null
        // result in MyClient.
        showProgress = false;
        client.get(url, param, DetailCoordinateResultWrapper.class);
    }

    public void fetchUser() {
        UserInfo.fetchById(coordinate.user.userId, new UserInfo.OnFetchCompleteListener() {
            @Override
            public void onComplete(RetrofitError error, UserInfo userInfo) {
                // The error argument is not checked; whatever userInfo the listener gives is
                // passed to the header.
                header.setUserInfo(userInfo);
            }
        });
    }

    public void insertComment(Comment comment) {
        commentListAdapter.insertComment(comment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case REQUEST_CODE_UPLOAD:
                // Missing data or an absent or false edit_done flag clears the stack and opens the
                // logged-in user's profile on the coordinate grid; a true flag just reloads the
                // detail.
                if (data == null || !data.getBooleanExtra("edit_done", false)) {
                    FragmentStack stack = getFragmentStack();
                    stack.popAll();
                    stack.push(ProfileSlidingTabFragment.newInstance(ProfileSlidingTabFragment.CurrentGrid.COORDINATE, LoginUser.getUserInfo()));
                } else {
                    fetchDetail(true);
                }
                break;
        }
    }

    /**
     * Handles the detail response on behalf of this fragment, carrying loadAll through to the
     * header.
     */
    private class MyClient extends APITypedClient<DetailCoordinateResultWrapper> {
        private final boolean loadAll;

        public MyClient(DetailCoordiFragment detailCoordiFragment, boolean loadAll) {
            super(detailCoordiFragment);
            this.loadAll = loadAll;
        }

        @Override
        public void onSuccess(DetailCoordinateResultWrapper result) {
            // A null result changes nothing, and the progress flag stays false.
            if (result != null) {
                DetailCoordinate detail = result.coordinate;
                header.setDetail(detail, loadAll);
                commentListAdapter.setComments(detail.comments);
                // Each successful fetch starts another app index view; the ad footer is added only
                // until an ad has been kept.
                if (ad == null) setAd(result.ad);
                setAppIndex(detail);
                showProgress = true;
            }
        }
    }
}
