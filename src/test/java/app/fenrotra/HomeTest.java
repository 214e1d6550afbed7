/*
 * Tests the home screen end to end through MainActivity. It checks the empty home and the help
 * screen, then adds a film folder, fills in a resume position and a recent entry, and checks the
 * cards and the Play button. It also adds a private film folder and a labelled subtitle folder
 * through the name dialog. Each test starts from a fresh Lib and its own temporary folders.
 */
package app.fenrotra;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.fenrotra.stubs.LocalDocumentsProvider;

import static app.fenrotra.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2 and 9: home empty and with a folder, its help screen; adding film and subtitle folders. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Each test gets new folders, removed after it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resets Lib before every test, so no state leaks from an earlier test.
     */
    @Before public void fresh() throws Exception { Fixture.freshProcess(); }

    @Test public void emptyHomeThenFolderWithContinueCardAndRecent() throws Exception {
        MainActivity a = Fixture.launch().get();
        // The empty home, from its top: title, Settings, the help button, the empty text, the add
        // button and Help.
        assertTrue(screen(a).startsWith("Fenrotra\nSettings\n?\n" + a.getString(R.string.home_empty)
                + "\nAdd film folder\nHelp\n"));
        Fixture.click(a, "?");                                              // job 9: help with About
        assertTrue(screen(a).contains("Help\nAbout\n" + a.getString(R.string.help_text)));
        // Back to home before adding a folder.
        a.onBackPressed();
        // notes.txt is not a film, so the count further down reads "Films (2)".
        File films = Fixture.dir(tmp.newFolder("Films"), "Drama/One.mkv", "Two.mp4", "notes.txt");
        assertEquals("Scan done", Fixture.addFolder(a, films, false));
        assertTrue(screen(a).contains("Continue watching\nNothing watched yet\nRecently watched\n"
                + "Nothing watched yet\nFilms (2)\nPlan (0)\nMarked (0)\nFolders\n"));
        Lib lib = Lib.get(a);
        FilmState.Film one = lib.state.films(lib.marker()).get(0);
        // 65_000 ms shows as 1:05 and 6_000_000 ms as 1:40:00. changed() then redraws home with
        // the new data.
        lib.state.setResume(one.id, 65_000, 6_000_000, System.currentTimeMillis());
        lib.state.addRecent(one);
        lib.changed();
        assertTrue(screen(a).contains("Continue watching\nOne\n1:05 / 1:40:00\nPlay\nRecently watched\nOne\n"));
        Fixture.click(a, "Play");
        // Play starts PlayerActivity with the film's id in the "film" extra.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(one.id, i.getStringExtra("film"));
    }

    @Test public void addPrivateFilmFolderAndLabelledSubtitleFolder() throws Exception {
        MainActivity a = Fixture.launch().get();
        pick(a, Fixture.dir(tmp.newFolder("Films"), "One.mkv"), false);
        // The name field starts with the folder's own name.
        assertEquals("Films", inDialog(EditText.class).getText().toString());
        inDialog(EditText.class).setText(" ");          // blank label: the folder's own name
        // Ticks the private box before confirming.
        inDialog(CheckBox.class).setChecked(true);
        assertEquals("Scan done", ok());
        // Confirming keeps exactly one persisted permission for the tree.
        assertEquals(1, a.getContentResolver().getPersistedUriPermissions().size());
        Fixture.click(a, "Folders");
        assertTrue(Fixture.shows(a, "\uD83D\uDD12 Films"));
        // The folder row shows its film count and that it is private.
        assertTrue(Fixture.shows(a, "1 films  \u00b7  private"));
        pick(a, Fixture.dir(tmp.newFolder("Subs"), "One.en.srt", "One.mkv"), true);
        // A subtitle folder's dialog has no private box.
        assertNull(inDialog(CheckBox.class));
        inDialog(EditText.class).setText("English");
        assertEquals("Scan done", ok());
        // Only One.en.srt counts, and the folder shows under the typed label instead of its own
        // name, "Subs".
        assertTrue(screen(a).contains("Subtitle folders\nEnglish\n1 subtitles\n"));
        assertFalse(Fixture.shows(a, "Subs"));
    }

    /** Taps the add button and answers the folder picker with dir; the name dialog opens. */
    private static void pick(Activity a, File dir, boolean sub) {
        Fixture.click(a, a.getString(sub ? R.string.add_sub_folder : R.string.add_film_folder));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The add button must open the system tree picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(LocalDocumentsProvider.treeFor(dir)));
    }

    /**
     * Confirms the name dialog and returns the scan's toast text.
     */
    private static String ok() {
        ShadowToast.reset();
        Fixture.positive();
        Fixture.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
