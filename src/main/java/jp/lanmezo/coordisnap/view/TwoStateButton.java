/*
 * Base for toggle buttons such as favourite or want, built as a floating action button with a
 * progress bar in the same frame. A tap sends the analytics event and opens signup if no user is
 * logged in. Otherwise it either sends the state or asks for confirmation before removing it.
 * Subclasses make the request in handleSend or handleRemove and must then call handleSendComplete
 * or handleRemoveComplete. Those hide the progress and call layout, which re-reads
 * getCurrentStatus, so the shown state follows the subclass's data after the request.
 */
package jp.lanmezo.coordisnap.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.apsalar.sdk.Apsalar;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.util.GAHelper;

/**
 * お気に入り、ほしいを扱う抽象クラス
 */
public abstract class TwoStateButton extends FrameLayout {

    private FloatingActionButton button;
    private View progressBar;
    private Activity activity;
    /**
     * Cached state shown on the button; it changes only in layout(), from getCurrentStatus.
     */
    private boolean isStateSend;
    private boolean useSmallIcon;
    private TwoStateListener twoStateListener;

    public TwoStateButton(Context context) {
        super(context);
        init(context, null);
    }

    public TwoStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TwoStateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public boolean isStateSend() {
        return isStateSend;
    }

    public void setTwoStateListener(TwoStateListener twoStateListener) {
        this.twoStateListener = twoStateListener;
    }

    /**
     * 初期化処理
     *
     * @param context
     * @param attrs
     */
    private void init(Context context, AttributeSet attrs) {
        // Index 0 of the GoodButton styleable selects the small icons and mini layout; it is false
        // when no attributes are given.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.GoodButton);
            useSmallIcon = ta.getBoolean(0, false);
            ta.recycle();
        }

        // activity stays null when the view's context is not an Activity, and the click handler
        // and dialog use it as it is.
        if (getContext() instanceof Activity) {
            activity = (Activity) getContext();
        }

        inflate(getContext(), useSmallIcon ? R.layout.good_button_mini : R.layout.good_button, this);
        button = (FloatingActionButton) findViewById(R.id.button);

        progressBar = findViewById(R.id.progressBar);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is read before the toggle, so subclasses can name it from the current
                // state.
                GAHelper.sendScreenNameAndEvent(activity, getGAEvent());

                if (LoginUser.isLoggedIn()) {

                    if (isStateSend) {
                        removeState();
                    } else {
                        sendState();
                    }
                } else {
                    SignupActivity.startSignupActivity(activity, 0);
                }
            }
        });
    }

    /**
     * 状態が変わったことを送信する
     */
    protected void handleSend() {
        // to be override.
    }

    protected String getGAEvent() {
        // to be override.
        return "";
    }

    protected String getApsalarEvent() {
        return "";
    }

    private void sendState() {
        showProgress();
        // handleSend must lead to handleSendComplete, which is what hides the progress again.
        handleSend();
    }

    /**
     * 送信完了後の処理
     */
    protected void handleSendComplete() {
        // Only a completed send records the Apsalar event; removal does not.
        Apsalar.event(getApsalarEvent());

        hideProgress();
        // 表示を調節。
        layout();

        if (twoStateListener != null) {
            twoStateListener.onSendState();
        }
    }

    /**
     * 状態を削除する
     */
    private void removeState() {
        // Progress stays visible while the dialog is open. Yes keeps it until
        // handleRemoveComplete, while No and cancel restore the button at once.
        showProgress();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(R.string.confirm_removegood);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handleRemove();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                hideProgress();
                // 表示を調節。
                layout();
                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideProgress();
                // 表示を調節。
                layout();
            }
        });

        builder.show();
    }

    /**
     * 削除リクエストを処理する。
     */
    protected void handleRemove() {
        // to be override.
    }

    /**
     * 状態削除後の処理
     */
    protected void handleRemoveComplete() {
        hideProgress();
        // 表示を調節。
        layout();

        if (twoStateListener != null) {
            twoStateListener.onRemoveState();
        }
    }

    public void layout() {
        boolean currentUser = isCurrentUser();
        if (currentUser) {
            // INVISIBLE rather than GONE, so the view keeps its space when the state concerns the
            // current user.
            setVisibility(View.INVISIBLE);
        } else {
            setVisibility(View.VISIBLE);
            isStateSend = getCurrentStatus();
            button.setImageResource(getImageResourceId());
        }
    }

    protected int getImageResourceId() {
        // Four images: on or off, each in small or large size.
        if (isStateSend) {
            return useSmallIcon ? R.drawable.btn_good_on_s : R.drawable.btn_good_on_l;
        } else {
            return useSmallIcon ? R.drawable.btn_good_off_s : R.drawable.btn_good_off_l;
        }
    }

    private void hideProgress() {
        // The button and progress bar swap visibility; INVISIBLE keeps each one's space, so the
        // frame size does not change.
        button.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void showProgress() {
        button.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    // Good Button の状態処理

    /**
     * 現在存在しているボタンの状態を得る
     *
     * @return isHollowPresent
     */
    protected abstract boolean getCurrentStatus();

    /**
     * このボタンが、現在登録されてるユーザーに関するものかを識別する
     *
     * @return isCurrentUser
     */
    protected abstract boolean isCurrentUser();

    /**
     * ボタンの状態が変わったことを示すコールバックのインターフェース
     */
    public interface TwoStateListener {
        /**
         * Called after a completed send or removal, once the button has been laid out again.
         */
        public void onSendState();

        public void onRemoveState();
    }
}
