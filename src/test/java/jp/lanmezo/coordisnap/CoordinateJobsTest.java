/*
 * Robolectric tests that drive the app's screens end to end against the server reached through
 * api(), checking both what the screens show and what the server stored. Each test seeds data with
 * direct API calls (signUp, logIn, postItem, aliceCoordinate). It then opens the activities
 * through the intents the app itself starts, taps views it finds by id, text or view holder class,
 * and answers dialogs and activity results by hand. The session lives in the global LoginUser, so
 * the order of signUp and logIn calls decides who acts at each step. The server's copy is re-read
 * through stored() after every change. Background work is moved along by polling waits, settle and
 * passTime, which advances the main looper clock.
 */
package jp.lanmezo.coordisnap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.transition.Transition;
import android.util.Base64;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.detail.CoordinateDetailActivity;
import jp.lanmezo.coordisnap.detail.viewholder.CommentViewHolder;
import jp.lanmezo.coordisnap.detail.viewholder.CoordinateItemViewHolder;
import jp.lanmezo.coordisnap.detail.viewholder.DescriptionItemViewHolder;
import jp.lanmezo.coordisnap.detail.viewholder.MetaItemViewHolder;
import jp.lanmezo.coordisnap.detail.viewholder.TagItemViewHolder;
import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.home.feed.ShopItemCell;
import jp.lanmezo.coordisnap.item.ItemSelectActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.CategoryItemInformation;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetailWrapper;
import jp.lanmezo.coordisnap.model.data.CoordinateItemWrapper;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;
import jp.lanmezo.coordisnap.model.data.DetailCoordinate;
import jp.lanmezo.coordisnap.model.data.DetailCoordinateResultWrapper;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.UploadCoordinateDetail;
import jp.lanmezo.coordisnap.model.data.UploadReturnValue;
import jp.lanmezo.coordisnap.recyclerview.viewholder.CoordinateViewHolder;
import jp.lanmezo.coordisnap.recyclerview.viewholder.ItemSelectionViewHolder;
import jp.lanmezo.coordisnap.search.SearchCoordinateActivity;
import jp.lanmezo.coordisnap.twitter.TwitterOAuthActivity;
import jp.lanmezo.coordisnap.upload.UploadCoordiActivity;
import jp.lanmezo.coordisnap.upload.UploadCoordinateOrItemSelectActivity;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.user_list.ThankYouUserActivity;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.TwitterUtils;
import jp.obralia.opencameraandroid.OpenCamera;
import jp.obralia.opencameraandroid.photocollage.PhotoEditActivity;
import retrofit.mime.TypedFile;
import twitter4j.Status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: a coordinate's detail, good, thank you, comments, upload, photo edit, item pick,
 * edit and delete, run through the app's screens against the backend stand-in.
 */
public class CoordinateJobsTest extends AppTestBase {

