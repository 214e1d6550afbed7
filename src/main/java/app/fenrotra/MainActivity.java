/*
 * Builds every screen of the film library app in code and switches between them with a stack of
 * screen kinds, where show() draws whatever kind is on top. Library data comes from the shared Lib
 * object fetched in onCreate. Its settings and film state are read directly by each build routine.
 * Edits write back to that state and then call saveState, and usually changed() as well. A
 * listener registered on the library calls refresh(), which updates the film list in place, leaves
 * settings and help alone, or redraws the current screen. Folders are added through the system's
 * document-tree picker: the activity keeps a persistable permission, names the folder in a dialog,
 * stores it and starts a rescan.
 */
package app.fenrotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Home, film list, plan, marked films, folders, settings and help. On wide
 * screens the film list is shown in a second pane beside the current view.
 *
 * Everything is built by hand in code; each view is a small construction routine.
 *
 * Navigation is a stack of view kinds rather than a pager.
 */
public class MainActivity extends Activity {

    // view kinds kept on the navigation stack
    static final int HOME = 0, FILMS = 1, PLAN = 2, MARKED = 3,
            FOLDERS = 4, SETTINGS = 5, HELP = 6;

    // requests for the system's folder picker
    static final int REQ_FILM = 21, REQ_SUB = 22;

    /**
     * Set once in onCreate from Lib.get(this); st and state below are that object's settings and
     * state fields, cached so every builder and callback reads the same instances.
     */
    private Lib lib;
    private Settings st;
    private FilmState state;

    /** navigation stack; the last element is shown. */
    private final ArrayList<Integer> stack = new ArrayList<>();

    /**
     * Each build() replaces these three fields. Views built before a rotation or screen-mode
     * change are dropped along with the old root.
     */
    private FrameLayout content;     // where one view is shown (phone, or left pane)
    private FrameLayout rightPane;   // tablet landscape: second pane, else null
    private boolean wide;            // two panes side by side

    /**
     * Set by buildFilms and cleared at the start of every show(). refresh() reloads it only while
     * FILMS is on top, so a stale adapter from an earlier screen is never reloaded.
     */
    private FilmAdapter filmAdapter; // kept so refresh() can update it in place
    private TextView filmCount;
    /**
     * lastAutoScan holds the wall-clock time in milliseconds when scanAll last started. started
     * stays false until the first onResume, so the resume that follows onCreate does not scan a
     * second time.
     */
    private long lastAutoScan;
    private boolean started;

    // updates anything on screen when the library changes
    private final Runnable libListener = this::refresh;

