package app.fenrotra;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole library, in memory, together with its JSON form. Paths and URIs are plain strings.
 *
 * Three rules live here:
 *  - Position data for a private folder is keyed by hash and held apart from the main map.
 *  - Anything keyed by film id moves with the id on a rename or a detected move.
 *  - A scan never deletes position data on its own. A folder that reads as empty after having
 *    files is treated as unmounted.
 */
public final class FilmState {

  public static final long RESUME_MIN_MS = 30_000;
  /** Past 95 percent, count as finished rather than remembering a few frames from the end. */
  public static final double RESUME_MAX_PCT = 0.95;
  public static final int RESUME_TTL_DAYS = 28;
  public static final int PLAN_MAX = 10;
  public static final int RECENT_MAX = 5;

  public static final class Resume {
    /**
     * pos and dur are in milliseconds. saved holds the now given to setResume and is compared
     * against cleanResume's now in the same units.
     */
    public long pos, dur, saved;
  }

  public static final class Named {
    public final String id, name;
    public Named(String id, String name) { this.id = id; this.name = name; }
  }

  public static final class SubPrefs {
    public boolean off, top;
    public String sub1, sub2;
    /**
     * -1 means unset for scale and pos; empty() and toJson both test for values below 0.
     */
    public double scale = -1;
    public int pos = -1;
    boolean empty() {
      return !off && !top && sub1 == null && sub2 == null && scale < 0 && pos < 0;
    }
  }

  public static final class SyncEntry {
    public String subId;
    public final List<SubSync.Point> points = new ArrayList<>();
  }

  public static final class ScanSummary {
    public int added, removed, migrated;
  }

  /** A folder the app may read. treeUri is opaque here. */
  public static final class DirInfo {
    public final String id;
    public String name;
    public final String treeUri;
    public boolean isPrivate;
    public DirInfo(String id, String name, String treeUri) {
      this.id = id; this.name = name; this.treeUri = treeUri;
    }
  }

  /** A file as returned by a scan. uri is whatever the platform layer needs to open it later. */
  public static final class FileEntry {
    public final String key, name, uri;
    public final long size, modified;
    public FileEntry(String key, String name, String uri, long size, long modified) {
      this.key = key; this.name = name; this.uri = uri; this.size = size; this.modified = modified;
    }
  }

  /** A film resolved against its directory, carrying what one row needs. */
  public static final class Film {
    public final String dirId, key, id, name, uri;
    public final long size, modified;

    Film(String dirId, FileEntry f) {
      this.dirId = dirId; this.key = f.key; this.id = filmId(dirId, f.key);
      this.name = f.name; this.uri = f.uri; this.size = f.size; this.modified = f.modified;
    }

    /** Folder grouping key: directory plus path, so two roots never merge. */
    public String folderKey() {
      return dirId + "|" + Names.folderPart(key);
    }
  }

  public final List<DirInfo> filmDirs = new ArrayList<>();
  public final List<DirInfo> subDirs = new ArrayList<>();
  /** Scanned files, per directory id. */
  public final Map<String, List<FileEntry>> files = new HashMap<>();

  public final Map<String, Resume> resume = new HashMap<>();
  /** Keyed by hash(filmId) so it stays apart from the rest of the library. */
  public final Map<String, Resume> privateResume = new HashMap<>();
  public final List<Named> recent = new ArrayList<>();
  public final List<Named> plan = new ArrayList<>();
  public String lastId;

  public final Map<String, SubPrefs> prefs = new HashMap<>();
  public final Map<String, SyncEntry> sync = new HashMap<>();
  public final List<SubNames.Affix> affixes = new ArrayList<>();
  /** Opaque list bodies, stored as given. */
  public final Map<String, String> replaceLists = new HashMap<>();

  /**
   * Lazily built map of video films by id. Null means stale. Every change to filmDirs or files
   * must reset it to null so the next lookup rebuilds it.
   */
  private Map<String, Film> idx;

  /**
   * Ids join directory and key with '|', and dirOf splits at the first one, so keys may contain
   * '|' but directory ids must not. Example: filmId("d1", "a|b.mkv") is "d1|a|b.mkv", and dirOf
   * gives back "d1".
   */
  public static String filmId(String dirId, String key) { return dirId + "|" + key; }

