/*
 * Robolectric tests of PlayerActivity playing real mkv clips from the test resources, with the
 * LiveSurface shadow and the decoders set up by Device. library() copies a clip under each name
 * into a temporary folder, adds it and opens Films. open() taps a row and builds the player from
 * the intent MainActivity sent, then waits until the seek bar has a real length. Tests check the
 * engine's position and tracks, the view tree, toasts and the positions kept in FilmState. The
 * default time zone and the static engine factory are saved when each test instance is made and
 * put back after the test, since one test replaces both.
 */
package app.fenrotra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 and 14-17, 20: the player started by tapping a film, on the 40 s test clip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.LiveSurface.class)
public class PlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final TimeZone zone = TimeZone.getDefault();
    private final Engine.Factory factory = PlayerActivity.engineFactory;
    /**
     * Written by the ExoEngine subclass in clockFlashFocusDuckingAndUnplugPause, so the test can
     * read the volume the player asks for.
     */
    private float volume;
    private MainActivity main;
    private File dir;

    @Before public void fresh() throws Exception {
        Fixture.freshProcess();
        Device.decoders();
    }

    /**
     * Both values are process-wide, so without this a later test would run in the shifted zone
     * with the recording engine.
     */
    @After public void restore() {
        TimeZone.setDefault(zone);
        PlayerActivity.engineFactory = factory;
    }

    /** The clip under each name ("Broken…" gets junk, "Two…" the clip with English and Swedish audio), folder
     *  added, Films opened. */
    private void library(String... names) throws Exception {
        dir = tmp.newFolder("Films");
        for (String n : names) {
            // Names starting with "Broken" get a file from Fixture.dir instead of a copy of a
            // clip.
            if (n.startsWith("Broken")) Fixture.dir(dir, n);
            else Files.copy(PlayerTest.class.getResourceAsStream(
                    n.startsWith("Two") ? "/two-audio.mkv" : "/clip.mkv"), new File(dir, n).toPath());
        }
        main = Fixture.launch().get();
        Fixture.addFolder(main, dir, false);
        Fixture.click(main, main.getString(R.string.films) + " (");
    }

    /** Taps the film in the list and starts the player from the intent the app sent; waits for ready. */
    private ActivityController<PlayerActivity> open(String title) {
        Fixture.idle(50);
        View v = Fixture.find(main.getWindow().getDecorView(), title);
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        ListView lv = (ListView) v.getParent();
        int pos = lv.getPositionForView(v);
        lv.performItemClick(v, pos, pos);
        Intent i = shadowOf(main).getNextStartedActivity();
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        SeekBar seek = first(c.get().getWindow().getDecorView(), SeekBar.class);
        // A max above 1 means the clip's length is known; for the 40 s clip the bar counts seconds
        // and ends at 40.
        Fixture.waitFor(() -> seek.getMax() > 1);
        return c;
    }

    private static <T extends View> T first(View v, Class<T> cls) { return Steps.find(v, cls); }

    /** The button showing text, even while the bars are hidden. */
    private static View button(Activity a, String text) {
        // Unlike the tap helper of the subtitle tests, this does not require isShown, and it
        // climbs to the nearest ancestor with a click listener.
        View v = Fixture.find(a.getWindow().getDecorView(),
                x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    private static void press(Activity a, String text) {
        button(a, text).performClick();
        Fixture.idle(50);
    }

    /** The transport row: 0 previous, 1 back 10 s, 2 play, 3 forward 10 s, 4 next. */
    private static void transport(Activity a, int k) {
        View back = button(a, "10 s");
        ViewGroup row = (ViewGroup) back.getParent();
        // The row is found through the "10 s" back button: index of back minus 1 is slot 0, so for
        // k = 3 the child two past back, forward 10 s, is clicked.
        row.getChildAt(row.indexOfChild(back) - 1 + k).performClick();
        Fixture.idle(50);
    }

    private static String title(Activity a) {
        ViewGroup top = (ViewGroup) button(a, a.getString(R.string.mark)).getParent();
        // The title is the second child of the top bar that holds the Mark button.
        return ((TextView) top.getChildAt(1)).getText().toString();
    }

    private FilmState state() { return Lib.get(main).state; }

    private String id(String name) { return FilmState.filmId(state().filmDirs.get(0).id, name); }

    /**
     * Waits for the latest toast to equal the text and leaves the record as it is.
     */
    private static void toast(String text) {
        Fixture.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void playsWithEmbeddedSubtitleAudioTrackAndAspectCycle() throws Exception {
        library("Alpha.mkv");
        PlayerActivity p = open("Alpha").get();
        assertEquals(40, first(p.getWindow().getDecorView(), SeekBar.class).getMax());
        assertEquals("Alpha", title(p));
        Fixture.waitFor(() -> Fixture.find(p.subtitleView(), "Hello from the clip") != null);
        // A position past 400 ms shows playback has run on its own while the embedded subtitle
        // appeared.
        assertTrue(p.engine().position() > 400);

        press(p, p.getString(R.string.audio));
        Dialog d = ShadowDialog.getLatestDialog();
        ListView rows = first(d.getWindow().getDecorView(), ListView.class);
        Pick.Row r = (Pick.Row) rows.getAdapter().getItem(0);
        assertTrue(r.text, r.text.startsWith("English") && r.checked && r.enabled);
        d.dismiss();

        VideoFrame f = first(p.getWindow().getDecorView(), VideoFrame.class);
        SurfaceView s = f.surface;
        int w = f.getWidth(), h = f.getHeight();
        // The surface is laid out only after the video size is known; before that it fills the
        // frame.
        Fixture.waitFor(() -> s.getHeight() < h);
        assertEquals(w * 3 / 4, s.getHeight());
        // The 4:3 picture in a portrait frame: crop fills the height, stretch the frame, fit the width.
        int[][] sizes = {{Math.round(h * 4 / 3f), h}, {w, h}, {w, w * 3 / 4}};
        int[] toasts = {R.string.aspect_crop, R.string.aspect_stretch, R.string.aspect_fit};
        for (int m = 0; m < 3; m++) {
            press(p, p.getString(R.string.aspect));
            assertEquals(p.getString(toasts[m]), ShadowToast.getTextOfLatestToast());
            assertEquals(sizes[m][0], s.getWidth());
            assertEquals(sizes[m][1], s.getHeight());
        }
    }

    @Test public void audioPriorityPicksSwedishOverTheFirstTrack() throws Exception {
        library("Two.mkv");
        PlayerActivity p = open("Two").get();
        // The second audio track becomes the selected one, not track 0.
        Fixture.waitFor(() -> p.engine().audioTracks().size() == 2 && p.engine().audioTracks().get(1).selected);
        assertFalse(p.engine().audioTracks().get(0).selected);
    }

    @Test public void resumeThenAutoNextPrevNextAndErrorToast() throws Exception {
        library("Alpha.mkv", "Bravo.mkv", "Broken.mkv");
        // Auto-next starts the next film at 0 even when it has a stored position.
        state().setResume(id("Bravo.mkv"), 35000, 40128, System.currentTimeMillis());
        ActivityController<PlayerActivity> c = open("Alpha");
        PlayerActivity p = c.get();
        Fixture.waitFor(() -> p.engine().position() > 300);
        // Three forward skips from about 0.3 s move past 30 s, and tearing the activity down
        // stores that position.
        for (int k = 0; k < 3; k++) transport(p, 3);
        c.pause().stop().destroy();
        long pos = state().resumePos(id("Alpha.mkv"));
        assertTrue(String.valueOf(pos), pos >= 30000);

        PlayerActivity q = open("Alpha").get();
        toast(q.getString(R.string.toast_resumed, Names.clock(pos)));
        assertTrue(q.engine().position() >= pos);
        transport(q, 1);
        // The check is pos - 9000 rather than a full 10 s, because playback keeps moving between
        // the seek and the read.
        assertTrue(q.engine().position() < pos - 9000);
        transport(q, 3);
        // Two more skips run past the end of the 40 s clip, so auto-next opens Bravo and Alpha's
        // stored position is cleared.
        transport(q, 3);
        Fixture.waitFor(() -> "Bravo".equals(title(q)));
        assertNull(state().getResume(id("Alpha.mkv")));
        Fixture.waitFor(() -> q.engine().position() > 200);
        assertTrue(q.engine().position() < 5000);

        // Broken cannot be played and raises the play-error toast; another next has nowhere to go,
        // and previous returns to Bravo.
        transport(q, 4);
        assertEquals("Broken", title(q));
        Fixture.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(q.getString(R.string.toast_play_error, "")));
        transport(q, 4);
        assertEquals(q.getString(R.string.toast_no_more), ShadowToast.getTextOfLatestToast());
        transport(q, 0);
        assertEquals("Bravo", title(q));
        Fixture.waitFor(() -> q.engine().isPlaying());
    }

    @Test public void markRenamesFileAndPlayerFollowsNewId() throws Exception {
        library("Alpha.mkv");
        ActivityController<PlayerActivity> c = open("Alpha");
        PlayerActivity p = c.get();
        String marked = Names.markedName("Alpha.mkv", Names.DEFAULT_MARKER);
        // Mark renames the playing file with the default marker, so the resume below is stored
        // under the new id, and the old id has none.
        press(p, p.getString(R.string.mark));
        toast(p.getString(R.string.toast_marked, marked));
        assertTrue(new File(dir, marked).exists());
        assertFalse(new File(dir, "Alpha.mkv").exists());
        for (int k = 0; k < 3; k++) transport(p, 3);
        // Back 10 s reads the renamed file again: playback goes on from there.
        transport(p, 1);
        long back = p.engine().position();
        Fixture.waitFor(() -> p.engine().position() > back + 1000);
        assertEquals(p.getString(R.string.toast_marked, marked), ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();
        // Three skips past 30 s, back 10 s and the 1 s waited for leave more than 21 s.
        assertTrue(state().getResume(id(marked)).pos > 21000);
        assertNull(state().getResume(id("Alpha.mkv")));
    }

    @Test public void clockFlashFocusDuckingAndUnplugPause() throws Exception {
        // The factory is swapped before the player is built, so every setVolume call the player
        // makes is recorded in volume.
        PlayerActivity.engineFactory = c -> new ExoEngine(c) {
            @Override public void setVolume(float v) { volume = v; super.setVolume(v); }
        };
        library("Alpha.mkv");
        PlayerActivity p = open("Alpha").get();
        Settings st = Lib.get(p).settings;
        st.put("clock_int", 1);
        st.put("clock_left", 1);
        // A zone whose local time is a whole minute now: every minute is on a 1-minute grid.
        TimeZone.setDefault(new SimpleTimeZone((int) -(Calendar.getInstance().getTimeInMillis() % 60000), "T"));
        // Read after the zone change, so the hour and minute are in the new zone.
        Calendar now = Calendar.getInstance();
        st.put("clock_on", 1);
        String clock = String.format(Locale.ROOT, "%02d:%02d   -0 min",
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        Fixture.waitFor(() -> Fixture.shows(p, clock));

        // The listener from the last focus request is called directly to play out focus changes.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) p.getSystemService(Activity.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A duckable loss lowers the volume to 0.8 and keeps playing; a transient loss pauses, and
        // a gain restores 1.0 and resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.8f, volume, 1e-6);
        assertTrue(p.engine().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(p.engine().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, volume, 1e-6);
        assertTrue(p.engine().isPlaying());

        // Unplugging headphones pauses playback, and unlike a pause from a focus loss, a later
        // focus gain does not resume it.
        p.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Fixture.idle(50);
        assertFalse(p.engine().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(p.engine().isPlaying());
    }
}
