/*
 * Hosts PersonalRecommendUsersFragment in the base frame layout under a toolbar titled with
 * recommend_users. It records the screen view by class name on every creation.
 */
package jp.lanmezo.coordisnap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.user_list.PersonalRecommendUsersFragment;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

/**
 * Users recommended from the people the user followed recently: the "see more" of the home
 * feed's personalised users card.
 */
public class RecommendUserListActivity extends AppCompatActivity {

    /**
     * The fragment's tag. onCreate looks it up so that recreating the activity does not add a
     * second copy.
     */
    private static final String RECOMMEND_USER_LIST = "recommend_user_list";

    /**
     * The intent carries no extras, and the screen is started from the fragment's activity.
     */
    public static void startActivity(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), RecommendUserListActivity.class);
        fragment.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GAHelper.sendView(getClass().getSimpleName());

        setContentView(R.layout.base_frame);
        ToolbarInitializeHelper.initialize(this, getString(R.string.recommend_users));

        // After recreation the fragment manager restores the tagged fragment.
        if (getSupportFragmentManager().findFragmentByTag(RECOMMEND_USER_LIST) == null) {
            // Adds the list to content_frame only on first creation; otherwise the fragment
            // manager restores the tagged fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new PersonalRecommendUsersFragment(), RECOMMEND_USER_LIST)
                    .commit();
        }
    }
}
