/*
 * A button that shows and toggles whether the logged-in user watches (follows) a given user.
 * setUser styles the button from the user's state and installs the click handler. A tap by a
 * logged-out user goes to the not-logged-in listener. A tap on a followed user asks for
 * confirmation and then unfollows. Otherwise the tap follows the user. The button hides itself
 * when there is no user or when the user is the logged-in user, and the caller's watch and unwatch
 * listeners are told before each request starts.
 */
package jp.lanmezo.coordisnap.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.apsalar.sdk.Apsalar;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.UserInfo;

public class WatchButton extends Button {
    /**
     * Starts as a no-op so a tap works even if no setter has been called; the same holds for the
     * two fields below.
     */
    private OnNotLogedInListener listener = new OnNotLogedInListener() {
        @Override
        public void onNotLogedIn() {
        }
    };
    private OnWatchClickListener watchListener = new OnWatchClickListener() {
        @Override
        public void onClick() {
        }
    };
    private OnWatchClickListener unwatchListener = new OnWatchClickListener() {
        @Override
        public void onClick() {
        }
    };

    /**
     * This constructor skips init, so the default look is only applied once setUser calls
     * setWatchInfo.
     */
    public WatchButton(final Context context) {
        super(context);
    }

    public WatchButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WatchButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.button_watch);
        setAllCaps(false);
        setText("＋watch");
        setTextSize(12.0f);
        setTextColor(getResources().getColor(R.color.white));
    }

    public void setOnNotLogedInListener(final OnNotLogedInListener listener) {
        this.listener = listener;
    }

    public void setOnUnwatchClickListener(final OnWatchClickListener listener) {
        unwatchListener = listener;
    }

    public void setOnWatchClickListener(final OnWatchClickListener listener) {
        watchListener = listener;
    }

    /**
     * Until this is called there is no click handler. The handler captures this userInfo, so
     * calling again replaces both the look and the target user.
     */
    public void setUser(final UserInfo userInfo) {
        setWatchInfo(userInfo);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The login check comes first, so logged-out users never reach the follow or
                // unfollow paths.
                if (LoginUser.isLoggedIn() == false) {
                    listener.onNotLogedIn();
                } else if (userInfo != null && userInfo.following) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.confirm_unfollow);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The id is read when the user confirms, not when the dialog opens.
                            final long userId = userInfo.user.userId;
                            unwatchListener.onClick();
                            userInfo.unfollow(userId, new UserInfo.OnCompleteListener() {
                                @Override
                                public void onComplete(final Throwable exception) {
                                    // The completion callback ignores the exception and just
                                    // redraws from whatever state userInfo now holds.
                                    setWatchInfo(userInfo);
                                }
                            });
                            // The button is redrawn right after the request starts and again on
                            // completion, so it tracks userInfo at both moments.
                            setWatchInfo(userInfo);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogDismisser());
                    builder.show();
                } else if (userInfo != null) {
                    final long userId = userInfo.user.userId;
                    watchListener.onClick();
                    userInfo.follow(userId, new UserInfo.OnCompleteListener() {
                        @Override
                        public void onComplete(final Throwable exception) {
                            // Recorded inside the completion callback, so it fires only once
                            // follow reports back.
                            Apsalar.event("Watch");
                            setWatchInfo(userInfo);
                        }
                    });
                    setWatchInfo(userInfo);
                }
            }
        });
    }

    /**
     * Hides the button for a null user or the logged-in user's own profile. Otherwise it shows
     * "watching" on a white background with yellow-green text when following, or the default
     * "＋watch" look, and then makes the button visible.
     */
    private void setWatchInfo(final UserInfo userInfo) {
        if (userInfo == null || (userInfo != null && LoginUser.isLoginUser(userInfo.user.userId))) {
            setVisibility(View.GONE);
        } else {
            if (userInfo != null && userInfo.following) {
                setText("watching");
                setBackgroundResource(R.drawable.button_white_background);
                setAllCaps(false);
                setTextColor(getResources().getColor(R.color.yellow_green));
            } else {
                setBackgroundResource(R.drawable.button_watch);
                setAllCaps(false);
                setText("＋watch");
                setTextColor(getResources().getColor(R.color.white));
            }
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called instead of any follow action when a logged-out user taps the button.
     */
    public static interface OnNotLogedInListener {
        public void onNotLogedIn();
    }

    /**
     * Called just before a follow or confirmed unfollow request is sent.
     */
    public static interface OnWatchClickListener {
        public void onClick();
    }
}