  public static String dirOf(String filmId) {
    int i = filmId.indexOf('|');
    return i < 0 ? filmId : filmId.substring(0, i);
  }

  public static String sha256(String text) {
    try {
      byte[] h = MessageDigest.getInstance("SHA-256")
          .digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder();
      // Two lowercase hex digits per byte, 64 characters in all.
      for (byte b : h) out.append(String.format("%02x", b));
      return out.toString();
    } catch (Exception e) {
      // If SHA-256 cannot be obtained, the input comes back unchanged, so keys stay stable but are
      // not hashed.
      return text;
    }
  }

  public DirInfo filmDir(String id) {
    for (DirInfo d : filmDirs) if (d.id.equals(id)) return d;
    return null;
  }

  public DirInfo subDir(String id) {
    for (DirInfo d : subDirs) if (d.id.equals(id)) return d;
    return null;
  }

  public boolean isPrivate(String filmId) {
    DirInfo d = filmDir(dirOf(filmId));
    return d != null && d.isPrivate;
  }

  private void reindex() {
    idx = new HashMap<>();
    for (DirInfo d : filmDirs) {
      List<FileEntry> l = files.get(d.id);
      if (l == null) continue;
      for (FileEntry f : l) {
        if (Names.isVideo(f.name)) idx.put(filmId(d.id, f.key), new Film(d.id, f));
      }
    }
  }

  public Film film(String id) {
    if (idx == null) reindex();
    return id == null ? null : idx.get(id);
  }

  /** Films without the marker, and films with it, each sorted by name. */
  public List<Film> films(String marker) { return filmList(marker, false); }
  public List<Film> marked(String marker) { return filmList(marker, true); }

  private List<Film> filmList(String marker, boolean wantMarked) {
    if (idx == null) reindex();
    List<Film> out = new ArrayList<>();
    for (Film f : idx.values()) {
      if (Names.isMarked(f.name, marker) == wantMarked) out.add(f);
    }
    Collections.sort(out, new Comparator<Film>() {
      @Override public int compare(Film a, Film b) {
        // Ties on name fall back to id, so the order is total and the same on every call.
        int c = a.name.compareToIgnoreCase(b.name);
        return c != 0 ? c : a.id.compareTo(b.id);
      }
    });
    return out;
  }

  public Film nextInFolder(Film cur, String marker) {
    Film best = null;
    String cn = Names.unmarkedName(cur.name, marker);
    for (Film f : films(marker)) {
      if (!f.folderKey().equals(cur.folderKey())) continue;
      // Skips films sorting before cur. Among films sharing cur's name, only those with a larger
      // id count as later; cur itself is skipped because its id compares equal.
      if (f.name.compareToIgnoreCase(cn) <= 0
          && !(f.name.compareToIgnoreCase(cn) == 0 && f.id.compareTo(cur.id) > 0)) continue;
      // On equal names the first one seen is kept, and films() sorts ties by id, so the lowest id
      // wins.
      if (best == null || f.name.compareToIgnoreCase(best.name) < 0) best = f;
    }
    return best;
  }

  public Film prevInFolder(Film cur, String marker) {
    Film best = null;
    String cn = Names.unmarkedName(cur.name, marker);
    for (Film f : films(marker)) {
      if (!f.folderKey().equals(cur.folderKey())) continue;
      // Only strictly smaller names qualify, so a film sharing cur's name is never returned as the
      // previous one.
      if (f.name.compareToIgnoreCase(cn) >= 0) continue;
      if (best == null || f.name.compareToIgnoreCase(best.name) > 0) best = f;
    }
    return best;
  }

  /** Subtitles visible to a film: the subtitle folders plus the film's own folder. Nothing else. */
  public List<SubNames.SubFile> subIndexFor(Film f) {
    List<SubNames.SubFile> out = new ArrayList<>();
    for (DirInfo d : subDirs) {
      List<FileEntry> l = files.get(d.id);
      if (l == null) continue;
      for (FileEntry e : l) {
        if (Names.isSub(e.name)) {
          out.add(new SubNames.SubFile(d.id, d.name, e.key, e.name, e.uri, e.modified));
        }
      }
    }
    List<FileEntry> own = files.get(f.dirId);
    if (own != null) {
      String folder = Names.folderPart(f.key);
      for (FileEntry e : own) {
        if (Names.isSub(e.name) && Names.folderPart(e.key).equals(folder)) {
          // Subtitles beside the film get the source id "film:" plus the directory id. This keeps
          // them distinct from a subtitle folder with the same id. Only the film's own folder is
          // included, not folders below it.
          out.add(new SubNames.SubFile("film:" + f.dirId, "(film)", e.key, e.name, e.uri, e.modified));
        }
      }
    }
    return out;
  }