    // A Home grid cell opens the detail with its rows, photo, menu, tags and owner.
    @Test
    public void detailFromHomeGrid() throws Exception {
        // aliceCoordinate leaves the owner logged in; the next sign-up replaces that session, so
        // the detail is seen by a user other than the owner.
        long id = aliceCoordinate();
        signUp("bob00001", "Bob");
        HomeActivity home = open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // getNextStartedActivity takes that intent off the queue, so the intent read next from
        // home is the one the grid cell starts.
        shadowOf(home).getNextStartedActivity(); // the tutorial of a first launch
        // click looks for a shown TextView whose whole text equals the string and clicks its
        // nearest clickable ancestor, so the tab itself gets the tap.
        click(home, "New");
        gridCell(home).performClick();
        CoordinateDetailActivity detail = open(startedBy(home));
        // The cell starts the detail with a shared element enter transition that never plays here;
        // ending it by hand lets the detail go on as it would after the animation.
        endEnterTransition(detail);
        // fetchedResult is set once the detail's load of the coordinate has come back; rows read
        // before that would be empty.
        waitFor(() -> detail.fetchedResult != null);
        settle();
        // Each row is found by the class of its view holder, and assertShows needs the string to
        // equal one whole shown text; a substring is not enough.
        assertShows(row(detail, DescriptionItemViewHolder.class), "Denim day");
        assertShows(row(detail, TagItemViewHolder.class), "denim");
        // The item row shows the brand and colour of the item that aliceCoordinate posted, joined
        // by a slash.
        assertShows(row(detail, CoordinateItemViewHolder.class), "Denim Co / Navy");
        assertShows(row(detail, ShopItemCell.class), "Denim");

        // Position 0 is the photo row; tapping its image starts the photo viewer with the large
        // thumbnail URL held by the server.
        row(detail, 0).findViewById(R.id.image).performClick();
        assertEquals(stored(id).thumbnail.large.url, startedBy(detail).getStringExtra(PhotoViewActivity.EXTRA_URL));
        // performIdentifierAction runs the same handler a tap on the toolbar item would, without a
        // real menu popup.
        Menu menu = ((Toolbar) detail.findViewById(R.id.tool_bar)).getMenu();
        menu.performIdentifierAction(R.id.share, 0);
        Intent share = startedBy(detail);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(stored(id).url, share.getStringExtra(Intent.EXTRA_TEXT));
        menu.performIdentifierAction(R.id.copyUrl, 0);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy URL puts the coordinate's server URL as the first item of the primary clip.
        assertEquals(stored(id).url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu.performIdentifierAction(R.id.report, 0);
        // The report page URL is the constant formatted with the coordinate id; the constant's
        // name is used as it stands.
        assertEquals(String.format(Constants.PAGE_URL_PEPORT_VIOLATION, id), startedBy(detail).getStringExtra("url"));
        // The user icon is an action view, so the click must go to the view from
        // MenuItemCompat.getActionView; clicking the menu item would not reach it.
        MenuItemCompat.getActionView(menu.findItem(R.id.tool_bar_user_icon)).performClick();
        assertEquals(UserActivity.class.getName(), startedBy(detail).getComponent().getClassName());
        clickIn(row(detail, TagItemViewHolder.class), "casual");
        Intent search = startedBy(detail);
        assertEquals(SearchCoordinateActivity.class.getName(), search.getComponent().getClassName());
        // The search screen shows the tapped tag followed by one space, so only the exact text
        // "casual " passes.
        assertShows(open(search).getWindow().getDecorView(), "casual ");
    }

    // Good and remove good (confirmed) on the detail and on a grid cell; who gave good; a
    // logged-out tap goes to sign-up.
    @Test
    public void goodAndRemoveGood() throws Exception {
        long id = aliceCoordinate();
        signUp("bob00001", "Bob");
        CoordinateDetailActivity detail = detail(id);
        View good = row(detail, MetaItemViewHolder.class).findViewById(R.id.good);
        // The good button is nested inside the good view of the meta row; the server count, not
        // the screen, decides when the wait ends.
        good.findViewById(R.id.button).performClick();
        waitFor(() -> stored(id).goodCount == 1);
        assertShows(row(detail, MetaItemViewHolder.class), "1 good");
        // A second tap on a coordinate already given good does not remove it at once: the count
        // stays 1 until the confirmation dialog is accepted.
        good.findViewById(R.id.button).performClick();
        assertEquals(1, stored(id).goodCount);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> stored(id).goodCount == 0);
        // The meta row pluralises, so zero shows "0 goods" where one showed "1 good".
        assertShows(row(detail, MetaItemViewHolder.class), "0 goods");

        HomeActivity home = open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        click(home, "New");
        // The grid cell carries its own good button, so good can be given without opening the
        // detail.
        gridCell(home).findViewById(R.id.goodButton).findViewById(R.id.button).performClick();
        waitFor(() -> stored(id).goodCount == 1);
        // The cell's count text is read only after the server has reached 1, so the cell must have
        // refreshed from that answer.
        assertEquals("1", ((TextView) gridCell(home).findViewById(R.id.goodCount)).getText().toString());

        detail = detail(id);
        // see_more_good opens the list of users who gave good; the wait ends once the viewer's
        // name is shown there.
        row(detail, MetaItemViewHolder.class).findViewById(R.id.see_more_good).performClick();
        Activity users = open(startedBy(detail));
        waitFor(() -> texts(users.getWindow().getDecorView()).contains("Bob"));

        // Logout takes an empty callback; the wait below makes sure the session is really gone
        // before the detail is opened again.
        LoginUser.logout(() -> { });
        waitFor(() -> !LoginUser.isLoggedIn());
        detail = detail(id);
        row(detail, MetaItemViewHolder.class).findViewById(R.id.good).findViewById(R.id.button).performClick();
        // A logged-out tap on good starts sign-up instead of calling the server, so the stored
        // count stays at 1.
        assertEquals(SignupActivity.class.getName(), startedBy(detail).getComponent().getClassName());
        assertEquals(1, stored(id).goodCount);
    }

    // The owner thanks one user from the good users list and all from the detail; the
    // thanked users' Thank-you lists show the owner.
    @Test
    public void thankYou() throws Exception {
        long id = aliceCoordinate();
        signUp("bob00001", "Bob");
        // The viewer gives good through the API directly; the explicit type witness tells call
        // what kind of answer the callback carries.
        CoordinateJobsTest.<JustMessage>call(cb -> api().picGood(id, cb));
        // The owner logs back in, because only the owner's screens offer thank-you buttons.
        logIn("alice001");
        CoordinateDetailActivity detail = detail(id);
        row(detail, MetaItemViewHolder.class).findViewById(R.id.see_more_good).performClick();
        Activity users = open(startedBy(detail));
        // find returns only shown views, so the wait lasts until the list has loaded and shows a
        // thank-you button.
        waitFor(() -> find(users.getWindow().getDecorView(), R.id.thankYou) != null);
        find(users.getWindow().getDecorView(), R.id.thankYou).performClick();
        waitFor(() -> "Thank you sent.".equals(ShadowToast.getTextOfLatestToast()));
        // assertThanked switches the session to the thanked user, so the owner must log in again
        // before acting next.
        assertThanked("bob00001", "Alice");

        // A third user gives good, so the owner has someone not yet thanked for the thank-all
        // button in the meta row.
        signUp("carol001", "Carol");
        CoordinateJobsTest.<JustMessage>call(cb -> api().picGood(id, cb));
        logIn("alice001");
        detail = detail(id);
        View thankAll = row(detail, MetaItemViewHolder.class).findViewById(R.id.thankYou);
        assertTrue(thankAll.isShown());
        thankAll.performClick();
        waitFor(() -> "You thanked everyone.".equals(ShadowToast.getTextOfLatestToast()));
        // Once everyone has been thanked, the thank-all button is hidden (GONE), not just
        // disabled.
        assertEquals(View.GONE, thankAll.getVisibility());
        assertThanked("carol001", "Alice");
    }

    /** The user logs in and opens the Thank-you list, as a thank-you push does; it shows the name. */
    private static void assertThanked(String loginId, String name) throws Exception {
        // This replaces the global session with the thanked user; callers must log the owner back
        // in before acting again.
        logIn(loginId);
        Activity host = host();
        // The list is started through the same static entry a thank-you push uses, from whatever
        // activity host() returns.
        ThankYouUserActivity.startActivity(host);
        Activity list = open(startedBy(host));
        waitFor(() -> texts(list.getWindow().getDecorView()).contains(name));
    }

