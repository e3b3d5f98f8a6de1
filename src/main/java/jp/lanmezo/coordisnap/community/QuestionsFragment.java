/*
 * Lists community question threads and lets the user narrow the list through a dialog. The tapped
 * dialog row is turned into a filter value by setOption and kept in optionParam, and fetch(true)
 * is then called. fetchApi sends that filter with every page request. MyAdapter draws each row
 * from the inherited threads list, asks the fragment to load more as positions are bound, and
 * forwards row taps to onItemClick.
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
import jp.lanmezo.coordisnap.recyclerview.LoadingFooterAdapter;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.TextUtils;

/**
 * 質問タブのフラグメント
 */
public class QuestionsFragment extends AbstractCommunityListFragment {
    /**
     * Filter value sent as the fourth argument of bbsThreads; the empty string is the unfiltered
     * list, and only setOption changes it.
     */
    private String optionParam = "";

    @Override
    protected LoadingFooterAdapter getAdapter() {
        return new MyAdapter();
    }

    @Override
    protected void onOptionTap() {
        // The order of these rows must match the case numbers in setOption: index 0 is all, 1 is
        // mine, 2 is commented, 3 is comment-zero.
        String[] items = new String[]{
                getString(R.string.community_look_all_list),
                getString(R.string.community_look_mine_question_list),
                getString(R.string.community_look_commented_list),
                getString(R.string.community_look_comment_zero_list),
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The filter is set before fetch(true) so that the reload already carries the new
                // value.
                QuestionsFragment.this.setOption(which);
                fetch(true);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Numbers outside 0 to 3 match no case and leave the previous filter in place.
     */
    public void setOption(int num) {
        switch (num) {
            case 0:
                this.optionParam = "";
                break;

            case 1:
                this.optionParam = "mine";
                break;

            case 2:
                this.optionParam = "commented";
                break;
            case 3:
                this.optionParam = "comment-zero";
                break;
        }
    }

    @Override
    protected void fetchApi(int offset, ApiCallback callback) {
        CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        // An offset of 0 or less is sent as null, so the first page omits it, while an offset of
        // 20 is sent as 20.
        coordiSnapAPI.bbsThreads(offset > 0 ? offset : null, 1, "", optionParam, callback);
    }

    private class MyAdapter extends LoadingFooterAdapter<MyAdapter.ViewHolder> {
        public MyAdapter() {
        }

        @Override
        protected void loadMoreIfNecessary(int position) {
            // Each bound position is forwarded so the fragment itself decides whether to request
            // the next page.
            QuestionsFragment.this.loadMoreIfNecessary(position);
        }

        @Override
        protected ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.community_question_row, null));
        }

        @Override
        protected void onBindItemViewHolder(ViewHolder holder, int position) {
            setData(position, holder);
        }

        @Override
        protected int getAdapterItemCount() {
            return threads.size();
        }

        /**
         * The click listener captures the position that was bound here, so a recycled holder gets
         * a new listener on every bind.
         */
        private void setData(final int position, ViewHolder holder) {
            BbsThread thread = threads.get(position);
            holder.body.setText(TextUtils.removeNewLine(thread.body));
            holder.name.setText(thread.user.userName);
            holder.modified.setText(thread.getModifiedFormatDayAgo());
            ImageLoader.loadImage(getContext(), holder.userThumbnail, thread.user.thumbnail);
            // Produces the comment label followed by the count in parentheses, for example the
            // comment string then "(3)" for three comments.
            holder.commentCount.setText(getString(R.string.comment) + "(" + thread.commentCount + ")");

            if (thread.thumbnail != null) {
                ImageLoader.loadImage(getContext(), holder.image, thread.thumbnail.middle.url);
            } else {
                // Threads without a thumbnail show the nophoto drawable, so a recycled row never
                // keeps a previous thread's image.
                holder.image.setImageDrawable(getResources().getDrawable(R.drawable.nophoto));
            }
            if (thread.urgent) {
                holder.argentImage.setVisibility(View.VISIBLE);
            } else {
                holder.argentImage.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuestionsFragment.this.onItemClick(position);
                }
            });
        }


        /**
         * Looks up every child view once per inflated row, so binding only sets values on these
         * fields.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView userThumbnail;
            final ImageView image;
            final TextView body;
            final TextView name;
            final TextView modified;
            final ImageView argentImage;
            final TextView commentCount;

            public ViewHolder(View itemView) {
                super(itemView);
                userThumbnail = (ImageView) itemView.findViewById(R.id.user_thumbnail);
                image = (ImageView) itemView.findViewById(R.id.image);
                body = (TextView) itemView.findViewById(R.id.body);
                name = (TextView) itemView.findViewById(R.id.user_name);
                modified = (TextView) itemView.findViewById(R.id.modified);
                argentImage = (ImageView) itemView.findViewById(R.id.urgent);
                commentCount = (TextView) itemView.findViewById(R.id.comment_count);
            }
        }
    }
}
