/*
 * Callback that a list row uses to report a tap together with its position.
 */
package jp.lanmezo.coordisnap.chat;

import android.view.View;

public interface OnItemClickInterface {

    public void onItemClick(View view, int position);
}
