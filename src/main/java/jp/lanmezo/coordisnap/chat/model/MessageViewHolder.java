/*
 * Looks up the message text, sender avatar, time, date label with its divider layout and read
 * marker once, when the holder is created. It uses the same avatar, time, date, divider and
 * read-flag ids as ImageMessageViewHolder, so both row layouts have to define them; only the
 * message text view differs.
 */
package jp.lanmezo.coordisnap.chat.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import jp.lanmezo.coordisnap.R;

/**
 * Message View Holder model class
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {
    public TextView messageTextView;
    public CircleImageView avatar;
    public TextView time;
    public TextView dateLabel;
    public LinearLayout linearLayout;
    public TextView readFlag;

    public MessageViewHolder(View v) {
        super(v);
        messageTextView = (TextView) itemView.findViewById(R.id.messageTextView);
        avatar = (CircleImageView) itemView.findViewById(R.id.messengerImageView);
        time = (TextView) itemView.findViewById(R.id.time);
        dateLabel = (TextView) itemView.findViewById(R.id.timeLabel);
        linearLayout = (LinearLayout) itemView.findViewById(R.id.timeDivideLayout);
        readFlag = (TextView) itemView.findViewById(R.id.readFlag);
    }
}
