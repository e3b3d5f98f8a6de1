/*
 * Hosts HomeShopFragment in a single-content layout under a toolbar whose search action opens the
 * shop item search form. startActivity launches it with an empty extras bundle. onCreate logs the
 * screen view, inflates the layout, sets up the toolbar, then adds the fragment.
 */
package jp.lanmezo.coordisnap.featured_item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.home.feed.HomeShopFragment;
import jp.lanmezo.coordisnap.search.SearchCoordinateFormActivity;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

/**
 * ShopTab / Featured Item
 */
public class FeaturedItemActivity extends AppCompatActivity {
    public static void startActivity(Activity activity) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(activity, FeaturedItemActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(getClass().getSimpleName());
        setContentView(R.layout.activity_single_layout);
        setToolBar(getString(R.string.coordisnap_shop));
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, so skipping this keeps that fragment and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, HomeShopFragment.newInstance()).commit();
        }
    }

    private void setToolBar(String title) {
        Toolbar toolbar = ToolbarInitializeHelper.initialize(this, title);
        // When the helper returns no toolbar, neither the menu nor the search action is set.
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.toolbar_item_grid);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_search:
                            SearchCoordinateFormActivity.startSearchShopItemActivity(FeaturedItemActivity.this);
                            break;
                        default:
                            break;
                    }
                    // Every item, search included, is reported as not handled.
                    return false;
                }
            });
        }
    }

}
