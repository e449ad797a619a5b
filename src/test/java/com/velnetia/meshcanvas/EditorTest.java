package com.velnetia.meshcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.components.Picker;
import com.velnetia.meshcanvas.models.AlbumModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.stubs.StandInMediaStore;
import com.velnetia.meshcanvas.stubs.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * The editor (ImagePreview) as its user reaches it: a product picked in the catalogue, photos
 * picked, then the summary, the editing of a tile, the upload and the order on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest {
    Main main;

    @After
    public void reset() {
        Main.localStorageW.clear().apply();
        StandInMediaStore.root = PHOTOS;
        ImageModels.setReplaceIdSet(null);
        // the activity's views go with it, so that its lists are no longer laid out in later tests
        if (main != null) ((ViewGroup) main.getWindow().getDecorView()).removeAllViews();
    }

    /** A square photo of the given colour with some grain and the date it was taken, as a camera would leave it (half the side with SMALL). */
    static void photo(File file, int color) throws Exception {
        int side = (color & SMALL) != 0 ? 1200 : 2400;
        int[] pixels = new int[side * side];
        Random grain = new Random(color);
        for (int i = 0; i < pixels.length; i++) {
            int shift = grain.nextInt(24) - 12 + (i % side < side / 2 ? 0 : 40);
            pixels[i] = 0xff000000 | level((color >> 16 & 255) + shift) << 16 | level((color >> 8 & 255) + shift) << 8 | level((color & 255) + shift);
        }
        File part = new File(file + ".part");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
            Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(part.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:06:01 10:00:00");
        exif.saveAttributes();
        part.renameTo(file);
    }

    static int level(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /**
     * The stand-in device's photos: one album, Camera, with a photo of each colour, the first the
     * newest (first in the grid). Kept under target/ for the next runs.
     */
    static File device(int... colors) throws Exception {
        StringBuilder root = new StringBuilder("target/test-device/");
        for (int color : colors) root.append(Integer.toHexString(color)).append('-');
        for (int i = 0; i < colors.length; i++) {
            File file = new File(root + "/Camera/IMG_" + i + ".jpg");
            if (!file.exists()) photo(file, colors[i]);
            file.setLastModified(1700000000000L - i * 60000L);
        }
        return new File(root.toString());
    }

    static final File PHOTOS = StandInMediaStore.root;
    /** The date print turned on in the border choice on the way to the editor, and the style chosen there (by its text). */
    boolean printDate;
    String style;
    static final int YELLOW = 0xcccc33, CYAN = 0x33cccc;
    /** Marks a colour's photo as half the side, too small for a 20x20 canvas. */
    static final int SMALL = 0x1000000;

    /**
     * The way to the editor as the user takes it: the product in the catalogue's row, the Camera
     * album, the photos of the given colours picked (the album also holds a yellow and a cyan one
     * after them), then next, through the border choice or the manual (not shown again).
     */
    void openEditor(int row, int... colors) throws Exception {
        int[] all = java.util.Arrays.copyOf(colors, colors.length + 2);
        all[colors.length] = YELLOW;
        all[colors.length + 1] = CYAN;
        StandInMediaStore.root = device(all);
        AlbumModel.resetAlbum();
        main = Start.startMain();
        LinearLayout rows = main.findViewById(R.id.choose_product_content_item);
        rows.getChildAt(row).findViewById(R.id.choose_product_item_click).performClick();
        int[] positions = new int[colors.length];
        for (int i = 0; i < positions.length; i++) positions[i] = i;
        pickInAlbum(0, positions);
        toEditor();
    }

    /** ChoosePhoto's next, then on to the editor through the border choice or the manual (not shown again). */
    void toEditor() throws Exception {
        Object before = Main.mNavigator.findFragmentByTag("ImagePreview");
        main.findViewById(R.id.headerNext).performClick();
        assertTrue(Start.idleUntil(() -> java.util.Arrays.asList("ChooseBorderColor", "Manual", "ImagePreview").contains(Main.curPage), 30000));
        Start.idle(500);
        if ("ChooseBorderColor".equals(Main.curPage)) {
            if (printDate) main.findViewById(R.id.custom_switch).performClick();
            if (style != null) AccountTest.tap(main.findViewById(R.id.main_page), style);
            main.findViewById(R.id.headerNext).performClick();
        }
        // a book's pages open in Rearrange first
        if (ProductInfo.curProduct.group.equals("GROUP_BOOK")) {
            assertTrue(Start.idleUntil(() -> "Rearrange".equals(Main.curPage) && ((ViewGroup) main.findViewById(R.id.rearrange_gallery)).getChildCount() > 0, 10000));
            main.findViewById(R.id.headerNext).performClick();
        }
        if ("Manual".equals(Main.curPage)) main.findViewById(R.id.manual_header).findViewById(R.id.headerPrev).performClick();
        editorReady(before);
    }

    /** In ChooseAlbum: opens the album of the row and taps the photos at the positions of its grid. */
    void pickInAlbum(int album, int... positions) {
        assertTrue(Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage) && ((ViewGroup) main.findViewById(R.id.choose_album_list)).getChildCount() > album, 10000));
        ((ViewGroup) main.findViewById(R.id.choose_album_list)).getChildAt(album).performClick();
        for (int position : positions) {
            assertTrue(Start.idleUntil(() -> "ChoosePhoto".equals(Main.curPage) && photoCell(position) != null
                    && !((PicassoView) photoCell(position).findViewById(R.id.choose_photo_img)).getSource().contains("emptyphoto"), 10000));
            photoCell(position).findViewById(R.id.choose_photo_img).performClick();
            Start.idle(300);
        }
    }

    /** The photo's cell in ChoosePhoto's grid, scrolled to (as a finger does) when it is off the screen. */
    View photoCell(int position) {
        RecyclerView grid = main.findViewById(R.id.choose_photo_content);
        if (grid.findViewHolderForAdapterPosition(position) == null) grid.scrollToPosition(position);
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Waits for the editor (another than before) and its summary's tiles (a book's empty pages have none), or in cart mode (no summary) its first page. */
    void editorReady(Object before) throws Exception {
        assertTrue(Start.idleUntil(() -> "ImagePreview".equals(Main.curPage) && Main.mNavigator.findFragmentByTag("ImagePreview") != before, 10000));
        assertTrue(Start.idleUntil(() -> !FrameModels.getInstance().isEmpty() && !Main.mSpinner.shown
                && (AppInfo.forceNoCanvasPreview ? canvasShown() != null : FrameModels.getInstance().filter(f -> f.thumbURL == null && !f.contentImg.contains(-1)).isEmpty()), 60000));
        Start.screenshot(main, "summary");
    }

    String tagged(String tag) {
        return ((TextView) main.findViewById(R.id.image_preview_canvas_preview).findViewWithTag(tag)).getText().toString();
    }

    Dialog dialog() {
        assertTrue(Start.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30000));
        return ShadowDialog.getLatestDialog();
    }

    String dialogText() {
        return ((TextView) dialog().findViewById(R.id.alert_msg)).getText().toString();
    }

    /** Taps the dialog's button with the given text. */
    void answer(String button) {
        Dialog dialog = dialog();
        ViewGroup buttons = dialog.findViewById(R.id.alert_button_wrapper);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView b = buttons.getChildAt(i).findViewById(R.id.alert_button);
            if (b != null && b.getText().toString().equals(button)) {
                b.performClick();
                Start.idleUntil(() -> !dialog.isShowing(), 5000);
                return;
            }
        }
        throw new AssertionError("no button " + button + " in " + dialogText());
    }

    /** The payer and the address entered from the summary's rows, on PaymentForm and Shipping. */
    void enterPayerAndAddress() throws Exception {
        row("Add User Info");
        CheckoutTest.waitFor("PaymentForm");
        CheckoutTest.type("firstNameTextInput", "Ann");
        CheckoutTest.type("lastNameTextInput", "Lee");
        CheckoutTest.type("emailTextInput", "ann@example.com");
        CheckoutTest.tap(R.id.payment_form_button);
        editorReady(null);
        row("Add Shipping Address");
        CheckoutTest.waitFor("Shipping");
        CheckoutTest.fillAddress("Ann", "12 Main St", "78701", "5125550100");
        CheckoutTest.tap(R.id.shipping_button);
        editorReady(null);
    }

    /** Taps the summary's row that shows the given text. */
    void row(String text) {
        View row = null;
        ViewGroup items = main.findViewById(R.id.canvas_preview_content_item);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        items.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (row = found.get(0); !row.hasOnClickListeners(); row = (View) row.getParent());
        row.performClick();
    }

    /** Taps a tile of the summary: the editor opens on it (with the filter bar, as it does). */
    void editTile(int position) throws Exception {
        RecyclerView tiles = main.findViewById(R.id.canvas_preview_list);
        tiles.scrollToPosition(position);
        Start.idleUntil(() -> tiles.findViewHolderForAdapterPosition(position) != null, 2000);
        tiles.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.canvas_preview_icon).performClick();
        assertTrue(Start.idleUntil(() -> FrameModels.getInstance().get(position).checked && !Main.mSpinner.shown && canvasShown() != null, 20000));
        Start.screenshot(main, "tile");
    }

    /** Taps the footer tab with the given tag. */
    void tab(String tag) {
        ((ViewGroup) main.findViewById(R.id.image_preview_footer).findViewWithTag(tag)).findViewById(R.id.buttonIcon).performClick();
        Start.idle(500);
    }

    /** The colour at the middle of the tile as the editor's canvas shows it (0 while it draws). */
    int canvasMiddle() {
        Bitmap shown = canvasShown();
        return shown == null ? 0 : shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2);
    }

    /** Two fingers on the photo moving apart, as a user zooms in. */
    void pinchOut() {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, 160);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, down, 160, 560);
        for (int step = 1; step <= 4; step++) touch(MotionEvent.ACTION_MOVE, down, 160 - 30 * step, 560 + 30 * step);
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, down, 40, 680);
        touch(MotionEvent.ACTION_UP, down, 40);
    }

    /** A touch on the editor's photo, with the fingers at the given x positions (one height). */
    void touch(int action, long down, float... xs) {
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 600;
        }
        main.findViewById(R.id.image_preview_content).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        Start.idle(300);
    }

    @Test
    public void summaryPricesTheTilesAndChecksTheCoupon() throws Exception {
        openEditor(1, 0xcc3333, 0x3333cc, 0x33cc33);
        assertEquals("3 tiles", tagged("itemNum"));
        assertEquals("$46.00", tagged("itemCost"));
        assertEquals("Confirm Order ($46.00)", tagged("footerButton"));

        LinearLayout items = main.findViewById(R.id.canvas_preview_content_item);
        EditText code = items.findViewById(R.id.textInput);
        code.setText("WELCOME10");
        View check = null;
        for (View v : items.getTouchables()) if (v instanceof TextView && ((TextView) v).getText().toString().equals("Check code")) check = v;
        check.performClick();
        assertEquals("Coupon accepted: 10% off the items.", dialogText());
        assertEquals("-$4.60", tagged("couponCost"));
        assertEquals("Confirm Order ($41.40)", tagged("footerButton"));

        // a check answered by a page, not JSON: it says so, keeps the coupon and places no order
        String coupons = ServerURL.GET_COUPON_STATUS;
        ServerURL.GET_COUPON_STATUS = ServerURL.SHOP_CART;
        try {
            answer("OK");
            check.performClick();
            assertEquals("Network error while checking coupon. Please try again.", dialogText());
            assertEquals("-$4.60", tagged("couponCost"));
        } finally {
            ServerURL.GET_COUPON_STATUS = coupons;
        }
    }

    @Test
    public void mainCreatedAgainPricesByTheServersCaps() throws Exception {
        // Main created again in a process that lives on (the system's language or font size
        // changed): MeshFrame (the caps' row 3) at the stand-in's price, not the built-in one
        Start.startMain();
        openEditor(3, 0xcc3333, 0x3333cc, 0x33cc33);
        assertEquals("$49.00", tagged("itemCost"));
    }

    @Test
    public void bordersAndRotation() throws Exception {
        openEditor(1, 0xcc3333, 0x3333cc, 0x33cc33);
        editTile(0);
        FrameModels.FrameModel tile = FrameModels.getInstance().get(0);
        assertEquals("canvas20x20-icon-1", tile.layout.borderName);
        main.findViewById(R.id.image_preview_filter_close).performClick();
        tab("tabBorderBar");
        Start.screenshot(main, "borders");
        View bar = main.findViewById(R.id.image_preview_border_bar_wrapper);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).leftMargin);

        RecyclerView borders = main.findViewById(R.id.image_preview_border_bar);
        borders.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(Start.idleUntil(() -> FrameModels.getInstance().get(0).layout.sid == 8040 && !Main.mSpinner.shown, 20000));
        assertEquals("canvas20x30-icon-port1", FrameModels.getInstance().get(0).layout.borderName);

        main.findViewById(R.id.image_preview_rotate_button).performClick();
        assertEquals(1, (int) FrameModels.getInstance().get(0).rotateImg.get(0));
        Start.screenshot(main, "rotated");
    }

    @Test
    public void canvas6SubBordersAndLayoutsRedrawTheTiles() throws Exception {
        // MeshFrame (the caps' row 3): each border has two layouts, the full photo and a matted
        // one, which its sub-borders choose for every tile
        openEditor(3, 0xcc3333, 0x3333cc, 0x33cc33);
        editTile(0);
        main.findViewById(R.id.image_preview_filter_close).performClick();
        Bitmap full = canvasShown();
        RecyclerView subBorders = main.findViewById(R.id.image_preview_sub_border_bar);
        assertTrue(Start.idleUntil(() -> subBorders.findViewHolderForAdapterPosition(1) != null, 5000));
        subBorders.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(Start.idleUntil(() -> canvasShown() != null && !canvasShown().sameAs(full), 20000));
        assertTrue(FrameModels.getInstance().filter(f -> f.layout.sid != 8901).isEmpty());
        Start.screenshot(main, "matted");

        // the current border tapped again: its next layout, the full photo again
        ((RecyclerView) main.findViewById(R.id.image_preview_border_bar)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(Start.idleUntil(() -> canvasShown() != null && canvasShown().sameAs(full), 20000));
        assertEquals(8900, FrameModels.getInstance().get(0).layout.sid);
    }

    @Test
    public void pinchZoomsAndDragPansThePhoto() throws Exception {
        openEditor(1, 0xcc3333, 0x3333cc, 0x33cc33);
        editTile(0);
        FrameModels.FrameModel.TransformImg crop = FrameModels.getInstance().get(0).transformImg.get(0);
        int fullWidth = crop.w, left = crop.x;
        pinchOut();
        assertTrue(crop.r > 1);
        assertTrue(crop.w < fullWidth);
        int zoomedLeft = crop.x;
        assertTrue(zoomedLeft > left);

        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, 400);
        touch(MotionEvent.ACTION_MOVE, down, 300);
        touch(MotionEvent.ACTION_UP, down, 300);
        assertTrue(crop.x > zoomedLeft);
        Start.screenshot(main, "panned");
    }

    /** Picks the item of the text setting's picker (in the given row) and waits for the text drawn anew. */
    void pickSetting(int row, int item) {
        Bitmap before = canvasShown();
        ((Picker) ((ViewGroup) main.findViewById(row)).getChildAt(0)).mPicker.setSelection(item);
        assertTrue(Start.idleUntil(() -> canvasShown() != null && !canvasShown().sameAs(before), 10000));
    }

    /** Whether the bitmap has a pixel of this colour (within a few levels). */
    static boolean shows(Bitmap bitmap, int color) {
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Math.abs(Color.red(bitmap.getPixel(x, y)) - Color.red(color)) + Math.abs(Color.green(bitmap.getPixel(x, y)) - Color.green(color))
                        + Math.abs(Color.blue(bitmap.getPixel(x, y)) - Color.blue(color)) < 8) return true;
        return false;
    }

    @Test
    public void photoPrintShowsTheDateAndTheTextTypedAndStyled() throws Exception {
        // the 4x6 photo print (the caps' row 4): its frame has a text box on the photo, which the
        // date print of the border choice fills with the date the photo was taken
        printDate = true;
        openEditor(4, 0x3333cc);
        editTile(0);
        assertEquals("2024.06.01 ", FrameModels.getInstance().get(0).contentTxt.get(0).text);
        Bitmap photo = canvasShown();
        assertTrue(shows(photo, Color.parseColor(AppInfo.fontColor[8])));
        tab("tabText");
        ((EditText) main.findViewById(R.id.image_preview_text_input).findViewWithTag(0)).setText("Hello");
        main.findViewById(R.id.close).performClick();
        assertTrue(Start.idleUntil(() -> canvasShown() != null && !canvasShown().sameAs(photo), 10000));
        FrameModels.FrameModel.ContentTxt text = FrameModels.getInstance().get(0).contentTxt.get(0);
        assertEquals("Hello", text.text);

        // the settings (their pickers settle first): each choice redraws the text
        tab("tabText");
        main.findViewById(R.id.gear).performClick();
        Start.idle(500);
        pickSetting(R.id.image_preview_text_setting_color, 2);
        assertEquals("#E53935", text.color);
        pickSetting(R.id.image_preview_text_setting_size, 2);
        assertEquals(100, text.size);
        pickSetting(R.id.image_preview_text_setting_font, 1);
        assertEquals("bold", text.font);
        pickSetting(R.id.image_preview_text_setting_align, 2);
        assertEquals("2", text.align);
        Start.screenshot(main, "text");
    }

    @Test
    public void filtersChangeTheTile() throws Exception {
        openEditor(1, 0xcc3333, 0x3333cc, 0x33cc33);
        editTile(0);
        FrameModels.FrameModel tile = FrameModels.getInstance().get(0);
        int before = canvasMiddle();
        RecyclerView filters = main.findViewById(R.id.image_preview_filter_bar);
        filters.findViewHolderForAdapterPosition(2).itemView.performClick();
        // the tile drawn grey
        assertTrue(Start.idleUntil(() -> "Mono".equals(tile.filterImg.get(0).type) && canvasMiddle() != 0
                && Math.abs(Color.red(canvasMiddle()) - Color.blue(canvasMiddle())) < 8, 10000));
        int grey = canvasMiddle();
        // the filter's strength mixes it with the photo: none of it leaves the photo as it was
        filters.findViewHolderForAdapterPosition(2).itemView.performClick();
        SeekBar strength = main.findViewById(R.id.image_preview_filter_strength);
        slide(strength, 0);
        assertTrue(Start.idleUntil(() -> tile.filterImg.get(0).strength == 0 && Math.abs(Color.red(canvasMiddle()) - Color.red(before)) < 4, 10000));
        slide(strength, 256);
        assertTrue(Start.idleUntil(() -> canvasMiddle() == grey, 10000));

        ((RecyclerView) main.findViewById(R.id.image_preview_filter_cat)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Start.idle(500);
        filters.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Brightness", tile.filterImg.get(0).basicType);
        slide(strength, 230);
        assertTrue(Start.idleUntil(() -> tile.filterImg.get(0).brightness == 230 && Color.red(canvasMiddle()) > Color.red(grey) + 20, 10000));
        Start.idle(3000);
        Start.screenshot(main, "filtered");
    }

    /**
     * A finger put on the slider at the given value and lifted: the editor redraws once the drag
     * ends, also when it was still drawing while the value changed.
     */
    static void slide(SeekBar bar, int progress) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    /** Each tile looked at in the editor, as the order asks before it is placed. */
    void reviewTiles() throws Exception {
        for (int i = 0; i < FrameModels.getInstance().size(); i++) {
            editTile(i);
            main.onBackPressed();
            Start.idle(500);
        }
    }

    @Test
    public void uploadSubmitsTheOrderToTheServer() throws Exception {
        openEditor(1, 0xcc3333, 0x3333cc, 0x33cc33);
        enterPayerAndAddress();
        reviewTiles();
        main.findViewById(R.id.canvas_preview_footer).performClick();
        answer("OK");
        OrderModel order = OrderModel.getInstance();
        TextView toPay = main.findViewById(R.id.stripe_payment_cost);
        assertTrue(Start.idleUntil(() -> toPay.getText().toString().equals("$46.00"), 120000));
        File orderFile = new File("target/server-data/orders/" + order.order_id + ".properties");
        java.util.Properties stored = new java.util.Properties();
        try (java.io.FileReader in = new java.io.FileReader(orderFile)) { stored.load(in); }
        assertEquals("50", stored.getProperty("product"));
        assertEquals("000.jpg,001.jpg,002.jpg", stored.getProperty("image_filename"));
        assertEquals("46.0", stored.getProperty("amount"));
        assertEquals("ann@example.com", stored.getProperty("umail"));
        assertEquals("78701", stored.getProperty("rec_zip"));
        File uploads = new File("target/server-data/uploads/" + order.image_path);
        for (String name : new String[]{"o000.jpg", "000.jpg", "o001.jpg", "001.jpg", "o002.jpg", "002.jpg", "userLog.txt"})
            assertTrue(name, new File(uploads, name).length() > 0);
        Start.screenshot(main, "payment");
    }

    @Test
    public void cardPaymentEndsUnpaid() throws Exception {
        openEditor(1, 0xcc3333, 0x3333cc, 0x33cc33);
        enterPayerAndAddress();
        reviewTiles();
        // the card kept from an earlier order (Stripe's customer id that CREATE_STRIPE_CUSTOMER gave)
        Main.localStorageW.putString("userStripeId", "cus_0000").putString("userCardInfo", "Card ending in 4242").apply();
        main.findViewById(R.id.canvas_preview_footer).performClick();
        answer("OK");
        TextView toPay = main.findViewById(R.id.stripe_payment_cost);
        assertTrue(Start.idleUntil(() -> toPay.getText().toString().equals("$46.00"), 120000));
        assertEquals("Card ending in 4242", ((TextView) main.findViewById(R.id.stripe_payment_info)).getText().toString());

        main.findViewById(R.id.stripe_wrapper_header).findViewById(R.id.headerNext).performClick();
        assertEquals("The payment was declined: this stand-in server takes no payments.", dialogText());
    }

    RecyclerView.ViewHolder tileHolder(int position) {
        RecyclerView tiles = main.findViewById(R.id.canvas_preview_list);
        tiles.scrollToPosition(position);
        Start.idleUntil(() -> tiles.findViewHolderForAdapterPosition(position) != null, 2000);
        return tiles.findViewHolderForAdapterPosition(position);
    }

    /**
     * The editor's canvas as it shows, or null while the editor draws: its drawing thread replaces
     * (recycles) the bitmap that the canvas shows, which must not be read meanwhile.
     */
    Bitmap canvasShown() {
        if ((boolean) ReflectionHelpers.getField(Main.mNavigator.findFragmentByTag("ImagePreview"), "drawing")) return null;
        View canvas = ((ViewGroup) main.findViewById(R.id.image_preview_canvas)).getChildAt(0);
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shown));
        return shown;
    }

    @Test
    public void copiesDeletionPagesAndTrimLines() throws Exception {
        openEditor(1, 0xcc3333, 0x3333cc, 0x33cc33);
        tileHolder(0).itemView.findViewById(R.id.canvas_preview_plus).performClick();
        assertTrue(Start.idleUntil(() -> tagged("itemNum").equals("4 tiles"), 5000));
        assertEquals("$56.00", tagged("itemCost"));

        View third = tileHolder(2).itemView;
        third.findViewById(R.id.canvas_preview_icon).performLongClick();
        third.findViewById(R.id.canvas_preview_hidden_del).performClick();
        answer("OK");
        assertTrue(Start.idleUntil(() -> FrameModels.getInstance().size() == 2 && tagged("itemNum").equals("3 tiles"), 5000));
        assertEquals("$46.00", tagged("itemCost"));

        editTile(0);
        Bitmap lined = canvasShown();
        main.findViewById(R.id.image_preview_trim_button).performClick();
        assertTrue(Start.idleUntil(() -> canvasShown() != null && !canvasShown().sameAs(lined), 10000));

        // the arrow is taken once the editor has finished drawing
        View next = main.findViewById(R.id.image_preview_naviNext);
        assertTrue(Start.idleUntil(() -> FrameModels.getInstance().get(1).checked || !next.performClick(), 10000));
        TextView title = main.findViewById(R.id.image_preview_header).findViewById(R.id.headerTitle);
        assertTrue(Start.idleUntil(() -> title.getText().toString().equals("2 of 2"), 10000));
    }

    @Test
    public void bookPagesAreAddedAndShownInTheSummary() throws Exception {
        // the softcover book (the caps' row 7): a page each photo, the rest empty, 22 in all
        openEditor(7, 0xcc3333, 0x3333cc, 0x33cc33);
        assertEquals(22, FrameModels.getInstance().size());
        editTile(1);
        // the page count's next step: two more pages
        ((Picker) ((ViewGroup) main.findViewById(R.id.pageNumPickerWrapper)).getChildAt(0)).mPicker.setSelection(1);
        assertTrue(Start.idleUntil(() -> FrameModels.getInstance().size() == 24 && !Main.mSpinner.shown, 30000));
        main.onBackPressed();
        RecyclerView pages = main.findViewById(R.id.canvas_preview_list);
        editorReady(null);
        assertEquals(25, pages.getAdapter().getItemCount());
        Start.screenshot(main, "pages");
    }

    @Test
    public void replaceAndAddPhotos() throws Exception {
        openEditor(1, 0xcc3333, 0x3333cc, 0x33cc33);
        editTile(0);
        main.findViewById(R.id.image_preview_switch_button).performClick();
        answer("OK");
        // the yellow photo picked in its place (ChoosePhoto keeps the id it replaces); the albums
        // start with the chosen photos
        int id = ImageModels.getReplaceIdSet()[0];
        Object before = Main.mNavigator.findFragmentByTag("ImagePreview");
        pickInAlbum(1, 3);
        editorReady(before);
        ImageModels.ImageModel yellow = ImageModels.getInstance().getById(id);
        assertTrue(yellow.fullPath.endsWith("/IMG_3.jpg"));
        assertEquals(yellow.URL + "-frameThumb", FrameModels.getInstance().get(0).thumbURL);

        tileHolder(3).itemView.findViewById(R.id.canvas_preview_footer_button).performClick();
        // more photos picked in the album, as at first
        pickInAlbum(1, 4);
        toEditor();
        assertEquals(4, FrameModels.getInstance().size());
        assertEquals("4 tiles", tagged("itemNum"));
    }

    static String stored(String path) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File("target/server-data/" + path).toPath()));
    }

    @Test
    public void zeroTotalOrderRunsTheAfterPaymentChain() throws Exception {
        openEditor(1, 0xcc3333, 0x3333cc, 0x33cc33);
        enterPayerAndAddress();
        reviewTiles();
        ((EditText) main.findViewById(R.id.canvas_preview_content_item).findViewById(R.id.textInput)).setText("FREE100");
        main.findViewById(R.id.canvas_preview_footer).performClick();
        answer("OK");
        assertEquals("Payment was successful", dialogText());
        OrderModel order = OrderModel.getInstance();
        assertEquals(0f, order.amount, 0);
        answer("OK");
        answer("Remind Me Later");
        assertTrue(Start.idleUntil(() -> "ChooseProduct".equals(Main.curPage), 30000));
        assertTrue(stored("tx/" + order.order_id + ".properties").contains("status_reports=1"));
        assertTrue(stored("tx/" + order.order_id + ".properties").contains("count_reports=1"));
        assertTrue(stored("coupons_used.properties").contains(order.order_id));
        assertTrue(new File("target/server-data/uploads/" + order.image_path + "/userLog2.txt").exists());
        assertTrue(new File("target/server-data/outbox").list((dir, name) -> name.startsWith(order.order_id)).length > 0);
    }

    @Test
    public void priceFollowsTheTileCount() throws Exception {
        openEditor(1, 0xcc3333, 0x3333cc);
        assertEquals("Choose more than 3 tiles to check out.", tagged("itemCost"));
        assertEquals("Choose More Photos", tagged("footerButton"));
        tileHolder(1).itemView.findViewById(R.id.canvas_preview_plus).performClick();
        assertTrue(Start.idleUntil(() -> tagged("itemCost").equals("$46.00"), 5000));
        tileHolder(1).itemView.findViewById(R.id.canvas_preview_plus).performClick();
        tileHolder(0).itemView.findViewById(R.id.canvas_preview_plus).performClick();
        assertTrue(Start.idleUntil(() -> tagged("itemCost").equals("$66.00"), 5000));
        assertEquals("5 tiles", tagged("itemNum"));
    }

    @Test
    public void orderAsksForEveryTileToBeReviewed() throws Exception {
        openEditor(1, 0xcc3333, 0x3333cc, 0x33cc33);
        enterPayerAndAddress();
        editTile(1);
        main.onBackPressed();
        main.findViewById(R.id.canvas_preview_footer).performClick();
        assertEquals("Unchecked page: 1\u30013, please review all the images to make sure everything is correct.", dialogText());
        answer("OK");
        assertTrue(Start.idleUntil(() -> FrameModels.getInstance().get(0).checked, 10000));
    }

    @Test
    public void zoomIsKeptWhenTheTileIsOpenedAgain() throws Exception {
        openEditor(0, 0xcc3333, 0x3333cc, 0x33cc33);
        editTile(0);
        FrameModels.FrameModel.TransformImg crop = FrameModels.getInstance().get(0).transformImg.get(0);
        pinchOut();
        float zoom = crop.r;
        assertTrue(zoom > 1.1f);
        main.onBackPressed();
        editTile(0);
        assertEquals(zoom, FrameModels.getInstance().get(0).transformImg.get(0).r, 0.01f);
    }

    @Test
    public void uploadStopsWhenTheServerCannotBeReached() throws Exception {
        openEditor(1, 0xcc3333, 0x3333cc, 0x33cc33);
        enterPayerAndAddress();
        reviewTiles();
        String server = ServerURL.UPLOAD_IMAGE_SERVER;
        ServerURL.UPLOAD_IMAGE_SERVER = "http://127.0.0.1:9/118_UploadImageServer.php";
        try {
            main.findViewById(R.id.canvas_preview_footer).performClick();
            answer("OK");
            assertEquals("Network error while uploading. Please make sure your internet is working and try again.", dialogText());
            assertTrue(FrameModels.getInstance().filter(f -> f.uploaded).isEmpty());
        } finally {
            ServerURL.UPLOAD_IMAGE_SERVER = server;
        }
        Dialog failed = dialog();
        answer("OK");
        // the order can be confirmed again (once the tile is redrawn) and goes through when the server answers
        View confirm = main.findViewById(R.id.canvas_preview_footer);
        assertTrue(Start.idleUntil(() -> ShadowDialog.getLatestDialog() != failed || !confirm.performClick(), 10000));
        answer("OK");
        TextView toPay = main.findViewById(R.id.stripe_payment_cost);
        assertTrue(Start.idleUntil(() -> toPay.getText().toString().equals("$46.00"), 120000));
    }

    @Test
    public void lowResolutionBadgesMarkTheirOwnTiles() throws Exception {
        openEditor(1, 0xcc3333 | SMALL, 0x3333cc, 0x33cc33 | SMALL, 0xcc33cc);
        RecyclerView tiles = main.findViewById(R.id.canvas_preview_list);
        for (int position = 0; position < 4; position++) {
            tiles.scrollToPosition(position);
            int at = position;
            Start.idleUntil(() -> tiles.findViewHolderForAdapterPosition(at) != null, 2000);
            View warn = tiles.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.canvas_preview_warn);
            assertEquals("tile " + position, position % 2 == 0, warn.getVisibility() == View.VISIBLE);
        }
    }
}
