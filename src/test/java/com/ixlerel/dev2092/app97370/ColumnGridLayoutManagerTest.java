/*
 * Checks that a ColumnGridLayoutManager built for 2 columns works out its landscape column count
 * from the column width the upright screen would have, and that attaching the list again does not
 * change that count.
 */
package com.ixlerel.dev2092.app97370;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * At mdpi one dp is one px, so the 640 by 360 dp screen is 640 by 360 px.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void inLandscapeTheColumnsKeepThePortraitWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        activity.setContentView(recycler);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);

        recycler.setLayoutManager(layoutManager);
        // Running the main looper lets the list attach and lay out, which sets the span count.
        shadowOf(Looper.getMainLooper()).idle();

        // Upright, 360 px hold 2 columns of 180 px; 640 px wide, 4 columns of 160 px come closest.
        assertEquals(4, layoutManager.getSpanCount());

        // attached again, the count still starts from the upright 2
        activity.setContentView(new View(activity));
        // Removing the list from the window and putting it back attaches it a second time.
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layoutManager.getSpanCount());
    }
}
