package com.velnetia.meshcanvas.views.photo;

import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DeviceInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preview page that builds the order fields from the frame list, uploads a per-order log file, and
 * then either goes to login, checks the coupon or submits the order.
 */
public class ImagePreview extends nuPhotoPage
{

    CanvasView mCanvas;
    int retryNum;
    int retryNumMax;
    String uploadPath;
    boolean upload;
    OrderModel order;
    ImageModels imageList;
    FrameModels frameList;
    int imgId;
    boolean userLogin;
    boolean useDate;
    boolean useJPServer;
    boolean changePage;
    String parseError;
    String couponString;
    String productGroup;
    String productName;

    void sendErrorMail()
    {
        Map<String, String> param = new HashMap<>(3);
        param.put("mail", "dev.one@mail.example;dev.two@mail.example;dev.three@mail.example");
        param.put("title", "UploadError, DROID_" + AppInfo.appVersion + " by " + Main.localStorage.getString("hostId", "") + " @ " + DeviceInfo.model + ", Ver-" + DeviceInfo.systemVersion);
        param.put("body", "User phone: " + Main.localStorage.getString("userPhone", "") + " UserName: " + Main.localStorage.getString("userName", "") + " Content: " + this.parseError);

        // Fire-and-forget: every callback is empty, so a failed report is never retried or shown.
        Util.ajax(new Util.ajaxArgs(ServerURL.SEND_LOG, param, null, 0), new Util.ajaxCallback()
        {
            public void success(String data) {}

            public void onProgress(int percent) {}

            public void timeout(int timeout) {}

            public void error(int code) {}

            public void complete() {}
        });
    }

    void sendIntegrityErrorMail()
    {
        Map<String, String> param = new HashMap<>(3);
        param.put("mail", "dev.one@mail.example;dev.two@mail.example;dev.three@mail.example");
        param.put("title", "UploadFileError, DROID_" + AppInfo.appVersion + " by " + Main.localStorage.getString("hostId", "") + " @ " + DeviceInfo.model + ", Ver-" + DeviceInfo.systemVersion);
        param.put("body", "User phone: " + Main.localStorage.getString("userPhone", "") + " UserName: " + Main.localStorage.getString("userName", "") + " Folder: " + this.order.image_path);

        Util.ajax(new Util.ajaxArgs(ServerURL.SEND_LOG, param, null, 0), new Util.ajaxCallback()
        {
            public void success(String data) {}

            public void onProgress(int percent) {}

            public void timeout(int timeout) {}

            public void error(int code) {}

            public void complete() {}
        });
    }

    void sendErrorOrderMail(int type)
    {
        // Type 0 is reported as "Flag1". Any other value is reported as "ParseError".
        String err = (type == 0 ? "Flag1" : "ParseError");
        Map<String, String> param = new HashMap<>(3);
        param.put("mail", "dev.one@mail.example");
        param.put("title", "UploadOrderError, DROID_" + AppInfo.appVersion + " by " + Main.localStorage.getString("hostId", "") + " @ " + DeviceInfo.model + ", Ver-" + DeviceInfo.systemVersion);
        param.put("body", "User phone: " + Main.localStorage.getString("userPhone", "") + " UserName: " + Main.localStorage.getString("userName", "") + " Type: " + err + " Order_id: " + this.order.order_id + " Content: " + this.parseError);

        Util.ajax(new Util.ajaxArgs(ServerURL.SEND_LOG, param, null, 0), new Util.ajaxCallback()
        {
            public void success(String data) {}

            public void onProgress(int percent) {}

            public void timeout(int timeout) {}

            public void error(int code) {}

            public void complete() {}
        });
    }

    boolean checkLog()
    {
        // An empty filename list passes. Otherwise every name must appear in the log as "<name> to
        // <image_path>".
        if (this.order.image_filename.length() > 0)
        {
            String[] nameList = this.order.image_filename.split(",");

            for (int i = 0; i < nameList.length; i++)
            {
                if (!AppInfo.logInfo.contains((nameList[i] + " to " + this.order.image_path)))
                {
                    return false;
                }
            }
        }

        return true;
    }

