/*
 * Holds app-wide state as public static fields that are read and written across the app, grouped
 * into app and device, network, flow, caps, referral, albums, photos, editor and checkout values.
 * Nothing here is persisted, so every value lasts only as long as the process. Main.onCreate and
 * later config loads fill many of them at each start. Two nested classes hold the referral link
 * parameters and the calendar product settings.
 */
package com.velnetia.meshcanvas.models;

import android.Manifest;
import android.graphics.Typeface;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

/**
 * App-wide settings and state. The caps fields start at the built-in config's values (or working
 * defaults where it lacks the key) and are overwritten by ChooseProduct.updateAppInfo.
 */
public class AppInfo {

    /**
     * Filled from the referral link in Main.onStart; empty strings mean there is no referral data.
     */
    public static class BranchParams {
        public static String sharerId = "";
        public static String campaign = "";
        public static String locale = "";
        public static String userId = "";
    }

    /**
     * Instance fields, unlike the rest of this class; calendarInfo below is the shared instance.
     * The arrays start empty, so indexing them before they are filled throws.
     */
    public static class CalendarInfo {
        public int period = 12;
        public int firstYear, firstMonth, lastYear, lastMonth;
        public int book5Period = 12;
        public int book5FirstYear, book5FirstMonth, book5LastYear, book5LastMonth;
        public int startYear, startMonth;
        public boolean useLunar;
        public String[] typeName = new String[0];
        public String[] typeNameOld = new String[0];
        public String[] prefix = new String[0];
        public float[] xPos = new float[0];
        public float[] yPos = new float[0];
    }

    // The main server's base, replacing https://main.example in ServerURL.updateIP. A run on this
    // machine points it at the stand-in server with -Dmeshcanvas.domain=http://127.0.0.1:PORT.
    public static String newDomain = System.getProperty("meshcanvas.domain", "https://main.example");

    // App and device
    public static String appVersion = "1.0.180";
    public static String appIndex = "1";
    /**
     * Set to the app's data directory in Main.onCreate.
     */
    public static String appPath = "";
    /**
     * Set or generated in Main.onCreate; newUser becomes true only when a new id had to be
     * generated.
     */
    public static String uniqueId = "";
    /**
     * The first uniqueId stored in preferences, kept even if uniqueId changes later.
     */
    public static String hostId = "";
    public static String userName = "";
    public static boolean newUser;
    public static boolean isNotch;
    public static String imagePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static int subsampleSDK = 21;
    public static int style_ver = 1;
    /**
     * Set to the icon font in Main.onCreate and null until then.
     */
    public static Typeface iconFont5N;
    public static Snackbar downloadToast;

    // Network
    public static int normalTimeout = 30000;
    /**
     * Uploads get four times the normal 30000 timeout.
     */
    public static int uploadTimeout = 120000;
    public static boolean logServerResponse;
    public static boolean sendNewLog;
    public static String logInfo = "";

