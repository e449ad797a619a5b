package com.velnetia.meshcanvas.views.photo;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.OutlineInfo;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePreview extends nuPhotoPage {

    String borderPath;
    /**
     * One selectable border group. useCalendar and net are 0 when the JSON omits them. imagePure
     * is the icon name with its four-character extension removed.
     */
    class BorderInfo {
        int useCalendar;
        String image;
        String imagePure;
        int net;
        ArrayList<FrameModels.Layout> layouts;
        ArrayList<String> subBorder;
    }
    ArrayList<BorderInfo> curBorderInfo, curBorderInfoCover, curBorderInfoPage, curBorderInfoBack;
    /**
     * Builds the cover, page and back border lists for the current product from
     * AppInfo.borderInfo. Each pass handles one page type, and each group in that page type's
     * "group_ids" becomes one BorderInfo, kept in JSON order. A JSONException drops the rest of
     * that page type, but groups already added stay in the list.
     */
    void prepareBorderInfo() {
        int productId = ProductInfo.curProduct.productId;

        curBorderInfo = new ArrayList<BorderInfo>();
        curBorderInfoCover = new ArrayList<BorderInfo>();
        curBorderInfoPage = new ArrayList<BorderInfo>();
        curBorderInfoBack = new ArrayList<BorderInfo>();
        // The index n into this array also picks the target list at the end: 0 is the cover, 1 is
        // the page and 2 is the back. Keep both in the same order.
        String[] pageTypes = {"", "_page", "_back"};
        for (int n = 0; n < 3; n++) {
            String pageType = pageTypes[n];
            try {
                JSONObject productFrame = (JSONObject) AppInfo.borderInfo.get("product_frame");
                // The key is the product id with the suffix appended, so product 2 reads "2",
                // "2_page" and "2_back". A missing key throws and leaves that page type empty,
                // which the fallback at the end of the method covers.
                JSONObject frameInfo = (JSONObject) productFrame.get(productId + pageType);
                JSONObject frameIds = (JSONObject) AppInfo.borderInfo.get("frame_ids");
                JSONObject rectIds = (JSONObject) AppInfo.borderInfo.get("rect_ids");
                JSONObject txRectIds = (JSONObject) AppInfo.borderInfo.get("tx_rect_ids");
                borderPath = AppInfo.borderInfo.getString("site");
                JSONArray size = (JSONArray)frameInfo.get("size");
                JSONArray groupIds = (JSONArray)frameInfo.get("group_ids");
                for (int i = 0; i < groupIds.length(); i++) {
                    BorderInfo curBorder = new BorderInfo();
                    JSONObject groupInfo = (JSONObject) groupIds.get(i);
                    if (groupInfo.has("useCalendar"))
                        curBorder.useCalendar = groupInfo.getInt("useCalendar");
                    else
                        curBorder.useCalendar = 0;
                    curBorder.image = groupInfo.getString("icon_url");
                    // icon_url must have at least four characters. For "frame.png" this gives
                    // "frame".
                    curBorder.imagePure = curBorder.image.substring(0, curBorder.image.length() - 4);
                    curBorder.net = 0;
                    if (groupInfo.has("net"))
                        curBorder.net = groupInfo.getInt("net");
                    // A net value of 0 means a bundled asset. The two non-ASCII calendar names are
                    // swapped for ASCII asset names before the path prefix is added. Both image
                    // and imagePure are renamed so the two stay matched.
                    if (curBorder.net == 0) {
                        if (curBorder.image.equals("週曆.png"))
                            curBorder.image = "weekcal.png";
                        if (curBorder.image.equals("年曆.png"))
                            curBorder.image = "yearcal.png";
                        curBorder.image = "/android_asset/icon/" + curBorder.image;
                        if (curBorder.imagePure.equals("週曆"))
                            curBorder.imagePure = "weekcal";
                        if (curBorder.imagePure.equals("年曆"))
                            curBorder.imagePure = "yearcal";
                    }
                    else
                        curBorder.image = borderPath + "/" + curBorder.image;

                    // check if having sub border
                    curBorder.subBorder = new ArrayList<String>();
                    if (groupInfo.has("sub_icons")) {
                        JSONArray subIconsName = groupInfo.getJSONArray("sub_icons");
                        for (int q = 0; q < subIconsName.length(); q++) {
                            // Sub icons always come from the bundled asset folder, whatever the
                            // value of net is.
                            curBorder.subBorder.add("/android_asset/icon/" +
                                    subIconsName.getString(q));
                        }
                    }
                    curBorder.layouts = new ArrayList<FrameModels.Layout>();

                    JSONArray frameids = (JSONArray) groupInfo.get("frame_ids");
                    for (int idx = 0; idx < frameids.length(); idx++) {
                        FrameModels.Layout curLayout = new FrameModels.Layout();
                        JSONObject frameid_info = (JSONObject) frameIds.get(Integer.toString(frameids.getInt(idx)));
                        // A missing orient, or an orient of 0, keeps "size" as [width, height].
                        // Any other value swaps them, so a size of [1200, 1800] becomes 1800 x
                        // 1200.
                        if (!frameid_info.has("orient"))
                        {
                            curLayout.size.width = size.getInt(0);
                            curLayout.size.height = size.getInt(1);
                        } else
                        if (frameid_info.getInt("orient") == 0)
                        {
                            curLayout.size.width = size.getInt(0);
                            curLayout.size.height = size.getInt(1);
                        } else
                        {
                            curLayout.size.width = size.getInt(1);
                            curLayout.size.height = size.getInt(0);
                        }

                        // For product 32 these frame ids get fixed sizes that replace the
                        // orientation-based size. Other frame ids keep that size.
                        if (productId == 32) {
                            switch (frameids.getInt(idx)) {
                                case 8000:
                                    curLayout.size.width = 348;
                                    curLayout.size.height = 548;
                                    break;
                                case 8001:
                                    curLayout.size.width = 450;
                                    curLayout.size.height = 450;
                                    break;
                                case 8003:
                                    curLayout.size.width = 482;
                                    curLayout.size.height = 470;
                                    break;
                                case 8004:
                                    curLayout.size.width = 420;
                                    curLayout.size.height = 338;
                                    break;
                                default:
                            }
                        }

                        // clipL and clipR start with -1 in the first slot. Only the "_page"
                        // branches for products 2, 3, 4 and 6 replace them. Those branches leave
                        // clip as Layout created it.
                        curLayout.clipL = new float[]{-1, 0, 0, 0};
                        curLayout.clipR = new float[]{-1, 0, 0, 0};
                        if (!frameid_info.has("clip")) {
                            if (productId == 0)
                                curLayout.clip = new float[]{0, 0, 0, 0};
                            else if (productId == 2|productId == 4) {
                                if (pageType.length() == 0)
                                    curLayout.clip = new float[]{0, 35.4F, 25, 25};
                                else if (pageType.equals("_page")) {
                                    int tempId = frameids.getInt(idx);
                                    // Frame 2000 on a page also forces an 1800 x 1800 size, which
                                    // replaces the size set above.
                                    if (tempId == 2000) {
                                        curLayout.clipL = new float[]{50, 0, 25, 25};
                                        curLayout.clipR = new float[]{0, 50, 25, 25};
                                        curLayout.size.width = 1800;
                                        curLayout.size.height = 1800;
                                    }
                                    else {
                                        curLayout.clipL = new float[]{50, 50, 25, 25};
                                        curLayout.clipR = new float[]{50, 50, 25, 25};
                                    }
                                }
                                else
                                    curLayout.clip = new float[]{50, 50, 25, 25};

                            } else if (productId == 3|productId == 6) {
                                if (pageType.length() == 0)
                                    curLayout.clip = new float[]{0, 35.4F, 25, 25};
                                else if (pageType.equals("_page")) {
                                    if (frameids.getInt(idx) == 2000) {
                                        curLayout.clipL = new float[]{25, 25, 25, 25};
                                        curLayout.clipR = new float[]{25, 25, 25, 25};
                                        curLayout.size.width = 1800;
                                        curLayout.size.height = 1800;
                                    } else {
                                        curLayout.clipL = new float[]{50, 50, 25, 25};
                                        curLayout.clipR = new float[]{50, 50, 25, 25};
                                    }
                                } else
                                    curLayout.clip = new float[]{50, 50, 25, 25};
                            } else if (productId == 5|productId == 19|productId == 20) {
                                // Products 5, 19 and 20 use the same clip for every page type. A
                                // product not named here, with no JSON clip, keeps clip as Layout
                                // created it.
                                curLayout.clip = new float[]{23.6F, 23.6F, 23.6F, 23.6F};
                            } else if (productId == 35|productId == 36|productId == 37)
                                curLayout.clip = new float[]{0, 0, 0, 0};
                        } else {
                            // JSON values are written into the existing clip array one element at
                            // a time; the array is not replaced.
                            JSONArray clip = (JSONArray) frameid_info.get("clip");
                            for (int q = 0; q < clip.length(); q++) {
                                curLayout.clip[q] = (float) clip.getDouble(q);
                            }
                        }
                        // This runs after the clip block and replaces any size set earlier,
                        // including the orientation-based size, for these products.
                        if (productId == 50|productId == 51|productId == 52|productId == 501|
                                productId == 502|productId == 53|productId == 531|productId == 532|
                                productId == 54|productId == 55) {
                            switch (frameids.getInt(idx)) {
                                case 8040:
                                case 8045:
                                case 8051:
                                    curLayout.size.width = 1600;
                                    curLayout.size.height = 2400;
                                    break;
                                case 8041:
                                case 8046:
                                case 8052:
                                    curLayout.size.width = 2400;
                                    curLayout.size.height = 1600;
                                    break;
                                case 8042:
                                case 8048:
                                case 8054:
                                    curLayout.size.width = 2400;
                                    curLayout.size.height = 1200;
                                    break;
                                case 8043:
                                case 8049:
                                case 8055:
                                    curLayout.size.width = 4050;
                                    curLayout.size.height = 900;
                                    break;
                                case 8021:
                                case 8047:
                                case 8053:
                                case 8057:
                                    curLayout.size.width = 3600;
                                    curLayout.size.height = 1200;
                                    break;
                                case 8020:
                                case 8044:
                                case 8050:
                                case 8056:
                                case 8058:
                                case 8059:
                                case 8060:
                                case 8061:
                                case 8062:
                                case 8063:
                                case 8064:
                                case 8065:
                                case 8066:
                                case 8067:
                                case 8068:
                                case 8069:
                                case 8070:
                                case 8071:
                                case 8072:
                                case 8073:
                                case 8074:
                                case 8900:
                                case 8901:
                                case 8902:
                                    curLayout.size.width = 2000;
                                    curLayout.size.height = 2000;
                                    break;
                                default:
                            }

                        }
                        // Empty side names mean no left or right outline. Only products 2, 3, 4
                        // and 5 set them.
                        curLayout.outlineNameL = "";
                        curLayout.outlineNameR = "";
                        if (!frameid_info.has("outlineName")) {
                            if (productId == 2) {
                                if (pageType.length() == 0)
                                    curLayout.outlineName = "book/web_book3_cover_spine.png";
                                else if (pageType.equals("_page")) {
                                    curLayout.outlineNameL = "book/web_book2_page_left.png";
                                    curLayout.outlineNameR = "book/web_book2_page_right.png";
                                } else {
                                    curLayout.outlineName = "book/web_book3_back.png";
                                }
                            } else if (productId == 3|productId == 6) {
                                if (pageType.length() == 0)
                                    curLayout.outlineName = "book/app_book3_cover_spine.png";
                                else if (pageType.equals("_page")) {
                                    curLayout.outlineNameL = "book/app_book3_page_left.png";
                                    curLayout.outlineNameR = "book/app_book3_page_right.png";
                                } else {
                                    curLayout.outlineName = "book/app_book3_back.png";
                                }
                            } else if (productId == 4) {
                                if (pageType.length() == 0)
                                    curLayout.outlineName = "book/app_book3_cover_spine.png";
                                else if (pageType.equals("_page")) {
                                    curLayout.outlineNameL = "book/app_book4_page_left.png";
                                    curLayout.outlineNameR = "book/app_book4_page_right.png";
                                } else {
                                    curLayout.outlineName = "book/app_book3_back.png";
                                }
                            } else if (productId == 5) {
                                curLayout.outlineNameL = "book/app_book5_background.png";
                                curLayout.outlineNameR = "book/app_book5_background.png";
                            } else if (productId == 19) {
                                curLayout.outlineName = "calendar/calendar2_preview.png";
                            }
                            else if (productId == 20) {
                                curLayout.outlineName = "calendar/calendar1_preview.png";
                            }
                            else if (productId == 22) {
                                curLayout.outlineName = "photosticker/nuphoto_mask_7001.png";
                            }
                            else if (productId == 35|productId == 36) {
                                curLayout.outlineName = "photo4x4/photo4x4_background.png";
                            }
                        } else
                            curLayout.outlineName = frameid_info.getString("outlineName");

                        // Only the "_page" branch of products 3 and 6 sets the left and right
                        // outline images. Products 2 and 4 get side outline names but no side
                        // outline images.
                        curLayout.outlineImgL = null;
                        curLayout.outlineImgR = null;
                        // For products 0 and 37 this block also overwrites outlineName, even when
                        // the JSON supplied one. That happens because this block runs after the
                        // outlineName block.
                        if (!frameid_info.has("outlineImg")) {
                            if (productId == 0) {
                                // A missing orient is treated as portrait, the same as an orient
                                // of 0.
                                if (!frameid_info.has("orient")) {
                                    curLayout.outlineName = "photo4x6/IP5mask_port_0.png";
                                    curLayout.outlineImg = OutlineInfo.photo4x6.outlineImgP;
                                } else if (frameid_info.getInt("orient") == 0) {
                                    curLayout.outlineName = "photo4x6/IP5mask_port_0.png";
                                    curLayout.outlineImg = OutlineInfo.photo4x6.outlineImgP;
                                } else {
                                    curLayout.outlineName = "photo4x6/IP5mask_land_0.png";
                                    curLayout.outlineImg = OutlineInfo.photo4x6.outlineImgL;
                                }
                            }
                            else if (productId == 36) {
                                if (frameid_info.has("orient")) {
                                    if (frameid_info.getInt("orient") == 0)
                                        curLayout.outlineImg = OutlineInfo.photo5x5.outlineImgP;
                                    else
                                        curLayout.outlineImg = OutlineInfo.photo5x5.outlineImgL;
                                } else
                                    curLayout.outlineImg = OutlineInfo.photo5x5.outlineImgP;
                            }
                            else if (productId == 35) {
                                if (frameid_info.has("orient")) {
                                    if (frameid_info.getInt("orient") == 0)
                                        curLayout.outlineImg = OutlineInfo.photo4x4.outlineImgP;
                                    else
                                        curLayout.outlineImg = OutlineInfo.photo4x4.outlineImgL;
                                } else
                                    curLayout.outlineImg = OutlineInfo.photo4x4.outlineImgP;
                            }
                            else if (productId == 37) {
                                if (frameid_info.has("orient")) {
                                    if (frameid_info.getInt("orient") == 0) {
                                        curLayout.outlineName = "photo5x7/photo5x7_port_background.png";
                                        curLayout.outlineImg = OutlineInfo.photo5x7.outlineImgP;
                                    } else {
                                        curLayout.outlineName = "photo5x7/photo5x7_land_background.png";
                                        curLayout.outlineImg = OutlineInfo.photo5x7.outlineImgL;
                                    }
                                } else {
                                    curLayout.outlineName = "photo5x7/photo5x7_port_background.png";
                                    curLayout.outlineImg = OutlineInfo.photo5x7.outlineImgP;
                                }
                            } else if (productId == 3|productId == 6) {
                                if (pageType.length() == 0)
                                    curLayout.outlineImg = OutlineInfo.book3.outlineImgCover;
                                else if (pageType.equals("_page")) {
                                    curLayout.outlineImgL = OutlineInfo.book3.outlineImgPageL;
                                    curLayout.outlineImgR = OutlineInfo.book3.outlineImgPageR;
                                } else {
                                    curLayout.outlineImg = OutlineInfo.book3.outlineImgBack;
                                }
                            }
                        } else {
                            // A JSON outlineImg replaces the array completely, sized to the JSON
                            // length.
                            JSONArray iArray = (JSONArray) frameid_info.get("outlineImg");
                            curLayout.outlineImg = new int[iArray.length()];
                            for (int q = 0; q < iArray.length(); q++) {
                                curLayout.outlineImg[q] = iArray.getInt(q);
                            }
                        }

                        // pics
                        curLayout.image = frameid_info.getString("url");
                        // type gets one code per rect, in the same order as imgPos. A rect without
                        // "type" adds "S0", so two untyped rects give "S0S0".
                        curLayout.type = "";
                        curLayout.imgPos = new ArrayList<FrameModels.Layout.ImgPos>();
                        JSONArray rectids = (JSONArray) frameid_info.get("rect_ids");
                        for (int q = 0; q < rectids.length(); q++) {
                            // Rect ids are looked up in the shared rect_ids table by their decimal
                            // string. A missing id throws and ends this page type.
                            JSONObject rectid_info = (JSONObject) rectIds.get(Integer.toString(rectids.getInt(q)));

                            if (rectid_info.has("type"))
                                curLayout.type += rectid_info.getString("type");
                            else
                                curLayout.type += "S0";

                            JSONArray rect = (JSONArray) rectid_info.get("rect");
                            // The four rect values are passed in JSON order.
                            curLayout.imgPos.add(new FrameModels.Layout.ImgPos(rect.getInt(0), rect.getInt(1), rect.getInt(2), rect.getInt(3)));
                        }

                        // text boxes
                        curLayout.textPos = new ArrayList<FrameModels.Layout.TextPos>();
                        if (frameid_info.has("tx_rect_ids")) {
                            JSONArray txrectids = (JSONArray) frameid_info.get("tx_rect_ids");
                            for (int q = 0; q < txrectids.length(); q++) {
                                JSONObject txrectid_info = (JSONObject) txRectIds.get(Integer.toString(txrectids.getInt(q)));

                                JSONArray rect = (JSONArray) txrectid_info.get("rect");
                                JSONArray size1 = (JSONArray) txrectid_info.get("size");
                                FrameModels.Layout.TextPos textPos = new FrameModels.Layout.TextPos();
                                textPos.x = rect.getInt(0);
                                textPos.y = rect.getInt(1);
                                textPos.w = rect.getInt(2);
                                textPos.h = rect.getInt(3);
                                textPos.size = new int[size1.length()];
                                for (int w = 0; w < size1.length(); w++) {
                                    textPos.size[w] = size1.getInt(w);
                                }
                                if (txrectid_info.has("orientation"))
                                    textPos.orientation = txrectid_info.getInt("orientation");
                                else
                                    textPos.orientation = 0;

                                if (txrectid_info.has("singleLine"))
                                    textPos.singleLine = txrectid_info.getInt("singleLine");
                                else
                                    textPos.singleLine = 0;

                                // A negative height marks an overlapping text box.
                                if (txrectid_info.has("overlap") && txrectid_info.getInt("overlap") == 1) {
                                    textPos.h *= -1;
                                }

                                // Product 22 negates every text height, so an overlap box there
                                // flips back. A height of 80 becomes -80 at the overlap step and
                                // then 80 again here.
                                if (productId == 22)
                                    textPos.h *= -1;

                                curLayout.textPos.add(textPos);
                            }
                        }

                        // Without "sid", the first rect id is used. An empty rect_ids array throws
                        // here, and the current group is then never added.
                        if (frameid_info.has("sid"))
                            curLayout.sid = frameid_info.getInt("sid");
                        else
                            curLayout.sid = rectids.getInt(0);
                        curBorder.layouts.add(curLayout);
                    }

                    // A group is added only after all its layouts have parsed. If a group fails
                    // partway, none of it is kept.
                    if (n == 0)
                        curBorderInfoCover.add(curBorder);
                    else if (n == 1)
                        curBorderInfoPage.add(curBorder);
                    else if (n == 2)
                        curBorderInfoBack.add(curBorder);
                }

            } catch (JSONException e) {
                // malformed or missing data: skip the rest of this page type
            }
        }

        // Page falls back to cover first, so that back can then fall back to page. When both are
        // empty, back ends up on the cover list. The lists are shared, not copied, so changing one
        // changes the other.
        if (curBorderInfoPage.size() == 0)
            curBorderInfoPage = curBorderInfoCover;
        if (curBorderInfoBack.size() == 0)
            curBorderInfoBack = curBorderInfoPage;

    }
}
