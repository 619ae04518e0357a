/*
 * Checks the station list of a launched MainActivity: its rows, what a tap plays, the transport
 * buttons and the favourites. row() idles first so the position is laid out before it is looked
 * up. playing() reads the URI of the item in the shared ExoPlayer. Each file is FILES plus a short
 * name, e.g. delta.mp3 for the second row.
 */
package com.brivedor.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.brivedor.de.player.MediaPlayerManager;

import org.junit.Before;
import org.junit.Test;

/** The station list: rows, playing a station, the transport controls and the favourites. */
public class StationListTest extends AppTest {
    private static final String FILES = "https://raw.githubusercontent.com/example-user/n/main/";
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void launch() {
        main = new AppHost().launch();
        list = main.findViewById(R.id.rvSong1);
    }

    private View row(int position) {
        AppHost.idle(50);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        AppHost.idle(50);
    }

    private String playing() {
        return MediaPlayerManager.getInstance().getPlayer().getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private String message() {
        return ((TextView) main.findViewById(R.id.messageText)).getText().toString();
    }

    @Test
    public void rowsComeFromTheStoredListAndATapPlaysTheStationsFile() {
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Alexandria Live", ((TextView) row(0).findViewById(R.id.titleSong1)).getText());
        row(1).findViewById(R.id.icSong1).performClick();
        // Only the tapped row is expected to be selected.
        assertTrue(row(1).isSelected());
        assertFalse(row(0).isSelected());
        assertEquals(FILES + "delta.mp3", playing());
        // The stand-in serves the file; when it ends, the next station plays.
        AppHost.waitFor(() -> playing().equals(FILES + "redsea.mp3"));
        assertTrue(row(2).isSelected());
    }

    @Test
    public void transportWrapsAtTheEndsCyclesRepeatAndMutes() {
        // Starting on the last of the four rows, forward wraps to the first station. Backward from
        // the first is expected to stay on it.
        row(3).findViewById(R.id.titleSong1).performClick();
        click(R.id.btn_forward);
        assertEquals(FILES + "alex.mp3", playing());
        click(R.id.btn_backward);
        assertEquals(FILES + "alex.mp3", playing());
        assertTrue(row(0).isSelected());

        // Each of three clicks is expected to move to the next play mode and show its own message.
        click(R.id.btn_random);
        assertTrue(message().contains("إعادة هذه الأغنية"));
        click(R.id.btn_random);
        assertTrue(message().contains("العشوائي"));
        click(R.id.btn_random);
        assertTrue(message().contains("العادي"));

        // Mute toggles the volume between 0 and 1.
        click(R.id.btn_mute);
        assertEquals(0f, MediaPlayerManager.getInstance().getPlayer().getVolume(), 0f);
        click(R.id.btn_mute);
        assertEquals(1f, MediaPlayerManager.getInstance().getPlayer().getVolume(), 0f);
    }

    @Test
    public void theHeartAddsAndRemovesTheFavouriteAndTheFavouritesListFollows() {
        row(1).findViewById(R.id.icdown).performClick();
        // The heart on row 1 stores station 2 as a favourite, and exists(2) reports it as 1.
        assertEquals(1, MainActivity.database.getMusicDao().exists(2));
        ToggleButton favourites = main.findViewById(R.id.favourites);
        favourites.performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Delta Tunes", ((TextView) row(0).findViewById(R.id.titleSong1)).getText());

        row(0).findViewById(R.id.icdown).performClick();
        assertEquals(0, MainActivity.database.getMusicDao().exists(2));
        // Toggling off shows all four stations again. Toggling on with no favourites left shows an
        // empty list.
        favourites.performClick();
        assertEquals(4, list.getAdapter().getItemCount());
        favourites.performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        // With the list empty, the pause button's tag is expected to stay false.
        click(R.id.btn_pause);
        assertFalse((Boolean) main.findViewById(R.id.btn_pause).getTag());
    }
}
