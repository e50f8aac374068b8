/*
 * Loads the device's setup page into a hidden WebView and exposes javaInterface to its script as
 * the global "Android" object. Through that bridge the page can read the stored Wi-Fi SSID and
 * password and report the hub's MAC and type, which go into this fragment's fields and into
 * Variables. When the page finishes loading, webClient copies the fields into Variables again and
 * opens ClickToProceedActivity, which reads the type from Variables.
 */
package com.obleto.homeautomation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obleto.homeautomation.supportClasses.Variables;

public class EspWebViewFragment extends Fragment {
    private WebView webView;
    /**
     * Volatile because bridge methods run on a WebView background thread, while webClient reads
     * these fields on the main thread.
     */
    private volatile String type,mac;
    @Nullable
    private Context mContext;


    public EspWebViewFragment() {
        // Required empty public constructor
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_esp_web_view, container, false);
        webView = v.findViewById(R.id.espWebView);
        mContext = getContext();
        // JavaScript must be on for the page to call the bridge at all.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new webClient());
        // The page's script reaches the methods below through the global object named "Android".
        webView.addJavascriptInterface(new javaInterface(),"Android");

        webView.loadUrl("http://192.168.4.1/");

        // The page still loads and runs while hidden; the user never sees it.
        webView.setVisibility(View.GONE);

        return v;
    }
    public class javaInterface {

        @JavascriptInterface
        public String GetSSID() {

            String SSID = Variables.getInitial_Wifi_SSID();
            return SSID;
        }

        @JavascriptInterface
        public String GetPASS () {
            String PASS = Variables.getInitial_Wifi_Password();
            return PASS;
        }

        @JavascriptInterface
        public void getMac(String macId){
            // Each report is both cached here and written to Variables, so later screens can read
            // it without this fragment.
            mac = macId;
            Variables.setHUB_Mac(macId);
        }

        @JavascriptInterface
        public void getType (String type) {
            EspWebViewFragment.this.type = type;
            Variables.set_type(type);
        }

    }


    private class webClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            view.loadUrl("javascript:{mac} = document.getElementById(\"mac\").value");
            view.loadUrl("javascript:{type} = document.getElementById(\"type\").value");

            // Copies whatever the bridge has set so far; fields not yet reported are still null at
            // this point.
            Variables.set_type(type);
            Variables.setHUB_Mac(mac);

            Intent intent=new Intent(mContext,ClickToProceedActivity.class);
            startActivity(intent);
        }

    }
}
