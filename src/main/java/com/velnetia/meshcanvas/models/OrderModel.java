/*
 * Holds one print order as public mutable fields and keeps one shared current order in the static
 * curOrder. Each new instance stamps a 20-character order_id from the clock plus a random suffix.
 * It also copies app and device details from AppInfo and DeviceInfo at that moment. getInstance
 * reuses the current order, while resetInstance and newInstance both swap in a fresh one.
 */
package com.velnetia.meshcanvas.models;

import com.velnetia.meshcanvas.Main;

import java.util.Calendar;
import java.util.Date;

public class OrderModel {
    /**
     * Replaced rather than cleared by resetInstance and newInstance, so a reference taken earlier
     * keeps pointing at the old order and its data.
     */
    public static OrderModel curOrder;

    //eg: 17040210731000004133
    public String order_id = initOrderId();
    /**
     * Read from AppInfo once when the order is built, so later changes there do not reach an
     * existing order; ver_no, device, os_ver and style_ver behave the same way.
     */
    public String app_index = AppInfo.appIndex;
    public int product = 0;
    //printNum
    public int product_num = 0;
    public String uname = "";
    public String uname_l = "";
    public String utel = "";
    public String umail = "";
    //transfer destination person
    public String rec_name = "";
    public String rec_name_l = "";
    //transfer destination address(1)
    public String rec_address = "";
    //transfer destination address(2)
    public String rec_address2 = "";
    public String rec_city = "";
    public String rec_phone = "";
    public String rec_country = "";
    public String rec_company = "";
    public String rec_county = "";
    public String rec_zip = "";
    public int ship_way = 0;
    public String tel_country = "";
    //注文データ側には連番数字だけ入れる. ex: 0, 1, 2...
    public int image_number = 0;
    //写真ファイル名
    public String image_filename = "";
    public String image_path = "";
    public String duplicate_num = "";
    //感度
    public String image_ISO = "";
    //カメラモデル名
    public String model_name = "";
    //original image width
    public String original_width = "";
    //original image height
    public String original_height = "";
    //image datetime
    public String date_time = "";
    //テンプレ
    public String style_id = "";
    public String caption = "";

    public int tx_status = 0;
    public int tx_type = 0;
    public int print_datetime = 0;
    //决算额
    public float amount = 0;

    public String ver_no = "DROID_1707311035_" + AppInfo.appVersion;

    public String device = DeviceInfo.model;
    public String os_ver = DeviceInfo.systemVersion;
    public String bank_id = "";
    public String item_number = "";
    public String onemore = "";
    public int style_ver = AppInfo.style_ver;
    public String merge_order_id = "";
    public String deliver_fee = "";
    public String amount_msg = "";
    public int mode = 0;
    public String receipt_no = "";
    public String cpid = "";
    public String coin_used = "";
    public String coin_add = "";
    public int prime_join = 0;
    public int prime_cnt = 0;
    public String prime_cnt_add = "";
    public String calendar1_stmonth = "";
    public String product_model = "";
    public float cost = 0.00f;
    public int count = 0;
    public String showStr = "";
    //platform android:1
    public String app = "1";
    public String locale = "US";

    public String initOrderId() {
        // Math.random() is below 1, so this is 0 to 99999 and always fits the five-digit %05d
        // slot; 4133, for example, becomes 04133.
        int randomNum =  (int)Math.floor(Math.random() * (1000 * 100));

        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Two digits each for year minus 2000, month (Calendar months start at 0, hence +1), day,
        // 24-hour hour, minute and second, then three for milliseconds and five for the random
        // number. That makes 20 characters, and two orders made in the same millisecond differ
        // only in the random part.
        order_id = String.format("%02d%02d%02d%02d%02d%02d%03d%05d",
                calendar.get(Calendar.YEAR) - 2000,
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND),
                randomNum);

        return order_id;
    }

    public String initImagePath() {
        int randomNum =  (int)Math.floor(Math.random() * (1000 * 100));

        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Same layout as initOrderId, led by "ANDR" and the stored hostId, or nothing when none is
        // stored; the result is returned, not kept on the order.
        String imagePath = String.format("ANDR%s%02d%02d%02d%02d%02d%02d%03d%05d",
                Main.localStorage.getString("hostId", ""),
                calendar.get(Calendar.YEAR) - 2000,
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND),
                randomNum);

        return imagePath;
    }

    public static OrderModel getInstance() {
        if(null == curOrder) {
            curOrder = new OrderModel();
        }
        return curOrder;
    }

    /**
     * Always ends with a newly built order and a new order_id, even if the old order was never
     * used; newInstance does the same.
     */
    public static OrderModel resetInstance() {
        if(null != curOrder) {
            curOrder = null;
        }

        curOrder = new OrderModel();
        return curOrder;
    }

    public static OrderModel newInstance() {
        curOrder = null;
        curOrder = new OrderModel();
        return curOrder;
    }
}
