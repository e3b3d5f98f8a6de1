/*
 * Runs the app interactively under Robolectric. main starts a BackendServer on a free loopback
 * port, points the app at it, picks the graphics mode from the CPU architecture and runs Session
 * as a JUnit class with one test. Session keeps its own back stack of Screen records and loops:
 * print the current screen, read a command, act on it, then settle. settle idles the main looper
 * and does the system's part: it starts the screens and services the app asked for, closes
 * finished screens, delivers their results, and announces permission requests, toasts and
 * notifications. Pending picker, permission and browser state stays in Session fields between
 * commands, so pick, grant and browse only work after settle has recorded a request.
 */
package jp.lanmezo.coordisnap;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.transition.Transition;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app in its host, Robolectric, against the backend stand-in on a
 * free loopback port. It starts the manifest's launcher activity (or the activity class given as
 * the first argument), prints the screen as a view tree and reads actions from stdin (README). It does
 * the phone's part between screens: results, pickers, permissions, toasts, notifications, push.
 */
public class StartApp {

    /**
     * Port 0 lets the server take any free port, and baseUrl then carries the real one. That is
     * why pointAt comes after start.
     */
    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(0);
        server.start();
        AppTestBase.pointAt(server.baseUrl());
        System.out.println("backend stand-in: " + server.baseUrl());
        // An empty first argument counts as none, so the launcher activity is used. The property
        // is read back by Session.run inside the test runner.
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("start.activity", args[0]);
        }
        // Native graphics is switched on only for these two architecture names. Elsewhere the
        // property stays unset, and show, which checks for NATIVE, writes no screenshot.
        boolean nativeGraphics = "amd64".equals(System.getProperty("os.arch"))
                || "x86_64".equals(System.getProperty("os.arch"));
        if (nativeGraphics) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        } else {
            System.out.println("(no native graphics library for " + System.getProperty("os.arch")
                    + ": screenshots are skipped, the view tree is printed)");
        }
        // runClasses blocks until the session's single test returns: at end of input, on quit, or
        // when the stack empties. Each failure's trace is printed before the server stops.
        org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        // A checked exception thrown in the session, such as ClassNotFoundException for a wrong
        // activity name, fails the test and gives exit status 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** As on a phone, a Uri that names no content provider (a bare file path) is not found. */
    @Implements(ContentResolver.class)
    public static class PhoneContentResolver extends ShadowContentResolver {
        /**
         * A bare path such as /sdcard/a.jpg parses to a Uri with no scheme and is rejected here
         * with FileNotFoundException. Any Uri that has a scheme is passed on unchanged to the
         * superclass.
         */
        @Implementation
        @Override
        protected InputStream openInputStream(Uri uri) throws FileNotFoundException {
            if (uri.getScheme() == null) {
                throw new FileNotFoundException("No content provider: " + uri);
            }
            return super.openInputStream(uri);
        }
    }

    /**
     * The phone's gallery: a picked file is handed out as content://gallery/{path}, which opens the file and
     * answers the media store's columns (its path, its orientation from the EXIF tag, its name and size).
     */
    public static class Gallery extends ContentProvider {
        static Uri of(File file) {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("gallery")
                    .path(file.getAbsolutePath()).build();
        }

        @Override
        public boolean onCreate() {
            // Nothing to load here; Session.run registers the provider under the gallery authority
            // before the first screen starts.
            return true;
        }

        /**
         * Answers one row when the file exists and an empty cursor otherwise, so a caller that
         * checks moveToFirst sees a missing file as no result. A null projection falls back to the
         * DATA column alone, and unknown columns come back null.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(uri.getPath());
            String[] columns = projection != null ? projection : new String[]{MediaStore.Images.ImageColumns.DATA};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.Images.ImageColumns.DATA:
                        row[i] = file.getPath();
                        break;
                    case MediaStore.Images.ImageColumns.ORIENTATION:
                        try {
                            // The EXIF tag is mapped to degrees, e.g. ORIENTATION_ROTATE_90 gives
                            // 90. Any other tag, or a file whose EXIF cannot be read, gives 0.
                            int tag = new ExifInterface(file.getPath()).getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            row[i] = tag == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                                    : tag == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                                    : tag == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                        } catch (IOException e) {
                            row[i] = 0;
                        }
                        break;
                    case MediaStore.Images.ImageColumns.DISPLAY_NAME:
                        row[i] = file.getName();
                        break;
                    case MediaStore.Images.ImageColumns.SIZE:
                        row[i] = file.length();
                        break;
                    default:
                        row[i] = null;
                }
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            if (file.isFile()) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file named by the Uri path read-only, whatever mode is asked; a missing
            // file surfaces as the FileNotFoundException thrown by open.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // The type is image/ plus the lowercased text after the last dot, so /tmp/Shot.JPG
            // gives image/jpg.
            return "image/" + uri.getPath().substring(uri.getPath().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insert returns null and delete and update report zero rows; the provider only serves
            // reads.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Runs the session on a phone set to the language of -Dstart.locale, from before the app is created. */
    public static class Phone extends RobolectricTestRunner {
        /**
         * Replaces the global config so the session gets its qualifiers from start.locale. A tag
         * such as pt-BR becomes pt-rBR, the form resource qualifiers use; an unset property gives
         * empty qualifiers.
         */
        public Phone(Class<?> testClass) throws InitializationError {
            super(testClass, defaultInjector().bind(GlobalConfigProvider.class, () -> new Config.Builder()
                    .setQualifiers(System.getProperty("start.locale", "").replace("-", "-r")).build()).build());
        }
    }

    /**
     * PhoneContentResolver replaces the default resolver shadow for the whole session, so opening
     * a bare path fails here the same way it does on a device.
     */
    @RunWith(Phone.class)
    @Config(shadows = PhoneContentResolver.class)
    public static class Session {

        /** A screen of the task: its controller, and who started it for which result. */
        private static final class Screen {
            /**
             * The controller drives this screen's lifecycle; open, close and closeFinished call it
             * in device order.
             */
            final ActivityController<? extends Activity> controller;
            /**
             * caller and requestCode matter only for screens started for a result. closeFinished
             * delivers the result only when the caller is the screen directly below and
             * requestCode is 0 or more.
             */
            final Screen caller;
            final int requestCode;
            /**
             * True while the activity is started and resumed. open, close and closeFinished check
             * and flip it so that pause/stop and restart/resume are not repeated on the same
             * screen.
             */
            boolean shown = true;

            Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode) {
                this.controller = controller;
                this.caller = caller;
                this.requestCode = requestCode;
            }
        }

        /**
         * Top of the task at the head: push, pop and peek work on the front, and iteration runs
         * from top to bottom, which open relies on to find the nearest screen of a class.
         */
        private final Deque<Screen> stack = new ArrayDeque<>();
        /** A request that left the app (a picture picker or camera), waiting for pick or cancel. */
        private Screen asker;
        /**
         * Set in startScreens, together with asker, and cleared in answer; it keeps the picker
         * intent and its request code.
         */
        private ShadowActivity.IntentForResult asked;
        /** The screen as last drawn. */
        private Bitmap frame;
        /** The page the browser shows, opened by the app for a web address, and its links (text, id, address). */
        private Uri page;
        /**
         * Each entry is {text, id, address}; the id is empty when the anchor has none, and the
         * address is already resolved against page.
         */
        private List<String[]> links = new ArrayList<>();
        /**
         * Set by settle from the current screen's last request and cleared by permit once grant or
         * deny answers it.
         */
        private ShadowActivity.PermissionsRequest permission;
        /**
         * Every request already announced. settle reads the last request on every pass, and this
         * list makes it announce each request only once.
         */
        private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
        /**
         * toast is the last toast printed and notifications counts the notifications already
         * printed, so settle reports only new ones.
         */
        private Toast toast;
        private int notifications;

        @Test
        public void run() throws Exception {
            Robolectric.setupContentProvider(Gallery.class, "gallery");
            String name = System.getProperty("start.activity");
            if (name == null) {
                // Without an activity name, the first activity in the app's package that matches
                // MAIN/LAUNCHER is used; get(0) throws if the manifest declares none.
                Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(app().getPackageName());
                PackageManager pm = app().getPackageManager();
                name = pm.queryIntentActivities(main, 0).get(0).activityInfo.name;
            }
            // The first screen has a null caller and request code -1, so closeFinished hands its
            // result to no one.
            open(new Intent(app(), Class.forName(name)), null, -1);
            settle();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            // The loop ends when the stack empties (the app finished its last screen), at end of
            // input, or on quit.
            while (!stack.isEmpty()) {
                show();
                System.out.print("> ");
                System.out.flush();
                if ((line = in.readLine()) == null || line.trim().equals("quit")) {
                    break;
                }
                try {
                    // The trimmed line is split into at most three words, so the third keeps its
                    // spaces: type email a b c gives words[2] = "a b c". A RuntimeException from
                    // an action is printed and the loop goes on, while a checked exception ends
                    // the session.
                    act(line.trim(), line.trim().split("\\s+", 3));
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
            }
        }

        private static android.app.Application app() {
            return RuntimeEnvironment.getApplication();
        }

        /** Starts a screen as the system does, minding the clear-top, clear-task and single-top flags. */
        @SuppressWarnings("unchecked")
        private void open(Intent intent, Screen caller, int requestCode) throws ClassNotFoundException {
            // Only intents with an explicit component reach here. The class is loaded by name, so
            // an unknown class throws ClassNotFoundException before the stack is touched.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            int flags = intent.getFlags();
            // CLEAR_TASK closes every screen first, top down, so the new screen becomes the only
            // one.
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    close(stack.pop());
                }
            }
            // same becomes the topmost screen of the target class, since the scan runs from the
            // top.
            Screen same = null;
            for (Screen screen : stack) {
                if (screen.controller.get().getClass() == cls) {
                    same = screen;
                    break;
                }
            }
            // With CLEAR_TOP, every screen above the match is closed and the match ends up on top.
            // Without it, the match is kept only if it is already on top and SINGLE_TOP is set;
            // otherwise a new instance is stacked. With A under B, starting B with SINGLE_TOP
            // reuses B, while starting A with SINGLE_TOP alone stacks a second A.
            if (same != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (stack.peek() != same) {
                    close(stack.pop());
                }
            } else if (same != stack.peek() || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
                same = null;
            }
            // To reuse the match, a resumed screen is paused before onNewIntent and a stopped one
            // is restarted after it. It is then resumed and given focus, the order a device
            // follows.
            if (same != null && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                if (same.shown) {
                    same.controller.pause();
                }
                same.controller.newIntent(intent);
                if (!same.shown) {
                    same.controller.restart();
                }
                same.controller.resume().windowFocusChanged(true);
                same.shown = true;
                return;
            }
            // Reached when CLEAR_TOP found a match without SINGLE_TOP: the old instance is closed
            // and a fresh one takes its place.
            if (same != null) {
                close(stack.pop());
            }
            // The screen below loses focus and is paused and stopped before the new one is set up;
            // a screen that is already stopped is left as it is.
            if (!stack.isEmpty() && stack.peek().shown) {
                stack.peek().controller.windowFocusChanged(false).pause().stop();
                stack.peek().shown = false;
            }
            // setup runs create, start, postCreate, resume and visible in order. Focus is given
            // afterwards so that window-focus callbacks fire as they do on a device.
            stack.push(new Screen(Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true), caller, requestCode));
        }

        /**
         * A shown screen is paused and stopped before destroy so the lifecycle order holds; a
         * screen that is already stopped goes straight to destroy.
         */
        private static void close(Screen screen) {
            if (screen.shown) {
                screen.controller.pause().stop();
            }
            screen.controller.destroy();
        }

        /**
         * Peeks without checking, so callers must make sure the stack is not empty; run and settle
         * test isEmpty before calling it.
         */
        private Activity current() {
            return stack.peek().controller.get();
        }

        private void act(String line, String[] words) throws Exception {
            // rest is everything after the first space, trimmed, for actions whose argument may
            // hold spaces, such as click on a label or pick on a path.
            String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
            switch (words[0]) {
                case "click":
                    click(rest);
                    break;
                case "type":
                    // without an id: the field with the focus, or the first one; quotes keep spaces
                    View typed = id(words[1]) != 0 ? find(words[1], 0) : focused();
                    // words[1] counts as a field only when it names a resource id; otherwise the
                    // focused or first field is used.
                    typed.requestFocus();
                    // The shadow's current focus is set as well, so code that asks the activity
                    // for its focused view sees the field being typed into.
                    shadowOf(current()).setCurrentFocus(typed);
                    // Surrounding double quotes are stripped, so type name "Ann Lee" sets Ann Lee;
                    // a missing third word sets empty text.
                    String text = words.length > 2 ? words[2] : "";
                    ((EditText) typed).setText(text.matches("\".*\"") ? text.substring(1, text.length() - 1) : text);
                    break;
                case "ime":
                    TextView field = (TextView) find(words[1], 0);
                    // Sends the field's own IME action, with DONE when none is set, so the
                    // editor-action listener gets a concrete action id.
                    int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                    field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED
                            ? EditorInfo.IME_ACTION_DONE : action);
                    break;
                case "pick":
                case "cancel":
                    // pick hands the file named by rest to the waiting request; cancel passes
                    // null, which answer turns into RESULT_CANCELED.
                    answer("pick".equals(words[0]) ? new File(rest) : null);
                    break;
                case "browse":
                    browse(rest);
                    break;
                case "grant":
                case "deny":
                    permit("grant".equals(words[0]));
                    break;
                case "push":
                    Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                            .setPackage(app().getPackageName()).addCategory(app().getPackageName());
                    // Splits only at spaces followed by a word and =, so values may hold spaces:
                    // title=Hi there id=3 gives title "Hi there" and id "3". A pair without = gets
                    // an empty value. The broadcast uses the push receive action, with the app's
                    // package as its target and as its category.
                    for (String pair : rest.split("\\s+(?=\\w+=)")) {
                        String[] kv = pair.split("=", 2);
                        message.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
                    }
                    app().sendBroadcast(message);
                    break;
                case "notification":
                    List<Notification> posted = shadowOf((NotificationManager)
                            app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                    // Without an index the newest notification is used, otherwise the given index,
                    // counted from 0 in the order settle printed them; its content PendingIntent
                    // is sent as a tap would.
                    posted.get(rest.isEmpty() ? posted.size() - 1 : Integer.parseInt(rest)).contentIntent.send();
                    break;
                case "screen":
                    // Only the word on makes the power manager report interactive; anything else,
                    // including off, makes it report non-interactive.
                    shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE))
                            .setIsInteractive("on".equals(rest));
                    break;
                case "back":
                    // the back key, through the dialog on top or the screen's own key handling
                    Dialog dialog = dialog();
                    // Both halves of the key press are sent, down then up, as a hardware key
                    // delivers them.
                    for (int keyAction : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                        KeyEvent key = new KeyEvent(keyAction, KeyEvent.KEYCODE_BACK);
                        if (dialog != null) {
                            dialog.dispatchKeyEvent(key);
                        } else {
                            current().dispatchKeyEvent(key);
                        }
                    }
                    break;
                case "scroll":
                    // Each kind of view is moved to its end: a RecyclerView scrolls by a large
                    // fixed distance, a list selects its last row, a ScrollView jumps to its
                    // bottom. The settle that follows lets new rows lay out and load.
                    View list = find(rest, 0);
                    if (list instanceof RecyclerView) {
                        list.scrollBy(0, 100000);
                    } else if (list instanceof AbsListView) {
                        ((AbsListView) list).setSelection(((AbsListView) list).getCount() - 1);
                    } else if (list instanceof ScrollView) {
                        ((ScrollView) list).fullScroll(View.FOCUS_DOWN);
                    } else {
                        System.out.println("! nothing to scroll: " + rest);
                    }
                    break;
                case "refresh":
                    // the pull-down gesture: the layout shows its spinner and calls its listener
                    SwipeRefreshLayout pulled = (SwipeRefreshLayout) find(rest, 0);
                    // The spinner is turned on before the listener, which is read by reflection
                    // from the layout's mListener field, is called, so the app sees the layout as
                    // refreshing.
                    pulled.setRefreshing(true);
                    ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pulled, "mListener")).onRefresh();
                    break;
                // tree does nothing itself; the loop prints the screen again before the next
                // prompt.
                case "tree":
                    break;
                default:
                    // Any unknown word prints the list of actions.
                    System.out.println("actions: click <id|text> [n], type <id> <text>, ime <id>, scroll <id>, refresh <id>,"
                            + " pick <file>, cancel, browse <link>, grant, deny, push <key>=<value> ..., notification [n], screen on|off,"
                            + " back, tree, quit");
            }
            // Every action that returns normally is followed by settle, so the app's reaction has
            // run before the screen is printed again.
            settle();
        }

        /**
         * Clicks the view with that id or, failing that, showing that text, or a menu item with that id
         * or title. With a number n (from 0) after an id: row n of the list or spinner with that id, else
         * the n-th view with that id.
         */
        private void click(String what) {
            // The counted form needs exactly two words, the second all digits and the first a
            // known id. Anything else is matched whole as an id or text, so a label like Page 2
            // still works as text.
            String[] words = what.split("\\s+");
            if (words.length == 2 && words[1].matches("\\d+") && id(words[0]) != 0) {
                int n = Integer.parseInt(words[1]);
                View view = find(words[0], 0);
                if (view instanceof AbsSpinner) {
                    ((AbsSpinner) view).setSelection(n);
                } else if (view instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view;
                    // A row on screen is found by subtracting the first visible position; with
                    // rows 5 to 9 shown, n = 7 is child 2. A row off screen is built from the
                    // adapter, so the item click still carries a view.
                    View row = list.getChildAt(n - list.getFirstVisiblePosition());
                    list.performItemClick(row != null ? row : list.getAdapter().getView(n, null, list), n,
                            list.getItemIdAtPosition(n));
                } else if (view instanceof RecyclerView) {
                    // For a RecyclerView, n counts the child views currently laid out, not adapter
                    // positions.
                    press(((RecyclerView) view).getChildAt(n));
                } else {
                    // For any other view, n picks the n-th match of that id in find's order.
                    press(find(words[0], n));
                }
                return;
            }
            View view = find(what, 0);
            if (view != null) {
                press(view);
            } else if (!menu(what)) {
                System.out.println("! nothing shows " + what);
            }
        }

        /** Taps a view as a finger does: the nearest clickable view, or the list row, that holds it. */
        private static void press(View view) {
            // Walks up from the view. The first clickable ancestor gets the click, or, if a list
            // row is reached first, the list's item click fires for that row's position. Spinner
            // rows are passed over. A disabled clickable view ends the walk with a message instead
            // of passing the tap to its parent.
            for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
                if (at.isClickable() || at.hasOnClickListeners()) {
                    if (at.isEnabled()) {
                        at.performClick();
                    } else {
                        System.out.println("! it is disabled");
                    }
                    return;
                }
                if (at.getParent() instanceof AdapterView && !(at.getParent() instanceof AbsSpinner)) {
                    AdapterView<?> list = (AdapterView<?>) at.getParent();
                    int position = list.getPositionForView(at);
                    list.performItemClick(at, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
            // With nothing clickable on the way up, performClick is called on the view itself.
            view.performClick();
        }

        /** Presses a menu item of a toolbar or of the screen's options menu, by id or title. */
        private boolean menu(String what) {
            // Toolbar menus are searched first for a visible item matching the id or the exact
            // title, and performIdentifierAction runs it. If none matches, an id, but not a title,
            // is tried on the options menu through the shadow.
            for (Menu menu : menus(current().getWindow().getDecorView(), new ArrayList<Menu>())) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.isVisible() && (item.getItemId() == id(what) || what.contentEquals(item.getTitle()))) {
                        menu.performIdentifierAction(item.getItemId(), 0);
                        return true;
                    }
                }
            }
            return id(what) != 0 && shadowOf(current()).clickMenuItem(id(what));
        }

        /**
         * Collects each Toolbar's menu depth-first, in tree order, including toolbars nested
         * inside other views.
         */
        private static List<Menu> menus(View view, List<Menu> found) {
            if (view instanceof Toolbar) {
                found.add(((Toolbar) view).getMenu());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    menus(((ViewGroup) view).getChildAt(i), found);
                }
            }
            return found;
        }

        /** The browser's part: shows a web page the app opened, with its links, for browse. */
        private void openPage(Uri address) {
            // The links are read once per page and browse looks them up in links, so opening a
            // page replaces those of the last one.
            page = address;
            links = readLinks();
            StringBuilder shown = new StringBuilder("(the browser opens " + page);
            for (String[] link : links) {
                // Each link prints as its text, plus #id when it has one, e.g. [Sign in #login].
                shown.append(" [").append(link[0]).append(link[1].isEmpty() ? "" : " #" + link[1]).append(']');
            }
            System.out.println(shown + ") browse <link text|id>");
        }

        /** Fetches the page the browser shows and reads its links: their text, id and address. */
        private List<String[]> readLinks() {
            List<String[]> found = new ArrayList<>();
            String html;
            // Any IOException while fetching gives an empty list, so a page that cannot load is
            // still shown, with no links.
            try (InputStream in = new URL(page.toString()).openStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return found;
            }
            // Each <a ...>...</a> is matched across lines, giving its attributes and inner HTML.
            // Only anchors with a double-quoted href count. Inner tags are stripped from the text,
            // and &amp; in the href becomes & before the address is resolved against the page,
            // e.g. next?a=1&amp;b=2 becomes next?a=1&b=2.
            Matcher a = Pattern.compile("<a\\s([^>]*)>(.*?)</a>", Pattern.DOTALL).matcher(html);
            while (a.find()) {
                Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher(a.group(1));
                Matcher id = Pattern.compile("id=\"([^\"]*)\"").matcher(a.group(1));
                if (href.find()) {
                    found.add(new String[]{a.group(2).replaceAll("<[^>]*>", "").trim(), id.find() ? id.group(1) : "",
                            URI.create(page.toString()).resolve(href.group(1).replace("&amp;", "&")).toString()});
                }
            }
            return found;
        }

        /**
         * Follows the link with that text or id on the page the browser shows. A link back to the app goes to
         * the screen whose intent filter takes it, a running single-task screen through onNewIntent.
         */
        private void browse(String name) throws ClassNotFoundException {
            if (page == null) {
                System.out.println("! the browser shows no page");
                return;
            }
            // A link matches on its exact text or id, and the first match wins.
            for (String[] link : links) {
                if (name.equals(link[0]) || name.equals(link[1])) {
                    // The address is resolved as a browsable VIEW intent. If the best match lies
                    // in the app's own package it is started as a screen; otherwise the browser
                    // loads it as the next page.
                    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link[2])).addCategory(Intent.CATEGORY_BROWSABLE);
                    ResolveInfo own = app().getPackageManager().resolveActivity(view, 0);
                    if (own != null && own.activityInfo.packageName.equals(app().getPackageName())) {
                        view.setClassName(own.activityInfo.packageName, own.activityInfo.name)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A singleTask target gets CLEAR_TOP and SINGLE_TOP, so open reuses a
                        // running instance through onNewIntent; other targets get a new screen.
                        if (own.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                            view.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                        open(view, null, -1);
                    } else {
                        openPage(view.getData());
                    }
                    return;
                }
            }
            System.out.println("! no link " + name + " on " + page);
        }

        /** Answers the pending picture request with that image file, or cancels it. */
        private void answer(File image) throws Exception {
            if (asked == null) {
                System.out.println("! nothing asks for a picture");
                return;
            }
            Intent data = null;
            if (image != null) {
                Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (output != null) {
                    Files.copy(image.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    data = new Intent().setData(Gallery.of(image));
                }
            }
            // The pending request is cleared before the callback, so it is answered at most once.
            Screen screen = asker;
            asker = null;
            int requestCode = asked.requestCode;
            asked = null;
            // If the asking screen has been closed since, no result is delivered.
            if (stack.contains(screen)) {
                shadowOf(screen.controller.get()).callOnActivityResult(requestCode,
                        image != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            }
        }

        /** Answers the pending permission request of the current screen. */
        private void permit(boolean granted) {
            if (permission == null) {
                System.out.println("! no permission is asked for");
                return;
            }
            String[] names = permission.requestedPermissions;
            // Every requested permission gets the same answer. The app's permission set is updated
            // before the callback, so a permission check made inside the callback agrees with the
            // results.
            int[] results = new int[names.length];
            Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (granted) {
                shadowOf(app()).grantPermissions(names);
            } else {
                shadowOf(app()).denyPermissions(names);
            }
            int requestCode = permission.requestCode;
            permission = null;
            current().onRequestPermissionsResult(requestCode, names, results);
        }

        /**
         * Lets the main looper, the network calls and the started services run, then does the system's
         * part: starts the screens the app started, hands a finished screen's result to its caller, and
         * tells what the app asked of the phone.
         */
        private void settle() throws ClassNotFoundException {
            // Up to 10 rounds of 40 steps; each step draws a frame, moves the looper clock 25 ms
            // and sleeps 25 ms of real time so background network threads can answer. A round that
            // runs no service and neither starts nor closes a screen ends the loop, so a quiet app
            // settles after one round, about 1 s of real time and of app clock.
            boolean moved = true;
            for (int round = 0; round < 10 && moved && !stack.isEmpty(); round++) {
                for (int i = 0; i < 40; i++) {
                    // the phone's clock moves on with the waits, so delayed work comes due
                    frame();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // The non-short-circuit | runs all three every round, even when an earlier one
                // already reported a change.
                moved = runServices() | startScreens() | closeFinished();
            }
            // Reached when the last screen finished; run's loop then ends on the empty stack.
            if (stack.isEmpty()) {
                System.out.println("(the app closed)");
                return;
            }
            // Each new permission request is announced once and becomes the one that grant or deny
            // answers.
            ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
            if (request != null && !answered.contains(request)) {
                permission = request;
                answered.add(request);
                System.out.println("(asks for permission: " + String.join(", ", request.requestedPermissions)
                        + ") grant | deny");
            }
            // Toasts are compared by identity, so the same text shown twice is printed twice.
            if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
            }
            List<Notification> posted = shadowOf((NotificationManager)
                    app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            // Prints each notification posted since the last call, with the index the notification
            // action takes.
            for (; notifications < posted.size(); notifications++) {
                Notification shown = posted.get(notifications);
                System.out.println("(notification " + notifications + ": "
                        + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                        + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + ") notification " + notifications);
            }
        }

        /**
         * Drains the queued started-service intents, building a new instance for each and
         * delivering one start command with flags 0 and start id 1. Returning true asks settle for
         * another round, since a service may post work or start screens.
         */
        private boolean runServices() {
            Intent service;
            boolean ran = false;
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                try {
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                            .asSubclass(Service.class), service).create().startCommand(0, 1);
                    ran = true;
                } catch (ClassNotFoundException e) {
                    System.out.println("! no service " + service.getComponent());
                }
            }
            return ran;
        }

        private boolean startScreens() throws ClassNotFoundException {
            // Reads only the current screen's started intents. One is taken and the rest of both
            // queues is emptied, so at most one screen comes on top per round.
            ShadowActivity.IntentForResult started = shadowOf(current()).getNextStartedActivityForResult();
            if (started == null) {
                return false;
            }
            shadowOf(app()).clearNextStartedActivities();
            while (shadowOf(current()).getNextStartedActivityForResult() != null) {
                // only the screen started last comes on top
            }
            Intent intent = started.intent;
            // A chooser is looked through to the intent it wraps. An implicit intent that resolves
            // to an activity of the app's own package is made explicit so it opens as a screen.
            Intent inner = Intent.ACTION_CHOOSER.equals(intent.getAction())
                    ? intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            if (inner.getComponent() == null) {
                ResolveInfo own = app().getPackageManager().resolveActivity(inner, 0);
                if (own != null && own.activityInfo.packageName.equals(app().getPackageName())) {
                    inner.setClassName(own.activityInfo.packageName, own.activityInfo.name);
                }
            }
            if (inner.getComponent() != null) {
                open(inner, stack.peek(), started.requestCode);
                // When the start options carry that animation type, the new screen's
                // shared-element enter transition is ended at once.
                if (started.options != null && started.options.getInt("android:activity.animType") == 5) {
                    endSceneTransition(current());
                }
                return true;
            }
            String action = inner.getAction();
            // Permission requests are also started as activities; they are left to settle, which
            // reads them from the shadow.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) {
                return false;
            }
            // A picker or camera request with a request code becomes the pending picture request,
            // an http or https VIEW opens in the browser, and anything else is only printed.
            if (started.requestCode >= 0 && (Intent.ACTION_GET_CONTENT.equals(action)
                    || Intent.ACTION_PICK.equals(action) || MediaStore.ACTION_IMAGE_CAPTURE.equals(action))) {
                asker = stack.peek();
                asked = new ShadowActivity.IntentForResult(inner, started.requestCode);
                System.out.println("(asks another app for a picture: " + action + ") pick <file> | cancel");
            } else if (Intent.ACTION_VIEW.equals(action) && ("http".equals(inner.getScheme()) || "https".equals(inner.getScheme()))) {
                openPage(inner.getData());
            } else {
                System.out.println("(opens outside the app: " + inner + (inner.getData() != null ? " " + inner.getData() : "")
                        + (inner.getExtras() != null ? " " + inner.getExtras() : "") + ")");
            }
            // Requests that leave the app report no change, so they do not by themselves cause
            // another settle round.
            return false;
        }

        /** The host plays no scene transition: its shared-element part ends at once, as when it has played. */
        private static void endSceneTransition(Activity activity) {
            Transition transition = activity.getWindow().getSharedElementEnterTransition();
            // Listeners are read from the transition's mListeners field and called on a copy, so a
            // listener that removes itself does not disturb the loop; with no listeners nothing
            // happens.
            List<Transition.TransitionListener> listeners = ReflectionHelpers.getField(transition, "mListeners");
            for (Transition.TransitionListener listener : listeners == null
                    ? new ArrayList<Transition.TransitionListener>() : new ArrayList<>(listeners)) {
                listener.onTransitionEnd(transition);
            }
        }

        /** Closes a finished screen on top and hands its result to the screen that started it for one. */
        private boolean closeFinished() {
            // Finished screens below the top are removed and destroyed first, with no result
            // delivered.
            for (Iterator<Screen> it = stack.iterator(); it.hasNext(); ) {
                Screen screen = it.next();
                if (screen != stack.peek() && screen.controller.get().isFinishing()) {
                    it.remove();
                    close(screen);
                }
            }
            // Only a finished top screen is closed; its result code and data are read before
            // destroy.
            if (stack.isEmpty() || !current().isFinishing()) {
                return false;
            }
            Screen done = stack.pop();
            int resultCode = shadowOf(done.controller.get()).getResultCode();
            Intent data = shadowOf(done.controller.get()).getResultIntent();
            close(done);
            // The screen below is restarted, then gets onActivityResult if it started the finished
            // one, then is resumed with focus. If B, started by A with code 7, finishes with
            // RESULT_OK, A receives (7, RESULT_OK, data) before onResume.
            if (!stack.isEmpty()) {
                Screen back = stack.peek();
                back.controller.restart();
                if (done.caller == back && done.requestCode >= 0) {
                    shadowOf(back.controller.get()).callOnActivityResult(done.requestCode, resultCode, data);
                }
                back.controller.resume().windowFocusChanged(true);
                back.shown = true;
            }
            return true;
        }

        /**
         * Looks the name up as an id of the app first, then of the platform, so platform ids such
         * as list also work. A result of 0 means neither has it, and callers then match by text.
         */
        private int id(String name) {
            int id = current().getResources().getIdentifier(name, "id", current().getPackageName());
            return id != 0 ? id : current().getResources().getIdentifier(name, "id", "android");
        }

        /** The dialog shown over the current screen, if any. */
        private Dialog dialog() {
            // Only the latest dialog counts. It is used when it is showing and owned by the
            // current screen or by no activity, so a dialog left on a screen below is ignored.
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == current()) ? dialog : null;
        }

        /** The popup windows shown over the current screen (a field's suggestions, a spinner's list). */
        private List<View> popups() {
            List<View> popups = new ArrayList<>();
            try {
                // Reads the platform's global list of window root views by reflection and keeps
                // the shown popup decor views whose window token is the current screen's, i.e.
                // popups anchored to this screen.
                Object windows = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
                for (View root : ReflectionHelpers.<List<View>>getField(windows, "mViews")) {
                    if (root.getClass().getName().endsWith("PopupDecorView") && root.isShown()
                            && ((WindowManager.LayoutParams) root.getLayoutParams()).token
                            == current().getWindow().getDecorView().getWindowToken()) {
                        popups.add(root);
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return popups;
        }

        /** The field with the focus, else the first field of the dialog on top, else of the screen. */
        private View focused() {
            Dialog dialog = dialog();
            View root = dialog != null ? dialog.getWindow().getDecorView()
                    : current().getWindow().getDecorView();
            // A focused view that is not an EditText falls back to the first shown field, found
            // depth-first. If there is none, null is returned and type fails with a printed error.
            return root.findFocus() instanceof EditText ? root.findFocus() : firstField(root);
        }

        /**
         * Returns the first shown EditText in depth-first order, the view itself before its
         * children.
         */
        private static View firstField(View view) {
            if (view instanceof EditText && view.isShown()) {
                return view;
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                View field = firstField(((ViewGroup) view).getChildAt(i));
                if (field != null) {
                    return field;
                }
            }
            return null;
        }

        /** The n-th view shown with that id or text, in the dialog on top first, else on the screen. */
        private View find(String name, int n) {
            // Searches the dialog first, then the popups, then the screen. Later sources are
            // searched only while fewer than n+1 matches are found, so for n = 0 a match in a
            // dialog means the screen is not searched at all.
            Dialog dialog = dialog();
            List<View> found = new ArrayList<>();
            if (dialog != null) {
                collect(dialog.getWindow().getDecorView(), name, found);
            }
            for (View popup : popups()) {
                if (found.size() <= n) {
                    collect(popup, name, found);
                }
            }
            if (found.size() <= n) {
                collect(current().getWindow().getDecorView(), name, found);
            }
            // views on the screen come before those off it (e.g. on another page of a pager)
            found.sort(Comparator.comparing(view -> !view.getGlobalVisibleRect(new Rect())));
            // The sort is stable, so within the on-screen and the off-screen group the collection
            // order stays; null when there are too few matches.
            return found.size() > n ? found.get(n) : null;
        }

        private void collect(View view, String name, List<View> found) {
            // An invisible view hides its whole subtree. If the name is an id, only ids are
            // compared; otherwise a TextView's exact text or any view's exact content description
            // matches.
            int id = id(name);
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (id != 0 ? view.getId() == id
                    : view instanceof TextView && name.contentEquals(((TextView) view).getText())
                    || view.getContentDescription() != null && name.contentEquals(view.getContentDescription())) {
                found.add(view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), name, found);
                }
            }
        }
        /**
         * Prints the screen's class and title, its view tree, its visible toolbar menu items by
         * resource entry name, then the dialog and each popup.
         */
        private void show() {
            Activity activity = current();
            System.out.println("== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
            print(activity.getWindow().getDecorView(), "");
            for (Menu menu : menus(activity.getWindow().getDecorView(), new ArrayList<Menu>())) {
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).isVisible()) {
                        System.out.println("menu #" + activity.getResources().getResourceEntryName(
                                menu.getItem(i).getItemId()) + " \"" + menu.getItem(i).getTitle() + "\"");
                    }
                }
            }
            Dialog dialog = dialog();
            if (dialog != null) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "");
            }
            for (View popup : popups()) {
                System.out.println("== popup");
                print(popup, "");
            }
            // The screenshot is taken only in native graphics mode and after layout, from a
            // freshly drawn frame. It goes to target/screen.png under the working directory and
            // replaces the last one.
            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode")) && frame() != null) {
                File file = new File("target/screen.png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                    System.out.println("(screenshot: " + file.getAbsolutePath() + ")");
                } catch (Exception e) {
                    System.out.println("(screenshot failed: " + e + ")");
                }
            }
        }

        /**
         * Draws the screen, as the phone does each frame, so that what moves as it is drawn (a drawer
         * sliding open, a pager scrolling to its page) goes on. Returns the picture, or null before layout.
         */
        private Bitmap frame() {
            // A zero-sized root means layout has not happened yet.
            View root = stack.isEmpty() ? null : current().getWindow().getDecorView();
            if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
                return null;
            }
            // The bitmap is reused while the root keeps its size and is replaced when the size
            // changes.
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
            return frame;
        }

        /**
         * Prints one line per visible view, indented two spaces per level of depth; an invisible
         * view hides its subtree.
         */
        private void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
            // Only positive ids are named, as #entry.
            if (view.getId() > 0) {
                try {
                    line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
                } catch (RuntimeException ignored) {
                    // ids made at run time have no name
                }
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                line.append(" \"").append(((TextView) view).getText()).append('"');
            }
            if (!(view instanceof TextView) && view.getContentDescription() != null) {
                line.append(" {").append(view.getContentDescription()).append('}');
            }
            if (!view.isEnabled()) {
                line.append(" (disabled)");
            }
            if (view instanceof CompoundButton) {
                line.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
            }
            System.out.println(line);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
