/*
 * Supplies the question list for the community screen to an abstract base list fragment: it
 * renders each question thread as a row, opens a question's detail page on tap, and picks which
 * thread list to request. The options dialog, setOption and getApiUrl work together through one
 * piece of state, optionParam. A dialog choice stores a path suffix, then a forced fetch runs, and
 * getApiUrl builds the endpoint from that suffix. The row adapter reads the base class's threads
 * list directly, so rows always reflect what the base class has loaded.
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
import jp.lanmezo.coordisnap.util.TextUtils;

public class QuestionsFragment extends AbstractCommunityListFragment {
    /**
     * Path suffix added to the thread endpoint; the empty default requests the unfiltered list.
     */
    private String optionParam = "";

    @Override
    protected ArrayAdapter<BbsThread> getAdapter() {
        return new MyAdapter();
    }

    @Override
    protected void onTabActive(FragmentActivity fragmentActivity) {

    }

    @Override
    protected void onItemTap(BbsThread bbsThread) {
        // Pushes the detail page onto the fragment stack, so back navigation returns to this list.
        getFragmentStack().push(QuestionDetailFragment.newInstance(bbsThread));
    }

    @Override
    protected void onOptionTap() {
        // The order of these labels must match the case numbers in setOption, because the dialog
        // passes the tapped index straight through.
        String[] items = {
                getString(R.string.community_look_all_list)
                , getString(R.string.community_look_mine_question_list)
                , getString(R.string.community_look_commented_list)
                , getString(R.string.community_look_comment_zero_list)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The option is set before fetch(true) so that getApiUrl already returns the new
                // path when the list reloads.
                setOption(which);
                fetch(true);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Adapter built over the shared threads list and the layout community_question_row; the
     * resource id 0 passed to super is unused because getView inflates its own layout.
     */
    private class MyAdapter extends ArrayAdapter<BbsThread> {
        public MyAdapter() {
            super(getActivity(), 0, threads);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its holder is stored as the view tag; recycled rows get
            // their holder back from that tag, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.community_question_row, null);
                holder = createHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            setData(position, holder);
            return convertView;
        }

        private void setData(int position, ViewHolder holder) {
            BbsThread bbsThread = threads.get(position);

            // Newlines are stripped so a multi-line question body shows as one run of text in the
            // row.
            holder.body.setText(TextUtils.removeNewLine(bbsThread.body));

            holder.name.setText(bbsThread.user.userName);
            holder.modified.setText(bbsThread.getModifiedFormatDayAgo());
            ImageLoader.loadImage(getContext(), holder.userThumbnail, bbsThread.user.thumbnail);
            // For example, a thread with 5 comments shows the "comment" string followed by "(5)".
            holder.commentCount.setText(getString(R.string.comment) + "(" + bbsThread.commentCount + ")");

            // Both branches set the image, so a recycled row never keeps the previous thread's
            // picture; threads without a thumbnail show the nophoto drawable.
            if(bbsThread.thumbnail != null){
                ImageLoader.loadImage(getContext(), holder.image, bbsThread.thumbnail.middle.url);
            }else{
                holder.image.setImageDrawable(getResources().getDrawable(R.drawable.nophoto));
            }

            // Visibility is set in both branches for the same reason: recycled rows must drop an
            // earlier thread's urgent marker.
            if (bbsThread.urgent) {
                holder.argentImage.setVisibility(View.VISIBLE);
            } else {
                holder.argentImage.setVisibility(View.GONE);
            }
        }

        private ViewHolder createHolder(View convertView) {
            ViewHolder holder = new ViewHolder();
            holder.userThumbnail = (ImageView) convertView.findViewById(R.id.user_thumbnail);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.body = (TextView) convertView.findViewById(R.id.body);
            holder.name = (TextView) convertView.findViewById(R.id.user_name);
            holder.modified = (TextView) convertView.findViewById(R.id.modified);
            holder.argentImage = (ImageView) convertView.findViewById(R.id.urgent);
            holder.commentCount = (TextView) convertView.findViewById(R.id.comment_count);
            convertView.setTag(holder);
            return holder;
        }

        private class ViewHolder {
            ImageView userThumbnail;
            ImageView image;
            TextView body;
            TextView name;
            TextView modified;
            ImageView argentImage;
            TextView commentCount;
        }
    }

    /**
     * Maps a dialog index to a path suffix; indices outside 0 to 3 leave optionParam unchanged.
     */
    public void setOption(int num) {
        switch (num) {
            case 0:
                optionParam = "";
                return;
            case 1:
                optionParam = "/mine";
                return;
            case 2:
                optionParam = "/commented";
                return;
            case 3:
                optionParam = "/comment-zero";
                return;
        }
    }

    @Override
    protected int getCategoryId() {
        return 1;
    }

    @Override
    protected RequestParams getParams() {
        return new RequestParams();
    }

    @Override
    protected String getApiUrl() {
        // For example, option 2 gives "/bbs-threads/commented", and option 0 gives plain
        // "/bbs-threads".
        return "/bbs-threads" + optionParam;
    }
}
