/*
 * Sets up the activity's toolbar, giving it a title and a navigation action: a drawer toggle when
 * the layout has a drawer, and a back action otherwise.
 */
package jp.lanmezo.coordisnap.view;

import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.LeftMenuFragment;

import org.apache.commons.lang3.StringUtils;

public final class ToolbarInitializeHelper {

    /**
     * Returns null and does nothing when the layout has no R.id.tool_bar view.
     */
    @Nullable
    public static Toolbar initialize(final AppCompatActivity activity,
                                     @Nullable String title) {
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);

        if (toolbar == null) {
            return null;
        }

        // A null or empty title becomes an empty string.
        toolbar.setTitle(StringUtils.isNotEmpty(title) ? title : "");
        DrawerLayout mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        if (mDrawerLayout != null) {
            // The toggle links the drawer to the toolbar's navigation icon, and syncState makes
            // the indicator match the drawer's current open or closed state.
            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, toolbar, R.string.app_name, R.string.home);
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();
            mDrawerToggle.setDrawerIndicatorEnabled(true);


            // The left menu fragment, if present, gets the drawer layout handed to it.
            LeftMenuFragment leftDrawerFregment = (LeftMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
            if (leftDrawerFregment != null) {
                leftDrawerFregment.setDrawerLayout(mDrawerLayout);
            }
        } else {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }

        return toolbar;
    }
}
