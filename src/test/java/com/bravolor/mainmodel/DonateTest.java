/*
 * Robolectric tests of the donate dialog, the rewarded-ad unlock timer and SinglePageActivity's
 * flashcards. Billing and ads are driven through their test hooks (clearTestData, addTestProduct,
 * rewardForTest). moveRewardTime rewrites the stored reward time in the default preferences, which
 * lets a test place it earlier or later than now as a changed clock would. Cards are compared
 * through cardTitle, which joins the text of every TextView under the flashcard container.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.bravolor.mainmodel.dialog.DonateDialog;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.TokenCodec;
import com.bravolor.mainmodel.helper.timing.RewardedAdTimer;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import app.resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class DonateTest {

    /**
     * The five purchased badges; none may be visible while nothing has been bought.
     */
    private static final int[] BADGES = {ViewIds.viewDonateSmallPurchased, ViewIds.viewDonateMediumPurchased,
            ViewIds.viewDonateLargePurchased, ViewIds.viewDonateXlPurchased, ViewIds.viewDonateXxlPurchased};

    @Test public void everyProductShowsUnpaidAndACancelledPurchaseLeavesItSo() throws Exception {
        // Clears products left by earlier tests, so only donate_small is offered, at "$1.99".
        BillingClient.clearTestData();
        BillingClient.addTestProduct("donate_small", "$1.99");
        MainActivity main = TestApp.start().get();
        shadowOf(main).clickMenuItem(R.id.action_donate);
        TestApp.idle(300);
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("donate_dialog")).getDialog();
        for (int badge : BADGES) assertNotEquals(View.VISIBLE, dialog.findViewById(badge).getVisibility());
        assertEquals("$1.99", ((TextView) dialog.findViewById(ViewIds.viewDonateSmallPrice)).getText().toString());

        // Tapping the small layout starts a purchase that the test expects to end unpaid, leaving
        // the badge hidden and both stored states at "0".
        dialog.findViewById(ViewIds.viewDonateSmallLayout).performClick();
        TestApp.idle(300);
        assertNotEquals(View.VISIBLE, dialog.findViewById(ViewIds.viewDonateSmallPurchased).getVisibility());
        assertEquals("0", AppSettings.getStringPref(main, "donate_small_state", "?"));
        assertEquals("0", AppSettings.getStringPref(main, "remove_ads_state", "?"));
    }

    /**
     * With no reward the timer refuses. After a reward it grants, and it still grants 59 minutes
     * before the interval ends. A reward time an hour in the future cancels it for good, and a
     * fresh reward older than the interval also refuses.
     */
    @Test public void aRewardUnlocksForTheIntervalAndAClockMovedBackCancelsIt() throws Exception {
        MainActivity main = TestApp.start().get();
        RewardedAdTimer timer = new RewardedAdTimer(main);
        assertFalse(timer.tryAcquire());

        MobileAds.getRewardedVideoAdInstance(main).rewardForTest("unlock", 1);
        Thread.sleep(5);
        assertTrue(timer.tryAcquire());
        // The stored interval is multiplied by 1000L in long arithmetic to give milliseconds, the
        // unit of the offsets passed to moveRewardTime.
        long interval = AppSettings.getRewardedAdInterval(main) * 1000L;
        // With an interval of 3600 s, the offset is -3,600,000 + 60,000 = -3,540,000 ms: a reward
        // 59 minutes old, still inside the interval.
        assertTrue(moveRewardTime(main, -interval + 60_000));
        assertTrue("still within the interval", timer.tryAcquire());

        // A reward time an hour after now is what a stored time looks like once the clock has been
        // set back.
        assertTrue("the clock moved back an hour", moveRewardTime(main, 3_600_000));
        assertFalse(timer.tryAcquire());
        assertFalse("the reward stays cancelled", timer.tryAcquire());

        MobileAds.getRewardedVideoAdInstance(main).rewardForTest("unlock", 1);
        // Places the new reward one second beyond the interval, so the timer must refuse.
        assertTrue(moveRewardTime(main, -interval - 1000));
        assertFalse("the reward ends after its interval", timer.tryAcquire());
    }

    /** Sets the stored time of the last reward to now plus the offset, as a clock set otherwise would have recorded it. */
    private boolean moveRewardTime(Context context, long offset) {
        // Scans every stored setting and rewrites the first value that decodes to a time within
        // two days of now; it returns false when no such value exists, which is why the test
        // asserts on the result.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        TokenCodec codec = new TokenCodec(context.getPackageName());
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                // Values that do not decode throw IllegalArgumentException and are skipped below.
                long stored = codec.decode(String.valueOf(entry.getValue()));
                // 2 * 86,400,000 ms is two days, a window that picks out the freshly written
                // reward time.
                if (Math.abs(stored - now) < 2 * 86_400_000L) {
                    // commit writes synchronously, so the timer's next read already sees the moved
                    // time.
                    prefs.edit().putString(entry.getKey(), codec.encode(now + offset)).commit();
                    return true;
                }
            } catch (IllegalArgumentException notAToken) {
                // another setting
            }
        }
        return false;
    }

    /**
     * After the splash, liking the random card adds one favourite, shows the answer fragment under
     * "flashcard_fragment" and moves to a different card; next then moves on again.
     */
    @Test public void randomCardLikeWritesTheFavouriteAndMovesOnToAnotherCard() {
        TestApp.splash(new android.content.Intent());
        SinglePageActivity page = Robolectric.buildActivity(SinglePageActivity.class).setup().get();
        TestApp.idle(300);
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(page, null);
        assertEquals(0, db.countFavorites());
        String first = cardTitle(page);
        page.findViewById(ViewIds.likeButton).performClick();
        TestApp.idle(1000);
        assertEquals(1, db.countFavorites());
        assertTrue(page.getSupportFragmentManager().findFragmentByTag("flashcard_fragment")
                instanceof com.bravolor.mainmodel.helper.training.FlashcardAnswerFragment);
        String second = cardTitle(page);
        assertNotEquals(first, second);

        page.findViewById(ViewIds.nextButton).performClick();
        TestApp.idle(300);
        assertNotEquals(second, cardTitle(page));
    }

    /**
     * Picks a card other than the current one (5, or 6 when the current card is 5), favourites it
     * and switches to favourite mode; that card must be shown and must stay current after the
     * activity is recreated.
     */
    @Test public void favouriteModeKeepsItsCardThroughARotation() {
        TestApp.splash(new android.content.Intent());
        org.robolectric.android.controller.ActivityController<SinglePageActivity> controller = Robolectric.buildActivity(SinglePageActivity.class).setup();
        SinglePageActivity page = controller.get();
        int favourite = page.getCurrentCardId() == 5 ? 6 : 5;
        DictionaryDbHelper.getInstance(page, null).toggleFavorite(favourite, true);
        page.findViewById(ViewIds.favoriteButton).performClick();
        TestApp.idle(300);
        assertEquals(favourite, page.getCurrentCardId());
        assertEquals(favourite, controller.recreate().get().getCurrentCardId());
    }

    /**
     * Collects the text depth first, with each TextView's text followed by '|', so two cards
     * compare equal only when all their texts match in order.
     */
    private String cardTitle(SinglePageActivity page) {
        StringBuilder out = new StringBuilder();
        collect(page.findViewById(ViewIds.flashcardContainer), out);
        return out.toString();
    }

    private void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), out);
    }
}
