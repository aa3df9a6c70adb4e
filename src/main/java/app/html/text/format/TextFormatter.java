package app.html.text.format;

import android.content.Context;

import com.bravolor.mainmodel.helper.Helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.resources.ColorIds;

/**
 * Turns an item body as stored (HTML) into the HTML the screens show: line breaks become {@code <br>},
 * and the headword is set in the accent colour wherever it stands as a whole word in the text.
 */
public class TextFormatter {

    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    private final Context context;

    public TextFormatter(Context context) {
        this.context = context;
    }

    /** {@code title}: the item's title (may hold HTML); empty for no highlighting. */
    public String format(String title, String html) {
        if (html == null) return "";
        String text = html.replace("\r\n", "\n").replace("\n", "<br>");
        String word = title == null ? "" : TAG.matcher(title).replaceAll("").replace("\u0301", "").trim();
        if (word.isEmpty()) return text;

        Pattern headword = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(word) + "(?![\\p{L}\\p{N}])",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        String replacement = "<font color='" + String.format("#%06X", 0xFFFFFF & Helper.getColor(context, ColorIds.colorAccent))
                + "'>$0</font>";

        // highlight in the text between the tags only
        StringBuilder out = new StringBuilder(text.length() + 64);
        Matcher tags = TAG.matcher(text);
        int last = 0;
        while (tags.find()) {
            out.append(headword.matcher(text.substring(last, tags.start())).replaceAll(replacement));
            out.append(tags.group());
            last = tags.end();
        }
        out.append(headword.matcher(text.substring(last)).replaceAll(replacement));
        return out.toString();
    }
}
