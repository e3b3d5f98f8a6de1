package jp.lanmezo.coordisnap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import jp.lanmezo.coordisnap.community.CommunityActivity;
import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.BbsCommentResultWrapper;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.model.data.CommunityResultWithOffset;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.UploadCoordinateDetail;
import jp.lanmezo.coordisnap.model.data.UploadReturnValue;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.UUIDManager;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J29-J32: community questions, collaborations and thread comments, on a Japanese phone. */
public class CommunityJobsTest extends AppTestBase {

    private String language;

    @Before
    public void japanese() {
        language = ReflectionHelpers.getStaticField(CustomLocale.class, "languageCode");
        ReflectionHelpers.setStaticField(CustomLocale.class, "languageCode", "ja");
    }

    @After
    public void restoreLanguage() {
        ReflectionHelpers.setStaticField(CustomLocale.class, "languageCode", language);
    }

    @Test
    public void j29BrowseQuestionsAndCollaborationsWithFiltersAndPaging() throws Exception {
        signUp("bob0029", "Bob");
        BbsThread answered = question("Which shoes with a navy suit?");
        for (int i = 1; i <= 20; i++) {
            question("Question number " + i);
        }
        BbsThread coats = collaboration("Coat week", "coatweek");
        collaboration("Denim days", "denim029");
        signUp("alice029", "Alice");
        question("My own question");
        collaboration("Red items", "reditems");
        TypedFile image = new TypedFile("image/*", pictureFile());
        CommunityJobsTest.<UploadReturnValue>call(cb -> api().mypageUploadpic(GsonUtil.toJSON(new UploadCoordinateDetail(
                "Wide jeans", List.of("Denim029"), new int[0], Coordinate.STATUS_PUBLIC)), image, cb));
        Thread.sleep(1100);
        CommunityJobsTest.<BbsCommentResultWrapper>call(cb -> api().bbsCommentsPost(answered.id, "Brown ones", null, cb));
        CommunityJobsTest.<BbsCommentResultWrapper>call(cb -> api().bbsCommentsPost(coats.id, "Nice theme", null, cb));

        Activity community = fromDrawer(R.string.community_title);
        ViewPager pager = (ViewPager) community.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, community.findViewById(R.id.tabs).getVisibility());
        assertEquals(2, pager.getAdapter().getCount());
        RecyclerView questions = list(pager, 0);
        List<String> rows = texts(questions, R.id.body);
        assertEquals(20, rows.size());
        assertEquals("Which shoes with a navy suit?", rows.get(0));
        settle();
        // Binding the last rows fetched the second page.
        assertEquals(22, texts(questions, R.id.body).size());
        option(community, 1);
        assertEquals(List.of("My own question"), texts(questions, R.id.body));
        option(community, 2);
        assertEquals(List.of("Which shoes with a navy suit?"), texts(questions, R.id.body));
        option(community, 3);
        rows = texts(questions, R.id.body);
        assertEquals("My own question", rows.get(0));
        assertTrue(!rows.contains("Which shoes with a navy suit?"));

