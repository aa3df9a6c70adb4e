package com.bravolor.mainmodel.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import app.resources.ResourceIds;

/**
 * Static helpers shared by the screens: dialogs and messages, intents, body decoding and the
 * search-text rules (normalisation and the LIKE / FTS MATCH conditions).
 */
public class Helper {

    /** Version of the backup file layout, part of the backup file name. */
    private static final int BACKUP_FORMAT_VERSION = 1;

    /** Receives the clicks on the links of a body (see {@link #applySpans}). */
    public interface ItemActionListener {
        void onLinkClick(String word);
    }

    /**
     * Asks for confirmation and runs {@code onConfirm} when the user agrees.
     * {@code cancelable}: whether back / a tap outside dismisses the dialog;
     * {@code skipConfirmation}: run {@code onConfirm} at once, without asking.
     */
    public static void showConfirmDialog(int messageRes, int titleRes, Context context, boolean cancelable,
                                         boolean skipConfirmation, DialogInterface.OnClickListener onConfirm) {
        if (skipConfirmation) {
            if (onConfirm != null) onConfirm.onClick(null, DialogInterface.BUTTON_POSITIVE);
            return;
        }
        if (context == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(messageRes)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, null);
        if (titleRes != 0) builder.setTitle(titleRes);
        builder.show();
    }

    public static void showMessage(View view, int messageRes, View.OnClickListener listener) {
        if (view == null) return;
        showSnackbar(view, view.getResources().getString(messageRes), listener);
    }

    /** A long snackbar under {@code view}; a tap on it runs {@code listener} when one is given. */
    public static void showSnackbar(View view, String message, View.OnClickListener listener) {
        if (view == null) return;
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        if (listener != null) snackbar.getView().setOnClickListener(listener);
        snackbar.show();
    }

