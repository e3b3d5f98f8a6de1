/*
 * Good button bound to one Coordinate, built on TwoStateButton. It sends good or removeGood for
 * that coordinate and reports completion back to the base class. It reads the liked state from
 * myGoodStatus and tells whether the post belongs to the logged-in user. It also names the
 * analytics events.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.util.AttributeSet;

import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.Coordinate;

public class GoodButton extends TwoStateButton {

    private Coordinate current;

    public GoodButton(Context context) {
        super(context);
    }

    public GoodButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoodButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getGAEvent() {
        // Returns "remove-good" when isStateSend() is true and "good" otherwise.
        return isStateSend() ? "remove-good" : "good";
    }

    @Override
    protected String getApsalarEvent() {
        return "Good";
    }

    @Override
    protected void handleSend() {
        // handleSendComplete() runs when the request finishes, whatever the error.
        current.good(new Coordinate.OnCompleteListener() {
            @Override
            public void onComplete(Throwable error) {
                handleSendComplete();
            }
        });
    }

    @Override
    protected void handleRemove() {
        current.removeGood(new Coordinate.OnCompleteListener() {
            @Override
            public void onComplete(Throwable error) {
                handleRemoveComplete();
            }
        });
    }

    @Override
    protected boolean isCurrentUser() {
        return LoginUser.isLoginUser(current.user.userId);
    }

    @Override
    protected boolean getCurrentStatus() {
        // Only GoodStatus.DONE counts as liked; any other status is false.
        return current.myGoodStatus == Coordinate.GoodStatus.DONE;
    }

    /**
     * Must be called before any override above runs, since they all read current.
     */
    public void set(final Coordinate current) {
        this.current = current;

        layout();
    }
}
