/*
 * Tests the morning and evening player screens end to end against a PlayerScreenHost, which serves
 * the feeds and audio files over loopback, gives the media player its tracks and runs the bound
 * and started services. Each test builds a new host and closes it afterwards, so screens, services
 * and the server do not carry over. The tests act through view clicks, menu actions and row
 * context menus, then check what is on screen, the AudioService state, saved playlist files and
 * how often the server was hit. wait() runs the host's services and the main looper in turn, so
 * service broadcasts reach the screen before the checks.
 */
package com.ixlerel.dev2092.app97370;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Name of the file in the app's files directory that holds the saved morning playlist.
     */
    private static final String MORNING_FILE = "Audioplayer_1578574172_2b7edf3f25_f1ce63552e_playlist.json";
    private PlayerScreenHost host;

    @Before
    public void startHost() throws Exception {
        host = new PlayerScreenHost();
    }

    @After
    public void stopHost() {
        host.close();
    }

    @Test
    public void eachScreenOpensWithItsTitleAndTheFeedsEpisodes() {
        Audioplayer_1578574172_2b7edf3f25_f1ce63552e morning =
                host.start(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.class, 5).get();
        // texts() skips views that are empty or not visible, so this is the visible text in view
        // order: each row's title and description, then the empty controls and, last, the screen
        // title.
        assertEquals(Arrays.asList("Morning tone", "A short tone that ships with the app.", "Sunrise",
                "A recording to download.", "Morning radio", "A live stream.", "Birds", "Dawn chorus", "Rain",
                "No track", "0:00", "0:00", "Morning Sounds"), PlayerScreenHost.texts(morning));

        // The evening screen starts while the morning one is still running in the same host.
        Audioplayer_1578575652_91181d9aa0_64d5cacf00 evening =
                host.start(Audioplayer_1578575652_91181d9aa0_64d5cacf00.class, 5).get();
        assertTrue(PlayerScreenHost.texts(evening).containsAll(Arrays.asList("Evening Sounds", "Evening tone", "Rain")));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsPauseResumeSkipSeekAndStop() {
        Audioplayer_1578575652_91181d9aa0_64d5cacf00 evening =
                host.start(Audioplayer_1578575652_91181d9aa0_64d5cacf00.class, 5).get();
        row(evening, 1).performClick();
        wait(200);
        // Row 1 is Sunset, whose media info lasts 125000 ms, shown as 2:05.
        assertEquals(Arrays.asList("Sunset", "0:00", "2:05"), controls(evening));
        assertEquals("Playing", status(evening, 1));
        assertEquals(View.VISIBLE, evening.findViewById(R.id.pause).getVisibility());
        wait(2000);
        SeekBar bar = evening.findViewById(R.id.seekbar);
        // After 2000 ms of playback the seek bar and the current time both read 2 seconds.
        assertEquals(2, bar.getProgress());
        assertEquals("0:02", text(evening, R.id.time_current));

        evening.findViewById(R.id.pause).performClick();
        wait(600);
        // After 600 ms in the paused state, the current time is not shown.
        assertEquals(View.INVISIBLE, evening.findViewById(R.id.time_current).getVisibility());
        assertEquals("Paused", status(evening, 1));
        evening.findViewById(R.id.play).performClick();
        wait(10);
        assertEquals(View.VISIBLE, evening.findViewById(R.id.time_current).getVisibility());
        assertEquals("Playing", status(evening, 1));

        evening.findViewById(R.id.next).performClick();
        wait(200);
        assertEquals("Evening radio", text(evening, R.id.track_title));
        assertEquals("Playing", status(evening, 2));
        // A row that is no longer current has its status view hidden, which status() reports as
        // "".
        assertEquals("", status(evening, 1));
        evening.findViewById(R.id.prev).performClick();
        wait(200);
        assertEquals("Sunset", text(evening, R.id.track_title));

        // One DPAD_RIGHT press moves the bar forward, and the service position must follow the
        // bar.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        wait(10);
        AudioService service = (AudioService) host.services.get(AudioService.class);
        assertEquals(bar.getProgress(), service.getCurrentPosition());
        assertEquals(TimeFormat.format(bar.getProgress()), text(evening, R.id.time_current));
        assertTrue(bar.getProgress() > 2);

        shadowOf(evening).clickMenuItem(R.id.stop);
        wait(10);
        // Stopping clears the title and resets the current time, but the total of the last track
        // stays at 2:05.
        assertEquals(Arrays.asList("", "0:00", "2:05"), controls(evening));
        assertEquals(View.VISIBLE, evening.findViewById(R.id.play).getVisibility());
        assertEquals("Current track", status(evening, 1));
    }

    @Test
    public void theMorningFeedIsExpandedAndSavedThenLoadedWithinADayAndRebuiltWithoutASavedFile() throws Exception {
        ActivityController<Audioplayer_1578574172_2b7edf3f25_f1ce63552e> first =
                host.start(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.class, 5);
        // The first start fetches the morning feed once, then the test waits until the playlist
        // manager reports that it has saved the expanded playlist.
        assertEquals(1, host.server.hits("/feeds/morning.xml"));
        host.services.runUntil(() -> Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.readStatus(host.app)
                == PlaylistStatus.SAVED);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(host.app, MORNING_FILE);
        assertEquals("Birds", file.createPlaylist(host.app).getItem(3).title);
        first.pause().stop().destroy();

        ActivityController<Audioplayer_1578574172_2b7edf3f25_f1ce63552e> second =
                host.start(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.class, 5);
        assertTrue(PlayerScreenHost.texts(second.get()).containsAll(Arrays.asList("Birds", "Rain")));
        // The second start builds its rows from the saved file, so the feed is not fetched again.
        assertEquals(1, host.server.hits("/feeds/morning.xml"));
        second.pause().stop().destroy();
        // Waits until the playlist manager service is gone before the saved file is deleted.
        host.services.runUntil(() -> host.services.get(Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class) == null);

        assertTrue(host.app.deleteFile(MORNING_FILE));
        ActivityController<Audioplayer_1578574172_2b7edf3f25_f1ce63552e> third =
                host.start(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.class, 5);
        assertTrue(PlayerScreenHost.texts(third.get()).containsAll(Arrays.asList("Sunrise", "Birds", "Rain")));
        // With no saved file, the third start rebuilds from the feed, bringing the count to 2.
        assertEquals(2, host.server.hits("/feeds/morning.xml"));
    }

    @Test
    public void aFeedThatFailsToExpandStopsTheRefreshProgress() {
        // The server is closed before launch, so expanding the feed fails.
        host.server.close();
        Audioplayer_1578574172_2b7edf3f25_f1ce63552e morning =
                host.launch(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.class).get();
        MenuItem refresh = PlayerScreenHost.menu(morning).findItem(R.id.refresh);
        // The refresh item's progress view must first expand and then collapse again once
        // expanding has failed.
        host.services.runUntil(refresh::isActionViewExpanded);
        host.services.runUntil(() -> !refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING,
                Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void repeatAndShuffleFromTheIndicatorsAndTheMenuAreKeptAcrossANewStart() {
        ActivityController<Audioplayer_1578575652_91181d9aa0_64d5cacf00> first =
                host.start(Audioplayer_1578575652_91181d9aa0_64d5cacf00.class, 5);
        Audioplayer_1578575652_91181d9aa0_64d5cacf00 evening = first.get();
        // The shuffle indicator turns shuffle on, and the menu turns it off again.
        evening.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        PlayerScreenHost.menu(evening).performIdentifierAction(R.id.shuffle_mode_off, 0);
        // Each click moves repeat one step: the first to the current song, the second to all
        // songs.
        evening.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        evening.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        PlayerScreenHost.menu(evening).performIdentifierAction(R.id.repeat_mode_single, 0);
        PlayerScreenHost.menu(evening).performIdentifierAction(R.id.shuffle_mode_on, 0);
        // Playing a row hands the chosen modes to the service, where they are checked.
        row(evening, 1).performClick();
        wait(200);
        AudioService service = (AudioService) host.services.get(AudioService.class);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        first.pause().stop().destroy();

        // A new screen after the first is destroyed must show the same menu checks and the
        // repeat-one icon.
        Audioplayer_1578575652_91181d9aa0_64d5cacf00 again =
                host.start(Audioplayer_1578575652_91181d9aa0_64d5cacf00.class, 5).get();
        wait(10);
        assertTrue(PlayerScreenHost.menu(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(PlayerScreenHost.menu(again).findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) again.findViewById(
                R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theNowPlayingTextIsSharedFromTheMenuAndFromARowsContextMenu() {
        Audioplayer_1578574172_2b7edf3f25_f1ce63552e morning =
                host.start(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.class, 5).get();
        row(morning, 1).performClick();
        wait(200);
        PlayerScreenHost.menu(morning).performIdentifierAction(R.id.share, 0);
        Intent sent = shadowOf(morning).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share text is "Listening to " followed by the current track's title and url.
        assertEquals("Listening to Sunrise http://localhost:8089/files/sunrise.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // A row's share text also carries, in parentheses, details the feed gives for that
        // episode.
        PlayerScreenHost.choose(morning, 3, 4); // share
        sent = shadowOf(morning).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Birds (Morning Show, Ann Host, 2026) http://localhost:8089/ep/birds.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshFromTheMenuExpandsTheFeedAgainWithTheProgressShownWhileItRuns() {
        Audioplayer_1578575652_91181d9aa0_64d5cacf00 evening =
                host.start(Audioplayer_1578575652_91181d9aa0_64d5cacf00.class, 5).get();
        wait(10);
        MenuItem refresh = PlayerScreenHost.menu(evening).findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // Selecting refresh returns true and expands the progress view at once; it collapses when
        // expanding ends, and by then the evening feed has been fetched twice, once at start and
        // once for the refresh.
        assertTrue(evening.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.services.runUntil(() -> !refresh.isActionViewExpanded());
        assertEquals(2, host.server.hits("/feeds/evening.xml"));
        host.waitForRows(evening, 5);
        assertTrue(PlayerScreenHost.texts(evening).containsAll(Arrays.asList("Sunset", "Birds", "Rain")));
    }

    @Test
    public void aRecreatedScreenKeepsItsTrackInfoStatusTextAndListPosition() {
        ActivityController<Audioplayer_1578574172_2b7edf3f25_f1ce63552e> controller =
                host.start(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.class, 5);
        row(controller.get(), 1).performClick();
        wait(200);
        // Group 6 on row 2, the live stream, opens its track info.
        PlayerScreenHost.choose(controller.get(), 2, 6); // track info
        host.services.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
        // Below the title and a blank line comes text the host's status page gives for the live
        // stream.
        assertEquals("Morning radio\n\nMorning News, Live", info);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.scrollToPosition(2);
        int first = firstRowShown(list);
        assertTrue(first > 0);

        // After recreate, the list position, the current track title and the open info dialog with
        // its text must all remain.
        controller.recreate();
        Audioplayer_1578574172_2b7edf3f25_f1ce63552e morning = controller.get();
        RecyclerView again = morning.findViewById(R.id.recycler);
        host.services.runUntil(() -> again.getAdapter() != null && again.getAdapter().getItemCount() == 5);
        assertEquals(first, firstRowShown(again));
        assertEquals("Sunrise", text(morning, R.id.track_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(info, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    /** Lays the list out short, so that only some rows fit, and gives the first row shown whole. */
    private static int firstRowShown(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 150);
        // With the list only 150 px tall, a scrolled list shows a first whole row past index 0.
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /** Long-presses a row and picks the entry with this title from the context menu it opens. */
    private void wait(int millis) {
        // Runs the host's services before and after the looper advances, so work queued before the
        // delay and work caused by it both finish.
        host.idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    /** A row as drawn now. */
    private static View row(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A row has a view holder only after layout; without it, findViewHolderForAdapterPosition
        // can return null.
        PlayerScreenHost.layOut(list);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String status(Activity screen, int index) {
        TextView status = row(screen, index).findViewById(R.id.row_status);
        // A hidden status counts as the empty string.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static java.util.List<String> controls(Activity screen) {
        // Title, current time and total time of the player controls, in that order.
        return Arrays.asList(text(screen, R.id.track_title), text(screen, R.id.time_current), text(screen, R.id.time_total));
    }
}
