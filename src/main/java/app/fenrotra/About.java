/*
 * Builds and shows a scrollable About dialog entirely in code, with no layout resource. show()
 * stacks labels, links and actions into one vertical column whose rounded background gives the
 * dialog its look. label() styles every text view, and link() and action() make it underlined and
 * tappable: the first opens a URL, the second runs a Runnable. Localized strings come from the
 * TEXT table through localText(), which picks a row from the default locale's language on each
 * call. The Swish and Vipps entries appear only when Pay reports them available, while the three
 * web payment links are always added.
 */
package app.fenrotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** The "About this program" dialog: name, version, credits and donation links. */
public final class About {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private About() {}

    // -------- links & payment details --------
    private static final String DOC_URL = "";
    /**
     * These payment pages are opened through link(), so a device without a browser gets the "no
     * app" toast rather than a crash.
     */
    private static final String REVOLUT_URL = "https://revolut.me/examplepayee";
    private static final String PAYPAL_URL = "https://paypal.me/examplepayee";
    private static final String WISE_URL = "https://wise.com/pay/me/examplepayee";

    /**
     * GIFT_EN is shared by all three TEXT rows, so the gift line is English in every locale; its
     * %s receives the program name in show().
     */
    private static final String GIFT_EN =
            "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation";
    /**
     * The terms text is used directly rather than through TEXT, so it stays English; its %s
     * receives the contact address string resource.
     */
    private static final String TERMS_EN =
            "This software is provided free of charge for personal, non-commercial use only. "
                    + "Commercial use — including use within a business, resale, or bundling with a "
                    + "paid product — requires a separate license. Contact %s to purchase a commercial license.";

    /**
     * BG fills the dialog column, FG is used for the credit and close text, DIM for the tagline,
     * gift and terms text, ACCENT for the emoji, name and links, SEP for separators and the close
     * button fill, and BOX for the payment box.
     */
    private static final int BG = Color.parseColor("");
    private static final int FG = Color.parseColor("");
    private static final int DIM = Color.parseColor("");
    private static final int ACCENT = Color.parseColor("");
    private static final int SEP = Color.parseColor("");
    private static final int BOX = Color.parseColor("");

    // Rows: 0 English, 1 Swedish, 2 Russian.
    // idx: 0 credit, 1 docs, 2 gift, 3 close, 4 noApp, 5 noSwish, 6 noVipps, 7 vippsHelp,
    // 8 terms, 9 updates, 10 openFailed
    private static final String[][] TEXT = {
            { "Created by  Robin \"Echo\" Carver", "View documentation", GIFT_EN, "Close",
                    "No app can open the link.",
                    "Swish is not installed on this phone.",
                    "Vipps is not installed on this phone.",
                    "Vipps opened. Paste the number as the recipient (long-press the number field > Paste).",
                    "Terms of use (full text)", "Check for updates", "Could not open the app." },
            { "Skapad av  Robin \"Echo\" Carver", "Visa dokumentation", GIFT_EN, "Stäng",
                    "Ingen app kan öppna länken.",
                    "Swish är inte installerat på den här telefonen.",
                    "Vipps är inte installerat på den här telefonen.",
                    "Vipps öppnades. Klistra in numret som mottagare (håll länge i nummerfältet > Klistra in).",
                    "Användarvillkor (hela texten)", "Sök efter uppdateringar", "Kunde inte öppna appen." },
            { "Автор:  Robin \"Echo\" Carver",
                    "Открыть документацию", GIFT_EN, "",
                    "Нет приложения для открытия ссылки.",
                    "Swish не установлен на этом телефоне.",
                    "Vipps не установлен на этом телефоне.",
                    "Vipps открыт. Вставьте номер как получателя (долгое нажатие в поле номера > Вставить).",
                    "Условия использования (полный текст)", "Проверить обновления", "Не удалось открыть приложение." } };

    /**
     * The language is read again on every call, so a locale change while the process runs takes
     * effect the next time the dialog is built.
     */
    private static String localText(int idx) {
        String lang = Locale.getDefault().getLanguage();
        // Row 1 is checked before row 2, and any language that matches neither comparison falls
        // back to row 0 (English).
        int row = "".equals(lang) ? 1 : ("".equals(lang) ? 2 : 0);
        return TEXT[row][idx];
    }

