/*
 * An Activity that triggers PropertiesInfo.fetchAndUpdate during onCreate and then shows the
 * test_fake_grid_view_activity layout, with no other behaviour.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.PropertiesInfo;

public class SectionedListViewActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PropertiesInfo.fetchAndUpdate();
        setContentView(R.layout.test_fake_grid_view_activity);

    }
}
