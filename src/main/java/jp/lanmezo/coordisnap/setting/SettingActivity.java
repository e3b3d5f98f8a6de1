package jp.lanmezo.coordisnap.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

/**
 * Settings screen, opened from the drawer. It starts with SettingsFragment; the setting pages it
 * opens (account, share, notification, e-mail) are stacked over it with addFragment and taken off
 * with back or fragmentPopBack. Each page names itself in the toolbar through setTitle when it
 * resumes.
 */
public class SettingActivity extends AppCompatActivity implements SettingBaseFragment.TitleChangeListener {

    private static final String SETTINGS_TOP = "settings_top";

    private Toolbar toolbar;

    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, SettingActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(getClass().getSimpleName());

        setContentView(R.layout.activity_setting);
        toolbar = ToolbarInitializeHelper.initialize(this, getString(R.string.settings));

        // After recreation the fragment manager restores the pages and their back stack.
        if (getSupportFragmentManager().findFragmentByTag(SETTINGS_TOP) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new SettingsFragment(), SETTINGS_TOP)
                    .commit();
        }
    }

    /**
     * Shows the page over the current one; back returns to the current one.
     */
    public void addFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Goes back to the page under the current one; nothing happens on the first page.
     */
    public void fragmentPopBack() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void setTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        } else {
            super.setTitle(title);
        }
    }
}
