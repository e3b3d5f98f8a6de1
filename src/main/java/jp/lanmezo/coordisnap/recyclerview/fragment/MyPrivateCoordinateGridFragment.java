/*
 * Grid of the user's own outfits loaded from the "my-page" path, with an empty view that invites
 * an upload. It keeps its host as a UserActivity, so it must be attached to one.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.GAHelper;

public class MyPrivateCoordinateGridFragment extends SimplePathCoordinateGridFragment {

    private UserActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (UserActivity)context;
    }

    @Override
    @NonNull
    protected String getPath() {
        return "my-page";
    }

    @Override
    protected void onShowEmptyView() {
        // The button sends an analytics event and then asks the host activity to open its upload
        // screen.
        showEmptyView(R.string.upload_coordi_message_1, R.string.upload_coordi_message_2, R.string.upload_coordi, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendScreenNameAndEvent( MyPrivateCoordinateGridFragment.this,  "Suggest Watch");
                activity.startUploadActivity();
            }
        });
    }
}
