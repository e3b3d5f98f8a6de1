/*
 * Shows community tabs in a ViewPager, with a floating upload button and a toolbar option menu.
 * The pages list decides which tabs exist: questions always, and collaborations only in a Japanese
 * locale. The pager adapter builds fragments from that list, and setPrimaryItem records the
 * visible fragment and sets activePage. The upload button, the option menu and upload results all
 * act on activePage and the recorded fragment. initPages must run before the adapter is created,
 * because getCount and getItem read pages.
 */
package jp.lanmezo.coordisnap.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.account.IdRegisterActivity;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.util.FragmentPagerAdapterGAScreenView;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.view.FloatingActionButtonViewHelper;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

public class CommunityActivity extends AppCompatActivity {

    public enum Page {QUESTION, COLLABORATION}

    /**
     * One request code serves both upload screens; onActivityResult checks it before reloading.
     */
    private final int REQUEST_UPLOAD = 2;
    private final ArrayList<Page> pages = new ArrayList<>();
    private static final String EXTRA_KEY = "init_page";

    private QuestionsFragment questionFragment;
    private CollaborationsFragment collaborationsFragment;
    /**
     * Starts from the intent extra in onCreate, then follows the pager as setPrimaryItem reports
     * each newly shown fragment.
     */
    private Page activePage;

    /**
     * Opens on the question tab by default.
     */
    public static void startActivity(final Activity activity) {
        startActivity(activity, Page.QUESTION);
    }

    public static void startActivity(final Activity activity, final Page page) {
        final Bundle bundle = new Bundle();
        // Page is an enum, so it can be stored as a Serializable extra and read back with a cast
        // in onCreate.
        bundle.putSerializable(EXTRA_KEY, page);
        final Intent intent = new Intent(activity, CommunityActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(getClass().getSimpleName());
        setContentView(R.layout.activity_tab_with_fab_layout);

        FloatingActionButtonViewHelper.initialize(this, R.drawable.upload_community_thread, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The checks run in order: a user for whom isRomUser is true goes to ID
                // registration, a user who is not logged in goes to signup, and only then does the
                // active tab pick the upload screen.
                if (LoginUser.isRomUser()) {
                    IdRegisterActivity.startIdRegisterActivity(CommunityActivity.this, 1200);
                } else if (!LoginUser.isLoggedIn()) {
                    SignupActivity.startSignupActivity(CommunityActivity.this, 10);
                } else if (activePage == Page.COLLABORATION) {
                    CollaborationUpLoadAndEditActivity.startActivityForResult(CommunityActivity.this, REQUEST_UPLOAD);
                } else {
                    QuestionUpLoadActivity.startActivity(CommunityActivity.this, REQUEST_UPLOAD);
                }
            }
        });

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // Outside a Japanese locale, initPages adds only the question page, so the tab strip is
        // hidden.
        if (!CustomLocale.isJapanese()) {
            tabLayout.setVisibility(View.GONE);
        }
        initPages();
        final MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        final Page extra = (Page) getIntent().getExtras().getSerializable(EXTRA_KEY);
        // The position is looked up in pages because it depends on the locale: QUESTION is at 0,
        // and COLLABORATION is at 1 when it is present.
        viewPager.setCurrentItem(pages.indexOf(extra));
        activePage = extra;
        setToolbar();
    }

    private void initPages() {
        pages.clear();
        pages.add(Page.QUESTION);
        if (CustomLocale.isJapanese()) {
            pages.add(Page.COLLABORATION);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from an upload screen triggers a reload; canceled uploads leave
        // the list as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_UPLOAD) {
            reloadList();
        }
    }


    public void reloadList() {
        // Each fragment field stays null until the pager has made that fragment primary, so the
        // null checks skip the reload instead of failing.
        switch (activePage) {
            case QUESTION:
                if (questionFragment != null) {questionFragment.reload();}
                break;
            case COLLABORATION:
                if (collaborationsFragment != null) {collaborationsFragment.reload();}
                break;
        }
    }

    private void optionOnClick() {
        switch (activePage) {
            case QUESTION:
                if (questionFragment != null) {questionFragment.onOptionTap();}
                break;
            case COLLABORATION:
                if (collaborationsFragment != null) {collaborationsFragment.onOptionTap();}
                break;
        }
    }

    private void setToolbar() {
        final Toolbar toolbar = ToolbarInitializeHelper.initialize(this, getString(R.string.community_title));
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.toolbar_community);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    // Returns false for any other menu item, so those clicks are reported as
                    // unhandled.
                    boolean result = false;
                    if (item.getItemId() == R.id.option_icon) {
                        result = true;
                        optionOnClick();
                    }
                    return result;
                }
            });
        }
    }


    private class MyFragmentPagerAdapter extends FragmentPagerAdapterGAScreenView {
        public MyFragmentPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // Each call creates a new fragment; references to them are captured only later, in
            // setPrimaryItem.
            switch (pages.get(position)) {
                case QUESTION:
                    return new QuestionsFragment();
                case COLLABORATION:
                // Any page other than QUESTION falls through to the collaboration fragment.
                default:
                    return new CollaborationsFragment();
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            switch (pages.get(position)) {
                case QUESTION:
                    return getString(R.string.community_question_abbreviation);
                case COLLABORATION:
                default:
                    return getString(R.string.community_collaboration_abbreviation);
            }
        }

        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            // The pager calls this with the fragment now in front; it is the only place activePage
            // changes after onCreate and the only place the fragment fields are assigned.
            if (object instanceof CollaborationsFragment) {
                activePage = Page.COLLABORATION;
                collaborationsFragment = (CollaborationsFragment) object;
            } else if (object instanceof QuestionsFragment) {
                activePage = Page.QUESTION;
                questionFragment = (QuestionsFragment) object;
            } else {
                GLog.e("Community Tab Exception", "object isn't CommunityFragment");
            }
        }
    }
}
