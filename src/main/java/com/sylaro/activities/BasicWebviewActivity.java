/*
 * Shows one web page in a WebView and closes itself when no address is supplied. onCreate reads
 * the address, title, zoom and an optional script from the intent extras, stores the zoom and
 * script in fields, then calls loadWeb and actionBarSetTitle. The inner client reads the stored
 * script after each page finishes and cancels any load that hits a certificate error.
 */
package com.sylaro.activities;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylaro.androidutils.R;

public class BasicWebviewActivity extends Activity {

    private WebView wb;

    /**
     * Callers use each constant's name, through toString, as the key of an intent extra.
     */
    public static enum Messages {
        WebviewUrl,
        CustomTitle,
        CustomZoom,
        OnLoadJavascript
    }

    /**
     * onCreate replaces this default with safeGetExtraInt's result before loadWeb reads it.
     */
    int initZoom = 120;
    /**
     * Stays null unless a non-empty script extra was passed; by then it is already prefixed with
     * "javascript:".
     */
    String javaScript = null;

    /**
     * Returns null when the bundle, the key or the entry is missing.
     */
    private String safeGetExtra(android.os.Bundle b, String id){
        if (b == null || id == null || ! b.containsKey(id)) return null;
        return b.getString(id);
    }

    /**
     * Returns 100 when the bundle, the key or the entry is missing; setInitialScale takes the
     * value as a percent, so 100 means no zoom.
     */
    private int safeGetExtraInt(android.os.Bundle b, String id){
        if (b == null || id == null || ! b.containsKey(id)) return 100;
        return b.getInt(id);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);


        Bundle extras = getIntent().getExtras();

        String webviewUrl = safeGetExtra(extras, Messages.WebviewUrl.toString());
        String webviewTitle = safeGetExtra(extras, Messages.CustomTitle.toString());
        // This must run before loadWeb, which passes initZoom to the WebView.
        initZoom = safeGetExtraInt(extras, Messages.CustomZoom.toString());
        if (webviewTitle == null) webviewTitle = "";
        // Without an address nothing is loaded; the return also skips the rest of onCreate.
        if (webviewUrl == null){
            Log.e("AndroidUtils", "BasicWebviewFragment No se ha pasado ninguna url para cargar. Cerramos.");
            finish();
            return;
        }

        String onLoadJavaScript = safeGetExtra(extras, Messages.OnLoadJavascript.toString());
        if (onLoadJavaScript != null && !onLoadJavaScript.isEmpty()){
            // For example, "alert(1)" becomes "javascript:alert(1)", the form that loadUrl runs as
            // script.
            if (!onLoadJavaScript.startsWith("javascript:"))
                onLoadJavaScript = "javascript:" + onLoadJavaScript;
            javaScript = onLoadJavaScript;
        }

        loadWeb(webviewUrl);
        actionBarSetTitle(webviewTitle);
    }

    private void actionBarSetTitle(String webviewTitle){
        // A failure here is only logged, so the action bar is still tried below.
        try {
            setTitle(webviewTitle);
        } catch (Exception e) {
            Log.e("AndroidUtils", "BasicWebviewFragment.actionBarSetTitle() error set title " + e + ": " + e.getMessage());
        }
        // The action bar exists only from API 11; getActionBar may still return null, and that
        // error is caught and logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
            try {
                getActionBar().setTitle(webviewTitle);
            } catch (Exception e) {
                Log.e("AndroidUtils", "BasicWebviewFragment.actionBarSetTitle() No existe action bar  error set title " + e + ": " + e.getMessage());
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void loadWeb(String url){
        wb = (WebView)findViewById(R.id.webview);
        wb.getSettings().setLoadWithOverviewMode(true);
        wb.getSettings().setUseWideViewPort(true);
        wb.getSettings().setJavaScriptEnabled(true);
        wb.setInitialScale(initZoom);
        // Installs the client that cancels on certificate errors and runs the stored script.
        wb.setWebViewClient(new SSLStrictWebViewClient());
        wb.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu.
        return false;
    }

    private class SSLStrictWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.w("AndroidUtils", "onReceivedSslError: "+error.toString());
            // Abort the load on any certificate error
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("AndroidUtils", "onpagefinished: url  - " + url );
            // This runs for every page that finishes, so the script runs again after each
            // navigation inside the view.
            if (javaScript != null && !javaScript.isEmpty()) {
                Log.i("AndroidUtils", javaScript);
                wb.loadUrl(javaScript);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.i("AndroidUtils", "onLoadResource: load " + url);
        }
    }
}