    /**
     * Converts density-independent pixels to device pixels with rounding. For example, at density
     * 2.75, 44 dp becomes round(121.0) = 121 px.
     */
    private static int dp(Activity a, float v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    private static TextView label(Activity a, CharSequence t, float sp, int color, boolean bold, boolean italic) {
        TextView tv = new TextView(a);
        tv.setText(t);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        // The bold and italic flags map to one of four typeface styles, and both together give
        // BOLD_ITALIC. The current typeface is passed in so that only the style changes, not the
        // font family.
        tv.setTypeface(tv.getTypeface(), bold && italic ? android.graphics.Typeface.BOLD_ITALIC
                : bold ? android.graphics.Typeface.BOLD
                : italic ? android.graphics.Typeface.ITALIC : android.graphics.Typeface.NORMAL);
        return tv;
    }

    private static TextView link(final Activity a, String text, final String url) {
        TextView tv = label(a, text, 15, ACCENT, false, false);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // A 44 dp minimum height, plus horizontal padding, keeps each link a comfortable touch
        // target even when its text is short.
        tv.setMinHeight(dp(a, 44));
        tv.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // Only ActivityNotFoundException is caught. Any other exception thrown while
                    // starting the activity propagates out of the click handler.
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(a, localText(4), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return tv;
    }

    /**
     * Has the same look as link() but runs arbitrary code instead of opening a URL. It is used for
     * the in-app payment, terms and update entries.
     */
    private static TextView action(final Activity a, String text, final Runnable what) {
        TextView tv = label(a, text, 15, ACCENT, false, false);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv.setMinHeight(dp(a, 44));
        tv.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { what.run(); }
        });
        return tv;
    }

    private static View separator(Activity a, int topMarginDp) {
        View v = new View(a);
        v.setBackgroundColor(SEP);
        // Math.max keeps the line at least one pixel tall on very low-density screens, where
        // rounding 1 dp could give 0.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(a, 1)));
        lp.setMargins(dp(a, 20), dp(a, topMarginDp), dp(a, 20), 0);
        v.setLayoutParams(lp);
        return v;
    }

    /** Shows the dialog with the given emoji, name, version and tagline. */
    public static void show(final Activity a, String emoji, String name, String version, String tagline) {
        // Children are laid out in the order they are added, so the order of the addView calls
        // below is the visual order from top to bottom.
        final LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BG);
        bg.setCornerRadius(dp(a, 16));
        col.setBackground(bg);
        col.setPadding(0, dp(a, 14), 0, dp(a, 14));

        LinearLayout.LayoutParams full = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        full.setMargins(dp(a, 16), dp(a, 4), dp(a, 16), dp(a, 0));
        col.addView(label(a, emoji, 40, ACCENT, false, false), full);

        LinearLayout.LayoutParams fullB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fullB.setMargins(dp(a, 16), 0, dp(a, 16), 0);
        col.addView(label(a, name, 24, ACCENT, true, false), fullB);

        // When the version is empty only the tagline is shown. Otherwise the version goes on a
        // second line, for example "tagline\n1.3".
        String sub = version.isEmpty() ? tagline : tagline + "\n" + version;
        LinearLayout.LayoutParams fullI = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fullI.setMargins(dp(a, 16), dp(a, 2), dp(a, 16), dp(a, 12));
        col.addView(label(a, sub, 13, DIM, false, true), fullI);

        col.addView(separator(a, 0));
        LinearLayout.LayoutParams madeP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        madeP.setMargins(dp(a, 16), dp(a, 14), dp(a, 16), dp(a, 0));
        col.addView(label(a, localText(0), 15, FG, true, false), madeP);
        LinearLayout.LayoutParams docP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        docP.setMargins(dp(a, 16), dp(a, 6), dp(a, 16), dp(a, 2));
        col.addView(link(a, localText(1), DOC_URL), docP);
        col.addView(separator(a, 10));

