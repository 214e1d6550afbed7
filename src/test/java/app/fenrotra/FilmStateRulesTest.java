/*
 * Tests FilmState directly, with no activity: scanning and rescanning folders, private folders,
 * resume limits and retention, the recent and plan strips, stepping through a folder, and subtitle
 * lookup with sync storage. The helpers build FileEntry lists and pull ids out of results. Film
 * ids are written as folder id, '|', then the path key, and the assertions compare those strings.
 */
package app.fenrotra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** FilmState's scan, move, privacy, resume and strip rules. */
@RunWith(RobolectricTestRunner.class)
public class FilmStateRulesTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86_400_000L;

    /**
     * The name is the last path part of key, the uri is "u:" plus key, and the size is taken from
     * the caller.
     */
    static FilmState.FileEntry e(String key, long size) {
        return new FilmState.FileEntry(key, Names.lastPart(key), "u:" + key, size, 1);
    }

    /**
     * A mutable copy, so a test can append entries to it.
     */
    static List<FilmState.FileEntry> l(FilmState.FileEntry... f) { return new ArrayList<>(Arrays.asList(f)); }

    static List<String> ids(List<FilmState.Named> l) {
        List<String> out = new ArrayList<>();
        for (FilmState.Named n : l) out.add(n.id);
        return out;
    }

    /**
     * The first scan of "d" holds four films plus notes.txt. The second scan is what the
     * assertions check.
     */
    @Test public void rescanMovesDataOfUniqueMatchesOnlyAndRefusesEmpty() {
        FilmState s = new FilmState();
        s.addDir(false, "d", "Films", "t");
        s.applyScan("d", l(e("a/One.mkv", 100), e("Two.mp4", 200), e("x/Same.mkv", 50), e("Zero.mkv", 0),
                e("notes.txt", 5)));
        // One, Same and Zero each get a position, so the test can see which of them carries its
        // data over.
        for (String k : new String[]{"a/One.mkv", "x/Same.mkv", "Zero.mkv"}) s.setResume("d|" + k, 60_000, 0, 1);
        s.prefs("d|a/One.mkv").top = true;
        s.saveSync("d|a/One.mkv", "s|x.srt", Arrays.asList(new SubSync.Point(1, 2, "c")));
        // Plan gets Two then One. Recent gets One last, so One is at its front.
        s.addPlan(s.film("d|Two.mp4"));
        s.addPlan(s.film("d|a/One.mkv"));
        s.addRecent(s.film("d|Two.mp4"));
        s.addRecent(s.film("d|a/One.mkv"));

        // One moved; Two gone while Three (same size, other name) appeared; Same has two equal
        // candidates; Zero has no size to tell it by.
        FilmState.ScanSummary sum = s.applyScan("d", l(e("b/One.mkv", 100), e("Three.mkv", 200),
                e("y/Same.mkv", 50), e("z/Same.mkv", 50), e("q/Zero.mkv", 0)));
        // Only One is migrated: same name and size (100) under a new path. Three has Two's size
        // but another name, Same has two candidates of size 50, and Zero has size 0.
        assertEquals(1, sum.migrated);
        // The second scan has five films. The one migrated entry is not counted as added, so 5 − 1
        // = 4.
        assertEquals(4, sum.added);
        // The old films are One, Two, Same and Zero, and notes.txt is not counted. One was
        // migrated, so 4 − 1 = 3 are removed.
        assertEquals(3, sum.removed);
        // The position follows the migrated film to its new id and leaves no entry under the old
        // one.
        assertEquals(60_000, s.resumePos("d|b/One.mkv"));
        assertEquals(-1, s.resumePos("d|a/One.mkv"));
        assertTrue(s.prefs.get("d|b/One.mkv").top);
        assertNotNull(s.syncFor("d|b/One.mkv", "s|x.srt"));
        // Plan and recent keep their order, with the new id in the old film's place.
        assertEquals(Arrays.asList("d|Two.mp4", "d|b/One.mkv"), ids(s.plan));
        assertEquals(Arrays.asList("d|b/One.mkv", "d|Two.mp4"), ids(s.recent));
        // lastId is rewritten to the new id as well.
        assertEquals("d|b/One.mkv", s.lastId);
        // Neither the ambiguous match nor the zero-size file inherits data.
        assertEquals(-1, s.resumePos("d|y/Same.mkv"));
        assertEquals(-1, s.resumePos("d|q/Zero.mkv"));
        // Data of files gone is kept, not deleted.
        assertEquals(60_000, s.resumePos("d|x/Same.mkv"));

        // Empty after files: unmounted, nothing changes. A never-scanned folder may be empty.
        assertNull(s.applyScan("d", l()));
        // Still the five films of the second scan, so the empty result changed nothing.
        assertEquals(5, s.films("-").size());
        // A folder never scanned still gets a summary for an empty list.
        assertNotNull(s.applyScan("other", l()));
    }

    /**
     * Covers marking a folder private, renaming inside it, switching privacy back off, and
     * forgetting a film while private.
     */
    @Test public void privateFolderHashesPositionsAndLeavesStrips() {
        FilmState s = new FilmState();
        s.addDir(false, "d", "Films", "t");
        s.addDir(false, "p", "Mine", "t2");
        s.applyScan("p", l(e("s/A.mkv", 9)));
        s.applyScan("d", l(e("B.mkv", 9)));
        String a = "p|s/A.mkv";
        s.setResume(a, 60_000, 0, 1);
        s.addRecent(s.film("d|B.mkv"));
        s.addRecent(s.film(a));
        assertEquals(a, s.lastId);

        // Marking "p" private moves its positions into privateResume under the SHA-256 of the film
        // id. resumePos still finds them through the plain id.
        s.setPrivate("p", true);
        assertFalse(s.resume.containsKey(a));
        String h = FilmState.sha256(a);
        assertEquals(60_000, s.privateResume.get(h).pos);
        assertEquals(60_000, s.resumePos(a));
        // The private film also leaves recent, and lastId, which pointed at it, is cleared.
        assertEquals(Arrays.asList("d|B.mkv"), ids(s.recent));
        assertNull(s.lastId);
        // Adding a private film to recent afterwards leaves both recent and lastId unchanged.
        s.addRecent(s.film(a));
        assertEquals(1, s.recent.size());
        assertNull(s.lastId);

        // A rename inside the private folder re-keys the hashed entry; new saves stay hashed.
        FilmState.Film r = s.renameFilm(a, "A2.mkv", "u2");
        assertEquals("p|s/A2.mkv", r.id);
        assertEquals(60_000, s.resumePos(r.id));
        s.setResume(r.id, 90_000, 0, 1);
        // Still one hashed entry after the save: the entry was re-keyed, not copied.
        assertEquals(1, s.privateResume.size());
        assertTrue(s.resume.isEmpty());

        // Turning privacy off moves the hashed entry back under the plain id.
        s.setPrivate("p", false);
        assertEquals(90_000, s.resume.get(r.id).pos);
        assertTrue(s.privateResume.isEmpty());
        // Forgetting a film clears the hashed store too.
        s.setPrivate("p", true);
        // Removing the film also empties privateResume. Renaming the removed id afterwards returns
        // null.
        s.removeFilm(r.id);
        assertTrue(s.privateResume.isEmpty());
        assertNull(s.renameFilm(r.id, "x.mkv", "u"));
    }

    /**
     * Each case overwrites the same id, and resumePos gives -1 where the position is not kept.
     */
    @Test public void resumeThresholdsAndRetention() {
        FilmState s = new FilmState();
        long now = 100 * DAY;
        // With no duration, positions under 30_000 ms give -1. With a duration of 6_000_000 ms,
        // 5_700_000 (95 %) already gives -1, and one millisecond less is kept.
        long[][] cases = {          // pos, dur, expected
                {29_999, 0, -1}, {30_000, 0, 30_000}, {5_699_999, 6_000_000, 5_699_999},
                {5_700_000, 6_000_000, -1}};
        for (long[] c : cases) {
            s.setResume("x|f.mkv", c[0], c[1], now);
            assertEquals(c[2], s.resumePos("x|f.mkv"));
        }
        assertEquals(-1, s.resumePos("x|none.mkv"));
        s.clearResume("x|f.mkv");
        assertNull(s.getResume("x|f.mkv"));

        // Retention is 28 days: an entry saved exactly 28 days before now stays, and one saved 1
        // ms earlier is dropped.
        s.setResume("x|keep.mkv", 40_000, 0, now - 28 * DAY);
        s.setResume("x|old.mkv", 40_000, 0, now - 28 * DAY - 1);
        // The same old entry placed in privateResume is dropped by cleanResume too.
        s.privateResume.put("h", s.getResume("x|old.mkv"));
        s.cleanResume(now);
        assertEquals(40_000, s.resumePos("x|keep.mkv"));
        assertNull(s.getResume("x|old.mkv"));
        assertTrue(s.privateResume.isEmpty());
    }

    @Test public void stripsLimitsAndForgetting() {
        FilmState s = new FilmState();
        s.addDir(false, "d", "Films", "t");
        s.addDir(false, "g", "Gone", "t2");
        List<FilmState.FileEntry> f = l();
        // Eleven films, F0 to F10, one more than the plan holds.
        for (int i = 0; i < 11; i++) f.add(e("F" + i + ".mkv", 9));
        s.applyScan("d", f);
        s.applyScan("g", l(e("G.mkv", 9)));
        // Recent holds five. Adding F0 to F5 drops F0, and re-adding F3 moves it to the front
        // without a second copy.
        s.addRecent(s.film("d|F0.mkv"));
        for (int i = 1; i < 6; i++) s.addRecent(s.film("d|F" + i + ".mkv"));
        s.addRecent(s.film("d|F3.mkv"));
        assertEquals(Arrays.asList("d|F3.mkv", "d|F5.mkv", "d|F4.mkv", "d|F2.mkv", "d|F1.mkv"), ids(s.recent));

        // The plan takes ten films. F10 is refused, and re-adding F4, already there, returns true.
        for (int i = 0; i < 10; i++) assertTrue(s.addPlan(s.film("d|F" + i + ".mkv")));
        assertFalse(s.addPlan(s.film("d|F10.mkv")));
        assertTrue(s.addPlan(s.film("d|F4.mkv")));
        // Moving the first item up or the last item down changes nothing. Only movePlan(0, 1)
        // swaps, giving F1, F0, F2. F9 is still at index 9, so re-adding F4 did not move it.
        s.movePlan(0, -1);
        s.movePlan(9, 1);
        s.movePlan(0, 1);
        assertEquals(Arrays.asList("d|F1.mkv", "d|F0.mkv", "d|F2.mkv"), ids(s.plan).subList(0, 3));
        assertEquals("d|F9.mkv", s.plan.get(9).id);

        // Forgetting a film drops all its state; removing a folder sweeps the strips.
        String id = "d|F3.mkv";
        s.setResume(id, 60_000, 0, 1);
        s.prefs(id).off = true;
        s.saveSync(id, "s", Arrays.asList(new SubSync.Point(1, 1, "")));
        // Removing the film drops its resume, prefs, sync and strip entries, and clears lastId,
        // which pointed at it.
        s.removeFilm(id);
        assertNull(s.film(id));
        assertNull(s.getResume(id));
        assertFalse(s.prefs.containsKey(id) || s.sync.containsKey(id) || ids(s.recent).contains(id)
                || ids(s.plan).contains(id));
        assertNull(s.lastId);
        s.plan.clear();
        s.addPlan(s.film("g|G.mkv"));
        s.addRecent(s.film("g|G.mkv"));
        // Removing folder "g" takes its film out of plan and recent and clears lastId.
        s.removeDir("g");
        assertTrue(s.plan.isEmpty());
        assertFalse(ids(s.recent).contains("g|G.mkv"));
        assertNull(s.lastId);
    }

    /**
     * Covers a re-added tree, stepping through films of one subfolder, and the marker prefix.
     */
    @Test public void prevNextStayInFolderAndSkipMarked() {
        FilmState s = new FilmState();
        s.addDir(false, "d", "Films", "t");
        s.addDir(false, "o", "Other", "t2");
        // The same tree again keeps its first id and takes the new label.
        assertEquals("o", s.addDir(false, "o2", "Renamed", "t2").id);
        assertEquals("Renamed", s.filmDir("o").name);
        assertEquals(2, s.filmDirs.size());
        String m = Names.DEFAULT_MARKER;
        // Only s/A, s/b, s/c and the marked B2 are films in "s". B1 sits one level deeper, B3 at
        // the root, B4 in another folder, and D.srt is not a film.
        s.applyScan("d", l(e("s/b.mkv", 1), e("s/A.mkv", 1), e("s/" + m + "B2.mkv", 1), e("s/c.mkv", 1),
                e("s/D.srt", 1), e("s/t/B1.mkv", 1), e("B3.mkv", 1)));
        s.applyScan("o", l(e("s/B4.mkv", 1)));
        FilmState.Film a = s.film("d|s/A.mkv");
        // Stepping goes A, b, c and skips the marked file. There is no wrap-around at either end.
        FilmState.Film b = s.nextInFolder(a, m);
        assertEquals("d|s/b.mkv", b.id);
        assertEquals("d|s/c.mkv", s.nextInFolder(b, m).id);
        assertNull(s.nextInFolder(s.film("d|s/c.mkv"), m));
        assertEquals("d|s/b.mkv", s.prevInFolder(s.film("d|s/c.mkv"), m).id);
        assertNull(s.prevInFolder(a, m));
        // From a marked film: the next film after its name without the marker.
        FilmState.Film mk = s.film("d|s/" + m + "B2.mkv");
        // With the marker stripped, B2 sorts between b and c, so its neighbours are c and b.
        assertEquals("d|s/c.mkv", s.nextInFolder(mk, m).id);
        assertEquals("d|s/b.mkv", s.prevInFolder(mk, m).id);
        assertEquals(1, s.marked(m).size());
    }

    /**
     * s/A.mkv sees two subtitle files: one from the subtitle folder, and one in its own subfolder
     * with a "film:" prefix and the "(film)" label. s/t/A.ass, the root A.srt and A.txt are left
     * out.
     */
    @Test public void subtitlesSeenByAFilmAndSyncPerFile() {
        FilmState s = new FilmState();
        s.addDir(false, "d", "Films", "t");
        // true makes this a subtitle folder. Its label "Subs sv" is what dirLabel shows.
        s.addDir(true, "sd", "Subs sv", "t3");
        s.applyScan("d", l(e("s/A.mkv", 1), e("s/A.srt", 1), e("s/t/A.ass", 1), e("A.srt", 1)));
        s.applyScan("sd", l(e("x/A.ssa", 1), e("A.txt", 1)));
        FilmState.Film a = s.film("d|s/A.mkv");
        List<String> ids = new ArrayList<>();
        for (SubNames.SubFile f : s.subIndexFor(a)) ids.add(f.id() + " " + f.dirLabel);
        assertEquals(Arrays.asList("sd|x/A.ssa Subs sv", "film:d|s/A.srt (film)"), ids);
        assertEquals("s/A.srt", s.subFileById(a, "film:d|s/A.srt").key);
        // A subtitle from the film folder is found only by its "film:" id.
        assertNull(s.subFileById(a, "d|s/A.srt"));

        List<SubSync.Point> p = new ArrayList<>(Arrays.asList(new SubSync.Point(1, 2, "c")));
        s.saveSync(a.id, "sd|x/A.ssa", p);
        // Changing the list after saving leaves the stored points unchanged.
        p.add(new SubSync.Point(3, 4, "d"));
        assertEquals(1, s.syncFor(a.id, "sd|x/A.ssa").points.size());
        assertNull(s.syncFor(a.id, "film:d|s/A.srt"));
        // Saving an empty list removes the sync entry.
        s.saveSync(a.id, "sd|x/A.ssa", new ArrayList<>());
        assertNull(s.syncFor(a.id, "sd|x/A.ssa"));
    }
}
