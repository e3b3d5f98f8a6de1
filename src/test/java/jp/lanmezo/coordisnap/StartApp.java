package jp.lanmezo.coordisnap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

import stub.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app in its host, Robolectric, against the backend stand-in on a
 * free loopback port. It starts the manifest's launcher activity (or the activity class given as
 * the first argument), prints the screen as a view tree and reads actions from stdin:
 * click &lt;id&gt;, type &lt;id&gt; &lt;text&gt;, back, tree, quit.
 */
public class StartApp {

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(0);
        server.start();
        AppTestBase.pointAt(server.baseUrl());
        System.out.println("backend stand-in: " + server.baseUrl());
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("start.activity", args[0]);
        }
        boolean nativeGraphics = "amd64".equals(System.getProperty("os.arch"))
                || "x86_64".equals(System.getProperty("os.arch"));
        if (nativeGraphics) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        } else {
            System.out.println("(no native graphics library for " + System.getProperty("os.arch")
                    + ": screenshots are skipped, the view tree is printed)");
        }
        org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {

        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

        @Test
        public void run() throws Exception {
            String name = System.getProperty("start.activity");
            if (name == null) {
                Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
                PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
                name = pm.queryIntentActivities(main, 0).get(0).activityInfo.name;
            }
            open(new Intent(RuntimeEnvironment.getApplication(), Class.forName(name)));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while (true) {
                show();
                System.out.print("> ");
                System.out.flush();
                if ((line = in.readLine()) == null || line.trim().equals("quit")) {
                    break;
                }
                try {
                    act(line.trim().split("\\s+", 3));
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
            }
        }

        @SuppressWarnings("unchecked")
        private void open(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            stack.push(Robolectric.buildActivity(cls, intent).setup());
            settle();
        }

        private Activity current() {
            return stack.peek().get();
        }

        private void act(String[] words) throws Exception {
            switch (words[0]) {
                case "click":
                    View view = find(words[1]);
                    if (view != null) {
                        view.performClick();
                    } else {
                        current().onOptionsItemSelected(new RoboMenuItem(id(words[1])));
                    }
                    break;
                case "type":
                    ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                    break;
                case "back":
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    } else {
                        current().onBackPressed();
                    }
                    break;
                case "tree":
                    break;
                default:
                    System.out.println("actions: click <id>, type <id> <text>, back, tree, quit");
            }
            settle();
        }

        /** Lets the main looper and the network calls run, then follows started and finished screens. */
        private void settle() throws ClassNotFoundException {
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    return;
                }
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(current()).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                stack.peek().pause().stop();
                open(next);
                return;
            }
            while (stack.size() > 1 && current().isFinishing()) {
                stack.pop().pause().stop().destroy();
                stack.peek().restart().start().resume();
            }
        }

        private int id(String name) {
            return current().getResources().getIdentifier(name, "id", current().getPackageName());
        }

        private View find(String name) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(id(name)) != null) {
                return dialog.findViewById(id(name));
            }
            return current().findViewById(id(name));
        }

        private void show() {
            Activity activity = current();
            System.out.println("== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
            print(activity.getWindow().getDecorView(), "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "");
            }
            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                View root = activity.getWindow().getDecorView();
                if (root.getWidth() > 0 && root.getHeight() > 0) {
                    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bitmap));
                    File file = new File("target/screen.png");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        System.out.println("(screenshot: " + file.getAbsolutePath() + ")");
                    } catch (Exception e) {
                        System.out.println("(screenshot failed: " + e + ")");
                    }
                }
            }
        }

        private void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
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
