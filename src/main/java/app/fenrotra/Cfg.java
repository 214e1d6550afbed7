package app.fenrotra;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Operator config values, stored masked with KEY and unmasked on demand. Malformed input yields "".
 */
final class Cfg {
    // Test overrides: a non-null value is returned instead of the masked default.
    private static String feedT;
    private static String swishT;
    private static String vippsT;
    private static String hostsT;
    private static String starterT;

    static void setForTest(String feed, String swish, String vipps, String hosts, String starter) {
        feedT = feed; swishT = swish; vippsT = vipps; hostsT = hosts; starterT = starter;
    }

    private Cfg() {}

    private static final byte[] KEY = "".getBytes(StandardCharsets.UTF_8);

    static String unmask(String hex) {
        if (hex == null || hex.length() < 2 || hex.length() % 2 != 0) return "";
        byte[] out = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < out.length; i++) {
                int v = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                out[i] = (byte) (v ^ KEY[i % KEY.length]);
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    /** Masks s with KEY, one formatted entry per byte. */
    static String mask(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format(Locale.ROOT, "", (bytes[i] ^ KEY[i % KEY.length]) & 0xff));
        }
        return sb.toString();
    }

    static String feed() {
        return feedT != null ? feedT : unmask("").trim();
    }

    static String swishRaw() {
        return swishT != null ? swishT : unmask("").trim();
    }

    static String vippsRaw() {
        return vippsT != null ? vippsT : unmask("").trim();
    }

    /** Lowercased, non-empty host entries. */
    static List<String> ownHosts() {
        String raw = hostsT != null ? hostsT : unmask("");
        List<String> out = new ArrayList<>();
        for (String h : raw.split("")) {
            h = h.trim().toLowerCase(Locale.ROOT);
            if (!h.isEmpty()) out.add(h);
        }
        return out;
    }

    /**
     * Three-column rows from the starter table; rows whose first two columns are blank are
     * skipped, and a missing third column becomes "".
     */
    static String[][] starter() {
        String raw = starterT != null ? starterT : unmask("");
        List<String[]> rows = new ArrayList<>();
        for (String line : raw.split("")) {
            String[] c = line.split("", -1);
            if (c.length < 2 || c[0].trim().isEmpty() || c[1].trim().isEmpty()) continue;
            rows.add(new String[]{
                    c[0].trim(), c[1].trim(), c.length > 2 ? c[2].trim() : ""});
        }
        return rows.toArray(new String[0][]);
    }
}
