/*
 * View holder for an image message row. It finds the sender avatar, the image, the time, a date
 * label inside its divider layout and a read marker once by id, so binding code can fill them
 * without repeated lookups. The row layout must define each id, because findViewById returns null
 * for an id it does not find, and that field would then stay null.
 */
package jp.lanmezo.coordisnap.chat.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import jp.lanmezo.coordisnap.R;

public class ImageMessageViewHolder extends RecyclerView.ViewHolder {
    public CircleImageView avatar;
    public ImageView imageView;
    public TextView time;
    public TextView dateLabel;
    public LinearLayout linearLayout;
    public TextView readFlag;

    public ImageMessageViewHolder(View v) {
        super(v);
        avatar = (CircleImageView) itemView.findViewById(R.id.messengerImageView);
        imageView = (ImageView) itemView.findViewById(R.id.chatImage);
        time = (TextView) itemView.findViewById(R.id.time);
        dateLabel = (TextView) itemView.findViewById(R.id.timeLabel);
        linearLayout = (LinearLayout) itemView.findViewById(R.id.timeDivideLayout);
        readFlag = (TextView) itemView.findViewById(R.id.readFlag);
    }
}
