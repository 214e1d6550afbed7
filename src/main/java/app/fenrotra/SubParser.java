package app.fenrotra;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Subtitle files (SRT, ASS/SSA): decoding, parsing into cues, markup stripping, time rewriting. Pure Java. */
public final class SubParser {

    private SubParser() {}

    /** h:mm:ss plus ',' or '.' and a fraction: "00:01:02,500" (SRT), "0:01:02.50" (ASS). */
    private static final String T = "(\\d+):(\\d{1,2}):(\\d{1,2})([,.])(\\d{1,3})";
    private static final Pattern TIME = Pattern.compile(T);
    // Group 1 is the start time, group 7 the end time (T has 5 groups of its own).
    private static final Pattern SRT_LINE = Pattern.compile("\\s*(" + T + ")\\s*-->\\s*(" + T + ").*");

    /** Text of a file: by its byte-order mark, else UTF-8 when valid, else windows-1252. */
    public static String decode(byte[] b) {
        int n = b.length;
        if (n >= 3 && b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF)
            return new String(b, 3, n - 3, StandardCharsets.UTF_8);
        if (n >= 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xFE)
            return new String(b, 2, n - 2, StandardCharsets.UTF_16LE);
        if (n >= 2 && b[0] == (byte) 0xFE && b[1] == (byte) 0xFF)
            return new String(b, 2, n - 2, StandardCharsets.UTF_16BE);
        try {
            // A fresh decoder reports malformed input instead of replacing it.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, Charset.forName("windows-1252"));
        }
    }

    /** Cues of an srt, ass or ssa text in start order (ms), raw text with its markup; empty for other formats. */
    public static List<Cue> parse(String text, String ext) {
        List<Cue> out = new ArrayList<>();
        List<int[]> sp = spans(text, ext);
        if (sp != null) for (int[] c : sp)
            out.add(new Cue(ms(text.substring(c[0], c[1])), ms(text.substring(c[2], c[3])),
                    text.substring(c[4], c[5]).replace("\r", "")));
        out.sort(Comparator.comparingLong(c -> c.start));
        return out;
    }

    /** Display text: HTML tags and SSA {…} blocks removed, \N and \n as line breaks, \h as a space. */
    public static String plain(String raw) {
        return raw.replaceAll("\\{[^}]*\\}|<[^>]*>", "").replace("\\N", "\n").replace("\\n", "\n")
                .replace("\\h", " ").trim();
    }

    /**
     * The same text with every cue time mapped (seconds, see SubSync.build) and written in the
     * file's own time format, all else unchanged; null for a format this can't rewrite.
     */
    public static String rewrite(String text, String ext, DoubleUnaryOperator mapping) {
        List<int[]> sp = spans(text, ext);
        if (sp == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        int last = 0;
        // Within a cue the two times are written in the order they stand in the text.
        for (int[] c : sp) for (int k : c[0] < c[2] ? new int[]{0, 2} : new int[]{2, 0}) {
            String t = text.substring(c[k], c[k + 1]);
            sb.append(text, last, c[k]).append(format(SubSync.ms(mapping, ms(t)), t));
            last = c[k + 1];
        }
        return sb.append(text, last, text.length()).toString();
    }

    /**
     * Per cue, in file order, the offsets [from, to) of its start time, end time and text; null for
     * a format other than srt, ass and ssa. In ASS the [Events] Format line names the fields.
     */
    private static List<int[]> spans(String s, String ext) {
        boolean srt = ext.equals("srt");
        if (!srt && !ext.equals("ass") && !ext.equals("ssa")) return null;
        List<int[]> out = new ArrayList<>();
        int[] cur = null; // SRT: the cue whose text lines are being read
        int[] fmt = null; // ASS: field count, then the indexes of Start, End and Text
        boolean events = false;
        for (int a = 0, n; a < s.length(); a = n + 1) {
            n = s.indexOf('\n', a);
            if (n < 0) n = s.length();
            int b = n > a && s.charAt(n - 1) == '\r' ? n - 1 : n;
            String line = s.substring(a, b);
            if (srt) {
                Matcher m = SRT_LINE.matcher(line);
                if (m.matches()) {
                    int t = Math.min(n + 1, s.length());
                    out.add(cur = new int[]{a + m.start(1), a + m.end(1), a + m.start(7), a + m.end(7), t, t});
                } else if (line.trim().isEmpty()) cur = null;
                else if (cur != null) cur[5] = b;
            } else if (line.startsWith("[")) {
                events = line.trim().equalsIgnoreCase("[Events]");
            } else if (events && line.startsWith("Format:")) {
                List<String> f = new ArrayList<>();
                for (String x : line.substring(7).split(",")) f.add(x.trim().toLowerCase(Locale.ROOT));
                fmt = new int[]{f.size(), f.indexOf("start"), f.indexOf("end"), f.indexOf("text")};
            } else if (events && fmt != null && line.startsWith("Dialogue:")) {
                // The last field takes the rest of the line, commas included.
                String[] v = line.substring(9).split(",", fmt[0]);
                if (v.length < fmt[0]) continue;
                int[] c = new int[6];
                for (int i = 0, p = a + 9; i < v.length; p += v[i].length() + 1, i++) {
                    int k = i == fmt[1] ? 0 : i == fmt[2] ? 2 : i == fmt[3] ? 4 : -1;
                    if (k < 0) continue;
                    String x = k == 4 ? v[i] : v[i].trim();
                    c[k] = p + v[i].indexOf(x);
                    c[k + 1] = c[k] + x.length();
                }
                if (TIME.matcher(s.substring(c[0], c[1])).matches()
                        && TIME.matcher(s.substring(c[2], c[3])).matches()) out.add(c);
            }
        }
        return out;
    }

    private static long ms(String t) {
        Matcher m = TIME.matcher(t);
        m.matches();
        // The fraction is padded to thousandths: ".5" and ".50" are both 500 ms.
        return Long.parseLong(m.group(1)) * 3600000 + Long.parseLong(m.group(2)) * 60000
                + Long.parseLong(m.group(3)) * 1000 + Long.parseLong((m.group(5) + "00").substring(0, 3));
    }

    /** ms written like the time like: same hour width, separator and fraction digits (rounded). */
    private static String format(long ms, String like) {
        Matcher m = TIME.matcher(like);
        m.matches();
        int fd = m.group(5).length();
        long unit = fd == 1 ? 100 : fd == 2 ? 10 : 1;
        long v = Math.max(0, Math.round(ms / (double) unit)) * unit;
        return String.format(Locale.ROOT, "%0" + m.group(1).length() + "d:%02d:%02d%s%0" + fd + "d",
                v / 3600000, v / 60000 % 60, v / 1000 % 60, m.group(4), v % 1000 / unit);
    }
}
