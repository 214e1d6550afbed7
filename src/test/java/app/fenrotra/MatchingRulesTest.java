/*
 * Plain JUnit tests, with no Android runner, of pure helpers. They check how SubNames ranks
 * subtitle files for a film name in tiers, its affix stripping and smart name variants, and Names'
 * file-name, marker, title and clock rules. They also check how AudioPick chooses an audio track
 * from language codes and labels.
 */
package app.fenrotra;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/** Subtitle tiers, name rules and the audio pick. */
public class MatchingRulesTest {

    /**
     * Builds an index entry whose id() reads "dir|name", as the expected strings below show.
     */
    static SubNames.SubFile sub(String dir, String name) {
        return new SubNames.SubFile(dir, dir, name, name, "u:" + name, 0);
    }

    /**
     * Tier 0 matches the film name without extension and ignoring case; tier 1 matches once the
     * "_1080P" end affix is stripped; tier 2 matches only through smart variants such as roman
     * numerals or a moved article.
     */
    @Test(timeout = 5000) public void findRanksExactThenAffixThenSmart() {
        List<SubNames.SubFile> index = Arrays.asList(
                sub("A", "The_Godfather_2_1080p.ass"), sub("A", "The_Godfather_2_1080p.srt"),
                sub("B", "the_godfather_2_1080P.ssa"), sub("B", "The_Godfather_2.srt"),
                sub("A", "Godfather_II,_The.srt"), sub("B", "The_Godfather_ii.ass"),
                sub("A", "The_Godfather_3.srt"), sub("C", "The_Godfather_2.srt"));
        List<SubNames.Affix> affixes = Arrays.asList(new SubNames.Affix("", true),
                new SubNames.Affix("_1080P", false));
        List<String> got = new ArrayList<>();
        for (SubNames.Found f : SubNames.find("The_Godfather_2_1080p.mkv", index, affixes))
            got.add(f.file.id() + " " + f.tier);
        // The expected list fixes both the tier order and the order within each tier;
        // The_Godfather_3.srt matches no tier and is left out.
        assertEquals(Arrays.asList("A|The_Godfather_2_1080p.srt 0", "B|the_godfather_2_1080P.ssa 0",
                "B|The_Godfather_2.srt 1", "C|The_Godfather_2.srt 1",
                "B|The_Godfather_ii.ass 2", "A|Godfather_II,_The.srt 2"), got);
        // A film with no match gives an empty list, not null.
        assertTrue(SubNames.find("Other.mkv", index, affixes).isEmpty());
    }

    /**
     * The true flag goes with the affix found at the start and false with the one at the end, as
     * the expectations show.
     */
    @Test(timeout = 5000) public void affixAndSmartVariantRules() {
        List<SubNames.Affix> af = Arrays.asList(new SubNames.Affix("hd_", true),
                new SubNames.Affix("_eng", false), new SubNames.Affix("", false));
        // Both "HD_" and "hd_" are stripped from the front, and "_ENG" from the end, ignoring
        // case.
        assertEquals("Film", SubNames.stripAffixes("HD_hd_Film_ENG", af));
        // A strip that would leave nothing is not made, so "hd_" stays as it is.
        assertEquals("hd_", SubNames.stripAffixes("hd_", af));

        // Roman numerals in all upper or all lower case turn into digits, and a year turns into
        // roman numerals in both cases.
        assertTrue(SubNames.smartVariants("Rocky_XIV").contains("Rocky_14"));
        assertTrue(SubNames.smartVariants("Rocky_xiv").contains("Rocky_14"));
        assertTrue(SubNames.smartVariants("Rocky_1994").containsAll(Arrays.asList("Rocky_MCMXCIV", "Rocky_mcmxciv")));
        assertTrue(SubNames.smartVariants("Departed,_The").contains("The_Departed"));
        // The article moves to the end behind a comma; for "The_Big_Sleep" that is the only
        // variant.
        assertEquals(Arrays.asList("Big_Sleep,_The"), SubNames.smartVariants("The_Big_Sleep"));
        assertTrue(SubNames.smartVariants("Godfather,_The_Part_2").contains("The_Godfather_Part_2"));
        assertTrue(SubNames.smartVariants("The_Godfather_2").contains("Godfather,_The_2"));
        // Mixed case, out of range and overlong digits are no numerals; "Film" has nothing to move.
        for (String n : new String[]{"Rocky_Iv", "Rocky_4000", "Rocky_99999999999", "Film"})
            assertEquals(n, Collections.emptyList(), SubNames.smartVariants(n));
    }

    @Test public void namesMarkersTitlesAndClock() {
        String m = Names.DEFAULT_MARKER;
        assertTrue(Names.isVideo("X.M2TS"));
        assertFalse(Names.isVideo("film.mkv.part"));
        assertTrue(Names.isSub("a.SRT"));
        assertFalse(Names.isSub("srt"));
        assertEquals(".hidden", Names.stripExt(".hidden"));
        assertEquals("a.b", Names.stripExt("a.b.mkv"));

        assertFalse(Names.isMarked(m + "x.mkv", ""));
        assertEquals("x.mkv", Names.markedName("x.mkv", ""));
        // Marking an already marked name adds no second prefix, while unmarking removes one prefix
        // at a time.
        assertEquals(m + "x.mkv", Names.markedName(Names.markedName("x.mkv", m), m));
        assertEquals(m + "x.mkv", Names.unmarkedName(m + m + "x.mkv", m));
        // The title drops the marker and the extension, turns underscores and dots into spaces and
        // trims.
        assertEquals("My Film 2020", Names.title(m + "_My_Film.2020.mkv", m));

        assertEquals("a/b/d.mkv", Names.withName("a/b/c.mkv", "d.mkv"));
        assertEquals("d.mkv", Names.withName("c.mkv", "d.mkv"));

        // 3_725_000 ms is 1 h 2 min 5 s; 3_599_999 ms is cut down to 59:59 rather than rounded up;
        // negative times show as 0:00.
        assertEquals("1:02:05", Names.clock(3_725_000));
        assertEquals("59:59", Names.clock(3_599_999));
        assertEquals("0:00", Names.clock(-5000));
    }

    @Test public void audioPickTakesEarliestKeywordFirstTrack() {
        List<String> langs = Arrays.asList("eng", null, "und");
        List<String> labels = Arrays.asList("English", "Svenska", null);
        // The earliest keyword that matches any track wins: "sv" finds the Svenska label at index
        // 1 before "eng" is tried for track 0.
        assertEquals(1, AudioPick.pick(langs, labels, Arrays.asList("", "sv", "eng")));
        // Matching ignores case: "EN" finds track 0 once "de" has found nothing.
        assertEquals(0, AudioPick.pick(langs, labels, Arrays.asList("de", "EN")));
        assertEquals(-1, AudioPick.pick(langs, labels, Arrays.asList("fr")));
        // No match, or no keyword list at all, gives -1.
        assertEquals(-1, AudioPick.pick(langs, labels, null));
    }
}
