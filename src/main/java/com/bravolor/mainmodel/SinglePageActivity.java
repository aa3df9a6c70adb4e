/*
 * Shows one flashcard at a time from a local card database, either as a random walk over all cards
 * or as a walk through the user's favorites, with slide and flip transitions. Button clicks go
 * through onClick to showNext, showPrevious, toggleLike, shareCard or the favorite-mode switch.
 * Each of these changes the navigation state, and showFragment then replaces the single card
 * fragment in flashcardContainer with one built for getCurrentCardId. Random history is kept in
 * randomList, whose last element is the current card, and favorite navigation in favoriteList plus
 * favoriteIndex; all of these are saved in the instance state and restored in onCreate. Each
 * showNext also counts toward showing an interstitial, and the banner and interstitial are created
 * only after the remote config fetch calls back.
 */
package com.bravolor.mainmodel;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.rating.dialog.RatingHelper;
import app.resources.ResBool;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.AnimatorIds;
import app.resources.ResAnimSlide;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.config.RemoteConfigHelper;
import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.training.CardImageFragment;
import com.bravolor.mainmodel.helper.training.FlashcardAnswerFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class SinglePageActivity extends AppCompatActivity implements View.OnClickListener, CardImageFragment.OnFlipListener {
    /**
     * Shared database helper obtained in onCreate. Every card lookup, favorite count and favorite
     * toggle in this activity goes through it, and its callback field carries the reset and load
     * notifications.
     */
    DictionaryDbHelper cardRepository;
    private FrameLayout flashcardContainer;
    private TextView counterText;
    private ImageView favoriteIcon;
    private ImageView likeIcon;
    private LinearLayout adContainer;

    /**
     * True from onResume until onStop. After a network failure, the banner retry is scheduled only
     * while this is true.
     */
    private boolean resumed;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    /**
     * Set by the database-reset callback. confirmExit returns without showing anything until this
     * is true.
     */
    private boolean exitPending = false;
    /**
     * Ids drawn so far in random mode, oldest first. The last entry is the card on screen, and
     * showPrevious pops it to go back.
     */
    private List<Integer> randomList;
    /**
     * Favorite ids in the reverse of the order returned by the repository. favoriteIndex points
     * into this list, where -1 means "before the first", so the next increment selects index 0.
     */
    private List<Integer> favoriteList;
    private int favoriteIndex;
    /**
     * Item count read from the database on first use and then reused, so cards added later are not
     * included in the random range.
     */
    private Integer cachedTotal = null;
    /**
     * Kept so that onDestroy can detach the repository callback only if this instance's listener
     * is still the registered one.
     */
    private MainActivity.DatabaseResetListener databaseResetListener;
    boolean favoriteMode = false;

    /**
     * Selects which custom animations showFragment sets on the transaction. NO_ANIMATION matches
     * no branch, so no animation is applied.
     */
    private enum PageAnimation {
        FLIP_ANIMATION,
        SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT,
        SLIDE_ANIMATION_FROM_LEFT_TO_RIGHT,
        SLIDE_ANIMATION_FROM_RIGHT_TO_UP,
        SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN,
        NO_ANIMATION
    }

    /**
     * Tints the favorite icon and counter to show whether favorite mode is on. It returns early if
     * called before onCreate has bound the views.
     */
    private void updateFavoriteStyle() {
        if (counterText == null || favoriteIcon == null) return;

        boolean active = isFavoriteMode();

        if (active) {
            favoriteIcon.setColorFilter(Color.parseColor("#ff592b"));
            counterText.setTextColor(Color.parseColor("#ff592b"));
        } else {
            favoriteIcon.clearColorFilter();
            counterText.setTextColor(Color.parseColor("#767676"));
        }
    }


    private void enableExit() {
        exitPending = true;
    }

    /**
     * Only when favorite mode is actually on does this drop the favorite list and move on to a
     * fresh random card. Otherwise it just re-applies the inactive style.
     */
    private void exitFavoriteMode() {
        if (favoriteMode) {
            if (favoriteList != null) {
                favoriteList.clear();
            }
            favoriteIndex = 0;
            favoriteMode = false;
            updateFavoriteStyle();
            showNext(PageAnimation.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
        } else {
            favoriteMode = false;
            updateFavoriteStyle();
        }
    }

    /**
     * With zero favorites the mode stays off and only the style is refreshed. Otherwise the index
     * is set to -1 so that showNext's increment lands on position 0 of the freshly loaded list.
     */
    private void enterFavoriteMode() {
        int countFavorites = cardRepository.countFavorites();
        if (countFavorites == 0) {
            favoriteMode = false;
            updateFavoriteStyle();
            return;
        }
        favoriteMode = true;
        updateFavoriteStyle();
        favoriteIndex = -1;
        favoriteList = cardRepository.getFavoriteIds(0, 0);
        Collections.reverse(favoriteList);
        showNext(PageAnimation.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
    }

    /**
     * Draws a uniform id in 1..total, treating card ids as that contiguous range, and redraws
     * until the id is not already in the history. The new id is then appended and becomes the
     * current card.
     */
    private void pickRandomIndex() {
        if (randomList == null) randomList = new ArrayList<>();
        // Starts a new cycle once every card has been seen or the history passes 500 entries. For
        // example, with 10 cards and 10 entries, the list is cleared before the next draw.
        if (randomList.size() == getTotalCount() || randomList.size() > 500) randomList.clear();
        int tries = 0;
        int nextId = 0;
        do {
            int total = getTotalCount();
            int min = 1;
            int max = total;
            Random rand = new Random();
            nextId = rand.nextInt((max - min) + 1) + min;
            tries++;
            // After 500 repeated hits, the history is emptied so that the next draw cannot
            // collide, which guarantees the loop ends.
            if (tries == 500) randomList.clear();
        } while (randomList.contains(nextId));
        randomList.add(nextId);
    }

    private int getTotalCount() {
        if (cachedTotal == null) {
            cachedTotal = cardRepository.countItems();
        }
        return cachedTotal;
    }

    /**
     * Configures the rating prompt, with each of the three answers logged as an analytics event,
     * then attaches the helper and tries to show the dialog. A failure while showing is only
     * printed and reported to Crashlytics.
     */
    private void initRating() {
        RatingHelper.RateConfig config = new RatingHelper.RateConfig(1, 5);
        config.setDismissible(false);

        RatingHelper.setConfig(config);
        RatingHelper.setListener(new RatingHelper.RateListener() {
            @Override
            public void onYes() {
                Analytics.logSelectContent(Analytics.PageName.RATE_THIS_APP, Analytics.Event.YES, SinglePageActivity.this);
            }

            @Override
            public void onCancel() {
                Analytics.logSelectContent(Analytics.PageName.RATE_THIS_APP, Analytics.Event.CANCEL, SinglePageActivity.this);
            }

            @Override
            public void onNo() {
                Analytics.logSelectContent(Analytics.PageName.RATE_THIS_APP, Analytics.Event.NO, SinglePageActivity.this);
            }
        });
        
        RatingHelper.attach(this);

        try {
            RatingHelper.showRateDialog(this);
        } catch (Exception e) {
            e.printStackTrace();
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private boolean isFavoriteMode() {
        return favoriteMode;
    }

    /**
     * Flips the stored favorite flag of the current card and plays a flip to an image fragment.
     * The image and icon are chosen from the flag before it is toggled, so they describe the new
     * state. If the card is missing, the default image still flips in and nothing is toggled. The
     * favorite counter is refreshed at the end.
     */
    private void toggleLike() {
        ContentItem item = cardRepository.getItemBody(getCurrentCardId());
        int defaultDrawable = DrawableIds.drawableDefault;
        CardImageFragment fragment = CardImageFragment.newInstance(defaultDrawable);

        if (item != null) {
            if (item.favorite == 1) {
                fragment = CardImageFragment.newInstance(DrawableIds.drawableImageDefault);
                likeIcon.setImageResource(DrawableIds.drawableImageActive);
            } else {
                fragment = CardImageFragment.newInstance(defaultDrawable);
                likeIcon.setImageResource(DrawableIds.drawableActive);
            }
            
            // Toggles the favorite flag of the current card in the database.
            cardRepository.toggleFavorite(item.id, false);
        }

        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                AnimatorIds.flipEnter,
                AnimatorIds.flipExit,
                AnimatorIds.flipPopEnter,
                AnimatorIds.flipPopExit);
            transaction.replace(flashcardContainer.getId(), fragment, "flashcard_fragment");
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateCounter();
    }

    /**
     * Builds the answer fragment for the current card id and replaces whatever card fragment is in
     * the container, using the same tag each time. The slide or flip pair comes from the requested
     * animation. Any exception while building or committing is printed and swallowed, and the like
     * icon is refreshed either way.
     */
    private void showFragment(PageAnimation animation) {
        try {
            FlashcardAnswerFragment fragment = FlashcardAnswerFragment.newInstance(getCurrentCardId());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (animation == PageAnimation.FLIP_ANIMATION) {
                transaction.setCustomAnimations(
                    AnimatorIds.flipEnter,
                    AnimatorIds.flipExit,
                    AnimatorIds.flipPopEnter,
                    AnimatorIds.flipPopExit);
            } else if (animation == PageAnimation.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT) {
                transaction.setCustomAnimations(
                     ResAnimSlide.enterFromRight,
                     ResAnimSlide.exitToLeft);
            } else if (animation == PageAnimation.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN) {
                transaction.setCustomAnimations(
                     ResAnimSlide.enterFromRight,
                     ResAnimSlide.exitToBottom);
            } else if (animation == PageAnimation.SLIDE_ANIMATION_FROM_RIGHT_TO_UP) {
                transaction.setCustomAnimations(
                     ResAnimSlide.enterFromRight,
                     ResAnimSlide.exitToTop);
            } else if (animation == PageAnimation.SLIDE_ANIMATION_FROM_LEFT_TO_RIGHT) {
                transaction.setCustomAnimations(
                     ResAnimSlide.enterFromLeft,
                     ResAnimSlide.exitToRight);
            }
            transaction.replace(flashcardContainer.getId(), fragment, "flashcard_fragment");
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshLikeIcon();
    }

    /**
     * In favorite mode, this steps the index back. If that leaves the list, it resets the index to
     * 0 and shows nothing; for example, index 0 becomes -1, is reset to 0, and the screen stays.
     * In random mode, it needs at least two history entries and drops the last one: [4, 9, 2]
     * becomes [4, 9], and card 9 is shown.
     */
    private void showPrevious() {
        if (isFavoriteMode()) {
            favoriteIndex--;
            if (favoriteList == null || favoriteList.size() <= 0 || favoriteIndex <= -1 || favoriteIndex >= favoriteList.size()) {
                favoriteIndex = 0;
                return;
            }
        } else {
            if (randomList == null || randomList.size() < 2) return;
            randomList.remove(randomList.size() - 1);
        }
        showFragment(PageAnimation.SLIDE_ANIMATION_FROM_LEFT_TO_RIGHT);
    }

    /**
     * Requests a new interstitial only when one exists and is neither loading nor loaded, which
     * avoids duplicate requests. Before the remote config callback has created it, this does
     * nothing.
     */
    private void loadInterstitial() {
        if (interstitialAd != null && !interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("074460DAF7B37E5BC6D4B5697438DC6D")
                    .addTestDevice("06523556C5DE07821307B8D313852736")
                    .addTestDevice("9D2601F3717CD44C5B436965084AE80F")
                    .addTestDevice("9ADBE302FCDFF3803D23E8D0D254D76E")
                    .addTestDevice("0F241F178D139A970FB38862A417613D")
                    .build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Restarts the counter and stamps the current time, so maybeShowInterstitial's count and
     * three-minute gap begin again from this ad.
     */
    private void markAdShown() {
        AppSettings.resetLaunchCount(this);
        AppSettings.saveLaunchTime(SinglePageActivity.this);
    }

    /**
     * Shares the current card as plain text. When the encodedContent resource flag is set, the
     * body is decompressed through Helper; otherwise it is decoded directly from bytes. A
     * decompression failure shares an empty string. Html.fromHtml strips the markup before the
     * text is handed to the share helper.
     */
    private void shareCard() {
        ContentItem item = cardRepository.getItemBody(getCurrentCardId());
        if (item != null) {
            String text;
            if (getResources().getBoolean(ResBool.encodedContent)) {
                try {
                    text = Helper.decompress(item.body);
                } catch (Exception e) {
                    e.printStackTrace();
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                    text = "";
                }
            } else {
                text = new String(item.body);
            }
            Helper.shareText(Html.fromHtml(text).toString(), SinglePageActivity.this);
            Analytics.logSelectContent(Analytics.PageName.MAIN, Analytics.Event.OPEN_VK, SinglePageActivity.this);
        }
    }

    /**
     * Runs when the repository reports that loading finished, but shows the exit dialog only after
     * a database reset has set exitPending. The dialog cannot be cancelled, and its one button
     * finishes the activity. Any exception while showing it is ignored.
     */
    private void confirmExit() {
        if (!exitPending) {
            return;
        }

        try {
            new AlertDialog.Builder(SinglePageActivity.this)
                    .setMessage(ResourceIds.exitConfirmation)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitPending = true;
                            SinglePageActivity.this.finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {}
    }

    /**
     * Reads the counter and last ad time before incrementing, so the check uses the count from
     * before this call. An ad is shown only when that count is above 5 and more than 180000 ms (3
     * min) have passed; for example, a count of 6 with the last ad 4 min ago shows one. Otherwise,
     * a load is requested so that an ad is ready for a later call.
     */
    private void maybeShowInterstitial() {
        int launchCount = AppSettings.getLaunchCount(SinglePageActivity.this);
        long lastLaunchTime = AppSettings.getLaunchTime(SinglePageActivity.this);
        AppSettings.incrementLaunchCount(SinglePageActivity.this);
        long delta = System.currentTimeMillis() - lastLaunchTime;

        boolean ok2Show = launchCount > 5 && delta > 3 * 60 * 1000;
        if (interstitialAd != null && interstitialAd.isLoaded() && ok2Show) {
            try {
                interstitialAd.show();
            } catch (Exception e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            loadInterstitial();
        }
    }

    /**
     * Sets the like icon from the stored favorite flag of the current card, using the same
     * drawable mapping that toggleLike applies after a flip.
     */
    private void refreshLikeIcon() {
        if (likeIcon == null) return;
        ContentItem item = cardRepository.getItemBody(getCurrentCardId());
        if (item == null) return;
        
        if (item.favorite == 1) {
            likeIcon.setImageResource(DrawableIds.drawableActive);
        } else {
            likeIcon.setImageResource(DrawableIds.drawableImageActive);
        }
    }

    /**
     * Shows the total number of favorites, not the position within the favorite list.
     */
    private void updateCounter() {
        int favorites = cardRepository.countFavorites();
        if (counterText != null) {
            counterText.setText("" + favorites);
        }
    }

    /**
     * In favorite mode with an in-range index, this returns that favorite id. In every other case
     * it falls back to the last random id, drawing one first if the history is empty, so a card id
     * is returned even before the first showNext.
     */
    public int getCurrentCardId() {
        if (isFavoriteMode()) {
            if (favoriteList != null && favoriteList.size() > 0 && favoriteIndex < favoriteList.size() && favoriteIndex > -1) {
                return favoriteList.get(favoriteIndex);
            }
        }
        if (randomList == null || randomList.size() == 0) pickRandomIndex();
        if (randomList.size() == 0) return 1;
        return randomList.get(randomList.size() - 1);
    }

    /**
     * Ad setup waits for the remote config fetch, and both ad unit ids are read inside the
     * callback whether or not the fetch succeeded. The banner is added to a container that stays
     * hidden until a load succeeds. The interstitial reloads after each close and records display
     * time on open, which feeds maybeShowInterstitial.
     */
    public void setupAds() {
        RemoteConfigHelper.initRemoteConfig(this);
        RemoteConfigHelper.fetchRemoteConfig(this, new RemoteConfigHelper.FetchCallback() {
            @Override
            public void onFetchCompleted(boolean success) {
                bannerAd = new AdView(SinglePageActivity.this);
                bannerAd.setAdSize(AdSize.SMART_BANNER);
                bannerAd.setAdUnitId(RemoteConfigHelper.getRemoteConfig(SinglePageActivity.this).getString("banner_ad_unit"));
                bannerAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        adContainer.setVisibility(View.GONE);
                        // Only network errors, and only while the activity is resumed, schedule a
                        // reload after 10000 ms. Each further failure schedules another one, so
                        // retries repeat every 10 s until a load succeeds or the activity stops.
                        if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR && resumed) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (bannerAd != null && !bannerAd.isShown()) {
                                        AdRequest adRequest = new AdRequest.Builder()
                                                .addTestDevice("074460DAF7B37E5BC6D4B5697438DC6D")
                                                .addTestDevice("06523556C5DE07821307B8D313852736")
                                                .addTestDevice("9D2601F3717CD44C5B436965084AE80F")
                                                .addTestDevice("9ADBE302FCDFF3803D23E8D0D254D76E")
                                                .addTestDevice("0F241F178D139A970FB38862A417613D")
                                                .build();
                                        bannerAd.loadAd(adRequest);
                                    }
                                }
                            }, 10000);
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adContainer.setVisibility(View.VISIBLE);
                    }
                });
                adContainer.addView(bannerAd);

                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("074460DAF7B37E5BC6D4B5697438DC6D")
                        .addTestDevice("06523556C5DE07821307B8D313852736")
                        .addTestDevice("9D2601F3717CD44C5B436965084AE80F")
                        .addTestDevice("9ADBE302FCDFF3803D23E8D0D254D76E")
                        .addTestDevice("0F241F178D139A970FB38862A417613D")
                        .build();
                bannerAd.loadAd(adRequest);

                interstitialAd = new InterstitialAd(SinglePageActivity.this);
                interstitialAd.setAdUnitId(RemoteConfigHelper.getRemoteConfig(SinglePageActivity.this).getString("interstitial_ad_unit"));
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        markAdShown();
                        loadInterstitial();
                    }

                    @Override
                    public void onAdOpened() {
                        markAdShown();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {}
                });

                loadInterstitial();
            }
        });
    }

    /**
     * Called by the card fragment when its flip ends. In favorite mode with resume false, the
     * current card is removed from the list, and the index steps back so that showNext lands on
     * the card that moved into its slot. For example, [7, 3, 5] at index 1 becomes [7, 5] at index
     * 0, and showNext shows 5. With resume true, the index goes 1 to 0 to 1, so the same card is
     * shown again.
     */
    @Override
    public void onFlipFinished(boolean resume) {
        if (isFavoriteMode()) {
            if (!resume && favoriteList != null) {
                int cardIndex = favoriteList.indexOf(getCurrentCardId());
                if (cardIndex > -1) {
                    favoriteList.remove(cardIndex);
                }
            }

            if (favoriteIndex >= 0) {
                favoriteIndex--;
            }

            showNext(resume ? PageAnimation.SLIDE_ANIMATION_FROM_RIGHT_TO_UP : PageAnimation.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN);
        } else {
            showNext(resume ? PageAnimation.SLIDE_ANIMATION_FROM_RIGHT_TO_UP : PageAnimation.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN);
        }
    }

    /**
     * In favorite mode, this clamps the index to at least -1 and advances it. Running past the
     * end, for example from index 1 to 2 in a list of size 2, leaves favorite mode, which then
     * calls back into showNext in random mode. In random mode, a new id is drawn. The card is then
     * displayed and the interstitial check runs.
     */
    public void showNext(PageAnimation animation) {
        if (isFavoriteMode()) {
            favoriteIndex = Math.max(favoriteIndex, -1);
            favoriteIndex++;

            if (favoriteList == null || favoriteIndex >= favoriteList.size()) {
                exitFavoriteMode();
                return;
            }
        }
        if (!isFavoriteMode()) {
            pickRandomIndex();
        }
        showFragment(animation);
        maybeShowInterstitial();
    }

    /**
     * Dispatches on the clicked view's id, and each action is logged to analytics after it has
     * run.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.shareButton) {
            shareCard();
            Analytics.logSelectContent(Analytics.PageName.HOME, Analytics.Event.SHARE, SinglePageActivity.this);
        } else if (v.getId() == ViewIds.nextButton) {
            showNext(PageAnimation.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
            Analytics.logSelectContent(Analytics.PageName.HOME, Analytics.Event.NEXT, SinglePageActivity.this);
        } else if (v.getId() == ViewIds.likeButton) {
            toggleLike();
            Analytics.logSelectContent(Analytics.PageName.HOME, Analytics.Event.LIKE, SinglePageActivity.this);
        } else if (v.getId() == ViewIds.previousButton) {
            showPrevious();
            Analytics.logSelectContent(Analytics.PageName.HOME, Analytics.Event.PREVIOUS, SinglePageActivity.this);
        } else if (v.getId() == ViewIds.favoriteButton) {
            if (isFavoriteMode()) {
                exitFavoriteMode();
            } else {
                enterFavoriteMode();
            }
            Analytics.logSelectContent(Analytics.PageName.HOME, Analytics.Event.FAVORITE, SinglePageActivity.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout picks it up.
        AppSettings.applyTheme(AppSettings.isAutoSaveEnabled(getApplicationContext()), this);

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activitySinglePage);

        adContainer = findViewById(ViewIds.adContainer);
        flashcardContainer = findViewById(ViewIds.flashcardContainer);
        counterText = findViewById(ViewIds.favoriteCount);
        favoriteIcon = findViewById(ViewIds.favoriteIcon);
        likeIcon = findViewById(ViewIds.likeButton);

        findViewById(ViewIds.shareButton).setOnClickListener(this);
        findViewById(ViewIds.nextButton).setOnClickListener(this);
        likeIcon.setOnClickListener(this);
        findViewById(ViewIds.previousButton).setOnClickListener(this);
        findViewById(ViewIds.favoriteButton).setOnClickListener(this);

        // Resets the interstitial counter at start-up, so at least six showNext calls must happen
        // before the first interstitial can appear.
        AppSettings.resetLaunchCount(this);
        cardRepository = DictionaryDbHelper.getInstance(this, null);

        // Registers this activity's listener on the shared repository. A database reset arms the
        // exit dialog, and the end of loading shows it.
        cardRepository.callback = databaseResetListener = new MainActivity.DatabaseResetListener() {
            @Override
            public void onDatabaseReset() {
                enableExit();
            }

            @Override
            public void onLoadFinished() {
                confirmExit();
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(AppSettings.getSecondaryColor(this));
        }
        // After recreation, the saved navigation state is restored and no new card is drawn. On a
        // fresh start, showNext draws and shows the first card without animation; at that point
        // interstitialAd is still null, so no ad can show.
        if (savedInstanceState != null) {
            randomList = savedInstanceState.getIntegerArrayList("random_list");
            favoriteList = savedInstanceState.getIntegerArrayList("favorite_list");
            favoriteMode = savedInstanceState.getBoolean("favorite_mode_enabled");
            favoriteIndex = savedInstanceState.getInt("favorite_index");
        } else {
            randomList = new ArrayList<>();
            showNext(PageAnimation.NO_ANIMATION);
        }

        updateCounter();
        updateFavoriteStyle();
        initRating();
        setupAds();
    }

    /**
     * Releases the banner and closes the database. The repository callback is cleared only if it
     * still points to this instance's listener, so a newer activity's registration is left in
     * place.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerAd != null) bannerAd.destroy();
        bannerAd = null;
        if (cardRepository.callback == databaseResetListener) cardRepository.callback = null;
        DictionaryDbHelper.getInstance(this, null).closeDatabase();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null && !bannerAd.isShown()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("8E9D418CC3638DAFD8CE426BC716242B")
                    .addTestDevice("06523556C5DE07821307B8D313852736")
                    .addTestDevice("9ADBE302FCDFF3803D23E8D0D254D76E")
                    .addTestDevice("0F241F178D139A970FB38862A417613D")
                    .build();
            bannerAd.loadAd(adRequest);
        }
        resumed = true;
    }

    /**
     * The keys must match the ones read in onCreate. Both lists are cast to ArrayList because
     * Bundle stores only that type.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("random_list", (ArrayList<Integer>) randomList);
        outState.putIntegerArrayList("favorite_list", (ArrayList<Integer>) favoriteList);
        outState.putBoolean("favorite_mode_enabled", favoriteMode);
        outState.putInt("favorite_index", favoriteIndex);
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
    }
}
