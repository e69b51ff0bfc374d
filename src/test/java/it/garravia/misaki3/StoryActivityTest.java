/*
 * Robolectric tests of the story screen, reached from the title screen. Each test first waits out
 * the title's 5 s, and tap turns an option click into a StoryActivity built from the very intent
 * the title started, so any extras it carries reach the story. The checks cover dialog and Next,
 * looping music, the scene and actor images with the name's colour, the three choices, goto and
 * end, and the save point written on leaving and read back by Continue.
 */
package it.garravia.misaki3;

import static it.garravia.misaki3.MainActivityTest.drawn;
import static it.garravia.misaki3.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import it.garravia.misaki3.persistence.DBService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoryActivityTest {

    private static final String FIRST = "Buongiorno! Oggi è il primo giorno di scuola.";
    private static final String SECOND = "Devo sbrigarmi, o farò tardi.";
    private static final String KAITO = "Ciao Misaki! Andiamo insieme?";
    private static final String SCHOOL = "Eccoci arrivati a scuola.";

    private final ActivityController<MainActivity> title = Robolectric.buildActivity(MainActivity.class);

    @Before
    public void showTitle() {
        title.setup();
        // After 5 s the title screen's options are showing, which tap needs.
        idle(5000);
    }

    /** Taps an option of the title screen and opens the story with the intent that the tap starts. */
    private ActivityController<StoryActivity> tap(int optionId) {
        title.get().findViewById(optionId).performClick();
        // The click only records the start; building the story by hand from that intent is what
        // opens it.
        Intent intent = shadowOf(title.get()).getNextStartedActivity();
        return Robolectric.buildActivity(StoryActivity.class, intent).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void next(Activity story) {
        story.findViewById(R.id.nextTextView).performClick();
        // idle(0) runs the tasks already due without moving the clock; the tests expect the new
        // line to be complete by then.
        idle(0);
    }

    /** Completes the loading of the story's music, before which nothing plays, and returns how it plays. */
    private static ShadowSoundPool.Playback music(StoryActivity story) {
        // Reads the private field named soundPool by reflection, so renaming that field breaks
        // this helper. Marking the resource loaded fires the pool's load listener, and the test
        // expects the first playback only after that.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(story, "soundPool"));
        assertFalse(pool.wasResourcePlayed(R.raw.naoko));
        pool.notifyResourceLoaded(R.raw.naoko, true);
        return pool.getResourcePlaybacks(R.raw.naoko).get(0);
    }

    /** New, then Next up to the choice. */
    private StoryActivity choice() {
        StoryActivity story = tap(R.id.optNew).get();
        next(story);
        next(story);
        next(story);
        return story;
    }

    @Test
    public void dialogIsTypedOutThenNextShowsAndAdvancesOverTheLoopingMusic() {
        ActivityController<StoryActivity> controller = tap(R.id.optNew);
        StoryActivity story = controller.get();
        idle(0);
        assertEquals(FIRST, text(story, R.id.textView1));
        assertEquals(View.VISIBLE, story.findViewById(R.id.nextTextView).getVisibility());
        // A loop value of -1 is SoundPool's code for repeating forever.
        assertEquals(-1, music(story).loop);
        next(story);
        assertEquals(SECOND, text(story, R.id.textView1));

        // After pause and resume the line stays SECOND, and music() again expects a pool with
        // nothing played yet, so the music is expected to load anew on resume.
        controller.pause().resume();
        idle(0);
        assertEquals(SECOND, text(story, R.id.textView1));
        assertEquals(-1, music(story).loop);
    }

    @Test
    public void sceneAndActorLinesSetTheImagesTheNameAndItsColourAndCommentsAreSkipped() {
        StoryActivity story = tap(R.id.optNew).get();
        assertEquals(R.drawable.casa, drawn(story, R.id.sceneView));
        assertEquals(R.drawable.misaki_felice, drawn(story, R.id.actorImage));
        assertEquals("Misaki", text(story, R.id.actorName));
        // The name's background is expected to be a plain ColorDrawable in the actor's colour,
        // compared as the ARGB int that parseColor gives.
        assertEquals(Color.parseColor("#B03060"), ((ColorDrawable) story.findViewById(R.id.actorName).getBackground()).getColor());
        next(story);
        next(story);
        assertEquals(KAITO, text(story, R.id.textView1));
        assertEquals(R.drawable.kaito_felice, drawn(story, R.id.actorImage));
        assertEquals("Kaito", text(story, R.id.actorName));
        assertEquals(Color.parseColor("#2050A0"), ((ColorDrawable) story.findViewById(R.id.actorName).getBackground()).getColor());
    }

    @Test
    public void eachOptionLeadsWhereItSays() {
        StoryActivity story = choice();
        LinearLayout options = story.findViewById(R.id.optionsLayout);
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals(3, options.getChildCount());
        // Option 0 goes on with Kaito to a new scene, and choosing it hides the options again.
        options.getChildAt(0).performClick();
        idle(0);
        assertEquals("Misaki e Kaito camminano verso la scuola.", text(story, R.id.textView1));
        assertEquals(R.drawable.strada, drawn(story, R.id.sceneView));
        assertEquals(View.INVISIBLE, options.getVisibility());

        // choice taps New on the same title again and builds a fresh story; the earlier story is
        // left where it is.
        story = choice();
        ((LinearLayout) story.findViewById(R.id.optionsLayout)).getChildAt(1).performClick();
        idle(0);
        assertEquals("Misaki cammina da sola verso la scuola.", text(story, R.id.textView1));
        next(story);
        assertEquals(SCHOOL, text(story, R.id.textView1));

        // The third option leads back to the opening line.
        story = choice();
        ((LinearLayout) story.findViewById(R.id.optionsLayout)).getChildAt(2).performClick();
        idle(0);
        assertEquals(FIRST, text(story, R.id.textView1));
    }

    @Test
    public void gotoJumpsToItsLabelAndEndEndsTheProcess() {
        StoryActivity story = choice();
        ((LinearLayout) story.findViewById(R.id.optionsLayout)).getChildAt(0).performClick();
        // One Next after option 0 lands on SCHOOL, the same line the second branch reaches.
        next(story);
        assertEquals(SCHOOL, text(story, R.id.textView1));
        // exitStatus catches the System.exit from the end line, and the test expects status 0.
        assertEquals(0, Start.exitStatus(() -> next(story)));
    }

    @Test
    public void leavingStoresTheSavePointThatContinueRestores() {
        ActivityController<StoryActivity> left = tap(R.id.optNew);
        // As on a device, the title pauses and stops behind the story.
        title.pause().stop();
        next(left.get());
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // After one Next, the stored state points at file inizio and br 4, and Continue below
        // shows SECOND from there with the scene, actor image and name restored.
        Current saved = new Gson().fromJson(new DBService(title.get()).getSavePoint(), Current.class);
        assertEquals("inizio", saved.getFile());
        assertEquals("4", saved.getBr());

        title.restart().resume();
        assertEquals(View.VISIBLE, title.get().findViewById(R.id.optContinue).getVisibility());
        StoryActivity story = tap(R.id.optContinue).get();
        assertEquals(SECOND, text(story, R.id.textView1));
        assertEquals(R.drawable.casa, drawn(story, R.id.sceneView));
        assertEquals(R.drawable.misaki_felice, drawn(story, R.id.actorImage));
        assertEquals("Misaki", text(story, R.id.actorName));
        next(story);
        assertEquals(KAITO, text(story, R.id.textView1));

        // New clears the save point, so resume hides Continue; the story this click starts is
        // never built.
        title.get().findViewById(R.id.optNew).performClick();
        title.pause().resume();
        assertEquals(View.INVISIBLE, title.get().findViewById(R.id.optContinue).getVisibility());

        // A save point of {} names no script, and the test expects the message on the first text
        // line instead of a crash.
        Intent noScript = new Intent(title.get(), StoryActivity.class).putExtra("savePoint", "{}");
        ActivityController<StoryActivity> missing = Robolectric.buildActivity(StoryActivity.class, noScript).setup();
        assertEquals("OOOPS SEMBRA CHE MANCHI IL FILE DEL SALVATAGGIO!", text(missing.get(), R.id.textView1));
        missing.pause();
    }
}
