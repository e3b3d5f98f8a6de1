/*
 * Last tutorial screen, listing recommended users to watch. onCreateView builds the list and the
 * next control, then fetch shows a progress dialog and requests recommendations for the selected
 * user. MyAPIClient refills the shared userlist, which also backs MyAdapter, and either shows a
 * watch hint dialog or, on an empty result, calls finish. Each row's watch button raises or lowers
 * activity.data.watchCount. The next control reads that count to decide between closing at once
 * and asking first.
 */
package jp.lanmezo.coordisnap.fragment.tutorial;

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
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.UserAndCoordinatesWithOffset;
import jp.lanmezo.coordisnap.model.data.UserViewCountAndCoordinates;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.TutorialDialog;
import jp.lanmezo.coordisnap.view.DialogDismisser;
import jp.lanmezo.coordisnap.view.WatchButton;

import org.apache.commons.lang3.StringUtils;

public class Tutorial6Fragment extends TutorialBaseFragment {
    private TutorialActivity activity;

    /**
     * Kept invisible until the first successful response, so it never appears over a list that has
     * not loaded.
     */
    private ViewGroup header;

    private TextView next;
    private ListView listView;
    private MyAdapter adapter;

    /**
     * The same list object is handed to MyAdapter's ArrayAdapter constructor, so the client
     * changes it in place and then notifies the adapter instead of creating a new one.
     */
    private ArrayList<UserViewCountAndCoordinates> userlist = new ArrayList<UserViewCountAndCoordinates>();

