/*
 * Drives the photo-choosing part of the app on the photos under stubs/photos: the device album
 * list and its refresh, the cloud album tabs and their errors, the photo grid and its viewer,
 * picking photos with their size checks and resized copies, the default border page, and the
 * book's page rearranging and photo insertion. Each test starts Main, taps a product row, opens an
 * album and taps grid cells, then checks Main.curPage, view texts, ImageModels, FrameModels and
 * saved localStorage entries. freshDevice clears the album list before each test, and reset sets
 * the media root, tokens and flags back afterwards. Alerts are read and answered with
 * AccountTest's helpers.
 */
package com.velnetia.meshcanvas;

import static com.velnetia.meshcanvas.AccountTest.alertMessage;
import static com.velnetia.meshcanvas.AccountTest.pressInAlert;
import static com.velnetia.meshcanvas.AccountTest.shownAlert;
import static com.velnetia.meshcanvas.AccountTest.tap;
import static com.velnetia.meshcanvas.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.models.AlbumModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.stubs.StandInMediaStore;
import com.velnetia.meshcanvas.stubs.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs P1-P7 (albums, photo picking, default border, rearranging pages) on the stand-in device's photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlbumsTest {
    /**
     * The wording whose texts the tests compare alerts, labels and titles against.
     */
    static final WordingModels.WordingModel W = new WordingModels.WordingModel();
    /**
     * A path relative to the working directory, the root StandInMediaStore is set back to after
     * each test.
     */
    static final File PHOTOS = new File("stubs/photos");
    /**
     * The absolute path of the Camera album, which begins every fullPath and thumbnail source
     * expected below.
     */
    static final String CAMERA = new File(PHOTOS, "Camera").getAbsolutePath();

    Main main;

    @Before
    public void freshDevice() {
        // Clears the albums an earlier test left, so the counts below start from an empty list.
        AlbumModel.resetAlbum();
    }

    @After
    public void reset() {
        AlbumModel.focusAlbumType = "Camera";
        // Some tests point the media root at a temporary folder; this puts the shared folder back.
        StandInMediaStore.root = PHOTOS;
        ImageModels.setReplaceIdSet(null);
        AppInfo.GoogleAuthToken = "";
        AppInfo.GoogleAutoBackCover = "";
        AppInfo.changeLayout = false;
        // Clears the Facebook session set by the cloud album test.
        AccessToken.setCurrentAccessToken(null);
        if (main != null) ((ViewGroup) main.getWindow().getDecorView()).removeAllViews();
    }

    // ---- the jobs

    @Test
    public void deviceAlbumsAreListedRefreshedAndOpened() {
        openAlbums(0);
        assertFalse(Main.mSpinner.shown);
        // Each album row shows its name and "chosen/total"; the Camera album has five photos, none
        // chosen yet.
        assertEquals("Camera", rowText(0, R.id.choose_album_name));
        assertEquals("0/5", rowText(0, R.id.choose_album_num));
        assertEquals("Holiday", rowText(1, R.id.choose_album_name));
        assertEquals("0/2", rowText(1, R.id.choose_album_num));
        // The album's thumbnail is its newest photo.
        assertEquals(CAMERA + "/IMG_0005.jpg", AlbumModel.albumArray.get(0).albumThumbnail);

        // pull to refresh scans the device again: the same two albums, not four
        SwipeRefreshLayout refresh = main.findViewById(R.id.choose_album_list_refresh);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        assertTrue(Start.idleUntil(() -> !refresh.isRefreshing(), 5000));
        // The scan replaces the list rather than adding to it, so it stays at two albums.
        assertEquals(2, AlbumModel.albumArray.size());
        assertEquals(2, albumList().getAdapter().getItemCount());

        openAlbum(0);
        // The grid holds one cell for each of the album's five photos.
        assertEquals(5, grid().getAdapter().getItemCount());
    }

    @Test
    public void aProductTappedAtOnceListsEachAlbumOnce() {
        Start.host();
        // Builds the activity directly so the product can be tapped while its album scan is still
        // running.
        main = Robolectric.buildActivity(Main.class).setup().get();
        // the tap as soon as the catalogue shows, while its album scan still runs
        assertTrue(Start.idleUntil(() -> Main.curPage != null && !Main.mSpinner.shown, 20000));
        ((LinearLayout) main.findViewById(R.id.choose_product_content_item)).getChildAt(0).findViewById(R.id.choose_product_item_click).performClick();
        assertTrue(Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage), 10000));
        // Leaves the running scan time to finish; both scans must still give one row per album.
        Start.idle(1000);
        assertEquals(2, albumList().getAdapter().getItemCount());
    }

    @Test
    public void noAlbumFoundOffersARetryThatScansAgain() throws Exception {
        // An empty temporary folder gives the scan no albums at all.
        StandInMediaStore.root = Files.createTempDirectory("nophotos").toFile();
        main = Start.startMain();
        tapProduct(0);
        assertEquals(W.choose_album_noAlbumFound, alertMessage());
        // The photos are back before the retry, so its scan finds the two albums.
        StandInMediaStore.root = PHOTOS;
        pressInAlert(W.choose_album_noAlbumRetry);
        assertTrue(Start.idleUntil(() -> albumList().getChildCount() == 2, 5000));
        assertEquals("Camera", rowText(0, R.id.choose_album_name));
    }

    @Test
    public void cloudAlbumsRunToTheirRequestsAndShowTheirErrors() {
        openAlbums(0);
        // public albums: the album server isn't reachable from here
        tapTab(4);
        assertEquals(W.network_error_msg, alertMessage());
        // pulled again there, the refresh ends with its error, so album taps count again
        SwipeRefreshLayout refresh = main.findViewById(R.id.choose_album_list_refresh);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        assertTrue(Start.idleUntil(() -> !refresh.isRefreshing(), 5000));
        // Cancel is pressed only after the refresh ends, since the refresh must finish with the
        // error too.
        pressInAlert(W.alert_cancel);

        // Google Photos: the device has no Google account, then one whose token the app gets
        tapTab(3);
        // With no Google account on the device the app asks for an authorisation it cannot get.
        assertEquals(String.format(W.choose_album_get_auth_empty, "Google"), alertMessage());
        pressInAlert(W.alert_ok);
        AccountManager accounts = AccountManager.get(main);
        Account account = new Account("ada@mail.example", "com.google");
        shadowOf(accounts).addAccount(account);
        // The token is set for the photo library scope the app asks for, so the account manager
        // hands it over.
        accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/photoslibrary.readonly", "google-token");
        tapTab(3);
        assertEquals(W.network_error_msg, alertMessage());
        assertEquals("google-token", AppInfo.GoogleAuthToken);
        assertEquals("ada@mail.example", Main.localStorage.getString("GOOGLE_EMAIL", ""));
        // The failed album request leaves this marker in AppInfo.
        assertEquals("GetAlbumError", AppInfo.GoogleAutoBackCover);
        pressInAlert(W.alert_cancel);

        // Instagram: its login page isn't reachable from here
        tapTab(2);
        assertEquals(String.format(W.choose_album_get_auth_empty, "Instagram"), alertMessage());
        // An unreachable login page sets the Instagram error flag along with the
        // empty-authorisation alert.
        assertTrue(AppInfo.InstagramError);
        pressInAlert(W.alert_ok);
        assertFalse(Main.mSpinner.shown);

        // Facebook: the login is left, the earlier session's album request (Graph) fails
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", main.getString(R.string.facebook_app_id), "1001", null, null, null, null, null, null, null));
        tapTab(1);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals(W.network_error_msg, alertMessage());
        // The failed request leaves no Facebook albums behind.
        assertTrue(AlbumModel.fbArray.isEmpty());
    }

    @Test
    public void photoGridLoadsTheAlbumAndTheViewerZooms() {
        openAlbums(0);
        openAlbum(0);
        // Waits for all five cells, and for the last one's thumbnail to have replaced its
        // placeholder.
        assertTrue(Start.idleUntil(() -> grid().getChildCount() == 5 && photoCell(4) != null && !thumbOf(4).getSource().contains("emptyphoto"), 5000));
        // newest first; the too small and the low resolution photo carry the warning
        assertEquals(CAMERA + "/IMG_0005.jpg", thumbOf(0).getSource());
        // Newest first: position p shows IMG_000(5-p), so position 0 is IMG_0005 and position 4 is
        // IMG_0001.
        assertEquals(CAMERA + "/IMG_0001.jpg", thumbOf(4).getSource());
        assertEquals(View.VISIBLE, photoCell(0).findViewById(R.id.choose_photo_warn).getVisibility());
        assertEquals(View.VISIBLE, photoCell(1).findViewById(R.id.choose_photo_warn).getVisibility());
        // The photos at positions 0 and 1 carry the warning; position 2 does not.
        assertEquals(View.INVISIBLE, photoCell(2).findViewById(R.id.choose_photo_warn).getVisibility());

        photoCell(3).findViewById(R.id.choose_photo_mag).performClick();
        ViewPager pager = main.findViewById(R.id.choose_photo_viewpager);
        // The magnifier opens the viewer at the same position, 3, which is IMG_0002.
        assertTrue(Start.idleUntil(() -> pager.getCurrentItem() == 3 && shownPage(pager) != null, 5000));
        View page = shownPage(pager);
        assertEquals(CAMERA + "/IMG_0002.jpg", ((PicassoView) page.findViewById(R.id.gallery_image)).getSource());
        View image = page.findViewById(R.id.gallery_image);
        // A double tap on the zoom layer enlarges the image, read from its X scale.
        doubleTap(page.findViewById(R.id.gallery_image_zoom));
        assertTrue(Start.idleUntil(() -> image.getScaleX() > 1, 3000));

        // The first back closes only the viewer, leaving the grid.
        main.onBackPressed();
        Start.idle(500);
        assertEquals("ChoosePhoto", Main.curPage);
        main.onBackPressed();
        assertTrue(Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage), 5000));
    }

    @Test
    public void pickingChecksTheSizeAndWritesResizedCopies() {
        openAlbums(0);
        openAlbum(0);
        tapPhoto(0);
        // The photo at position 0 is refused outright; the message names its size, 240 by 180.
        assertEquals(String.format(W.choose_photo_sizeTooSmall, 240, 180), alertMessage());
        pressInAlert(W.alert_ok);
        tapPhoto(1);
        assertEquals(W.tx_reso_low, alertMessage());
        // The low-resolution photo at position 1 is kept by answering that it may print as it is.
        pressInAlert(W.tx_like_print);
        tapPhoto(2);
        tapPhoto(3);
        tapPhoto(4);
        // Tapping position 2 again unticks it, so the chosen photos are IMG_0004, IMG_0002 and
        // IMG_0001.
        tapPhoto(2);
        assertEquals(String.format(W.choose_photo_headerTitlePhoto, 3), headerTitle());
        ImageModels images = ImageModels.getInstance();
        // The copies are written in the background; each image gets its URL only once its copy
        // exists.
        assertTrue(Start.idleUntil(() -> images.size() == 3 && images.stream().allMatch(i -> i.URL != null), 10000));

        String db = AppInfo.appPath + "/canvas4-imageDB/";
        assertEquals(CAMERA + "/IMG_0004.jpg", images.get(0).fullPath);
        // A copy's name is the file name, a dash and the file's length in bytes, in
        // canvas4-imageDB under the app path.
        assertEquals(db + "IMG_0004.jpg-" + new File(CAMERA, "IMG_0004.jpg").length(), images.get(0).URL);
        // the photo turned by its EXIF orientation (6) is reported upright
        assertEquals(CAMERA + "/IMG_0002.jpg", images.get(1).fullPath);
        assertEquals(800, images.get(1).width);
        // The file's width and height are reported after its EXIF orientation is applied, so it
        // counts as upright.
        assertEquals(1200, images.get(1).height);
        assertNull(shownAlert());
        // the copies hold the photo: IMG_0004 is purple
        int purple = BitmapFactory.decodeFile(images.get(0).URL + "-Thumb").getPixel(200, 150);
        // Allows for JPEG drift: the channel differences from the expected colour must add up to
        // less than 12.
        assertTrue(Math.abs(Color.red(purple) - 0x8e) + Math.abs(Color.green(purple) - 0x24) + Math.abs(Color.blue(purple) - 0xaa) < 12);
        for (ImageModels.ImageModel image : images) {
            assertTrue(new File(image.URL).length() > 0);
            assertTrue(new File(image.URL + "-Thumb").length() > 0);
            // The canvas keeps three files for each photo: the resized copy, its thumbnail and a
            // file ending in -ori.
            assertTrue(new File(image.URL + "-ori").exists());
        }
    }

    @Test
    public void backWhilePhotosAreCopiedLeavesTheAlbumsUsable() {
        openAlbums(0);
        openAlbum(0);
        thumbOf(3).performClick();
        // Two photos are tapped without waiting, so their copies are still being written when back
        // is pressed.
        thumbOf(4).performClick();
        main.onBackPressed();
        assertTrue(Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage), 10000));
        Start.idle(500);
        // The spinner of those copies must not remain once the album list shows.
        assertFalse(Main.mSpinner.shown);
        // openAlbum asserts that the second album still opens.
        openAlbum(1);
    }

    @Test
    public void chosenPhotosAreReviewedAndUntickedOnesLeaveOnTheWayBack() {
        openAlbums(0);
        openAlbum(0);
        tapPhoto(2);
        tapPhoto(3);
        main.onBackPressed();
        // A third row appears for the chosen photos, ahead of the device albums.
        assertTrue(Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage) && albumList().getChildCount() == 3, 10000));
        assertEquals(W.choose_album_chosenFolder, rowText(0, R.id.choose_album_name));
        assertEquals("2", rowText(0, R.id.choose_album_num));
        // The Camera row now counts two of its five photos as chosen.
        assertEquals("2/5", rowText(1, R.id.choose_album_num));

        openAlbum(0);
        assertEquals(2, grid().getAdapter().getItemCount());
        // The chosen album lists IMG_0003 first, in the order tapped; tapping it unticks it.
        tapPhoto(0);
        assertEquals(View.INVISIBLE, photoCell(0).findViewById(R.id.choose_photo_check).getVisibility());
        main.onBackPressed();
        assertTrue(Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage) && albumList().getChildCount() == 3, 10000));
        // Unticked photos leave the choice only when back leaves the album, leaving IMG_0002.
        assertEquals(1, ImageModels.getInstance().size());
        assertEquals(CAMERA + "/IMG_0002.jpg", ImageModels.getInstance().get(0).fullPath);
        assertEquals("1", rowText(0, R.id.choose_album_num));
    }

    @Test
    public void defaultBorderIsSavedForTheProduct() {
        openAlbums(0);
        openAlbum(0);
        main.findViewById(R.id.headerNext).performClick();
        // Next with no photo chosen is refused.
        assertEquals(W.choose_photo_noImageWarn, alertMessage());
        pressInAlert(W.alert_ok);
        tapPhoto(2);
        tapPhoto(3);
        // the last photo and next at once: next waits for its copy
        thumbOf(4).performClick();
        main.findViewById(R.id.headerNext).performClick();
        // The page counts as shown once the White border label is on it.
        assertTrue(Start.idleUntil(() -> "ChooseBorderColor".equals(Main.curPage) && text(page(), "White") != null, 10000));
        // the resizes the next button waited for are over, and so is their spinner
        assertFalse(Main.mSpinner.shown);
        View rows = main.findViewById(R.id.choose_border_color_content_item);
        assertEquals(View.VISIBLE, rows.findViewWithTag("layout0").getVisibility());
        tap(page(), "Full");
        // Choosing Full moves the mark from the first border row to the second.
        assertEquals(View.INVISIBLE, rows.findViewWithTag("layout0").getVisibility());
        assertEquals(View.VISIBLE, rows.findViewWithTag("layout1").getVisibility());

        main.findViewById(R.id.headerNext).performClick();
        assertTrue(Start.idleUntil(() -> "ImagePreview".equals(Main.curPage), 5000));
        // The chosen border, index 1, is saved as the default for this product.
        assertEquals(1, Main.localStorage.getInt("canvas4DefaultBorder", -1));
        assertTrue(AppInfo.changeLayout);
        assertEquals(3, ImageModels.getInstance().size());
    }

    @Test
    public void countriesThatAreNotJsonGiveWayToTheBuiltInOnesAndNextGoesOn() {
        String countries = ServerURL.GET_COUNTRY;
        // a page, not JSON, on a first run, with no countries loaded yet
        ServerURL.GET_COUNTRY = ServerURL.SHOP_CART;
        // With no countries loaded yet, the app has none of its own to fall back on.
        AppInfo.supportCountryInfo = null;
        try {
            openAlbums(0);
            openAlbum(0);
            tapPhoto(2);
            main.findViewById(R.id.headerNext).performClick();
            assertTrue(Start.idleUntil(() -> "ChooseBorderColor".equals(Main.curPage), 10000));
            // Next still goes on, now with the built-in country list.
            assertFalse(AppInfo.supportCountryInfo.countryFull.isEmpty());
        } finally {
            // The URL is a static every later test uses, so it is put back even when an assert
            // fails.
            ServerURL.GET_COUNTRY = countries;
        }
    }

    @Test
    public void bookPagesAreReorderedByDrag() {
        // Three photos for the softcover book.
        pickForTheBook(2, 3, 4);
        // next, the default border, then the editor, which lays the photos on the book's pages and
        // opens them in Rearrange first
        main.findViewById(R.id.headerNext).performClick();
        assertTrue(Start.idleUntil(() -> "ChooseBorderColor".equals(Main.curPage), 10000));
        main.findViewById(R.id.headerNext).performClick();
        assertTrue(Start.idleUntil(() -> "Rearrange".equals(Main.curPage), 10000));
        RecyclerView pages = main.findViewById(R.id.rearrange_gallery);
        assertTrue(Start.idleUntil(() -> pages.getChildCount() > 3, 5000));
        // The book always has 22 pages, however few photos there are.
        assertEquals(22, FrameModels.getInstance().size());
        assertEquals("Page 1(Right)", ((TextView) pages.getChildAt(1).findViewById(R.id.rearrange_txt)).getText().toString());

        // long press on the cover, drag it onto the second page, let go, back to the editor
        drag(pages, pages.getChildAt(0), pages.getChildAt(2));
        main.findViewById(R.id.headerNext).performClick();
        assertTrue(Start.idleUntil(() -> "ImagePreview".equals(Main.curPage), 5000));
        // the saved pages: the photos in their new order, each border staying with its page
        String saved = Main.localStorage.getString("book6FrameList", "");
        // The saved entry carries more after its JSON array, so only the text up to the last
        // bracket is parsed.
        FrameModels frames = new Gson().fromJson(saved.substring(0, saved.lastIndexOf(']') + 1), FrameModels.class);
        ImageModels images = ImageModels.getInstance();
        assertEquals(images.get(1).id, (int) frames.get(0).contentImg.get(0));
        assertEquals(images.get(2).id, (int) frames.get(1).contentImg.get(0));
        // The cover's photo moves to page 2 and the other two move up one page each.
        assertEquals(images.get(0).id, (int) frames.get(2).contentImg.get(0));
        // The border stays with page 0 instead of following its photo.
        assertEquals(0, frames.get(0).borderId);
        // Both pages whose photos changed place must be drawn again.
        assertTrue(frames.get(0).needUpdate && frames.get(2).needUpdate);
        // the editor draws the pages in their new order for its summary (the drawing's spinner stops)
        assertTrue(Start.idleUntil(() -> (images.get(1).URL + "-frameThumb").equals(FrameModels.getInstance().get(0).thumbURL) && !Main.mSpinner.shown, 60000));
    }

    @Test
    public void aPhotoIsInsertedOnAnEmptyBookPage() {
        // Only two photos, so page index 2 is left without one.
        pickForTheBook(2, 3);
        main.findViewById(R.id.headerNext).performClick();
        assertTrue(Start.idleUntil(() -> "ChooseBorderColor".equals(Main.curPage), 10000));
        main.findViewById(R.id.headerNext).performClick();
        assertTrue(Start.idleUntil(() -> "Rearrange".equals(Main.curPage) && ((ViewGroup) main.findViewById(R.id.rearrange_gallery)).getChildCount() > 0, 10000));
        main.findViewById(R.id.headerNext).performClick();
        // the summary's third page has no photo: opened in the editor, its add button leads to the
        // albums, which start with the chosen photos
        assertTrue(Start.idleUntil(() -> "ImagePreview".equals(Main.curPage) && !Main.mSpinner.shown && FrameModels.getInstance().size() == 22
                && FrameModels.getInstance().get(1).thumbURL != null, 60000));
        RecyclerView pages = main.findViewById(R.id.canvas_preview_list);
        pages.scrollToPosition(2);
        assertTrue(Start.idleUntil(() -> pages.findViewHolderForAdapterPosition(2) != null, 5000));
        // The page is scrolled into view first, since the holder exists only for a laid-out row.
        pages.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.canvas_preview_icon).performClick();
        assertTrue(Start.idleUntil(() -> !Main.mSpinner.shown && addButton(page()) != null, 20000));
        addButton(page()).performClick();
        // Three rows: the chosen photos first, then the two device albums.
        assertTrue(Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage) && albumList().getChildCount() == 3, 5000));

        openAlbum(1);
        // Reached from the add button, the grid's title tells that a photo is being inserted.
        assertEquals(W.choose_photo_insertImage, headerTitle());
        tapPhoto(4);
        // IMG_0001 at position 4 raises the low-resolution alert in the book too.
        pressInAlert(W.tx_like_print);
        assertTrue(Start.idleUntil(() -> "ImagePreview".equals(Main.curPage), 10000));
        ImageModels images = ImageModels.getInstance();
        assertEquals(3, images.size());
        // The inserted photo is the third chosen one and sits on page index 2.
        assertEquals(CAMERA + "/IMG_0001.jpg", images.getById(FrameModels.getInstance().get(2).contentImg.get(0)).fullPath);
    }

    /** The editor's button that adds a photo to an empty place of the page, or null. */
    static View addButton(View root) {
        // The button is the parent of the image showing the add icon; String.valueOf turns a null
        // source into text that never matches.
        if (root instanceof PicassoView && String.valueOf(((PicassoView) root).getSource()).endsWith("icon-photo-add.png")) return (View) root.getParent();
        // Searches the children depth-first and returns the first match.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = addButton(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    // ---- rules and error paths

    @Test
    public void aBookPageWhosePhotoIsGoneStartsTheBookAgain() {
        pickForTheBook(2, 3);
        main.findViewById(R.id.headerNext).performClick();
        assertTrue(Start.idleUntil(() -> "ChooseBorderColor".equals(Main.curPage), 10000));
        // The border page saves the book's photo list.
        assertTrue(Main.localStorage.contains("book6ImageList"));
        ImageModels.ImageModel gone = ImageModels.getInstance().get(1);
        // Builds the pages by hand with one page for each of the two photos, as the editor would
        // before rearranging.
        handOverToRearrange(new String[]{"Cover", "Page 1"});
        // Removing the second photo leaves its page pointing at a photo that is gone.
        ImageModels.getInstance().remove(gone);
        Main.navigate("Rearrange", 1);
        assertEquals(W.rearrange_resetList, alertMessage());
        pressInAlert(W.alert_ok);
        // Accepting the reset returns to the albums, with both saved book lists removed.
        assertTrue(Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage), 5000));
        assertFalse(Main.localStorage.contains("book6ImageList"));
        assertFalse(Main.localStorage.contains("book6FrameList"));
    }

    @Test
    public void theProductsCountLimitRefusesOneMorePhoto() {
        openAlbums(0);
        int max = ProductInfo.curProduct.limit.max;
        // The limit is lowered to 2 so that the third photo goes over it.
        ProductInfo.curProduct.limit.max = 2;
        try {
            openAlbum(0);
            tapPhoto(2);
            tapPhoto(3);
            tapPhoto(4);
            // The refusal names the product.
            assertEquals(String.format(W.choose_photo_limitReachMsg, "MeshPanel"), alertMessage());
            pressInAlert(W.choose_photo_keepChoose);
            assertEquals(2, ImageModels.getInstance().size());
            // at the limit a chosen photo can still be unticked
            tapPhoto(3);
            assertEquals(1, ImageModels.getInstance().size());
            assertTrue(Start.idleUntil(() -> ImageModels.getInstance().get(0).URL != null, 10000));
        } finally {
            // The limit belongs to a shared product object, so it is restored even when an assert
            // fails.
            ProductInfo.curProduct.limit.max = max;
        }
    }

    @Test
    public void photosWithoutAnOriginalCopyGiveTheirExifDetails() {
        // the book keeps no "-ori" copy, unlike the canvas
        pickForTheBook(2);
        main.findViewById(R.id.headerNext).performClick();
        assertTrue(Start.idleUntil(() -> "ChooseBorderColor".equals(Main.curPage), 10000));
        ImageModels.ImageModel image = ImageModels.getInstance().get(0);
        // Without the -ori copy the date, camera model and ISO are read from the photo's EXIF
        // data.
        assertEquals("2024.05.03", image.text);
        assertEquals("Pixel 7", image.model_name);
        assertEquals(200, image.image_ISO);
    }

    @Test
    public void aPickedPhotoGoneFromTheDeviceSendsTheUserBack() throws Exception {
        File device = Files.createTempDirectory("device").toFile();
        File camera = new File(device, "Camera");
        camera.mkdirs();
        // The temporary device holds only two Camera photos.
        for (String name : new String[]{"IMG_0001.jpg", "IMG_0003.jpg"}) Files.copy(new File(CAMERA, name).toPath(), new File(camera, name).toPath());
        StandInMediaStore.root = device;
        openAlbums(0);
        openAlbum(0);
        tapPhoto(0);
        // Position 0 is the newer IMG_0003 and position 1 is IMG_0001.
        tapPhoto(1);
        assertTrue(Start.idleUntil(() -> ImageModels.getInstance().stream().allMatch(i -> i.URL != null), 10000));
        // The picked photo is deleted from the device after its copy was made.
        new File(camera, "IMG_0003.jpg").delete();
        main.findViewById(R.id.headerNext).performClick();
        // Next checks every chosen photo against the device and finds IMG_0003 missing.
        assertEquals(W.choose_photo_checkImageIntegrityError, alertMessage());
        pressInAlert(W.alert_ok);
        assertTrue(Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage), 10000));
        assertEquals(1, ImageModels.getInstance().size());
        // Only the photo still on the device stays chosen.
        assertEquals(camera.getAbsolutePath() + "/IMG_0001.jpg", ImageModels.getInstance().get(0).fullPath);
    }

    // ---- helpers

    /** Picks photos of the Camera album for the softcover book, the caps' row 7. */
    void pickForTheBook(int... positions) {
        // Starts Main and opens the albums of product row 7.
        openAlbums(7);
        openAlbum(0);
        for (int position : positions) {
            tapPhoto(position);
            // In the book each pick raises the resolution alert, answered with the print-anyway
            // button.
            pressInAlert(W.tx_like_print);
        }
    }

    /** The editor's part before ImagePreview.goRearrange: one page a photo, named, rearranging first. */
    void handOverToRearrange(String[] names) {
        FrameModels frames = FrameModels.getInstance();
        for (ImageModels.ImageModel image : ImageModels.getInstance()) {
            FrameModels.FrameModel frame = new FrameModels.FrameModel();
            // Page ids and border ids both follow the list size, so the pages get 0, 1, 2 and so
            // on.
            frame.id = frames.size();
            frame.borderId = frames.size();
            frame.contentImg.add(image.id);
            frames.add(frame);
        }
        // The names label the pages on the rearrange screen.
        frames.pageNameList = names;
        // Tells the rearrange page to go forward to the editor once it is done.
        frames.next = true;
    }

    /** A long press on one view, a move onto another and a release, as a finger drags. */
    static void drag(ViewGroup parent, View from, View to) {
        // frames come every 16 ms, as on a screen: the drag redraws itself each frame
        ShadowChoreographer.setPaused(true);
        // A paused Choreographer with a 16 ms frame delay runs frames only as the clock is
        // advanced.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        long t = SystemClock.uptimeMillis();
        float x = from.getX() + from.getWidth() / 2f, y = from.getY() + from.getHeight() / 2f;
        float toX = to.getX() + to.getWidth() / 2f, toY = to.getY() + to.getHeight() / 2f;
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press for 500 ms turns it into a long press, which starts the drag.
        Start.idle(500);
        for (int i = 1; i <= 10; i++) {
            Start.idle(20);
            // Ten moves over 200 ms, each a tenth of the way; at i = 5 the finger is halfway
            // between the two centres.
            parent.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y + (toY - y) * i / 10, 0));
        }
        parent.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        // Lets the drop settle before the next step.
        Start.idle(500);
    }

    void openAlbums(int productRow) {
        main = Start.startMain();
        tapProduct(productRow);
        // Waits until the album list shows at least one row.
        assertTrue(Start.idleUntil(() -> albumList().getChildCount() > 0, 5000));
    }

    /** A tap on a product row of ChooseProduct, as the user picks a product. */
    void tapProduct(int row) {
        // Gives the catalogue time to lay out its rows before the tap.
        Start.idle(300);
        LinearLayout rows = main.findViewById(R.id.choose_product_content_item);
        rows.getChildAt(row).findViewById(R.id.choose_product_item_click).performClick();
        assertTrue(Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage), 10000));
    }

    void openAlbum(int row) {
        albumList().getChildAt(row).performClick();
        // Waits for the grid's first cells, then gives their thumbnails another 500 ms.
        assertTrue(Start.idleUntil(() -> "ChoosePhoto".equals(Main.curPage) && grid() != null && grid().getChildCount() > 0, 10000));
        Start.idle(500);
    }

    void tapTab(int index) {
        RecyclerView tabs = main.findViewById(R.id.choose_album_type);
        // The index counts the tab row's laid-out children, not its adapter positions.
        tabs.getChildAt(index).performClick();
    }

    RecyclerView albumList() {
        return main.findViewById(R.id.choose_album_list);
    }

    String rowText(int row, int id) {
        // The row is a laid-out child of the list, counted from the top of what is shown.
        return ((TextView) albumList().getChildAt(row).findViewById(id)).getText().toString();
    }

    RecyclerView grid() {
        return main.findViewById(R.id.choose_photo_content);
    }

    View photoCell(int position) {
        RecyclerView.ViewHolder holder = grid().findViewHolderForAdapterPosition(position);
        // Null when the cell at that position is not laid out.
        return holder == null ? null : holder.itemView;
    }

    PicassoView thumbOf(int position) {
        return photoCell(position).findViewById(R.id.choose_photo_img);
    }

    /** A tap on a photo of the grid once it has loaded. */
    void tapPhoto(int position) {
        // Waits until the cell's thumbnail has replaced its placeholder, since a tap before that
        // is not counted.
        assertTrue(Start.idleUntil(() -> photoCell(position) != null && !thumbOf(position).getSource().contains("emptyphoto"), 5000));
        thumbOf(position).performClick();
        Start.idle(300);
    }

    String headerTitle() {
        return ((TextView) main.findViewById(R.id.headerTitle)).getText().toString();
    }

    View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The page in view is the child whose left edge equals the pager's scroll.
            if (child.getLeft() == pager.getScrollX()) return child;
        }
        return null;
    }

    static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart, each lifted 50 ms after it touched down; the times are set on the
        // events, not waited for.
        for (long at : new long[]{t, t + 150}) {
            // The coordinates are the view's own, 100 px from its top-left corner.
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
    }

    View page() {
        // The root every page is drawn in, where text and addButton search.
        return main.findViewById(R.id.main_page);
    }
}
