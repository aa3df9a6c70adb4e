/*
 * Shows the apps supplied by AppAdsManager as a list, lets the user narrow it to one language, and
 * opens the app, its store page or its URL when tapped. onCreate loads the ordered apps, groups
 * their locales into LanguageGroup entries keyed by language code, and fills filteredApps, the
 * list object the adapter is built over. Each later filter clears and refills that same list and
 * then notifies the adapter. selectedLanguage holds a dialog row, where 0 means all apps and n
 * means languageGroups entry n-1, so filterApps and updateLanguageLabel both subtract one. A
 * SUCCESS result in onAppAdClicked repeats load, grouping and filtering in that order.
 */
package com.bravolor.mainmodel.backup;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.R;
import com.bravolor.mainmodel.appads.AppAdsManager;
import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AppListAdapter;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BaseMenuFragment;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.RewardAdFragment;
import com.bravolor.mainmodel.helper.admanagment.AppLanguage;
import com.bravolor.mainmodel.helper.admanagment.AppObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppListFragment extends BaseMenuFragment implements  AppListAdapter.AppClickListener,
        View.OnClickListener{

    /**
     * filteredApps is assigned only once, in onCreate, and handed to the adapter there; later
     * updates change its contents rather than replacing it.
     */
    private List<AppObject> apps, filteredApps;
    private List<LanguageGroup> languageGroups;
    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    private TextView languageLabel;
    /**
     * Row index from the language dialog; it is kept across buildLanguageGroups calls, and an
     * index past the end of languageGroups makes filterApps show all apps.
     */
    private int selectedLanguage = 0;
    private LinearLayout emptyView;
    private AppAdsManager adsManager;
    private RewardAdFragment mainActivity;
    /**
     * One language plus how many locale entries name it; equality and hash use only languageCode,
     * so "en-US" and "en-GB" fall into one group that keeps the country of whichever was built
     * first.
     */
    public static class LanguageGroup{
        String countryCode, languageCode, displayName;
        int count;

        /**
         * Expects "language-country": "pt-BR" gives languageCode "pt" and countryCode "BR", with
         * displayName in the device's default locale; a string without a hyphen makes split return
         * one element and index 1 throws. count starts at 1 for the locale being added.
         */
        LanguageGroup(String locale){
            languageCode = locale.split("-")[0];
            countryCode = locale.split("-")[1];
            displayName = new Locale(languageCode).getDisplayLanguage();
            count = 1;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || obj.getClass() != this.getClass())
                return false;

            LanguageGroup group = (LanguageGroup) obj;

            // Comparison is case-sensitive here, while filterApps lowercases both sides before
            // matching.
            return this.languageCode.equals(group.languageCode);
        }

        @Override
        public int hashCode() {
            return languageCode.hashCode();
        }
    }

    /**
     * An app matches when locale1 or locale2 maps through AppLanguage.getLanguageCode to the
     * group's code, ignoring case; the else-if adds an app matching on both locales only once. Row
     * 0 or an out-of-range row copies every app instead.
     */
    private void filterApps(){
        // position 0 of the language list stands for all apps
        int selectedLanguageIndex = selectedLanguage -1;
        filteredApps.clear();
        if (selectedLanguageIndex > -1 && languageGroups != null
                && selectedLanguageIndex < languageGroups.size()){
            LanguageGroup languageGroup = languageGroups.get(selectedLanguageIndex);

            for (AppObject app : apps){
                if (app.language != null && app.language.locale1 != null
                        && !app.language.locale1.isEmpty()
                        && AppLanguage.getLanguageCode(app.language.locale1).toLowerCase()
                        .equals(languageGroup.languageCode.toLowerCase())){
                    filteredApps.add(app);
                }else if (app.language != null && app.language.locale2 != null
                        && !app.language.locale2.isEmpty()
                        && AppLanguage.getLanguageCode(app.language.locale2).toLowerCase()
                        .equals(languageGroup.languageCode.toLowerCase())){
                    filteredApps.add(app);
                }
            }
        }else if (apps != null){
            filteredApps.addAll(apps);
        }

        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateLanguageLabel();
    }

    /**
     * getAppData runs before getOrderedApps, and apps is replaced with the returned list each
     * time.
     */
    private void loadApps(){
        adsManager.getAppData();
        apps = adsManager.getOrderedApps();
    }

    /**
     * Counts locale entries, not apps: an app with locale1 "en-US" and locale2 "en-GB" adds 2 to
     * English, so a group's count can exceed the number of apps its filter shows.
     */
    private void buildLanguageGroups(){
        languageGroups = new ArrayList<>();
        for (AppObject app : apps){
            if (app.language == null) continue;

            String locale1 = app.language.locale1;
            String locale2 = app.language.locale2;

            if (locale1 != null && !locale1.isEmpty()) {
                // A fresh LanguageGroup works as a lookup key because contains and indexOf go
                // through equals on languageCode.
                if (languageGroups.contains(new LanguageGroup(locale1))) {
                    languageGroups.get(languageGroups.indexOf(new LanguageGroup(locale1))).count += 1;
                } else {
                    languageGroups.add(new LanguageGroup(locale1));
                }
            }

            if (locale2 != null && !locale2.isEmpty() ) {
                if (languageGroups.contains(new LanguageGroup(locale2))) {
                    languageGroups.get(languageGroups.indexOf(new LanguageGroup(locale2))).count += 1;
                } else {
                    languageGroups.add(new LanguageGroup(locale2));
                }
            }
        }

        // Sorting by display name, ignoring case, fixes the dialog's row order and therefore what
        // each selectedLanguage value refers to.
        Collections.sort(languageGroups, new Comparator<LanguageGroup>() {
            @Override
            public int compare(LanguageGroup o1, LanguageGroup o2) {
                return o1.displayName.compareToIgnoreCase(o2.displayName);
            }
        });
    }

    private void showLanguageDialog(){
        if (getContext() == null) return;

        AlertDialog.Builder languageDialog  = new AlertDialog.Builder(getContext());
        languageDialog.setTitle(R.string.select_language);
        List<String> names = new ArrayList<>();
        // Row 0 shows the total of apps, while the language rows show each group's locale-entry
        // count.
        names.add(getString(R.string.all_apps) + " (" + apps.size() + ")");
        for (LanguageGroup group : languageGroups){
            Locale locale = new Locale(group.languageCode, group.countryCode);
            String language = Helper.getFlagEmoji(locale) + " " + group.displayName + " (" + group.count + ")";
            names.add(language);
        }

        final CharSequence[] languages = names.toArray(new String[names.size()]);
        // The checked row is selectedLanguage, and which is stored as is because the rows line up
        // with selectedLanguage's numbering.
        languageDialog.setSingleChoiceItems(languages, selectedLanguage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedLanguage = which;
                filterApps();
                updateLanguageLabel();
                updateEmptyView(filteredApps.size());
                // An exception while dismissing is ignored; the selection and filter have already
                // been applied.
                try {
                    dialog.dismiss();
                }catch (Exception ex){
                }
            }
        });

        AlertDialog dialog = languageDialog.create();
        dialog.show();
    }

    private void showRefreshMessage(){
        // adsManager.loading stops a second update check from starting while one is in progress.
        if (!adsManager.loading){
            Toast.makeText(getActivity() , R.string.checking_for_updates , Toast.LENGTH_SHORT).show();
            adsManager.checkForUpdates(true);
        }else{
            Toast.makeText(getActivity() , R.string.already_checking , Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * A chosen language shows its flag, its name in the default locale and the group's count;
     * otherwise the label shows the size of filteredApps.
     */
    private void updateLanguageLabel(){
        if (languageLabel == null) return;

        int selectedLanguageIndex = selectedLanguage -1;
        if (selectedLanguageIndex > -1 && languageGroups != null
                && selectedLanguageIndex < languageGroups.size()){
            LanguageGroup languageGroup = languageGroups.get(selectedLanguageIndex);
            Locale locale = new Locale(languageGroup.languageCode, languageGroup.countryCode);
            String language = Helper.getFlagEmoji(locale) + " "
                    + new Locale(languageGroup.languageCode).getDisplayLanguage()
                    + " (" + languageGroup.count +")";
            languageLabel.setText(language);
        }else{
            languageLabel.setText(getString(R.string.all_apps) + " (" + filteredApps.size() + ")");
        }
    }

    private void updateEmptyView(int itemCount){
        if (emptyView == null) return;
        // INVISIBLE rather than GONE keeps the empty view's space in the layout.
        emptyView.setVisibility(itemCount > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onAppClick(AppObject app) {
        if (app == null || getActivity() == null) return;
        if (app.url == null || app.url.isEmpty()){
            String appMarketUrl = "market://details?id=" + app.packageId;
            String webUrl = "https://play.google.com/store/apps/details?id=" + app.packageId;

            // A null intent means the package is not installed or has no launchable activity.
            Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(app.packageId);
            if (launchIntent != null){
                Analytics.logSelectContent(Analytics.PageName.PAGE_APPS, app.packageId, getContext());
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                getActivity().startActivity(launchIntent);
            }else{
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appMarketUrl)));
                }catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
                }
                Analytics.logSelectContent(Analytics.PageName.PAGE_APPS, app.packageId, getContext());
            }
        }else{
            Analytics.logSelectContent(Analytics.PageName.PAGE_APPS, app.url, getContext());
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.url)));
        }
    }

    /**
     * NO_INTERNET, NO_NEW_APPS and ERROR each pick a message; SUCCESS sets none and instead
     * reloads, since filterApps reads both apps and languageGroups, so the grouping must be
     * rebuilt first.
     */
    @Override
    public void onAppAdClicked(int option, AppAdsManager.Result result) {
        if (getActivity() == null || getActivity().getResources() == null) return;

        String msg = null;

        if (result.status == AppAdsManager.Status.NO_INTERNET){
            msg = getActivity().getResources().getString(R.string.no_internet);
        } else if (result.status == AppAdsManager.Status.NO_NEW_APPS) {
            msg = getActivity().getResources().getString(R.string.no_new_apps);
        } else if (result.status == AppAdsManager.Status.ERROR) {
            msg = getActivity().getResources().getString(R.string.error);
        } else if (result.status == AppAdsManager.Status.SUCCESS) {
            loadApps();
            buildLanguageGroups();
            filterApps();
            updateLanguageLabel();
            updateEmptyView(filteredApps.size());
        }

        // A toast shows only with a message, while the activity is not paused, and when this page
        // is current or result.force is set.
        RewardAdFragment mainActivity =  (RewardAdFragment) getActivity();
        if (msg != null && mainActivity != null && !mainActivity.isPaused()
                && ((mainActivity.getCurrentPageId() == getCurrentOption() || result.force))
                && getActivity() != null){
            final String finalMsg = msg;
            // runOnUiThread posts the toast to the main thread whichever thread delivered the
            // callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), finalMsg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onSharedDataChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit_idea){
            Helper.submitIdea(getContext());
            Analytics.logSelectContent(Analytics.PageName.PAGE_APPS, Analytics.Event.SUBMIT_IDEA, getContext());
        }else if (v.getId() == R.id.language_selector){
            showLanguageDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once the menu flag is set, a later onCreate skips the whole setup, so apps are loaded
        // and the adapter built only on the first pass.
        if (getMenuEnabled()) return;
        setMenuEnabled(true);
        setHasOptionsMenu(true);

        filteredApps = new ArrayList<>();
        adsManager = AppAdsManager.getInstance(getActivity());
        loadApps();
        buildLanguageGroups();
        filterApps();

        adapter = new AppListAdapter(getActivity(), filteredApps);
        adapter.setOnAppClickListener(this);
        // onCreateView also attaches the adapter when it exists, so the adapter is set whichever
        // of the two calls finds both objects ready.
        if (recyclerView != null)
            recyclerView.setAdapter(adapter);

        updateEmptyView(filteredApps.size());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.app_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_app_list, container, false);
        emptyView = rootView.findViewById(R.id.empty_layout);
        // Cached here for loadContent, which configures that activity's action bar.
        mainActivity = (RewardAdFragment) getActivity();
        recyclerView = rootView.findViewById(R.id.recycler_view);
        languageLabel = rootView.findViewById(R.id.language_label);
        ImageView appsImageView = rootView.findViewById(R.id.apps_icon);
        appsImageView.setColorFilter(AppSettings.getPrimaryColor(getActivity()));

        ImageView languageImageView = rootView.findViewById(R.id.language_icon);
        languageImageView.setColorFilter(AppSettings.getPrimaryColor(getActivity()));

        rootView.findViewById(R.id.submit_idea).setOnClickListener(this);
        rootView.findViewById(R.id.language_selector).setOnClickListener(this);

        // The list uses a vertical LinearLayoutManager created per view.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        if (adapter != null)
            recyclerView.setAdapter(adapter);

        updateLanguageLabel();
        updateEmptyView(filteredApps.size());
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item both starts the check and logs it; super is called for every item.
        if (item.getItemId() == R.id.action_refresh){
            showRefreshMessage();
            Analytics.logSelectContent(Analytics.PageName.PAGE_APPS, Analytics.Event.REFRESH, getContext());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadContent() {
        // Turns off any custom action bar view and shows the apps title instead.
        if (mainActivity != null && mainActivity.getSupportActionBar() != null){
            mainActivity.getSupportActionBar().setDisplayShowCustomEnabled(false);
            mainActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            mainActivity.setTitle(R.string.apps_title);
        }
    }

    /**
     * Compared with mainActivity.getCurrentPageId() in onAppAdClicked to decide whether this page
     * shows toasts.
     */
    @Override
    public int getCurrentOption() {
        // option id of the apps page
        return 7;
    }
}