  public SubNames.SubFile subFileById(Film f, String subId) {
    if (subId == null) return null;
    // Rebuilds the whole subtitle index on each call.
    for (SubNames.SubFile s : subIndexFor(f)) if (s.id().equals(subId)) return s;
    return null;
  }

  // --- directories ------------------------------------------------------------------------

  public DirInfo addDir(boolean asSub, String id, String name, String treeUri) {
    List<DirInfo> l = asSub ? subDirs : filmDirs;
    for (DirInfo d : l) {
      // Folders are deduplicated by tree URI. On a match the given id is ignored and only the name
      // is refreshed.
      if (d.treeUri.equals(treeUri)) {
        d.name = name;
        return d;
      }
    }
    DirInfo d = new DirInfo(id, name, treeUri);
    l.add(d);
    idx = null;
    return d;
  }

  /** Removing a directory drops what was scanned from it and the strip entries pointing into it. */
  public void removeDir(String id) {
    // Walks backwards so removals do not shift indices still to be visited.
    for (int i = filmDirs.size() - 1; i >= 0; i--) if (filmDirs.get(i).id.equals(id)) filmDirs.remove(i);
    for (int i = subDirs.size() - 1; i >= 0; i--) if (subDirs.get(i).id.equals(id)) subDirs.remove(i);
    files.remove(id);
    idx = null;
    // Runs after the lists are updated, so entries pointing into the removed directory are found
    // missing.
    forgetMissing();
  }

  /**
   * Toggling privacy moves the folder's position data across the boundary; turning it on also
   * takes the folder's films out of the recent strip.
   */
  public void setPrivate(String dirId, boolean on) {
    DirInfo d = filmDir(dirId);
    // An unchanged flag returns early, so entries are never moved or hashed twice.
    if (d == null || d.isPrivate == on) return;
    d.isPrivate = on;
    List<FileEntry> l = files.get(dirId);
    // Without scanned files only the flag changes. Position data for films not yet scanned stays
    // in whichever map it was in.
    if (l == null) return;
    for (FileEntry f : l) {
      String id = filmId(dirId, f.key);
      if (on) {
        Resume r = resume.remove(id);
        if (r != null) privateResume.put(sha256(id), r);
        removeRecent(id);
        // Clearing lastId as well keeps the private film from being offered as the last one
        // played.
        if (id.equals(lastId)) lastId = null;
      } else {
        Resume r = privateResume.remove(sha256(id));
        if (r != null) resume.put(id, r);
      }
    }
  }

  /**
   * Sweep away recents and plan entries whose folder is gone. Called when a directory is removed,
   * so the strips stop offering films that can no longer be opened. Position data is left to age
   * out on its own.
   */
  private void forgetMissing() {
    for (int i = recent.size() - 1; i >= 0; i--) {
      if (filmDir(dirOf(recent.get(i).id)) == null) recent.remove(i);
    }
    for (int i = plan.size() - 1; i >= 0; i--) {
      if (filmDir(dirOf(plan.get(i).id)) == null) plan.remove(i);
    }
    if (lastId != null && filmDir(dirOf(lastId)) == null) lastId = null;
  }

  // --- scanning ---------------------------------------------------------------------------

