/*
 * A card that shows a web page's title, its og:image and its link, and opens the link in a browser
 * when tapped. loadWebsite stores the URL, the must-read flag and an activity, then starts a
 * background task. The task downloads the page with OkHttp, parses it with Jsoup and posts the
 * results back to the UI thread through that activity. If the page cannot be fetched or parsed,
 * the whole card is hidden.
 */
package com.lanvivo.Algemator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Call;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import java.net.URL;

public class WebsiteItem extends LinearLayout {
    public String url = null;
    /**
     * Chooses the subtitle: learningpanel_3 when true, learningpanel_4 otherwise.
     */
    public boolean isMustRead = true;

    public TextView titleLabel;
    public TextView subtitleLabel;
    public ImageView image;
    public TextView link;

    /**
     * Used to post view updates from the background thread; loadWebsite sets it before the task
     * starts.
     */
    public Activity uiThreadActivity = null;

    public WebsiteItem(Context context) {
        super(context);
        setup();
    }

    public WebsiteItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public WebsiteItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        inflate(getContext(), R.layout.websiteitem_view, this);

        titleLabel = findViewById(R.id.titleLabel);
        subtitleLabel = findViewById(R.id.subtitleLabel);
        image = findViewById(R.id.image);
        link = findViewById(R.id.link);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                thisWasClicked();
            }
        });

        // The image stays hidden until a page with a decodable og:image loads.
        image.setVisibility(View.GONE);
    }

    private void thisWasClicked() {

        // Tapping before a URL is set does nothing.
        if (url != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(browserIntent);
        }

    }

    public void loadWebsite(String aURL, boolean isMustRead, Activity uiThreadActivity) {

        this.url = aURL;
        this.isMustRead = isMustRead;
        this.uiThreadActivity = uiThreadActivity;

        URLMetaFetchTask task = new URLMetaFetchTask();
        // execute passes no arguments; the task reads the url field when it runs.
        task.execute();

    }

    /**
     * Fetches the page title and its og:image and shows them in this item.
     */
    private class URLMetaFetchTask extends AsyncTask<String,Void,Void> {

        @Override
        public void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        public Void doInBackground(String... urls) {

            try {
                OkHttpClient httpclient = new OkHttpClient();
                Request request = new Request.Builder().url(WebsiteItem.this.url).method("GET", null).build();
                Call httpCall = httpclient.newCall(request);

                // Any failure from here on, from the network call to parsing, jumps to the outer
                // catch and hides the card.
                Document doc = Jsoup.parse(httpCall.execute().body().string());

                String title = doc.title();
                // Falls back to title elements and then to the URL itself, so a page without a
                // title shows its address as the title.
                if (title == null || title.isEmpty()) {
                    Elements titleElements = doc.getElementsByTag("title");
                    if (titleElements.isEmpty() == true) {
                        titleElements = doc.getElementsByTag("TITLE");
                    }
                    if (!titleElements.isEmpty()) {
                        title = titleElements.first().text();
                    } else {
                        title = WebsiteItem.this.url;
                    }
                }

                Bitmap logo = null;

                // A separate try keeps a bad or unreachable image from hiding the card; the title
                // still shows without it.
                try {

                    Elements children = doc.getElementsByAttributeValue("property", "og:image");

                    if (!children.isEmpty()) {

                        // The content attribute must be an absolute URL, since new URL throws on a
                        // relative one and logo stays null.
                        String ogImageHREF = children.first().attr("content");

                        URL ogImageURL = new URL(ogImageHREF);
                        // decodeStream returns null for data it cannot decode, which also leaves
                        // the image hidden.
                        logo = BitmapFactory.decodeStream(ogImageURL.openStream());

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Copied to final locals so that the UI-thread Runnable can capture them.
                final String finalTitle = title;
                final Bitmap finalLogo = logo;

                uiThreadActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        titleLabel.setText(finalTitle);

                        subtitleLabel.setText(isMustRead ? R.string.learningpanel_3 : R.string.learningpanel_4);

                        link.setText(WebsiteItem.this.url);

                        if (finalLogo != null) {
                            image.setVisibility(View.VISIBLE);
                            image.setImageBitmap(finalLogo);
                        } else {
                            image.setVisibility(View.GONE);
                        }

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();

                uiThreadActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.GONE);
                    }
                });

            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

}
