/*
 * Hosts the whole app in one FragmentActivity and keeps its key objects in static fields, so pages
 * and helpers can reach them without holding a reference. onCreate must run first. It fills those
 * fields, loads wording, products and config into the model classes, and sets up the analytics,
 * push, payment, referral and sign-in libraries. It then adds the spinner and tab-bar fragments
 * and navigates to ChooseProduct. navigate() swaps the page fragment in main_page by name and
 * keeps curPage and prevPage current. Back and volume keys go to the page found under curPage, and
 * Google sign-in results arrive in onActivityResult, which fetches a Photos token on a background
 * thread.
 */
package com.velnetia.meshcanvas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.stripe.android.PaymentConfiguration;
import com.velnetia.meshcanvas.components.NaviBar;
import com.velnetia.meshcanvas.components.Spinner;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppConfig;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.CountryConfig;
import com.velnetia.meshcanvas.models.DeviceInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.OutlineInfo;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.views.order.OrderListWeb;
import com.velnetia.meshcanvas.views.photo.ChooseAlbum;
import com.velnetia.meshcanvas.views.photo.ChooseBorderColor;
import com.velnetia.meshcanvas.views.photo.ChoosePhoto;
import com.velnetia.meshcanvas.views.photo.ChooseProduct;
import com.velnetia.meshcanvas.views.photo.EditAddress;
import com.velnetia.meshcanvas.views.photo.EditPayment;
import com.velnetia.meshcanvas.views.photo.ImagePreview;
import com.velnetia.meshcanvas.views.photo.LoginForm;
import com.velnetia.meshcanvas.views.photo.Manual;
import com.velnetia.meshcanvas.views.photo.ProductIntroduction;
import com.velnetia.meshcanvas.views.photo.QnA;
import com.velnetia.meshcanvas.views.photo.OrderFill;
import com.velnetia.meshcanvas.views.photo.PayPayPal;
import com.velnetia.meshcanvas.views.photo.PaymentForm;
import com.velnetia.meshcanvas.views.photo.Rearrange;
import com.velnetia.meshcanvas.views.photo.Shipping;
import com.velnetia.meshcanvas.views.settings.QueryAccountWeb;
import com.velnetia.meshcanvas.views.settings.Setting;
import com.velnetia.meshcanvas.views.shopcart.CartWeb;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import io.branch.referral.Branch;

/**
 * The one activity. Pages are fragments shown in main_page under their page name; the spinner
 * and the tab bar are fragments of their own above them.
 */
public class Main extends FragmentActivity {

    /**
     * Request code that onActivityResult checks to tell the Google sign-in result apart from other
     * results, which also pass through there.
     */
    static final int RC_GOOGLE_SIGN_IN = 9001;
    static final String GOOGLE_PHOTOS_SCOPE = "https://www.googleapis.com/auth/photoslibrary.readonly";

    /**
     * These static handles are set in onCreate and stay null until the activity has been created,
     * so navigate() and the sign-in helpers can't be used before then.
     */
    public static Main mActivity;
    public static Context mContext;
    public static SharedPreferences localStorage;
    /**
     * One shared editor; callers put values through it and apply() them.
     */
    public static SharedPreferences.Editor localStorageW;
    public static Spinner mSpinner;
    public static NaviBar mNaviBar;
    public static FragmentManager mNavigator;
    /**
     * Page names, which are also the fragment tags that currentPage() looks up; prevPage is the
     * target when navigate is called with dir -2.
     */
    public static String curPage;
    public static String prevPage;
    public static CallbackManager mCallbackManager;
    public static FirebaseAnalytics mFirebaseAnalytics;
    static GoogleSignInClient mGoogleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragment is restored: the start-up below builds the spinner, the tab bar and the page.
        super.onCreate(null);
        mActivity = this;
        mContext = this;
        // A private preferences file that holds the saved locale country, hostId and the referral
        // sharer id.
        localStorage = getSharedPreferences("MeshCanvas", Context.MODE_PRIVATE);
        localStorageW = localStorage.edit();
        mNavigator = getSupportFragmentManager();
        // The layout must be in place before fragments are added to main_spinner, main_navibar and
        // main_page.
        setContentView(R.layout.main);
        FirebaseApp.initializeApp(this);