        LinearLayout.LayoutParams giftP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        giftP.setMargins(dp(a, 16), dp(a, 12), dp(a, 16), dp(a, 6));
        // Locale.US keeps the formatting of the name independent of the user's locale.
        col.addView(label(a, String.format(Locale.US, localText(2), name), 13, DIM, false, true), giftP);

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable boxBg = new GradientDrawable();
        boxBg.setColor(BOX);
        boxBg.setCornerRadius(dp(a, 10));
        box.setBackground(boxBg);
        box.setPadding(dp(a, 12), dp(a, 6), dp(a, 12), dp(a, 6));
        // For Swish, a result of 0 shows nothing, 1 shows the "not installed" message, and any
        // other value shows "could not open".
        if (Pay.swishAvailable()) {
            box.addView(action(a, "Swish", new Runnable() {
                @Override public void run() {
                    int r = Pay.openSwish(a, name);
                    if (r != 0) Toast.makeText(a, localText(r == 1 ? 5 : 10), Toast.LENGTH_LONG).show();
                }
            }));
        }
        // For Vipps, a toast appears for every result. A result of 0 shows the paste instructions,
        // 1 shows "not installed", and anything else shows "could not open".
        if (Pay.vippsAvailable()) {
            box.addView(action(a, "Vipps", new Runnable() {
                @Override public void run() {
                    int r = Pay.openVipps(a);
                    Toast.makeText(a, localText(r == 0 ? 7 : (r == 1 ? 6 : 10)), Toast.LENGTH_LONG).show();
                }
            }));
        }
        box.addView(link(a, "Revolut", REVOLUT_URL));
        box.addView(link(a, "", PAYPAL_URL));
        box.addView(link(a, "Wise", WISE_URL));
        LinearLayout.LayoutParams boxP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        boxP.setMargins(dp(a, 16), dp(a, 0), dp(a, 16), dp(a, 8));
        col.addView(box, boxP);

        col.addView(separator(a, 6));
        LinearLayout.LayoutParams termsP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        termsP.setMargins(dp(a, 16), dp(a, 10), dp(a, 16), dp(a, 0));
        col.addView(label(a, String.format(Locale.US, TERMS_EN, a.getString(R.string.contact_email)), 11, DIM, false, false), termsP);
        LinearLayout.LayoutParams tokenP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tokenP.setMargins(dp(a, 16), dp(a, 2), dp(a, 16), dp(a, 0));
        // Opening the full terms or the update check leaves this dialog open, since neither
        // runnable dismisses it.
        col.addView(action(a, localText(8), new Runnable() { @Override public void run() { License.show(a); } }), tokenP);
        LinearLayout.LayoutParams upP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        upP.setMargins(dp(a, 16), dp(a, 0), dp(a, 16), dp(a, 8));
        col.addView(action(a, localText(9), new Runnable() { @Override public void run() { UpdateCheck.status(a); } }), upP);

        // Wrapping the column in a ScrollView lets the whole dialog scroll on short or landscape
        // screens.
        ScrollView sv = new ScrollView(a);
        sv.addView(col);
        // The dialog is created before the close button so that the button's listener can capture
        // the final reference d. The button is then appended to the column, which is already the
        // dialog's view.
        final AlertDialog d = new AlertDialog.Builder(a).setView(sv).create();
        TextView close = label(a, localText(3), 15, FG, true, false);
        close.setMinHeight(dp(a, 44));
        close.setMinWidth(dp(a, 120));
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setColor(SEP);
        closeBg.setCornerRadius(dp(a, 10));
        close.setBackground(closeBg);
        close.setPadding(dp(a, 24), dp(a, 10), dp(a, 24), dp(a, 10));
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); }
        });
        LinearLayout.LayoutParams closeP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        closeP.gravity = Gravity.CENTER_HORIZONTAL;
        closeP.topMargin = dp(a, 4);
        // The close button is centered at its own width, unlike the full-width rows above it.
        col.addView(close, closeP);
        // A transparent window background hides the dialog's default frame, so only the column's
        // rounded BG drawable is visible.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.show();
    }
}