    // Flow
    public static JSONObject appCaps;
    public static String appConfig = "";
    public static JSONObject borderInfo;
    // The frame config used when FRAME_CONFIG fails: a square, a portrait and a landscape frame for
    // each product of the built-in product list, drawn from bundled assets.
    public static String frameConfig = "{'site':'','product_frame':{"
            + "'50':{'size':[2000,2000],'group_ids':[{'icon_url':'canvas20x20-icon-1.png','frame_ids':[8020]},{'icon_url':'canvas20x30-icon-port1.png','frame_ids':[8040]},{'icon_url':'canvas20x30-icon-land1.png','frame_ids':[8041]}]},"
            + "'51':{'size':[2000,2000],'group_ids':[{'icon_url':'canvas20x20-icon-1.png','frame_ids':[8020]},{'icon_url':'canvas20x30-icon-port1.png','frame_ids':[8040]},{'icon_url':'canvas20x30-icon-land1.png','frame_ids':[8041]}]},"
            + "'53':{'size':[2000,2000],'group_ids':[{'icon_url':'canvas20x20-icon-1.png','frame_ids':[8020]},{'icon_url':'canvas20x30-icon-port1.png','frame_ids':[8040]},{'icon_url':'canvas20x30-icon-land1.png','frame_ids':[8041]}]}},"
            + "'frame_ids':{'8020':{'url':'8020.png','rect_ids':[8020],'outlineImg':[0,0,640,640,640,640]},"
            + "'8040':{'url':'8040.png','rect_ids':[8040],'outlineImg':[107,0,427,640,640,640]},"
            + "'8041':{'url':'8041.png','rect_ids':[8041],'outlineImg':[0,107,640,427,640,640]}},"
            + "'rect_ids':{'8020':{'type':'S0','rect':[0,0,2000,2000]},'8040':{'type':'P0','rect':[0,0,1600,2400]},'8041':{'type':'L0','rect':[0,0,2400,1600]}},"
            + "'tx_rect_ids':{}}";
    /**
     * Read from CountryConfig's file in Main.onCreate.
     */
    public static String countryConfig = "";
    public static CountryInfo supportCountryInfo;
    public static PostCodeInfo supportPostCodeInfo;
    public static boolean renewAppCaps = true;
    public static boolean infoShown;
    // Cart mode (tab bar, cart and its checkout) instead of the canvas preview with card payment:
    // -Dmeshcanvas.forceNoCanvasPreview=true.
    public static boolean forceNoCanvasPreview = Boolean.getBoolean("meshcanvas.forceNoCanvasPreview");
    public static boolean singleProduct;
    public static boolean scrollToOrderHistory;
    public static boolean orderFinish;
    public static boolean changeLayout;
    public static boolean addToWishlist;
    public static boolean useAppsFlyer = true;
    public static String nextPage = "";
    public static String productModel = "";
    public static String productOrder = "";
    /**
     * Starts at -1, which is outside any array index.
     */
    public static int editIndex = -1;
    public static int badgeNum;
    public static int badgeLimit = 99;
    public static int rewardNum;
    public static String branchShareLink = "";
    public static int[] canvasSize = {512, 268};
    public static int[] magnetStock = {999, 999, 999, 999};
    /**
     * One shared CalendarInfo, created when the class loads.
     */
    public static CalendarInfo calendarInfo = new CalendarInfo();

    // Caps
    public static float shippingFastPrice;
    public static boolean showShippingChoice;
    public static int usShipNum = 8;
    public static boolean mergeNameJP;
    public static boolean singleJP;
    public static int deliver_fee_tw;
    public static float tax_ratio;
    public static float currency_ratio = 27.74f;
    public static float ratioLimitMargin = 1;
    public static int foreign_deliver_fee;
    public static int no_famiport_pay_fee_off;
    public static int no_famiport_pay_fee_price;
    public static int no_deliver_fee_off;
    public static int no_deliver_fee_price = 699;
    public static String prime_member_off = "";
    public static int prime_member_fee;
    public static int prime_member_free_num;
    public static String pattern = "";
    /**
     * The %s placeholder takes one string argument.
     */
    public static String patternWarn = "The character %s can't be used here.";
    public static boolean albumFilter;
    public static boolean showCoupon = true;
    public static boolean subsampleMore;
    public static boolean showCanvasTrim = true;
    public static boolean usePayPalSDK = true;
    public static int fileSizeLimit = 60000;
    public static boolean filterEnableAll = true;
    public static boolean filterEnable;
    public static boolean couponEnable;
    public static boolean showOrders = true;
    public static boolean noMetaReader;
    public static int twoday_day1 = 2;
    public static int twoday_day2 = 3;
    public static String init_book5_stmonth = "";
    public static String init_calendar1_stmonth = "";
    public static boolean largeBookEnable = true;
    public static int comp_resp = 1;
    public static boolean showSameIdWarn;
    public static boolean bypassUnchecked;
    public static boolean getAddressFromZip;
    public static String getAddressFromZipUrl = "";
    public static String fbCurrencyJP = "JPY";
    public static boolean cloudAlbumEnable = true;
    public static boolean cloudAlbumLog;
    public static String support_card = "";
    public static float canvas2_ratio_S = 1;
    public static float canvas2_ratio_L = 1;
    public static int canvas_padd_num = 3;
    /**
     * Product ids in display order; they match the keys 50, 51 and 53 in the built-in frameConfig.
     */
    public static int[] productListOrder = {53, 50, 51};
    public static String[] shareList = {"facebook", "twitter", "line", "pinterest"};
    public static String[] poboxList = {"PO BOX", "P.O. BOX", "P.O BOX", "POBOX"};
    public static String[] noPhoneCodeCountry = new String[0];
    public static boolean disable_upload_dialog;
    /**
     * Both arrays start with one entry each, so their lengths match.
     */
    public static String[] canvasGallery = {"/android_asset/misc/empty.png"};
    public static String[] canvasLink = {""};
    public static boolean specialOfferCanvas;
    public static boolean specialOfferCanvas4;
    public static boolean uploadImageByOkhttp;
    public static boolean showTerms;
    public static String publicThumbName = "";
    public static boolean showGoogleAutoBackup;

