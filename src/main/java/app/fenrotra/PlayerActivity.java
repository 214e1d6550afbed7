/*
 * Full-screen playback screen that takes a film id from its launching intent, looks the film up in
 * the shared library state, and drives an Engine built by a replaceable factory, which reports
 * back through the Engine.Listener callbacks. Subtitles come from two sources. External files are
 * read asynchronously, parsed, and optionally remapped by saved sync points and word replacement.
 * Embedded tracks have their text pushed in by the engine. A 100 ms main-thread tick draws the
 * current subtitle lines, moves the seek bar and fires the clock and elapsed-time flashes. Audio
 * focus changes, headphone unplugging and the activity lifecycle pause playback and persist the
 * resume position, which is also saved every 30 s. A side panel pins subtitle cues to video times,
 * stores those points per film and file, and can rewrite the subtitle file with them applied.
 */
package app.fenrotra;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class PlayerActivity extends Activity implements Engine.Listener {
    /**
     * Intent extra key holding the film id; onCreate reads it and onNewIntent reads it again, and
     * startFilm looks the id up in the library state.
     */
    public static final String EXTRA_FILM = "film";

    /** Engine factory; replaceable to supply another engine. */
    public static Engine.Factory engineFactory = new Engine.Factory() {
        // Called once per activity in onCreate, before the listener and surface are attached. The
        // field is static, so assigning another factory affects every PlayerActivity created
        // afterwards.
        @Override public Engine create(Context c) { return new ExoEngine(c); }
    };

    /**
     * Every posted runnable (tick, saver, flash and control hiding, delayed auto-next) goes
     * through this main-looper handler, so onDestroy can drop them all at once with
     * removeCallbacksAndMessages(null).
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private Lib lib;
    private Settings st;
    private FilmState state;
    private FilmState.Film film;
    private Engine engine;
    private AudioManager am;
    /**
     * Position to seek to on the film's first onReady; any value of 0 or less, including -1, means
     * start from the beginning.
     */
    private long startPos = -1;
    /**
     * sawReady makes onReady act once per film and keeps saveResume from storing anything before
     * the engine has a real position. tracksDone makes onTracks act once. ended stops saveResume
     * from recreating the resume point that onEnded cleared.
     */
    private boolean sawReady, tracksDone, ended;

    // Subtitle state
    private List<SubNames.Found> found = new ArrayList<>();
    /**
     * sub1Id is either an external file id or "emb:" plus an engine track id; sub2Id only ever
     * holds an external file id, so the second line is always drawn from a file.
     */
    private String sub1Id, sub2Id;
    /**
     * sub1 and sub2 are what the tick draws, after sync mapping and word replacement. sub1Original
     * keeps the parsed cues with their file timings, which the sync panel lists and searches.
     */
    private SubTrack sub1, sub2, sub1Original;
    private SubNames.SubFile sub2File;
    /**
     * Latest embedded-track text from onEmbeddedText. It is cleared when sub1 switches to a file,
     * so a stale embedded line cannot linger.
     */
    private String embeddedText = "";
    /**
     * Subtracted from the playback position before the cue lookup, so a positive value shows lines
     * later: at position 10000 with a delay of 500, the cue active at 9500 is shown.
     */
    private int subDelayMs;
    /**
     * applySubChoice increments this; each read callback compares its captured copy and discards
     * itself if another choice was applied in between.
     */
    private int loadToken; // guards async sub loads against film changes

    // Timers
    private long sessionStart, watchMs, lastTickMs;
    /**
     * tickCount paces the reload poll to every 20th tick. lastElapsedTrigger is fed back into
     * Overlays.elapsedTrigger so each interval flashes only once.
     */
    private int tickCount, lastElapsedTrigger;
    /**
     * Hour and minute of the last clock flash, with -1 before the first one; both are passed back
     * into Overlays.clockDue.
     */
    private int lastClockH = -1, lastClockM = -1;

    // Audio focus
    private AudioFocusRequest focusReq;
    /**
     * pausedByFocus records that a transient focus loss paused playback, so regaining focus
     * resumes only in that case, and userPaused blocks that resume after any explicit pause.
     * dragging is true while the seek thumb is held, which stops the tick from moving it and stops
     * the controls from hiding.
     */
    private boolean hasFocus, pausedByFocus, userPaused, dragging;
    /**
     * Ducking factor multiplied onto the stored volume in applyVolume; 1 means no ducking.
     */
    private float duck = 1f;

    // UI
    private FrameLayout root;
    private VideoFrame frame;
    private SubtitleView subView;
    private TextView title, timeText, delayText, flash;
    private ImageView playIcon;
    private SeekBar seek;
    private LinearLayout topBar, bottomBar;
    /**
     * The tick updates the seek bar and time text only while this is true.
     */
    private boolean controlsOn = true;
    private View syncPanel;
    /**
     * Working copy of the sync points for syncFile; it is edited by the panel and written to the
     * state through syncSave.
     */
    private List<SubSync.Point> syncPoints = new ArrayList<>();
    /**
     * Index into sub1Original.cues of the highlighted cue, or -1 for none.
     */
    private int syncSelected = -1;
    /**
     * Snapshot of sub1 taken when the panel opens, so saving and writing keep targeting that file
     * even if sub1 is reloaded.
     */
    private SubNames.SubFile syncFile;
    private String syncText, syncExt;
    private ListView cueList, pointList;
    private TextView syncInfo;

    // Pause when headphones are unplugged (if enabled)
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        // Runs on ACTION_AUDIO_BECOMING_NOISY, which is commonly sent when headphones are
        // unplugged. It pauses through pauseByUser, so a later focus gain will not restart
        // playback.
        @Override public void onReceive(Context c, Intent i) {
            if (st.on(Settings.UNPLUG) && engine != null && engine.isPlaying()) pauseByUser();
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Registered before anything else, so the back gesture on API 33+ reaches onBackPressed
        // from the start.
        registerBackGesture();
        lib = Lib.get(this);
        st = lib.settings;
        state = lib.state;
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The UI must exist before the engine, because the engine is attached to frame.surface,
        // and startFilm writes into title and subView.
        buildUi();
        engine = engineFactory.create(this);
        engine.setListener(this);
        engine.attach(frame.surface);
        // The volume setting is a percentage clamped to 0..1, so a stored 150 plays at full
        // volume.
        engine.setVolume(clampVol(st.get(Settings.VOLUME)));
        // Registered here and unregistered in onDestroy.
        registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // An unknown or missing id makes startFilm show a toast and finish the activity.
        startFilm(getIntent().getStringExtra(EXTRA_FILM), true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the film now playing.
        setIntent(intent);
        // Must run before startFilm replaces film, because saveResume stores the position under
        // the current film's id.
        saveResume();
        startFilm(intent.getStringExtra(EXTRA_FILM), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // System bars are hidden again every time the screen comes back.
        hideSystemBars();
        // Removing before posting ensures repeated resumes never start two tick loops.
        h.removeCallbacks(tick); h.post(tick);
        // The first periodic save happens 30 s after resume; the saver then reschedules itself.
        h.removeCallbacks(saver); h.postDelayed(saver, 30000);
    }

    @Override
    protected void onPause() {
        // The engine is paused directly, without setting userPaused, and onResume does not start
        // playback again.
        if (engine != null && engine.isPlaying()) engine.pause();
        saveResume();
        // Both loops stop while the activity is not in the foreground; onResume restarts them.
        h.removeCallbacks(tick);
        h.removeCallbacks(saver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The save runs before the engine is released, because saveResume reads the engine's
        // position and duration.
        saveResume();
        // Drops every pending runnable, including a delayed auto-next startFilm, so nothing runs
        // against the released engine.
        h.removeCallbacksAndMessages(null);
        try { unregisterReceiver(noisy); } catch (Exception ignored) {}
        abandonFocus();
        if (engine != null) engine.release();
        // With engine null, the receiver, the focus listener, the tick and saveResume all return
        // early through their null checks.
        engine = null;
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean f) {
        super.onWindowFocusChanged(f);
        if (f) hideSystemBars();
    }

    private void hideSystemBars() {
        // Sticky immersive mode lets the bars reappear on a swipe and then hide again. The layout
        // flags let content draw under the bars, so the video does not resize when they appear.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public void onBackPressed() {
        // Sync panel open → close it back into the player.
        if (syncPanel != null && syncPanel.getVisibility() == View.VISIBLE) {
            closeSync();
        } else {
            // With no panel open, the default behaviour applies and the activity finishes.
            super.onBackPressed();
        }
    }

    private void registerBackGesture() {
        // Below API 33 the back key arrives through the onBackPressed override alone; from 33 on,
        // the dispatcher callback routes gestures to the same method.
        if (Build.VERSION.SDK_INT < 33) return;
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
    }

    // --- Film lifecycle ---

    public void startFilm(String id, boolean resume) {
        // Resets all per-film state, records the film as recent, picks subtitles, prepares the
        // engine and asks to play.
        FilmState.Film f = state.film(id);
        if (f == null) {
            Toast.makeText(this, R.string.toast_film_missing, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        film = f;
        // Auto-next passes false here, so the next film starts at 0 rather than at a stored point.
        startPos = resume ? state.resumePos(f.id) : -1;
        // Clearing these lets onReady and onTracks act again for the new film, and lets saveResume
        // store positions again.
        sawReady = false; tracksDone = false; ended = false;
        userPaused = false;
        subDelayMs = 0;
        embeddedText = "";
        sub1Original = null; sub1 = null; sub2 = null;
        sub1File = null; sub2File = null; sub1Text = null;
        // sessionStart is the base for the wall-clock elapsed mode; watchMs counts only time spent
        // playing.
        sessionStart = System.currentTimeMillis();
        watchMs = 0; lastElapsedTrigger = 0; lastTickMs = 0;
        state.addRecent(f);
        // The recent list is persisted immediately, before playback starts.
        lib.saveState();
        title.setText(Names.title(f.name, st.marker()));
        // Subtitle choice is made before prepare so sub1Id is already set when onTracks runs;
        // onTracks picks an embedded track only when sub1Id is still null.
        initSubs();
        engine.prepare(f.uri);
        // Clears any lines left from the previous film until the next tick draws new ones.
        subView.setTexts(null, null);
        // If focus is refused, playback does not start and userPaused stays true.
        playRequested();
    }

    private void initSubs() {
        // SubNames.find returns the candidate files in ranked order, and the first entry is used
        // as the default.
        found = SubNames.find(film.name, state.subIndexFor(film), state.affixes);
        FilmState.SubPrefs pr = state.prefsOrNull(film.id);
        sub1Id = null; sub2Id = null;
        boolean off = pr != null && pr.off;
        if (!off) {
            // A saved sub1 is kept if it is embedded or if its file still resolves. Embedded ids
            // are not checked here, because the engine's tracks may not be known yet.
            if (pr != null && pr.sub1 != null
                    && (pr.sub1.startsWith("emb:") || state.subFileById(film, pr.sub1) != null)) {
                sub1Id = pr.sub1;
            } else if (!found.isEmpty()) {
                sub1Id = found.get(0).file.id(); // default: best match
            }
        }
        // sub2 is restored only if its file resolves and differs from sub1. It is restored even
        // when subtitles are off, but applySubChoice then returns before loading anything.
        if (pr != null && pr.sub2 != null && state.subFileById(film, pr.sub2) != null
                && !pr.sub2.equals(sub1Id)) {
            sub2Id = pr.sub2;
        }
        applySubChoice();
        applySubLook();
    }

    /** Apply sub1/sub2 choices: external files load async, embedded selects on engine. */
    private void applySubChoice() {
        // Bumping the token first makes any read still in flight for the previous choice discard
        // itself.
        loadToken++;
        // Tracks are cleared at once, so nothing is drawn from a file until its new load
        // completes.
        sub1 = null; sub2 = null; sub1Original = null;
        sub1File = null; sub2File = null;
        FilmState.SubPrefs pr = state.prefsOrNull(film.id);
        boolean off = pr != null && pr.off;
        // When off, engine text is disabled and no file is loaded for either role.
        if (off) { engine.selectText(null); return; }
        if (sub1Id != null && sub1Id.startsWith("emb:")) {
            // substring(4) strips the "emb:" prefix to get the engine's track id.
            engine.selectText(sub1Id.substring(4));
        } else {
            // For a file or no sub1, engine text is switched off and the embedded line cleared, so
            // only the file-based track is drawn.
            engine.selectText(null);
            embeddedText = "";
            if (sub1Id != null) loadSub(1, state.subFileById(film, sub1Id));
        }
        // sub2 loads independently of sub1, including when sub1 is an embedded track.
        if (sub2Id != null) loadSub(2, state.subFileById(film, sub2Id));
    }

    private void loadSub(int role, SubNames.SubFile file) {
        // A null file, meaning its id no longer resolves in the state, is silently skipped.
        if (file == null) return;
        // Token and film id are captured now and checked in the callback to reject results that
        // arrive after a change.
        int token = loadToken;
        String filmId = film.id;
        lib.read(file.uri, new Lib.Bytes() {
            @Override public void done(byte[] data, String error) {
                // A result is dropped if the film changed or any newer applySubChoice ran,
                // whichever role it was for.
                if (film == null || !film.id.equals(filmId) || token != loadToken) return;
                if (data == null) {
                    Toast.makeText(PlayerActivity.this,
                            getString(R.string.toast_sub_read_failed, file.name),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Bytes are decoded to text by SubParser and then parsed by file extension. A file
                // with no cues shows a toast and leaves the role empty.
                String text = SubParser.decode(data);
                List<Cue> cues = SubParser.parse(text, file.ext());
                if (cues.isEmpty()) {
                    Toast.makeText(PlayerActivity.this,
                            getString(R.string.toast_sub_empty, file.name),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // built keeps the parsed timings for the sync panel; t becomes the displayed
                // version.
                SubTrack built = new SubTrack(cues);
                SubTrack t = built;
                FilmState.SyncEntry se = state.syncFor(filmId, file.id());
                // Saved sync points for this film and file remap cue times before display.
                if (se != null && !se.points.isEmpty()) {
                    t = t.mapped(SubSync.build(se.points));
                }
                // The language is detected from the folder label and the text. If no language is
                // found, no replacement is made; otherwise that language's list is compiled and
                // applied after the mapping.
                if (st.on(Settings.LIVE_REPLACE)) {
                    String lang = WordReplace.detectLang(file.dirLabel, text);
                    if (!lang.isEmpty()) {
                        Map<String, String> map = WordReplace.parseList(
                                state.replaceLists.get(WordReplace.langKey(lang)));
                        t = t.replaced(WordReplace.compile(map), map);
                    }
                }
                // Role 1 also keeps the decoded text, the extension and the modified stamp, which
                // the sync writer and the reload poll need. The stamp is read from the file, as the
                // poll reads it, not taken from the last scan.
                if (role == 1) {
                    sub1 = t; sub1Original = built; sub1Text = text; sub1File = file;
                    sub1Ext = file.ext();
                    sub1Modified = 0; lib.modified(file.uri, m -> { if (sub1File == file) sub1Modified = m; });
                } else {
                    sub2 = t; sub2File = file;
                }
                Toast.makeText(PlayerActivity.this,
                        getString(R.string.toast_sub_loaded, file.dirLabel + " · " + file.name),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void applySubLook() {
        // Per-film values win; a negative scale or position means use the global setting. For
        // example, pr.scale of -1 with sub_scale_pct 80 gives 0.8. A null film looks up prefs
        // under an empty id.
        FilmState.SubPrefs pr = state.prefsOrNull(film == null ? "" : film.id);
        double scale = pr != null && pr.scale >= 0 ? pr.scale : st.get(Settings.SUB_SCALE) / 100.0;
        int pos = pr != null && pr.pos >= 0 ? pr.pos : st.get(Settings.SUB_POS);
        boolean top = pr != null && pr.top;
        subView.setLook(scale, pos, top);
    }

    // --- Engine events ---

    @Override
    public void onReady() {
        // Runs its body only once per film, even if the engine reports ready again after seeks.
        if (sawReady) return;
        sawReady = true;
        // Seeks only when a positive resume position exists; 0 or -1 starts from the beginning.
        if (startPos > 0) {
            engine.seekTo(startPos, true);
            Toast.makeText(this, getString(R.string.toast_resumed, Names.clock(startPos)),
                    Toast.LENGTH_SHORT).show();
        }
        // The stored fill mode is applied once the video is ready.
        frame.setMode(st.get(Settings.FILL_MODE));
        // Duration is known at this point, so the seek bar gets its real range.
        updateSeekMax();
    }

    @Override
    public void onEnded() {
        // The ended flag prevents a repeated end event from clearing the resume point and
        // scheduling another auto-next.
        if (film == null || ended) return;
        ended = true;
        // Clearing the resume point means the film starts from 0 next time; ended keeps later
        // saveResume calls from recreating it.
        state.clearResume(film.id);
        lib.saveState();
        updatePlayIcon();
        if (st.on(Settings.AUTO_NEXT)) {
            FilmState.Film nxt = state.nextInFolder(film, st.marker());
            if (nxt != null) {
                // Next film starts after 400 ms, from the beginning; the controls are not shown in
                // this case.
                h.postDelayed(() -> startFilm(nxt.id, false), 400);
                return;
            }
        }
        showControls();
    }

    @Override
    public void onError(String message) {
        // Controls are shown so the user can act after a playback error.
        Toast.makeText(this, getString(R.string.toast_play_error, message), Toast.LENGTH_LONG).show();
        showControls();
    }

    @Override
    public void onTracks() {
        // The engine may report tracks several times; the body runs once, after at least one list
        // is non-empty.
        if (tracksDone || film == null) return;
        List<Engine.Track> audio = engine.audioTracks();
        List<Engine.Track> text = engine.textTracks();
        if (audio.isEmpty() && text.isEmpty()) return; // retry when tracks known
        tracksDone = true;
        // Audio priority
        if (audio.size() > 1) {
            List<String> langs = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            for (Engine.Track t : audio) { langs.add(t.lang); labels.add(t.label); }
            // AudioPick.pick returns an index into the parallel lists, or a negative value when
            // nothing matches.
            int best = AudioPick.pick(langs, labels, st.audioPriorityList());
            if (best >= 0 && !audio.get(best).selected) engine.selectAudio(audio.get(best).id);
        }
        // Embedded subs are picked only when no file/saved choice exists.
        FilmState.SubPrefs pr = state.prefsOrNull(film.id);
        // An embedded track is chosen only when subtitles are on and no file or saved choice set
        // sub1Id.
        boolean off = pr != null && pr.off;
        if (!off && sub1Id == null && !text.isEmpty()) {
            List<String> langs = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            List<Engine.Track> usable = new ArrayList<>();
            // Image-based tracks are skipped, so usable, langs and labels stay parallel and best
            // indexes usable.
            for (Engine.Track t : text) {
                if (t.image) continue;
                usable.add(t); langs.add(t.lang); labels.add(t.label);
            }
            if (!usable.isEmpty()) {
                // The audio priority list is reused to rank text languages; with no match, the
                // first usable track is taken.
                int best = AudioPick.pick(langs, labels, st.audioPriorityList());
                Engine.Track pick = usable.get(best >= 0 ? best : 0);
                // Setting sub1Id makes the tick draw embeddedText. This choice is not written to
                // the prefs.
                sub1Id = "emb:" + pick.id;
                engine.selectText(pick.id);
            }
        }
    }

    /**
     * Extension of sub1's file, kept for SubParser.rewrite.
     */
    private String sub1Ext;

    @Override
    public void onVideoSize(int w, int h2, float pixelRatio) {
        // The parameter is named h2 so it does not shadow the handler h.
        frame.setVideoSize(w, h2, pixelRatio);
    }

    @Override
    public void onPlaying(boolean playing) {
        updatePlayIcon();
        // While playing, the controls hide after a delay. When stopped they are shown, and
        // hideControls leaves them visible because nothing is playing.
        if (playing) scheduleHide(); else showControls();
    }

    @Override
    public void onEmbeddedText(String text) {
        // Null is stored as an empty string so the tick can rely on isEmpty.
        embeddedText = text == null ? "" : text;
    }

    // --- Transport ---

    private void playRequested() {
        // userPaused is cleared first. A refused focus request sets it again, so a later focus
        // gain cannot start playback that never began.
        userPaused = false;
        if (!requestFocus()) { userPaused = true; return; }
        engine.play();
    }

    private void pauseByUser() {
        // Clearing pausedByFocus keeps a later AUDIOFOCUS_GAIN from resuming after this explicit
        // pause.
        userPaused = true;
        pausedByFocus = false;
        engine.pause();
        saveResume();
    }

    private void toggle() {
        // After the end, playing again clears ended and seeks to 0, which also lets saveResume
        // store positions again.
        if (engine.isPlaying()) pauseByUser();
        else { if (ended) { ended = false; engine.seekTo(0, true); } playRequested(); }
    }

    private void skip(long deltaMs) {
        // The target is clamped to 500 ms before the end when the duration is known, and never
        // below 0. For example, position 58000, duration 60000 and +10000 gives 59500; position
        // 5000 with -10000 gives 0.
        long p = engine.position() + deltaMs;
        long dur = engine.duration();
        if (dur > 0) p = Math.min(p, dur - 500);
        engine.seekTo(Math.max(0, p), false);
        showControls();
    }

    private void openOther(FilmState.Film f) {
        // f is null when the folder has no previous or next film.
        if (f == null) { Toast.makeText(this, R.string.toast_no_more, Toast.LENGTH_SHORT).show(); return; }
        // The current film's position is saved before switching, and the other film opens at its
        // own stored point.
        saveResume();
        startFilm(f.id, true);
    }

    // --- Resume ---

    private void saveResume() {
        // Nothing is saved before the first ready event, after the engine is gone, or once the
        // film has ended.
        if (film == null || engine == null || !sawReady) return;
        long pos = engine.position(), dur = engine.duration();
        if (ended) return; // keep the resume cleared in onEnded
        state.setResume(film.id, pos, dur, System.currentTimeMillis());
        lib.saveState();
    }

    /**
     * Re-posts itself every 30 s while the activity is resumed; onPause removes it.
     */
    private final Runnable saver = new Runnable() {
        public void run() { saveResume(); h.postDelayed(this, 30000); }
    };

    // --- Audio focus ---

    private void pauseForFocus() {
        // Does nothing when already stopped, so pausedByFocus is never set for a pause the user
        // made. userPaused is left untouched.
        if (!engine.isPlaying()) return;
        engine.pause();
        pausedByFocus = true;
        saveResume();
    }

    private boolean requestFocus() {
        // While focus is held, no new request is made and the previous one stays in effect.
        if (hasFocus) return true;
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        // setWillPauseWhenDucked(true) stops the system from ducking automatically and delivers
        // CAN_DUCK to the listener, which applies duck_mode itself. The listener runs on h.
        focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusListener, h)
                .setWillPauseWhenDucked(true)
                .build();
        hasFocus = am.requestAudioFocus(focusReq) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        // Any earlier ducking factor is dropped with a new request.
        duck = 1f;
        return hasFocus;
    }

    private void abandonFocus() {
        // The request is abandoned only if one was made; both fields reset so a later requestFocus
        // asks again.
        if (focusReq != null && am != null) am.abandonAudioFocusRequest(focusReq);
        focusReq = null; hasFocus = false;
    }

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int change) {
            // engine is null after onDestroy, so late focus changes are ignored.
            if (engine == null) return;
            switch (change) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                    // duck_mode 0 lowers the volume to duck_pct percent, 2 pauses, and any other
                    // value keeps playing at full volume. For example, volume 80 with duck_pct 30
                    // plays at 0.8 × 0.3 = 0.24.
                    int mode = st.get(Settings.DUCK_MODE);
                    if (mode == Settings.DUCK_LOWER) { // duck
                        duck = st.get(Settings.DUCK_PCT) / 100f;
                        applyVolume();
                    } else if (mode == Settings.DUCK_PAUSE) { // pause
                        pauseForFocus();
                    }
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pauseForFocus();
                    break;
                // A permanent loss counts as a user pause, so regaining focus will not resume;
                // hasFocus false makes the next play request ask again.
                case AudioManager.AUDIOFOCUS_LOSS:
                    hasFocus = false;
                    if (engine.isPlaying()) pauseByUser();
                    break;
                // Volume returns to full, and playback resumes only if focus loss paused it and
                // the user has not paused since.
                case AudioManager.AUDIOFOCUS_GAIN:
                    hasFocus = true;
                    duck = 1f;
                    applyVolume();
                    if (pausedByFocus && !userPaused) {
                        pausedByFocus = false;
                        engine.play();
                    }
                    break;
            }
        }
    };

    private void applyVolume() {
        // The stored percentage is re-read on every call and scaled by the current ducking factor.
        if (engine != null) engine.setVolume(clampVol(st.get(Settings.VOLUME)) * duck);
    }

    private static float clampVol(int v) {
        // Maps a percentage to 0..1: 40 gives 0.4, 150 gives 1.0, -5 gives 0.
        return Math.max(0f, Math.min(1f, v / 100f));
    }

    // --- Periodic work ---

    private final Runnable tick = new Runnable() {
        // The next run is posted only after onTick finishes, so ticks never overlap.
        public void run() { onTick(); h.postDelayed(this, 100); }
    };

    private void onTick() {
        if (engine == null || film == null) return;
        long pos = engine.position();
        long now = System.currentTimeMillis();
        // Adds the real gap between ticks, capped at 500 ms, so a stall or the gap across a pause
        // adds at most half a second. lastTickMs of 0 skips the first tick after startFilm.
        if (lastTickMs != 0 && engine.isPlaying()) {
            watchMs += Math.min(500, now - lastTickMs);
        }
        lastTickMs = now;
        tickCount++;

        // Subtitle lines (one display line per track)
        long t = pos - subDelayMs;
        boolean plain = st.on(Settings.SUB_PLAIN);
        CharSequence l1 = null, l2 = null;
        FilmState.SubPrefs pr = state.prefsOrNull(film.id);
        // With subtitles off, both lines are null and the view is cleared.
        if (pr == null || !pr.off) {
            // For an embedded sub1, the line comes only from embeddedText, whatever sub1 holds.
            if (sub1Id != null && sub1Id.startsWith("emb:")) {
                if (!embeddedText.isEmpty()) l1 = embeddedText;
            } else if (sub1 != null) {
                // t is the position minus subDelayMs. at returns null when no cue covers t;
                // otherwise the line is styled unless plain mode is on.
                String s = sub1.at(t, plain);
                if (s != null) l1 = plain ? s : styled(s);
            }
            // sub2 is drawn whether sub1 is embedded or a file.
            if (sub2 != null) {
                String s = sub2.at(t, plain);
                if (s != null) l2 = plain ? s : styled(s);
            }
        }
        // Called on every tick; null arguments clear the lines.
        subView.setTexts(l1, l2);

        // Seek bar
        if (controlsOn && !dragging) {
            // Progress is in whole seconds: 125400 ms shows as 125.
            seek.setProgress((int) (pos / 1000));
            timeText.setText(Names.clock(pos) + " / " + Names.clock(engine.duration()));
        }
        // The range is refreshed whenever the duration in seconds changes, for example when it
        // becomes known after onReady.
        if (engine.duration() > 0 && seek.getMax() != (int) (engine.duration() / 1000)) updateSeekMax();

        // Clock overlay
        if (st.on(Settings.CLOCK_ON)) {
            // Overlays.clockDue decides from the current time, the settings and the last flash;
            // lastClockH and lastClockM are updated on each flash and fed back into the next call.
            Calendar c = Calendar.getInstance();
            int hh = c.get(Calendar.HOUR_OF_DAY), mm = c.get(Calendar.MINUTE), ss = c.get(Calendar.SECOND);
            if (Overlays.clockDue(hh, mm, ss, st.get(Settings.CLOCK_H), st.get(Settings.CLOCK_M),
                    st.get(Settings.CLOCK_INT), lastClockH, lastClockM)) {
                lastClockH = hh; lastClockM = mm;
                // Remaining time is -1 when the duration is unknown.
                long remain = engine.duration() > 0 ? engine.duration() - pos : -1;
                flash(Overlays.clockText(hh, mm, st.on(Settings.CLOCK_LEFT), remain));
            }
        }
        // Elapsed-time overlay
        if (st.on(Settings.ELAPSED_ON) && engine.isPlaying()) {
            // Mode 0 measures wall-clock time since startFilm, including pauses; otherwise only
            // playing time counts. For example, 90000 ms gives 1.5 minutes.
            double minutes = (st.get(Settings.ELAPSED_MODE) == 0 ? (now - sessionStart) : watchMs) / 60000.0;
            int trig = Overlays.elapsedTrigger(minutes, st.get(Settings.ELAPSED_INT), lastElapsedTrigger);
            if (trig > 0) {
                lastElapsedTrigger = trig;
                // The label is trigger count times interval: trigger 3 with elapsed_int 10 shows
                // "30 min". The max(1, …) keeps a zero interval from showing "0 min".
                flash((trig * Math.max(1, st.get(Settings.ELAPSED_INT))) + " min");
            }
        }
        // Live subtitle reload: poll the file's timestamp
        if (st.on(Settings.AUTO_RELOAD) && tickCount % 20 == 0 && sub1File != null) {
            // Runs every 20 ticks, about every 2 s. The callback acts only if sub1 is still the
            // same file object, both stamps are non-zero, and the stamp changed; it then reloads
            // both subtitles through applySubChoice.
            final SubNames.SubFile f = sub1File;
            lib.modified(f.uri, m -> {
                if (sub1File == f && m != 0 && sub1Modified != 0 && m != sub1Modified) {
                    // The new stamp is stored before reloading, so the next poll does not trigger
                    // again for the same change.
                    sub1Modified = m;
                    applySubChoice();
                }
            });
        }
    }

    /**
     * Last-modified stamp of sub1's file taken at load, with 0 meaning unknown; 0 disables the
     * reload check.
     */
    private long sub1Modified;

    /** Render a line: SSA {…} overrides removed, HTML tags honoured. */
    private CharSequence styled(String raw) {
        // Literal \N and \n and real newlines become <br>, then every {…} block is removed. For
        // example, "{\i1}Hi\NThere" becomes "Hi<br>There" before HTML parsing.
        String s = raw.replace("\\N", "<br>").replace("\\n", "<br>").replace("\n", "<br>")
                .replaceAll("\\{[^}]*\\}", ""); // ASS tags → none
        // Legacy HTML mode keeps tags such as <i>, <b> and <font> as spans.
        return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
    }

    private void flash(String text) {
        // A new flash replaces any current text and restarts the hide timer.
        flash.setText(text);
        flash.setVisibility(View.VISIBLE);
        h.removeCallbacks(hideFlash);
        // Stays visible for clock_ms milliseconds, but at least 300; a setting of 100 shows it for
        // 300.
        h.postDelayed(hideFlash, Math.max(300, st.get(Settings.CLOCK_MS)));
    }

    private final Runnable hideFlash = new Runnable() {
        public void run() { flash.setVisibility(View.GONE); }
    };

    // --- Controls overlay ---

    private final Runnable hideControls = new Runnable() {
        public void run() {
            // The bars hide only while playing, not dragging, and with the sync panel closed;
            // otherwise they stay until the next scheduleHide.
            if (engine != null && engine.isPlaying() && !dragging
                    && (syncPanel == null || syncPanel.getVisibility() != View.VISIBLE)) {
                controlsOn = false;
                topBar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
            }
        }
    };

    private void showControls() {
        controlsOn = true;
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        scheduleHide();
    }

    private void scheduleHide() {
        // Any earlier timer is dropped, so the bars hide 3.5 s after the latest interaction.
        h.removeCallbacks(hideControls);
        h.postDelayed(hideControls, 3500);
    }

    private void updatePlayIcon() {
        if (playIcon != null) playIcon.setImageResource(
                (engine != null && engine.isPlaying()) ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    private void updateSeekMax() {
        long dur = engine.duration();
        // The range is in seconds and at least 1; the bar is disabled while the duration is 0 or
        // unknown.
        seek.setMax((int) Math.max(1, dur / 1000));
        seek.setEnabled(dur > 0);
    }

    // --- UI build ---

    private LinearLayout bar(boolean top) {
        // Vertical container with padding and a translucent black background; the top bar uses a
        // lighter alpha than the bottom.
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setBackgroundColor(Color.parseColor(top ? "#99000000" : "#B3000000"));
        b.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        return b;
    }

    private LinearLayout btn(int icon, String label, View.OnClickListener c) {
        return Ui.iconButton(this, icon, label, 26, 0, Color.WHITE, c);
    }

    private void buildUi() {
        // Children are stacked in the order added: video, subtitles, flash, top bar, bottom bar,
        // and finally the sync panel on top.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        frame = new VideoFrame(this);
        root.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        subView = new SubtitleView(this);
        root.addView(subView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Flash overlay (clock / elapsed)
        flash = Ui.text(this, "", 26, Color.WHITE, true);
        flash.setBackgroundColor(Color.parseColor("#99000000"));
        flash.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        flash.setVisibility(View.GONE);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        fl.setMargins(Ui.dp(this, 14), 0, 0, Ui.dp(this, 14));
        root.addView(flash, fl);

        // Top bar
        topBar = bar(true);
        // The title takes weight 1, so it fills the space between the back button and the action
        // buttons and ellipsizes.
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(btn(R.drawable.ic_back_arrow, "", v -> finish()));
        title = Ui.text(this, "", 16, Color.WHITE, true);
        title.setSingleLine(true);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        title.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        top.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(btn(R.drawable.ic_sub, getString(R.string.sub), v -> subMenu()));
        top.addView(btn(R.drawable.ic_audio, getString(R.string.audio), v -> audioMenu()));
        top.addView(btn(R.drawable.ic_aspect, getString(R.string.aspect), v -> cycleAspect()));
        top.addView(btn(R.drawable.ic_mark, getString(R.string.mark), v -> markCurrent()));
        topBar.addView(top);
        root.addView(topBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Bottom bar
        bottomBar = bar(false);
        seek = new SeekBar(this);
        // Range 1 until onReady sets the real duration.
        seek.setMax(1);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Dragging only updates the time label; the actual seek happens on release.
                if (u) timeText.setText(Names.clock(p * 1000L) + " / "
                        + Names.clock(engine == null ? 0 : engine.duration()));
            }
            // While dragging, the tick stops moving the thumb and the controls stay up.
            public void onStartTrackingTouch(SeekBar s) { dragging = true; }
            public void onStopTrackingTouch(SeekBar s) {
                dragging = false;
                if (engine != null) engine.seekTo(s.getProgress() * 1000L, false);
                scheduleHide();
            }
        });
        bottomBar.addView(seek);
        LinearLayout trans = new LinearLayout(this);
        trans.setGravity(Gravity.CENTER_VERTICAL);
        timeText = Ui.text(this, "0:00 / 0:00", 13, Color.WHITE, false);
        trans.addView(timeText, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        trans.addView(btn(R.drawable.ic_prev, "",
                v -> openOther(film == null ? null : state.prevInFolder(film, st.marker()))));
        // The label captures skip_sec when the UI is built, while each click re-reads the setting.
        trans.addView(btn(R.drawable.ic_back, st.get(Settings.SKIP_SEC) + " s",
                v -> skip(-st.get(Settings.SKIP_SEC) * 1000L)));
        FrameLayout playBtn = new FrameLayout(this);
        Ui.pressable(playBtn, Ui.ACCENT, 40, this);
        playIcon = Ui.icon(this, R.drawable.ic_play, Color.BLACK);
        playIcon.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        playBtn.addView(playIcon, new FrameLayout.LayoutParams(
                Ui.dp(this, 56), Ui.dp(this, 56)));
        playBtn.setOnClickListener(v -> toggle());
        trans.addView(playBtn, Ui.lpMargin(this, Ui.dp(this, 56), Ui.dp(this, 56), 0f, 6, 0, 6, 0));
        trans.addView(btn(R.drawable.ic_fwd, st.get(Settings.SKIP_SEC) + " s",
                v -> skip(st.get(Settings.SKIP_SEC) * 1000L)));
        trans.addView(btn(R.drawable.ic_next, "",
                v -> openOther(film == null ? null : state.nextInFolder(film, st.marker()))));
        // Subtitle delay controls
        LinearLayout delay = new LinearLayout(this);
        delay.setGravity(Gravity.CENTER);
        delay.setPadding(Ui.dp(this, 16), 0, 0, 0);
        // Each press moves the delay by sync_step_ms in that direction.
        delay.addView(Ui.button(this, "−", Ui.BTN, Color.WHITE, v -> subDelay(-1)));
        delayText = Ui.text(this, "", 13, Color.WHITE, false);
        delayText.setGravity(Gravity.CENTER);
        delayText.setMinWidth(Ui.dp(this, 86));
        delay.addView(delayText);
        delay.addView(Ui.button(this, "+", Ui.BTN, Color.WHITE, v -> subDelay(1)));
        trans.addView(delay, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bottomBar.addView(trans);
        root.addView(bottomBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Shows the initial delay before any film starts.
        updateDelayText();

        // Gestures
        final android.view.GestureDetector gd = new android.view.GestureDetector(this,
                new android.view.GestureDetector.SimpleOnGestureListener() {
            // Single tap waits until it cannot be a double tap, then toggles the bars; hiding here
            // skips the playing check hideControls makes.
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (controlsOn) {
                    controlsOn = false;
                    topBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                } else showControls();
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // Tap position as a fraction of the width, with max(1, …) guarding a zero width
                // before layout. On a 1200 px wide screen a tap at x 300 gives 0.25 and skips
                // back; the middle third toggles play.
                float x = e.getX() / Math.max(1, root.getWidth());
                if (x < 0.33f) skip(-st.get(Settings.ARROW_SKIP) * 1000L);
                else if (x > 0.67f) skip(st.get(Settings.ARROW_SKIP) * 1000L);
                else toggle();
                return true;
            }
        });
        // Every touch on the root goes to the detector and is consumed; buttons in the bars handle
        // their own clicks.
        root.setOnTouchListener((v, e) -> { gd.onTouchEvent(e); return true; });

        setContentView(root);
        // Runs after setContentView, and the panel is added last so it sits above the bars.
        buildSyncPanel();
    }

    private void cycleAspect() {
        // Cycles fit → crop → stretch → fit. The choice is stored globally, so it applies to every
        // film.
        int m = (st.get(Settings.FILL_MODE) + 1) % 3;
        st.put(Settings.FILL_MODE, m);
        frame.setMode(m);
        Toast.makeText(this, m == Settings.FILL_FIT ? R.string.aspect_fit
                : m == Settings.FILL_CROP ? R.string.aspect_crop : R.string.aspect_stretch, Toast.LENGTH_SHORT).show();
        showControls();
    }

    public void subDelay(int dir) {
        // With sync_step_ms 100, pressing + three times gives 300 ms, so lines appear 0.3 s later.
        subDelayMs += dir * st.get(Settings.SYNC_STEP);
        updateDelayText();
        showControls();
    }

    private void updateDelayText() {
        // Shown in seconds: -250 ms displays as -0.25.
        delayText.setText(getString(R.string.sub_delay_fmt, subDelayMs / 1000.0));
    }

    // --- Menus ---

    private SubNames.SubFile sub1File;

    /**
     * The AFFIX and SMART tiers get a suffix naming how the file was matched; EXACT gets none.
     */
    private String tierTag(int tier) {
        if (tier == SubNames.AFFIX) return "  " + getString(R.string.tier_affix);
        if (tier == SubNames.SMART) return "  " + getString(R.string.tier_smart);
        return "";
    }

    /**
     * The menu is rebuilt from current state on each opening, so it reflects tracks the engine
     * found since last time.
     */
    private void subMenu() {
        if (film == null) return;
        FilmState.SubPrefs pr = state.prefsOrNull(film.id);
        boolean off = pr != null && pr.off;
        boolean top = pr != null && pr.top;
        List<Pick.Row> rows = Pick.rows();
        rows.add(Pick.Row.header(getString(R.string.sub1)));
        // A row is checked only when subtitles are on and it is the current sub1.
        for (SubNames.Found f : found) {
            rows.add(Pick.Row.item(f.file.dirLabel + "  ·  " + f.file.name + tierTag(f.tier),
                    !off && f.file.id().equals(sub1Id), () -> chooseSub1(f.file.id())));
        }
        for (Engine.Track tr : engine.textTracks()) {
            String label = getString(R.string.embedded) + ": " + tr.label
                    + (tr.image ? " " + getString(R.string.image_sub) : "");
            // Image-based and unsupported embedded tracks are listed but dimmed and not
            // selectable.
            if (tr.image || !tr.supported) {
                rows.add(Pick.Row.dim(label, false, null));
            } else {
                rows.add(Pick.Row.item(label, !off && ("emb:" + tr.id).equals(sub1Id),
                        () -> chooseSub1("emb:" + tr.id)));
            }
        }
        if (found.isEmpty() && engine.textTracks().isEmpty()) {
            rows.add(Pick.Row.dim(getString(R.string.no_subs), false, null));
        }
        rows.add(Pick.Row.header(getString(R.string.sub2)));
        rows.add(Pick.Row.item(getString(R.string.off), sub2Id == null, () -> chooseSub2(null)));
        // The current sub1 file is left out of the sub2 list so both lines never show the same
        // file.
        for (SubNames.Found f : found) {
            if (f.file.id().equals(sub1Id)) continue;
            rows.add(Pick.Row.item(f.file.dirLabel + "  ·  " + f.file.name + tierTag(f.tier),
                    f.file.id().equals(sub2Id), () -> chooseSub2(f.file.id())));
        }
        rows.add(Pick.Row.header(getString(R.string.sub_look)));
        rows.add(Pick.Row.item(getString(R.string.sub_top), top, this::toggleTop));
        rows.add(Pick.Row.item(getString(R.string.sub_smaller), false, () -> changeLook(-0.05, 0)));
        rows.add(Pick.Row.item(getString(R.string.sub_bigger), false, () -> changeLook(0.05, 0)));
        rows.add(Pick.Row.item(getString(R.string.sub_higher), false, () -> changeLook(0, -2)));
        rows.add(Pick.Row.item(getString(R.string.sub_lower), false, () -> changeLook(0, 2)));
        rows.add(Pick.Row.item(getString(R.string.sub_reset_look), false, this::resetLook));
        rows.add(Pick.Row.item(getString(R.string.sub_reset_delay), false,
                () -> { subDelayMs = 0; updateDelayText(); }));
        rows.add(Pick.Row.header(getString(R.string.sub_tools)));
        // Syncing is offered only when sub1 is a file that has finished loading.
        boolean canSync = sub1File != null && sub1Original != null;
        String syncLabel = getString(R.string.sync_open);
        rows.add(canSync ? Pick.Row.item(syncLabel, false, this::openSync)
                : Pick.Row.dim(syncLabel, false, null));
        rows.add(Pick.Row.item(getString(R.string.off_this_film), off, this::toggleOff));
        Pick.show(this, getString(R.string.sub), rows);
    }

    private void chooseSub1(String id) {
        // prefs creates an entry if none exists, unlike prefsOrNull. Picking a sub1 turns
        // subtitles back on.
        FilmState.SubPrefs pr = state.prefs(film.id);
        pr.off = false;
        pr.sub1 = id;
        // If the chosen file is the current sub2, sub2 is turned off so both lines never use the
        // same file.
        if (id.equals(sub2Id)) { sub2Id = null; pr.sub2 = null; }
        sub1Id = id;
        savePrefs();
        applySubChoice();
    }

    private void chooseSub2(String id) {
        FilmState.SubPrefs pr = state.prefs(film.id);
        // id null turns the second line off; the menu already excludes sub1 from the choices.
        pr.sub2 = id;
        sub2Id = id;
        savePrefs();
        applySubChoice();
    }

    private void toggleTop() {
        FilmState.SubPrefs pr = state.prefs(film.id);
        // The top flag is passed to subView.setLook by applySubLook.
        pr.top = !pr.top;
        savePrefs();
        applySubLook();
    }

    private void toggleOff() {
        FilmState.SubPrefs pr = state.prefs(film.id);
        pr.off = !pr.off;
        savePrefs();
        // Turning off stops the subtitles at once. Turning on re-runs initSubs, so the saved or
        // best-match choice is rebuilt.
        if (pr.off) applySubChoice();
        else initSubs();
    }

    private void changeLook(double dScale, int dPos) {
        FilmState.SubPrefs pr = state.prefs(film.id);
        // Starts from the effective value and clamps scale to 0.2..2.0 and position to 0..150. For
        // example, 2.0 + 0.05 stays 2.0, and position 1 − 2 becomes 0.
        double s = pr.scale >= 0 ? pr.scale : st.get(Settings.SUB_SCALE) / 100.0;
        int p = pr.pos >= 0 ? pr.pos : st.get(Settings.SUB_POS);
        pr.scale = Math.max(0.2, Math.min(2.0, s + dScale));
        pr.pos = Math.max(0, Math.min(150, p + dPos));
        savePrefs();
        applySubLook();
    }

    private void resetLook() {
        FilmState.SubPrefs pr = state.prefs(film.id);
        // -1 makes applySubLook fall back to the global settings.
        pr.scale = -1; pr.pos = -1;
        savePrefs();
        applySubLook();
    }

    private void savePrefs() {
        // Prefs entries left empty are pruned before the state is saved.
        state.pruneEmptyPrefs();
        lib.saveState();
    }

    private void audioMenu() {
        List<Pick.Row> rows = Pick.rows();
        List<Engine.Track> tracks = engine.audioTracks();
        // A dimmed row explains an empty list; unsupported tracks are listed but not selectable.
        if (tracks.isEmpty()) rows.add(Pick.Row.dim(getString(R.string.no_audio), false, null));
        for (Engine.Track t : tracks) {
            String label = t.label + (t.supported ? "" : "  " + getString(R.string.not_supported));
            if (t.supported) {
                rows.add(Pick.Row.item(label, t.selected, () -> engine.selectAudio(t.id)));
            } else {
                rows.add(Pick.Row.dim(label, false, null));
            }
        }
        Pick.show(this, getString(R.string.audio), rows);
    }

    // --- Mark ---

    private void markCurrent() {
        // A film already carrying the marker is not renamed again.
        if (film == null) return;
        String marker = st.marker();
        if (Names.isMarked(film.name, marker)) {
            Toast.makeText(this, R.string.toast_already_marked, Toast.LENGTH_SHORT).show();
            return;
        }
        String oldId = film.id;
        // The position is saved under the old id before the rename changes it.
        saveResume();
        lib.rename(oldId, Names.markedName(film.name, marker), new Lib.Done() {
            // On success, the film entry is looked up by its new id, built from its folder and the
            // new name. When found, later saves use that entry; the title is refreshed in either
            // case.
            public void done(boolean ok, String newName) {
                if (!ok) {
                    Toast.makeText(PlayerActivity.this,
                            getString(R.string.toast_mark_failed, newName == null ? "" : newName),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(PlayerActivity.this, getString(R.string.toast_marked, newName),
                        Toast.LENGTH_SHORT).show();
                // Follow the film to its new id.
                FilmState.Film now = state.film(FilmState.filmId(film.dirId,
                        Names.withName(film.key, newName)));
                if (now != null) film = now;
                // The old uri is gone: the engine goes on with the new one from where it was.
                if (now != null && engine != null) {
                    long pos = engine.position();
                    engine.prepare(film.uri);
                    engine.seekTo(pos, true);
                }
                title.setText(Names.title(film.name, st.marker()));
            }
        });
    }

    // --- Sync panel ---

    private void buildSyncPanel() {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setBackgroundColor(Color.parseColor("#E6101820"));
        p.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));

        p.addView(Ui.text(this, getString(R.string.sync_title), 16, Ui.ACCENT, true));
        p.addView(Ui.text(this, getString(R.string.sync_help), 11, Ui.DIM, false));

        // Nudge transport
        LinearLayout nudge = new LinearLayout(this);
        // The nudge buttons seek by ±0.1 s or ±1 s and never below 0; from position 400 ms, −1 s
        // goes to 0.
        nudge.setGravity(Gravity.CENTER_VERTICAL);
        String[] labels = {"−1 s", "−0.1", "+0.1", "+1 s"};
        double[] steps = {-1, -0.1, 0.1, 1};
        nudge.addView(Ui.button(this, "⏯", Ui.BTN, Color.WHITE, v -> toggle()));
        for (int i = 0; i < 4; i++) {
            final double step = steps[i];
            nudge.addView(Ui.button(this, labels[i], Ui.BTN, Color.WHITE,
                    v -> engine.seekTo(Math.max(0, engine.position() + Math.round(step * 1000)), true)),
                    Ui.lpMargin(this, -2, -2, 0f, 4, 0, 0, 0));
        }
        nudge.addView(Ui.button(this, getString(R.string.sync_mark), Ui.ACCENT, Color.BLACK,
                v -> syncMarkHere()), Ui.lpMargin(this, -2, -2, 0f, 8, 0, 0, 0));
        p.addView(nudge);

        syncInfo = Ui.text(this, "", 12, Color.WHITE, false);
        p.addView(syncInfo);

        cueList = new ListView(this);
        cueList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Tapping a cue makes it the one that the correct button pins to the current video time.
        cueList.setOnItemClickListener((a, v, pos, id) -> { syncSelected = pos; updateSyncInfo(); });
        // The cue list gets weight 3 and the points list 1.4 of the remaining height.
        p.addView(cueList, new LinearLayout.LayoutParams(-1, 0, 3f));

        p.addView(Ui.button(this, getString(R.string.sync_correct), Ui.ACCENT, Color.BLACK,
                v -> syncCommit()), Ui.lpMargin(this, -1, -2, 0f, 0, 4, 0, 4));
        p.addView(Ui.text(this, getString(R.string.sync_points), 12, Ui.DIM, false));
        pointList = new ListView(this);
        // Tapping a point deletes it; syncSave then persists the list and reloads the subtitles
        // with the new mapping.
        pointList.setOnItemClickListener((a, v, pos, id) -> {
            if (pos < syncPoints.size()) { syncPoints.remove(pos); syncSave(); refreshPoints(); }
        });
        p.addView(pointList, new LinearLayout.LayoutParams(-1, 0, 1.4f));

        LinearLayout bt = new LinearLayout(this);
        // Clears every point for this file, so the subtitles return to their file timings.
        bt.addView(Ui.button(this, getString(R.string.sync_reset), Ui.BTN, Color.WHITE, v -> {
            syncPoints.clear(); syncSave(); refreshPoints();
        }), new LinearLayout.LayoutParams(0, -2, 1));
        bt.addView(Ui.button(this, getString(R.string.sync_write), Ui.BTN, Color.WHITE, v -> syncWrite()),
                Ui.lpMargin(this, 0, -2, 1f, 4, 0, 0, 0));
        bt.addView(Ui.button(this, getString(R.string.close), Ui.BTN, Color.WHITE, v -> closeSync()),
                Ui.lpMargin(this, 0, -2, 1f, 4, 0, 0, 0));
        p.addView(bt);

        syncPanel = p;
        syncPanel.setVisibility(View.GONE);
        // Width is at least 280 dp, or 46% of the screen if wider: a 2400 px wide screen gives
        // 1104 px. The panel is right-aligned and full height.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.max(Ui.dpFixed(this, 280), Math.round(
                        getResources().getDisplayMetrics().widthPixels * 0.46f)),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
        root.addView(syncPanel, lp);
    }

    /**
     * Decoded text of sub1, which syncWrite rewrites.
     */
    private String sub1Text;

    private void openSync() {
        // Works only on a loaded file sub1. Opening pauses as a user pause, so focus changes will
        // not restart playback.
        if (sub1File == null || sub1Original == null) return;
        pauseByUser();
        syncFile = sub1File;
        syncText = sub1Text;
        syncExt = sub1Ext;
        FilmState.SyncEntry se = state.syncFor(film.id, sub1File.id());
        // Points are copied into a new list, so edits reach the stored entry only through
        // syncSave.
        syncPoints = new ArrayList<>();
        if (se != null) for (SubSync.Point p : se.points)
            syncPoints.add(new SubSync.Point(p.subS, p.videoS, p.text));
        // The list shows the file's own timings, without the sync mapping.
        List<Cue> cues = sub1Original.cues;
        cueList.setAdapter(new android.widget.BaseAdapter() {
            public int getCount() { return cues.size(); }
            public Object getItem(int i) { return cues.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View v, ViewGroup parent) {
                TextView t = v instanceof TextView ? (TextView) v : new TextView(PlayerActivity.this);
                t.setPadding(Ui.dp(PlayerActivity.this, 8), Ui.dp(PlayerActivity.this, 6),
                        Ui.dp(PlayerActivity.this, 8), Ui.dp(PlayerActivity.this, 6));
                t.setTextSize(Ui.k * 13);
                Cue c = cues.get(i);
                t.setText(Names.clock(c.start) + "   " + c.oneLine());
                t.setTextColor(i == syncSelected ? Ui.ACCENT : Color.WHITE);
                t.setSingleLine(true);
                t.setEllipsize(android.text.TextUtils.TruncateAt.END);
                return t;
            }
        });
        syncPanel.setVisibility(View.VISIBLE);
        // Bars are hidden directly, and hideControls will not hide them while the panel is
        // visible.
        controlsOn = false;
        topBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        refreshPoints();
        // Opening also highlights the cue closest to the current position.
        syncMarkHere();
    }

    private void closeSync() {
        syncPanel.setVisibility(View.GONE);
        showControls();
    }

    private void syncMarkHere() {
        if (sub1Original == null) return;
        // The video time is mapped back through the current points into file time, so the
        // highlight follows earlier corrections; without points the two times are equal.
        double videoS = engine.position() / 1000.0;
        // Highlight the cue expected at this moment (through current points).
        double guess = syncPoints.isEmpty() ? videoS
                : SubSync.invert(syncPoints, videoS);
        syncSelected = sub1Original.nearest(guess);
        // Scrolls so about three rows show above the highlight: index 10 scrolls to 7.
        cueList.setSelection(Math.max(0, syncSelected - 3));
        ((android.widget.BaseAdapter) cueList.getAdapter()).notifyDataSetChanged();
        updateSyncInfo();
    }

    private void updateSyncInfo() {
        // Without a valid selection the hint text asks the user to pick a cue.
        if (sub1Original == null || syncSelected < 0 || syncSelected >= sub1Original.cues.size()) {
            syncInfo.setText(R.string.sync_pick);
            return;
        }
        Cue c = sub1Original.cues.get(syncSelected);
        double videoS = engine.position() / 1000.0;
        // Shows cue start, video time and their difference in seconds: a cue at 62.0 s with video
        // at 63.5 s gives +1.5.
        syncInfo.setText(getString(R.string.sync_delta, Names.clock(c.start),
                Names.clock(engine.position()), videoS - c.start / 1000.0));
        ((android.widget.BaseAdapter) cueList.getAdapter()).notifyDataSetChanged();
    }

    private void syncCommit() {
        // A cue must be selected before a point can be added.
        if (sub1Original == null || syncSelected < 0) {
            Toast.makeText(this, R.string.sync_pick, Toast.LENGTH_SHORT).show();
            return;
        }
        Cue c = sub1Original.cues.get(syncSelected);
        // Pairs the cue's file time with the current video time, both in seconds; SubSync.commit
        // updates the list.
        SubSync.commit(syncPoints, c.start / 1000.0, engine.position() / 1000.0, c.oneLine());
        syncSave();
        refreshPoints();
        Toast.makeText(this, getString(R.string.sync_saved, syncPoints.size()), Toast.LENGTH_SHORT).show();
    }

    private void syncSave() {
        // Points are stored under the film and the snapshot file, then applySubChoice reloads so
        // the new mapping shows at once.
        if (syncFile == null) return;
        state.saveSync(film.id, syncFile.id(), syncPoints);
        lib.saveState();
        applySubChoice();
    }

    private void refreshPoints() {
        // Each row shows file time, video time, their offset in seconds and the cue text.
        final List<String> rows = new ArrayList<>();
        for (SubSync.Point p : syncPoints) {
            rows.add(getString(R.string.sync_point_row,
                    Names.clock(Math.round(p.subS * 1000)),
                    Names.clock(Math.round(p.videoS * 1000)),
                    p.videoS - p.subS, p.text));
        }
        // A fresh adapter replaces the old one on every change.
        pointList.setAdapter(new android.widget.BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int i) { return rows.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View v, ViewGroup parent) {
                TextView t = v instanceof TextView ? (TextView) v : new TextView(PlayerActivity.this);
                t.setPadding(Ui.dp(PlayerActivity.this, 8), Ui.dp(PlayerActivity.this, 5),
                        Ui.dp(PlayerActivity.this, 8), Ui.dp(PlayerActivity.this, 5));
                t.setTextSize(Ui.k * 12);
                t.setTextColor(Color.WHITE);
                t.setSingleLine(true);
                t.setText(rows.get(i));
                return t;
            }
        });
    }

    private void syncWrite() {
        // Writing needs at least one point and the snapshot text.
        if (syncPoints.isEmpty() || syncFile == null || syncText == null) {
            Toast.makeText(this, R.string.sync_no_points, Toast.LENGTH_SHORT).show();
            return;
        }
        final SubNames.SubFile f = syncFile;
        final String text = syncText, ext = syncExt;
        new android.app.AlertDialog.Builder(this,
                android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.sync_write)
                .setMessage(getString(R.string.sync_write_confirm, f.name))
                .setPositiveButton(R.string.ok, (d, w) -> {
                    // The original text is rewritten with the mapping built from the points; null
                    // means the format cannot be rewritten.
                    String out = SubParser.rewrite(text, ext, SubSync.build(syncPoints));
                    if (out == null) {
                        Toast.makeText(this, R.string.sync_format, Toast.LENGTH_LONG).show();
                        return;
                    }
                    lib.writeText(f.uri, out, (ok, msg) -> {
                        if (!ok) {
                            Toast.makeText(this,
                                    getString(R.string.sync_write_failed, msg == null ? "" : msg),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // After a successful write the points are cleared and saved empty; keeping
                        // them would apply the same mapping again to the rewritten times.
                        // applySubChoice then reloads the file.
                        syncPoints.clear();
                        syncText = out;
                        state.saveSync(film.id, f.id(), syncPoints);
                        lib.saveState();
                        applySubChoice();
                        refreshPoints();
                        Toast.makeText(this, R.string.sync_written, Toast.LENGTH_SHORT).show();
                    });
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // --- Accessors ---

    public FilmState.Film currentFilm() { return film; }
    public SubtitleView subtitleView() { return subView; }
    public int subDelay() { return subDelayMs; }
    /**
     * Runs one tick synchronously, outside the 100 ms schedule.
     */
    public void tickNow() { onTick(); }
    public Engine engine() { return engine; }
}
