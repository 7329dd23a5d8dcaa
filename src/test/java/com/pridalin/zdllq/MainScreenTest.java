package com.pridalin.zdllq;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void mainScreenStartsBehindTheCheck() {
        final MainActivityZDLLQ ma = MainScreen.start();
        assertNotNull(ma.getShowingWindow());
        TestPages pages = null;
        try {
            pages = new TestPages();
            final String url = pages.page("/a", "<html><head><title>Page A</title></head><body><a href='/b'>b</a></body></html>");
            ma.getShowingWindow().clickEnterSite(url);
            org.junit.Assert.assertTrue(MainScreen.waitFor(() -> "Page A".equals(ma.getShowingWindow().getTitle())));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (pages != null) pages.stop();
        }
    }
}
