package app.fenrotra;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13, 18 and 19: subtitle files in the player, the sync panel and word replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.LiveSurface.class)
public class PlayerSubtitleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void fresh() throws Exception {
        Fixture.freshProcess();
        Device.decoders();
    }

    /** Films/Clip.mkv with an srt beside it; with folderName also a subtitle folder "English" added. */
    private MainActivity library(String besideSrt, String folderName, String folderText) throws Exception {
        File films = tmp.newFolder("Films");
        try (InputStream in = getClass().getResourceAsStream("/clip.mkv")) {
            Files.copy(in, new File(films, "Clip.mkv").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        write(new File(films, "Clip.srt"), besideSrt);
        MainActivity m = Fixture.launch().get();
        Fixture.addFolder(m, films, false);
        if (folderName == null) return m;
        File subs = tmp.newFolder("English");
        write(new File(subs, folderName), folderText);
        write(new File(subs, "Other.srt"), "1\n00:00:00,000 --> 00:00:09,000\nWrong film\n");
        Fixture.click(m, m.getString(R.string.folders));
        Fixture.addFolder(m, subs, true);
        m.onBackPressed();
        return m;
    }

    /** Films, tap the film, start the player from the intent the app sent; paused at atMs. */
    private PlayerActivity play(MainActivity m, long atMs) {
        Fixture.click(m, m.getString(R.string.films) + " (1)");
        ListView lv = find(m.getWindow().getDecorView(), ListView.class);
        lv.performItemClick(null, 0, 0);
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(m).getNextStartedActivity()).setup().get();
        p.engine().pause();
        p.engine().seekTo(atMs, true);
        return p;
    }

    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private static <T extends View> T find(View v, Class<T> c) {
        return c.cast(Fixture.find(v, x -> c.isInstance(x) && x.isShown()));
    }

    /** Taps the view showing exactly this text. */
    private static void tap(Activity a, String text) {
        View v = Fixture.find(a.getWindow().getDecorView(),
                x -> x instanceof TextView && x.isShown() && ((TextView) x).getText().toString().equals(text));
        assertNotNull("no view shows " + text, v);
        v.performClick();
        Fixture.idle(50);
    }

    private static TextView line(PlayerActivity p, int i) {
        return (TextView) ((ViewGroup) p.subtitleView().getChildAt(0)).getChildAt(i);
    }

    /** The line shown, or null when hidden; after a tick. */
    private static String shown(PlayerActivity p, int i) {
        p.tickNow();
        TextView t = line(p, i);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    private static void waitShown(PlayerActivity p, String l1, String l2) {
        Fixture.waitFor(() -> Objects.equals(l1, shown(p, 0)) && Objects.equals(l2, shown(p, 1)));
    }

    /** Rows of the latest Pick dialog containing text; taps the last of them. */
    private static int choose(String text) {
        ListView lv = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        int n = 0, at = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((Pick.Row) lv.getAdapter().getItem(i)).text.contains(text)) { n++; at = i; }
        if (at >= 0) lv.performItemClick(null, at, at);
        Fixture.idle(50);
        return n;
    }

    private void subMenu(PlayerActivity p, String row) {
        Fixture.click(p, p.getString(R.string.sub));
        assertEquals(row, 1, choose(row));
    }

    @Test public void subtitleFilesFoundShownAndControlled() throws Exception {
        MainActivity m = library("1\n00:00:00,500 --> 00:00:03,000\nFrom beside\n", "Clip.ass",
                "[Events]\nFormat: Layer, Start, End, Style, Text\n"
                        + "Dialogue: 0,0:00:00.50,0:00:03.00,Default,{\\i1}From the folder\n");
        Lib.get(m).settings.put("sync_step_ms", 600);
        PlayerActivity p = play(m, 1000);
        // The folder's file ranks first and is line 1; the unrelated file is not offered.
        waitShown(p, "From the folder", null);
        Fixture.click(p, p.getString(R.string.sub));
        assertEquals(0, choose("Other.srt"));
        assertEquals(2, choose("(film)  ·  Clip.srt"));
        waitShown(p, "From the folder", "From beside");

        // A positive delay shows lines later: at 1.0 s with +0.6 s the cues from 0.5 s are not due.
        tap(p, "+");
        assertTrue(Fixture.shows(p, "+0.60 s"));
        waitShown(p, null, null);
        tap(p, "−");
        waitShown(p, "From the folder", "From beside");

        float size = line(p, 0).getTextSize();
        subMenu(p, p.getString(R.string.sub_bigger));
        subMenu(p, p.getString(R.string.sub_top));
        assertTrue(line(p, 0).getTextSize() > size);
        View box = p.subtitleView().getChildAt(0);
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) box.getLayoutParams()).gravity);

        FilmState.SubPrefs pr = Lib.get(p).state.prefsOrNull(p.currentFilm().id);
        subMenu(p, p.getString(R.string.off_this_film));
        waitShown(p, null, null);
        assertTrue(pr.off);
        subMenu(p, p.getString(R.string.off_this_film));
        waitShown(p, "From the folder", "From beside");

        // auto_reload: the poll sees the new stamp of the changed file and loads it again.
        File ass = new File(tmp.getRoot(), "English/Clip.ass");
        long was = ass.lastModified();
        write(ass, "[Events]\nFormat: Layer, Start, End, Style, Text\n"
                + "Dialogue: 0,0:00:00.50,0:00:03.00,Default,Changed line\n");
        assertTrue(ass.setLastModified(was + 5000));
        waitShown(p, "Changed line", "From beside");
        // The reload takes the file's own stamp, so the polls after it load nothing again.
        int toasts = ShadowToast.shownToastCount();
        for (int i = 0; i < 60; i++) { Thread.sleep(5); Fixture.idle(100); }
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** Corrects at the highlighted cue, writes the file and, once the write is told, returns its text. */
    private String correctAndWrite(PlayerActivity p) throws Exception {
        tap(p, p.getString(R.string.sync_correct));
        tap(p, p.getString(R.string.sync_write));
        ShadowToast.reset();
        Fixture.positive();
        Fixture.waitFor(() -> ShadowToast.showedToast(p.getString(R.string.sync_written)));
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "Films/Clip.srt").toPath()),
                StandardCharsets.UTF_8);
    }

    @Test public void syncPanelCorrectsAndWritesTheFile() throws Exception {
        String srt = "1\n00:00:00,500 --> 00:00:01,500\n<i>One</i> line\n\n"
                + "2\n00:00:02,000 --> 00:00:03,000\nTwo\n";
        MainActivity m = library(srt, null, null);
        PlayerActivity p = play(m, 500);
        waitShown(p, "One line", null);
        subMenu(p, p.getString(R.string.sync_open));
        ListView cues = find(p.getWindow().getDecorView(), ListView.class);
        assertEquals(2, cues.getAdapter().getCount());
        assertTrue(Fixture.shows(p, "Line 0:00 · video 0:00 · +0.00 s"));

        tap(p, "+1 s");
        Fixture.waitFor(() -> p.engine().position() == 1500);
        tap(p, p.getString(R.string.sync_mark));
        assertTrue(Fixture.shows(p, "Line 0:02 · video 0:01 · -0.50 s"));
        cues.performItemClick(null, 0, 0);
        assertTrue(Fixture.shows(p, "Line 0:00 · video 0:01 · +1.00 s"));

        // One point shifts every line by +1 s; it is stored for this film and file.
        tap(p, p.getString(R.string.sync_correct));
        assertTrue(ShadowToast.showedToast(p.getString(R.string.sync_saved, 1)));
        assertTrue(Fixture.shows(p, "0:00 → 0:01 (+1.00 s) One line"));
        String film = p.currentFilm().id, sub = "film:" + p.currentFilm().dirId + "|Clip.srt";
        Fixture.waitFor(() -> new Store(p).load().syncFor(film, sub) != null);
        FilmState.SyncEntry saved = new Store(p).load().syncFor(film, sub);
        assertEquals(0.5, saved.points.get(0).subS, 1e-9);
        assertEquals(1.5, saved.points.get(0).videoS, 1e-9);
        waitShown(p, "One line", null);

        tap(p, p.getString(R.string.sync_reset));
        assertFalse(Fixture.shows(p, "(+1.00 s) One line"));
        assertNull(Lib.get(p).state.syncFor(film, sub));
        waitShown(p, null, null);

        assertEquals(srt.replace("00:00:00,500 --> 00:00:01,500", "00:00:01,500 --> 00:00:02,500")
                        .replace("00:00:02,000 --> 00:00:03,000", "00:00:03,000 --> 00:00:04,000"),
                correctAndWrite(p));
        // The points are spent on the file: none stored, the rewritten file shows the same timing.
        assertNull(Lib.get(p).state.syncFor(film, sub));
        waitShown(p, "One line", null);

        // A second correction against the reloaded timings is written on top of the first.
        tap(p, "+1 s");
        Fixture.waitFor(() -> p.engine().position() == 2500);
        cues.performItemClick(null, 0, 0);
        assertEquals(srt.replace("00:00:00,500 --> 00:00:01,500", "00:00:02,500 --> 00:00:03,500")
                        .replace("00:00:02,000 --> 00:00:03,000", "00:00:04,000 --> 00:00:05,000"),
                correctAndWrite(p));
    }

    @Test public void wordListFromSettingsReplacesWordsOfThatLanguage() throws Exception {
        MainActivity m = library("1\n00:00:00,500 --> 00:00:03,000\nWell damn it\n", "Clip.srt",
                "1\n00:00:00,500 --> 00:00:03,000\nDamn, the door\n");
        Fixture.click(m, m.getString(R.string.settings));
        Fixture.click(m, m.getString(R.string.edit_word_lists));
        assertEquals(1, choose("English  (" + m.getString(R.string.new_list) + ")"));
        Dialog d = ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText("# swear words\ndamn = darn\n");
        Fixture.positive();
        m.onBackPressed();

        // The folder labelled English gets the English list; the file beside the film has no
        // language (no label, too few known words) and keeps its words.
        PlayerActivity p = play(m, 1000);
        waitShown(p, "Darn, the door", null);
        Fixture.click(p, p.getString(R.string.sub));
        choose("(film)  ·  Clip.srt");
        waitShown(p, "Darn, the door", "Well damn it");
    }
}
