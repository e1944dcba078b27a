/*
 * Shows learning material for a topic: an embedded video at the top and a stack of website items
 * below it. setup inflates the layout and makes a tap on the overlay above the video open the full
 * video through parentActivity. setupFor loads the video or hides its item, adds one WebsiteItem
 * per website, and hides the whole panel when there is neither.
 */
package com.lanvivo.Algemator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class LearningPanel extends LinearLayout
{
    /**
     * Set only when setupFor receives a non-empty id; videoClicked does nothing while it is null.
     */
    public String youtubeVideoID = null;
    public LinearLayout youtubeItem;

    /**
     * View covering the embedded player; its click listener opens the full video page.
     */
    public View youtubeViewOverlay;
    public WebView youtubeView;
    public LinearLayout materialsStack;
    public Activity parentActivity = null;

    public LearningPanel(Context context) {
        super(context);

        this.setup();
    }

    public LearningPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setup();
    }

    public LearningPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.setup();
    }

    private void setup() {
        inflate(this.getContext(), R.layout.learningpanel_view, this);

        materialsStack = (LinearLayout) this.findViewById(R.id.materialsStack);

        youtubeItem = (LinearLayout) this.findViewById(R.id.youtubeItem);
        youtubeView = (WebView) this.findViewById(R.id.youtubeView);

        this.youtubeViewOverlay = this.findViewById(R.id.youtubeViewOverlay);

        youtubeViewOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoClicked();
            }
        });
    }

    private void loadVideo(String videoID)
    {
        // The embed URL is shown inside the WebView; JavaScript is enabled here before the page
        // loads.
        String url = "https://www.youtube.com/embed/" + videoID;

        youtubeView.getSettings().setJavaScriptEnabled(true);
        youtubeView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        youtubeView.getSettings().setLoadWithOverviewMode(true);
        youtubeView.getSettings().setUseWideViewPort(true);

        youtubeView.loadUrl(url);
    }

    private void videoClicked()//Redirects to youtube
    {
        // Needs both an id and an activity, so taps before setupFor, or with no video, are
        // ignored.
        if (this.youtubeVideoID != null && this.parentActivity != null)
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + this.youtubeVideoID));
            this.parentActivity.startActivity(i);
        }
    }

    public void setupFor(String videoID, String[] websites, Activity parentActivity)
    {
        this.parentActivity = parentActivity;

        if (videoID != null && !videoID.isEmpty())
        {
            this.loadVideo(videoID);
            this.youtubeVideoID = videoID;
        }else {
            youtubeItem.setVisibility(GONE);
        }

        if (websites != null)
        {
            // The first website item is passed true and all later ones false.
            boolean selected = true;

            for (String website: websites)
            {
                WebsiteItem websiteItem = new WebsiteItem(getContext());

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                websiteItem.setLayoutParams(params);

                websiteItem.loadWebsite(website, selected, parentActivity);

                materialsStack.addView(websiteItem);

                selected = false;
            }
        }

        // An empty websites array adds no items, so it is treated like null when deciding to hide
        // the panel.
        if ((videoID == null || videoID.isEmpty()) && (websites == null || websites.length == 0))
        {
            this.setVisibility(GONE);
        }
    }
}
