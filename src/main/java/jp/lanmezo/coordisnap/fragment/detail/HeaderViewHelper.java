/*
 * Builds and keeps up to date the header shown above the comment list on a coordinate detail
 * screen: photo, author row, badge, view and comment counts, good button and good-user icon grid,
 * publish status, report/share menu, edit and thank-you buttons. The constructor inflates the
 * layout and, given a coordinate, binds every widget from that summary object. setDetail later
 * swaps the loaded DetailCoordinate into the shared coordinate field and fills the detail section,
 * and setUserInfo applies the viewer-dependent visibility. The click listeners read the coordinate
 * and detailCoordinate fields when clicked, so they act on whichever object is current. Good and
 * remove-good go through Coordinate callbacks that redraw the button through setGoodInfo.
 */
package jp.lanmezo.coordisnap.fragment.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;
import com.loopj.android.http.RequestParams;

import java.util.List;

import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.upload.UploadCoordiActivity;
import jp.lanmezo.coordisnap.fragment.WebViewFragment;
import jp.lanmezo.coordisnap.fragment.list.GoodUserFragment;
import jp.lanmezo.coordisnap.fragment.user.ProfileSlidingTabFragment;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.APIClient;
import jp.lanmezo.coordisnap.model.data.Comment;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.DetailCoordinate;
import jp.lanmezo.coordisnap.model.data.User;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.ShareActionUtils;
import jp.lanmezo.coordisnap.view.CustomProgressIcon;
import jp.lanmezo.coordisnap.view.DetailImageView;
import jp.lanmezo.coordisnap.view.DialogDismisser;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.SquareWidthImageView;
import jp.lanmezo.coordisnap.view.TextURLView;
import jp.lanmezo.coordisnap.view.ViewHelper;
import jp.lanmezo.coordisnap.view.WatchButton;

public class HeaderViewHelper {

    /**
     * Request codes handed to the signup screen, so the good flow and the watch flow can be told
     * apart when signup returns.
     */
    private static final int REQUEST_CODE_GOOD = 0;
    private static final int REQUEST_CODE_WATCH = 1;
    private final DetailCoordiFragment fragment;
    /**
     * Starts as the summary passed to the constructor; setDetail replaces it with the
     * DetailCoordinate, so the same listeners then see the detailed object.
     */
    private Coordinate coordinate;

    private final LinearLayout headerView;
    private final LinearLayout thankYouView;
    private final ListView listView;

    private TagInfo tagInfo;
    private CommentInput commentInput;
    /**
     * Stays null until setDetail runs with loadAll; the share and copy-URL menu items do nothing
     * while it is null.
     */
    private DetailCoordinate detailCoordinate;

    private Button editButton;
    private ImageButton picReportButton;
    private Button thankYouButton;

    private WatchButton watchButton;
    private Button goodButton;

    /**
     * Null until setUserInfo is called, so at construction the watch button is given null.
     */
    private UserInfo userInfo;
    private CustomProgressIcon progress;

    public HeaderViewHelper(final DetailCoordiFragment fragment, ListView listView, Coordinate coordinate) {
        this.fragment = fragment;
        this.coordinate = coordinate;
        this.listView = listView;

        // The layout is inflated without a parent view; setDetail and setUserInfo rely on widgets
        // bound in setHeaderView, so they need a non-null coordinate at construction.
        headerView = (LinearLayout) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.detail_coordi, null);
        thankYouView = (LinearLayout) headerView.findViewById(R.id.thankYouPage);

