package jp.lanmezo.coordisnap.model.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Connects library callbacks to an APIClient. Success and failure both call onResponse first.
 * Success reaches onSuccess only if shouldHandleOnSuccess returns true, and otherwise is silently
 * dropped. Failures go to the client's onFailure, which reads the server's message.
 */
public class ResponseHandler extends AsyncHttpResponseHandler {

    private final APIClient apiClient;

    public ResponseHandler(final APIClient apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    protected void handleSuccessMessage(int statusCode, String responseBody) {
        apiClient.onResponse();
        if (apiClient.shouldHandleOnSuccess()) {
            super.handleSuccessMessage(statusCode, responseBody);
        }
    }

    @Override
    protected void handleFailureMessage(Throwable e, String responseBody) {
        apiClient.onResponse();
        super.handleFailureMessage(e, responseBody);
    }

    @Override
    public void onFailure(final Throwable error, final String content) {
        apiClient.onFailure(error, content);
    }
}
