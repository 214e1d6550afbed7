package app.fenrotra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subtitle name matching — pure logic, independent of Android. Three tiers,
 * tried in order:
 *
 *   0 EXACT   — the film's name with a subtitle extension.
 *   1 AFFIXES — the name with user-taught prefixes/suffixes removed.
 *   2 SMART   — built-in rules (number <-> roman numeral, moved articles),
 *               iterated: each round's new candidates feed the next, until a
 *               round adds nothing new (at most 8 rounds).
 *
 * Variants are dictionary lookups against the folders' actual file list, so a
 * mismatched guess simply finds nothing.
 */
public final class SubNames {
    public static final int EXACT = 0;
    public static final int AFFIX = 1;
    public static final int SMART = 2;

    private SubNames() {}

    /** One affix rule: text to remove from the start or the end of a name. */
    public static final class Affix {
        public final String text;
        public final boolean prefix; // true: strip the start, false: strip the end
        public Affix(String text, boolean prefix) { this.text = text; this.prefix = prefix; }
    }

    /**
     * Strip taught affixes from a name, case-insensitively, repeatedly until
     * none applies. An affix applies only while the name is longer than it, so
     * a name is never reduced to nothing.
     */
    public static String stripAffixes(String base, List<Affix> affixes) {
        if (affixes == null || affixes.isEmpty()) return base;
        boolean changed = true;
        // The loop ends because every change shortens the name.
        while (changed) {
            changed = false;
            for (Affix a : affixes) {
                // Skipping empty affixes avoids an endless loop, since every name starts with "".
                // The length check keeps the name from becoming empty.
                if (a.text.isEmpty() || a.text.length() >= base.length()) continue;
                // Lowercased again each pass because base shrinks inside the loop.
                String low = base.toLowerCase(Locale.ROOT), t = a.text.toLowerCase(Locale.ROOT);
                if (a.prefix && low.startsWith(t)) {
                    base = base.substring(a.text.length());
                    changed = true;
                } else if (!a.prefix && low.endsWith(t)) {
                    base = base.substring(0, base.length() - a.text.length());
                    changed = true;
                }
            }
        }
        return base;
    }

    private static final Pattern ROMAN = Pattern.compile(
            "^M{0,4}(CM|CD|D?C{0,3})(XC|XL|L?X{0,3})(IX|IV|V?I{0,3})$", Pattern.CASE_INSENSITIVE);

    /** Roman numeral -> int, or -1 when not a numeral. Lowercase too ("ii"). */
    static int romanToInt(String token) {
        if (token == null || token.isEmpty()) return -1;
        // Mixed case such as "Ii" is rejected; "ii" and "II" both pass.
        if (!token.equals(token.toUpperCase(Locale.ROOT)) && !token.equals(token.toLowerCase(Locale.ROOT)))
            return -1; // mixed case is not a numeral
        String up = token.toUpperCase(Locale.ROOT);
        // ROMAN also matches the empty string, which is why empty input is rejected above.
        if (!ROMAN.matcher(up).matches()) return -1;
        final String chars = "IVXLCDM";
        final int[] vals = {1, 5, 10, 50, 100, 500, 1000};
        int total = 0, prev = 0;
        // Read right to left, a digit smaller than the largest seen so far subtracts: "XIV" is +5,
        // -1, +10 = 14.
        for (int i = up.length() - 1; i >= 0; i--) {
            int v = vals[chars.indexOf(up.charAt(i))];
            total += (v >= prev) ? v : -v;
            prev = Math.max(prev, v);
        }
        return total;
    }

