/*
 * Holds the app's user-facing text as two models, a default one and a JP one, and points
 * wordingCurrent at whichever one the country code selects. initWording must run first. It builds
 * both models from WordingModel's field initializers, with JP overriding most of them, picks the
 * current model and copies the filter labels and album name into AppInfo arrays. updateWording
 * later lays server-supplied text from AppInfo.appCaps over both models. It matches JSON keys to
 * WordingModel field names through reflection, then chooses the current model again from the
 * country saved in local storage. setCurrentWording switches locale at runtime: it refreshes the
 * AppInfo labels, the QnAInfo data and the spinner size, and saves the country code for the next
 * updateWording call. All state here is static and shared, so code that reads wordingCurrent gets
 * the new model as soon as it is reassigned.
 */
package com.velnetia.meshcanvas.models;

import com.velnetia.meshcanvas.Main;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class WordingModels {

    /**
     * Holds a reference to wordingDefault or wordingJP itself, not a copy. Text that
     * updateWordingContent later writes into either model therefore shows through here without a
     * new assignment. It is null until initWording runs, and initWording, updateWording and
     * setCurrentWording reassign it.
     */
    public static WordingModel wordingCurrent;
    /**
     * Built by initWordingDefault from WordingModel's field initializers alone.
     * updateWordingContent overwrites fields on this same instance when appCaps holds a
     * "wording_default" object. A later initWording call replaces the instance with a fresh one,
     * which drops those overrides until updateWording runs again.
     */
    public static WordingModel wordingDefault;
    /**
     * Built by initWordingJP, which starts from the default initializers and then reassigns most
     * fields. updateWordingContent overwrites fields on this instance when appCaps holds a
     * "wording_jp" object. Fields that initWordingJP never assigns keep the default-locale text
     * unless appCaps supplies them.
     */
    public static WordingModel wordingJP;


    /**
     * Precondition: initWording has already run, so that both models exist, and AppInfo.appCaps is
     * set. Both overlays are applied before the locale switch. Because wordingCurrent only holds a
     * reference, the relative order of the overlays and the switch doesn't change which text is
     * seen. This method leaves AppInfo.basicName and AppInfo.albumName as they are; only
     * setCurrentWording and initWording copy into those arrays, so labels already copied there
     * keep their earlier text.
     */
    public static void updateWording() {
        // The target model must be non-null. Field.set on a null instance for an instance field
        // throws NullPointerException, and neither catch in updateWordingContent handles that
        // exception, so calling this before initWording fails here.
        updateWordingContent("wording_default");
        // Applied after the default overlay but independent of it: each key writes only into its
        // own model, so swapping these two calls changes nothing.
        updateWordingContent("wording_jp");
        // Runs between the text overlays and the locale choice. It takes no country argument,
        // unlike the initQA and setCurrentQA calls made elsewhere in this class.
        QnAInfo.updateQA();

        // Reads the code stored by setCurrentWording under the same "localeCountry" key. When
        // nothing was stored, the "" default comes back and falls to the default branch, so a
        // first run gets the default model here. The default also keeps a missing key from
        // reaching the switch as null, which would throw.
        String country = Main.localStorage.getString("localeCountry", "");
        // An exact, case-sensitive match. "JP" selects the JP model; "jp", "US" or "" all take the
        // default branch. This switch repeats the one in setCurrentWording, so a new locale has to
        // be added in the switches of updateWording, setCurrentWording and initWording.
        switch (country) {
            case "JP":      wordingCurrent = wordingJP;
                            // The filter type and name arrays are swapped together with the text,
                            // so the JP filter set follows the JP locale. The default branch
                            // restores the default set, even if the JP set was active before.
                            AppInfo.filterType = AppInfo.filterTypeJP;
                            AppInfo.filterName = AppInfo.filterNameJP;
                            break;
            default:        wordingCurrent = wordingDefault;
                            AppInfo.filterType = AppInfo.filterTypeDefault;
                            AppInfo.filterName = AppInfo.filterNameDefault;
        }
    }

    /**
     * A plain holder of public, mutable String fields, each initialized with default-locale text.
     * Field names are a contract: updateWordingContent uses each String field's name as its JSON
     * key. Renaming a field therefore stops the matching server override from applying, and a
     * field of any other type is skipped by that loop. Many values are format patterns with %
     * placeholders, and a caller's arguments must fit them in count and type, or Java's formatter
     * throws.
     */
    public static class WordingModel {

        public String spinner_defaultTitle = "Loading...";
        public String spinner_uploading = "Uploading Images...";
        public String spinner_uploadOrder = "Uploading Order...";
        public String spinner_uploadLog = "Updating Data...";
        public String spinner_checkCoupon = "Checking Coupon...";
        public String spinner_checkDelivery = "Checking Delivery...";
        /**
         * The JP model gives this field the same text as its spinner_defaultTitle, so in Japanese
         * the album-access wait shows the generic loading caption.
         */
        public String spinner_access_network_albums = "Accessing Albums...";

        /**
         * This message and network_timeout_msg ask the user to restart the app.
         * alert_networkErrorMsg further down asks only for a retry, so the choice of field decides
         * which instruction the user reads.
         */
        public String network_error_msg = "Network error. Please make sure your internet is working and restart app again.";
        public String network_timeout_msg = "Network timeout. Please make sure your internet is working and restart app again.";
        public String network_no_browser = "Please install browser app before viewing web pages";

        /**
         * The JP model assigns "OK" again here, as it does for several other fields. Such lines
         * have no effect beyond keeping the JP list complete.
         */
        public String alert_ok = "OK";
        public String alert_cancel = "Cancel";
        public String alert_leave = "Leave";
        public String alert_error_code = "error code";
        public String font_not_support = "The selected font is not supported by your device.";
        public String alert_networkErrorMsg = "Network error. Please make sure your internet is working and try again.";
        public String alert_retry = "Retry";
        /**
         * Takes one string for %s. Passing "Photos" gives "Your access token for Photos is
         * expired. Pleased re-authenticate." The JP pattern places %s at the start of its
         * sentence, so the same argument fits both.
         */
        public String alert_token_expired = "Your access token for %s is expired. Pleased re-authenticate.";
        /**
         * With 42 this formats as "Loading photo...42%". The doubled %% is the formatter escape
         * for a literal percent sign; a lone trailing % would make String.format throw an
         * UnknownFormatConversionException. Any override sent through appCaps must keep the %%
         * escape.
         */
        public String alert_downloading = "Loading photo...%d%%";

        public String util_get_account = "MeshCanvas would like to access your account to log-in into Google Photos";
        public String main_leave_app = "Press back again to exit MeshCanvas";

        /**
         * The \n splits the title over two lines. The JP value also has one line break.
         */
        public String choose_product_video_title = "Made ready to attach.\nNo more holes.";
        public String choose_product_video_text_icon = "\uf00c";
        public String choose_product_video_text = " Free Shipping";
        /**
         * With 12.5 this formats as "$12.50": %.2f always prints two decimals. The JP model
         * assigns the same pattern, so prices show the dollar sign in both locales.
         */
        public String choose_product_other_price = "$%.2f";
        /**
         * The explicit indexes fix the argument order: %1$ is the price and %2$ the page count.
         * With 29.9 and 20 it gives "$29.90 20p". %2$d needs an integral argument; passing a
         * double there throws IllegalFormatConversionException.
         */
        public String choose_product_book_price = "$%1$.2f %2$dp";
        public String choose_product_listFooter = "";
        public String choose_product_appMsgTitle = "Message";
        public String choose_product_next = "Create";
        public String choose_product_order = "Order History";
        public String choose_product_type = "Pick a product";
        public String choose_product_customer_gallery_title = "";
        public String choose_product_customer_gallery_text = "Our customers love our products. Tag \n@exampleshop on FB & IG to be featured!";
        /**
         * initWordingJP doesn't assign this field, so the JP model keeps this English text unless
         * appCaps sends "choose_product_same_id_warn" under "wording_jp".
         */
        public String choose_product_same_id_warn = "You may have used your own referral link by accident which did not qualify for a free tile. Please reinstall this app using a different referral link.";
        public String choose_product_review_title = "What Our Clients Say About Us";
        /**
         * initWordingJP doesn't assign this field either, so both models hold this same value.
         */
        public String choose_product_review_fivestar = "\uf005\uf005\uf005\uf005\uf005";
        /**
         * The counts are part of the fixed text, not a format pattern. Changing them means editing
         * the value here, in initWordingJP, or through appCaps.
         */
        public String choose_product_review_text = "271 5 Stars Reviews out of 320";
        /**
         * Fixed notice text with no placeholders. Its JP counterpart is a separate, longer notice,
         * so changes here don't carry over to the JP model.
         */
        public String choose_product_server_info = "Due to system upgrades and maintenance, the service is suspended until AM3:30 Saturday. Sorry for the inconvenience.";
        public String choose_product_request_album = "MeshCanvas would like to access your photos";
        public String choose_product_term = "Terms";
        /**
         * Not set in initWordingJP, so both models share this value. The JP model instead changes
         * choose_product_term from plain text to text wrapped in a size tag.
         */
        public String choose_product_term_url = "https://shop.example/terms.htm";
        public String qna_headerTitle = "Help";
        public String qna_talk = "Talk to us";
        public String qna_mail = "Email us";
        public String qna_term = "Terms";
        public String product_intro_headerNext = "Next";
        public String product_intro_button = "  Next  ";
        /**
         * This field and product_intro_bookPrefix are assigned identical text in initWordingJP, so
         * both models hold the same values for them.
         */
        public String product_intro_bookSize = "請選擇相片書尺寸";
        public String product_intro_bookPrefix = "大";

        /**
         * %1$s takes one string. Passing "Camera" gives "Photos", a line break, then "(Camera)".
         * The JP pattern keeps the same placeholder and line break.
         */
        public String choose_album_title = "Photos\n(%1$s)";
        public String choose_album_chosenFolder = "Selected";
        public String choose_album_noAlbumFound = "No albums are found on the device. Please ensure that the SD card works properly. If the retry keeps failing, please reboot your device and restart Printage.";
        public String choose_album_noAlbumRetry = "Retry";
        public String choose_album_get_auth_empty = "Fail to get authentication to access %s.";
        public String choose_album_sign_out = "Sign out";
        public String choose_photo_headerNext = "Next";
        /**
         * %d takes the count, so 5 gives "Selected 5 Photos". The JP model translates this field
         * but assigns the English pattern to the Sets variant on the next line.
         */
        public String choose_photo_headerTitlePhoto = "Selected %d Photos";
        public String choose_photo_headerTitlePhotosticker = "Selected %d Sets";
        public String choose_photo_headerTitleOtherCover = "Front Cover";
        public String choose_photo_headerTitleOtherBackCover = "Back Cover";
        /**
         * Takes an int month for %1$d and a string for %2$s. initWordingJP assigns this same text,
         * as it does for choose_photo_headerTitleKeychain.
         */
        public String choose_photo_hearderTitleCalendar = "選擇第%1$d月份%2$s照片";
        public String choose_photo_hearderTitleFront = "Front";
        public String choose_photo_hearderTitleBack = "Back";
        /**
         * Takes an int page number and a string side label. With 3 and the value of
         * choose_photo_hearderTitleBookLeft it gives "Page 3(Left)"; with the JP values it gives
         * the same layout in Japanese.
         */
        public String choose_photo_hearderTitleBook = "Page %1$d(%2$s)";
        public String choose_photo_hearderTitleBookLeft = "Left";
        public String choose_photo_hearderTitleBookRight = "Right";
        public String choose_photo_headerTitleKeychain = "選擇第%1$d個%2$s照片";
        public String choose_photo_headerTitleComplete = "Select Complete";
        /**
         * With 3 and 10 this gives "3/10 selected". The JP pattern keeps both indexed placeholders
         * and replaces only the trailing word.
         */
        public String choose_photo_headerTitleAdd = "%1$d/%2$d selected";
        public String choose_photo_checkImageIntegrityError = "Some of selected photos are removed or the file path is changed. Please re-select photos.";
        /**
         * Takes two ints in order, pages then photos. With 20 and 40 it gives "...up to 20
         * pages(40 photos)...". The JP model assigns this same English text.
         */
        public String choose_photo_suggestPageNumMsg = "We suggest choosing up to %1$d pages(%2$d photos), to have the ideal album book thickness";
        public String choose_photo_chooseMore = "Add more photos";
        public String choose_photo_noThanks = "No more photos";
        /**
         * Takes one string for %s. The JP model keeps this English text, as it does for
         * choose_photo_chooseMore, choose_photo_noThanks and choose_photo_keepChoose.
         */
        public String choose_photo_limitReachMsg = "Reached the maximum number of photos allowed for %s";
        public String choose_photo_goEdit = "Next";
        public String choose_photo_keepChoose = "Continue Selecting Photos";
        public String choose_photo_noImageWarn = "No photo selected";
        /**
         * initWordingJP assigns this same text, so both models hold it.
         */
        public String choose_photo_notPairWarn = "請選 雙數 張照片，例如 2, 4, 6, ..., 才可以製作(一個鑰匙圈需要兩張照片)";
        public String choose_photo_alreadyChosen = "This photo has already been selected.";
        public String choose_photo_exchangeImage = "This photo has already been selected ans used in other page. Click OK to exchange the selected and original photo.";
        public String choose_photo_exchangeImageSame = "This photo has already been selected.";
        public String choose_photo_unsupportFormatTitle = "Unsupported Format";
        /**
         * %d takes a photo number, so 2 gives "...if photo #2 is properly shown...". The
         * CurrentMsg variant on the next line needs no argument.
         */
        public String choose_photo_unsupportFormatMsg = "Please check if photo #%d is properly shown (Android 4.1 and below doesn't support CMYK format, and we don't suggest printing it.)";
        public String choose_photo_unsupportFormatCurrentMsg = "Please check if the selected photo is properly shown (Android 4.1 and below doesn't support CMYK format, and we don't suggest printing it.)";
        public String choose_photo_errorDecodeTitle = "Unsupported Format";
        /**
         * Same placeholder rule as choose_photo_unsupportFormatMsg: one int for #%d. The
         * CurrentMsg variant after it takes none.
         */
        public String choose_photo_errorDecodeMsg = "Error encountered while decoding photo #%d. Please re-select photos.";
        public String choose_photo_errorDecodeCurrentMsg = "Error encounted while decoding selected photo. Please re-select photos.";
        public String choose_photo_processImage = "Processing...";
        public String choose_photo_getImage = "Adding photos...";
        public String choose_photo_deselectAllMsg = "Are you sure to remove all selected photos in current album?";
        public String choose_photo_selectAllMsg = "Are you sure to select all supported photos in current album?";
        public String choose_photo_sizeCheckTitle = "Notice";
        /**
         * Takes width then height as ints. With 640 and 480 it ends "(width: 640, height: 480)."
         * choose_photo_badAspectRatio uses the same two indexed ints in the same order.
         */
        public String choose_photo_sizeTooSmall = "Image resolution is too low to print (width: %1$d, height: %2$d).";
        public String choose_photo_badAspectRatio = "Image aspect ratio is not suitable for printing (width: %1$d, height: %2$d). Please adjust image at edit page.";
        public String choose_photo_sizeCheckCancel = "Cancel";
        public String choose_photo_sizeCheckContinue = "I like it. Just print it";
        public String choose_photo_clearFrameList = "Clear text and frame setting?";
        public String choose_photo_clearFrameListOk = "OK";
        public String choose_photo_clearFrameListNo = "Cancel";
        public String choose_photo_insertImage = "Add Photo";
        public String choose_photo_replaceImage = "Replace Photo";
        public String choose_photo_canvas_format_invalid = "Only jpg and png file format is supported.";
        /**
         * %s takes an already formatted price string rather than a number. The \n puts it on a
         * second line, and the JP pattern also has one %s after a line break.
         */
        public String choose_photo_footer_next = "Review Your Order \n(each extra one is %s)";
        /**
         * Takes an int count and a string price. With 2 and "$30" it gives "Select 2 more ", a
         * line break, then "(3 for $30)". The space before \n stays at the end of the first line.
         */
        public String choose_photo_footer_more = "Select %1$d more \n(3 for %2$s)";

        public String choose_border_color_headerNext = "Next";
        /**
         * %d takes the number of months. This text and the other calendar and book5 fields in this
         * group are assigned unchanged in initWordingJP.
         */
        public String choose_border_color_calendarInfo = "請選擇桌曆月份（共%d個月）使用台灣地區國定假日";
        public String choose_border_color_calendarPicker = "桌曆月份";
        public String choose_border_color_calendarSwitch = "桌曆是否包含農曆";
        public String choose_border_color_book5Info = "請選擇 預設 邊框版型（編輯畫面可以再調整）";
        public String choose_border_color_book5Picker = "月曆月份";
        public String choose_border_color_book5PhotoLayout = "照片 版面（無月曆）";
        public String choose_border_color_book5MemoLayout = "記事 版面（含月曆）";
        public String choose_border_color_layoutInfo = "Select default frame setting. You can also select each individually.";
        public String choose_border_color_canvaslayoutInfo = "Select default canvas frame setting.";
        public String choose_border_color_canvas5layoutInfo = "Select default side color.";
        public String choose_border_color_canvas5_black = "Black";
        public String choose_border_color_canvas5_white = "White";
        /**
         * In this model the canvas6 colour labels match the canvas5 ones. The JP model gives the
         * two pairs different texts, so the fields must stay separate.
         */
        public String choose_border_color_canvas6_black = "Black";
        public String choose_border_color_canvas6_white = "White";
        /**
         * A single space, not an empty value. The JP model assigns a single space too.
         */
        public String choose_border_color_warnInfo = " ";

        public String choose_border_color_useDate = "Print Date";
        public String choose_border_color_fontInfo = "Default Font";
        /**
         * Takes four ints. %2$02d and %4$02d zero-pad to two digits, so 3 prints as 03, while %1$d
         * and %3$d print unpadded. The JP model assigns the same pattern.
         */
        public String choose_border_color_date = "%1$d年%2$02d月-%3$d年%4$02d月";

        public String manual_headerPrev = "No Show";
        public String manual_headerNext = "Next";
        public String manual_headerTitle = "Manual";

        public String image_preview_headerNext = "Upload";

        public String image_preview_makeTypePhoto = "Qty";
        /**
         * Like image_preview_makeUnitSticker and image_preview_makeUnitMagnet below, this holds a
         * single space, and the JP model assigns the same.
         */
        public String image_preview_makeUnitPhoto = " ";
        public String image_preview_makeTypeOther = "Qty";
        public String image_preview_makeUnitSticker = " ";
        public String image_preview_makeUnitMagnet = " ";
        public String image_preview_pageNumPickerTitle = "Page num";
        public String image_preview_pagePickerPhotoTitle = "Jump to";
        public String image_preview_pagePickerOtherTitle = "Jump to";

        public String image_preview_countPickerTitle = "Choose Quantity";
        /**
         * initWordingJP assigns this same text, so both models hold it.
         */
        public String image_preview_borderFixMsg = "照片鑰匙圈形狀，無法在此修改，若要修改請至前一頁修改，正反面將一併修改";
        public String image_preview_borderMismatchMsg = "Colors of the back and front covers don't match. If you need to edit, please proceed to the front covers to change colors.";
        public String image_preview_singleLayoutMsg  = "Only one layout for this design";

        public String image_preview_textInputTitleSingle = "Text";
        public String image_preview_textInputTitleMulti1 = "Title";
        public String image_preview_textInputTitleMulti2 = "Subtitle";
        public String image_preview_textInputTitleMulti3 = "Spine subtitle or author";
        /** Starts with a non-breaking space (\u00a0), as image_preview_pageUnit does. */
        public String image_preview_textSettingTitle = "\u00a0Setting";
        public String image_preview_textSettingColor = "Color";
        public String image_preview_textSettingSize = "Size";
        public String image_preview_textSettingFont = "Font";
        public String image_preview_textSettingAlign = "Align";
        public String image_preview_textSettingApplyAll = "Apply All";
        public String image_preview_textSettingApplyAllMsg = "Apply this font setting to all of the photos?";

        public String image_preview_uploadErrorMsg = "Network error while uploading. Please make sure your internet is working and try again.";
        public String image_preview_uploadTimeoutErrorMsg = "Network timeout while uploading. Please try again.";

        public String image_preview_cover = "Front Cover";
        public String image_preview_back = "Back Cover";

        /**
         * %d takes the page number, so 4 gives "Page 4", a line break, then "(Left)".
         * image_preview_rightPage follows the same pattern.
         */
        public String image_preview_leftPage = "Page %d\n(Left)";
        public String image_preview_rightPage = "Page %d\n(Right)";

        /**
         * Takes two ints. This field and image_preview_backPage are assigned unchanged in
         * initWordingJP, as are the two keychain page fields below.
         */
        public String image_preview_frontPage = "%1$d年%2$d月\n(正面)";
        public String image_preview_backPage = "%1$d年%2$d月\n(背面)";
        /**
         * Takes a string and then an int. With "3" and 12 it gives "3 of 12", and the JP model
         * gives "3 / 12". %s accepts any object through toString, so an int for the first argument
         * also works, but %2$d must be integral.
         */
        public String image_preview_photoPage = "%1$s of %2$d";

        public String image_preview_keychainFrontPage ="第%d個(正面)";
        public String image_preview_keychainBackPage = "第%d個(反面)";
        public String image_preview_pageUnit = "\u00a0pages";

        /**
         * %s takes one word. With the value of image_preview_noTitleCover it reads "No title text
         * on book title." The JP pattern also has one %s.
         */
        public String image_preview_noTitleWarnMsg = "No title text on book %s. If this was intentional, please click Upload.";
        public String image_preview_noTitleCover = "title";
        public String image_preview_noTitleSpine = "spine";
        public String image_preview_noTitleBack = "Edit";
        public String image_preview_noTitleGo = "Upload";
        public String image_preview_noTextWarnMsg = "您沒有打字喔\n如果不打字，請輸入空格鍵";
        public String image_preview_deleteImage = "Remove this photo?";
        public String image_preview_switchImage = "Replace this photo?";
        /**
         * %d takes the minimum count, so 10 gives "A minimum of 10 photos are required."
         * image_preview_notEnoughPage takes one int the same way.
         */
        public String image_preview_notEnoughPhoto = "A minimum of %d photos are required.";
        public String image_preview_notEnoughPage = "A minimum of %d pages are required.";
        /**
         * %s takes a string, so a page list such as "2, 5" can be passed.
         * image_preview_uncheckImageFound and image_preview_errorImageFound also take one string
         * each.
         */
        public String image_preview_emptyImageFound = "Empty images found at page %s, please insert new images.";
        public String image_preview_uncheckImageFound = "Unchecked page: %s, please review all the images to make sure everything is correct.";
        /**
         * Takes a string then an int. With "4" and 9 it gives "Unchecked page: 4 ~ 9, ...". The JP
         * pattern keeps both indexed placeholders in the same order.
         */
        public String image_preview_uncheckImageIgnore = "Unchecked page: %1$s ~ %2$d, please review this page to make sure everything is correct. Click Upload to ignore browsing.";
        public String image_preview_keepBrowse = "Browsing";
        public String image_preview_ignore = "Upload";
        public String image_preview_errorImageFound = "Corrupt images found at page %s. They are removed automatically. Please select a new image.";
        public String image_preview_sizeErrorFound = "Abnormal file size found, please confirm image content is normal. If not, please change or delete image. Otherwise, simply click Upload to proceed.";
        public String image_preview_confirmUpload = "What you see here is exactly what will be printed. Please make sure all the cropping are correct. They can't be altered once you upload and place your order.";
        public String image_preview_keepUpload = "Upload";
        public String image_preview_changeImage = "Change";
        public String image_preview_trimWarn = "Image outside of the pink frame may be cropped, please double check to avoid cropping out important content.";
        public String image_preview_downloadBorder = "Downloading...";

        /**
         * This value and the eight magnet and keychain size labels after it are assigned unchanged
         * in initWordingJP, so both models show the same text for them.
         */
        public String image_preview_magnet_stock_overflow = "選購數量超過庫存，請重新設定製作數量";
        public String image_preview_magnet_circle = "大圓 照片磁鐵\n約 7.5 x 7.5 公分";
        public String image_preview_magnet_rect = "長方形 照片磁鐵\n約 4.0 x 6.0 公分";
        public String image_preview_magnet_square = "正方形 照片磁鐵\n約 3.7 x 3.7 公分";
        public String image_preview_magnet_ellipse = "橢圓形 照片磁鐵\n約 4.5 x 6.9 公分";
        public String image_preview_keychain_rect = "長方形 照片鑰匙圈\n約 3.3 x 5.2 公分";
        public String image_preview_keychain_circle = "圓形 照片鑰匙圈\n約 4.1 x 4.1 公分";
        public String image_preview_keychain_flower = "梅花 照片鑰匙圈\n約 4.5 x 4.5 公分";
        public String image_preview_keychain_clothes = "小衣服 照片鑰匙圈\n約 3.7 x 3.2 公分";
        /**
         * The \" escapes produce literal double quotes as inch marks, so the value reads 8" x 8".
         * The JP model uses centimetre sizes for all six canvas size fields.
         */
        public String image_preview_canvas_square = "8\" x 8\"";
        public String image_preview_canvas_rect_port = "12\" x 8\"";
        public String image_preview_canvas_rect_land = "8\" x 12\"";
        /**
         * The three split-panel labels end with (3). Their JP values instead give the combined
         * size after a line break.
         */
        public String image_preview_canvas_square_pano = "Split Panel: 8\" x 8\" (3)";
        public String image_preview_canvas_rect_port_pano = "Split Panel: 12\" x 8\" (3)";
        public String image_preview_canvas_rect_land_pano = "Split Panel: 8\" x 12\" (3)";
        public String image_preview_net_border_not_found = "The frame is downloaded from Printage server. Please make sure your internet is working and restart app again.";
        /**
         * This value and image_preview_net_border_retry hold identical text, and their JP values
         * also match each other, so the two fields differ only in name.
         */
        public String image_preview_net_border_no_network = "The frame needs to be downloaded from Printage server. Please make sure your internet is working and try again.";
        public String image_preview_net_border_retry = "The frame needs to be downloaded from Printage server. Please make sure your internet is working and try again.";
        public String image_preview_checkUplodErrorMsg = "Integrity check error while uploading. Please try again.";
        public String image_preview_addToCartMsg = "Successfully added to cart";
        public String image_preview_uploadOrderErrorMsg = "Server response error while uploading order. Please try again.";
        public String image_preview_uploadOrderNetworkErrorMsg = "Network error while uploading order. Please try again.";
        public String image_preview_reviewRequestTitle = "Review App";
        public String image_preview_reviewRequestMsg = "Thank you for enjoying Printage. Support us and rate Printage on Google Play.";
        public String image_preview_reviewRequestOk = "Rate Printage";
        public String image_preview_reviewRequestNextTime = "Remind Me Later";
        public String image_preview_reviewRequestNo = "NO";
        public String image_preview_no_text_input = "Current frame doesn't support text input";
        public String image_preview_lowResolution = "Please adjust resizing ratio by pinch zoom or choose a different image. If you are fine with the resolution, you can still edit and keep this image.";
        public String image_preview_adjust = "Adjust";
        /**
         * The suffixes here and in canvas_preview_item_info and canvas_preview_notEnoughCanvas
         * share one numbering: no suffix for tiles, 2 for canvases, 4 for panels, 5 for blocks. No
         * panoramaWarning3 or panoramaWarning6 field exists.
         */
        public String image_preview_panoramaWarning = "This design creates 3 tiles from a single image. To prevent cropping of important contents, please avoid them from being near the black lines.";
        public String image_preview_panoramaWarning2 = "This design creates 3 canvases from a single image. To prevent cropping of important contents, please avoid them from being near the black lines.";
        public String image_preview_panoramaWarning4 = "This design creates 3 panels from a single image. To prevent cropping of important contents, please avoid them from being near the black lines.";
        public String image_preview_panoramaWarning5 = "This design creates 3 blocks from a single image. To prevent cropping of important contents, please avoid them from being near the black lines.";
        /**
         * This text and the two button labels after it are translated in initWordingJP, so both
         * locales offer the same two choices.
         */
        public String image_preview_noAppCaps = "Unable to obtain price infomation. Please make sure your internet is working and restart app.";
        public String image_preview_noAppCaps_edit = "Keep Editing";
        public String image_preview_noAppCaps_restart = "Restart App";
        public String image_preview_paypal_invalid = "Payment is invalid. Please make sure the data is correct and try again or email us.";
        public String image_preview_paypal_contact = "Email Us";
        public String image_preview_stripe_network_error = "Network error. Please make sure your internet is working and try again.";
        public String image_preview_stripe_network_timeout = "Network timeout. Please make sure your internet is working and restart app again.";
        public String image_preview_empty_canvasParam = "System memory is not enough. Please reboot your phone to release memory and start app again.";
        public String image_preview_coupon_not_enough_canvas = "Please choose more photos";
        public String image_preview_wrong_product = "Network error while getting product price. Please try again.";
        public String image_preview_canvas6_apply_all = "All your photos will be the same style and color per this order.";

        public String rearrange_headerTitle = "Rearrange";
        public String rearrange_headerNext  = "Next";
        public String rearrange_instruction = "Touch and hold to drag photo";
        public String rearrange_resetList  = "Some of selected photos are removed or the file path is changed. Please re-select photos.";

        public String canvas_preview_headerTitle = "Review & Adjust";
        public String canvas_preview_customer_info = "SHIPPING";
        public String canvas_preview_payment = "Add User Info";
        public String canvas_preview_shipping = "Add Shipping Address";
        /**
         * The value carries inline font and size tags around its label and line break. The JP
         * value keeps the same tags, so an override sent through appCaps should keep them as well.
         */
        public String canvas_preview_payment_prefix = "<font color='#ff0000'><size ratio='#0.75'>User:\n</size></font>";
        public String canvas_preview_shipping_prefix = "<font color='#ff0000'><size ratio='#0.75'>Shipping to:\n</size></font>";
        public String canvas_preview_price_info = "TOTAL";
        /**
         * Takes an int count and a string suffix. With 4 and " total" it gives "4 tiles total".
         * The numbered variants follow the same two-argument pattern, and info3 and info6 share
         * the same default text.
         */
        public String canvas_preview_item_info = "%d tiles%s";
        public String canvas_preview_item_info2 = "%d canvases%s";
        public String canvas_preview_item_info3 = "%d frames%s";
        public String canvas_preview_item_info4 = "%d panels%s";
        public String canvas_preview_item_info5 = "%d blocks%s";
        public String canvas_preview_item_info6 = "%d frames%s";
        /**
         * %d takes the count, so 2 gives "2 free tiles". The JP model assigns this same English
         * pattern.
         */
        public String canvas_preview_reward_format = "%d free tiles";
        public String canvas_preview_couponDiscount = "Discount";
        public String canvas_preview_tax_info = "Tax";
        public String canvas_preview_coupon = "COUPON (Optional)";
        public String canvas_preview_coupon_input = "Input coupon";
        public String canvas_preview_checkCoupon = "Check code";
        public String canvas_preview_confirm_order = "Confirm Order";
        public String canvas_preview_noPayment = "Please input user info";
        public String canvas_preview_noPayment_incorrectName = "Please input valid user name";
        public String canvas_preview_noPayment_incorrectEmail = "Please input valid email";
        public String canvas_preview_noAddress = "Please input address";
        public String canvas_preview_noAddress_incorrectName = "Please input valid receiver name";
        public String canvas_preview_noAddress_incorrectAddress = "Please input valid address";
        public String canvas_preview_noAddress_incorrectPhone = "Please input valid phone number";
        public String canvas_preview_address_not_support = "This product is not available in the country you have selected";
        public String canvas_preview_tap_hint = "Tap to Edit";
        /**
         * This value and canvas_preview_shipping_info_us_fast hold identical text in both models.
         */
        public String canvas_preview_shipping_info = "Arrives in 4-8 business days";
        public String canvas_preview_shipping_info_us = "Arrives in 6-11 business days";
        public String canvas_preview_shipping_info_us_fast = "Arrives in 4-8 business days";
        /**
         * %.0f prints the amount with no decimals and rounds half up, so 4.5 gives "+ $5" and 4.4
         * gives "+ $4". The second line is wrapped in font and size tags, which the JP value
         * keeps.
         */
        public String canvas_preview_shipping_fast = "Expedited Shipping + $%.0f\n<font color='#ff0000'><size ratio='#0.75'>Arrives in 4-7 business days</size></font>";
        public String canvas_preview_shipping_info_normal_choice = "Arrives in 7-11 business days";
        public String canvas_preview_shipping_info_fast_choice = "Arrives in 4-7 business days";
        /**
         * Starts with a space so it can be appended right after another price string. It uses the
         * same %.0f rounding as canvas_preview_shipping_fast.
         */
        public String canvas_preview_shipping_price = " + $%.0f (expedited shipping)";
        /**
         * One message per product, numbered as in canvas_preview_item_info. In the JP model all
         * six notEnoughCanvas fields hold one identical text.
         */
        public String canvas_preview_notEnoughCanvas = "Choose more than 3 tiles to check out.";
        public String canvas_preview_notEnoughCanvas2 = "Choose more than 3 canvases to check out.";
        public String canvas_preview_notEnoughCanvas3 = "Choose more than 3 frames to check out.";
        public String canvas_preview_notEnoughCanvas4 = "Choose more than 3 panels to check out.";
        public String canvas_preview_notEnoughCanvas5 = "Choose more than 3 blocks to check out.";
        public String canvas_preview_notEnoughCanvas6 = "Choose more than 3 frames to check out.";
        public String canvas_preview_moreCanvas = "Choose More Photos";
        public String canvas_preview_addMorePhotos = "Add\nMore\nPhotos \u2295";
        public String canvas_preview_addMorePhotosSL = "Add More Photos \u2295";
        
        public String stripe_wrapper_header_title = "Payment";
        public String stripe_wrapper_header_next = "Done";
        public String stripe_payment_title = "MeshCanvas";
        public String stripe_card_number = "Card Number";
        public String stripe_card_date = "MM / YY";
        public String stripe_card_code = "CVV";
        public String stripe_card_delete = "Delete";
        /**
         * Takes a string and then two ints. With "1234", 5 and 8 it ends "1234 Valid Date 05/08",
         * because %02d pads each number to two digits. The JP pattern keeps the same three
         * placeholders.
         */
        public String stripe_cardEncryptInfo = "••••••••••••%s Valid Date %02d/%02d";

        public String edit_address_headerTitle = "Shipping Addresses";
        public String edit_address_add = "New Shipping Address";
        public String edit_address_delete = "Delete address?";

        public String edit_payment_headerTitle = "User Info";
        public String edit_payment_add = "New User";
        public String edit_payment_delete = "Delete user?";

        /**
         * The A title goes with the sign-up form and the B title with the log-in form. The JP
         * model translates both.
         */
        public String login_form_headerTitleA = "Sign Up";
        public String login_form_headerTitleB = "Log In";
        public String login_form_loginInfo = " ";
        public String login_form_userFirstName = "First Name";
        public String login_form_userFirstNameExample = "Input First Name";
        public String login_form_userLastName = "Last Name";
        public String login_form_userLastNameExample = "Input Last Name";
        public String login_form_userEmail = "Email";
        public String login_form_userEmailExample = "email@example.com";
        public String login_form_userPassword = "Password";
        public String login_form_userPasswordExample = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";
        public String login_form_signup = "SIGN UP";
        public String login_form_login = "LOG IN";
        public String login_form_signupTab = "Sign up";
        public String login_form_loginTab = "Log in";
        public String login_form_queryPassword = "Forgot";
        public String login_form_noNetworkMsg = "Network error. Please make sure your internet is working and try again.";
        public String login_form_or = "OR";
        public String login_form_errorEmailFormat = "Incorrect Email format";
        public String login_form_emptyPassword = "Password field is empty";
        public String login_form_loginNetworkErrorTitle = "Error";
        public String login_form_signupNetworkErrorMsg = "Sign up failed. Please make sure your internet is working and try again.";
        public String login_form_signupNetworkTimeoutMsg = "Sign up timeout. Please make sure your internet is working and try again.";
        public String login_form_loginNetworkErrorMsg = "Log in failed. Please make sure your internet is working and try again.";
        public String login_form_loginNetworkTimeoutMsg = "Log in timeout. Please make sure your internet is working and try again.";
        public String login_form_loginFail = "Log in failed!";
        public String login_form_signupFail = "Sign up failed!";
        public String login_form_noFBEmail = "Can't get email from FB account, please sign up instead";
        public String login_form_noFBFirstName = "Can't get first name from FB account, please sign up instead";
        public String login_form_noFBLastName = "Can't get last name from FB account, please sign up instead";
        public String login_form_noFirstName = "Please input user's first name";
        public String login_form_noLastName = "Please input user's last name";
        public String login_form_suspiciousEmail = "Email address seems invalid. Proceed anyway?";

        public String shipping_title = "Shipping";
        public String shipping_title2 = "Add Shipping Address";
        public String shipping_title3 = "Edit Shipping Address";
        public String shipping_headerNext = "Next";
        public String shipping_button = "CONTINUE";
        public String shipping_button2 = "DONE";
        public String shipping_firstName = "First Name";
        public String shipping_lastName = "Last Name";
        public String shipping_fullName = "Full Name";
        public String shipping_country = "Country";
        public String shipping_address1 = "Address 1";
        public String shipping_address2 = "Address 2";
        public String shipping_city = "City";
        public String shipping_state = "State";
        public String shipping_postcode = "Postal Code";
        public String shipping_zipcode = "ZIP Code";
        /**
         * %s takes the calling-code digits without the plus sign, which the pattern supplies. With
         * "1" it gives "Mobile Phone (+1)". shipping_phone_s is the same label without a code.
         */
        public String shipping_phone = "Mobile Phone (+%s)";
        public String shipping_phone_s = "Mobile Phone";
        public String shipping_inputFirstName = "Recipient's First Name";
        public String shipping_inputLastName = "Recipient's Last Name";
        public String shipping_inputFullName = "Input Name";
        public String shipping_selectCountry = "Select Country";
        public String shipping_inputAddress1 = "House Number / Street Name";
        /**
         * The J variants are separate fields. Here shipping_inputAddress1J differs from
         * shipping_inputAddress1, and in the JP model it holds an example address, so callers
         * choose by field name.
         */
        public String shipping_inputAddress1J = "Input Address";
        public String shipping_inputAddress2 = "Apt / Unit (Optional)";
        /**
         * Each of these "Input %s" and "Select %s" patterns takes one field label string. Passing
         * the value of shipping_city gives "Input City".
         */
        public String shipping_inputCity = "Input %s";
        /**
         * Uses the same pattern as shipping_inputCity here, but the JP model sets a fixed example
         * with no %s. Java's formatter ignores surplus arguments, so a caller passing a label gets
         * the example unchanged.
         */
        public String shipping_inputCityJ = "Input %s";
        public String shipping_inputState = "Input %s";
        public String shipping_selectState = "Select %s";
        public String shipping_inputZipcode = "Input %s";
        public String shipping_inputZipcodeEx = "Example %s";
        /**
         * The same applies to shipping_inputZipcodeExJ: "Example %s" here, but a fixed example
         * without a placeholder in the JP model.
         */
        public String shipping_inputZipcodeExJ = "Example %s";
        /**
         * Takes a string and then an int. With "Enter " and 10 it gives "Enter 10 digits". The JP
         * value has no placeholders, so a call with both arguments shows its fixed text instead.
         */
        public String shipping_inputPhone = "%1$s%2$d digits";
        public String shipping_phoneInfoMsg = "We will only use the telephone number you provided in the case we cannot reach you via email that is regarding an order. Your phone number will not be used for the purpose of telemarketing and we will not share it with third parties.";
        public String shipping_goBack = "Go back ?";
        public String shipping_goBack2 = "Save or Quit?";
        public String shipping_goBackAdd = "Save";
        public String shipping_goBackQuit = "Quit";
        public String shipping_noRecFirstName = "Please input recipient's first name";
        public String shipping_noRecLastName = "Please input recipient's last name";
        public String shipping_noRecFullName = "Please input recipient's name";
        public String shipping_noAddress = "Please input Address line 1";
        /**
         * shipping_noCity and shipping_noState take the field label for %s, and
         * shipping_noStateSelect takes the same label for its select prompt.
         */
        public String shipping_noCity = "Please input %s";
        public String shipping_noState = "Please input %s";
        public String shipping_noStateSelect = "Please select %s";
        public String shipping_noPhone = "Please input valid phone number";
        public String shipping_checkCodeError = "Unable to obtain country information, please try again later.";
        public String shipping_numberOnly = "Please type in numbers.";
        public String shipping_noSupportPO = "Sorry, POST BOX address is not supported.";
        public String shipping_getZipAddress = "Get Address";
        public String shipping_getZipAddressInvalid = "Postal Code Invalid";
        public String shipping_getZipAddressFail = "Network error";

        public String payment_form_title = "Add User Info";
        public String payment_form_title2 = "Edit User Info";
        public String payment_form_goBack = "Save or Quit?";
        public String payment_form_goBackAdd = "Save";
        public String payment_form_goBackQuit = "Quit";
        public String payment_form_button = "DONE";
        public String payment_form_firstName = "First Name";
        public String payment_form_lastName = "Last Name";
        public String payment_form_fullName = "Full Name";
        public String payment_form_inputFirstName = "Input First Name";
        public String payment_form_inputLastName = "Input Last Name";
        public String payment_form_inputFullName = "Input Name";
        public String payment_form_userEmail = "Email";
        public String payment_form_userEmailExample = "email@example.com";
        public String payment_form_noUserFirstName = "Please input user's first name";
        public String payment_form_noUserLastName = "Please input user's last name";
        public String payment_form_noUserFullName = "Please input user's name";

        public String order_fill_headerNext = "Next";
        public String order_fill_headerTitle = "Shopping Cart";
        public String order_fill_shipping = "Shipping";
        public String order_fill_printSurface = "Print Surface";
        public String order_fill_coupon = "Coupon (Optional)";
        public String order_fill_coupon_input = "Input coupon";
        public String order_fill_checkCoupon = "Check code";
        public String order_fill_itemCost = "Items";
        public String order_fill_shippingCost = "Shipping & Handling";
        public String order_fill_couponDiscount = "Discount";
        public String order_fill_taxCost = "Tax";
        public String order_fill_totalCost = "Total";
        public String order_fill_getDeliverFeeFailed = "Network error while getting deliver fee. Please try again.";
        public String order_fill_getCouponFailed = "Network error while checking coupon. Please try again.";
        public String order_fill_updateCouponFailed = "Network error while updating coupon. Please try again.";

        public String pay_pay_pal_headerTitle = "Credit Card/PayPal";
        public String pay_pay_pal_getTxStatusRetry = "Network is unstable, the payment is not complete. Please make sure your internet is working normally before trying again.";
        public String pay_pay_pal_paymentFailed = "Payment is failed. Please make sure the data is correct and try again.";
        public String pay_pay_pal_paymentSuccess = "Payment was successful";

        public String cart_networkErrorMsg = "Network error. Please make sure your internet is working and try again.";
        public String cart_mergeOrderErrorMsg = "Failed to query order (network error)";
        public String cart_mergeOrderTimoutMsg = "Failed to query order (network timeout)";
        public String cart_mergeOrderParseErrorMsg = "Failed to query order (server return error)";

        public String setting_headerTitle = "Account";
        public String setting_userInfo = "ACCOUNT";
        public String setting_noLogin = "Sign in";
        public String setting_alreadyLogin = "Signed in";
        public String setting_queryAccount = "Query and Modify Password";
        public String setting_logout = "Log out";
        public String setting_aboutUs = "PRINTAGE";
        public String setting_facebookFans = "Printage Facebook";
        public String setting_mailTo = "Email us";
        public String setting_visitUs = "Printage Website";
        public String setting_FAQ = "FAQ";
        /**
         * Takes two strings in order. With "2.1" and "(100)" it gives "Version: 2.1 (100)". The JP
         * model assigns the same pattern.
         */
        public String setting_version = "Version: %1$s %2$s";
        public String setting_logoutOKMsg = "Log out ?";
        public String setting_noNetworkMsg = "Network error. Please make sure your internet is working and try again.";

        public String query_account_headerTitle = "Query";

        public String navibar_choose_product = "Shop";
        public String navibar_shopcart = "Cart";
        public String navibar_orderlist = "Orders";
        public String navibar_settings = "Account";

        public String tx_reso_low = "Image resolution is low. We don't suggest printing it. It may make blurry prints.";
        public String tx_like_print = "I like it. Just print it.";

        public String language = "English";
        public String filter_basicNone = "None";
        public String filter_basicBrightness = "Brightness";
        public String filter_basicWarmth = "Warmth";
        public String filter_basicSaturation = "Saturation";
        public String filter_basicContrast = "Contrast";
        public String albumName = "Photos";

        /**
         * The value includes the mailto: scheme, not a bare address. The JP model sets its own
         * value with the same scheme.
         */
        public String mail_addr = "mailto:service@prints.example";
        public String mail_subject = "Customer feedback";
        /**
         * The two trailing \n end the greeting with a blank line, so text appended after it starts
         * a new paragraph.
         */
        public String mail_title = "Hi,\n\n";
        /**
         * This field and mail_order_mail end with a space, so an order value can be appended
         * directly after the label.
         */
        public String mail_order_id = "Order ID: ";
        public String mail_order_mail = "Order Email: ";
        public String fb_msg = "https://m.me/exampleshop";
    }

    /**
     * Switches locale at runtime: it selects a model, then refreshes dependent state. country must
     * be non-null, since a switch on a null String throws NullPointerException. Unlike
     * initWording, this method doesn't check for null. It calls Main.mSpinner and
     * Main.localStorageW, so both must already be set up.
     */
    public static void setCurrentWording(String country) {

        // Same mapping as in updateWording and initWording: only the exact "JP" selects the JP
        // model, and every other code, including "", selects the default one.
        switch (country) {
            case "JP":      wordingCurrent = wordingJP;
                            AppInfo.filterType = AppInfo.filterTypeJP;
                            AppInfo.filterName = AppInfo.filterNameJP;
                            break;
            default:        wordingCurrent = wordingDefault;
                            AppInfo.filterType = AppInfo.filterTypeDefault;
                            AppInfo.filterName = AppInfo.filterNameDefault;
        }

        // Copies the five filter labels from the model just chosen, so this must follow the
        // switch. basicName needs at least five slots and albumName at least one. If either is
        // shorter, an ArrayIndexOutOfBoundsException is thrown after wordingCurrent and the
        // filters have already changed.
        AppInfo.basicName[0] = wordingCurrent.filter_basicNone;
        AppInfo.basicName[1] = wordingCurrent.filter_basicBrightness;
        AppInfo.basicName[2] = wordingCurrent.filter_basicWarmth;
        AppInfo.basicName[3] = wordingCurrent.filter_basicSaturation;
        AppInfo.basicName[4] = wordingCurrent.filter_basicContrast;
        AppInfo.albumName[0] = wordingCurrent.albumName;

        // Set only here within this class. initWording and updateWording leave
        // AppInfo.renewAppCaps unchanged.
        AppInfo.renewAppCaps = true;

        // Passes the same raw country code, so the QnAInfo data follows the wording choice,
        // including the default branch for any code other than "JP".
        QnAInfo.setCurrentQA(country);
        // Receives the country code itself, not the chosen model. It runs before the code is
        // saved, so it sees the new value only through its argument.
        Main.mSpinner.updateSpinnerSize(country);
        // Saved under the key that updateWording reads, so later overlays select this same model.
        // The code is stored as given, so any value other than "JP" later reads back to the
        // default branch.
        Main.localStorageW.putString("localeCountry", country).apply();
        // Reset to null as the last step of a switch. No other method in this class touches
        // AppInfo.supportCountryInfo.
        AppInfo.supportCountryInfo = null;
    }

    /**
     * Startup setup, to run before updateWording or setCurrentWording. It builds fresh models,
     * which discards any earlier appCaps overlay, so updateWording must run again to bring server
     * text back. Unlike setCurrentWording, it accepts null, doesn't save the country code and
     * doesn't set AppInfo.renewAppCaps.
     */
    public static void initWording(String country) {

        // Both models are rebuilt on every call. Any reference taken earlier from wordingDefault
        // or wordingJP keeps pointing at the old instance and sees no later overlays.
        initWordingDefault();
        initWordingJP();
        // Receives the raw argument, which may be null. The null check below applies only to the
        // wording switch.
        QnAInfo.initQA(country);

        // The guard is needed because a switch on a null String throws NullPointerException.
        // Inside it, the mapping matches the other two methods.
        if (country != null) {
            switch (country) {
                case "JP":
                    wordingCurrent = wordingJP;
                    AppInfo.filterType = AppInfo.filterTypeJP;
                    AppInfo.filterName = AppInfo.filterNameJP;
                    break;
                default:
                    wordingCurrent = wordingDefault;
                    AppInfo.filterType = AppInfo.filterTypeDefault;
                    AppInfo.filterName = AppInfo.filterNameDefault;
            }
        } else {
            // With a null country only the model is chosen. AppInfo.filterType and
            // AppInfo.filterName keep whatever they held before, which differs from the default
            // branch above.
            wordingCurrent = wordingDefault;
        }

        // Same copy as in setCurrentWording, with the same array length needs of at least five
        // basicName slots and one albumName slot. It runs after either branch, so the labels
        // always come from the model just chosen.
        AppInfo.basicName[0] = wordingCurrent.filter_basicNone;
        AppInfo.basicName[1] = wordingCurrent.filter_basicBrightness;
        AppInfo.basicName[2] = wordingCurrent.filter_basicWarmth;
        AppInfo.basicName[3] = wordingCurrent.filter_basicSaturation;
        AppInfo.basicName[4] = wordingCurrent.filter_basicContrast;
        AppInfo.albumName[0] = wordingCurrent.albumName;

    }

    /**
     * A new instance carries only the field initializers of WordingModel, so the default model is
     * exactly the text declared in the class.
     */
    public static void initWordingDefault() {
        wordingDefault = new WordingModel();
    }

    /**
     * Starts from a default-initialized instance and then reassigns fields one by one. Any field
     * without a line here, such as choose_product_same_id_warn, choose_product_review_fivestar or
     * choose_product_term_url, keeps its default-locale value.
     */
    public static void initWordingJP() {
        wordingJP = new WordingModel();

        // The seven spinner captions are all translated. spinner_access_network_albums reuses the
        // spinner_defaultTitle text.
        wordingJP.spinner_defaultTitle = "読み込み中...";
        wordingJP.spinner_uploading = "画像アップロード中...";
        wordingJP.spinner_uploadOrder = "注文受付中...";
        wordingJP.spinner_uploadLog = "データ更新中...";
        wordingJP.spinner_checkCoupon = "クーポン確認中...";
        wordingJP.spinner_checkDelivery = "配送状況チェック中...";
        wordingJP.spinner_access_network_albums = "読み込み中...";

        wordingJP.network_error_msg = "ネットワークエラーです。ネット接続を確認し、アプリを一度終了し、再度起動させてください。";
        wordingJP.network_timeout_msg = "ネットワークタイムアウトです。ネット接続を確認し、アプリを一度終了し、再度起動させてください。";
        wordingJP.network_no_browser = "ウェブページを閲覧する場合、ブラウザをインストールする必要があります。";

        wordingJP.alert_ok = "OK";
        wordingJP.alert_cancel = "キャンセル";
        wordingJP.alert_leave = "離れます";
        wordingJP.alert_error_code = "error code";
        wordingJP.font_not_support = "選択したフォントはこのデバイスでサポートされていません";
        wordingJP.alert_networkErrorMsg = "ネットワークエラーが発生しました。お手数ですがインターネット接続を確認し、もう一度お試しください。";
        wordingJP.alert_retry = "リトライ";
        // The %s placeholder sits at the start of the sentence in this pattern, but it still takes
        // the single string that the default pattern takes.
        wordingJP.alert_token_expired = "%sの接続の制限時間が終了しました。再認証してください。";
        wordingJP.alert_downloading = "画像読み込み中...%d%%";

        wordingJP.util_get_account = "Google Photosを選択するため、Googleアカウントへのアクセスを許可してください。";
        wordingJP.main_leave_app = "再度タップするとMeshCanvasから離れます。";

        wordingJP.choose_product_video_title = "貼って、はがせる\n穴あけない";
        wordingJP.choose_product_video_text_icon = "\uf00c";
        wordingJP.choose_product_video_text = " 送料無料";
        // The price patterns are assigned unchanged, so the JP model shows the same dollar formats
        // as the default one.
        wordingJP.choose_product_other_price = "$%.2f";
        wordingJP.choose_product_book_price = "$%1$.2f %2$dp";
        wordingJP.choose_product_listFooter = "";
        wordingJP.choose_product_appMsgTitle = "メッセージ";
        wordingJP.choose_product_next = "作成";
        wordingJP.choose_product_order = "購入履歴";
        wordingJP.choose_product_type = "一つ選ぶ";
        wordingJP.choose_product_customer_gallery_title = "お客様の声";
        wordingJP.choose_product_customer_gallery_text = "「#MeshCanvas」をつけて投稿しよう！";
        wordingJP.choose_product_review_title = "お客様評価・レビュー";
        wordingJP.choose_product_review_text = "全263件/星5つが170件以上";
        wordingJP.choose_product_server_info = "システムメンテナンスに伴うサービス一時停止のお知らせ。誠に勝手ながら下記の日時に弊社のサービスを停止させていただきます。■停止する期間\n〜2018/10/29（月）16:30\nご不便をおかけしますが、ご理解ご協力をよろしくお願いいたします。";
        wordingJP.choose_product_request_album = "写真を選択するため、写真へのアクセスを許可してください。";
        // This value is wrapped in a size tag with a ratio attribute, while the default value is
        // plain text. Whatever displays it receives the tag along with the words.
        wordingJP.choose_product_term = "<size ratio='#0.75'>特定商取引法に基づく表示</size>";
        wordingJP.qna_headerTitle = "よくあるご質問";
        wordingJP.qna_talk = "お問い合わせ";
        wordingJP.qna_mail = "お問い合わせ";
        wordingJP.qna_term = "特定商取引法に基づく表示";
        wordingJP.product_intro_headerNext = "次へ";
        wordingJP.product_intro_button = "    次へ    ";
        wordingJP.product_intro_bookSize = "請選擇相片書尺寸";
        wordingJP.product_intro_bookPrefix = "大";

        wordingJP.choose_album_title = "画像\n(%1$s)";
        wordingJP.choose_album_chosenFolder = "選択済";
        wordingJP.choose_album_noAlbumFound = "アルバムがこのデバイス上で発見できませんでした。SDカードが正常に動作しているかご確認ください。もし再試行しても改善しない場合はデバイスを再スタートしてください";
        wordingJP.choose_album_noAlbumRetry = "リトライ";
        wordingJP.choose_album_get_auth_empty = "%sで本人確認エラーがでて引き継ぎができません。";
        wordingJP.choose_album_sign_out = "ログアウト";
        wordingJP.choose_photo_headerNext = "次へ";
        wordingJP.choose_photo_headerTitlePhoto = "画像 %d 枚選択済";
        // Left in English with the same %d placeholder, as are choose_photo_headerTitleComplete
        // and several other choose_photo messages below.
        wordingJP.choose_photo_headerTitlePhotosticker = "Selected %d Sets";
        wordingJP.choose_photo_headerTitleOtherCover = "表紙";
        wordingJP.choose_photo_headerTitleOtherBackCover = "裏表紙";
        wordingJP.choose_photo_hearderTitleCalendar = "選擇第%1$d月份%2$s照片";
        wordingJP.choose_photo_hearderTitleFront = "前";
        wordingJP.choose_photo_hearderTitleBack = "後";
        // Keeps the indexed int and string placeholders of the default pattern, so callers pass
        // the same two arguments in both locales.
        wordingJP.choose_photo_hearderTitleBook = "ページ %1$d(%2$s)";
        wordingJP.choose_photo_hearderTitleBookLeft = "左";
        wordingJP.choose_photo_hearderTitleBookRight = "右";
        wordingJP.choose_photo_headerTitleKeychain = "選擇第%1$d個%2$s照片";
        wordingJP.choose_photo_headerTitleComplete = "Select Complete";
        wordingJP.choose_photo_headerTitleAdd = "%1$d/%2$d 選択済";
        wordingJP.choose_photo_checkImageIntegrityError = "いくつかの選択されている画像が削除されたか移動されたようです。お手数ですが、もう一度画像を選択してください。";
        wordingJP.choose_photo_suggestPageNumMsg = "We suggest choosing up to %1$d pages(%2$d photos), to have the ideal album book thickness";
        wordingJP.choose_photo_chooseMore = "Add more photos";
        wordingJP.choose_photo_noThanks = "No more photos";
        wordingJP.choose_photo_limitReachMsg = "Reached the maximum number of photos allowed for %s";
        wordingJP.choose_photo_goEdit = "次へ";
        wordingJP.choose_photo_keepChoose = "Continue Selecting Photos";
        wordingJP.choose_photo_noImageWarn = "画像が選択されていません";
        wordingJP.choose_photo_notPairWarn = "請選 雙數 張照片，例如 2, 4, 6, ..., 才可以製作(一個鑰匙圈需要兩張照片)";
        wordingJP.choose_photo_alreadyChosen = "この画像をすでに選択されています";
        wordingJP.choose_photo_exchangeImage = "この画像はすでに選択され他のページで使用されています。OKをクリックして選択された画像を変更できます。";
        wordingJP.choose_photo_exchangeImageSame = "この画像をすでに選択されています";
        wordingJP.choose_photo_unsupportFormatTitle = "サポートされていないフォーマットです";
        wordingJP.choose_photo_unsupportFormatMsg = "画像 #%d が正しく表示されているかご確認ください(Android 4.1 以前のバージョンはCMYKフォーマットをサポートしていません。プリントを推奨しません。)";
        wordingJP.choose_photo_unsupportFormatCurrentMsg = "選択している画像が正しく表示されているかご確認ください(Android 4.1 以前のバージョンはCMYKフォーマットをサポートしていません。プリントを推奨しません。)";
        wordingJP.choose_photo_errorDecodeTitle = "サポートされていないフォーマットです";
        wordingJP.choose_photo_errorDecodeMsg = "画像 #%d を読み込み中にエラーが発生しました。画像を再選択してください。";
        wordingJP.choose_photo_errorDecodeCurrentMsg = "選択した画像を読み込み中にエラーが発生しました。画像を再選択してください。";
        wordingJP.choose_photo_processImage = "進行中...";
        wordingJP.choose_photo_getImage = "画像を追加中...";
        wordingJP.choose_photo_deselectAllMsg = "このアルバムのすべての選択済画像を削除しますか？";
        wordingJP.choose_photo_selectAllMsg = "このアルバムのすべての画像を選択しますか？";
        wordingJP.choose_photo_sizeCheckTitle = "通知";
        wordingJP.choose_photo_sizeTooSmall = "画像サイズが小さすぎます (幅: %1$d, 高: %2$d).";
        wordingJP.choose_photo_badAspectRatio = "画像の縦横比がプリントに向いていません (幅: %1$d, 高: %2$d). 編集ページで画像を編集してください。";
        wordingJP.choose_photo_sizeCheckCancel = "キャンセル";
        wordingJP.choose_photo_sizeCheckContinue = "これでプリントします";
        wordingJP.choose_photo_clearFrameList = "テキストとフレーム設定をクリアしますか？";
        wordingJP.choose_photo_clearFrameListOk = "OK";
        wordingJP.choose_photo_clearFrameListNo = "キャンセル";
        wordingJP.choose_photo_insertImage = "画像を追加";
        wordingJP.choose_photo_replaceImage = "画像を交換";
        wordingJP.choose_photo_canvas_format_invalid = "jpgとpngをサポートします。";
        wordingJP.choose_photo_footer_next = "フォトを再確認してください。\n（1つを追加するごとに+%sとなります。）";
        // Keeps the int-then-string order of the default pattern, so the count comes first and the
        // price string second, as in the default model.
        wordingJP.choose_photo_footer_more = "もう%1$dつ選んでください\n(3つで%2$s円です)";

        wordingJP.choose_border_color_headerNext = "次へ";
        wordingJP.choose_border_color_calendarInfo = "請選擇桌曆月份（共%d個月）使用台灣地區國定假日";
        wordingJP.choose_border_color_calendarPicker = "桌曆月份";
        wordingJP.choose_border_color_calendarSwitch = "桌曆是否包含農曆";
        wordingJP.choose_border_color_book5Info = "請選擇 預設 邊框版型（編輯畫面可以再調整）";
        wordingJP.choose_border_color_book5Picker = "月曆月份";
        wordingJP.choose_border_color_book5PhotoLayout = "照片 版面（無月曆）";
        wordingJP.choose_border_color_book5MemoLayout = "記事 版面（含月曆）";
        wordingJP.choose_border_color_layoutInfo = "基本フレーム設定を選択してください。フレーム毎に選択できます。";
        wordingJP.choose_border_color_canvaslayoutInfo = "基本フレーム設定を選択してください。";
        wordingJP.choose_border_color_canvas5layoutInfo = "パネル側面部の２色から選んでください。";
        wordingJP.choose_border_color_canvas5_black = "サイドブラック（黒）";
        wordingJP.choose_border_color_canvas5_white = "サイドホワイト（白）";
        wordingJP.choose_border_color_canvas6_black = "フレームブラック（黒）";
        wordingJP.choose_border_color_canvas6_white = "フレームホワイト（白）";
        wordingJP.choose_border_color_warnInfo = " ";
        wordingJP.choose_border_color_useDate = "日付プリント";
        wordingJP.choose_border_color_fontInfo = "基本フォント";
        wordingJP.choose_border_color_date = "%1$d年%2$02d月-%3$d年%4$02d月";

        wordingJP.manual_headerPrev = "No Show";
        wordingJP.manual_headerNext = "次へ";
        wordingJP.manual_headerTitle = "マニュアル";

        wordingJP.image_preview_headerNext = "アップロード";

        wordingJP.image_preview_makeTypePhoto = "数量";
        wordingJP.image_preview_makeUnitPhoto = " ";
        wordingJP.image_preview_makeTypeOther = "数量";
        wordingJP.image_preview_makeUnitSticker = " ";
        wordingJP.image_preview_makeUnitMagnet = " ";
        wordingJP.image_preview_pageNumPickerTitle = "ページ数";
        wordingJP.image_preview_pagePickerPhotoTitle = "移動する";
        wordingJP.image_preview_pagePickerOtherTitle = "移動する";

        wordingJP.image_preview_countPickerTitle = "数量を選んでください";
        wordingJP.image_preview_borderFixMsg = "照片鑰匙圈形狀，無法在此修改，若要修改請至前一頁修改，正反面將一併修改";
        wordingJP.image_preview_borderMismatchMsg = "裏表紙と表紙の色が一致していません。もし変更する場合は表紙に戻って色を変更してください。";
        wordingJP.image_preview_singleLayoutMsg  = "このデザインではレイアウト選択できません";

        wordingJP.image_preview_textInputTitleSingle = "テキスト";
        wordingJP.image_preview_textInputTitleMulti1 = "タイトル";
        wordingJP.image_preview_textInputTitleMulti2 = "Subtitle";
        wordingJP.image_preview_textInputTitleMulti3 = "Spine subtitle or author";
        // Keeps the leading non-breaking space that the default value has. image_preview_pageUnit
        // does the same further down.
        wordingJP.image_preview_textSettingTitle = "\u00a0設定";
        wordingJP.image_preview_textSettingColor = "Color";
        wordingJP.image_preview_textSettingSize = "Size";
        wordingJP.image_preview_textSettingFont = "Font";
        wordingJP.image_preview_textSettingAlign = "Align";
        wordingJP.image_preview_textSettingApplyAll = "Apply All";
        wordingJP.image_preview_textSettingApplyAllMsg = "Apply this font setting to all of the photos?";

        wordingJP.image_preview_uploadErrorMsg = "アップロード中にネットワークエラーが発生しました。お手数ですがもう一度お試しください。";
        wordingJP.image_preview_uploadTimeoutErrorMsg = "アップロード中にネットワークタイムアウトが発生しました。お手数ですがもう一度お試しください。";

        wordingJP.image_preview_cover = "表紙";
        wordingJP.image_preview_back = "裏表紙";
        wordingJP.image_preview_leftPage = "ページ %d\n(左)";
        wordingJP.image_preview_rightPage = "ページ %d\n(右)";

        wordingJP.image_preview_frontPage = "%1$d年%2$d月\n(正面)";
        wordingJP.image_preview_backPage = "%1$d年%2$d月\n(背面)";
        // Uses a slash in place of the default "of" but takes the same string-then-int arguments.
        wordingJP.image_preview_photoPage = "%1$s / %2$d";

        wordingJP.image_preview_keychainFrontPage ="第%d個(正面)";
        wordingJP.image_preview_keychainBackPage = "第%d個(反面)";
        wordingJP.image_preview_pageUnit = "\u00a0ページ";

        wordingJP.image_preview_noTitleWarnMsg = "ブック %sにタイトルがありません。間違いがなければ、アップロードをクリックしてください。";
        wordingJP.image_preview_noTitleCover = "タイトル";
        wordingJP.image_preview_noTitleSpine = "背表紙";
        wordingJP.image_preview_noTitleBack = "編集";
        wordingJP.image_preview_noTitleGo = "アップロード";

        wordingJP.image_preview_noTextWarnMsg = "您沒有打字喔\n如果不打字，請輸入空格鍵";
        wordingJP.image_preview_deleteImage = "この写真を削除しますか？";
        wordingJP.image_preview_switchImage = "この画像を置き換えますか？";
        wordingJP.image_preview_notEnoughPhoto = "少なくとも %d 枚の画像が必要です。";
        wordingJP.image_preview_notEnoughPage = "少なくとも %d ページが必要です。";
        wordingJP.image_preview_emptyImageFound = " %s ページが空です。画像選択をクリックして画像を挿入してください。";
        wordingJP.image_preview_uncheckImageFound = "ページ %s がチェックされていません。このページを確認してください。";
        wordingJP.image_preview_uncheckImageIgnore = "ページ %1$s ~ %2$d 確認されていません。間違いないかご確認ください。アップロードをクリックすると閲覧を無視します。";
        wordingJP.image_preview_keepBrowse = "閲覧";
        wordingJP.image_preview_ignore = "アップロード";
        wordingJP.image_preview_errorImageFound = "ページ %sが壊れています。自動的に取り除かれます。新しい画像を選択してください。";
        wordingJP.image_preview_sizeErrorFound = "異常なファイルサイズを検知しました。画像が正常かご確認ください。正常でない場合、画像を削除するか変更してください。正常であればアップロードをクリックして進めてください。";
        wordingJP.image_preview_confirmUpload = "レイアウト、画像の切り出し範囲が全て意図通りでしょうか？注文後の変更はできません。";
        wordingJP.image_preview_keepUpload = "アップロード";
        wordingJP.image_preview_changeImage = "変更";
        wordingJP.image_preview_trimWarn = "ピンクのフレームの外の部分は切り取られてしまうかもしれません。重要なコンテンツが切り取られないようにご確認をお願いします。";
        wordingJP.image_preview_downloadBorder = "ダウンロード中...";

        wordingJP.image_preview_magnet_stock_overflow = "選購數量超過庫存，請重新設定製作數量";
        wordingJP.image_preview_magnet_circle = "大圓 照片磁鐵\n約 7.5 x 7.5 公分";
        wordingJP.image_preview_magnet_rect = "長方形 照片磁鐵\n約 4.0 x 6.0 公分";
        wordingJP.image_preview_magnet_square = "正方形 照片磁鐵\n約 3.7 x 3.7 公分";
        wordingJP.image_preview_magnet_ellipse = "橢圓形 照片磁鐵\n約 4.5 x 6.9 公分";
        wordingJP.image_preview_keychain_rect = "長方形 照片鑰匙圈\n約 3.3 x 5.2 公分";
        wordingJP.image_preview_keychain_circle = "圓形 照片鑰匙圈\n約 4.1 x 4.1 公分";
        wordingJP.image_preview_keychain_flower = "梅花 照片鑰匙圈\n約 4.5 x 4.5 公分";
        wordingJP.image_preview_keychain_clothes = "小衣服 照片鑰匙圈\n約 3.7 x 3.2 公分";
        // The six canvas size labels use centimetre sizes, and the three split-panel labels add a
        // heading line before the combined size.
        wordingJP.image_preview_canvas_square = "20cm x 20cm";
        wordingJP.image_preview_canvas_rect_port = "30cm x 20cm";
        wordingJP.image_preview_canvas_rect_land = "20cm x 30cm";
        wordingJP.image_preview_canvas_square_pano = "パネルのキャンバスプリント\n60cm x 20cm";
        wordingJP.image_preview_canvas_rect_port_pano = "パネルのキャンバスプリント\n90cm x 20cm";
        wordingJP.image_preview_canvas_rect_land_pano = "パネルのキャンバスプリント\n60cm x 30cm";
        wordingJP.image_preview_net_border_not_found = "Printageサーバーからフレームがダウンロードされます。インターネット接続を確認しアプリを再起動してください。";
        wordingJP.image_preview_net_border_no_network = "Printageサーバーからフレームがダウンロードされます。お手数ですがインターネット接続を確認し、もう一度お試しください。";
        wordingJP.image_preview_net_border_retry = "Printageサーバーからフレームがダウンロードされます。お手数ですがインターネット接続を確認し、もう一度お試しください。";
        wordingJP.image_preview_checkUplodErrorMsg = "アップロード中に整合性エラーが発生しました。お手数ですがもう一度お試しください。";
        wordingJP.image_preview_addToCartMsg = "カートに追加されました";
        wordingJP.image_preview_uploadOrderErrorMsg = "注文中にサーバー応答エラーが発生しました。お手数ですがもう一度お試しください。";
        wordingJP.image_preview_uploadOrderNetworkErrorMsg = "注文中にネットワークエラーが発生しました。お手数ですがもう一度お試しください。";
        wordingJP.image_preview_reviewRequestTitle = "アプリをレビューする";
        wordingJP.image_preview_reviewRequestMsg = "Printageをご利用頂きありがとうございます。よろしければGoogle PlayでPrintageをご評価ください。 ";
        wordingJP.image_preview_reviewRequestOk = "Printageを評価してください";
        wordingJP.image_preview_reviewRequestNextTime = "あとでお知らせ";
        wordingJP.image_preview_reviewRequestNo = "いいえ";
        wordingJP.image_preview_no_text_input = "Current frame doesn't support text input";
        wordingJP.image_preview_lowResolution = "画像の拡大率を調整するか違う画像を選んでください。この解像度で問題ない場合は編集を続けてください。";
        wordingJP.image_preview_adjust = "調整";
        wordingJP.image_preview_panoramaWarning = "このデザインは1枚の画像から3枚のフォトパネルを作成します。重要なコンテンツが切り取られることを防ぐために、黒い線の近くに重要なコンテンツを配置しないようにしてください";
        wordingJP.image_preview_panoramaWarning2 = "このデザインは1枚の画像から3枚のキャンバスを作成します。重要なコンテンツが切り取られることを防ぐために、黒い線の近くに重要なコンテンツを配置しないようにしてください";
        wordingJP.image_preview_panoramaWarning4 = "このデザインは1枚の画像から3枚のベロアマットパネルを作成します。重要なコンテンツが切り取られることを防ぐために、黒い線の近くに重要なコンテンツを配置しないようにしてください";
        wordingJP.image_preview_panoramaWarning5 = "このデザインは1枚の画像から3枚のスクエアパネルを作成します。重要なコンテンツが切り取られることを防ぐために、黒い線の近くに重要なコンテンツを配置しないようにしてください";
        wordingJP.image_preview_noAppCaps = "値段が表示されない場合、ネット接続を確認し、アプリを再度起動させてください。";
        wordingJP.image_preview_noAppCaps_edit = "編集を続ける";
        wordingJP.image_preview_noAppCaps_restart = "アプリのリセット";
        wordingJP.image_preview_paypal_invalid = "無効なお支払い方法です。入力内容を再確認し、メールアドレスまでお願い致します。";
        wordingJP.image_preview_paypal_contact = "お問い合わせ";
        wordingJP.image_preview_stripe_network_error = "ネットワークエラーです。ネット接続を確認し、もう一度お試しください。";
        wordingJP.image_preview_stripe_network_timeout = "ネットワークタイムアウトです。ネット接続を確認し、もう一度お試しください。";
        wordingJP.image_preview_empty_canvasParam = "メモリ空き容量が不足しています。スマホを再起動し、再度アプリをひらいてインストールをお試しください。";
        wordingJP.image_preview_coupon_not_enough_canvas = "写真の枚数を増やす増やしてください。";
        wordingJP.image_preview_wrong_product = "製品情報を確認中にネットワークエラーが発生しました。お手数ですがもう一度お試しください。";
        wordingJP.image_preview_canvas6_apply_all = "すべての写真を同じフレームにする";

        wordingJP.rearrange_headerTitle = "Rearrange";
        wordingJP.rearrange_headerNext  = "Next";
        wordingJP.rearrange_instruction = "Touch and hold to drag photo";
        wordingJP.rearrange_resetList  = "Some of selected photos are removed or the file path is changed. Please re-select photos.";

        wordingJP.canvas_preview_headerTitle = "ご注文一覧";
        wordingJP.canvas_preview_customer_info = "お客様の情報";
        wordingJP.canvas_preview_payment = "ユーザー情報の確認・変更";
        wordingJP.canvas_preview_shipping = "配送先の確認・変更";
        wordingJP.canvas_preview_payment_prefix = "<font color='#ff0000'><size ratio='#0.75'>注文者情報:\n</size></font>";
        wordingJP.canvas_preview_shipping_prefix = "<font color='#ff0000'><size ratio='#0.75'>送付先:\n</size></font>";
        wordingJP.canvas_preview_price_info = "合計";
        wordingJP.canvas_preview_item_info = "%d 枚フォトパネル%s";
        wordingJP.canvas_preview_item_info2 = "%d 枚キャンバスプリント%s";
        wordingJP.canvas_preview_item_info3 = "%d 枚木製フォトフレーム%s";
        wordingJP.canvas_preview_item_info4 = "%d 枚ベロアマットパネル%s";
        wordingJP.canvas_preview_item_info5 = "%d 枚スクエアパネル%s";
        wordingJP.canvas_preview_item_info6 = "%d 枚フレームパネル%s";
        // Left in English with the same %d placeholder as the default model.
        wordingJP.canvas_preview_reward_format = "%d free tiles";
        wordingJP.canvas_preview_couponDiscount = "割引";
        wordingJP.canvas_preview_tax_info = "税金";
        wordingJP.canvas_preview_coupon = "クーポン (任意)";
        wordingJP.canvas_preview_coupon_input = "クーポンコードを入力";
        wordingJP.canvas_preview_checkCoupon = "クーポン適用";
        wordingJP.canvas_preview_confirm_order = "注文内容の確認";
        wordingJP.canvas_preview_noPayment = "ユーザー情報を編集する";
        wordingJP.canvas_preview_noPayment_incorrectName = "有効な名前入力してください";
        wordingJP.canvas_preview_noPayment_incorrectEmail = "有効なemail入力してください";
        wordingJP.canvas_preview_noAddress = "有効な住所入力してください";
        wordingJP.canvas_preview_noAddress_incorrectName = "有効な名前入力してください";
        wordingJP.canvas_preview_noAddress_incorrectAddress = "有効な住所入力してください";
        wordingJP.canvas_preview_noAddress_incorrectPhone = "有効な電話番号入力してください";
        wordingJP.canvas_preview_address_not_support = "選択した国は承っておりません。";
        wordingJP.canvas_preview_tap_hint = "タップ";
        wordingJP.canvas_preview_shipping_info = "約4-8営業日程度で出荷";
        wordingJP.canvas_preview_shipping_info_us = "約6-11営業日程度で出荷";
        wordingJP.canvas_preview_shipping_info_us_fast = "約4-8営業日程度で出荷";
        wordingJP.canvas_preview_shipping_fast = "お急ぎ便 + $%.0f\n<font color='#ff0000'><size ratio='#0.75'>約4-7営業日程度で出荷</size></font>";
        wordingJP.canvas_preview_shipping_info_normal_choice = "約7-11営業日程度で出荷";
        wordingJP.canvas_preview_shipping_info_fast_choice = "約4-7営業日程度で出荷";
        wordingJP.canvas_preview_shipping_price = " + $%.0f (お急ぎ便)";
        // All six notEnoughCanvas fields get this identical text, so the JP message doesn't change
        // with the product.
        wordingJP.canvas_preview_notEnoughCanvas = "3枚以上の写真を増やしてください。";
        wordingJP.canvas_preview_notEnoughCanvas2 = "3枚以上の写真を増やしてください。";
        wordingJP.canvas_preview_notEnoughCanvas3 = "3枚以上の写真を増やしてください。";
        wordingJP.canvas_preview_notEnoughCanvas4 = "3枚以上の写真を増やしてください。";
        wordingJP.canvas_preview_notEnoughCanvas5 = "3枚以上の写真を増やしてください。";
        wordingJP.canvas_preview_notEnoughCanvas6 = "3枚以上の写真を増やしてください。";
        wordingJP.canvas_preview_moreCanvas = "写真の枚数を増やしてください。";
        wordingJP.canvas_preview_addMorePhotos = "画像\n追加\n⊕";
        wordingJP.canvas_preview_addMorePhotosSL = "画像追加 ⊕";
        
        wordingJP.stripe_wrapper_header_title = "注文確認";
        wordingJP.stripe_wrapper_header_next = "確認";
        wordingJP.stripe_payment_title = "MeshCanvas";
        wordingJP.stripe_card_number = "カード番号";
        wordingJP.stripe_card_date = "月 / 年";
        wordingJP.stripe_card_code = "CVV";
        wordingJP.stripe_card_delete = "解除する";
        wordingJP.stripe_cardEncryptInfo = "••••••••••••%s 有効期限 %02d/%02d";

        wordingJP.edit_address_headerTitle = "送付先リスト";
        wordingJP.edit_address_add = "送付先を追加する";
        wordingJP.edit_address_delete = "住所を削除しますか？";

        wordingJP.edit_payment_headerTitle = "注文者情報";
        wordingJP.edit_payment_add = "ユーザーの追加";
        wordingJP.edit_payment_delete = "ユーザーを削除しますか？";

        wordingJP.login_form_headerTitleA = "サインアップ";
        wordingJP.login_form_headerTitleB = "ログイン";
        wordingJP.login_form_loginInfo = " ";
        wordingJP.login_form_userFirstName = "名";
        wordingJP.login_form_userFirstNameExample = "お名前(名)を入力してください";
        wordingJP.login_form_userLastName = "姓";
        wordingJP.login_form_userLastNameExample = "お名前(姓)を入力してください";
        wordingJP.login_form_userEmail = "email";
        wordingJP.login_form_userEmailExample = "email@example.com";
        wordingJP.login_form_userPassword = "パスワード";
        wordingJP.login_form_userPasswordExample = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";
        wordingJP.login_form_signup = "サインアップ";
        wordingJP.login_form_login = "ログイン";
        wordingJP.login_form_signupTab = "サインアップ";
        wordingJP.login_form_loginTab = "ログイン";
        wordingJP.login_form_queryPassword = "忘れた場合";
        wordingJP.login_form_noNetworkMsg = "ネットワークエラーが発生しました。お手数ですがインターネット接続を確認し、もう一度お試しください。";
        wordingJP.login_form_or = "OR";
        wordingJP.login_form_errorEmailFormat = "emailが正しくありません";
        wordingJP.login_form_emptyPassword = "パスワードが空です";
        wordingJP.login_form_loginNetworkErrorTitle = "エラー";
        wordingJP.login_form_signupNetworkErrorMsg = "サインアップ失敗。お手数ですがインターネット接続を確認し、もう一度お試しください。";
        wordingJP.login_form_signupNetworkTimeoutMsg = "サインアップタイムアウト。お手数ですがインターネット接続を確認し、もう一度お試しください。";
        wordingJP.login_form_loginNetworkErrorMsg = "ログイン失敗。お手数ですがインターネット接続を確認し、もう一度お試しください。";
        wordingJP.login_form_loginNetworkTimeoutMsg = "ログインタイムアウト。お手数ですがインターネット接続を確認し、もう一度お試しください。";
        wordingJP.login_form_loginFail = "ログイン失敗!";
        wordingJP.login_form_signupFail = "サインアップ!";
        wordingJP.login_form_noFBEmail = "Facebookアカウントからe-mailが取得できませんでした。サインアップしてください。";
        wordingJP.login_form_noFBFirstName = "Facebookアカウントからお名前(名)が取得できませんでした。サインアップしてください。";
        wordingJP.login_form_noFBLastName = "Facebookアカウントからお名前(苗字)が取得できませんでした。サインアップしてください。";
        wordingJP.login_form_noFirstName = "お名前(名)を入力してください";
        wordingJP.login_form_noLastName = "お名前(姓)を入力してください";
        wordingJP.login_form_suspiciousEmail = "e-mailが無効な形式のようです。進めますか？";

        wordingJP.shipping_title = "配送";
        wordingJP.shipping_title2 = "送付先を追加する";
        wordingJP.shipping_title3 = "送付先の設定";
        wordingJP.shipping_headerNext = "次へ";
        wordingJP.shipping_button = "続き";
        wordingJP.shipping_button2 = "完了";
        wordingJP.shipping_firstName = "名";
        wordingJP.shipping_lastName = "姓";
        wordingJP.shipping_fullName = "名前";
        wordingJP.shipping_country = "国";
        wordingJP.shipping_address1 = "町名・番地";
        wordingJP.shipping_address2 = "建物名";
        wordingJP.shipping_city = "市区郡";
        wordingJP.shipping_state = "都道府県";
        wordingJP.shipping_postcode = "郵便番号";
        wordingJP.shipping_zipcode = "郵便番号";
        wordingJP.shipping_phone = "携帯電話番号 (+%s)";
        wordingJP.shipping_phone_s = "電話番号";
        wordingJP.shipping_inputFirstName = "お名前(名)を入力";
        wordingJP.shipping_inputLastName = "お名前(姓)を入力";
        wordingJP.shipping_inputFullName = "お名前を入力";
        wordingJP.shipping_selectCountry = "国を入力してください";
        wordingJP.shipping_inputAddress1 = "住所を入力してください";
        wordingJP.shipping_inputAddress1J = "（例）玉川1-14-1";
        wordingJP.shipping_inputAddress2 = "○○マンション108号";
        wordingJP.shipping_inputCity = "%s 入力してください";
        wordingJP.shipping_inputCityJ = "(例)世田谷区";
        wordingJP.shipping_inputState = "%s 入力してください";
        wordingJP.shipping_selectState = "%s 選択してください";
        wordingJP.shipping_inputZipcode = "%s 入力してください";
        wordingJP.shipping_inputZipcodeEx = "Example %s";
        wordingJP.shipping_inputZipcodeExJ = "例）132-0001";
        // Contains no placeholders, unlike the default two-argument pattern, so the formatter
        // shows it unchanged whatever arguments a caller passes.
        wordingJP.shipping_inputPhone = "電話番号を入力";
        wordingJP.shipping_phoneInfoMsg = "注文に関する連絡がe-mailで取れない場合のみ、電話番号が使われます";
        wordingJP.shipping_goBack = "戻りますか？";
        wordingJP.shipping_goBack2 = "保存しますか？";
        wordingJP.shipping_goBackAdd = "保存";
        wordingJP.shipping_goBackQuit = "キャンセル";
        wordingJP.shipping_noRecFirstName = "お受け取りの方のお名前(名)を入力してください";
        wordingJP.shipping_noRecLastName = "お受け取りの方のお名前(姓)を入力してください";
        wordingJP.shipping_noRecFullName = "お受け取りの方のお名前を入力してください";
        wordingJP.shipping_noAddress = "住所1を入力してください";
        wordingJP.shipping_noCity = "%s 入力してください";
        wordingJP.shipping_noState = "%s 入力してください";
        wordingJP.shipping_noStateSelect = "%s 選択してください";
        wordingJP.shipping_noPhone = "有効な電話番号を入力してください";
        wordingJP.shipping_checkCodeError = "国情報が取得できません。お手数ですが後ほどもう一度お試しください。";
        wordingJP.shipping_numberOnly = "半角数字を入力ください";
        wordingJP.shipping_noSupportPO = "申し訳ありませんが、私書箱は受付ておりません。";
        wordingJP.shipping_getZipAddress = "住所自動入力";
        wordingJP.shipping_getZipAddressInvalid = "入力した値は正しくありません。";
        wordingJP.shipping_getZipAddressFail = "ネットワークエラーです。ネット接続を確認し、もう一度お試しください。";

        wordingJP.payment_form_title = "ユーザー情報編集";
        wordingJP.payment_form_title2 = "ユーザー情報を編集する";
        wordingJP.payment_form_goBack = "保存しますか？";
        wordingJP.payment_form_goBackAdd = "保存";
        wordingJP.payment_form_goBackQuit = "キャンセル";
        wordingJP.payment_form_button = "完了";
        wordingJP.payment_form_firstName = "名";
        wordingJP.payment_form_lastName = "姓";
        wordingJP.payment_form_fullName = "名前";
        wordingJP.payment_form_inputFirstName = "お名前(名)を入力";
        wordingJP.payment_form_inputLastName = "お名前(姓)を入力";
        wordingJP.payment_form_inputFullName = "お名前を入力";
        wordingJP.payment_form_userEmail = "email";
        wordingJP.payment_form_userEmailExample = "email@example.com";
        wordingJP.payment_form_noUserFirstName = "お名前(名)を入力してください";
        wordingJP.payment_form_noUserLastName = "お名前(姓)を入力してください";
        wordingJP.payment_form_noUserFullName = "お名前を入力してください";

        wordingJP.order_fill_headerNext = "次へ";
        wordingJP.order_fill_headerTitle = "買い物かご";
        wordingJP.order_fill_shipping = "配送";
        wordingJP.order_fill_printSurface = "プリント表面";
        wordingJP.order_fill_coupon = "クーポン (任意)";
        wordingJP.order_fill_coupon_input = "Input coupon";
        wordingJP.order_fill_checkCoupon = "コード確認";
        wordingJP.order_fill_itemCost = "Items";
        wordingJP.order_fill_shippingCost = "発送および手数料";
        wordingJP.order_fill_couponDiscount = "割引";
        wordingJP.order_fill_taxCost = "税金";
        wordingJP.order_fill_totalCost = "合計";
        wordingJP.order_fill_getDeliverFeeFailed = "配送料を確認中にネットワークエラーが発生しました。お手数ですがもう一度お試しください。";
        wordingJP.order_fill_getCouponFailed = "クーポンを確認中にネットワークエラーが発生しました。お手数ですがもう一度お試しください。";
        wordingJP.order_fill_updateCouponFailed = "クーポンを確認中にネットワークエラーが発生しました。お手数ですがもう一度お試しください。";

        wordingJP.pay_pay_pal_headerTitle = "Credit Card/PayPal";
        wordingJP.pay_pay_pal_getTxStatusRetry = "ネットワーク接続が安定していないため、支払いが完了しませんでした。お手数ですがインターネット接続をご確認し、もう一度お試しください。";
        wordingJP.pay_pay_pal_paymentFailed = "支払いができませんでした。お手数ですが情報が正しいことを確認し、もう一度お試しください。";
        wordingJP.pay_pay_pal_paymentSuccess = "支払い完了!";

        wordingJP.cart_networkErrorMsg = "ネットワークエラーが発生しました。お手数ですがインターネット接続を確認し、もう一度お試しください。";
        wordingJP.cart_mergeOrderErrorMsg = "オーダー処理失敗(ネットワークエラー)";
        wordingJP.cart_mergeOrderTimoutMsg = "オーダー処理失敗(ネットワークタイムアウト)";
        wordingJP.cart_mergeOrderParseErrorMsg = "オーダー処理失敗(サーバー応答エラー)";

        wordingJP.setting_headerTitle = "アカウント";
        wordingJP.setting_userInfo = "アカウント";
        wordingJP.setting_noLogin = "サインイン";
        wordingJP.setting_alreadyLogin = "サインイン中";
        wordingJP.setting_queryAccount = "パスワード変更";
        wordingJP.setting_logout = "ログアウト";
        wordingJP.setting_aboutUs = "PRINTAGE";
        wordingJP.setting_facebookFans = "Printage Facebook";
        wordingJP.setting_mailTo = "お問い合わせ";
        wordingJP.setting_visitUs = "Printage ウェブサイト";
        wordingJP.setting_FAQ = "よくある質問";
        wordingJP.setting_version = "Version: %1$s %2$s";
        wordingJP.setting_logoutOKMsg = "ログアウトしますか？";
        wordingJP.setting_noNetworkMsg = "ネットワークエラーが発生しました。お手数ですがインターネット接続を確認し、もう一度お試しください。";

        wordingJP.query_account_headerTitle = "Query";

        // The four navigation bar labels are assigned the default English text again.
        wordingJP.navibar_choose_product = "Shop";
        wordingJP.navibar_shopcart = "Cart";
        wordingJP.navibar_orderlist = "Orders";
        wordingJP.navibar_settings = "Account";

        wordingJP.tx_reso_low = "画像の解像度が低いです。このままプリントするとボケたプリントになってしまいます。";
        wordingJP.tx_like_print = "これでプリントします";

        // The language label and the five filter labels assigned next are the values that
        // setCurrentWording and initWording copy into AppInfo.basicName and AppInfo.albumName.
        wordingJP.language = "日本語";
        wordingJP.filter_basicNone = "なし";
        wordingJP.filter_basicBrightness = "ブライトネス";
        wordingJP.filter_basicWarmth = "色温度";
        wordingJP.filter_basicSaturation = "彩度";
        wordingJP.filter_basicContrast = "コントラスト";
        wordingJP.albumName = "写真";

        wordingJP.mail_addr = "mailto:service@photo-panels.example";
        wordingJP.mail_subject = "お問合せ";
        wordingJP.mail_title = "お問合せ内容\n\n";
        wordingJP.mail_order_id = "注文 ID: ";
        wordingJP.mail_order_mail = "注文メールアドレス: ";
        wordingJP.fb_msg = "https://line.me/R/ti/p/%40exampleline";
    }

    // Overrides the String fields of a wording model with the values found under the given key of the app caps.
    static void updateWordingContent(String checkName) {

        // AppInfo.appCaps must be non-null. When the key is absent, both models stay exactly as
        // they are.
        if (AppInfo.appCaps.has(checkName)) {
            try {
                // getJSONObject throws JSONException when the value under the key isn't an object.
                // The outer catch takes that exception, so nothing in either model is changed in
                // that case.
                JSONObject contentJson = AppInfo.appCaps.getJSONObject(checkName);
                // getDeclaredFields returns only the fields declared on WordingModel itself, in no
                // guaranteed order. The static fields of WordingModels belong to the outer class
                // and aren't included.
                Field[] fields = WordingModel.class.getDeclaredFields();
                for (Field field : fields) {
                    // Compares by type identity, so only fields declared exactly as String are
                    // overlaid, and fields of any other type are skipped.
                    if (field.getType() == String.class) {
                        try {
                            String name = field.getName();
                            // Keys missing from the JSON leave the field's current value in place,
                            // so the server can send a partial set. JSON keys that match no field
                            // are ignored.
                            if (contentJson.has(name)) {
                                // checkName picks the target instance. A key other than the two
                                // listed matches no case and sets nothing, even though every field
                                // is still visited.
                                switch (checkName) {
                                    // If getString throws a JSONException, the inner catch, which
                                    // takes only IllegalAccessException, doesn't handle it. The
                                    // exception leaves the loop for the outer catch, so fields not
                                    // yet reached keep their earlier values while fields already
                                    // set stay overlaid.
                                    case "wording_default": field.set(wordingDefault, contentJson.getString(name));
                                                            break;
                                    case "wording_jp":      field.set(wordingJP, contentJson.getString(name));
                                                            break;
                                }
                            }
                        }
                        catch (IllegalAccessException ex){
                            // An IllegalAccessException affects only this field. The loop goes on
                            // with the next one, leaving this field's value unchanged.
                            ex.printStackTrace();
                        }
                    }
                }
            }
            catch (JSONException ex) {

            }
        }
    }

}
