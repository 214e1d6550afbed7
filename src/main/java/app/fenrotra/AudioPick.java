package app.fenrotra;

import java.util.List;
import java.util.Locale;

/**
 * Picks the initial audio track: the first track whose language code or label contains the earliest
 * matching, non-empty priority keyword. Case-insensitive substring match.
 */
public final class AudioPick {

    private AudioPick() {}

    /**
     * @return the index into langs/labels to activate, or -1 to leave the track alone.
     */
    public static int pick(List<String> langs, List<String> labels, List<String> priority) {
        if (priority == null) return -1;
        for (String keyword : priority) {
            String kw = keyword.toLowerCase(Locale.ROOT);
            if (kw.isEmpty()) continue;
            for (int i = 0; i < langs.size(); i++) {
                String lang = langs.get(i) == null ? "" : langs.get(i).toLowerCase(Locale.ROOT);
                String label = labels.get(i) == null ? "" : labels.get(i).toLowerCase(Locale.ROOT);
                if (lang.contains(kw) || label.contains(kw)) return i;
            }
        }
        return -1;
    }
}
