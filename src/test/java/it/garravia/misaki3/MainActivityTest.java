/*
 * Robolectric tests of the title screen. It opens on the logo with its options hidden, and after a
 * 5 s wait it shows the title image and the options. Continue shows only when the database holds a
 * save point. New and Exit are tapped and checked for what they store, start and finish.
 */
package it.garravia.misaki3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import it.garravia.misaki3.persistence.DBService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a fresh instance for each test, so each test drives its own title activity.
     */
    private final ActivityController<MainActivity> title = Robolectric.buildActivity(MainActivity.class);

    /**
     * Moves the main looper's clock forward and runs every task that falls due in that time; it is
     * static so StoryActivityTest can import it.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int drawn(Activity activity, int imageViewId) {
        return shadowOf(((ImageView) activity.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void logoFadesThenOptionsShowWithContinueOnlyForAStoredSavePoint() {
        MainActivity main = title.setup().get();
        assertEquals(R.drawable.logo, drawn(main, R.id.sceneView));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.optionsLayout).getVisibility());
        idle(5000);
        assertEquals(R.drawable.misaki001, drawn(main, R.id.sceneView));
        assertEquals(View.VISIBLE, main.findViewById(R.id.optionsLayout).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.optContinue).getVisibility());

        new DBService(main).save("{\"file\":\"inizio\",\"br\":\"4\"}");
        // The save point is checked again on resume, so the stored row turns Continue on only
        // after pause and resume.
        title.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.optContinue).getVisibility());
    }

    @Test
    public void newClearsTheSavePointAndStartsTheStory() {
        MainActivity main = title.setup().get();
        new DBService(main).save("{\"file\":\"inizio\",\"br\":\"4\"}");
        idle(5000);
        main.findViewById(R.id.optNew).performClick();
        // New leaves an empty string in the row rather than removing it, so getSavePoint returns
        // "" and not null.
        assertEquals("", new DBService(main).getSavePoint());
        assertEquals(StoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitShowsTheEndImageAndClosesAfterThreeSeconds() {
        MainActivity main = title.setup().get();
        idle(5000);
        main.findViewById(R.id.optExit).performClick();
        assertEquals(R.drawable.end, drawn(main, R.id.sceneView));
        // Waiting 2900 ms and then 3100 ms in all brackets the 3 s delay before the activity
        // finishes.
        idle(2900);
        assertFalse(main.isFinishing());
        idle(200);
        assertTrue(main.isFinishing());
    }
}
