/*
 * Drives the playlist screen and the song picker against a console that serves its catalogue and
 * playlist over HTTP. Changes made by another phone are posted straight to that HTTP API, and the
 * console's own state (playlist, version, request count) is compared with what the screen shows.
 * Rows are found by their visible text and walked up to their overallLayout, so only rows lying
 * wholly on screen count. Playlists of a chosen length are written to temporary data files built
 * from the catalogue stub. One test builds the plain PlaylistAdapter by hand, outside any app
 * screen.
 */
package com.draratro.singstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.singstar.ApplicationController.Screen;
import com.draratro.singstar.playlist.ImageLoader;
import com.draratro.singstar.playlist.PlaylistAdapter;
import com.draratro.singstar.playlist.PlaylistItemOrdered;

import console.Console;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist screen and the song picker, over the console's HTTP API. */
public class PlaylistTest extends PhoneTest {

    /**
     * The default console playlist, in the order its rows show.
     */
    private static final List<String> STARTING_TITLES = Arrays.asList("Apple Orchard Rain", "Copper Moon Waltz",
            "Été sans fin au Jardin Gris", "Midnight Tram to Wexley Street");

    private void openThePlaylist(Console.Settings settings) throws Exception {
        toTheMainMenu(settings);
        Screens.tapText(activity, text(R.string.ID_PLAYLIST_TITLE));
        // The extra 2 s let the first lists arrive before a test reads the rows.
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.PLAYLIST, 6000));
        Screens.idle(2000);
    }

    private static List<String> shownTexts(Activity screen, int id) {
        List<String> texts = new ArrayList<String>();
        // Only views shown() accepts, in tree order, so rows scrolled out of the window are left
        // out.
        for (TextView view : Screens.shown(screen.getWindow().getDecorView(), TextView.class, view -> view.getId() == id)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private List<String> titles() {
        return shownTexts(activity, R.id.songName);
    }

    private String header() {
        return ((TextView) activity.findViewById(R.id.playlistNumberOfSongs)).getText().toString();
    }

    /** The row showing the title. */
    private View row(String title) {
        // Takes the first whole-shown TextView whose text equals the title and climbs to its row's
        // root; get(0) throws if no such text shows.
        View view = Screens.shown(activity.getWindow().getDecorView(), TextView.class, text -> title.equals(text.getText().toString())).get(0);
        while (view.getId() != R.id.overallLayout) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A data file whose playlist holds the first count songs of the catalogue, in order. */
    private String dataFile(int count) throws Exception {
        StringBuilder playlist = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Song ids cycle through 101 to 115: a count of 0 gives an empty array, and with 100
            // the sixteenth entry (i = 15) is 101 again.
            playlist.append(i == 0 ? "" : ",").append("{\"songId\":\"").append(101 + i % 15).append("\"}");
        }
        File file = File.createTempFile("catalogue", ".json");
        file.deleteOnExit();
        String songs = new String(Files.readAllBytes(new File("stubs/console/catalogue.json").toPath()), StandardCharsets.UTF_8);
        // Keeps the text from the "songs" key up to the "playlist" key, so the stub must list
        // songs before playlist, with the separating comma inside that slice.
        songs = songs.substring(songs.indexOf("\"songs\""), songs.indexOf("\"playlist\""));
        Files.write(file.toPath(), ("{" + songs + "\"playlist\":[" + playlist + "]}").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** Another phone's change to the playlist, straight to the console's HTTP API. */
    private void otherPhonePosts(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.2:10422/" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request and waits for the answer; anything but 200
        // fails the test.
        assertEquals(200, connection.getResponseCode());
    }

    private ActivityController<? extends Activity> openThePicker() throws Exception {
        Screens.tap(activity.findViewById(R.id.addSongs));
        // The playlist screen asked for the picker; startNext builds it and pauses and stops the
        // playlist as Android would.
        ActivityController<? extends Activity> picker = Screens.startNext(controller);
        assertTrue(Screens.waitFor(() -> !shownTexts(picker.get(), R.id.songName).isEmpty(), 6000));
        return picker;
    }

    @Test
    public void showsTheSongsInOrderWithTheirCovers() throws Exception {
        openThePlaylist(new Console.Settings());
        assertTrue(Screens.waitFor(() -> titles().equals(STARTING_TITLES), 5000));
        assertEquals("4 songs", header());
        assertEquals(Arrays.asList("The Wandering Lanterns", "The Fennick Sisters", "Camille Rosier", "Ivo Lenk"), shownTexts(activity, R.id.songArtist));
        // Of the four starting rows, the first two show no check box and the fourth shows one; the
        // third is not checked here.
        assertFalse(row("Apple Orchard Rain").findViewById(R.id.checkBox).isShown());
        assertFalse(row("Copper Moon Waltz").findViewById(R.id.checkBox).isShown());
        assertTrue(row("Midnight Tram to Wexley Street").findViewById(R.id.checkBox).isShown());

        // Covers load later, so the check waits: each row's image must have become a
        // TransitionDrawable whose second layer is a bitmap with the expected colour at pixel 32,
        // 32.
        assertTrue(Screens.waitFor(() -> {
            for (String title : STARTING_TITLES) {
                ImageView cover = (ImageView) row(title).findViewById(R.id.singstarImage);
                if (!(cover.getDrawable() instanceof TransitionDrawable)) {
                    return false;
                }
                Bitmap picture = ((BitmapDrawable) ((TransitionDrawable) cover.getDrawable()).getDrawable(1)).getBitmap();
                if (picture.getPixel(32, 32) != 0xFF3A6EA5) {
                    return false;
                }
            }
            return true;
        }, 5000));
    }

    @Test
    public void emptyPlaylistShowsItsBanner() throws Exception {
        // dataFile(0) writes an empty playlist, so the empty banner and the no-songs header show.
        openThePlaylist(new Console.Settings().dataFile(dataFile(0)));
        assertTrue(Screens.waitFor(() -> text(R.string.ID_PLAYLIST_EMPTY).equals(Screens.banner(activity)), 5000));
        assertEquals(text(R.string.ID_NO_SONGS), header());

        // Rows handed over with the hiding are set once the banner has gone.
        List<Object> set = new ArrayList<Object>();
        ((MainActivityControllerActivity) activity).hideErrorMessage("rows", set::add, 400, false);
        assertTrue(Screens.waitFor(() -> Screens.banner(activity) == null && set.equals(Arrays.asList("rows")), 3000));
    }

    @Test
    public void fullPlaylistShowsItsBannerAndTakesNoMoreSongs() throws Exception {
        // A hundred entries fill the playlist: the full banner shows and the add button is
        // disabled.
        openThePlaylist(new Console.Settings().dataFile(dataFile(100)));
        assertTrue(Screens.waitFor(() -> text(R.string.ID_PLAYLIST_FULL_TITLE).equals(Screens.banner(activity)), 5000));
        assertEquals("100 songs", header());
        assertFalse(activity.findViewById(R.id.addSongs).isEnabled());
    }

    @Test
    public void unreachableListsShowTheFailedBanner() throws Exception {
        Console.Settings settings = new Console.Settings();
        // With no HTTP port the lists can't be fetched, so the failed-catalogue banner shows.
        settings.httpPort = 0;
        openThePlaylist(settings);
        assertTrue(Screens.waitFor(() -> text(R.string.ID_FAILED_TO_GET_CATALOGUE).equals(Screens.banner(activity)), 8000));
    }

    @Test
    public void songsPickedFromTheAToZListAreAdded() throws Exception {
        openThePlaylist(new Console.Settings());
        ActivityController<? extends Activity> picker = openThePicker();
        Activity songs = picker.get();
        assertEquals(Arrays.asList("#", "A", "B", "C", "D"), shownTexts(songs, R.id.textView1).subList(0, 5));
        List<TextView> headers = Screens.shown(songs.getWindow().getDecorView(), TextView.class, view -> view.getId() == R.id.textView1);
        // The first section header's container must have the same height as the second's.
        assertEquals("the first header is sized as the others", ((View) headers.get(1).getParent()).getLayoutParams().height, ((View) headers.get(0).getParent()).getLayoutParams().height);
        View index = songs.findViewById(R.id.sideIndex);
        // The eleventh letter of the side index is S; tapping it must scroll the list until the S
        // header and a song under it are shown.
        assertEquals("S", Screens.shown(index, TextView.class, letter -> true).get(10).getText().toString());
        Screens.tap(Screens.shown(index, TextView.class, letter -> true).get(10));
        assertTrue(Screens.waitFor(() -> shownTexts(songs, R.id.textView1).contains("S")
                && shownTexts(songs, R.id.songName).contains("Silver Bicycle Bells"), 3000));

        TextView add = (TextView) songs.findViewById(R.id.addButtonText);
        // The add button's text colour with nothing picked; picking two songs must change it.
        int disabled = add.getCurrentTextColor();
        Screens.tapText(songs, "Silver Bicycle Bells");
        Screens.tapText(songs, "Northern Kites Over Dunmore");
        assertTrue(add.getCurrentTextColor() != disabled);
        Screens.tap(add);
        // The console goes from four songs to six, and the picker finishes itself once they are
        // added.
        assertTrue(Screens.waitFor(() -> console.playlist().size() == 6 && songs.isFinishing(), 5000));
        // The picker has finished, so control goes back to the playlist screen in Android's order.
        Screens.finishBack(picker, controller);

        assertTrue(Screens.waitFor(() -> titles().size() == 6 && header().equals("6 songs"), 8000));
        assertTrue(titles().containsAll(Arrays.asList("Silver Bicycle Bells", "Northern Kites Over Dunmore")));
    }

    @Test
    public void tickedSongsAreRemoved() throws Exception {
        openThePlaylist(new Console.Settings());
        assertTrue(Screens.waitFor(() -> titles().equals(STARTING_TITLES), 5000));
        View remove = activity.findViewById(R.id.removeButton);
        // Remove stays disabled until at least one row is ticked.
        assertFalse(remove.isEnabled());
        Screens.tap(row("Midnight Tram to Wexley Street").findViewById(R.id.checkBox));
        assertTrue(((CheckBox) row("Midnight Tram to Wexley Street").findViewById(R.id.checkBox)).isChecked());
        assertTrue(remove.isEnabled());
        Screens.tap(remove);
        assertTrue(Screens.waitFor(() -> console.playlist().size() == 3, 5000));
        // Removing the fourth song leaves the first three, in their order.
        assertTrue(Screens.waitFor(() -> titles().equals(STARTING_TITLES.subList(0, 3)), 8000));
    }

    @Test
    public void rowsTakeTheLookOfTheirNewSongsWhenThePlayedOneGoes() throws Exception {
        openThePlaylist(new Console.Settings());
        assertTrue(Screens.waitFor(() -> titles().equals(STARTING_TITLES), 5000));
        // The other phone's request names the console's current version; once it is done, the
        // first song is gone from the list.
        otherPhonePosts("deletePlaylist", "{\"versionId\":" + console.playlistVersion() + ", \"array\":[1]}");
        assertTrue(Screens.waitFor(() -> titles().equals(STARTING_TITLES.subList(1, 4)), 5000));
        // The row now showing the first song must have its played tint hidden.
        assertFalse("the playing song has no played tint", row("Copper Moon Waltz").findViewById(R.id.tintLayout).isShown());
    }

    /** The plain playlist adapter, which no screen uses: a row that showed the playing song is bound to a queued one. */
    @Test
    public void plainAdapterRowTakesTheLookOfItsNewSong() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        PlaylistItemOrdered playing = new PlaylistItemOrdered();
        playing.currentPlaying = true;
        ImageLoader images = new ImageLoader(screen);
        PlaylistAdapter adapter = new PlaylistAdapter(screen, R.layout.play_list_item, Arrays.asList(playing, new PlaylistItemOrdered()), images, chosen -> { });
        ListView list = new ListView(screen);
        // The row built for position 0, the playing item, is reused for position 1, so every look
        // set for the playing song must be undone.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        // Stopped before the checks so the loader's work does not outlive the test.
        images.stop();
        assertEquals(View.VISIBLE, row.findViewById(R.id.orderValue).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.checkBox).getVisibility());
        int white = screen.getResources().getColor(R.color.white);
        assertEquals(white, ((ColorDrawable) row.findViewById(R.id.overallLayout).getBackground()).getColor());
        assertEquals(white, ((ColorDrawable) row.findViewById(R.id.textLayout).getBackground()).getColor());
    }

    @Test
    public void queuedSongsMoveByTheirHandleAndPlayedOnesStay() throws Exception {
        openThePlaylist(new Console.Settings());
        assertTrue(Screens.waitFor(() -> titles().equals(STARTING_TITLES), 5000));
        int version = console.playlistVersion();
        View played = row("Apple Orchard Rain");
        // Dragging the first row three rows down must change nothing: the console's version stays
        // as it was.
        Screens.drag(played.findViewById(R.id.drag_handle), 0, 3 * played.getHeight());
        Screens.idle(1000);
        assertEquals(version, console.playlistVersion());

        View last = row("Midnight Tram to Wexley Street");
        // Dragging the last row up by one row height swaps it with the third, and the console's
        // version rises by exactly one.
        Screens.drag(last.findViewById(R.id.drag_handle), 0, -last.getHeight());
        assertTrue(Screens.waitFor(() -> console.playlistVersion() == version + 1, 5000));
        // The starting ids are 101, 105, 107, 112 (Apple, Copper, Été, Midnight); swapping the
        // last two gives 101, 105, 112, 107.
        assertEquals(Arrays.asList("101", "105", "112", "107"), console.playlist().stream().map(Console.Entry::songId).collect(java.util.stream.Collectors.toList()));
        assertTrue(Screens.waitFor(() -> titles().equals(Arrays.asList(STARTING_TITLES.get(0), STARTING_TITLES.get(1), STARTING_TITLES.get(3), STARTING_TITLES.get(2))), 5000));
    }

    /** Back in the picker, in Android's order: it finishes, the playlist comes back. */
    private void backFromThePicker(ActivityController<? extends Activity> picker) {
        Screens.pressBack(picker.get());
        // The back key alone must make the picker finish before the playlist comes back.
        assertTrue(picker.get().isFinishing());
        Screens.finishBack(picker, controller);
    }

    @Test
    public void reloadsWhatTheConsoleSaysHasChanged() throws Exception {
        openThePlaylist(new Console.Settings());
        assertTrue(Screens.waitFor(() -> titles().equals(STARTING_TITLES), 5000));
        // Another phone adds song 110, which shows as Gingerbread Satellite once the console's
        // message has reached this phone.
        otherPhonePosts("addPlaylist", "[110]");
        assertTrue(Screens.waitFor(() -> titles().contains("Gingerbread Satellite"), 5000));

        // The picker is opened and closed first, so it may have fetched the catalogue too.
        backFromThePicker(openThePicker());
        int requests = console.catalogueRequests();
        console.sendCatalogueChanged();
        Screens.idle(2000);
        // After the change message, exactly one more catalogue request reaches the console.
        assertEquals("only the playlist's own catalogue is loaded again", requests + 1, console.catalogueRequests());
    }

    @Test
    public void refusedChangeShowsItsBannerAndTheListReloads() throws Exception {
        openThePlaylist(new Console.Settings());
        assertTrue(Screens.waitFor(() -> titles().equals(STARTING_TITLES), 5000));
        // The console stays silent while the other phone adds a song, so this phone gets no
        // message about the change.
        console.setSilent(true);
        otherPhonePosts("addPlaylist", "[110]");
        console.setSilent(false);

        Screens.tap(row("Midnight Tram to Wexley Street").findViewById(R.id.checkBox));
        Screens.tap(activity.findViewById(R.id.removeButton));
        // The removal that follows is refused: the failure banner shows, the console keeps five
        // songs, and the list reloads to show the added one.
        assertTrue(Screens.waitFor(() -> text(R.string.ID_FAILED_TO_REMOVE_SONG).equals(Screens.banner(activity)), 5000));
        assertEquals(5, console.playlist().size());
        assertTrue(Screens.waitFor(() -> titles().contains("Gingerbread Satellite"), 8000));
    }

    @Test
    public void backLeavesThePickerAndBackTwiceThePlaylist() throws Exception {
        openThePlaylist(new Console.Settings());
        backFromThePicker(openThePicker());
        assertEquals(Screen.PLAYLIST, Screens.screen(activity));
        otherPhonePosts("addPlaylist", "[110]");
        // After going to the picker and back, the console's change messages must still reach the
        // playlist screen.
        assertTrue("the console's messages still arrive", Screens.waitFor(() -> titles().contains("Gingerbread Satellite"), 5000));

        Screens.pressBack(activity);
        Screens.pressBack(activity);
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.MAINMENU, 6000));
        // Leaving the playlist also sets the console's record of the phone's function back to -1.
        assertTrue(Screens.waitFor(() -> console.phoneFunctionality() == -1, 3000));
    }
}
