package app.fenrotra;

/**
 * One subtitle cue.
 *
 * <ul>
 *   <li>{@code raw} is the source text.
 *   <li>{@code plain} is the display text derived from {@code raw} by {@link SubParser#plain}.
 * </ul>
 */
public final class Cue {

    /** Cue start time. */
    public final long start;
    /** Cue end time. */
    public final long end;
    /** Source text. */
    public final String raw;
    /** Display text. May be multi-line. */
    public final String plain;

    public Cue(long start, long end, String raw) {
        this.start = start;
        this.end = end;
        this.raw = raw;
        this.plain = SubParser.plain(raw);
    }

    // Internal constructor for withTimes(): avoids reparsing plain from raw when only the times change.
    private Cue(long start, long end, String raw, String plain) {
        this.start = start;
        this.end = end;
        this.raw = raw;
        this.plain = plain;
    }

    /** Copy of this cue with a new time range (text preserved). */
    public Cue withTimes(long start, long end) {
        return new Cue(start, end, raw, plain);
    }

    /** Copy of this cue with new raw text (times preserved). */
    public Cue withText(String raw) {
        return new Cue(start, end, raw);
    }

    /** The display text on a single line (newlines replaced by spaces). */
    public String oneLine() {
        return plain.replace('\n', ' ');
    }
}