        AppInfo.appPath = getApplicationInfo().dataDir;
        AppInfo.isNotch = Util.hasNotch(this);
        DeviceInfo.getDeviceInfo(this);
        DimensionInfo.updateDimensionInfo();
        // If no country was saved, an empty string is passed to initWording as is.
        String country = localStorage.getString("localeCountry", "");
        WordingModels.initWording(country);
        ProductInfo.initProducts();
        OutlineInfo.initOutline();
        AppInfo.countryConfig = CountryConfig.getConfigFromFile();
        // A malformed built-in config is only logged, and appCaps keeps its previous value, which
        // is null in a fresh process.
        try {
            AppInfo.appCaps = new JSONObject(String.join("", AppConfig.fString));
        } catch (JSONException e) {
            Util.updateLog("Built-in config: " + e.getMessage());
        }
        // ChooseProduct fetches the server's caps in their place, on every create as at a start.
        AppInfo.renewAppCaps = true;
        ServerURL.updateIP();
        // Loaded through FontManager's cache, so later markAsIconContainer calls reuse this same
        // Typeface.
        AppInfo.iconFont5N = FontManager.getTypeface(this, FontManager.ICONS);

        // The id comes from Util's persistent store. When it is missing or empty, a new one is
        // made from a random UUID with its four dashes removed (36 characters become 32 hex
        // digits), saved, and the user is marked as new.
        AppInfo.uniqueId = Util.getPersistentKey();
        if (AppInfo.uniqueId == null || AppInfo.uniqueId.length() == 0) {
            AppInfo.uniqueId = UUID.randomUUID().toString().replace("-", "");
            AppInfo.newUser = true;
            Util.setPersistentKey(AppInfo.uniqueId);
        }
        // hostId is written only the first time, from the uniqueId of that moment, and is never
        // overwritten here. It can therefore differ from uniqueId if the persistent key changes
        // later.
        if (!localStorage.contains("hostId")) localStorageW.putString("hostId", AppInfo.uniqueId).apply();
        AppInfo.hostId = localStorage.getString("hostId", "");

