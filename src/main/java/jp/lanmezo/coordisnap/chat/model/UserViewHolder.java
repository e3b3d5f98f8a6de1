/*
 * Row holder for the chat partner list. It caches the name, avatar and unread-marker views and
 * registers itself as the click listener of the whole row. A tap passes the row view and the
 * holder's current position to its OnItemClickInterface. That interface must be set before the
 * first tap, because onClick calls it directly.
 */
package jp.lanmezo.coordisnap.chat.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.chat.OnItemClickInterface;

public class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView userName;
    public CircleImageView avatar;
    public TextView unReadAlertText;
    public OnItemClickInterface onItemClickInterface;

    public UserViewHolder(View v) {
        super(v);
        userName = (TextView) v.findViewById(R.id.userName);
        avatar = (CircleImageView) v.findViewById(R.id.avatar);
        unReadAlertText = (TextView) v.findViewById(R.id.unread);
        v.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        onItemClickInterface.onItemClick(v, getPosition());
    }

    public void setOnItemClickInterface(OnItemClickInterface onItemClickInterface) {
        this.onItemClickInterface = onItemClickInterface;
    }
}
