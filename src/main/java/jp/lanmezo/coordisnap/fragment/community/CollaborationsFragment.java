/*
 * Lists collaboration threads for the community tab and lets the user re-sort or filter them.
 * onOptionTap shows a four-item dialog and passes the chosen index to setOptionAndOrder, which
 * sets the shared option and order fields. fetch(true) then reloads the list through getApiUrl and
 * getParams, both of which read those fields. MyAdapter draws each BbsThread from the inherited
 * threads list into a recycled row. The parent pager calls onTabActive when this tab becomes
 * primary, and on a first visit it shows a tutorial image.
 */
package jp.lanmezo.coordisnap.fragment.community;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.TextUtils;
import jp.lanmezo.coordisnap.util.TutorialDialog;

import org.apache.commons.lang3.StringUtils;

public class CollaborationsFragment extends AbstractCommunityListFragment{

    /**
     * Path suffix added to the endpoint: empty gives the full list, and "/mine" gives the user's
     * own collaborations.
     */
    private String option = "";
    /**
     * Sort key sent as the order parameter; when it is empty the parameter is left out of the
     * request.
     */
    private String order = "";

    @Override
    protected ArrayAdapter<BbsThread> getAdapter() {
        return new MyAdapter();
    }

    protected int getCategoryId() {
        return 2;
    }

    /**
     * Shows the dialog through the fragment manager of the activity the caller passes in.
     */
    public void onTabActive(FragmentActivity activity) {
        if (isFirstShow()) {
            TutorialDialog dialog = new TutorialDialog(R.drawable.collaboration_first_modal);
            dialog.show(activity.getFragmentManager(), ""); // 初回のみ、ポップアップを出す
        }
    }

    /**
     * 初回アクセスか否か
     * @return boolean 初回ならtrueを返す
     */
    private boolean isFirstShow() {
        return PreferencesUtils.isFirstTimeKey("ALREADY_SHOW_COMMUNITY_COLLABORATION");
    }

    @Override
    protected void onItemTap(BbsThread bbsThread) {
        getFragmentStack().push(CollaborationDetailFragment.newInstance(bbsThread));
    }


    @Override
    protected void onOptionTap() {
        // Item positions are the indices handed to setOptionAndOrder: 0 to 2 choose a sort order,
        // and 3 switches to the user's own collaborations.
        String[] items = {"更新日順", "コーデ数順", "作成日順", "作成したコラボ"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setOptionAndOrder(which);
                // Reloads the list with the new settings; setOptionAndOrder must run first,
                // because the URL and params are read during the fetch.
                CollaborationsFragment.this.fetch(true);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Maps a dialog index to the endpoint suffix and sort key, and each case sets both fields.
     * After picking 3, picking 1 gives "/collaborations" with order=pic_count, while 3 gives
     * "/collaborations/mine" with no order. Any other index leaves both fields unchanged.
     */
    public void setOptionAndOrder(int num) {
        switch (num) {
            case 0 :
                option = "";
                order = "modified";
                break;
            case 1 :
                option = "";
                order = "pic_count";
                break;
            case 2 :
                option = "";
                order = "created";
                break;
            case 3 :
                option = "/mine";
                order = "";
                break;
        }
    }

    @Override
    protected String getApiUrl() {
        return "/collaborations"+option;
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();

        // Leaves the parameter out when order is empty, as it is after choosing the "mine" filter.
        if (StringUtils.isNotEmpty(order)) {
            params.put("order", order);
        }

        return params;
    }

    private class MyAdapter extends ArrayAdapter<BbsThread> {

        public MyAdapter() {
            // Passes resource id 0 because getView inflates rows itself; the adapter is backed by
            // the inherited threads list, which setData also reads by position.
            super(CollaborationsFragment.this.getActivity(), 0, threads);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its holder stored as the view's tag; a recycled row
            // returns the holder from that tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.community_collaboration_row, null);
                holder = createHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            setData(position, holder);

            return convertView;
        }

        private void setData(int position, ViewHolder holder) {
            BbsThread thread = threads.get(position);
            holder.title.setText(TextUtils.removeNewLine(thread.title));
            holder.body.setText(TextUtils.removeNewLine(thread.body));
            holder.name.setText(thread.user.userName);
            ImageLoader.loadImage(getContext(), holder.userThumbnail, thread.user.thumbnail);
            // The label is the localized comment string followed by the count, so a count of 3
            // appends "(3)".
            holder.commentCount.setText(getString(R.string.comment)+"(" + thread.commentCount + ")");
            holder.coordinateCount.setText("コーデ(" + thread.picCount + ")");
            // The placeholder is set explicitly so that a recycled row never keeps the previous
            // thread's image.
            if (thread.thumbnail != null)ImageLoader.loadImage(getContext(), holder.image, thread.thumbnail.middle.url);
            else  holder.image.setImageDrawable(getResources().getDrawable(R.drawable.nophoto));
        }


        private ViewHolder createHolder(View convertView) {
            ViewHolder holder = new ViewHolder();
            holder.userThumbnail = (ImageView) convertView.findViewById(R.id.user_thumbnail);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.body = (TextView) convertView.findViewById(R.id.body);
            holder.name = (TextView) convertView.findViewById(R.id.user_name);
            holder.coordinateCount = (TextView) convertView.findViewById(R.id.coordinate_count);
            holder.commentCount = (TextView) convertView.findViewById(R.id.comment_count);
            convertView.setTag(holder);
            return holder;
        }

        /**
         * Holds the row's child views so that rebinding a recycled row needs no new lookups.
         */
        private class ViewHolder {
            ImageView userThumbnail;
            ImageView image;
            TextView title;
            TextView body;
            TextView name;
            TextView coordinateCount;
            TextView commentCount;
        }
    }
}
