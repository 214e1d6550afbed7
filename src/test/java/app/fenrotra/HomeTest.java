package app.fenrotra;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 2: the home screen, empty and after adding a film folder. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void fresh() throws Exception { Fixture.freshProcess(); }

    @Test public void emptyHomeThenAddFolderShowsItsFilms() throws Exception {
        MainActivity a = Fixture.launch().get();
        assertTrue(Fixture.shows(a, a.getString(R.string.add_film_folder)));
        File films = Fixture.dir(tmp.newFolder("Films"), "Drama/One.mkv", "Two.mp4", "notes.txt");
        assertEquals(a.getString(R.string.toast_scan_done), Fixture.addFolder(a, films, false));
        assertTrue(Fixture.shows(a, a.getString(R.string.films) + " (2)"));
    }
}
