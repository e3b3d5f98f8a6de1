/*
 * Follow button for one user, shown in two looks. setUser draws the current state and installs a
 * click handler. A logged-out tap goes to the not-logged-in listener. A tap on a followed user
 * asks for confirmation, then unfollows. Any other tap follows. Both actions notify the matching
 * watch listener, send an analytics event labeled with the caller's event, and redraw the button
 * at once and again when the request completes. The button is hidden for a null user or for the
 * logged-in user.
 */
package jp.lanmezo.coordisnap.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;

import com.apsalar.sdk.Apsalar;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.GAHelper;

public class FollowButton extends AppCompatButton {

    /**
     * Built only by init(), which the two- and three-argument constructors call; the one-argument
     * constructor leaves it null.
     */
    private String followText;

    /**
     * No-op defaults let the click handler call listeners without null checks until a setter
     * replaces them.
     */
    private OnNotLogedInListener listener = new OnNotLogedInListener() {
        @Override
        public void onNotLogedIn() {
        }
    };

    private OnWatchClickListener watchListener   = new OnWatchClickListener() {
        @Override
        public void onClick() {
        }
    };
    private OnWatchClickListener unwatchListener = new OnWatchClickListener() {
        @Override
        public void onClick() {
        }
    };

    public FollowButton(Context context) {
        super(context);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.button_watch);
        setAllCaps(false);
        followText = "＋" + getResources().getString(R.string.do_follow);
        setText(followText);
        // Size is in scaled pixels, the default unit of setTextSize(float).
        setTextSize(12);
        setTextColor(getResources().getColor(R.color.white));
    }


    public void setOnNotLogedInListener(final OnNotLogedInListener listener) {
        this.listener = listener;
    }

    public void setOnUnwatchClickListener(final OnWatchClickListener listener) {
        this.unwatchListener = listener;
    }

    public void setOnWatchClickListener(final OnWatchClickListener listener) {
        this.watchListener = listener;
    }

    public void setUser(final UserInfo userInfo, final String event) {

        // Draws the state before the click handler exists, so the first look matches userInfo.
        setWatchInfo(userInfo);

        // Each call replaces the handler; it keeps this userInfo and event label for later taps.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!LoginUser.isLoggedIn()) {
                    listener.onNotLogedIn();
                } else if (userInfo != null && userInfo.following) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.confirm_unfollow);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final long userId = userInfo.user.userId;
                            // The listener runs before the request starts.
                            unwatchListener.onClick();
                            userInfo.unfollow(userId, new UserInfo.OnCompleteListener() {
                                @Override
                                public void onComplete(Throwable error) {
                                    setWatchInfo(userInfo);
                                }
                            });
                            // Redraws right away from userInfo.following; the completion callback
                            // redraws again with whatever the request left there, without checking
                            // the error argument.
                            setWatchInfo(userInfo);

                            GAHelper.sendEvent("unfollow", event);
                        }
                    });
                    // "No" only closes the dialog, so nothing changes.
                    builder.setNegativeButton(R.string.no, new DialogDismisser());
                    builder.show();
                } else if (userInfo != null) {
                    final long userId = userInfo.user.userId;
                    watchListener.onClick();
                    userInfo.follow(userId, new UserInfo.OnCompleteListener() {
                        @Override
                        public void onComplete(Throwable error) {
                            // Sent on completion whether or not the request failed.
                            Apsalar.event("Watch");
                            setWatchInfo(userInfo);
                        }
                    });
                    // Immediate redraw; the callback above redraws once the follow finishes.
                    setWatchInfo(userInfo);

                    GAHelper.sendEvent("follow", event);
                }
            }
        });
    }

    private void setWatchInfo(final UserInfo userInfo) {

        // Hidden for a missing user or the logged-in user's own entry.
        if (userInfo == null || (userInfo != null && LoginUser.isLoginUser(userInfo.user.userId))) {
            setVisibility(GONE);
        } else {
            // Followed users get the "following" text on a white background in yellow-green;
            // others get followText on the watch background in white.
            if (userInfo != null && userInfo.following) {
                setText(getResources().getString(R.string.following));
                setBackgroundResource(R.drawable.button_white_background);
                setAllCaps(false);
                setTextColor(getResources().getColor(R.color.yellow_green));
            } else {
                setBackgroundResource(R.drawable.button_watch);
                setAllCaps(false);
                setText(followText);
                setTextColor(getResources().getColor(R.color.white));
            }

            setVisibility(VISIBLE);
        }
    }

    public interface OnWatchClickListener {
        void onClick();
    }

    public interface OnNotLogedInListener {
        void onNotLogedIn();
    }
}
