package jp.obralia.opencameraandroid.photocollage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.Toast;

import jp.obralia.opencameraandroid.R;
import jp.obralia.opencameraandroid.util.GLog;
import jp.obralia.opencameraandroid.util.tracker.TrackUtils;

/**
 * Base classes of the photo editor's screens.
 */
public final class BaseUI {

    private BaseUI() {
    }

    /**
     * Base of the editor's activities: a window without a title bar (the screens draw their own
     * header), a screen view hit on each resume, and a warning toast when the system runs low on
     * memory.
     */
    public static class BaseFragmentActivity extends FragmentActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Must come before any content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onResume() {
            super.onResume();
            TrackUtils.GAScreen(getApplicationContext(), getClass().getSimpleName());
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
            GLog.d(getClass().getSimpleName(), "onLowMemory");
            Toast.makeText(getApplicationContext(), R.string.toast_memory_warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Base of the editor's panel fragments: a screen view hit on each resume.
     */
    public static class BaseFragment extends Fragment {

        @Override
        public void onResume() {
            super.onResume();
            if (getActivity() != null) {
                TrackUtils.GAScreen(getActivity().getApplicationContext(), getClass().getSimpleName());
            }
        }
    }
}
