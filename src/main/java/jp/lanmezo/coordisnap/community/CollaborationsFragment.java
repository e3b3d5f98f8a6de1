/*
 * Lists collaboration threads by filling in the hooks of AbstractCommunityListFragment. The base
 * class calls fetchApi with an offset and a callback, and the adapter reads the inherited threads
 * list. Tapping the option menu opens a dialog. The chosen position sets option and order, then
 * fetch(true) requests the list again with those values. The adapter binds each thread to a row
 * and passes the row position back to the fragment's loadMoreIfNecessary and onItemClick.
 */
package jp.lanmezo.coordisnap.community;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.CommunityResultWithOffset;
import jp.lanmezo.coordisnap.recyclerview.LoadingFooterAdapter;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.TextUtils;

public class CollaborationsFragment extends AbstractCommunityListFragment {

    /**
     * Both are sent with every request from fetchApi; they start empty, so until a menu choice is
     * made both query values are empty strings.
     */
    private String option = "";
    private String order = "";

    @Override
    protected LoadingFooterAdapter getAdapter() {
        return new MyAdapter();
    }

    @Override
    protected void onOptionTap() {
        // The item positions match the cases in setOptionAndOrder one to one, so reordering this
        // array also means reordering those cases.
        final String[] items = new String[]{"更新日順", "コーデ数順", "作成日順", "作成したコラボ"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int position) {
                // The fields must be set before fetch, because fetchApi reads them when it builds
                // the request.
                setOptionAndOrder(position);
                fetch(true);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }


    @Override
    protected void fetchApi(final int offset, final ApiCallback<CommunityResultWithOffset> callback) {
        final CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        // An offset of zero or less is passed as null instead of a number, so the first page
        // carries no offset value; for example, offset 20 is passed as 20.
        coordiSnapAPI.collaborations(offset > 0 ? offset : null, order, option, callback);
    }

    /**
     * Every handled case assigns both fields, so a choice fully replaces the previous sort and
     * filter: position 3 sets option "mine" and clears order, positions 0 to 2 clear option, and
     * any other position leaves both unchanged.
     */
    public void setOptionAndOrder(final int number) {
        switch (number) {
            case 0:
                option = "";
                order = "modified";
                break;
            case 1:
                option = "";
                order = "pic_count";
                break;
            case 2:
                option = "";
                order = "created";
                break;
            case 3:
                option = "mine";
                order = "";
                break;
            default:
                break;
        }
    }


    /**
     * Binds rows from the fragment's threads list, so the rows shown depend on whatever the
     * fragment's fetches have put in that list.
     */
    private class MyAdapter extends LoadingFooterAdapter<MyAdapter.ViewHolder> {

        public MyAdapter() {
            super();
        }

        @Override
        protected void loadMoreIfNecessary(final int position) {
            // Forwards the bound position so paging decisions stay with the fragment.
            CollaborationsFragment.this.loadMoreIfNecessary(position);
        }

        @Override
        protected ViewHolder onCreateItemViewHolder(final ViewGroup parent, final int viewType) {
            return new ViewHolder(LayoutInflater.from(getContext())
              .inflate(R.layout.community_collaboration_row, null));
        }

        @Override
        protected void onBindItemViewHolder(final ViewHolder holder, final int position) {
            setData(position, holder);
        }

        @Override
        protected int getAdapterItemCount() {
            return threads.size();
        }

        private void setData(final int position, final ViewHolder holder) {
            final BbsThread thread = threads.get(position);
            // Newlines are stripped so multi-line titles and bodies show as one continuous line in
            // the row.
            holder.title.setText(TextUtils.removeNewLine(thread.title));
            holder.body.setText(TextUtils.removeNewLine(thread.body));
            holder.name.setText(thread.user.userName);
            ImageLoader.loadImage(getContext(), holder.userThumbnail, thread.user.thumbnail);

            // Builds a label of the form "<comment text>(n)" from a string resource; for example,
            // 3 comments gives the resource text followed by "(3)".
            holder.commentCount.setText(getString(R.string.comment) + "(" + thread.commentCount + ")");
            holder.coordinateCount.setText("コーデ(" + thread.picCount + ")");

            // Setting the placeholder explicitly also replaces any image left in a recycled holder
            // by an earlier row.
            if (thread.thumbnail != null) {
                ImageLoader.loadImage(getContext(), holder.image, thread.thumbnail.middle.url);
            } else {
                holder.image.setImageDrawable(getResources().getDrawable(R.drawable.nophoto));
            }

            // The listener captures the position being bound and is replaced on every bind, so a
            // recycled view reports its current row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onItemClick(position);
                }
            });
        }


        /**
         * Looks up the row's views once when the holder is created, so binding only sets their
         * contents.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            final ImageView userThumbnail;
            final ImageView image;
            final TextView title;
            final TextView body;
            final TextView name;
            final TextView coordinateCount;
            final TextView commentCount;

            public ViewHolder(final View itemView) {
                super(itemView);
                userThumbnail = (ImageView) itemView.findViewById(R.id.user_thumbnail);
                image = (ImageView) itemView.findViewById(R.id.image);
                title = (TextView) itemView.findViewById(R.id.title);
                body = (TextView) itemView.findViewById(R.id.body);
                name = (TextView) itemView.findViewById(R.id.user_name);
                coordinateCount = (TextView) itemView.findViewById(R.id.coordinate_count);
                commentCount = (TextView) itemView.findViewById(R.id.comment_count);
            }

        }
    }
}