  /**
   * Replace what a directory shows, detecting renames safely.
   *
   * @return null when the fresh list is empty while the directory had files before — assumed to
   *     mean the drive is not mounted. Nothing is changed in that case.
   */
  public ScanSummary applyScan(String dirId, List<FileEntry> fresh) {
    List<FileEntry> old = files.get(dirId);
    // Only an empty result after a non-empty one is refused. A first scan, or a rescan of an
    // already empty directory, may store an empty list.
    if (fresh.isEmpty() && old != null && !old.isEmpty()) return null;
    ScanSummary sum = new ScanSummary();

    Map<String, FileEntry> map = new HashMap<>();
    if (old != null) for (FileEntry f : old) map.put(f.key, f);
    Map<String, FileEntry> freshMap = new HashMap<>();
    for (FileEntry f : fresh) freshMap.put(f.key, f);

    List<String> gone = new ArrayList<>();
    List<String> appeared = new ArrayList<>();
    for (String k : map.keySet()) {
      if (!freshMap.containsKey(k) && Names.isVideo(map.get(k).name)) gone.add(k);
    }
    for (String k : freshMap.keySet()) {
      if (!map.containsKey(k) && Names.isVideo(freshMap.get(k).name)) appeared.add(k);
    }

    // A move within the same directory is matched by size and name.
    // Ambiguous matches are left alone.
    for (String g : new ArrayList<>(gone)) {
      FileEntry og = map.get(g);
      // A zero or unknown size cannot tell files apart, so such entries are never matched as
      // moves.
      if (og.size <= 0) continue;
      String match = null;
      int count = 0;
      for (String a : appeared) {
        FileEntry na = freshMap.get(a);
        // Size and name must both be equal. Every candidate is counted so that two equal copies
        // leave count at 2 and nothing moves.
        if (na.size == og.size && na.name.equals(og.name)) { match = a; count++; }
      }
      if (count != 1) continue;
      moveData(filmId(dirId, g), filmId(dirId, match));
      gone.remove(g);
      // The matched key leaves the appeared list, so a second gone entry with the same name and
      // size finds no candidate and stays unmatched.
      appeared.remove(match);
      sum.migrated++;
    }

    sum.added = appeared.size();
    sum.removed = gone.size();    // counted, not deleted
    // Stores a copy, so later changes to the caller's list do not alter the library.
    files.put(dirId, new ArrayList<>(fresh));
    idx = null;
    return sum;
  }

  private void moveData(String from, String to) {
    Resume r = resume.remove(from);
    if (r != null) resume.put(to, r);
    // The private store is keyed by hash, so both ids are hashed and the entry is re-keyed under
    // the hash of the new id.
    r = privateResume.remove(sha256(from));
    if (r != null) privateResume.put(sha256(to), r);
    SubPrefs p = prefs.remove(from);
    if (p != null) prefs.put(to, p);
    SyncEntry s = sync.remove(from);
    if (s != null) sync.put(to, s);
    for (int i = 0; i < recent.size(); i++) {
      // Named is immutable, so the entry is replaced in place, keeping its position in the strip.
      if (recent.get(i).id.equals(from)) recent.set(i, new Named(to, recent.get(i).name));
    }
    for (int i = 0; i < plan.size(); i++) {
      if (plan.get(i).id.equals(from)) plan.set(i, new Named(to, plan.get(i).name));
    }
    if (from.equals(lastId)) lastId = to;
  }

  /**
   * A rename made by the user. The entry gets the new name and URI and keeps its folder, size and
   * modified time; its data then moves to the new id.
   *
   * @return the renamed film under its new id, or null when the old id is unknown.
   */
  public Film renameFilm(String oldId, String newName, String newUri) {
    Film f = film(oldId);
    if (f == null) return null;
    List<FileEntry> l = files.get(f.dirId);
    String newKey = Names.withName(f.key, newName);
    for (int i = 0; i < l.size(); i++) {
      if (l.get(i).key.equals(f.key)) {
        l.set(i, new FileEntry(newKey, newName, newUri, f.size, f.modified));
        break;
      }
    }
    // Reset before the lookup below so the new key is found.
    idx = null;
    String newId = filmId(f.dirId, newKey);
    moveData(oldId, newId);
    // The index holds only video names, so a new name that is not a video gives null here.
    return film(newId);
  }

  /**
   * A deletion made by the user. Drops the entry and every bit of state tied to it — position
   * data, subtitle prefs and sync, strip entries. This only forgets the file.
   */
  public void removeFilm(String id) {
    Film f = film(id);
    if (f == null) return;
    List<FileEntry> l = files.get(f.dirId);
    for (int i = 0; i < l.size(); i++) {
      if (l.get(i).key.equals(f.key)) { l.remove(i); break; }
    }
    idx = null;
    resume.remove(id);
    // Both stores are cleared whatever the folder's privacy, so nothing is left behind if the flag
    // changed.
    privateResume.remove(sha256(id));
    prefs.remove(id);
    sync.remove(id);
    removeRecent(id);
    for (int i = plan.size() - 1; i >= 0; i--) {
      if (plan.get(i).id.equals(id)) plan.remove(i);
    }
    if (id.equals(lastId)) lastId = null;
  }

