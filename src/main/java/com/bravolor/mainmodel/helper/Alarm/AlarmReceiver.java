/*
 * Receives alarm broadcasts and turns each due alarm into a notification. After a boot it only
 * re-registers the alarms through AlarmController. For any other broadcast it loads the alarm by
 * the id in its extras and cancels it if it is missing or disabled. It also stops on a weekday
 * that is not selected. Otherwise it bumps and stores the fire count, builds a content filter from
 * the alarm's source, and asks DictionaryDbHelper for a random item. That item's title and body go
 * to showNotification, which builds the channel and a notification that opens the given activity.
 */
package com.bravolor.mainmodel.helper.Alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;

import app.resources.DrawableIds;
import app.resources.ResBool;
import app.resources.ResourceIds;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.dialog.WordGeneratorDialog;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.HistoryFilters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String NOTIFICATION_CHANNEL_ID = "10001" ;
    private final static String default_notification_channel_id = "default" ;
    @Override
    public void onReceive(Context context, Intent intent) {

        AlarmController controller = new AlarmController(context);

        // The boot broadcast carries no alarm id, so it returns before the extras are read.
        if (intent!=null && intent.getAction()!=null && context!=null && intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
        {
            AlarmController.registerAlarms(context);
            return;
        }


        if (!intent.hasExtra(AlarmItem.ALARM_ID))
            return;


        int alarmId = intent.getExtras().getInt(AlarmItem.ALARM_ID);
        AlarmItem item = controller.getAlarmItem(alarmId);

        // An alarm that still fires after being deleted or disabled is cancelled here so it stops
        // coming back.
        if(item == null || !item.enabled) {
            AlarmController.cancelAlarm(context,alarmId);
            return;
        }

        // DAY_OF_WEEK uses the same Calendar.SUNDAY..SATURDAY values that selectedDays stores, so
        // the alarm may fire on every day but only selected days get past this check.
        Calendar calendar = Calendar.getInstance();
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        if (!item.selectedDays.contains(weekDay))
            return;

        // The count is stored before any content is looked up, so it also rises on a firing that
        // later finds no item and shows nothing.
        item.count++;
        controller.updateAlarmItemCount(item);

        DictionaryDbHelper helper = DictionaryDbHelper.getInstance(context,null);
        List<HistoryFilters.FilterItem> filters = new ArrayList<>();

        // Picks the first source set, in the order favorite, history, bookmark and random; this
        // order differs from SourceSet.source().
        if (item.sourceSet.getFavoriteSet() != null) {
            filters.add(new HistoryFilters.FilterItem(HistoryFilters.FilterType.FAVORITE));
        } else if (item.sourceSet.getHistorySet() != null) {
            filters.add(new HistoryFilters.HistoryFilter());
        } else if (item.sourceSet.getBookmarkSet() != null) {
            HistoryFilters.BookmarkFilter bm = new HistoryFilters.BookmarkFilter(HistoryFilters.FilterType.BOOKMARK);
            bm.bookmarkIds.addAll(item.sourceSet.getBookmarkSet().bookmarks);
            filters.add(bm);
        } else if (item.sourceSet.getRandomSet() != null) {
            // With ad-free on, a random source is narrowed to its stored category ids through a
            // CATEGORY filter, which is empty when categories is null. Otherwise one ALL filter is
            // limited to the source's language.
            if (AppSettings.isAdFree(context)) {
                HistoryFilters.BookmarkFilter bm =
                        new HistoryFilters.BookmarkFilter(HistoryFilters.FilterType.CATEGORY);
                if (item.sourceSet.getRandomSet().categories != null)
                    bm.bookmarkIds.addAll(item.sourceSet.getRandomSet().categories);
                filters.add(bm);
            } else {
                HistoryFilters.FilterItem fltr = new HistoryFilters.FilterItem(HistoryFilters.FilterType.ALL);
                fltr.lang = item.sourceSet.getRandomSet().language;
                filters.add(fltr);
            }
        }

        // Empty only when every source in the set is null.
        if (filters.size() == 0)
            return;

        AppSettings.saveLastDescriptionSource(context,-1);
        // -1 is passed as the current item, and a negative result means no item matched the
        // filters.
        int id = helper.getAdjacentItemId(filters, WordGeneratorDialog.ActionType.TYPE_RANDOM,-1);

        if (id < 0) {
            return;
        }


        ContentItem contentItem = helper.getItem(id, false, false);
        if (contentItem == null)
            return;

        // When the content_encoded resource is true, stock items have compressed bodies that must
        // be decompressed; if that fails, the item title stands in. Edited or user-added items are
        // stored as plain bytes.
        boolean hasPayload = context.getResources().getBoolean(ResBool.content_encoded);

        String desc = "";
        if (hasPayload && !contentItem.edited && !contentItem.added) {
            try {
                desc = Helper.decompress(contentItem.body);
            } catch (Exception e) {
                e.printStackTrace();
                desc = contentItem.title;
            }
        } else {
            desc = new String(contentItem.body);
        }
        String category = "";
        if (AppSettings.isAdFree(context) && contentItem.category != null) {
            category = "<i>(" + contentItem.category.title + ")</i><br>";
        }
        String title = context.getString(ResourceIds.reminder) + ": " + item.title;
        // The title is bold, the category line (ad-free only) is italic, and then comes the
        // description, all as HTML for Html.fromHtml.
        String s = "<b>" + contentItem.title + "</b><br>" + category + desc;

        // The 100-character limit counts the HTML markup too; for example, "<b>" uses three of the
        // hundred characters.
        if (s.length() > 100) {
            s = s.substring(0, 100) + "...";
        }
        showNotification(context, id, alarmId, MainActivity.class, Html.fromHtml(s), title);

    }

    /**
     * The channel id is the package name plus ".reminder". On Android O and later the channel is
     * created with high importance on every call before the notification is built.
     */
    public static void showNotification(Context context, int id,int alarmId, Class<?> cls, Spanned content, String title) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = DrawableIds.ic_notification;
        String channelId = context.getPackageName()+".reminder";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(ResourceIds.reminder), importance);
            notificationChannel.setDescription(context.getString(ResourceIds.reminder));
            mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context,channelId);
        mBuilder.setSmallIcon(icon);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);
        mBuilder.setColor(AppSettings.getPrimaryColor(context));


        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(content);

        mBuilder.setStyle(bigTextStyle);

        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setSound(soundUri);
        mBuilder.setAutoCancel(true);

        Intent openIntent = new Intent(context, cls);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.setAction("reminder_"+alarmId + "_"+System.currentTimeMillis()); // unique action keeps the pending intents of separate reminders apart

        // These extras let the opened activity know which content item and which alarm produced
        // the notification.
        openIntent.putExtra(AlarmItem.ITEM_ID, id);
        openIntent.putExtra(AlarmItem.ALARM_ID, alarmId);
        openIntent.putExtra("FROM_NOTIFICATION", true);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);

        // The notification id is offset by 10000 per alarm, so alarm 5 posts as 10005 and a new
        // firing of the same alarm replaces its previous notification.
        mNotifyMgr.notify(10000+alarmId,mBuilder.build());
    }

}
