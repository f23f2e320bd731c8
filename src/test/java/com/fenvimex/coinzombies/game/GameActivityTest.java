/*
 * Robolectric tests that launch GameActivity against a local promo server and check the promo
 * dialog, the reward flow and the analytics log. PromoServer answers with whatever text the test
 * sets. startWithPromo waits for the dialog that the activity's own thread shows, while showPromo
 * runs GamePromo directly and returns whichever dialog is latest. Dialogs are compared by
 * identity: an unchanged latest dialog means no new promo was shown. setUp resets the reward
 * singleton so that each test starts with nothing recorded.
 */
package com.fenvimex.coinzombies.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.fenvimex.gamelauncher.BrowserBuilder;
import com.fenvimex.gamelauncher.GamePromo;
import com.fenvimex.localytics.FenvimexAnalytics;
import com.fenvimex.platform.BeePromoReward;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import promo.PromoServer;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private static final String URL = "http://promo.example/coinsvszombies.html";
    private static final String PAST = "01 Jan 2020 00:00:00";
    /**
     * PAST and FUTURE bracket the present, so promo(URL, PAST, FUTURE) gives a window that is open
     * while the tests run.
     */
    private static final String FUTURE = "01 Jan 2090 00:00:00";
    private static final String OPEN = promo(URL, PAST, FUTURE);
    private static final String OTHER_GAME = "com.other.game";
    /**
     * Holds 25 under nbprrwd and OTHER_GAME as both the package and the store link; the tests
     * below change single fields of it.
     */
    private static final String REWARD = "nbprrwd=25&nbprsch=" + OTHER_GAME + "&nbprlnk=market://details?id=" + OTHER_GAME + "&nbprpid=promo1";

    @Before
    public void setUp() throws Exception {
        PromoServer.start();
        // With a null text the server answers 404 until a test sets text or calls start again,
        // which reloads the promo file.
        PromoServer.text = null;
        // Clears the private singleton by reflection so that a reward recorded in one test cannot
        // carry into the next.
        ReflectionHelpers.setStaticField(BeePromoReward.class, "s_cInstance", null);
    }

    private static String promo(String url, String start, String end) {
        return url + "\nstart=" + start + "\nend=" + end + "\n";
    }

    /** Runs the promo again on the UI thread, as GameActivity's thread does, and returns the latest dialog. */
    private static AlertDialog showPromo(Activity activity, String text) {
        PromoServer.text = text;
        new GamePromo(activity, new BrowserBuilder()).run();
        // When the text is refused, no new dialog appears and the one from an earlier call comes
        // back; the tests rely on this identity to tell shown from hidden.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static WebView webView(AlertDialog dialog) {
        return (WebView) shadowOf(dialog).getView();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted, such as the dismissal, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag, String prefix) {
        // Keeps only messages with the given prefix, so other lines logged under the same tag
        // don't affect the equality checks.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).filter(msg -> msg.startsWith(prefix)).collect(Collectors.toList());
    }

    private static void installOtherGame(Activity activity) {
        PackageInfo info = new PackageInfo();
        info.packageName = OTHER_GAME;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Launches GameActivity with the promo server serving its file and waits for the promo dialog. */
    private static AlertDialog startWithPromo() throws Exception {
        PromoServer.start();
        // setup() drives the activity through onCreate to onResume; the assertion confirms that
        // onCreate published this instance.
        assertSame(Robolectric.buildActivity(GameActivity.class).setup().get(), GameActivity.getGameActivity());
        AlertDialog dialog = null;
        // Polls up to 200 times at 50 ms, about 10 seconds, because the promo is fetched on the
        // activity's own thread and its dialog is posted to the main looper; the result is null if
        // none appears.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        return dialog;
    }

    @Test
    public void startShowsTheServedPromo() throws Exception {
        AlertDialog dialog = startWithPromo();
        assertTrue(dialog.isShowing());
        assertEquals(URL, shadowOf(webView(dialog)).getLastLoadedUrl());
    }

    @Test
    public void promoShowsOnlyForAWellFormedFileWhoseWindowIsOpen() throws Exception {
        AlertDialog shown = startWithPromo();
        Activity activity = GameActivity.getGameActivity();
        // Each text must leave the first dialog as the latest. The cases are: a window not yet
        // open, one already over, a start after the end, a missing end line, an unparseable date,
        // a blank URL, and a 404.
        String[] hidden = {
            promo(URL, FUTURE, "01 Jan 2091 00:00:00"),
            promo(URL, "01 Jan 2019 00:00:00", PAST),
            promo(URL, FUTURE, PAST),
            URL + "\nstart=" + PAST,
            promo(URL, "tomorrow", FUTURE),
            promo(" ", PAST, FUTURE),
            null,
        };
        for (String text : hidden) {
            // The text serves as the failure message, so a failing case names itself.
            assertSame(text, shown, showPromo(activity, text));
        }
        // A well-formed open window still produces a new dialog, showing that the cases above were
        // refused for their content.
        assertNotSame(shown, showPromo(activity, OPEN));
    }

    @Test
    public void closeShowsAgainAndDontShowAgainBlocksThatUrl() throws Exception {
        AlertDialog dialog = startWithPromo();
        Activity activity = GameActivity.getGameActivity();
        // Close only hides the dialog, so the same promo is shown again below.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        dialog = showPromo(activity, OPEN);
        assertTrue(dialog.isShowing());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // Don't show again stores the URL under blockedUrl in the GamePromo preferences. After
        // that, the same URL is refused while a different URL still shows.
        assertEquals(URL, activity.getSharedPreferences("GamePromo", 0).getString("blockedUrl", null));
        assertSame(dialog, showPromo(activity, OPEN));
        assertTrue(showPromo(activity, promo("http://promo.example/next.html", PAST, FUTURE)).isShowing());
    }

    @Test
    public void promoLinksOpenTheStoreOrAPlainBrowser() throws Exception {
        AlertDialog dialog = startWithPromo();
        Activity activity = GameActivity.getGameActivity();
        // Calling the WebView client directly stands in for tapping a link. A market link closes
        // the dialog and starts a VIEW intent for that link.
        assertTrue(shadowOf(webView(dialog)).getWebViewClient().shouldOverrideUrlLoading(webView(dialog), "market://details?id=" + OTHER_GAME));
        assertFalse(dialog.isShowing());
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + OTHER_GAME, market.getDataString());

        dialog = showPromo(activity, OPEN);
        // An ordinary http link closes the promo and opens in a second browser dialog, whose Don't
        // show again button is hidden.
        shadowOf(webView(dialog)).getWebViewClient().shouldOverrideUrlLoading(webView(dialog), "http://promo.example/more.html");
        AlertDialog browser = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog.isShowing());
        assertNotSame(dialog, browser);
        assertTrue(browser.isShowing());
        assertEquals("http://promo.example/more.html", shadowOf(webView(browser)).getLastLoadedUrl());
        assertEquals(View.GONE, browser.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        dialog = showPromo(activity, OPEN);
        // A blank link still closes the dialog but neither opens a browser dialog nor starts an
        // activity.
        shadowOf(webView(dialog)).getWebViewClient().shouldOverrideUrlLoading(webView(dialog), " ");
        assertFalse(dialog.isShowing());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rewardIsRecordedOnlyWhenComplete() {
        GameActivity activity = Robolectric.setupActivity(GameActivity.class);
        BeePromoReward reward = BeePromoReward.getInstance();
        // A reward lacking the link and promo id is refused, as is one naming this game's own
        // package. Nothing is recorded then, and getPendingReward gives the empty string.
        assertFalse(reward.recordPendingReward("nbprrwd=25&nbprsch=" + OTHER_GAME, false));
        assertFalse(reward.recordPendingReward(REWARD.replace(OTHER_GAME, "com.fenvimex.coinzombies"), false));
        assertEquals("", reward.getPendingReward());
        assertTrue(reward.recordPendingReward(REWARD, false));
        assertEquals(REWARD, reward.getPendingReward());

        // The same reward passed with true returns false and leaves the activity running.
        assertFalse(reward.recordPendingReward(REWARD, true));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pendingRewardIsGivenOnceWhenThePackageIsInstalled() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        BeePromoReward reward = BeePromoReward.getInstance();
        reward.recordPendingReward(REWARD, false);
        // Resuming checks the pending reward; while OTHER_GAME is not installed, the reward stays
        // pending.
        controller.pause().resume();
        assertEquals(REWARD, reward.getPendingReward());

        installOtherGame(controller.get());
        controller.pause().resume();
        // After the install, the next resume pays once through giveReward and clears the pending
        // reward.
        assertEquals(List.of("coins = 25"), logs("Reward", "coins"));
        assertEquals("", reward.getPendingReward());

        shadowOf(controller.get().getPackageManager()).deletePackage(OTHER_GAME);
        reward.recordPendingReward(REWARD, false);
        // Neither the repeat of the already paid promo1 nor promo2, whose amount is not a number,
        // leads to another payment: the log still holds its single entry.
        reward.recordPendingReward(REWARD.replace("promo1", "promo2").replace("25", "lots"), false);
        installOtherGame(controller.get());
        controller.pause().resume();
        assertEquals(List.of("coins = 25"), logs("Reward", "coins"));
    }

    @Test
    public void analyticsSessionFollowsTheActivityAndTagsEvents() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        FenvimexAnalytics.SendEvent("level_start", Map.of("level", "1"));
        FenvimexAnalytics.SendEvent(null, Map.of("level", "2"));
        FenvimexAnalytics.SendEvent("level_end", null);
        controller.pause().stop().destroy();
        // The expected batch holds two opens and two closes, matching the four session calls in
        // onCreate, onResume, onPause and onDestroy. Events with a null name or null attributes
        // never reach the batch.
        assertEquals(List.of("upload " + FenvimexAnalytics.FENVIMEX_ANALYTICS_KEY + "\nopen\nopen\nevent level_start {level=1}\nclose\nclose\n"),
                logs("Localytics", "upload"));
    }
}
