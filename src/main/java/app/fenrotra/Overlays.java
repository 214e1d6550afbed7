package app.fenrotra;

import java.util.Locale;

/** Pure timing rules of the on-screen status overlays. No Android
 *  dependencies, so they are testable. */
public final class Overlays {

    private Overlays() {}

    /** Wall-clock trigger: once per clock minute that lands on the interval
     *  grid anchored at the start time - 07:00/15-min -> :00 :15 :30 :45.
     *  Only within the first 2 s of that minute, and not again for the
     *  minute given as the last one. */
    public static boolean clockDue(int hh, int mm, int ss, int fromH, int fromM,
                                   int stepMin, int lastH, int lastM) {
        int step = Math.max(1, stepMin);
        int m = hh * 60 + mm;
        int anchor = fromH * 60 + fromM;
        if (ss >= 2) return false;
        // The double modulo keeps the result non-negative before the anchor. At 06:45 with anchor
        // 07:00 and step 15: ((-15 % 15) + 15) % 15 = 0, so it is due.
        if ((((m - anchor) % step) + step) % step != 0) return false;
        // Only hour and minute are compared, so the same minute cannot fire twice in a row.
        return lastH != hh || lastM != mm;
    }

    /** Elapsed-time trigger: the number of full <step>-minute intervals
     *  played when it is greater than lastTrigger, otherwise -1. */
    public static int elapsedTrigger(double posMin, int stepMin, int lastTrigger) {
        int step = Math.max(1, stepMin);
        // Less than one full step played gives -1.
        if (posMin < step) return -1;
        // For example, 47.5 min at step 15 gives 3.
        int count = (int) (posMin / step);
        return count > lastTrigger ? count : -1;
    }

    /** The text of the clock overlay, optionally with the minutes left. */
    public static String clockText(int shownH, int shownM, boolean withLeft, long leftMs) {
        String text = String.format(Locale.ROOT, "%02d:%02d", shownH, shownM);
        // Minutes are floored, so 119999 ms shows "-1 min"; a negative leftMs shows nothing.
        if (withLeft && leftMs >= 0) text += "   -" + (leftMs / 60000) + " min";
        return text;
    }
}
