/*
 * Test steps that drive the app through Robolectric as a user would. They reset the Lib singleton,
 * build real folders of files, launch the launcher activity, and tap views found by their text. A
 * folder is added by answering the picker and confirming the name dialog. waitFor alternates short
 * sleeps with main-looper time, so work posted from worker threads gets run.
 */
package app.fenrotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.fenrotra.stubs.LocalDocumentsProvider;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the job tests: the app started as a user starts it, on folders the test makes. */
final class Fixture {
    private Fixture() {}

    /** A fresh process: the Lib singleton is dropped, the stand-in provider registered. */
    static void freshProcess() throws Exception {
        // Nulls the static "inst" field by reflection, so the next Lib.get builds a new one and no
        // state is carried over from earlier tests.
        Field f = Lib.class.getDeclaredField("inst");
        f.setAccessible(true);
        f.set(null, null);
        LocalDocumentsProvider.register();
    }

    /**
     * Names may hold '/', so parent folders are created. Each file holds "data of " plus its name.
     */
    static File dir(File parent, String... files) throws IOException {
        parent.mkdirs();
        for (String n : files) {
            File f = new File(parent, n);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), ("data of " + n).getBytes());
        }
        return parent;
    }

    static ActivityController<MainActivity> launch() {
        // The launcher intent, and setup() takes the activity through create, start and resume.
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    /** Adds a folder through the app's button, picker answer and name dialog; waits for its scan toast. */
    static String addFolder(Activity a, File dir, boolean sub) {
        click(a, a.getString(sub ? R.string.add_sub_folder : R.string.add_film_folder));
        // Takes the picker request the tap started and answers it with the folder's tree Uri and
        // read and write grants.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().setData(LocalDocumentsProvider.treeFor(dir))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, answer);
        // Clears old toasts, so the one waited for below comes from this scan.
        ShadowToast.reset();
        positive();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Presses OK on the most recently shown dialog, then runs 50 ms of main-looper time.
     */
    static void positive() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    static View find(View v, String text) {
        // Only TextViews that are shown and whose text contains the given text match.
        return find(v, x -> x instanceof TextView && x.isShown() && ((TextView) x).getText().toString().contains(text));
    }

    /** The first view, depth first, that p accepts. */
    static View find(View v, Predicate<View> p) {
        // Pre-order: a parent is tested before its children, and children in index order.
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    static boolean shows(Activity a, String text) {
        // Runs pending main-thread work first, so the view tree is current.
        idle(10);
        return find(a.getWindow().getDecorView(), text) != null;
    }

    static void click(Activity a, String text) {
        idle(10);
        // When the matching view has no click listener, it climbs to the nearest ancestor that has
        // one, so tapping a label reaches whatever handles it.
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle(50);
    }

    /** Pumps the main looper and lets the app's worker threads run, until cond holds. */
    static void waitFor(BooleanSupplier cond) {
        // At most 2000 rounds of a 5 ms sleep plus 10 ms of looper time, about 10 s of real time,
        // before the assertion fails.
        for (int i = 0; i < 2000 && !cond.getAsBoolean(); i++) {
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
            idle(10);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