    private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] SYMBOLS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    /** Int -> uppercase roman; "" for values outside 1..3999. */
    static String intToRoman(int n) {
        // Capped at 3999 while ROMAN allows M{0,4}, so romanToInt can return up to 4999 but those
        // values do not convert back.
        if (n <= 0 || n > 3999) return "";
        StringBuilder sb = new StringBuilder();
        // Greedy from the largest value: 1994 gives M, CM, XC, IV = "MCMXCIV".
        for (int i = 0; i < VALUES.length; i++) while (n >= VALUES[i]) { sb.append(SYMBOLS[i]); n -= VALUES[i]; }
        return sb.toString();
    }

    private static boolean isDigits(String s) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) if (!Character.isDigit(s.charAt(i))) return false;
        return true;
    }

    private static boolean numberLike(String token) {
        return !token.isEmpty() && (isDigits(token) || romanToInt(token) >= 0);
    }

    /**
     * Swap the name's last "_"-separated token between digits and roman
     * numeral: digits give an uppercase and a lowercase numeral, a numeral
     * gives digits. Other tokens give nothing.
     */
    static List<String> swapTrailingNumeral(String name) {
        List<String> out = new ArrayList<>();
        // With no '_' the whole name is the token. "Rocky_2" gives "Rocky_II" and "Rocky_ii";
        // "Rocky_II" gives "Rocky_2".
        int i = name.lastIndexOf('_');
        String prefix = (i < 0) ? "" : name.substring(0, i + 1);
        String last = (i < 0) ? name : name.substring(i + 1);
        if (isDigits(last)) {
            try {
                // Digit strings too long for an int throw here and yield nothing.
                String roman = intToRoman(Integer.parseInt(last));
                if (!roman.isEmpty()) {
                    out.add(prefix + roman);
                    out.add(prefix + roman.toLowerCase(Locale.ROOT));
                }
            } catch (NumberFormatException ignored) {
            }
        } else {
            // Ordinary words built from numeral letters convert too ("mix" gives 1009); such
            // guesses only miss in the lookup.
            int n = romanToInt(last);
            if (n >= 0) out.add(prefix + n);
        }
        return out;
    }

    /** Articles that may lead a name or trail it after a comma. */
    private static final String[] ARTICLES = {"the"};

    /**
     * Article rules for one name (case-insensitive):
     *   leading:  {the}_{A}_{n} -> {A},_{the}_{n} when n is number-like,
     *             and always {the}_{rest} -> {rest},_{the}
     *             "The_Departed" -> "Departed,_The"
     *   trailing: {A},_{the}_{rest} -> {the}_{A}_{rest}; otherwise
     *             {A},_{the} -> {the}_{A}
     */
    static List<String> articleVariants(String name) {
        List<String> v = new ArrayList<>();
        for (String art : ARTICLES) {
            String a = Pattern.quote(art);
            // Leading article; a number-like last token stays behind the moved article.
            Matcher m = Pattern.compile("^(" + a + ")_(.+)$", Pattern.CASE_INSENSITIVE).matcher(name);
            if (m.matches()) {
                // group(1) keeps the article's original case in the new name.
                String article = m.group(1), rest = m.group(2);
                int i = rest.lastIndexOf('_');
                // "The_Godfather_2" gives "Godfather,_The_2" and also "Godfather_2,_The".
                if (i > 0) {
                    String title = rest.substring(0, i), last = rest.substring(i + 1);
                    if (!title.isEmpty() && numberLike(last))
                        v.add(title + ",_" + article + "_" + last);
                }
                v.add(rest + ",_" + article);
            }
            // Trailing: "A,_{the}_{rest}" first, bare "A,_{the}" second
            m = Pattern.compile("^(.+),_(" + a + ")_(.+)$", Pattern.CASE_INSENSITIVE).matcher(name);
            // continue applies at most one trailing rule per article.
            if (m.matches()) { v.add(m.group(2) + "_" + m.group(1) + "_" + m.group(3)); continue; }
            m = Pattern.compile("^(.+),_(" + a + ")$", Pattern.CASE_INSENSITIVE).matcher(name);
            if (m.matches()) v.add(m.group(2) + "_" + m.group(1));
        }
        return v;
    }

    /** All SMART-tier candidate names for a base name (base excluded). */
    public static List<String> smartVariants(String name) {
        Set<String> pool = new LinkedHashSet<>();
        pool.add(name);
        // Each round re-expands the whole pool, and the set turns repeats into no-ops. Swaps and
        // moves often undo each other, so rounds usually stop early; 8 caps the growth.
        for (int round = 0; round < 8; round++) {
            boolean added = false;
            // Iterates over a copy because pool grows inside the loop.
            for (String cur : new ArrayList<>(pool)) {
                List<String> cands = new ArrayList<>(swapTrailingNumeral(cur));
                cands.addAll(articleVariants(cur));
                for (String c : cands) if (pool.add(c)) added = true;
            }
            if (!added) break;
        }
        // The base name is removed because callers scan it at a lower tier.
        pool.remove(name);
        return new ArrayList<>(pool);
    }

    /**
     * One subtitle file on disk, identified by its folder id and its key
     * inside that folder.
     */
    public static final class SubFile {
        public final String dirId;
        public final String dirLabel;
        public final String key;
        public final String name;  // file name with extension
        public final String uri;
        public final long modified;

        public SubFile(String dirId, String dirLabel, String key, String name,
                       String uri, long modified) {
            this.dirId = dirId;
            this.dirLabel = dirLabel;
            this.key = key;
            this.name = name;
            this.uri = uri;
            this.modified = modified;
        }

        /**
         * Folder id plus key, so equal keys in different folders stay distinct.
         */
        public String id() { return dirId + "|" + key; }
        public String ext() { return Names.ext(name); }
        public String base() { return Names.stripExt(name); }
    }

    public static final class Found {
        public final SubFile file;
        public final int tier;
        public Found(SubFile file, int tier) { this.file = file; this.tier = tier; }
    }

    /**
     * All subtitle files matching a film file name, ordered by tier. Within a
     * folder, of files sharing a name the preferred extension wins (srt, ass,
     * ssa). Each file ID appears once, at its best tier.
     */
    public static List<Found> find(String filmFileName, List<SubFile> index,
                                   List<Affix> affixes) {
        String base = Names.stripExt(filmFileName);
        // lowercase name -> sub file, per folder (uniqueness is per folder)
        Map<String, Map<String, SubFile>> byDir = new LinkedHashMap<>();
        for (SubFile f : index) {
            Map<String, SubFile> m = byDir.get(f.dirId);
            if (m == null) { m = new HashMap<>(); byDir.put(f.dirId, m); }
            String k = f.base().toLowerCase(Locale.ROOT);
            SubFile old = m.get(k);
            // The lower rank wins and other extensions rank 99; on a tie the first seen stays.
            // Names are compared lowercased, so bases differing only in case collide.
            if (old == null || extRank(f.ext()) < extRank(old.ext())) m.put(k, f);
        }
        List<Found> result = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        // seen is shared across all scans, so the scan order fixes each file's tier: a file found
        // EXACT is never re-added as AFFIX or SMART.
        scan(base, EXACT, byDir, seen, result);
        String stripped = stripAffixes(base, affixes);
        // The AFFIX scan runs only when stripping changed the name.
        if (!stripped.equals(base)) scan(stripped, AFFIX, byDir, seen, result);
        // SMART from both the raw film name and its affix-stripped form
        Set<String> tried = new LinkedHashSet<>();
        tried.add(base);
        // Seeding tried with both names stops a SMART variant equal to either from being scanned
        // again.
        tried.add(stripped);
        for (String source : new String[]{base, stripped})
            for (String variant : smartVariants(source)) {
                if (!tried.add(variant)) continue;
                scan(variant, SMART, byDir, seen, result);
            }
        return result;
    }

    private static final String[] EXTS = {"srt", "ass", "ssa"};

    private static int extRank(String ext) {
        for (int i = 0; i < EXTS.length; i++) if (EXTS[i].equals(ext)) return i;
        return 99;
    }

    private static void scan(String name, int tier, Map<String, Map<String, SubFile>> byDir,
                             Set<String> seen, List<Found> out) {
        String k = name.toLowerCase(Locale.ROOT);
        // byDir keeps the index's folder order, so within a tier results follow that order.
        for (Map<String, SubFile> m : byDir.values()) {
            SubFile f = m.get(k);
            if (f != null && seen.add(f.id())) out.add(new Found(f, tier));
        }
    }
}
