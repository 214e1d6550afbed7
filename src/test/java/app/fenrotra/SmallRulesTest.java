/*
 * Robolectric tests of small rules: when the clock and elapsed-time overlays flash, how payment
 * numbers, messages and links are normalized, Settings defaults and list parsing, and a full
 * FilmState save and load through Store. canon renders JSON as key-sorted text, so the round trip
 * can be compared without regard to map order. The round-trip test also checks that expired resume
 * entries are dropped and that a corrupt state file loads as empty.
 */
package app.fenrotra;

import android.app.Application;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.*;

/** Overlay timing, payment numbers and messages, settings and the stored state's round trip. */
@RunWith(RobolectricTestRunner.class)
public class SmallRulesTest {

    @Test public void clockAndElapsedFlashRules() {
        // Grid anchored at 07:00 every 15 min, also before the anchor; only in the first 2 s.
        assertTrue(Overlays.clockDue(6, 45, 0, 7, 0, 15, -1, -1));
        // Second 1 still counts, and a last flash at 06:15 does not block 07:15; second 2 below is
        // too late, and 07:20 is off the grid.
        assertTrue(Overlays.clockDue(7, 15, 1, 7, 0, 15, 6, 15));
        assertFalse(Overlays.clockDue(7, 15, 2, 7, 0, 15, -1, -1));
        assertFalse(Overlays.clockDue(7, 20, 0, 7, 0, 15, -1, -1));
        // The last flash was already at 07:15, so it does not repeat.
        assertFalse(Overlays.clockDue(7, 15, 0, 7, 0, 15, 7, 15));
        // With a step of 0 the test expects 07:21, which is off every quarter, to flash.
        assertTrue(Overlays.clockDue(7, 21, 0, 7, 0, 0, -1, -1));

        // 47.5 / 15 gives mark 3, above the last fired mark 2, so 3 is returned; once 3 has fired,
        // the next line gets -1.
        assertEquals(3, Overlays.elapsedTrigger(47.5, 15, 2));
        assertEquals(-1, Overlays.elapsedTrigger(47.5, 15, 3));
        // Below one step the mark is 0, which never fires.
        assertEquals(-1, Overlays.elapsedTrigger(14.9, 15, -1));
        assertEquals(2, Overlays.elapsedTrigger(2.5, 0, 0));

        // 119 999 ms is just under 2 min and shows as -1 min, so the remaining time is cut down to
        // whole minutes; -1, or false, shows the time alone.
        assertEquals("07:05   -1 min", Overlays.clockText(7, 5, true, 119_999));
        assertEquals("07:05", Overlays.clockText(7, 5, true, -1));
        assertEquals("07:05", Overlays.clockText(7, 5, false, 600_000));
    }

