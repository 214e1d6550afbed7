/*
 * Keeps app state and each library folder's file list as JSON in the app's files dir. load reads
 * state.json synchronously, then one files_<id>.json for each film and subtitle folder in that
 * state, and finally cleans resume entries against the current time. The save and delete methods
 * build their text on the caller's thread but queue the disk work on one single-thread executor,
 * so disk changes run in the order they were requested. Failures are swallowed: an unreadable
 * state becomes a fresh FilmState, and an unreadable list leaves that folder's files unloaded.
 */
package app.fenrotra;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything on disk, written on one background thread: app state plus one
 * list file per library folder, all JSON in the app's private files dir.
 */
public final class Store {
    private final File dir;
    /**
     * A single thread orders every disk change, so a delete queued after a save of the same
     * folder's list runs after it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    public Store(Context c) {
        dir = c.getFilesDir();
    }

    /**
     * Returns the whole file decoded as UTF-8, or null when it is absent or any read fails;
     * callers treat both cases alike.
     */
    private String read(String name) {
        File f = new File(dir, name);
        if (!f.exists()) return null;
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Atomic write: temp file, then rename — a crash mid-write cannot eat the file. */
    private void write(String name, String text) {
        io.execute(() -> {
            try {
                File tmp = new File(dir, name + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                    // Forces the bytes to storage before the rename, so the renamed file holds the
                    // complete text.
                    out.getFD().sync();
                }
                File dst = new File(dir, name);
                // When the plain rename fails, the old target is removed and the rename is tried
                // once more.
                if (!tmp.renameTo(dst)) {
                    dst.delete();
                    tmp.renameTo(dst);
                }
            } catch (Exception ignored) {
            }
        });
    }

    /** Loads synchronously on the calling thread. */
    public FilmState load() {
        FilmState s;
        try {
            String t = read("state.json");
            s = (t == null) ? new FilmState() : FilmState.fromJson(new JSONObject(t));
        } catch (Exception e) {
            s = new FilmState();
        }
        // Folder lists load after the state because their file names come from folder ids that
        // only the state holds.
        for (FilmState.DirInfo d : s.filmDirs) loadFiles(s, d.id);
        for (FilmState.DirInfo d : s.subDirs) loadFiles(s, d.id);
        s.cleanResume(System.currentTimeMillis());
        return s;
    }

    private void loadFiles(FilmState s, String id) {
        try {
            String t = read("files_" + id + ".json");
            if (t != null) s.loadFiles(id, new JSONArray(t));
        } catch (Exception ignored) {
        }
    }

    public void saveState(FilmState s) {
        try {
            // The JSON string is built now on the caller's thread, so later changes to s cannot
            // reach this queued write.
            write("state.json", s.toJson().toString());
        } catch (Exception ignored) {
        }
    }

    public void saveFiles(FilmState s, String dirId) {
        try {
            write("files_" + dirId + ".json", s.filesJson(dirId).toString());
        } catch (Exception ignored) {
        }
    }

    public void deleteFiles(String dirId) {
        // Queued on the same executor as write, so it cannot overtake a save of this folder that
        // was queued earlier.
        io.execute(() -> new File(dir, "files_" + dirId + ".json").delete());
    }
}
