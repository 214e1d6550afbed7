package app.fenrotra;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A thin layer on SharedPreferences: all tunable numbers in one place so the
 * places that read them do not each pick the defaults. One flat map of int
 * values is enough for this many settings; booleans are 0/1.
 */
public final class Settings {
    private final SharedPreferences sp;

    public Settings(Context c) {
        sp = c.getSharedPreferences("fenrotra", Context.MODE_PRIVATE);
    }

    /** Keys — shared by def() and the settings screen. */
    public static final String SKIP_SEC = "skip_sec";
    public static final String ARROW_SKIP = "arrow_skip";
    public static final String SYNC_STEP = "sync_step_ms";
    public static final String SUB_SCALE = "sub_scale_pct";
    public static final String SUB_POS = "sub_pos";
    public static final String SUB_PLAIN = "sub_plain";
    public static final String AUTO_NEXT = "auto_next";

    public static final String FILL_MODE = "fill_mode";       // 0 fit, 1 crop, 2 stretch
    public static final String LIVE_REPLACE = "live_replace";
    public static final String AUTO_RELOAD = "auto_reload";

    public static final String CLOCK_ON = "clock_on";          // 0/1
    public static final String CLOCK_LEFT = "clock_left";
    public static final String CLOCK_H = "clock_h";
    public static final String CLOCK_M = "clock_m";
    public static final String CLOCK_MS = "clock_ms";
    public static final String CLOCK_INT = "clock_int";

    public static final String AUDIO_PRIORITY = "audio_priority"; // ranked comma list
    public static final String SCREEN = "screen";                 // 0 auto, 1 phone, 2 tablet
    public static final String SCAN_START = "scan_start";
    public static final String ELAPSED_ON = "elapsed_on";         // 0/1
    public static final String ELAPSED_INT = "elapsed_int";
    public static final String DUCK_MODE = "duck_mode";           // 0 lower, 1 keep, 2 pause
    public static final String DUCK_PCT = "duck_pct";             // 0-100 loudness while lowered

    public static final String UNPLUG = "unplug";

    public static final String VOLUME = "volume";                 // 0-100

    public static final String MARKER = "marker";                     // default "0---DELETE-"

    private static int def(String k) {
        switch (k) {
            case SKIP_SEC:  return 10;
            case ARROW_SKIP: return 5;
            case SYNC_STEP: return 100;
            case SUB_SCALE: return 65;
            case SUB_POS:   return 102;
            case SUB_PLAIN: return 1;
            case AUTO_NEXT: return 1;
            case FILL_MODE: return FILL_FIT;
            case LIVE_REPLACE: return 1;
            case AUTO_RELOAD: return 1;
            case CLOCK_INT: return 15;
            case CLOCK_MS: return 1000;
            case SCREEN: return SCREEN_AUTO;
            case SCAN_START: return 1;
            case ELAPSED_INT: return 5;
            case DUCK_MODE: return DUCK_LOWER;
            case DUCK_PCT: return 80;
            case UNPLUG: return 1;
            case VOLUME: return 100;
            // CLOCK_ON, CLOCK_LEFT, CLOCK_H, CLOCK_M, ELAPSED_ON and ELAPSED_MODE all land here
            // and start at 0.
            default:        return 0;
        }
    }

    /**
     * A key with no case in def() reads as 0 until stored, so a new setting whose default is not 0
     * needs its own case there. Once stored, the value wins even if its default later changes.
     */
    public int get(String k) { return sp.getInt(k, def(k)); }
    /**
     * apply() updates the in-memory map at once and writes to disk later, so a get() right after
     * sees the new value.
     */
    public void put(String k, int v) { sp.edit().putInt(k, v).apply(); }
    public boolean on(String k) { return get(k) != 0; }

    /** The ranked audio-track priority — languages, best first. */
    public String audioPriority() {
        return sp.getString(AUDIO_PRIORITY, "swe,svenska,Swedish,sv,eng,English,en");
    }
    public void setAudioPriority(String v) { sp.edit().putString(AUDIO_PRIORITY, v).apply(); }
    /** The priority as a clean lowercase list, most wanted first. */
    public List<String> audioPriorityList() {
        List<String> out = new ArrayList<>();
        for (String p : audioPriority().split(","))
            if (!p.trim().isEmpty()) out.add(p.trim().toLowerCase(Locale.ROOT));
        return out;
    }

    /** The marker punctuation (default 0---DELETE-). */
    public String marker() {
        String m = sp.getString(MARKER, Names.DEFAULT_MARKER).trim();
        // A blank or whitespace-only stored marker falls back to the default, so marker() never
        // returns an empty string.
        return m.isEmpty() ? Names.DEFAULT_MARKER : m;
    }
    public void setMarker(String v) {
        // Storing "" or only spaces makes marker() return the default again.
        sp.edit().putString(MARKER, v.trim()).apply();
    }

    /** Small on/off prefs keyed by name. */
    public boolean flag(String key) { return sp.getBoolean("flag_" + key, false); }
    /**
     * The "flag_" prefix keeps these booleans apart from int keys of the same name; reading a
     * boolean key with getInt would throw ClassCastException.
     */
    public void setFlag(String key, boolean v) { sp.edit().putBoolean("flag_" + key, v).apply(); }

    // Aspect modes.
    public static final int FILL_FIT = 0;
    public static final int FILL_CROP = 1;
    public static final int FILL_STRETCH = 2;

    public static final String ELAPSED_MODE = "elapsed_mode";
    // Screens follow the device unless the user pins one.
    public static final int SCREEN_AUTO = 0, SCREEN_PHONE = 1, SCREEN_TABLET = 2;
    // The three audio-duck modes.
    public static final int DUCK_LOWER = 0, DUCK_KEEP = 1, DUCK_PAUSE = 2;
}