    /**
     * The order matters here. HOME must be on the stack before build(), because show() reads the
     * last element and would throw IndexOutOfBoundsException on an empty list. The listener is
     * added before the first draw, so later library changes reach refresh().
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        registerBackGesture();
        lib = Lib.get(this);
        st = lib.settings;
        state = lib.state;
        stack.add(HOME);
        lib.listeners.add(libListener);
        build();
        // Launch-time scan, only when the scan-on-start setting is on. scanAll also records
        // lastAutoScan, which the throttle in onResume compares against.
        if (st.on(Settings.SCAN_START)) scanAll();
    }

    @Override protected void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, not only on the first launch.
        UpdateCheck.auto(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // rescan on real resume (not on the first start), throttled, so files added
        // outside the app turn up without rescanning on every app switch
        if (started && st.on(Settings.SCAN_START)
                && System.currentTimeMillis() - lastAutoScan > 30 * 60 * 1000L) scanAll();
        // Set after the throttle check. The first resume after onCreate therefore never rescans;
        // later resumes rescan only after more than 1,800,000 ms (30 × 60 × 1000) since the last
        // scan.
        started = true;
        // Redraws on every resume so that changes made while another activity was in front, such
        // as new resume positions, appear without waiting for a library event.
        refresh();
    }

    @Override protected void onDestroy() {
        // Removed here so that library changes stop calling refresh() on an activity that is being
        // destroyed.
        lib.listeners.remove(libListener);
        super.onDestroy();
    }

    @Override public void onConfigurationChanged(Configuration c) {
        // Called only for configuration changes the manifest declares as handled. For other
        // changes the system recreates the activity and onCreate runs again with a fresh stack.
        super.onConfigurationChanged(c);
        build();   // rotation / screen mode changed — rebuild for panes and size
    }

    @Override public void onBackPressed() {
        // Pops one screen and redraws. With only HOME left, the default back behaviour finishes
        // the activity. FILMS never sits on the stack in wide mode, so back never lands on a films
        // view there.
        if (stack.size() > 1) {
            stack.remove(stack.size() - 1);
            show();
        } else super.onBackPressed();
    }

    private void registerBackGesture() {
        // The callback API exists only from API 33. Older versions reach onBackPressed through the
        // system's own back handling.
        if (Build.VERSION.SDK_INT < 33) return;
        // Priority 0 is the default priority, so the predictive back gesture goes through the same
        // stack logic as the back key.
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0,
                this::onBackPressed);
    }

    // ---------------------------------------------------------------- helpers

    private void scanAll() {
        // Stamped before the rescans start, so the 30-minute throttle counts from when scanning
        // began, not from when it ended.
        lastAutoScan = System.currentTimeMillis();
        // The loop walks a copy of the folder list, so it is unaffected if rescans change
        // state.filmDirs while it runs.
        for (FilmState.DirInfo d : new ArrayList<>(state.filmDirs))
            lib.rescan(d.id, (sum, err) -> {              // report new films
                // Reports only successful scans that found new films. A null summary, including a
                // failed scan, produces no message here.
                if (sum != null && sum.added > 0)
                    toast(getString(R.string.toast_new_films, sum.added, d.name));
            });
        // Subtitle folders are rescanned with no callback, so they never toast.
        for (FilmState.DirInfo d : new ArrayList<>(state.subDirs)) lib.rescan(d.id, null);
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    private AlertDialog.Builder dialog() {
        // Every dialog in the activity uses this builder, so they all share the Material alert
        // theme.
        return new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
    }

    /** The screen-layout setting decides the proportions (1 = phone, 2 = tablet, else auto). */
    private boolean isTablet() {
        int mode = st.get(Settings.SCREEN);
        if (mode == Settings.SCREEN_PHONE) return false;
        if (mode == Settings.SCREEN_TABLET) return true;
        // The auto case uses the smallest width, which does not change on rotation. For example, a
        // 411 dp phone gives false and an 800 dp tablet gives true in either orientation.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // --------------------------------------------------------------- building

    private void build() {
        Ui.k = isTablet() ? 1.2f : 1f;                       // bigger type on tablets
        // Two panes need both a tablet result and landscape orientation. A tablet held in portrait
        // gets the single-pane layout.
        wide = isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // A LinearLayout is horizontal by default, so content, the divider and the right pane sit
        // side by side.
        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(Ui.BG);
        // Pads the root for the status and navigation bars, so headers are not drawn under them.
        root.setFitsSystemWindows(true);

        content = new FrameLayout(this);
        // Zero width plus weight shares the row. When wide, content gets 2 of 5 parts and the
        // right pane 3, after the 1 dp divider. On a 1001-pixel row with a 1-pixel divider that is
        // 400 and 600 pixels. When narrow, content is the only weighted child and fills the row.
        root.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, wide ? 2 : 1));
        // Reset on every build, so after a switch back to one pane both show() and refresh() see
        // that there is no second pane to draw.
        rightPane = null;
        if (wide) {
            View div = new View(this);
            div.setBackgroundColor(Ui.BTN);
            root.addView(div, new LinearLayout.LayoutParams(Ui.dpFixed(this, 1), ViewGroup.LayoutParams.MATCH_PARENT));
            // The right pane always shows a films list without a back button. It is drawn by
            // show() and sometimes by refresh().
            rightPane = new FrameLayout(this);
            root.addView(rightPane, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3));
            // the films list is already shown in the right pane
            while (stack.size() > 1 && stack.get(stack.size() - 1) == FILMS) stack.remove(stack.size() - 1);
        }
        // Replaces any previous view tree. Old adapters and views become unreachable once show()
        // clears the fields that point at them.
        setContentView(root);
        show();
    }

    /**
     * Ignores FILMS in wide mode and ignores a screen that is already on top, so repeated taps do
     * not stack duplicates. Only the top is compared, so the same kind may still sit lower in the
     * stack.
     */
    private void push(int screen) {
        if (screen == FILMS && wide) return; // already visible in the right pane
        if (stack.get(stack.size() - 1) == screen) return;
        stack.add(screen);
        show();
    }

    /** Draws the current screen (and, wide, the films pane). */
    private void show() {
        // Each call rebuilds the screen from scratch, so search text, scroll position and switch
        // states of the previous view are not kept.
        content.removeAllViews();
        // Cleared before building. Only a films view built in this pass can claim these fields,
        // and refresh() never updates a view that is gone.
        filmAdapter = null; filmCount = null;
        View v;
        switch (stack.get(stack.size() - 1)) {
            case FILMS:    v = buildFilms(true); break;  // keep `filmAdapter` set
            case PLAN:     v = buildPlan(); break;
            case MARKED:   v = buildMarked(); break;
            case FOLDERS:  v = buildFolders(); break;
            case SETTINGS: v = buildSettings(); break;
            case HELP:     v = buildHelp(); break;
            default:       v = buildHome(); break;
        }
        // -1 is MATCH_PARENT, so the screen fills its pane in both directions.
        content.addView(v, new FrameLayout.LayoutParams(-1, -1));
        // Rebuilt on every show(). buildFilms(false) takes filmAdapter only when the main view
        // left it null.
        if (rightPane != null) {
            rightPane.removeAllViews();
            rightPane.addView(buildFilms(false), new FrameLayout.LayoutParams(-1, -1));
        }
    }

    /** Updates data shown on the current screen without rebuilding navigation. */
    private void refresh() {
        // Guards against a call before build() has created content.
        if (content == null) return;
        int top = stack.get(stack.size() - 1);
        // Reloading in place keeps the adapter's query, so an active search stays applied, and the
        // count label is updated to the filtered size.
        if (top == FILMS && filmAdapter != null) {
            filmAdapter.reload();
            if (filmCount != null) filmCount.setText(
                    getString(R.string.count_films, filmAdapter.shown.size()));
        } else if (top == SETTINGS || top == HELP) {
            // settings and help stay as they are; only the films pane is rebuilt
            if (rightPane != null) {
                // A rebuilt settings or help screen would reset its scroll position, so only the
                // films pane is redrawn. On every other screen, show() redraws both panes.
                rightPane.removeAllViews();
                rightPane.addView(buildFilms(false), new FrameLayout.LayoutParams(-1, -1));
            }
        } else show();
    }

    /**
     * The player receives only the film id, under the "film" extra.
     */
    private void play(String filmId) {
        Intent i = new Intent(this, PlayerActivity.class).putExtra("film", filmId);
        startActivity(i);
    }

    private String resumeInfo(FilmState.Film f) {
        FilmState.Resume r = state.getResume(f.id);
        // Returns null when there is no resume record, so callers show their own fallback text
        // instead.
        if (r == null || r.pos < FilmState.RESUME_MIN_MS) return null;  // ignore barely-started films
        // The duration part is appended only when a duration was stored (dur > 0). Otherwise only
        // the position is shown.
        return Names.clock(r.pos) + (r.dur > 0 ? " / " + Names.clock(r.dur) : "");
    }

    // ------------------------------------------------------------------ home

    private View buildHome() {
        // The home screen is a vertical column inside a ScrollView, so long recent lists scroll as
        // a whole.
        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 16));
        sv.addView(col);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Weight 1 with zero width lets the title take all space left over by the settings and
        // help buttons.
        head.addView(Ui.text(this, getString(R.string.app_name), 26, Ui.ACCENT, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(Ui.button(this, getString(R.string.settings), Ui.BTN, Ui.TEXT, v -> push(SETTINGS)));
        head.addView(Ui.button(this, "?", Ui.BTN, Ui.TEXT, v -> push(HELP)),
                Ui.lpMargin(this, -2, -2, 0, 8, 0, 0, 0));
        col.addView(head);

        // With no film folders the screen offers only a hint, an add-folder button and help. The
        // early return skips the continue card, the recent list and the navigation buttons.
        if (state.filmDirs.isEmpty()) {
            TextView hint = Ui.text(this, getString(R.string.home_empty), 16, Ui.DIM, false);
            hint.setPadding(0, Ui.dp(this, 20), 0, Ui.dp(this, 12));
            col.addView(hint);
            col.addView(Ui.button(this, getString(R.string.add_film_folder), Ui.ACCENT, Color.BLACK,
                    v -> pickFolder(false)));
            col.addView(Ui.button(this, getString(R.string.help), Ui.BTN, Ui.TEXT, v -> push(HELP)),
                    Ui.lpMargin(this, -1, -2, 0, 0, 8, 0, 0));
            return sv;
        }

        // continue-watching card
        FilmState.Film last = state.film(state.lastId);
        // last is looked up by the stored last id and is null when there is none or the film is no
        // longer in the library. The card is built either way, with the placeholder text when last
        // is null.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        Ui.pressable(card, Ui.CARD, 14, this);
        card.addView(Ui.text(this, getString(R.string.continue_label), 12, Ui.ACCENT, true));
        // When a last film exists, tapping the card and tapping its play button both start that
        // film.
        if (last != null) {
            card.addView(Ui.text(this, Names.title(last.name, st.marker()), 19, Ui.TEXT, true));
            String info = resumeInfo(last);
            card.addView(Ui.text(this, info != null ? info : getString(R.string.from_start), 13, Ui.DIM, false));
            card.addView(Ui.button(this, getString(R.string.play), Ui.ACCENT, Color.BLACK,
                    v -> play(last.id)), Ui.lpMargin(this, -1, -2, 0, 0, 8, 0, 0));
            card.setOnClickListener(v -> play(last.id));
        } else card.addView(Ui.text(this, getString(R.string.nothing_yet), 15, Ui.DIM, false));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, Ui.dp(this, 12), 0, Ui.dp(this, 10));
        col.addView(card, lp);

        // recently watched
        col.addView(Ui.text(this, getString(R.string.latest), 13, Ui.ACCENT, true));
        if (state.recent.isEmpty())
            col.addView(Ui.text(this, getString(R.string.nothing_yet), 14, Ui.DIM, false));
        // Each recent entry keeps its own name, so the row still shows after its film is gone.
        // Such rows are dimmed, and tapping one shows a toast instead of playing.
        for (FilmState.Named n : state.recent) {
            FilmState.Film f = state.film(n.id);
            TextView row = Ui.text(this, Names.title(n.name, st.marker()), 15,
                    f != null ? Ui.TEXT : Ui.DIM, false);
            row.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            Ui.pressable(row, Ui.CARD, 10, this);
            row.setOnClickListener(v -> {
                if (f != null) play(f.id); else toast(getString(R.string.toast_film_missing));
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.setMargins(0, Ui.dp(this, 4), 0, 0);
            col.addView(row, p);
        }

        // The films button is left out in wide mode because the right pane already lists the
        // films. The plan button then comes first and gets no left margin.
        LinearLayout row1 = new LinearLayout(this);
        // The count shown is the size of the same list the films adapter loads, before any search
        // filter.
        if (!wide) row1.addView(Ui.button(this, getString(R.string.films) + " ("
                + state.films(st.marker()).size() + ")", Ui.BTN, Ui.TEXT, v -> push(FILMS)),
                new LinearLayout.LayoutParams(0, -2, 1));
        row1.addView(Ui.button(this, getString(R.string.plan) + " (" + state.plan.size() + ")",
                Ui.BTN, Ui.TEXT, v -> push(PLAN)),
                Ui.lpMargin(this, 0, -2, 1, wide ? 0 : 6, 0, 0, 0));
        col.addView(row1, Ui.lpMargin(this, -1, -2, 0, 0, 14, 0, 0));
        LinearLayout row2 = new LinearLayout(this);
        // Counts are read when home is built and change only when the screen is drawn again.
        row2.addView(Ui.button(this, getString(R.string.menu_marked, state.marked(st.marker()).size()),
                Ui.BTN, Ui.TEXT, v -> push(MARKED)), new LinearLayout.LayoutParams(0, -2, 1));
        row2.addView(Ui.button(this, getString(R.string.folders), Ui.BTN, Ui.TEXT, v -> push(FOLDERS)),
                Ui.lpMargin(this, 0, -2, 1, 6, 0, 0, 0));
        col.addView(row2, Ui.lpMargin(this, -1, -2, 0, 0, 6, 0, 0));

        // Reflects the scanning state at build time only. The text changes once home is redrawn.
        if (lib.anyScanning())
            col.addView(Ui.text(this, getString(R.string.scanning), 12, Ui.DIM, false));
        return sv;
    }

    // ----------------------------------------------------------------- films

    private View buildFilms(boolean withBack) {
        // withBack is true for the films screen on the stack and false for the right-hand pane.
        // Only the stack version gets a back button and always claims the shared adapter fields.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), 0);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        if (withBack) head.addView(Ui.button(this, "\u2190", Ui.BTN, Ui.TEXT, v -> onBackPressed()));
        LinearLayout names = new LinearLayout(this);
        names.setOrientation(LinearLayout.VERTICAL);
        names.setPadding(Ui.dp(this, 10), 0, 0, 0);
        names.addView(Ui.text(this, getString(R.string.films), 18, Ui.TEXT, true));
        // Created before the count label, because the constructor loads the list and the label
        // needs its size.
        FilmAdapter adapter = new FilmAdapter();
        TextView count = Ui.text(this, getString(R.string.count_films, adapter.shown.size()), 12, Ui.DIM, false);
        names.addView(count);
        head.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        col.addView(head);
        // The pane version takes the fields only if nothing else did in this show() pass, so an
        // on-stack films screen built first keeps priority.
        if (withBack) { filmAdapter = adapter; filmCount = count; }
        else if (filmAdapter == null) { filmAdapter = adapter; filmCount = count; }

        EditText search = new EditText(this);
        search.setHint(R.string.search_hint);
        search.setHintTextColor(Ui.DIM);
        search.setTextColor(Ui.TEXT);
        search.setSingleLine(true);
        // Each edit stores the query in the adapter and refilters. Because the query lives in the
        // adapter, a later reload() keeps the same filter.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                adapter.query = s.toString();
                adapter.filter();
                count.setText(getString(R.string.count_films, adapter.shown.size()));
            }
        });
        col.addView(search);

        ListView lv = new ListView(this);
        lv.setAdapter(adapter);
        lv.setDivider(new ColorDrawable(Ui.BTN));
        lv.setDividerHeight(1);
        // No empty view is set. An empty or fully filtered list just shows nothing, and the count
        // reads 0.
        lv.setEmptyView(null);
        // Positions index the filtered shown list, not all, so a tap always maps to the film
        // actually displayed in that row.
        lv.setOnItemClickListener((p, v, pos, id) -> play(adapter.shown.get(pos).id));
        // Returning true consumes the long press, so it does not also fire the item click and
        // start playback.
        lv.setOnItemLongClickListener((p, v, pos, id) -> { filmMenu(adapter.shown.get(pos)); return true; });
        col.addView(lv, new LinearLayout.LayoutParams(-1, 0, 1));
        return col;
    }

    /**
     * The forget-position row is added only when a resume record exists. The other three rows are
     * always offered.
     */
    private void filmMenu(FilmState.Film f) {
        List<Pick.Row> rows = Pick.rows();
        rows.add(Pick.Row.item(getString(R.string.play), false, () -> play(f.id)));
        rows.add(Pick.Row.item(getString(R.string.add_plan), false, () -> {
            // A false result from addPlan is reported as a full plan. State is saved in both
            // cases.
            if (!state.addPlan(f)) toast(getString(R.string.toast_plan_full));
            else toast(getString(R.string.toast_plan_added));
            lib.saveState();
        }));
        // Clears the stored position, saves, and then calls changed(), the same sequence the other
        // list-changing edits here use.
        if (state.getResume(f.id) != null)
            rows.add(Pick.Row.item(getString(R.string.forget_position), false, () -> {
                state.clearResume(f.id); lib.saveState(); lib.changed();
            }));
        rows.add(Pick.Row.item(getString(R.string.act_mark_long), false, () -> markFilm(f)));
        Pick.show(this, Names.title(f.name, st.marker()), rows);
    }

    /** Marks a film by renaming its file. */
    private void markFilm(FilmState.Film f) {
        // The new file name comes from Names.markedName with the current marker. On failure a null
        // message becomes an empty string, so the toast never shows the word null.
        lib.rename(f.id, Names.markedName(f.name, st.marker()), (ok, msg) -> {
            if (ok) toast(getString(R.string.toast_marked, msg));
            else toast(getString(R.string.toast_mark_failed, msg != null ? msg : ""));
        });
    }

    // ------------------------------------------------------------------ plan

    private View buildPlan() {
        // The plan screen has a fixed header and hint, and below them a weighted ScrollView that
        // takes the remaining height.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.button(this, "\u2190", Ui.BTN, Ui.TEXT, v -> onBackPressed()));
        // The plan's maximum is shown next to the current size.
        TextView t = Ui.text(this, getString(R.string.plan_title, state.plan.size(), FilmState.PLAN_MAX),
                18, Ui.TEXT, true);
        t.setPadding(Ui.dp(this, 10), 0, 0, 0);
        head.addView(t);
        col.addView(head);
        TextView hint = Ui.text(this, getString(R.string.plan_hint), 13, Ui.DIM, false);
        hint.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        col.addView(hint);

        ScrollView sv = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        // The index is copied into a final local so each row's menu knows which plan slot it
        // belongs to.
        for (int i = 0; i < state.plan.size(); i++) {
            final int idx = i;
            FilmState.Named n = state.plan.get(i);
            // f is null when the plan entry's film is no longer in the library. The row then uses
            // the other prefix, a dim colour, and its menu has no play item.
            FilmState.Film f = state.film(n.id);
            TextView row = Ui.text(this, (f != null ? "\u2713  " : "\u25cb  ") + Names.title(n.name, st.marker()),
                    16, f != null ? Ui.TEXT : Ui.DIM, false);
            row.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
            Ui.pressable(row, Ui.CARD, 10, this);
            // The menu receives the index, entry and film as they were when this screen was built.
            row.setOnClickListener(v -> planMenu(idx, n, f));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.setMargins(0, 0, 0, Ui.dp(this, 6));
            list.addView(row, p);
        }
        col.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        return col;
    }

    /**
     * The index comes from when the plan screen was built, so each action works on the slot that
     * row showed.
     */
    private void planMenu(int idx, FilmState.Named n, FilmState.Film f) {
        List<Pick.Row> rows = Pick.rows();
        // Play is offered only when the film still exists.
        if (f != null) rows.add(Pick.Row.item(getString(R.string.play), false, () -> play(f.id)));
        // Moves pass -1 for up and +1 for down to movePlan, then save and call changed(), as
        // removal does.
        rows.add(Pick.Row.item(getString(R.string.move_up), false,
                () -> { state.movePlan(idx, -1); lib.saveState(); lib.changed(); }));
        rows.add(Pick.Row.item(getString(R.string.move_down), false,
                () -> { state.movePlan(idx, 1); lib.saveState(); lib.changed(); }));
        // The bounds check skips the removal if the plan has become shorter than the captured
        // index since the row was built. Save and changed() run regardless.
        rows.add(Pick.Row.item(getString(R.string.remove), false,
                () -> { if (idx < state.plan.size()) state.plan.remove(idx); lib.saveState(); lib.changed(); }));
        Pick.show(this, Names.title(n.name, st.marker()), rows);
    }

    // ---------------------------------------------------------------- marked

    private View buildMarked() {
        // Computed once and shared by the rows, the delete-all label and the delete-all action, so
        // the confirmed count matches the list shown.
        List<FilmState.Film> marked = state.marked(st.marker());
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.button(this, "\u2190", Ui.BTN, Ui.TEXT, v -> onBackPressed()));
        TextView t = Ui.text(this, getString(R.string.marked_title), 18, Ui.TEXT, true);
        t.setPadding(Ui.dp(this, 10), 0, 0, 0);
        head.addView(t);
        col.addView(head);
        TextView hint = Ui.text(this, getString(R.string.marked_hint, st.marker()), 13, Ui.DIM, false);
        hint.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        col.addView(hint);

        ScrollView sv = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        // With no marked films the list shows a placeholder, and the delete-all button below is
        // left out.
        if (marked.isEmpty())
            list.addView(Ui.text(this, getString(R.string.marked_none), 16, Ui.DIM, false));
        for (FilmState.Film m : marked) {
            // Two lines per row: the display title and the folder part of the film's key.
            TextView row = Ui.text(this, Names.title(m.name, st.marker())
                    + "\n" + Names.folderPart(m.key), 15, Ui.TEXT, false);
            row.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            Ui.pressable(row, Ui.CARD, 10, this);
            row.setOnClickListener(v -> markedMenu(m));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.setMargins(0, 0, 0, Ui.dp(this, 6));
            list.addView(row, p);
        }
        col.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        if (!marked.isEmpty())
            col.addView(Ui.button(this, getString(R.string.delete_all, marked.size()),
                    Ui.WARN, Color.BLACK, v -> confirmDeleteAll(marked)),
                    Ui.lpMargin(this, -1, -2, 0, 0, 8, 0, 0));
        return col;
    }

    /**
     * Unmarking renames with Names.unmarkedName and stays silent on success. Both actions toast
     * only on failure, with a null message turned into an empty string.
     */
    private void markedMenu(FilmState.Film m) {
        List<Pick.Row> rows = Pick.rows();
        rows.add(Pick.Row.item(getString(R.string.unmark), false, () -> {
            lib.rename(m.id, Names.unmarkedName(m.name, st.marker()), (ok, msg) -> {
                if (!ok) toast(getString(R.string.toast_mark_failed, msg != null ? msg : ""));
            });
        }));
        rows.add(Pick.Row.item(getString(R.string.delete_forever), false, () -> {
            lib.deleteFilm(m.id, (ok, msg) -> {
                if (!ok) toast(getString(R.string.toast_delete_failed, msg != null ? msg : ""));
            });
        }));
        Pick.show(this, Names.title(m.name, st.marker()), rows);
    }

    /**
     * Deletion starts only after confirmation and works on a copy of the list, so later changes to
     * the passed list do not affect the run.
     */
    private void confirmDeleteAll(List<FilmState.Film> marked) {
        dialog().setTitle(R.string.delete_forever)
                .setMessage(getString(R.string.confirm_delete_all, marked.size()))
                .setPositiveButton(R.string.delete, (d, w) -> {
                    // delete one after another, counting the successes
                    deleteNext(new ArrayList<>(marked), 0, 0);
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Deletes one film at a time. Each callback starts the next index and adds 1 to ok on success.
     * For three films where the second fails, the calls go (0,0), (1,1), (2,1), (3,2), and the
     * toast reports 2. An empty list reports 0 at once.
     */
    private void deleteNext(List<FilmState.Film> list, int i, int ok) {
        if (i >= list.size()) {
            toast(getString(R.string.toast_deleted, ok));
            return;
        }
        // The next deletion starts only from inside the previous callback, so there is never more
        // than one delete in flight.
        lib.deleteFilm(list.get(i).id, (success, msg) -> deleteNext(list, i + 1, ok + (success ? 1 : 0)));
    }

    // --------------------------------------------------------------- folders

    private View buildFolders() {
        // Two sections, film folders and subtitle folders, each with one row per folder, an add
        // button and a hint.
        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 24));
        sv.addView(col);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.button(this, "\u2190", Ui.BTN, Ui.TEXT, v -> onBackPressed()));
        TextView t = Ui.text(this, getString(R.string.folders), 22, Ui.ACCENT, true);
        t.setPadding(Ui.dp(this, 12), 0, 0, 0);
        head.addView(t);
        col.addView(head);

        section(col, R.string.film_folders);
        for (FilmState.DirInfo d : state.filmDirs) col.addView(dirRow(d, false));
        col.addView(Ui.button(this, getString(R.string.add_film_folder), Ui.ACCENT, Color.BLACK,
                v -> pickFolder(false)), Ui.lpMargin(this, -1, -2, 0, 0, 6, 0, 0));
        hintText(col, R.string.hint_private);

        section(col, R.string.sub_folders);
        for (FilmState.DirInfo d : state.subDirs) col.addView(dirRow(d, true));
        col.addView(Ui.button(this, getString(R.string.add_sub_folder), Ui.BTN, Ui.TEXT,
                v -> pickFolder(true)), Ui.lpMargin(this, -1, -2, 0, 0, 6, 0, 0));
        hintText(col, R.string.hint_sub_folders);
        return sv;
    }

    /**
     * The count covers only entries of the right kind: video names for film folders and subtitle
     * names for subtitle folders. A folder with no file list yet counts 0.
     */
    private View dirRow(FilmState.DirInfo d, boolean sub) {
        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10));
        Ui.pressable(card, Ui.CARD, 12, this);
        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(Ui.text(this, (d.isPrivate ? "\ud83d\udd12 " : "") + d.name, 17, Ui.TEXT, true));
        int count = 0;
        List<FilmState.FileEntry> es = state.files.get(d.id);
        if (es != null) for (FilmState.FileEntry e : es)
            if (sub ? Names.isSub(e.name) : Names.isVideo(e.name)) count++;
        String info = getString(sub ? R.string.n_subs : R.string.n_films, count);
        // A running scan takes precedence: the error mark appears only when the folder is not
        // scanning and has a stored error.
        if (lib.isScanning(d.id)) info += "  \u00b7  " + getString(R.string.scanning);
        else if (lib.scanError(d.id) != null) info += "  \u00b7  \u26a0 " + getString(R.string.scan_failed);
        if (d.isPrivate) info += "  \u00b7  " + getString(R.string.private_on);
        txt.addView(Ui.text(this, info, 12, Ui.DIM, false));
        card.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
        // The listener is set after the declaration because the lambda needs more as its anchor,
        // and Java does not allow a variable to be used inside its own initializer.
        TextView more = Ui.button(this, "\u22ee", Ui.BTN, Ui.TEXT, null);
        more.setOnClickListener(v -> dirMenu(d, sub, more));
        card.addView(more);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, Ui.dp(this, 6), 0, 0);
        // The layout params are set on the card itself because buildFolders adds it with
        // addView(view) and passes no params.
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Item ids 1 to 4 are matched in the switch below. The privacy item, id 3, exists only for
     * film folders.
     */
    private void dirMenu(FilmState.DirInfo d, boolean sub, View anchor) {
        PopupMenu m = new PopupMenu(this, anchor);
        m.getMenu().add(0, 1, 0, R.string.menu_rescan);
        m.getMenu().add(0, 2, 1, R.string.menu_rename);
        if (!sub) m.getMenu().add(0, 3, 2, d.isPrivate ? R.string.menu_private_off : R.string.menu_private_on);
        m.getMenu().add(0, 4, 3, R.string.menu_remove);
        m.setOnMenuItemClickListener(it -> {
            switch (it.getItemId()) {
                // A manual rescan always reports back: the error text if one is given, or a done
                // message.
                case 1: lib.rescan(d.id, (s, e) -> toast(e != null
                        ? getString(R.string.toast_scan_failed, e) : getString(R.string.toast_scan_done))); break;
                case 2: renameDir(d, sub); break;
                // Flips privacy based on the value this row was built with, then saves and
                // notifies.
                case 3: state.setPrivate(d.id, !d.isPrivate); lib.saveState(); lib.changed(); break;
                // Removal happens only after the confirm dialog's positive button.
                case 4: dialog().setTitle(d.name).setMessage(R.string.confirm_remove_dir)
                        .setPositiveButton(R.string.remove, (di, w) -> lib.removeDir(d.id))
                        .setNegativeButton(R.string.cancel, null).show(); break;
            }
            return true;
        });
        m.show();
    }

    /**
     * Input that is blank after trimming leaves the name unchanged. Otherwise the DirInfo's name
     * field is changed in place, then saved and announced.
     */
    private void renameDir(FilmState.DirInfo d, boolean sub) {
        EditText input = new EditText(this);
        input.setText(d.name);
        input.setSingleLine(true);
        input.setTextColor(Ui.TEXT);
        dialog().setTitle(sub ? R.string.sub_folder_label : R.string.menu_rename)
                .setView(padded(input))
                .setPositiveButton(R.string.ok, (di, w) -> {
                    String nm = input.getText().toString().trim();
                    if (!nm.isEmpty()) { d.name = nm; lib.saveState(); lib.changed(); }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Adds 20 dp of side padding and 8 dp of top padding around a dialog's content view.
     */
    private View padded(View v) {
        FrameLayout f = new FrameLayout(this);
        int p = Ui.dp(this, 20);
        f.setPadding(p, Ui.dp(this, 8), p, 0);
        f.addView(v);
        return f;
    }

    // ------------------------------------------------------ folder picking

    private void pickFolder(boolean sub) {
        // The read, write, persistable and prefix grant flags accompany the request for the folder
        // tree.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        int req = sub ? REQ_SUB : REQ_FILM;
        // Any failure to start the picker, such as no app handling the action, shows a toast
        // instead of crashing.
        try { startActivityForResult(i, req); }
        catch (Exception e) { toast(getString(R.string.toast_no_picker)); }
    }

    @Override protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // Ignores results for other requests, and picks that were cancelled or returned no URI.
        if (req != REQ_FILM && req != REQ_SUB) return;
        if (code != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // First tries to keep read and write access across restarts. If that throws, it falls back
        // to read-only access and says so. If both fail, it shows a toast and returns without
        // adding the folder.
        try { getContentResolver().takePersistableUriPermission(uri,
                flags | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
        catch (Exception e) {
            try { getContentResolver().takePersistableUriPermission(uri, flags);
                toast(getString(R.string.toast_read_only)); }
            catch (Exception e2) { toast(getString(R.string.toast_no_access)); return; }
        }
        // The folder is added only after some persistable access has been taken.
        addDirDialog(uri, req == REQ_SUB);
    }

    /**
     * The name field is prefilled from Docs.treeName(uri). The private checkbox is created in
     * every case but shown and consulted only for film folders.
     */
    public void addDirDialog(Uri uri, boolean sub) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        EditText name = new EditText(this);
        name.setText(Docs.treeName(uri));
        name.setSingleLine(true);
        name.setTextColor(Ui.TEXT);
        box.addView(name);
        TextView hint = Ui.text(this, getString(sub ? R.string.sub_label_hint : R.string.film_label_hint),
                12, Ui.DIM, false);
        box.addView(hint);
        CheckBox priv = new CheckBox(this);
        priv.setText(R.string.private_check);
        priv.setTextColor(Ui.TEXT);
        if (!sub) box.addView(priv);
        dialog().setTitle(sub ? R.string.add_sub_folder : R.string.add_film_folder)
                .setView(padded(box))
                .setPositiveButton(R.string.ok, (di, w) -> {
                    String nm = name.getText().toString().trim();
                    // A name left blank falls back to the tree name again, so a folder is never
                    // stored with an empty label.
                    if (nm.isEmpty()) nm = Docs.treeName(uri);
                    FilmState.DirInfo d = lib.addDir(sub, uri.toString(), nm);
                    // Privacy is set after addDir because it needs the new folder's id.
                    if (!sub && priv.isChecked()) state.setPrivate(d.id, true);
                    lib.saveState();
                    // A scan is started right away with a result toast, so the new folder's
                    // contents appear without waiting for the next automatic scan.
                    lib.rescan(d.id, (s, e) -> toast(e != null
                            ? getString(R.string.toast_scan_failed, e) : getString(R.string.toast_scan_done)));
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    // -------------------------------------------------------------- settings

    private View buildSettings() {
        // Every control below writes its value to st as soon as it changes. There is no save or
        // cancel step.
        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 24));
        sv.addView(col);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.button(this, "\u2190", Ui.BTN, Ui.TEXT, v -> onBackPressed()));
        TextView t = Ui.text(this, getString(R.string.settings), 22, Ui.ACCENT, true);
        t.setPadding(Ui.dp(this, 12), 0, 0, 0);
        head.addView(t);
        col.addView(head);

        section(col, R.string.sec_playback);
        // Arguments are min, max, step and unit. Skip seconds, for example, move in steps of 5
        // between 5 and 120.
        stepper(col, R.string.set_skip, Settings.SKIP_SEC, 5, 120, 5, "s");
        stepper(col, R.string.set_arrow, Settings.ARROW_SKIP, 1, 60, 1, "s");
        toggle(col, R.string.set_auto_next, Settings.AUTO_NEXT);
        chips(col, R.string.set_picture, Settings.FILL_MODE,
                new int[]{R.string.aspect_fit, R.string.aspect_crop, R.string.aspect_stretch});

        section(col, R.string.sec_subtitles);
        stepper(col, R.string.set_sub_size, Settings.SUB_SCALE, 20, 200, 5, "%");
        stepper(col, R.string.set_sub_pos, Settings.SUB_POS, 0, 150, 2, "");
        hintText(col, R.string.hint_sub_pos);
        toggle(col, R.string.set_plain, Settings.SUB_PLAIN);
        stepper(col, R.string.set_sync_step, Settings.SYNC_STEP, 50, 1000, 50, "ms");
        toggle(col, R.string.set_live_replace, Settings.LIVE_REPLACE);
        toggle(col, R.string.set_auto_reload, Settings.AUTO_RELOAD);
        action(col, R.string.edit_word_lists, v -> wordListMenu());
        action(col, R.string.edit_affixes, v -> affixDialog());

        section(col, R.string.sec_audio);
        action(col, R.string.edit_audio_priority, v -> audioPriorityDialog());
        hintText(col, R.string.hint_audio_priority);

        section(col, R.string.sec_mark);
        action(col, R.string.edit_marker, v -> markerDialog());

        section(col, R.string.sec_sounds);
        chips(col, R.string.set_duck_mode, Settings.DUCK_MODE,
                new int[]{R.string.duck_lower, R.string.duck_keep, R.string.duck_pause});
        stepper(col, R.string.set_duck_pct, Settings.DUCK_PCT, 10, 100, 5, "%");
        toggle(col, R.string.set_unplug, Settings.UNPLUG);

        section(col, R.string.sec_clock);
        toggle(col, R.string.set_clock_on, Settings.CLOCK_ON);
        stepper(col, R.string.set_clock_h, Settings.CLOCK_H, 0, 23, 1, "");
        // The minute chips store their explicit values 0, 15, 30 and 45 rather than their
        // positions, and the interval chips store 15, 30 and 60 in the same way.
        chips(col, R.string.set_clock_m, Settings.CLOCK_M,
                new int[]{R.string.m00, R.string.m15, R.string.m30, R.string.m45}, new int[]{0, 15, 30, 45});
        chips(col, R.string.set_clock_int, Settings.CLOCK_INT,
                new int[]{R.string.i15, R.string.i30, R.string.i60}, new int[]{15, 30, 60});
        stepper(col, R.string.set_clock_ms, Settings.CLOCK_MS, 500, 2500, 250, "ms");
        toggle(col, R.string.set_clock_left, Settings.CLOCK_LEFT);
        toggle(col, R.string.set_elapsed_on, Settings.ELAPSED_ON);
        stepper(col, R.string.set_elapsed_int, Settings.ELAPSED_INT, 3, 60, 1, "min");
        chips(col, R.string.set_elapsed_mode, Settings.ELAPSED_MODE,
                new int[]{R.string.mode_wall, R.string.mode_watch});

        section(col, R.string.sec_general);
        toggle(col, R.string.set_scan_start, Settings.SCAN_START);
        // This overload stores positions 0, 1 and 2. Choosing a chip here also rebuilds the whole
        // activity through the SCREEN check in chips().
        chips(col, R.string.set_screen, Settings.SCREEN,
                new int[]{R.string.screen_auto, R.string.screen_phone, R.string.screen_tablet});

        col.addView(Ui.button(this, getString(R.string.help), Ui.BTN, Ui.TEXT, v -> push(HELP)),
                Ui.lpMargin(this, -1, -2, 0, 0, 16, 0, 0));
        col.addView(Ui.button(this, getString(R.string.terms), Ui.BTN, Ui.TEXT, v -> License.show(this)),
                Ui.lpMargin(this, -1, -2, 0, 0, 8, 0, 0));
        // update status, next to the version
        section(col, R.string.set_update_title);
        hintText(col, R.string.set_update_note);
        // The button label joins the update label and the version line.
        col.addView(Ui.button(this, UpdateCheck.label(this) + " \u00b7 " + UpdateCheck.versionLine(this),
                Ui.BTN, Ui.TEXT, v -> UpdateCheck.status(this)));
        return sv;
    }

    /**
     * A section heading: accent-coloured text with 18 dp above and 4 dp below.
     */
    private void section(LinearLayout col, int label) {
        TextView t = Ui.text(this, getString(label), 14, Ui.ACCENT, true);
        t.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 4));
        col.addView(t);
    }

    private void hintText(LinearLayout col, int res) {
        TextView t = Ui.text(this, getString(res), 12, Ui.DIM, false);
        t.setPadding(0, 0, 0, Ui.dp(this, 4));
        col.addView(t);
    }

    private void action(LinearLayout col, int label, View.OnClickListener c) {
        col.addView(Ui.button(this, getString(label), Ui.BTN, Ui.TEXT, c),
                Ui.lpMargin(this, -1, -2, 0, 0, 6, 0, 0));
    }

    /**
     * The buttons clamp each change to the range. For a range of 5 to 120 with step 5, a value of
     * 10 goes to 5 on minus and stays at 5 on a second minus (max(5, 0)). The label is redrawn
     * from the stored value after each write.
     */
    private void stepper(LinearLayout col, int label, String key, int min, int max, int step, String unit) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        row.addView(Ui.text(this, getString(label), 15, Ui.TEXT, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Trimming drops the trailing space when the unit is empty, so the label shows "12" rather
        // than "12 ".
        TextView val = Ui.text(this, (st.get(key) + " " + unit).trim(), 16, Ui.TEXT, true);
        val.setGravity(Gravity.CENTER);
        val.setMinWidth(Ui.dp(this, 70));
        row.addView(Ui.button(this, "\u2212", Ui.BTN, Ui.TEXT, v -> {
            st.put(key, Math.max(min, st.get(key) - step)); val.setText((st.get(key) + " " + unit).trim()); }));
        row.addView(val);
        row.addView(Ui.button(this, "+", Ui.BTN, Ui.TEXT, v -> {
            st.put(key, Math.min(max, st.get(key) + step)); val.setText((st.get(key) + " " + unit).trim()); }));
        col.addView(row);
    }

    /**
     * Uses each chip's position as its value. Three names give the values {0, 1, 2}.
     */
    private void chips(LinearLayout col, int label, String key, int[] names) {
        int[] values = new int[names.length];
        for (int i = 0; i < values.length; i++) values[i] = i;
        chips(col, label, key, names, values);
    }

    /**
     * values is read at the same index as names, so it must be at least as long as names or the
     * loop throws ArrayIndexOutOfBoundsException.
     */
    private void chips(LinearLayout col, int label, String key, int[] names, int[] values) {
        TextView t = Ui.text(this, getString(label), 15, Ui.TEXT, false);
        t.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 4));
        col.addView(t);
        LinearLayout row = new LinearLayout(this);
        List<TextView> all = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // Copied into a final local so each chip's listener stores its own value.
            final int value = values[i];
            TextView chip = Ui.button(this, getString(names[i]), Ui.BTN, Ui.TEXT, null);
            chip.setOnClickListener(v -> {
                st.put(key, value);
                paintChips(all, values, value);
                if (Settings.SCREEN.equals(key)) build();   // re-proportion now
            });
            all.add(chip);
            row.addView(chip, Ui.lpMargin(this, 0, -2, 1, i == 0 ? 0 : 6, 0, 0, 0));
        }
        // Highlights the chip whose value matches the stored setting. If no value matches, no chip
        // is highlighted.
        paintChips(all, values, st.get(key));
        col.addView(row);
    }

    /**
     * Repaints every chip on each change: the selected one gets the accent background and black
     * text, and the others get the button colours.
     */
    private void paintChips(List<TextView> all, int[] values, int selected) {
        for (int i = 0; i < all.size(); i++) {
            boolean on = values[i] == selected;
            Ui.pressable(all.get(i), on ? Ui.ACCENT : Ui.BTN, 10, this);
            all.get(i).setTextColor(on ? Color.BLACK : Ui.TEXT);
        }
    }

    /**
     * The setting is stored as 1 when on and 0 when off, written as soon as the switch changes.
     */
    private void toggle(LinearLayout col, int label, String key) {
        Switch sw = new Switch(this);
        sw.setText(label);
        sw.setTextColor(Ui.TEXT);
        sw.setTextSize(Ui.k * 15);
        sw.setChecked(st.on(key));
        sw.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        sw.setOnCheckedChangeListener((b, on) -> st.put(key, on ? 1 : 0));
        col.addView(sw);
    }

    /**
     * On OK the callback receives the raw, untrimmed text. Cancel does nothing. Multiline mode
     * turns off suggestions and shows at least six lines starting at the top. The ScrollView keeps
     * long text reachable inside the dialog.
     */
    private void textDialog(int title, String initial, boolean multiline,
                            Consumer<String> done) {
        EditText input = new EditText(this);
        input.setText(initial);
        input.setTextColor(Ui.TEXT);
        if (multiline) { input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            input.setMinLines(6); input.setGravity(Gravity.TOP); }
        else input.setSingleLine(true);
        ScrollView sv = new ScrollView(this);
        sv.addView(padded(input));
        dialog().setTitle(title).setView(sv)
                .setPositiveButton(R.string.ok, (d, w) -> done.accept(input.getText().toString()))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * The marker is passed to its setter exactly as typed.
     */
    private void markerDialog() {
        textDialog(R.string.edit_marker, st.marker(), false, s -> st.setMarker(s));
    }

    /**
     * The audio priority text is passed to its setter exactly as typed.
     */
    private void audioPriorityDialog() {
        textDialog(R.string.edit_audio_priority, st.audioPriority(), false, s -> st.setAudioPriority(s));
    }

    /**
     * Each affix becomes one line, "prefix:" or "suffix:" followed by its text. On OK the list is
     * cleared and rebuilt from the edited text.
     */
    private void affixDialog() {
        StringBuilder sb = new StringBuilder();
        for (SubNames.Affix a : state.affixes) sb.append(a.prefix ? "prefix:" : "suffix:").append(a.text).append('\n');
        textDialog(R.string.edit_affixes, sb.toString(), true, text -> {
            state.affixes.clear();
            // Splitting on an optional carriage return before the newline accepts both Unix and
            // Windows line endings.
            for (String line : text.split("\r?\n")) {
                String t = line.trim();
                // The keyword match ignores case, and length > 7 requires text after the
                // 7-character keyword. For example, "Suffix:.en" becomes a suffix with text ".en".
                // Lines matching neither keyword, and bare keywords, are dropped.
                if (t.toLowerCase(Locale.ROOT).startsWith("prefix:") && t.length() > 7)
                    state.affixes.add(new SubNames.Affix(t.substring(7), true));
                else if (t.toLowerCase(Locale.ROOT).startsWith("suffix:") && t.length() > 7)
                    state.affixes.add(new SubNames.Affix(t.substring(7), false));
            }
            lib.saveState();
        });
    }

    /**
     * Existing lists come first, sorted by key. Then come keys derived from subtitle folder names
     * that have no list yet, and last an entry for naming a new list.
     */
    private void wordListMenu() {
        List<Pick.Row> rows = Pick.rows();
        rows.add(Pick.Row.header(getString(R.string.word_lists_hint)));
        ArrayList<String> keys = new ArrayList<>(state.replaceLists.keySet());
        Collections.sort(keys);
        // Each row captures its own key, so selecting it opens that list's editor.
        for (String k : keys) rows.add(Pick.Row.item(k, false, () -> editWordList(k)));
        // languages seen in folder labels that have no list yet
        for (FilmState.DirInfo d : state.subDirs) {
            // Keys are derived with WordReplace.langKey, as new names typed below are, so both
            // paths use the same key form.
            String k = WordReplace.langKey(d.name);
            if (!state.replaceLists.containsKey(k))
                rows.add(Pick.Row.item(k + "  (" + getString(R.string.new_list) + ")", false,
                        () -> editWordList(k)));
        }
        // A name that is blank after trimming is ignored. Any other name goes through langKey
        // before the editor opens.
        rows.add(Pick.Row.item(getString(R.string.new_other_list), false, () -> textDialog(
                R.string.new_other_list, "", false, s -> { if (!s.trim().isEmpty()) editWordList(WordReplace.langKey(s)); })));
        Pick.show(this, getString(R.string.edit_word_lists), rows);
    }

    /**
     * The editor opens empty for a key with no list yet.
     */
    private void editWordList(String key) {
        textDialog(R.string.edit_word_list_title,
                state.replaceLists.get(key) == null ? "" : state.replaceLists.get(key), true, text -> {
                    // Whitespace-only text deletes the list. Other text is stored exactly as
                    // typed, and the state is saved either way.
                    if (text.trim().isEmpty()) state.replaceLists.remove(key);
                    else state.replaceLists.put(key, text);
                    lib.saveState();
                });
    }

    // ------------------------------------------------------------------ help

    private View buildHelp() {
        // The help screen is a scrolling column with a header, an About button and one body text.
        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 24));
        sv.addView(col);
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.button(this, "\u2190", Ui.BTN, Ui.TEXT, v -> onBackPressed()));
        TextView t = Ui.text(this, getString(R.string.help), 22, Ui.ACCENT, true);
        t.setPadding(Ui.dp(this, 12), 0, 0, 0);
        head.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(Ui.button(this, getString(R.string.about), Ui.BTN, Ui.TEXT, v -> {
            String ver = "";
            // If the package info cannot be read, the version stays an empty string and About
            // still opens.
            try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) {}
            About.show(this, "\uD83C\uDFAC", getString(R.string.app_name), ver, getString(R.string.about_tagline)); }));
        col.addView(head);
        TextView body = Ui.text(this, getString(R.string.help_text), 15, Ui.TEXT, false);
        // The 1.15 multiplier adds a little line spacing to the long help text.
        body.setLineSpacing(0, 1.15f);
        body.setPadding(0, Ui.dp(this, 12), 0, 0);
        col.addView(body);
        return sv;
    }

    // ------------------------------------------------- adapter for the films

    private final class FilmAdapter extends BaseAdapter {
        /**
         * all holds the unfiltered list from state.films with the current marker. shown is the
         * subset the ListView displays, and every position refers to it.
         */
        List<FilmState.Film> all = new ArrayList<>();
        List<FilmState.Film> shown = new ArrayList<>();
        /**
         * An empty query means no filtering. The query stays in place across reload() calls.
         */
        String query = "";

        /**
         * Loads right away, so shown.size() is already valid when buildFilms creates the count
         * label.
         */
        FilmAdapter() { reload(); }

        void reload() {
            all = state.films(st.marker());
            filter();
        }

        /**
         * Builds a new shown list with a case-insensitive substring test against each film's key.
         * For example, the query "Dune" matches a key containing "dune 2".
         */
        void filter() {
            shown = new ArrayList<>();
            // Locale.ROOT keeps lowercasing independent of the device language.
            String q = query.toLowerCase(Locale.ROOT);
            for (FilmState.Film f : all) {
                if (q.isEmpty() || f.key.toLowerCase(Locale.ROOT).contains(q)) shown.add(f);
            }
            // Tells the ListView to redraw from the new shown list.
            notifyDataSetChanged();
        }

        public int getCount() { return shown.size(); }
        public Object getItem(int i) { return shown.get(i); }
        /**
         * The id is the position in the filtered list, so ids are not stable across filtering.
         */
        public long getItemId(int i) { return i; }

        /**
         * Reuses a recycled row when one is given. Child 0 is the title and child 1 the detail
         * line, and the code below depends on that order.
         */
        public View getView(int i, View v, ViewGroup parent) {
            LinearLayout row;
            if (v == null) {
                row = new LinearLayout(MainActivity.this);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 9),
                        Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 9));
                TextView name = Ui.text(MainActivity.this, "", 16, Ui.TEXT, false);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                TextView sub = Ui.text(MainActivity.this, "", 12, Ui.DIM, false);
                sub.setSingleLine(true);
                sub.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(name);
                row.addView(sub);
            } else row = (LinearLayout) v;
            // Fills the row from the filtered list at this position.
            FilmState.Film f = shown.get(i);
            ((TextView) row.getChildAt(0)).setText(Names.title(f.name, st.marker()));
            String info = resumeInfo(f);
            String folder = Names.folderPart(f.key);
            TextView sub = (TextView) row.getChildAt(1);
            // Joins folder and resume info with a separator. If only one of them exists, that one
            // is shown alone.
            sub.setText(info != null ? (folder.isEmpty() ? info : folder + "  \u00b7  " + info) : folder);
            // Accent colour marks films with a saved position. Folder-only text is dimmed.
            sub.setTextColor(info != null ? Ui.ACCENT : Ui.DIM);
            // The detail line is hidden when both folder and resume info are empty, so the row
            // shrinks to the title only.
            sub.setVisibility(sub.getText().length() == 0 ? View.GONE : View.VISIBLE);
            return row;
        }
    }
}