    /** Shows a help text ({@code message}, or the app's help text when null). */
    public static void showHelp(String message, Context context) {
        if (context == null) return;
        new AlertDialog.Builder(context)
                .setTitle(ResourceIds.helpTitle)
                .setMessage(message != null ? message : context.getString(ResourceIds.helpMessage))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Makes a popup menu show the icons of its items. */
    public static void showMenuIcons(PopupMenu popup) {
        if (popup != null && popup.getMenu() instanceof MenuBuilder) {
            ((MenuBuilder) popup.getMenu()).setOptionalIconsVisible(true);
        }
    }

    /** False when the system animations are switched off. */
    public static boolean shouldAnimate(Context context) {
        if (context == null) return false;
        return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    /** The resource id a theme attribute points at (e.g. a drawable). */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    /** The colour a theme attribute gives. */
    public static int resolveThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** Loads what the text rules below read from the resources, so that later calls find it cached. */
    public static void init(Context context) {
        if (context == null) return;
        AppSettings.getLocale(context);
        AppSettings.getCharacterMapping(context);
    }

    // region body and title text

    /** An item body as stored in the database when the encoded-body flag is on: zlib (deflate) data of UTF-8 HTML. */
    public static String decompress(byte[] data) throws IOException {
        InputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A title (which may hold HTML) as shown in the lists. */
    public static CharSequence toDisplayText(String title) {
        return title == null ? "" : Html.fromHtml(title);
    }

    /**
     * Turns the links of a body into clickable spans in {@code linkColor} that hand their target
     * (a web address or a dictionary word) to {@code listener}.
     */
    public static SpannableString applySpans(TextView view, Spanned html, final int linkColor, final ItemActionListener listener) {
        SpannableString text = new SpannableString(html);
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            final String target = span.getURL();
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null) listener.onLinkClick(target);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setColor(linkColor);
                    paint.setUnderlineText(false);
                }
            }, start, end, flags);
        }
        return text;
    }

    // endregion

    // region search text

    /**
     * Text as the user may search for it: the app's character mapping applied, every character other than
     * letters, digits, their marks, '-' and '\'' replaced by a space, runs of spaces made one.
     */
    public static String cleanText(String text, Context context) {
        if (text == null) return "";
        Map<Character, Character> mapping = AppSettings.getCharacterMapping(context);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            i += Character.charCount(c);
            if (c < 0x10000 && mapping.containsKey((char) c)) c = mapping.get((char) c);
            int type = Character.getType(c);
            boolean keep = Character.isLetterOrDigit(c) || c == '-' || c == '\''
                    || type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                    || type == Character.ENCLOSING_MARK;
            out.appendCodePoint(keep ? c : ' ');
        }
        return out.toString().replaceAll(" {2,}", " ");
    }

    /**
     * The search form of a title or query: {@link #cleanText}, lower case in the app's locale, accents and
     * other marks removed, '-' and '\'' made spaces, single spaces, trimmed ("Buenos  Días!" -> "buenos dias").
     */
    public static String normalizeQuery(String text, Context context) {
        String s = cleanText(text, context).toLowerCase(AppSettings.getLocale(context));
        s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        s = Normalizer.normalize(s, Normalizer.Form.NFC);
        return s.replace('-', ' ').replace('\'', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * The stored search title (items_info.ii_col_text_1, search_items.i_title, items_from_user.iu_s_title):
     * a space and the normalised title, so that {@code LIKE '% word%'} finds the start of any word.
     */
    public static String toSearchTitle(Context context, String title) {
        return " " + normalizeQuery(title, context);
    }

    /** Fills the {@code %s} of {@code ... LIKE %s} with the pattern that finds a word starting with the query. */
    public static String buildLikeQuery(Context context, String sql, String query) {
        if (isEndWithFilter(context)) return String.format(sql, sqlString("%" + normalizeQuery(query, context)));
        return String.format(sql, sqlString("% " + normalizeQuery(query, context) + "%"));
    }

    /** The search settings' "ends with" match filter (HistoryFilters.KeywordFilters) is on. */
    private static boolean isEndWithFilter(Context context) {
        int i = HistoryFilters.KeywordFilters.getKeywords(context).indexOf(new HistoryFilters.MatchFilter());
        return i > -1 && ((HistoryFilters.MatchFilter) HistoryFilters.KeywordFilters.getKeywords(context).get(i)).mode == HistoryFilters.KeywordFilters.MatchMode.END_WITH;
    }

    /** Fills the {@code %s} of {@code ... MATCH %s} with an FTS query: every word of the query as a prefix. */
    public static String buildMatchQuery(Context context, String sql, String query) {
        // FTS matches word starts only: a title ending with the query is found with LIKE
        if (isEndWithFilter(context)) return buildLikeQuery(context, sql.replace("MATCH %s", "LIKE %s"), query);
        StringBuilder match = new StringBuilder();
        for (String word : normalizeQuery(query, context).split(" ")) {
            if (word.isEmpty()) continue;
            if (match.length() > 0) match.append(' ');
            match.append(word).append('*');
        }
        return String.format(sql, sqlString(match.toString()));
    }

    private static String sqlString(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    // endregion

    // region intents

    public static void shareText(String text, Activity activity) {
        shareText(text, -1, -1, activity);
    }

    /** Shares {@code text}, or its part from {@code start} to {@code end} when that is a selection. */
    public static void shareText(String text, int start, int end, Activity activity) {
        if (activity == null || text == null) return;
        if (start >= 0 && end > start && end <= text.length()) {
            text = text.substring(start, end);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(activity, Intent.createChooser(intent, null));
    }

    public static void openLink(Activity activity, String url) {
        if (activity == null || url == null) return;
        startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openRatePage(Activity activity) {
        if (activity == null) return;
        openStorePage(activity, activity.getPackageName());
    }

    /** A push message of type 3 names an app: open it when installed, else its store page. */
    public static void handleExtraData(String packageId, Activity activity) {
        if (activity == null || packageId == null || packageId.trim().isEmpty()) return;
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageId.trim());
        if (launch != null) {
            startActivity(activity, launch);
        } else {
            openStorePage(activity, packageId.trim());
        }
    }

    /** An e-mail to support; {@code source} (the screen it was sent from) goes into the subject. */
    public static void openSupportPage(Activity activity, String source) {
        if (activity == null) return;
        String subject = activity.getApplicationInfo().loadLabel(activity.getPackageManager()) + " (" + source + ")";
        String body = "\n\n---\n" + activity.getPackageName() + " " + getVersionName(activity)
                + "\n" + getDeviceName() + ", Android " + Build.VERSION.RELEASE;
        sendMail(activity, subject, body);
    }

    /** An e-mail to the maker with an idea for a new app. */
    public static void submitIdea(Context context) {
        if (context == null) return;
        sendMail(context, context.getString(ResourceIds.submitIdeaSubject), "");
    }

    private static void sendMail(Context context, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(ResourceIds.supportEmail)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(context, intent);
    }

    private static void openStorePage(Activity activity, String packageId) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
        } catch (ActivityNotFoundException e) {
            startActivity(activity, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageId)));
        }
    }

    private static void startActivity(Context context, Intent intent) {
        try {
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // endregion

    // region device and app

    public static boolean isAppInstalled(String packageId, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The application id, which names the app's folder in the cloud backup. */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    /** "Maker Model", e.g. "Google Pixel 4". */
    public static String getDeviceName() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String name = model.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT)) ? model : maker + " " + model;
        name = name.trim();
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** The tag of the backup file layout that backup file names carry, e.g. "v1". */
    public static String getVersionTag() {
        return "v" + BACKUP_FORMAT_VERSION;
    }

    private static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** A time in milliseconds as date and time, in the app's 12/24-hour setting. */
    public static String formatDate(long millis, Context context) {
        String pattern = AppSettings.is24HourFormat(context) ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy hh:mm a";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** The flag of a locale's country as an emoji (two regional indicator symbols); "" without a country. */
    public static String getFlagEmoji(Locale locale) {
        String country = locale.getCountry().toUpperCase(Locale.ROOT);
        if (!country.matches("[A-Z]{2}")) {
            return "";
        }
        return new String(Character.toChars(0x1F1E6 + country.charAt(0) - 'A'))
                + new String(Character.toChars(0x1F1E6 + country.charAt(1) - 'A'));
    }

    // endregion
}
