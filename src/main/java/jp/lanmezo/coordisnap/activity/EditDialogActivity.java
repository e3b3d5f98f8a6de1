package jp.lanmezo.coordisnap.activity;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import jp.lanmezo.coordisnap.model.api.ResponseMetaHandler;
import jp.lanmezo.coordisnap.view.CustomProgressDialog;
import jp.lanmezo.coordisnap.view.ErrorToast;

/**
 * Base of the input screens (login, sign-up, uploads, profile and thread editing). It owns the
 * progress dialog those screens show while a request runs: showProgress(true) before the request,
 * showProgress(false) in its callbacks.
 */
public class EditDialogActivity extends AppCompatActivity implements ResponseMetaHandler {

    /**
     * Created in onCreate, so subclasses may use it from their own onCreate on.
     */
    protected CustomProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progress = new CustomProgressDialog(this);
        // Only the request's callback closes it.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        int message = getProgressMessage();
        if (message != 0) {
            progress.setText(getString(message));
        }
        if (getTitleResource() != 0) {
            setTitle(getTitleResource());
        }
    }

    /**
     * The screen's title; 0 keeps the manifest's.
     */
    @StringRes
    protected int getTitleResource() {
        return 0;
    }

    // ResponseMetaHandler: the older API clients (APIClient, APITypedClient) report to the screen
    @Override
    public void preRequest() {
        showProgress(true);
    }

    @Override
    public void onResponse() {
        showProgress(false);
    }

    @Override
    public void onFailure() {
        ErrorToast.show(this);
    }

    @Override
    public void onFailure(String message) {
        if (message != null && message.length() > 0) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean shouldHandleOnSuccess() {
        return !isFinishing();
    }

    /**
     * Text shown under the progress icon; 0 shows the icon alone.
     */
    @StringRes
    protected int getProgressMessage() {
        return 0;
    }

    /**
     * Shows or closes the progress dialog. Nothing is shown once the screen is finishing.
     */
    public void showProgress(boolean show) {
        if (progress == null) {
            return;
        }
        if (show) {
            if (!isFinishing() && !progress.isShowing()) {
                progress.show();
            }
        } else if (progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * The toolbar's up arrow acts as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A dialog still open when the window goes would leak it.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        super.onDestroy();
    }
}
