package app.fenrotra.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.fenrotra.MainActivity;
import app.fenrotra.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, a stand-in for a device's launcher and system folder picker: runs the app under
 * Robolectric, its host. It launches MainActivity from the launcher intent, adds each folder of
 * -Dfilms and -Dsubs (comma-separated) through the app's own add-folder button, answering the
 * picker with the LocalDocumentsProvider tree of that folder, waits for each scan, then writes a
 * PNG of the screen to -Dshot and prints the screen's visible texts.
 */
public final class Start {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Run.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w400dp-h800dp-hdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test public void start() throws Exception {
            LocalDocumentsProvider.register();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            add(a, System.getProperty("films", ""), R.string.add_film_folder);
            add(a, System.getProperty("subs", ""), R.string.add_sub_folder);
            while (find(a.getWindow().getDecorView(), a.getString(R.string.app_name)) == null) a.onBackPressed();
            idle(200);
            View root = a.getWindow().getDecorView();
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File shot = new File(System.getProperty("shot", "screen.png"));
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + shot.getAbsolutePath());
            print(root);
        }

        private static void add(Activity a, String dirs, int button) throws InterruptedException {
            for (String d : dirs.split(",")) {
                if (d.trim().isEmpty()) continue;
                View b = find(a.getWindow().getDecorView(), a.getString(button));
                if (b == null) {
                    // the subtitle folder button is on the Folders screen
                    View folders = find(a.getWindow().getDecorView(), a.getString(R.string.folders));
                    if (folders == null) throw new IllegalStateException("no button " + a.getString(button));
                    folders.performClick();
                    idle(50);
                    b = find(a.getWindow().getDecorView(), a.getString(button));
                }
                b.performClick();
                // The started pick intent is used only to address the result: its action and
                // extras are never read, and no picking screen is shown, so every request gets
                // back the tree of the folder named in the property, with read, write and
                // persistable grant flags. The system folder picker, unlike this, shows its own
                // screen and returns whatever folder the user chooses there.
                Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
                Intent answer = new Intent().setData(LocalDocumentsProvider.treeFor(new File(d.trim())))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                shadowOf(a).receiveResult(pick, Activity.RESULT_OK, answer);
                ShadowToast.reset();
                ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // the scan runs on the app's worker thread; its result toast ends the wait
                for (int i = 0; i < 2000 && ShadowToast.getTextOfLatestToast() == null; i++) {
                    Thread.sleep(10);
                    idle(10);
                }
                System.out.println(d.trim() + ": " + ShadowToast.getTextOfLatestToast());
            }
        }

        private static View find(View v, String text) {
            if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View f = find(g.getChildAt(i), text);
                    if (f != null) return f;
                }
            }
            return null;
        }

        private static void print(View v) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
                System.out.println("| " + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
            }
        }

        private static void idle(long ms) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }
    }
}
