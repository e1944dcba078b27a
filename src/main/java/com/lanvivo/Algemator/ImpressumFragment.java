package com.lanvivo.Algemator;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

//Shows the impressum page loaded from a raw html resource.
public class ImpressumFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
        return inflate.inflate(R.layout.fragment_impressum, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Left empty if reading fails, and the exception is swallowed, so the web view is then not
        // filled.
        String htmlStr = "";
        try {
            Resources rawResource = getContext().getApplicationContext().getResources();
            InputStream inputStream = rawResource.openRawResource(R.raw.impressum);
            // put all the lines in a string
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // readLine drops line breaks, so the lines of the html are joined without newlines.
            while ((line = r.readLine()) != null){
                htmlStr = htmlStr + line;
            }
            //replace placeholders
            htmlStr = htmlStr
                    .replace("%p1%", String.format("#%06X", ResourcesCompat.getColor(getResources(), R.color.background, null) & 0xFFFFFF)) // original theme background color
                    .replace("%p2%", String.format("#%06X", getResources().getColor(R.color.textcolor, null) & 0xFFFFFF)) // original theme textcolor in hex
                    .replace("%p3%", "125")
                    .replace("%p4%", AppLocalizationUtil.getString(getResources(), R.string.termsofuse)) //terms of use text
                    .replace("%p5%", AppLocalizationUtil.getString(getResources(), R.string.termsofuselink)) //terms of use link
                    .replace("%p6%", AppLocalizationUtil.getString(getResources(), R.string.privacystatement)) //privacy statement text
                    .replace("%p7%", AppLocalizationUtil.getString(getResources(), R.string.privacystatementlink)) //privacy statement link
                    .replace("\\\"", "\"");
            // show the html in the web view
            WebView webview = (WebView) view.findViewById(R.id.htmlView);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.setBackgroundColor(getResources().getColor(R.color.background, null)); // background color of original theme
            // No base URL, so relative links in the html cannot resolve against a host.
            webview.loadDataWithBaseURL(null, htmlStr, "text/html", "utf-8", null);
        } catch (IOException e) {
        }
    }
}
