/*
 * Lazily created singleton that wraps one LocalyticsSession. Initialize must be called first: it
 * stores the context, tries to create the session, and then calls the native
 * InitializeInstanceMethods. The static session and event methods fetch the singleton and do
 * nothing while the session is null, for example after creation failed. Pause and Close both close
 * the session; only Close also uploads.
 */
package com.fenvimex.localytics;

import android.content.Context;
import android.util.Log;

import com.localytics.android.LocalyticsSession;

import java.util.Map;

public class FenvimexAnalytics {
    public static final String FENVIMEX_ANALYTICS_KEY = "YOUR_LOCALYTICS_APP_KEY";
    private static FenvimexAnalytics s_cInstance = null;
    private Context m_pContext = null;
    private LocalyticsSession m_pSession = null;

    /**
     * Declared native; Initialize calls it after the session is attempted, whether or not creation
     * succeeded.
     */
    public native void InitializeInstanceMethods();

    private FenvimexAnalytics() {
    }

    public static final FenvimexAnalytics getInstance() {
        if (s_cInstance == null) {
            s_cInstance = new FenvimexAnalytics();
        }
        return s_cInstance;
    }

    public void Initialize(Context pContext) {
        this.m_pContext = pContext;
        try {
            // A creation failure is swallowed and leaves m_pSession null, which turns every later
            // call into a no-op.
            this.m_pSession = new LocalyticsSession(this.m_pContext, FENVIMEX_ANALYTICS_KEY);
        } catch (Exception e) {
        }
        InitializeInstanceMethods();
    }

    public static void StartSession() {
        FenvimexAnalytics pObj = getInstance();
        if (pObj != null && pObj.m_pSession != null) {
            pObj.m_pSession.open();
        }
    }

    public static void PauseSession() {
        FenvimexAnalytics pObj = getInstance();
        if (pObj != null && pObj.m_pSession != null) {
            pObj.m_pSession.close();
        }
    }

    public static void ResumeSession() {
        FenvimexAnalytics pObj = getInstance();
        if (pObj != null && pObj.m_pSession != null) {
            pObj.m_pSession.open();
        }
    }

    public static void CloseSession() {
        FenvimexAnalytics pObj = getInstance();
        if (pObj != null && pObj.m_pSession != null) {
            pObj.m_pSession.close();
            // The upload follows close, so the data of the session just closed is included.
            pObj.m_pSession.upload();
        }
    }

    public static void SendEvent(String szEvent, Map<String, String> attributes) {
        Log.i("Localytics", "SendEvent : " + szEvent);
        // Events with a null name or null attributes are logged but never tagged.
        if (szEvent != null && attributes != null) {
            FenvimexAnalytics pObj = getInstance();
            if (pObj != null && pObj.m_pSession != null) {
                pObj.m_pSession.tagEvent(szEvent, attributes);
            }
        }
    }
}
