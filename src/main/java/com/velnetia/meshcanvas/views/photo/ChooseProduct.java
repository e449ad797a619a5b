/*
 * Builds the product-selection page and drives the startup chain of server requests behind it. On
 * creation it either fetches app caps or reuses cached ones; getAppCaps then renders the products
 * and calls getFrameConfig, whose completion calls updateBadge, which fetches supported countries
 * the first time and finally starts the album scan through checkAlbum. Choosing a product runs
 * setProduct, then navigateProduct, then a stock check for the magnet product, then setNavigator,
 * which waits until albumReady before leaving the page. State is shared through static AppInfo,
 * ProductInfo, AlbumModel and Main data, and nested fragments reach this page through the static
 * currentContext. Request failures go to showNetworkError, which falls back to stored or built-in
 * config and shows its toast only once.
 */
package com.velnetia.meshcanvas.views.photo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.onesignal.OneSignal;
import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Button;
import com.velnetia.meshcanvas.components.NDPicker;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.components.ViewPagerCustomDuration;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AddressModels;
import com.velnetia.meshcanvas.models.AlbumModel;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.BorderColorInfo;
import com.velnetia.meshcanvas.models.CountryInfo;
import com.velnetia.meshcanvas.models.DeviceInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.PaymentModels;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields inherited from nuPhotoPage (mPageLayoutId, mContentLayoutId, withHeader, withFooter,
 * showNaviBar) are set by the constructor before super.onCreateView runs. The rest is this page's
 * own state, and much of it mirrors static AppInfo, AlbumModel and ProductInfo data.
 */
public class ChooseProduct extends nuPhotoPage {

    /**
     * Root view returned by the base onCreateView. Every render method and both pager fragments
     * find their widgets through it, so none of them may run before onCreateView has assigned it.
     */
    View mView;
    /**
     * Handle passed to Util.clearTimeout in navigateProduct; the constructor sets it to null.
     */
    Handler mHandler;
    /**
     * Target page chosen in navigateProduct and read later by setNavigator, which can run after a
     * 100 ms retry loop or after the magnet stock request, so the value must already be set when
     * those delayed calls run.
     */
    String nextPageName;
    /**
     * Player captured in the VideoView's onPrepared callback. It stays null until the clip is
     * prepared, so updateVolume checks it before applying a volume.
     */
    MediaPlayer mMediaPlayer;
    /**
     * Volume icon created in renderVideo. onVolumeAdjust does nothing while it is still null.
     */
    TextView mVolumenView;
    /**
     * True from the moment playback starts from the preview tap until the completion listener
     * resets it.
     */
    boolean videoStart;
    /**
     * Volume step from 0 to 10; the player gets this value times 0.1, so step 5 plays at 0.5. The
     * mute button cycles it through 0, 5 and 10, and hardware volume keys move it by one.
     */
    int mVolumeIndex;
    /**
     * Becomes true after the first network-error toast. Later failures then fall back silently,
     * and showInfo refuses to show the server message at all once it is set.
     */
    boolean warned;
    /**
     * Gate for setNavigator: true once the album scan has filled AlbumModel.albumArray, or right
     * away when checkAlbum finds the list already non-empty.
     */
    boolean albumReady;
    /**
     * The image sizes are static because the static nested PageFragment reads imageHeightGallery,
     * and each new instance's constructor overwrites them from the current page width.
     */
    static int imageWidth;
    static int imageHeight;
    static int imageHeightGallery;
    static int imagePadding;
    /**
     * Set true in navigateProduct when the user leaves for a product.
     */
    boolean stopGallery;
    /**
     * Customer-gallery pager. It is only assigned when the gallery title wording is non-empty, so
     * it may stay null; onDestroyView and PageFragment.updateCurrentView both check for that.
     */
    ViewPagerCustomDuration mViewPager;
    /**
     * Review carousel pager, always assigned by renderReview.
     */
    ViewPagerCustomDuration mReviewPager;
    /**
     * Both adapters are set to null in onDestroyView after being detached, which turns the static
     * updateCurrentView helpers into no-ops for a destroyed view.
     */
    ViewPagerAdapter vAdapter;
    ReviewPagerAdapter rAdapter;
    /**
     * Readiness flags for the two config requests. Reusing cached caps in onCreateView sets both
     * at once; otherwise getAppCaps and getFrameConfig set them from their complete callbacks.
     */
    boolean frameConfigReady;
    boolean appCapsReady;
    /**
     * Multiplier that makes both carousels look endless. The adapters report the item count times
     * 1000 and start in the middle, and every position is mapped back to a real item with modulo;
     * for example, 5 reviews give 5000 pages, starting at 2500, which is review 0.
     */
    static int loopNum = 1000;
    /**
     * Most recently constructed page, set in the constructor. The static fragments and the
     * updateCurrentView helpers reach reviewItems, the pagers, the adapters and the overlay views
     * through it.
     */
    static ChooseProduct currentContext;
    /**
     * True while an album scan started by updateAlbumPermit is running.
     */
    boolean accessingAlbum;
    /**
     * Set when a permanent denial leads the user to the system settings alert. onStart uses it to
     * recheck the permission once the user comes back, and the alert's cancel button clears it.
     */
    boolean requestingAppSetting;
    /**
     * Product picker filled in renderProducts. The footer button opens it through its inner
     * mPicker view.
     */
    NDPicker canvasPicker;
    /**
     * Half the page width, computed in the constructor.
     */
    int mainHeight;
    /**
     * Single-entry lists rebuilt from stored profile fields by parseAddressList and
     * parsePaymentList. An entry is only added when every required field is present.
     */
    AddressModels addressList;
    PaymentModels paymentList;
    /**
     * Half the page width. Review cards are 5/3 of it wide, so a 540 px height gives 900 px wide
     * cards.
     */
    static int reviewHeight;
    /**
     * Active review list. onCreateView picks the built-in list for the locale, and updateAppInfo
     * may replace it from app caps. Starting empty, it sets the review adapter's page count
     * (length times loopNum), so it must be filled before renderReview runs.
     */
    ReviewItem[] reviewItems = new ReviewItem[0];
    /**
     * Built-in reviews used when the stored localeCountry is anything other than JP and app caps
     * supply no review_items.
     */
    ReviewItem[] reviewItemsDefault = new ReviewItem[]{
            new ReviewItem("I love my pictures!! Arrived on time and it great condition!! They look great too, not blurry at all.", "pixfan", "7/14/2018"),
            new ReviewItem("I have used many picture printing companies but this is by far the most detailed, vibrant works of art yet !!! I can’t wait to put my next order through !!! The prices are unbeatable.!!! ", "sunny prints", "6/11/2018"),
            new ReviewItem("I love these canvases so much!!! Super cute and fun/easy to hang.", "maplewalls", "3/19/2018"),
            new ReviewItem("I bought 5 if these for a surprise wedding gift and my friends were so happy!  So...I bought 48 more of them for my family and gifts for everyone I love!  I can’t wait to pass them out!  Wonderful customer service as well...", "KiwiLeaf", "12/5/2017"),
            new ReviewItem("Wonderful app.  Just made a book for my grandson's 1st Birthday going from the ultrasound pictures to his first year.  You can even write captions with each picture you submit.  Starting on the sequel for year 2.", "oakridge77", "10/11/2017")
    };
    /**
     * Built-in reviews used when the stored localeCountry is JP and app caps supply no
     * review_items_jp.
     */
    ReviewItem[] reviewItemsJP = new ReviewItem[]{
            new ReviewItem("携帯で撮った写真も綺麗に出来上がって来ますし、注文の仕方も簡単です。本人が大きくなったら恥ずかしがって嫌がられるかも知れませんが、壁が子供ライブラリーになりつつあります(^^)", "ひだまり", "10/5/2018"),
            new ReviewItem("注文の仕方が簡単！出来栄えが楽しみです。", "さくらもち", "6/14/2018"),
            new ReviewItem("使いやすくていいです。", "ねこまる", "6/9/2018"),
            new ReviewItem("想像以上に素敵な仕上がりにビックリしました！またお願いするつもりです。", "はる_", "5/29/2018")
    };
    /**
     * True when the server's reward count is higher than the count stored last time. It shows the
     * reward number and its hint animation in the reward banner; onCreateView resets it.
     */
    boolean gainTiles;
    /**
     * Read by FadePageTransformer to choose between a plain fade and a scale-and-slide effect;
     * only its initial false is assigned here.
     */
    boolean userSwipe = false;
    /**
     * Computed once in the constructor; renderReview uses it, while other methods reread
     * localeCountry from storage each time.
     */
    boolean isJP;
    /**
     * Product tag and intro flag saved when setProduct finds the image permission denied. onStart
     * resumes with them after the user returns from settings, and tagG is -1 until then, which
     * means "load albums only".
     */
    int tagG;
    boolean goIntroG;

    /**
     * Sets the page layout and bar flags, computes the shared pixel sizes from the page width, and
     * clears the album and warning flags. The page width must already be known when a page is
     * constructed.
     */
    public ChooseProduct() {

        // Published before anything else so the static nested fragments and pager helpers can find
        // this instance.
        currentContext = this;
        mPageLayoutId = R.layout.choose_product;
        mContentLayoutId = R.id.choose_product_content;
        withHeader = false;
        withFooter = true;

        // The navigation bar is shown only when the canvas preview is forced off.
        if (AppInfo.forceNoCanvasPreview) {
            showNaviBar = true;
        } else {
            showNaviBar = false;
        }
        // True only for an exact "JP" value; a missing key reads as an empty string and gives
        // false.
        isJP = Main.localStorage.getString("localeCountry", "").equals("JP");

        // For a 1080 px page this gives 540.
        mainHeight = Math.round(DimensionInfo.layout.pageWidth * 0.5f);
        imagePadding = Util.dpToPx(6);
        imageWidth = DimensionInfo.layout.pageWidth - imagePadding;
        // Height keeps the canvas aspect ratio. With a 1080 px page, 18 px padding and canvasSize
        // {8, 10}, imageWidth is 1062 and the height is 1062 × 10 / 8 = 1327.5, which rounds to
        // 1328.
        imageHeight = Math.round(imageWidth * (float) AppInfo.canvasSize[1] / (float) AppInfo.canvasSize[0]);
        // Two gallery tiles with three paddings fit across the page: (1080 − 54) / 2 = 513 px with
        // 18 px padding.
        imageHeightGallery = (DimensionInfo.layout.pageWidth - (imagePadding * 3)) / 2;
        // Height of the review carousel; ReviewPageFragment derives its card sizes from it.
        reviewHeight = DimensionInfo.layout.pageWidth / 2;

        // Album and navigation state starts cleared for each new page instance.
        albumReady = false;
        warned = false;
        videoStart = false;
        mHandler = null;
        stopGallery = false;
        accessingAlbum = false;
        requestingAppSetting = false;

        // -1 means no product is waiting for the permission to be granted.
        tagG = -1;
        goIntroG = false;
    }

    /**
     * Starts the spinner, inflates the page through the base class with its content hidden, and
     * either runs the full server chain or renders straight away from cached caps. getReward is
     * started in both cases.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The spinner is stopped either in the cached branch below or, on the network path, when
        // the frame config request completes.
        Main.mSpinner.initSpinner();
        Main.mSpinner.start();

        // The scroll content stays invisible until renderProducts makes it visible, so a
        // half-built list is never shown.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        mView.findViewById(R.id.choose_product_content).setVisibility(View.INVISIBLE);

        // Reset so the reward banner only highlights new tiles gained during this view's lifetime.
        gainTiles = false;

        // Chooses the built-in reviews first; updateAppInfo may replace them later when the caps
        // carry a review list for the same locale.
        switch (Main.localStorage.getString("localeCountry", "")) {
            case "JP":
                reviewItems = reviewItemsJP;
                break;
            default:
                reviewItems = reviewItemsDefault;
                break;
        }

        // Cleared so no product model chosen earlier carries over into the next selection.
        AppInfo.productModel = "";

        // Fetch new app caps, or reuse the current ones
        if (AppInfo.renewAppCaps) {

            // Allows the server message in showInfo to appear again for freshly fetched caps.
            AppInfo.infoShown = false;

            // Network path: renderProducts and the rest of the chain run from getAppCaps' complete
            // callback.
            getAppCaps();
        } else {

            // Cached path: nothing is loading, so the spinner stops at once and rendering happens
            // synchronously below.
            Main.mSpinner.stop();

            // With cached caps the badge and country steps are skipped, so the album scan has to
            // be started here.
            checkAlbum(-1, false);

            // Both flags must be true before renderProducts, because showInfo checks appCapsReady.
            appCapsReady = true;
            frameConfigReady = true;

            // Render out products
            renderProducts();
        }

        // Retries are counted from 0; see getReward for the limit.
        getReward(0);

        return mView;
    }

    /**
     * Runs when the page becomes visible again, including the return from the system settings
     * screen opened by the permission alert. Albums are reloaded only if the permission is now
     * granted.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared before the check, so one visit to settings triggers at most one
        // recheck.
        if (requestingAppSetting) {
            requestingAppSetting = false;
            if (ActivityCompat.checkSelfPermission(Main.mContext, AppInfo.imagePermission) == PackageManager.PERMISSION_GRANTED) {
                // tagG is -1 unless setProduct saved a product, in which case the scan ends by
                // selecting that product again.
                checkAlbum(tagG, goIntroG);
            }
        }
    }

    /**
     * Loads device albums only when the shared list is empty; otherwise it just marks the albums
     * as ready. A tag of -1 means load without navigating, while any other tag calls setProduct
     * with that tag after the scan finishes. When the list is already filled, no navigation
     * happens, whatever the tag.
     */
    void checkAlbum(int tag, boolean goIntro) {

        // If no album is ready
        if (AlbumModel.albumArray.size() == 0) {
            // Reset album at first
            AlbumModel.resetAlbum();

            // Goes through the permission request first; the actual scan runs in
            // updateAlbumPermit.
            updateAlbum(tag, goIntro);
        } else {
            // Albums from an earlier visit are reused without a new scan.
            albumReady = true;
        }
    }

    /**
     * Detaches both pagers so their fragment adapters are released with the view, and removes the
     * product rows and picker that renderProducts added to the content list.
     */
    @Override
    public void onDestroyView() {

        // Setting the adapter to null before nulling vAdapter leaves the pager without a reference
        // to the old fragments; PageFragment.updateCurrentView then sees a null adapter and does
        // nothing.
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
            vAdapter = null;
        }

        if (mReviewPager != null) {
            mReviewPager.setAdapter(null);
            rAdapter = null;
        }

        // mView may be null if the view was never created.
        if (mView != null) {

            LinearLayout mContent = mView.findViewById(R.id.choose_product_content_item);
            if (mContent != null) {
                mContent.removeAllViews();
            }

        }

