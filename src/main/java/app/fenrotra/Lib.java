/*
 * Keeps one process-wide engine that owns the settings, the store and the film state loaded from
 * that store, and runs all folder I/O through the replaceable files field on a two-thread pool.
 * Each background result is posted back to the main looper, and only there is it applied to state,
 * written through the store and announced to every registered listener. Scans are tracked per
 * directory id, so a second request for a busy directory joins the running scan instead of
 * starting another. Rename, delete, read, write and modification-time calls follow the same
 * pattern of working in the background and calling back on the main thread.
 */
package app.fenrotra;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongConsumer;

/** The library engine: the single owner of FilmState and the /scans cache.
 *  Scoped to the (application) process, so it outlives any activity. All
 *  scans run on a background thread; the result is kept, cached on disk, and
 *  broadcast to the registered listeners. */
public final class Lib {

    /**
     * Created on the first get call and kept for the life of the process.
     */
    private static Lib inst;

    /**
     * Stores the application context rather than the caller's, so the instance does not hold on to
     * an activity.
     */
    public static Lib get(Context c) {
        if (inst == null) inst = new Lib(c.getApplicationContext());
        return inst;
    }

    /** How a folder looks to the engine; replaceable through files. */
    public interface FileOps {
        List<FilmState.FileEntry> scan(Context c, Uri tree) throws IOException;
        Docs.Renamed rename(Context c, Uri tree, Uri doc, String newName) throws IOException;
        void delete(Context c, Uri doc) throws IOException;
        byte[] read(Context c, Uri doc) throws IOException;
        void writeText(Context c, Uri doc, String text) throws IOException;
        long lastModified(Context c, Uri doc);
    }

    /**
     * By default every operation goes to Docs through the context's content resolver; replacing
     * this field changes how every later scan and file call reaches the folder.
     */
    public FileOps files = new FileOps() {
        @Override public List<FilmState.FileEntry> scan(Context c, Uri t) throws IOException {
            return Docs.scan(c.getContentResolver(), t);
        }
        @Override public Docs.Renamed rename(Context c, Uri t, Uri d, String n) throws IOException {
            return Docs.rename(c.getContentResolver(), t, d, n);
        }
        @Override public void delete(Context c, Uri d) throws IOException {
            Docs.delete(c.getContentResolver(), d);
        }
        @Override public byte[] read(Context c, Uri d) throws IOException {
            return Docs.read(c.getContentResolver(), d);
        }
        @Override public void writeText(Context c, Uri d, String t) throws IOException {
            Docs.writeText(c.getContentResolver(), d, t);
        }
        @Override public long lastModified(Context c, Uri d) {
            return Docs.lastModified(c.getContentResolver(), d);
        }
    };

    public final Context ctx;
    public final Settings settings;
    public final Store store;
    public final FilmState state;
    /**
     * Used only for the random suffix of new directory ids.
     */
    public final Random rnd = new Random();

    /** Callbacks; results of background work arrive on the UI thread. */
    public interface Done { void done(boolean ok, String msg); }
    public interface Bytes { void done(byte[] data, String error); }
    public interface ScanDone { void done(FilmState.ScanSummary s, String error); }

    /**
     * Every callback and every change to state, scanning, scanError and waiting from background
     * work is posted through this handler.
     */
    public final Handler main = new Handler(Looper.getMainLooper());
    /** Every activity registers here; all of them are told on change. */
    public final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * These three collections are plain, unsynchronized ones; the background tasks never touch
     * them and only the main-thread posts update them.
     */
    private final Set<String> scanning = new HashSet<String>();
    private final Map<String, String> scanError = new HashMap<String, String>();
    private final Map<String, List<ScanDone>> waiting = new HashMap<String, List<ScanDone>>();
    private final ExecutorService work = Executors.newFixedThreadPool(2);

    /**
     * The state is read from the store once, here; after that the in-memory object is the source
     * that gets saved.
     */
    private Lib(Context c) {
        ctx = c;
        settings = new Settings(c);
        store = new Store(c);
        state = store.load();
    }

    /**
     * Runs the listeners on the calling thread, in registration order.
     */
    public void changed() {
        for (Runnable r : listeners) r.run();
    }

    public void saveState() { store.saveState(state); }

    public String marker() { return settings.marker(); }

    // ---- directories ----

    public FilmState.DirInfo addDir(boolean sub, String treeUri, String displayName) {
        // The id is the current time in hex followed by a random value from 0 to 4095 in hex, for
        // example 255 ms and 10 give "ff" + "a" = "ffa".
        String id = Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(rnd.nextInt(0x1000));
        FilmState.DirInfo d = state.addDir(sub, id, displayName, treeUri);
        saveState();
        changed();
        return d;
    }

