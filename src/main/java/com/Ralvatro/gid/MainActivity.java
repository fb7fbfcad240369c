/*
 * Builds the launcher screen and opens the multi-select screen from its menu. Tab fragments report
 * through the static setters, and every menu item reads the values when it builds the intent, so
 * it sends whatever a tab set last. The menu sits on the toolbar, which is made the action bar at
 * creation.
 */
package com.Ralvatro.gid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Launcher screen: the toolbar and two tabs in a ViewPager, image search (FindImages) and web page
 * (UrlDownload). The tabs tell it their last query and page, which its menu hands on to the
 * multi-select screen together with the shown tab.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static, so it outlives this instance and is shared by both tabs; it is null until a tab sets
     * it.
     */
    static String searchString;
    /**
     * Sent as OffsetNo; it starts at 0.
     */
    static int offset = 0;
    ViewPager pager;

    public static void setSearchString(String search) {
        searchString = search;
    }

    public static void setOffset(int offsetNo) {
        offset = offsetNo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only for a position whose fragment the manager does
        // not already hold. Position 0 gives image search and position 1, the only other one,
        // gives the web page tab.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new FindImages() : new UrlDownload();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_search : R.string.tab_url);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item opens the gallery. SelectAll is 1 only for selectAll and 0 otherwise, and
        // currentTab is 0 on image search and 1 on the web page tab.
        Intent i = new Intent(this, AndroidCustomGalleryActivity.class);
        i.putExtra("SearchString", searchString);
        i.putExtra("OffsetNo", offset);
        i.putExtra("SelectAll", item.getItemId() == R.id.selectAll ? 1 : 0);
        i.putExtra("currentTab", pager.getCurrentItem());
        startActivity(i);
        return true;
    }
}
