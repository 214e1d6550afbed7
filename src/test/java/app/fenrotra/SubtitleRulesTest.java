/*
 * Plain JUnit tests of the subtitle code: byte decoding, SRT and ASS parsing and time rewriting,
 * sync points turned into a time map, cue lookup on SubTrack, language keys and word replacement.
 * The shared SRT and ASS samples are out of time order on purpose, and cat and pts build the byte
 * arrays and point lists the cases use.
 */
package app.fenrotra;

import static org.junit.Assert.*;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;
import org.junit.Test;

public class SubtitleRulesTest {

    /**
     * CRLF line ends, markup, two text lines, and a second cue that starts before the first.
     */
    static final String SRT = "1\r\n00:00:01,000 --> 00:00:02,500\r\n<i>Hej</i> där\r\nrad två\r\n\r\n"
            + "2\r\n00:00:00,200 --> 00:00:00,900\r\nFörst\r\n";
    // End stands before Start, and the text holds a comma.
    static final String ASS = "[Script Info]\nTitle: x\n\n[Events]\nFormat: Layer, End, Start, Style, Text\n"
            + "Dialogue: 0,0:00:05.50,0:00:04.00,Default,{\\i1}Sen\\Nnu, ja\n"
            + "Comment: 0,0:00:09.00,0:00:08.00,Default,skip\n"
            + "Dialogue: 0,0:00:03.00,0:00:01.00,Default,Tidig\n";

    /**
     * Each head int is cut to one byte, so marks such as 0xEF fit.
     */
    static byte[] cat(int[] head, byte[] body) {
        byte[] b = new byte[head.length + body.length];
        for (int i = 0; i < head.length; i++) b[i] = (byte) head[i];
        System.arraycopy(body, 0, b, head.length, body.length);
        return b;
    }

    /**
     * Arguments go in pairs of subtitle and video seconds; the texts c0, c2, and so on keep the
     * points distinct.
     */
    static List<SubSync.Point> pts(double... sv) {
        List<SubSync.Point> l = new ArrayList<>();
        for (int i = 0; i < sv.length; i += 2) l.add(new SubSync.Point(sv[i], sv[i + 1], "c" + i));
        return l;
    }

    @Test public void decodeByMarkUtf8ElseWindows1252() {
        String s = "Hej åäö ÅÄÖ";
        // The byte order mark picks UTF-8, UTF-16LE or UTF-16BE.
        assertEquals(s, SubParser.decode(cat(new int[]{0xEF, 0xBB, 0xBF}, s.getBytes(StandardCharsets.UTF_8))));
        assertEquals(s, SubParser.decode(cat(new int[]{0xFF, 0xFE}, s.getBytes(StandardCharsets.UTF_16LE))));
        assertEquals(s, SubParser.decode(cat(new int[]{0xFE, 0xFF}, s.getBytes(StandardCharsets.UTF_16BE))));
        // Without a mark, valid UTF-8 reads as UTF-8 and other bytes read as windows-1252.
        assertEquals(s, SubParser.decode(s.getBytes(StandardCharsets.UTF_8)));
        assertEquals(s, SubParser.decode(s.getBytes(Charset.forName("windows-1252"))));
    }

    @Test public void parseSrtAndAssInTimeOrderKeepingMarkup() {
        List<Cue> c = SubParser.parse(SRT, "srt");
        assertEquals(2, c.size());
        // The 0.2 s cue sorts first.
        assertEquals(200, c.get(0).start);
        assertEquals(900, c.get(0).end);
        assertEquals(1000, c.get(1).start);
        assertEquals(2500, c.get(1).end);
        // raw keeps the tags and line breaks; plain drops the tags.
        assertEquals("<i>Hej</i> där\nrad två", c.get(1).raw);
        assertEquals("Hej där\nrad två", c.get(1).plain);

        for (String ext : new String[]{"ass", "ssa"}) {
            // Columns are found by the Format line, so End before Start is read correctly; the
            // Comment line is skipped and the text keeps its comma.
            c = SubParser.parse(ASS, ext);
            assertEquals(2, c.size());
            assertEquals("Tidig", c.get(0).raw);
            assertEquals(1000, c.get(0).start);
            assertEquals(3000, c.get(0).end);
            assertEquals(4000, c.get(1).start);
            assertEquals(5500, c.get(1).end);
            assertEquals("{\\i1}Sen\\Nnu, ja", c.get(1).raw);
            assertEquals("Sen\nnu, ja", c.get(1).plain);
        }
        assertTrue(SubParser.parse(SRT, "vtt").isEmpty());
        // plain drops tags and brace blocks and turns \n into a line break and \h into a space.
        assertEquals("a\nb c", SubParser.plain("<b>a</b>\\n{\\pos(1,2)}b\\hc"));
    }

    @Test public void rewriteMovesOnlyTimesInOwnFormat() {
        DoubleUnaryOperator shift = s -> s + 1.5;
        // Every time moves 1.5 s later, for example 01,000 to 02,500; all other text stays as it
        // is.
        assertEquals(SRT.replace("01,000 --> 00:00:02,500", "02,500 --> 00:00:04,000")
                        .replace("00,200 --> 00:00:00,900", "01,700 --> 00:00:02,400"),
                SubParser.rewrite(SRT, "srt", shift));
        // Times keep their column order, End first: 5.50 becomes 7.00.
        assertEquals(ASS.replace("0:00:05.50,0:00:04.00", "0:00:07.00,0:00:05.50")
                        .replace("0:00:03.00,0:00:01.00", "0:00:04.50,0:00:02.50"),
                SubParser.rewrite(ASS, "ass", shift));
        assertEquals(SRT, SubParser.rewrite(SRT, "srt", s -> s));
        // Unsupported formats give null, not unchanged text.
        assertNull(SubParser.rewrite(SRT, "vtt", shift));
    }

