/*
 * Tracks every live activity built on this base so that all of them can be closed at once, reports
 * a screen view named after each concrete subclass when it is created, and keeps the global
 * Application.isInForeground flag in step with pause and resume. The static set is shared by all
 * subclasses: onCreate adds the instance, onDestroy removes it, and finishAllActivities empties
 * it.
 */
package jp.lanmezo.coordisnap.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.HashSet;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.util.GAHelper;

public class StandardFragmentBaseActivity extends FragmentActivity {
	/**
	 * Static and shared by every subclass; an entry stays in the set from onCreate until
	 * onDestroy.
	 */
	private static final HashSet<StandardFragmentBaseActivity> activities = new HashSet<StandardFragmentBaseActivity>();

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		activities.add(this);
		GAHelper.sendView(this.getClass().getSimpleName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When one of these activities opens another, the new activity's onResume runs after this
		// onPause, so the flag ends up true again.
		Application.isInForeground = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Application.isInForeground = true;
	}

	@Override
	protected void onDestroy() {
		activities.remove(this);
		super.onDestroy();
	}

	public static void finishAllActivities() {
		for (StandardFragmentBaseActivity activity : activities) {
			// Entries that are already finishing are skipped so that finish() is not requested
			// twice.
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		// finish() only requests closing, and each onDestroy removal happens later, so the set is
		// cleared here at once rather than waiting for those callbacks.
		activities.clear();
	}
}
