/*
 * Default lifecycle handler: it ignores every hook and always allows success callbacks, so clients
 * without a handler behave normally.
 */
package jp.lanmezo.coordisnap.model.api;

public class NoOpHandler implements ResponseMetaHandler {

    @Override
    public void preRequest() {
    }

    @Override
    public void onFailure(String message) {
    }

    @Override
    public void onFailure() {
    }

    @Override
    public boolean shouldHandleOnSuccess() {
        return true;
    }

    @Override
    public void onResponse() {
    }

}
