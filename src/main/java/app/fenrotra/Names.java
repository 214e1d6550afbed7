package app.fenrotra;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Filename and path logic, file-type sets, time formatting, and the
 *  deletion-marker helpers. Pure functions; no android dependencies. */
public final class Names {

    private Names() {}

    /** The default prefix that marks titles slated for deletion. */
    public static final String DEFAULT_MARKER = "0---DELETE-";

    private static final Set<String> VIDEO = new HashSet<String>(Arrays.asList(
            "mkv", "mp4", "avi", "mov", "wmv", "flv", "webm",
            "ts", "m2ts", "m4v", "3gp", "ogv", "mpg", "mpeg"));
    private static final Set<String> SUB = new HashSet<String>(Arrays.asList("srt", "ass", "ssa"));

    public static String ext(String name) {
        int i = name.lastIndexOf('.');
        // "a.MKV" gives "mkv". With no dot, or a trailing dot, the result is "", which is in
        // neither set.
        return i < 0 ? "" : name.substring(i + 1).toLowerCase(Locale.ROOT);
    }

    public static boolean isVideo(String name) { return VIDEO.contains(ext(name)); }

    public static boolean isSub(String name) { return SUB.contains(ext(name)); }

    /** Filename without its last dot-extension. */
    public static String stripExt(String name) {
        int i = name.lastIndexOf('.');
        // i <= 0 keeps a leading-dot name whole: ".hidden" stays ".hidden", while "a.b.mkv" gives
        // "a.b".
        return i <= 0 ? name : name.substring(0, i);
    }

    public static boolean isMarked(String name, String marker) {
        // An empty marker turns marking off. Nothing counts as marked, and markedName returns
        // names unchanged.
        return !marker.isEmpty() && name.startsWith(marker);
    }

    /** Idempotent: marking an already-marked name returns it unchanged. */
    public static String markedName(String name, String marker) {
        return isMarked(name, marker) ? name : marker + name;
    }

    /** Removes exactly one leading marker; unmarked names unchanged. */
    public static String unmarkedName(String name, String marker) {
        // With marker "X-", "X-X-a" gives "X-a", so a name marked twice needs two calls.
        return isMarked(name, marker) ? name.substring(marker.length()) : name;
    }

    /** Last '/'-separated component of a path. */
    public static String lastPart(String relPath) {
        int i = relPath.lastIndexOf('/');
        return i < 0 ? relPath : relPath.substring(i + 1);
    }

    /** Path components except the last ("" when none). */
    public static String folderPart(String relPath) {
        int i = relPath.lastIndexOf('/');
        return i < 0 ? "" : relPath.substring(0, i);
    }

    /** Replaces the last path component. */
    public static String withName(String relPath, String newName) {
        String f = folderPart(relPath);
        return f.isEmpty() ? newName : f + "/" + newName;
    }

    public static String clock(long ms) {
        // Negative values clamp to 0 and milliseconds truncate: 3725000 gives "1:02:05", 65000
        // gives "1:05".
        long s = Math.max(0, ms) / 1000;
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.ROOT, "%d:%02d", m, sec);
    }

    /** Display title: marker and extension removed, spaces for
     *  underscores/dots, trimmed. */
    public static String title(String fileName, String marker) {
        // The marker is removed before the extension, since it is a prefix of the full file name.
        String t = unmarkedName(fileName, marker);
        t = stripExt(t);
        // For example, "My_Film.2020.mkv" becomes "My Film 2020".
        t = t.replace('_', ' ').replace('.', ' ');
        return t.trim();
    }
}
