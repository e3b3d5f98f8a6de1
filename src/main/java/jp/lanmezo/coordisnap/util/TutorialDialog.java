/*
 * A DialogFragment that shows an image with an optional title on a transparent, full-screen
 * window, dismissed by a tap anywhere on its content. The constructors write the image and title
 * into the fragment arguments, and onCreateDialog reads them back, so the arguments, not the
 * constructor fields, decide what is shown.
 */
package jp.lanmezo.coordisnap.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;

import org.apache.commons.lang3.StringUtils;

public class TutorialDialog extends DialogFragment {
	private static final String IMAGE_ID = "IMAGE_ID";
	private static final String TITLE_TEXT = "TITLE_TEXT";

	@DrawableRes
	private int image_id;
	private String titleText;

	/**
	 * Used when the dialog is re-created, as on rotation: the image and the title are read back
	 * from the arguments.
	 */
	public TutorialDialog() {
		this(0, "");
	}

	public TutorialDialog(int image_id) {
		this(image_id, "");
	}

	public TutorialDialog(@DrawableRes int image_id, String titleText) {
		this.image_id = image_id;
		this.titleText = titleText;

		Bundle args = new Bundle();
		args.putInt(IMAGE_ID, image_id);
		args.putString(TITLE_TEXT, titleText);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fields are overwritten from the arguments here, so values set by the constructor
		// matter only through the Bundle.
		image_id = getArguments().getInt(IMAGE_ID);
		titleText = getArguments().getString(TITLE_TEXT);
		View content = getActivity().getLayoutInflater().inflate(R.layout.tutorial_dialog, null, false);
		ImageView image = (ImageView) content.findViewById(R.id.dialog_image);
		final TextView title = (TextView) content.findViewById(R.id.title);

		// A null or empty title hides the TextView entirely instead of leaving a blank line.
		if (StringUtils.isNotEmpty(titleText)) {
			title.setText(titleText);
		} else {
			title.setVisibility(View.GONE);
		}

		final Dialog dialog = new Dialog(getActivity());
		// requestFeature has to run before setContentView below, or Android throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		image.setImageResource(image_id);

		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(content);

		return dialog;
	}
}
