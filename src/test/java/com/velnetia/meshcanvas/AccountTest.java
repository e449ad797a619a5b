/*
 * Drives the running app under Robolectric through its account jobs: the settings page, the e-mail
 * sign-up and login form, the Facebook login button, the account query, the cart and order list
 * web pages, and an edited order that lands in the cart after login. Each test starts Main, clicks
 * or touches real views, and waits with Start.idleUntil for Main.curPage, a view, a web page or an
 * Alert before asserting on Main.localStorage, AppInfo, OrderModel or the web view's shadow.
 * Accounts and orders are created straight on the server by register and cartOrder, each under an
 * e-mail from unique, so one test's account never meets another's. The static AppInfo flags that
 * tests set are put back in reset after each test.
 */
package com.velnetia.meshcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.stubs.ShadowBrowserWebView;
import com.velnetia.meshcanvas.stubs.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Jobs A1-A6 (settings, login, account, cart, orders) through the running app and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The wording the tests look for: labels are found and alerts compared by exact text against
     * this instance's fields.
     */
    static final WordingModels.WordingModel W = new WordingModels.WordingModel();

    /**
     * Set by every test, either from Start.startMain or from the EditorTest that opened the
     * editor.
     */
    Main main;
    /**
     * Only the two editor tests create one; reset uses its null to tell whether the editor needs
     * resetting.
     */
    EditorTest editor;

    /**
     * These fields are static, so without this a flag set here would still hold when the next test
     * starts Main.
     */
    @After
    public void reset() {
        AppInfo.forceNoCanvasPreview = false;
        AppInfo.badgeNum = 0;
        if (editor != null) editor.reset();
        // Emptying the window's decor view removes this test's pages from the activity.
        if (main != null) ((ViewGroup) main.getWindow().getDecorView()).removeAllViews();
    }

    // ---- the jobs

    @Test
    public void settingLogsOutAndOpensItsLinks() {
        main = startInCartMode();
        Main.localStorageW.putBoolean("userLogin", true).apply();
        main.findViewById(R.id.main_footer_tab_settings).performClick();
        assertTrue(Start.idleUntil(() -> text(page(), W.setting_alreadyLogin) != null, 5000));
        // The version line is built the way the page builds it: the format filled with the app
        // version and the stored host id, or an empty host id when none is stored.
        assertNotNull(text(page(), String.format(W.setting_version, AppInfo.appVersion, Main.localStorage.getString("hostId", ""))));

        tap(page(), W.setting_mailTo);
        // Tapping the mail entry starts an activity whose data is a mailto URI; the assert reads
        // the next started activity's data string.
        assertEquals("mailto:support@company.example", shadowOf(main.getApplication()).getNextStartedActivity().getDataString());

        tap(page(), W.setting_logout);
        pressInAlert(W.alert_ok);
        // The default of true means this passes only if logout wrote userLogin as false, not if
        // the key were merely absent.
        assertFalse(Main.localStorage.getBoolean("userLogin", true));
        assertNotNull(text(page(), W.setting_noLogin));
    }

    @Test
    public void signUpByEmailLogsInAndReturnsToSetting() {
        // The e-mail comes from unique, so the server never answers that it is already registered.
        main = startInCartMode();
        String email = unique("signup");
        main.findViewById(R.id.main_footer_tab_settings).performClick();
        Start.idleUntil(() -> "Setting".equals(Main.curPage), 5000);
        tap(page(), W.setting_noLogin);
        // The first-name label shows only once the form's sign-up fields are laid out.
        assertTrue(Start.idleUntil(() -> "LoginFormS".equals(Main.curPage) && text(page(), W.login_form_userFirstName) != null, 5000));

        type(W.login_form_userFirstName, "Ada");
        type(W.login_form_userLastName, "Lovelace");
        type(W.login_form_userEmail, email);
        type(W.login_form_userPassword, "secret1");
        main.findViewById(R.id.login_button).performClick();
        // The welcome text comes from the server's reply to the sign-up request.
        assertEquals("Welcome, Ada! Your account has been created.", alertMessage());
        pressInAlert(W.alert_ok);

        assertTrue(Start.idleUntil(() -> "Setting".equals(Main.curPage) && text(page(), W.setting_alreadyLogin) != null, 5000));
        assertEquals(email, Main.localStorage.getString("userEmail", ""));
        // The member-status request with the same e-mail and password proves the account now
        // exists on the server with the names typed above and no coins.
        assertEquals("{\"flag\":0,\"msg\":\"Welcome back, Ada!\",\"uname\":\"Ada\",\"uname_l\":\"Lovelace\",\"coin_left\":0.0}",
                post(ServerURL.GET_MEMBER_STATUS, "umail=" + email + "&upwd=secret1"));
    }

    @Test
    public void facebookLoginButtonStartsTheFacebookLogin() {
        main = Start.startMain();
        // Opens the login form directly, without going through settings first.
        Main.navigate("LoginFormS", 1);
        Start.idleUntil(() -> "LoginFormS".equals(Main.curPage) && main.findViewById(R.id.login_fb) != null, 5000);
        main.findViewById(R.id.login_fb).performClick();
        // The button starts an activity for a result; its component must be the Facebook SDK's
        // login activity.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void queryAccountPostsToTheAccountPage() throws Exception {
        main = startInCartMode();
        String email = register(unique("query"), "pw123");
        main.findViewById(R.id.main_footer_tab_settings).performClick();
        Start.idleUntil(() -> "Setting".equals(Main.curPage), 5000);
        tap(page(), W.setting_queryAccount);
        // browser waits until the page has loaded and the spinner is gone before the shadow is
        // used.
        ShadowBrowserWebView web = browser(R.id.query_account_content);
        assertEquals(ServerURL.QUERY_ACCOUNT, web.url());

        // Submits the page's form by its button label with the two named fields, as a user would
        // fill them.
        assertTrue(web.submitForm("Show my account", Map.of("umail", email, "passwd", "pw123")));
        assertTrue(Start.idleUntil(() -> web.html().contains("E-mail: " + email), 5000));
        // The header's back arrow leaves the web page for the settings page again.
        main.findViewById(R.id.headerPrev).performClick();
        assertTrue(Start.idleUntil(() -> "Setting".equals(Main.curPage), 5000));
    }

    @Test
    public void cartLogsInOnTheWebAndMergesOrdersIntoShipping() throws Exception {
        main = startInCartMode();
        // The password holds a comma, which must survive both the web login and its storage in
        // localStorage.
        String email = register(unique("cart"), "pw,123");
        // The server now holds one order of three pieces for this e-mail, so the badge should read
        // 1 after login.
        String orderId = cartOrder(email);
        main.findViewById(R.id.main_footer_tab_shopcart).performClick();
        ShadowBrowserWebView web = browser(R.id.cart_content);
        // Before the web login the cart page knows no user, so it shows the empty cart.
        assertTrue(web.html().contains("Your cart is empty."));

        assertTrue(web.submitForm("Log in", Map.of("umail", email, "passwd", "pw,123")));
        // The web login reports the user's cart to the app, which sets badgeNum to its order
        // count.
        assertTrue(Start.idleUntil(() -> AppInfo.badgeNum == 1, 5000));
        assertTrue(Main.localStorage.getBoolean("userLogin", false));
        assertEquals(email, Main.localStorage.getString("userEmail", ""));
        assertEquals("pw,123", Main.localStorage.getString("userPassword", ""));
        assertEquals("1", ((TextView) main.findViewById(R.id.main_footer_tab_badge)).getText().toString());

        assertTrue(web.submitForm("Check out the chosen orders", Map.of()));
        // Checking out the chosen orders switches the shared OrderModel to mode 1 with the cart's
        // order to merge into.
        assertTrue(Start.idleUntil(() -> OrderModel.getInstance().mode == 1, 5000));
        assertEquals(orderId, OrderModel.getInstance().merge_order_id);
        // The product order is the product id and the piece count; 3 comes from image_number=3 in
        // cartOrder.
        assertEquals(ProductInfo.products.get(0).productId + ":3", AppInfo.productOrder);
    }

    @Test
    public void cartPageHandsMailAndStoreLinksOnAndContinuesShopping() throws Exception {
        main = startInCartMode();
        main.findViewById(R.id.main_footer_tab_shopcart).performClick();
        ShadowBrowserWebView web = browser(R.id.cart_content);
        WebView view = main.findViewById(R.id.cart_content);
        // Each link must be refused by the web view's client and handed to an outside activity
        // unchanged.
        for (String link : new String[]{"mailto:help@mail.example", "market://details?id=com.facebook.orca"}) {
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, link));
            assertEquals(link, shadowOf(main.getApplication()).getNextStartedActivity().getDataString());
        }
        // The continue-shopping link returns to the product catalogue.
        assertTrue(web.tapLink("continue_shop"));
        assertTrue(Start.idleUntil(() -> "ChooseProduct".equals(Main.curPage), 5000));
    }

    @Test
    public void orderListShowsTheStoredOrders() throws Exception {
        main = startInCartMode();
        // The first order belongs to a registered e-mail, the second to an e-mail with no account.
        String first = cartOrder(register(unique("orders"), "pw")), second = cartOrder(unique("guest"));
        // The order list page reads its ids from this comma-separated entry.
        Main.localStorageW.putString("orderList", first + "," + second).apply();
        main.findViewById(R.id.main_footer_tab_order).performClick();
        ShadowBrowserWebView web = browser(R.id.order_list_content);
        // The first id is shown inside a bold tag and the second without it.
        assertTrue(web.html().contains("<li><b>" + first + ": "));
        assertTrue(web.html().contains("<li>" + second + ": "));

        assertTrue(web.tapLink("continue_shop"));
        assertTrue(Start.idleUntil(() -> "ChooseProduct".equals(Main.curPage), 5000));
    }

    @Test
    public void loginOnTheCartPathAddsTheOrderToTheCart() throws Exception {
        main = startInCartMode();
        String email = register(unique("tocart"), "pw123");
        // editedOrder reads ProductInfo.curProduct, so the first product of the list order is made
        // current first.
        ProductInfo.setCurProduct(ProductInfo.getId(AppInfo.productListOrder[0]));
        OrderModel order = editedOrder();
        // LoginFormP is the login form reached on the way to the cart, unlike LoginFormS from
        // settings.
        openLoginForm("LoginFormP");
        logIn(email, "pw123");
        // The server's reply to a login greets the user by the first name given at registration.
        assertEquals("Welcome back, Ada!", alertMessage());
        pressInAlert(W.alert_ok);

        // After the welcome alert the app adds the edited order to the cart and announces it in a
        // second alert.
        assertEquals(W.image_preview_addToCartMsg, alertMessage());
        pressInAlert(W.alert_ok);
        assertTrue(Start.idleUntil(() -> "ShopCart".equals(Main.curPage), 5000));
        // orderList holds exactly this one order id, with no comma, since nothing else was in the
        // cart.
        assertEquals(order.order_id, Main.localStorage.getString("orderList", ""));
        ShadowBrowserWebView web = browser(R.id.cart_content);
        assertTrue(web.html().contains(order.order_id));
    }

    /**
     * Native graphics and a fixed 360 by 640 dp screen let the editor draw its pages the way a
     * phone would.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void editorsUploadChecksThePagesAndAddsTheOrderToTheCartAfterLogin() throws Exception {
        // Set before the editor starts Main, the same flag startInCartMode sets for the other
        // tests.
        AppInfo.forceNoCanvasPreview = true;
        editor = new EditorTest();
        // Opens the editor for product row 1 with three photos, one page each.
        editor.openEditor(1, 0xcc3333, 0x3333cc, 0x33cc33);
        main = editor.main;
        String email = register(unique("editor"), "pw123");
        View upload = main.findViewById(R.id.image_preview_header).findViewById(R.id.headerNext);
        upload.performClick();
        // Upload is refused while pages the user has not yet looked at remain; the message lists
        // them by number.
        assertEquals("Unchecked page: 2\u30013, please review all the images to make sure everything is correct.", alertMessage());
        pressInAlert(W.alert_ok);
        // the other pages looked at (the arrow is taken once the editor has drawn the page)
        View next = main.findViewById(R.id.image_preview_naviNext);
        // Each poll clicks the next arrow until the third page, index 2, is marked checked; once
        // it is, the short-circuit stops the clicks. A click that finds no listener also ends the
        // wait, and the 20000 ms bound covers drawing each page.
        assertTrue(Start.idleUntil(() -> FrameModels.getInstance().get(2).checked || !next.performClick(), 20000));
        // Waits for the page just reached to finish drawing before the next upload.
        assertTrue(Start.idleUntil(() -> editor.canvasShown() != null, 10000));

        upload.performClick();
        assertEquals(W.image_preview_confirmUpload, alertMessage());
        pressInAlert(W.alert_ok);
        // The long bound leaves room for everything the app does between the confirmed upload and
        // the login form showing.
        assertTrue(Start.idleUntil(() -> "LoginFormP".equals(Main.curPage) && text(page(), W.login_form_userEmail) != null, 120000));
        // Touching through the window fails if anything still covers the form, which a plain
        // performClick would not notice.
        logInByTouch(email, "pw123");
        // Dismisses the welcome alert so the add-to-cart alert can follow.
        pressInAlert(W.alert_ok);
        assertEquals(W.image_preview_addToCartMsg, alertMessage());
        pressInAlert(W.alert_ok);
        assertTrue(Start.idleUntil(() -> "ShopCart".equals(Main.curPage), 5000));
        String orderId = Main.localStorage.getString("orderList", "");
        // The order stored on the server lists the three uploaded images in page order.
        assertTrue(EditorTest.stored("orders/" + orderId + ".properties").contains("image_filename=000.jpg,001.jpg,002.jpg"));
        assertTrue(browser(R.id.cart_content).html().contains(orderId));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aBookWithItsTitleStyleAndDateGoesToTheCartAtItsPrice() throws Exception {
        AppInfo.forceNoCanvasPreview = true;
        editor = new EditorTest();
        // The book is edited with the date printed on its pages and in the Peach style.
        editor.printDate = true;
        editor.style = "Peach";
        // the hardcover book (the caps' row 6): 22 pages, the cover and the back included, a photo each
        int[] photos = new int[22];
        // Each page gets its own colour, stepping by 0x060606: page 0 is 0x402010, page 1 is
        // 0x462616.
        for (int i = 0; i < photos.length; i++) photos[i] = 0x402010 + i * 0x060606;
        // Row 6 of the product list, opened with 22 photos.
        editor.openEditor(6, photos);
        main = editor.main;
        String email = register(unique("book"), "pw123");
        // the cover in Peach's frame; every page looked at, each with its photo's date
        assertTrue(EditorTest.shows(editor.canvasShown(), 0xFFCBA4));
        View next = main.findViewById(R.id.image_preview_naviNext);
        // The same click loop as before, now up to index 21, the last of the 22 pages, with a
        // longer bound for the longer book.
        assertTrue(Start.idleUntil(() -> FrameModels.getInstance().get(21).checked || !next.performClick(), 60000));
        assertTrue(Start.idleUntil(() -> editor.canvasShown() != null, 10000));
        // With printDate set, page 1's first text holds its photo's date followed by a space.
        assertEquals("2024.06.01 ", FrameModels.getInstance().get(1).contentTxt.get(0).text);

        View upload = main.findViewById(R.id.image_preview_header).findViewById(R.id.headerNext);
        upload.performClick();
        // Upload first warns that the spine has no title; the back button of that warning returns
        // to the editor.
        assertEquals(String.format(W.image_preview_noTitleWarnMsg, W.image_preview_noTitleSpine), alertMessage());
        pressInAlert(W.image_preview_noTitleBack);
        assertTrue(Start.idleUntil(() -> editor.canvasShown() != null, 10000));
        // Opens the text tab, whose first input, tagged 0, takes the title before the text panel
        // is closed.
        editor.tab("tabText");
        ((EditText) main.findViewById(R.id.image_preview_text_input).findViewWithTag(0)).setText("Our Summer");
        main.findViewById(R.id.close).performClick();
        assertTrue(Start.idleUntil(() -> editor.canvasShown() != null, 10000));
        // Saves an image of the finished book under the name "book".
        Start.screenshot(main, "book");
        upload.performClick();
        assertEquals(W.image_preview_confirmUpload, alertMessage());
        pressInAlert(W.alert_ok);
        assertTrue(Start.idleUntil(() -> "LoginFormP".equals(Main.curPage) && text(page(), W.login_form_userEmail) != null, 60000));
        logInByTouch(email, "pw123");
        pressInAlert(W.alert_ok);
        // Two alerts follow the login: the welcome and the add-to-cart message.
        pressInAlert(W.alert_ok);
        String orderId = Main.localStorage.getString("orderList", "");
        // The cart page shows the order as one table row: its id, the product name, the page count
        // 22 and the price.
        assertTrue(browser(R.id.cart_content).html().contains("<td>" + orderId + "</td><td>8x8 Hardcover</td><td>22</td><td>14.99</td>"));
    }

    // ---- rules the jobs rest on

    @Test
    public void loginRefusesAWrongPasswordAnEmptyPasswordAndABadEmail() {
        main = Start.startMain();
        String email = register(unique("wrong"), "right1");
        openLoginForm("LoginFormS");
        // A wrong password reaches the server, whose reply is shown as it is.
        logIn(email, "wrong1");
        assertEquals("The e-mail address or the password is not correct.", alertMessage());
        pressInAlert(W.alert_ok);

        // An empty password is caught by the form before anything is sent.
        type(W.login_form_userPassword, "");
        main.findViewById(R.id.login_button).performClick();
        assertEquals(W.login_form_emptyPassword, alertMessage());
        pressInAlert(W.alert_ok);

        // An e-mail without an at sign fails the form's format check, also before sending.
        type(W.login_form_userEmail, "ada.mail.example");
        type(W.login_form_userPassword, "right1");
        main.findViewById(R.id.login_button).performClick();
        assertEquals(W.login_form_errorEmailFormat, alertMessage());
        pressInAlert(W.alert_ok);
        // None of the three attempts may log the user in or leave the form.
        assertFalse(Main.localStorage.getBoolean("userLogin", false));
        assertEquals("LoginFormS", Main.curPage);
    }

    @Test
    public void signUpRefusesAMissingNameAndATakenEmail() {
        main = Start.startMain();
        // The e-mail is registered first, so the sign-up below collides with an existing account.
        String email = register(unique("taken"), "pw1");
        openLoginForm("LoginFormS");
        type(W.login_form_userEmail, email);
        type(W.login_form_userPassword, "pw2");
        main.findViewById(R.id.login_button).performClick();
        // The missing first name is caught by the form before the server is asked.
        assertEquals(W.login_form_noFirstName, alertMessage());
        pressInAlert(W.alert_ok);

        type(W.login_form_userFirstName, "Ada");
        type(W.login_form_userLastName, "Lovelace");
        main.findViewById(R.id.login_button).performClick();
        // With the names filled in, the request reaches the server, which refuses the registered
        // e-mail.
        assertEquals("This e-mail address is registered already. Please log in.", alertMessage());
        pressInAlert(W.alert_ok);
        assertFalse(Main.localStorage.getBoolean("userLogin", false));
        assertEquals("LoginFormS", Main.curPage);
    }

    @Test
    public void queryAccountOfflineStaysOnSetting() {
        main = startInCartMode();
        main.findViewById(R.id.main_footer_tab_settings).performClick();
        Start.idleUntil(() -> "Setting".equals(Main.curPage), 5000);
        // Removing the active network makes the connectivity check fail before the account page
        // opens.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(page(), W.setting_queryAccount);
        // The app stays on settings with only the no-network alert, not an empty web page.
        assertEquals(W.setting_noNetworkMsg, alertMessage());
        assertEquals("Setting", Main.curPage);
    }

    @Test
    public void cartPageOutOfReachShowsTheNetworkErrorAndGoesHome() {
        main = startInCartMode();
        String cart = ServerURL.SHOP_CART;
        // Points the cart page at a local port nothing answers, so the web view's load fails.
        ServerURL.SHOP_CART = "http://127.0.0.1:9/mobileweb/global_app_shopcart_mail.php";
        try {
            main.findViewById(R.id.main_footer_tab_shopcart).performClick();
            // A failed cart load shows the network alert, and OK returns to the product catalogue.
            assertEquals(W.alert_networkErrorMsg, alertMessage());
            pressInAlert(W.alert_ok);
            assertTrue(Start.idleUntil(() -> "ChooseProduct".equals(Main.curPage), 5000));
        } finally {
            // The URL is a static shared by every later test, so it is restored even when an
            // assert fails.
            ServerURL.SHOP_CART = cart;
        }
    }

    @Test
    public void orderThatCannotBeSentStaysOutOfTheCart() {
        main = startInCartMode();
        String email = register(unique("unsent"), "pw123");
        // Makes the first product current, as editedOrder needs.
        ProductInfo.setCurProduct(ProductInfo.getId(AppInfo.productListOrder[0]));
        // The order id is kept to compare with the shared order after the failed send.
        String firstId = editedOrder().order_id;
        String orderServer = ServerURL.SET_ORDER_INFO_SERVER;
        // Points the order server at a local port nothing answers, so sending the order fails
        // after login.
        ServerURL.SET_ORDER_INFO_SERVER = "http://127.0.0.1:9/128_SetOrderInfoServer_us_mail.php";
        try {
            openLoginForm("LoginFormP");
            logIn(email, "pw123");
            pressInAlert(W.alert_ok);
            // The upload error replaces the add-to-cart alert seen when the send succeeds.
            assertEquals(W.image_preview_uploadOrderNetworkErrorMsg, alertMessage());
        } finally {
            ServerURL.SET_ORDER_INFO_SERVER = orderServer;
        }
        // The failed order never reaches the cart: the login form stays and orderList stays empty.
        assertEquals("LoginFormP", Main.curPage);
        assertEquals("", Main.localStorage.getString("orderList", ""));
        // The shared OrderModel no longer carries the first order's id, so the app has moved on to
        // another order.
        assertFalse(firstId.equals(OrderModel.getInstance().order_id));
    }

    // ---- helpers

    Main startInCartMode() {
        // Set before Start.startMain so Main starts with it in force.
        AppInfo.forceNoCanvasPreview = true;
        return Start.startMain();
    }

    /**
     * Appends System.nanoTime to the name and a fixed mail domain, giving every call a different
     * e-mail.
     */
    static String unique(String name) {
        return name + System.nanoTime() + "@mail.example";
    }

    /** A request to the stand-in server, as the app's forms send it. */
    static String post(String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Enabling output makes HttpURLConnection send a POST rather than a GET.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reads the whole reply as UTF-8 text, which is what the tests compare.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any connection or HTTP failure becomes an AssertionError, failing the test at the
            // request.
            throw new AssertionError(e);
        }
    }

    static String register(String email, String password) {
        // The reply is ignored; every account gets the same first and last name, which the welcome
        // messages then show.
        post(ServerURL.REGISTER, "umail=" + email + "&upwd=" + password + "&uname=Ada&uname_l=Lovelace&fb_logined=0&app=1");
        return email;
    }

    /** An order of 3 pieces of the first product, in the cart of this e-mail. */
    static String cartOrder(String email) {
        // A new OrderModel is created only for the fresh id it carries; the shared instance is
        // left alone.
        String id = new OrderModel().order_id;
        // Three pieces of the first product, each image counted once, is what the cart test later
        // reads back as "productId:3".
        post(ServerURL.SET_ORDER_INFO_SERVER, "order_id=" + id + "&umail=" + email + "&tx_status=13&image_number=3&duplicate_num=1,1,1&product="
                + ProductInfo.products.get(0).productId);
        return id;
    }

    /** The order as the editor leaves it after uploading its images. */
    static OrderModel editedOrder() {
        // Resets the shared order instance the app itself uses, so the login flow finds this
        // order.
        OrderModel order = OrderModel.resetInstance();
        // Needs ProductInfo.curProduct to be set, as its callers do with setCurProduct.
        order.product = ProductInfo.curProduct.productId;
        order.image_number = 2;
        order.image_filename = "0.jpg,1.jpg";
        // The image path is derived by the order itself after the product and images are set.
        order.image_path = order.initImagePath();
        order.duplicate_num = "1,1";
        return order;
    }

    void openLoginForm(String name) {
        Main.navigate(name, 1);
        // The e-mail label shows only once the form has been laid out, after the page name has
        // changed.
        assertTrue(Start.idleUntil(() -> name.equals(Main.curPage) && text(page(), W.login_form_userEmail) != null, 5000));
    }

    View page() {
        // The root every page is drawn in, searched by text and tap.
        return main.findViewById(R.id.main_page);
    }

    ShadowBrowserWebView browser(int id) {
        // Waits for the web view to exist before its shadow is taken.
        Start.idleUntil(() -> main.findViewById(id) != null, 5000);
        ShadowBrowserWebView web = Shadow.extract(main.findViewById(id));
        // A page counts as loaded once it has HTML and the app's spinner is hidden.
        assertTrue(Start.idleUntil(() -> web.html().length() > 0 && !Main.mSpinner.shown, 10000));
        return web;
    }

    /**
     * Depth-first search in child order for the first TextView whose text equals the given one
     * exactly; null when none matches.
     */
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the text as a user does: on the nearest view that takes the tap. */
    static void tap(View root, String label) {
        View v = text(root, label);
        // The label is the assert message, so a failing test names the missing text.
        assertNotNull(label, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Gives the click's work 300 ms of idle time before the next step.
        Start.idle(300);
    }

    /** On LoginForm: the login tab, the e-mail and the password typed, then its button. */
    void logIn(String email, String password) {
        // The login tab is clicked first; without it the same button signs up, as the sign-up
        // tests show.
        main.findViewById(R.id.login_form_login_tab).performClick();
        type(W.login_form_userEmail, email);
        type(W.login_form_userPassword, password);
        main.findViewById(R.id.login_button).performClick();
    }

    /** logIn as a finger does it, through the activity's window: the tab, each field (then typed into) and the button. */
    void logInByTouch(String email, String password) {
        touch(main.findViewById(R.id.login_form_login_tab));
        for (String[] typed : new String[][]{{W.login_form_userEmail, email}, {W.login_form_userPassword, password}}) {
            EditText field = field(typed[0]);
            touch(field);
            // A field that did not take focus from the touch means something else lay on top of
            // it.
            assertTrue(typed[0], field.hasFocus());
            field.setText(typed[1]);
        }
        touch(main.findViewById(R.id.login_button));
    }

    /** A finger's tap on the middle of the view: whatever shows on top there takes it. */
    void touch(View v) {
        // The view's place in the activity's window, so the events hit it through the whole view
        // tree.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Both events share this down time, as one tap does.
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            main.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
        Start.idle(300);
    }

    EditText field(String label) {
        // The label's parent row holds the field in a child group.
        ViewGroup row = (ViewGroup) text(page(), label).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Takes the first child group of the row whose first child is an EditText; null when
            // there is none.
            if (row.getChildAt(i) instanceof ViewGroup && ((ViewGroup) row.getChildAt(i)).getChildAt(0) instanceof EditText) {
                return (EditText) ((ViewGroup) row.getChildAt(i)).getChildAt(0);
            }
        }
        return null;
    }

    void type(String label, String value) {
        field(label).setText(value);
    }

    static Dialog shownAlert() {
        // Only the latest dialog is looked at, and it counts only if it is an Alert still showing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof Alert && d.isShowing() ? d : null;
    }

    static String alertMessage() {
        // Waits up to 10 s for the alert before reading its message.
        assertTrue(Start.idleUntil(() -> shownAlert() != null, 10000));
        return ((Alert) shownAlert()).mMsg;
    }

    static void pressInAlert(String button) {
        assertTrue(Start.idleUntil(() -> shownAlert() != null, 10000));
        Dialog alert = shownAlert();
        // Taps the button by its label inside the alert's own window, not the activity's.
        tap(alert.getWindow().getDecorView(), button);
        // Gives the alert up to 2 s to close; not closing does not fail the test here.
        Start.idleUntil(() -> !alert.isShowing(), 2000);
    }
}
