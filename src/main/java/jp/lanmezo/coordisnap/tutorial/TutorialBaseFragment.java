/*
 * Base fragment that reports a screen view to GAHelper, named by the concrete subclass's simple
 * name, each time it starts.
 */
package jp.lanmezo.coordisnap.tutorial;

import android.support.v4.app.Fragment;

import jp.lanmezo.coordisnap.util.GAHelper;

public class TutorialBaseFragment extends Fragment {
    @Override
    public void onStart() {
        super.onStart();
        GAHelper.sendView(this.getClass().getSimpleName());
    }
}