    @Test public void buildShiftsInterpolatesAndExtrapolates() {
        // One point is a pure offset of +2.
        DoubleUnaryOperator one = SubSync.build(pts(10, 12));
        assertEquals(2, one.applyAsDouble(0), 1e-9);
        assertEquals(102, one.applyAsDouble(100), 1e-9);
        // Given out of order on purpose; slopes 2 then 0.2.
        List<SubSync.Point> p = pts(30, 34, 10, 12, 20, 32);
        // Sorted to 10→12, 20→32, 30→34, 15 gives 12 + 5·2 = 22 and 25 gives 32 + 5·0.2 = 33; the
        // ends extend the outer slopes, so 0 gives 12 − 10·2 = −8 and 40 gives 34 + 10·0.2 = 36.
        DoubleUnaryOperator m = SubSync.build(p);
        assertEquals(12, m.applyAsDouble(10), 1e-9);
        assertEquals(22, m.applyAsDouble(15), 1e-9);
        assertEquals(33, m.applyAsDouble(25), 1e-9);
        assertEquals(-8, m.applyAsDouble(0), 1e-9);
        assertEquals(36, m.applyAsDouble(40), 1e-9);
        // invert takes each mapped time back to its subtitle time.
        for (double s : new double[]{0, 15, 25, 40})
            assertEquals(s, SubSync.invert(p, m.applyAsDouble(s)), 1e-9);
    }

    @Test public void commitReplacesPointOfSameCue() {
        List<SubSync.Point> p = new ArrayList<>();
        SubSync.commit(p, 10, 12, "a");
        SubSync.commit(p, 20, 22, "b");
        // Same text a, so this replaces the 10 → 12 point instead of adding a new one.
        SubSync.commit(p, 10, 13, "a");
        assertEquals(2, p.size());
        assertEquals(13, SubSync.build(p).applyAsDouble(10), 1e-9);
    }

    @Test public void trackAtNearestMapped() {
        SubTrack t = new SubTrack(Arrays.asList(new Cue(1000, 3000, "A"), new Cue(2000, 4000, "<b>B</b>")));
        // At 2500 ms both cues apply and are joined by a newline.
        assertEquals("A\nB", t.at(2500, true));
        assertEquals("A\n<b>B</b>", t.at(2500, false));
        // Ends are exclusive: at 3000 only B remains, and at 4000 none does.
        assertEquals("<b>B</b>", t.at(3000, false));
        assertNull(t.at(999, true));
        assertNull(t.at(4000, true));
        assertEquals(0, t.nearest(0));
        assertEquals(1, t.nearest(1.6));
        // Two points: 1 s → 5 s and 2 s → 7 s.
        SubTrack m = t.mapped(SubSync.build(pts(1, 5, 2, 7)));
        assertEquals(5000, m.cues.get(0).start);
        assertEquals(9000, m.cues.get(0).end);
        assertEquals("<b>B</b>", m.cues.get(1).raw);
        assertEquals("A", m.at(6000, true));
        // 2.5 s lies before both mapped starts, 5 s and 7 s.
        assertNull(m.at(2500, true));
    }

    @Test public void langKeyAndDetection() {
        String sv = WordReplace.langKey("Swedish");
        // Names, codes, any case and a name inside other text all map to one key.
        for (String n : new String[]{"svenska", "swe", "sv", "SWEDISH", "Filmer (svenska)"})
            assertEquals(sv, WordReplace.langKey(n));
        assertNotEquals(sv, WordReplace.langKey("English"));
        // Unknown names still get a key, ignoring case and surrounding spaces.
        assertEquals(WordReplace.langKey("Klingon"), WordReplace.langKey(" klingon "));
        // The hint in the first argument wins over English sample text; without a hint, the text
        // decides.
        assertEquals(sv, WordReplace.detectLang("Undertexter sv", "The end"));
        assertEquals(sv, WordReplace.langKey(WordReplace.detectLang("(film)", "Jag vet inte vad det är. Och du?")));
        // No hint and no telling words give the empty string.
        assertEquals("", WordReplace.detectLang("(film)", "Hmm. Ah!"));
    }

    @Test public void listReplacesWholeWordsOutsideMarkup() {
        // Comment lines, lines without = and an empty key are skipped; keys are trimmed and
        // lowercased.
        Map<String, String> map = WordReplace.parseList("# comment\nFan = sjutton\n i=X \nno rule\n= x\n");
        assertEquals(2, map.size());
        assertEquals("sjutton", map.get("fan"));
        assertTrue(WordReplace.parseList(null).isEmpty());
        SubTrack t = new SubTrack(Arrays.asList(new Cue(0, 1000, "Fan, fanfar och fan"),
                new Cue(1000, 2000, "<i>i</i> in i\\Ni{\\i0}")));
        SubTrack r = t.replaced(WordReplace.compile(map), map);
        // Whole words only: fanfar stays, and a capital F gives a capital S.
        assertEquals("Sjutton, fanfar och sjutton", r.cues.get(0).plain);
        // Tag and brace contents stay; \N counts as a word break, so the i after it is replaced,
        // while in is untouched.
        assertEquals("<i>X</i> in X\\NX{\\i0}", r.cues.get(1).raw);
        Map<String, String> none = WordReplace.parseList("");
        // An empty list returns the same track object.
        assertSame(t, t.replaced(WordReplace.compile(none), none));
    }
}
