/*
 * Singleton that records a cross-promotion reward and later redeems it. The reward is encoded as
 * an "&"-separated string holding an amount, a package name (stored as the scheme), a link and an
 * optional promo id. recordPendingReward saves the string to shared preferences only while that
 * package is not installed, and can open the link and end the process. checkPendingReward
 * re-parses the saved string; once the package is installed, it pays through the delegate unless
 * the same promo id was already paid, then clears the entry. setContext must come first, otherwise
 * both methods return false. The parsed fields are instance state that every parse overwrites.
 */
package com.fenvimex.platform;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.fenvimex.coinzombies.game.GameActivity;

public class BeePromoReward {
    private static final String BPR_KEY_LINK = "nbprlnk";
    private static final String BPR_KEY_PROMOID = "nbprpid";
    private static final String BPR_KEY_REWARD = "nbprrwd";
    private static final String BPR_KEY_SCHEME = "nbprsch";
    /**
     * Used both as the preferences file name and as the key of the pending reward string inside
     * it.
     */
    private static final String PREF_KEY_BPR_KEYCHAIN = "com.fenvimex.platform.promo.PENDING";
    private static final String PREF_KEY_BPR_PROMOID = "com.fenvimex.platform.promo.PROMOID";
    private static BeePromoReward s_cInstance = null;
    private String m_szReward = null;
    private String m_szScheme = null;
    private String m_szLink = null;
    private String m_szPromoId;
    private Context m_pContext = null;
    private BeePromoRewardDelegate m_pDelegate = null;
    private SharedPreferences m_pSharedPref = null;

    private BeePromoReward() {
    }

    public static BeePromoReward getInstance() {
        if (s_cInstance == null) {
            s_cInstance = new BeePromoReward();
        }
        return s_cInstance;
    }

    public void setContext(Context pContext) {
        this.m_pContext = pContext;
        // The preferences are opened only once; a later setContext with another context keeps the
        // first one.
        if (this.m_pSharedPref == null && pContext != null) {
            this.m_pSharedPref = this.m_pContext.getSharedPreferences(PREF_KEY_BPR_KEYCHAIN, Context.MODE_PRIVATE);
        }
    }

    public Context getContext() {
        return this.m_pContext;
    }

    public void setDelegate(BeePromoRewardDelegate pDelegate) {
        this.m_pDelegate = pDelegate;
    }

    /**
     * Each value starts one character after the first occurrence of its key (skipping "=") and
     * runs to the next "&" or the end. For example, "nbprrwd=50&nbprsch=a.b&nbprlnk=L" gives index
     * 0, start 8 and end 10, so the reward is "50", then "a.b" and "L". Reward, scheme and link
     * are required; fields parsed before a missing key stay overwritten.
     */
    private boolean parseReward(String szReward) {
        if (szReward == null || szReward.length() == 0) {
            return false;
        }
        int iLength = szReward.length();
        int iIndex = szReward.indexOf(BPR_KEY_REWARD);
        if (iIndex < 0) {
            return false;
        }
        int iIndex2 = iIndex + BPR_KEY_REWARD.length() + 1;
        int iEnd = szReward.indexOf("&", iIndex2);
        if (iEnd < 0) {
            iEnd = iLength;
        }
        this.m_szReward = szReward.substring(iIndex2, iEnd);
        Log.e("Reward", "Reward = " + this.m_szReward);
        int iIndex3 = szReward.indexOf(BPR_KEY_SCHEME);
        if (iIndex3 < 0) {
            return false;
        }
        int iIndex4 = iIndex3 + BPR_KEY_SCHEME.length() + 1;
        int iEnd2 = szReward.indexOf("&", iIndex4);
        if (iEnd2 < 0) {
            iEnd2 = iLength;
        }
        this.m_szScheme = szReward.substring(iIndex4, iEnd2);
        Log.e("Reward", "Scheme = " + this.m_szScheme);
        int iIndex5 = szReward.indexOf(BPR_KEY_LINK);
        if (iIndex5 < 0) {
            return false;
        }
        int iIndex6 = iIndex5 + BPR_KEY_LINK.length() + 1;
        int iEnd3 = szReward.indexOf("&", iIndex6);
        if (iEnd3 < 0) {
            iEnd3 = iLength;
        }
        this.m_szLink = szReward.substring(iIndex6, iEnd3);
        Log.e("Reward", "Link = " + this.m_szLink);
        int iIndex7 = szReward.indexOf(BPR_KEY_PROMOID);
        if (iIndex7 < 0) {
            // A missing promo id becomes "", and the duplicate check in checkPendingReward never
            // blocks an empty id.
            this.m_szPromoId = "";
        } else {
            int iIndex8 = iIndex7 + BPR_KEY_PROMOID.length() + 1;
            int iEnd4 = szReward.indexOf("&", iIndex8);
            if (iEnd4 < 0) {
                iEnd4 = iLength;
            }
            this.m_szPromoId = szReward.substring(iIndex8, iEnd4);
        }
        Log.e("Reward", "PromoId = " + this.m_szPromoId);
        return true;
    }

