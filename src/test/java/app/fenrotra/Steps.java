package app.fenrotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps of the job tests beyond Fixture: screen texts, lists, menus and dialogs. */
final class Steps {
    private Steps() {}

    /** The visible texts of the screen, one a line, in layout order. */
    static String screen(Activity a) {
        Fixture.idle(10);
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    static <T extends View> T find(View v, Class<T> c) { return c.cast(Fixture.find(v, c::isInstance)); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** The custom view's first c in the latest dialog. */
    static <T extends View> T inDialog(Class<T> c) { return find(shadowOf(dialog()).getView(), c); }

    /** Types text into the latest text dialog and confirms it. */
    static void enter(String text) {
        inDialog(EditText.class).setText(text);
        Fixture.positive();
    }

    /** The row texts of the latest Pick dialog. */
    static List<String> rows() {
        ListView lv = inDialog(ListView.class);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) out.add(((Pick.Row) lv.getItemAtPosition(i)).text);
        return out;
    }

    /** Taps a row of the latest Pick dialog. */
    static void pick(String row) {
        int i = rows().indexOf(row);
        assertTrue("no row " + row, i >= 0);
        inDialog(ListView.class).performItemClick(null, i, i);
        Fixture.idle(50);
    }

    /** The films list on screen (the first list, or the right pane's). */
    static ListView films(Activity a) {
        Fixture.idle(10);
        return find(a.getWindow().getDecorView(), ListView.class);
    }

    static void longPress(Activity a, int pos) {
        ListView lv = films(a);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
    }

    /** Opens the first folder's ⋮ menu and taps item; does not pump the looper after. */
    static void folderMenu(Activity a, String item) {
        Fixture.click(a, "\u22ee");
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem hit = null;
        for (int i = 0; i < m.getMenu().size(); i++)
            if (m.getMenu().getItem(i).getTitle().toString().equals(item)) hit = m.getMenu().getItem(i);
        assertNotNull("no menu item " + item, hit);
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(hit);
    }
}
