/*
 * Shows the screen that tracks DictionaryDbHelper while it copies and opens the dictionary
 * database. The fragment receives the helper's callbacks for start, progress, status text, finish
 * and error, and mirrors each one into its views. Progress is also stored in static fields, so a
 * newly created view can redraw a copy that is already running and take over as the helper's
 * listener. When the database is ready, onDatabaseOpened waits loadDelay milliseconds and then
 * notifies the FinishListener, unless the fragment has detached. Errors open a dialog that cannot
 * be dismissed, and its button closes the activity.
 */
package com.bravolor.mainmodel;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;

import java.io.File;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

public class DownloadProgressFragment extends Fragment implements DictionaryDbHelper.DatabaseListener {

    /**
     * Milliseconds to wait before reporting the finish. onCopyFinished lowers it to 50, or to 0
     * under Espresso. Because the field is static, the lowered value stays for later instances in
     * the same process.
     */
    private static int loadDelay = 1200;
    TextView percentText;
    TextView sizeText;
    ProgressBar progressBar;

    /**
     * State shared by every instance. onCopyStarted, onCopyProgress and onStatusMessage write it,
     * and onCreateView reads it back when it joins a copy already in progress.
     */
    public static int maxProgress;
    public static String message;
    public static String totalSizeText;
    public static String percentLabel;
    public static String progressLabel;
    public static int progressValue;

    /**
     * onCreateView sets this to false. The delayed finish runnable sets it to true, whether or not
     * a listener was notified.
     */
    public static boolean ready;

    /**
     * onDetach sets this and onCreateView clears it. The delayed runnable checks it, so the
     * listener is not called after the fragment has left its activity.
     */
    boolean detached;

    //views:
    LinearLayout contentLayout;
    LinearLayout progressLayout;
    TextView messageView;


    /**
     * May be null; in that case the finish only sets ready.
     */
    public FinishListener listener;


    public static DownloadProgressFragment newInstance() {
        return new DownloadProgressFragment();
    }

    @Override
    public void onCopyFinished() {

        // A finished copy shortens the wait, then takes the same path as a database that was
        // already open.
        loadDelay = 50;
        if (AppSettings.isEspressoTest()) loadDelay = 0;
        onDatabaseOpened();
    }



    @Override
    public void onCopyStarted(long fileSize, int totalProgress) {

        progressLayout.setVisibility(View.VISIBLE);

        // Stored statically so that a recreated view can set the same bar maximum.
        maxProgress = totalProgress;
        progressBar.setMax(maxProgress);
        percentText.setText("0%");

        // The byte count is shown in kb, truncated to two decimals, below 1000 kb, and in mb,
        // truncated to one decimal, otherwise. For example, 512000 bytes is 500 kb and gives
        // "500.0 kb". 5242880 bytes is 5120 kb, which is not below 1000, so it gives 5.0 mb and
        // "5.0 mb".
        float sizeKb = (float) fileSize / 1024;
        if(sizeKb < 1000){
            totalSizeText = ((int) (sizeKb * 100) / 100f) + " kb";
        }else{
            float sizeMb = sizeKb / 1024;
            totalSizeText = ((int) (sizeMb * 10) / 10f) + " mb";
        }

    }

    @Override
    public void onStatusMessage(String text) {
        message = text;
        // The text is rendered as HTML here, but only the raw string is kept in message for later
        // restores.
        messageView.setText(Html.fromHtml(text));
    }

