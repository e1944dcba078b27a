/*
 * Builds a tappable word cloud. setupFor centers the keyword inside keywordPanel in bold at the
 * maximum size, then scatters a localized question label and each non-empty link text at random
 * positions, rejecting spots that collide with labels already placed. Each label comes from
 * createLinkLabel with a random size, opacity and style, and its layout params are sized to its
 * text bounds so the placement checks can treat margins and sizes as rectangles. Once all labels
 * are placed, each one is switched to wrap its content and popped in with a staggered scale
 * animation. Tapping a label opens a web search for its text.
 */
package com.lanvivo.Algemator;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.net.URLEncoder;
import java.util.ArrayList;

public class KeywordCloud extends LinearLayout
{
    /**
     * Parent of every label, found in setup; setupFor reads its width and height for centering and
     * random placement, so it must already be laid out.
     */
    public FrameLayout keywordPanel;
    /**
     * Font sizes in sp; non-big labels get a random size from minimumFontSize up to, but not
     * including, maximumFontSize.
     */
    public int minimumFontSize = 12;
    public int maximumFontSize = 16;
    /**
     * The placement loop starts at 1, so the default of 15 gives 14 random positions; if none
     * passes, the last position tried is kept.
     */
    public int arrangementTries = 15;
    /**
     * Opacity is minAlpha + r * (maxAlpha - minAlpha); with 0.90 and 0.75 this gives values in
     * (0.75, 0.90], for example 0.825 at r = 0.5.
     */
    public float minAlpha = (float)0.90;
    public float maxAlpha = (float)0.75;

    /**
     * Assigned by setupFor; redirectFor starts its search intent through this activity.
     */
    public Activity parentActivity;

    public KeywordCloud(Context context) {
        super(context);
        this.setup();
    }

