/*
 * Drives the running app under Robolectric through the product catalogue, its server-backed
 * configuration and the help pages, asserting on views, static app state and stored preferences.
 * setUp saves the three static server URLs that some tests redirect, and tearDown puts them back,
 * stops any local caps server and empties the activity's window, because these statics outlive a
 * test. capsWith serves a changed copy of caps.json from an in-process HttpServer and must run
 * before Start.startMain so the app fetches from it. tap, row, text and alertButton are shared
 * lookups, and nextFromCamera walks from ChooseAlbum to the Manual page.
 */
package com.velnetia.meshcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.velnetia.meshcanvas.components.NDPicker;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.models.AlbumModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.QnAInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.stubs.Start;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Home and help (jobs H1-H8): ChooseProduct, ProductIntroduction, QnA, Manual, through the running app. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Loopback port 1. The fallback tests rely on requests to it failing, so the app has to use
     * its built-in or stored configuration.
     */
    static final String DEAD = "http://127.0.0.1:1";
    /**
     * Holds GET_APP_CAPS, FRAME_CONFIG and GET_COUNTRY, in that order, as they were before the
     * test, so tearDown can restore them.
     */
    String[] urls;
    /**
     * Set only by capsWith and null in every other test, which is why tearDown checks it before
     * stopping.
     */
    HttpServer capsServer;

    @Before
    public void setUp() {
        // Captured before any test body changes the static fields. The index order here must match
        // the order tearDown restores in.
        urls = new String[]{ServerURL.GET_APP_CAPS, ServerURL.FRAME_CONFIG, ServerURL.GET_COUNTRY};
    }

    @After
    public void tearDown() {
        // The ServerURL fields are static. Without this, a DEAD or local-server URL would carry
        // over into the next test run in the same JVM.
        ServerURL.GET_APP_CAPS = urls[0];
        ServerURL.FRAME_CONFIG = urls[1];
        ServerURL.GET_COUNTRY = urls[2];
        // stop(0) closes the server at once, without waiting for open exchanges to finish.
        if (capsServer != null) capsServer.stop(0);
        // Main.mActivity is static and can still point at the last started activity, so its decor
        // view is emptied to drop that test's views.
        if (Main.mActivity != null) ((ViewGroup) Main.mActivity.getWindow().getDecorView()).removeAllViews();
    }

    /** The stand-in's caps, as its server sends them (less its address). */
    static JSONObject caps() throws Exception {
        // Reads caps.json relative to the working directory. Each call parses a fresh object, so
        // callers may change the result freely.
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/data/caps.json").toPath()), StandardCharsets.UTF_8));
    }

    /** The stand-in's caps with some keys changed, served in its place (its data has no such variants). */
    void capsWith(String overrides) throws Exception {
        JSONObject caps = caps();
        JSONObject extra = new JSONObject(overrides);
        // Each top-level key of overrides replaces or adds that key in the caps, and nested values
        // are replaced whole rather than merged. For example, {'app_ok':false} sets app_ok and
        // keeps every other key.
        for (java.util.Iterator<String> it = extra.keys(); it.hasNext(); ) {
            String key = it.next();
            caps.put(key, extra.get(key));
        }
        // Encoded once, so every request gets the same bytes and the length header counts bytes,
        // not characters.
        byte[] body = caps.toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back below. A backlog of 0 takes
        // the system default.
        capsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so /caps and any other request get the same body.
        capsServer.createContext("/", ex -> {
            // The request body is drained before replying, whether the app sends a GET or a POST.
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        capsServer.start();
        // Only the caps URL is redirected; frames and countries still come from their configured
        // URLs.
        ServerURL.GET_APP_CAPS = "http://127.0.0.1:" + capsServer.getAddress().getPort() + "/caps";
    }

    static void tap(View v) {
        // performClick returns true only when a click listener handled the tap, so a view with no
        // listener fails here instead of doing nothing.
        assertTrue(v.performClick());
        Start.idle(400);
    }

    static View row(Main main, int i) {
        // Children follow AppInfo.productListOrder, one row per product, and the footer picker
        // comes right after them at index productListOrder.length.
        return ((ViewGroup) main.findViewById(R.id.choose_product_content_item)).getChildAt(i);
    }

    static String text(View v, int id) {
        // Assumes the found view is a TextView; an id that is absent under v throws a
        // NullPointerException.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static TextView alertButton(Dialog alert, int i) {
        ViewGroup buttons = alert.findViewById(R.id.alert_button_wrapper);
        // Each alert button is its own child of alert_button_wrapper, holding an alert_button
        // text. Index 0 is the leftmost.
        return buttons.getChildAt(i).findViewById(R.id.alert_button);
    }

    // H1: caps, frame config and countries come from the server, and the list shows its texts
    @Test
    public void catalogueLoadsFromTheServer() throws Exception {
        Main main = Start.startMain();
        JSONObject caps = caps();
        // Row 1 is the second product of the served order; the test expects it to be MeshTile.
        assertEquals("MeshTile", text(row(main, 1), R.id.choose_product_item_text));
        assertEquals(caps.getString("canvas_price_text"), text(row(main, 1), R.id.choose_product_item_price));
        assertEquals(caps.getString("canvas2_price_text"), text(row(main, 2), R.id.choose_product_item_price));
        // the hardcover book, whose texts only the caps give
        assertEquals(caps.getString("book3_product_textN"), text(row(main, 6), R.id.choose_product_item_text));
        assertEquals(caps.getString("book3_price_text"), text(row(main, 6), R.id.choose_product_item_price));
        // The fetched caps are stored under AppConfig. This is the key
        // failedCapsFallBackToTheCapsOfTheLastRun seeds to stand in for a previous run.
        assertTrue(Main.localStorage.getString("AppConfig", "").contains("canvas2_price_text"));
        // The key "0" in product_frame comes only from the server's frames; the built-in frames
        // lack it, as the fallback test checks.
        assertTrue(AppInfo.borderInfo.getJSONObject("product_frame").has("0"));
        // Countries load asynchronously, hence the wait of up to 5 seconds. More than 2 entries
        // tells the server list from the built-in two-country list.
        assertTrue(Start.idleUntil(() -> AppInfo.supportCountryInfo != null && AppInfo.supportCountryInfo.countryFull.size() > 2, 5000));
    }

    @Test
    public void serverFailureFallsBackToTheBuiltInConfig() throws Exception {
        // All three URLs are dead, so caps, frames and countries each take their own fallback.
        ServerURL.GET_APP_CAPS = DEAD + "/caps";
        ServerURL.FRAME_CONFIG = DEAD + "/frames";
        ServerURL.GET_COUNTRY = DEAD + "/countries";
        Main main = Start.startMain();
        // AppConfig's built-in caps
        assertEquals("53,50,51", AppInfo.appCaps.getString("product_list_order_canvas"));
        // ProductInfo.getId turns a product id into the index into ProductInfo.products.
        assertEquals(ProductInfo.products.get(ProductInfo.getId(53)).priceText, text(row(main, 0), R.id.choose_product_item_price));
        assertEquals("MeshCanvas", text(row(main, 2), R.id.choose_product_item_text));
        // AppInfo.frameConfig: frames for the built-in products
        assertTrue(AppInfo.borderInfo.getJSONObject("product_frame").has("53"));
        assertFalse(AppInfo.borderInfo.getJSONObject("product_frame").has("0"));
        // assets/config/countryConfig.txt
        assertTrue(Start.idleUntil(() -> AppInfo.supportCountryInfo != null && AppInfo.supportCountryInfo.countryFull.size() == 2, 5000));
        assertEquals("JP", AppInfo.supportCountryInfo.countryFull.get(1).abbr);
        // District list 1 belongs to the second country, JP, and has 47 entries.
        assertEquals(47, AppInfo.supportCountryInfo.district.get(1).districts.size());
    }

    @Test
    public void failedCapsFallBackToTheCapsOfTheLastRun() throws Exception {
        // Seeded before startMain so the app finds an AppConfig from an earlier run. commit writes
        // synchronously, so the value is there before start.
        RuntimeEnvironment.getApplication().getSharedPreferences("MeshCanvas", Context.MODE_PRIVATE).edit()
                .putString("AppConfig", "{'product_list_order_canvas':'50','canvas_price_text':'$1 for 3'}").commit();
        // Only the caps URL is dead here; frames and countries are still fetched.
        ServerURL.GET_APP_CAPS = DEAD + "/caps";
        Main main = Start.startMain();
        // The stored order holds only product 50, so row 0 is that product with the stored price
        // text, and row 1 is already the footer picker.
        assertEquals("$1 for 3", text(row(main, 0), R.id.choose_product_item_price));
        assertTrue(row(main, 1) instanceof NDPicker);
    }

    // H2: app_ok false makes the notice's left button leave the app
    @Test
    public void serverNoticeWithAppOkFalseLeavesTheApp() throws Exception {
        // With app_ok false, the notice's left button reads Leave, and app_msg_btn labels the
        // right one.
        capsWith("{'app_msg':'This version is retired.','app_msg_btn':'Update','app_ok':false}");
        Start.startMain();
        // The latest dialog is the server notice that startMain raises from the served caps.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertNotNull(alert);
        assertEquals("Leave", alertButton(alert, 0).getText().toString());
        assertEquals("Update", alertButton(alert, 1).getText().toString());
        SecurityManager before = System.getSecurityManager();
        // Leave ends the process with System.exit. A manager that refuses exit turns the call into
        // a SecurityException and keeps the test JVM alive. The empty checkPermission allows
        // everything else, including putting the previous manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        // The exception may come out of performClick or out of a task run during idle. The catch
        // covers both and checks that the exit status was 0.
        try {
            alertButton(alert, 0).performClick();
            Start.idle(300);
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored in finally so later tests and the runner can exit normally.
            System.setSecurityManager(before);
        }
        assertTrue(Main.mActivity.isFinishing());
        // Something is saved under logInfo on the way out, and the activity is finishing even
        // though exit was blocked.
        assertTrue(Main.localStorage.getString("logInfo", "").length() > 0);
    }

    // H3: a product row, or the footer picker, picks the product and goes on to the albums
    @Test
    public void productRowAndFooterPickerLeadToTheAlbums() {
        Main main = Start.startMain();
        // Row 0 is product 53 in the served order, as the assertion two lines down expects.
        tap(row(main, 0).findViewById(R.id.choose_product_item_click));
        assertTrue(Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage), 5000));
        assertEquals(53, ProductInfo.curProduct.productId);

        // A fresh start gives a clean product page for the footer path. Tapping the footer reveals
        // the picker, and choosing position 1 picks product 50.
        main = Start.startMain();
        tap(main.findViewById(R.id.choose_product_footer));
        ((NDPicker) row(main, AppInfo.productListOrder.length)).mPicker.setSelection(1);
        // The picker's selection takes effect asynchronously, hence the wait.
        assertTrue(Start.idleUntil(() -> ProductInfo.curProduct.productId == 50, 5000));
    }

    // H4: the "?" icon opens the product's introduction; its button goes on to the albums
    @Test
    public void questionIconOpensTheProductIntroduction() {
        Main main = Start.startMain();
        tap(row(main, 1).findViewById(R.id.choose_product_item_link));
        assertTrue(Start.idleUntil(() -> "ProductIntroduction".equals(Main.curPage), 5000));
        assertEquals("MeshTile", text(main.findViewById(R.id.product_introduction_header), R.id.headerTitle));
        // The page shows one image per entry of the product's US introduction.
        assertEquals(ProductInfo.curProduct.productIntroduction.get("US").length,
                ((ViewGroup) main.findViewById(R.id.product_introduction_image_content)).getChildCount());
        tap(main.findViewById(R.id.product_introduction_button_wrapper).findViewById(R.id.button));
        assertTrue(Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage), 5000));
    }

    // H4: the hardcover book's introduction (from the caps) asks for its size, which sets its price
    @Test
    public void bookSizeIsChosenInTheIntroduction() throws Exception {
        Main main = Start.startMain();
        // Row 6 is the hardcover book, whose introduction comes from the caps.
        tap(row(main, 6).findViewById(R.id.choose_product_item_link));
        assertTrue(Start.idleUntil(() -> "ProductIntroduction".equals(Main.curPage), 5000));
        JSONObject caps = caps();
        // One image per entry of the intro array in the first element of book3_intro_mesh.
        assertEquals(caps.getJSONArray("book3_intro_mesh").getJSONObject(0).getJSONArray("intro").length(),
                ((ViewGroup) main.findViewById(R.id.product_introduction_image_content)).getChildCount());
        ViewGroup buttons = main.findViewById(R.id.product_introduction_button_wrapper);
        // The tap adds an NDPicker of sizes as the wrapper's second child, and position 1 holds
        // the first size name.
        tap(buttons.findViewById(R.id.button));
        NDPicker sizes = (NDPicker) buttons.getChildAt(1);
        assertEquals(caps.getString("product3_select_name1"), sizes.mPicker.getItemAtPosition(1));
        // Picking position 1 sets productModel to "1" and takes the base and page prices from
        // book3_price1 and book3_page_price1.
        sizes.mPicker.setSelection(1);
        assertTrue(Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage), 5000));
        assertEquals("1", AppInfo.productModel);
        assertEquals(caps.getDouble("book3_price1"), ProductInfo.curProduct.price.basePrice, 0.001);
        assertEquals(caps.getDouble("book3_page_price1"), ProductInfo.curProduct.price.addPrice, 0.001);
    }

    // H5: the promo video starts muted; the volume icon and the volume keys change its volume
    @Test
    public void promoVideoVolumeFollowsTheIconAndTheVolumeKeys() {
        Main main = Start.startMain();
        TextView volume = main.findViewById(R.id.choose_product_item_videoPreview_volume);
        // The promo video starts muted; tapping the icon once raises it to the half level.
        assertEquals(main.getString(R.string.volume_mute), volume.getText().toString());
        tap(volume);
        assertEquals(main.getString(R.string.volume_half), volume.getText().toString());
        // Eight up presses from half are enough to reach the full icon, and twelve down presses
        // from full reach mute.
        for (int i = 0; i < 8; i++) main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(main.getString(R.string.volume_full), volume.getText().toString());
        for (int i = 0; i < 12; i++) main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(main.getString(R.string.volume_mute), volume.getText().toString());
        // Tapping the preview shows the video overlay fully opaque and starts the video. The
        // review indicator holds 5 dots.
        tap(main.findViewById(R.id.choose_product_item_videoPreview));
        assertEquals(1f, main.findViewById(R.id.choose_product_video_overlay).getAlpha(), 0f);
        assertTrue(((android.widget.VideoView) main.findViewById(R.id.choose_product_item_video)).isPlaying());
        assertEquals(5, ((LinearLayout) main.findViewById(R.id.choose_product_review_indicator)).getChildCount());
    }

    // H6: install reward and GET_REWARD through the server; the referral banner's share sheet
    @Test
    public void referralBannerSharesTheLinkAndRewardsAreFetched() throws Exception {
        Main main = Start.startMain();
        // rewardNum is stored once the reward fetch completes, which can take up to 10 seconds.
        assertTrue(Start.idleUntil(() -> Main.localStorage.contains("rewardNum"), 10000));
        // The referral parameters carry the app's uniqueId as the user id, and the fetched reward
        // count is 0.
        assertEquals(AppInfo.uniqueId, AppInfo.BranchParams.userId);
        assertEquals(0, AppInfo.rewardNum);
        LinearLayout banner = main.findViewById(R.id.choose_product_referral_wrapper_bottom);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's fourth child opens the share sheet.
        tap(banner.getChildAt(3));
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share with", shadowOf(sheet).getTitle().toString());
        // The sheet's last item copies the share text to the clipboard, and that text must contain
        // the caps' referral_text.
        shadowOf(sheet).clickOnItem(sheet.getListView().getCount() - 1);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                .contains(caps().getString("referral_text")));
    }

    // H7: QnA from the video block: FAQ list, contact link, language switch
    @Test
    public void qnaShowsTheFaqContactsAndSwitchesTheLanguage() {
        Main main = Start.startMain();
        tap(main.findViewById(R.id.choose_product_item_video_qna));
        assertTrue(Start.idleUntil(() -> "QnA".equals(Main.curPage), 5000));
        RecyclerView list = main.findViewById(R.id.qna_list);
        // The adapter has one item more than the current FAQ entries.
        assertEquals(QnAInfo.qaArrayCurrent.length + 1, list.getAdapter().getItemCount());
        tap(main.findViewById(R.id.qna_talk_wrapper));
        Intent talk = shadowOf(main).getNextStartedActivity();
        // The contact link starts an activity whose data is the current wording's fb_msg.
        assertEquals(WordingModels.wordingCurrent.fb_msg, talk.getDataString());

        tap(main.findViewById(R.id.qna_header).findViewById(R.id.headerNext));
        // The language switch returns to ChooseProduct; the wait also lasts until the spinner is
        // hidden, so the reload has finished. It stores JP as the country, makes the JP wording
        // current and refetches the server's countries.
        assertTrue(Start.idleUntil(() -> "ChooseProduct".equals(Main.curPage) && !Main.mSpinner.shown, 10000));
        assertEquals("JP", Main.localStorage.getString("localeCountry", ""));
        assertTrue(WordingModels.wordingCurrent == WordingModels.wordingJP);
        assertTrue(AppInfo.supportCountryInfo.countryFull.size() > 2);
    }

    @Test
    public void languageSwitchFallsBackToTheBuiltInCountries() {
        Main main = Start.startMain();
        tap(main.findViewById(R.id.choose_product_item_video_qna));
        assertTrue(Start.idleUntil(() -> "QnA".equals(Main.curPage), 5000));
        // Broken only after QnA has opened, so just the refetch on switching language fails and
        // the two built-in countries are used.
        ServerURL.GET_COUNTRY = DEAD + "/countries";
        tap(main.findViewById(R.id.qna_header).findViewById(R.id.headerNext));
        assertTrue(Start.idleUntil(() -> "ChooseProduct".equals(Main.curPage), 10000));
        assertEquals(2, AppInfo.supportCountryInfo.countryFull.size());
    }

    // H8: the manual (ChoosePhoto sends a product's first orders to it) until "No Show", then the editor
    @Test
    public void manualShowsTheProductManualUntilTheUserStopsIt() {
        // the device's albums are read anew, as in a new process
        AlbumModel.resetAlbum();
        Main main = Start.startMain();
        // Row 1's main area picks that product and opens the albums.
        tap(row(main, 1).findViewById(R.id.choose_product_item_click));
        // Picks the photos at grid positions 2, 3 and 4, then goes next, which shows the manual
        // because the stop flag is unset.
        nextFromCamera(main, 2, 3, 4);
        // The manual shows one image per entry of the product's manual images.
        assertEquals(ProductInfo.curProduct.manual.image.length, ((ViewGroup) main.findViewById(R.id.manual_image_content)).getChildCount());
        // Going back returns to ChooseAlbum and does not set the stop flag.
        main.onBackPressed();
        assertTrue(Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage), 5000));
        assertFalse(Main.localStorage.getBoolean("canvasStopShowManual", false));

        // the photos stay picked: the same next shows the manual again
        nextFromCamera(main);
        // The manual header's prev button is the one that sets canvasStopShowManual and goes on to
        // ImagePreview.
        tap(main.findViewById(R.id.manual_header).findViewById(R.id.headerPrev));
        assertTrue(Start.idleUntil(() -> "ImagePreview".equals(Main.curPage), 10000));
        assertTrue(Main.localStorage.getBoolean("canvasStopShowManual", false));
    }

    /** From ChooseAlbum: the device's Camera album, the photos at these places of its grid picked, next. */
    static void nextFromCamera(Main main, int... positions) {
        // Waits until the album list has at least one row; child 0 is then opened.
        assertTrue(Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage) && ((ViewGroup) main.findViewById(R.id.choose_album_list)).getChildCount() > 0, 10000));
        tap(((ViewGroup) main.findViewById(R.id.choose_album_list)).getChildAt(0));
        RecyclerView grid = main.findViewById(R.id.choose_photo_content);
        for (int position : positions) {
            // Waits until the cell is bound and its PicassoView source no longer names the
            // emptyphoto image, so the tap lands on a loaded photo.
            assertTrue(Start.idleUntil(() -> "ChoosePhoto".equals(Main.curPage) && grid.findViewHolderForAdapterPosition(position) != null
                    && !((PicassoView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.choose_photo_img)).getSource().contains("emptyphoto"), 10000));
            tap(grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.choose_photo_img));
        }
        assertTrue(Start.idleUntil(() -> "ChoosePhoto".equals(Main.curPage), 10000));
        tap(main.findViewById(R.id.headerNext));
        // Reaching the Manual page can take longer than the other steps, so the wait allows up to
        // 20 seconds.
        assertTrue(Start.idleUntil(() -> "Manual".equals(Main.curPage), 20000));
    }
}