    @Override
    public void onDatabaseOpened() {

        // new Handler() binds to the calling thread's Looper, so this callback must arrive on a
        // thread that has one. The runnable runs on that thread after loadDelay.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!detached && listener != null) {
                    listener.onFinished();
                }
                ready = true;
            }
        }, loadDelay);




    }

    @Override
    public void onCopyProgress(long percent, long copiedBytes) {

        String percentageStr = "";
        String progressStr = "";

        // Uses the same kb/mb threshold as onCopyStarted and appends the total from there. For
        // example, 1048576 copied bytes is 1024 kb, which gives "1.0 mb / 5.0 mb".
        float sizeKb = (float) copiedBytes / 1024;
        if(sizeKb < 1000){
            percentageStr = ((int) percent) + "%";
            progressStr = ((int) (sizeKb * 100) / 100f) + " kb / " + totalSizeText;
        }else{
            float sizeMb = sizeKb / 1024;
            percentageStr = ((int) percent) + "%";
            progressStr = ((int) (sizeMb * 10) / 10f) + " mb / " + totalSizeText;
        }

        // The static copies are updated before the views, so a view recreated mid-copy starts from
        // the latest values.
        percentLabel = percentageStr;
        progressLabel = progressStr;
        progressValue = (int) percent;

        percentText.setText(percentageStr);
        sizeText.setText(progressStr);
        // The integer percent is used directly as bar progress, measured against the maximum set
        // in onCopyStarted.
        progressBar.setProgress(progressValue);

    }

    public int getProgressValue() {
        return progressValue;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public String getMessage() {
        return message;
    }

    public String getPercentLabel() {
        return percentLabel;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object, including its listener and the helper's reference to it,
        // across configuration changes. onCreateView still runs again for each new view.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutIds.downloadProgressLayout, container, false);

        Context context = getActivity();
        // Each new view starts out attached and not ready.
        detached = false;
        ready = false;

        //connect views:
        contentLayout = view.findViewById(ViewIds.contentLayout);
        progressLayout = view.findViewById(ViewIds.progressLayout);
        progressBar = view.findViewById(ViewIds.progressBar);
        TextView titleLabel = view.findViewById(ViewIds.titleLabel);
        messageView = view.findViewById(ViewIds.messageView);
        percentText = view.findViewById(ViewIds.percentText);
        sizeText = view.findViewById(ViewIds.sizeText);
        TextView versionLabel = view.findViewById(ViewIds.versionLabel);

        //add custom progress:
        Drawable drawable = getResources().getDrawable(DrawableIds.progressBarDrawable);
        progressBar.setProgressDrawable(drawable);

        //Effect on Colors:
        contentLayout.setBackgroundColor(AppSettings.getPrimaryColor(getActivity()));

        //change status bar color:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(AppSettings.getSecondaryColor(getActivity()));
        }

        //check free storage size:
        File filesDir = getActivity().getFilesDir();
        // The databaseSize string resource is parsed as a long and tripled, so "100" requires 300.
        // A non-numeric value throws NumberFormatException. A shortfall is only logged; the flow
        // continues.
        long needFreeSize = Long.parseLong(getResources().getString(ResourceIds.databaseSize)) * 3;
        long freeSize = AppSettings.getFreeStorageBytes();
        if (needFreeSize > freeSize) {
            Analytics.logSelectContent(Analytics.PageName.ERROR, "no free space", getContext());
        }

        //check if copy is running:
        if (DictionaryDbHelper.copyInProgress) {

            DictionaryDbHelper.instance.listener = this; // the running copy reports to this screen now
            // Rebuilds the bar and labels from the static state that an earlier instance's
            // callbacks recorded.
            progressLayout.setVisibility(View.VISIBLE);
            progressBar.setMax(getMaxProgress());

            messageView.setText(getMessage());
            percentText.setText(getPercentLabel());
            sizeText.setText(getProgressLabel());
            progressBar.setProgress(getProgressValue());

        }

        // copy in background if needed:
        if (!DictionaryDbHelper.copyInProgress) {
            // With no copy running, the helper is requested with this fragment as its
            // DatabaseListener; those are the callbacks that drive this screen.
            DictionaryDbHelper.getInstance(getActivity(), this);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detached = true;
    }

    public String getProgressLabel() {
        return progressLabel;
    }

    @Override
    public void onError(int responseCode) {
        // Code 1 selects the no-space message. Every other code falls back to the generic message,
        // and both cases are logged.
        int messageCode = ResourceIds.unknownErrorMessage;
        // 1 means there is not enough free space
        if (responseCode == 1) {
            messageCode = ResourceIds.noFreeSpaceMessage;
            Analytics.logSelectContent(Analytics.PageName.ERROR, "no free space", getContext());
        } else {
            Analytics.logSelectContent(Analytics.PageName.ERROR, "unknown error", getContext());
        }

        // setCancelable(false) leaves the button as the only way out, and it finishes the hosting
        // activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage(messageCode)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                })
                .setCancelable(false);
        builder.show();


    }

    /**
     * Implemented by the host to continue once the database is ready.
     */
    public interface FinishListener {
        public void onFinished();
    }

}
