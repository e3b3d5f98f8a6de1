/*
 * Two-state button for marking a coordinate item as wanted, sending and removing the mark through
 * the item's want and removeWant calls.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.util.AttributeSet;

import jp.lanmezo.coordisnap.model.data.CoordinateItem;

public class WantButton extends TwoStateButton {

    /**
     * Must be given through set() before the button is laid out or tapped, since the status and
     * the requests read it.
     */
    CoordinateItem coordinateItem;

    public WantButton(Context context) {
        super(context);
    }

    public WantButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WantButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected String getGAEvent() {
        // Named from the state before the tap: "remove-want" when the item is already wanted.
        return isStateSend() ? "remove-want" : "want";
    }

    @Override
    protected String getApsalarEvent() {
        return "Want";
    }

    /**
     * 押された際に呼ばれる
     */
    @Override
    protected void handleSend() {
        coordinateItem.want(new CoordinateItem.OnCompleteListener() {

            @Override
            public void onComplete(Throwable e) {
                // Completion is signalled whether or not e is set; layout then re-reads wanted to
                // show the result.
                handleSendComplete();
            }
        });
    }

    /**
     * 押し返された場合に呼ばれる
     */
    @Override
    protected void handleRemove() {
        coordinateItem.removeWant(new CoordinateItem.OnCompleteListener() {

            @Override
            public void onComplete(Throwable e) {
                handleRemoveComplete();
            }
        });
    }

    @Override
    protected boolean isCurrentUser() {
        // Always false, so layout always shows the button.
        return false;
    }

    /**
     * 現在のWant状態を得る
     *
     * @return wanted
     */
    @Override
    protected boolean getCurrentStatus() {
        return coordinateItem.wanted;
    }

    /**
     * 状態を保持させる
     *
     * @param coordinateItem
     */
    public void set(CoordinateItem coordinateItem) {
        this.coordinateItem = coordinateItem;
        layout();
    }
}
