/*
 * Splash screen that hosts a DownloadProgressFragment, acts on launch extras, and forwards to the
 * main activity once the fragment reports it has finished. The handoff happens either in
 * onFinished or, when readiness arrived while the screen was paused, in onResume by checking
 * DownloadProgressFragment.ready. Both paths copy the launch extras into the new intent and finish
 * the splash through the static currentActivity. The locale is applied in attachBaseContext,
 * before any resources are used.
 */
package com.bravolor.mainmodel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.database.GlobalState;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.LocaleHelper;
import com.bravolor.mainmodel.helper.LocaleWrapper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SplashScreenActivity extends AppCompatActivity implements DownloadProgressFragment.FinishListener {

    /**
     * Static reference to the latest splash instance, set in onCreate and used to finish it after
     * the handoff.
     */
    static Activity currentActivity;
    /**
     * Tracks whether the splash is in the background. onFinished skips the handoff while this is
     * true, and onResume performs it instead.
     */
    static boolean paused;
    /**
     * Target of the handoff. It is a public field, so the target class can be changed before the
     * fragment finishes.
     */
    public Class mainActivityClass = MainActivity.class;


    @Override
    public void onFinished() {
        if (!paused) {
            Intent intent = new Intent(this, mainActivityClass);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            currentActivity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalState.setEnabled(false);
        
        // Initialize Firebase Crashlytics
        FirebaseCrashlytics.getInstance();

        if (AppSettings.isAutoSaveEnabled(getApplicationContext())) {
            AppSettings.applyTheme(true, this);
        } else {
             AppSettings.applyTheme(false, this);
        }
        setContentView(LayoutIds.activitySplash);
        currentActivity = this;

        FrameLayout content = findViewById(ViewIds.splashContainer);

        // Reuse an existing fragment if there is one
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Sd");

        // The fragment is created only on first launch. After recreation, it is found again by the
        // "Sd" tag and only the listener is re-attached, because that field is not restored with
        // the fragment.
        if (fragment == null) {
            DownloadProgressFragment downloadProgressFragment = DownloadProgressFragment.newInstance();
            downloadProgressFragment.listener = this;

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(content.getId(), downloadProgressFragment, "Sd");
            transaction.commit();
        } else {
            // Re-attach listener if fragment exists
            ((DownloadProgressFragment) fragment).listener = this;
        }
        handleLaunchIntent();
        prepareLaunch();
    }

    private void prepareLaunch() {
    }


    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Covers the case where the fragment finished while the screen was paused and onFinished
     * therefore did nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (DownloadProgressFragment.ready) {
            Intent intent = new Intent(this, mainActivityClass);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            currentActivity.finish();
        }
    }


    /**
     * Acts on the "type" launch extra. "0" does nothing, "1" opens the "data" extra as a browsable
     * URL, "3" passes "data" to Helper.handleExtraData, and "2" opens the store details page for
     * this app's package. Missing extras, a missing "type" or a null "type" all return early.
     */
    private void handleLaunchIntent() {
        if(getIntent().getExtras()==null){
            return;
        }
        Bundle extras = getIntent().getExtras();

        Uri webpage;
        Intent webIntent = null;


        if (!extras.containsKey("type")) {
            return;
        }
        
        String type = extras.getString("type");
        
        if (type == null) {
            return;
        }

        if (type.equals("0")) {
            // do nothing.
        } else if (type.equals("1")) {
            if (extras.containsKey("data")) {
                try {
                    webpage = Uri.parse(extras.getString("data"));
                    webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and the selector means the system resolves the URL
                    // purely from the action, category and data.
                    webIntent.setComponent(null);
                    webIntent.setSelector(null);
                    startActivity(webIntent);
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(this, "No application can handle this request.", Toast.LENGTH_LONG).show();
                    anfe.printStackTrace();
                }
            }
        } else if (type.equals("3")) {
            if (extras.containsKey("data")) {
                String myData = extras.getString("data");
                Helper.handleExtraData(myData,SplashScreenActivity.this );
            }
        } else if (type.equals("2")) {
            try {
                webpage = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(webIntent);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(this, "No application can handle this request.", Toast.LENGTH_LONG).show();
                anfe.printStackTrace();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        LocaleHelper.loadLanguages(newBase);
        super.attachBaseContext(LocaleWrapper.wrap(newBase, LocaleHelper.resolveLanguage(newBase)));
    }
}
