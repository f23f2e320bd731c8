/*
 * Hosts the game: it loads the native coinzombies library and starts the analytics session, then
 * follows that session through the lifecycle. It also registers itself as the promo-reward
 * delegate and runs the promo check on a new thread. Rewards reach native code through
 * nativeGiveReward, and the value that call returns is logged under "Reward".
 */
package com.fenvimex.coinzombies.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.fenvimex.gamelauncher.BrowserBuilder;
import com.fenvimex.gamelauncher.GamePromo;
import com.fenvimex.localytics.FenvimexAnalytics;
import com.fenvimex.platform.BeePromoReward;
import com.fenvimex.platform.BeePromoRewardDelegate;

public class GameActivity extends Activity implements BeePromoRewardDelegate {
    /**
     * Set in onCreate and never cleared, so it still points at the last created activity after
     * onDestroy.
     */
    private static GameActivity s_cInstance = null;

    static {
        System.loadLibrary("coinzombies");
    }

    private static native int nativeGiveReward(int iAmount);

    public static GameActivity getGameActivity() {
        return s_cInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_cInstance = this;
        FenvimexAnalytics.getInstance().Initialize(this);
        FenvimexAnalytics.StartSession();
        BeePromoReward.getInstance().setContext(this);
        BeePromoReward.getInstance().setDelegate(this);
        new Thread(new GamePromo(this, new BrowserBuilder())).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FenvimexAnalytics.ResumeSession();
        // Runs on every resume, so a recorded reward is checked again each time the user returns
        // to the game.
        BeePromoReward.getInstance().checkPendingReward();
    }

    @Override
    protected void onPause() {
        FenvimexAnalytics.PauseSession();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        FenvimexAnalytics.CloseSession();
        super.onDestroy();
    }

    @Override
    public void giveReward(int iAmount) {
        Log.i("Reward", "coins = " + nativeGiveReward(iAmount));
    }
}
