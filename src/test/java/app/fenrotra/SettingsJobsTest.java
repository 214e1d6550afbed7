/*
 * Robolectric tests that drive MainActivity through the settings screen, the two-pane layout and
 * the update check, asserting on Settings, Lib state, dialogs, toasts and screen texts. Controls
 * are found and tapped by their visible text. The update test serves its feed from a local
 * HttpServer, swaps the response body between checks and clears Cfg in finally.
 */
package app.fenrotra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static app.fenrotra.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 10 and 11: settings with terms and help, the wide layout, the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void fresh() throws Exception { Fixture.freshProcess(); }

    /** Taps a button of the stepper row that shows label; returns the value the row shows. */
    private static String step(MainActivity a, String label, String button) {
        // The label's parent is taken as the stepper row, so the button is searched for only
        // within that row, and child 2 of the same row is read as the shown value.
        ViewGroup row = (ViewGroup) Fixture.find(a.getWindow().getDecorView(), label).getParent();
        Fixture.find(row, button).performClick();
        return ((TextView) row.getChildAt(2)).getText().toString();
    }

    @Test public void settingsStoreValuesAndOpenTermsAndHelp() throws Exception {
        MainActivity a = Fixture.launch().get();
        // DEL_A.mkv carries the marker set further down, so once it is set this file counts as
        // marked and B.mkv as the only film.
        File dir = Fixture.dir(tmp.newFolder("Films"), "DEL_A.mkv", "B.mkv");
        Fixture.addFolder(a, dir, false);
        Settings st = Lib.get(a).settings;
        Fixture.click(a, "Settings");
        // From the default of 10 s, one tap of + gives 15 s, so a step is 5 s.
        assertEquals("15 s", step(a, "Skip buttons", "+"));
        // Two taps of − go 15 → 10 → 5 s.
        for (int n = 0; n < 2; n++) step(a, "Skip buttons", "\u2212");
        assertEquals("5 s", step(a, "Skip buttons", "\u2212"));      // held at the minimum
        assertEquals(5, st.get("skip_sec"));
        // Turns scan at start off; the relaunch at the end of this test relies on it.
        Fixture.find(a.getWindow().getDecorView(), "Scan folders at start").performClick();
        assertFalse(st.on("scan_start"));
        Fixture.click(a, "Crop");
        assertEquals(1, st.get("fill_mode"));
        Fixture.click(a, "Marker for deletion");
        enter("DEL_");
        assertEquals("DEL_", st.marker());
        Fixture.click(a, "Name prefixes and suffixes");
        // Keys match without regard to case; the empty suffix and the line with no key are
        // dropped, leaving en. and .sv in input order.
        enter("prefix:en.\nSuffix:.sv\nsuffix:\nnoise");
        assertEquals(2, Lib.get(a).state.affixes.size());
        assertEquals(".sv", Lib.get(a).state.affixes.get(1).text);
        Fixture.click(a, "Terms of use");
        assertEquals("Terms of use", shadowOf(dialog()).getTitle());
        // The terms text is found by its opening phrase, then its contact lines and its final
        // newline are checked.
        String text = ((TextView) Fixture.find(dialog().getWindow().getDecorView(), "Fenrotra is a film player")).getText().toString();
        assertTrue(text.contains("Contact contact@example.invalid to ask"));
        assertTrue(text.endsWith("Questions: contact@example.invalid\n"));
        dialog().dismiss();
        Fixture.click(a, "Help");
        assertTrue(Fixture.shows(a, a.getString(R.string.help_text)));
        // The first back closes help, the second closes settings.
        a.onBackPressed();
        a.onBackPressed();
        // With marker DEL_, DEL_A.mkv counts under Marked and B.mkv under Films, one each.
        assertTrue(Fixture.shows(a, "Films (1)"));
        assertTrue(Fixture.shows(a, "Marked (1)"));
        // A file added after the first scan gives a scan at start something new to report.
        Fixture.dir(dir, "C.mkv");
        ShadowToast.reset();
        Lib lib = Lib.get(Fixture.launch().get());                  // scan at start is off
        boolean[] done = {false};
        lib.rescan(lib.state.filmDirs.get(0).id, (sum, e) -> done[0] = true);
        Fixture.waitFor(() -> done[0]);
        assertEquals(0, ShadowToast.shownToastCount());              // so no new-films toast came first
    }

    @Test @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletLandscapeShowsFilmsInRightPane() throws Exception {
        ActivityController<MainActivity> c = Fixture.launch();
        MainActivity a = c.get();
        Fixture.addFolder(a, Fixture.dir(tmp.newFolder("Films"), "One.mkv", "Two.mkv"), false);
        // The left column followed by the films pane's title and count, one visible text per line
        // as screen joins them.
        String wide = "Plan (0)\nMarked (0)\nFolders\nFilms\n2 films\n";
        assertTrue(screen(a).contains(wide));
        assertFalse(Fixture.shows(a, "Films (2)"));
        // Position 1 is Two.mkv; the film extra ends with a bar and the file's path.
        films(a).performItemClick(null, 1, 1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertTrue(i.getStringExtra("film").endsWith("|Two.mkv"));
        // In portrait the films sit behind the Films (2) row on a screen of their own.
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();                                     // portrait: one pane
        Fixture.click(a, "Films (2)");
        assertTrue(screen(a).startsWith("\u2190\nFilms\n2 films\n"));
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();                                     // the pane replaces the films screen
        assertTrue(screen(a).contains(wide));
        // Settings keeps the films pane beside it while the wide layout is on.
        Fixture.click(a, "Settings");
        assertTrue(Fixture.shows(a, "2 films"));
        Fixture.click(a, "Phone");                                   // screen setting: one pane
        assertFalse(Fixture.shows(a, "2 films"));
        // Back from settings in the one-pane layout returns to the main list.
        a.onBackPressed();
        assertTrue(Fixture.shows(a, "Films (2)"));
    }

    @Test public void updateStatusWithoutFeedThenFromFeed() throws Exception {
        MainActivity a = Fixture.launch().get();
        Fixture.click(a, "Settings");
        Fixture.click(a, "No update source is set \u00b7 Version 1.3 (4)");
        assertEquals("No update source is set\nVersion 1.3 (4)", shadowOf(dialog()).getMessage());
        // Port 0 takes a free loopback port, which is read back below to build the feed address.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One array element holds the body, so the handler serves whatever the test puts there
        // later. Against the installed code 4, code 5 reports 1.4 as new, code 4 is up to date,
        // and unreadable text makes the check fail.
        String[] feed = {"5\n1.4\nhttps://example.invalid/app"};
        srv.createContext("/feed", x -> {
            byte[] b = feed[0].getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        srv.start();
        try {
            // Points the update source at the local server; the other four values stay null.
            Cfg.setForTest("http://127.0.0.1:" + srv.getAddress().getPort() + "/feed", null, null, null, null);
            ShadowToast.reset();
            MainActivity b = Fixture.launch().get();                 // checked at start
            Fixture.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("New version 1.4 available", ShadowToast.getTextOfLatestToast());
            Fixture.click(b, "Settings");
            assertTrue(Fixture.shows(b, "New version 1.4 available \u00b7 Version 1.3 (4)"));
            assertEquals("Open", status(b).getButton(DialogInterface.BUTTON_POSITIVE).getText());
            feed[0] = "4\n1.3\nhttps://example.invalid/app";
            // Each tap runs a new check, so this dialog reflects the changed feed body.
            assertEquals("Up to date\nVersion 1.3 (4)", shadowOf(status(b)).getMessage());
            feed[0] = "garbage";
            assertEquals("Update check failed\nVersion 1.3 (4)", shadowOf(status(b)).getMessage());
        } finally {
            // Runs even when an assertion fails, so later tests start with no server and no feed.
            srv.stop(0);
            Cfg.setForTest(null, null, null, null, null);
        }
    }

    /** Taps the update button and waits for the dialog the check opens. */
    private static AlertDialog status(MainActivity a) {
        // The check ends in a new dialog, so the dialog shown before the tap is kept to spot when
        // a different one appears.
        Dialog before = dialog();
        Fixture.click(a, "Version 1.3 (4)");
        Fixture.waitFor(() -> dialog() != before);
        return dialog();
    }
}
