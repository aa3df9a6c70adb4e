/*
 * Abstract base for pages that MainActivity works with. It declares callbacks for opening items,
 * showing banners and loading, expanding and collapsing, and relaying item, note and favorite
 * changes by page index. The rewarded video listener methods and most optional hooks are empty or
 * return 0, null or false, so subclasses override only what they need. It also keeps simple
 * paused, skipped, finished, closed and loading flags, which change only through their setters,
 * pause and resume.
 */
package com.bravolor.mainmodel.helper;

import android.widget.FrameLayout;

import com.bravolor.mainmodel.MainActivity;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public abstract class RewardAdFragment extends ItemEventListener implements RewardedVideoAdListener {

    public abstract void onCategoryChanged(CategoryIcons category);

    public abstract void openItemFromTraining(int itemId);

    public int getCurrentPageId() {
        return 0;
    }

    public abstract void onRefresh();

    public abstract void hideBanner(MainActivity.AnimationEndCallback callback, boolean paused);

    public abstract void showBanner(MainActivity.AnimationEndCallback callback);

    public abstract void onPageChanged(int position);

    public abstract void onShowLoading();

    public abstract void onHideLoading();

    public abstract void openItem(int itemId);

    public abstract void openItemWithDirection(int itemId, MainActivity.EnterDirection direction);

    public abstract void openNewItem(int itemId, int sourcePage);

    /**
     * Only forwards to onCategoryChanged.
     */
    public void showRelatedItem(CategoryIcons category) {
        onCategoryChanged(category);
    }

    public abstract boolean isExpanded();

    public abstract void expand();

    public abstract void collapse();

    public abstract void setSelectionMode(boolean selectionMode);

    public abstract void updateSearch(String query);

    public abstract void notifyHistoryAdded(int page, SelectionState item);

    public abstract void notifyItemCreated(int page, ContentItem item);

    public abstract void notifyItemEdited(int page, ContentItem item);

    public abstract void notifyItemReplaced(int page, ContentItem item);

    public abstract void notifyItemDeleted(int page, int itemId);

    public abstract void notifyNoteAdded(int page, DictEntry note);

    public abstract void notifyNoteUpdated(int page, DictEntry note);

    public abstract void notifyNoteDeleted(int page, DictEntry note);

    public abstract void notifyFavoriteAdded(int page, ContentItem item);

    public abstract void notifyFavoriteRemoved(int page, int itemId);

    public abstract void onItemEdited(int page, ContentItem item);

    public abstract void onFavoritesCleared(int page);

    public abstract void onFavoriteDeleted(int page, int itemId);

    public void onDialogResult(int index, MainActivity.EnterDirection direction) {

    }

    public void onReady() {

    }

    public void onAdReady() {

    }

    public void onAdStart() {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    public void setAppBarExpanded(boolean expanded, boolean animate) {

    }

    public void onHidden() {

    }

    public void openItemFromPage(int itemId, int sourcePage) {

    }

    /**
     * null means the page has no training container unless a subclass supplies one.
     */
    public FrameLayout getTrainingContainer() {
        return null;
    }

    public void onViewDestroyed() {

    }

    public void onDefaultPageChanged(int page) {

    }

    public abstract boolean isReady();

    public String getTrainingTag() {
        return null;
    }

    /**
     * By default a page does not allow an ad.
     */
    public boolean canShowAd() {
        return false;
    }

    /**
     * pause and resume only flip the paused flag; no other work is done.
     */
    public void resume() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public boolean isFinished() { return finished; }

    public boolean isPaused() {
        return paused;
    }

    /**
     * These flags start false. paused is public, so it can also be written directly, bypassing
     * pause and resume.
     */
    boolean closed = false;

    public boolean isSkipped() {
        return skipped;
    }

    boolean skipped = false;
    boolean finished = false;
    public boolean paused = false;

    /**
     * isUnfinished is the negation of finished, so it is true until setFinished(true) is called.
     */
    public boolean isUnfinished() { return !finished; }
    public boolean isClosed() { return closed; }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public void setFinished(boolean finished) { this.finished = finished; }

    public void setClosed(boolean closed) { this.closed = closed; }

    /**
     * The flag changes only through setLoading.
     */
    boolean loading = false;
    public boolean isLoading() {
        return loading;
    }
    public void setLoading(boolean loading) { this.loading = loading; }
}