    // Two comments, an empty one that the server refuses, a reply to one and its deletion.
    @Test
    public void commentReplyAndDelete() throws Exception {
        long id = aliceCoordinate();
        signUp("bob00001", "Bob");
        CoordinateDetailActivity detail = detail(id);
        // comment() types into and submits the comment card; two posts in a row must both reach
        // the server, as the wait for two stored comments shows.
        comment(detail, "Nice outfit");
        comment(detail, "Love the jeans");
        waitFor(() -> stored(id).comments.size() == 2);
        assertShows(row(detail, CommentViewHolder.class), "Nice outfit");
        assertShows(row(detail, CommentViewHolder.class), "Love the jeans");
        // A text of only spaces is sent anyway; the server refuses it, the app shows a toast, and
        // the stored count stays at 2.
        comment(detail, "  ");
        waitFor(() -> "Please enter a comment".equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the input keeps what was typed, so the user can correct it rather than retype
        // it.
        assertEquals("  ", ((TextView) row(detail, CommentViewHolder.class).findViewById(R.id.input)).getText().toString());
        assertEquals(2, stored(id).comments.size());

        logIn("alice001");
        detail = detail(id);
        // Tapping the text of another user's comment puts the card into reply mode, shown as a
        // reply header naming that user.
        clickIn(row(detail, CommentViewHolder.class), "Nice outfit");
        assertShows(row(detail, CommentViewHolder.class), "Reply to Bob");
        comment(detail, "Thanks!");
        waitFor(() -> stored(id).comments.size() == 3);
        // A reply is stored with a first line of "> " and the name of the user replied to, then a
        // newline, then the typed text.
        assertTrue(stored(id).comments.stream().anyMatch(c -> c.comment.equals("> Bob\nThanks!")));
        // withText finds the text view; the loop climbs until its parent is comment_layout,
        // leaving loved on the view of that single comment, where its delete button lives.
        View loved = withText(row(detail, CommentViewHolder.class), "Love the jeans");
        while (((View) loved.getParent()).getId() != R.id.comment_layout) {
            loved = (View) loved.getParent();
        }
        loved.findViewById(R.id.delete).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> stored(id).comments.size() == 2);
        assertTrue(stored(id).comments.stream().noneMatch(c -> c.comment.equals("Love the jeans")));
        // withText returns null when no shown text matches, so null here means the deleted comment
        // is no longer on screen.
        assertEquals(null, withText(row(detail, CommentViewHolder.class), "Love the jeans"));
    }

    /** Types the comment into the detail's comment card and sends it. */
    private static void comment(Activity detail, String text) throws Exception {
        // The card is looked up again on every call, because the list may rebind its rows after
        // each post.
        View card = row(detail, CommentViewHolder.class);
        ((TextView) card.findViewById(R.id.input)).setText(text);
        card.findViewById(R.id.submit).performClick();
        // settle runs after the submit so the next read of the card sees the result of the post.
        settle();
    }

    // From the upload form, the editor fetches the stamp catalogue from the stand-in,
    // downloads its files, adds a stamp and a background, undoes, saves; the form shows the result,
    // and posting it with Twitter ticked tweets the comment with the edited picture.
    @Test
    public void photoEditFromUploadForm() throws Exception {
        signUp("alice001", "Alice");
        // Any stored token is cleared first, so authorizeTwitter goes through the whole authorize
        // page and stores a fresh one.
        TwitterUtils.removeAccessToken();
        authorizeTwitter(new Intent(RuntimeEnvironment.getApplication(), TwitterOAuthActivity.class)); // a stored token
        // With Twitter posting turned on in the preferences, the form's Twitter box starts ticked,
        // as the check before posting expects.
        PreferencesUtils.putSocialPostTwitter(true);
        UploadCoordiActivity form = uploadForm();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE); // "edit photo?": Edit
        Intent editIntent = startedBy(form);
        PhotoEditActivity editor = open(editIntent);
        // The editor asks about the stamp download only after it has started, so the test waits
        // for that dialog to be an AlertDialog and showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE); // download the stamps
        // The editor saves each stamp under its files dir as the hashCode of the full stamp URL
        // plus ".png"; a negative hash gives a name like "-123.png". The file existing shows the
        // download has ended.
        File stampFile = new File(editor.getFilesDir(), (server.baseUrl() + "/stamps/stamp-red-disc.png").hashCode() + ".png");
        waitFor(stampFile::exists);
        settle();
        // After the download the editor stays open on its own screen.
        assertTrue(!editor.isFinishing());

        // The tab is found by its exact label text; its stamps then appear in the grid with id
        // gridview.
        click(editor, "スタンプ");
        // The thumbnail's parent is the clickable cell, so the click goes there.
        View stamp = find(editor.findViewById(R.id.gridview), R.id.stampThumbImage);
        ((View) stamp.getParent()).performClick();
        // passTime comes first in the condition, so every poll moves the clock 100 ms until the
        // memento manager holds one image, the added stamp.
        waitFor(() -> passTime() && editor.mImageMementoManager.countImages(false) == 1);
        click(editor, "背景追加");
        ((View) find(editor.findViewById(R.id.gridview), R.id.backgroundImage).getParent()).performClick();
        // Five rounds of 100 ms let the background picture load and be handed over before the
        // undo.
        for (int i = 0; i < 5; i++) {
            passTime();
        }
        editor.findViewById(R.id.headerMenuItemRestore).performClick();
        // After restore, the count that read 1 after the stamp was added is back to 0.
        assertEquals(0, editor.mImageMementoManager.countImages(false));
        editor.findViewById(R.id.headerMenuItemSave).performClick();
        // Save asks for confirmation; the positive answer finishes the editor with its result.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        String saved = shadowOf(editor).getResultIntent().getStringExtra(OpenCamera.EDITED_PHOTO_SAVE_PATH);
        // The editor writes to the path the form passed in its start intent, so the form can read
        // the file it asked for.
        assertEquals(editIntent.getStringExtra(OpenCamera.EDITED_PHOTO_SAVE_PATH), saved);
        // receiveResult gives the form the editor's result as onActivityResult would, since the
        // test runs the two activities separately.
        shadowOf(form).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
        assertNotNull(((ImageView) form.findViewById(R.id.upload_image)).getDrawable());
        // A non-empty file at the saved path shows the edited picture was actually written.
        assertTrue(new File(saved).length() > 0);

