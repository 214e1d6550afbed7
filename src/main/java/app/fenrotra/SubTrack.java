package app.fenrotra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A subtitle track: cues in start order (ms) and the lookups the player makes on them. */
public final class SubTrack {

    public final List<Cue> cues;

    public SubTrack(List<Cue> cues) { this.cues = cues; }

    /** Text of the cues covering ms (start inclusive, end exclusive), one per line; null when none. */
    public String at(long ms, boolean plain) {
        StringBuilder sb = null;
        for (Cue c : cues) {
            if (c.start > ms) break;
            if (ms >= c.end) continue;
            if (sb == null) sb = new StringBuilder();
            else sb.append('\n');
            sb.append(plain ? c.plain : c.raw);
        }
        return sb == null ? null : sb.toString();
    }

    /** The cues with their times passed through a mapping of seconds (SubSync.build). */
    public SubTrack mapped(DoubleUnaryOperator mapping) {
        List<Cue> out = new ArrayList<>();
        for (Cue c : cues) out.add(c.withTimes(SubSync.ms(mapping, c.start), SubSync.ms(mapping, c.end)));
        out.sort(Comparator.comparingLong(c -> c.start));
        return new SubTrack(out);
    }

    /**
     * The cues with the words of a list replaced (pattern and map from WordReplace; null pattern:
     * nothing to replace). Markup stays; a capitalised word gets a capitalised replacement.
     */
    public SubTrack replaced(Pattern words, Map<String, String> map) {
        if (words == null) return this;
        List<Cue> out = new ArrayList<>();
        for (Cue c : cues) {
            Matcher m = words.matcher(c.raw);
            // StringBuffer: appendReplacement(StringBuilder) needs API 34.
            StringBuffer sb = new StringBuffer();
            boolean changed = false;
            while (m.find()) {
                String w = m.group(1);
                if (w == null) continue; // markup
                String r = map.get(w.toLowerCase(Locale.ROOT));
                if (!r.isEmpty() && Character.isUpperCase(w.charAt(0)))
                    r = Character.toUpperCase(r.charAt(0)) + r.substring(1);
                m.appendReplacement(sb, Matcher.quoteReplacement(r));
                changed = true;
            }
            out.add(changed ? c.withText(m.appendTail(sb).toString()) : c);
        }
        return new SubTrack(out);
    }

    /** Index of the cue whose start is nearest the time in seconds; -1 without cues. */
    public int nearest(double seconds) {
        int best = -1;
        double d = Double.MAX_VALUE;
        for (int i = 0; i < cues.size(); i++) {
            double x = Math.abs(cues.get(i).start / 1000.0 - seconds);
            if (x < d) { d = x; best = i; }
        }
        return best;
    }
}