        // The base class is called last so the cleanup above still finds the views.
        super.onDestroyView();
    }

    /* AlbumModel */
    void updateAlbum(int tag, boolean goIntro) {

        // Requests the image permission through Dexter. Either answer triggers the OneSignal push
        // prompt. A grant starts the album scan, and a permanent denial offers a route to the
        // app's system settings. An ordinary denial does nothing further, so albums stay empty and
        // the next setProduct asks again.
        Dexter.withActivity(Main.mActivity)
                .withPermission(AppInfo.imagePermission)

                .withListener(new PermissionListener() {

                    // Granted: the scan receives the same tag and intro flag, so a pending product
                    // selection continues once the albums are loaded.
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        OneSignal.promptForPushNotifications();
                        updateAlbumPermit(tag, goIntro);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {

                        OneSignal.promptForPushNotifications();

                        if (response.isPermanentlyDenied()) {

                            // Set before the alert is shown, so cancelling can clear it and
                            // confirming leaves it for onStart to act on.
                            requestingAppSetting = true;

                            // The confirm alert offers cancel (left) or the application details
                            // settings page (right).
                            new Alert("confirm")
                                    .setMsg(WordingModels.wordingCurrent.choose_product_request_album)
                                    .setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            requestingAppSetting = false;
                                        }
                                    })
                                    .setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            // Opens this app's own details page in system
                                            // settings, built from a "package:" URI with the app's
                                            // package name.
                                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", Main.mContext.getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continues straight to the system permission dialog without showing a
                        // custom rationale.
                        token.continuePermissionRequest();
                    }
                }).check();

    }

    /**
     * Scans device albums through Util.getAlbum on the thread-pool executor and rebuilds
     * AlbumModel.albumArray in its callback. Valid albums are kept in their original order, except
     * that those whose thumbnail path contains "system/media" are moved to the end. Afterwards it
     * sets albumReady and, if a product tag is pending, continues into setProduct.
     */
    void updateAlbumPermit(int tag, boolean goIntro) {

        // Marks the scan as in progress until the callback finishes.
        accessingAlbum = true;

        new Util.getAlbum(new Util.getAlbum.AsyncResponse() {
            @Override
            public void processFinish(ArrayList<AlbumModel.Album> albumInput) {
                // Logs the raw count; the count after filtering is logged below.
                Util.updateLog("Album number " + albumInput.size());
                // The list is this scan's: one started while another ran replaces its albums.
                AlbumModel.resetAlbum();

                // Example: input [A (system), B, C (invalid), D] gives albumArray [B, D, A].
                ArrayList<AlbumModel.Album> systemAlbums = new ArrayList<>();
                for (int i = 0; i < albumInput.size(); i++) {
                    AlbumModel.Album album = albumInput.get(i);
                    // Filter the media
                    if (album.valid) {
                        // System media albums go to the end of the list
                        if (album.albumThumbnail.contains("system/media")) {
                            systemAlbums.add(album);
                        } else {
                            AlbumModel.albumArray.add(album);
                        }
                    }
                }

                // Appended after every ordinary album, keeping their relative order.
                for (int i = 0; i < systemAlbums.size(); i++) {
                    AlbumModel.albumArray.add(systemAlbums.get(i));
                }

                Util.updateLog("Valid album number " + AlbumModel.albumArray.size());

                // albumReady is what releases a setNavigator call that is waiting in its retry
                // loop.
                accessingAlbum = false;
                albumReady = true;

                // -1 means the scan was a background load; any real tag re-enters setProduct,
                // which now finds the permission granted.
                if (tag != -1) {
                    setProduct(tag, goIntro);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Fetches the user's reward count once AppInfo.BranchParams.userId is known. While the id is
     * empty, it reschedules itself with Util.setTimeout(…, 250) and the same retryNum, so that
     * wait has no limit. Once the id is present, it makes at most five server attempts (retryNum 0
     * to 4). A missing "num" key, bad JSON, a timeout and an error each retry immediately.
     */
    void getReward(int retryNum) {

        if (AppInfo.BranchParams.userId.length() > 0) {
            // With retryNum 5 or more nothing is sent, so a failing fifth attempt ends the
            // retries.
            if (retryNum < 5) {

                // The request carries only the user id.
                Map<String, String> dataTmp = new HashMap<>(1);

                dataTmp.put("user_id", AppInfo.BranchParams.userId);
                Util.ajaxArgs ajaxArgs = new Util.ajaxArgs(ServerURL.GET_REWARD, dataTmp, null, 0);
                Util.ajax(ajaxArgs, new Util.ajaxCallback() {

                    @Override
                    public void success(String myResponse) {
                        try {

                            JSONObject logResponse = new JSONObject(myResponse);

                            // Without "num" the reply counts as a failed attempt.
                            if (logResponse.has("num")) {

                                // Compared against the count already in AppInfo, which
                                // renderProducts may have used for the banners.
                                boolean changed = (AppInfo.rewardNum != logResponse.getInt("num")) ? true : false;
                                AppInfo.rewardNum = logResponse.getInt("num");

                                // Must be compared before the new count is stored below; for
                                // example, stored 2 and server 3 sets gainTiles, while equal or
                                // lower counts leave it unchanged.
                                if (AppInfo.rewardNum > Main.localStorage.getInt("rewardNum", 0)) {
                                    gainTiles = true;
                                }

                                // Persists the new count so the next launch only highlights tiles
                                // gained after this one.
                                Main.localStorageW.putInt("rewardNum", AppInfo.rewardNum).apply();

                                // Banners are redrawn only when the count differs from AppInfo's
                                // value and referrals are enabled; renderReferralView itself does
                                // nothing if the page is detached.
                                if (changed && AppInfo.referralEnable) {

                                    renderReferralView(AppInfo.referralHeader, AppInfo.rewardHeader && AppInfo.rewardNum > 0,
                                            R.id.choose_product_referral_wrapper_top,
                                            R.id.choose_product_reward_wrapper_top);

                                    renderReferralView(AppInfo.referralFooter, AppInfo.rewardFooter && AppInfo.rewardNum > 0,
                                            R.id.choose_product_referral_wrapper_bottom,
                                            R.id.choose_product_reward_wrapper_bottom);

                                }
                            } else {
                                // The retry keeps the same callback structure, with the counter
                                // raised by one.
                                getReward(retryNum + 1);
                            }

                        } catch (JSONException e) {
                            getReward(retryNum + 1);
                        }
                    }

                    @Override
                    public void complete() {

                    }

                    @Override
                    public void timeout(int errorCode) {
                        // Timeouts and errors count as attempts just like bad replies.
                        getReward(retryNum + 1);
                    }

                    @Override
                    public void error(int errorCode) {
                        getReward(retryNum + 1);
                    }

                    @Override
                    public void onProgress(int progress) {

                    }
                });
            }

        } else {
            // The user id may be filled in by other startup code later; the retry counter is not
            // raised while waiting for it.
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    getReward(retryNum);
                }
            }, 250);
        }

    }

    /**
     * Asks the server for a status notice tagged with this app version and shows "server_info" in
     * an alert when it is non-empty. It is called only from showNetworkError's app-caps case;
     * failures are ignored, and a reply without the key throws JSONException, which is printed.
     */
    void getServerStatus() {

        Map<String, String> dataTmp = new HashMap<>(2);
        // Version strings take the "DROID_#_" prefix here, as in every request in this page.
        dataTmp.put("ver_no", "DROID_#_" + AppInfo.appVersion);
        Util.ajaxArgs ajaxArgs = new Util.ajaxArgs(ServerURL.GET_SERVER_STATUS, dataTmp, null, 0);
        Util.ajax(ajaxArgs, new Util.ajaxCallback() {
            @Override
            public void success(String myResponse) {

                try {

                    JSONObject logResponse = new JSONObject(myResponse);

                    String serverInfo = logResponse.getString("server_info");

                    // An empty notice means there is nothing to show.
                    if (serverInfo.length() > 0) {

                        new Alert("alert")
                                .setMsg(serverInfo)
                                .show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void complete() {

            }

            @Override
            public void timeout(int retryNum) {

            }

            @Override
            public void error(int retryNum) {

            }

            @Override
            public void onProgress(int progress) {

            }

        });

    }

    /**
     * Fetches app caps for this version, app index and country. On success it stores the raw reply
     * and applies it through updateAppInfo. The complete callback renders the products and starts
     * the frame config request. Timeouts and errors go to showNetworkError case 0, which restores
     * the last stored caps.
     */
    void getAppCaps() {

        Map<String, String> dataTmp = new HashMap<>(4);

        dataTmp.put("ver_no", "DROID_#_" + AppInfo.appVersion);
        dataTmp.put("app_index", AppInfo.appIndex);

        // Country priority: the saved receiver country, then the geolocated country, then "US".
        String mCountryCode = Main.localStorage.getString("receiverCountry",
                Main.localStorage.getString("geoCountry", "US"));

        dataTmp.put("country_code", mCountryCode);
        Util.ajaxArgs ajaxArgs = new Util.ajaxArgs(ServerURL.GET_APP_CAPS, dataTmp, null, 0);
        Util.ajax(ajaxArgs, new Util.ajaxCallback() {

            @Override
            public void success(String myResponse) {

                try {

                    // Parsed into the shared AppInfo.appCaps, which updateProductInfo and the
                    // render methods read afterwards.
                    AppInfo.appCaps = new JSONObject(myResponse);

                    // The next onCreateView reuses these caps instead of fetching again.
                    AppInfo.renewAppCaps = false;

                    // Storage
                    Main.localStorageW.putString("AppConfig", myResponse).apply();

                    // Copies the known keys into AppInfo fields and refreshes the wording.
                    updateAppInfo();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparseable reply is handled like a network error, so the stored caps are
                    // loaded instead.
                    showNetworkError(WordingModels.wordingCurrent.network_error_msg, 0, 0);
                }
            }

            @Override
            public void complete() {

                // Marks the caps as usable; showInfo waits for this flag.
                appCapsReady = true;

                // The reply can arrive after the fragment has left its activity, and
                // renderProducts needs a context.
                if (getActivity() != null) {

                    // Allow user to order
                    renderProducts();

                    // Fetch border information
                    getFrameConfig();

                }

            }

            @Override
            public void timeout(int retryNum) {
                // Errorcase 0 marks an app-caps failure.
                showNetworkError(WordingModels.wordingCurrent.network_timeout_msg, retryNum, 0);
            }

            @Override
            public void error(int retryNum) {
                showNetworkError(WordingModels.wordingCurrent.network_error_msg, retryNum, 0);
            }

            @Override
            public void onProgress(int progress) {

            }

        });

    }

    /**
     * Walks every key in AppInfo.appCaps and copies each recognised one into an AppInfo or
     * ServerURL static; unknown keys are skipped. The whole loop sits in one try, so the first
     * value that cannot be read as the expected type throws JSONException. That stops the loop,
     * leaves the remaining keys in iteration order unapplied, and skips the referral masking and
     * the wording update after it.
     */
    void updateAppInfo() {

        try {

            // JSONObject key order is not guaranteed, so no case may depend on another key having
            // been read first; the referral masking is done after the loop for this reason.
            Iterator<String> iterator = AppInfo.appCaps.keys();

            while (iterator.hasNext()) {

                String key = iterator.next();

                // A key not listed here leaves its AppInfo field at whatever value it already had.
                switch (key) {
                    // Numeric values come through getDouble and are narrowed to float, or through
                    // getInt; getBoolean accepts true/false or the strings "true"/"false".
                    case "ship_fast_price":
                        AppInfo.shippingFastPrice = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "show_shipping_choice":
                        AppInfo.showShippingChoice = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "us_ship_num":
                        AppInfo.usShipNum = AppInfo.appCaps.getInt(key);
                        break;
                    // Region-specific flags and fees are copied as they are, with no range checks.
                    case "merge_name_jp":
                        AppInfo.mergeNameJP = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "single_jp":
                        AppInfo.singleJP = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "deliver_fee_tw":
                        AppInfo.deliver_fee_tw = AppInfo.appCaps.getInt(key);
                        break;
                    // Ratios such as the tax and currency ratios are stored as floats; a value
                    // like 0.08 keeps its meaning only if the code reading it applies it as a
                    // fraction.
                    case "tax_ratio":
                        AppInfo.tax_ratio = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "currency_ratio":
                        AppInfo.currency_ratio = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "ratio_margin":
                        AppInfo.ratioLimitMargin = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "foreign_deliver_fee":
                        AppInfo.foreign_deliver_fee = AppInfo.appCaps.getInt(key);
                        break;
                    case "no_famiport_pay_fee_off":
                        AppInfo.no_famiport_pay_fee_off = AppInfo.appCaps.getInt(key);
                        break;
                    case "no_famiport_pay_fee_price":
                        AppInfo.no_famiport_pay_fee_price = AppInfo.appCaps.getInt(key);
                        break;
                    case "no_deliver_fee_off":
                        AppInfo.no_deliver_fee_off = AppInfo.appCaps.getInt(key);
                        break;
                    case "no_deliver_fee_price":
                        AppInfo.no_deliver_fee_price = AppInfo.appCaps.getInt(key);
                        break;
                    case "prime_member_off":
                        AppInfo.prime_member_off = AppInfo.appCaps.getString(key);
                        break;
                    case "prime_member_fee":
                        AppInfo.prime_member_fee = AppInfo.appCaps.getInt(key);
                        break;
                    case "prime_member_free_num":
                        AppInfo.prime_member_free_num = AppInfo.appCaps.getInt(key);
                        break;
                    // The character pattern and its warning text are stored as plain strings for
                    // other screens to use.
                    case "char_pattern":
                        AppInfo.pattern = AppInfo.appCaps.getString(key);
                        break;
                    case "char_pattern_warn":
                        AppInfo.patternWarn = AppInfo.appCaps.getString(key);
                        break;
                    // Feature switches for albums, coupons, subsampling, trimming and payment;
                    // each is a straight boolean copy.
                    case "albumFilter":
                        AppInfo.albumFilter = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "show_coupon":
                        AppInfo.showCoupon = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "subsample_more":
                        AppInfo.subsampleMore = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "show_canvas_trim":
                        AppInfo.showCanvasTrim = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "use_paypal_sdk_mesh":
                        AppInfo.usePayPalSDK = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "file_size_limit":
                        AppInfo.fileSizeLimit = AppInfo.appCaps.getInt(key);
                        break;
                    case "filter_enabled_v12":
                        AppInfo.filterEnableAll = AppInfo.appCaps.getBoolean(key);
                        break;
                    // Each entry supplies a "type" and a "name" at the same index. An empty array
                    // keeps the previous defaults, because the arrays are only replaced when there
                    // is at least one entry.
                    case "filter_list": {
                        JSONArray filterList = AppInfo.appCaps.getJSONArray(key);
                        if (filterList.length() > 0) {
                            AppInfo.filterTypeDefault = new String[filterList.length()];
                            AppInfo.filterNameDefault = new String[filterList.length()];
                            for (int i = 0; i < filterList.length(); i++) {
                                JSONObject filterData = filterList.getJSONObject(i);
                                AppInfo.filterTypeDefault[i] = filterData.getString("type");
                                AppInfo.filterNameDefault[i] = filterData.getString("name");
                            }
                        }
                        break;
                    }
                    // Same layout as filter_list, but filling the JP arrays.
                    case "filter_list_jp": {
                        JSONArray filterList = AppInfo.appCaps.getJSONArray(key);
                        if (filterList.length() > 0) {
                            AppInfo.filterTypeJP = new String[filterList.length()];
                            AppInfo.filterNameJP = new String[filterList.length()];
                            for (int i = 0; i < filterList.length(); i++) {
                                JSONObject filterData = filterList.getJSONObject(i);
                                AppInfo.filterTypeJP[i] = filterData.getString("type");
                                AppInfo.filterNameJP[i] = filterData.getString("name");
                            }
                        }
                        break;
                    }
                    case "show_orders":
                        AppInfo.showOrders = AppInfo.appCaps.getBoolean(key);
                        break;
                    // Sets noMetaReader when the device model matches any listed name, ignoring
                    // case. Nothing here resets it to false, so a match stays in force.
                    case "nometa_model_list": {
                        JSONArray nometaModelList = AppInfo.appCaps.getJSONArray(key);
                        if (nometaModelList.length() > 0) {
                            for (int i = 0; i < nometaModelList.length(); i++) {
                                if (DeviceInfo.model.equalsIgnoreCase(nometaModelList.getString(i))) {
                                    AppInfo.noMetaReader = true;
                                }
                            }
                        }
                        break;
                    }
                    // Day counts and start months are copied unchanged.
                    case "twoday_day1":
                        AppInfo.twoday_day1 = AppInfo.appCaps.getInt(key);
                        break;
                    case "twoday_day2":
                        AppInfo.twoday_day2 = AppInfo.appCaps.getInt(key);
                        break;
                    case "init_book5_stmonth":
                        AppInfo.init_book5_stmonth = AppInfo.appCaps.getString(key);
                        break;
                    case "init_calendar1_stmonth":
                        AppInfo.init_calendar1_stmonth = AppInfo.appCaps.getString(key);
                        break;
                    // The large-book option is enabled only when the value is exactly "0"; for
                    // example, "1" or "" disable it.
                    case "book_support_21x21_off":
                        AppInfo.largeBookEnable = AppInfo.appCaps.getString(key).equals("0");
                        break;
                    // Debug and behaviour switches, copied directly.
                    case "comp_resp":
                        AppInfo.comp_resp = AppInfo.appCaps.getInt(key);
                        break;
                    case "show_same_id_warn":
                        AppInfo.showSameIdWarn = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "log_server_response":
                        AppInfo.logServerResponse = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "send_new_log":
                        AppInfo.sendNewLog = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "bypass_unchecked":
                        AppInfo.bypassUnchecked = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "get_address_from_zip":
                        AppInfo.getAddressFromZip = AppInfo.appCaps.getBoolean(key);
                        break;
                    // The zip lookup URL is stored as given and used by other screens.
                    case "get_address_from_zip_url":
                        AppInfo.getAddressFromZipUrl = AppInfo.appCaps.getString(key);
                        break;
                    case "fb_currency_jp":
                        AppInfo.fbCurrencyJP = AppInfo.appCaps.getString(key);
                        break;
                    case "cloud_album_enable":
                        AppInfo.cloudAlbumEnable = AppInfo.appCaps.getBoolean(key);
                        break;
                    // Instagram header strings and size, copied as they are.
                    case "ig_header":
                        AppInfo.InstagramHeader = AppInfo.appCaps.getString(key);
                        break;
                    case "ig_standard_header":
                        AppInfo.InstagramStandardHeader = AppInfo.appCaps.getString(key);
                        break;
                    case "ig_full_header":
                        AppInfo.InstagramFullHeader = AppInfo.appCaps.getString(key);
                        break;
                    case "ig_standard_header_pfx":
                        AppInfo.InstagramStandardHeaderPfx = AppInfo.appCaps.getString(key);
                        break;
                    case "ig_full_header_pfx":
                        AppInfo.InstagramFullHeaderPfx = AppInfo.appCaps.getString(key);
                        break;
                    case "ig_size":
                        AppInfo.InstagramSize = AppInfo.appCaps.getInt(key);
                        break;
                    case "support_card":
                        AppInfo.support_card = AppInfo.appCaps.getString(key);
                        break;
                    // Ratios and the padding count for the canvas2 product.
                    case "canvas2_ratio_S":
                        AppInfo.canvas2_ratio_S = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "canvas2_ratio_L":
                        AppInfo.canvas2_ratio_L = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "canvas2_padd_num":
                        AppInfo.canvas_padd_num = AppInfo.appCaps.getInt(key);
                        break;
                    // Comma-separated product numbers in display order; "50, 12, 7" gives {50, 12,
                    // 7}. The value must be a string of integers: a non-number raises
                    // NumberFormatException, which the JSONException catch below does not handle.
                    case "product_list_order_canvas":
                        String[] orderArray = ((String) AppInfo.appCaps.get(key)).split(",");
                        AppInfo.productListOrder = new int[orderArray.length];
                        for (int i = 0; i < orderArray.length; i++) {
                            // trim() allows spaces after the commas.
                            AppInfo.productListOrder[i] = Integer.parseInt(orderArray[i].trim());
                        }
                        break;
                    // An empty share list keeps the previous array.
                    case "share_list": {
                        JSONArray shareList = AppInfo.appCaps.getJSONArray(key);
                        if (shareList.length() > 0) {
                            AppInfo.shareList = new String[shareList.length()];
                            for (int i = 0; i < shareList.length(); i++) {
                                AppInfo.shareList[i] = shareList.getString(i);
                            }
                        }
                        break;
                    }
                    // The header, footer and reward flags read here are all masked by
                    // referral_enable after the loop.
                    case "referral_enable":
                        AppInfo.referralEnable = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "referral_header":
                        AppInfo.referralHeader = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "referral_footer":
                        AppInfo.referralFooter = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "reward_header":
                        AppInfo.rewardHeader = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "reward_footer":
                        AppInfo.rewardFooter = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "referral_title":
                        AppInfo.referralTitle = AppInfo.appCaps.getString(key);
                        break;
                    case "referral_content":
                        AppInfo.referralContent = AppInfo.appCaps.getString(key);
                        break;
                    case "referral_button":
                        AppInfo.referralButton = AppInfo.appCaps.getString(key);
                        break;
                    case "reward_title":
                        AppInfo.rewardTitle = AppInfo.appCaps.getString(key);
                        break;
                    case "reward_content":
                        AppInfo.rewardContent = AppInfo.appCaps.getString(key);
                        break;
                    // rewardPlural and rewardUnit are substring pairs that renderReferralView
                    // swaps in the title when the count is 1.
                    case "reward_plural":
                        AppInfo.rewardPlural = AppInfo.appCaps.getString(key);
                        break;
                    case "reward_unit":
                        AppInfo.rewardUnit = AppInfo.appCaps.getString(key);
                        break;
                    case "referral_title_size":
                        AppInfo.referralTitleSize = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "referral_content_size":
                        AppInfo.referralContentSize = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "referral_button_size":
                        AppInfo.referralButtonSize = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "reward_title_size":
                        AppInfo.rewardTitleSize = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "reward_content_size":
                        AppInfo.rewardContentSize = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    // An empty array keeps the previous list.
                    case "pobox_list": {
                        JSONArray poboxList = AppInfo.appCaps.getJSONArray(key);
                        if (poboxList.length() > 0) {
                            AppInfo.poboxList = new String[poboxList.length()];
                            for (int i = 0; i < poboxList.length(); i++) {
                                AppInfo.poboxList[i] = poboxList.getString(i);
                            }
                        }
                        break;
                    }
                    case "disable_upload_dialog":
                        AppInfo.disable_upload_dialog = AppInfo.appCaps.getBoolean(key);
                        break;
                    // An empty array keeps the previous list.
                    case "no_phone_code_country": {
                        JSONArray noPhoneCodeCountry = AppInfo.appCaps.getJSONArray(key);
                        if (noPhoneCodeCountry.length() > 0) {
                            AppInfo.noPhoneCodeCountry = new String[noPhoneCodeCountry.length()];
                            for (int i = 0; i < noPhoneCodeCountry.length(); i++) {
                                AppInfo.noPhoneCodeCountry[i] = noPhoneCodeCountry.getString(i);
                            }
                        }
                        break;
                    }
                    // Each entry gives an image "url" and a "link" at the same index; PageFragment
                    // opens the link, or a large image when the link is empty.
                    case "customer_gallery": {
                        JSONArray customerGallery = AppInfo.appCaps.getJSONArray(key);
                        if (customerGallery.length() > 0) {
                            AppInfo.canvasGallery = new String[customerGallery.length()];
                            AppInfo.canvasLink = new String[customerGallery.length()];
                            for (int i = 0; i < customerGallery.length(); i++) {
                                JSONObject galleryData = customerGallery.getJSONObject(i);
                                AppInfo.canvasGallery[i] = galleryData.getString("url");
                                AppInfo.canvasLink[i] = galleryData.getString("link");
                            }
                        }
                        break;
                    }
                    // Google Photos settings: domain, expiry codes, preload step and API switch.
                    case "google_photo_domain":
                        AppInfo.GooglePhotoDomain = AppInfo.appCaps.getString(key);
                        break;
                    // An empty array keeps the previous codes.
                    case "google_photo_expired_code": {
                        JSONArray expiredCode = AppInfo.appCaps.getJSONArray(key);
                        if (expiredCode.length() > 0) {
                            AppInfo.GooglePhotoExpiredCode = new String[expiredCode.length()];
                            for (int i = 0; i < expiredCode.length(); i++) {
                                AppInfo.GooglePhotoExpiredCode[i] = expiredCode.getString(i);
                            }
                        }
                        break;
                    }
                    case "google_photo_preload_step":
                        AppInfo.googlePhotoPreLoadStep = AppInfo.appCaps.getInt(key);
                        break;
                    case "use_google_photo_api":
                        AppInfo.useGooglePhotoApi = AppInfo.appCaps.getBoolean(key);
                        break;
                    // Each album entry needs "name", "type" and "icon"; all four arrays are
                    // indexed together.
                    case "album_list": {
                        JSONArray albumList = AppInfo.appCaps.getJSONArray(key);
                        if (albumList.length() > 0) {
                            AppInfo.albumName = new String[albumList.length()];
                            AppInfo.albumType = new String[albumList.length()];
                            AppInfo.albumIcon = new String[albumList.length()];
                            AppInfo.albumNameJP = new String[albumList.length()];
                            for (int i = 0; i < albumList.length(); i++) {
                                JSONObject galleryData = albumList.getJSONObject(i);
                                AppInfo.albumName[i] = galleryData.getString("name");
                                AppInfo.albumType[i] = galleryData.getString("type");
                                AppInfo.albumIcon[i] = galleryData.getString("icon");
                                // Without a JP name the ordinary name is used, so albumNameJP
                                // never holds null for an entry.
                                if (galleryData.has("nameJP")) {
                                    AppInfo.albumNameJP[i] = galleryData.getString("nameJP");
                                } else {
                                    AppInfo.albumNameJP[i] = galleryData.getString("name");
                                }
                            }
                        }
                        break;
                    }
                    // Replaces the review list only for non-JP locales and only when the array is
                    // non-empty, so an empty array keeps the built-in reviews.
                    case "review_items": {
                        JSONArray reviewData = AppInfo.appCaps.getJSONArray(key);
                        if (reviewData.length() > 0 && !Main.localStorage.getString("localeCountry", "").equals("JP")) {
                            reviewItems = new ReviewItem[reviewData.length()];
                            for (int i = 0; i < reviewData.length(); i++) {
                                JSONObject galleryData = reviewData.getJSONObject(i);
                                reviewItems[i] = new ReviewItem(galleryData.getString("text"), galleryData.getString("name"), galleryData.getString("date"));
                            }
                        }
                        break;
                    }
                    // The JP counterpart: used only when the stored locale is JP.
                    case "review_items_jp": {
                        JSONArray reviewData = AppInfo.appCaps.getJSONArray(key);
                        if (reviewData.length() > 0 && Main.localStorage.getString("localeCountry", "").equals("JP")) {
                            reviewItems = new ReviewItem[reviewData.length()];
                            for (int i = 0; i < reviewData.length(); i++) {
                                JSONObject galleryData = reviewData.getJSONObject(i);
                                reviewItems[i] = new ReviewItem(galleryData.getString("text"), galleryData.getString("name"), galleryData.getString("date"));
                            }
                        }
                        break;
                    }
                    case "special_offer_canvas":
                        AppInfo.specialOfferCanvas = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "special_offer_canvas4":
                        AppInfo.specialOfferCanvas4 = AppInfo.appCaps.getBoolean(key);
                        break;
                    // These two keys override server endpoints in ServerURL, so later requests go
                    // to the configured hosts.
                    case "upload_image_server_jp":
                        ServerURL.UPLOAD_IMAGE_SERVER_JP = AppInfo.appCaps.getString(key);
                        break;
                    case "set_order_info_server_jp":
                        ServerURL.SET_ORDER_INFO_SERVER_JP = AppInfo.appCaps.getString(key);
                        break;
                    case "ig_client_id":
                        AppInfo.InstagramClientID = AppInfo.appCaps.getString(key);
                        break;
                    case "use_google_sign_in":
                        AppInfo.useGoogleSignIn = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "public_thumb_name":
                        AppInfo.publicThumbName = AppInfo.appCaps.getString(key);
                        break;
                    case "ig_new_api":
                        AppInfo.InstagramNewApi = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "show_google_auto_backup":
                        AppInfo.showGoogleAutoBackup = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "upload_image_by_okhttp_meshcanvas":
                        AppInfo.uploadImageByOkhttp = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "show_terms":
                        AppInfo.showTerms = AppInfo.appCaps.getBoolean(key);
                        break;
                }

            }

            // Applied after the loop so the result does not depend on key order: with
            // referral_enable false, all four banner flags end up false.
            AppInfo.referralHeader = AppInfo.referralHeader && AppInfo.referralEnable;
            AppInfo.referralFooter = AppInfo.referralFooter && AppInfo.referralEnable;
            AppInfo.rewardHeader = AppInfo.rewardHeader && AppInfo.referralEnable;
            AppInfo.rewardFooter = AppInfo.rewardFooter && AppInfo.referralEnable;

            // Runs after every AppInfo value is in place, so wording built from them sees the new
            // values.
            WordingModels.updateWording();

        } catch (JSONException e) {
            // Reached on the first unreadable value, which also skips the masking and wording
            // update above.
            e.printStackTrace();
        }

    }

    /**
     * Fetches the frame/border config. On success it stores the reply in AppInfo.borderInfo and
     * shows any server message. Timeouts and errors go to showNetworkError case 1, which loads the
     * built-in AppInfo.frameConfig instead. The complete callback ends the loading spinner and
     * continues the chain with updateBadge.
     */
    void getFrameConfig() {

        Map<String, String> dataTmp = new HashMap<>(2);

        dataTmp.put("ver_no", "DROID_#_" + AppInfo.appVersion);
        dataTmp.put("app_index", AppInfo.appIndex);

        Util.ajaxArgs mAjaxArgs = new Util.ajaxArgs(ServerURL.FRAME_CONFIG, dataTmp, null, 0);
        Util.ajax(mAjaxArgs, new Util.ajaxCallback() {

            @Override
            public void success(String myResponse) {

                try {

                    // Replaces the border config as a whole; a parse failure keeps the earlier
                    // one.
                    AppInfo.borderInfo = new JSONObject(myResponse);

                    // The server message is shown only after both config requests have produced
                    // their data.
                    showInfo();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void complete() {

                // Last flag of the startup chain.
                frameConfigReady = true;

                // Matches the start in onCreateView.
                Main.mSpinner.stop();

                // Update the order badge
                updateBadge();
            }

            @Override
            public void timeout(int retryNum) {
                // Errorcase 1 marks a frame config failure.
                showNetworkError(WordingModels.wordingCurrent.network_timeout_msg, retryNum, 1);
            }

            @Override
            public void error(int retryNum) {
                showNetworkError(WordingModels.wordingCurrent.network_error_msg, retryNum, 1);
            }

            @Override
            public void onProgress(int progress) {

            }

        });
    }

    /**
     * Refreshes the order badge in the navigation bar and then continues the chain. A logged-in
     * user's stored email and password are sent to the badge service, while a guest gets a badge
     * of 0. Either way, the first run fetches supported countries, which in turn starts the album
     * scan, and later runs start the scan directly.
     */
    void updateBadge() {

        // A missing key counts as logged out.
        if (Main.localStorage.getBoolean("userLogin", false)) {

            Map<String, String> dataTmp = new HashMap<>(4);
            dataTmp.put("umail", Main.localStorage.getString("userEmail", "").trim());
            // The stored email is trimmed; the password is sent exactly as stored.
            dataTmp.put("upwd", Main.localStorage.getString("userPassword", ""));
            dataTmp.put("app", "1");
            dataTmp.put("ver_no", "DROID_#_" + AppInfo.appVersion);
            Util.ajaxArgs mAjaxArgs = new Util.ajaxArgs(ServerURL.GET_BADGE, dataTmp, null, 0);
            Util.ajax(mAjaxArgs, new Util.ajaxCallback() {
                @Override
                public void success(String myResponse) {
                    try {

                        JSONObject badgeResponse = new JSONObject(myResponse);

                        // Only flag 0 updates the badge; any other flag leaves the badge
                        // unchanged.
                        if (badgeResponse.getInt("flag") == 0) {
                            AppInfo.badgeNum = badgeResponse.getInt("num");
                            // Update badge
                            Main.mNaviBar.updateBadge();
                        }

                    } catch (JSONException ignored) {

                    }
                }

                @Override
                public void complete() {
                    // Load supported countries once
                    if (Main.localStorage.getBoolean("parseAddress", true)) {
                        // The spinner covers the country request and is stopped in its complete
                        // callback.
                        Main.mSpinner.start();
                        // Cleared before the request is sent, so the country list is fetched at
                        // most once per install, whether or not the request succeeds.
                        Main.localStorageW.putBoolean("parseAddress", false).apply();
                        getSupportCountry();
                    } else {
                        // Start to handle albums
                        checkAlbum(-1, false);
                    }
                }

                @Override
                public void timeout(int retryNum) {

                }

                @Override
                public void error(int retryNum) {

                }

                @Override
                public void onProgress(int progress) {

                }
            });
        } else {
            // Guests have no orders, so the badge is cleared without a request.
            AppInfo.badgeNum = 0;
            Main.mNaviBar.updateBadge();

            // Same first-run branch as the logged-in path.
            if (Main.localStorage.getBoolean("parseAddress", true)) {
                Main.mSpinner.start();
                Main.localStorageW.putBoolean("parseAddress", false).apply();
                getSupportCountry();
            } else {
                checkAlbum(-1, false);
            }
        }
    }

    /* COUNTRY MODEL */
    void getSupportCountry() {

        // Fetches the supported country list. The server reply, or on timeout or error the
        // built-in AppInfo.countryConfig string, is decoded into AppInfo.supportCountryInfo. The
        // complete callback stops the spinner and starts the album scan.
        Map<String, String> dataTmp = new HashMap<>(2);

        dataTmp.put("ver_no", "DROID_#_" + AppInfo.appVersion);
        dataTmp.put("app_index", AppInfo.appIndex);

        Util.ajaxArgs ajaxArgs = new Util.ajaxArgs(ServerURL.GET_COUNTRY, dataTmp, null, 0);
        Util.ajax(ajaxArgs, new Util.ajaxCallback() {
            @Override
            public void success(String countryResponse) {

                // Decoding also rebuilds the saved address and payment entries.
                decodeCountryInfo(countryResponse);
            }

            // The built-in config has the same format as the server reply, so the same decoder
            // handles both.
            @Override
            public void timeout(int retryNum) {

                // Fall back to the default country config
                decodeCountryInfo(AppInfo.countryConfig);
            }

            @Override
            public void error(int retryNum) {

                // Fall back to the default country config
                decodeCountryInfo(AppInfo.countryConfig);
            }

            // The album scan is the last step of the startup chain.
            @Override
            public void complete() {

                Main.mSpinner.stop();

                checkAlbum(-1, false);
            }

            @Override
            public void onProgress(int progress) {

            }

        });

    }

    /**
     * Parses a country config: city and state type names, countries with optional excluded product
     * ids, and district lists keyed by country. It then rebuilds the address and payment lists
     * from stored fields. Any missing key or wrong type throws, which leaves supportCountryInfo
     * partly filled and skips both list rebuilds.
     */
    void decodeCountryInfo(String countryResponse) {

        try {

            JSONObject countryResult = new JSONObject(countryResponse);

            // A fresh object, so decoding twice never appends to an old list.
            AppInfo.supportCountryInfo = new CountryInfo();

            JSONArray cityTypeResponse = countryResult.getJSONArray("cityType");
            for (int i = 0; i < cityTypeResponse.length(); i++) {
                AppInfo.supportCountryInfo.cityType.add(cityTypeResponse.getString(i));
            }

            JSONArray stateTypeResponse = countryResult.getJSONArray("stateType");
            for (int i = 0; i < stateTypeResponse.length(); i++) {
                AppInfo.supportCountryInfo.stateType.add(stateTypeResponse.getString(i));
            }

            // Every country object needs name, abbr, postCode, cityType, stateType, select, code
            // and telLen.
            JSONArray countryArray = countryResult.getJSONArray("country");
            for (int i = 0; i < countryArray.length(); i++) {
                JSONObject countryItem = (JSONObject) countryArray.get(i);

                CountryInfo.countryItem countryItemInfo = new CountryInfo.countryItem(
                        countryItem.getString("name"),
                        countryItem.getString("abbr"),
                        countryItem.getBoolean("postCode"),
                        countryItem.getInt("cityType"),
                        countryItem.getInt("stateType"),
                        countryItem.getBoolean("select"),
                        countryItem.getString("code"),
                        countryItem.getInt("telLen"));

                // "exc" is optional; when present and non-empty it lists product ids excluded for
                // that country.
                if (countryItem.has("exc")) {
                    JSONArray countryExc = countryItem.getJSONArray("exc");
                    if (countryExc.length() > 0) {
                        countryItemInfo.excludeProducts = new int[countryExc.length()];
                        for (int k = 0; k < countryExc.length(); k++) {
                            countryItemInfo.excludeProducts[k] = countryExc.getInt(k);
                        }
                    }
                }

                // The same item goes into both lists; countryFull keeps the complete set.
                AppInfo.supportCountryInfo.countryFull.add(countryItemInfo);
                AppInfo.supportCountryInfo.country.add(countryItemInfo);
            }

            // Each key maps to an array of districts; districtSet stores the key with its list.
            JSONObject districtResponse = countryResult.getJSONObject("district");
            Iterator<String> keys = districtResponse.keys();
            while (keys.hasNext()) {
                String key = keys.next();

                JSONArray districtItemsResponse = districtResponse.getJSONArray(key);
                ArrayList<CountryInfo.districtItem> districtItems = new ArrayList<>();
                for (int i = 0; i < districtItemsResponse.length(); i++) {
                    JSONObject districtItemResponse = districtItemsResponse.getJSONObject(i);
                    // Without an English name, the local name serves both purposes.
                    if (districtItemResponse.has("ename")) {
                        districtItems.add(new CountryInfo.districtItem(
                                districtItemResponse.getString("name"),
                                districtItemResponse.getString("ename"),
                                districtItemResponse.getString("abbr")));
                    } else {
                        districtItems.add(new CountryInfo.districtItem(
                                districtItemResponse.getString("name"),
                                districtItemResponse.getString("name"),
                                districtItemResponse.getString("abbr")));
                    }
                }
                AppInfo.supportCountryInfo.district.add(new CountryInfo.districtSet(key, districtItems));
            }

            // Both lists depend on supportCountryInfo, so they are built only after it is
            // complete.
            parseAddressList();

            parsePaymentList();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds address entry 0 from stored receiver fields, falling back to the user's own names.
     * It checks every field the receiver's country requires. Only a complete address is added,
     * made active and passed to checkPostCode; an incomplete one leaves addressList empty.
     */
    void parseAddressList() {

        // A fresh list, so a failed check never leaves an old entry behind.
        addressList = AddressModels.newInstance();

        AddressModels.AddressModel addressItem = new AddressModels.AddressModel();
        addressItem.id = 0;
        addressItem.firstName = Main.localStorage.getString("receiverFirstName", "");
        // An empty receiver name falls back to the account name.
        addressItem.firstName = addressItem.firstName.length() == 0 ? Main.localStorage.getString("userFirstName", "") : addressItem.firstName;

        // Every required field below can clear this flag; the entry is still filled in so the
        // fields stay consistent.
        boolean valid = true;
        if (addressItem.firstName.trim().length() == 0) {
            valid = false;
        }

        addressItem.lastName = Main.localStorage.getString("receiverLastName", "");
        addressItem.lastName = addressItem.lastName.length() == 0 ? Main.localStorage.getString("userLastName", "") : addressItem.lastName;
        if (addressItem.lastName.trim().length() == 0) {
            valid = false;
        }

        // A missing receiver country makes the address invalid even though geoCountry is still
        // used for the lookups below.
        String tmpCountry = Main.localStorage.getString("receiverCountry", "");
        if (tmpCountry.length() == 0) {
            valid = false;
        }

        tmpCountry = tmpCountry.length() == 0 ? Main.localStorage.getString("geoCountry", "") : tmpCountry;

        addressItem.countryCode = tmpCountry;

        // The returned index is used directly, so Util.findCountryIndex must map the code to an
        // entry of the country list.
        int addressCountryInt = Util.findCountryIndex(tmpCountry);
        CountryInfo.countryItem mCountry = AppInfo.supportCountryInfo.country.get(addressCountryInt);
        addressItem.country = mCountry.name;

        // Address1 ~ Address2
        addressItem.address1 = Main.localStorage.getString("receiverAddress1", "");
        // trim() means a blank line of spaces counts as empty.
        if (addressItem.address1.trim().length() == 0) {
            valid = false;
        }
        addressItem.address2 = Main.localStorage.getString("receiverAddress2", "");

        // City
        if (mCountry.cityType != -1) {
            // A cityType of -1 means the country has no city field.
            addressItem.city = Main.localStorage.getString("receiverCity", "");
            if (addressItem.city.trim().length() == 0) {
                valid = false;
            }
        }

        // State
        if (mCountry.select) {
            // Countries with "select" pick the state from a district list, located by the same
            // country code.
            int addressStateInt = Util.findDistrictIndex(tmpCountry);
            ArrayList<CountryInfo.districtItem> districtItem = AppInfo.supportCountryInfo.district.get(addressStateInt).districts;
            // -1 means no state was ever chosen: the address is invalid and district 0 is used so
            // the state fields still have values.
            int districtSelect = Main.localStorage.getInt("receiverStateSelect", -1);
            if (districtSelect == -1) {
                valid = false;
                districtSelect = 0;
            }
            addressItem.stateSelectFull = districtItem.get(districtSelect).name;
            // US entries use the abbreviation for all three state forms, e.g. "CA".
            if (addressItem.countryCode.equals("US")) {
                addressItem.stateSelect = districtItem.get(districtSelect).abbr;
                addressItem.stateSelectE = addressItem.stateSelect;
                addressItem.stateSelectCode = addressItem.stateSelect;
            } else {
                // Other countries keep the local and English names, and the code falls back to the
                // English name when the abbreviation is empty.
                addressItem.stateSelect = districtItem.get(districtSelect).name;
                addressItem.stateSelectE = districtItem.get(districtSelect).ename;
                addressItem.stateSelectCode = districtItem.get(districtSelect).abbr.length() == 0 ? addressItem.stateSelectE : districtItem.get(districtSelect).abbr;
            }
        } else {
            addressItem.stateSelectFull = "";
            addressItem.stateSelect = "";
            addressItem.stateSelectE = "";
            addressItem.stateSelectCode = "";
        }

        // Free-text state input is required only for countries that have a state type but no
        // district list.
        if (mCountry.stateType != -1 && !mCountry.select) {
            addressItem.stateInput = Main.localStorage.getString("receiverStateInput", "");
            if (addressItem.stateInput.trim().length() == 0) {
                valid = false;
            }
        } else {
            addressItem.stateInput = "";
        }

        // Zip code
        if (mCountry.postCode) {
            // Zip codes are required only where the country's postCode is true.
            addressItem.zipCode = Main.localStorage.getString("receiverZIPCode", "");
            if (addressItem.zipCode.trim().length() == 0) {
                valid = false;
            }
        } else {
            addressItem.zipCode = "";
        }

        // telLen 0 or below means any non-empty phone is accepted.
        int phoneLen = AppInfo.supportCountryInfo.country.get(addressCountryInt).telLen;

        addressItem.phone = Main.localStorage.getString("receiverPhone", "");
        addressItem.phoneCode = mCountry.code;
        // Example: telLen 10 and the stored phone "555123" (6 characters) make the address
        // invalid.
        if (addressItem.phone.trim().length() == 0 || (phoneLen > 0 && addressItem.phone.trim().length() != phoneLen)) {
            valid = false;
        }

        // Only a complete address becomes the active entry and has its post code checked.
        if (valid) {
            addressList.add(addressItem);
            addressList.activeId = 0;
            checkPostCode();
        }

    }

    // Verify the saved post code
    void checkPostCode() {

        // Sends entry 0's country and zip code to the post code service. The server's "result"
        // replaces the zip code, and the list is saved only when the reply's flag is 0. It
        // requires parseAddressList to have added entry 0, and failures are ignored.
        Main.mSpinner.start();

        Map<String, String> dataTmp = new HashMap<>(2);
        dataTmp.put("country_code", addressList.getById(0).countryCode);
        dataTmp.put("post_code", addressList.getById(0).zipCode);

        Util.ajaxArgs ajaxArgs = new Util.ajaxArgs(ServerURL.CHECK_POSTCODE, dataTmp, null, 0);
        Util.ajax(ajaxArgs, new Util.ajaxCallback() {
            @Override
            public void success(String myResponse) {

                try {

                    JSONObject mResponse = new JSONObject(myResponse);

                    // The returned code replaces the stored one before the flag is checked, so the
                    // in-memory entry changes even when the list is not saved.
                    addressList.getById(0).zipCode = mResponse.getString("result");

                    // Only a confirmed code is persisted through Util.saveAddressList.
                    if (mResponse.getInt("flag") == 0) {
                        Util.saveAddressList(addressList);
                    }

                } catch (JSONException e) {

                }

            }

            @Override
            public void complete() {
                Main.mSpinner.stop();
            }

            @Override
            public void timeout(int retryNum) {
            }

            @Override
            public void error(int retryNum) {
            }

            @Override
            public void onProgress(int progress) {

            }

        });

    }

    /**
     * Builds payment entry 0 from the stored account first name, last name and email. It is added,
     * made active and saved only when all three are non-empty; unlike the address check, these
     * fields are not trimmed.
     */
    void parsePaymentList() {

        paymentList = PaymentModels.newInstance();

        PaymentModels.PaymentModel paymentItem = new PaymentModels.PaymentModel();

        paymentItem.id = 0;
        paymentItem.firstName = Main.localStorage.getString("userFirstName", "");
        paymentItem.firstName = paymentItem.firstName.length() == 0 ? Main.localStorage.getString("userFirstName", "") : paymentItem.firstName;

        // Any empty field leaves paymentList empty.
        boolean valid = true;
        if (paymentItem.firstName.length() == 0) {
            valid = false;
        }

        paymentItem.lastName = Main.localStorage.getString("userLastName", "");
        if (paymentItem.lastName.length() == 0) {
            valid = false;
        }

        paymentItem.email = Main.localStorage.getString("userEmail", "");
        if (paymentItem.email.length() == 0) {
            valid = false;
        }

        // A valid entry is saved straight away; no server check is made.
        if (valid) {
            paymentList.add(paymentItem);
            paymentList.activeId = 0;
            Util.savePaymentList(paymentList);
        }

    }

    /**
     * Handles a failed request. errorCase 0 is app caps, 1 is frame config and 2 is magnet stock.
     * The first failure while the fragment is attached fetches the server status and restores the
     * stored caps (case 0 only), shows a toast and sets warned. Every later failure, or any
     * failure while detached, only runs the case 1 or case 2 fallback silently.
     */
    void showNetworkError(String alertMsg, int retryNum, int errorCase) {

        // warned makes the toast and the case-0 recovery run at most once per page instance.
        if (!warned && isAdded()) {

            // Only an app-caps failure triggers the status request and the restore from storage.
            if (errorCase == 0) {

                // Server status
                getServerStatus();

                try {
                    // Loads the reply that the last successful getAppCaps stored; an empty value
                    // fails to parse and leaves the caps unchanged.
                    AppInfo.appConfig = Main.localStorage.getString("AppConfig", "");
                    AppInfo.appCaps = new JSONObject(AppInfo.appConfig);

                    updateAppInfo();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // The toast is shown for every case on the first failure.
            Util.showToast(mView, alertMsg, Toast.LENGTH_SHORT);

            // Frame config falls back to the built-in AppInfo.frameConfig, and the server message
            // can still be shown.
            if (errorCase == 1) {
                try {

                    AppInfo.borderInfo = new JSONObject(AppInfo.frameConfig);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                showInfo();
            } else if (errorCase == 2) {
                // Magnet stock failure still continues to the product page with the stock values
                // already held.
                setNavigator();
            }

            // Also stops showInfo from showing a server message for the rest of this page's life.
            warned = true;

        } else {
            // Later failures repeat only the fallbacks, with no toast.
            if (errorCase == 1) {
                try {

                    AppInfo.borderInfo = new JSONObject(AppInfo.frameConfig);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                showInfo();
            } else if (errorCase == 2) {
                setNavigator();
            }
        }

    }

    /**
     * Shows the server message from app caps as one of three dialogs: with a custom button, with a
     * share button, or a plain alert. It requires caps ready, a non-empty message, a live activity
     * and no earlier network warning; otherwise it only marks the info as shown.
     */
    void showInfo() {

        String infoTitle = Util.getJSONString(AppInfo.appCaps, "app_msg_title", WordingModels.wordingCurrent.choose_product_appMsgTitle);
        String infoMsg = Util.getJSONString(AppInfo.appCaps, "app_msg", "");
        String infoBtn = Util.getJSONString(AppInfo.appCaps, "app_msg_btn", "");
        String infoUrl = Util.getJSONString(AppInfo.appCaps, "app_msg_url", "");
        String infoShare = Util.getJSONString(AppInfo.appCaps, "app_msg_share", "");

        // Missing or unreadable "app_ok" counts as true, so a bad value never closes the app.
        boolean appOk = true;
        try {
            appOk = AppInfo.appCaps.getBoolean("app_ok");
        } catch (Exception ignored) {

        }

        // A network warning suppresses the message entirely, not just the toast.
        if (appCapsReady && infoMsg.length() > 0 && !Main.mActivity.isFinishing() && !warned) {
            // A custom button takes priority over a share button.
            if (infoBtn.length() > 0) {

                // appOk is assigned twice, so it is not effectively final; this copy is what the
                // anonymous listener can capture.
                final boolean finalAppOk = appOk;

                new Alert("confirm")
                        .setTitleText(infoTitle)
                        .setMsg(infoMsg)
                        .setLeftButton(appOk ? WordingModels.wordingCurrent.alert_ok : WordingModels.wordingCurrent.alert_leave, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                // When the app is flagged not OK, the left button reads as "leave"
                                // and ends the process after saving AppInfo.logInfo, so the log
                                // survives the exit.
                                if (!finalAppOk) {
                                    // Store log info
                                    Main.localStorageW.putString("logInfo", AppInfo.logInfo).apply();

                                    // Exit program
                                    Main.mActivity.finish();
                                    // System.exit(0) ends the whole process, not just the
                                    // activity.
                                    System.exit(0);
                                } else {
                                    AppInfo.infoShown = true;
                                }
                            }
                        })
                        .setRightButton(infoBtn, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                // An empty URL still dismisses the dialog without opening
                                // anything.
                                if (infoUrl.length() > 0) {
                                    Util.openLink(infoUrl);
                                }

                                AppInfo.infoShown = true;
                            }
                        })
                        .setDismissible(0)
                        .show();

            } else if (infoShare.length() > 0) {

                // The share text falls back to the title plus the message, and the image to an
                // empty string.
                new Alert("confirm")
                        .setTitleText(infoTitle)
                        .setMsg(infoMsg)
                        .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {

                                AppInfo.infoShown = true;

                            }
                        })
                        .setRightButton(infoShare, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {

                                Util.NewLog("ChooseProduct", "Share Msg");
                                Util.socialShare(
                                        "",
                                        infoTitle,
                                        Util.getJSONString(AppInfo.appCaps, "app_msg_share_text", infoTitle + "\n" + infoMsg),
                                        Util.getJSONString(AppInfo.appCaps, "app_msg_share_url", "https://shop.example/app"),
                                        Util.getJSONString(AppInfo.appCaps, "app_msg_share_img", ""),
                                        new Util.shareCallback() {
                                            @Override
                                            public void complete() {
                                                // With "app_msg_share_hold" true, the dialog is
                                                // shown again after every completed share.
                                                if (Util.getJSONBoolean(AppInfo.appCaps, "app_msg_share_hold", false)) {
                                                    showInfo();
                                                }
                                            }
                                        }
                                );

                                AppInfo.infoShown = true;

                            }
                        })
                        .setDismissible(0)
                        .show();

            } else {
                // Plain message with a single OK button.
                new Alert("alert")
                        .setTitleText(infoTitle)
                        .setMsg(infoMsg)
                        .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {

                                AppInfo.infoShown = true;

                            }
                        })
                        .show();
            }
        } else {
            // Also reached when the caps are not ready yet, so no message is pending for later.
            AppInfo.infoShown = true;
        }

    }

    /**
     * Entry point when the user picks a product by index into ProductInfo.products. Without the
     * image permission, it saves the choice and re-enters through the album scan. Otherwise it
     * resets the order, makes the product current, and shows a same-id warning or the product's
     * info alert before navigateProduct.
     */
    void setProduct(final int tag, final boolean goIntro) {

        // Only a denied permission takes this branch; the scan's callback calls setProduct again
        // with the same tag.
        if (ActivityCompat.checkSelfPermission(Main.mContext, AppInfo.imagePermission) == PackageManager.PERMISSION_DENIED) {

            // Saved for onStart in case the user grants the permission in system settings instead.
            tagG = tag;
            goIntroG = goIntro;

            // If albumArray is already non-empty, checkAlbum just sets albumReady and nothing
            // re-enters setProduct.
            checkAlbum(tag, goIntro);
        } else {

            // Starts a scan only if albums are still empty; -1 keeps it from navigating a second
            // time.
            checkAlbum(-1, false);

            // Reset ordering
            OrderModel.resetInstance();

            // nameL is also the key that updateProductInfo uses for its caps lookups.
            Util.updateLog("User choose product " + ProductInfo.products.get(tag).nameL);

            // Update current product
            ProductInfo.setCurProduct(tag);

            // Warns when this device's id equals the stored referral sharer id; an empty id never
            // matches. The alert's OK continues navigation.
            if (AppInfo.uniqueId.equals(Main.localStorage.getString("ReferralSharerId", "")) && AppInfo.uniqueId.length() > 0 && AppInfo.showSameIdWarn) {

                new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.choose_product_same_id_warn)
                        .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {

                                navigateProduct(goIntro);

                            }
                        })
                        .show();
            } else if (ProductInfo.products.get(tag).infoType != 0 && !goIntro) {

                // The product's info text from caps. infoType 1 continues after OK, while any
                // other non-zero type shows the text and stays on this page. Opening the intro
                // (goIntro) skips this alert.
                new Alert("alert")
                        .setMsg(ProductInfo.products.get(tag).info)
                        .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                if (ProductInfo.products.get(tag).infoType == 1) {
                                    navigateProduct(goIntro);
                                }
                            }
                        })
                        .show();
            } else {
                // No warning and no info: go straight on.
                navigateProduct(goIntro);
            }
        }

    }

    /**
     * Stops the gallery and clears the pending timeout, then chooses the next page. The
     * introduction page is used only when the product has introduction content and the intro was
     * requested; otherwise the album chooser. The magnet product first checks stock.
     */
    void navigateProduct(boolean goIntro) {

        // Marks the gallery as stopped for the rest of this page's life.
        stopGallery = true;
        Util.clearTimeout(mHandler);

        // Determine next page name
        if (!ProductInfo.curProduct.productIntroduction.isEmpty()) {
            // goIntro is true only from the info icon on a product row.
            if (goIntro) {
                Util.NewLog("ChooseProduct", "View Intro");
                nextPageName = "ProductIntroduction";
            } else {
                Util.NewLog("ChooseProduct", "Go Album");
                nextPageName = "ChooseAlbum";
            }
        } else {
            Util.NewLog("ChooseProduct", "Go Album");
            nextPageName = "ChooseAlbum";
        }

        // Compared against the exact string "magnet".
        if (ProductInfo.curProduct.productName.equals("magnet")) {
            Main.mSpinner.start();
            checkMagnet();
        } else {
            setNavigator();
        }

    }

    // Magnet product check stock
    void checkMagnet() {

        // Fetches stock counts for the magnet product and stores them in
        // AppInfo.magnetStock[0..3], using 0 for any key missing from the reply. It then
        // navigates. A parse failure, timeout or error goes to showNetworkError case 2, which
        // navigates anyway.
        Map<String, String> dataTmp = new HashMap<>(2);

        dataTmp.put("ver_no", "DROID_#_" + AppInfo.appVersion);
        dataTmp.put("app_index", AppInfo.appIndex);

        Util.ajaxArgs ajaxArgs = new Util.ajaxArgs(ServerURL.GET_MAGNET_ITEM, dataTmp, null, 0);
        Util.ajax(ajaxArgs, new Util.ajaxCallback() {
            @Override
            public void success(String myResponse) {
                try {

                    JSONObject postResponse = new JSONObject(myResponse.trim());

                    // The four keys map in order to slots 0 to 3; the page that reads magnetStock
                    // relies on that order.
                    AppInfo.magnetStock[0] = Util.getJSONInt(postResponse, "5000", 0);
                    AppInfo.magnetStock[1] = Util.getJSONInt(postResponse, "5002", 0);
                    AppInfo.magnetStock[2] = Util.getJSONInt(postResponse, "5004", 0);
                    AppInfo.magnetStock[3] = Util.getJSONInt(postResponse, "5005", 0);

                    // Go to product page
                    setNavigator();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A bad reply still leads to setNavigator through the case-2 fallback.
                    showNetworkError(WordingModels.wordingCurrent.network_error_msg, 0, 2);
                }
            }

            @Override
            public void complete() {
                Main.mSpinner.stop();
            }

            @Override
            public void timeout(int retryNum) {
                showNetworkError(WordingModels.wordingCurrent.network_timeout_msg, retryNum, 2);
            }

            @Override
            public void error(int retryNum) {
                showNetworkError(WordingModels.wordingCurrent.network_error_msg, retryNum, 2);
            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    /**
     * Leaves the page once albums are ready: logs a content-view event to Facebook, to AppsFlyer
     * when enabled and to Firebase, then navigates to nextPageName. Until albumReady is true it
     * keeps the spinner on and calls itself again every 100 ms through a Handler, with no limit on
     * the number of retries.
     */
    void setNavigator() {

        // Any pending server message counts as shown once the user moves on.
        AppInfo.infoShown = true;

        if (albumReady) {

            // Logging needs a context; navigation still happens without one.
            if (getContext() != null) {

                String productName = ProductInfo.curProduct.nameShort;
                String productId = String.valueOf(ProductInfo.curProduct.productId);

                // All three trackers receive the product's short name and numeric id as strings.
                AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                Bundle fbParams = new Bundle();

                fbParams.putString("fb_content", productName);
                fbParams.putString("fb_content_id", productId);

                logger.logEvent("fb_mobile_content_view", fbParams);

                // AppsFlyer is used only when AppInfo.useAppsFlyer is set.
                if (AppInfo.useAppsFlyer) {

                    Map<String, Object> eventValue = new HashMap<>();

                    eventValue.put("af_content_type", productName);
                    eventValue.put("af_content_id", productId);
                    AppsFlyerLib.getInstance().trackEvent(getContext(), "af_content_view", eventValue);
                }

                // Firebase analytics
                Bundle bundle = new Bundle();
                bundle.putString("item_name", productName);
                bundle.putString("item_id", productId);
                // The Firebase event uses the item_name and item_id parameters.
                Main.mFirebaseAnalytics.logEvent("view_item", bundle);
            }

            // The spinner started below while the albums load stops as the page changes.
            Main.mSpinner.stop();
            // The spinner is stopped here because the retry branch below starts it on every pass.
            Main.navigate(nextPageName, 1);

        } else {

            // The albumArray is not ready, retry later
            Main.mSpinner.start();
            // The new Handler uses the looper of the calling thread, so the retry runs on that
            // thread 100 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNavigator();
                }
            }, 100);

        }

    }

    /**
     * Overwrites one shared ProductInfo.Product with values from app caps before its row is drawn.
     * This covers prices, discounts, limits and switches for known product names, then border
     * defaults, introduction content, display texts and the info alert. Each price and limit read
     * passes the current value as the fallback, so a missing key keeps it. currentIndex is the
     * product's index in ProductInfo.products and BorderColorInfo.border.
     */
    void updateProductInfo(ProductInfo.Product currentProduct, int currentIndex) {

        // Override price parameters from app caps
        switch (currentProduct.nameL) {
            // The canvas cases all follow one pattern: "<name>_price" is the unit price and
            // "<name>_onemore_price" is the price of one more unit, stored as a discount amount.
            case "canvas":
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "canvas_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "canvas_onemore_discount_en", currentProduct.price.discountMode);
                // Discount is the difference between the two prices: canvas_price 39.99 and
                // canvas_onemore_price 29.99 give 10.00, and a missing onemore price gives 0.
                currentProduct.price.discount = currentProduct.price.addPrice -
                        Util.getJSONFloat(AppInfo.appCaps, "canvas_onemore_price", currentProduct.price.addPrice);

                currentProduct.price.discountShow = Util.getJSONInt(AppInfo.appCaps, "canvas_discount_show", currentProduct.price.discountShow);
                currentProduct.price.discountInfo = Util.getJSONString(AppInfo.appCaps, "canvas_discount_info", currentProduct.price.discountInfo);

                // Canvas products enable filters and coupons unless caps set the key to something
                // other than 1.
                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "canvas_filter_enable", 1) == 1;
                currentProduct.couponEnable = Util.getJSONInt(AppInfo.appCaps, "canvas_coupon_enable", 1) == 1;
                break;
            case "canvas_US":
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "canvas_US_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "canvas_US_onemore_discount_en", currentProduct.price.discountMode);
                currentProduct.price.discount = currentProduct.price.addPrice -
                        Util.getJSONFloat(AppInfo.appCaps, "canvas_US_onemore_price", currentProduct.price.addPrice);

                currentProduct.price.discountShow = Util.getJSONInt(AppInfo.appCaps, "canvas_US_discount_show", currentProduct.price.discountShow);
                currentProduct.price.discountInfo = Util.getJSONString(AppInfo.appCaps, "canvas_US_discount_info", currentProduct.price.discountInfo);

                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "canvas_US_filter_enable", 1) == 1;
                currentProduct.couponEnable = Util.getJSONInt(AppInfo.appCaps, "canvas_US_coupon_enable", 1) == 1;
                break;
            case "canvas_USsp":
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "canvas_USsp_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "canvas_USsp_onemore_discount_en", currentProduct.price.discountMode);
                currentProduct.price.discount = currentProduct.price.addPrice -
                        Util.getJSONFloat(AppInfo.appCaps, "canvas_USsp_onemore_price", currentProduct.price.addPrice);

                currentProduct.price.discountShow = Util.getJSONInt(AppInfo.appCaps, "canvas_USsp_discount_show", currentProduct.price.discountShow);
                currentProduct.price.discountInfo = Util.getJSONString(AppInfo.appCaps, "canvas_USsp_discount_info", currentProduct.price.discountInfo);

                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "canvas_USsp_filter_enable", 1) == 1;
                currentProduct.couponEnable = Util.getJSONInt(AppInfo.appCaps, "canvas_USsp_coupon_enable", 1) == 1;
                break;
            case "canvas4":
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "canvas4_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "canvas4_onemore_discount_en", currentProduct.price.discountMode);
                currentProduct.price.discount = currentProduct.price.addPrice -
                        Util.getJSONFloat(AppInfo.appCaps, "canvas4_onemore_price", currentProduct.price.addPrice);

                currentProduct.price.discountShow = Util.getJSONInt(AppInfo.appCaps, "canvas4_discount_show", currentProduct.price.discountShow);
                currentProduct.price.discountInfo = Util.getJSONString(AppInfo.appCaps, "canvas4_discount_info", currentProduct.price.discountInfo);

                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "canvas4_filter_enable", 1) == 1;
                currentProduct.couponEnable = Util.getJSONInt(AppInfo.appCaps, "canvas4_coupon_enable", 1) == 1;
                break;
            case "canvas4_US":
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "canvas4_US_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "canvas4_US_onemore_discount_en", currentProduct.price.discountMode);
                currentProduct.price.discount = currentProduct.price.addPrice -
                        Util.getJSONFloat(AppInfo.appCaps, "canvas4_US_onemore_price", currentProduct.price.addPrice);

                currentProduct.price.discountShow = Util.getJSONInt(AppInfo.appCaps, "canvas4_US_discount_show", currentProduct.price.discountShow);
                currentProduct.price.discountInfo = Util.getJSONString(AppInfo.appCaps, "canvas4_US_discount_info", currentProduct.price.discountInfo);

                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "canvas4_US_filter_enable", 1) == 1;
                currentProduct.couponEnable = Util.getJSONInt(AppInfo.appCaps, "canvas4_US_coupon_enable", 1) == 1;
                break;
            case "canvas4_USsp":
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "canvas4_USsp_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "canvas4_USsp_onemore_discount_en", currentProduct.price.discountMode);
                currentProduct.price.discount = currentProduct.price.addPrice -
                        Util.getJSONFloat(AppInfo.appCaps, "canvas4_USsp_onemore_price", currentProduct.price.addPrice);

                currentProduct.price.discountShow = Util.getJSONInt(AppInfo.appCaps, "canvas4_USsp_discount_show", currentProduct.price.discountShow);
                currentProduct.price.discountInfo = Util.getJSONString(AppInfo.appCaps, "canvas4_USsp_discount_info", currentProduct.price.discountInfo);

                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "canvas4_USsp_filter_enable", 1) == 1;
                currentProduct.couponEnable = Util.getJSONInt(AppInfo.appCaps, "canvas4_USsp_coupon_enable", 1) == 1;
                break;
            case "canvas6":
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "canvas6_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "canvas6_onemore_discount_en", currentProduct.price.discountMode);
                currentProduct.price.discount = currentProduct.price.addPrice -
                        Util.getJSONFloat(AppInfo.appCaps, "canvas6_onemore_price", currentProduct.price.addPrice);

                currentProduct.price.discountShow = Util.getJSONInt(AppInfo.appCaps, "canvas6_discount_show", currentProduct.price.discountShow);
                currentProduct.price.discountInfo = Util.getJSONString(AppInfo.appCaps, "canvas6_discount_info", currentProduct.price.discountInfo);

                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "canvas6_filter_enable", 1) == 1;
                currentProduct.couponEnable = Util.getJSONInt(AppInfo.appCaps, "canvas6_coupon_enable", 1) == 1;
                break;
            case "canvas5":
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "canvas5_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "canvas5_onemore_discount_en", currentProduct.price.discountMode);
                currentProduct.price.discount = currentProduct.price.addPrice -
                        Util.getJSONFloat(AppInfo.appCaps, "canvas5_onemore_price", currentProduct.price.addPrice);

                currentProduct.price.discountShow = Util.getJSONInt(AppInfo.appCaps, "canvas5_discount_show", currentProduct.price.discountShow);
                currentProduct.price.discountInfo = Util.getJSONString(AppInfo.appCaps, "canvas5_discount_info", currentProduct.price.discountInfo);

                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "canvas5_filter_enable", 1) == 1;
                currentProduct.couponEnable = Util.getJSONInt(AppInfo.appCaps, "canvas5_coupon_enable", 1) == 1;
                break;
            case "canvas3":
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "canvas3_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "canvas3_onemore_discount_en", currentProduct.price.discountMode);
                currentProduct.price.discount = currentProduct.price.addPrice -
                        Util.getJSONFloat(AppInfo.appCaps, "canvas3_onemore_price", currentProduct.price.addPrice);

                currentProduct.price.discountShow = Util.getJSONInt(AppInfo.appCaps, "canvas3_discount_show", currentProduct.price.discountShow);
                currentProduct.price.discountInfo = Util.getJSONString(AppInfo.appCaps, "canvas3_discount_info", currentProduct.price.discountInfo);

                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "canvas3_filter_enable", 1) == 1;
                currentProduct.couponEnable = Util.getJSONInt(AppInfo.appCaps, "canvas3_coupon_enable", 1) == 1;
                break;
            case "canvas2":
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "canvas2_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "canvas2_onemore_discount_en", currentProduct.price.discountMode);
                currentProduct.price.discount = currentProduct.price.addPrice -
                        Util.getJSONFloat(AppInfo.appCaps, "canvas2_onemore_price", currentProduct.price.addPrice);

                currentProduct.price.discountShow = Util.getJSONInt(AppInfo.appCaps, "canvas2_discount_show", currentProduct.price.discountShow);
                currentProduct.price.discountInfo = Util.getJSONString(AppInfo.appCaps, "canvas2_discount_info", currentProduct.price.discountInfo);

                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "canvas2_filter_enable", 1) == 1;
                currentProduct.couponEnable = Util.getJSONInt(AppInfo.appCaps, "canvas2_coupon_enable", 1) == 1;
                break;
            // The photo print cases share max_photo_num and the album size warnings, and default
            // filters to off.
            case "photo4x6":
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "photo4x6_pic_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "photo4x6_discount_mode", currentProduct.price.discountMode);
                currentProduct.price.discount = currentProduct.price.addPrice -
                        Util.getJSONFloat(AppInfo.appCaps, "photo4x6_price_discount", currentProduct.price.addPrice);
                // discountBase is read as an integer alongside the discount mode.
                currentProduct.price.discountBase = Util.getJSONInt(AppInfo.appCaps, "photo4x6_discount_base", currentProduct.price.discountBase);

                // The same max_photo_num key limits every photo print product.
                currentProduct.limit.max = Util.getJSONInt(AppInfo.appCaps, "max_photo_num", currentProduct.limit.max);

                // Album warning
                currentProduct.inputSize.shortSize = Util.getJSONInt(AppInfo.appCaps, "appInfo.warn_shortsize", currentProduct.inputSize.shortSize);
                currentProduct.inputSize.longSize = Util.getJSONInt(AppInfo.appCaps, "appInfo.warn_longsize", currentProduct.inputSize.longSize);

                // A default of 0 means photo filters stay off unless caps enable them.
                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "photo4x6_filter_enable", 0) == 1;
                break;
            case "photo4x4":
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "photo4x4_pic_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "photo4x4_discount_mode", currentProduct.price.discountMode);
                currentProduct.price.discount = currentProduct.price.addPrice -
                        Util.getJSONFloat(AppInfo.appCaps, "photo4x4_price_discount", currentProduct.price.addPrice);
                currentProduct.price.discountBase = Util.getJSONInt(AppInfo.appCaps, "photo4x4_discount_base", currentProduct.price.discountBase);

                currentProduct.limit.max = Util.getJSONInt(AppInfo.appCaps, "max_photo_num", currentProduct.limit.max);

                // Album warning
                currentProduct.inputSize.shortSize = Util.getJSONInt(AppInfo.appCaps, "appInfo.warn_shortsize", currentProduct.inputSize.shortSize);
                currentProduct.inputSize.longSize = Util.getJSONInt(AppInfo.appCaps, "appInfo.warn_longsize", currentProduct.inputSize.longSize);

                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "photo4x4_filter_enable", 0) == 1;
                break;
            case "photo5x5":
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "photo5x5_pic_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "photo5x5_discount_mode", currentProduct.price.discountMode);
                currentProduct.price.discount = currentProduct.price.addPrice -
                        Util.getJSONFloat(AppInfo.appCaps, "photo5x5_price_discount", currentProduct.price.addPrice);
                currentProduct.price.discountBase = Util.getJSONInt(AppInfo.appCaps, "photo5x5_discount_base", currentProduct.price.discountBase);

                currentProduct.limit.max = Util.getJSONInt(AppInfo.appCaps, "max_photo_num", currentProduct.limit.max);

                // Album warning
                currentProduct.inputSize.shortSize = Util.getJSONInt(AppInfo.appCaps, "appInfo.warn_shortsize", currentProduct.inputSize.shortSize);
                currentProduct.inputSize.longSize = Util.getJSONInt(AppInfo.appCaps, "appInfo.warn_longsize", currentProduct.inputSize.longSize);

                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "photo5x5_filter_enable", 0) == 1;
                break;
            case "photo5x7":
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "photo5x7_pic_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "photo5x7_discount_mode", currentProduct.price.discountMode);
                currentProduct.price.discount = currentProduct.price.addPrice -
                        Util.getJSONFloat(AppInfo.appCaps, "photo5x7_price_discount", currentProduct.price.addPrice);
                currentProduct.price.discountBase = Util.getJSONInt(AppInfo.appCaps, "photo5x7_discount_base", currentProduct.price.discountBase);

                currentProduct.limit.max = Util.getJSONInt(AppInfo.appCaps, "max_photo_num", currentProduct.limit.max);

                // Album warning
                currentProduct.inputSize.shortSize = Util.getJSONInt(AppInfo.appCaps, "appInfo.warn_shortsize", currentProduct.inputSize.shortSize);
                currentProduct.inputSize.longSize = Util.getJSONInt(AppInfo.appCaps, "appInfo.warn_longsize", currentProduct.inputSize.longSize);

                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "photo5x7_filter_enable", 0) == 1;
                break;
            // Book products price a base number of pages plus a price per extra page, and their
            // discount is taken from the base price rather than the page price.
            case "book3":
                currentProduct.limit.max = Util.getJSONInt(AppInfo.appCaps, "book3_max_photonum", currentProduct.limit.max);

                // The same key sets both the priced base page count and the minimum page count.
                currentProduct.price.baseNum = Util.getJSONInt(AppInfo.appCaps, "book3_base_page", currentProduct.price.baseNum);
                currentProduct.limit.min = Util.getJSONInt(AppInfo.appCaps, "book3_base_page", currentProduct.limit.min);
                currentProduct.price.basePrice = Util.getJSONFloat(AppInfo.appCaps, "book3_price", currentProduct.price.basePrice);
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "book3_page_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "book3_onemore_discount_en", currentProduct.price.discountMode);
                // Example: book3_price 30 and book3_onemore_price 25 give a discount of 5.
                currentProduct.price.discount = currentProduct.price.basePrice -
                        Util.getJSONFloat(AppInfo.appCaps, "book3_onemore_price", currentProduct.price.basePrice);

                // Album warning
                currentProduct.inputSize.shortSize = Util.getJSONInt(AppInfo.appCaps, "warn_shortsize_book1", currentProduct.inputSize.shortSize);
                currentProduct.inputSize.longSize = Util.getJSONInt(AppInfo.appCaps, "warn_longsize_book1", currentProduct.inputSize.longSize);

                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "book3_filter_enable", 0) == 1;
                break;
            case "book6":
                currentProduct.limit.max = Util.getJSONInt(AppInfo.appCaps, "book6_max_photonum", currentProduct.limit.max);

                currentProduct.price.baseNum = Util.getJSONInt(AppInfo.appCaps, "book6_base_page", currentProduct.price.baseNum);
                currentProduct.limit.min = Util.getJSONInt(AppInfo.appCaps, "book6_base_page", currentProduct.limit.min);
                currentProduct.price.basePrice = Util.getJSONFloat(AppInfo.appCaps, "book6_price", currentProduct.price.basePrice);
                currentProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, "book6_page_price", currentProduct.price.addPrice);

                currentProduct.price.discountMode = Util.getJSONInt(AppInfo.appCaps, "book6_onemore_discount_en", currentProduct.price.discountMode);
                currentProduct.price.discount = currentProduct.price.basePrice -
                        Util.getJSONFloat(AppInfo.appCaps, "book6_onemore_price", currentProduct.price.basePrice);

                // Album warning
                currentProduct.inputSize.shortSize = Util.getJSONInt(AppInfo.appCaps, "warn_shortsize_book1", currentProduct.inputSize.shortSize);
                currentProduct.inputSize.longSize = Util.getJSONInt(AppInfo.appCaps, "warn_longsize_book1", currentProduct.inputSize.longSize);

                currentProduct.filterEnable = Util.getJSONInt(AppInfo.appCaps, "book6_filter_enable", 0) == 1;
                break;
        }

        // Border and introduction data are looked up by "<nameL>_" prefixed keys.
        if (AppInfo.appCaps != null) {
            // Border information
            if (AppInfo.appCaps.has(currentProduct.nameL + "_default_border")) {
                try {

                    // A non-empty string array replaces the colour set of the product's first
                    // border entry; an empty one keeps it.
                    JSONArray borderDefault = AppInfo.appCaps.getJSONArray(currentProduct.nameL + "_default_border");
                    if (borderDefault.length() > 0) {
                        String[] borderArray = new String[borderDefault.length()];
                        for (int m = 0; m < borderDefault.length(); m++) {
                            borderArray[m] = borderDefault.getString(m);
                        }
                        // currentIndex must be a valid index into BorderColorInfo.border, and that
                        // entry must have at least one border.
                        BorderColorInfo.border.get(currentIndex).get(0).set = borderArray;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Product Introduction
            if (AppInfo.appCaps.has(currentProduct.nameL + "_intro_mesh")) {
                try {

                    // Each entry holds a "locale" and an "intro" array of elements with "id",
                    // "content", "type", "paddingH" (two numbers) and "marginV".
                    JSONArray introArr = AppInfo.appCaps.getJSONArray(currentProduct.nameL + "_intro_mesh");
                    if (introArr.length() > 0) {
                        for (int j = 0; j < introArr.length(); j++) {
                            JSONObject introObject = introArr.getJSONObject(j);
                            String objectLocale = introObject.getString("locale");
                            // A locale seen for the first time starts with an empty array that is
                            // grown below.
                            if (!currentProduct.productIntroduction.containsKey(objectLocale)) {
                                // No intro content
                                currentProduct.productIntroduction.put(objectLocale, new ProductInfo.IntroElement[0]);
                            }

                            JSONArray mContentArr = introObject.getJSONArray("intro");
                            // The last element's id is taken as the highest, so intro arrays must
                            // end with their largest id.
                            int contentLen = mContentArr.getJSONObject(mContentArr.length() - 1).getInt("id");
                            // Example: existing length 2 and last id 4 give a new array of length
                            // 5, with slots 2 to 4 filled with blank elements before the values
                            // are written.
                            if (contentLen >= currentProduct.productIntroduction.get(objectLocale).length) {
                                ProductInfo.IntroElement[] newArr = new ProductInfo.IntroElement[contentLen + 1];
                                System.arraycopy(currentProduct.productIntroduction.get(objectLocale), 0, newArr, 0, currentProduct.productIntroduction.get(objectLocale).length);
                                for (int k = currentProduct.productIntroduction.get(objectLocale).length; k <= contentLen; k++) {
                                    newArr[k] = new ProductInfo.IntroElement("", 1, new float[]{0f, 0f}, 0f);
                                }
                                currentProduct.productIntroduction.put(objectLocale, newArr);
                            }

                            // Elements are written into the slots matching their ids, so rendering
                            // twice updates entries in place rather than adding new ones.
                            for (int k = 0; k < mContentArr.length(); k++) {
                                JSONObject introElement = mContentArr.getJSONObject(k);
                                int introId = introElement.getInt("id");
                                JSONArray padding = introElement.getJSONArray("paddingH");
                                currentProduct.productIntroduction.get(objectLocale)[introId].content = introElement.getString("content");
                                currentProduct.productIntroduction.get(objectLocale)[introId].type = introElement.getInt("type");
                                currentProduct.productIntroduction.get(objectLocale)[introId].paddingH[0] = (float) padding.getDouble(0);
                                currentProduct.productIntroduction.get(objectLocale)[introId].paddingH[1] = (float) padding.getDouble(1);
                                currentProduct.productIntroduction.get(objectLocale)[introId].marginV = (float) introElement.getDouble("marginV");
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        // Override texts from app caps
        String productText = Util.getJSONString(AppInfo.appCaps, currentProduct.nameL + "_product_text", currentProduct.productText);
        // Text overrides are used only when non-empty; an empty string in caps keeps the built-in
        // text.
        String productSubText = Util.getJSONString(AppInfo.appCaps, currentProduct.nameL + "_product_subtext_mesh", currentProduct.productSubText);
        String productPickerText = Util.getJSONString(AppInfo.appCaps, currentProduct.nameL + "_product_picker_text", currentProduct.productPickerText);
        String productTextN = Util.getJSONString(AppInfo.appCaps, currentProduct.nameL + "_product_textN", currentProduct.productTextN);
        String productSubTextN = Util.getJSONString(AppInfo.appCaps, currentProduct.nameL + "_product_subtextN_mesh", currentProduct.productSubTextN);
        String priceText = Util.getJSONString(AppInfo.appCaps, currentProduct.nameL + "_price_text", currentProduct.priceText);

        // Empty results leave each text as it was.
        currentProduct.productText = productText.length() > 0 ? productText : currentProduct.productText;
        currentProduct.productSubText = productSubText.length() > 0 ? productSubText : currentProduct.productSubText;
        // Picker text falls back to the product's own picker text, then to its main text, so the
        // picker never shows an empty label when the product text is set.
        currentProduct.productPickerText = productPickerText.length() > 0 ? productPickerText : (currentProduct.productPickerText.length() > 0 ? currentProduct.productPickerText : currentProduct.productText);
        currentProduct.productTextN = productTextN.length() > 0 ? productTextN : currentProduct.productTextN;
        currentProduct.productSubTextN = productSubTextN.length() > 0 ? productSubTextN : currentProduct.productSubTextN;
        currentProduct.priceText = priceText.length() > 0 ? priceText : currentProduct.priceText;

        // Info type and content - for product user guide
        currentProduct.infoType = Util.getJSONInt(AppInfo.appCaps, currentProduct.nameL + "_info_type_mesh", 0);
        // Unlike the prices, infoType defaults to 0 and info to "", so a key removed from caps
        // also removes the alert in setProduct.
        currentProduct.info = Util.getJSONString(AppInfo.appCaps, currentProduct.nameL + "_info_mesh", "");

    }

    /* Render Product List */
    void renderProducts() {

        // Shows the content hidden in onCreateView and draws the whole page: banners, one row per
        // product in productListOrder, the product picker, gallery, order button, video, reviews,
        // footer and list footer, followed by a list-view analytics event.
        mView.findViewById(R.id.choose_product_content).setVisibility(View.VISIBLE);
        ((TextView) mView.findViewById(R.id.choose_product_content_header)).setVisibility(View.GONE);

        // Referral and reward banners on top
        renderReferralView(AppInfo.referralHeader, AppInfo.rewardHeader && AppInfo.rewardNum > 0,
                R.id.choose_product_referral_wrapper_top,
                R.id.choose_product_reward_wrapper_top);

        // Referral and reward banners at the bottom
        renderReferralView(AppInfo.referralFooter, AppInfo.rewardFooter && AppInfo.rewardNum > 0,
                R.id.choose_product_referral_wrapper_bottom,
                R.id.choose_product_reward_wrapper_bottom);

        // Dynamical product item
        LinearLayout contentList = mView.findViewById(R.id.choose_product_content_item);
        // getContext() must be non-null here; the app-caps complete callback checks getActivity()
        // before calling.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The order history button appears only when an order list has been stored and caps allow
        // showing orders.
        boolean availableOrder = Main.localStorage.getString("orderList", "").length() > 0 && AppInfo.showOrders;

        // True only when the order list is exactly {50}.
        AppInfo.singleProduct = AppInfo.productListOrder.length == 1 && AppInfo.productListOrder[0] == 50;

        // For a 1080 px page: content 994, row height 417, image 368 and text column 547 pixels.
        int contentWidth = Math.round(DimensionInfo.layout.pageWidth * 0.92f);
        int itemHeight = Math.round(contentWidth * 0.42f);
        int itemImageWidth = Math.round(contentWidth * 0.37f);
        int itemContentWidth = Math.round(contentWidth * 0.55f);

        // Product numbers that ProductInfo.getId cannot find (-1) are skipped, both for the rows
        // and for the picker below.
        for (int i = 0; i < AppInfo.productListOrder.length; i++) {

            // id is the index into ProductInfo.products, which setProduct, the click tags and the
            // picker all use.
            final int id = ProductInfo.getId(AppInfo.productListOrder[i]);
            if (id != -1) {

                final ProductInfo.Product currentProduct = ProductInfo.products.get(id);

                // Mutates the shared product before the row reads its texts and images.
                updateProductInfo(currentProduct, id);

                // Inflated without a parent, so the cell's layout params are set here explicitly.
                final View mProductItem = inflater.inflate(R.layout.choose_product_item, null);

                View mProductItemCell = mProductItem.findViewById(R.id.choose_product_item_cell);
                LinearLayout.LayoutParams cParams = (LinearLayout.LayoutParams) mProductItemCell.getLayoutParams();
                // Rows span the full page width at the computed height.
                cParams.width = DimensionInfo.layout.pageWidth;
                cParams.height = itemHeight;

                // Product click
                View mProductItemClick = mProductItem.findViewById(R.id.choose_product_item_click);

                View mProductItemContent = mProductItem.findViewById(R.id.choose_product_item_content);
                FrameLayout.LayoutParams cLParams = (FrameLayout.LayoutParams) mProductItemContent.getLayoutParams();
                cLParams.width = contentWidth;
                cLParams.height = itemImageWidth;

                // The click handler reads the id back from the tag after the 150 ms press
                // animation.
                mProductItemClick.setTag(id);
                mProductItemClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        view.startAnimation(AnimationModel.filterClick());
                        // The delay lets the click animation play before setProduct may show an
                        // alert or change pages.
                        Util.setTimeout(new Util.timeoutCallback() {
                            @Override
                            public void runCallback() {
                                int productTag = (int) view.getTag();
                                setProduct(productTag, false);
                            }
                        }, 150);
                    }
                });

                // Product image
                PicassoView productImage = mProductItem.findViewById(R.id.choose_product_item_image);
                // JP locales use the JP image when the product has one; otherwise the default
                // image.
                String src = currentProduct.image;


                if (currentProduct.imageJ.length() > 0 && Main.localStorage.getString("localeCountry", "").equals("JP")) {
                    src = currentProduct.imageJ;
                }

                productImage.setSize(itemImageWidth, itemImageWidth);
                productImage.setSource(src);

                // Product link
                final PicassoView productInfoIcon = mProductItem.findViewById(R.id.choose_product_item_link);
                productInfoIcon.setSize(DimensionInfo.font.naviFont, DimensionInfo.font.naviFont);
                productInfoIcon.setSource("/android_asset/product/question_circle_white.png");
                productInfoIcon.setTag(currentProduct.link);
                // The question icon opens the introduction: setProduct with goIntro true skips the
                // info alert.
                productInfoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setProduct(id, true);
                    }
                });

                // JP text is drawn at 90% size and its vertical offsets at 80%.
                float textRatio = 1.0f;
                float contentRatio = 1.0f;

                if (Main.localStorage.getString("localeCountry", "").equals("JP")) {
                    textRatio = 0.90f;
                }

                if (Main.localStorage.getString("localeCountry", "").equals("JP")) {
                    contentRatio = 0.80f;
                }

                // Product text
                TextView productText = mProductItem.findViewById(R.id.choose_product_item_text);
                FontManager.markAsDefaultFontContainer(productText);
                productText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DimensionInfo.font.chooseProductItemTitleFont * textRatio));

                TextView productSubText = mProductItem.findViewById(R.id.choose_product_item_subtext);
                FontManager.markAsDefaultFontContainer(productSubText);
                productSubText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DimensionInfo.font.chooseProductItemTextFont * textRatio));

                TextView productPrice = mProductItem.findViewById(R.id.choose_product_item_price);
                FontManager.markAsDefaultFontContainer(productPrice);
                productPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.chooseProductItemPriceFont);

                // Rows use the "N" text variants, and all three texts pass through parseText so
                // tags become spans.
                parseText(currentProduct.productTextN, productText);
                parseText(currentProduct.productSubTextN, productSubText);
                parseText(currentProduct.priceText, productPrice);

                // The footer font size doubles as the gap between image and text.
                int textPadding = DimensionInfo.font.footerFont;
                // Text views span the image and text columns, with left padding that pushes the
                // text past the image; with the numbers above, width 368 + 547 + gap and left
                // padding 368 + gap.
                productText.setWidth(itemImageWidth + itemContentWidth + textPadding);
                productText.setPadding(itemImageWidth + textPadding, Math.round(DimensionInfo.font.unitPadding * contentRatio), 0, 0);

                productSubText.setWidth(itemImageWidth + itemContentWidth + textPadding);
                // The subtitle's top padding places it below the title: unit font plus title font
                // plus unit padding, scaled by 0.8 for JP.
                productSubText.setPadding(itemImageWidth + textPadding, Math.round((DimensionInfo.font.unitFont + DimensionInfo.font.chooseProductItemTitleFont + DimensionInfo.font.unitPadding) * contentRatio), 0, 0);

                if (Main.localStorage.getString("localeCountry", "").equals("JP")) {
                    // JP subtitles get tighter line spacing.
                    productSubText.setLineSpacing(-5, 1);
                }

                productPrice.setWidth(itemImageWidth + itemContentWidth + textPadding);
                // The price sits at the bottom, with bottom padding equal to the unit padding.
                productPrice.setPadding(itemImageWidth + textPadding, 0, 0, DimensionInfo.font.unitPadding);

                // Rows are added in productListOrder order.
                contentList.addView(mProductItem);

            }

        }

        // canvasIds maps each picker position to its product index; for example, picker item 1
        // opens the second product found in productListOrder.
        ArrayList<String> canvasArray = new ArrayList<>();
        final ArrayList<Integer> canvasIds = new ArrayList<>();

        for (int i = 0; i < AppInfo.productListOrder.length; i++) {
            int indexTmp = ProductInfo.getId(AppInfo.productListOrder[i]);
            if (indexTmp != -1) {
                canvasIds.add(indexTmp);
                // Picker labels are plain text: withSpan false strips the tags without adding
                // spans.
                canvasArray.add(parseTextContent(ProductInfo.products.get(indexTmp).productPickerText, false).toString());
            }
        }

        // The picker starts at item 0 with the choose-product wording as its title.
        canvasPicker = new NDPicker(getContext(), canvasArray, WordingModels.wordingCurrent.choose_product_type, 0);
        canvasPicker.setListener(new NDPicker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int selected) {
                // The picker index is translated through canvasIds before selecting.
                setProduct(canvasIds.get(selected), false);
            }
        });
        // Added after the rows inside the same container, so onDestroyView's removeAllViews clears
        // it too.
        contentList.addView(canvasPicker);
        // The picker is opened through the footer button, which calls mPicker.performClick.
        canvasPicker.setPickerSize(0, 0);

        // Needs a non-empty AppInfo.canvasGallery when the gallery wording is set.
        renderCustomerGallery();

        // -1 is passed as the keyboard option; only the order flag matters.
        renderButton(mView, -1, availableOrder);

        renderVideo(mView);

        renderReview();

        // Display product list footer
        TextView mListFooter = mView.findViewById(R.id.choose_product_content_footer);
        // An empty footer wording hides the list footer.
        if (WordingModels.wordingCurrent.choose_product_listFooter.length() > 0) {
            mListFooter.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
            mListFooter.setPadding(DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding);
            mListFooter.setText(WordingModels.wordingCurrent.choose_product_listFooter);

        } else {
            mListFooter.setVisibility(View.GONE);
        }

        LinearLayout mFooterWrapper = mView.findViewById(R.id.choose_product_footer_wrapper);

        final TextView mChooseProductFooter = mView.findViewById(R.id.choose_product_footer);
        LinearLayout.LayoutParams footerParam = (LinearLayout.LayoutParams) mChooseProductFooter.getLayoutParams();
        footerParam.height = DimensionInfo.layout.footerHeight;

        // The footer colour comes from caps as a color string, with a built-in default;
        // Color.parseColor throws on a malformed value.
        mFooterWrapper.setBackgroundColor(
                Color.parseColor(Util.getJSONString(AppInfo.appCaps, "first_footer_background", "#fc2a35"))
        );

        mChooseProductFooter.setLayoutParams(footerParam);
        mChooseProductFooter.setHeight(DimensionInfo.layout.footerHeight);
        mChooseProductFooter.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.firstFooterFont);
        mChooseProductFooter.setText(WordingModels.wordingCurrent.choose_product_next);
        mChooseProductFooter.setTypeface(null, Typeface.BOLD);
        // The footer acts as a shortcut that opens the product picker.
        mChooseProductFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                view.startAnimation(AnimationModel.filterClick());
                // performClick on the picker's inner view opens it as if the user had tapped it.
                canvasPicker.mPicker.performClick();
            }
        });
        // The shine animation runs until the footer is tapped.
        mChooseProductFooter.startAnimation(AnimationModel.ButtonShineQ());

        // Scroll to the order history when requested
        if (AppInfo.scrollToOrderHistory) {
            // The request flag is cleared only when the order section exists; otherwise it stays
            // set for a later render.
            if (availableOrder) {
                AppInfo.scrollToOrderHistory = false;
                final ScrollView scrollView = mView.findViewById(R.id.choose_product_content);
                if (scrollView != null) {
                    // Posting waits until layout has run, so fullScroll sees the final content
                    // height.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (scrollView != null) {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        }
                    });
                }
            }
        }

        // Marks the end of rendering in the app log.
        Util.NewLog("ChooseProduct", "App Ready");

        if (getContext() != null) {

            // List-view events use the fixed name "all" and id "0" for the whole list.
            AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
            Bundle fbParams = new Bundle();

            String viewName = "all";
            String viewId = "0";


            fbParams.putString("fb_content", viewName);
            fbParams.putString("fb_content_id", viewId);

            // The Facebook event name is "ListView".
            logger.logEvent("ListView", fbParams);

            if (AppInfo.useAppsFlyer) {

                Map<String, Object> eventValue = new HashMap<>();

                eventValue.put("af_content_type", viewName);
                eventValue.put("af_content_id", viewId);
                AppsFlyerLib.getInstance().trackEvent(getContext(), "af_list_view", eventValue);
            }

            Bundle bundle = new Bundle();
            bundle.putString("item_name", viewName);
            bundle.putString("item_id", viewId);
            Main.mFirebaseAnalytics.logEvent("view_item_list", bundle);

        }

    }

    /**
     * Draws one referral banner and one reward banner in the slots given by topId and botId.
     * option shows the referral banner with its share action, and giftOption shows the reward
     * banner with the formatted count. Both layouts are read by child index, so their layout
     * structure must match the indexes used here. The method does nothing while the fragment is
     * detached, since getReward can call it late.
     */
    void renderReferralView(boolean option, boolean giftOption, int topId, int botId) {

        // The getReward callback may arrive after the page is gone.
        if (isAdded()) {

            // Referral message in the list
            LinearLayout mReferralMsg = mView.findViewById(topId);
            LinearLayout.LayoutParams rLParams = (LinearLayout.LayoutParams) mReferralMsg.getLayoutParams();
            // Banners are the page width minus two paddings, with a top margin of one padding.
            rLParams.width = DimensionInfo.layout.pageWidth - imagePadding * 2;
            rLParams.setMargins(0, imagePadding, 0, 0);

            // A hidden banner is set to GONE, so it takes no space.
            if (option) {
                mReferralMsg.setVisibility(View.VISIBLE);
                mReferralMsg.setBackgroundDrawable(getResources().getDrawable(R.drawable.referral_background));
                // Tapping anywhere on the banner shares the referral, just like its button.
                mReferralMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LinearLayout mContent = (LinearLayout) view;
                        // Child 3 is the button; its shine animation is cleared before the share.
                        mContent.getChildAt(3).clearAnimation();
                        view.startAnimation(AnimationModel.filterClick());
                        Util.NewLog("ChooseProduct", "Share Referral");
                        // The share link is AppInfo.branchShareLink with the referral_link text
                        // replaced by referral_domain; the text and image come from caps.
                        Util.socialShare(
                                "Referral",
                                "",
                                Util.getJSONString(AppInfo.appCaps, "referral_text", ""),
                                AppInfo.branchShareLink.replace(Util.getJSONString(AppInfo.appCaps, "referral_link", ""), Util.getJSONString(AppInfo.appCaps, "referral_domain", "")),
                                Util.getJSONString(AppInfo.appCaps, "referral_img", ""),
                                new Util.shareCallback() {
                                    @Override
                                    public void complete() {

                                    }
                                }
                        );
                    }
                });

                // The banner expects five TextView children: spacer, title, content, button and
                // spacer.
                TextView mReferralMsgNA = (TextView) mReferralMsg.getChildAt(0);
                TextView mReferralMsgTitle = (TextView) mReferralMsg.getChildAt(1);
                TextView mReferralMsgContent = (TextView) mReferralMsg.getChildAt(2);
                TextView mReferralMsgButton = (TextView) mReferralMsg.getChildAt(3);
                TextView mReferralMsgNB = (TextView) mReferralMsg.getChildAt(4);

                // The spacers have zero text size and act only as padding of one imagePadding.
                mReferralMsgNA.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0);
                mReferralMsgNA.setPadding(0, 0, 0, imagePadding);

                // Sizes are base font sizes scaled by caps factors; for example, a factor of 1.2
                // enlarges the title by 20%.
                mReferralMsgTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.alertTitleFont * AppInfo.referralTitleSize);

                mReferralMsgContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont * AppInfo.referralContentSize);
                mReferralMsgContent.setPadding(4 * imagePadding, 0, 4 * imagePadding, 0);

                mReferralMsgButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont * AppInfo.referralButtonSize);
                mReferralMsgButton.setPadding(4 * imagePadding, imagePadding, 4 * imagePadding, imagePadding);
                // The button shines until it is tapped.
                mReferralMsgButton.startAnimation(AnimationModel.ButtonShineQ());
                mReferralMsgButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.clearAnimation();
                        view.startAnimation(AnimationModel.filterClick());
                        Util.NewLog("ChooseProduct", "Share Referral");
                        Util.socialShare(
                                "Referral",
                                "",
                                Util.getJSONString(AppInfo.appCaps, "referral_text", ""),
                                AppInfo.branchShareLink.replace(Util.getJSONString(AppInfo.appCaps, "referral_link", ""), Util.getJSONString(AppInfo.appCaps, "referral_domain", "")),
                                Util.getJSONString(AppInfo.appCaps, "referral_img", ""),
                                new Util.shareCallback() {
                                    @Override
                                    public void complete() {

                                    }
                                }
                        );
                    }
                });

                mReferralMsgNB.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0);
                mReferralMsgNB.setPadding(0, 0, 0, imagePadding);

                parseText(AppInfo.referralTitle, mReferralMsgTitle);
                parseText(AppInfo.referralContent, mReferralMsgContent);
                parseText(AppInfo.referralButton, mReferralMsgButton);

            } else {
                // Hidden when referrals are off or disabled by caps.
                mReferralMsg.setVisibility(View.GONE);
            }

            // Reward message in the list
            LinearLayout mRewardMsg = mView.findViewById(botId);
            // The reward banner also gets a bottom margin.
            LinearLayout.LayoutParams rLParams2 = (LinearLayout.LayoutParams) mRewardMsg.getLayoutParams();
            rLParams2.width = DimensionInfo.layout.pageWidth - imagePadding * 2;
            rLParams2.setMargins(0, imagePadding, 0, imagePadding);

            // Shown only when rewards are enabled for this position and the count is above 0.
            if (giftOption) {
                mRewardMsg.setVisibility(View.VISIBLE);

                // Child 1 is a LinearLayout holding the count, the title and a second icon.
                TextView mRewardMsgNA = (TextView) mRewardMsg.getChildAt(0);
                LinearLayout mRewardMsgTitle = (LinearLayout) mRewardMsg.getChildAt(1);
                TextView mRewardMsgNum = (TextView) mRewardMsgTitle.getChildAt(0);
                TextView mRewardMsgTitleUT = (TextView) mRewardMsgTitle.getChildAt(1);
                TextView mRewardMsgTitlePT = (TextView) mRewardMsgTitle.getChildAt(2);
                TextView mRewardMsgContent = (TextView) mRewardMsg.getChildAt(2);
                TextView mRewardMsgNB = (TextView) mRewardMsg.getChildAt(3);

                mRewardMsgNA.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0);
                mRewardMsgNA.setPadding(0, 0, 0, imagePadding);

                mRewardMsgNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.headerFont * AppInfo.rewardTitleSize);
                // The count and the second icon use the icon font and stay invisible (keeping
                // their space) unless new tiles were gained.
                FontManager.markAsIconContainer(mRewardMsgNum);
                // Only shown when new tiles were gained
                mRewardMsgNum.setVisibility(gainTiles ? View.VISIBLE : View.INVISIBLE);

                mRewardMsgTitleUT.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.headerFont * AppInfo.rewardTitleSize);

                mRewardMsgTitlePT.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.headerFont * AppInfo.rewardTitleSize);
                FontManager.markAsIconContainer(mRewardMsgTitlePT);
                // Only shown when new tiles were gained
                mRewardMsgTitlePT.setVisibility(gainTiles ? View.VISIBLE : View.INVISIBLE);
                // The hint animation plays only for newly gained tiles.
                if (gainTiles) {
                    mRewardMsgTitle.startAnimation(AnimationModel.rewardHint());
                }

                mRewardMsgContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont * AppInfo.rewardContentSize);
                mRewardMsgContent.setPadding(4 * imagePadding, 0, 4 * imagePadding, 0);

                mRewardMsgNB.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0);
                mRewardMsgNB.setPadding(0, 0, 0, imagePadding);

                // The title is a format string with one integer. When the count is 1, the plural
                // word is swapped for the unit word; for example, with plural "tiles" and unit
                // "tile", "%d tiles" becomes "1 tile".
                String giftTitle = AppInfo.rewardTitle;
                // Only a count of exactly 1 uses the singular.
                if (AppInfo.rewardNum == 1) {
                    giftTitle = giftTitle.replace(AppInfo.rewardPlural, AppInfo.rewardUnit);
                }

                // Locale.US keeps the number in ASCII digits whatever the device locale.
                parseText(String.format(Locale.US, giftTitle, AppInfo.rewardNum), mRewardMsgTitleUT);
                parseText(AppInfo.rewardContent, mRewardMsgContent);

                // Children are reset to VISIBLE because the hidden branch sets them to GONE.
                mRewardMsg.getChildAt(0).setVisibility(View.VISIBLE);
                mRewardMsg.getChildAt(1).setVisibility(View.VISIBLE);
                mRewardMsg.getChildAt(2).setVisibility(View.VISIBLE);
                mRewardMsg.getChildAt(3).setVisibility(View.VISIBLE);

            } else {

                // The banner and all its children are hidden, so a later visible render must
                // restore them.
                mRewardMsg.setVisibility(View.GONE);

                mRewardMsg.getChildAt(0).setVisibility(View.GONE);
                mRewardMsg.getChildAt(1).setVisibility(View.GONE);
                mRewardMsg.getChildAt(2).setVisibility(View.GONE);
                mRewardMsg.getChildAt(3).setVisibility(View.GONE);

            }
        }
    }

    /**
     * Sets up the customer gallery carousel when its title wording is non-empty, and otherwise
     * hides the whole gallery section. The pager is sized so one square tile sits in the middle
     * with neighbours showing at the sides.
     */
    void renderCustomerGallery() {

        // Customer gallery
        if (WordingModels.wordingCurrent.choose_product_customer_gallery_title.length() > 0) {
            // Title and description use the footer and unit fonts; the description is inset by a
            // tenth of the page width on each side.
            TextView mGalleryTitle = mView.findViewById(R.id.choose_product_gallery_title);
            TextView mGalleryText = mView.findViewById(R.id.choose_product_gallery_text);

            mGalleryTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
            mGalleryTitle.setTypeface(null, Typeface.BOLD);
            mGalleryTitle.setText(WordingModels.wordingCurrent.choose_product_customer_gallery_title);
            mGalleryTitle.setPadding(0, DimensionInfo.font.footerFont / 2, 0, 0);

            mGalleryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
            mGalleryText.setText(WordingModels.wordingCurrent.choose_product_customer_gallery_text);
            mGalleryText.setPadding(DimensionInfo.layout.pageWidth / 10, 0, DimensionInfo.layout.pageWidth / 10, DimensionInfo.font.unitFont / 2);

            mViewPager = mView.findViewById(R.id.choose_product_item_gallery);
            // Factor 2 slows the page-change animation of the custom pager.
            mViewPager.setScrollDurationFactor(2);

            LinearLayout.LayoutParams gParams = (LinearLayout.LayoutParams) mViewPager.getLayoutParams();
            gParams.width = DimensionInfo.layout.pageWidth - imagePadding * 2;
            gParams.height = imageHeightGallery + imagePadding;
            mViewPager.setLayoutParams(gParams);

            // Side padding centres a tile: (1080 − 513 − 54) / 2 = 256 px with 18 px padding.
            int galleryPadding = (DimensionInfo.layout.pageWidth - imageHeightGallery - 3 * imagePadding) / 2;
            mViewPager.setPadding(galleryPadding, 0, galleryPadding, imagePadding);

            // Child fragments belong to this page's child FragmentManager, so they are destroyed
            // with the page.
            vAdapter = new ViewPagerAdapter(getChildFragmentManager());
            mViewPager.setAdapter(vAdapter);
            // Starts halfway through the loop so the user can swipe both ways.
            // AppInfo.canvasGallery must be non-empty, since positions are reduced modulo its
            // length.
            int startPosition = AppInfo.canvasGallery.length * loopNum / 2;
            // Aligns the start to gallery item 0. With loopNum 1000 the value is already a
            // multiple of the length (6 images give 3000), so this only matters for an odd
            // loopNum.
            startPosition -= startPosition % AppInfo.canvasGallery.length;
            mViewPager.setCurrentItem(startPosition, true);
        } else {
            // Without a title the whole gallery section is hidden, and mViewPager stays null.
            mView.findViewById(R.id.choose_product_item_gallery_wrapper).setVisibility(View.GONE);
        }

    }

    /**
     * Sizes and wires the video section: background image, logo, Q&A button, title texts, preview
     * image, and a VideoView shown in an overlay. Tapping the preview fades the overlay in and
     * plays a raw "canvas" clip (the "jp_" one for JP). Tapping the overlay, or the clip
     * finishing, fades it out, and a mute button cycles through volume steps.
     */
    void renderVideo(View view) {

        int videoPreviewSize;

        PicassoView mVideoImg = view.findViewById(R.id.choose_product_item_video_background);
        // The size comes from the file name of the source set in the layout, before the
        // locale-specific source replaces it.
        String mVideoImgSource = mVideoImg.getSource();
        // Names end in "_WIDTHxHEIGHT" before the extension; a name without that pattern gives a
        // height of 0.
        int idxEnd = mVideoImgSource.lastIndexOf(".");
        int idxStart = mVideoImgSource.lastIndexOf("_");

        // Image size is encoded in the file name as _WIDTHxHEIGHT
        if (idxEnd != -1 && idxStart != -1 && idxEnd > idxStart) {
            // Example: "…_640x800.jpg" yields {"640", "800"}.
            String[] sizeInfo = mVideoImgSource.substring(idxStart + 1, idxEnd).split("x");
            // Height keeps the aspect ratio at full page width: 1080 × 800 / 640 = 1350 px.
            videoPreviewSize = Math.round(DimensionInfo.layout.pageWidth * Integer.parseInt(sizeInfo[1]) / (float) Integer.parseInt(sizeInfo[0]));
        } else {
            videoPreviewSize = 0;
        }

        // The replacement images carry the same size suffix, so the computed height still fits
        // them.
        mVideoImg.setSize(DimensionInfo.layout.pageWidth, videoPreviewSize);
        if (Main.localStorage.getString("localeCountry", "").equals("JP")) {
            mVideoImg.setSource("/android_asset/product/jp-videoBackground_640x800.jpg");
        } else {
            mVideoImg.setSource("/android_asset/product/videoBackground_640x800.jpg");
        }

        // Video logo
        PicassoView mVideoLogo = view.findViewById(R.id.choose_product_item_video_logo);
        int videoPadding = DimensionInfo.font.unitFont * 3 / 2;
        // The logo is four title-font units wide and one tall.
        mVideoLogo.setSize(Math.round(DimensionInfo.font.chooseProductTitleFont * 4), DimensionInfo.font.chooseProductTitleFont);

        FrameLayout.LayoutParams vLParams = (FrameLayout.LayoutParams) mVideoLogo.getLayoutParams();
        vLParams.setMargins(videoPadding, videoPadding, 0, 0);

        // QA button
        final PicassoView mVideoQNA = view.findViewById(R.id.choose_product_item_video_qna);
        int videoQNAPadding = DimensionInfo.font.unitFont;
        mVideoQNA.setSize(DimensionInfo.font.naviFont, DimensionInfo.font.naviFont);

        FrameLayout.LayoutParams vLParams2 = (FrameLayout.LayoutParams) mVideoQNA.getLayoutParams();
        vLParams2.setMargins(0, videoQNAPadding, videoQNAPadding, 0);
        // The Q&A button opens the QnA page.
        mVideoQNA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main.navigate("QnA", 1);
            }
        });

        TextView mVideoTitle = view.findViewById(R.id.choose_product_item_video_title);
        mVideoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.chooseProductTitleFont * 0.85f);
        FontManager.markAsDefaultFontContainer(mVideoTitle);

        mVideoTitle.setText(WordingModels.wordingCurrent.choose_product_video_title);
        mVideoTitle.setPadding(0, DimensionInfo.font.chooseProductTitleFont * 5 / 2, 0, 0);

        TextView mVideoIcon = view.findViewById(R.id.choose_product_item_video_text_icon);
        mVideoIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.chooseProductTextFont);
        FontManager.markAsIconContainer(mVideoIcon);
        mVideoIcon.setText(WordingModels.wordingCurrent.choose_product_video_text_icon);

        TextView mVideoText = view.findViewById(R.id.choose_product_item_video_text);
        mVideoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.chooseProductTextFont);
        FontManager.markAsDefaultFontContainer(mVideoText);

        mVideoText.setText(WordingModels.wordingCurrent.choose_product_video_text);
        mVideoText.setPadding(0, DimensionInfo.font.chooseProductTitleFont * 11 / 2, 0, 0);

        // The preview spans 82% of the page: 886 px on a 1080 px page.
        int previewWidth = Math.round(DimensionInfo.layout.pageWidth * 0.82f);

        PicassoView mVideoPreview = view.findViewById(R.id.choose_product_item_videoPreview);
        // Same size parsing as above: with "_960x540", height = 886 × 540 / 960 = 498 px.
        String mVideoPreviewSource = mVideoPreview.getSource();

        idxEnd = mVideoPreviewSource.lastIndexOf(".");
        idxStart = mVideoPreviewSource.lastIndexOf("_");

        if (idxEnd != -1 && idxStart != -1 && idxEnd > idxStart) {
            String[] sizeInfo = mVideoPreviewSource.substring(idxStart + 1, idxEnd).split("x");
            videoPreviewSize = Math.round(previewWidth * Integer.parseInt(sizeInfo[1]) / (float) Integer.parseInt(sizeInfo[0]));
        } else {
            videoPreviewSize = 0;
        }

        mVideoPreview.setSize(previewWidth, videoPreviewSize);
        if (Main.localStorage.getString("localeCountry", "").equals("JP")) {
            mVideoPreview.setSource("/android_asset/product/jp-video_preview_960x540.jpg");
        } else {
            mVideoPreview.setSource("/android_asset/product/video_preview_960x540.jpg");
        }

        // The play icon is a glyph from the icon font, drawn over the preview.
        final TextView mVideoPlay = view.findViewById(R.id.choose_product_item_videoPreview_play);
        FontManager.markAsIconContainerN(mVideoPlay);
        mVideoPlay.setText(R.string.youtube);
        mVideoPlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.chooseProductPlayFont);

        final FrameLayout videoOverlayWrapper = view.findViewById(R.id.choose_product_video_overlay);
        final VideoView videoView = view.findViewById(R.id.choose_product_item_video);

        // Tapping the overlay pauses playback if needed and fades the overlay out, disabling
        // clicks so the hidden overlay no longer takes taps.
        videoOverlayWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (videoView.isPlaying()) {
                    Util.NewLog("ChooseProduct", "Stop Video");
                    videoView.pause();
                }
                // Clicks are disabled before the fade so a second tap during the animation does
                // nothing.
                videoOverlayWrapper.setClickable(false);
                videoView.setClickable(false);
                videoOverlayWrapper.clearAnimation();
                videoOverlayWrapper.startAnimation(AnimationModel.ImageHide());
                // Alpha is set to 0 after 150, once the hide animation has run, leaving the
                // overlay invisible.
                Util.setTimeout(new Util.timeoutCallback() {
                    @Override
                    public void runCallback() {
                        videoOverlayWrapper.setAlpha(0f);
                    }
                }, 150);
            }
        });

        // Tapping the preview animates the play icon, then shows the overlay and starts the clip
        // after the same 150 delay.
        mVideoPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Util.NewLog("ChooseProduct", "Start Video");
                mVideoPlay.startAnimation(AnimationModel.filterClick());
                // The overlay is made clickable again so the next tap can close it.
                Util.setTimeout(new Util.timeoutCallback() {
                    @Override
                    public void runCallback() {
                        videoStart = true;
                        videoOverlayWrapper.clearAnimation();
                        videoOverlayWrapper.setClickable(true);
                        videoView.setClickable(true);
                        videoOverlayWrapper.setAlpha(1f);
                        videoOverlayWrapper.startAnimation(AnimationModel.ImageShow());
                        videoView.start();
                    }
                }, 150);
            }
        });

        // Resize videoview
        FrameLayout.LayoutParams mVideoLParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // The video area is a square the width of the page.
        mVideoLParams.width = DimensionInfo.layout.pageWidth;
        mVideoLParams.height = DimensionInfo.layout.pageWidth;
        videoView.setLayoutParams(mVideoLParams);
        // Non-JP locales use no prefix, so the resource is "canvas"; JP uses "jp_canvas".
        String lang = "";
        switch (Main.localStorage.getString("localeCountry", "")) {
            case "JP":
                lang = "jp_";
                break;
        }
        // An android.resource URI with the package name and "/raw/" path points at the raw
        // resource by name.
        videoView.setVideoURI(Uri.parse("android.resource://" + Main.mContext.getPackageName() + "/raw/" + lang + "canvas"));

        FrameLayout videoViewWrapper = view.findViewById(R.id.choose_product_item_videoViewWrapper);
        FrameLayout.LayoutParams mVideoLPParams = (FrameLayout.LayoutParams) videoViewWrapper.getLayoutParams();
        // The video sits below the title and text, which take 6.5 title-font units plus one
        // text-font unit.
        mVideoLPParams.setMargins(0, DimensionInfo.font.chooseProductTitleFont * 13 / 2 + DimensionInfo.font.chooseProductTextFont, 0, 0);

        // Playback starts muted, which matches mVolumeIndex starting at 0 and the mute icon.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer = mp;
                // Volume is per channel; 0 mutes both.
                mMediaPlayer.setVolume(0, 0);
            }
        });

        //VideoView
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the video itself toggles pause and resume, unlike the overlay, which
                // closes it.
                if (videoView.isPlaying()) {
                    Util.NewLog("ChooseProduct", "Stop Video");
                    videoView.pause();
                } else {
                    Util.NewLog("ChooseProduct", "Resume Video");
                    videoView.start();
                }
            }
        });

        // When the clip ends, the overlay closes the same way as a tap on it.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoStart = false;
                videoOverlayWrapper.setClickable(false);
                videoView.setClickable(false);
                videoOverlayWrapper.clearAnimation();
                videoOverlayWrapper.startAnimation(AnimationModel.ImageHide());
                Util.setTimeout(new Util.timeoutCallback() {
                    @Override
                    public void runCallback() {
                        videoOverlayWrapper.setAlpha(0f);
                    }
                }, 150);
            }
        });

        // The overlay starts hidden and not clickable, so it blocks nothing until a preview tap.
        videoOverlayWrapper.setClickable(false);
        videoView.setClickable(false);
        videoOverlayWrapper.setAlpha(0f);

        // Set mute button
        mVolumenView = view.findViewById(R.id.choose_product_item_videoPreview_volume);
        FontManager.markAsIconContainer(mVolumenView);
        mVolumenView.setText(R.string.volume_mute);
        mVolumenView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.smallIcon);
        mVolumenView.setWidth(DimensionInfo.font.naviFont);
        // Starts at 0, matching the mute icon and the muted player.
        mVolumeIndex = 0;

        // Each tap moves 0 → 5 → 10 → 0; a value reached through the volume keys that is not 0, 5
        // or 10 stays the same on tap.
        mVolumenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mVolumeIndex == 0) {
                    mVolumeIndex = 5;
                } else if (mVolumeIndex == 5) {
                    mVolumeIndex = 10;
                } else if (mVolumeIndex == 10) {
                    mVolumeIndex = 0;
                }
                mVolumeIndex = mVolumeIndex % 11;
                updateVolume();
            }
        });
    }

    /**
     * Adds the "order list" button when orderOption is true; both the wrapper and the button open
     * the OrderList page. keyboardOption is not read.
     */
    void renderButton(View mContentView, int keyboardOption, boolean orderOption) {

        if (orderOption) {

            LinearLayout mListOrder = mContentView.findViewById(R.id.choose_product_button_wrapper2);

            // The button text comes from the wording, and its size is set after it has been added
            // to the wrapper.
            Button mOrderReview = new Button(getContext(), WordingModels.wordingCurrent.choose_product_order);
            mOrderReview.setListener(new Button.onClickListener() {
                @Override
                public void onClick() {
                    Main.navigate("OrderList", 1);
                }
            });

            // Taps on the wrapper around the button lead to the same page.
            mListOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    v.startAnimation(AnimationModel.filterClick());
                    Main.navigate("OrderList", 1);
                }
            });

            LinearLayout.LayoutParams rLParams = (LinearLayout.LayoutParams) mListOrder.getLayoutParams();
            rLParams.width = DimensionInfo.layout.pageWidth;
            // The wrapper is 1.5 option heights tall across the full page.
            rLParams.height = DimensionInfo.layout.optionHeight * 3 / 2;

            mListOrder.addView(mOrderReview);
            mOrderReview.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
            mOrderReview.setButtonBackground(1);
            // The button is 65% of the page wide and two footer fonts tall.
            mOrderReview.setButtonSize(Math.round(DimensionInfo.layout.pageWidth * 0.65f), DimensionInfo.font.footerFont * 2);
            mOrderReview.setButtonPaddingAll(0);
        }

    }

    /**
     * Builds the review section: title, five-star line, text, an endless review carousel with one
     * indicator dot per review, and, for JP when terms are enabled, a terms link.
     */
    void renderReview() {

        /* Review title */
        TextView mReviewTitle = mView.findViewById(R.id.choose_product_review_title);
        mReviewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.reviewTitleFont);
        FontManager.markAsDefaultFontContainer(mReviewTitle);

        mReviewTitle.setText(WordingModels.wordingCurrent.choose_product_review_title);
        // The title spans four fifths of the page.
        mReviewTitle.setWidth(DimensionInfo.layout.pageWidth * 4 / 5);
        mReviewTitle.setPadding(0, DimensionInfo.font.chooseProductTitleFont, 0, 0);

        /* Five star reviews */
        TextView mFiveStar = mView.findViewById(R.id.choose_product_review_star);
        mFiveStar.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        FontManager.markAsIconContainer(mFiveStar);

        mFiveStar.setText(WordingModels.wordingCurrent.choose_product_review_fivestar);
        mFiveStar.setWidth(DimensionInfo.layout.pageWidth);
        mFiveStar.setPadding(0, DimensionInfo.font.chooseProductTitleFont * 3 / 2, 0, 0);

        /* Reviews */
        TextView mReviewText = mView.findViewById(R.id.choose_product_review_text);
        mReviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.introFont);
        FontManager.markAsDefaultFontContainer(mReviewText);

        mReviewText.setText(WordingModels.wordingCurrent.choose_product_review_text);
        mReviewText.setWidth(DimensionInfo.layout.pageWidth);
        mReviewText.setPadding(0, DimensionInfo.font.footerFont, 0, DimensionInfo.font.unitFont * 3);

        // Reviews carousel
        mReviewPager = mView.findViewById(R.id.choose_product_review_cards);
        // Factor 2 slows the carousel's page-change animation.
        mReviewPager.setScrollDurationFactor(2);

        LinearLayout.LayoutParams cLParams = (LinearLayout.LayoutParams) mReviewPager.getLayoutParams();
        cLParams.width = DimensionInfo.layout.pageWidth;
        cLParams.height = reviewHeight;
        mReviewPager.setLayoutParams(cLParams);

        // Centres a card 5/3 × reviewHeight wide: with reviewHeight 540 the card is 900 and the
        // side padding (1080 − 900) / 2 = 90.
        int reviewPadding = (DimensionInfo.layout.pageWidth - Math.round(5 * reviewHeight / 3)) / 2;
        mReviewPager.setPadding(reviewPadding, 0, reviewPadding, 0);

        // Set mReview Pager adapter
        rAdapter = new ReviewPagerAdapter(getChildFragmentManager());
        mReviewPager.setAdapter(rAdapter);

        // Starts mid-loop at a multiple of the review count, so the first card shown is review 0;
        // reviewItems must be non-empty because of the modulo.
        int startPosition = loopNum * reviewItems.length / 2;
        // Already a multiple with loopNum 1000 (5 reviews give 2500); the subtraction only matters
        // for an odd loopNum.
        startPosition -= startPosition % reviewItems.length;
        mReviewPager.setCurrentItem(startPosition, true);

        // Recolours the dots when a page is selected: dot j is highlighted when page % count
        // equals j.
        mReviewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int page) {

                TextView indicator;

                // Dots are found by the "review-dot-" tags set below, so the count must match the
                // dots created.
                for (int j = 0; j < reviewItems.length; j++) {
                    indicator = mView.findViewWithTag("review-dot-" + j);
                    if (page % reviewItems.length == j) {
                        indicator.setTextColor(
                                getResources().getColor(R.color.colorMainD)
                        );
                    } else {
                        indicator.setTextColor(
                                getResources().getColor(R.color.white)
                        );
                    }
                }

            }
        });

        // One dot per review, with dot 0 highlighted to match the start page.
        LinearLayout mIndicator = mView.findViewById(R.id.choose_product_review_indicator);
        int activeDotIndex = 0;

        for (int i = 0; i < reviewItems.length; i++) {
            TextView mDot = new TextView(Main.mContext);
            FontManager.markAsIconContainer(mDot);
            // The tag is how the page listener finds each dot later.
            mDot.setTag("review-dot-" + i);
            mDot.setText(R.string.circle_r);

            // activeDotIndex 0 matches startPosition, which is a multiple of the review count.
            if (i == activeDotIndex)
                mDot.setTextColor(getResources().getColor(R.color.colorMainD));
            else
                mDot.setTextColor(getResources().getColor(R.color.white));

            mDot.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerPadding);
            mDot.setWidth(DimensionInfo.font.footerFont);
            mDot.setHeight(DimensionInfo.font.smallIcon * 2);
            mDot.setGravity(Gravity.CENTER);
            mIndicator.addView(mDot);
        }

        TextView mLink = mView.findViewById(R.id.choose_product_review_link);
        mLink.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.introFont);
        mLink.setText("");
        FontManager.markAsDefaultFontContainer(mLink);

        // The terms link is filled only for JP with terms enabled; otherwise its text stays empty.
        if (AppInfo.showTerms && isJP) {

            mLink.setPadding(0, DimensionInfo.font.unitFont, DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding);
            // The terms wording is HTML, parsed into the link.
            Util.parseHTML(WordingModels.wordingCurrent.choose_product_term, mLink);

            mLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    view.clearAnimation();
                    view.startAnimation(AnimationModel.ButtonPressed());
                    Util.openLink(WordingModels.wordingCurrent.choose_product_term_url);
                }
            });

        }
    }

    /**
     * Updates the volume icon and player volume from mVolumeIndex. 0 shows mute, 1 to 5 show half
     * and 6 to 10 show full, and the player gets index × 0.1 on both channels, so 7 plays at 0.7.
     * Before the clip is prepared, only the icon changes.
     */
    void updateVolume() {

        mVolumenView.clearAnimation();
        mVolumenView.startAnimation(AnimationModel.filterClick());

        // Thresholds: 0 is mute, up to 5 is half, anything above is full.
        if (mVolumeIndex == 0) {
            mVolumenView.setText(R.string.volume_mute);
        } else if (mVolumeIndex <= 5) {
            mVolumenView.setText(R.string.volume_half);
        } else {
            mVolumenView.setText(R.string.volume_full);
        }

        // mMediaPlayer is null until onPrepared runs.
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume((float) mVolumeIndex * 0.1f, (float) mVolumeIndex * 0.1f);

    }

    /**
     * Sets the view's text with the tags turned into spans.
     */
    void parseText(String content, TextView view) {
        view.setText(parseTextContent(content, true));
    }

    // Turns <font>, <size> and <strike> tags into spans and strips the tags
    SpannableStringBuilder parseTextContent(String content, boolean withSpan) {

        // The builder starts as a copy of the text; spans are added and tags removed from it,
        // while content tracks the shrinking text for the next search.
        SpannableStringBuilder builder = new SpannableStringBuilder(content);

        // Each pass handles the first remaining tag, because content is refreshed after every
        // removal.
        for (int start = content.indexOf("<fon"); start >= 0; start = content.indexOf("<fon")) {
            // The opening tag is taken as exactly 22 characters long, e.g. <font color="#ff0000">.
            int tagEnd = start + 22;
            String tag = content.substring(start, tagEnd);
            // The colour is the seven characters starting at the tag's "#", such as #ff0000.
            String color = tag.substring(tag.indexOf("#"), tag.indexOf("#") + 7);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(color));
            // Each opening tag needs a closing tag after it; the search starts after the opening
            // tag.
            int end = content.indexOf("</font>", tagEnd);
            if (withSpan) {
                // The span first covers the opening tag and the enclosed text; the builder shrinks
                // it as the tags are cut out below.
                builder.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // The closing tag is removed before the opening one so that start and end still point
            // at the right characters.
            builder.replace(end, end + 7, "");
            builder.replace(start, tagEnd, "");
            // content is refreshed so the next indexOf sees the text without the tag just removed.
            content = builder.toString();
        }

        // Size tags are handled after all font tags and follow the same pattern.
        for (int start = content.indexOf("<siz"); start >= 0; start = content.indexOf("<siz")) {
            int tagEnd = start + 20;
            String tag = content.substring(start, tagEnd);
            // The opening tag is 20 characters long, and the four characters after its "#" are the
            // scale; for example, 1.20 draws the text 20% larger.
            float size = Float.parseFloat(tag.substring(tag.indexOf("#") + 1, tag.indexOf("#") + 5));
            RelativeSizeSpan span = new RelativeSizeSpan(size);
            int end = content.indexOf("</size>", tagEnd);
            if (withSpan) {
                builder.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            builder.replace(end, end + 7, "");
            builder.replace(start, tagEnd, "");
            content = builder.toString();
        }

        // Strike tags carry no attribute; the opening tag is exactly "<strike>" (8 characters) and
        // the closing tag 9.
        for (int start = content.indexOf("<strike>"); start >= 0; start = content.indexOf("<strike>")) {
            StrikethroughSpan span = new StrikethroughSpan();
            int tagEnd = start + 8;
            int end = content.indexOf("</strike>", tagEnd);
            if (withSpan) {
                builder.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            builder.replace(end, end + 9, "");
            builder.replace(start, tagEnd, "");
            content = builder.toString();
        }

        // With withSpan false, the result is the plain text with all tags removed.
        return builder;
    }

    /**
     * Holds one review: its text, author name and date string. As an inner class, each instance
     * keeps a reference to the page that created it.
     */
    class ReviewItem {

        String text;
        String name;
        String date;

        ReviewItem(String txt, String nam, String dat) {
            text = txt;
            name = nam;
            date = dat;
        }
    }

    /**
     * Draws one review card. The card index comes from the "position" argument, and the review is
     * read from currentContext.reviewItems, so the card always shows the review list of the most
     * recently created page.
     */
    public static class ReviewPageFragment extends Fragment {

        /**
         * ReviewPagerAdapter passes positions already reduced modulo the review count.
         */
        public static ReviewPageFragment getInstance(int position) {
            ReviewPageFragment reviewPage = new ReviewPageFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            reviewPage.setArguments(args);
            return reviewPage;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated without attaching; the pager adds the view itself.
            return inflater.inflate(R.layout.review_gallery_item, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            // The card is filled only while attached to an activity and with a non-empty review
            // list, which also avoids a modulo by zero below.
            if (getActivity() != null && currentContext != null && currentContext.reviewItems.length > 0) {

                super.onViewCreated(view, savedInstanceState);

                // The modulo repeats the adapter's reduction, so the index stays valid if the list
                // has since shrunk.
                ReviewItem selectedReviewItem = currentContext.reviewItems[getArguments().getInt("position") % currentContext.reviewItems.length];

                FrameLayout mWrapper = view.findViewById(R.id.review_wrapper);
                FrameLayout.LayoutParams cLParams = (FrameLayout.LayoutParams) mWrapper.getLayoutParams();
                // Card sizes from reviewHeight 540: width 900 (integer arithmetic) and height 530.
                cLParams.width = Math.round(reviewHeight * 5 / 3);
                cLParams.height = reviewHeight - 10;

                TextView mReviewIcon = view.findViewById(R.id.review_icon);
                FontManager.markAsIconContainer(mReviewIcon);
                mReviewIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
                mReviewIcon.setText(WordingModels.wordingCurrent.choose_product_review_fivestar);
                mReviewIcon.setHeight(DimensionInfo.font.unitFont);
                FrameLayout.LayoutParams ILParams = (FrameLayout.LayoutParams) mReviewIcon.getLayoutParams();
                // Icon, date and text are inset 6% of the card width and 10% of its height: 54 and
                // 53 px for a 900 × 530 card.
                ILParams.setMargins(Math.round(cLParams.width * 0.06f), Math.round(cLParams.height * 0.10f), 0, 0);

                TextView mReviewDate = view.findViewById(R.id.review_date);
                FontManager.markAsDefaultFontContainer(mReviewDate);
                mReviewDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
                mReviewDate.setText(selectedReviewItem.date);
                mReviewDate.setHeight(DimensionInfo.font.unitFont);
                ILParams = (FrameLayout.LayoutParams) mReviewDate.getLayoutParams();
                ILParams.setMargins(0, Math.round(cLParams.height * 0.10f), Math.round(cLParams.width * 0.06f), 0);

                // JP reviews are shown without quotation marks.
                String reviewQuote = "\"";
                if (Main.localStorage.getString("localeCountry", "").equals("JP")) {
                    reviewQuote = "";
                }

                // JP review text is drawn at 90% size.
                float senseRatio = 1.0f;
                if (Main.localStorage.getString("localeCountry", "").equals("JP")) {
                    senseRatio = 0.9f;
                }

                TextView mReviewContent = view.findViewById(R.id.review_content);
                FontManager.markAsDefaultFontContainer(mReviewContent);
                mReviewContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DimensionInfo.font.reviewFont * senseRatio));
                ILParams = (FrameLayout.LayoutParams) mReviewContent.getLayoutParams();
                ILParams.width = Math.round(cLParams.width * 0.86f);
                ILParams.setMargins(Math.round(cLParams.width * 0.06f), Math.round(cLParams.height * 0.10f) + DimensionInfo.font.unitFont * 2, 0, 0);
                // The text starts two unit fonts below the star line and takes 86% of the card
                // width.
                mReviewContent.setText(reviewQuote + selectedReviewItem.text + reviewQuote);

                TextView mReviewName = view.findViewById(R.id.review_name);
                FontManager.markAsDefaultFontContainer(mReviewName);
                mReviewName.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
                mReviewName.setHeight(Math.round(cLParams.height * 0.2f));
                mReviewName.setPadding(Math.round(cLParams.width * 0.06f), 0, 0, 0);
                mReviewName.setText(selectedReviewItem.name);
            }

        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        /**
         * Refreshes the texts of the card currently on screen from reviewItems, using the pager
         * position modulo the count. ReviewPagerAdapter calls it whenever a new card is created,
         * so the visible card reflects a review list that has since been replaced.
         */
        public static void updateCurrentView() {

            // Does nothing until the pager and adapter exist, or after onDestroyView has cleared
            // the adapter.
            if (currentContext != null && currentContext.mReviewPager != null && currentContext.rAdapter != null) {

                int curPosition = currentContext.mReviewPager.getCurrentItem();
                // Fragments are looked up by their raw adapter position, which is how
                // instantiateItem registered them.
                Fragment mFragment = currentContext.rAdapter.registeredFragments.get(curPosition);

                if (mFragment != null) {
                    View mView = mFragment.getView();
                    if (mView != null) {

                        TextView mReviewDate = mView.findViewById(R.id.review_date);
                        TextView mReviewContent = mView.findViewById(R.id.review_content);
                        TextView mReviewName = mView.findViewById(R.id.review_name);

                        String reviewQuote = "\"";
                        if (Main.localStorage.getString("localeCountry", "").equals("JP")) {
                            reviewQuote = "";
                        }

                        // The raw position is reduced here because the registry keeps unreduced
                        // positions.
                        ReviewItem selectedCardText = currentContext.reviewItems[curPosition % currentContext.reviewItems.length];

                        mReviewDate.setText(selectedCardText.date);
                        mReviewContent.setText(reviewQuote + selectedCardText.text + reviewQuote);
                        mReviewName.setText(selectedCardText.name);
                    }
                }
            }
        }

    }

    /**
     * Draws one customer-gallery tile. Tapping it opens the tile's link, or, when the link is
     * empty, shows a large version of the image in the page's overlay until the image is tapped
     * again.
     */
    public static class PageFragment extends Fragment {

        /**
         * The position arrives already reduced modulo the gallery length by ViewPagerAdapter.
         */
        public static PageFragment getInstance(int position) {
            PageFragment reviewPage = new PageFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            reviewPage.setArguments(args);
            return reviewPage;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.canvas_gallery_item, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            // currentContext supplies the overlay views used by the click handler.
            if (getActivity() != null && currentContext != null) {

                super.onViewCreated(view, savedInstanceState);

                PicassoView mImage = view.findViewById(R.id.gallery_image);
                mImage.setSize(imageHeightGallery, imageHeightGallery);
                // Tiles are square, imageHeightGallery on each side.
                mImage.setSource(AppInfo.canvasGallery[getArguments().getInt("position") % AppInfo.canvasGallery.length]);

                // canvasLink has the same length as canvasGallery, since updateAppInfo fills both
                // from one array.
                final String url = AppInfo.canvasLink[getArguments().getInt("position") % AppInfo.canvasGallery.length];
                mImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        clickedView.clearAnimation();
                        clickedView.startAnimation(AnimationModel.ButtonClick());

                        // A link takes priority over the large preview.
                        if (url.length() > 0) {
                            Util.openLink(url);
                        } else {
                            // Show the large version of the image
                            String largeImage = AppInfo.canvasGallery[getArguments().getInt("position") % AppInfo.canvasGallery.length];
                            // The large image's name has "L" inserted before the last four
                            // characters; for example, "…/pic.jpg" becomes "…/picL.jpg".
                            largeImage = largeImage.substring(0, largeImage.length() - 4) + "L" + largeImage.substring(largeImage.length() - 4);

                            // The overlay lives in the page's own view, reached through
                            // currentContext.
                            final LinearLayout mPreviewOverlay = currentContext.mView.findViewById(R.id.choose_product_overlay);
                            mPreviewOverlay.setAlpha(1f);
                            mPreviewOverlay.setClickable(true);

                            final PicassoView mPreviewImg = currentContext.mView.findViewById(R.id.choose_product_overlay_img);
                            mPreviewImg.setSize(DimensionInfo.layout.pageWidth, DimensionInfo.layout.pageHeight);
                            mPreviewImg.setSource(largeImage);

                            mPreviewOverlay.startAnimation(AnimationModel.OverlayShow());

                            // The tap that closes the overlay also removes its own listener, so
                            // each preview opens and closes once.
                            mPreviewImg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    // Close the preview
                                    mPreviewOverlay.setClickable(false);
                                    mPreviewOverlay.startAnimation(AnimationModel.OverlayHide());
                                    view.setOnClickListener(null);
                                    view.setClickable(false);
                                }
                            });
                        }
                    }
                });

            }

        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // The image's listener is removed when the tile's view is destroyed.
            PicassoView mImage = getView().findViewById(R.id.gallery_image);
            if (mImage != null) {
                mImage.setOnClickListener(null);
            }

        }

        /**
         * Resets the on-screen tile's image when its source differs from the gallery entry for the
         * current position. ViewPagerAdapter calls it whenever a new tile is created.
         */
        public static void updateCurrentView() {

            if (currentContext != null && currentContext.mViewPager != null && currentContext.vAdapter != null) {
                int curPosition = currentContext.mViewPager.getCurrentItem();
                Fragment mFragment = currentContext.vAdapter.registeredFragments.get(curPosition);

                if (mFragment != null) {
                    View mView = mFragment.getView();
                    if (mView != null) {
                        // Image
                        PicassoView mImage = mView.findViewById(R.id.gallery_image);

                        // Only a changed source is set again, which avoids reloading an image
                        // already shown.
                        if (mImage != null && !mImage.getSource().equals(AppInfo.canvasGallery[curPosition % AppInfo.canvasGallery.length])) {
                            mImage.setSource(AppInfo.canvasGallery[curPosition % AppInfo.canvasGallery.length]);
                        }
                    }
                }
            }
        }

    }

    /**
     * Gallery adapter whose count is the gallery length times loopNum. Each page gets a new
     * PageFragment for position % length, and registeredFragments tracks the live fragments by raw
     * position for PageFragment.updateCurrentView.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Entries are added in instantiateItem and removed in destroyItem, so only live pages are
         * listed.
         */
        public SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // Pending fragment transactions are committed only while the gallery view is still in
            // the activity; after the page has left, the update is skipped.
            ViewGroup mView = Main.mActivity.findViewById(R.id.choose_product_item_gallery);
            if (mView != null) {
                super.finishUpdate(container);
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Refreshes the visible tile before the new fragment is built.
            PageFragment.updateCurrentView();
            // The reduced position makes every tile index valid for the gallery arrays.
            return PageFragment.getInstance(position % AppInfo.canvasGallery.length);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records the fragment under its raw position, whether the base class created it or
            // restored it.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the base destroys the item, so lookups never return a fragment that
            // is being destroyed.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // An empty gallery gives a count of 0.
            return AppInfo.canvasGallery.length * loopNum;
        }
    }

    /**
     * Review adapter working the same way as the gallery adapter: the count is the review count
     * times loopNum, each position is reduced modulo the count, and live fragments are tracked by
     * raw position.
     */
    public class ReviewPagerAdapter extends FragmentStatePagerAdapter {

        public SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public ReviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // Commits only while the review cards view is still in the activity.
            ViewGroup mView = Main.mActivity.findViewById(R.id.choose_product_review_cards);
            if (mView != null) {
                super.finishUpdate(container);
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Refreshes the visible card before a new one is built.
            ReviewPageFragment.updateCurrentView();
            // The modulo requires a non-empty reviewItems.
            return ReviewPageFragment.getInstance(position % reviewItems.length);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Read from the field each time, so a replaced review list changes the count; the
            // adapter must be told of the change for the pager to notice.
            return reviewItems.length * loopNum;
        }
    }

    /**
     * Page transformer that fades pages by their distance from the centre. With userSwipe false,
     * it cancels the pager's slide so pages fade in place at full size. With userSwipe true, pages
     * shrink and curve towards the centre while sliding.
     */
    public class FadePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {

            // position is the page's offset in page widths: 0 is centred, and −1 or 1 is one full
            // page to either side.
            float width = (float) view.getWidth();
            float x = -position * width;
            // x cancels the built-in horizontal movement, so without a user swipe every page stays
            // in place and only fades.
            if (!userSwipe) {
                view.setTranslationX(x);
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
            }

            // Pages one or more widths away are fully transparent.
            if (position <= -1.0f || position >= 1.0f) {
                view.setAlpha(0.0f);
            } else if (position == 0.0f) {
                view.setAlpha(1.0f);
            } else {
                // Alpha falls off linearly: position 0.25 gives 0.75.
                view.setAlpha(1.0f - Math.abs(position));
                if (userSwipe) {
                    // Scale goes from 1 at the centre to 0.5 one page away; at 0.5 it is 0.75.
                    view.setScaleX(Math.abs(position) * -0.5f + 1.0f);
                    view.setScaleY(Math.abs(position) * -0.5f + 1.0f);
                    // The added offset 2|p|(1 − |p|) × width brings the page back towards the
                    // centre; with width 1000 and p 0.5, x is −500 and the offset +500, so the
                    // page sits at 0.
                    float rightTranslation = x + Math.abs(position) * -2.0f * (Math.abs(position) - 1.0f) * width;
                    float leftTranslation = x - Math.abs(position) * -2.0f * (Math.abs(position) - 1.0f) * width;
                    // The sign is mirrored for pages on the left so both sides move towards the
                    // centre.
                    if (position > 0.0f) {
                        view.setTranslationX(rightTranslation);
                    } else {
                        view.setTranslationX(leftTranslation);
                    }
                }
            }
        }

    }

    /**
     * Moves the video volume one step with the hardware volume keys, clamped to 0 to 10, and
     * updates the icon and player. It does nothing until renderVideo has created the volume icon.
     */
    @Override
    public void onVolumeAdjust(boolean upShow) {

        // The icon is created by renderVideo; before that, key presses are ignored.
        if (mVolumenView != null) {
            if (upShow) {
                mVolumeIndex++;
            } else {
                mVolumeIndex--;
            }
            // Clamped at both ends: 10 plus an up press stays 10, and 0 minus a down press stays
            // 0.
            mVolumeIndex = mVolumeIndex > 10 ? 10 : mVolumeIndex;
            mVolumeIndex = mVolumeIndex < 0 ? 0 : mVolumeIndex;
            updateVolume();
        }

    }

    /**
     * Replaces the base class's back handling with an empty body.
     */
    @Override
    public void onBackPressed() {

    }

}