    public KeywordCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setup();
    }

    public KeywordCloud(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setup();
    }

    /**
     * Width and height in pixels of a label's measured text.
     */
    public static class Bounds
    {
        public int width = 0;
        public int height = 0;

        public Bounds(int width, int height)
        {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Pixel coordinate inside keywordPanel, used as a rectangle corner by doOverlap.
     */
    public static class Point
    {
        public int x = 0;
        public int y = 0;

        public Point(int x, int y)
        {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString()
        {
            return "Point{x=" + x + ", y=" + y + '}';
        }
    }

    /**
     * The first tap stores the flag with a synchronous commit and then shows an OK dialog whose
     * button performs the search, so later taps go straight to redirectFor.
     */
    private void labelPressed(final String label) {//Redirects to google
        SharedPreferences clickedBefore = getContext().getApplicationContext().getSharedPreferences("clickedBeforeKeyPrefs", Context.MODE_PRIVATE);
        if (clickedBefore.getBoolean("clickedBeforeKey", false)) {
            this.redirectFor(label);
            return;
        }
        SharedPreferences.Editor editor = clickedBefore.edit();
        editor.putBoolean("clickedBeforeKey", true);
        editor.commit();

        DialogBuilder.showOkDialog(AppLocalizationUtil.getString(getResources(), R.string.keywordcloud_4), AppLocalizationUtil.getString(getResources(), R.string.keywordcloud_5), AppLocalizationUtil.getString(getResources(), R.string.keywordcloud_6), getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                redirectFor(label);
            }
        });
    }

    private void redirectFor(String label) {
        // Logs the analytics event on every search, whether it comes from the dialog or a direct
        // tap.
        FirebaseManager.logEvent("skillcourse_keyword_clicked");

        String escaped_label = label;
        // Encodes the text for the query string, so "what is x?" becomes "what+is+x%3F"; if
        // encoding throws, the raw label is used instead.
        try {
            escaped_label = URLEncoder.encode(label, "UTF-8");
        }catch (Exception e) {}

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + escaped_label));
        parentActivity.startActivity(i);
    }

    private void setup()
    {
        // Inflates the layout into this view; keywordPanel must be defined in that layout for
        // findViewById to return it.
        inflate(getContext(), R.layout.keywordcloud_view, this);
        keywordPanel = (FrameLayout)findViewById(R.id.keywordPanel);
    }

    /**
     * A big label is always at the maximum size, bold and never italic; other labels get a random
     * size, and a 50% chance each of bold and italic.
     */
    public TextView createLinkLabel(final String label, boolean big)//Creates label with this content and relative dimensions
    {   //Creating layout
        double fontSize = 0;
        if (big)
        {
            fontSize = maximumFontSize;
        }else{
            // For example, a random value of 0.5 gives 0.5 * (16 - 12) + 12 = 14 sp.
            fontSize = (Math.random()*(maximumFontSize-minimumFontSize))+minimumFontSize;
        }
        TextView newView = new TextView(getContext());

        newView.setText(label);

        newView.setSingleLine();

        newView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)fontSize);

        float ranAlpha = minAlpha+(float)Math.random()*(this.maxAlpha-this.minAlpha);

        newView.setAlpha(ranAlpha);

        if (Math.random() < 0.5 || big)
        {
            newView.setTypeface(newView.getTypeface(), Typeface.BOLD);
        }

        if (Math.random() < 0.5 && !big)
        {
            // A label that is already bold becomes BOLD_ITALIC, so the bold style is not dropped.
            newView.setTypeface(newView.getTypeface(), newView.getTypeface().getStyle() != Typeface.BOLD ? Typeface.ITALIC : Typeface.BOLD_ITALIC);
        }

        newView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                labelPressed(label);
            }
        });

        newView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.themecolor, null));

        // Measuring

        Bounds bounds = this.getTextViewBounds(newView);

        // The params are sized to the text itself, so overlap and height checks during placement
        // use real text rectangles; setupFor later switches them to WRAP_CONTENT.
        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(bounds.width, bounds.height);

        newView.setLayoutParams(layoutparams);

        return newView;
    }

    private Bounds getTextViewBounds(TextView view)
    {
        //Bounds does not include padding (added spacing between textview)
        Rect bounds = new Rect();

        // The paint already carries the text size set above, so the bounds are in pixels at the
        // label's own size.
        view.getPaint().getTextBounds(view.getText(), 0, view.getText().length(), bounds);

        int textwidth = bounds.width();
        int textheight = bounds.height();

        return new Bounds(textwidth, textheight);
    }

    private int distanceBetweenViewsInFrameLayout(View a, View b)
    {
        FrameLayout.LayoutParams a_params = (FrameLayout.LayoutParams)a.getLayoutParams();
        FrameLayout.LayoutParams b_params = (FrameLayout.LayoutParams)b.getLayoutParams();

        //Distance between the top left corners
        double distance = Math.sqrt(Math.pow(a_params.leftMargin-b_params.leftMargin, 2)+Math.pow(a_params.topMargin-b_params.topMargin, 2));
        return (int)distance;
    }

    /**
     * The comparisons are strict, so rectangles that only touch are not overlapping: a box
     * spanning x 0 to 10 and one starting at x 10 fail l2.x < r1.x (10 < 10).
     */
    private boolean doOverlap(Point l1, Point r1, Point l2, Point r2)
    {
        // Rectangles overlap when both their horizontal and their vertical ranges intersect
        if (l1.x < r2.x && l2.x < r1.x)
        {
            if (r1.y > l2.y && r2.y > l1.y)
            {
                return true;
            }else {
                return false;
            }
        }else {
            return false;
        }
    }

    private boolean viewsOverlapInFrameLayout(View a, View b)
    {
        FrameLayout.LayoutParams a_params = (FrameLayout.LayoutParams)a.getLayoutParams();
        FrameLayout.LayoutParams b_params = (FrameLayout.LayoutParams)b.getLayoutParams();

        //Top left and bottom right corners
        Point l1 = new Point(a_params.leftMargin, a_params.topMargin);
        // Bottom-right corners are margin plus params size, which during placement is the text
        // size set in createLinkLabel.
        Point r1 = new Point(a_params.leftMargin+a_params.width, a_params.topMargin+a_params.height);
        Point l2 = new Point(b_params.leftMargin, b_params.topMargin);
        Point r2 = new Point(b_params.leftMargin+b_params.width, b_params.topMargin+b_params.height);

        return this.doOverlap(l1, r1, l2, r2);
    }

    private int getHeightInFrameLayout(View view)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();

        // During placement this is the measured text height in pixels, not WRAP_CONTENT.
        return params.height;
    }

    public void setupFor(Activity parentActivity, String keyword, ArrayList<String> links)
    {
        this.parentActivity = parentActivity;

        //Keyword label
        TextView keywordLabel = createLinkLabel(keyword, true);

        //Measuring
        Bounds keywordLabelBounds = this.getTextViewBounds(keywordLabel);

        //Center
        FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams)keywordLabel.getLayoutParams());
        // Centers the keyword from the panel's current size; if the panel has not been laid out
        // yet, its size is 0 and the margins become negative.
        layoutParams.leftMargin = keywordPanel.getWidth()/2-keywordLabelBounds.width/2;
        layoutParams.topMargin = keywordPanel.getHeight()/2-keywordLabelBounds.height/2;

        keywordLabel.setLayoutParams(layoutParams);

        keywordPanel.addView(keywordLabel);

        ArrayList<String> linkLabelContents = new ArrayList<String>();
        // The first scattered label is the localized prefix, the keyword and a question mark; the
        // link texts follow.
        linkLabelContents.add(AppLocalizationUtil.getString(getResources(), R.string.keywordcloud_3) + " " + keyword + "?");//Getting base texts
        linkLabelContents.addAll(links);

        for (String linkLabelContent: linkLabelContents)
        {
            // Empty entries are skipped, so they produce no label.
            if (linkLabelContent.isEmpty())
            {
                continue;
            }

            // Scattered labels are lowercased; the centered keyword keeps its case.
            TextView linkLabel = createLinkLabel(linkLabelContent.toLowerCase(), false);

            for (int i = 1; i < this.arrangementTries; i++)
            {
                //Finding new coordinates
                Bounds linkLabelBounds = this.getTextViewBounds(linkLabel);

                FrameLayout.LayoutParams linkLabel_layoutParams = (FrameLayout.LayoutParams)linkLabel.getLayoutParams();

                // Picks a left margin from 0 up to panel width minus label width, so a label that
                // fits stays inside horizontally; the top margin below works the same way.
                linkLabel_layoutParams.leftMargin = (int)(Math.random()*(keywordPanel.getWidth()-linkLabelBounds.width));
                linkLabel_layoutParams.topMargin = (int)(Math.random()*(keywordPanel.getHeight()-linkLabelBounds.height));

                linkLabel.setLayoutParams(linkLabel_layoutParams);//Updating

                boolean isGood = true;//Default

                // Checks only children already added, including the keyword; the label being
                // placed is not a child yet, so it is never compared with itself.
                for (int i2 = 0; i2 < keywordPanel.getChildCount(); i2++) {
                    //Check overlap w/ them
                    View analyzedSubview = keywordPanel.getChildAt(i2);

                    int distanceBetween = distanceBetweenViewsInFrameLayout(linkLabel, analyzedSubview);
                    // Top-left corners must be at least the taller label's height apart; with
                    // heights 20 and 30, corners 25 px apart are rejected even when the rectangles
                    // do not overlap.
                    int minDistanceBetween = Math.max(getHeightInFrameLayout(linkLabel), getHeightInFrameLayout(analyzedSubview));

                    if (this.viewsOverlapInFrameLayout(linkLabel, analyzedSubview) || distanceBetween < minDistanceBetween) {
                        isGood = false;

                        break;
                    }
                }

                if (isGood) {
                    break;
                }
            }

            //Adding to view
            keywordPanel.addView(linkLabel);
        }

        //Now measuring finals ones and animating
        for (int i2 = 0; i2 < keywordPanel.getChildCount(); i2++)
        {
            View child = keywordPanel.getChildAt(i2);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)child.getLayoutParams();
            // Placement is finished, so each label is widened to wrap its content and its text is
            // not clipped to the measured ink bounds; the margins stay unchanged.
            params.width = LayoutParams.WRAP_CONTENT;
            params.height = LayoutParams.WRAP_CONTENT;

            child.setLayoutParams(params);
        }

        for (int i2 = 0; i2 < keywordPanel.getChildCount(); i2++) {
            View child = keywordPanel.getChildAt(i2);

            // Every label starts at scale 0 and grows to full size. The delay is index * 100 ms,
            // so the fourth child starts after 300 ms, and each animation runs for 700 ms.
            child.setScaleX(0);
            child.setScaleY(0);

            child.animate()
                    .scaleX(1)
                    .scaleY(1)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setStartDelay(i2 * 100)
                    .setDuration(700)
                    .start();
        }
    }
}
