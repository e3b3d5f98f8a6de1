/*
 * Shows a paged list of users with their coordinate, good and view counts, loaded page by page
 * from a URL that each subclass supplies. onCreateContentView builds the ListView, picks an
 * adapter by list type and asks for the first page. Scrolling near the end asks for the next page,
 * using the offset the server returned last time. The mBusy flag lets only one request run at a
 * time, and refreshCount lets a refresh drop replies to requests made before it. In the good-user
 * list, rows whose thanks are still "yet" show a thank-you button that posts to the server and
 * remembers the id it sent.
 */
package jp.lanmezo.coordisnap.fragment.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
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

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashSet;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.user.ProfileSlidingTabFragment;
import jp.lanmezo.coordisnap.model.ListenerRemover;
import jp.lanmezo.coordisnap.model.api.APIClient;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.GoodUsersCountResultWithOffset;
import jp.lanmezo.coordisnap.model.data.Thanks;
import jp.lanmezo.coordisnap.model.data.UserCountResultWithOffset;
import jp.lanmezo.coordisnap.model.data.UserData;
import jp.lanmezo.coordisnap.model.data.UserViewCount;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;

/**
 * 画面・・・　ユーザー一覧
 *
 */
public abstract class UserCountListFragment extends BaseFragment {

    /**
     * GOOD_USER_LIST chooses GoodUserAdapter, the optional thank-you header and the
     * GoodUsersCountResultWithOffset reply type. The other three types all share UserAdapter and
     * UserCountResultWithOffset.
     */
    protected static enum ListType {GOOD_USER_LIST, FOLLOWER_USER, FOLLOW_USER, THANK_YOU_USER}

    protected ListView listView;

    protected View headerView;

    private UserAdapter adapter;

    private GoodUserAdapter goodUserAdapter;


    /**
     * 次ページ取得用のオフセットと、最終ページに到達したかのフラグ
     */
    private int offset;
    private boolean offsetReach;

