package jp.lanmezo.coordisnap.model;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.io.IOException;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.view.CustomProgressDialog;

import retrofit.RetrofitError;

/**
 * Google+ sign-in runs in order: connect the client, make sure GET_ACCOUNTS is granted, fetch an
 * OAuth token off the main thread, then post it to the server. The host activity must forward
 * onActivityResult, onResume and permission results.
 */
public class GooglePlusLogin implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    public static final int PERMISSION_REQUEST_GET_ACCOUNTS = 200;
    public static final String TAG = "GooglePlusLogin";
    public static final int REQUEST_CODE_RESOLUTION = 222;
    public static final int REQUEST_CODE_ERROR_DIALOG = 333;
    private final Activity activity;

    private GoogleApiClient googleApiClient;
    private ConnectionResult googleConnectionResult;
    private boolean connectOnResume;
    protected final CustomProgressDialog progress;
    private final LoginUser.OnCompleteListener onCompleteListener;

    public GooglePlusLogin(Activity activity, LoginUser.OnCompleteListener onCompleteListener) {
        this.activity = activity;
        this.onCompleteListener = onCompleteListener;
        googleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();

        progress = new CustomProgressDialog(activity);
        progress.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        tryToConnect();
    }

    /* connection step 1 */
    private void tryToConnect() {
        progress.show();
        // While a connect is in flight, or once a failure result has been recorded, a tap only
        // shows the progress dialog.
        if (!googleApiClient.isConnecting() && googleConnectionResult == null) {
            if (googleApiClient.isConnected()) {
                getTokenAndSend();
            } else {
                Log.i(TAG, "connecting to API");
                googleApiClient.connect();
            }
        }
    }

    /* connection step 2 */
    @Override
    public void onConnected(final Bundle connectionHint) {
        // Reading the account name needs GET_ACCOUNTS. If it is missing, the flow resumes from
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    PERMISSION_REQUEST_GET_ACCOUNTS);
        } else {
            getTokenAndSend();
        }
    }

    private void getTokenAndSend() {
        // GoogleAuthUtil.getToken blocks and may not run on the main thread, so it runs in
        // doInBackground.
        new AsyncTask<Void, Void, AccessInfo>() {
            @Override
            protected AccessInfo doInBackground(Void... params) {
                String account = Plus.AccountApi.getAccountName(googleApiClient);
                try {
                    // Gives "oauth2:" followed by the Plus login scope, the scope form getToken
                    // takes.
                    String scope = String.format("oauth2:%s", Scopes.PLUS_LOGIN);
                    String token = GoogleAuthUtil.getToken(activity, Plus.AccountApi.getAccountName(googleApiClient), scope);
                    Log.d("AccessInfo: ", account);
                    return new AccessInfo(token, account);
                } catch (IOException transientEx) {
                    Log.e("Network error: ", transientEx.getMessage());
                } catch (UserRecoverableAuthException e) {
                    Log.e("UserRecoverableAuthException: ", e.getMessage());
                    recoveryIntent = e.getIntent();
                } catch (GoogleAuthException authEx) {
                    Log.e("Error Authenticating with Google: ", authEx.getMessage());
                }
                // Network and auth failures all end here as null, which onPostExecute turns into a
                // toast unless a recovery intent was captured.
                return null;
            }

            private Intent recoveryIntent;

            @Override
            protected void onPostExecute(AccessInfo accessInfo) {
                if (accessInfo == null && recoveryIntent != null) {
                    progress.hide();
                    activity.startActivityForResult(recoveryIntent, REQUEST_CODE_RESOLUTION);
                    return;
                }
                if (accessInfo == null) {
                    progress.hide();
                    Toast.makeText(activity, activity.getString(R.string.api_error_body), Toast.LENGTH_LONG).show();
                    return;
                }
                postLoginInfo(accessInfo);
            }

            private void postLoginInfo(AccessInfo accessInfo) {
                LoginUser.googlePlusLogin(new LoginUser.OnCompleteListener() {
                    @Override
                    public void onComplete(RetrofitError error) {
                        // Progress is hidden before the caller is told, whether or not there is an
                        // error.
                        progress.hide();
                        onCompleteListener.onComplete(error);
                    }
                }, accessInfo);
            }
        }.execute();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("Google +", "disconnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Recording the result stops tryToConnect from starting another connect.
        googleConnectionResult = result;
        // An unresolved error has occurred and a connection to Google APIs
        // cannot be established. Display an error message, or handle
        // the failure silently

        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, REQUEST_CODE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try connecting again
                googleApiClient.connect();
            }
        } else {
            // With no resolution, the Play Services error dialog is shown and connecting is
            // retried on the next onActivityResume.
            progress.hide();
            connectOnResume = true;
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, REQUEST_CODE_ERROR_DIALOG).show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful resolution triggers a retry; other results are ignored here.
        if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == Activity.RESULT_OK) {
            googleConnectionResult = null;
            tryToConnect();
        }
    }

    public void onActivityResume() {
        if (connectOnResume) {
            connectOnResume = false;
            tryToConnect();
        }
    }

    class AccessInfo {
        final String accessToken;
        final String accountName;

        AccessInfo(String accessToken, String accountName) {
            this.accessToken = accessToken;
            this.accountName = accountName;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_GET_ACCOUNTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant resumes at step 2 with a null hint. A denial or an empty result does
                    // nothing further.
                    onConnected(null);
                }
        }
    }
}
