/*
 * Launches the app through its launcher intent and checks the first screen. It must be a
 * MainActivity with a toolbar action bar, the pager on its first tab, both tab titles set, and
 * every field and grid of both tabs shown.
 */
package com.Ralvatro.gid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensBothTabsUnderTheToolbar() throws Exception {
        AppCompatActivity activity = Start.<AppCompatActivity>launch().get();
        assertTrue(activity instanceof MainActivity);
        assertNotNull(activity.getSupportActionBar());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Image Search", pager.getAdapter().getPageTitle(0));
        assertEquals("Web Page", pager.getAdapter().getPageTitle(1));
        // The web page tab's views count as shown too, because ViewPager by default keeps the page
        // next to the current one attached.
        for (int id : new int[] {R.id.search, R.id.btnSearch, R.id.btnClear, R.id.moreBtn, R.id.url,
                R.id.load, R.id.grid_view, R.id.gridView1}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }
}
