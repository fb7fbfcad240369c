/*
 * Shows a grid of images found either by a Google image search or by reading the img tags of a web
 * page, lets the user pick some, and saves the picked ones into a storage folder. onCreate reads
 * the query, offset, select-all flag and tab from the launching intent, then starts one of two
 * background tasks. Each task fills listImages and a matching thumbnailsselection array, and its
 * onPostExecute binds both to the grid through ImageAdapter. The download button reads the same
 * two structures by index and hands the chosen full-size URLs to DownloadFileFromURL, which writes
 * the files and then closes the activity.
 */
package com.Ralvatro.gid;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.Ralvatro.gid.adapters.ImageAdapter;
import com.Ralvatro.gid.utils.NetworkUtils;
import com.Ralvatro.gid.utils.UIUtils;
import com.beardedhen.androidbootstrap.BootstrapButton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class AndroidCustomGalleryActivity extends AppCompatActivity {
    GridView imagegrid;
    /**
     * Holds one flag per entry of listImages, at the same index. The fetch methods create it once
     * the list is filled, it is passed to ImageAdapter, and the download button reads it back.
     */
    private boolean[] thumbnailsselection;
    String strSearch = null;
    ImageAdapter adapter;
    private ArrayList<GoogleImageBean> listImages;
    GoogleImageBean imageBean;
    /**
     * offset is sent as the ijn page parameter of the search URL, a selectall of 1 pre-selects
     * every result, and a currentTab of 0 picks the search path while any other value picks the
     * web-page path.
     */
    int offset=0, selectall=0, currentTab=0;
    String storagePath;
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multipleselectlayout);
        toolbar= (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // ImageList Array
        listImages = new ArrayList<GoogleImageBean>();
        // Intent to get Search String
        Intent in = getIntent();
        // The launching intent must carry extras. Absent int keys read as 0, which means the first
        // page, no pre-selection and the search path.
        strSearch= in.getExtras().getString("SearchString");
        offset= in.getExtras().getInt("OffsetNo");
        selectall= in.getExtras().getInt("SelectAll");
        currentTab= in.getExtras().getInt("currentTab");
        if (strSearch !=null && !strSearch.equals("")) {

            //Storage Path
            SharedPreferences settings = getSharedPreferences("GID", MODE_PRIVATE);
            // The folder comes from the "Path" preference and falls back to Constants.APPDIR.
            // mkdir creates only the last directory level, so its parent must already exist.
            storagePath = settings.getString("Path", Constants.APPDIR);
            File dir = new File(storagePath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            System.out.println("Search string => "+strSearch);

            //Get Images if network is available
            if (!NetworkUtils.isNetworkAvailable(this)) {
                UIUtils.ShowToast("No Internet Connection!", this);
            }
            else {
                // Either task's onPostExecute runs on the UI thread only after onCreate has
                // returned, so imagegrid, looked up below, is already set when results are bound.
                if (currentTab == 0) {
                    new getImagesTask().execute();
                }
                else {
                    new getImagesTaskFromURL().execute();
                }
            }
            imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
            final BootstrapButton selectBtn = (BootstrapButton) findViewById(R.id.downloadBtn);
            selectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> urls = new ArrayList<String>();
                    int cnt = 0;
                    // Walks listImages and thumbnailsselection in step by index, so the array must
                    // be at least as long as the list. Each selected entry contributes its
                    // full-size URL, not its thumbnail.
                    for (int i = 0; i < listImages.size(); i++) {
                        if (thumbnailsselection[i]) {
                            imageBean = listImages.get(i);
                            cnt++;
                            urls.add(imageBean.getActualUrl());
                        }
                    }
                    // With nothing selected, no download starts and the screen stays open.
                    if (cnt == 0) {
                        Toast.makeText(getApplicationContext(),
                                "Please select at least one image", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                "You've selected Total " + cnt + " image(s).", Toast.LENGTH_LONG)
                                .show();
                        // An AsyncTask instance can execute only once, so each click builds a new
                        // DownloadFileFromURL.
                        try {
                            // background thread for downloading the image and getting its original filename
                            new DownloadFileFromURL().execute(urls);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        else{
            // An empty or missing query closes the screen at once, before any storage or network
            // work.
            Toast.makeText(this,"Please Add A Search Query And Try Again!",Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    // Method to get Images from Google.com
    public void getImages(){
        try {
            // Jsoup sends this string as the User-Agent header, so the service sees a desktop
            // browser request.
            String user_agent="Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.93 Safari/537.36";
            //gets the page under search with offset
            Document document = Jsoup.connect("http://www.google.co.in/search?q="+ URLEncoder.encode(strSearch, "UTF-8") +"&site=imghp&tbm=isch&ijn="+offset).userAgent(user_agent).get();
            System.out.print(offset);
            //Finds the div with the class value= rg_di rg_el ivg-i
            Elements ele = document.select("div[class=rg_di rg_el ivg-i]");
            //Loops through the div class found
            for (int i= 0; i<ele.size(); i++){
                //Gets the <A> tag for the <div class="rg_di rg_el ivg-i"> values
                CustomParser parser=new CustomParser(ele.get(i).getElementsByTag("a").attr("href"));
                System.out.println(ele.get(i).getElementsByTag("a").get(0).getElementsByTag("img").attr("data-src"));
                System.out.println("Actual Url of "+ i +": "+parser.getactualurl());
                GoogleImageBean bean=new GoogleImageBean();
                // Title and thumbnail both take the img data-src attribute. The full-size URL
                // comes from the link href through CustomParser, which gives an empty string when
                // the href has no imgurl= parameter.
                bean.setTitle(ele.get(i).getElementsByTag("a").get(0).getElementsByTag("img").attr("data-src"));
                bean.setActualUrl(parser.getactualurl());
                bean.setThumbUrl(ele.get(i).getElementsByTag("a").get(0).getElementsByTag("img").attr("data-src"));
                listImages.add(bean);
            }
            // initializing the toggle button status for checking which imagebutton clicked
            thumbnailsselection = new boolean[listImages.size()];
            // The array is built after the loop so its length equals the final list size. With
            // selectall set to 1, every entry starts checked.
            if(selectall==1){
                for (int j = 0; j < thumbnailsselection.length; j++){
                    thumbnailsselection[j]=true;
                }
            }
        }
        catch (IOException e){
            // Failures are only printed. The task's onPostExecute still runs with whatever
            // listImages holds at that point.
            e.printStackTrace();
        }
    }

    // Method to get images from website url
    public void getImagesFromUrl() {
        try {
            Document document;
            if(strSearch.contains("http://") || strSearch.contains("https://")) {
                document = Jsoup.connect(strSearch).get();
            }
            else{
                document = Jsoup.connect("http://"+strSearch).get();
            }
            Elements elements= document.getElementsByTag("IMG");
            //Loops through the img tags found
            for (int i= 0; i<elements.size(); i++){
                //Relative sources are resolved against the page address
                GoogleImageBean bean=new GoogleImageBean();
                if(elements.get(i).attr("src").contains("http://")){
                    bean.setActualUrl(elements.get(i).attr("src"));
                    bean.setThumbUrl(elements.get(i).attr("src"));
                    listImages.add(bean);
                    System.out.println("Sources of "+ i + ":" + elements.get(i).attr("src"));
                }
                else{
                    bean.setActualUrl(elements.get(i).absUrl("src"));
                    bean.setThumbUrl(elements.get(i).absUrl("src"));
                    listImages.add(bean);
                    System.out.println("Sources of "+ i + ":" + elements.get(i).attr("src"));
                }
            }
            // initializing the toggle button status for checking which imagebutton clicked
            thumbnailsselection = new boolean[listImages.size()];
            // The selection setup matches getImages and is sized to the final list.
            if(selectall==1){
                for (int j = 0; j < thumbnailsselection.length; j++){
                    thumbnailsselection[j]=true;
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    // GetImagesTask to get images from Google images in background using Asynctask
    public class getImagesTask extends AsyncTask<Void, Void, Void> {
        /**
         * An indeterminate dialog, shown on the UI thread before the fetch and dismissed once the
         * results are bound.
         */
        ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(AndroidCustomGalleryActivity.this, "",
                    "Please wait...");
        }
        // Call getImages method to get all the google images for search string using given offset
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread and fills listImages and thumbnailsselection. The grid reads
            // them only in onPostExecute, which AsyncTask delivers on the UI thread after this
            // returns.
            getImages();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // An empty result still binds an adapter, leaving the grid empty under the toast.
                if(listImages==null || listImages.size()==0)
                    Toast.makeText(AndroidCustomGalleryActivity.this,"No More Results",Toast.LENGTH_SHORT).show();
                // Set data into the gridview
                if (adapter == null) {
                    // The adapter is built once and holds the list and the selection array. After
                    // that, notifyDataSetChanged refreshes the grid from them.
                    adapter = new ImageAdapter(listImages, AndroidCustomGalleryActivity.this, thumbnailsselection);
                    imagegrid.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
                System.out.println("Result array length => "+listImages.size());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // getImagesTask to load images from Web page using Asynctask
    class  getImagesTaskFromURL extends AsyncTask<String, Void, Void> {
        ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(AndroidCustomGalleryActivity.this, "",
                    "Please wait...");
        }
        // Call getImagesFromUrl method to get all the images source for given url
        @Override
        protected Void doInBackground(String... params) {
            // Follows the same flow as getImagesTask, but reads the page named by strSearch
            // instead of search results.
            getImagesFromUrl();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if(listImages==null || listImages.size()==0)
                    Toast.makeText(AndroidCustomGalleryActivity.this,"Could Not Find Images!",Toast.LENGTH_SHORT).show();
                // Set data into the gridview
                if (adapter == null) {
                    adapter = new ImageAdapter(listImages, AndroidCustomGalleryActivity.this, thumbnailsselection);
                    imagegrid.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
                System.out.println("Result array length => "+listImages.size());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // DownloadFileFromURL to download the images from the list
    class DownloadFileFromURL extends AsyncTask<ArrayList<String>, String, String> {
        ProgressDialog dialog;
        /**
         * Stays null unless some download throws. onPostExecute picks its toast text from this
         * field.
         */
        String failureMessage;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // create a progress dialog
            dialog = ProgressDialog.show(AndroidCustomGalleryActivity.this, "", "Downloading...");
        }

        @Override
        protected String doInBackground(ArrayList<String>... f_url) {
            int count;
            try {
                for(int i=0; i<f_url[0].size();i++) {
                    System.out.println(f_url[0].get(i));
                    // The local name is built from f.filename() and f.extension(), derived from
                    // the URL with '/' and '.' passed as separators.
                    GetFilename f=new GetFilename(f_url[0].get(i),'/','.');
                    try {
                        URL url = new URL(f_url[0].get(i));
                        URLConnection conection = url.openConnection();
                        conection.connect();
                        // Get file length
                        int lenghtOfFile = conection.getContentLength();
                        File out=new File(storagePath+ "/" + f.filename() + "." + f.extension());
                        // Canonical paths resolve ".." and links, so a name like "../x.jpg" that
                        // would land outside storagePath fails the prefix check, throws, and
                        // counts as a failed download. The trailing separator also keeps a sibling
                        // folder such as Gid2 from matching Gid.
                        String basePath = new File(storagePath).getCanonicalPath();
                        if (!out.getCanonicalPath().startsWith(basePath + File.separator)) {
                            throw new IOException("Invalid file name: " + f.filename() + "." + f.extension());
                        }
                        // An existing file with the same name is overwritten, because
                        // FileOutputStream truncates it on open.
                        if(!out.exists()) {
                            out.createNewFile();
                        }
                        //Download the file
                        InputStream input = new BufferedInputStream(url.openStream(), 8192);
                        OutputStream output = new FileOutputStream(out);
                        byte data[] = new byte[1024];
                        long total = 0;
                        // Copies 1 KB chunks until read returns -1. Progress is total*100/length,
                        // computed as a long, so 512 of 2048 bytes gives 25.
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // publishing the progress....
                            // After this onProgressUpdate will be called
                            publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                            // Add data to output stream
                            output.write(data, 0, count);
                        }
                        output.flush();
                        // closing streams
                        output.close();
                        input.close();
                    } catch (Exception e) {
                        // Any error for one URL lands here, including the path check above, and
                        // the loop then moves on to the next image.
                        failureMessage = "Could Not Download All Image(s)!";
                        Log.e("Error: ", String.valueOf(e.getMessage()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            // Progress is not shown; the dialog is indeterminate
        }
        /**
         * Runs after every URL has been tried. It shows the failure text if any download failed
         * and then finishes the activity, so the user returns to the previous screen.
         */
        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // failureMessage is set once a download has failed
            Toast.makeText(getApplicationContext(), failureMessage != null ? failureMessage : "Downloaded Image(s) Successfully",Toast.LENGTH_SHORT).show();
            // Close and return to the previous screen
            finish();
        }
    }
}