        if (coordinate != null) {
            setHeaderView();
            applyStatus();
        }
    }

    private void setHeaderView() {
        editButton = (Button) headerView.findViewById(R.id.edit);

        thankYouButton = (Button) headerView.findViewById(R.id.thankYouAll);
        goodButton = ((Button) headerView.findViewById(R.id.good_button));
        // The initial listener mode follows the current good status; setGoodInfo, run right after
        // through applyStatus, may replace it.
        if (coordinate.myGoodStatus == Coordinate.GoodStatus.DONE) {
            goodButton.setOnClickListener(new MyGoodOnClickListener("remove-good"));
        } else {
            goodButton.setOnClickListener(new MyGoodOnClickListener("good"));
        }
        watchButton = (WatchButton) headerView.findViewById(R.id.watch);
        watchButton.setUser(userInfo);
        watchButton.setOnNotLogedInListener(new WatchButton.OnNotLogedInListener() {
            @Override
            public void onNotLogedIn() {
                SignupActivity.startSignupActivity(fragment, REQUEST_CODE_WATCH);
            }
        });
        picReportButton = (ImageButton) headerView.findViewById(R.id.report);
        Dimmer.setDimmer(picReportButton, new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The array order must match the switch below: index 0 opens the violation report
                // page, 1 shares the detail URL, 2 copies it.
                String[] items = fragment.getResources().getStringArray(R.array.report_share_values);
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                // The coordinate id is formatted into the report page URL, which
                                // opens in an in-app web view pushed onto the fragment stack.
                                fragment.getFragmentStack().push(WebViewFragment.newInstance(
                                        String.format(Constants.PAGE_URL_PEPORT_VIOLATION, coordinate.coordinateId),
                                        fragment.getString(R.string.title_report_violation)));
                                break;
                            case 1:
                                // Sharing needs the URL from the loaded detail, so the tap is
                                // ignored until setDetail has run.
                                if (detailCoordinate == null) {
                                    break;
                                }
                                GAHelper.sendScreenNameAndEvent(fragment, "Press Share Button");
                                ShareActionUtils.openAnyApplications(fragment.getActivity(), detailCoordinate.url);
                                break;
                            case 2:
                                if (detailCoordinate == null) {
                                    break;
                                }
                                GAHelper.sendScreenNameAndEvent(fragment, "Press Url Copy");
                                ShareActionUtils.copyUrlToClipBoard(fragment.getActivity(), detailCoordinate.url);
                                break;
                        }
                    }
                });
                builder.show();
            }
        });
        DetailImageView image = (DetailImageView) headerView.findViewById(R.id.image);
        // Passes the large and middle image URLs plus the large image's width and height to the
        // image view.
        image.setImageURL(coordinate.thumbnail.large.url, coordinate.thumbnail.middle.url
                , coordinate.thumbnail.large.width, coordinate.thumbnail.large.height);
        Dimmer.setDimmer(image, new OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendScreenNameAndEvent(fragment, "gestureimage");
                Intent intent = new Intent(fragment.getActivity(), PhotoViewActivity.class);
                intent.putExtra("url", coordinate.thumbnail.large.url);
                fragment.startActivityForResult(intent, 0);
            }
        });

        // dispCount serves both as the plural quantity and as the format argument, so for example
        // 1 picks the singular form and 12 the plural one.
        ViewHelper.find(headerView, R.id.viewCount, TextView.class).setText(
                fragment.getResources().getQuantityString(R.plurals.view_count, coordinate.dispCount, coordinate.dispCount));
        setIconNameCreated();
        setSpecialUserBadge();
        setPublishStatus();
        // The tag section stays empty until setDetail calls load with the detail.
        tagInfo = new TagInfo(fragment, headerView);
        commentInput = new CommentInput(fragment, coordinate, listView, headerView);

        progress = (CustomProgressIcon) headerView.findViewById(R.id.custom_progress_icon);
        // The spinner stays visible until setDetail is called with loadAll.
        progress.show();
    }

    private void setSpecialUserBadge() {
        // The badge row appears when the user has a badge resource or is in the first-post period;
        // the first-post case wins and shows the welcome text instead of the badge image.
        if (coordinate.user.getBadgeResourceId() != 0 || coordinate.user.isFirstPostPeriod()) {
            LinearLayout badgeLayout = (LinearLayout) headerView.findViewById(R.id.special_user_badge);
            badgeLayout.setVisibility(View.VISIBLE);
            TextView badgeInfo = (TextView) headerView.findViewById(R.id.badge_info);
            if (coordinate.user.isFirstPostPeriod()) {
                TextView welcomeText = (TextView) headerView.findViewById(R.id.welcome_badge);
                welcomeText.setVisibility(View.VISIBLE);
                badgeInfo.setText(fragment.getString(R.string.user_started_posting));
            } else {
                ImageView badgeImage = (ImageView) badgeLayout.findViewById(R.id.badge_image);
                badgeImage.setImageResource(coordinate.user.getBadgeResourceId());
                badgeImage.setVisibility(View.VISIBLE);
                badgeInfo.setText(coordinate.user.getBadgeResourceInfoText(fragment.getActivity()));
            }
        }
    }

    public View getView() {
        return headerView;
    }


    /**
     * With loadAll false only the comment count is refreshed; with true the detail section is
     * filled as well, and the order matters: detailCoordinate is set before setEditButton and
     * setThankYouButton read it, and setPublishStatus runs after the swap so it reads the detail's
     * status.
     */
    public void setDetail(DetailCoordinate detail, boolean loadAll) {
        if (loadAll) {
            progress.gone();
            headerView.findViewById(R.id.details).setVisibility(View.VISIBLE);
            // The description is linked using the author id of the summary coordinate, since the
            // swap to the detail happens a few lines later.
            ViewHelper.find(headerView, R.id.body, TextURLView.class).setTextWithId(detail.description, coordinate.user.userId);

            setGoodIcons(detail);
            tagInfo.load(detail);

            detailCoordinate = detail;
            coordinate = detailCoordinate;

            setEditButton();
            setThankYouButton();
            setPublishStatus();
        }

        // Runs in both modes, so detail.comments must not be null.
        updateCommentCount(detail.comments);
    }

    /**
     * Only report and edit visibility are re-applied here; the thank-you row is checked only
     * inside setDetail, so it can appear only if user info was set before that call.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        watchButton.setUser(userInfo);
        setReportStatus();
        setEditInfo();
    }

    private void updateCommentCount(List<Comment> comments) {
        TextView commentCount = (TextView) ViewHelper.find(headerView, R.id.commentCount, TextView.class);
        // The list size is both the plural quantity and the number shown, e.g. 3 comments selects
        // the plural form with "3".
        commentCount.setText(
                fragment.getResources().getQuantityString(R.plurals.comment_count, comments.size(), comments.size()));
        commentCount.setVisibility(View.VISIBLE);
    }

    /**
     * When nobody has given a good the section stays hidden and no adapter is set.
     */
    private void setGoodIcons(DetailCoordinate detail) {
        int count = detail.good.size();
        ViewGroup goodInfoView = (ViewGroup) headerView.findViewById(R.id.goodInfo);
        if (count > 0) {
            goodInfoView.setVisibility(View.VISIBLE);

            // good icon cell
            OnClickListener listener = new OnClickListener() {
                public void onClick(View v) {
                    // Reads detailCoordinate when tapped; setDetail assigns it just after this
                    // method returns, before any tap can happen.
                    fragment.getFragmentStack().push(GoodUserFragment.newInstance(detailCoordinate));
                }
            };

            TypedValue outValue = new TypedValue();
            // Resolves the theme's selectable background so the tappable row gives the platform's
            // touch feedback.
            listView.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            LinearLayout goodInfoPage = (LinearLayout) headerView.findViewById(R.id.goodInfoListPage);
            goodInfoPage.setOnClickListener(listener);
            goodInfoPage.setBackgroundResource(outValue.resourceId);

            GridView goodIcons = (GridView) headerView.findViewById(R.id.goodIcons);
            goodIcons.setAdapter(new GoodIconAdapter(fragment.getActivity(), 0, detail.good));
        }

    }

    private void setEditButton() {
        OnClickListener edit = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 202 is the request code the upload screen is started with for editing this
                // coordinate.
                UploadCoordiActivity.startUploadCoordiActivity(detailCoordinate, fragment, 202);
            }
        };

        editButton.setOnClickListener(edit);
    }

    private void setThankYouButton() {
        int count = detailCoordinate.good.size();
        // Shown only when all four hold: at least one good, user info loaded, that user is the
        // logged-in account, and the detail's thank-you flag is set.
        if (count > 0 && userInfo != null && LoginUser.isLoginUser(userInfo.user.userId) && detailCoordinate.thankYouButton) {
            thankYouView.setVisibility(View.VISIBLE);
            thankYouButton.setOnClickListener(new SendButtonOnClickListener());
        }
    }

    private void setIconNameCreated() {
        LinearLayout userInfo = (LinearLayout) headerView.findViewById(R.id.user_info);
        TypedValue outValue = new TypedValue();
        headerView.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        userInfo.setBackgroundResource(outValue.resourceId);
        userInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The user is checked again at tap time, and a null user is logged rather than
                // opening a profile.
                if (coordinate.user == null) {
                    GLog.e("Empty User", "Empty User", new IllegalStateException("User instance is null."));
                } else {
                    fragment.getFragmentStack().push(ProfileSlidingTabFragment.newInstance(coordinate.user));
                }
            }
        });

        ImageView icon = ((ImageView) headerView.findViewById(R.id.icon));
        ImageLoader.loadImage(fragment.getActivity().getApplicationContext(), icon, coordinate.user.thumbnail);
        TextView view = ViewHelper.find(headerView, R.id.name, TextView.class);
        view.setText(coordinate.user.userName);
        ViewHelper.find(headerView, R.id.created, TextView.class).setText(coordinate.getCreatedFormatDayAgo());
    }

    /**
     * Called only from the constructor; setUserInfo later re-applies the report status once the
     * viewer is known.
     */
    private void applyStatus() {
        setGoodInfo();
        setReportStatus();
    }

    private void setEditInfo() {
        // When the user in userInfo is the logged-in account and also the author, the edit button
        // replaces the good button.
        if (userInfo != null && LoginUser.isLoginUser(userInfo.user.userId) && coordinate.user.userId == userInfo.user.userId) {
            editButton.setVisibility(View.VISIBLE);
            goodButton.setVisibility(View.GONE);
        }
    }

    private void setGoodInfo() {
        // Skipped while the fragment is detached from its activity, since resources and views may
        // not be usable then.
        if (fragment.getActivity() != null) {
            Button good = goodButton;
            switch (coordinate.myGoodStatus) {
                // ENABLED and DISABLED render the same, and both switch the listener to the good
                // action.
                case ENABLED:
                case DISABLED:
                    // Goodボタン
                    good.setBackgroundResource(R.drawable.button_good);
                    good.setVisibility(View.VISIBLE);
                    good.setEnabled(true);
                    good.setText(R.string.good);
                    good.setTextColor(Color.parseColor("#FFFFFF"));
                    good.setOnClickListener(new MyGoodOnClickListener("good"));
                    break;
                // On one's own post the button is hidden and disabled, and its listener is left as
                // it was.
                case MINE:
                    good.setBackgroundResource(R.drawable.button_good);
                    good.setVisibility(View.GONE);
                    good.setEnabled(false);
                    good.setTextColor(Color.parseColor("#FFFFFF"));
                    good.setText(R.string.good);
                    break;
                case DONE:
                    good.setBackgroundResource(R.drawable.button_good_press);
                    good.setVisibility(View.VISIBLE);
                    good.setEnabled(true);
                    good.setTextColor(Color.parseColor("#FF9999"));
                    good.setText(R.string.good_complete);
                    good.setOnClickListener(new MyGoodOnClickListener("remove-good"));
                    break;
            }
            // 0票のときの対応
            if (coordinate.goodCount == 0) {
                headerView.findViewById(R.id.topGoodInfo).setVisibility(View.GONE);
                headerView.findViewById(R.id.suggestGood).setVisibility(coordinate.myGoodStatus == Coordinate.GoodStatus.MINE ? View.GONE : View.VISIBLE);
            } else {
                headerView.findViewById(R.id.topGoodInfo).setVisibility(View.VISIBLE);
                headerView.findViewById(R.id.suggestGood).setVisibility(View.GONE);
                ViewHelper.find(headerView, R.id.goodCount1, TextView.class).setText("" + coordinate.goodCount);
                ViewHelper.find(headerView, R.id.goodCount2, TextView.class).setText("" + coordinate.goodCount);
            }
        }
    }

    private void setPublishStatus() {
        View statusView = headerView.findViewById(R.id.status_message_layout);
        // Hidden first so that a post whose status is neither private nor warning after setDetail
        // loses a bar shown earlier; private is checked before warning.
        statusView.setVisibility(View.GONE);


        TextView statusMessage = (TextView) headerView.findViewById(R.id.status_message);
        ImageView statusIcon = (ImageView) headerView.findViewById(R.id.status_icon);
        if (coordinate.isPrivate()) {
            statusView.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.icon_padlock);
            statusMessage.setText(R.string.upload_coordi_status_private);
        } else if (coordinate.isWarning()) {
            statusView.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.icon_alert);
            statusMessage.setText(R.string.upload_coordi_status_warning);
        }
    }

    private void setReportStatus() {
        // The report button is hidden when the user in userInfo is the logged-in account, and
        // shown otherwise, including while userInfo is still null.
        if (userInfo != null && LoginUser.isLoginUser(userInfo.user.userId)) {
            picReportButton.setVisibility(View.GONE);
        } else {
            picReportButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The comment input is returned through its row-click listener type, for the fragment to use
     * with comment rows.
     */
    public CommentRowOnClickListener getCommentInputHelper() {
        return commentInput;
    }

    public void hideKeyboard() {
        commentInput.hideKeyboard();
    }

    /**
     * setGoodInfo is called right away and again when the request completes; the callback does not
     * inspect error, so the event is logged and the button redrawn either way.
     */
    private void good(final DetailCoordiFragment fragment) {
        coordinate.good(new Coordinate.OnCompleteListener() {
            @Override
            public void onComplete(Throwable error) {
                Apsalar.event("Good");
                setGoodInfo();
            }
        });
        setGoodInfo();
    }

    /**
     * The server call runs only after the user confirms with Yes; setGoodInfo at the end runs at
     * once, before the dialog is answered.
     */
    private void removeGood(final DetailCoordiFragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setMessage(R.string.confirm_removegood);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                coordinate.removeGood(new Coordinate.OnCompleteListener() {

                    @Override
                    public void onComplete(Throwable error) {
                        setGoodInfo();
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.no, new DialogDismisser());
        builder.show();
        setGoodInfo();
    }

    private class MyGoodOnClickListener implements OnClickListener {
        /**
         * Serves both as the analytics event name and as the mode switch, "remove-good" meaning
         * undo and anything else meaning give a good.
         */
        private String eventName;

        public MyGoodOnClickListener(String event) {
            eventName = event;
        }

        public void onClick(View v) {
            GAHelper.sendScreenNameAndEvent(fragment, eventName);
            // Guests are sent to signup with REQUEST_CODE_GOOD, and no good is sent.
            if (!LoginUser.isLoggedIn()) {
                SignupActivity.startSignupActivity(fragment, REQUEST_CODE_GOOD);
                return;
            }

            if (eventName.equals("remove-good")) {
                removeGood(fragment);
            } else {
                good(fragment);
            }
        }
    }

    private class SendButtonOnClickListener implements OnClickListener {

        public void onClick(View v) {
            // Made unclickable so the send cannot fire twice; only a failure makes it clickable
            // again, while success hides the whole row.
            thankYouButton.setClickable(false);
            // Posts to the send-all path for this coordinate id with empty parameters.
            new ThankYouApi().post("/thank-you/send-all/" + coordinate.coordinateId, new RequestParams());
        }

        class ThankYouApi extends APIClient {
            @Override
            protected void onSuccess(String result) {
                ((LinearLayout) headerView.findViewById(R.id.thankYouPage)).setVisibility(View.GONE);
                // getText throws IllegalStateException when the fragment is no longer attached, so
                // the toast is skipped and the case logged.
                try {
                    Toast.makeText(fragment.getActivity(), fragment.getText(R.string.thank_you_all_done), Toast.LENGTH_SHORT).show();
                } catch (IllegalStateException e) {
                    GLog.e("Fragment not attached to Activity", "Fragment not attached to Activity", e);
                }
            }

            @Override
            protected void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                thankYouButton.setClickable(true);
            }
        }
    }

    /**
     * The resource id passed in is unused, since getView builds its own image views.
     */
    private class GoodIconAdapter extends ArrayAdapter<User> {
        public GoodIconAdapter(final Context c, final int id, final List<User> items) {
            super(c, id, items);
        }

        @Override
        public View getView(final int position, View v, final ViewGroup parent) {
            final User user = this.getItem(position);

            // A recycled cell is reused; its click listener is attached only when the cell is
            // first created and reads the tag when tapped, so a reused cell opens the user
            // currently bound to it.
            ImageView image = (ImageView) v;

            if (image == null) {
                image = new SquareWidthImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                final ImageView icon = image;
                Dimmer.setDimmer(image, new OnClickListener() {
                    public void onClick(View v) {
                        GAHelper.sendScreenNameAndEvent(fragment, "Good Icon");
                        User tapped = (User) icon.getTag();
                        if (tapped == null) {
                            GLog.e("Empty User", "Empty User", new IllegalStateException("User instance is null."));
                        } else {
                            fragment.getFragmentStack().push(ProfileSlidingTabFragment.newInstance(tapped));
                        }
                    }
                });
            }
            // The tag is refreshed on every bind, which keeps recycled cells pointing at the right
            // user.
            image.setTag(user);

            ImageLoader.loadImage(getContext(), image, user.small_thumbnail);

            return image;
        }
    }
}
