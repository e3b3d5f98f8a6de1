/*
 * Drives the community screens of the app end to end under Robolectric, against the local
 * BackendServer that AppTestBase starts for each test. Each test first builds server data through
 * the API helpers, where signUp switches which user the later posts belong to. It then opens
 * screens from a plain host activity, taps views, answers dialogs and gallery requests, and hands
 * each finished screen's result back by hand. Checks cover both the texts the views show and what
 * the server reports through the same API. The static language code is forced to Japanese before
 * each test and restored after it, so the expected Japanese labels match.
 */
package jp.lanmezo.coordisnap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.lanmezo.coordisnap.account.IdRegisterActivity;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.community.CommunityActivity;
import jp.lanmezo.coordisnap.community.CommunityDetailActivity;
import jp.lanmezo.coordisnap.detail.CoordinateDetailActivity;
import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.BbsComment;
import jp.lanmezo.coordisnap.model.data.BbsCommentResultWrapper;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.model.data.CommunityCommentResultWithOffset;
import jp.lanmezo.coordisnap.model.data.CommunityResultWithOffset;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.UploadCoordinateDetail;
import jp.lanmezo.coordisnap.model.data.UploadReturnValue;
import jp.lanmezo.coordisnap.search.SearchCoordinateActivity;
import jp.lanmezo.coordisnap.tutorial.TutorialActivity;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.UUIDManager;
import retrofit.mime.TypedFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: community questions, collaborations and thread comments, on a Japanese phone. */
public class CommunityJobsTest extends AppTestBase {

    /**
     * Holds the language code that was set before the test, so restoreLanguage can put it back and
     * later test classes do not keep running in Japanese.
     */
    private String language;

    @Before
    public void japanese() {
        // The value is read and written by reflection on the static field, not through a setter.
        language = ReflectionHelpers.getStaticField(CustomLocale.class, "languageCode");
        // Forced to "ja" so that labels such as the coordinate counts and the tag check messages
        // come out in the Japanese the assertions expect.
        ReflectionHelpers.setStaticField(CustomLocale.class, "languageCode", "ja");
    }

    @After
    public void restoreLanguage() {
        // Runs even when the test fails, so the forced language never leaks into the next test.
        ReflectionHelpers.setStaticField(CustomLocale.class, "languageCode", language);
    }

    @Test
    public void browseQuestionsAndCollaborationsWithFiltersAndPaging() throws Exception {
        // Bob posts 21 questions (the one that will be answered, then 20 more) and two
        // collaborations. Alice then posts one of each, so the questions list holds 22 rows in
        // all.
        signUp("bob0029", "Bob");
        BbsThread answered = question("Which shoes with a navy suit?");
        for (int i = 1; i <= 20; i++) {
            question("Question number " + i);
        }
        // Kept so that it can get a comment below and stand out in the collaboration orderings.
        BbsThread coats = collaboration("Coat week", "coatweek");
        collaboration("Denim days", "denim029");
        signUp("alice029", "Alice");
        question("My own question");
        collaboration("Red items", "reditems");
        TypedFile image = picture();
        // The coordinate's tag differs in case from the "denim029" collaboration tag, yet the
        // assertion at 316 expects it to count toward "Denim days".
        CommunityJobsTest.<UploadReturnValue>call(cb -> api().mypageUploadpic(GsonUtil.toJSON(new UploadCoordinateDetail(
                "Wide jeans", List.of("Denim029"), new int[0], Coordinate.STATUS_PUBLIC)), image, cb));
        // Puts more than a second between every post and upload above and the two comments below.
        Thread.sleep(1100);
        // Only this question gets an answer, which is what the second filter option picks out at
        // 308.
        CommunityJobsTest.<BbsCommentResultWrapper>call(cb -> api().bbsCommentsPost(answered.id, "Brown ones", null, cb));
        CommunityJobsTest.<BbsCommentResultWrapper>call(cb -> api().bbsCommentsPost(coats.id, "Nice theme", null, cb));

        // Alice is now the signed-in user, so the "own" views below show only her posts.
        Activity community = fromDrawer(R.string.community_title);
        ViewPager pager = (ViewPager) community.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, community.findViewById(R.id.tabs).getVisibility());
        // Two pages: questions at index 0 and collaborations at index 1.
        assertEquals(2, pager.getAdapter().getCount());
        RecyclerView questions = list(pager, 0);
        List<String> rows = texts(questions, R.id.body);
        // Only the first page of 20 questions is loaded at this point.
        assertEquals(20, rows.size());
        assertEquals("Which shoes with a navy suit?", rows.get(0));
        // Running the looper lets the next-page request that binding the last rows started come
        // back from the server.
        settle();
        // Binding the last rows fetched the second page.
        assertEquals(22, texts(questions, R.id.body).size());
        // Option row 1 narrows the list to Alice's single question.
        option(community, 1);
        assertEquals(List.of("My own question"), texts(questions, R.id.body));
        option(community, 2);
        assertEquals(List.of("Which shoes with a navy suit?"), texts(questions, R.id.body));
        // Option row 3 keeps Alice's question at the top and drops the answered one.
        option(community, 3);
        rows = texts(questions, R.id.body);
        assertEquals("My own question", rows.get(0));
        assertTrue(!rows.contains("Which shoes with a navy suit?"));