    void uploadLog()
    {
        int count = 0;
        int filterCount = 0;

        for (int i = 0; i < this.imageList.size(); i++)
        {
            if (this.imageList.get(i).fullPath.contains("http://") ||
                    this.imageList.get(i).fullPath.contains("https://"))
            {
                count++;
            }
        }

        Util.NewLog("ImageCount", count + "/" + this.imageList.size());

        // A frame counts as filtered when its first filter is not the "Thumb" type at 128 for all
        // four values.
        for (int i = 0; i < this.frameList.size(); i++)
        {
            FrameModels.FrameModel.FilterParams params = frameList.get(i).filterImg.get(0);
            if (AppInfo.filterEnable)
            {
                if (!params.type.equals("Thumb") ||
                        params.brightness != 128 ||
                        params.contrast != 128 ||
                        params.saturation != 128 ||
                        params.temperature != 128)
                {
                    filterCount++;
                }
            }
        }

        Util.NewLog("FilterCount", filterCount + "/" + this.frameList.size());

        String logFolder = Util.writeLog("userLog.txt");
        // The destination uses a backslash separator and sits under the ToPrint folder.
        String destinationDir = "ToPrint\\" + this.uploadPath;
        Map<String, String> param = new HashMap<>(4);
        param.put("app_index", AppInfo.appIndex);
        param.put("destDir", destinationDir);
        param.put("login", "YOUR_LOGIN");
        param.put("pwd", "YOUR_PASSWORD");

        Map<String, String> file = new HashMap<>(3);
        file.put("uri", logFolder + "/userLog.txt");
        file.put("type", "image/jpeg");
        file.put("field", "file");

        Util.ajax(new Util.ajaxArgs(this.useJPServer ? ServerURL.UPLOAD_IMAGE_SERVER_JP : ServerURL.UPLOAD_IMAGE_SERVER, param, file, 1), new Util.ajaxCallback()
        {
            public void success(String data)
            {
                try
                {
                    JSONArray jsonArray = new JSONArray(data);
                    // Success requires exactly one object whose flag is 0. Any other reply counts
                    // as a failed attempt.
                    if (jsonArray.length() == 1 && ((JSONObject) jsonArray.get(0)).has("flag") && ((JSONObject) jsonArray.get(0)).getInt("flag") == 0)
                    {
                        ImagePreview.this.mCanvas.freeCanvas();
                        ImagePreview.this.retryNum = 0;
                        ImagePreview.this.stopKeyboardListener();
                        // The saved image path for this product is removed only after a confirmed
                        // upload.
                        Main.localStorageW.remove(ImagePreview.this.productName + "ImagePath").apply();

                        // Login comes before the coupon check and the order submission. Without a
                        // login, nothing is submitted here.
                        if (!ImagePreview.this.userLogin && AppInfo.forceNoCanvasPreview)
                        {
                            Main.navigate("LoginFormP", 1);
                        } else if (ImagePreview.this.couponString.trim().length() > 0 && AppInfo.couponEnable)
                        {
                            ImagePreview.this.checkCoupon(false);
                        } else
                        {
                            ImagePreview.this.uploadOrder();
                        }
                    } else
                    {
                        // Retries call uploadLog again. The attempt that pushes the counter past
                        // retryNumMax reports an error instead.
                        ImagePreview.this.retryNum++;
                        if (ImagePreview.this.retryNum > ImagePreview.this.retryNumMax)
                        {
                            ImagePreview.this.uploadError();
                        } else
                        {
                            Util.updateLog("Upload log error, retry #" + ImagePreview.this.retryNum);
                            ImagePreview.this.uploadLog();
                        }
                    }
                } catch (JSONException e)
                {
                    // A reply that is not valid JSON is handled the same way as a network failure.
                    ImagePreview.this.uploadNoNetworkError();
                }
            }

            public void onProgress(int percent) {}

            public void timeout(int timeout)
            {
                ImagePreview.this.uploadTimeoutError();
            }

            public void error(int code)
            {
                ImagePreview.this.uploadNoNetworkError();
            }

            public void complete()
            {
                // Once this request finishes, the busy flags are cleared and the local log file is
                // deleted.
                ImagePreview.this.upload = false;
                ImagePreview.this.changePage = false;
                Util.deleteLog();
            }
        });
    }

