package jp.lanmezo.coordisnap.tutorial;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.UserAndCoordinatesWithOffset;
import jp.lanmezo.coordisnap.model.data.UserViewCountAndCoordinates;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.TutorialDialog;
import jp.lanmezo.coordisnap.view.DialogDismisser;
import jp.lanmezo.coordisnap.view.FollowButton;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class Tutorial6Fragment extends TutorialBaseFragment {

    private static final String GA_ACTION = "Watch";
    /**
     * The adapter is built on this very list, so clearing and refilling it followed by
     * notifyDataSetChanged is how new results reach the screen.
     */
    private final ArrayList<UserViewCountAndCoordinates> userlist = new ArrayList<UserViewCountAndCoordinates>();
    private TutorialActivity activity;
    private MyAdapter adapter;
    private ListView listView;
    private ViewGroup header;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (TutorialActivity) getActivity();
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.tutorial_6,
                null);
        listView = (ListView) view.findViewById(R.id.user_list);
        header = (ViewGroup) view.findViewById(R.id.header);
        // Kept invisible until the API call succeeds, so a failed or pending request leaves the
        // header hidden.
        header.setVisibility(View.INVISIBLE);

        TextView next = (TextView) view.findViewById(R.id.next);
        next.setTextColor(getResources().getColor(R.color.url_color));
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // watchCount is kept by the follow buttons' listeners in the adapter rows.
                if (activity.data.watchCount > 0) {
                    // Apsalar:オススメユーザ一覧画面=>VC
                    Apsalar.event("オススメユーザ選択完了");
                    GAHelper.sendEvent(TutorialActivity.GA_CATEGORY, GA_ACTION, String.valueOf(activity.data.watchCount));
                    activity.superFinish();
                } else {
                    // With no follows yet, the user must confirm in a dialog before leaving. "Yes"
                    // finishes with the same event logging as the direct path, and "No" only
                    // closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    View layout = activity.getLayoutInflater().inflate(R.layout.tutorial_alert, null);
                    TextView text = (TextView) layout.findViewById(R.id.message);
                    text.setText(getString(R.string.tutorial_follow_alert));
                    builder.setView(layout);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Apsalar:オススメユーザ一覧画面=>VC
                            Apsalar.event("オススメユーザ選択完了");
                            GAHelper.sendEvent(TutorialActivity.GA_CATEGORY, GA_ACTION, String.valueOf(activity.data.watchCount));
                            dialog.dismiss();
                            // superFinish is used instead of finish so that no second confirmation
                            // appears after this one.
                            activity.superFinish();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogDismisser());
                    builder.show();
                }
            }
        });

        adapter = new MyAdapter(getActivity());
        listView.setAdapter(adapter);
        // Apsalar:オススメユーザ一覧画面
        Apsalar.event("オススメユーザ一覧画面");
        // Runs on every view creation, so returning to this fragment fetches the list again and
        // rebinds the rows.
        fetch();
        return view;
    }

    /**
     * The progress text is only applied when TutorialActivity first creates its dialog, so a later
     * call with different text still shows the first text.
     */
    protected void fetch() {
        // The progress dialog is hidden again in MyAPIClient.success or failure.
        activity.showCustomDialog(true, getString(R.string.tutorial_recommned));
        // The result arrives asynchronously in MyAPIClient, which touches this fragment's views
        // and the activity.
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).userRecommendUsers(activity.data.gender, new MyAPIClient());
    }

    private class MyAdapter extends ArrayAdapter<UserViewCountAndCoordinates> {

        public MyAdapter(Context context) {
            // Resource id 0 is never inflated because getView is overridden and inflates
            // pickup_user_row itself.
            super(context, 0, userlist);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new row builds and tags a ViewHolder, and a reused row takes
            // its holder from the tag, so findViewById and the listener setup run once per row
            // view.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.pickup_user_row, null);
                holder = createHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            setDynamicData(position, holder);
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disables row selection for every row, so only the controls inside a row, such as the
            // follow button, react to taps.
            return false;
        }

        private ViewHolder createHolder(View convertView) {
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.icon);
            holder.coordi1 = (ImageView) convertView.findViewById(R.id.recentCoord0);
            holder.coordi2 = (ImageView) convertView.findViewById(R.id.recentCoord1);
            holder.coordi3 = (ImageView) convertView.findViewById(R.id.recentCoord2);
            holder.coordi4 = (ImageView) convertView.findViewById(R.id.recentCoord3);
            holder.gender = (TextView) convertView.findViewById(R.id.gender);
            holder.height = (TextView) convertView.findViewById(R.id.height);
            holder.prefecture = (TextView) convertView.findViewById(R.id.prefecture);
            holder.watch = (FollowButton) convertView.findViewById(R.id.watch);
            // Both listeners change the same activity.data.watchCount that the "next" link checks.
            holder.watch
                    .setOnWatchClickListener(new FollowButton.OnWatchClickListener() {

                        @Override
                        public void onClick() {
                            activity.data.watchCount++;
                        }
                    });
            holder.watch
                    .setOnUnwatchClickListener(new FollowButton.OnWatchClickListener() {

                        @Override
                        public void onClick() {
                            // Clamped at zero so that an unfollow without a matching follow cannot
                            // push the count negative and turn the later check into a false
                            // confirmation.
                            activity.data.watchCount = activity.data.watchCount > 0 ? activity.data.watchCount - 1
                                    : 0;
                        }
                    });

            convertView.setTag(holder);
            return holder;
        }

        /**
         * Every field is rewritten on each call, because a recycled holder still shows the
         * previous user's values. Empty or null gender, height and prefecture hide their views
         * instead of leaving blank gaps.
         */
        private void setDynamicData(int position, ViewHolder holder) {
            UserViewCountAndCoordinates users = userlist.get(position);
            holder.name.setText(users.user.userName);
            holder.gender.setText(users.user
                    .getGender());
            holder.gender
                    .setVisibility(!StringUtils.isNotEmpty(users.user
                            .getGender()) ? View.GONE
                            : View.VISIBLE);
            holder.height.setText(users.user
                    .getHeight());
            holder.height
                    .setVisibility(!StringUtils.isNotEmpty(users.user
                            .getHeight()) ? View.GONE
                            : View.VISIBLE);
            holder.prefecture.setText(users.user.prefecture);
            holder.prefecture
                    .setVisibility(!StringUtils.isNotEmpty(users.user.prefecture) ? View.GONE
                            : View.VISIBLE);

            // All four outfit slots are hidden first and then shown one per available item. For
            // example, 2 coordinates leave slots 1 and 2 visible and slots 3 and 4 gone, even in a
            // row that previously showed 4. Any items beyond four are not shown.
            holder.coordi1.setVisibility(View.GONE);
            holder.coordi2.setVisibility(View.GONE);
            holder.coordi3.setVisibility(View.GONE);
            holder.coordi4.setVisibility(View.GONE);

            if (users.coordinates.size() >= 1) {
                holder.coordi1.setVisibility(View.VISIBLE);
                ImageLoader
                        .loadImage(getContext(),
                                holder.coordi1, users.coordinates.get(0).thumbnail.small.url);
            }
            if (users.coordinates.size() >= 2) {
                holder.coordi2.setVisibility(View.VISIBLE);
                ImageLoader
                        .loadImage(
                                getContext(),
                                holder.coordi2, users.coordinates.get(1).thumbnail.small.url);
            }
            if (users.coordinates.size() >= 3) {
                holder.coordi3.setVisibility(View.VISIBLE);
                ImageLoader
                        .loadImage(
                                getContext(),
                                holder.coordi3,
                                users.coordinates.get(2).thumbnail.small.url);
            }
            if (users.coordinates.size() >= 4) {
                holder.coordi4.setVisibility(View.VISIBLE);
                ImageLoader
                        .loadImage(
                                getContext(),
                                holder.coordi4,
                                users.coordinates.get(3).thumbnail.small.url);
            }
            ImageLoader.loadImage(
                    getContext(), holder.thumbnail, users.user.thumbnail);

            // Following needs a logged-in user, so without a login the button is removed from the
            // row. setUser binds the button to this row's user and tags its events with a
            // "TutorialUserList" category.
            if (!LoginUser.isLoggedIn()) {
                holder.watch.setVisibility(View.GONE);
            } else {
                holder.watch.setUser(users, TutorialActivity.GA_CATEGORY + "UserList");
            }
        }

        private class ViewHolder {
            ImageView thumbnail;
            TextView name;
            TextView gender;
            TextView height;
            TextView prefecture;
            ImageView coordi1;
            ImageView coordi2;
            ImageView coordi3;
            ImageView coordi4;
            FollowButton watch;
        }

    }

    protected class MyAPIClient extends
            ApiCallback<UserAndCoordinatesWithOffset> {

        @Override
        public void success(UserAndCoordinatesWithOffset result, Response response) {
            // The header becomes visible and the progress dialog closes before the result is
            // checked, so both happen even when the list comes back empty.
            header.setVisibility(View.VISIBLE);
            activity.showCustomDialog(false);
            userlist.clear();
            // A null result or a null user list is treated as empty, which leads into the early
            // finish below.
            if (result != null && result.users != null) {
                userlist.addAll(result.users);
            }
            adapter.notifyDataSetChanged();
            // Forces the visible rows to redraw with the new data.
            listView.invalidateViews();
            // TutorialActivity overrides finish(), so an empty result opens the quit confirmation
            // rather than closing at once. The follow dialog below is then not added.
            if (userlist.isEmpty()) {
                GLog.d("tutorial", "users are empty.");
                getActivity().finish();
                return;
            }

            // A one-time tip image shown over the list. commitAllowingStateLoss keeps the add from
            // throwing when the response lands after the activity has saved its state.
            TutorialDialog dialog = new TutorialDialog(
                    R.drawable.tutorial_follow);
            FragmentTransaction ft = activity.getFragmentManager()
                    .beginTransaction();
            ft.add(dialog, null);
            ft.commitAllowingStateLoss();
            // Apsalar:オススメユーザのピックアップモーダル
            Apsalar.event("オススメユーザのピックアップモーダル");
        }

        @Override
        public void failure(RetrofitError error) {
            // Besides the base failure handling, the progress dialog is closed. The list and
            // header stay as they were, and the user can still leave through "next".
            super.failure(error);
            activity.showCustomDialog(false);
        }
    }
}