  // --- position memory --------------------------------------------------------------------

  private Map<String, Resume> storeFor(String filmId) {
    // Privacy is read at call time. A film whose directory is unknown goes to the public map under
    // its plain id.
    return isPrivate(filmId) ? privateResume : resume;
  }

  private String keyFor(String filmId) {
    return isPrivate(filmId) ? sha256(filmId) : filmId;
  }

  public void setResume(String filmId, long pos, long dur, long now) {
    Resume r = new Resume();
    r.pos = pos;
    r.dur = dur;
    r.saved = now;
    storeFor(filmId).put(keyFor(filmId), r);
  }

  public void clearResume(String filmId) {
    storeFor(filmId).remove(keyFor(filmId));
  }

  public Resume getResume(String filmId) {
    return storeFor(filmId).get(keyFor(filmId));
  }

  /** The position to seek back to, or -1 when there is nothing worth resuming. */
  public long resumePos(String filmId) {
    Resume r = getResume(filmId);
    if (r == null) return -1;
    // Positions under 30 seconds are not worth offering.
    if (r.pos < RESUME_MIN_MS) return -1;
    // An unknown duration (0 or less) skips the end check. Example: with dur 6_000_000 the cutoff
    // is 5_700_000, so pos 5_800_000 gives -1.
    if (r.dur > 0 && r.pos >= r.dur * RESUME_MAX_PCT) return -1;
    return r.pos;
  }

  /** Drops position data older than the retention window, over both maps. */
  public void cleanResume(long now) {
    // The long literal keeps the product in long arithmetic; 28 * 86_400_000 is 2_419_200_000,
    // which would overflow an int. Entries loaded without a "t" field have saved 0 and are dropped
    // on the first clean.
    long cutoff = now - RESUME_TTL_DAYS * 86_400_000L;
    for (Map<String, Resume> m : Arrays.asList(resume, privateResume)) {
      Iterator<Map.Entry<String, Resume>> it = m.entrySet().iterator();
      while (it.hasNext()) if (it.next().getValue().saved < cutoff) it.remove();
    }
  }

  // --- strips -----------------------------------------------------------------------------

  public void addRecent(Film f) {
    if (isPrivate(f.id)) return;    // private films do not reach the main strips
    // Removing first makes a replay move the film to the front instead of adding a duplicate; the
    // tail is then cut to RECENT_MAX.
    removeRecent(f.id);
    recent.add(0, new Named(f.id, f.name));
    while (recent.size() > RECENT_MAX) recent.remove(recent.size() - 1);
    lastId = f.id;
  }

  public void removeRecent(String id) {
    for (int i = recent.size() - 1; i >= 0; i--) if (recent.get(i).id.equals(id)) recent.remove(i);
  }

  public boolean addPlan(Film f) {
    // A film already planned counts as success even when the plan is full. False means only that
    // the plan is full.
    for (Named n : plan) if (n.id.equals(f.id)) return true;
    if (plan.size() >= PLAN_MAX) return false;
    plan.add(new Named(f.id, f.name));
    return true;
  }

  public void movePlan(int i, int delta) {
    int j = i + delta;
    // Both indices are checked against the current size, so after the removal j is still a valid
    // insert position.
    if (i < 0 || j < 0 || i >= plan.size() || j >= plan.size()) return;
    Named n = plan.remove(i);
    plan.add(j, n);
  }

  // --- subtitle state ---------------------------------------------------------------------

  public SubPrefs prefs(String filmId) {
    SubPrefs p = prefs.get(filmId);
    // Creates and stores an empty entry. pruneEmptyPrefs removes such entries, and toJson skips
    // them.
    if (p == null) {
      p = new SubPrefs();
      prefs.put(filmId, p);
    }
    return p;
  }

  public SubPrefs prefsOrNull(String filmId) { return prefs.get(filmId); }

  public void pruneEmptyPrefs() {
    Iterator<Map.Entry<String, SubPrefs>> it = prefs.entrySet().iterator();
    while (it.hasNext()) if (it.next().getValue().empty()) it.remove();
  }