        assertTrue(((CompoundButton) form.findViewById(R.id.twitterButton)).isChecked());
        ((TextView) form.findViewById(R.id.comment)).setText("Stamped");
        form.findViewById(R.id.upload_coordi).performClick();
        waitFor(() -> !TwitterUtils.getTwitterInstance().getUserTimeline().isEmpty());
        Status tweet = TwitterUtils.getTwitterInstance().getUserTimeline().get(0);
        // The tweet's text begins with the typed comment and carries one media entity, the edited
        // picture.
        assertTrue(tweet.getText(), tweet.getText().startsWith("Stamped"));
        assertEquals(1, tweet.getMediaEntities().length);
    }

    // From the drawer, a public coordinate with a gallery photo, a comment, a typed tag and a
    // suggested one, two picked items; the profile opens on it. Then a private one, after a
    // cancelled re-pick of its photo.
    @Test
    public void uploadFromDrawer() throws Exception {
        signUp("bob00001", "Bob");
        // A coordinate tagged "casual" is posted by another user before the uploader signs up; the
        // tag field later expects "casual" as its first suggestion for "cas".
        UploadCoordinateDetail casual = new UploadCoordinateDetail("Weekend", Arrays.asList("casual"), new int[0], 1);
        TypedFile bobPicture = picture();
        CoordinateJobsTest.<UploadReturnValue>call(cb -> api().mypageUploadpic(GsonUtil.toJSON(casual), bobPicture, cb));
        signUp("alice001", "Alice");
        // With no stored token, ticking Twitter on the form starts OAuth, which the test answers
        // further on.
        TwitterUtils.removeAccessToken();
        // The two item ids are kept so the posted coordinate's items can be compared with them.
        int jeans = postItem("Straight jeans");
        int tee = postItem("White tee");

        HomeActivity home = open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        shadowOf(home).getNextStartedActivity(); // the tutorial of a first launch
        // The upload button opens the select screen, and its coordinate button opens the form; the
        // intents are kept so results can be passed back.
        home.findViewById(R.id.btn_upload).performClick();
        Intent selectIntent = startedBy(home);
        Activity select = open(selectIntent);
        select.findViewById(R.id.coordi_upload_button).performClick();
        Intent formIntent = startedBy(select);
        UploadCoordiActivity form = open(formIntent);
        // a first upload asks for storage; once it is allowed, the form and its tag field are set up
        startedBy(form); // the system's permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The form's permission callback is called directly with the request code it last asked
        // with, after the permission is granted, as the system would do.
        form.onRequestPermissionsResult(shadowOf(form).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        pickPhoto(form);
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // no photo edit
        ((TextView) form.findViewById(R.id.comment)).setText("Denim day");
        AutoCompleteTextView tags = (AutoCompleteTextView) form.findViewById(R.id.tags_input);
        // add_tag adds the typed tag; the stored order, typed tag first and then the suggested
        // one, is checked after posting.
        tags.setText("denim");
        form.findViewById(R.id.add_tag).performClick();
        tags.setText("cas");
        // The suggestions arrive asynchronously; each poll moves the clock until the adapter's
        // first entry is "casual".
        waitFor(() -> passTime() && "casual".equals(tags.getAdapter().getItem(0)));
        // The host reports the screen's window as gone, so the field opens no list of its own
        // once the suggestions are in: the tap on its first row is given to the field's listener.
        tags.getOnItemClickListener().onItemClick(null, null, 0, 0);
        settle();

        form.findViewById(R.id.add_item).performClick();
        Intent pickIntent = startedBy(form);
        ItemSelectActivity picker = open(pickIntent);
        // tick waits for the n-th cell (counted from 0) to exist before tapping, so two ticks
        // select two items.
        tick(picker, 0);
        tick(picker, 1);
        assertEquals(2, picker.selectItems.size());
        // Done ends the picker with the selection in its result intent, which is then given to the
        // form.
        shadowOf(picker).clickMenuItem(R.id.action_done);
        shadowOf(form).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
        // The form lists the picked items under item_root_layout with brand and colour.
        assertShows(form.findViewById(R.id.item_root_layout), "Denim Co / Navy");
        ((CompoundButton) form.findViewById(R.id.facebookButton)).setChecked(true);
        // Ticking Facebook opens two screens in turn; each is answered by facebookContinue, and
        // the box stays ticked afterwards.
        facebookContinue(form); // log in
        facebookContinue(form); // allow posting
        assertTrue(((CompoundButton) form.findViewById(R.id.facebookButton)).isChecked());
        ((CompoundButton) form.findViewById(R.id.twitterButton)).setChecked(true);
        Intent oauth = startedBy(form);
        // authorizeTwitter runs the OAuth screen from the very intent the form started, and its
        // result code goes back to the form.
        shadowOf(form).receiveResult(oauth, authorizeTwitter(oauth), null);
        assertTrue(((CompoundButton) form.findViewById(R.id.twitterButton)).isChecked());

        form.findViewById(R.id.upload_coordi).performClick();
        // me is the uploader's user id; the list of that user's coordinates is polled until the
        // upload shows up.
        long me = LoginUser.getUserInfo().user.userId;
        waitFor(() -> !CoordinateJobsTest.<CoordinateResultWithOffset>call(cb -> api().listUser(me, null, null, cb))
                .coordinates.isEmpty());
        // Index 0 is taken as the newest coordinate; the private upload below relies on the same
        // order.
        long id = CoordinateJobsTest.<CoordinateResultWithOffset>call(cb -> api().listUser(me, null, null, cb))
                .coordinates.get(0).coordinateId;
        DetailCoordinate posted = stored(id);
        assertEquals("Denim day", posted.description);
        assertEquals(Arrays.asList("denim", "casual"), posted.tags);
        // Item ids are compared as sets, since the order of the stored items is not asserted.
        assertEquals(new HashSet<>(Arrays.asList(jeans, tee)), new HashSet<>(Arrays.asList(posted.items.get(0).id, posted.items.get(1).id)));
        assertTrue(!posted.isPrivate());
        // The Facebook share shows up as a log line under that tag carrying the posted
        // coordinate's URL.
        waitFor(() -> ShadowLog.getLogsForTag("FacebookStandIn").stream().anyMatch(l -> l.msg.contains(posted.url)));
        waitFor(() -> !TwitterUtils.getTwitterInstance().getUserTimeline().isEmpty());
        assertEquals(1, TwitterUtils.getTwitterInstance().getUserTimeline().get(0).getMediaEntities().length);
        // The form finishes on its own after the upload; each poll moves the clock so the delayed
        // finish can run.
        waitFor(() -> passTime() && form.isFinishing());
        // Given the form's result, the select screen starts the uploader's profile opened on its
        // coordinate page.
        shadowOf(select).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Intent profile = startedBy(select);
        assertEquals(UserActivity.Page.COORDINATE, profile.getSerializableExtra(UserActivity.OPEN_PAGE));
        Activity mine = open(profile);
        // The profile is ready once it shows at least one coordinate cell.
        waitFor(() -> gridCell(mine.getWindow().getDecorView()) != null);

        UploadCoordiActivity second = uploadForm();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        // Tapping the photo opens the gallery again; a cancelled answer leaves the form open with
        // its first photo.
        second.findViewById(R.id.upload_image).performClick(); // another photo? cancelled
        shadowOf(second).receiveResult(startedBy(second), Activity.RESULT_CANCELED, null);
        assertTrue(!second.isFinishing());
        ((RadioButton) second.findViewById(R.id.upload_status_private)).setChecked(true);
        // Choosing private hides the social share section, so nothing is posted to Twitter or
        // Facebook for this one.
        assertTrue(!second.findViewById(R.id.social_share).isShown());
        second.findViewById(R.id.upload_coordi).performClick();
        // The list reaching two coordinates shows the private one was stored for the same user.
        waitFor(() -> CoordinateJobsTest.<CoordinateResultWithOffset>call(cb -> api().listUser(me, null, null, cb))
                .coordinates.size() == 2);
        long privateId = CoordinateJobsTest.<CoordinateResultWithOffset>call(cb -> api().listUser(me, null, null, cb))
                .coordinates.get(0).coordinateId;
        assertTrue(stored(privateId).isPrivate());
    }

    // The owner edits comment, tags and status from the detail (back asks first), the detail
    // reloads; then deletes it, and the detail closes.
    @Test
    public void editAndDelete() throws Exception {
        long id = aliceCoordinate();
        // Storage is granted before the form opens, so it does not stop at the permission screen
        // it showed in the drawer test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CoordinateDetailActivity detail = detail(id);
        // The meta row's edit button, shown to the owner, opens the form in edit mode: comment
        // filled in and no post button.
        row(detail, MetaItemViewHolder.class).findViewById(R.id.edit).performClick();
        Intent editIntent = startedBy(detail);
        UploadCoordiActivity form = open(editIntent);
        assertEquals("Denim day", ((TextView) form.findViewById(R.id.comment)).getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.upload_coordi).getVisibility()); // no post button
        ((TextView) form.findViewById(R.id.comment)).setText("Denim night");
        // Back with unsaved changes asks first; the negative answer keeps the form open with the
        // change.
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // stay
        assertTrue(!form.isFinishing());
        ((TextView) form.findViewById(R.id.tags_input)).setText("night");
        form.findViewById(R.id.add_tag).performClick();
        ((RadioButton) form.findViewById(R.id.upload_status_private)).setChecked(true);
        // edit_coordi saves the edit; the wait ends once the server reports the coordinate
        // private.
        form.findViewById(R.id.edit_coordi).performClick();
        waitFor(() -> stored(id).isPrivate());
        assertEquals("Denim night", stored(id).description);
        assertEquals(Arrays.asList("denim", "casual", "night"), stored(id).tags);
        waitFor(() -> passTime() && form.isFinishing());
        // Given the form's result, the detail reloads, and the wait ends when fetchedResult
        // carries the new description.
        shadowOf(detail).receiveResult(editIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        waitFor(() -> "Denim night".equals(detail.fetchedResult.coordinate.description));
        settle();
        assertShows(row(detail, DescriptionItemViewHolder.class), "Denim night");
        assertTrue(!detail.isFinishing());

        row(detail, MetaItemViewHolder.class).findViewById(R.id.edit).performClick();
        Intent deleteIntent = startedBy(detail);
        UploadCoordiActivity deleting = open(deleteIntent);
        // The same edit form offers delete; confirming it removes the coordinate, so the owner's
        // list becomes empty.
        deleting.findViewById(R.id.delete_coordi).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        long me = LoginUser.getUserInfo().user.userId;
        waitFor(() -> CoordinateJobsTest.<CoordinateResultWithOffset>call(cb -> api().listUser(me, null, null, cb))
                .coordinates.isEmpty());
        waitFor(() -> passTime() && deleting.isFinishing());
        // Given the deleting form's result, the detail finishes itself and reports the deletion
        // through RESULT_DELETE.
        shadowOf(detail).receiveResult(deleteIntent, shadowOf(deleting).getResultCode(), shadowOf(deleting).getResultIntent());
        assertTrue(detail.isFinishing());
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra(CoordinateDetailActivity.RESULT_DELETE, false));
    }

    // The category spinner narrows the grid, two ticks, one deselected in the strip; the FAB
    // registers a new item through the item form (a missing category is refused first); done
    // returns the selection.
    @Test
    public void pickItems() throws Exception {
        signUp("alice001", "Alice");
        // Two items use the default sub category and one uses another; choosing Bottoms below
        // leaves the two default ones.
        postItem("Straight jeans");
        postItem("Wide jeans");
        postItem("White tee", "101");
        Activity host = host();
        // The picker starts with an empty preselection.
        ItemSelectActivity.startItemSelectActivity(host, new ArrayList<>());
        Intent pickIntent = startedBy(host);
        ItemSelectActivity picker = open(pickIntent);
        Spinner categories = (Spinner) picker.findViewById(R.id.main_category_spinner);
        // More than one spinner entry means the categories have loaded; three cells means every
        // posted item is shown.
        waitFor(() -> categories.getCount() > 1 && cells(picker).size() == 3);
        // The spinner's adapter holds CategoryItemInformation; the entry named Bottoms is
        // selected, the last one if several share the name.
        for (int i = 0; i < categories.getCount(); i++) {
            if ("Bottoms".equals(((CategoryItemInformation) categories.getAdapter().getItem(i)).name)) {
                categories.setSelection(i);
            }
        }
        waitFor(() -> cells(picker).size() == 2);
        tick(picker, 0);
        tick(picker, 1);
        // Each tick adds a thumbnail to the selection strip, so two ticks give two children.
        waitFor(() -> ((ViewGroup) picker.findViewById(R.id.select_item_scroll_layout)).getChildCount() == 2);
        // The second selected id is kept, because the first strip entry is deselected next and the
        // returned list is checked against this id.
        int kept = picker.selectItems.get(1).id;
        ((ViewGroup) picker.findViewById(R.id.select_item_scroll_layout)).getChildAt(0)
                .findViewById(R.id.select_item_image).performClick();
        settle();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE); // deselect
        assertEquals(1, ((ViewGroup) picker.findViewById(R.id.select_item_scroll_layout)).getChildCount());

        // The action button opens the item form for registering a new item.
        picker.findViewById(R.id.action_button).performClick();
        Intent formIntent = startedBy(picker);
        Activity form = open(formIntent);
        // Posting without a category is refused with a toast, and the form stays open.
        form.findViewById(R.id.upload_coordi).performClick();
        waitFor(() -> "Please choose a category.".equals(ShadowToast.getTextOfLatestToast()));
        // The category screen picks a main category from its grid and a sub category from the
        // dialog list that follows; its result goes back to the form.
        form.findViewById(R.id.category).performClick();
        Intent categoryIntent = startedBy(form);
        Activity category = open(categoryIntent);
        GridView mains = (GridView) category.findViewById(R.id.main_category_grid);
        mains.performItemClick(null, 0, 0); // Tops
        ListView subs = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        subs.performItemClick(null, 0, 0); // T-shirt
        shadowOf(form).receiveResult(categoryIntent, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
        ((TextView) form.findViewById(R.id.item_comment)).setText("Striped tee");
        form.findViewById(R.id.upload_coordi).performClick();
        // The form finishes after the item is posted; each poll moves the clock for its delayed
        // finish.
        waitFor(() -> passTime() && form.isFinishing());
        // Given the form's result, the picker adds the new item to its selection, so the count
        // goes back to 2.
        shadowOf(picker).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        settle();
        assertEquals(2, picker.selectItems.size());
        // The server's copy of the second selected item has the typed description, proving it is
        // the newly registered item.
        assertEquals("Striped tee", CoordinateJobsTest.<CoordinateItemDetailWrapper>call(cb -> api().itemsGet(
                picker.selectItems.get(1).id, cb)).item.description);

        shadowOf(picker).clickMenuItem(R.id.action_done);
        // Done returns the selection as JSON under EXTRA_SELECT_ITEM_LIST, in selection order: the
        // kept item, then the new one.
        CoordinateItemWrapper picked = GsonUtil.fromJSON(shadowOf(picker).getResultIntent()
                .getStringExtra(ItemSelectActivity.EXTRA_SELECT_ITEM_LIST), CoordinateItemWrapper.class);
        assertEquals(Arrays.asList(kept, picker.selectItems.get(1).id), Arrays.asList(picked.items.get(0).id, picked.items.get(1).id));
    }

    /**
     * The Twitter OAuth screen the form started: it opens the stand-in's authorize page in the
     * browser, where the user allows the app and returns to its callback address; its result code.
     */
    private static int authorizeTwitter(Intent start) throws Exception {
        // setup() creates, starts and resumes the OAuth activity with the intent the caller passes
        // in.
        ActivityController<TwitterOAuthActivity> oauth = Robolectric.buildActivity(TwitterOAuthActivity.class, start).setup();
        // The activity opens the authorize page in a browser through a started intent whose data
        // is the page URL.
        waitFor(() -> shadowOf(oauth.get()).peekNextStartedActivity() != null);
        // The page is fetched in full: the delimiter \A makes the scanner return the whole stream
        // as one token.
        String page = new Scanner(new URL(shadowOf(oauth.get()).getNextStartedActivity().getDataString()).openStream(),
                "UTF-8").useDelimiter("\\A").next();
        // The href of the element with id allow is the callback address; the HTML escape &amp; is
        // turned back into & before it is parsed.
        Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, allow.find());
        // newIntent hands the callback URL to the same activity as ACTION_VIEW, the way a browser
        // returns to the app.
        oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(allow.group(1).replace("&amp;", "&"))));
        waitFor(() -> oauth.get().isFinishing());
        // The result code is read after the activity finishes; callers pass it on or ignore it.
        return shadowOf(oauth.get()).getResultCode();
    }

    /** Continues on the Facebook sign-in screen that the form opened, and hands its answer back. */
    private static void facebookContinue(Activity form) throws Exception {
        // The form's most recent started intent is the Facebook screen; its result goes back to
        // the form under that intent.
        Intent intent = startedBy(form);
        Activity facebook = open(intent);
        click(facebook, "Continue");
        shadowOf(form).receiveResult(intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        settle();
    }

    /** Taps the n-th item cell of the item picker's grid. */
    private static void tick(ItemSelectActivity picker, int n) throws Exception {
        // n counts from 0, so the wait needs at least n + 1 cells to exist.
        waitFor(() -> cells(picker).size() > n);
        cells(picker).get(n).performClick();
        settle();
    }

    /** The item cells of the item picker's grid. */
    private static List<View> cells(ItemSelectActivity picker) {
        List<View> cells = new ArrayList<>();
        // find skips views that are not shown, so grid is null while the fragment is hidden, and
        // the list then comes back empty.
        RecyclerView grid = (RecyclerView) find(picker.findViewById(R.id.item_list_fragment), R.id.recyclerView);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            // Only ItemSelectionViewHolder children count, so other kinds of rows in the grid are
            // skipped.
            if (grid.getChildViewHolder(grid.getChildAt(i)) instanceof ItemSelectionViewHolder) {
                cells.add(grid.getChildAt(i));
            }
        }
        return cells;
    }

    /**
     * Opens the upload form as the drawer's upload screen does, storage allowed, and picks a
     * photo from the gallery it opens; the form then asks whether to edit the photo.
     */
    private static UploadCoordiActivity uploadForm() throws Exception {
        // Granting first makes the gallery the form's first started intent, which pickPhoto
        // asserts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity host = host();
        // RESULT_OK_COORDI selects a coordinate upload, as the drawer's select screen does.
        UploadCoordiActivity.startUploadCoordiActivity(host, UploadCoordinateOrItemSelectActivity.RESULT_OK_COORDI);
        UploadCoordiActivity form = open(startedBy(host));
        pickPhoto(form);
        return form;
    }

    /** Answers the gallery that the upload form opens with a picture. */
    private static void pickPhoto(UploadCoordiActivity form) throws Exception {
        Intent gallery = startedBy(form);
        // The gallery is asked with ACTION_GET_CONTENT and answered with a file URI of the test
        // picture.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pictureFile())));
        settle();
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the detail of the coordinate as a notification row or a feed card does, and waits for it. */
    private static CoordinateDetailActivity detail(long id) throws Exception {
        Activity host = host();
        // The detail is started with the coordinate id through its static entry from the host
        // activity.
        CoordinateDetailActivity.startActivity(host, id);
        CoordinateDetailActivity detail = open(startedBy(host));
        // The detail is returned only after its load has come back and pending work has run.
        waitFor(() -> detail.fetchedResult != null);
        settle();
        return detail;
    }

    /**
     * Clicks a button of the latest dialog: it must be showing and must be an AlertDialog, or the
     * cast fails; which is a button constant such as BUTTON_POSITIVE.
     */
    private static void clickDialogButton(int which) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(which).performClick();
        settle();
    }

    /** Registers and keeps the session, as SignupActivity does, after the start's master data fetch. */
    private static void signUp(String id, String name) throws Exception {
        // Master data is fetched once per process: later calls find PropertiesInfo.instance set
        // and skip it; the one-element array lets the callback set a flag the wait can read.
        if (PropertiesInfo.instance == null) {
            boolean[] fetched = new boolean[1];
            PropertiesInfo.fetchAndUpdate(() -> fetched[0] = true);
            waitFor(() -> fetched[0]);
        }
        // Registers with a fixed password and a device id derived from the login id, then makes
        // the answer the global session; a later signUp or logIn replaces it.
        LoginUser.init(CoordinateJobsTest.<LoginUserInfo>call(cb -> api().accountRegist(id, "secret99", name,
                "device-" + id, "android", cb)));
    }

    /** As IdLoginActivity: Basic credentials, then keep the session. */
    private static void logIn(String id) throws Exception {
        // Builds the Basic header from the login id and the fixed password joined by a colon;
        // NO_WRAP keeps the Base64 on one line with no trailing newline.
        String basic = "Basic " + Base64.encodeToString((id + ":secret99").getBytes(), Base64.NO_WRAP);
        LoginUser.init(CoordinateJobsTest.<LoginUserInfo>call(cb -> api().accountLogin(basic, cb)));
    }

    /** Registers an item with a picture, as UpLoadItemActivity does; returns its id. */
    private static int postItem(String description) throws Exception {
        // The default sub category is the one that the Bottoms filter in pickItems keeps.
        return postItem(description, "201");
    }

    /**
     * Every item gets the same brand and colour, so item rows show the same brand and colour text;
     * only description and sub category vary.
     */
    private static int postItem(String description, String subCategory) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("item_sub_category_id", subCategory);
        params.put("brand", "Denim Co");
        params.put("color_id", "4");
        params.put("description", description);
        TypedFile picture = picture();
        return CoordinateJobsTest.<CoordinateItemDetailWrapper>call(cb -> api().itemsPost(params, picture, cb)).item.id;
    }

    /** Alice signs up and posts "Denim day" (tags denim, casual) with one item; returns its id. */
    private static long aliceCoordinate() throws Exception {
        signUp("alice001", "Alice");
        int item = postItem("Straight jeans");
        UploadCoordinateDetail data = new UploadCoordinateDetail("Denim day", Arrays.asList("denim", "casual"),
                new int[]{item}, 1);
        TypedFile picture = picture();
        // The upload goes through the same API call the form uses, with the detail as JSON and the
        // picture as a file part.
        CoordinateJobsTest.<UploadReturnValue>call(cb -> api().mypageUploadpic(GsonUtil.toJSON(data), picture, cb));
        long me = LoginUser.getUserInfo().user.userId;
        // The id is read back from the owner's list, because the upload answer is not used for it.
        return CoordinateJobsTest.<CoordinateResultWithOffset>call(cb -> api().listUser(me, null, null, cb))
                .coordinates.get(0).coordinateId;
    }

    /**
     * Reads the server's current copy on every call, so it can be used inside waits; the second
     * argument is passed as it stands.
     */
    private static DetailCoordinate stored(long id) throws Exception {
        return CoordinateJobsTest.<DetailCoordinateResultWrapper>call(cb -> api().picCoordinate(id, 50, cb)).coordinate;
    }

    /** The first visible view with the id under root, depth first. */
    private static View find(View root, int id) {
        // Depth first in child order; views that are not shown are passed over.
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Ends the shared element transition that a grid cell starts the detail with, as the phone
     * does once it has played; the host plays none.
     */
    private static void endEnterTransition(Activity activity) throws Exception {
        Transition transition = activity.getWindow().getSharedElementEnterTransition();
        // Transition keeps its listeners in the private field mListeners, read by reflection
        // because the framework offers no public getter.
        Field listeners = Transition.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        if (listeners.get(transition) != null) {
            // The list is copied before the loop, because a listener may remove itself inside
            // onTransitionEnd and change the list while it is read.
            for (Object listener : new ArrayList<>((List<?>) listeners.get(transition))) {
                ((Transition.TransitionListener) listener).onTransitionEnd(transition);
            }
        }
        settle();
    }

    /** The row of the detail list whose holder has the class, scrolled onto the screen. */
    private static View row(Activity activity, Class<?> holder) throws Exception {
        // Each adapter position is laid out in turn by row(activity, i) until a holder of the
        // class turns up; the first match wins, and no match fails the test.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder found = list.getChildViewHolder(row(activity, i));
            if (holder.isInstance(found)) {
                return found.itemView;
            }
        }
        throw new AssertionError("no row " + holder.getSimpleName());
    }

    /** The row at the position of the detail list (0: the photo), scrolled onto the screen. */
    private static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // scrollToPosition only asks for a scroll; measuring and laying out with the current size
        // makes it happen now, so the holder for the position exists.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(Activity activity, String text) throws Exception {
        // Searches the whole window, dialogs excluded, for the shown text.
        clickIn(activity.getWindow().getDecorView(), text);
    }

    /**
     * Lets 100 ms of the phone's clock pass, so that work delayed on other threads' loopers runs
     * (Picasso hands its loaded pictures over in batches).
     */
    private static boolean passTime() throws InterruptedException {
        // idleFor moves the main looper clock by 100 ms and runs the tasks due in that time; the
        // short real sleep gives other threads time to post their work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
        // Always true, so it can stand first in a wait condition and move the clock on every poll.
        return true;
    }

    /** Clicks the shown view with the text, or its nearest clickable parent, as a finger does. */
    private static void clickIn(View root, String text) throws Exception {
        View view = withText(root, text);
        assertNotNull("no view " + text, view);
        // Climbs from the text to the nearest clickable ancestor, for example from a tag's text to
        // its clickable chip.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /**
     * The first shown TextView, depth first, whose whole text equals the string; null when none
     * does.
     */
    private static View withText(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first coordinate cell of a grid on the screen. */
    private static View gridCell(Activity activity) throws Exception {
        // The AtomicReference carries the cell out of the lambda, which can only capture
        // effectively final values.
        AtomicReference<View> cell = new AtomicReference<>();
        waitFor(() -> {
            cell.set(gridCell(activity.getWindow().getDecorView()));
            return cell.get() != null;
        });
        return cell.get();
    }

    private static View gridCell(View root) {
        // Inside a RecyclerView only the direct children are checked for a CoordinateViewHolder;
        // without one, the search goes on into the children, so nested lists are searched too.
        if (root instanceof RecyclerView) {
            RecyclerView grid = (RecyclerView) root;
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (grid.getChildViewHolder(grid.getChildAt(i)) instanceof CoordinateViewHolder) {
                    return grid.getChildAt(i);
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = gridCell(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void assertShows(View root, String text) {
        // The failure message lists every shown text, so a mismatch shows what was there instead.
        assertTrue(texts(root) + " lacks " + text, texts(root).contains(text));
    }

    /** The texts shown under root. */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Buttons and edit fields are TextViews too, so their texts are collected as well; each
        // text is one element, compared whole by contains.
        if (root instanceof TextView && root.isShown()) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }
}