    // Referral and rewards
    public static boolean referralEnable;
    public static boolean referralHeader;
    public static boolean referralFooter = true;
    public static boolean rewardHeader = true;
    public static boolean rewardFooter;
    public static String referralTitle = "Sharing is caring!";
    public static String referralContent = "";
    public static String referralButton = "SEND LINK";
    /**
     * %d takes the reward count, giving for example "You have 3 free tiles!"; rewardUnit and
     * rewardPlural hold the singular and plural words.
     */
    public static String rewardTitle = "You have %d free tiles!";
    public static String rewardContent = "";
    public static String rewardPlural = "tiles";
    public static String rewardUnit = "tile";
    public static float referralTitleSize = 1;
    public static float referralContentSize = 1;
    public static float referralButtonSize = 1;
    public static float rewardTitleSize = 1;
    public static float rewardContentSize = 1;

    // Albums and cloud services
    public static String[] albumType = {"Camera", "Facebook", "Instagram", "Google", "Public"};
    public static String[] albumName = {"Photos", "Facebook", "Instagram", "Google Photos", "Public Albums"};
    public static String[] albumNameJP = {"写真", "Facebook", "Instagram", "Google フォト", "公開アルバム"};
    public static String[] albumIcon = {"/android_asset/misc/album_camera.png", "/android_asset/misc/album_facebook.png",
            "/android_asset/misc/album_instagram.png", "/android_asset/misc/album_google.png", "/android_asset/misc/album_public.png"};
    /**
     * Main clears this when sign-in fails and again after the token fetch ends, whether or not the
     * fetch succeeded.
     */
    public static boolean getAuthTokenInProcess;
    public static boolean refreshAuthToken;
    public static boolean tokenExpirationShown;
    public static int FacebookAlbumLimit = 25;
    public static int FacebookAlbumNextPosition;
    public static boolean useGooglePhotoApi = true;
    public static boolean useGoogleSignIn;
    public static int googlePhotoPreLoadStep = 3;
    /**
     * Empty until Main stores the Photos Library token after sign-in.
     */
    public static String GoogleAuthToken = "";
    public static String GoogleAutoBackCover = "";
    public static String GoogleNextPagination = "";
    public static String GooglePhotoDomain = "googleusercontent.com";
    public static String[] GooglePhotoExpiredCode = {"403", "401"};
    public static String GooglePhotoTagS = "#GPS#";
    public static String GooglePhotoTagE = "#GPE#";
    /**
     * Google's image URL size options for a 300 by 300 crop, the same 300 as sizeMaxThumb.
     */
    public static String GoogleThumbnailSize = "=w300-h300-c";
    public static String InstagramAuthToken = "";
    public static String InstagramNextURL = "";
    public static boolean InstagramNewApi;
    public static boolean InstagramLoad;
    public static boolean InstagramError;
    public static boolean InstagramGetCode;
    public static String InstagramClientID = "";
    public static String InstagramClientIDNew = "";
    public static String InstagramSecretNew = "";
    public static String InstagramRedirectURL = "https://localhost/instagram";
    public static String InstagramRedirectURLNew = "https://localhost/instagram";
    public static String InstagramHeader = "cdninstagram.com";
    public static String InstagramStandardHeader = "";
    public static String InstagramFullHeader = "";
    public static String InstagramStandardHeaderPfx = "";
    public static String InstagramFullHeaderPfx = "";
    public static int InstagramSize = 640;

