/*
 * Base Retrofit callback whose failure handler does nothing by default, plus a helper that shows a
 * long toast from a string resource when the context is non-null.
 */
package jp.lanmezo.coordisnap.model.api;

import android.content.Context;
import android.widget.Toast;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class ApiCallback<T> implements Callback<T> {

    @Override
    public void failure(RetrofitError error) {
    }

    public void showToast(Context context, int message) {
        if (context != null) {
            Toast.makeText(context, context.getText(message), Toast.LENGTH_LONG).show();
        }
    }
}