    private static final String GA_ACTION = "Watch";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (TutorialActivity)getActivity();
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.tutorial_6, null);

        listView = (ListView)view.findViewById(R.id.user_list);

        header = (ViewGroup)view.findViewById(R.id.header);
        header.setVisibility(View.INVISIBLE);

        next = (TextView)view.findViewById(R.id.next);
        // Styled with the link color so the plain TextView reads as a tappable control.
        next.setTextColor(getResources().getColor(R.color.url_color));

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With at least one watch, the count is logged and the tutorial closes without a
                // prompt. With zero, a dialog asks first: yes logs the same event and closes, no
                // only dismisses it and leaves the screen open.
                if(activity.data.watchCount > 0){
                    Apsalar.event("オススメユーザ選択完了");
                    GAHelper.sendEvent(getActivity(), TutorialActivity.GA_CATEGORY, GA_ACTION, String.valueOf(activity.data.watchCount));

                    // superFinish closes directly and avoids the confirmation in
                    // TutorialActivity.finish.
                    activity.superFinish();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    View layout = activity.getLayoutInflater().inflate(R.layout.tutorial_alert, null);
                    TextView text = (TextView)layout.findViewById(R.id.message);
                    text.setText(getString(R.string.tutorial_watch_alert));
                    builder.setView(layout);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Apsalar.event("オススメユーザ選択完了");
                            GAHelper.sendEvent(getActivity(), TutorialActivity.GA_CATEGORY, GA_ACTION, String.valueOf(activity.data.watchCount));

                            dialog.dismiss();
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

        Apsalar.event("オススメユーザ一覧画面");

        // First load runs as soon as the view is built; the result is applied asynchronously by
        // MyAPIClient.
        fetch(true);
        return view;
    }

    /**
     * Shows the progress dialog, then issues a GET to /user/recommend-users/ followed by
     * activity.data.selecteUserId, with a sex parameter from activity.data.gender. MyAPIClient
     * dismisses the dialog on both success and failure.
     */
    protected void fetch(boolean clearList){
        // The text only takes effect if the activity has not created its progress dialog yet; see
        // TutorialActivity.showCustomDialog.
        activity.showCustomDialog(true, getString(R.string.tutorial_recommned));

        RequestParams params = new RequestParams("sex", Integer.valueOf(activity.data.gender));
        final MyAPIClient client = new MyAPIClient(clearList);
        client.get("/user/recommend-users/" + activity.data.selecteUserId, params, UserAndCoordinatesWithOffset.class);

    }

    /**
     * Response handler for fetch; it writes into the enclosing fragment's header, userlist,
     * adapter and listView.
     */
    protected class MyAPIClient extends APITypedClient<UserAndCoordinatesWithOffset>{

        public MyAPIClient(boolean clearList) {
        }

        @Override
        public void onSuccess(UserAndCoordinatesWithOffset result) {
            header.setVisibility(View.VISIBLE);

            activity.showCustomDialog(false);
            // Clear, then addAll, replaces the contents. A null result or a null users field
            // leaves the list empty, which takes the finish path below.
            userlist.clear();

            if (result != null && result.users != null) {
                userlist.addAll(result.users);
            }

            adapter.notifyDataSetChanged();
            // Redraws the rows already on screen so recycled views rebind to the new data.
            listView.invalidateViews();

            // An empty result calls TutorialActivity.finish, which asks for confirmation before
            // closing. The watch dialog below is then not added.
            if(userlist.isEmpty()){
                GLog.d("tutorial", "users are empty.");
                getActivity().finish();
                return;
            }

            // commitAllowingStateLoss lets the hint be added even if the response arrives after
            // the activity has saved its state, where a plain commit would throw.
            TutorialDialog dialog = new TutorialDialog(R.drawable.tutorial_watch);
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ft.add(dialog, null);
            ft.commitAllowingStateLoss();

            Apsalar.event("オススメユーザのピックアップモーダル");
        }

        @Override
        protected void onFailure(Throwable e, String error) {
            GLog.d("tutorial", "recommend users request failed: " + error);
            activity.showCustomDialog(false);
        }
    }

    /**
     * Adapter over userlist whose rows are not selectable. isEnabled returns false for every
     * position, so only controls inside a row, such as the watch button, respond.
     */
    private class MyAdapter extends ArrayAdapter<UserViewCountAndCoordinates> {

        public MyAdapter(Context context) {
            super(context, 0, userlist);
        }

        @Override
        public boolean isEnabled(int position){
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and gets its holder as a tag; a recycled row reuses the tag
            // set in createHolder.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.pickup_user_row, null);
                holder = createHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            setDynamicData(position, holder);
            return convertView;
        }

        /**
         * Finds the row's child views once per inflated row and stores the holder in the row's
         * tag. The watch listeners are attached here, not per position, because they only change
         * the shared count and do not depend on which user the row shows.
         */
        private ViewHolder createHolder(View convertView) {
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) convertView
                .findViewById(R.id.name);
            holder.thumbnail = (ImageView) convertView
                .findViewById(R.id.icon);
            holder.coordi1 = (ImageView) convertView
                .findViewById(R.id.recentCoord0);
            holder.coordi2 = (ImageView) convertView
                .findViewById(R.id.recentCoord1);
            holder.coordi3 = (ImageView) convertView
                .findViewById(R.id.recentCoord2);
            holder.coordi4 = (ImageView) convertView
                .findViewById(R.id.recentCoord3);
            holder.gender = (TextView) convertView
                .findViewById(R.id.gender);
            holder.height = (TextView) convertView
                .findViewById(R.id.height);
            holder.prefecture = (TextView) convertView
                .findViewById(R.id.prefecture);

            holder.watch = (WatchButton) convertView
                .findViewById(R.id.watch);
            holder.watch.setOnWatchClickListener(new WatchButton.OnWatchClickListener() {
                @Override
                public void onClick() {
                    activity.data.watchCount++;
                }
            });
            holder.watch.setOnUnwatchClickListener(new WatchButton.OnWatchClickListener() {
                @Override
                public void onClick() {
                    // Decrement floored at zero: if the count is already 0, an unwatch leaves it
                    // at 0 instead of going to -1.
                    activity.data.watchCount = (activity.data.watchCount > 0) ? activity.data.watchCount - 1 : 0;
                }
            });

            convertView.setTag(holder);
            return holder;
        }

        // オブジェクトのデータとViewの情報を同期
        private void setDynamicData(int position, ViewHolder holder) {
            final UserViewCountAndCoordinates users = userlist.get(position);

            holder.name.setText(users.user.userName);
            holder.gender.setText(users.user.getGender());
            // A row stays hidden when its text is null or empty, since StringUtils.isNotEmpty is
            // false for both.
            holder.gender.setVisibility(StringUtils.isNotEmpty(users.user.getGender()) ? View.VISIBLE : View.GONE);
            holder.height.setText(users.user.getHeight());
            holder.height.setVisibility(StringUtils.isNotEmpty(users.user.getHeight()) ? View.VISIBLE : View.GONE);
            holder.prefecture.setText(users.user.prefecture);
            holder.prefecture.setVisibility(StringUtils.isNotEmpty(users.user.prefecture) ? View.VISIBLE : View.GONE);

            // Every thumbnail is hidden first because the row may be recycled. For example, a row
            // that showed a user with four coordinates and now shows one with two ends with
            // coordi3 and coordi4 hidden.
            holder.coordi1.setVisibility(View.GONE);
            holder.coordi2.setVisibility(View.GONE);
            holder.coordi3.setVisibility(View.GONE);
            holder.coordi4.setVisibility(View.GONE);

            // Up to the first four coordinates get a small thumbnail; any beyond four are not
            // shown.
            if(users.coordinates.size() >= 1){
                holder.coordi1.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(getContext(), holder.coordi1, users.coordinates.get(0).thumbnail.small.url);
            }
            if(users.coordinates.size() >= 2){
                holder.coordi2.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(getContext(), holder.coordi2, users.coordinates.get(1).thumbnail.small.url);
            }
            if(users.coordinates.size() >= 3){
                holder.coordi3.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(getContext(), holder.coordi3, users.coordinates.get(2).thumbnail.small.url);
            }
            if(users.coordinates.size() >= 4){
                holder.coordi4.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(getContext(), holder.coordi4, users.coordinates.get(3).thumbnail.small.url);
            }

            ImageLoader.loadImage(getContext(), holder.thumbnail, users.user.thumbnail);

            // Without a logged-in user the watch button is hidden; otherwise it is bound to this
            // row's user.
            if(!LoginUser.isLoggedIn()){
                holder.watch.setVisibility(View.GONE);
            }else{
                holder.watch.setUser(users);
            }
        }

        /**
         * Caches the row's child views so getView avoids repeated findViewById calls on recycled
         * rows.
         */
        private class ViewHolder {
            ImageView thumbnail;
            TextView name;
            ImageView coordi1;
            ImageView coordi2;
            ImageView coordi3;
            ImageView coordi4;
            TextView gender;
            TextView height;
            TextView prefecture;
            WatchButton watch;
        }
    }
}
