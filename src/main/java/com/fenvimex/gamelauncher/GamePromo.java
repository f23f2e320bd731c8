/*
 * Downloads a small text file holding a URL and a start/end time window, and opens that URL
 * through BrowserBuilder only when it is non-empty, not blocked, and the current time falls inside
 * the window. run passes this object as the browser's callback, so close and openUrl are the paths
 * back: both dismiss the current browser dialog first. close can record the shown URL as blocked
 * in shared preferences, which makes later runs skip it. initialUrl is the state shared between
 * them: run sets it and close reads it, and run performs blocking network I/O before any of this
 * happens.
 */
package com.fenvimex.gamelauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;

public class GamePromo implements Runnable {
    /**
     * Chunk size for each read from the network stream.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * Starting capacity of the ByteArrayBuffer, not a limit, because append grows the buffer when
     * a download is larger.
     */
    private static final int DOWNLOAD_SIZE = 204800;
    private static final String PREFS_KEY_BLOCKED_URL = "blockedUrl";
    private static final String PREFS_NAME = "GamePromo";
    private static final String PROMO_URL = "http://promo.example/promo_coinsvszombies_android.txt";
    private static final int TEXT_INDEX_END_TIME = 2;
    private static final int TEXT_INDEX_START_TIME = 1;
    private static final int TEXT_INDEX_URL = 0;
    /**
     * Locale.US is fixed so English month abbreviations parse the same way whatever the device
     * locale is.
     */
    private static final String TIME_FORMAT = "dd MMM yyyy HH:mm:ss";
    private final BrowserBuilder browserBuilder;
    private final Activity activity;
    /**
     * Set by run to the trimmed promo URL and cleared to null when that URL is empty or blocked,
     * so close never blocks an empty or stale value.
     */
    private String initialUrl;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(TIME_FORMAT, Locale.US);

    public GamePromo(Activity activity, BrowserBuilder browserBuilder) {
        this.activity = activity;
        this.browserBuilder = browserBuilder;
    }

    @Override // java.lang.Runnable
    public void run() {
        byte[] txt = downloadFromUrl(PROMO_URL);
        if (txt != null) {
            // Line 0 is the promo URL, lines 1 and 2 hold "key=date" start and end times
            String[] lines = new String(txt).trim().split("\n");
            // At least three lines are needed because indexes 0 to 2 are read. Only "\n" splits
            // lines, so a "\r\n" file leaves a trailing "\r"; trim removes it from the URL, and
            // DateFormat.parse ignores text after a parsed date.
            if (lines != null && lines.length >= 3) {
                this.initialUrl = lines[TEXT_INDEX_URL].trim();
                Log.e("Fenvimex", "promo " + this.initialUrl);
                if (this.initialUrl.length() > 0 && !isBlockedUrl(this.activity, this.initialUrl)) {
                    Date startTime = getDate(lines[TEXT_INDEX_START_TIME]);
                    Date endTime = getDate(lines[TEXT_INDEX_END_TIME]);
                    if (startTime != null && endTime != null) {
                        Log.e("Fenvimex", startTime + " " + endTime);
                        Date currentTime = new Date();
                        // The window is inclusive at both ends: the promo opens only when start <=
                        // now <= end, and a window whose start is after its end never opens.
                        if (!startTime.after(endTime) && !currentTime.before(startTime) && !currentTime.after(endTime)) {
                            BrowserBuilder.OpenUrl(this.activity, this.initialUrl, this, null);
                        }
                    }
                } else {
                    this.initialUrl = null;
                }
            }
        }
    }

    /**
     * Called from the browser: the dialog is always dismissed, and isBlock stores initialUrl so
     * the same URL is skipped next time.
     */
    public void close(boolean isBlock) {
        this.browserBuilder.dismissCurrentBrowserDialog();
        if (isBlock && this.initialUrl != null) {
            setBlockedUrl(this.activity, this.initialUrl);
        }
    }

    public void openUrl(String url) {
        this.browserBuilder.dismissCurrentBrowserDialog();
        // A null or blank URL only dismisses the dialog.
        if (url != null && (url = url.trim()).length() > 0) {
            if (url.startsWith("market://")) {
                try {
                    Uri uri = Uri.parse(url);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                    goToMarket.setData(uri);
                    this.activity.startActivity(goToMarket);
                    return;
                } catch (Throwable th) {
                    return;
                }
            }
            // No callback is passed here, so this second page cannot reach close or openUrl.
            BrowserBuilder.OpenUrl(this.activity, url, null, null);
        }
    }

    /**
     * Only one blocked URL is stored, because setBlockedUrl overwrites it, so blocking a new promo
     * unblocks the previous one.
     */
    private static boolean isBlockedUrl(Activity activity, String url) {
        String blockedUrl = getBlockedUrl(activity);
        if (blockedUrl == null) {
            return false;
        }
        return url.equals(blockedUrl);
    }

    private static String getBlockedUrl(Activity activity) {
        String blockedUrl;
        try {
            SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            blockedUrl = settings.getString(PREFS_KEY_BLOCKED_URL, null);
        } catch (Throwable th) {
            blockedUrl = null;
        }
        return blockedUrl;
    }

    private static void setBlockedUrl(Activity activity, String url) {
        try {
            SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // commit writes synchronously, so the block is saved before the method returns.
            settings.edit().putString(PREFS_KEY_BLOCKED_URL, url).commit();
        } catch (Throwable th) {
        }
    }

    /**
     * Returns the whole response body, or null on any failure; run treats null as "no promo".
     */
    private static byte[] downloadFromUrl(String url) {
        byte[] bytes;
        InputStream is = null;
        BufferedInputStream bis = null;
        ByteArrayBuffer baf = null;
        try {
            is = new URL(url).openConnection().getInputStream();
            bis = new BufferedInputStream(is);
            baf = new ByteArrayBuffer(DOWNLOAD_SIZE);
            byte[] current = new byte[BUFFER_SIZE];
            while (true) {
                int size = bis.read(current);
                if (size != -1) {
                    baf.append(current, 0, size);
                } else {
                    bytes = baf.toByteArray();
                    try {
                        bis.close();
                    } catch (Throwable th) {
                    }
                    try {
                        is.close();
                        break;
                    } catch (Throwable th2) {
                        break;
                    }
                }
            }
        } catch (Throwable th3) {
            // bis and is may still be null if the connection failed; the resulting
            // NullPointerException is caught by these nested handlers.
            try {
                bis.close();
            } catch (Throwable th4) {
            }
            try {
                is.close();
            } catch (Throwable th5) {
            }
            bytes = null;
        }
        return bytes;
    }

    /**
     * Takes the text after the first "=" in a "key=date" line; returns null when there is no "="
     * or the date does not match TIME_FORMAT.
     */
    private static Date getDate(String s) {
        Date date = null;
        String[] st = s.split("=");
        if (st != null && st.length >= 2) {
            try {
                date = DATE_FORMAT.parse(st[1]);
            } catch (Throwable th) {
            }
        }
        return date;
    }
}
