/*
 * Searches the web for images matching the typed query, shows them in a grid and lets the user
 * preview, save or open each one. A search click resets offset and listImages and starts
 * getImagesTask, which fetches one results page through getImages on a background thread and
 * appends it on the main thread. The more button raises offset and appends the next page the same
 * way. listImages, adapter and offset are shared by the listeners and both tasks. Tapping a cell
 * previews its thumbnail, and the context menu saves the full-size image with DownloadFileFromURL
 * or opens it in FullImageActivity.
 */
package com.Ralvatro.gid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.Ralvatro.gid.adapters.GridViewImageAdapter;
import com.Ralvatro.gid.utils.AssortedUtils;
import com.Ralvatro.gid.utils.NetworkUtils;
import com.Ralvatro.gid.utils.UIUtils;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class FindImages extends Fragment {
    EditText search;
    Button btnSearch, btnClear;
    BootstrapButton more;
    /**
     * Results in display order, passed to the adapter when the adapter is made, so every change to
     * it must be followed by notifyDataSetChanged before the grid shows it.
     */
    private ArrayList<GoogleImageBean> listImages;
    /**
     * Null until the first page arrives in getImagesTask.onPostExecute. The context menu can only
     * open on grid cells, and those exist only once this is set.
     */
    private GridViewImageAdapter adapter;
    GridView gridView;
    /**
     * Holds the bean chosen by the last context-menu selection.
     */
    GoogleImageBean imageBean = null;
    /**
     * Folder that downloads are written to, read from the "GID" preference "Path", with
     * Constants.APPDIR when the key is unset.
     */
    String storagePath;
    /**
     * Results page index sent as the ijn parameter: 0 for a new search or after a clear, and
     * raised by Constants.OFFSETINCR on each more click, so after two more clicks it is 2 ×
     * OFFSETINCR.
     */
    int offset = 0;
    /**
     * Replaced by a new ad object on every search click.
     */
    InterstitialAd mInterstitialAd;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.find_images, container, false);

        listImages = new ArrayList<GoogleImageBean>();
        // A new view gets its own grid, so the first results on it build a new adapter.
        adapter = null;
        search = (EditText) v.findViewById(R.id.search);
        btnSearch = (Button) v.findViewById(R.id.btnSearch);
        more = (BootstrapButton) v.findViewById(R.id.moreBtn);
        btnClear = (Button) v.findViewById(R.id.btnClear);
        // The clear button's label is drawn with this font, loaded from the app assets.
        Typeface mFontAwesome = Typeface.createFromAsset(getActivity().getAssets(), Constants.FONTAWESOME);
        btnClear.setTypeface(mFontAwesome);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first results arrive, adapter is null, so a clear tap then does
                // nothing at all and does not even empty the search box.
                if (listImages != null && adapter != null) {
                    listImages.clear();
                    adapter.notifyDataSetChanged();
                    offset = 0;
                    search.setText("");
                }
            }
        });
        more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The offset is raised before the task starts because getImages reads this field
                // when it builds the request on the background thread.
                offset = offset + Constants.OFFSETINCR;
                // The query is read again from the box, so text edited since the last search is
                // what the next page is fetched for, and that page is appended below the existing
                // results.
                new getImagesTask().execute(Uri.encode(search.getText().toString()));
                MainActivity.setOffset(offset);
            }
        });
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInterstitialAd = new InterstitialAd(getActivity());
                mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                // The ad is requested only while the "ADSHOWN" preference is not "true", and
                // requestNewInterstitial sets it to "true". Later clicks therefore create the ad
                // object and attach the listener without loading anything, so nothing is shown.
                if (!AssortedUtils.GetPrefs("ADSHOWN", getActivity()).equals("true")) {
                    requestNewInterstitial();
                }
                mInterstitialAd.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    }
                });
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    UIUtils.ShowToast("No Internet Connection!", getActivity());
                } else {
                    // MainActivity keeps the query as typed; like the fetch below, the multi-select
                    // screen encodes it itself, so spaces and symbols do not break the request.
                    MainActivity.setSearchString(search.getText().toString());
                    // Old results are dropped here, but the grid only redraws when the new page
                    // arrives in onPostExecute.
                    listImages.clear();
                    // A new search starts again at page 0, both here and in MainActivity.
                    offset = 0;
                    MainActivity.setOffset(0);
                    new getImagesTask().execute(Uri.encode(search.getText().toString()));
                }
            }

        });

        gridView = (GridView) v.findViewById(R.id.grid_view);
        // Registering the grid makes a long press on a cell open the menu built in
        // onCreateContextMenu, with that cell's position in the menu info.
        registerForContextMenu(gridView);
        SharedPreferences settings = getActivity().getSharedPreferences("GID", Context.MODE_PRIVATE);
        storagePath = settings.getString("Path", Constants.APPDIR);
        File dir = new File(storagePath);
        // mkdir creates only the final folder of the path.
        if (!dir.exists()) {
            dir.mkdir();
        }
        // This check only warns; the view is still built and returned.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            UIUtils.ShowToast("No Internet Connection!.", getActivity());
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Builds a preview box half the screen wide and half the screen high; for example,
                // a 1080 by 1920 screen gives 540 by 960.
                LinearLayout ll_Main = new LinearLayout(getActivity());
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(AssortedUtils.GetScreenWidth(getActivity()) / 2,
                                AssortedUtils.GetScreenHeight(getActivity()) / 2);

                ll_Main.setLayoutParams(layoutParams);
                ll_Main.setOrientation(LinearLayout.VERTICAL);
                ll_Main.setBackgroundResource(android.R.color.transparent);

                ImageView iv = new ImageView(getActivity());
                LinearLayout.LayoutParams ivparams =
                        new LinearLayout.LayoutParams(AssortedUtils.GetScreenWidth(getActivity()) / 2,
                                AssortedUtils.GetScreenHeight(getActivity()) / 2);
                layoutParams.gravity = Gravity.CENTER;
                iv.setLayoutParams(ivparams);

                ll_Main.addView(iv);
                // The dialog has no title and a transparent window background, so only the image
                // box shows.
                Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The grid position matches the listImages index because the adapter is built on
                // that same list.
                GoogleImageBean bean = listImages.get(position);
                // The preview loads the thumbnail URL, not the full-size one, and shows the
                // placeholder drawable while loading and if loading fails.
                Picasso.with(getActivity()).load(bean.getThumbUrl()).error(R.drawable.placeholder)
                        .placeholder(R.drawable.placeholder).into(iv);
                dialog.setContentView(ll_Main);
                dialog.show();
            }
        });
        return v;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Every long-pressed cell gets the same menu, whose down and Viewfullsize items are
        // handled in onContextItemSelected.
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu selections are offered to the activity's fragments in turn until one
        // returns true. Returning false when this fragment is not the visible page lets the
        // selection reach the fragment that opened the menu.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo adapInfo =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // adapInfo.position is the long-pressed grid cell. Both menu choices below use that
            // bean's full-size URL.
            imageBean = adapter.getItem(adapInfo.position);
            switch (item.getItemId()) {
                case R.id.down:
                    new DownloadFileFromURL().execute(imageBean.getActualUrl());
                    break;
                case R.id.Viewfullsize:
                    Intent i = new Intent(getActivity().getApplicationContext(), FullImageActivity.class);
                    i.putExtra("Url", imageBean.getActualUrl());
                    startActivity(i);
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves one image URL into storagePath on a background thread, with a progress dialog shown
     * from onPreExecute until onPostExecute.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = ProgressDialog.show(getActivity(), "", "Please wait...");
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            // GetFilename splits the URL at '/' and '.' to give the saved file's name and
            // extension.
            GetFilename file = new GetFilename(f_url[0], '/', '.');
            try {
                URL url = new URL(f_url[0]);
                // This first connection is used only for the content length; url.openStream below
                // opens a second one for the bytes.
                URLConnection conection = url.openConnection();
                conection.connect();
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int lenghtOfFile = conection.getContentLength();
                File out = new File(storagePath + "/" + file.filename() + "." + file.extension());

                // The FileOutputStream below creates the file anyway and truncates an existing
                // one, so a second download with the same name overwrites the first.
                if (!out.exists()) {
                    out.createNewFile();
                }
                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output =
                        new FileOutputStream(storagePath + "/" + file.filename() + "." + file.extension());
                Log.d("ImgSaver", storagePath + "/" + file.filename() + "." + file.extension());
                byte data[] = new byte[1024];

                long total = 0;

                // Each read returns up to 1024 bytes, until -1 marks the end of the stream.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // The percent uses a long total, so total * 100 cannot overflow an int. For
                    // example, 51200 of 102400 bytes gives 5120000 / 102400 = 50.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // A non-null return means the whole stream was copied. Any exception leads to null
                // instead, which onPostExecute reports as a failed download.
                return out.getPath();
            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String savedPath) {
            // When the fragment has left its activity meanwhile, the dialog's window went with it,
            // and the message goes through the application that the dialog's context still holds.
            if (getActivity() != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            Toast.makeText(dialog.getContext().getApplicationContext(),
                    savedPath != null ? "Downloaded Successfully" : "Download Failed!",
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Runs on the background thread and returns one results page for the URL-encoded query at the
     * current offset, empty on IOException. Only the main thread adds it to listImages.
     */
    public ArrayList<GoogleImageBean> getImages(String query) {
        ArrayList<GoogleImageBean> page = new ArrayList<GoogleImageBean>();
        try {
            String user_agent =
                    "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.93 Safari/537.36";
            // The query is appended exactly as given, so the caller must already have encoded it.
            // ijn carries the current offset as the page index.
            Document document =
                    Jsoup.connect(
                            "http://www.google.co.in/search?q=" + query + "&site=imghp&tbm=isch&" + "ijn="
                                    + offset).userAgent(user_agent).get();
            System.out.print(offset);
            // The attribute selector compares the whole class value. Only divs whose class is
            // exactly "rg_di rg_el ivg-i", in that order, are taken; if the returned markup
            // differs, the loop runs zero times and the page comes back empty.
            Elements ele = document.select("div[class=rg_di rg_el ivg-i]");
            for (int i = 0; i < ele.size(); i++) {
                // attr on the list of links returns the href of the first link that has one.
                // CustomParser derives the full-size URL from that href.
                CustomParser parser = new CustomParser(ele.get(i).getElementsByTag("a").attr("href"));
                System.out.println(ele.get(i).getElementsByTag("a").get(0).getElementsByTag("img")
                        .attr("data-src"));
                System.out.println("Actual Url of " + i + ": " + parser.getactualurl());
                GoogleImageBean bean = new GoogleImageBean();
                // The first image's data-src serves as both the title and the thumbnail URL.
                bean.setTitle(ele.get(i).getElementsByTag("a").get(0).getElementsByTag("img")
                        .attr("data-src"));
                bean.setActualUrl(parser.getactualurl());
                bean.setThumbUrl(ele.get(i).getElementsByTag("a").get(0).getElementsByTag("img")
                        .attr("data-src"));
                page.add(bean);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return page;
    }

    /**
     * Fetches one page off the main thread, then appends it to listImages and builds the adapter on
     * first use or refreshes it.
     * Exceptions in the refresh are only printed, so the dialog may already be gone when one
     * occurs.
     */
    class getImagesTask extends AsyncTask<String, Void, ArrayList<GoogleImageBean>> {
        ProgressDialog dialog;

        protected void onPreExecute() {
            super.onPreExecute();

            dialog = ProgressDialog.show(getActivity(), "", "Please wait...");
        }

        @Override
        protected ArrayList<GoogleImageBean> doInBackground(String... query) {
            // query[0] is the search text, already URL-encoded by the click that started the task.
            return getImages(query[0]);
        }

        protected void onPostExecute(ArrayList<GoogleImageBean> page) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Appending rather than replacing is what lets a more click add a page below the
                // current results. A new search relies on its click having cleared the list first.
                listImages.addAll(page);

                // The adapter is created on the first delivered page and reused afterwards, so
                // later pages only need the refresh below.
                if (adapter == null) {
                    adapter = new GridViewImageAdapter(listImages, getActivity());
                    gridView.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
                System.out.println("Result array length => " + listImages.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        // The flag is saved when the load is requested, not when an ad is shown, so a load that
        // fails still stops later requests.
        AssortedUtils.SavePrefs("ADSHOWN", "true", getActivity());
    }
}
