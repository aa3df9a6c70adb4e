/*
 * Binds a list of AppObject values into RecyclerView rows, each showing an icon, a 1-based index,
 * a title, an optional description, language flags and status badges. onCreateViewHolder inflates
 * the row layout, and AppViewHolder looks up its child views once. onBindViewHolder then fills
 * those views from apps, using the language of the default locale captured when the adapter was
 * built. A tap on a row is passed to the listener set through setOnAppClickListener, so that
 * listener must be set before any row is tapped.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.helper.admanagment.AppLanguage;
import com.bravolor.mainmodel.helper.admanagment.AppObject;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read directly by getItemCount and onBindViewHolder each time they run, so a change to this
     * list is only shown after the RecyclerView is notified.
     */
    public List<AppObject> apps;
    private final Context context;
    private AppClickListener listener;
    /**
     * Captured once in the constructor, so a later change of the default locale is not seen until
     * a new adapter is created.
     */
    private Locale locale;

    public AppListAdapter(Context context, List<AppObject> apps) {
        this.context = context;
        this.apps = apps;
        AppSettings.getTextSizeStyle(context);

        locale = Locale.getDefault();
    }

    public void setOnAppClickListener(AppClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        AppViewHolder holder = (AppViewHolder) viewHolder;
        AppObject app = apps.get(position);
        Log.v("jordan", "jordan: " + position + " : " + app.packageId);

        // The icon is chosen in this order: imageUrl if it is set, then the icon's path for the
        // language, then the placeholder. Both Picasso loads also fall back to the placeholder if
        // loading fails.
        if (app.imageUrl == null) {
            if (app.icon == null) {
                holder.icon.setImageResource(DrawableIds.appIconPlaceholder);
            } else {
                // The path returned for the language is used as a format pattern, with packageId
                // as its only argument.
                Picasso.get().load(String.format(app.icon.getPath(locale.getLanguage()), app.packageId))
                        .error(DrawableIds.appIconPlaceholder)
                        .into(holder.icon);
            }
        } else {
            Picasso.get().load(app.imageUrl)
                    .error(DrawableIds.appIconPlaceholder)
                    .into(holder.icon);
        }

        // position is 0-based, so the first row shows "1".
        holder.index.setText(String.format("%d", position + 1));
        // isFeatured is a Boolean that may be null, and null hides the badge just as false does.
        holder.featuredBadge.setVisibility(app.isFeatured != null && app.isFeatured ? View.VISIBLE : View.GONE);
        holder.urlIcon.setColorFilter(Color.parseColor("#F44336"));
        holder.openIcon.setColorFilter(Color.parseColor("#009688"));

        // The installed badge needs both a null url and the package being installed. The
        // unavailable label below depends only on url being null.
        holder.installedBadge.setVisibility(app.url == null && Helper.isAppInstalled(app.packageId, context.getPackageManager())
                ? View.VISIBLE : View.GONE);

        holder.title.setText(app.title.getText(locale.getLanguage()));

        holder.unavailableLabel.setVisibility(app.url  == null ? View.VISIBLE : View.GONE);

        holder.description.setText(app.description != null ? app.description.getText(locale.getLanguage()) : "");
        // INVISIBLE rather than GONE, so a row without a description keeps the same layout space.
        holder.description.setVisibility(app.description == null ? View.INVISIBLE : View.VISIBLE);

        StringBuilder dictionaryInfo = new StringBuilder();
        StringBuilder info = new StringBuilder();

        // Builds a line of flags followed by language names. For a type 2 app it reads as "flag1
        // flag2  Name1, Name2", with two spaces between the flags and the names.
        // getDisplayLanguage names each language in the default locale.
        AppLanguage language = app.language;
        if (language != null && language != null) {
            String locale1 = language.locale1;
            dictionaryInfo.append(Helper.getFlagEmoji(new Locale(AppLanguage.getLanguageCode(locale1), AppLanguage.getCountryCode(locale1))));
            info.append((new Locale(AppLanguage.getLanguageCode(locale1))).getDisplayLanguage());

            // Only type 2 apps add a second language, read from locale2.
            if (app.getType() == 2) {
                String locale2 = app.language.locale2;
                dictionaryInfo.append(" " + Helper.getFlagEmoji(new Locale(AppLanguage.getLanguageCode(locale2), AppLanguage.getCountryCode(locale2))));
                info.append(", " + (new Locale(AppLanguage.getLanguageCode(locale2))).getDisplayLanguage());
            }

            holder.language.setText(dictionaryInfo.toString() + "  " + info.toString());
            holder.language.setVisibility(View.VISIBLE);
        } else
            holder.language.setVisibility(View.GONE);

        // A new click listener is created on each bind and captures that bind's app, so a recycled
        // row always reports the app it currently shows.
        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAppClick(app);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.appListItem, parent, false);
        return new AppViewHolder(view);
    }

    /**
     * Callback that receives the AppObject of the tapped row.
     */
    public interface AppClickListener {
        void onAppClick(AppObject app);
    }

    /**
     * Holds the child views found once when the row is inflated, so binding does not search the
     * view tree again.
     */
    private static class AppViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView icon;
        public TextView description;
        public TextView language;
        public ImageView urlIcon;
        public TextView index;
        public View installedBadge;
        public ImageView openIcon;
        public View featuredBadge;
        public View unavailableLabel;

        public AppViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(ViewIds.appTitle);
            icon = (ImageView) itemView.findViewById(ViewIds.appIcon);
            description = (TextView) itemView.findViewById(ViewIds.appDescription);
            language = (TextView) itemView.findViewById(ViewIds.appLanguage);
            urlIcon = (ImageView) itemView.findViewById(ViewIds.urlIcon);
            index = (TextView) itemView.findViewById(ViewIds.index);
            installedBadge = itemView.findViewById(ViewIds.installedBadge);
            featuredBadge = itemView.findViewById(ViewIds.featuredBadge);
            openIcon = (ImageView) itemView.findViewById(ViewIds.openIcon);
            unavailableLabel = itemView.findViewById(ViewIds.unavailableLabel);
        }
    }
}
