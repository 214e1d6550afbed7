package app.fenrotra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Word lists per language: the key a list is stored under, the language of a subtitle file, the
 * list format and the pattern SubTrack.replaced uses.
 */
public final class WordReplace {

    private WordReplace() {}

    /** Per language: key, names and codes (ISO 639-1/-2, English, own name), frequent words. */
    private static final String[][] LANGS = {
            {"English", "en eng english", "the you that what this have with your was"},
            {"Swedish", "sv swe svenska swedish", "och inte är jag vad det att har med kanske"},
            {"Norwegian", "no nb nn nor nob nno norsk bokmål nynorsk norwegian", "og ikke jeg hva det meg deg kanskje nå"},
            {"Danish", "da dan dansk danish", "og ikke jeg hvad det mig dig måske nu"},
            {"Finnish", "fi fin suomi finnish", "ja ei on se että mitä minä sinä olen"},
            {"German", "de ger deu deutsch german", "und ich nicht ist das sie was du ein"},
            {"French", "fr fre fra français francais french", "je pas vous est et le les que une"},
            {"Spanish", "es spa español espanol castellano spanish", "el que no es lo por está qué una"},
            {"Italian", "it ita italiano italian", "che non il di sono per una è questo"},
            {"Portuguese", "pt por português portugues portuguese", "não que você um uma é eu se isso"},
            {"Dutch", "nl dut nld nederlands dutch", "ik het niet een je dat wat en is"},
            {"Russian", "ru rus русский russian", "не что это ты вы как он на"},
            {"Polish", "pl pol polski polish", "nie się to jest że co jak na"},
    };
    private static final Map<String, String> NAMES = new HashMap<>();
    private static final List<Set<String>> WORDS = new ArrayList<>();
    static {
        for (String[] l : LANGS) {
            for (String n : l[1].split(" ")) NAMES.put(n, l[0]);
            WORDS.add(new HashSet<>(Arrays.asList(l[2].split(" "))));
        }
    }

    private static String[] words(String s) {
        return s.toLowerCase(Locale.ROOT).split("[^\\p{L}]+");
    }

    /** Key of the first language named by a word of s, or null. */
    private static String named(String s) {
        for (String w : words(s)) if (NAMES.containsKey(w)) return NAMES.get(w);
        return null;
    }

    /**
     * The key a word list is stored under: the language a name or folder label names ("Swedish",
     * "svenska", "swe", "sv subs" all give "Swedish"), else the trimmed text, capitalised.
     */
    public static String langKey(String name) {
        String k = named(name);
        if (k != null) return k;
        String t = name.trim();
        return t.isEmpty() ? t : t.substring(0, 1).toUpperCase(Locale.ROOT) + t.substring(1).toLowerCase(Locale.ROOT);
    }

    /** Language key from the folder label, else from the text's frequent words (3 at least), else "". */
    public static String detectLang(String dirLabel, String text) {
        String k = named(dirLabel);
        if (k != null) return k;
        int[] n = new int[LANGS.length];
        for (String w : words(text))
            for (int i = 0; i < n.length; i++) if (WORDS.get(i).contains(w)) n[i]++;
        int best = 0;
        for (int i = 1; i < n.length; i++) if (n[i] > n[best]) best = i;
        return n[best] >= 3 ? LANGS[best][0] : "";
    }

    /**
     * A list body: one "word = replacement" a line (an empty replacement removes the word), lines
     * starting with '#' and lines without '=' ignored. Words are lowercased; null gives an empty map.
     */
    public static Map<String, String> parseList(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        if (body == null) return m;
        for (String line : body.split("\r?\n")) {
            int i = line.indexOf('=');
            String w = i < 0 ? "" : line.substring(0, i).trim();
            if (!w.isEmpty() && !w.startsWith("#")) m.put(w.toLowerCase(Locale.ROOT), line.substring(i + 1).trim());
        }
        return m;
    }

    /**
     * One case-blind pattern for the list's words, each matched only as a whole word; markup (tags,
     * {…} blocks, \N \n \h) matches too but outside group 1, so it is kept. Null for an empty list.
     */
    public static Pattern compile(Map<String, String> map) {
        if (map.isEmpty()) return null;
        // Longer words first, so a phrase wins over the word it starts with.
        String alt = map.keySet().stream().sorted((x, y) -> y.length() - x.length())
                .map(Pattern::quote).collect(Collectors.joining("|"));
        return Pattern.compile("<[^>]*>|\\{[^}]*\\}|\\\\[Nnh]|(?:(?<=\\\\[Nnh])|(?<![\\p{L}\\p{N}]))("
                + alt + ")(?![\\p{L}\\p{N}])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
