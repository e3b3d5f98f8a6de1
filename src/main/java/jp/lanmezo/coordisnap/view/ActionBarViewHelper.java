/*
 * Configures the host activity's framework ActionBar for a BaseFragment: its title and subtitle,
 * whether the logo is used, and a custom right-aligned view with a search button and an activity
 * icon. Every title setter goes through setTitle, which first calls clearActionBar. The
 * ActivityList variants then install the custom view, so the reset always comes before the
 * install. Login state and the static ActivityList data decide whether the activity icon appears
 * and which count badge it shows. Only showActivityList checks that the activity and its action
 * bar are non-null; the other methods expect both to exist.
 */
package jp.lanmezo.coordisnap.view;

import android.support.v7.app.AppCompatActivity;
import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.search.SearchCoordiInformationFragment;
import jp.lanmezo.coordisnap.model.ActivityList;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.view.activity.ActivityDialog;
import jp.lanmezo.coordisnap.view.activity.ActivityListAdapter;

public final class ActionBarViewHelper {

    /**
     * Sets up the activity's action bar: it enables the home/up affordance, the custom view and
     * the title, and assigns a logo drawable while logo display stays off.
     */
    public static void inital(FragmentActivity activity) {
        ActionBar actionbar = activity.getActionBar();
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayUseLogoEnabled(false);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setLogo(R.drawable.icon_menu_popular);
    }

    /**
     * Resets per-screen state before a new title is set: it removes the subtitle and the custom
     * view and turns logo use on.
     */
    public static void clearActionBar(BaseFragment fragment) {
        fragment.getActivity().getActionBar().setDisplayUseLogoEnabled(true);
        fragment.getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        fragment.getActivity().getActionBar().setSubtitle(null);
        fragment.getActivity().getActionBar().setCustomView(null);
    }

    public static void setTitleWithSubTitle(BaseFragment fragment, int titleRes, String subTitle) {
        setTitle(fragment, fragment.getString(titleRes));
        // The subtitle is set after setTitle because the clear inside setTitle would otherwise
        // erase it.
        fragment.getActivity().getActionBar().setSubtitle(subTitle);
    }

    public static void setTitleAndActivityList(BaseFragment fragment, int stringRes) {
        setTitleAndActivityList(fragment, fragment.getString(stringRes));
    }

    public static void setTitleAndActivityList(BaseFragment fragment, String title) {
        setTitle(fragment, title);
        showActivityList(fragment);
    }

    public static void setTitle(BaseFragment fragment, int stringRes) {
        setTitle(fragment, fragment.getString(stringRes));
    }

    public static void setTitle(BaseFragment fragment, String title) {
        // The clear runs first so that a previous screen's subtitle or custom view does not carry
        // over to this one.
        clearActionBar(fragment);
        fragment.getActivity().getActionBar().setTitle(title);
    }

    public static void showLogo(BaseFragment fragment) {
        // The empty title blanks the text, and the next line turns logo use back off after
        // clearActionBar enabled it.
        setTitle(fragment, "");
        fragment.getActivity().getActionBar().setDisplayUseLogoEnabled(false);
        GLog.d("showLogo", "true");
        showActivityList(fragment);
    }

    public static void showActivityList(final BaseFragment fragment) {
        showActivityList(fragment, null);
    }

    /**
     * A non-null listener replaces the default search action; with null, a tap pushes a
     * SearchCoordiInformationFragment onto the fragment stack.
     */
    public static void showActivityList(final BaseFragment fragment, final View.OnClickListener listener) {
        final FragmentActivity activity = fragment.getActivity();
        if(null == activity) {
            return;
        }
        ActionBar actionbar = activity.getActionBar();
        if(null == actionbar) {
            return;
        }
        // The view is inflated without a parent because the ActionBar receives its layout params
        // separately when setCustomView is called.
        ViewGroup views = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.menu_right_activity, null);
        final FrameLayout activityLayout = (FrameLayout) views.findViewById(R.id.activityIconFrame);
        final LinearLayout searchButton = (LinearLayout) views.findViewById(R.id.search_button);
        final ImageView activityIcon = (ImageView) views.findViewById(R.id.icon_activity_gray);
        final TextView activityIconCount = (TextView) views.findViewById(R.id.activityIconCount);
        final LinearLayout countLayout = (LinearLayout) views.findViewById(R.id.activityIconNotice);
        // The view wraps its width and fills the bar's height, and it is anchored at the right
        // edge and centred vertically.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        actionbar.setCustomView(views, lp);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                } else {
                    fragment.getFragmentStack().push(new SearchCoordiInformationFragment());
                }
            }
        });
        if (!LoginUser.isLoggedIn()) {
            GLog.d("showActivityList", "is not logged in.");
            // GONE hides the whole activity frame and frees its space, so only the search button
            // shows.
            activityLayout.setVisibility(View.GONE);
        } else {
            activityLayout.setVisibility(View.VISIBLE);
            activityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon switches to its black drawable on tap. The adapter is then filled
                    // from ActivityList's static fields, so the dialog shows the data as it stands
                    // at click time.
                    activityIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_activity_black));

                    ActivityListAdapter activityListAdapter = new ActivityListAdapter(activity);
                    activityListAdapter.setActivites(ActivityList.list);
                    activityListAdapter.setCampaignActivites(ActivityList.campaign);
                    activityListAdapter.setAdminMessages(ActivityList.hasAdminMessages, ActivityList.admimMessageTitle);
                    // This cast requires the host activity to be an AppCompatActivity.
                    new ActivityDialog((AppCompatActivity) activity, activityListAdapter).show();
                }
            });

            // Each call inflates the view fresh, so the badge starts with the layout's own
            // visibility and is switched to visible only when there are new activities.
            if (ActivityList.hasNewActivities()) {
                countLayout.setVisibility(View.VISIBLE);
                activityIconCount.setText(String.valueOf(ActivityList.getNewActivityCount()));
            }
        }
    }
}
