package app.fenrotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The one selection dialog the menus are built from: headers, enabled and
 *  disabled rows, and a checkmark for the active entry. */
public final class Pick {

    private Pick() {}

    /** Build and SHOW one list dialog. Tapping an enabled row with an action
     *  dismisses the dialog and runs the action. */
    public static AlertDialog show(Activity a, String title, List<Row> rows) {
        ListView lv = new ListView(a);
        // holder so the action can dismiss the very dialog it is sitting under
        AlertDialog[] dlg = new AlertDialog[1];
        lv.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int i) { return rows.get(i); }
            @Override public long getItemId(int i) { return i; }
            // false makes ListView ask isEnabled per row, so header and dim rows cannot be
            // selected.
            @Override public boolean areAllItemsEnabled() { return false; }
            @Override public boolean isEnabled(int i) { return rows.get(i).enabled; }
            @Override public View getView(int i, View v, ViewGroup parent) {
                final Row r = rows.get(i);
                TextView t = new TextView(a);
                t.setPadding(Ui.dp(a, 18), Ui.dp(a, r.header ? 14 : 12),
                             Ui.dp(a, 18), Ui.dp(a, r.header ? 6 : 12));
                t.setTextSize((r.header ? 13f : 16f) * Ui.k);
                t.setGravity(Gravity.CENTER_VERTICAL);
                // checked rows get a checkmark, other items an equal indent
                t.setText((r.checked ? "\u2713  " : r.header ? "" : "     ") + r.text);
                t.setTextColor(r.header ? Ui.ACCENT : (r.enabled ? Ui.TEXT : Ui.DIM));
                if (r.header) t.setTypeface(t.getTypeface(), Typeface.BOLD);
                return t;
            }
        });
        lv.setOnItemClickListener((parent, view, pos, id) -> {
            Row r = rows.get(pos);
            // A dim row may carry an action but never runs it. An enabled row without an action
            // leaves the dialog open.
            if (!r.enabled || r.action == null) return;
            // dlg[0] is set before show, so it is filled once a row can be tapped.
            if (dlg[0] != null) dlg[0].dismiss();
            // Dismissed before the action runs, so the action may open another dialog.
            r.action.run();
        });
        dlg[0] = new AlertDialog.Builder(a, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title)
                .setView(lv)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dlg[0].show();
        // Returned already showing; callers must not call show again.
        return dlg[0];
    }

    /** A new, empty row list. */
    public static List<Row> rows() {
        return new ArrayList<Row>();
    }

    /** One row of the dialog. */
    public static final class Row {
        public final String text;
        /** A group heading: bold, accent-coloured, not selectable. */
        public final boolean header;
        public final boolean checked;
        public final boolean enabled;
        public final Runnable action;

        private Row(String text, boolean header, boolean checked, boolean enabled,
                    Runnable action) {
            this.text = text;
            this.header = header;
            this.checked = checked;
            this.enabled = enabled;
            this.action = action;
        }

        public static Row header(String text) {
            return new Row(text, true, false, false, null);
        }

        public static Row item(String text, boolean checked, Runnable action) {
            return new Row(text, false, checked, true, action);
        }

        /**
         * Greyed and not selectable; the action is kept but never run from this dialog.
         */
        public static Row dim(String text, boolean checked, Runnable action) {
            return new Row(text, false, checked, false, action);
        }
    }
}
