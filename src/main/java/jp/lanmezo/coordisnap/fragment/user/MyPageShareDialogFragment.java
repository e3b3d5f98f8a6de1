/*
 * Shows a dialog that invites the user to share their my page, with the share's thumbnail on top
 * and two buttons. Picasso loads the thumbnail into the layout and shows a placeholder drawable
 * until it arrives. The positive button closes this dialog and opens
 * MyPageShareSelectDialogFragment for the same share. The share is kept both in a field and as
 * JSON in the arguments, so onCreateDialog can rebuild it when the fragment is recreated through
 * the empty constructor.
 */
package jp.lanmezo.coordisnap.fragment.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.MyPageShare;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;

public class MyPageShareDialogFragment extends DialogFragment {
    private MyPageShare myPageShare;

    /**
     * Used when the dialog is re-created, as on rotation: the share is read back from the
     * arguments.
     */
    public MyPageShareDialogFragment() {
    }

    /**
     * Keeps the share in the field for the first onCreateDialog and also stores it as JSON under
     * MyPageShare.MYPAGE_SHARE, because only the arguments survive recreation.
     */
    public MyPageShareDialogFragment(MyPageShare myPageShare) {
        this.myPageShare = myPageShare;

        Bundle args = new Bundle();
        args.putString(MyPageShare.MYPAGE_SHARE, GsonUtil.toJSON(myPageShare));
        setArguments(args);
    }

    @Override
    public void onStart() {
        super.onStart();
        GAHelper.sendView(getClass().getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The field is null only when the fragment came from the empty constructor, so the share
        // is parsed back from the JSON argument.
        if (myPageShare == null) {
            myPageShare = GsonUtil.fromJSON(getArguments().getString(MyPageShare.MYPAGE_SHARE), MyPageShare.class);
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.mypage_share_dialog, null);

        ImageView thumbnail = (ImageView) view.findViewById(R.id.image);
        Picasso.with(getActivity())
                .load(myPageShare.thumbnail)
                .placeholder(R.drawable.mypage_share_title_image)
                .into(thumbnail);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton("友達に伝える", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This dialog is dismissed first so that only the select dialog stays on screen,
                // and it is shown on the same fragment manager under the tag "selectdialog".
                dismiss();
                MyPageShareSelectDialogFragment selectDialog = new MyPageShareSelectDialogFragment(myPageShare);
                selectDialog.show(getFragmentManager(), "selectdialog");

            }
        });

        // A null listener means the negative button just closes the dialog without further action.
        builder.setNegativeButton("また今度", null);

        builder.setCancelable(true);

        return builder.create();
    }
}