        RecyclerView collaborations = list(pager, 1);
        // Default order places Coat week first and Denim days last. Only Denim days counts a
        // coordinate, the one uploaded with the differently cased tag.
        assertEquals(List.of("Coat week", "Red items", "Denim days"), texts(collaborations, R.id.title));
        assertEquals(List.of("コーデ(0)", "コーデ(0)", "コーデ(1)"), texts(collaborations, R.id.coordinate_count));
        option(community, 1);
        assertEquals(List.of("Denim days", "Coat week", "Red items"), texts(collaborations, R.id.title));
        option(community, 2);
        assertEquals(List.of("Red items", "Denim days", "Coat week"), texts(collaborations, R.id.title));
        option(community, 3);
        // Option row 3 leaves only Alice's own collaboration.
        assertEquals(List.of("Red items"), texts(collaborations, R.id.title));
        option(community, 0);
        assertEquals(List.of("Coat week", "Red items", "Denim days"), texts(collaborations, R.id.title));
    }

    @Test
    public void askWithPhotoAndUrgentFlagThenAddToItAndDeleteIt() throws Exception {
        signUp("alice030", "Alice");
        Activity community = community();
        community.findViewById(R.id.action_button).performClick();
        Intent asking = startedBy(community);
        Activity ask = open(asking);
        Button post = (Button) ask.findViewById(R.id.upload_thread);
        // Posting stays disabled until the question text is not empty, and it turns off again when
        // the text is cleared (338–339).
        assertFalse(post.isEnabled());
        type(ask, R.id.comment_edit, "What goes with a red coat?");
        assertTrue(post.isEnabled());
        type(ask, R.id.comment_edit, "");
        assertFalse(post.isEnabled());
        type(ask, R.id.comment_edit, "What goes with a red coat?");
        ask.findViewById(R.id.urgent_check).performClick();
        pickPicture(ask, ask.findViewById(R.id.image_add_button));
        assertEquals(View.VISIBLE, ask.findViewById(R.id.image_frame).getVisibility());
        // Back on an unsent question asks for confirmation. The negative button keeps the screen
        // open.
        ask.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ask.getString(R.string.upload_cancel_notification), dialogMessage());
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ask.isFinishing());
        // The post button only opens a confirmation dialog. Until its positive button is pressed
        // nothing is stored, so mine() is still empty.
        post.performClick();
        assertEquals(0, mine().size());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(ask::isFinishing);
        // The result is delivered by hand so the community screen reloads and shows the new
        // question at the top.
        returnResult(community, asking, ask);
        BbsThread asked = mine().get(0);
        assertEquals("What goes with a red coat?", asked.body);
        assertTrue(asked.urgent);
        assertNotNull(asked.thumbnail);
        RecyclerView questions = list((ViewPager) community.findViewById(R.id.pager), 0);
        assertEquals("What goes with a red coat?", texts(questions, R.id.body).get(0));
        assertEquals(View.VISIBLE, questions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.urgent)
                .getVisibility());

        questions.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent reading = startedBy(community);
        Activity thread = open(reading);
        thread.findViewById(R.id.community_main_image).performClick();
        assertStarted(PhotoViewActivity.class, thread);
        thread.findViewById(R.id.edit_button).performClick();
        Intent editing = startedBy(thread);
        Activity edit = open(editing);
        // The edit screen shows the earlier body read-only. Its post button stays off until
        // something new is typed.
        assertEquals("What goes with a red coat?", ((TextView) edit.findViewById(R.id.before_text)).getText().toString());
        assertFalse(edit.findViewById(R.id.upload_thread).isEnabled());
        type(edit, R.id.comment_edit, "It is a wool coat.");
        edit.findViewById(R.id.upload_thread).performClick();
        waitFor(edit::isFinishing);
        returnResult(thread, editing, edit);
        // The added text is appended to the old body after a newline, not put in its place. The
        // open thread shows the same joined text once it gets the edit screen's result.
        assertEquals("What goes with a red coat?\nIt is a wool coat.", mine().get(0).body);
        assertEquals("What goes with a red coat?\nIt is a wool coat.",
                ((TextView) thread.findViewById(R.id.community_header_body)).getText().toString());

        thread.findViewById(R.id.edit_button).performClick();
        editing = startedBy(thread);
        edit = open(editing);
        edit.findViewById(R.id.delete_button).performClick();
        // The first dialog confirms the delete and the second reports it is done. The thread
        // screen finishes only after the second dialog and the returned result.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals(0, mine().size());
        assertEquals(edit.getString(R.string.community_delete_complete), dialogMessage());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        returnResult(thread, editing, edit);
        assertTrue(thread.isFinishing());
        returnResult(community, reading, thread);
        // Returning the finished thread to the list makes it reload, and the deleted question is
        // gone.
        assertEquals(0, texts(questions, R.id.body).size());
    }

    @Test
    public void postACollaborationTakePartInItThenEditAndDeleteIt() throws Exception {
        signUp("bob0031", "Bob");
        // Bob takes the "coatweek" tag first, so Carol's attempt with "CoatWeek" below is refused
        // even though the case differs.
        collaboration("Coat week", "coatweek");
        signUp("carol031", "Carol");
        Activity community = community();
        ViewPager pager = (ViewPager) community.findViewById(R.id.pager);
        RecyclerView collaborations = list(pager, 1);
        community.findViewById(R.id.action_button).performClick();
        Intent posting = startedBy(community);
        Activity post = open(posting);
        Button upload = (Button) post.findViewById(R.id.upload_thread);
        TextView tagInfo = (TextView) post.findViewById(R.id.tag_validation_info);
        type(post, R.id.title_edit, "Denim week");
        type(post, R.id.comment_edit, "Show your denim outfits");
        type(post, R.id.tag_edit, "CoatWeek");
        // The tag check goes to the server, so the looper must run before the message is read.
        settle();
        assertEquals("× このタグは使用できません", tagInfo.getText().toString());
        assertFalse(upload.isEnabled());
        type(post, R.id.tag_edit, "denimweek");
        settle();
        assertEquals("○ このタグは使用できます！", tagInfo.getText().toString());
        assertTrue(upload.isEnabled());
        // The title is 26 characters against a limit of 20, hence "26/20". The upload button turns
        // off until the title fits again.
        type(post, R.id.title_edit, "A title longer than twenty");
        assertEquals("26/20", ((TextView) post.findViewById(R.id.title_length_count)).getText().toString());
        assertFalse(upload.isEnabled());
        type(post, R.id.title_edit, "Denim week");
        // Here the image frame itself is the view that opens the gallery.
        pickPicture(post, post.findViewById(R.id.image_frame));
        upload.performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(post::isFinishing);
        returnResult(community, posting, post);
        assertEquals(List.of("Denim week", "Coat week"), texts(collaborations, R.id.title));
        // Reads back Carol's own collaboration to check that the server stored the tag and a
        // thumbnail.
        BbsThread posted = CommunityJobsTest.<CommunityResultWithOffset>call(cb -> api().collaborations(null, "", "mine", cb))
                .BbsThreads.get(0);
        assertEquals("denimweek", posted.tag);
        assertNotNull(posted.thumbnail);

        collaborations.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent reading = startedBy(community);
        Activity thread = open(reading);
        // Tapping the tag copies it to the clipboard and shows a toast.
        thread.findViewById(R.id.tag_layout).performClick();
        ClipboardManager clipboard = (ClipboardManager) thread.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("denimweek", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(thread.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());

        // Storage permission is granted before the upload button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        thread.findViewById(R.id.btn_upload).performClick();
        Intent uploading = startedBy(thread);
        Activity coordinate = open(uploading);
        // The coordinate upload screen opens the gallery by itself, so no view is passed. The
        // dialog that follows the pick is dismissed with its negative button.
        pickPicture(coordinate, null);
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        // The new coordinate starts with the collaboration's tag already filled in.
        assertEquals(List.of("denimweek"), tags(coordinate));
        coordinate.findViewById(R.id.upload_coordi).performClick();
        settle();
        // The upload screen finishes only after a delay on the main looper, so the looper clock is
        // moved ahead two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(coordinate.isFinishing());
        returnResult(thread, uploading, coordinate);
        // With one coordinate only the first cell is shown, and the second stays invisible rather
        // than gone.
        assertEquals("(1)", ((TextView) thread.findViewById(R.id.coordinate_count)).getText().toString());
        assertEquals(View.VISIBLE, thread.findViewById(R.id.cell_0).getVisibility());
        assertEquals(View.INVISIBLE, thread.findViewById(R.id.cell_1).getVisibility());
        thread.findViewById(R.id.cell_0).performClick();
        assertStarted(CoordinateDetailActivity.class, thread);
        thread.findViewById(R.id.see_coordinate).performClick();
        Intent search = startedBy(thread);
        assertEquals(SearchCoordinateActivity.class.getName(), search.getComponent().getClassName());
        // The search screen gets the collaboration's tag somewhere in its extras. Only the string
        // form of the bundle is checked.
        assertTrue(search.getExtras().toString().contains("denimweek"));

        thread.findViewById(R.id.edit_button).performClick();
        Intent editing = startedBy(thread);
        Activity edit = open(editing);
        // The tag field is locked when an existing collaboration is edited. Only the title and
        // body can change.
        assertFalse(edit.findViewById(R.id.tag_edit).isEnabled());
        type(edit, R.id.title_edit, "Denim month");
        edit.findViewById(R.id.edit_collaboration).performClick();
        waitFor(edit::isFinishing);
        returnResult(thread, editing, edit);
        assertEquals("Denim month", ((TextView) thread.findViewById(R.id.title)).getText().toString());

        thread.findViewById(R.id.edit_button).performClick();
        editing = startedBy(thread);
        edit = open(editing);
        edit.findViewById(R.id.delete_collaboration).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(edit.getString(R.string.community_delete_complete), dialogMessage());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        returnResult(thread, editing, edit);
        assertTrue(thread.isFinishing());
        returnResult(community, reading, thread);
        // After the delete only Bob's collaboration is left in Carol's list.
        assertEquals(List.of("Coat week"), texts(collaborations, R.id.title));
    }

    @Test
    public void commentWithAndWithoutPhotoLikeAnotherCommentAndDeleteYourOwn() throws Exception {
        signUp("bob0032", "Bob");
        BbsThread asked = question("Which shoes with a navy suit?");
        signUp("alice032", "Alice");
        // Alice's comment is the oldest one. It will sit in the last row and be the one Carol
        // likes.
        CommunityJobsTest.<BbsCommentResultWrapper>call(cb -> api().bbsCommentsPost(asked.id, "White sneakers", null, cb));
        signUp("carol032", "Carol");
        Activity community = community();
        RecyclerView questions = list((ViewPager) community.findViewById(R.id.pager), 0);
        questions.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity thread = open(startedBy(community));
        EditText box = (EditText) thread.findViewById(R.id.start_comment_edit);
        Button send = (Button) thread.findViewById(R.id.comment_send);
        // A signed-in user can focus the comment box without being sent anywhere, unlike the guest
        // at 567.
        box.requestFocus();
        assertNull(shadowOf(thread).getNextStartedActivity());
        assertFalse(send.isEnabled());
        box.setText("Brown loafers");
        send.performClick();
        settle();
        // A sent comment clears the box.
        assertEquals("", box.getText().toString());
        pickPicture(thread, thread.findViewById(R.id.photo_pic_button));
        assertEquals(View.VISIBLE, thread.findViewById(R.id.image_frame).getVisibility());
        // Tapping the photo button while a picture is attached asks about replacing it. The
        // negative button keeps the current picture.
        thread.findViewById(R.id.photo_pic_button).performClick();
        assertEquals(thread.getString(R.string.community_confirm_choice_image), dialogMessage());
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        box.setText("Like these");
        send.performClick();
        settle();
        // Sending the comment with the picture also hides the attached picture's frame.
        assertEquals(View.GONE, thread.findViewById(R.id.image_frame).getVisibility());

        ListView list = (ListView) thread.findViewById(R.id.list);
        // The count covers all three comments: Alice's and Carol's two.
        assertEquals(thread.getString(R.string.comment) + "(3)",
                ((TextView) thread.findViewById(R.id.comment_count)).getText().toString());
        // Rows run newest first after the header at 0: Carol's photo comment, Carol's text
        // comment, then Alice's comment.
        assertEquals("Like these", commentText(row(list, 1)));
        View withPhoto = row(list, 1);
        assertEquals(View.VISIBLE, withPhoto.findViewById(R.id.image).getVisibility());
        withPhoto.findViewById(R.id.image).performClick();
        assertStarted(PhotoViewActivity.class, thread);
        assertEquals("Brown loafers", commentText(row(list, 2)));
        // A user cannot like their own comment, so its like button is off.
        assertFalse(row(list, 2).findViewById(R.id.like_button).isEnabled());
        View others = row(list, 3);
        assertEquals("White sneakers", commentText(others));
        others.findViewById(R.id.user_info).performClick();
        assertStarted(UserActivity.class, thread);
        others.findViewById(R.id.like_button).performClick();
        settle();
        // Liking bumps the count to 1 and turns the button off so the same comment cannot be liked
        // twice.
        assertEquals("1", ((TextView) others.findViewById(R.id.like_number)).getText().toString());
        assertFalse(others.findViewById(R.id.like_button).isEnabled());

        // A tap on Carol's own comment opens a list dialog whose first item deletes it. The row
        // then shows the deleted-comment text instead of the body.
        list.performItemClick(row(list, 2), 2, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        settle();
        assertEquals(thread.getString(R.string.comment_deleted), commentText(row(list, 2)));
        // The server lists comments in the same newest-first order as the rows, without the
        // header, so index n here is row n+1.
        List<BbsComment> stored = CommunityJobsTest.<CommunityCommentResultWithOffset>call(cb -> api().bbsComments(asked.id,
                null, cb)).bbsComments;
        assertNotNull(stored.get(0).thumbnail);
        assertTrue(stored.get(1).isDeleted());
        assertEquals(1, stored.get(2).agreeCount);
        assertTrue(stored.get(2).isAgreed);
    }

    @Test
    public void guestsGoToTheUpgradeScreenAndLoggedOutUsersToSignUp() throws Exception {
        signUp("bob0033", "Bob");
        BbsThread asked = question("Which shoes with a navy suit?");
        // This comment gives the list a row 1 whose like button is tried at 583.
        CommunityJobsTest.<BbsCommentResultWrapper>call(cb -> api().bbsCommentsPost(asked.id, "Or black ones?", null, cb));
        BbsThread coats = collaboration("Coat week", "coatweek");
        // Registers a guest account from the tutorial screen's data, as a first launch does.
        // Activity setup is not run.
        TutorialActivity.Tutorial data = Robolectric.buildActivity(TutorialActivity.class).get().data;
        data.username = "Guest";
        AtomicBoolean registered = new AtomicBoolean();
        // The callback reports success as a null error.
        LoginUser.simpleRegister(error -> registered.set(error == null), data);
        waitFor(registered::get);

        Activity community = community();
        View ask = community.findViewById(R.id.action_button);
        ask.performClick();
        assertStarted(IdRegisterActivity.class, community);
        RecyclerView questions = list((ViewPager) community.findViewById(R.id.pager), 0);
        questions.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity thread = open(startedBy(community));
        EditText box = (EditText) thread.findViewById(R.id.start_comment_edit);
        box.requestFocus();
        assertStarted(IdRegisterActivity.class, thread);
        AppCompatActivity host = host();
        // Opens the collaboration through its own start method, straight from a host, with no list
        // tap.
        CommunityDetailActivity.startActivity(host, coats);
        Activity collaboration = open(startedBy(host));
        collaboration.findViewById(R.id.btn_upload).performClick();
        assertStarted(IdRegisterActivity.class, collaboration);

        LoginUser.logout(() -> { });
        // Logout finishes asynchronously, so the test waits until the session is really gone.
        waitFor(() -> !LoginUser.isLoggedIn());
        ask.performClick();
        assertStarted(SignupActivity.class, community);
        box.clearFocus();
        box.requestFocus();
        assertStarted(SignupActivity.class, thread);
        ListView list = (ListView) thread.findViewById(R.id.list);
        row(list, 1).findViewById(R.id.like_button).performClick();
        assertStarted(SignupActivity.class, thread);
        collaboration.findViewById(R.id.btn_upload).performClick();
        assertStarted(SignupActivity.class, collaboration);
    }

    // ---------------------------------------------------------------- helpers

    /** As SignupActivity: register, then keep the session. */
    private static void signUp(String id, String name) throws Exception {
        // LoginUser.init makes this account the session, so every API call after it acts as this
        // user until the next signUp.
        LoginUser.init(CommunityJobsTest.<LoginUserInfo>call(cb -> api().accountRegist(id, "secret99", name,
                UUIDManager.getInstance().uuid(), "android", cb)));
    }

    private static BbsThread question(String body) throws Exception {
        // Posts a question with no picture as the current user and returns the created thread from
        // the response wrapper.
        return CommunityJobsTest.<BbsThreadResultWrapper>call(cb -> api().bbsThreadsPost(1, body, 0, null, cb)).bbsThread;
    }

    private static BbsThread collaboration(String title, String tag) throws Exception {
        // The collaboration body is built from the title with ": show us" added. The tag is passed
        // as given.
        return CommunityJobsTest.<BbsThreadResultWrapper>call(cb -> api().collaborationsPost(2, title + ": show us", title,
                tag, null, cb)).bbsThread;
    }

    /** Opens the community screen as the drawer row does. */
    private static Activity community() throws Exception {
        // A bare host activity stands in for the screen that would normally start the community
        // screen.
        AppCompatActivity host = host();
        CommunityActivity.startActivity(host);
        return open(startedBy(host));
    }

    /** The caller's questions, as the stand-in lists them. */
    private static List<BbsThread> mine() throws Exception {
        // Shows what the server stored for the signed-in user, independent of any screen.
        return CommunityJobsTest.<CommunityResultWithOffset>call(cb -> api().bbsThreads(null, 1, "", "mine", cb)).BbsThreads;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps the view that opens the gallery (if the screen has not opened it itself) and answers it with a picture. */
    private static void pickPicture(Activity screen, View button) throws Exception {
        // A null button means the screen has already started the gallery itself.
        if (button != null) {
            button.performClick();
        }
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        // Fails unless the screen's next started intent is a content pick.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Answers the pick with a file URI to a new blank PNG, as the gallery would.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pictureFile())));
        settle();
    }

    private static void assertStarted(Class<? extends Activity> screen, Activity caller) {
        // Pops the caller's next started intent, so each check uses up one started screen.
        assertEquals(screen.getName(), startedBy(caller).getComponent().getClassName());
    }

    /** The row the comment list shows at that position (0 is the thread's header). */
    private static View row(ListView list, int position) {
        // A null convert view builds a fresh row from the adapter's current data on every call.
        // Views returned by separate calls are never the same object.
        return list.getAdapter().getView(position, null, list);
    }

    private static String commentText(View row) {
        return ((TextView) row.findViewById(R.id.detail_row_comment)).getText().toString();
    }

    /** The tags an upload screen holds. */
    private static List<String> tags(Activity upload) {
        List<String> tags = new ArrayList<>();
        for (Tag tag : ((TagView) upload.findViewById(R.id.tag_group)).getTags()) {
            tags.add(tag.text);
        }
        return tags;
    }

    /** Hands a finished screen's result to the screen that started it. */
    private static void returnResult(Activity caller, Intent started, Activity finished) throws Exception {
        // Activities built one by one do not pass results to each other. The finished screen's
        // recorded code and data are delivered to its caller by hand.
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    private static void pressDialogButton(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    private static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Opens the home screen (past its first launch) and taps the drawer row with that title. */
    private static Activity fromDrawer(int title) throws Exception {
        // Must be stored before the home screen is built for the first-launch check to see it.
        PreferencesUtils.putBoolean("ALREADY_BOOT", true);
        Activity home = open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        ListView rows = (ListView) home.findViewById(R.id.listview);
        String wanted = home.getString(title);
        // Only rows the drawer list has laid out as children are searched. The match is by visible
        // title text.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i).findViewById(R.id.row_title);
            if (row != null && wanted.equals(row.getText().toString())) {
                rows.getChildAt(i).findViewById(R.id.left_menu_layout).performClick();
            }
        }
        // Moves the looper clock on a second so that work posted with a delay by the tap runs
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return open(startedBy(home));
    }

    private static RecyclerView list(ViewPager pager, int page) {
        pager.setCurrentItem(page);
        // The pager creates its pages only while the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The child at the page index is taken as that page's view.
        return (RecyclerView) pager.getChildAt(page).findViewById(R.id.main_list);
    }

    /** Taps the toolbar's option icon and picks the n-th row of its list. */
    private static void option(Activity community, int which) throws Exception {
        Toolbar toolbar = (Toolbar) community.findViewById(R.id.tool_bar);
        // Fires the option icon's menu action without any layout click, then picks from the dialog
        // that action shows.
        toolbar.getMenu().performIdentifierAction(R.id.option_icon, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(which);
        settle();
    }

    /** The texts of that view in every row the list holds. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every adapter position is bound into a new holder, so rows beyond the screen count
            // too. Binding the last rows can also start the next page's load (see 302).
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            ((RecyclerView.Adapter) adapter).bindViewHolder(holder, i);
            View view = holder.itemView.findViewById(id);
            // Rows whose layout lacks the view, such as other row types, are skipped, so the list
            // can be shorter than the adapter's count.
            if (view != null) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }
}