        RecyclerView collaborations = list(pager, 1);
        assertEquals(List.of("Coat week", "Red items", "Denim days"), texts(collaborations, R.id.title));
        assertEquals(List.of("コーデ(0)", "コーデ(0)", "コーデ(1)"), texts(collaborations, R.id.coordinate_count));
        option(community, 1);
        assertEquals(List.of("Denim days", "Coat week", "Red items"), texts(collaborations, R.id.title));
        option(community, 2);
        assertEquals(List.of("Red items", "Denim days", "Coat week"), texts(collaborations, R.id.title));
        option(community, 3);
        assertEquals(List.of("Red items"), texts(collaborations, R.id.title));
        option(community, 0);
        assertEquals(List.of("Coat week", "Red items", "Denim days"), texts(collaborations, R.id.title));
    }

    @Test
    public void j30AskWithPhotoAndUrgentFlagThenAddToItAndDeleteIt() throws Exception {
        signUp("alice030", "Alice");
        Activity community = community();
        community.findViewById(R.id.action_button).performClick();
        Intent asking = startedBy(community);
        Activity ask = open(asking);
        Button post = (Button) ask.findViewById(R.id.upload_thread);
        assertFalse(post.isEnabled());
        type(ask, R.id.comment_edit, "What goes with a red coat?");
        assertTrue(post.isEnabled());
        type(ask, R.id.comment_edit, "");
        assertFalse(post.isEnabled());
        type(ask, R.id.comment_edit, "What goes with a red coat?");
        ask.findViewById(R.id.urgent_check).performClick();
        pickPicture(ask, ask.findViewById(R.id.image_add_button));
        assertEquals(View.VISIBLE, ask.findViewById(R.id.image_frame).getVisibility());
        post.performClick();
        assertEquals(0, mine().size());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(ask::isFinishing);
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
        thread.findViewById(R.id.edit_button).performClick();
        Intent editing = startedBy(thread);
        Activity edit = open(editing);
        assertEquals("What goes with a red coat?", ((TextView) edit.findViewById(R.id.before_text)).getText().toString());
        assertFalse(edit.findViewById(R.id.upload_thread).isEnabled());
        type(edit, R.id.comment_edit, "It is a wool coat.");
        edit.findViewById(R.id.upload_thread).performClick();
        waitFor(edit::isFinishing);
        returnResult(thread, editing, edit);
        assertEquals("What goes with a red coat?\nIt is a wool coat.", mine().get(0).body);
        assertEquals("What goes with a red coat?\nIt is a wool coat.",
                ((TextView) thread.findViewById(R.id.community_header_body)).getText().toString());

        thread.findViewById(R.id.edit_button).performClick();
        editing = startedBy(thread);
        edit = open(editing);
        edit.findViewById(R.id.delete_button).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals(0, mine().size());
        assertEquals(edit.getString(R.string.community_delete_complete), dialogMessage());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        returnResult(thread, editing, edit);
        assertTrue(thread.isFinishing());
        returnResult(community, reading, thread);
        assertEquals(0, texts(questions, R.id.body).size());
    }

    // ---------------------------------------------------------------- helpers

    private static CoordiSnapAPI api() {
        return ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
    }

    /** Makes one call of the app's API and waits for its answer. */
    private static <T> T call(Consumer<ApiCallback<T>> request) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<RetrofitError> error = new AtomicReference<>();
        request.accept(new ApiCallback<T>() {
            @Override
            public void success(T value, Response response) {
                result.set(value);
            }

            @Override
            public void failure(RetrofitError e) {
                error.set(e);
            }
        });
        waitFor(() -> result.get() != null || error.get() != null);
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** As SignupActivity: register, then keep the session. */
    private static void signUp(String id, String name) throws Exception {
        LoginUser.init(CommunityJobsTest.<LoginUserInfo>call(cb -> api().accountRegist(id, "secret99", name,
                UUIDManager.getInstance().uuid(), "android", cb)));
    }

    private static BbsThread question(String body) throws Exception {
        return CommunityJobsTest.<BbsThreadResultWrapper>call(cb -> api().bbsThreadsPost(1, body, 0, null, cb)).bbsThread;
    }

    private static BbsThread collaboration(String title, String tag) throws Exception {
        return CommunityJobsTest.<BbsThreadResultWrapper>call(cb -> api().collaborationsPost(2, title + ": show us", title,
                tag, null, cb)).bbsThread;
    }

    /** A picture file, as the gallery gives one. */
    private static File pictureFile() throws Exception {
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Opens the community screen as the drawer row does. */
    private static Activity community() throws Exception {
        AppCompatActivity host = host();
        CommunityActivity.startActivity(host);
        return open(startedBy(host));
    }

    /** The caller's questions, as the stand-in lists them. */
    private static List<BbsThread> mine() throws Exception {
        return CommunityJobsTest.<CommunityResultWithOffset>call(cb -> api().bbsThreads(null, 1, "", "mine", cb)).BbsThreads;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps the view that opens the gallery and answers it with a picture. */
    private static void pickPicture(Activity screen, View button) throws Exception {
        button.performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pictureFile())));
        settle();
    }

    /** Hands a finished screen's result to the screen that started it. */
    private static void returnResult(Activity caller, Intent started, Activity finished) throws Exception {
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
        PreferencesUtils.putBoolean("ALREADY_BOOT", true);
        Activity home = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), HomeActivity.class));
        ListView rows = (ListView) home.findViewById(R.id.listview);
        String wanted = home.getString(title);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i).findViewById(R.id.row_title);
            if (row != null && wanted.equals(row.getText().toString())) {
                rows.getChildAt(i).findViewById(R.id.left_menu_layout).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return open(startedBy(home));
    }

    private static RecyclerView list(ViewPager pager, int page) {
        pager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) pager.getChildAt(page).findViewById(R.id.main_list);
    }

    /** Taps the toolbar's option icon and picks the n-th row of its list. */
    private static void option(Activity community, int which) throws Exception {
        Toolbar toolbar = (Toolbar) community.findViewById(R.id.tool_bar);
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
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            ((RecyclerView.Adapter) adapter).bindViewHolder(holder, i);
            View view = holder.itemView.findViewById(id);
            if (view != null) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }
}
