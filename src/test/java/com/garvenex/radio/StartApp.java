package com.garvenex.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garvenex.radio.c.locale.LocalizeRepository;
import com.garvenex.radio.ui.activity.MainActivity;
import com.garvenex.radio.ui.activity.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The README start command (mvn -q test -Dtest=StartApp): starts the stub server, points the app
 * at it and launches the app as Android does, answers the update dialog with cancel, waits for the
 * main screen's station list and saves a screenshot of each screen under the build folder's
 * screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Before the application is created: the server and its setting, and the app's statics as a new process has them. */
    @BeforeClass
    public static void newProcess() throws Exception {
        // server() starts the stub on its first call and sets radio.server; printing the URL shows
        // which port it took on this run.
        System.out.println("stub server: " + TestSupport.server().baseUrl());
        // Robolectric keeps static fields from test to test, so the app's singletons are cleared
        // as a new process would have them.
        TestSupport.resetSingletons();
    }

    @Test
    public void start() throws Exception {
        // Before any activity starts, so a bind to PlayerService is answered by this instance
        // rather than going unanswered.
        TestSupport.startPlayerService();

        // The launcher intent, resolved through the manifest as a launcher would.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first match is used; if the manifest declares no launcher activity the list is
        // empty and get(0) throws.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        // setup() runs create, start and resume; visible() shows the window so its views are
        // measured before the screenshot.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().visible();
        // 1.2 s of the looper's own clock, not wall time, so work the splash posts with a delay
        // runs before the first screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        save(splash.get(), "1-splash");

        // The update check: a newer version on the server shows the dialog; cancel goes on.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                || shadowOf(splash.get()).peekNextStartedActivity() != null);
        // Null when the splash moved on without a dialog, as when the server offers no newer
        // version.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            // Lets the dialog's posted work run before it is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            save(splash.get(), dialog, "2-update-dialog");
            dialog.findViewById(R.id.app__update_cancel).performClick();
        }
        // Cancel's result may be posted later; each pass moves the looper clock 100 ms until the
        // splash has started the next activity.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(splash.get()).peekNextStartedActivity() != null;
        });
        // Taken off the queue, not peeked; MainActivity is built from this same intent, so it gets
        // whatever the splash put in it.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // The splash's lifecycle is ended before the main screen is built.
        splash.pause().stop().destroy();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        List<String> names = new ArrayList<>();
        // The list fills from background loads; each pass moves 600 ms and reads the names again
        // from scratch, so rows seen on an earlier pass are not counted twice.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            names.clear();
            RecyclerView list = visibleList(main.getWindow().getDecorView());
            if (list != null) {
                for (int i = 0; i < list.getChildCount(); i++) {
                    // Rows without a name view are skipped.
                    TextView name = (TextView) list.getChildAt(i).findViewById(R.id.app__adapter_channel_item_name);
                    if (name != null) {
                        names.add(name.getText().toString());
                    }
                }
            }
            return !names.isEmpty();
        });
        // One more second of looper time so work posted after the first rows appear runs before
        // the screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        save(main, "3-main");
        System.out.println("the server reports country "
                + LocalizeRepository.getInstance(main).getLocalize().code + "; main screen, country "
                + AppGlobals.primaryConfig.code + " (" + AppGlobals.primaryConfig.name + "), the list shows:");
        for (String name : names) {
            System.out.println("  " + name);
        }
    }

    /** The first shown RecyclerView with rows, depth first. */
    private static RecyclerView visibleList(View view) {
        // A hidden view ends the search of its whole subtree, so a list on a hidden page is never
        // picked.
        if (!view.isShown()) {
            return null;
        }
        // An empty RecyclerView does not end the search; a later one with rows can still match.
        if (view instanceof RecyclerView && ((RecyclerView) view).getChildCount() > 0) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = visibleList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void save(Activity activity, String name) throws Exception {
        save(activity, null, name);
    }

    /** Draws the activity's window, and a dialog over it dimmed as Android shows it, into a PNG. */
    private static void save(Activity activity, Dialog dialog, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Sized from the laid-out window: 360x640 dp at xhdpi (2x) gives 720x1280 px. A window of
        // width 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // 0x99 is 153 of 255, so black at 60% over the whole activity.
            canvas.drawARGB(0x99, 0, 0, 0);
            canvas.save();
            // Centres the dialog; a 600 px wide dialog on a 720 px window is drawn from x = 60.
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        File dir = new File(buildDir(), "screens");
        // mkdirs returns false when the folder already exists, so its result is not a failure
        // test.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /** The build folder: the parent of test-classes on the classpath, else target/. */
    private static File buildDir() throws Exception {
        java.net.URL url = StartApp.class.getResource("StartApp.class");
        // A class inside a jar has a jar: URL, which File cannot take, so that case goes straight
        // to target/.
        File dir = "file".equals(url.getProtocol()) ? new File(url.toURI()) : null;
        // Walks up from the class file, e.g. target/test-classes/com/garvenex/radio/StartApp.class
        // to target/test-classes.
        while (dir != null && !dir.getName().equals("test-classes")) {
            dir = dir.getParentFile();
        }
        return dir != null ? dir.getParentFile() : new File("target");
    }
}