  /** Sync applies only to the exact subtitle file it was made for; any other file is ignored. */
  public SyncEntry syncFor(String filmId, String subId) {
    SyncEntry s = sync.get(filmId);
    // A sync recorded for another subtitle file, or a null subId, yields null.
    return s != null && subId != null && subId.equals(s.subId) ? s : null;
  }

  public void saveSync(String filmId, String subId, List<SubSync.Point> points) {
    // An empty point list deletes the entry rather than storing one with no points.
    if (points.isEmpty()) {
      sync.remove(filmId);
      return;
    }
    SyncEntry s = new SyncEntry();
    s.subId = subId;
    // Each point is copied, so later changes to the caller's list or points do not reach the
    // stored entry.
    for (SubSync.Point p : points) s.points.add(new SubSync.Point(p.subS, p.videoS, p.text));
    sync.put(filmId, s);
  }

  // --- json -------------------------------------------------------------------------------

  private static JSONArray dirsJson(List<DirInfo> l) throws JSONException {
    JSONArray a = new JSONArray();
    for (DirInfo d : l) {
      a.put(new JSONObject()
          .put("id", d.id).put("name", d.name).put("tree", d.treeUri).put("priv", d.isPrivate));
    }
    return a;
  }

  private static JSONObject resumeJson(Map<String, Resume> m) throws JSONException {
    JSONObject o = new JSONObject();
    for (Map.Entry<String, Resume> e : m.entrySet()) {
      o.put(e.getKey(), new JSONObject()
          .put("p", e.getValue().pos).put("d", e.getValue().dur).put("t", e.getValue().saved));
    }
    return o;
  }

  private static JSONArray namedJson(List<Named> l) throws JSONException {
    JSONArray a = new JSONArray();
    for (Named n : l) a.put(new JSONObject().put("id", n.id).put("n", n.name));
    return a;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject o = new JSONObject();
    o.put("filmDirs", dirsJson(filmDirs)).put("subDirs", dirsJson(subDirs));
    o.put("resume", resumeJson(resume)).put("privateResume", resumeJson(privateResume));
    o.put("recent", namedJson(recent)).put("plan", namedJson(plan));
    // Omitted when null; fromJson reads it back as null only when the key is absent.
    if (lastId != null) o.put("last", lastId);

    JSONObject pr = new JSONObject();
    for (Map.Entry<String, SubPrefs> e : prefs.entrySet()) {
      SubPrefs p = e.getValue();
      if (p.empty()) continue;
      JSONObject x = new JSONObject();
      if (p.off) x.put("off", true);
      if (p.top) x.put("top", true);
      if (p.sub1 != null) x.put("s1", p.sub1);
      if (p.sub2 != null) x.put("s2", p.sub2);
      if (p.scale >= 0) x.put("scale", p.scale);
      if (p.pos >= 0) x.put("pos", p.pos);
      pr.put(e.getKey(), x);
    }
    o.put("prefs", pr);

    JSONObject sy = new JSONObject();
    for (Map.Entry<String, SyncEntry> e : sync.entrySet()) {
      JSONArray pts = new JSONArray();
      for (SubSync.Point p : e.getValue().points) {
        pts.put(new JSONObject().put("s", p.subS).put("v", p.videoS).put("t", p.text));
      }
      sy.put(e.getKey(), new JSONObject().put("sub", e.getValue().subId).put("pts", pts));
    }
    o.put("sync", sy);

    JSONArray af = new JSONArray();
    for (SubNames.Affix a : affixes) {
      af.put(new JSONObject().put("t", a.text).put("p", a.prefix));
    }
    o.put("affixes", af);

    JSONObject rl = new JSONObject();
    for (Map.Entry<String, String> e : replaceLists.entrySet()) rl.put(e.getKey(), e.getValue());
    o.put("replace", rl);
    return o;
  }

