// Stand-in for the app's "rate this app" library (app.rating.dialog.RatingHelper): attach() counts the launches
// and remembers the first one's date; showRateDialog() shows the dialog once both the configured days and launches
// are reached and the user has not answered for good. Its three answers: rate (opens the store page; never asks
// again), no (never asks again), later (counting starts over). Kept in the shared preferences "rating_helper".
package app.rating.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class RatingHelper {
    private static final String PREFS = "rating_helper";
    private static final String KEY_FIRST_LAUNCH = "first_launch_time";
    private static final String KEY_LAUNCHES = "launch_count";
    private static final String KEY_DONE = "answered";
    private static RateConfig config = new RateConfig(7, 10);
    private static RateListener listener;

    private RatingHelper() {
    }

    public interface RateListener {
        void onYes();

        void onNo();

        void onCancel();
    }

    public static final class RateConfig {
        final int days;
        final int launches;
        boolean dismissible = true;

        public RateConfig(int days, int launches) {
            this.days = days;
            this.launches = launches;
        }

        public void setDismissible(boolean dismissible) {
            this.dismissible = dismissible;
        }
    }

    public static void setConfig(RateConfig rateConfig) {
        config = rateConfig;
    }

    public static void setListener(RateListener rateListener) {
        listener = rateListener;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Counts this launch (call once per start of the screen). */
    public static void attach(Activity activity) {
        SharedPreferences p = prefs(activity);
        SharedPreferences.Editor e = p.edit();
        if (p.getLong(KEY_FIRST_LAUNCH, 0) == 0) e.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        e.putInt(KEY_LAUNCHES, p.getInt(KEY_LAUNCHES, 0) + 1).apply();
    }

    private static boolean isDue(Context context) {
        SharedPreferences p = prefs(context);
        if (p.getBoolean(KEY_DONE, false)) return false;
        long first = p.getLong(KEY_FIRST_LAUNCH, 0);
        long days = first == 0 ? 0 : (System.currentTimeMillis() - first) / (24L * 60 * 60 * 1000);
        return days >= config.days && p.getInt(KEY_LAUNCHES, 0) >= config.launches;
    }

    /** Shows the rate dialog when it is due; returns whether it was shown. */
    public static boolean showRateDialog(final Activity activity) {
        if (!isDue(activity)) return false;
        final SharedPreferences p = prefs(activity);
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you take a moment to rate it?")
                .setCancelable(config.dismissible)
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        p.edit().putBoolean(KEY_DONE, true).apply();
                        openStorePage(activity);
                        if (listener != null) listener.onYes();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        p.edit().putBoolean(KEY_DONE, true).apply();
                        if (listener != null) listener.onNo();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        later(activity);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        later(activity);
                    }
                })
                .show();
        return true;
    }

    private static void later(Context context) {
        prefs(context).edit().putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).putInt(KEY_LAUNCHES, 0).apply();
        if (listener != null) listener.onCancel();
    }

    private static void openStorePage(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }
}
