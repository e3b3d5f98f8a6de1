/*
 * Shows a chooser screen with two buttons, one for uploading a coordinate and one for uploading an
 * item. Either button logs an analytics event and returns RESULT_OK to the caller. The result
 * intent's INTENT_EXTRA_TARGET extra is set to INTENT_EXTRA_COORDI or INTENT_EXTRA_ITEM to record
 * the choice.
 */
package jp.lanmezo.coordisnap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.GAHelper;

public class UploadSelectActivity extends StandardFragmentBaseActivity {

	/**
	 * This is the result key; the two constants below are used as its possible values, not as
	 * keys.
	 */
	public static final String INTENT_EXTRA_TARGET = "select_target";
	public static final String INTENT_EXTRA_COORDI = "select_coordinate";
	public static final String INTENT_EXTRA_ITEM = "select_item";

	Fragment fragment;

	/**
	 * Start upload select activity
	 * 
	 * @param caller
	 */
	public static void startUploadSelectActivity(Fragment caller,int requestCode) {
		Intent i = new Intent(caller.getActivity(), UploadSelectActivity.class);
		// Starting from the fragment rather than its activity delivers the result to that
		// fragment's onActivityResult with the same requestCode.
		caller.startActivityForResult(i, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.upload_select);

		LinearLayout btnCoordi = (LinearLayout) findViewById(R.id.coordi_upload_button);
		btnCoordi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GAHelper.sendScreenNameAndEvent(UploadSelectActivity.this, "coordi upload button press");
				Intent data = new Intent();
				// The caller compares the returned value with INTENT_EXTRA_COORDI or
				// INTENT_EXTRA_ITEM to learn which upload was chosen.
				data.putExtra(INTENT_EXTRA_TARGET, INTENT_EXTRA_COORDI);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		LinearLayout btnItem = (LinearLayout) findViewById(R.id.item_upload_button);
		btnItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GAHelper.sendScreenNameAndEvent(UploadSelectActivity.this, "item upload button press");
				Intent data = new Intent();
				data.putExtra(INTENT_EXTRA_TARGET, INTENT_EXTRA_ITEM);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		// Action bar
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setIcon(R.drawable.icon_menu_popular);
		getActionBar().setDisplayUseLogoEnabled(false);
		getActionBar().setTitle(getResources().getString(R.string.send_button_title));
	}

}
