/*
 * Shows a web page in a dialog built on the UI thread. With a GamePromo, links tapped in the page
 * go to its openUrl, and the two buttons report Close or Don't show again to its close. Without
 * one, links load in the same view and only a Close button appears. The last shown dialog is kept
 * in a static field so that dismissCurrentBrowserDialog can close it later.
 */
package com.fenvimex.gamelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BrowserBuilder {
    /**
     * Shared by all instances; each OpenUrl overwrites it, so only the latest dialog can be
     * dismissed.
     */
    private static Dialog s_pCurrentDialog = null;

    public static void OpenUrl(final Activity activity, final String url, final GamePromo promo, final DialogInterface.OnDismissListener onDismiss) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(activity);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String link) {
                        if (promo == null) {
                            // Returning false lets the WebView load the link itself.
                            return false;
                        }
                        promo.openUrl(link);
                        return true;
                    }
                });
                webView.loadUrl(url);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(webView).setOnDismissListener(onDismiss);
                if (promo == null) {
                    builder.setPositiveButton("Close", null);
                } else {
                    builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            promo.close(false);
                        }
                    });
                    builder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            promo.close(true);
                        }
                    });
                }
                s_pCurrentDialog = builder.show();
            }
        });
    }

    /**
     * An instance method acting on static state; a second call does nothing because the field is
     * cleared.
     */
    public void dismissCurrentBrowserDialog() {
        if (s_pCurrentDialog != null) {
            s_pCurrentDialog.dismiss();
            s_pCurrentDialog = null;
        }
    }
}
