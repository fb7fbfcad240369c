/*
 * Loads the web page at a typed address, collects the source of every img element on it and shows
 * them in a grid. The load button clears listImages and starts getImagesTask. Its background step
 * calls getImages, and its main-thread step appends the results and builds the adapter the first
 * time. Tapping a cell previews the image in a half-screen dialog. The context menu saves the
 * image into storagePath with DownloadFileFromURL or opens it in FullImageActivity.
 */
package com.Ralvatro.gid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

public class UrlDownload extends Fragment
{

    /**
     * Images found on the last loaded page. The list is cleared on each load click, refilled in
     * onPostExecute and indexed by grid position in both the preview and the context menu.
     */
    private ArrayList<GoogleImageBean> listImages;
    /**
     * Null until the first results arrive, then reused for every later load on this view.
     */
    private GridViewImageAdapter adapter;
    /**
     * Holds the bean chosen from the context menu, read when the download or the viewer starts.
     */
    GoogleImageBean imageBean;
    GridView gridView;
    /**
     * Download folder from the "GID" preference "Path", with Constants.APPDIR when unset; the
     * folder is not created here.
     */
    String storagePath;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.urldownloadlayout, container, false);
        listImages = new ArrayList<GoogleImageBean>();
        // A new view gets its own grid, so the first results on it build a new adapter.
        adapter = null;

        BootstrapButton b = (BootstrapButton) v.findViewById(R.id.load);
        final EditText et = (EditText) v.findViewById(R.id.url);
        gridView = (GridView) v.findViewById(R.id.gridView1);
        SharedPreferences settings =
                getActivity().getSharedPreferences("GID", Context.MODE_PRIVATE);
        storagePath = settings.getString("Path", Constants.APPDIR);
        // A long press on a cell opens the menu from onCreateContextMenu, with the cell's position
        // in the menu info.
        registerForContextMenu(gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                LinearLayout ll_Main = new LinearLayout(getActivity());
                // Preview box of half the screen in each direction; for example, 720 by 1280 gives
                // 360 by 640.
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
                Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // position indexes listImages directly, because the adapter shares that list.
                GoogleImageBean bean = listImages.get(position);
                // getImages sets the thumbnail and full-size URLs to the same src, so the preview
                // shows the image itself.
                Picasso.with(getActivity()).load(bean.getThumbUrl()).error(R.drawable.placeholder)
                        .placeholder(R.drawable.placeholder).into(iv);
                dialog.setContentView(ll_Main);
                dialog.show();
            }
        });
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // This catch covers only work done in the click on the main thread. A failed fetch
                // happens later in the task, where getImages catches IOException and returns an
                // empty list.
                try {
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        UIUtils.ShowToast("No Internet Connection!", getActivity());
                    } else {
                        MainActivity.setSearchString(et.getText().toString());
                        // Each load replaces the previous results, but the grid only redraws when
                        // the task finishes.
                        listImages.clear();
                        // The text is passed as typed; getImages adds a scheme when one is
                        // missing.
                        new getImagesTask().execute(et.getText().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UIUtils.ShowToast("Cannot Load Url!. Check Url!.", UrlDownload.this.getActivity());
                }

            }
        });
        return v;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        // Selections are offered to each fragment until one returns true. A fragment that is not
        // the visible page returns false, leaving the selection to the one that is.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo adapInfo =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The long-pressed position indexes listImages, the same list the adapter was given.
            imageBean = listImages.get(adapInfo.position);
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

    /* Returns the image sources of the page at the given url; runs off the main thread */
    public ArrayList<GoogleImageBean> getImages(String url)
    {
        ArrayList<GoogleImageBean> found = new ArrayList<GoogleImageBean>();
        try {
            Document document;
            if (url.contains("http://") || url.contains("https://")) {
                document = Jsoup.connect(url).get();
            } else {
                document = Jsoup.connect("http://" + url).get();
            }
            // jsoup lowercases tag names, so "IMG" matches every img element in the document.
            Elements ele = document.getElementsByTag("IMG");

            for (int i = 0; i < ele.size(); i++) {
                GoogleImageBean bean = new GoogleImageBean();
                if (ele.get(i).attr("src").contains("http://")) {
                    bean.setActualUrl(ele.get(i).attr("src"));
                    bean.setThumbUrl(ele.get(i).attr("src"));
                    found.add(bean);
                    System.out.println("Sources of " + i + ":" + ele.get(i).attr("src"));
                } else {
                    // Any other source is resolved against the address of the loaded page.
                    bean.setActualUrl(ele.get(i).absUrl("src"));
                    bean.setThumbUrl(ele.get(i).absUrl("src"));
                    // absUrl keeps a src that is already absolute, such as an https one, and turns
                    // a relative one like /img/a.png into an address on the loaded page's host. It
                    // gives an empty string when the src cannot be resolved, and the bean is still
                    // added.
                    found.add(bean);
                    System.out.println("Sources of " + i + ":" + ele.get(i).attr("src"));
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return found;
    }

    class getImagesTask extends AsyncTask<String, Void, ArrayList<GoogleImageBean>>
    {
        ProgressDialog dialog;

        protected void onPreExecute()
        {
            super.onPreExecute();

            // Shown on the main thread before the fetch starts, and dismissed in onPostExecute.
            dialog = ProgressDialog.show(getActivity(), "", "Please wait...");
        }

        @Override
        protected ArrayList<GoogleImageBean> doInBackground(String... f_url)
        {
            return getImages(f_url[0]);
        }

        protected void onPostExecute(ArrayList<GoogleImageBean> found)
        {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                listImages.addAll(found);
                // The click clears the list first, so size 0 here covers both a failed fetch and a
                // page with no img elements.
                if (listImages.size() == 0) {
                    Toast.makeText(getActivity(), "Could Not Find Images!", Toast.LENGTH_SHORT).show();
                }
                // Created on the first completed load and reused after that, so later loads only
                // need the refresh below.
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

    /**
     * Saves the chosen image URL into storagePath in the same steps as
     * FindImages.DownloadFileFromURL.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String>
    {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            dialog = ProgressDialog.show(getActivity(), "", "Downloading...");
        }

        @Override
        protected String doInBackground(String... f_url)
        {
            int count;
            // The file name and extension come from GetFilename, split at '/' and '.'.
            GetFilename file = new GetFilename(f_url[0], '/', '.');
            try {
                URL url = new URL(f_url[0]);
                // This connection is opened only to read the content length; openStream below
                // makes its own connection for the data.
                URLConnection conection = url.openConnection();
                conection.connect();
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int lenghtOfFile = conection.getContentLength();
                File out = new File(storagePath + "/" + file.filename() + "." + file.extension());

                // The FileOutputStream below creates or truncates the file, so an image with the
                // same name replaces the older one.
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

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percent from a long total: for example, 3000 of 12000 bytes gives 300000 /
                    // 12000 = 25.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // Only a completed copy returns the path. Any exception returns null, and
                // onPostExecute then shows "Download Failed!".
                return out.getPath();
            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
            }
            return null;
        }

        protected void onProgressUpdate(String... progress)
        {

        }

        @Override
        protected void onPostExecute(String savedPath)
        {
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
}
