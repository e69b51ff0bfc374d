/*
 * Drives Android lifecycles by hand for manual runs: screens acts as the back stack, open pushes
 * an activity, and settle pops finished ones and follows any activity a screen starts. run
 * launches the first screen, then handles each tap or back press and records the result with show.
 * All of it runs inside exitStatus, so a System.exit in the app's code stops the loop and leaves
 * its status for run to report.
 */
package it.garravia.misaki3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/*
 * The start, not a test: runs the app under Robolectric, its host, doing a device's part. It launches
 * the manifest's launcher activity, runs the main looper so that timers and typing finish, and after
 * each step prints the visible texts and saves target/step-N.png. -Dtaps="Nuova partita|Avanti|back"
 * taps the visible control with each text in turn ("back" presses the back button) and follows the
 * activity that a tap starts. An exit of the app's process is reported with its status.
 *   mvn -q test -Dtest=Start -Dtaps="Nuova partita|Avanti"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The head is the screen on top, and it is the only one that taps, back and show act on.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private int step;

    @Test
    public void run() throws Exception {
        int status = exitStatus(() -> {
            open(RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
            show("start");
            // The bar is escaped because split takes a regex; with no property set the split gives
            // one empty entry, which is skipped, so only the start is shown.
            for (String tap : System.getProperty("taps", "").split("\\|")) {
                // Once the last screen has closed, the remaining taps are skipped.
                if (screens.isEmpty() || tap.isEmpty()) {
                    continue;
                }
                if (tap.equals("back")) {
                    screens.peek().get().onBackPressed();
                    settle();
                } else {
                    tap(tap);
                }
                show(tap);
            }
        });
        // exitStatus returns -1 when the run ends without any exit.
        if (status >= 0) {
            System.out.println("== the app ended its process with status " + status);
        } else if (screens.isEmpty()) {
            System.out.println("== the app closed its last screen");
        }
    }

    /** Runs the app's code; System.exit there ends it and gives the status, else -1. */
    static int exitStatus(Runnable app) {
        // checkPermission does nothing, so no other check fails; checkExit throws, so System.exit
        // unwinds back to the catch below instead of ending the JVM.
        SecurityManager trap = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitException(status);
            }
        };
        System.setSecurityManager(trap);
        try {
            app.run();
            return -1;
        } catch (ExitException e) {
            return e.status;
        } finally {
            // Removing the trap lets later code in the same JVM exit normally.
            System.setSecurityManager(null);
        }
    }

    /**
     * It is unchecked, so it passes out of System.exit and through the app's code without being
     * declared.
     */
    static class ExitException extends SecurityException {
        final int status;

        ExitException(int status) {
            this.status = status;
        }
    }

    private void open(Intent intent) {
        try {
            // asSubclass throws ClassCastException when the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The order follows Android's own: the screen below pauses, the new one is created and
            // resumed, and then the one below stops.
            ActivityController<? extends Activity> below = screens.peek();
            if (below != null) {
                below.pause();
            }
            screens.push(Robolectric.buildActivity(type, intent).setup());
            if (below != null) {
                below.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    private void tap(String text) {
        // Only the top screen is searched, in tree order, and the first control whose whole text
        // equals the tap gets the click; buttons count because they are TextViews.
        for (TextView view : visibleTexts(screens.peek().get().getWindow().getDecorView(), new ArrayList<>())) {
            if (view.getText().toString().equals(text)) {
                System.out.println("== tap " + text);
                view.performClick();
                settle();
                return;
            }
        }
        System.out.println("== no visible control reads " + text);
    }

    /** Runs the looper past the timers, follows a started activity and closes a finished one. */
    private void settle() {
        // Six seconds cover the title screen's 5 s wait and the 3 s exit delay seen in
        // MainActivityTest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Activity top = screens.peek().get();
        // getNextStartedActivity hands out each recorded start once, and open settles again, so a
        // chain of starts is followed to its end.
        Intent started = shadowOf(top).getNextStartedActivity();
        if (started != null) {
            open(started);
        } else if (top.isFinishing()) {
            // The finished screen runs the rest of its lifecycle; the one below restarts and
            // resumes, and settling again lets it finish in turn or start another.
            screens.pop().pause().stop().destroy();
            if (!screens.isEmpty()) {
                screens.peek().restart().resume();
                settle();
            }
        }
    }

    private void show(String tap) {
        if (screens.isEmpty()) {
            return;
        }
        Activity top = screens.peek().get();
        View decor = top.getWindow().getDecorView();
        System.out.println("== step " + step + " (" + tap + "): " + top.getClass().getSimpleName());
        for (TextView view : visibleTexts(decor, new ArrayList<>())) {
            if (view.getText().length() > 0) {
                System.out.println(view.getText());
            }
        }
        // Draws the whole window at its laid-out size; with the class's NATIVE graphics mode the
        // PNG holds real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The post-increment makes the first image step-0.png, matching the printed step 0.
        try (OutputStream out = new FileOutputStream("target/step-" + step++ + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Collects depth first; isShown needs the view and every ancestor up to the window to be
     * visible, so a hidden group adds nothing. Empty texts are kept here, and show filters them
     * out.
     */
    private static List<TextView> visibleTexts(View view, List<TextView> found) {
        if (view instanceof TextView && view.isShown()) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), found);
            }
        }
        return found;
    }
}
