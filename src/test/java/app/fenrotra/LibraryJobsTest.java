/*
 * Robolectric tests that drive MainActivity through the library screens: scanning, the films list
 * with search and its long-press menu, the plan, marked files and folder settings. Each test
 * creates named files in a temporary "Films" folder, and start() launches the activity and adds
 * that folder. The test then steps through menus with the statically imported Steps helpers and
 * checks both the screen text and Lib's state. A toast is read through toast(), which clears the
 * record each time, so every call sees only the toasts raised since the last read.
 */
package app.fenrotra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static app.fenrotra.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 7: scans, the films list, the plan, marked films and folders. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    /**
     * Each test gets its own folder; dir points into it, and tests later add, delete or rename
     * files there to change what the next scan finds.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;

    @Before public void fresh() throws Exception { Fixture.freshProcess(); }

    /**
     * The folder is added with false, the flag PlayerSubtitleTest sets to true when it adds a
     * subtitle folder; the add must report "Scan done" before the test goes on.
     */
    private MainActivity start(String... files) throws Exception {
        MainActivity a = Fixture.launch().get();
        dir = Fixture.dir(tmp.newFolder("Films"), files);
        assertEquals("Scan done", Fixture.addFolder(a, dir, false));
        // Clears the toasts from launching and the first scan, so the next toast() returns a toast
        // raised by the test itself.
        ShadowToast.reset();
        return a;
    }

    /**
     * Waits for any toast, returns it and resets the record; if two toasts come between calls,
     * only the latest is returned.
     */
    private static String toast() {
        Fixture.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String t = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return t;
    }

    /**
     * One.mkv is scanned by start(); the three files added after it are found only by the scan at
     * the next launch.
     */
    @Test public void scanAtStartMenuRescanAndEmptiedFolder() throws Exception {
        start("One.mkv");
        // Three.srt is a subtitle, so only Two.mkv and Three.avi count: the launch scan reports 2
        // new films and the list shows 3.
        Fixture.dir(dir, "Two.mkv", "Three.avi", "Three.srt");
        MainActivity a = Fixture.launch().get();          // scan at start is on by default
        assertEquals("2 new films in Films", toast());
        assertTrue(Fixture.shows(a, "Films (3)"));
        Fixture.click(a, "Folders");
        folderMenu(a, "Scan again");
        assertNotNull(Fixture.find(a.getWindow().getDecorView(), "3 films  \u00b7  Scanning\u2026"));
        a.onBackPressed();
        assertNotNull(Fixture.find(a.getWindow().getDecorView(), "Scanning\u2026"));
        assertEquals("Scan done", toast());
        assertFalse(Fixture.shows(a, "Scanning"));
        // With the folder emptied, the scan fails with "empty", the folder row shows a warning and
        // all 3 films stay listed.
        for (File f : dir.listFiles()) f.delete();
        Fixture.click(a, "Folders");
        folderMenu(a, "Scan again");
        assertEquals("Scan failed: empty", toast());      // read as unmounted: the films stay
        assertTrue(Fixture.shows(a, "3 films  \u00b7  \u26a0 scan failed"));
        a.onBackPressed();
        assertTrue(Fixture.shows(a, "Films (3)"));
    }

    /**
     * Eleven films, one of them in the Drama subfolder, so the search below can match a folder
     * name rather than a file name.
     */
    @Test public void filmsListSearchPlayAndLongPressMenu() throws Exception {
        MainActivity a = start("Drama/One.mkv", "F0.mkv", "F1.mkv", "F2.mkv", "F3.mkv", "F4.mkv",
                "F5.mkv", "F6.mkv", "F7.mkv", "F8.mkv", "F9.mp4");
        Lib lib = Lib.get(a);
        // A film id is built from the folder id and the path inside the folder, here
        // "Drama/One.mkv".
        String one = FilmState.filmId(lib.state.filmDirs.get(0).id, "Drama/One.mkv");
        // 65_000 ms is 1 min 5 s, which the search result row shows as "1:05" after the folder
        // name.
        lib.state.setResume(one, 65_000, 0, System.currentTimeMillis());
        Fixture.click(a, "Films (11)");
        assertTrue(Fixture.shows(a, "11 films"));
        find(a.getWindow().getDecorView(), EditText.class).setText("drAMA");
        assertTrue(screen(a).contains("1 films\ndrAMA\nOne\nDrama  \u00b7  1:05\n"));
        films(a).performItemClick(null, 0, 0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(one, i.getStringExtra("film"));
        longPress(a, 0);
        // "Forget position" is offered only while a stored position exists; once picked, the row
        // loses its time and the menu loses the entry.
        assertEquals(Arrays.asList("Play", "Add to plan", "Forget position", "Mark for deletion"), rows());
        pick("Forget position");
        assertTrue(screen(a).contains("\nOne\nDrama\n"));
        longPress(a, 0);
        assertFalse(rows().contains("Forget position"));
        pick("Add to plan");
        assertEquals("Added to the plan", toast());
        find(a.getWindow().getDecorView(), EditText.class).setText("");
        // With the filter cleared and One already in the plan, ten more adds reach the plan's
        // limit of 10; the latest toast is the refusal.
        for (int n = 0; n < 10; n++) { longPress(a, n); pick("Add to plan"); }
        assertEquals("The plan is full", toast());
        assertEquals(10, lib.state.plan.size());
        // Row 10 is the last of the eleven, which the toast below shows is One; marking renames it
        // with the marker prefix in place, and it leaves the list.
        longPress(a, 10);
        pick("Mark for deletion");
        assertEquals("Marked: 0---DELETE-One.mkv", toast());
        assertTrue(new File(dir, "Drama/0---DELETE-One.mkv").exists());
        assertFalse(new File(dir, "Drama/One.mkv").exists());
        assertTrue(Fixture.shows(a, "10 films"));
    }

    /**
     * Plan rows show a check while the file exists and a circle once a rescan no longer finds it.
     */
    @Test public void planListOrderMenuAndMissingFilm() throws Exception {
        MainActivity a = start("A.mkv", "B.mkv", "C.mkv");
        Fixture.click(a, "Films (3)");
        for (int n = 0; n < 3; n++) { longPress(a, n); pick("Add to plan"); }
        a.onBackPressed();
        Fixture.click(a, "Plan (3)");
        assertTrue(screen(a).contains("Plan (3 of 10)\n" + a.getString(R.string.plan_hint) + "\n\u2713  A\n\u2713  B\n\u2713  C\n"));
        Fixture.click(a, "\u2713  B");
        pick("Move up");
        assertTrue(screen(a).contains("\u2713  B\n\u2713  A\n\u2713  C\n"));
        Fixture.click(a, "\u2713  B");
        pick("Move down");
        Fixture.click(a, "\u2713  A");
        pick("Remove");
        assertTrue(screen(a).contains("Plan (2 of 10)\n" + a.getString(R.string.plan_hint) + "\n\u2713  B\n\u2713  C\n"));
        new File(dir, "C.mkv").delete();
        Lib lib = Lib.get(a);
        // The rescan is waited out with anyScanning before the screen is read.
        lib.rescan(lib.state.filmDirs.get(0).id, null);
        Fixture.waitFor(() -> !lib.anyScanning());
        assertTrue(screen(a).contains("\u2713  B\n\u25cb  C\n"));
        Fixture.click(a, "\u25cb  C");
        // A missing film keeps its place in the plan but its menu offers only ordering and
        // removal.
        assertEquals(Arrays.asList("Move up", "Move down", "Remove"), rows());
    }

    /**
     * Names that begin with the marker are counted under Marked, not Films: four marked files and
     * one film.
     */
    @Test public void markedUnmarkDeleteAndDeleteAll() throws Exception {
        String m = "0---DELETE-";
        MainActivity a = start(m + "Alpha.mkv", m + "Bravo.mkv", m + "Charlie.mkv", m + "Delta.mkv", "Echo.mkv");
        assertTrue(Fixture.shows(a, "Films (1)"));
        Fixture.click(a, "Marked (4)");
        assertTrue(Fixture.shows(a, "Files whose names start with " + m));
        Fixture.click(a, "Alpha");
        pick("Unmark");
        Fixture.waitFor(() -> !Fixture.shows(a, "Alpha"));
        Fixture.click(a, "Bravo");
        pick("Delete forever");
        Fixture.waitFor(() -> !Fixture.shows(a, "Bravo"));
        // After Alpha is unmarked and Bravo deleted, two marked files remain, so the button reads
        // "Delete all (2)".
        Fixture.click(a, "Delete all (2)");
        assertEquals("Delete 2 files for good? This cannot be undone.", shadowOf(dialog()).getMessage());
        Fixture.positive();
        assertEquals("2 files deleted", toast());
        // File.list gives no order, so the names are sorted before they are compared.
        assertEquals(Arrays.asList("Alpha.mkv", "Echo.mkv"), Arrays.asList(dir.list()).stream().sorted().toList());
        assertTrue(Fixture.shows(a, "No marked films"));
        a.onBackPressed();
        assertTrue(Fixture.shows(a, "Films (2)"));
        assertTrue(Fixture.shows(a, "Marked (0)"));
    }

    /**
     * Private folders keep their positions under a hash of the film id, so their films drop out of
     * the home lists until the folder is made not private again.
     */
    @Test public void foldersRenamePrivateAndRemove() throws Exception {
        MainActivity a = start("One.mkv", "Two.mkv");
        Lib lib = Lib.get(a);
        FilmState.Film one = lib.state.films(lib.marker()).get(0);
        lib.state.setResume(one.id, 65_000, 0, System.currentTimeMillis());
        lib.state.addRecent(one);
        // The state is changed directly, and lib.changed() is called before the home screen is
        // read.
        lib.changed();
        assertTrue(screen(a).contains("Recently watched\nOne\n"));
        Fixture.click(a, "Folders");
        folderMenu(a, "Rename");
        enter("Cinema");
        assertTrue(screen(a).contains("Film folders\nCinema\n2 films\n"));
        folderMenu(a, "Make private");
        assertTrue(screen(a).contains("\uD83D\uDD12 Cinema\n2 films  \u00b7  private\n"));
        assertNull(lib.state.resume.get(one.id));
        // Making the folder private moves the stored position from resume to privateResume, keyed
        // by FilmState.sha256 of the film id.
        assertNotNull(lib.state.privateResume.get(FilmState.sha256(one.id)));
        a.onBackPressed();
        assertTrue(screen(a).contains("Continue watching\nNothing watched yet\nRecently watched\nNothing watched yet\n"));
        Fixture.click(a, "Folders");
        folderMenu(a, "Make not private");
        assertTrue(screen(a).contains("\nCinema\n2 films\n"));
        assertNotNull(lib.state.resume.get(one.id));
        folderMenu(a, "Remove folder");
        assertEquals(a.getString(R.string.confirm_remove_dir), shadowOf(dialog()).getMessage());
        Fixture.positive();
        assertFalse(Fixture.shows(a, "Cinema"));
        // Removing the folder also gives up the persisted URI permission, and home falls back to
        // its empty text.
        assertTrue(a.getContentResolver().getPersistedUriPermissions().isEmpty());
        a.onBackPressed();
        assertTrue(Fixture.shows(a, a.getString(R.string.home_empty)));
    }
}
