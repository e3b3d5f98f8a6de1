/*
 * Base activity showing a paged ListView of users with their coordinate, good and view counts, in
 * one of two modes chosen by getListType. GOOD_USER_LIST binds GoodUserAdapter over userDataList,
 * with an optional header row from getThankYouRow and a thank-you button on each row; every other
 * type binds UserAdapter over userList. fetch starts a request through the subclass's fetchApi
 * with the current offset. The matching callback stores the next offset, appends the users and
 * reopens fetching, and scrolling near the end asks for further pages until an offset of 0
 * arrives. refresh bumps refreshCount so that responses to earlier requests are dropped.
 */
package jp.lanmezo.coordisnap.user_list;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.GoodUsersCountResultWithOffset;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.model.data.Thanks;
import jp.lanmezo.coordisnap.model.data.UserCountResultWithOffset;
import jp.lanmezo.coordisnap.model.data.UserData;
import jp.lanmezo.coordisnap.model.data.UserViewCount;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class AbstractUserCountListActivity extends AppCompatActivity {

    /**
     * Backing lists handed to the two ArrayAdapters, which read and change them in place; only the
     * list of the current mode is filled, since fetch picks the callback by list type.
     */
    private final ArrayList<UserViewCount> userList = new ArrayList<UserViewCount>();
    private final ArrayList<UserData> userDataList = new ArrayList<UserData>();
    /**
     * Ids of thanks sent successfully from this screen; the row data still says "yet" after
     * sending, so this set keeps the button hidden when a row is bound again.
     */
    private final HashSet<Integer> sentThanksIds = new HashSet<Integer>();

    protected Toolbar toolbar;
    protected ListView listView;
    protected View headerView;

    private UserAdapter adapter;
    private GoodUserAdapter goodUserAdapter;
    private View footerView;

    /**
     * Offset for the next request, taken from the last response; it is 0 before the first response
     * and again once a response returns 0.
     */
    private int offset;
    /**
     * Set when a response returns offset 0; after that, scrolling loads nothing more until refresh
     * clears it.
     */
    private boolean offsetReach;
    /**
     * True means a fetch may start; fetch clears it and each callback sets it again, so scrolling
     * does not start a second request while one runs.
     */
    private boolean mBusy = true;
    /**
     * Generation counter raised by refresh; each callback copies it when created and ignores its
     * response if it has changed since.
     */
    private int refreshCount;

    protected enum ListType {
        GOOD_USER_LIST,
        FOLLOWER_USER,
        FOLLOW_USER,
        THANK_YOU_USER
    }

    /**
     * Handles a page of the GOOD_USER_LIST mode, filling userDataList.
     */
    protected class CallbackGoodUser extends ApiCallback<GoodUsersCountResultWithOffset> {
        private final boolean clearList;
        /**
         * Initialized when the callback is constructed, so it records the generation of the
         * request it belongs to.
         */
        private final int refreshCountAtFetch = refreshCount;

        public CallbackGoodUser(boolean clearList) {
            this.clearList = clearList;
        }

        @Override
        public void success(GoodUsersCountResultWithOffset goodUsersCountResultWithOffset, Response response) {
            // Example: a request made at refreshCount 0 returns after refresh raised it to 1, so
            // it is ignored and neither the list nor mBusy is touched.
            if (refreshCountAtFetch != refreshCount) {
                return;
            }
            // onCreate passes true; scroll loads pass false to append, and refresh passes false
            // because it has already emptied the list.
            if (clearList) {
                userDataList.clear();
            }

            // Example: a first response with offset 20 lets scrolling fetch from 20; a later
            // response with offset 0 ends paging below.
            offset = goodUsersCountResultWithOffset.offset;
            if (goodUsersCountResultWithOffset.goodUsers != null) {
                userDataList.addAll(goodUsersCountResultWithOffset.goodUsers);
            }

            // invalidateViews also makes the rows already on screen rebuild, beyond the data
            // change notice.
            goodUserAdapter.notifyDataSetChanged();
            listView.invalidateViews();
            // Fetching is reopened here, and in failure.
            mBusy = true;
            invisibleFooter();

            if (offset == 0) {
                offsetReach = true;
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // The base failure handling runs even for a stale request; only the state updates
            // below are skipped.
            super.failure(error);
            if (refreshCountAtFetch != refreshCount) {
                return;
            }
            mBusy = true;
            invisibleFooter();
        }
    }

    /**
     * Same generation and paging logic as CallbackGoodUser, applied to userList and UserAdapter
     * for every other list type.
     */
    protected class CallbackUserCount extends ApiCallback<UserCountResultWithOffset> {
        private final boolean clearList;
        private final int refreshCountAtFetch = refreshCount;

        public CallbackUserCount(boolean clearList) {
            this.clearList = clearList;
        }

        @Override
        public void success(UserCountResultWithOffset userCountResultWithOffset, Response response) {
            if (refreshCountAtFetch != refreshCount) {
                return;
            }
            if (clearList) {
                userList.clear();
            }

            offset = userCountResultWithOffset.offset;
            if (userCountResultWithOffset.users != null) {
                userList.addAll(userCountResultWithOffset.users);
            }

            adapter.notifyDataSetChanged();
            listView.invalidateViews();
            mBusy = true;
            invisibleFooter();

            if (offset == 0) {
                offsetReach = true;
            }
        }

        @Override
        public void failure(RetrofitError error) {
            super.failure(error);
            if (refreshCountAtFetch != refreshCount) {
                return;
            }
            mBusy = true;
            invisibleFooter();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is reported under the runtime subclass name, so each concrete list is tracked
        // separately.
        GAHelper.sendView(getClass().getSimpleName());

        setContentView(R.layout.activity_user_list);
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        LayoutInflater inflater = getLayoutInflater();
        // The list layout is inflated with attachToRoot false and then added to content_frame of
        // the shared activity_user_list layout.
        contentFrame.addView(inflater.inflate(R.layout.activity_user_count_list, contentFrame, false));

        //toolbarの初期化
        toolbar = ToolbarInitializeHelper.initialize(this, "");
        if (toolbar != null) {
            // On phones the toolbar becomes the action bar, with an up button handled in
            // onOptionsItemSelected; on other devices it is hidden.
            if (Application.isSmartPhone) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }

        //リストの生成
        listView = (ListView) findViewById(R.id.user_list);
        // Adding a footer before setAdapter makes the ListView wrap the adapter for header and
        // footer rows, which older Android versions require before footers can be added later;
        // invisibleFooter below removes it until a later page loads.
        listView.addFooterView(getFooter());

        switch (getListType()) {
            case GOOD_USER_LIST:
                goodUserAdapter = new GoodUserAdapter(this);
                // getThankYouRow is called more than once, here and in getUserViewCount, and the
                // header handling relies on it returning the same view each time.
                if (getThankYouRow() != null) {
                    listView.addHeaderView(getThankYouRow());
                }
                listView.setAdapter(goodUserAdapter);
                listView.setOnScrollListener(new MyOnScrollListener());
                listView.setOnItemClickListener(new MyOnItemClickListener());
                break;
            default:
                adapter = new UserAdapter(this);
                listView.setAdapter(adapter);
                listView.setOnScrollListener(new MyOnScrollListener());
                listView.setOnItemClickListener(new MyOnItemClickListener());
                break;
        }
        invisibleFooter();

        // The first load uses offset 0 and replaces the list contents.
        fetch(true);
    }

    /**
     * Subclasses send the request for their list with the given offset and pass on apiCallback,
     * which is a CallbackGoodUser for GOOD_USER_LIST and a CallbackUserCount otherwise.
     */
    abstract void fetchApi(int offset, ApiCallback apiCallback);

    private void fetch(final boolean clearList) {
        if (mBusy) {
            mBusy = false;
            // The loading footer appears only for later pages; see visibleFooter.
            visibleFooter();

            switch (getListType()) {
                case GOOD_USER_LIST:
                    fetchApi(offset, new CallbackGoodUser(clearList));
                    break;
                default:
                    fetchApi(offset, new CallbackUserCount(clearList));
                    break;
            }
        }
    }

    protected abstract ListType getListType();

    protected abstract View getThankYouRow();

    private String editNumberFormat(int num) {
        // Formats with the default locale's grouping and a minimum width of 3, padded with spaces:
        // in an English locale 1234567 becomes "1,234,567" and 5 becomes "  5".
        return String.format("%1$,3d", num);
    }

    /**
     * Maps a ListView position, which counts the header row, to the user at that index in the list
     * of the current mode.
     */
    private UserViewCount getUserViewCount(int position) {

        //ヘッダー行の分だけposition補正
        if (getThankYouRow() != null) {
            // With a header at position 0, position 3 maps to index 2. The header itself never
            // gets here, because onItemClick skips it.
            position = (position > 0) ? position - 1 : 0;
        }

        return getListType() == ListType.GOOD_USER_LIST ? userDataList.get(position).userData : userList.get(position);
    }

    private View getFooter() {
        // Inflated once and reused, so addFooterView and removeFooterView always act on the same
        // view.
        if (footerView == null) {
            footerView =
                    LayoutInflater.from(getApplicationContext()).inflate(R.layout.loading_footer, null);
        }
        return footerView;
    }

    private void visibleFooter() {
        // Only when paging past the first page; the first load shows no loading footer.
        if (offset > 0) {
            listView.addFooterView(getFooter());
        }
    }

    private void invisibleFooter() {
        listView.removeFooterView(getFooter());
    }

    /**
     * {ListView}を最新の状態に更新する。
     */
    protected void refresh() {
        // Valid only for GOOD_USER_LIST, since goodUserAdapter is created only for that type.
        // clear empties userDataList through the adapter. A running request is superseded and its
        // response is ignored.
        refreshCount++;
        offset = 0;
        offsetReach = false;
        mBusy = true;
        goodUserAdapter.clear();
        goodUserAdapter.notifyDataSetChanged();
        // clearList false is enough, since the list was emptied above.
        fetch(false);
    }

    /**
     * Binds userList items into user_row views, reusing recycled rows through a ViewHolder kept in
     * the row tag.
     */
    private class UserAdapter extends ArrayAdapter<UserViewCount> {

        public UserAdapter(final Context context) {
            super(context, 0, userList);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View row;
            final ViewHolder holder;
            if (convertView == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.user_row, null);
                holder = createHolder(row);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }
            setDynamicData(position, holder);
            return row;
        }

        private ViewHolder createHolder(final View row) {
            final ViewHolder holder = new ViewHolder();
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.thumbnail = (ImageView) row.findViewById(R.id.icon);
            holder.code = (TextView) row.findViewById(R.id.code);
            holder.good = (TextView) row.findViewById(R.id.good);
            holder.views = (TextView) row.findViewById(R.id.views);
            row.setTag(holder);
            return holder;
        }

        private void setDynamicData(final int position, final ViewHolder holder) {
            final UserViewCount users = userList.get(position);
            holder.name.setText(users.user.userName);
            ImageLoader.loadImage(getContext(), holder.thumbnail, users.user.thumbnail);
            holder.code.setText(editNumberFormat(users.count.coordinate));
            holder.good.setText(editNumberFormat(users.count.good));
            holder.views.setText(editNumberFormat(users.count.view));
        }

        private class ViewHolder {
            TextView name;
            ImageView thumbnail;
            TextView code;
            TextView good;
            TextView views;
        }
    }

    /**
     * {ListView}のスクロールに応じて次のページを読み込むクラス.
     */
    private class MyOnScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Loads the next page when fewer than 6 rows lie past the visible ones; totalItemCount
            // includes header and footer rows. Example: first 20, visible 8 and total 33 give 28 >
            // 27, so fetch runs; with offset 0 or offsetReach set, nothing loads.
            if (mBusy && !offsetReach && offset > 0 && firstVisibleItem + visibleItemCount > totalItemCount - 6) {
                fetch(false);
            }
        }
    }

    /**
     * {ListView}内のitemをクリックした際にUserActivityに遷移するクラス.
     */
    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header and footer rows hold no user.
            if (position < listView.getHeaderViewsCount()
                    || position >= listView.getCount() - listView.getFooterViewsCount()) {
                return;
            }
            final UserViewCount users = getUserViewCount(position);
            // A row without a user is logged and not opened.
            if (users.user == null) {
                GLog.e("Empty User", "Empty User", new IllegalStateException("User instance is null."));
                return;
            }
            UserActivity.startActivity(AbstractUserCountListActivity.this, users.user);
        }
    }

    /**
     * アクションバーのアイコンをタップした時に呼び出される
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up button closes this activity.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Like UserAdapter but over userDataList, whose items wrap the user counts in userData and add
     * a thanks record that drives the thank-you button.
     */
    private class GoodUserAdapter extends ArrayAdapter<UserData> {

        public GoodUserAdapter(final Context context) {
            super(context, 0, userDataList);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View row;
            final ViewHolder holder;
            if (convertView == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.user_row, null);
                holder = createHolder(row);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }
            setDynamicData(position, holder);
            return row;
        }

        private ViewHolder createHolder(final View row) {
            final ViewHolder holder = new ViewHolder();
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.thumbnail = (ImageView) row.findViewById(R.id.icon);
            holder.code = (TextView) row.findViewById(R.id.code);
            holder.good = (TextView) row.findViewById(R.id.good);
            holder.views = (TextView) row.findViewById(R.id.views);
            holder.thankYouButton = (Button) row.findViewById(R.id.thankYou);
            row.setTag(holder);
            return holder;
        }

        private void setDynamicData(final int position, final ViewHolder holder) {

            final UserViewCount users = userDataList.get(position).userData;
            holder.name.setText(users.user.userName);
            ImageLoader.loadImage(getContext(), holder.thumbnail, users.user.thumbnail);
            holder.code.setText(editNumberFormat(users.count.coordinate));
            holder.good.setText(editNumberFormat(users.count.good));
            holder.views.setText(editNumberFormat(users.count.view));

            final Thanks thanks = userDataList.get(position).thanks;
            // Only the status "yet" shows the button, unless thanks were already sent from this
            // list. Otherwise it is hidden, because recycled rows keep their old visibility.
            if (thanks.status.equals("yet") && !sentThanksIds.contains(thanks.id)) {
                holder.thankYouButton.setVisibility(View.VISIBLE);
                // A new listener is set on each bind, since a recycled button may still hold one
                // for another row's thanks id.
                holder.thankYouButton.setOnClickListener(new SendButtonOnClickListener(thanks.id, holder.thankYouButton));
            } else {
                holder.thankYouButton.setVisibility(View.GONE);
            }
        }

        private class ViewHolder {
            TextView name;
            ImageView thumbnail;
            TextView code;
            TextView good;
            TextView views;
            Button thankYouButton;
        }

        /**
         * Sends one thanks by id; view is the button the listener was created for.
         */
        private class SendButtonOnClickListener implements android.view.View.OnClickListener {

            private final int thanksId;
            private final View view;

            public SendButtonOnClickListener(int thanksId, View view) {
                this.thanksId = thanksId;
                this.view = view;
            }

            @Override
            public void onClick(final View v) {

                CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
                api.thankYouSend(thanksId, new ApiCallback<JustMessage>() {
                    @Override
                    public void success(JustMessage justMessage, Response response) {
                        // The id is recorded before the UI calls, so it stays marked even if the
                        // toast or hiding throws.
                        sentThanksIds.add(thanksId);
                        try {
                            Toast.makeText(Application.getContext(), AbstractUserCountListActivity.this.getText(R.string.thank_you_done), Toast.LENGTH_SHORT).show();
                            v.setVisibility(View.GONE);
                        } catch (IllegalStateException exception) {
                            GLog.e("Fragment not attached to Activity", "thank_you_done", exception);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure the button is shown again, so the user can retry.
                        view.setVisibility(View.VISIBLE);
                    }
                });

            }
        }
    }

}
