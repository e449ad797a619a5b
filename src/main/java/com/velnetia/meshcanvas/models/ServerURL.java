/*
 * Holds every server endpoint the app calls as public static non-final Strings. This lets updateIP
 * use reflection at runtime to move every endpoint on the main host to another domain. Endpoints
 * on other hosts, such as the tile and Japan hosts, are left unchanged by that rewrite.
 */
package com.velnetia.meshcanvas.models;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ServerURL {

    /**
     * These fields must stay non-final. Field.set on a static final field throws
     * IllegalAccessException, so updateIP would skip it.
     */
    public static String SEND_ORDER_MAIL = "https://main.example/123_SendMail.php";
    public static String SEND_LOG = "https://main.example/123_SendLog_us.php";
    public static String SEND_LOG_NEW = "https://main.example/994_SendLog.php";
    public static String GET_REWARD = "https://main.example/9972_GetReward.php";
    public static String GET_BADGE = "https://main.example/103_getCartNum.php";
    public static String FRAME_CONFIG = "https://main.example/104_FrameConfig_Android_20180718.php";
    public static String SHOP_CART = "https://main.example/mobileweb/global_app_shopcart_mail.php";
    public static String QUERY_ORDER = "https://main.example/mobileweb/global_app_listorder_mail.php";
    public static String CHECK_DELIVER_FEE_V2 = "https://main.example/111_check_deliver_fee_us_170326.php";
    public static String CHECK_POSTCODE = "https://main.example/992_PostCodeCheck.php";
    public static String PAY_PAL = "https://main.example/paypal_us/paypal_checkout_mail_int.php";
    public static String PAY_CATHAY = "https://main.example/paypal_us/paypal_checkout_mail.php";
    public static String APP_TERM = "https://main.example/paypal_us/paypal_checkout_mail.php";
    public static String GET_MEMBER_STATUS = "https://main.example/103_SignIn.php";
    public static String QUERY_ACCOUNT = "https://main.example/mobileweb/global_other_settings_mail.php";
    public static String REGISTER = "https://main.example/102_SignUp.php";
    public static String SET_UNIQUEID = "https://main.example/997_SetUniqueId.php";
    public static String SET_INSTALL_REWARD = "https://main.example/9971_SetInstallReward.php";
    public static String GET_APP_CAPS = "https://main.example/900_AndroidAppCaps.php";
    public static String PAY_RECHARGE = "https://main.example/mobileweb/global_recharge.php";

    public static String GET_ALBUM_ITEM_AVAIL = "https://main.example/101_item_available_v7.php";
    public static String GET_MAGNET_ITEM = "https://main.example/98_item_data.php";
    /**
     * This endpoint is on a separate host, so updateIP never rewrites it.
     */
    public static String GET_SERVER_STATUS = "https://tile.example/900_ServerStatusInt.php";
    public static String GET_TRANSFER_SERIAL = "https://main.example/190_GetTransferSerial_v2.php";
    public static String SET_TX_COUNT = "https://main.example/165_SetTxCnt.php";
    public static String SET_TX_STATUS = "https://main.example/166_SetTxStatus.php";
    public static String GET_TX_STATUS = "https://main.example/163_GetTxStatus_us.php";
    public static String SET_COUNPON_USED = "https://main.example/203_SetCPUse.php";
    public static String GET_COUPON_STATUS = "https://main.example/204_GetCPStatus_v2_us.php";
    public static String GET_COUNTRY = "https://main.example/991_SupportedCountries_v2.php";
    public static String FAMIPORT_GET_CODE = "https://main.example/600_famiport_get_code_v2.php";

    public static String QUERY_ORDER_AMOUNT = "https://main.example/104_QueryOrder.php";
    public static String SET_ORDER_INFO_SERVER = "https://main.example/128_SetOrderInfoServer_us_mail.php";
    /**
     * Uses the same path as SET_ORDER_INFO_SERVER but on the Japan host, which updateIP leaves
     * alone. The image upload pair below follows the same pattern.
     */
    public static String SET_ORDER_INFO_SERVER_JP = "https://jp.example/128_SetOrderInfoServer_us_mail.php";
    public static String UPLOAD_IMAGE_SERVER = "https://main.example/118_UploadImageServer.php";
    public static String UPLOAD_IMAGE_SERVER_JP = "https://jp.example/118_UploadImageServer.php";

    public static String GET_PUBLIC_ALBUM = "https://jp.example/public_pic/getAlbums.php";
    public static String GET_PUBLIC_PHOTO = "https://jp.example/public_pic/getPhotosInAlbum.php";

    public static String STRIPE_CHECKOUT = "https://main.example/stripe/stripe_checkout.php";
    public static String STRIPE_LOG = "https://main.example/stripe/stripe_log.php";
    public static String CREATE_STRIPE_CUSTOMER = "https://main.example/stripe/stripe_create_customer.php";
    public static String QUERY_ORDER_V2 = "https://main.example/mobileweb/query_order_v4.php";



    // Rewrites every URL on the main host to the domain supplied by AppInfo
    public static void updateIP() {
        // getDeclaredFields returns every field declared in this class regardless of access, so a
        // newly added static String is rewritten too.
        Field[] fields = ServerURL.class.getDeclaredFields();
        for (Field f : fields) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                try {
                    // Passing null to get and set reaches the static value. replace substitutes
                    // the literal text everywhere it occurs, so the main host prefix followed by
                    // "/102_SignUp.php" becomes AppInfo.newDomain followed by "/102_SignUp.php".
                    // newDomain therefore needs its scheme, no trailing slash, and a non-null
                    // value. A second call changes nothing unless newDomain itself contains the
                    // main host prefix.
                    f.set(null, ((String)f.get(null)).replace("https://main.example", AppInfo.newDomain));
                } catch (IllegalAccessException e) {
                    // The failure is only printed and the loop moves on, so that field keeps its
                    // old host.
                    e.printStackTrace();
                }
            }
        }
    }
}
