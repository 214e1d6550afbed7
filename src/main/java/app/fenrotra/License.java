/*
 * Reads the bundled LICENSE.txt asset as UTF-8, puts the contact address from resources in place
 * of every {CONTACT} placeholder, and shows the result as selectable text in a scrollable,
 * dark-themed dialog with one OK button.
 */
package app.fenrotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Shows the shipped LICENSE.txt with the contact address filled in. */
final class License {

    private License() {}

    static String text(Context c) {
        // Any failure while opening or reading returns an empty string, so the dialog opens blank
        // instead of throwing.
        try (InputStream in = c.getAssets().open("LICENSE.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{CONTACT}", c.getString(R.string.contact_email));
        } catch (Exception e) {
            return "";
        }
    }

    static void show(Activity a) {
        TextView t = new TextView(a);
        t.setText(text(a));
        t.setTextSize(15);
        t.setTextColor(Color.parseColor("#E0E0E0"));
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(true);
        // Converts 20 dp to pixels; at density 2.0 this gives 40 px at the sides and 20 px at the
        // top and bottom.
        int pad = Math.round(20 * a.getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad / 2, pad, pad / 2);
        ScrollView sv = new ScrollView(a);
        sv.addView(t);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use").setView(sv)
                .setPositiveButton(a.getString(android.R.string.ok), null).show();
    }
}
