package app.fenrotra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/** Swish and Vipps. The numbers come from Cfg. */
final class Pay {

    private Pay() {}

    static final String SWISH_PKG = "se.bankgirot.swish";
    /** Tried in order; the first installed one is opened. */
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    // ---------- pure ----------

    /** Cfg line in, digits with a leading 46 out; "" when it is not 46
     *  followed by 8 to 10 digits. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Every non-digit, including '+', spaces and dashes, is dropped first, so "+46 70-123
            // 45 67" reads the same as "46701234567".
            if (Character.isDigit(c)) sb.append(c);
        }
        String n = sb.toString();
        // "0046..." loses the "00". A single leading 0 becomes 46: "0701234567" gives
        // "46701234567".
        if (n.startsWith("0046")) n = n.substring(2);
        else if (n.startsWith("0")) n = "46" + n.substring(1);
        return n.matches("46\\d{8,10}") ? n : "";
    }

    /** The same number with a leading '+'; "" when none could be read. */
    static String vippsNumber(String raw) {
        String n = swishNumber(raw);
        return n.isEmpty() ? "" : "+" + n;
    }

    /** Letters, digits, spaces and basic punctuation, 50 max, trimmed. */
    static String cleanMessage(String msg) {
        if (msg == null) return "";
        StringBuilder sb = new StringBuilder();
        // Stops at 50 kept characters before trimming, so the result can be shorter than 50.
        for (int i = 0; i < msg.length() && sb.length() < 50; i++) {
            char c = msg.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) sb.append(c);
        }
        return sb.toString().trim();
    }

    /** HTTPS payment link with payee and optional message. */
    static String swishUrl(String rawNumber, String rawMessage) {
        String n = swishNumber(rawNumber);
        if (n.isEmpty()) return "";
        String m = cleanMessage(rawMessage);
        return "https://app.swish.nu/1/p/sw/?sw=" + n
                + (m.isEmpty() ? "" : "&msg=" + Uri.encode(m));
    }

    static String swishDataUrl(String rawNumber, String rawMessage) {
        String n = swishNumber(rawNumber);
        if (n.isEmpty()) return "";
        String m = cleanMessage(rawMessage);
        StringBuilder json = new StringBuilder()
                .append("{\"version\":1,\"payee\":{\"value\":\"").append(n)
                .append("\",\"editable\":false}");
        if (!m.isEmpty()) {
            json.append(",\"message\":{\"value\":\"")
                    .append(m.replace("\\", "").replace("\"", ""))
                    .append("\",\"editable\":false}");
        }
        json.append("}");
        // The whole JSON is percent-encoded as a single query value.
        return "swish://payment?data=" + Uri.encode(json.toString());
    }

    // ---------- side effects ----------

    static boolean installed(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }
    static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

    /** 0 opened, 1 app not installed, 2 nothing set or nothing opened. */
    static int openSwish(Activity a, String message) {
        String url = swishUrl(Cfg.swishRaw(), message);
        // A missing number is checked before installation, so 2 wins over 1.
        if (url.isEmpty()) return 2;
        if (!installed(a, SWISH_PKG)) return 1;
        // Pinned to the Swish package; the data link is tried when the first one fails.
        for (String u : new String[]{url, swishDataUrl(Cfg.swishRaw(), message)}) {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))
                        .setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException ignored) {}
        }
        return 2;
    }

    /** 0 opened (number placed on the clipboard), 1 app not installed,
     *  2 nothing set or nothing opened. */
    static int openVipps(Activity a) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        for (String p : VIPPS_PKGS) {
            if (installed(a, p)) { pkg = p; break; }
        }
        if (pkg == null) return 1;
        // An installed package can still lack a launch intent; that case returns 2 without
        // touching the clipboard.
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return 2;
        // The number is copied before launching, so it stays on the clipboard even if the launch
        // then fails.
        copySensitive(a, number);
        try {
            a.startActivity(launch);
            return 0;
        } catch (ActivityNotFoundException | SecurityException e) {
            return 2;
        }
    }

    /** Copies the text to the clipboard, flagged as sensitive from API 33. */
    private static void copySensitive(Context c, String text) {
        ClipboardManager cm = (ClipboardManager)
                c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // EXTRA_IS_SENSITIVE exists from API 33; earlier the clip is copied without the flag.
        if (Build.VERSION.SDK_INT >= 33) {
            PersistableBundle pb = new PersistableBundle();
            pb.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(clip);
    }
}