    @Test public void payNumbersAndMessages() {
        // A plus sign with separators, a 00 prefix or a leading 0 all end as the same number
        // starting with 46.
        for (String raw : new String[]{"+46 70-123 45 67", "0046701234567", "070 123 45 67"})
            assertEquals(raw, "46701234567", Pay.swishNumber(raw));
        assertEquals("461234567890", Pay.swishNumber("461234567890"));
        // Null, 9 or 13 digits, or a number not starting with 46 all give the empty string, while
        // 12 digits pass, as the line above shows.
        for (String raw : new String[]{null, "461234567", "4612345678901", "4712345678"})
            assertEquals("", Pay.swishNumber(raw));
        // The other form keeps the digits behind a plus sign; two digits are too few.
        assertEquals("+4612345678", Pay.vippsNumber("46-12 34 56 78"));
        assertEquals("", Pay.vippsNumber("12"));

        // Angle brackets, quotes and the semicolon are removed and the rest is trimmed; a
        // 60-character text is cut to 50.
        assertEquals("Tack för filmen!", Pay.cleanMessage(" <Tack \"för\" filmen!>; "));
        String longMsg = new String(new char[60]).replace('\0', 'a');
        assertEquals(50, Pay.cleanMessage(longMsg).length());

        // The number is normalized first; the message is percent-encoded as UTF-8, so ö takes two
        // bytes.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Tack%20f%C3%B6r",
                Pay.swishUrl("0701234567", "Tack för"));
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567", Pay.swishUrl("0701234567", "<>"));
        assertEquals("", Pay.swishUrl("123", "Tack"));
        String data = Pay.swishDataUrl("0701234567", "Hej");
        assertTrue(data.startsWith("swish://payment?data="));
        // The data parameter is JSON with payee and message both marked not editable; an empty
        // message leaves the message key out.
        assertEquals("{\"version\":1,\"payee\":{\"value\":\"46701234567\",\"editable\":false},"
                + "\"message\":{\"value\":\"Hej\",\"editable\":false}}", Uri.parse(data).getQueryParameter("data"));
        assertFalse(Uri.decode(Pay.swishDataUrl("0701234567", "")).contains("message"));
        assertEquals("", Pay.swishDataUrl("", "Hej"));
    }

    @Test public void settingsDefaultsPriorityAndMarker() {
        Settings st = new Settings(RuntimeEnvironment.getApplication());
        assertEquals(10, st.get(Settings.SKIP_SEC));
        assertEquals(102, st.get(Settings.SUB_POS));
        assertTrue(st.on(Settings.AUTO_NEXT));
        assertFalse(st.on(Settings.CLOCK_ON));
        st.put(Settings.SKIP_SEC, 30);
        assertEquals(30, st.get(Settings.SKIP_SEC));

        assertEquals(Arrays.asList("swe", "svenska", "swedish", "sv", "eng", "english", "en"), st.audioPriorityList());
        // Split on commas, trimmed and lowercased, with empty items dropped.
        st.setAudioPriority(" Eng , ,DE ,");
        assertEquals(Arrays.asList("eng", "de"), st.audioPriorityList());

        assertEquals(Names.DEFAULT_MARKER, st.marker());
        st.setMarker(" X- ");
        assertEquals("X-", st.marker());
        st.setMarker("   ");
        assertEquals(Names.DEFAULT_MARKER, st.marker());
    }

    /** Key-sorted text of a JSON tree, so map order does not matter. */
    static String canon(Object o) throws Exception {
        // A TreeMap sorts the keys, and its toString gives {k=v, ...} over each canonical value;
        // arrays keep their element order.
        if (o instanceof JSONObject) {
            TreeMap<String, String> m = new TreeMap<>();
            for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, canon(((JSONObject) o).get(k)));
            }
            return m.toString();
        }
        if (o instanceof JSONArray) {
            List<String> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) o).length(); i++) l.add(canon(((JSONArray) o).get(i)));
            return l.toString();
        }
        return String.valueOf(o);
    }

    @Test public void storeRoundTripDropsExpiredAndSurvivesCorruption() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // now stamps the fresh resume entries; the entry saved at time 0 is expired and must not
        // load.
        long now = System.currentTimeMillis();
        FilmState s = new FilmState();
        s.addDir(false, "d", "Films", "content://t/d");
        s.addDir(false, "p", "Mine", "content://t/p");
        s.addDir(true, "sd", "Subs sv", "content://t/s");
        // FileEntry takes path, name, uri, size and modified time, as they are read back below;
        // the film id becomes d|a/A.mkv.
        s.applyScan("d", Arrays.asList(new FilmState.FileEntry("a/A.mkv", "A.mkv", "content://t/a", 123, 456)));
        s.applyScan("p", Arrays.asList(new FilmState.FileEntry("B.mkv", "B.mkv", "content://t/b", 7, 8)));
        s.setPrivate("p", true);
        FilmState.Film a = s.film("d|a/A.mkv");
        s.setResume(a.id, 61_000, 7_200_000, now);
        s.setResume("p|B.mkv", 62_000, 0, now);
        s.setResume("d|old.mkv", 63_000, 0, 0);
        s.addRecent(a);
        s.addPlan(a);
        FilmState.SubPrefs pr = s.prefs(a.id);
        pr.sub2 = "sd|x.srt";
        pr.scale = 0.8;
        pr.top = true;
        s.prefs("d|empty.mkv");
        s.saveSync(a.id, "sd|x.srt", Arrays.asList(new SubSync.Point(1.5, 2.25, "Hej")));
        s.affixes.add(new SubNames.Affix("_eng", false));
        s.replaceLists.put("sv", "fan = sjutton");

        Store st = new Store(app);
        st.saveState(s);
        st.saveFiles(s, "d");
        st.saveFiles(s, "p");
        File dir = app.getFilesDir();
        // Waits for both files rather than assuming they exist when the save calls return.
        Fixture.waitFor(() -> new File(dir, "state.json").exists() && new File(dir, "files_p.json").exists());

        FilmState got = st.load();
        assertNull(got.getResume("d|old.mkv"));
        FilmState.Resume r = got.getResume(a.id);
        assertEquals("61000 7200000 " + now, r.pos + " " + r.dur + " " + r.saved);
        assertEquals(62_000, got.resumePos("p|B.mkv"));
        FilmState.Film g = got.film(a.id);
        assertEquals("A.mkv content://t/a 123 456", g.name + " " + g.uri + " " + g.size + " " + g.modified);
        FilmState.SubPrefs q = got.prefs.get(a.id);
        // sub1, pos and off were never set, so their defaults come back: null, -1 and false.
        assertEquals("null sd|x.srt 0.8 -1 true false", q.sub1 + " " + q.sub2 + " " + q.scale + " " + q.pos
                + " " + q.top + " " + q.off);
        SubSync.Point pt = got.syncFor(a.id, "sd|x.srt").points.get(0);
        assertEquals("1.5 2.25 Hej", pt.subS + " " + pt.videoS + " " + pt.text);
        assertFalse(got.affixes.get(0).prefix);
        // Applies the same expiry to the in-memory state, so both sides lack the old entry before
        // the JSON is compared.
        s.cleanResume(now);
        assertEquals(canon(s.toJson()), canon(got.toJson()));

        // An unparsable state file must load as an empty state, not throw.
        Files.write(new File(dir, "state.json").toPath(), "{oops".getBytes());
        assertTrue(new Store(app).load().filmDirs.isEmpty());
    }
}
