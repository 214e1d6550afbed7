package app.fenrotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Update check against the feed from Cfg: a plain text of three lines, version code, version
 * name and link. The last result is kept with the settings.
 */
final class UpdateCheck {

    private UpdateCheck() {}

    private static final String CODE = "upd_code", NAME = "upd_name", LINK = "upd_link";

    /** The feed address auto last checked; auto runs once per run and address. */
    private static String autoFeed;

    static String versionLine(Context c) {
        return "Version " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
    }

    /** The last result in a few words. */
    static String label(Context c) {
        if (Cfg.feed().isEmpty()) return "No update source is set";
        SharedPreferences sp = prefs(c);
        if (!sp.contains(CODE)) return "Not checked yet";
        int code = sp.getInt(CODE, -1);
        if (code < 0) return "Update check failed";
        return code > BuildConfig.VERSION_CODE
                ? "New version " + sp.getString(NAME, "") + " available" : "Up to date";
    }

    /** Checks in the background at start; speaks only when a newer version exists. */
    static void auto(Activity a) {
        String feed = Cfg.feed();
        if (feed.isEmpty() || feed.equals(autoFeed)) return;
        autoFeed = feed;
        check(a, () -> {
            if (newer(a) && !a.isFinishing()) Toast.makeText(a, label(a), Toast.LENGTH_LONG).show();
        });
    }

    /** Checks now (when a feed is set) and shows the result, with the link when newer. */
    static void status(Activity a) {
        if (Cfg.feed().isEmpty()) show(a);
        else check(a, () -> { if (!a.isFinishing()) show(a); });
    }

    private static void show(Activity a) {
        AlertDialog.Builder b = new AlertDialog.Builder(a, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.set_update_title)
                .setMessage(label(a) + "\n" + versionLine(a))
                .setNegativeButton(R.string.close, null);
        if (newer(a)) {
            String link = prefs(a).getString(LINK, "");
            b.setPositiveButton("Open", (d, w) -> {
                try {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(a, "No app can open the link.", Toast.LENGTH_SHORT).show();
                }
            });
        }
        b.show();
    }

    private static boolean newer(Context c) {
        return !Cfg.feed().isEmpty() && prefs(c).getInt(CODE, -1) > BuildConfig.VERSION_CODE;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("fenrotra", Context.MODE_PRIVATE);
    }

    /** Reads the feed on its own thread, stores the result (code -1: failed), then runs done on the main thread. */
    private static void check(Activity a, Runnable done) {
        String feed = Cfg.feed();
        SharedPreferences sp = prefs(a);
        new Thread(() -> {
            int code = -1;
            String name = "", link = "";
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(feed).openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                String body;
                try (InputStream in = con.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } finally {
                    con.disconnect();
                }
                String[] l = body.trim().split("\\s*\\n\\s*");
                if (l.length >= 3) {
                    code = Integer.parseInt(l[0]);
                    name = l[1];
                    link = l[2];
                }
            } catch (Exception ignored) {
            }
            sp.edit().putInt(CODE, code).putString(NAME, name).putString(LINK, link).apply();
            a.runOnUiThread(done);
        }).start();
    }
}