    // Photos
    public static int sizeMax = 2000;
    public static int sizeMaxThumb = 300;
    public static int sizeMin = 300;
    public static int sizeMinCloud = 300;
    public static int retryNum = 3;
    /**
     * JPEG quality on the 0 to 100 scale: 90 for thumbnails and 95 for full images.
     */
    public static int thumbIQ = 90;
    public static int jpegIQ = 95;

    // Editor
    public static String[] filterTypeDefault = {"Thumb"};
    public static String[] filterNameDefault = {"Original"};
    public static String[] filterTypeJP = {"Thumb"};
    public static String[] filterNameJP = {"オリジナル"};
    /**
     * These start as the same array objects as the defaults, not copies, so writing into one of
     * their elements also changes filterTypeDefault or filterNameDefault.
     */
    public static String[] filterType = filterTypeDefault;
    public static String[] filterName = filterNameDefault;
    public static String[] filterCat = {"/android_asset/icon/filter_special.png", "/android_asset/icon/filter_basic.png"};
    public static String[] filterCatOn = {"/android_asset/icon/filter_special_on.png", "/android_asset/icon/filter_basic_on.png"};
    // Index order: 0 none, 1 brightness, 2 warmth, 3 saturation, 4 contrast (see WordingModels).
    public static String[] basicType = {"Thumb", "Brightness", "Color", "Saturation", "Contrast"};
    /**
     * Five null entries, one for each basicType index, until names are put in.
     */
    public static String[] basicName = new String[5];
    public static String[] basicTypeIcon = {"/android_asset/icon/basic_none.png", "/android_asset/icon/basic_brightness.png",
            "/android_asset/icon/basic_warmth.png", "/android_asset/icon/basic_saturation.png", "/android_asset/icon/basic_contrast.png"};
    /**
     * Parallel arrays: fontFile is empty for Default and "bold" for Bold.
     */
    public static String[] fontName = {"Default", "Bold"};
    public static String[] fontFile = {"", "bold"};
    public static String[] fontColor = {"#000000", "#FFFFFF", "#E53935", "#FB8C00", "#FDD835", "#43A047", "#1E88E5", "#8E24AA", "#757575"};
    public static String[] alignName = {"Left", "Center", "Right"};
    public static boolean antialias = true;
    public static boolean filter = true;
    public static boolean dither = true;
    public static boolean decodeHQ = true;
    public static float moveThreshold = 10;
    public static float resizeMax = 4;
    public static float ratioLimit = 1;
    public static float trimLineRatio = 0.05f;
    public static float trimLineRatioCanvas = 0.1f;
    public static long spinnerThreshold = 500;

    // Checkout
    public static float toUSDRatio = 1;
    /**
     * The two %d placeholders take the shortest and longest day counts; for example, 2 and 3 give
     * "Standard (2-3 business days)".
     */
    public static String[] shippingOption = {"Standard (%d-%d business days)", "Express"};
    public static String[] printOption = {"Glossy", "Matte"};
    public static int getTxStatusMax = 10;
    public static int getTxStatusPeriod = 3000;
    public static int setTxCountMax = 5;
    public static int setTxStatusMax = 5;
}