    void updateOrder()
    {
        ProductInfo.Price p = ProductInfo.curProduct.price;
        int count = p.baseNum;
        int total_count = 0;
        float total_price = p.basePrice;
        String imageFilename = "";
        String duplicateNum = "";
        String imageISO = "";
        String modelName = "";
        String originalWidth = "";
        String originalHeight = "";
        String dataTime = "";
        String styleId = "";
        String caption = "";

        // Every list built here is comma-joined in frame order, so position i in each one refers
        // to the same frame. Names run 000.jpg, 001.jpg, and so on.
        for (int i = 0; i < this.frameList.size(); i++)
        {
            total_count += this.frameList.get(i).count;
            imageFilename += String.format("%03d.jpg", i);
            duplicateNum += this.frameList.get(i).count;
            imageISO += this.frameList.get(i).image_ISO.get(0);
            modelName += this.frameList.get(i).model_name.get(0);
            originalWidth += this.frameList.get(i).original_width.get(0);
            originalHeight += this.frameList.get(i).original_height.get(0);
            dataTime += this.frameList.get(i).date_time.get(0);
            styleId += this.frameList.get(i).layout.sid;

            if (productGroup.equals("GROUP_CANVAS") && this.frameList.get(i).transformImg.size() > 0)
            {
                FrameModels.FrameModel.TransformImg o = this.frameList.get(i).transformImg.get(0);
                int rotate = this.frameList.get(i).rotateImg.get(0);
                int iid = this.frameList.get(i).contentImg.get(0);
                float myRatio = this.imageList.getById(iid).ratio;

                // Rotate values 1 and 3 are quarter turns, so the original width and height swap
                // places before clamping.
                int oWidth = (rotate == 1 || rotate == 3 ? this.frameList.get(i).original_height : this.frameList.get(i).original_width).get(0);
                int oHeight = (rotate == 1 || rotate == 3 ? this.frameList.get(i).original_width : this.frameList.get(i).original_height).get(0);
                // Clamps the crop to the image edge, in original pixels. With x=100, w=400, ratio
                // 0.5 and oWidth 900, 200+800 exceeds 900, so offsetW is 700.
                float offsetW = (o.x / myRatio + o.w / myRatio > oWidth ? (oWidth - o.x / myRatio) : (o.w / myRatio));
                float offsetH = (o.y / myRatio + o.h / myRatio > oHeight ? (oHeight - o.y / myRatio) : (o.h / myRatio));

                if (AppInfo.filterEnable)
                {
                    // Pads filterImg with default params up to index imgId, so the get(imgId)
                    // below cannot go out of range.
                    if (this.frameList.get(i).filterImg.size() <= this.imgId)
                    {
                        for (int j = this.frameList.get(i).filterImg.size(); j <= this.imgId; j++)
                        {
                            this.frameList.get(i).filterImg.add(new FrameModels.FrameModel.FilterParams());
                        }
                    }

                    FrameModels.FrameModel.FilterParams params = this.frameList.get(i).filterImg.get(this.imgId);

                    // Locale.US keeps the decimal point a dot, because commas already separate the
                    // fields of one frame's caption.
                    caption += String.format(
                            Locale.US,
                            "%.2f,%.2f,%.2f,%.2f,%.6f,%d,%d,%d,%d,%s,%d",
                            o.x / myRatio,
                            o.y / myRatio,
                            offsetW,
                            offsetH,
                            rotate * Math.PI / 2,
                            params.brightness,
                            params.contrast,
                            params.saturation,
                            params.temperature,
                            params.type,
                            params.strength);
                } else
                {
                    caption += String.format(
                            Locale.US,
                            "%.2f,%.2f,%.2f,%.2f,%.6f",
                            o.x / myRatio,
                            o.y / myRatio,
                            offsetW,
                            offsetH,
                            rotate * Math.PI / 2);
                }
            } else if (this.frameList.get(i).contentTxt.size() > 0)
            {
                caption += this.frameList.get(i).contentTxt.get(0).text;
            }

            // Separators go only between frames, so there is no trailing comma. Canvas captions
            // are split by "@" because a canvas caption itself holds commas. Other groups use
            // "<<;%;>>".
            if (i < this.frameList.size() - 1)
            {
                imageFilename += ",";
                duplicateNum += ",";
                imageISO += ",";
                modelName += ",";
                originalWidth += ",";
                originalHeight += ",";
                dataTime += ",";
                styleId += ",";
                caption += (this.productGroup.equals("GROUP_CANVAS") ? "@" : "<<;%;>>");
            }
        }

        // A step of 0 would never advance the pricing loops, so it is treated as 1.
        int step = p.addNum;
        if (step == 0)
        {
            step = 1;
        }

        if (this.productGroup.equals("GROUP_PHOTO") && total_count >= p.discountBase && p.discountMode == 2)
        {
            // Frames below baseNum are covered by basePrice. From there every step-th frame adds
            // its print count times the unit price.
            for (int i = count; i < this.frameList.size(); i += step)
            {
                total_price += (p.addPrice - p.discount) * this.frameList.get(i).count;
            }
        } else if ((this.productGroup.equals("GROUP_PHOTOSTICKER") ||
                this.productGroup.equals("GROUP_CANVAS")) &&
                (total_count >= p.discountBase && p.discountMode == 1))
        {
            // Flat formula: the first unit at full addPrice, and each unit past discountBase at
            // addPrice minus discount. This replaces basePrice.
            total_price = p.addPrice + (total_count - p.discountBase) * (p.addPrice - p.discount);
        } else if (this.productGroup.equals("GROUP_KEYCHAIN"))
        {
            // Keychains are priced per pair. Integer division drops an odd last item, so 5 items
            // give 2 pairs.
            int pairCount = total_count / 2;
            if (pairCount >= p.discountBase && p.discountMode == 1)
            {
                total_price = p.addPrice + (pairCount - p.discountBase) * (p.addPrice - p.discount);
            } else
            {
                total_price = pairCount * p.addPrice;
            }
        } else
        {
            for (int i = count; i < this.frameList.size(); i += step)
            {
                total_price += p.addPrice * this.frameList.get(i).count;
            }
        }

        String cal1_stmonth = "";
        if (this.productGroup.equals("GROUP_CALENDAR"))
        {
            cal1_stmonth += AppInfo.calendarInfo.startYear;
            // For calendars, the year is followed by a two-digit month; month 3 is written as
            // "03". The listed canvas products store their default border in this field instead.
            cal1_stmonth += String.format("%02d", AppInfo.calendarInfo.startMonth);

        } else if (this.productName.equals("canvas2") ||
                this.productName.equals("canvas4") ||
                this.productName.equals("canvas4_US") ||
                this.productName.equals("canvas_USsp"))
        {
            cal1_stmonth += Integer.toString(Main.localStorage.getInt(this.productName + "DefaultBorder", 0));
        }

        int include_datetime = 0;
        if (this.productGroup.equals("GROUP_CALENDAR"))
        {
            // Calendars reuse the date flag to say whether the lunar calendar is used.
            include_datetime = (AppInfo.calendarInfo.useLunar ? 1 : 0);
        } else
        {
            include_datetime = (this.useDate ? 1 : 0);
        }

        int productID;
        // Product 33 is sent as 0, and 501 and 502 are both sent as 50. Every other id passes
        // through unchanged.
        if (ProductInfo.curProduct.productId == 33)
        {
            productID = 0;
        } else
        {
            productID = (ProductInfo.curProduct.productId == 501 || ProductInfo.curProduct.productId == 502 ? 50 : ProductInfo.curProduct.productId);
        }

        this.order.product = productID;
        this.order.product_num = 1;
        this.order.image_number = this.frameList.size();
        this.order.image_filename = imageFilename;
        this.order.image_path = this.uploadPath;
        this.order.duplicate_num = duplicateNum;
        this.order.image_ISO = imageISO;
        this.order.model_name = modelName;
        this.order.original_width = originalWidth;
        this.order.original_height = originalHeight;
        this.order.date_time = dataTime;
        this.order.style_id = styleId;
        this.order.caption = caption;
        this.order.print_datetime = include_datetime;
        this.order.calendar1_stmonth = cal1_stmonth;
        this.order.product_model = AppInfo.productModel;

        // Cost is rounded down to whole units, so 12.9 becomes 12. Cost and count are only written
        // in this mode.
        if (AppInfo.forceNoCanvasPreview)
        {
            this.order.cost = (int) Math.floor(total_price);
            this.order.count = total_count;
        }

        this.order.mode = 0;
        this.order.merge_order_id = "";
    }
}