        FacebookSdk.sdkInitialize(getApplicationContext());
        // The callback manager must exist before onActivityResult forwards results to it.
        mCallbackManager = CallbackManager.Factory.create();
        AppEventsLogger.activateApp(getApplication());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        OneSignal.initWithContext(this);
        OneSignal.setAppId(getString(R.string.onesignal_app_id));
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), null, getApplication());
        AppsFlyerLib.getInstance().startTracking(getApplication());
        PaymentConfiguration.init(getString(R.string.stripe_publishable_key));
        Branch.getAutoInstance(getApplication());
        // Asks for the email and the read-only Photos Library scope; the same scope string is
        // reused later when requesting the token.
        mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestScopes(new Scope(GOOGLE_PHOTOS_SCOPE)).build());

        mSpinner = new Spinner();
        mNaviBar = new NaviBar();
        // commitNow attaches both fragments at once, so mNaviBar is in place before navigate posts
        // its tab-bar update.
        mNavigator.beginTransaction().add(R.id.main_spinner, mSpinner).add(R.id.main_navibar, mNaviBar).commitNow();
        // dir 1 makes the first page slide in from the right.
        navigate("ChooseProduct", 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The referral parameters of the link that opened the app; the install reward and the
        // user's own referral link follow once they are known.
        Branch.sessionBuilder(this).withCallback((referringParams, error) -> {
            // If there is an error or there are no params, BranchParams keep their earlier values,
            // but the reward and link calls below still run.
            if (error == null && referringParams != null) {
                AppInfo.BranchParams.sharerId = referringParams.optString("sharerId", "");
                AppInfo.BranchParams.campaign = referringParams.optString("~campaign", "");
                AppInfo.BranchParams.locale = referringParams.optString("locale", "");
                // Only a non-empty sharer id is saved, so a later plain launch doesn't erase a
                // stored referrer.
                if (AppInfo.BranchParams.sharerId.length() > 0) {
                    localStorageW.putString("ReferralSharerId", AppInfo.BranchParams.sharerId).apply();
                }
            }
            Util.setInstallReward(0);
            Util.genReferralLink();
        }).withData(getIntent() != null ? getIntent().getData() : null).init();
    }

    /**
     * Builds a new fragment for the named page and shows it in main_page; it runs on the UI thread
     * whichever thread calls it. If dir > 0 the page slides in from the right, otherwise from the
     * left, and dir -2 ignores page and goes to prevPage. Example: at Shipping, having come from
     * ChoosePhoto, a call with dir -2 shows ChoosePhoto and sets prevPage to Shipping, so repeated
     * back calls alternate between the two pages.
     */
    public static void navigate(final String page, final int dir) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                String target = dir == -2 ? prevPage : page;
                // Saved so that an unknown name can restore both history fields in the default
                // case.
                String back = prevPage;
                // Set before the page is built: a page's constructor reads prevPage as the page it comes from.
                prevPage = curPage;
                curPage = target;
                nuPhotoPage fragment;
                // -1 means no tab is highlighted; only the four tab pages set 0 to 3.
                int tab = -1;
                switch (target) {
                    case "ChooseProduct":
                        fragment = new ChooseProduct();
                        tab = 0;
                        break;
                    case "ProductIntroduction":
                        fragment = new ProductIntroduction();
                        break;
                    case "QnA":
                        fragment = new QnA();
                        break;
                    case "Manual":
                        fragment = new Manual();
                        break;
                    case "ShopCart":
                        fragment = new CartWeb();
                        tab = 1;
                        break;
                    case "OrderList":
                        fragment = new OrderListWeb();
                        tab = 2;
                        break;
                    case "Setting":
                        fragment = new Setting();
                        tab = 3;
                        break;
                    case "QueryAccount":
                        fragment = new QueryAccountWeb();
                        break;
                    case "LoginFormP":
                    case "LoginFormS":
                        LoginForm loginForm = new LoginForm();
                        // The two names share one fragment class, and the final letter picks the
                        // form type.
                        loginForm.setType(target.equals("LoginFormP") ? "P" : "S");
                        fragment = loginForm;
                        break;
                    case "ChooseAlbum":
                        fragment = new ChooseAlbum();
                        break;
                    case "ChoosePhoto":
                        fragment = new ChoosePhoto();
                        break;
                    case "ChooseBorderColor":
                        fragment = new ChooseBorderColor();
                        break;
                    case "Rearrange":
                        fragment = new Rearrange();
                        break;
                    case "ImagePreview":
                        fragment = new ImagePreview();
                        break;
                    case "Shipping":
                        fragment = new Shipping();
                        break;
                    case "EditAddress":
                        fragment = new EditAddress();
                        break;
                    case "EditPayment":
                        fragment = new EditPayment();
                        break;
                    case "PaymentForm":
                        fragment = new PaymentForm();
                        break;
                    case "OrderFill":
                        fragment = new OrderFill();
                        break;
                    case "PayPayPal":
                        fragment = new PayPayPal();
                        break;
                    // An unknown name leaves the shown page and both history fields as they were.
                    default:
                        Util.updateLog("Unknown page " + target);
                        curPage = prevPage;
                        prevPage = back;
                        return;
                }
                // replace removes the old page. The tag lets currentPage() find the new one, and
                // allowing state loss keeps a navigation after onSaveInstanceState from throwing.
                mNavigator.beginTransaction()
                        .setCustomAnimations(dir > 0 ? R.anim.slide_in_right : R.anim.slide_in_left, 0)
                        .replace(R.id.main_page, fragment, target)
                        .commitAllowingStateLoss();
                // Copied into finals for the posted runnable.
                final int state = tab;
                final boolean showNaviBar = fragment.showNaviBar;
                // After the next layout, when the tab bar has found its parent.
                mActivity.findViewById(R.id.main_page).post(new Runnable() {
                    public void run() {
                        mNaviBar.updateNaviBar(state, showNaviBar);
                    }
                });
            }
        });
    }

    nuPhotoPage currentPage() {
        // Returns null before the first navigation. The cast relies on navigate adding only
        // nuPhotoPage fragments under page tags.
        return curPage == null ? null : (nuPhotoPage) mNavigator.findFragmentByTag(curPage);
    }

    @Override
    public void onBackPressed() {
        nuPhotoPage page = currentPage();
        // super is never called, so Back doesn't close the activity on its own; the page's
        // onBackPressed decides what happens.
        if (page != null) page.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        nuPhotoPage page = currentPage();
        // Volume keys are reported to the page and still passed to super, so they are not consumed
        // here.
        if (page != null && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            page.onVolumeAdjust(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
        }
        return super.onKeyDown(keyCode, event);
    }

    // Google Photos access: the signed-in account's token for the Photos Library scope goes into
    // AppInfo.GoogleAuthToken. ChooseAlbum waits while getAuthTokenInProcess is set.
    public static void googleSignIn() {
        // The result comes back in onActivityResult under RC_GOOGLE_SIGN_IN.
        mActivity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_GOOGLE_SIGN_IN);
    }

    public static void googleSignOut() {
        // Signs out the client only; any stored GoogleAuthToken is left as it is.
        mGoogleSignInClient.signOut();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager first, whatever the request code.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener(task -> {
                final GoogleSignInAccount account = task.isSuccessful() ? task.getResult() : null;
                // A cancelled or failed sign-in clears the in-process flag without touching the
                // token, so a waiting ChooseAlbum stops waiting.
                if (account == null || account.getAccount() == null) {
                    AppInfo.getAuthTokenInProcess = false;
                    return;
                }
                // getToken blocks and may not be called on the main thread, so it runs here. The
                // flag is cleared after success or failure, so the wait always ends.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            AppInfo.GoogleAuthToken = GoogleAuthUtil.getToken(mContext, account.getAccount(), "oauth2:" + GOOGLE_PHOTOS_SCOPE);
                        } catch (Exception e) {
                            Util.updateLog("Google token: " + e.getMessage());
                        }
                        AppInfo.getAuthTokenInProcess = false;
                    }
                }).start();
            });
        }
    }
}