    /** Removing takes everything with the source: the directory's records,
     *  its /scans file, and the persisted permission. */
    public void removeDir(String dirId) {
        // The id may belong to either a film directory or a subtitle directory; if it matches
        // neither, nothing happens and listeners are not told.
        FilmState.DirInfo d = state.filmDir(dirId);
        if (d == null) d = state.subDir(dirId);
        if (d == null) return;
        String tree = d.treeUri;
        state.removeDir(dirId);
        // The tree URI was read before the records were removed, because it is still needed below
        // to release the permission.
        store.deleteFiles(dirId);
        saveState();
        try {
            // Failure to release the permission is ignored, so the directory counts as removed
            // either way.
            ctx.getContentResolver().releasePersistableUriPermission(Uri.parse(tree),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {}
        changed();
    }

    // ---- scanning ----

    private String treeOf(String dirId) {
        // Film directories are looked up before subtitle directories; null means the id is
        // unknown.
        FilmState.DirInfo d = state.filmDir(dirId);
        if (d == null) d = state.subDir(dirId);
        return d == null ? null : d.treeUri;
    }

    public boolean isScanning(String dirId) { return scanning.contains(dirId); }
    public boolean anyScanning() { return !scanning.isEmpty(); }
    public String scanError(String dirId) { return scanError.get(dirId); }

    /** Rescan one directory on the background thread. A scan already in
     *  flight is never started twice; a callback given meanwhile waits for
     *  that scan's result. The callback is optional. */
    public void rescan(String dirId, ScanDone done) {
        String tree = treeOf(dirId);
        // For an unknown directory this returns without calling done, so the callback never runs.
        if (tree == null) return;
        // Callbacks that arrive during a running scan are queued and all receive the same summary
        // and error when it ends.
        if (scanning.contains(dirId)) {
            if (done != null) {
                List<ScanDone> w = waiting.get(dirId);
                if (w == null) { w = new ArrayList<ScanDone>(); waiting.put(dirId, w); }
                w.add(done);
            }
            return;
        }
        scanning.add(dirId);
        // Listeners are told before the work starts, so they already see isScanning true.
        changed();
        work.execute(() -> {
            List<FilmState.FileEntry> fresh = null;
            String err = null;
            try {
                fresh = files.scan(ctx, Uri.parse(tree));
            } catch (Exception e) {
                // Some exceptions have no message; their toString is used so that err is never
                // null on failure.
                err = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final List<FilmState.FileEntry> snap = fresh;
            final String folderError = err;
            main.post(() -> {
                // The directory is cleared from scanning before any callback runs, so a callback
                // may start a new rescan of it.
                scanning.remove(dirId);
                FilmState.ScanSummary s = null;
                String error = folderError;
                if (snap != null) {
                    // A null summary from applyScan is reported as the error "empty"; then neither
                    // the scan file nor the state is saved.
                    s = state.applyScan(dirId, snap);
                    if (s == null) {
                        // Nothing applied: reported as "empty", nothing saved.
                        error = "empty";
                    } else {
                        store.saveFiles(state, dirId);
                        saveState();
                    }
                }
                // A successful scan clears any older error, and a failed one replaces it.
                if (error == null) scanError.remove(dirId);
                else scanError.put(dirId, error);
                changed();
                if (done != null) done.done(s, error);
                // The queue is removed before it is run, so callbacks added later belong to the
                // next scan.
                List<ScanDone> w = waiting.remove(dirId);
                if (w != null) for (ScanDone x : w) x.done(s, error);
            });
        });
    }

    public void rescanAll() {
        // Iterates over copies, so a listener run by changed() that alters filmDirs or subDirs
        // cannot disturb the loop.
        for (FilmState.DirInfo d : new ArrayList<FilmState.DirInfo>(state.filmDirs)) rescan(d.id, null);
        for (FilmState.DirInfo d : new ArrayList<FilmState.DirInfo>(state.subDirs)) rescan(d.id, null);
    }

    // ---- file operations (rename / delete go through these; background) ----

    public void rename(String filmId, String newName, Done done) {
        FilmState.Film f = state.film(filmId);
        FilmState.DirInfo d = f == null ? null : state.filmDir(f.dirId);
        // Only films whose directory is a film directory can be renamed; otherwise done runs at
        // once on the calling thread.
        if (f == null || d == null) { done.done(false, "unknown film"); return; }
        work.execute(() -> {
            try {
                // The returned name and URI replace the old ones, so later operations use the
                // file's new location.
                Docs.Renamed r = files.rename(ctx, Uri.parse(d.treeUri), Uri.parse(f.uri), newName);
                main.post(() -> {
                    state.renameFilm(filmId, r.name, r.uri.toString());
                    store.saveFiles(state, f.dirId);
                    saveState();
                    changed();
                    done.done(true, r.name);
                });
            } catch (Exception e) {
                // The message passed to done may be null here, unlike in scan and read.
                main.post(() -> done.done(false, e.getMessage()));
            }
        });
    }

    public void deleteFilm(String filmId, Done done) {
        FilmState.Film f = state.film(filmId);
        if (f == null) { done.done(false, "unknown film"); return; }
        work.execute(() -> {
            try {
                // The film's records change only after the file delete succeeds; when it fails,
                // state is left untouched.
                files.delete(ctx, Uri.parse(f.uri));
                main.post(() -> {
                    state.removeFilm(filmId);
                    store.saveFiles(state, f.dirId);
                    saveState();
                    changed();
                    done.done(true, null);
                });
            } catch (Exception e) {
                main.post(() -> done.done(false, e.getMessage()));
            }
        });
    }

    public void read(String fileUri, Bytes done) {
        work.execute(() -> {
            byte[] data = null;
            String error = null;
            try {
                data = files.read(ctx, Uri.parse(fileUri));
            } catch (Exception e) {
                // As in rescan, toString is used when the exception has no message, so exactly one
                // of data and error is set.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final byte[] out = data;
            final String failure = error;
            main.post(() -> done.done(out, failure));
        });
    }

    public void writeText(String fileUri, String text, Done done) {
        work.execute(() -> {
            try {
                files.writeText(ctx, Uri.parse(fileUri), text);
                main.post(() -> done.done(true, null));
            } catch (Exception e) {
                main.post(() -> done.done(false, e.getMessage()));
            }
        });
    }

    public void modified(String fileUri, LongConsumer done) {
        work.execute(() -> {
            // This call declares no checked exception, so there is no error path; done always
            // receives a value.
            long m = files.lastModified(ctx, Uri.parse(fileUri));
            main.post(() -> done.accept(m));
        });
    }
}