  private static void readDirs(JSONArray a, List<DirInfo> into) {
    if (a == null) return;
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o == null) continue;
      DirInfo d = new DirInfo(o.optString("id"), o.optString("name"), o.optString("tree"));
      d.isPrivate = o.optBoolean("priv");
      into.add(d);
    }
  }

  private static void readResume(JSONObject o, Map<String, Resume> into) {
    if (o == null) return;
    Iterator<String> it = o.keys();
    while (it.hasNext()) {
      String k = it.next();
      JSONObject v = o.optJSONObject(k);
      if (v == null) continue;
      Resume r = new Resume();
      r.pos = v.optLong("p");
      r.dur = v.optLong("d");
      r.saved = v.optLong("t");
      into.put(k, r);
    }
  }

  private static void readNamed(JSONArray a, List<Named> into) {
    if (a == null) return;
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o == null) continue;
      into.add(new Named(o.optString("id"), o.optString("n")));
    }
  }

  public static FilmState fromJson(JSONObject o) {
    FilmState s = new FilmState();
    readDirs(o.optJSONArray("filmDirs"), s.filmDirs);
    readDirs(o.optJSONArray("subDirs"), s.subDirs);
    readResume(o.optJSONObject("resume"), s.resume);
    readResume(o.optJSONObject("privateResume"), s.privateResume);
    readNamed(o.optJSONArray("recent"), s.recent);
    readNamed(o.optJSONArray("plan"), s.plan);
    s.lastId = o.has("last") ? o.optString("last") : null;

    JSONObject pr = o.optJSONObject("prefs");
    if (pr != null) {
      Iterator<String> it = pr.keys();
      while (it.hasNext()) {
        String k = it.next();
        JSONObject x = pr.optJSONObject(k);
        if (x == null) continue;
        SubPrefs p = new SubPrefs();
        p.off = x.optBoolean("off");
        p.top = x.optBoolean("top");
        // The has check keeps an absent value null instead of an empty string.
        p.sub1 = x.has("s1") ? x.optString("s1") : null;
        p.sub2 = x.has("s2") ? x.optString("s2") : null;
        // Absent values go back to -1, matching the unset marker used in empty().
        p.scale = x.has("scale") ? x.optDouble("scale") : -1;
        p.pos = x.has("pos") ? x.optInt("pos") : -1;
        s.prefs.put(k, p);
      }
    }

    JSONObject sy = o.optJSONObject("sync");
    if (sy != null) {
      Iterator<String> it = sy.keys();
      while (it.hasNext()) {
        String k = it.next();
        JSONObject x = sy.optJSONObject(k);
        if (x == null) continue;
        SyncEntry e = new SyncEntry();
        e.subId = x.optString("sub");
        JSONArray pts = x.optJSONArray("pts");
        if (pts != null) {
          for (int i = 0; i < pts.length(); i++) {
            JSONObject p = pts.optJSONObject(i);
            if (p != null) {
              e.points.add(new SubSync.Point(p.optDouble("s"), p.optDouble("v"), p.optString("t")));
            }
          }
        }
        s.sync.put(k, e);
      }
    }

    JSONArray af = o.optJSONArray("affixes");
    if (af != null) {
      for (int i = 0; i < af.length(); i++) {
        JSONObject a = af.optJSONObject(i);
        // A missing "p" defaults to a prefix.
        if (a != null) s.affixes.add(new SubNames.Affix(a.optString("t"), a.optBoolean("p", true)));
      }
    }
    JSONObject rl = o.optJSONObject("replace");
    if (rl != null) {
      Iterator<String> it = rl.keys();
      while (it.hasNext()) { String k = it.next(); s.replaceLists.put(k, rl.optString(k)); }
    }
    return s;
  }

  /** Scanned files of one directory, serialized apart from toJson. */
  public JSONArray filesJson(String dirId) throws JSONException {
    JSONArray a = new JSONArray();
    List<FileEntry> l = files.get(dirId);
    if (l != null) {
      for (FileEntry f : l) {
        a.put(new JSONObject()
            .put("k", f.key).put("n", f.name).put("u", f.uri).put("s", f.size).put("m", f.modified));
      }
    }
    return a;
  }

  /**
   * Replaces the directory's whole list and resets the index. A null array leaves an empty list.
   */
  public void loadFiles(String dirId, JSONArray a) {
    List<FileEntry> l = new ArrayList<>();
    if (a != null) {
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.optJSONObject(i);
        if (o == null) continue;
        l.add(new FileEntry(o.optString("k"), o.optString("n"), o.optString("u"),
            o.optLong("s"), o.optLong("m")));
      }
    }
    files.put(dirId, l);
    idx = null;
  }
}
