/*
 * Drives the checkout screens under Robolectric the way a user would: each test starts Main, moves
 * between pages, types into TextInput fields and taps buttons and alert buttons, then checks the
 * address and payer singletons, the strings saved in localStorage and what the server answered.
 * The helpers at the end all read shared static state: Main.curPage and Main.mNavigator locate the
 * current fragment's view, and Main.mSpinner shows when loading has finished, so each action is
 * followed by an idle wait before anything is read. Singletons and AppInfo flags are reset around
 * every test. The cart tests go through toOrderFill, which registers a member and posts a cart
 * order on the server before walking ShopCart, login and Shipping to OrderFill.
 */
package com.velnetia.meshcanvas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnetia.meshcanvas.components.TextInput;
import com.velnetia.meshcanvas.models.AddressModels;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.PaymentModels;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.stubs.ShadowBrowserWebView;
import com.velnetia.meshcanvas.stubs.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

/** Address, payer and checkout (C1-C7): the app started as its user starts it, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * The activity each test starts, kept in a field so reset() can clear its window afterwards;
     * reset() checks it for null.
     */
    Main main;

    @Before
    public void clearLists() {
        // The singletons outlive a test in the same JVM, so without this reset the size and id
        // assertions below would also count addresses and payers saved by earlier tests.
        AddressModels.resetInstance();
        PaymentModels.resetInstance();
        // Static state is not reset by the runner, so editIndex is put back to -1 before every
        // test.
        AppInfo.editIndex = -1;
    }

    @After
    public void reset() {
        // startInCartMode and a finished order (c6, c7) set these static flags, so they are
        // cleared for whichever test runs next.
        AppInfo.forceNoCanvasPreview = false;
        AppInfo.orderFinish = false;
        // Only a started activity has a window to clear.
        if (main != null) ((ViewGroup) main.getWindow().getDecorView()).removeAllViews();
    }

    @Test
    public void c1AnAddressIsAddedAndEditedThroughTheServerPostcodeCheck() {
        pickProduct();
        open("EditAddress");
        tap(R.id.edit_address_info);
        waitFor("Shipping");
        // The postcode has a trailing dash, so the saved value can only match "78701" after the
        // server check rewrites it.
        fillAddress("Ann", "12 Main St", "78701-", "5125550100");
        tap(R.id.shipping_button);
        // Saving waits on the server's postcode check, so the test polls the saved list for up to
        // 10 s instead of reading it at once.
        assertTrue(Start.idleUntil(() -> Main.localStorage.getString("AddressList", "").contains("Ann"), 10000));
        assertTrue(Start.idleUntil(() -> "ImagePreview".equals(Main.curPage), 5000));
        // The server's normalised postcode replaces the input.
        assertEquals("78701", AddressModels.getInstance().get(0).zipCode);
        assertEquals("Texas", AddressModels.getInstance().get(0).stateSelectFull);

        open("EditAddress");
        // Second round: row 0 is opened through its own edit button, not through the add entry.
        list(R.id.edit_address_list).getChildAt(0).findViewById(R.id.edit_address_edit).performClick();
        waitFor("Shipping");
        assertEquals("12 Main St", input("address1TextInput").getText().toString());
        type("address1TextInput", "14 Main St");
        tap(R.id.shipping_button);
        assertTrue(Start.idleUntil(() -> Main.localStorage.getString("AddressList", "").contains("14 Main St"), 10000));
        // Editing replaces the entry instead of appending one, so there is still a single address
        // and it keeps id 0.
        assertEquals(1, AddressModels.getInstance().size());
        assertEquals(0, AddressModels.getInstance().get(0).id);
    }

    @Test
    public void shippingRefusesAnEmptyNameAPoBoxAWrongPhoneLengthAndAPostcodeTheServerRejects() {
        // Each tap fixes one more field, so every alert names the first rule still broken, in this
        // order: empty first name, PO box, phone length, postcode.
        pickProduct();
        open("Shipping");
        tap(R.id.shipping_button);
        assertEquals(WordingModels.wordingCurrent.shipping_noRecFirstName, alert());
        fillAddress("Ann", "PO Box 12", "78701", "5125550100");
        tap(R.id.shipping_button);
        assertEquals(WordingModels.wordingCurrent.shipping_noSupportPO, alert());
        type("address1TextInput", "12 Main St");
        // Six digits, too short for the phone check.
        type("phoneTextInput", "512555");
        tap(R.id.shipping_button);
        assertEquals(WordingModels.wordingCurrent.shipping_noPhone, alert());
        type("phoneTextInput", "5125550100");
        type("zipCodeTextInput", "7870");
        tap(R.id.shipping_button);
        // The postcode is only judged by the server, so the test waits for that alert; the wait's
        // result is checked on the next line, which prints the alert on failure.
        Start.idleUntil(() -> alert().contains("postcode"), 10000);
        assertTrue(alert(), alert().startsWith("This postcode does not fit the format for US"));
        // None of the refused attempts saved an address.
        assertEquals(0, AddressModels.getInstance().size());
    }

    @Test
    public void japanesePostcodesFillTheAddressAndAnUnknownOneIsReported() {
        pickProduct();
        open("Shipping");
        Spinner countries = view().findViewById(R.id.picker);
        // Japan is chosen by its label; if no item matches, the selection stays put and the
        // lookups below fail.
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).equals("Japan")) countries.setSelection(i);
        }
        // Gives the form time to rebuild its fields for the new country before the lookups.
        Start.idle(800);
        // the caps' lookup (the stand-in's table of postcodes): prefecture, city and address
        lookUp("100-0001", "千代田区");
        assertEquals("Tokyo", ((Spinner) view().findViewWithTag("stateSelect").findViewById(R.id.picker)).getSelectedItem());
        assertEquals("千代田", input("address1TextInput").getText().toString());
        lookUp("530-0001", "大阪市北区");
        assertEquals("Osaka", ((Spinner) view().findViewWithTag("stateSelect").findViewById(R.id.picker)).getSelectedItem());
        assertEquals("梅田", input("address1TextInput").getText().toString());
        // A null city makes lookUp skip its wait, because an unknown postcode fills nothing.
        lookUp("999-9999", null);
        assertTrue(Start.idleUntil(() -> main.findViewById(R.id.snackbar_text) != null, 10000));
        assertEquals(WordingModels.wordingCurrent.shipping_getZipAddressInvalid, ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        // The failed lookup leaves the address from the previous lookup in place.
        assertEquals("梅田", input("address1TextInput").getText().toString());
    }

    /** The postcode typed and Shipping's "Get Address" tapped, until the city shows (if given). */
    void lookUp(String postcode, String city) {
        type("zipCodeTextInput", postcode);
        view().findViewWithTag("zipCode").findViewById(R.id.button).performClick();
        // With city null the condition short-circuits to true; otherwise it waits until the city
        // field holds the expected value and loading has finished.
        assertTrue(city == null || Start.idleUntil(() -> input("cityTextInput").getText().toString().equals(city) && !Main.mSpinner.shown, 10000));
    }

    @Test
    public void c2SavedAddressesAreChosenAndDeleted() {
        pickProduct();
        open("Shipping");
        fillAddress("Ann", "12 Main St", "78701", "5125550100");
        tap(R.id.shipping_button);
        open("EditAddress");
        tap(R.id.edit_address_info);
        waitFor("Shipping");
        fillAddress("Bob", "9 Oak Ave", "78702", "5125550111");
        tap(R.id.shipping_button);
        // The second save also goes through the server check, hence the wait.
        assertTrue(Start.idleUntil(() -> AddressModels.getInstance().size() == 2, 10000));
        // The address added last (Bob, id 1) becomes the active one.
        assertEquals(1, AddressModels.getInstance().activeId);

        open("EditAddress");
        // Tapping a row chooses it; the saved string ends with the active id after the list, here
        // "]0" for Ann.
        list(R.id.edit_address_list).getChildAt(0).performClick();
        assertTrue(Main.localStorage.getString("AddressList", "").endsWith("]0"));
        open("EditAddress");
        list(R.id.edit_address_list).getChildAt(0).findViewById(R.id.edit_address_del).performClick();
        // Index 2 is the alert's right-hand button, which confirms the deletion.
        tapAlert(2);
        // The active address is gone: the first one left becomes active, saved on leaving.
        main.onBackPressed();
        Start.idle(300);
        assertEquals(1, AddressModels.getInstance().size());
        assertEquals("Bob", AddressModels.getInstance().get(0).firstName);
        assertTrue(Main.localStorage.getString("AddressList", "").endsWith("]1"));
    }

    @Test
    public void c3PayersAreAddedChosenAndDeleted() {
        pickProduct();
        open("PaymentForm");
        type("firstNameTextInput", "Ann");
        type("lastNameTextInput", "Lee");
        type("emailTextInput", "ann@example.com");
        tap(R.id.payment_form_button);
        // The payer's first and last names are joined with a space.
        assertEquals("Ann Lee", AppInfo.userName);
        open("EditPayment");
        tap(R.id.edit_payment_info);
        waitFor("PaymentForm");
        type("firstNameTextInput", "Bob");
        type("emailTextInput", "bob@example.com");
        tap(R.id.payment_form_button);
        assertEquals(2, PaymentModels.getInstance().size());

        open("EditPayment");
        // Row 1 is the payer added second.
        assertEquals("bob@example.com", ((TextView) list(R.id.edit_payment_list).getChildAt(1).findViewById(R.id.edit_payment_email)).getText().toString());
        list(R.id.edit_payment_list).getChildAt(1).findViewById(R.id.edit_payment_del).performClick();
        tapAlert(2);
        // Tapping the remaining row makes Ann active again.
        list(R.id.edit_payment_list).getChildAt(0).performClick();
        assertEquals(1, PaymentModels.getInstance().size());
        assertEquals(0, PaymentModels.getInstance().activeId);
        assertTrue(Main.localStorage.getString("PaymentList", "").contains("ann@example.com"));
        assertTrue(Main.localStorage.getString("PaymentList", "").endsWith("]0"));
    }

    @Test
    public void paymentFormRefusesAnEmptyNameARefusedCharacterAndABadEmailAndAsksAboutDotCon() {
        pickProduct();
        open("PaymentForm");
        tap(R.id.payment_form_button);
        assertEquals(WordingModels.wordingCurrent.payment_form_noUserFirstName, alert());
        // a character the caps' pattern leaves out: their message names it
        type("firstNameTextInput", "Zoë");
        tap(R.id.payment_form_button);
        assertEquals("Sorry, the character ë can't be printed. Please use letters, digits and common signs only.", alert());
        type("firstNameTextInput", "Ann");
        type("lastNameTextInput", "Lee");
        type("emailTextInput", "ann@example");
        tap(R.id.payment_form_button);
        assertEquals(WordingModels.wordingCurrent.login_form_errorEmailFormat, alert());
        // ".con" passes the format check but triggers the question about a suspicious address.
        type("emailTextInput", "ann@example.con");
        tap(R.id.payment_form_button);
        assertEquals(WordingModels.wordingCurrent.login_form_suspiciousEmail, alert());
        // The left button is tapped, and afterwards no payer has been saved.
        tapAlert(0);
        assertEquals(0, PaymentModels.getInstance().size());
    }

    @Test
    public void c4CartCheckoutPricesTheOrderFetchesTheFeeChecksACouponAndPlacesIt() throws Exception {
        main = startInCartMode();
        toOrderFill(AccountTest.unique("c4"));
        // The default cart order is four tiles, priced at $56.00.
        assertEquals("$56.00", text("itemCost"));
        // Express, the stored default, until standard is chosen
        assertEquals("$19.99", text("shippingCost"));
        view().findViewWithTag("standard").performClick();
        waitFor("OrderFill");
        assertEquals("$0.00", text("shippingCost"));
        // WELCOME10 takes 10% off the items: 56.00 × 0.10 = 5.60, so the total is 56.00 − 5.60 +
        // 0.00 shipping = 50.40.
        type(R.id.textInput, "WELCOME10");
        tap(R.id.button);
        assertTrue(Start.idleUntil(() -> alert().startsWith("Coupon accepted"), 10000));
        tapAlert(0);
        assertEquals("-$5.60", text("couponCost"));
        assertEquals("$50.40", text("totalCost"));

        // Moving on places the order and opens the payment page, whose WebView HTML is checked
        // next.
        tap(R.id.headerNext);
        waitFor("PayPayPal");
        // The order is on the server with its total: its checkout page shows it.
        assertTrue(browser().html().contains("Total: 50.4 USD"));
    }

    @Test
    public void c4ABookOnlyCartOrderKeepsTheCartsPriceAndTheAppGoesOn() throws Exception {
        main = startInCartMode();
        // A cart order of product 3 with 22 images instead of the default tiles.
        toOrderFill(AccountTest.unique("c4b"), "image_number=22&product=3");
        assertEquals("$14.99", text("itemCost"));
        // The book order must not close the activity.
        assertTrue(!main.isFinishing());
    }

    @Test
    public void c5ThePayPalPageOfTheStandInAnswersUnpaidAndTheAppGoesBackToTheOrder() throws Exception {
        main = startInCartMode();
        toOrderFill(AccountTest.unique("c5"));
        tap(R.id.headerNext);
        waitFor("PayPayPal");
        // Kept so the test can show that a new order id is issued after the failed payment.
        String orderId = OrderModel.getInstance().order_id;
        // Submitting the page's form without fields gets an unpaid answer, which raises the
        // payment-failed alert.
        assertTrue(browser().submitForm("Pay with PayPal", Map.of()));
        assertTrue(Start.idleUntil(() -> alert().equals(WordingModels.wordingCurrent.pay_pay_pal_paymentFailed), 10000));
        tapAlert(0);
        waitFor("OrderFill");
        // Back on OrderFill, the order model holds a new id.
        assertTrue(!orderId.equals(OrderModel.getInstance().order_id));
        // A failed payment adds nothing to the saved order list.
        assertEquals("", Main.localStorage.getString("orderList", ""));
        assertTrue(!AppInfo.orderFinish);
    }

    @Test
    public void c6AnOrderThatACouponPaysInFullFinishesWithoutPayment() throws Exception {
        main = startInCartMode();
        toOrderFill(AccountTest.unique("c6"));
        // Coupon −56.00 against 56.00 of items with free shipping brings the total to exactly
        // 0.00.
        payInFull();
        assertEquals("-$56.00", text("couponCost"));
        assertEquals("$0.00", text("totalCost"));
        // where the decimal mark is a comma, there is still nothing to pay
        Locale locale = Locale.getDefault();
        // Germany's locale writes 0,00, so this tap checks that a zero total is still recognised
        // when the decimal mark is a comma.
        Locale.setDefault(Locale.GERMANY);
        try {
            tap(R.id.headerNext);
            assertTrue(Start.idleUntil(() -> "OrderList".equals(Main.curPage), 10000));
        } finally {
            // Restored in finally so a failed wait cannot leave the German locale set for later
            // tests.
            Locale.setDefault(locale);
        }
        assertTrue(AppInfo.orderFinish);
        // The saved order list holds exactly this order's id.
        assertEquals(OrderModel.getInstance().order_id, Main.localStorage.getString("orderList", ""));
        // On the server: a paid (tx_status 8) order, no payment page
        assertTrue(Files.readString(new File("target/server-data/orders/" + OrderModel.getInstance().order_id + ".properties").toPath()).contains("tx_status=8"));
        // Finishing without payment raises no alert.
        assertEquals("", alert());
        // The order list calls it placed; the cart order it merges has left the cart and its badge.
        ShadowBrowserWebView orders = Shadow.extract(view().findViewById(R.id.order_list_content));
        assertTrue(Start.idleUntil(() -> orders.html().contains(OrderModel.getInstance().order_id + ": MeshTile x 4, placed") && AppInfo.badgeNum == 0, 10000));
        // The cart tab is opened again to check that the merged order has left the cart.
        main.findViewById(R.id.main_footer_tab_shopcart).performClick();
        waitFor("ShopCart");
        assertTrue(browser().html().contains("Your cart is empty."));
    }

    @Test
    public void c7EveryOtherFinishedOrderAsksForARatingWhoseOkOpensTheStorePage() throws Exception {
        main = startInCartMode();
        // useCount starts at 1, so this finished order is the one that asks for a rating.
        Main.localStorageW.putInt("useCount", 1).apply();
        toOrderFill(AccountTest.unique("c7"));
        payInFull();
        tap(R.id.headerNext);
        assertTrue(Start.idleUntil(() -> alert().equals(WordingModels.wordingCurrent.image_preview_reviewRequestMsg), 10000));
        tapAlert(0);
        // Robolectric records the intent that the OK button started instead of opening the store.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        // The flag's default is true, so reading false proves that the app saved it.
        assertTrue(!Main.localStorage.getBoolean("reviewRequest", true));
    }

    // ---- acting on the screens as a user

    static void open(String page) {
        // The page is navigated to directly, and the wait means callers can read it as soon as
        // this returns.
        Main.navigate(page, 1);
        waitFor(page);
    }

    /** Waits until the page shows and its loading is done. */
    static void waitFor(String page) {
        // All three conditions must hold: the page is current, its fragment has a view, and
        // loading has finished; the failure message gives the page actually shown and any alert,
        // to tell what blocked it.
        assertTrue(page + " not shown (on " + Main.curPage + ", alert: " + alert() + ")", Start.idleUntil(() -> page.equals(Main.curPage) && view() != null && !Main.mSpinner.shown, 10000));
        // A further short idle lets pending posts run after loading ends.
        Start.idle(300);
    }

    static View view() {
        // Null when no fragment is tagged with the current page, which waitFor treats as not yet
        // shown.
        return Main.mNavigator.findFragmentByTag(Main.curPage) == null ? null : Main.mNavigator.findFragmentByTag(Main.curPage).getView();
    }

    static void tap(int id) {
        view().findViewById(id).performClick();
        // Each tap is followed by an idle so the resulting navigation or alert has started before
        // the next read.
        Start.idle(300);
    }

    static ViewGroup list(int id) {
        ViewGroup list = view().findViewById(id);
        // Measuring and laying out the list at a fixed size makes it build its rows, so getChildAt
        // finds them.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        return list;
    }

    static TextView input(String tag) {
        // The first child of a TextInput is its text field.
        return (TextView) ((TextInput) view().findViewWithTag(tag)).getChildAt(0);
    }

    /**
     * Sets the text through TextInput itself; unlike tap, there is no idle afterwards.
     */
    static void type(String tag, String text) {
        ((TextInput) view().findViewWithTag(tag)).setText(text);
    }

    /**
     * Starts the app with the first product of the catalogue chosen, as its row sets it: the
     * editor, whose pages these are, works on it.
     */
    void pickProduct() {
        main = Start.startMain();
        // The product first in AppInfo.productListOrder is made current, as choosing its row does.
        ProductInfo.setCurProduct(ProductInfo.getId(AppInfo.productListOrder[0]));
    }

    Main startInCartMode() {
        // Set before startMain so the app starts in cart mode; reset() clears it.
        AppInfo.forceNoCanvasPreview = true;
        return Start.startMain();
    }

    /**
     * The cart checkout up to OrderFill, as its user goes: an order (4 tiles unless given) in the cart
     * of this member on the server; the cart tab, log in and check out on the cart page; the Shipping form.
     */
    void toOrderFill(String email) throws Exception {
        // The default cart order: four images, each with a duplicate count of 1, of product 50.
        toOrderFill(email, "image_number=4&duplicate_num=1,1,1,1&product=50");
    }

    void toOrderFill(String email, String cartOrder) throws Exception {
        AccountTest.register(email, "pw123");
        // A fresh OrderModel supplies a new order id, so each test's cart order is separate on the
        // server.
        AccountTest.post(ServerURL.SET_ORDER_INFO_SERVER, "order_id=" + new OrderModel().order_id + "&umail=" + email
                + "&tx_status=13&" + cartOrder);
        main.findViewById(R.id.main_footer_tab_shopcart).performClick();
        waitFor("ShopCart");
        // The cart page's own login form is submitted with the member just registered.
        assertTrue(browser().submitForm("Log in", Map.of("umail", email, "passwd", "pw123")));
        Start.idleUntil(() -> browser().html().contains("Check out"), 10000);
        // Checking out from the cart page leads to the Shipping form.
        assertTrue(browser().submitForm("Check out the chosen orders", Map.of()));
        waitFor("Shipping");
        fillAddress("Ann", "12 Main St", "78701", "5125550100");
        tap(R.id.shipping_button);
        waitFor("OrderFill");
    }

    /** Standard shipping (free here) and the stand-in's full coupon. */
    void payInFull() {
        // Choosing standard shipping reloads OrderFill, hence the wait before the coupon is typed.
        view().findViewWithTag("standard").performClick();
        waitFor("OrderFill");
        type(R.id.textInput, "FREE100");
        tap(R.id.button);
        assertTrue(Start.idleUntil(() -> alert().startsWith("Coupon accepted"), 10000));
        tapAlert(0);
    }

    /** The browser of the page's WebView, once its page has loaded. */
    static ShadowBrowserWebView browser() {
        // The cart's WebView on ShopCart; on any other page, the payment page's WebView.
        ShadowBrowserWebView web = Shadow.extract(view().findViewById(Main.curPage.equals("ShopCart") ? R.id.cart_content : R.id.pay_pay_pal_content));
        // Waits until the WebView holds HTML and loading has finished, so html() and submitForm
        // see the loaded page.
        assertTrue(Start.idleUntil(() -> web.html().length() > 0 && !Main.mSpinner.shown, 10000));
        return web;
    }

    static String text(String tag) {
        // Reads a tagged TextView, such as the cost lines on OrderFill.
        return ((TextView) view().findViewWithTag(tag)).getText().toString();
    }

    /**
     * Fills a TextView found by id, such as the coupon field, rather than by tag.
     */
    static void type(int id, String text) {
        ((TextView) view().findViewById(id)).setText(text);
    }

    /** The form of Shipping for a US address in Texas. */
    static void fillAddress(String name, String address1, String zip, String phone) {
        type("firstNameTextInput", name);
        type("lastNameTextInput", "Lee");
        type("address1TextInput", address1);
        type("cityTextInput", "Austin");
        type("zipCodeTextInput", zip);
        type("phoneTextInput", phone);
        // The state picker inside the stateSelect field; the loop selects Texas by its label.
        Spinner states = view().findViewWithTag("stateSelect").findViewById(R.id.picker);
        for (int i = 0; i < states.getCount(); i++) {
            if (states.getItemAtPosition(i).equals("Texas")) states.setSelection(i);
        }
        // Lets the state selection settle before the form is submitted.
        Start.idle(300);
    }

    /** The message of the alert on top, or "" when none shows. */
    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or the latest one is closed, so callers can compare
        // or use startsWith without a null check.
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(R.id.alert_msg)).getText().toString();
    }

    /** Taps button i (0 left, 1 middle, 2 right) of the alert on top. */
    static void tapAlert(int i) {
        // Needs an alert on top; its buttons are found by their Integer tag in the button wrapper.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_wrapper).findViewWithTag(i).performClick();
        // Gives whatever the button starts time to run before the next check.
        Start.idle(400);
    }
}
