/*
 * Drives the app end to end under Robolectric. Each test launches the launcher screen with HTTP
 * routed through a local StandInServer, which answers from stubs/www, and saves downloads into a
 * fresh temporary folder. Tests act as a user would: typing, pressing buttons, long-pressing cells
 * and choosing menu entries. They then run the main looper until the background task's progress
 * dialog closes, and check the grids' adapters, the images shown, the files saved and the latest
 * toast.
 */
package com.Ralvatro.gid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The app's jobs after its start, each driven from the launcher screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The folder the server answers from, and the source of the expected bytes and bitmaps.
     */
    private static final File WWW = new File("stubs/www");
    /**
     * The server places result images on the host that was requested, so full-size addresses from
     * a search start with the app's search host.
     */
    private static final String SEARCH = "http://www.google.co.in/";

    /**
     * A fresh folder for each test; it is saved as the app's Path so downloads land in it.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private StandInServer server;
    private ActivityController<MainActivity> app;
    private MainActivity main;

    /**
     * The server and proxy are set up, and Path is written with the synchronous commit, before the
     * launcher starts, so both are in place for the app.
     */
    @Before
    public void startApp() throws Exception {
        server = new StandInServer(WWW);
        server.proxyThisJvm();
        RuntimeEnvironment.getApplication().getSharedPreferences("GID", Context.MODE_PRIVATE).edit()
                .putString("Path", storage.getRoot().getPath()).commit();
        app = Start.launch();
        main = app.get();
    }

    /**
     * Each test starts its own server on a free port, so each one is stopped afterwards.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void searchFillsTheGridAndRequestsOneAd() throws Exception {
        // With two results per page, the first page for cat holds two matches in name order, which
        // leaves white-cat.png for the next page.
        search("cat");
        assertEquals(Arrays.asList(SEARCH + "black-cat.png", SEARCH + "red-cat.png"), shown(R.id.grid_view));
        assertShows((ImageView) ((GridView) main.findViewById(R.id.grid_view)).getChildAt(0), "thumbs/black-cat.png");
        assertEquals("true", RuntimeEnvironment.getApplication().getSharedPreferences("GID", Context.MODE_PRIVATE)
                .getString("ADSHOWN", ""));

        // A null active network makes isNetworkAvailable return false, so the next search only
        // toasts and the two earlier results stay.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        search("car");
        assertEquals("No Internet Connection!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shown(R.id.grid_view).size());
    }

    @Test
    public void moreAppendsTheNextPage() throws Exception {
        search("cat");
        // Page two for cat holds only white-cat.png, which is appended after the first two. The
        // offset has moved once from 0, by Constants.OFFSETINCR.
        fetchAtOnce(R.id.moreBtn, R.id.grid_view);
        assertEquals(Arrays.asList(SEARCH + "black-cat.png", SEARCH + "red-cat.png", SEARCH + "white-cat.png"),
                shown(R.id.grid_view));
        assertEquals(Constants.OFFSETINCR, MainActivity.offset);
    }

    @Test
    public void clearEmptiesResultsQueryAndPage() throws Exception {
        search("cat");
        press(main, R.id.moreBtn);
        main.findViewById(R.id.btnClear).performClick();
        assertEquals(0, shown(R.id.grid_view).size());
        assertEquals("", ((EditText) main.findViewById(R.id.search)).getText().toString());

        // Only white-cat.png, the second page's result, may appear. This shows the grid was
        // emptied and More again fetches the page after the first.
        type(main, R.id.search, "cat");
        press(main, R.id.moreBtn);
        assertEquals(Arrays.asList(SEARCH + "white-cat.png"), shown(R.id.grid_view));
    }

    @Test
    public void tappingACellPreviewsItsThumbnail() throws Exception {
        search("red");
        GridView grid = (GridView) main.findViewById(R.id.grid_view);
        // Matches come in name order, red-car.png before red-cat.png, so cell 1 is red-cat.
        // Tapping it opens a dialog with its thumbnail.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertShows(findImage(ShadowDialog.getLatestDialog().getWindow().getDecorView()), "thumbs/red-cat.png");
    }

    @Test
    public void downloadSavesTheFullSizeImage() throws Exception {
        search("red");
        // Entry 0 is Download; the full-size red-cat.png must be saved byte for byte.
        choose(R.id.grid_view, 1, 0);
        assertSaved("red-cat.png");
        assertEquals("Downloaded Successfully", ShadowToast.getTextOfLatestToast());

        // Downloads on both tabs that end after the user has left the screen still save and say so.
        loadPage("pets.example/");
        // Background tasks are collected here instead of run, so both downloads are still pending
        // when the activity is destroyed.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        pick(R.id.gridView1, 1, 0);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        pick(R.id.grid_view, 1, 0);
        // The activity is torn down completely before the held tasks run; their results then post
        // to the main looper, which idle drains.
        app.pause().stop().destroy();
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // assertSaved expects sorted names, hence red-car.png first.
        assertSaved("red-car.png", "red-cat.png");
        assertEquals("Downloaded Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDownloadSaysSoOnBothTabs() throws Exception {
        search("red");
        loadPage("pets.example/");
        // Removing the empty download folder makes every save fail; delete would return false if
        // anything were in it.
        assertTrue(storage.getRoot().delete());
        // The web page tab is checked first, then image search, and each must toast the failure.
        choose(R.id.gridView1, 1, 0);
        assertEquals("Download Failed!", ShadowToast.getTextOfLatestToast());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        choose(R.id.grid_view, 1, 0);
        assertEquals("Download Failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewFullSizeOnTheWebPageTabShowsTheImage() throws Exception {
        loadPage("pets.example/");
        // Entry 1 is View full size. It starts FullImageActivity with the image's address, and
        // follow builds that activity from the recorded intent.
        choose(R.id.gridView1, 1, 1);
        Activity full = follow(main);
        assertShows((ImageView) full.findViewById(R.id.fullImage), "red-car.png");
    }

    @Test
    public void loadListsTheImagesOfTheTypedPage() throws Exception {
        // pets.example/ is answered with the folder's index.html, whose two images sit on two
        // hosts.
        loadPage("pets.example/");
        assertEquals(Arrays.asList("http://images.example/blue-sky.png", "http://pets.example/red-car.png"),
                shown(R.id.gridView1));

        // about.html holds no images, so the grid empties and a toast says so.
        loadPage("http://pets.example/about.html");
        assertEquals(0, shown(R.id.gridView1).size());
        assertEquals("Could Not Find Images!", ShadowToast.getTextOfLatestToast());

        // Relative sources are resolved against the page's own address.
        type(main, R.id.url, "http://pets.example/index.html");
        fetchAtOnce(R.id.load, R.id.gridView1);
        assertEquals(Arrays.asList("http://images.example/blue-sky.png", "http://pets.example/red-car.png"),
                shown(R.id.gridView1));
    }

    @Test
    public void selectImagesDownloadsTheCheckedOnes() throws Exception {
        // After an empty query is searched, the gallery opened from the menu must toast and finish
        // at once.
        type(main, R.id.search, "");
        press(main, R.id.btnSearch);
        menu(R.id.select);
        Activity gallery = follow(main);
        assertEquals("Please Add A Search Query And Try Again!", ShadowToast.getTextOfLatestToast());
        assertTrue(gallery.isFinishing());

        // Every word must appear in a file name, so red cat matches only red-cat.png and the
        // gallery holds one cell.
        search("red cat");
        menu(R.id.select);
        gallery = follow(main);
        waitForTask();
        GridView grid = (GridView) gallery.findViewById(R.id.PhoneImageGrid);
        assertEquals(1, grid.getCount());
        // Nothing is checked yet, so download refuses with a toast.
        press(gallery, R.id.downloadBtn);
        assertEquals("Please select at least one image", ShadowToast.getTextOfLatestToast());

        // The click writes true into the selection entry that download reads.
        grid.getChildAt(0).findViewById(R.id.itemCheckBox).performClick();
        press(gallery, R.id.downloadBtn);
        assertSaved("red-cat.png");
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void selectAllOnTheWebPageTabDownloadsEveryImage() throws Exception {
        // loadPage leaves the pager on tab 1, so the menu sends currentTab 1 along with SelectAll
        // 1, and both images are saved without ticking any box.
        loadPage("pets.example/index.html");
        menu(R.id.selectAll);
        Activity gallery = follow(main);
        waitForTask();
        press(gallery, R.id.downloadBtn);
        assertSaved("blue-sky.png", "red-car.png");
    }

    private void search(String query) throws Exception {
        type(main, R.id.search, query);
        press(main, R.id.btnSearch);
    }

    /**
     * The pager switches to tab 1 first because the menu later sends its current tab.
     */
    private void loadPage(String address) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        type(main, R.id.url, address);
        press(main, R.id.load);
    }

    private void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Presses a button and waits until the background task that it may start has finished. */
    private void press(Activity activity, int button) throws Exception {
        // performClick runs the handler at once, but the task's result arrives through the main
        // looper, which waitForTask runs.
        activity.findViewById(button).performClick();
        waitForTask();
    }

    /**
     * Presses a button that fetches results, with the fetch run at once, and checks that the grid's
     * adapter gains them only when the main thread hands them on; then lets it.
     */
    private void fetchAtOnce(int button, int gridId) throws Exception {
        // Runs each AsyncTask's background work inside execute, so it has finished before
        // performClick returns and only the main-thread delivery is still pending.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GridView grid = (GridView) main.findViewById(gridId);
        main.findViewById(button).performClick();
        // A GridView's count changes only when it is told of a data change, so equal counts show
        // the fetch did not change the adapter's list from the background.
        assertEquals(grid.getCount(), grid.getAdapter().getCount());
        waitForTask();
    }

    /** Picks an entry of a grid cell's context menu, then waits until the task it starts has finished. */
    private void choose(int gridId, int position, int entry) throws Exception {
        pick(gridId, position, entry);
        waitForTask();
    }

    /** Long-presses a grid cell and picks an entry of the context menu: 0 Download, 1 View full size. */
    private void pick(int gridId, int position, int entry) {
        ((GridView) main.findViewById(gridId)).getChildAt(position).performLongClick();
        // The long press opens an item-list dialog, the latest one, and clickOnItem picks an entry
        // by index.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
    }

    /**
     * Performs the toolbar item as a tap would, which reaches onOptionsItemSelected.
     */
    private void menu(int item) throws Exception {
        ((Toolbar) main.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(item, 0);
    }

    /** The activity that the given one started last, created and shown. */
    @SuppressWarnings("unchecked")
    private Activity follow(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the recorded queue, so each call returns the
        // next one.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        // setup runs create, start and resume, and makes the activity visible.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The full-size addresses of the results in a grid of the main screen. */
    private List<String> shown(int gridId) {
        GridView grid = (GridView) main.findViewById(gridId);
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // The items are the adapter's GoogleImageBean objects, while the loop bound is the
            // grid's own count.
            urls.add(((GoogleImageBean) grid.getItemAtPosition(i)).getActualUrl());
        }
        return urls;
    }

    /**
     * Searches depth-first and returns the first ImageView it meets, or null if there is none.
     */
    private ImageView findImage(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = findImage(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits until the view shows the bitmap of the stand-in's file. */
    private void assertShows(ImageView view, String file) throws Exception {
        // The bitmap is decoded from the same file, so sameAs compares size, config and every
        // pixel with what Picasso put in the view.
        Bitmap expected = BitmapFactory.decodeFile(new File(WWW, file).getPath());
        // Picasso loads off the main thread, so this polls instead of checking once.
        waitFor(() -> {
            Drawable shown = view.getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().sameAs(expected);
        });
    }

    private void assertSaved(String... files) throws Exception {
        // list() is unsorted, hence the sort. Expected names must be passed sorted, and any extra
        // file fails the check.
        String[] saved = storage.getRoot().list();
        Arrays.sort(saved);
        assertArrayEquals(files, saved);
        for (String file : files) {
            assertArrayEquals(Files.readAllBytes(new File(WWW, file).toPath()),
                    Files.readAllBytes(new File(storage.getRoot(), file).toPath()));
        }
    }

    /** Waits until the progress dialog of the task under way, the latest dialog, is gone. */
    private static void waitForTask() throws InterruptedException {
        // This is true when no dialog has been shown yet or when the latest one is hidden.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Runs the main looper while background work goes on, until done or ten seconds have passed. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The ten-second limit is checked after each round, so a delivery made in the last round
        // still counts.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the main-looper tasks due within the next 10 ms, such as posted task results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives background threads time to progress between rounds.
            Thread.sleep(10);
        }
    }
}