    public boolean checkPendingReward() {
        if (this.m_pSharedPref == null) {
            return false;
        }
        boolean bHasReward = false;
        SharedPreferences.Editor pEditor = this.m_pSharedPref.edit();
        String szReward = getPendingReward();
        if (szReward == null || szReward.length() == 0) {
            return false;
        }
        if (parseReward(szReward)) {
            // Returns before clearing, so the pending entry stays until the package is installed.
            if (getInstalledPackage(this.m_szScheme) == null) {
                return false;
            }
            if (this.m_pDelegate != null) {
                String szPrevPromoId = this.m_pSharedPref.getString(PREF_KEY_BPR_PROMOID, "");
                // Pays when no id was stored yet or the id differs from the stored one. For
                // example, a stored "p1" and a parsed "p1" skip payment, while "p2" pays.
                if (szPrevPromoId == null || szPrevPromoId.length() <= 0 || !szPrevPromoId.equals(this.m_szPromoId)) {
                    // Set before the amount is parsed, so a non-numeric amount still returns true
                    // but stores no promo id.
                    bHasReward = true;
                    try {
                        int iAmount = Integer.parseInt(this.m_szReward);
                        this.m_pDelegate.giveReward(iAmount);
                        pEditor.putString(PREF_KEY_BPR_PROMOID, this.m_szPromoId);
                    } catch (Exception e) {
                        Log.e("Reward", "unable to give reward: " + this.m_szReward);
                    }
                }
            }
        }
        // Reached after a parse failure, a missing delegate, a duplicate or a payout, so each of
        // these clears the pending reward.
        pEditor.putString(PREF_KEY_BPR_KEYCHAIN, "");
        pEditor.commit();
        return bHasReward;
    }

    public String getPendingReward() {
        String szResult = "";
        if (this.m_pSharedPref != null) {
            szResult = this.m_pSharedPref.getString(PREF_KEY_BPR_KEYCHAIN, "");
        }
        return szResult;
    }

    public boolean recordPendingReward(String szReward, boolean bOpenLink) {
        if (this.m_pSharedPref == null) {
            return false;
        }
        if (!parseReward(szReward)) {
            return false;
        }
        // If the package is already installed, nothing is recorded and false is returned.
        if (getInstalledPackage(this.m_szScheme) != null) {
            return false;
        }
        SharedPreferences.Editor pEditor = this.m_pSharedPref.edit();
        pEditor.putString(PREF_KEY_BPR_KEYCHAIN, szReward);
        pEditor.commit();
        if (bOpenLink) {
            Intent pIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.m_szLink));
            pIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            ActivityInfo pInfo = pIntent.resolveActivityInfo(this.m_pContext.getPackageManager(), 0);
            // The reward string is already committed at this point, so returning false here still
            // leaves it pending.
            if (pInfo == null) {
                return false;
            }
            Log.e("Reward", "name = " + pInfo.name + " package = " + pInfo.packageName);
            this.m_pContext.startActivity(pIntent);
            // After launching the link, the game activity is finished and the process exits, so
            // the committed preference is the only state that remains.
            GameActivity.getGameActivity().finish();
            System.exit(0);
        }
        return true;
    }

    /**
     * Returns null when no context is set or the package is not installed.
     */
    public PackageInfo getInstalledPackage(String szPackageName) {
        PackageInfo pResult = null;
        if (this.m_pContext != null) {
            PackageManager pm = this.m_pContext.getPackageManager();
            try {
                pResult = pm.getPackageInfo(szPackageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        return pResult;
    }
}
