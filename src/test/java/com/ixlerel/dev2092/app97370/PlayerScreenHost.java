package com.ixlerel.dev2092.app97370;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for a player screen: the loopback server on port 8089 that the playlist arrays
 * name (feeds, files, the live stream's status page), what the media player knows of each track,
 * the bound services and the services the app starts.
 */
final class PlayerScreenHost implements AutoCloseable {
    static final String P = "com.ixlerel.dev2092.app97370.";
    static final String STATUS_LINE = "<html><body>7,1,12,100,5,128,Morning News, Live</body></html>";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHost services = new ServiceHost();
    final LoopbackServer server;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    PlayerScreenHost() throws IOException {
        server = new LoopbackServer(8089);
        for (String show : new String[]{"morning", "evening"}) {
            server.serve("/feeds/" + show + ".xml", "application/rss+xml", PlaylistManagerTest.FEED);
        }
        byte[] tone = asset("audio/morning_tone.wav");
        server.serve("/files/sunrise.wav", 200, "audio/wav", tone);
        server.serve("/files/sunset.wav", 200, "audio/wav", tone);
        server.serve("/7.html", "text/html", STATUS_LINE);
        for (String tune : new String[]{"morning_tone.wav", "evening_tone.wav"}) {
            try (AssetFileDescriptor fd = app.getAssets().openFd("audio/" + tune)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new MediaInfo(3000, 0));
            }
        }
        for (String url : new String[]{"/files/sunrise.wav", "/files/sunset.wav", "/ep/birds.mp3", "/ep/rain.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089" + url),
                    new MediaInfo(125000, 100));
        }
        for (String url : new String[]{"/live/morning", "/live/evening"}) {
            // A live stream has no duration and never ends: an event far ahead keeps the shadow
            // player from completing it at once.
            MediaInfo live = new MediaInfo(-1, 100);
            live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089" + url), live);
        }
        services.allowBind(AudioService.class, P + "audio.action.START");
        services.allowBind(AudioCacheService.class, P + "AudioCache.action.START");
    }

    /** The live streams' server stops answering its status page. */
    void statusPageUnreachable() {
        server.serve("/7.html", 503, "text/html", new byte[0]);
    }

    byte[] asset(String path) throws IOException {
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    /** Starts a screen as Android starts a launcher activity and waits for its playlist. */
    <T extends Activity> ActivityController<T> start(Class<T> screen, int rows) {
        ActivityController<T> controller = launch(screen);
        waitForRows(controller.get(), rows);
        return controller;
    }

    /** Starts a screen as Android starts a launcher activity. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
        screens.add(controller);
        return controller;
    }

    /** The screen's options menu as its action bar holds it. */
    static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    void waitForRows(Activity screen, int rows) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        services.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        layOut(list);
    }

    static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    /** The texts a person sees on the screen's window, top to bottom. */
    static List<String> texts(Activity screen) {
        return texts(screen.getWindow().getDecorView(), new ArrayList<>());
    }

    static List<String> texts(View view) {
        return texts(view, new ArrayList<>());
    }

    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The entries of a row's context menu, as a long press shows them. */
    static List<MenuItem> longPress(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        layOut(list);
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            items.add((MenuItem) entries.getItem(i));
        }
        return items;
    }

    /** Long-presses a row and picks the menu entry of a group. */
    static void choose(Activity screen, int row, int group) {
        List<MenuItem> items = longPress(screen, row);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getGroupId() == group) {
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no entry of group " + group + " for row " + row);
    }

    void idle() {
        services.runUntil(() -> true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        // A screen left running keeps its receivers in the process-wide LocalBroadcastManager.
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        services.destroyAll();
        server.close();
    }
}
