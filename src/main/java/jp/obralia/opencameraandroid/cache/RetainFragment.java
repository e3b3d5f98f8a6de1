package jp.obralia.opencameraandroid.cache;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * A headless fragment kept across configuration changes (setRetainInstance), holding an object the
 * activity wants to keep, such as its image memory cache, so a rotation does not decode the images
 * again.
 */
public class RetainFragment extends Fragment {

    static final String TAG = "jp.obralia.opencameraandroid.cache.RetainFragment";

    private Object mObject;

    /**
     * The activity's retain fragment, added (without a view) when there is none yet.
     */
    public static RetainFragment findOrCreateRetainFragment(FragmentManager fm) {
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /** Keeps the object for the next activity instance. */
    public void setObject(Object object) {
        mObject = object;
    }

    /** The kept object, or null. */
    public Object getObject() {
        return mObject;
    }
}
