package com.ixlerel.dev2092.app97370;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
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
        assertEquals(Arrays.asList("Morning tone", "A short tone that ships with the app.", "Sunrise",
                "A recording to download.", "Morning radio", "A live stream.", "Birds", "Dawn chorus", "Rain",
                "No track", "0:00", "0:00", "Morning Sounds"), PlayerScreenHost.texts(morning));

        Audioplayer_1578575652_91181d9aa0_64d5cacf00 evening =
                host.start(Audioplayer_1578575652_91181d9aa0_64d5cacf00.class, 5).get();
        assertTrue(PlayerScreenHost.texts(evening).containsAll(Arrays.asList("Evening Sounds", "Evening tone", "Rain")));
    }
}
