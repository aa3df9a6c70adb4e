package com.bravolor.mainmodel.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.RewardAdFragment;
import com.bravolor.mainmodel.helper.timing.RewardedAdTimer;

import java.util.ArrayList;
import java.util.List;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

/**
 * Full-screen dialog that lists donation products and an optional reward-ad entry. Its
 * BillingClient is built in onCreate, connected in onCreateDialog and ended in onDestroy.
 */
public class DonateDialog extends DialogFragment implements View.OnClickListener, RewardedAdTimer.Listener, PurchasesUpdatedListener {

    public interface PurchaseListener {

        public void onAlertDismissed();
    }

    public static String TAG="hsnbilling";

    private View closeButton;
    private View consumeButton;

    private BillingClient billingClient;

    public DonateDialog(){
        new ArrayList<>();
    }

    /**
     * Static list shared by every instance. initProducts must run before add or any loop here,
     * because products stays null until then. onCreateDialog rebuilds it each time.
     */
    static class ProductRegistry{
        static List<DonateItem> products;

        public static void add(DonateItem item){
            products.add(item);
        }

        /**
         * Uses the non-short-circuit OR, so every item is visited. An empty list gives false.
         */
        public static boolean hasAnyPurchased() {
            boolean out=false;
            for(DonateItem item: products){
                out = out | item.isPurchased();
            }
            return out;
        }

        /**
         * Never returns null. An unknown SKU gets a fresh item that is not registered and has no
         * views, so setting state on it changes nothing on screen.
         */
        public static DonateItem findBySku(String sku){
            for(DonateItem item: products){
                if(item.productId.equals(sku)){
                    return item;
                }
            }
            return new DonateItem("", "");
        }

        public static void initProducts(){
            products=new ArrayList<>();
        }

        public static List<DonateItem> getProducts(){
            return products;
        }

        public static void loadStates(Context context){
            if(context==null) return;
            for(DonateItem item: products){
                item.loadState(context);
            }
        }

        /**
         * Removes both keys written by persistStates: productId + "_state" for the "1"/"0" flag
         * and productId for the price text.
         */
        public static void clearSavedStates(Context context){
            if(context==null) return;
            for(DonateItem item: products){
                AppSettings.removePref(context, item.productId+"_state");
                AppSettings.removePref(context, item.productId);
                item.setPurchased(false);
            }
            ProductRegistry.refreshUi();
        }

        public static void clearPurchased(){
            for(DonateItem item: products){
                item.setPurchased(false);
            }

            ProductRegistry.refreshUi();
        }

        /**
         * Key scheme must match DonateItem.loadState. For example, "donate_small_state" = "1" and
         * "donate_small" = the localized price string.
         */
        public static void persistStates(Context context){
            if(context==null) return;
            for(DonateItem item: products){
                AppSettings.saveStringPref(context, item.productId+"_state", item.isPurchased() ? "1" : "0");
                AppSettings.saveStringPref(context, item.productId, item.getPrice());
            }
        }

        /**
         * Order matters: each item first draws its own state, then old prices are struck only if
         * something is owned. RewardAdItem overrides strikeOldPrice with showPurchased, so the ad
         * entry is dimmed whenever any product is owned.
         */
        public static void refreshUi(){
            for(DonateItem item: products){
                item.refresh();
            }
            if(ProductRegistry.hasAnyPurchased()){
                for(DonateItem item: products){
                    item.strikeOldPrice();
                }
            }
        }

    }

    /**
     * Any view field may be null. The remove-ads row has no oldPriceView, and the ad row has no
     * price or badge view. Every view method therefore checks for null first.
     */
    static class DonateItem{
        public View rootView;
        int color;
        private String productId;
        private boolean purchased;
        private String label;
        private String price;
        public ImageView icon;
        TextView titleView, oldPriceView, priceView;
        View purchasedBadge;

        private SkuDetails skuDetails;