    /**
     * true のとき次の取得を開始できる
     */
    private boolean mBusy = true;
    /**
     * Bumped by refresh. Each API client copies the value when it is built, and a reply whose copy
     * no longer matches is ignored.
     */
    private int refreshCount;
    /**
     * Backing list of UserAdapter. ArrayAdapter wraps this same list, so the API client adds to it
     * directly and then calls notifyDataSetChanged.
     */
    private ArrayList<UserViewCount> userList = new ArrayList<UserViewCount>();
    /**
     * Backing list of GoodUserAdapter, filled by MyGoodUserAPIClient in the same way.
     */
    private ArrayList<UserData> userDataList = new ArrayList<UserData>();
    /**
     * Thanks ids sent from this fragment. Rows bound later keep their button hidden until a failed
     * send removes the id.
     */
    private final HashSet<Integer> sentThanksIds = new HashSet<Integer>();
    private View footerView;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.users, null);
        // The footer is added before setAdapter, since older platform versions accept footers only
        // before an adapter is set. invisibleFooter removes it again once setup is done.
        listView.addFooterView(getFooter());

        switch (getListType()) {
            case GOOD_USER_LIST:
                goodUserAdapter = new GoodUserAdapter(getActivity());
                // getThankYouRow is called more than once, so it must return the same view each
                // time, or null when there is no header.
                if (getThankYouRow() != null) {
                    listView.addHeaderView(getThankYouRow());
                }
                listView.setAdapter(goodUserAdapter);
                listView.setOnScrollListener(new MyOnScrollListener());
                listView.setOnItemClickListener(new MyOnItemClickListener());
                break;
            default:
                adapter = new UserAdapter(getActivity());
                listView.setAdapter(adapter);
                listView.setOnScrollListener(new MyOnScrollListener());
                listView.setOnItemClickListener(new MyOnItemClickListener());
                break;
        }

        invisibleFooter();
        // Only this first fetch passes true, so its reply replaces whatever the list held.
        fetch(true);

        return listView;
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {
        ListenerRemover.removeOnClickListenersAndAdapters(contentView);
        ListenerRemover.removeOnClickListenersAndAdapters(listView, null, getFooter());

        if (listView != null) {
            listView.setOnScrollListener(null);
            listView.setOnItemClickListener(null);
        }
    }

    protected abstract ListType getListType();

    /**
     * Path requested for every page. Pages after the first add an "offset" parameter.
     */
    protected abstract String getUrl();

    protected abstract View getThankYouRow();

    /**
     * Returns at once if a request is running. mBusy is cleared before the request goes out, so
     * the many onScroll calls made while it runs cannot start a second one. The first page (offset
     * 0) is sent with no parameters.
     */
    private void fetch(boolean clearList) {
        if (mBusy) {
            mBusy = false;
            visibleFooter();

            RequestParams params = null;
            if (offset > 0) {
                params = new RequestParams("offset", offset);
            }

            switch (getListType()) {
                case GOOD_USER_LIST:
                    System.out.println(getUrl());
                    new MyGoodUserAPIClient(clearList).get(getUrl(), params, GoodUsersCountResultWithOffset.class);
                    break;
                default:
                    new MyAPIClient(clearList).get(getUrl(), params, UserCountResultWithOffset.class);
                    break;
            }
        }
    }

    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Returns null for the header row and for the footer or any row past the loaded data,
            // so those clicks do nothing.
            final UserViewCount users = getUserViewCount(position);
            if (users == null) {
                return;
            }

            if (users.user == null) {
                GLog.e("Empty User", "Empty User", new IllegalStateException("User instance is null."));
            } else {
                getFragmentStack().push(ProfileSlidingTabFragment.newInstance(users.user));
            }
        }
    }

    private UserViewCount getUserViewCount(int i) {
        int pos;
        if (getThankYouRow() != null) {
            // ListView positions count the thank-you header row, so one is subtracted. Position 0
            // (the header itself) holds no user.
            if (i == 0) {
                return null;
            }
            pos = i - 1;
        } else {
            pos = i;
        }

        // Positions are checked against the list behind the current adapter. For good users the
        // UserViewCount is taken from the wrapping UserData.
        int size = getListType() == ListType.GOOD_USER_LIST ? userDataList.size() : userList.size();
        if (pos >= size) {
            return null;
        }

        return getListType() == ListType.GOOD_USER_LIST ? userDataList.get(pos).userData : userList.get(pos);
    }

    /**
     * The comma flag adds grouping separators for the default locale and 3 sets a minimum width.
     * For example, 1234567 becomes "1,234,567" and 5 becomes "  5", padded to three characters.
     */
    private String editNumberFormat(int num) {
        return String.format("%1$,3d", num);
    }

    /**
     * Inflated once and cached, so adding and removing the footer always acts on the same view.
     */
    private View getFooter() {
        if (footerView == null) {
            footerView = View.inflate(getActivity(), R.layout.loading_footer, null);

        }
        return footerView;
    }

    protected void refresh() {
        // goodUserAdapter exists only for GOOD_USER_LIST, so refresh is only usable for that type.
        // Clearing the adapter empties userDataList, because the adapter wraps that same list.
        // A running request is superseded and its response is ignored.
        refreshCount++;
        offset = 0;
        offsetReach = false;
        mBusy = true;
        goodUserAdapter.clear();
        goodUserAdapter.notifyDataSetChanged();
        fetch(false);
    }

    private class MyOnScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The next page is fetched only when no request is running, the last page has not been
            // reached, and at least one page is loaded. Offset 0 before the first reply means no
            // page is loaded yet.
            if (mBusy && !offsetReach && offset > 0) {
                // Starts loading when the last visible position comes within six of the total,
                // which counts header and footer. For example, with 30 items, 20 + 5 = 25 > 24, so
                // a fetch starts.
                if (firstVisibleItem + visibleItemCount > totalItemCount - 6) {
                    fetch(false);
                }
            }
        }
    }

    private void visibleFooter() {
        // The loading footer appears only for later pages, not for the first load.
        if (offset > 0) {
            listView.addFooterView(getFooter());
        }
    }

    private void invisibleFooter() {
        listView.removeFooterView(getFooter());
    }


    /**
     * Handles replies for the three plain list types. It appends users to userList and then
     * reopens mBusy so the next page can be fetched.
     */
    protected class MyAPIClient extends APITypedClient<UserCountResultWithOffset> {

        private final boolean clearList;
        /**
         * Field initialisers run when the client is built, inside fetch, so this holds the refresh
         * generation the request belongs to.
         */
        private final int refreshCountAtFetch = refreshCount;

        public MyAPIClient(boolean clearList) {
            super(UserCountListFragment.this);
            this.clearList = clearList;
        }

        @Override
        public void onSuccess(UserCountResultWithOffset result) {
            if (refreshCountAtFetch != refreshCount) {
                return;
            }
            if (clearList) {
                userList.clear();
            }

            // The offset returned here is sent with the next request. For example, a reply of 20
            // makes the next call send offset=20, and a later reply of 0 marks the end.
            offset = result.offset;
            if (result.users != null) {
                userList.addAll(result.users);
            }
            // The list is changed first and only then does the adapter get notified, so the view
            // never draws a size it has not been told about.
            adapter.notifyDataSetChanged();
            listView.invalidateViews();
            mBusy = true;

            invisibleFooter();
            showProgress = false;
            // The server signals the last page with a zero offset. Once offsetReach is set, only
            // refresh clears it.
            if (offset == 0) {
                offsetReach = true;
            }
        }

        /**
         * Reopens mBusy and keeps the old offset, so the next scroll near the end asks for the
         * same page again.
         */
        @Override
        protected void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            if (refreshCountAtFetch != refreshCount) {
                return;
            }
            mBusy = true;
            invisibleFooter();
        }
    }

    /**
     * Same flow as MyAPIClient, but it fills userDataList and notifies goodUserAdapter.
     */
    protected class MyGoodUserAPIClient extends APITypedClient<GoodUsersCountResultWithOffset> {

        private final boolean clearList;
        private final int refreshCountAtFetch = refreshCount;

        public MyGoodUserAPIClient(boolean clearList) {
            super(UserCountListFragment.this);
            this.clearList = clearList;
        }

        @Override
        public void onSuccess(GoodUsersCountResultWithOffset result) {
            // A refresh made while this request ran has already cleared the list, so appending
            // this reply would mix old data into the new list.
            if (refreshCountAtFetch != refreshCount) {
                return;
            }
            if (clearList) {
                userDataList.clear();
            }

            offset = result.offset;
            if (result.goodUsers != null) {
                userDataList.addAll(result.goodUsers);
            }
            goodUserAdapter.notifyDataSetChanged();
            listView.invalidateViews();
            mBusy = true;
            invisibleFooter();
            showProgress = false;

            // Same end-of-list rule as MyAPIClient.
            if (offset == 0) {
                offsetReach = true;
            }
        }

        @Override
        protected void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            // A failure from an older generation must not reopen mBusy, because a newer request
            // may be running.
            if (refreshCountAtFetch != refreshCount) {
                return;
            }
            mBusy = true;
            invisibleFooter();
        }
    }


    //データをUserViewCountへ保持するUserAdapter
    private class UserAdapter extends ArrayAdapter<UserViewCount> {

        public UserAdapter(Context context) {
            // Resource id 0 is fine here because getView inflates its own row layout and never
            // uses the default one.
            super(context, 0, userList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.watch_user_row, null);
                holder = createHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            setDynamicData(position, holder);
            return convertView;
        }

        private ViewHolder createHolder(View convertView) {
            ViewHolder holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.icon);
            holder.code = (TextView) convertView.findViewById(R.id.code);
            holder.good = (TextView) convertView.findViewById(R.id.good);
            holder.views = (TextView) convertView.findViewById(R.id.views);

            convertView.setTag(holder);
            return holder;
        }

        private void setDynamicData(int position, ViewHolder holder) {
            // Expects each loaded entry to have non-null user and count data. Every field is reset
            // on each bind, so no value carries over from a recycled row.
            UserViewCount users = userList.get(position);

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

    //データをUserDataへ保持するGoodUserAdapter
    private class GoodUserAdapter extends ArrayAdapter<UserData> {

        public GoodUserAdapter(Context context) {
            super(context, 0, userDataList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.good_user_row, null);
                holder = createHolder(convertView);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            setDynamicData(position, holder);
            return convertView;
        }

        private ViewHolder createHolder(View convertView) {
            ViewHolder holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.icon);
            holder.code = (TextView) convertView.findViewById(R.id.code);
            holder.good = (TextView) convertView.findViewById(R.id.good);
            holder.views = (TextView) convertView.findViewById(R.id.views);
            holder.thankYouButton = (Button) convertView.findViewById(R.id.thankYou);

            convertView.setTag(holder);
            return holder;
        }

        private void setDynamicData(int position, ViewHolder holder) {
            // Each UserData holds the displayed counts in userData and the thank-you state in
            // thanks.
            UserViewCount users = userDataList.get(position).userData;

            holder.name.setText(users.user.userName);

            ImageLoader.loadImage(getContext(), holder.thumbnail, users.user.thumbnail);

            holder.code.setText(editNumberFormat(users.count.coordinate));
            holder.good.setText(editNumberFormat(users.count.good));
            holder.views.setText(editNumberFormat(users.count.view));

            final Thanks thanks = userDataList.get(position).thanks;

            // Both branches set visibility, because a recycled row may carry the previous row's
            // button state. Only the "yet" status shows the button, unless thanks were already sent
            // from this list.
            if (thanks.status.equals("yet") && !sentThanksIds.contains(thanks.id)) {
                holder.thankYouButton.setVisibility(View.VISIBLE);
                // A new listener is set on each bind, so a recycled button always sends the thanks
                // id of the row it now shows.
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
         * Stores the thanks id and the button it belongs to, so a failed send can restore that
         * button.
         */
        private class SendButtonOnClickListener implements View.OnClickListener {
            private int thanksId;
            private View view;

            public SendButtonOnClickListener(int thanksId, View view) {
                this.thanksId = thanksId;
                this.view = view;
            }

            class ThankYouApi extends APIClient {

                @Override
                protected void onSuccess(String content) {
                    try {
                        // getText throws IllegalStateException when the fragment is no longer
                        // attached to an activity. The toast is skipped and the error is logged.
                        Toast.makeText(getActivity(), getText(R.string.thank_you_done), Toast.LENGTH_SHORT).show();
                    } catch (IllegalStateException e) {
                        GLog.e("Fragment not attached to Activity", "thank_you_done", e);
                    }
                }

                @Override
                protected void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    // Removing the id and showing the button again lets the user retry. Later
                    // binds will show the button again as well.
                    sentThanksIds.remove(SendButtonOnClickListener.this.thanksId);
                    SendButtonOnClickListener.this.view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(View view) {
                GAHelper.sendScreenNameAndEvent(UserCountListFragment.this, "Thankyou");
                // The id is recorded before the request is sent, so rows bound while it is running
                // already hide the button.
                sentThanksIds.add(this.thanksId);
                // Posts to a path ending in the thanks id, with an empty parameter set.
                new ThankYouApi().post("/thank-you/send/" + this.thanksId, new RequestParams());
                view.setVisibility(View.GONE);
            }
        }
    }
}
