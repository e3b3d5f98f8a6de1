/*
 * Screen that hosts PickupBrandsFragment in the base frame layout under a toolbar titled with the
 * brand string. startActivity launches it from any Activity; onCreate logs a view under the
 * class's simple name, sets the layout, then initializes the toolbar.
 */
package jp.lanmezo.coordisnap.user_list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

public class PickupBrandsActivity extends AppCompatActivity {
    public static final String PICK_UP_BRAND = "pick_up_brand";

    public static void startActivity(final Activity activity) {
        Intent intent = new Intent(activity, PickupBrandsActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GAHelper.sendView(getClass().getSimpleName());

        setContentView(R.layout.base_frame);
        ToolbarInitializeHelper.initialize(this, getString(R.string.brand));

        // Looking up the tag first keeps a fragment restored after recreation from being replaced
        // by a second instance.
        if (getSupportFragmentManager().findFragmentByTag(PICK_UP_BRAND) == null) {
            final Fragment fragment = new PickupBrandsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, PICK_UP_BRAND).commit();
        }
    }
}