        DonateItem(String productId, String label){
            this.productId=productId;
            this.label=label;
            this.purchased=false;
        }

        /**
         * Only adds alpha, strike-through and visibility changes. The unpurchased branch of
         * refresh restores the price text and hides the badge, but nothing here resets alpha or
         * the strike flags.
         */
        void showPurchased(){
            if(rootView!=null)  rootView.setAlpha(0.30f);
            if(titleView!=null)  titleView.setPaintFlags(titleView.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
            if(oldPriceView!=null)  oldPriceView.setPaintFlags(oldPriceView.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
            if(priceView!=null)  priceView.setVisibility(View.GONE);
            if(purchasedBadge!=null)  purchasedBadge.setVisibility(View.VISIBLE);
        }
        void strikeOldPrice(){
            if(oldPriceView!=null)  oldPriceView.setPaintFlags(oldPriceView.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
        }

        String getPrice(){
            return this.price;
        }

        SkuDetails getSkuDetails(){
            return skuDetails;
        }

        void hideRoot(){
            if(rootView!=null)  rootView.setVisibility(View.GONE);
        }

        boolean isPurchased() {
            return purchased;
        }

        /**
         * A missing preference reads as not purchased with an empty price.
         */
        void loadState(Context context){
            setPurchased(AppSettings.getStringPref(context,productId+"_state","0").equals("1")?true:false);
            setPrice(AppSettings.getStringPref(context,productId,""));
        }

        void setIconColor(int color){
            if(icon!=null) icon.setColorFilter(color);
        }

        void setPrice(String price){
            this.price=price;
        }

        void setPurchased(boolean purchased){
            this.purchased=purchased;
        }

        void onPurchase(Purchase purchase){

        }

        void setSkuDetails(SkuDetails skuDetails){
            this.skuDetails=skuDetails;
        }

        void  setVisible(boolean status) {
            if(rootView!=null) rootView.setVisibility(status ? View.VISIBLE : View.GONE);
        }

        void refresh(){
            if(isPurchased()){
                showPurchased();
            }else{
                if(priceView!=null) priceView.setText(this.price);
                if(purchasedBadge!=null)  purchasedBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * "reward_ad" is not in the SKU query, so this entry never receives SkuDetails. Its clicks go
     * to RewardAdFragment instead of billing.
     */
    static class RewardAdItem extends DonateItem{

        String rewardLabel;

        RewardAdItem(){
            super("reward_ad", "reward");
        }


        @Override
        void strikeOldPrice(){
            showPurchased();
        }

        @Override
        void loadState(Context context) {
            // State comes from RewardedAdTimer rather than preferences. titleView is used without
            // a null check, so it must be bound before loadStates runs.
            setPurchased(new RewardedAdTimer(context).tryAcquire());
            titleView.setText(rewardLabel);
        }
    }

    /**
     * Clears only local state: the ad timestamps and the stored flags and prices. The next billing
     * setup marks owned products again from queryPurchases.
     */
    private void resetDonations(){
        new RewardedAdTimer(getContext()).clearTimestamps();
        ProductRegistry.clearSavedStates(getContext());

    }

    private void launchPurchaseFlow(DonateItem item){

        // Returns silently until SKU details have arrived. That covers the time before the async
        // query answers and any item left out of that query.
        if(item == null || item.getSkuDetails() == null
                || item.productId == null || item.productId.isEmpty()){
            return;
        }
        if(getActivity()==null) return;
        item.isPurchased();
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(item.getSkuDetails()).build();

        billingClient.launchBillingFlow(getActivity(), flowParams);

    }

    public static DonateDialog newInstance(){
        return new DonateDialog();
    }

    /**
     * Both branches also mark "remove_ads" as owned, so any donation, or an already-owned result,
     * counts as removing ads.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        final int responseCode=billingResult.getResponseCode();
        String debugMessage=billingResult.getDebugMessage();
        Log.d(TAG, "onPurchasesUpdated: " + responseCode + ":" + debugMessage);

        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            // The alert is shown before the null check, so it appears even when no purchase list
            // accompanies the response.
            showAlert(ResourceIds.resIdAlreadyOwned, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(getActivity()!=null && getActivity() instanceof PurchaseListener){
                        ((PurchaseListener)getActivity()).onAlertDismissed();
                    }
                }
            });
            if(purchases==null) return;
            for(Purchase purchase: purchases){
                ProductRegistry.findBySku(purchase.getSku()).setPurchased(true);
                ProductRegistry.findBySku(purchase.getSku()).showPurchased();
            }
            ProductRegistry.findBySku("remove_ads").setPurchased(true);
            ProductRegistry.findBySku("remove_ads").showPurchased();
            ProductRegistry.refreshUi();



        } else if (responseCode == BillingClient.BillingResponseCode.OK
                && purchases != null && purchases.size() > 0) {
            // Chosen before the loop marks the new purchases. hasAnyPurchased therefore reflects
            // earlier ownership: a first purchase gets the plain thanks, and later ones get the
            // thanks-again message.
            int messageResId= ResourceIds.resIdDonateThanksAgain;
            if(!ProductRegistry.hasAnyPurchased()){
                messageResId=ResourceIds.resIdDonateThanks;
            }
            for(Purchase purchase: purchases) {
                Log.v(TAG, TAG + " onPurchasesUpdated: " + purchase.getOriginalJson());
                acknowledgePurchase(purchase);
                ProductRegistry.findBySku(purchase.getSku()).setPurchased(true);
                ProductRegistry.findBySku(purchase.getSku()).showPurchased();
            }
            Analytics.logSelectContent(Analytics.PageName.DONATE_MANAGER, Analytics.Event.SUCCESS, getContext());

            ProductRegistry.findBySku("remove_ads").setPurchased(true);
            ProductRegistry.findBySku("remove_ads").showPurchased();
            ProductRegistry.refreshUi();
            showAlert(messageResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(getActivity()!=null && getActivity() instanceof PurchaseListener){
                        ((PurchaseListener)getActivity()).onAlertDismissed();
                    }
                }
            });

        }
    }

    /**
     * Sets the flag in memory only. On the next load the reward entry's state comes from
     * RewardedAdTimer, not from saved preferences.
     */
    @Override
    public void onAdDismissed() {
        DonateItem item=ProductRegistry.findBySku("reward_ad");
        if(item!=null){
            item.setPurchased(true);
            ProductRegistry.refreshUi();
        }
    }

    void showAlert(int resId, DialogInterface.OnClickListener listener) {
        Log.v(TAG, TAG + " : alert 1");

        // No-op once the fragment is detached, because the builder needs a context.
        if(getContext()==null) return;
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        builder.setMessage(resId);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.create().show();
        Log.v(TAG, TAG + " : alert 2");
    }

    /**
     * Only PURCHASED, unacknowledged purchases are sent. Pending ones, allowed by
     * enablePendingPurchases, are skipped here. The ack result is only logged.
     */
    void acknowledgePurchase(Purchase purchase){
        if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED){
            if(!purchase.isAcknowledged()){
                AcknowledgePurchaseParams.Builder ack_purchase= AcknowledgePurchaseParams.newBuilder();
                ack_purchase.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams ackPurchaseParam=ack_purchase.build();
                AcknowledgePurchaseResponseListener ackResponseListener = new AcknowledgePurchaseResponseListener(){
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        int responseCode=billingResult.getResponseCode();
                        Log.v(TAG, TAG + " : onAcknowledgePurchaseResponse:" + responseCode + " : " + billingResult.getDebugMessage());
                    }
                };
                billingClient.acknowledgePurchase(ackPurchaseParam, ackResponseListener);
            }
        }


    }

    @Override
    public void onClick(View v) {
        if(v.getId()== closeButton.getId()){
            this.getDialog().dismiss();
        }else if(v.getId()== consumeButton.getId()){
            Analytics.logSelectContent(Analytics.PageName.DONATE_MANAGER, Analytics.Event.CONSUME, getContext());
            resetDonations();
        }else{
            // Logs "click_" + label for every registered item on each item click, not only for the
            // clicked one.
            for(DonateItem item: ProductRegistry.getProducts()){
                if(item instanceof RewardAdItem) {
                    // The cast requires the host activity to implement RewardAdFragment.
                    if(getActivity()!=null && v.getId()==item.rootView.getId()){
                        ((RewardAdFragment)getActivity()).onReady();
                    }
                }else{
                    if(v.getId()==item.rootView.getId()){
                        launchPurchaseFlow(item);
                    }
                }
                Analytics.logSelectContent(Analytics.PageName.DONATE_MANAGER, "click_" + item.label, getContext());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BillingClient.Builder builder=BillingClient.newBuilder(getContext());
        builder.setListener(this);
        // The billing library requires pending purchases to be enabled before build().
        builder.enablePendingPurchases();
        billingClient=builder.build();
        Analytics.logSelectContent(Analytics.PageName.DONATE_MANAGER, Analytics.Event.LAUNCH, getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View  view = getActivity().getLayoutInflater().inflate(LayoutIds.layoutDonateDialog, null);

        consumeButton= view.findViewById(ViewIds.viewConsumeButton);
        closeButton= view.findViewById(ViewIds.viewPositiveButton);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView)view.findViewById(ViewIds.viewDescription)).setText(Html.fromHtml(getString(ResourceIds.resIdDonateDescription),Html.FROM_HTML_MODE_LEGACY));
        }else{
            ((TextView)view.findViewById(ViewIds.viewDescription)).setText(Html.fromHtml(getString(ResourceIds.resIdDonateDescription)));
        }

        // Drops items left over from any earlier dialog, so the static registry only holds views
        // from this inflation.
        ProductRegistry.initProducts();
        RewardAdItem adItem=new RewardAdItem();

        DonateItem smallItem=new DonateItem("donate_small", "small");
        DonateItem mediumItem=new DonateItem("donate_medium", "medium");
        DonateItem largeItem=new DonateItem("donate_large", "large");
        DonateItem xlItem=new DonateItem("donate_xl", "xl");
        DonateItem xxlItem=new DonateItem("donate_xxl", "xxl");
        DonateItem removeAdsItem=new DonateItem("remove_ads", "remove ads");

        adItem.rootView= view.findViewById(ViewIds.viewRewardAdLayout);
        adItem.titleView= (TextView) view.findViewById(ViewIds.viewRewardAdTitle);
        adItem.icon= (ImageView) view.findViewById(ViewIds.viewRewardAdIcon);
        adItem.rewardLabel=getString(ResourceIds.resIdRewardAdLabel);
        String rewardReadyMessage=getString(ResourceIds.resIdRewardReady);

        smallItem.rootView= view.findViewById(ViewIds.viewDonateSmallLayout);
        smallItem.titleView= (TextView) view.findViewById(ViewIds.viewDonateSmallTitle);
        smallItem.oldPriceView= (TextView) view.findViewById(ViewIds.viewDonateSmallOldPrice);
        smallItem.priceView= (TextView) view.findViewById(ViewIds.viewDonateSmallPrice);
        smallItem.purchasedBadge=view.findViewById(ViewIds.viewDonateSmallPurchased);
        smallItem.icon= (ImageView) view.findViewById(ViewIds.viewDonateSmallIcon);

        mediumItem.rootView= view.findViewById(ViewIds.viewDonateMediumLayout);
        mediumItem.titleView= (TextView) view.findViewById(ViewIds.viewDonateMediumTitle);
        mediumItem.oldPriceView= (TextView) view.findViewById(ViewIds.viewDonateMediumOldPrice);
        mediumItem.priceView= (TextView) view.findViewById(ViewIds.viewDonateMediumPrice);
        mediumItem.purchasedBadge=view.findViewById(ViewIds.viewDonateMediumPurchased);
        mediumItem.icon= (ImageView) view.findViewById(ViewIds.viewDonateMediumIcon);

        largeItem.rootView= view.findViewById(ViewIds.viewDonateLargeLayout);
        largeItem.titleView= (TextView) view.findViewById(ViewIds.viewDonateLargeTitle);
        largeItem.oldPriceView= (TextView) view.findViewById(ViewIds.viewDonateLargeOldPrice);
        largeItem.priceView= (TextView) view.findViewById(ViewIds.viewDonateLargePrice);
        largeItem.purchasedBadge=view.findViewById(ViewIds.viewDonateLargePurchased);
        largeItem.icon= (ImageView) view.findViewById(ViewIds.viewDonateLargeIcon);

        xlItem.rootView= view.findViewById(ViewIds.viewDonateXlLayout);
        xlItem.titleView= (TextView) view.findViewById(ViewIds.viewDonateXlTitle);
        xlItem.oldPriceView= (TextView) view.findViewById(ViewIds.viewDonateXlOldPrice);
        xlItem.priceView= (TextView) view.findViewById(ViewIds.viewDonateXlPrice);
        xlItem.purchasedBadge=view.findViewById(ViewIds.viewDonateXlPurchased);
        xlItem.icon= (ImageView) view.findViewById(ViewIds.viewDonateXlIcon);

        xxlItem.rootView= view.findViewById(ViewIds.viewDonateXxlLayout);
        xxlItem.titleView= (TextView) view.findViewById(ViewIds.viewDonateXxlTitle);
        xxlItem.oldPriceView= (TextView) view.findViewById(ViewIds.viewDonateXxlOldPrice);
        xxlItem.priceView= (TextView) view.findViewById(ViewIds.viewDonateXxlPrice);
        xxlItem.purchasedBadge=view.findViewById(ViewIds.viewDonateXxlPurchased);
        xxlItem.icon= (ImageView) view.findViewById(ViewIds.viewDonateXxlIcon);

        removeAdsItem.rootView= view.findViewById(ViewIds.viewRemoveAdsLayout);
        removeAdsItem.titleView= (TextView) view.findViewById(ViewIds.viewRemoveAdsTitle);
        removeAdsItem.priceView= (TextView) view.findViewById(ViewIds.viewRemoveAdsPrice);
        removeAdsItem.purchasedBadge=view.findViewById(ViewIds.viewRemoveAdsPurchased);
        removeAdsItem.icon= (ImageView) view.findViewById(ViewIds.viewRemoveAdsIcon);

        // The ad item is registered only when enabled. Otherwise it is hidden, and
        // findBySku("reward_ad") falls back to an unregistered item. The casts below require the
        // host to implement RewardAdFragment.
        if(AppSettings.isRewardedAdEnabled(getActivity())){
            ProductRegistry.add(adItem);

            boolean showAd=((RewardAdFragment)getActivity()).canShowAd();
            boolean skipStatus=((RewardAdFragment)getActivity()).isSkipped();

            adItem.setVisible(showAd || skipStatus);
        }else{
            adItem.hideRoot();
        }
        ProductRegistry.add(smallItem);
        ProductRegistry.add(mediumItem);
        ProductRegistry.add(largeItem);
        ProductRegistry.add(xlItem);
        ProductRegistry.add(xxlItem);
        ProductRegistry.add(removeAdsItem);




        // Cached flags and prices are drawn first, so the list has content before billing answers
        // or when it cannot connect.
        ProductRegistry.loadStates(getContext());
        ProductRegistry.refreshUi();

        consumeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        smallItem.color=Color.parseColor("#F38F19");
        mediumItem.color=Color.parseColor("#43A047");
        largeItem.color=Color.parseColor("#B36AE2");
        xlItem.color=Color.parseColor("#EC5D57");
        xxlItem.color=Color.parseColor("#51A7F9");
        removeAdsItem.color=Color.GRAY;

        // Every registered item must have a rootView here, because it is dereferenced without a
        // check.
        for(DonateItem item: ProductRegistry.getProducts()){
            item.rootView.setOnClickListener(this);
            item.setIconColor(item.color);
        }

        billingClient.startConnection(new BillingClientStateListener() {

                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {

                                Log.v(TAG, TAG + " : onBillingSetupFinished");
                                // On any setup failure, the cached state from loadStates stays on
                                // screen.
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;


                                // Order does not matter. Only these SKUs can get prices and
                                // SkuDetails, so only they can start a purchase flow.
                                List<String> skuList = new ArrayList<> ();

                                skuList.add("donate_large");
                                skuList.add("donate_medium");
                                skuList.add("remove_ads");
                                skuList.add("donate_small");
                                skuList.add("donate_xl");
                                skuList.add("donate_xxl");


                                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                params.setSkusList(skuList);
                                params.setType(BillingClient.SkuType.INAPP);

                                billingClient.querySkuDetailsAsync(params.build(),
                                        new SkuDetailsResponseListener() {
                                            @Override
                                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                                             List<SkuDetails> skuDetailsList) {
                                                int responseCode = billingResult.getResponseCode();
                                                Log.v(TAG, TAG + " : onSkuDetailsResponse: " + billingResult.getDebugMessage() + " : " + billingResult.getResponseCode());
                                                switch (responseCode) {
                                                    case BillingClient.BillingResponseCode.OK:

                                                        for (SkuDetails details : skuDetailsList) {
                                                            String sku = details.getSku();
                                                            String price = details.getPrice();

                                                            ProductRegistry.findBySku(sku).setPrice(price);
                                                            ProductRegistry.findBySku(sku).setSkuDetails(details);
                                                        }
                                                        // Prices are saved so the next open can show them
                                                        // before the query completes.
                                                        ProductRegistry.persistStates(getContext());
                                                        ProductRegistry.refreshUi();

                                                        break;
                                                }

                                            }
                                        });

                                // Clearing first makes the flags reflect only what queryPurchases
                                // reports. It runs before the async SKU callback and also resets
                                // the reward entry, since that entry is in the registry.
                                ProductRegistry.clearPurchased();

                                Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                                if(purchaseResult!=null && purchaseResult.getPurchasesList()!=null && purchaseResult.getPurchasesList().size()>0) {

                                    for (Purchase purchase : purchaseResult.getPurchasesList()) {
                                        String sku = purchase.getSku();

                                        ProductRegistry.findBySku(sku).setPurchased(true);
                                        ProductRegistry.findBySku(sku).onPurchase(purchase);
                                        // Any owned in-app product marks "remove_ads" as owned.
                                        ProductRegistry.findBySku("remove_ads").setPurchased(true);


                                        Log.v(TAG, TAG + " queryPurchases: " + purchase.getOriginalJson());
                                    }
                                }
                                // Saves the merged result so the next open starts from it.
                                ProductRegistry.persistStates(getContext());
                                ProductRegistry.refreshUi();

                            }

                            @Override
                            public void onBillingServiceDisconnected() {

                            }




                        });
        // A plain Dialog with no title bar, stretched to the full window, so the inflated layout
        // controls all chrome.
        Dialog dialog=new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * findBySku never returns null. When the ad item is not registered, this only affects a
     * throwaway item.
     */
    @Override
    public void onRewardedAdLoaded() {
        DonateItem item=ProductRegistry.findBySku("reward_ad");
        if(item!=null){
            item.setVisible(true);
        }
    }
}
