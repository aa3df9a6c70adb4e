/*
 * Decides whether a rewarded-ad window is still open, from the time since an ad was last shown;
 * timestamps are stored encoded by TokenCodec in default SharedPreferences. markShown records the
 * show time and resets the stored gap. Each tryAcquire measures the gap since that show, wipes
 * both values and refuses if the gap shrank since the previous check, saves the gap, and accepts
 * only gaps above zero and within the configured interval. Listeners hear of dismissal from
 * markShown and of loading from setRewardedLoaded.
 */
package com.bravolor.mainmodel.helper.timing;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.TokenCodec;

import java.util.ArrayList;
import java.util.List;

public class RewardedAdTimer {

    public interface Listener {
        void onAdDismissed();
        void onRewardedAdLoaded();
    }

    private static final String KEY_TIME = "key_lkdlskdls";
    private static final String KEY_TOTAL_TIME_BEFORE = "key_lkdlskdlswewesd";

    private long intervalMillis;
    private boolean rewardedLoaded;

    private List<Listener> listeners;

    private Context context;

    public RewardedAdTimer(Context context) {
        this.context = context;
        rewardedLoaded = false;
        // The configured interval is scaled by 1000 into milliseconds.
        intervalMillis = AppSettings.getRewardedAdInterval(context) * 1000;
        listeners = new ArrayList<>();
    }

    /**
     * Returns the gap saved by the previous tryAcquire, or 0 when decoding throws.
     */
    private long getTotalTimeBefore() {

        long totalTimeBefore;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String timeBeforeEncoded = sharedPreferences.getString(KEY_TOTAL_TIME_BEFORE, "");

        try {
            TokenCodec tokenCodec = new TokenCodec(context.getPackageName());
            totalTimeBefore = tokenCodec.decode(timeBeforeEncoded);
        } catch (Exception e) {
            totalTimeBefore = 0;
        }

        return totalTimeBefore;
    }

    private void saveTotalTimeBefore(long diff) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        TokenCodec tokenCodec = new TokenCodec(context.getPackageName());
        String encodedToken = tokenCodec.encode(diff);

        editor.putString(KEY_TOTAL_TIME_BEFORE, encodedToken);
        editor.apply();
    }

    public void addListener(Listener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    public boolean tryAcquire() {

        long now = System.currentTimeMillis();

        long lastShownMillis;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lastShownEncoded = sharedPreferences.getString(KEY_TIME, "");

        try {
            TokenCodec tokenCodec = new TokenCodec(context.getPackageName());
            lastShownMillis = tokenCodec.decode(lastShownEncoded);
        } catch (Exception e) {
            // A failed decode treats the last show as now, so diff is 0 and the call refuses.
            lastShownMillis = now;
        }

        // Example with a 60000 ms interval: a show at 1000 s and a check at 1030 s give diff
        // 30000, which is accepted and saved; a check at 1070 s gives 70000, which is refused.
        long diff = now - lastShownMillis;

        // If the clock is then set back to 1020 s, diff 20000 is below the saved 70000, so both
        // values are wiped and the call refuses; the gap is saved even on refusal, so each check
        // compares against the latest one.
        long totalTimeBefore = getTotalTimeBefore();

        // Time manipulation
        if (diff < totalTimeBefore) {
            clearTimestamps();
            return false;
        }

        // Save diff
        saveTotalTimeBefore(diff);

        // Within interval and positive
        if (diff <= intervalMillis && diff > 0) {
            return true;
        }

        return false;
    }

    public boolean isRewardedLoaded() {
        return rewardedLoaded;
    }

    public void clearTimestamps() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove(KEY_TIME);
        editor.remove(KEY_TOTAL_TIME_BEFORE);

        editor.apply();
    }

    public void notifyDismissed() {

        for (Listener listener: listeners) {
            if (listener != null)
                listener.onAdDismissed();
        }
    }

    public void markShown() {

        long now = System.currentTimeMillis();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        TokenCodec tokenCodec = new TokenCodec(context.getPackageName());
        String tokenValue = tokenCodec.encode(now);

        editor.putString(KEY_TIME, tokenValue);
        // Dropping the saved gap makes the next tryAcquire compare against 0 as a new baseline.
        editor.remove(KEY_TOTAL_TIME_BEFORE);
        editor.apply();

        notifyDismissed();
    }

    /**
     * Listeners are notified whether the new value is true or false.
     */
    public void setRewardedLoaded(boolean rewardedLoaded) {
        this.rewardedLoaded = rewardedLoaded;

        for (Listener listener: listeners) {
            if (listener != null)
                listener.onRewardedAdLoaded();
        }
    }
}
