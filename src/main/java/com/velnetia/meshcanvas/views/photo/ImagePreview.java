package com.velnetia.meshcanvas.views.photo;

import android.view.GestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Picker;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AddressModels;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.OutlineInfo;
import com.velnetia.meshcanvas.models.PaymentModels;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.nuPhotoPage;
import com.stripe.android.view.CardMultilineWidget;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.squareup.picasso.PicassoTool;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Button;
import com.velnetia.meshcanvas.components.CustomSwitch;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.components.Info;
import com.velnetia.meshcanvas.components.Option;
import com.velnetia.meshcanvas.components.OptionText;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.components.TextInput;
import com.velnetia.meshcanvas.libs.LibJPEG;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.BorderColorInfo;
import com.velnetia.meshcanvas.models.ClipInfo;
import com.velnetia.meshcanvas.models.CountryInfo;
import com.velnetia.meshcanvas.models.DeviceInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;

/*
 * Photo preview screen. Declares the screen's state and helper types; the
 * constructor sets up layout sizes, stored user preferences, canvas geometry
 * and the page and border state.
 */
public class ImagePreview extends nuPhotoPage {

    LinearLayout rootLayout;
    View decorView;
    static View mView;
    LinearLayout buttonBarWrapper, mTextSetting, mBorderBar, mSubBorderBar, mFilterBar, mGalleryBar;
    RecyclerView mRecyclerView, mRecyclerViewS, mRecyclerViewF, mRecyclerViewC, mRecyclerViewG, mRecyclerViewP;
    BorderBarAdapter mAdapter;
    SubBorderBarAdapter mAdapterS;
    FilterBarAdapter mAdapterF;
    FilterCatAdapter mAdapterC;
    GalleryAdapter mAdapterG;
    PreviewAdapter mAdapterP;
    TextView mFilterIcon, mInfoText, filterText;
    FrameLayout mStripeWrapper, mCanvasPreview, mTextWrapper, filterWrapper;
    SeekBar filterStrengthBar;
    Picker mSizePicker, mColorPicker, mFontPicker, mAlignPicker, mCountPicker, mPagePicker, mPageNumPicker;
    ArrayList<String> mSizePickerItem, mColorPickerItem, mFontPickerItem, mAlignPickerItem, mPagePickerItem, mPageNumPickerItem;
    Animation fixFlicker, hideBorderBar, showBorderBar, hideGalleryBar, showGalleryBar, hideFilterBar, showFilterBar, hideTextSetting, showTextSetting, hideTextInput, showTextInput, hideSubBorderBar, showSubBorderBar, hideStripeWrapper, showStripeWrapper, hideCanvasPreivew, showCanvasPreview;
    AnimationSet showFilterIcon, hideFilterIcon;
    GestureDetector gestureDetector, gestureDetectorP;
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    BoxView mBox;
    CanvasView mCanvas;
    final int MIN_KEYBOARD_HEIGHT_PX = 150;
    int mKeyboardHeight;
    Gson gson = new Gson();
    /**
     * Field initializers like this one run before the constructor body. They read stored
     * preferences each time a screen instance is created.
     */
    int filterCat = Main.localStorage.getInt("favoriteFilterCat", 0);
    boolean quickView = true;
    boolean firstFrame = true;
    boolean thumbReady = false;
    boolean thumbUpdate = false;
    boolean longPress = false;
    boolean footerInit;
    String[] pageNameList;
    int canvasWrapperHeight, borderBarWidth, borderBarSubWidth, filterBarHeight, borderIconSize, borderIconSubSize,
            filterIconSize, buttonBarHeight, canvasHeightMax, canvasTopMargin;
    int countElementSize, doubleTapThreshold;
    int textInputHeight, textInputUnitHeight, textContentUnitHeight;
    int canvasPreviewHeight, canvasPreviewSize;
    int defaultBorder;
    boolean useDate;
    String defaultFont;
    String productGroup, productName, bookLayout;
    int[] imageSet;
    Integer[] frameSet;
    boolean userLogin;
    long outputSize = 0;
    BorderSet curBorderSet;
    ArrayList<BorderInfo> curBorderInfo, curBorderInfoCover, curBorderInfoPage, curBorderInfoBack;
    int[] curLayoutSetOdd, curLayoutSetEven;
    ImageModels.ImageModel imageItem;
    FrameModels.FrameModel frameItem;
    ArrayList<Integer> genFrameList;
    int previousBorderId = 0;
    ImageModels.ImageModel emptyImage;
    int lastTap = 0;
    boolean borderBarVisible = true;
    boolean borderBarSubVisible = false;
    boolean filterBarVisible = false;
    boolean canvasPreviewVisible = false;
    boolean thumbGalleryVisible = false;
    int[] textScroll = {0, 0};
    boolean isKeyboardShow = false;
    boolean drawTrimLineInit;
    boolean drawTrimLine;
    ArrayList<FrameModels.FrameModel> emptyFrame = new ArrayList<>();
    ArrayList<FrameModels.FrameModel> updateFrame = new ArrayList<>();
    long switchStart = 0, switchDiff = 0;
    boolean goRearrangeFirst = false, switchToCover = false;
    boolean goCanvasPreview = !AppInfo.forceNoCanvasPreview;
    int curFrameOrder = -1, preFrameOrder = -1;
    int imgId = 0, txtId = 0, lastIdInFrame = 0, curCtxIndex = -1;
    String dataName = null;
    int imageNum = 0;
    boolean changePage = false;
    boolean upload = false;
    String uploadPath = null;
    String borderPath = "";
    String outlineImg = "";
    boolean drawing = false, drawingUI = false;
    int pageNumMax = 0, pageNumMin = 0;
    int canvasNum = 0;
    ArrayList<Integer[]> frameInCanvas = new ArrayList<>();
    int curCanvas = 0;
    int frameSetIndex = 0;
    boolean updateAllFrames = false;
    int retryNum = 0, retryNumMax = 5, uploadFrameOrder = 0;
    ArrayList<ArrayList<Integer>> matchInfo = new ArrayList<>();
    int[] clipInfo = {0, 0, 0, 0};
    int pageDelta = 0, insertDelta = 0;
    int focusFrame = -1, focusImage = 0;
    boolean updateBorder = false;
    float[] addOnInfo = {0f, 0f, 0f};
    FontInfo applyFont = null;
    boolean forceKeepBorderUI = false;
    int countNum = 1;
    boolean textInputVisible = false, textSettingVisible = false, textSettingAlreadyHidden = false;
    int getTxStatusCount = 0, setTxStatusNum = 0, setTxCountNum = 0;
    boolean getTxStatusStop = false;

    String amountMsg = "";
    int sendMailCount = 0, sendMailMax = 5;
    boolean showOrigin = false;
    boolean canvasCrop;
    float[] canvasExtendRatio = {1.0f, 1.0f, 1.0f};
    int[] canvasExtend = {0, 0};
    boolean showFilterAfterDraw = false;

    String localeCountry = Main.localStorage.getString("localeCountry", "");
    boolean bypassCheck = localeCountry.equals("JP");
    int rewardLeft = 0, rewardUsed = 0;
    String sharerId = "", couponString = Main.localStorage.getString("couponCode", "");
    float coupon = 0f;
    float canvasMargin;
    int canvasWidthMax;
    boolean showTapHint = true, showFilterTapHint = true;
    int[] replaceIdSet;
    ImageModels imageList;
    FrameModels frameList;
    AddressModels addressList;
    PaymentModels paymentList;
    String userCardInfo;
    boolean useFullName;

    int[] outlineInfo;
    int[] curOutlineInfo;
    CanvasParam canvasParam;
    OrderModel order;
    int deliverType;
    byte[] cMap = new byte[0];

    boolean stripeInit = false;
    Float costPure;
    String stripeIdempotencyKey;
    CardMultilineWidget paymentCardTextField;
    String parseError;
    float setPrice = 46.00f, surplusPrice = 10.00f;
    String dollarSign = "$";
    String currencyCode = "USD";
    boolean currencyTruncate = false;
    int meshNum = 0;
    // A page drawn in edit mode counts as checked: in cart mode, with no canvas preview drawing the
    // pages first, each page the editor draws is one the user sees.
    boolean userEditMode = AppInfo.forceNoCanvasPreview;
    String userStripeId;
    boolean uploadLogDone = false;
    boolean useJPServer = false;

    class FontInfo {
        String font;
        String color;
        String align;
        int size;
    }

    class BorderSet {
        ArrayList<Integer> set;
        int setNum;

        BorderSet() {
        }

        BorderSet(ArrayList<Integer> setList, int num) {
            this.set = setList;
            this.setNum = num;
        }
    }

    class BorderInfo {
        String image;
        String imagePure;
        ArrayList<FrameModels.Layout> layouts;
        int net;
        int useCalendar;
        ArrayList<String> subBorder;
    }

    class CanvasParam {
        public int widthRot;
        public int heightRot;
        public float borderRatio;
        public int width;
        public int widthJS;
        public int height;
        public int heightJS;
        public int maxHeightPreview;
        public int maxWidthPreview;
        public float outlineRatio;
    }

    public ImagePreview() {
        try {
            this.mPageLayoutId = R.layout.image_preview;
            this.mContentLayoutId = R.id.image_preview_content;
            this.withHeader = true;
            this.withFooter = true;
            this.showNaviBar = false;
            this.productGroup = ProductInfo.curProduct.group;
            this.productName = ProductInfo.curProduct.productName;
            // canvas6 gets a narrower main border bar plus a sub-border bar. For other products
            // the sub-bar width and icon size are 0, so they add no height in canvasHeightMax.
            this.borderBarWidth = productName.equals("canvas6") ? Math.round(DimensionInfo.layout.pageWidth * 0.12f) : Math.round(DimensionInfo.layout.pageWidth * 0.20f);
            this.borderBarSubWidth = productName.equals("canvas6") ? Math.round(DimensionInfo.layout.pageWidth * 0.094f) : 0;
            this.filterBarHeight = Math.round(DimensionInfo.layout.pageWidth * 0.30f);
            // pageWidth / 6 is integer division and truncates before Math.round. For example, 1000
            // / 6 gives 166, not 167.
            this.borderIconSize = productName.equals("canvas6") ? Math.round(DimensionInfo.layout.pageWidth * 0.16f) : Math.round(DimensionInfo.layout.pageWidth / 6);
            this.borderIconSubSize = productName.equals("canvas6") ? Math.round(DimensionInfo.layout.pageWidth * 0.1f) : 0;
            this.filterIconSize = Math.round(filterBarHeight * 0.75f);
            this.buttonBarHeight = Math.round(DimensionInfo.layout.pageWidth * 0.145f);
            this.canvasWrapperHeight = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight - DimensionInfo.layout.footerHeight;
            // Vertical space left for the canvas after the border bar, optional sub-border bar,
            // filter bar and button bar are taken out. With a 1080 px page width and a 1500 px
            // wrapper (not canvas6): 1500 - 216 - 0 - 324 - 157 = 803.
            this.canvasHeightMax = canvasWrapperHeight - borderBarWidth - borderBarSubWidth - filterBarHeight - buttonBarHeight;
            this.canvasTopMargin = Math.round(DimensionInfo.layout.pageWidth * 0.015f);
            this.countElementSize = Math.round((DimensionInfo.layout.pageHeight * 0.5f) / 6.0f);
            this.doubleTapThreshold = 300;
            this.textInputHeight = DimensionInfo.font.footerFont * 5;
            this.textInputUnitHeight = textInputHeight + DimensionInfo.font.titlePadding * 7;
            this.textContentUnitHeight = textInputHeight + DimensionInfo.font.titlePadding * 4;
            // Integer arithmetic, so the result is truncated. For example, 1000 * 2 / 3 = 666.
            this.canvasPreviewHeight = DimensionInfo.layout.pageWidth * 2 / 3;
            this.canvasPreviewSize = Math.round(canvasPreviewHeight * 0.85f);
            this.defaultBorder = Main.localStorage.getInt(productName + "DefaultBorder", 0);
            this.useDate = Main.localStorage.getBoolean(productName + "UseDate", false);
            // The stored index goes straight into AppInfo.fontFile. An index outside the array
            // throws, and the outer catch handles it.
            this.defaultFont = AppInfo.fontFile[Main.localStorage.getInt(productName + "DefaultFont", 0)];
            this.bookLayout = Main.localStorage.getString(productName + "BookLayout", "photo");
            this.userLogin = Main.localStorage.getBoolean("userLogin", false);
            this.emptyImage = ImageModels.getEmptyImage();
            this.drawTrimLineInit = ((this.productGroup.equals("GROUP_BOOK") && !productName.equals("book5"))
                    || this.productGroup.equals("GROUP_PHOTOSTICKER") ||
                    (this.productGroup.equals("GROUP_CANVAS") && AppInfo.showCanvasTrim));
            this.drawTrimLine = drawTrimLineInit;
            // Cropping applies only to these canvas products, and only when the stored default
            // border is 1.
            this.canvasCrop = ((this.productName.equals("canvas2") || this.productName.equals("canvas4") || this.productName.equals("canvas4_US") || this.productName.equals("canvas4_USsp")) &&
                    defaultBorder == 1);

            // Horizontal share of the page the canvas may use, by product group
            switch (this.productGroup) {
                case "GROUP_CALENDAR":
                    canvasMargin = 0.75f;
                    break;
                case "GROUP_MAGNET":
                case "GROUP_KEYCHAIN":
                    canvasMargin = 0.85f;
                    break;
                default:
                    canvasMargin = 0.8625f;
                    break;
            }
            // For example, a 1080 px page with the default margin gives round(1080 * 0.8625) =
            // round(931.5) = 932.
            this.canvasWidthMax = Math.round(DimensionInfo.layout.pageWidth * canvasMargin);
            this.replaceIdSet = ImageModels.getReplaceIdSet();
            this.imageList = ImageModels.getInstance();
            this.frameList = FrameModels.getInstance();
            this.addressList = Util.loadAddressList();
            this.paymentList = Util.loadPaymentList();
            if (addressList.size() > 0) {
                // receiverCountry must be written before useFullName is computed below, because
                // that check reads it back. renewAppCaps is set only when the active address
                // changes the stored country.
                AddressModels.AddressModel activeAddress = addressList.getById(addressList.activeId);
                if (activeAddress != null) {
                    if (!Main.localStorage.getString("receiverCountry", "").equals(activeAddress.countryCode)) {
                        AppInfo.renewAppCaps = true;
                    }
                    Main.localStorageW.putString("receiverCountry", activeAddress.countryCode).apply();
                }
            }
            // If no receiver country has been stored, it counts as JP here. The full-name form
            // then depends only on the locale and the mergeNameJP flag.
            this.useFullName = Main.localStorage.getString("receiverCountry", "JP").equals("JP") && Main.localStorage.getString("localeCountry", "").equals("JP") && AppInfo.mergeNameJP;
            // The edit index is reset to -1 every time a new preview screen is built.
            AppInfo.editIndex = -1;
            this.deliverType = Main.localStorage.getInt("shippingOption", 0);
            // The cover is switched to only when coming back from Rearrange.
            this.switchToCover = !Main.prevPage.equals("Rearrange") ? false : true;
            // Calendars and books open Rearrange first only when there is no replace set and the
            // previous page is none of these four.
            if (!Main.prevPage.equals("Rearrange") && !Main.prevPage.equals("ChooseAlbum") && !Main.prevPage.equals("LoginFormP") && !Main.prevPage.equals("OrderFill")) {
                if ((this.productGroup.equals("GROUP_CALENDAR") || this.productGroup.equals("GROUP_BOOK")) && replaceIdSet == null) {
                    this.goRearrangeFirst = true;
                }
            }
            updateFrameList();
            order = OrderModel.getInstance();

            // When borderInfo is null, this whole block is skipped. canvasParam and curOutlineInfo
            // then stay null, and pageNumMax and pageNumMin stay 0.
            if (AppInfo.borderInfo != null) {
                prepareBorderInfo();
                // outlineSize is read as [width, height].
                int[] outlineSize = OutlineInfo.get(productName).outlineSize;
                curOutlineInfo = outlineSize;
                int outW = outlineSize[0], outH = outlineSize[1], maxW = canvasWidthMax, maxH = canvasHeightMax;
                float widthByHeightScale = ((float) maxW / outW), heightByWidthScale = ((float) maxH / (float) outH),
                        curOutlineRatio = widthByHeightScale < heightByWidthScale ? widthByHeightScale : heightByWidthScale;
                canvasParam = new CanvasParam();
                // width and height hold the whole available area. The outline-fitted size is kept
                // separately in maxWidthPreview and maxHeightPreview.
                canvasParam.width = maxW;
                canvasParam.height = maxH;
                canvasParam.widthRot = 0;
                canvasParam.heightRot = 0;
                canvasParam.outlineRatio = curOutlineRatio;
                canvasParam.maxWidthPreview = Math.round(outW * canvasParam.outlineRatio);
                canvasParam.maxHeightPreview = Math.round(outH * canvasParam.outlineRatio);

                pageNumMax = ProductInfo.curProduct.limit.max;
                pageNumMin = ProductInfo.curProduct.limit.min;

                // Groups not listed here leave pageDelta at 0.
                switch (this.productGroup) {
                    case "GROUP_CALENDAR":
                        pageDelta = 0;
                        break;
                    case "GROUP_BOOK":
                        // For books the page count is fixed to pageNum on both ends. This
                        // overrides the min/max limits read just above.
                        pageNumMax = ProductInfo.curProduct.pageNum;
                        pageNumMin = ProductInfo.curProduct.pageNum;
                        pageDelta = 0;

                        // book5 uses no cover/back grouping, so matchInfo stays the empty list
                        // created by the field initializer.
                        if (productName.equals("book5")) break;

                        matchInfo = new ArrayList<>();

                        try {
                            // This loop reads curBorderInfoBack, so prepareBorderInfo must run
                            // before it. Each group becomes a list of indices into
                            // curBorderInfoBack whose imagePure equals one of the group's names. A
                            // name that matches several entries adds every index. A name with no
                            // match adds none, so a group can end up as an empty list.
                            JSONArray coverBackGroups = (JSONArray) AppInfo.borderInfo.get("book3_cover_back_groups");

                            for (int i = 0; i < coverBackGroups.length(); i++) {
                                JSONArray group = (JSONArray) coverBackGroups.get(i);
                                ArrayList<Integer> groupList = new ArrayList<>();

                                for (int j = 0; j < group.length(); j++) {
                                    String curBackPart = group.getString(j);

                                    for (int k = 0; k < curBorderInfoBack.size(); k++) {
                                        if (curBorderInfoBack.get(k).imagePure.equals(curBackPart)) {
                                            groupList.add(k);
                                        }
                                    }
                                }

                                matchInfo.add(groupList);
                            }
                        } catch (JSONException e) {
                            // A malformed entry is only logged. matchInfo keeps the groups added
                            // before the failure, so it can be shorter than the JSON array.
                            e.printStackTrace();
                        }

                        break;
                    case "GROUP_PHOTO":
                    case "GROUP_MAGNET":
                    case "GROUP_PHOTOSTICKER":
                    case "GROUP_KEYCHAIN":
                    case "GROUP_CANVAS":
                        pageDelta = 1;
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception thrown while building this screen ends here. The app restarts only
            // when an activity is returned. Otherwise the exception is dropped, and the fields set
            // before the failure keep their values.
            FragmentActivity activity = getActivity();
            if (activity != null) Util.restartApp(activity);
        }

    }

    // Frame-list update logic: fills in placeholder image data for frame slots whose images are
    // missing, and drops or resets frames depending on the product group and on which frames need
    // an update.
    void updateFrameList() {
        ArrayList<Integer> emptyId = new ArrayList<>();
        for (int i = 0; i < frameList.size(); i++) {
            ArrayList<Integer> contentImg = frameList.get(i).contentImg;

            boolean deleted = false;
            for (int j = 0; j < contentImg.size(); j++) {
                final int jFinal = j;
                // jFinal exists because the lambda can only capture an effectively final variable.
                int index = imageList.findIndex(model1 -> model1.id == contentImg.get(jFinal));
                // -999 marks a slot that intentionally holds no image
                if (index == -1 && contentImg.get(j) != -999) {
                    deleted = true;

                    FrameModels.FrameModel target = frameList.get(i);

                    // contentImg is target.contentImg, so j is always in range for it and this
                    // overwrites the missing id with -1 in place. The other parallel lists may be
                    // shorter, and are then extended by one.
                    if (target.contentImg.size() - 1 < j)
                        target.contentImg.add(-1);
                    else
                        target.contentImg.set(j, -1);

                    if (target.rotateImg.size() - 1 < j)
                        target.rotateImg.add(0);
                    else
                        target.rotateImg.set(j, 0);

                    if (target.transformImg.size() - 1 < j)
                        target.transformImg.add(null);
                    else
                        target.transformImg.set(j, null);


                    if (target.image_ISO.size() - 1 < j)
                        target.image_ISO.add(0);
                    else
                        target.image_ISO.set(j, 0);

                    if (target.model_name.size() - 1 < j)
                        target.model_name.add("");
                    else
                        target.model_name.set(j, "");

                    // A missing image gets a 100 by 100 placeholder size.
                    if (target.original_width.size() - 1 < j)
                        target.original_width.add(100);
                    else
                        target.original_width.set(j, 100);

                    if (target.original_height.size() - 1 < j)
                        target.original_height.add(100);
                    else
                        target.original_height.set(j, 100);

                    if (target.date_time.size() - 1 < j)
                        target.date_time.add("");
                    else
                        target.date_time.set(j, "");

                }
            }

            // A frame is recorded once, however many of its slots were missing.
            if (deleted) {
                emptyId.add(frameList.get(i).id);
                emptyFrame.add(frameList.get(i));
            }
        }

        // For these groups, when no replaceIdSet is given, frames with a missing image are dropped
        // rather than kept with blank slots.
        if ((productGroup.equals("GROUP_PHOTO") || productGroup.equals("GROUP_MAGNET") ||
                productGroup.equals("GROUP_PHOTOSTICKER") || productGroup.equals("GROUP_KEYCHAIN") ||
                productGroup.equals("GROUP_CANVAS")) && replaceIdSet == null) {
            int currSize = frameList.size();
            frameList.remove(model -> emptyId.indexOf(model.id) != -1);
            // Removing any frame marks every remaining frame for re-upload and a new thumbnail.
            if (currSize != frameList.size()) {
                frameList.forEach(new FrameModels.modelCallback() { @Override public void callback(FrameModels.FrameModel model) {
                    model.uploaded = false;
                    model.thumbNeedUpdate = true;
                }});
            }
            emptyFrame.clear();
        }

        // If even one frame needs an update, all frames are re-uploaded and emptyFrame is cleared.
        updateFrame = frameList.filter(model -> model.needUpdate);
        if (updateFrame.size() > 0) {
            frameList.forEach(new FrameModels.modelCallback() { @Override public void callback(FrameModels.FrameModel model) {
                model.uploaded = false;
                model.thumbNeedUpdate = true;
            }});
            emptyFrame.clear();
        }
    }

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

    class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // Toggling only makes sense with more than one border option, and never while the
            // filter bar is showing.
            if (curBorderInfo.size() > 1 && !filterBarVisible) {
                toggleBorderBar();
            }
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = super.onCreateView(inflater, container, savedInstanceState);

        try {
            // With no canvasParam nothing is built; the user only sees an alert whose OK button
            // logs the case and navigates to ChooseAlbum.
            if (canvasParam != null) {

                // Init
                decorView = getActivity().getWindow().getDecorView();

                // When goRearrangeFirst is set, the keyboard listener, border bar, filter bar,
                // gallery, text input and canvas are skipped, so those fields stay null;
                // onDestroyView and the touch listener check for that.
                if (!goRearrangeFirst) {
                    // Keyboard listener
                    setKeyboardListener();

                    // Border bar
                    initBorderBar();

                    // Filter bar
                    if (productGroup.equals("GROUP_CANVAS")) {
                        initFilterBar();
                    }

                    // Thumb gallery
                    initThumbGallery();

                    // Init text input
                    initTextInput();

                    // Init canvas
                    initCanvas();
                }

                if (!AppInfo.forceNoCanvasPreview) {
                    canvasPreviewVisible = true;
                    initCanvasPreview();
                } else {
                    // The preview area is removed from layout and canvasPreviewVisible stays
                    // false.
                    mView.findViewById(R.id.image_preview_canvas_preview).setVisibility(View.GONE);
                }

                initStripeWrapper();

                // Header
                initHeader();

                // Header bar
                initNaviBar();

                // Footer bar
                initFooter();
                // INVISIBLE keeps the button bar's layout space, unlike GONE.
                buttonBarWrapper.setVisibility(View.INVISIBLE);

                // Frame
                initFrame();

                // Page thumb control
                initRecyclerView();

                if (productGroup.equals("GROUP_BOOK")) {
                    initPageIndicator();
                    // book5 gets the page indicator but no page number picker.
                    if (!productName.equals("book5")) initPageNumPicker();
                }

                // Gesture detector
                FrameLayout mFrameLayout = mView.findViewById(R.id.image_preview_content);
                gestureDetector = new GestureDetector(getContext(), new GestureListener());
                mFrameLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (mBox != null && !drawing) {
                            // With a single image area, raw touches go to the box; with several,
                            // only the double-tap detector sees them. frameItem must be set by
                            // initFrame before the first touch arrives.
                            if (frameItem.imgAreas.size() == 1) {
                                mBox.onTouchEvent(event);
                            } else {
                                gestureDetector.onTouchEvent(event);
                            }
                        }
                        // Touches are consumed even when ignored, so the detector always gets the
                        // down event a double tap starts with.
                        return true;
                    }
                });

                getReward(0);

                // The wrong-product alert needs a stored receiverCountry and one of three cases: a
                // non-empty, non-US country with product 501, 502, 531 or 532; US with product 50
                // while specialOfferCanvas is set; or US with product 53 while specialOfferCanvas4
                // is set.
                if (Main.localStorage.contains("receiverCountry") && (
                    (
                        !Main.localStorage.getString("receiverCountry", "US").equals("US")
                        && !Main.localStorage.getString("receiverCountry", "US").equals("")
                        && (ProductInfo.curProduct.productId == 501 || ProductInfo.curProduct.productId == 502 || ProductInfo.curProduct.productId == 531 || ProductInfo.curProduct.productId == 532)
                    )
                    ||
                    (
                        Main.localStorage.getString("receiverCountry", "US").equals("US")
                        && !Main.localStorage.getString("receiverCountry", "US").equals("")
                        && ProductInfo.curProduct.productId == 50 && AppInfo.specialOfferCanvas
                    )
                    ||
                    (
                        Main.localStorage.getString("receiverCountry", "US").equals("US")
                        && !Main.localStorage.getString("receiverCountry", "US").equals("")
                        && ProductInfo.curProduct.productId == 53 && AppInfo.specialOfferCanvas4
                    )
                    )) {
                    Main.mActivity.runOnUiThread(new Runnable() { public void run() {
                        Alert currentAlert = new Alert("alert");
                        currentAlert.setMsg(WordingModels.wordingCurrent.image_preview_wrong_product)
                                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() { public void onClick() {
                                    // renewAppCaps is set before leaving, so ChooseProduct runs
                                    // with that flag already raised.
                                    AppInfo.renewAppCaps = true;
                                    Main.navigate("ChooseProduct", -1);
                                }})
                                .show();
                    }});
                }
            } else {
                Main.mActivity.runOnUiThread(new Runnable() { public void run() {
                    Alert currentAlert = new Alert("alert");
                    currentAlert.setMsg(WordingModels.wordingCurrent.image_preview_empty_canvasParam)
                            .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() { public void onClick() {
                                Util.NewLog("ImagePreview", "Empty canvasParam");
                                Main.navigate("ChooseAlbum", -1);
                            }})
                            .show();
                }});
            }
        } catch (Exception e) {
            // Any exception during setup restarts the app; getActivity() is null once the fragment
            // is detached, so the restart is skipped then.
            FragmentActivity activity = getActivity();
            if (activity != null) Util.restartApp(activity);
        }

        return mView;

    }

    @Override
    public void onDestroyView() {
        // Adapters are detached before the views go, and each RecyclerView is checked because some
        // were never built.
        if (mRecyclerView != null) {mRecyclerView.setAdapter(null); mAdapter = null;}
        if (mRecyclerViewS != null) {mRecyclerViewS.setAdapter(null); mAdapterS = null;}
        if (mRecyclerViewF != null) {mRecyclerViewF.setAdapter(null); mAdapterF = null;}
        if (mRecyclerViewC != null) {mRecyclerViewC.setAdapter(null); mAdapterC = null;}
        if (mRecyclerViewG != null) {mRecyclerViewG.setAdapter(null); mAdapterG = null;}
        if (mRecyclerViewP != null) {mRecyclerViewP.setAdapter(null); mAdapterP = null;}
        if (mCanvas != null) mCanvas.freeCanvas();
        super.onDestroyView();
    }

    // Init ---------------------------------------------------------------------------------------------------------------

    void setKeyboardListener() {
        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            private final Rect windowVisibleDisplayFrame = new Rect();
            private int lastVisibleDecorViewHeight;

            @Override
            public void onGlobalLayout() {

                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                // On the first layout pass the height is zero, so only the baseline is recorded.
                if (lastVisibleDecorViewHeight != 0) {
                    // A height change under 150 px is ignored. Example: 1800 to 1000 is a drop of
                    // 800, which reports the keyboard as shown.
                    if (lastVisibleDecorViewHeight > visibleDecorViewHeight + 150) {
                        // Keyboard height is the page height minus the bottom of the visible
                        // frame, e.g. 1920 - 1100 = 820.
                        final int currentKeyboardHeight = DimensionInfo.layout.pageHeight - windowVisibleDisplayFrame.bottom;
                        onKeyboardShown(currentKeyboardHeight);
                    } else if (lastVisibleDecorViewHeight + 150 < visibleDecorViewHeight) {
                        onKeyboardHidden();
                    }
                }
                // The baseline is updated on every pass, so each shown or hidden report compares
                // against the previous layout only.
                lastVisibleDecorViewHeight = visibleDecorViewHeight;
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }

    void stopKeyboardListener() {
        // Only the exact instance stored by setKeyboardListener can be removed, so this must not
        // run before that method.
        decorView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
    }

    void initBorderBar() {

        // Border bar
        mBorderBar = mView.findViewById(R.id.image_preview_border_bar_wrapper);
        // The bar spans the page width, is borderBarWidth tall, and sits directly below the
        // header.
        FrameLayout.LayoutParams mBorderBarLayoutParams = (FrameLayout.LayoutParams) mBorderBar.getLayoutParams();
        mBorderBarLayoutParams.width = DimensionInfo.layout.pageWidth;
        mBorderBarLayoutParams.height = borderBarWidth;
        mBorderBarLayoutParams.setMargins(0, DimensionInfo.layout.headerHeight, 0, 0);
        mBorderBar.setLayoutParams(mBorderBarLayoutParams);

        // Show border bar
        showBorderBar = new TranslateAnimation(0, DimensionInfo.layout.pageWidth, 0, 0);
        showBorderBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showBorderBar.setInterpolator(new AccelerateInterpolator(1));
        showBorderBar.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                // The zero translate replaces the finished one first, so the new margin is not
                // drawn with the old offset still applied. fixFlicker is assigned below, but it is
                // only used once an animation ends.
                mBorderBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams mBorderBarLayoutParams = (FrameLayout.LayoutParams) mBorderBar.getLayoutParams();
                mBorderBarLayoutParams.setMargins(0, DimensionInfo.layout.headerHeight, 0, 0);
                mBorderBar.setLayoutParams(mBorderBarLayoutParams);
            }
        });

        // Hide border bar
        hideBorderBar = new TranslateAnimation(0, -DimensionInfo.layout.pageWidth, 0, 0);
        hideBorderBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideBorderBar.setInterpolator(new AccelerateInterpolator(1));
        hideBorderBar.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                mBorderBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams mBorderBarLayoutParams = (FrameLayout.LayoutParams) mBorderBar.getLayoutParams();
                // Hiding ends with the page-wide bar one page width to the left, which is the
                // position the show animation starts from.
                mBorderBarLayoutParams.setMargins(-DimensionInfo.layout.pageWidth, DimensionInfo.layout.headerHeight, 0, 0);
                mBorderBar.setLayoutParams(mBorderBarLayoutParams);
            }
        });

        // Set 0 translate to fix border bar flicker on start and end animation
        fixFlicker = new TranslateAnimation(0, 0, 0, 0);
        fixFlicker.setDuration(0);

        // The main bar starts shown, with a left margin of 0.
        borderBarVisible = true;

        // Sub Border bar
        mSubBorderBar = mView.findViewById(R.id.image_preview_sub_border_bar_wrapper);
        FrameLayout.LayoutParams mSubBorderBarLayoutParams = (FrameLayout.LayoutParams) mSubBorderBar.getLayoutParams();
        mSubBorderBarLayoutParams.width = DimensionInfo.layout.pageWidth;
        mSubBorderBarLayoutParams.height = borderBarSubWidth;
        mSubBorderBarLayoutParams.setMargins(0, DimensionInfo.layout.headerHeight, 0, 0);
        mSubBorderBar.setLayoutParams(mSubBorderBarLayoutParams);

        // Show sub border bar
        showSubBorderBar = new TranslateAnimation(0, 0, 0, borderBarWidth);
        showSubBorderBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showSubBorderBar.setInterpolator(new AccelerateInterpolator(1));
        showSubBorderBar.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                mSubBorderBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams mSubBorderBarLayoutParams = (FrameLayout.LayoutParams) mSubBorderBar.getLayoutParams();
                mSubBorderBarLayoutParams.setMargins(0, DimensionInfo.layout.headerHeight + borderBarWidth, 0, 0);
                mSubBorderBar.setLayoutParams(mSubBorderBarLayoutParams);
            }
        });

        // Hide sub border bar
        hideSubBorderBar = new TranslateAnimation(0, 0, 0, -borderBarWidth);
        hideSubBorderBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideSubBorderBar.setInterpolator(new AccelerateInterpolator(1));
        hideSubBorderBar.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                mSubBorderBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams mSubBorderBarLayoutParams = (FrameLayout.LayoutParams) mSubBorderBar.getLayoutParams();
                mSubBorderBarLayoutParams.setMargins(0, DimensionInfo.layout.headerHeight, 0, 0);
                mSubBorderBar.setLayoutParams(mSubBorderBarLayoutParams);
                // mAdapterS is null-checked because onDestroyView clears it and the animation may
                // end afterwards.
                if (mAdapterS != null) mAdapterS.notifyDataSetChanged();
            }
        });

        // The sub bar starts hidden at the header's top margin, which is the position
        // showSubBorderBar starts from.
        borderBarSubVisible = false;

    }

    /**
     * A photo page with three panels that slide up from just below the page: the filter bar, the
     * thumbnail gallery and the text input. Each panel keeps a visible flag that must match its
     * margin.
     */
    void initFilterBar()
    {
        mFilterBar = mView.findViewById(R.id.image_preview_filter_bar_wrapper);
        // The bar's height covers the filter controls, the footer and the close icon.
        // filterBarHeight must already be set before this method runs. It starts with its top at
        // pageHeight, just below the visible page.
        final int wrapperHeight = filterBarHeight + DimensionInfo.layout.footerHeight + DimensionInfo.font.smallIcon;
        FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mFilterBar.getLayoutParams();
        wrapperLayoutParams.height = wrapperHeight;
        wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
        mFilterBar.setLayoutParams(wrapperLayoutParams);

        PicassoView button = mView.findViewById(R.id.image_preview_filter_close);
        button.setSize(DimensionInfo.font.smallIcon, DimensionInfo.font.smallIcon);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.clearAnimation();
                v.startAnimation(AnimationModel.ButtonPressed2());

                toggleFilterBar();
            }
        });

        showFilterBar = new TranslateAnimation(0, 0, 0, -wrapperHeight);
        showFilterBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showFilterBar.setInterpolator(new AccelerateInterpolator(1));
        showFilterBar.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFilterBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mFilterBar.getLayoutParams();
                wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight - wrapperHeight, 0, 0);
                mFilterBar.setLayoutParams(wrapperLayoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hideFilterBar = new TranslateAnimation(0, 0, 0, wrapperHeight);
        hideFilterBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideFilterBar.setInterpolator(new AccelerateInterpolator(1));
        hideFilterBar.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {
                // The reset to the off-page margin runs on a timer started with the slide, not in
                // onAnimationEnd. The delay equals this animation's duration, so changing one
                // means changing the other.
                Util.setTimeout(new Util.timeoutCallback()
                {
                    @Override
                    public void runCallback()
                    {
                        mFilterBar.startAnimation(fixFlicker);
                        FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mFilterBar.getLayoutParams();
                        wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
                        mFilterBar.setLayoutParams(wrapperLayoutParams);
                    }
                }, getContext().getResources().getInteger(R.integer.animationShort));
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Matches the starting off-page margin set above.
        filterBarVisible = false;

        LinearLayout seekbarWrapper = mView.findViewById(R.id.image_preview_filter_seekbar_wrapper);
        FrameLayout.LayoutParams seekbarLayoutParams = (FrameLayout.LayoutParams) seekbarWrapper.getLayoutParams();
        // The seek bar takes the left 60% of the page width. The label and icon below are placed
        // at a left margin of the same 0.6 * pageWidth, so they sit right after it.
        seekbarLayoutParams.width = Math.round(DimensionInfo.layout.pageWidth * 0.6f);
        seekbarLayoutParams.height = Math.round(DimensionInfo.layout.pageHeight * 0.10f);
        seekbarLayoutParams.setMargins(0, 0, 0, 0);
        seekbarWrapper.setLayoutParams(seekbarLayoutParams);

        filterText = mView.findViewById(R.id.image_preview_filter_text);
        filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.rearrangeFont);
        FrameLayout.LayoutParams filterTextLayoutParams = (FrameLayout.LayoutParams) filterText.getLayoutParams();
        filterTextLayoutParams.width = Math.round(DimensionInfo.layout.pageWidth * 0.10f);
        filterTextLayoutParams.height = Math.round(DimensionInfo.layout.pageHeight * 0.10f);
        // Placed at the same spot as mFilterIcon. Both are 10% wide and 10% tall.
        filterTextLayoutParams.setMargins(Math.round(DimensionInfo.layout.pageWidth * 0.6f), 0, 0, 0);
        filterText.setLayoutParams(filterTextLayoutParams);

        mFilterIcon = mView.findViewById(R.id.image_preview_filter_icon);
        // Marked as an icon container before its size is set.
        FontManager.markAsIconContainer(mFilterIcon);
        mFilterIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        FrameLayout.LayoutParams filterIconLayoutParams = (FrameLayout.LayoutParams) mFilterIcon.getLayoutParams();
        filterIconLayoutParams.width = Math.round(DimensionInfo.layout.pageWidth * 0.10f);
        filterIconLayoutParams.height = Math.round(DimensionInfo.layout.pageHeight * 0.10f);
        filterIconLayoutParams.setMargins(Math.round(DimensionInfo.layout.pageWidth * 0.6f), 0, 0, 0);
        mFilterIcon.setLayoutParams(filterIconLayoutParams);
        mFilterIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.clearAnimation();
                v.startAnimation(AnimationModel.ButtonPressed2());

                // Tapping the icon hides the strength controls, passing true.
                hideFilterStrength(true);
            }
        });

        // 7.5% of the page width. For example, a 1080 px page gives a shift of 81 px.
        final int distance = Math.round(DimensionInfo.layout.pageWidth * 0.075f);
        TranslateAnimation showTranslate;
        AlphaAnimation showAlpha;

        // With false, each child keeps its own interpolator. The fade uses the default, and only
        // the slide accelerates.
        showFilterIcon = new AnimationSet(false);
        showAlpha = new AlphaAnimation(0.0f, 1.0f);
        showAlpha.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showTranslate = new TranslateAnimation(0, distance, 0, 0);
        showTranslate.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showTranslate.setInterpolator(new AccelerateInterpolator(1));
        showFilterIcon.addAnimation(showAlpha);
        showFilterIcon.addAnimation(showTranslate);
        showFilterIcon.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFilterIcon.startAnimation(fixFlicker);
                FrameLayout.LayoutParams filterIconLayoutParams = (FrameLayout.LayoutParams) mFilterIcon.getLayoutParams();
                // The final margin matches the slide's end point: the starting left margin of 0.6
                // * pageWidth plus distance.
                filterIconLayoutParams.setMargins(Math.round(DimensionInfo.layout.pageWidth * 0.6f) + distance, 0, 0, 0);
                mFilterIcon.setLayoutParams(filterIconLayoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        TranslateAnimation hideTranslate;
        AlphaAnimation hideAlpha;
        hideFilterIcon = new AnimationSet(false);
        hideAlpha = new AlphaAnimation(1.0f, 0.0f);
        hideAlpha.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideTranslate = new TranslateAnimation(0, -distance, 0, 0);
        hideTranslate.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideTranslate.setInterpolator(new AccelerateInterpolator(1));
        hideFilterIcon.addAnimation(hideAlpha);
        hideFilterIcon.addAnimation(hideTranslate);
        hideFilterIcon.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        filterStrengthBar = mView.findViewById(R.id.image_preview_filter_strength);
        filterStrengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int progressInt = 0;
                FrameModels.FrameModel.FilterParams filter = frameItem.filterImg.get(imgId);
                switch(filterCat)
                {
                    case 0: // strength
                        filter.strength = progress;
                        // Integer division truncates before Math.round sees the value. For
                        // example, progress 200 gives 20000 / 256 = 78.
                        progressInt = Math.round(progress * 100 / 256);
                        break;
                    case 1: // general
                        // basicType must not be null, because a switch on a String throws
                        // NullPointerException for null. An unmatched type changes no field, but
                        // the label still shows the shifted value.
                        switch(filter.basicType)
                        {
                            case "Brightness":
                                filter.brightness = progress;
                                break;
                            case "Contrast":
                                filter.contrast = progress;
                                break;
                            case "Saturation":
                                filter.saturation = progress;
                                break;
                            case "Color":
                                filter.temperature = progress;
                                break;
                        }
                        // Centred on 128 and truncated toward zero. For example, 0 gives -100, 128
                        // gives 0 and 255 gives 99. Any other filterCat leaves progressInt at 0,
                        // but updateFilter still runs.
                        progressInt = Math.round(((progress - 128) * 100) / 128);
                        break;
                }
                filterText.setText(String.format(Locale.US, "%d", progressInt));
                updateFilter();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                filterText.clearAnimation();
                filterText.startAnimation(AnimationModel.TextShow());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                filterText.clearAnimation();
                filterText.startAnimation(AnimationModel.TextHide());
                // Each progress change calls updateFilter. updateFilterForce runs once, when the
                // drag ends.
                updateFilterForce();
            }
        });

        filterWrapper = mView.findViewById(R.id.image_preview_filter_wrapper);
        FrameLayout.LayoutParams filterWrapperLayoutParams = (FrameLayout.LayoutParams) filterWrapper.getLayoutParams();
        // The left margin is 20% of the page width. The top margin sits above the footer, the
        // filter bar, half the button bar and a twentieth of the page. For example, with
        // pageHeight 1000, footer 100, filterBarHeight 150 and buttonBarHeight 80, it is 1000 -
        // 100 - 150 - 40 - 50 = 660.
        filterWrapperLayoutParams.setMargins(
            Math.round(DimensionInfo.layout.pageWidth * 0.2f),
            DimensionInfo.layout.pageHeight - DimensionInfo.layout.footerHeight - filterBarHeight - buttonBarHeight / 2 - DimensionInfo.layout.pageHeight / 20, 0, 0
        );
        filterWrapper.setLayoutParams(filterWrapperLayoutParams);
        // INVISIBLE keeps the wrapper's layout space while it is hidden.
        filterWrapper.setVisibility(View.INVISIBLE);
    }

    void initThumbGallery()
    {
        mGalleryBar = mView.findViewById(R.id.image_preview_gallery_bar_wrapper);
        // Same height rule as the filter bar, so both panels slide the same distance.
        final int wrapperHeight = filterBarHeight + DimensionInfo.layout.footerHeight + DimensionInfo.font.smallIcon;
        FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mGalleryBar.getLayoutParams();
        wrapperLayoutParams.height = wrapperHeight;
        wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
        mGalleryBar.setLayoutParams(wrapperLayoutParams);

        PicassoView button = mView.findViewById(R.id.image_preview_gallery_close);
        button.setSize(DimensionInfo.font.smallIcon, DimensionInfo.font.smallIcon);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.clearAnimation();
                v.startAnimation(AnimationModel.ButtonPressed2());

                toggleThumbGallery();
            }
        });

        showGalleryBar = new TranslateAnimation(0, 0, 0, -wrapperHeight);
        showGalleryBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showGalleryBar.setInterpolator(new AccelerateInterpolator(1));
        showGalleryBar.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mGalleryBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mGalleryBar.getLayoutParams();
                wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight - wrapperHeight, 0, 0);
                mGalleryBar.setLayoutParams(wrapperLayoutParams); }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hideGalleryBar = new TranslateAnimation(0, 0, 0, wrapperHeight);
        hideGalleryBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideGalleryBar.setInterpolator(new AccelerateInterpolator(1));
        hideGalleryBar.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Unlike the filter bar, the gallery is moved back below the page in onAnimationEnd.
            @Override
            public void onAnimationEnd(Animation animation) {
                mGalleryBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mGalleryBar.getLayoutParams();
                wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
                mGalleryBar.setLayoutParams(wrapperLayoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        TextView galleryFooter = mView.findViewById(R.id.image_preview_gallery_footer);
        galleryFooter.setHeight(DimensionInfo.layout.footerHeight);
        galleryFooter.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        galleryFooter.setText(WordingModels.wordingCurrent.canvas_preview_addMorePhotosSL);
        galleryFooter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.clearAnimation();
                v.startAnimation(AnimationModel.filterClick());
                // The footer leaves this page to add more photos.
                goPrev(true);
            }
        });

        // Matches the starting off-page margin set above.
        thumbGalleryVisible = false;
    }

    void initTextInput()
    {
        mTextWrapper = mView.findViewById(R.id.image_preview_text_wrapper);
        FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mTextWrapper.getLayoutParams();
        wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
        mTextWrapper.setLayoutParams(wrapperLayoutParams);
        mTextWrapper.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // productGroup must be non-null here. For "GROUP_CANVAS", tapping the wrapper
                // never closes the text input.
                if(!productGroup.equals("GROUP_CANVAS"))
                    closeTextInput();
            }
        });

        // Slides a full page height, from a top margin of pageHeight to 0, so the text panel
        // covers the whole page.
        showTextInput = new TranslateAnimation(0, 0, 0, -DimensionInfo.layout.pageHeight);
        showTextInput.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showTextInput.setInterpolator(new AccelerateInterpolator(1));
        showTextInput.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextWrapper.startAnimation(fixFlicker);
                FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mTextWrapper.getLayoutParams();
                wrapperLayoutParams.setMargins(0, 0, 0, 0);
                mTextWrapper.setLayoutParams(wrapperLayoutParams);
                // The text settings are toggled off and focus moves to the first input only after
                // the panel is laid out at margin 0.
                toggleTextSetting(false);
                // findViewWithTag compares with equals, so the boxed Integer 0 only matches a view
                // whose tag is the Integer 0, not the string "0". That view must exist and be an
                // EditText, or the cast or requestFocus throws.
                EditText textInput = (EditText) mView.findViewWithTag(0);
                textInput.requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hideTextInput = new TranslateAnimation(0, 0, 0, DimensionInfo.layout.pageHeight);
        hideTextInput.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideTextInput.setInterpolator(new AccelerateInterpolator(1));
        hideTextInput.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextWrapper.startAnimation(fixFlicker);
                FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mTextWrapper.getLayoutParams();
                wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
                mTextWrapper.setLayoutParams(wrapperLayoutParams);
                // The keyboard is dismissed only after the panel is laid out off the page again.
                Util.dismissKeyboard();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Matches the starting off-page margin set above.
        textInputVisible = false;
    }

    void initTextSetting(){
        mTextSetting = mView.findViewById(R.id.image_preview_text_setting_wrapper);
        FrameLayout.LayoutParams tssP = (FrameLayout.LayoutParams) mTextSetting.getLayoutParams();
        // The panel starts with its top edge at the page height, just below the visible page. The
        // show and hide animations slide it between there and four rows higher.
        tssP.setMargins(0,DimensionInfo.layout.pageHeight,0,0);

        LinearLayout mtsBtn = mView.findViewById(R.id.image_preview_text_setting_button);
        LinearLayout.LayoutParams mtsBtP = (LinearLayout.LayoutParams) mtsBtn.getLayoutParams();
        // A 5% left margin plus 90% width centres the bar. On a 1000px page that is 50px margin
        // and 900px width.
        mtsBtP.setMargins(Math.round(DimensionInfo.layout.pageWidth * 0.05f),0,0,0);
        mtsBtP.width = Math.round(DimensionInfo.layout.pageWidth * 0.9f);
        mtsBtP.height = DimensionInfo.font.arrowFont;

        LinearLayout mtsCt = mView.findViewById(R.id.image_preview_text_setting_content);
        LinearLayout.LayoutParams mtsCtP = (LinearLayout.LayoutParams)mtsCt.getLayoutParams();
        // The content is four rows tall so that its height equals the 4*countElementSize distance
        // the show and hide animations travel.
        mtsCtP.height = countElementSize * 4;

        TextView btnUp = mView.findViewById(R.id.scrollUp);
        FontManager.markAsIconContainer(btnUp);
        btnUp.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.arrowFont);
        btnUp.setPadding(DimensionInfo.font.titlePadding,0,0,0);
        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                // Scrolling between text inputs only happens when the frame has more than one text
                // position. With one or none, the button does nothing.
                if (frameItem.layout.textPos.size()>1) scrollTextInput(-1);
            }
        });

        TextView btnDown = mView.findViewById(R.id.scrollDown);
        FontManager.markAsIconContainer(btnDown);
        btnDown.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.arrowFont);
        btnDown.setPadding(DimensionInfo.font.titlePadding,0,0,0);
        btnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                if (frameItem.layout.textPos.size()>1) scrollTextInput(1);
            }
        });

        PicassoView btnPop = mView.findViewById(R.id.gear);
        btnPop.setSize(DimensionInfo.font.arrowFont,DimensionInfo.font.arrowFont);
        btnPop.setPadding(0,0,0,0);
        btnPop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                renderTextSetting();
                // The settings are re-rendered on every tap. The panel is only toggled when it is
                // hidden, so a second tap does not slide it a second time.
                if (!textSettingVisible) toggleTextSetting(true);
            }
        });

        TextView btnHide = mView.findViewById(R.id.close);
        FontManager.markAsIconContainer(btnHide);
        btnHide.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.arrowFont);
        btnHide.setPadding(0,0,DimensionInfo.font.titlePadding,0);
        btnHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                closeTextInput();
            }
        });

        TextView mtsTitle = mView.findViewById(R.id.image_preview_text_setting_title);
        mtsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.titleFont);

        LinearLayout mtsColor = mView.findViewById(R.id.image_preview_text_setting_color);
        mColorPickerItem = new ArrayList<>();
        Collections.addAll(mColorPickerItem, AppInfo.fontColor);
        mColorPicker = new Picker(getContext(), mColorPickerItem,
                WordingModels.wordingCurrent.image_preview_textSettingColor,"color",
                Math.round(DimensionInfo.layout.pageWidth*0.25f),Math.round(countElementSize*0.4f));
        mtsColor.addView(mColorPicker);
        mColorPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int newItem) {
                // The picker index selects from AppInfo.fontColor, the same array the items were
                // built from. txtId picks which text entry is edited.
                frameItem.contentTxt.get(txtId).color = AppInfo.fontColor[newItem];
                updateText();
            }
        });

        LinearLayout mtsSize = mView.findViewById(R.id.image_preview_text_setting_size);
        mSizePickerItem = new ArrayList<>();
        // The size list starts with a single "0" entry. The chosen index is read from the current
        // text position's size array, so the list must not be longer than that array.
        mSizePickerItem.add(Integer.toString(0));
        mSizePicker = new Picker(getContext(), mSizePickerItem,
                WordingModels.wordingCurrent.image_preview_textSettingSize,"text",
                Math.round(DimensionInfo.layout.pageWidth*0.25f),Math.round(countElementSize*0.4f));
        mtsSize.addView(mSizePicker);
        mSizePicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int newItem) {
                // The stored size is taken from the layout's allowed sizes for this text position,
                // not from the label shown.
                frameItem.contentTxt.get(txtId).size = frameItem.layout.textPos.get(txtId).size[newItem];
                updateText();
            }
        });

        LinearLayout mtsFont = mView.findViewById(R.id.image_preview_text_setting_font);
        mFontPickerItem = new ArrayList<>();
        Collections.addAll(mFontPickerItem, AppInfo.fontName);
        mFontPicker = new Picker(getContext(), mFontPickerItem,
                WordingModels.wordingCurrent.image_preview_textSettingFont,"font",
                Math.round(DimensionInfo.layout.pageWidth*0.25f),Math.round(countElementSize*0.4f));
        mtsFont.addView(mFontPicker);
        mFontPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int newItem) {
                // The picker shows AppInfo.fontName but stores AppInfo.fontFile at the same index,
                // so the two arrays must stay in the same order.
                frameItem.contentTxt.get(txtId).font = AppInfo.fontFile[newItem];
                updateText();
            }
        });

        LinearLayout mtsAlign = mView.findViewById(R.id.image_preview_text_setting_align);
        mAlignPickerItem = new ArrayList<>();
        Collections.addAll(mAlignPickerItem, AppInfo.alignName);
        mAlignPicker = new Picker(getContext(), mAlignPickerItem,
                WordingModels.wordingCurrent.image_preview_textSettingAlign,"text",
                Math.round(DimensionInfo.layout.pageWidth*0.25f),Math.round(countElementSize*0.4f));
        mtsAlign.addView(mAlignPicker);
        mAlignPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int newItem) {
                // Alignment is stored as the index of the chosen alignName, written as a string.
                frameItem.contentTxt.get(txtId).align = Integer.toString(newItem);
                updateText();
            }
        });

        LinearLayout mtsApplyAll = mView.findViewById(R.id.image_preview_text_setting_buttonC);
        Button mtsAplAllBtn = new Button(getContext(),
                WordingModels.wordingCurrent.image_preview_textSettingApplyAll);
        mtsApplyAll.addView(mtsAplAllBtn);
        mtsAplAllBtn.setButtonTextStyle(DimensionInfo.font.pickerFont,R.color.colorMain);
        // The horizontal padding is 1.5 times the picker font and the vertical padding is 0.5
        // times. A 40px font gives 60px and 20px.
        mtsAplAllBtn.setButtonPadding(DimensionInfo.font.pickerFont*3/2,DimensionInfo.font.pickerFont/2,DimensionInfo.font.pickerFont*3/2,DimensionInfo.font.pickerFont/2);
        mtsAplAllBtn.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                // Applying to all text entries only happens after the user confirms in the dialog.
                // Cancel does nothing.
                new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_textSettingApplyAllMsg)
                        .setLeftButton(WordingModels.wordingCurrent.alert_cancel)
                        .setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                textSettingApplyAll();
                            }
                        }).show();
            }
        });

        // This starts false to match the panel's starting position below the page.
        textSettingVisible = false;

        // slide the text setting panel up into view
        showTextSetting = new TranslateAnimation(0f, 0f, 0f, -4*countElementSize);
        showTextSetting.setDuration(150);
        showTextSetting.setInterpolator(new AccelerateInterpolator(1.0f));
        showTextSetting.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // A TranslateAnimation only moves the drawing, not the layout. After the slide
                // ends, the real top margin is set to where the panel was drawn. For example,
                // pageHeight 1920 and countElementSize 120 give a margin of 1440. fixFlicker is
                // started before the margin changes.
                mTextSetting.startAnimation(fixFlicker);
                FrameLayout.LayoutParams tssP = (FrameLayout.LayoutParams) mTextSetting.getLayoutParams();
                tssP.setMargins(0,DimensionInfo.layout.pageHeight - 4*countElementSize,0,0);
                mTextSetting.setLayoutParams(tssP);
                // The keyboard is dismissed only once the panel has finished sliding up.
                Util.dismissKeyboard();
            }
        });
        // slide the text setting panel back below the page
        hideTextSetting = new TranslateAnimation(0f, 0f, 0f, 4*countElementSize);
        hideTextSetting.setDuration(150);
        hideTextSetting.setInterpolator(new AccelerateInterpolator(1.0f));
        hideTextSetting.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // This resets the margin to pageHeight, so the panel stays below the page after
                // the drawn offset ends.
                mTextSetting.startAnimation(fixFlicker);
                FrameLayout.LayoutParams tssP = (FrameLayout.LayoutParams) mTextSetting.getLayoutParams();
                tssP.setMargins(0,DimensionInfo.layout.pageHeight,0,0);
                mTextSetting.setLayoutParams(tssP);
            }
        });
    }

    //  initialize canvas
    void initCanvas(){
        PicassoView questionCircle = mView.findViewById(R.id.image_preview_item_link);
        questionCircle.setSize(DimensionInfo.font.unitFont + DimensionInfo.font.naviFont,
                DimensionInfo.font.unitFont + DimensionInfo.font.naviFont);
        questionCircle.setSource("/android_asset/product/question_circle_white.png");
        questionCircle.setPadding(0,0,0,0);
        questionCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is saved before the canvas is freed and before the stored image path
                // for this product is removed, so nothing is read from them after release.
                saveList();
                stopKeyboardListener();
                mCanvas.freeCanvas();
                Main.localStorageW.remove(productName + "ImagePath").apply();
                Util.NewLog("ImagePreview", "View Intro");
                Main.navigate("ProductIntroduction", 1);
            }
        });
        // The link only shows when the current product has an introduction and the app is in
        // single-product mode.
        if (ProductInfo.curProduct.productIntroduction.isEmpty() || !AppInfo.singleProduct)
            questionCircle.setVisibility(View.GONE);
        else questionCircle.setVisibility(View.VISIBLE);

        LinearLayout canvasArea = mView.findViewById(R.id.image_preview_canvas);
        FrameLayout.LayoutParams cA = (FrameLayout.LayoutParams) canvasArea.getLayoutParams();
        cA.width = canvasParam.maxWidthPreview;
        cA.height = canvasParam.maxHeightPreview;
        // The left margin centres the canvas. A 1080px page with a 900px preview gives 90px. The
        // top sits below both border bars plus the extra top margin.
        cA.setMargins((DimensionInfo.layout.pageWidth - canvasParam.maxWidthPreview)/2,
                borderBarWidth + borderBarSubWidth + canvasTopMargin, 0, 0);

        CanvasView canvas = new CanvasView(getContext());
        // A reference to the canvas is kept so it can be freed before navigating away.
        mCanvas = canvas;
        canvasArea.addView(canvas);
    }

    class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            // Only sets the flag; gestureDetectorP is built with this listener in
            // initCanvasPreview.
            longPress = true;
        }
    }
    void initCanvasPreview() {
        showTapHint = true;
        // The filter tap hint is read from storage and defaults to shown. The plain tap hint is
        // always reset to shown here.
        showFilterTapHint = Main.localStorage.getBoolean("tapHintFilter", true);
        Header header = mView.findViewById(R.id.canvas_preview_header);
        header.setPrevButton(R.string.canvas_preview_headerPrev, new Header.HeaderListener() {
            @Override
            public void onClick() {
                goPrev(false);
            }
        }).setTitle(WordingModels.wordingCurrent.canvas_preview_headerTitle).setNextButton(R.string.canvas_preview_headerNext, new Header.HeaderListener() {
            @Override
            public void onClick() {
                // Saves the list and releases the canvas before leaving for QnA.
                saveList();
                stopKeyboardListener();
                mCanvas.freeCanvas();
                // The stored path key is the product name plus "ImagePath", for example
                // "canvasImagePath".
                Main.localStorageW.remove(productName + "ImagePath").apply();
                Util.NewLog("ImagePreview", "Go QnA");
                Main.navigate("QnA", 1);
            }
        });
        View mCanvasPreviewCanvas;
        mCanvasPreviewCanvas = mView.findViewById(R.id.canvas_preview_content);
        LinearLayout.LayoutParams lParams2 = (LinearLayout.LayoutParams) mCanvasPreviewCanvas.getLayoutParams();
        // The list gets whatever height the header, canvas preview and footer leave. For example,
        // 1920 - 150 - 600 - 150 = 1020.
        int listContentHeight = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight - canvasPreviewHeight - DimensionInfo.layout.footerHeight;
        lParams2.height = listContentHeight;
        mCanvasPreviewCanvas.setLayoutParams(lParams2);
        mCanvasPreviewCanvas.setPadding(0, 0, 0, 0);
        gestureDetectorP = new GestureDetector(getContext(), new LongPressListener());

        mRecyclerViewP = mView.findViewById(R.id.canvas_preview_list);
        mRecyclerViewP.setHasFixedSize(false);
        // One-row grid scrolling horizontally, so the previews sit in a single strip.
        mRecyclerViewP.setLayoutManager(new GridLayoutManager(getContext(), 1, RecyclerView.HORIZONTAL, false));
        mAdapterP = new PreviewAdapter();
        // Stable ids require the adapter to return a distinct id for each item.
        mAdapterP.setHasStableIds(true);
        mRecyclerViewP.setAdapter(mAdapterP);

        mCanvasPreview = mView.findViewById(R.id.image_preview_canvas_preview);
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) mCanvasPreview.getLayoutParams();
        lParams.width = DimensionInfo.layout.pageWidth;
        lParams.height = DimensionInfo.layout.pageHeight;
        lParams.setMargins(0, 0, 0, 0);
        mCanvasPreview.setLayoutParams(lParams);

        // Slides the preview up by a full page height. On end, the top margin is reset to 0 so the
        // view stays where the animation left it.
        showCanvasPreview = new TranslateAnimation(0, 0, 0, -DimensionInfo.layout.pageHeight);
        showCanvasPreview.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showCanvasPreview.setInterpolator(new AccelerateInterpolator(1));
        showCanvasPreview.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The zero-length fixFlicker replaces the finished translation before the margin
                // change, so the view is not drawn for a frame back at its old layout position.
                mCanvasPreview.startAnimation(fixFlicker);
                FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) mCanvasPreview.getLayoutParams();
                lParams.setMargins(0, 0, 0, 0);
                mCanvasPreview.setLayoutParams(lParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Mirror of the show animation: slides down one page height, then parks the view with a
        // top margin of pageHeight.
        hideCanvasPreivew = new TranslateAnimation(0, 0, 0, DimensionInfo.layout.pageHeight);
        hideCanvasPreivew.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideCanvasPreivew.setInterpolator(new AccelerateInterpolator(1));
        hideCanvasPreivew.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCanvasPreview.startAnimation(fixFlicker);
                FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) mCanvasPreview.getLayoutParams();
                lParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
                mCanvasPreview.setLayoutParams(lParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Identity translation with zero duration, used only to replace a finished slide
        // animation.
        fixFlicker = new TranslateAnimation(0, 0, 0, 0);
        fixFlicker.setDuration(0);

        rootLayout = mView.findViewById(R.id.canvas_preview_content_item);
        LayoutInflater mInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //<editor-fold desc="Section - Shipping">

        Info paymentInfo;
        View payment;
        payment = mInflater.inflate(R.layout.option_item, null);
        paymentInfo = new Info(getContext(), "EMPTYINFO", true);
        paymentInfo.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_tinv));
        rootLayout.addView(paymentInfo);
        FrameLayout mContentPayment = payment.findViewById(R.id.option_content);
        OptionText payLabel = new OptionText(getContext(), R.string.user_info);
        FontManager.markAsIconContainer(payLabel);
        payLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        mContentPayment.addView(payLabel);
        String paymentString;
        if (paymentList.size() > 0) {
            PaymentModels.PaymentModel payment1 = paymentList.getById(paymentList.activeId);
            // Japanese name order needs both receiverCountry (default "JP") and localeCountry
            // (default "") to be "JP", so an unset localeCountry always gives the western order.
            if (Main.localStorage.getString("receiverCountry", "JP").equals("JP") && Main.localStorage.getString("localeCountry", "").equals("JP")) {
                if (AppInfo.mergeNameJP)
                    paymentString = WordingModels.wordingCurrent.canvas_preview_payment_prefix + payment1.fullName;
                else
                    paymentString = WordingModels.wordingCurrent.canvas_preview_payment_prefix + payment1.lastName + " " + payment1.firstName;
            } else {
                paymentString = WordingModels.wordingCurrent.canvas_preview_payment_prefix + payment1.firstName + " " + payment1.lastName;
            }
            // The email is trimmed so stray spaces do not appear after the comma.
            paymentString += ", " + payment1.email.trim();
        } else {
            paymentString = WordingModels.wordingCurrent.canvas_preview_payment;
        }
        OptionText paymentText = new OptionText(getContext());
        Util.parseHTML(paymentString, paymentText);
        // Indents the text past the icon label, for example an optionHeight of 120 gives 90 px.
        paymentText.setPadding(Math.round(DimensionInfo.layout.optionHeight * 0.75f), 0, 0, 0);
        mContentPayment.addView(paymentText);
        OptionText paymentEdit = new OptionText(getContext(), R.string.chevronRight, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        FontManager.markAsIconContainer(paymentEdit);
        paymentEdit.setTextColor(getResources().getColor(R.color.darkGray));
        paymentEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
        mContentPayment.addView(paymentEdit);
        mContentPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.NewLog("ImagePreview", "Edit Payment");
                AnimationModel.backgroundTransition((View) v.getParent());
                // With no payment entries the user goes to the creation form; otherwise to the
                // editor.
                if (paymentList.size() == 0) {
                    Main.navigate("PaymentForm", 1);
                } else {
                    Main.navigate("EditPayment", 1);
                }
            }
        });
        rootLayout.addView(payment);


        View shipping1;
        shipping1 = mInflater.inflate(R.layout.option_item, null);
        FrameLayout mContent1 = shipping1.findViewById(R.id.option_content);
        // The string tags set on these rows make the views findable by tag. Changing a tag changes
        // which view such a lookup returns.
        mContent1.setTag("Shipping2Text");
        OptionText label1 = new OptionText(getContext(), R.string.address_card);
        FontManager.markAsIconContainer(label1);
        label1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        mContent1.addView(label1);
        String addressString;
        if (addressList.size() > 0) {
            AddressModels.AddressModel address1 = addressList.getById(addressList.activeId);

            if (address1 != null) {
                // Same JP test as the payment row. The JP branch lists state, then city, then the
                // country name. The other branch lists city, then state, then countryCode. Empty
                // state or city parts are skipped, not left as blank commas.
                if (Main.localStorage.getString("receiverCountry", "JP").equals("JP") && Main.localStorage.getString("localeCountry", "").equals("JP")) {
                    if (AppInfo.mergeNameJP)
                        addressString = WordingModels.wordingCurrent.canvas_preview_shipping_prefix + address1.fullName;
                    else
                        addressString = WordingModels.wordingCurrent.canvas_preview_shipping_prefix + address1.lastName + " " + address1.firstName;
                    if (address1.stateSelect.length() > 0)
                        addressString += ", " + address1.stateSelect;
                    if (address1.stateInput.length() > 0)
                        addressString += ", " + address1.stateInput;
                    if (address1.city.length() > 0)
                        addressString += ", " + address1.city;
                    addressString += ", " + address1.country;
                } else {
                    addressString = WordingModels.wordingCurrent.canvas_preview_shipping_prefix + address1.firstName + " " + address1.lastName;
                    if (address1.city.length() > 0)
                        addressString += ", " + address1.city;
                    if (address1.stateSelect.length() > 0)
                        addressString += ", " + address1.stateSelect;
                    if (address1.stateInput.length() > 0)
                        addressString += ", " + address1.stateInput;
                    addressString += ", " + address1.countryCode;
                }
            } else {
                addressString = WordingModels.wordingCurrent.canvas_preview_shipping;

            }
        } else {
            addressString = WordingModels.wordingCurrent.canvas_preview_shipping;

        }
        OptionText addressText = new OptionText(getContext());
        Util.parseHTML(addressString, addressText);
        addressText.setPadding(Math.round(DimensionInfo.layout.optionHeight * 0.75f), 0, 0, 0);

        mContent1.addView(addressText);
        OptionText addressEdit = new OptionText(getContext(), R.string.chevronRight, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        FontManager.markAsIconContainer(addressEdit);
        addressEdit.setTextColor(getResources().getColor(R.color.darkGray));
        addressEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
        mContent1.addView(addressEdit);
        mContent1.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ResourceType")
            @Override
            public void onClick(View v) {
                Util.NewLog("ImagePreview", "Edit Address");
                AnimationModel.backgroundTransition((View) v.getParent());
                // With no addresses the user goes to address entry; otherwise to the editor.
                if (addressList.size() == 0) {
                    Main.navigate("Shipping", 1);
                } else {
                    Main.navigate("EditAddress", 1);
                }
            }
        });
        rootLayout.addView(shipping1);

        View shipping2;
        shipping2 = mInflater.inflate(R.layout.option_item, null);
        shipping2.setTag("switchWrapper");
        FrameLayout mContent2 = shipping2.findViewById(R.id.option_content);
        mContent2.setBackgroundDrawable(null);
        OptionText label = new OptionText(getContext(), R.string.shipping_fast);
        FontManager.markAsIconContainer5N(label);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        mContent2.addView(label);
        OptionText text = new OptionText(getContext());
        // Locale.US keeps the price formatting the same regardless of device locale.
        Util.parseHTML(String.format(Locale.US, WordingModels.wordingCurrent.canvas_preview_shipping_fast, AppInfo.shippingFastPrice), text);
        text.setPadding(Math.round(DimensionInfo.layout.optionHeight * 0.75f), 0, 0, 0);

        mContent2.addView(text);
        // The switch starts on only when deliverType is 1.
        CustomSwitch switch1 = new CustomSwitch(getContext(), deliverType == 1, Gravity.RIGHT);
        switch1.setListener(new CustomSwitch.onCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean isOn) {
                // The choice is stored as "shippingOption" before the summary is refreshed. A
                // non-blank coupon is re-checked because the total changed.
                deliverType = isOn ? 1 : 0;
                Main.localStorageW.putInt("shippingOption", deliverType).apply();
                updateOrderSummary();
                if (couponString.trim().length() > 0 && AppInfo.couponEnable) checkCouponQuick();
            }
        });
        mContent2.addView(switch1);
        rootLayout.addView(shipping2);
        String deliveryInfo = getDeliveryInfo();
        Info deliveryInfo1 = new Info(getContext(), WordingModels.wordingCurrent.canvas_preview_price_info, deliveryInfo, true);
        deliveryInfo1.setTag("deliverText");
        deliveryInfo1.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_tinv2));
        rootLayout.addView(deliveryInfo1);

        View item;
        item = mInflater.inflate(R.layout.option_item, null);
        Option itemOption = item.findViewById(R.id.option);
        itemOption.setHeight(Math.round(DimensionInfo.layout.optionHeight * 0.75f));
        FrameLayout mContent = item.findViewById(R.id.option_content);
        mContent.setBackgroundDrawable(null);
        // The item and cost texts start empty; nothing in this method fills them.
        OptionText item_text = new OptionText(getContext(), "");
        item_text.setTag("itemNum");
        mContent.addView(item_text);
        OptionText item_cost = new OptionText(getContext(), "", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        item_cost.setTag("itemCost");
        mContent.addView(item_cost);

        rootLayout.addView(item);

        View reward;
        reward = mInflater.inflate(R.layout.option_item, null);
        Option rewardOption = reward.findViewById(R.id.option);
        rewardOption.setHeight(Math.round(DimensionInfo.layout.optionHeight * 0.75f));
        reward.setTag("rewardText");
        FrameLayout mContent3 = reward.findViewById(R.id.option_content);
        mContent3.setBackgroundDrawable(null);
        OptionText reward_text = new OptionText(getContext(), "");
        reward_text.setTextColor(getResources().getColor(R.color.colorMain));
        reward_text.setTag("rewardTextContent");
        mContent3.addView(reward_text);
        OptionText reward_cost = new OptionText(getContext(), "", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        reward_cost.setTextColor(getResources().getColor(R.color.colorMain));
        reward_cost.setTag("rewardCost");
        mContent3.addView(reward_cost);

        rootLayout.addView(reward);

        View coupon;
        coupon = mInflater.inflate(R.layout.option_item, null);
        Option couponOption = coupon.findViewById(R.id.option);
        couponOption.setHeight(Math.round(DimensionInfo.layout.optionHeight * 0.75f));
        coupon.setTag("couponText");
        FrameLayout mContent4 = coupon.findViewById(R.id.option_content);
        mContent4.setBackgroundDrawable(null);
        OptionText coupon_text = new OptionText(getContext(), WordingModels.wordingCurrent.canvas_preview_couponDiscount);
        mContent4.addView(coupon_text);
        OptionText coupon_discount = new OptionText(getContext(), "", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        coupon_discount.setTag("couponCost");
        mContent4.addView(coupon_discount);

        rootLayout.addView(coupon);

        View tax;
        tax = mInflater.inflate(R.layout.option_item, null);
        Option item_tax = tax.findViewById(R.id.option);
        item_tax.setHeight(Math.round(DimensionInfo.layout.optionHeight * 0.75f));
        tax.setTag("taxText");
        FrameLayout mContent_tax = tax.findViewById(R.id.option_content);
        mContent_tax.setBackgroundDrawable(null);
        OptionText tax_info = new OptionText(getContext(), WordingModels.wordingCurrent.canvas_preview_tax_info);
        mContent_tax.addView(tax_info);
        OptionText tax_cost = new OptionText(getContext(), "", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tax_cost.setTag("taxCost");
        mContent_tax.addView(tax_cost);

        rootLayout.addView(tax);

        TextView cta;
        cta = mView.findViewById(R.id.canvas_preview_footer);
        cta.startAnimation(AnimationModel.ButtonShineQ());
        cta.setTag("footerButton");
        cta.setHeight(DimensionInfo.layout.footerHeight);
        cta.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        cta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                v.startAnimation(AnimationModel.filterClick());

                // Continues to the next step only with three or more meshes, or when the receiver
                // country is JP and AppInfo.singleJP is set. Otherwise it returns to the previous
                // page. Here receiverCountry falls back to geoCountry and then "US", unlike the
                // "JP" default used for name order above.
                if (meshNum >= 3 || (Main.localStorage.getString("receiverCountry", Main.localStorage.getString("geoCountry", "US")).equals("JP") && AppInfo.singleJP)) {
                    goNext();
                } else {
                    goPrev(false);
                }
            }
        });
        //</editor-fold>
        if (AppInfo.couponEnable) {
            Info coupon_info = new Info(getContext(), WordingModels.wordingCurrent.canvas_preview_coupon, true);
            //noinspection deprecation
            coupon_info.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_tinv2));
            rootLayout.addView(coupon_info);

            View couponInput;
            couponInput = mInflater.inflate(R.layout.option_item, null);
            FrameLayout couponContent = couponInput.findViewById(R.id.option_content);
            TextInput couponField = new TextInput(getContext(), WordingModels.wordingCurrent.canvas_preview_coupon_input, Gravity.LEFT | Gravity.CENTER_VERTICAL, couponString);
            // The field takes 60% of the page width, for example 648 px on a 1080 px page.
            couponField.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.6f));
            couponField.setListener(new TextInput.textChangeListener() {
                @Override
                public void onTextChanged(String text) {
                    // Every edit is stored immediately under "couponCode", so a partly typed code
                    // is kept too.
                    couponString = text;
                    Main.localStorageW.putString("couponCode", couponString).apply();
                }
            });
            couponContent.addView(couponField);
            Button couponCheck = new Button(getContext(), WordingModels.wordingCurrent.canvas_preview_checkCoupon, Gravity.RIGHT);
            // Button text is 90% of the footer font, for example 40 px becomes 36 px.
            couponCheck.setButtonTextStyle(Math.round(DimensionInfo.font.footerFont * 0.9f), R.color.colorMain);
            couponCheck.setListener(new Button.onClickListener() {
                @Override
                public void onClick() {
                    // The keyboard is closed before the check runs.
                    Util.dismissKeyboard();
                    checkCoupon(true);

                }
            });
            couponContent.addView(couponCheck);
            rootLayout.addView(couponInput);
        }
        String country;
        // The active address's countryCode takes precedence over the stored geoCountry. An empty
        // geoCountry matches no code, so only a "US" entry can apply.
        if (addressList.size() > 0 && addressList.getById(addressList.activeId) != null) {
            country = addressList.getById(addressList.activeId).countryCode;
        } else {
            country = Main.localStorage.getString("geoCountry", "");
        }
        // With no appCaps, dollarSign, prices, currencyCode and currencyTruncate stay at whatever
        // they held before this method.
        if (AppInfo.appCaps != null) {
            try {
                //Updating initial currency
                JSONArray priceInfo;
                switch (productName) {
                    case "canvas":
                    case "canvas_US":
                        priceInfo = new JSONArray(AppInfo.appCaps.getString("global_price_info"));
                        break;
                    case "canvas_USsp":
                        priceInfo = new JSONArray(AppInfo.appCaps.getString("global_price_info_s"));
                        break;
                    case "canvas2":
                        priceInfo = new JSONArray(AppInfo.appCaps.getString("global_price_info2"));
                        break;
                    case "canvas3":
                        priceInfo = new JSONArray(AppInfo.appCaps.getString("global_price_info3"));
                        break;
                    case "canvas4":
                    case "canvas4_US":
                        priceInfo = new JSONArray(AppInfo.appCaps.getString("global_price_info4"));
                        break;
                    case "canvas4_USsp":
                        priceInfo = new JSONArray(AppInfo.appCaps.getString("global_price_info4_s"));
                        break;
                    case "canvas5":
                        priceInfo = new JSONArray(AppInfo.appCaps.getString("global_price_info5"));
                        break;
                    case "canvas6":
                        priceInfo = new JSONArray(AppInfo.appCaps.getString("global_price_info6"));
                        break;
                    default:
                        priceInfo = null;
                }
                // Walks every entry: a "US" entry is taken as a fallback, but the loop continues
                // and stops only on an exact country match, so the country entry wins whichever
                // order the two appear in. With no country match the last "US" entry seen stays in
                // effect. If country is "US", the first "US" entry ends the loop.
                for (int i = 0; priceInfo != null && i < priceInfo.length(); i++) {
                    JSONObject priceEntry = priceInfo.getJSONObject(i);
                    if (priceEntry.getString("code").equals(country) || priceEntry.getString("code").equals("US")) {
                        dollarSign = priceEntry.getString("sign");
                        // Only the last character of the sign is kept, so a sign of "US$" becomes
                        // "$".
                        dollarSign = dollarSign.substring(dollarSign.length() - 1);
                        setPrice = (float) priceEntry.getDouble("set");
                        surplusPrice = (float) priceEntry.getDouble("surplus");
                        currencyCode = priceEntry.getString("currency");
                        // This writes the global ratio in AppInfo, so it changes for every reader,
                        // not just this page.
                        AppInfo.toUSDRatio = (float) priceEntry.getDouble("value");
                        if (priceEntry.getString("code").equals(country)) {
                            break;
                        }
                    }
                }
                // Must run after the price loop because it looks up the currencyCode chosen there.
                // With no matching entry, currencyTruncate keeps its earlier value.
                JSONArray currencyLimits = new JSONArray(AppInfo.appCaps.getString("currency_limit"));
                for (int i = 0; i < currencyLimits.length(); i++) {
                    JSONObject limitEntry = currencyLimits.getJSONObject(i);
                    if (limitEntry.getString("currency").equals(currencyCode)) {
                        currencyTruncate = limitEntry.getBoolean("truncate");
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Picks the shipping note shown under the preview. Only "US" gets the count-based wording; any
	 * other country, including the default when none is stored, gets the generic note.
	 */
	String getDeliveryInfo() {
		String country = Main.localStorage.getString("receiverCountry", "US");
		switch (country) {
			case "US":
				// Orders above AppInfo.usShipNum always get the fast wording, whatever deliverType
				// is.
				if (meshNum <= AppInfo.usShipNum) {
					if (!AppInfo.showShippingChoice) {
						return WordingModels.wordingCurrent.canvas_preview_shipping_info_us;
					} else if (deliverType != 0 && meshNum >= 3) {
						return WordingModels.wordingCurrent.canvas_preview_shipping_info_fast_choice;
					} else {
						return WordingModels.wordingCurrent.canvas_preview_shipping_info_normal_choice;
					}
				} else {
					return WordingModels.wordingCurrent.canvas_preview_shipping_info_us_fast;
				}
			default:
				return WordingModels.wordingCurrent.canvas_preview_shipping_info;
		}
	}

	/**
	 * True unless the receiver is in the US, choices are enabled and 3 <= meshNum <= usShipNum.
	 * This is the same range where getDeliveryInfo returns a choice wording, so the two must
	 * change together.
	 */
	boolean hideShippingChoice() {
		String country = Main.localStorage.getString("receiverCountry", "US");
		return !(country.equals("US") && AppInfo.showShippingChoice) || meshNum < 3 || meshNum > AppInfo.usShipNum;
	}

	/**
	 * Builds the payment panel and its listeners once; stripeInit keeps later calls from adding a
	 * second delete button or resetting the layout.
	 */
	void initStripeWrapper() {
		if (!stripeInit) {
			stripeInit = true;
			final Header mStripeHeader = mView.findViewById(R.id.stripe_wrapper_header);
			mStripeHeader.setPrevButton(R.string.stripe_wrapper_headerPrev, () -> {
				Util.dismissKeyboard();
				Util.updateLog("Stripe SDK Cancel");
				mStripeWrapper.startAnimation(hideStripeWrapper);
			}).setTitle(WordingModels.wordingCurrent.stripe_wrapper_header_title)
					.setNextButton(WordingModels.wordingCurrent.stripe_wrapper_header_next, () -> {
						Util.dismissKeyboard();
						// Use the stored customer if there is one, otherwise create it from the entered card
						if (Main.localStorage.getString("userStripeId", "").length() > 0) {
							userStripeId = Main.localStorage.getString("userStripeId", "");
							initStripe();
						} else {
							// Invalid card fields start no request.
							if (paymentCardTextField.validateAllFields()) {
								createCard();
							}
						}
					});

			final View body = mView.findViewById(R.id.stripe_wrapper_body);
			LinearLayout.LayoutParams bodyParams = (LinearLayout.LayoutParams) body.getLayoutParams();
			// The body fills the page below the header.
			bodyParams.height = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight;
			body.setLayoutParams(bodyParams);
			body.setPadding(0, 0, 0, 0);

			mStripeWrapper = mView.findViewById(R.id.image_preview_stripe_wrapper);
			FrameLayout.LayoutParams mStripeWrapperParams = (FrameLayout.LayoutParams) mStripeWrapper.getLayoutParams();
			mStripeWrapperParams.width = DimensionInfo.layout.pageWidth;
			mStripeWrapperParams.height = DimensionInfo.layout.pageHeight;
			// The panel starts parked one full page height below the visible area and slides up
			// from there.
			mStripeWrapperParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
			mStripeWrapper.setLayoutParams(mStripeWrapperParams);

			showStripeWrapper = new TranslateAnimation(0, 0, 0, -DimensionInfo.layout.pageHeight);
			showStripeWrapper.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
			showStripeWrapper.setInterpolator(new AccelerateInterpolator(1.0f));
			showStripeWrapper.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mStripeWrapper.startAnimation(fixFlicker);
					// Don't forget to change the layout params to reflect the change
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mStripeWrapper.getLayoutParams();
					// The translation is only visual, so the real margin is moved to 0 here to
					// match where the panel was drawn.
					params.setMargins(0, 0, 0, 0);
					mStripeWrapper.setLayoutParams(params);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			hideStripeWrapper = new TranslateAnimation(0, 0, 0, DimensionInfo.layout.pageHeight);
			hideStripeWrapper.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
			hideStripeWrapper.setInterpolator(new AccelerateInterpolator(1.0f));
			hideStripeWrapper.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mStripeWrapper.startAnimation(fixFlicker);
					// Don't forget to change the layout params to reflect the change
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mStripeWrapper.getLayoutParams();
					// Puts the margin back to one page height so the next show animation starts
					// from off screen again.
					params.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
					mStripeWrapper.setLayoutParams(params);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			FrameLayout mStripePaymentWrapper = mStripeWrapper.findViewById(R.id.stripe_payment_wrapper);
			((LinearLayout.LayoutParams) mStripePaymentWrapper.getLayoutParams()).height = DimensionInfo.layout.optionHeight;
			mStripePaymentWrapper.setPadding(DimensionInfo.font.footerFont, 0, DimensionInfo.font.footerFont, 0);
			TextView mStripePaymentTitle = mStripeWrapper.findViewById(R.id.stripe_payment_title);
			mStripePaymentTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
			mStripePaymentTitle.setText(WordingModels.wordingCurrent.stripe_payment_title);
			TextView mStripePaymentCost = mStripeWrapper.findViewById(R.id.stripe_payment_cost);
			mStripePaymentCost.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);

			FrameLayout mStripePaymentInputWrapper = mStripeWrapper.findViewById(R.id.stripe_payment_input_wrapper);
			mStripePaymentInputWrapper.setPadding(DimensionInfo.font.footerFont, 0, DimensionInfo.font.footerFont, DimensionInfo.font.footerPadding);
			paymentCardTextField = mStripeWrapper.findViewById(R.id.stripe_payment_input_widget);

			FrameLayout mStripePaymentInfoWrapper = mStripeWrapper.findViewById(R.id.stripe_payment_info_wrapper);
			LinearLayout.LayoutParams mStripePaymentInfoWrapperParams = (LinearLayout.LayoutParams) mStripePaymentInfoWrapper.getLayoutParams();
			mStripePaymentInfoWrapperParams.height = DimensionInfo.layout.optionHeight;
			mStripePaymentInfoWrapper.setPadding(DimensionInfo.font.footerFont, 0, DimensionInfo.font.footerFont, 0);
			TextView mStripePaymentInfo = mStripeWrapper.findViewById(R.id.stripe_payment_info);
			mStripePaymentInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
			final Button mStripeCardDeleteBtn = new Button(getContext(), WordingModels.wordingCurrent.stripe_card_delete);
			// Integer math, so a footerFont of 25 gives 22, not 22.5.
			mStripeCardDeleteBtn.setButtonTextStyle(DimensionInfo.font.footerFont * 9 / 10, R.color.colorMain);
			mStripeCardDeleteBtn.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			mStripePaymentInfoWrapper.addView(mStripeCardDeleteBtn);
			mStripeCardDeleteBtn.setListener(() -> {
				Util.dismissKeyboard();
				// Forgets the saved card both in memory and in storage, then switches the panel
				// back to card entry.
				userCardInfo = "";
				userStripeId = "";
				Main.localStorageW.putString("userCardInfo", userCardInfo);
				Main.localStorageW.putString("userStripeId", userStripeId);
				Main.localStorageW.apply();
				updateStripeWrapper();
			});
		}
	}

	void updateStripeWrapper() {
		// 1 means a saved customer exists; the input and saved-card rows are shown for exactly one
		// of the two states.
		int source = Main.localStorage.getString("userStripeId", "").length() > 0 ? 1 : 0;
		TextView mStripePaymentCost = mStripeWrapper.findViewById(R.id.stripe_payment_cost);
		// With currencyTruncate a cost of 12.34 shows as "$12", otherwise as "$12.34". Locale.US
		// keeps the decimal point a dot.
		mStripePaymentCost.setText(String.format(Locale.US, "%s%" + (currencyTruncate ? ".0f" : ".2f"), dollarSign, order.cost));
		mStripeWrapper.findViewById(R.id.stripe_payment_input_wrapper).setVisibility(source == 1 ? View.GONE : View.VISIBLE);
		mStripeWrapper.findViewById(R.id.stripe_payment_info_wrapper).setVisibility(source == 0 ? View.GONE : View.VISIBLE);
		if (source == 1) {
			TextView mStripePaymentInfo = mStripeWrapper.findViewById(R.id.stripe_payment_info);
			mStripePaymentInfo.setText(Main.localStorage.getString("userCardInfo", ""));
		}
	}

	void createCard() {

		// The saved card is cleared before the request, so a failed token or customer call leaves
		// no stale id behind.
		Main.localStorageW.putString("userCardInfo", "");
		Main.localStorageW.putString("userStripeId", "");
		Main.localStorageW.apply();
		Main.mSpinner.start();

		Card card = paymentCardTextField.getCard();
		final String lastCardCode = card.getLast4();
		final int cardMonthF = card.getExpMonth();
		final int cardYearF = card.getExpYear();
		final String cardName = card.getBrand();
		String finalCardName;
		// Brand names are mapped to short lowercase ids for the event log; any other brand is
		// logged as "UNKNOWN".
		switch (cardName) {
			case "Diners Club":
				finalCardName ="dinersclub";
				break;
			case "American Express":
				finalCardName ="amex";
				break;
			case "MasterCard":
				finalCardName ="mastercard";
				break;
			case "JCB":
				finalCardName ="jcb";
				break;
			case "Visa":
				finalCardName = "visa";
				break;
			case "Discover":
				finalCardName = "discover";
				break;
			default:
				finalCardName = "UNKNOWN";
		}

		final String userEmail = Main.localStorage.getString("userEmail", "").trim();

		Stripe stripe = new Stripe(getContext(), PaymentConfiguration.getInstance().getPublishableKey());
		stripe.createToken(card, new TokenCallback() {
			@Override
			public void onError(Exception e) {
				String msg = e.getLocalizedMessage();
				Util.stripeEventLog("token", userEmail, e.toString() + ", " + finalCardName, "fail");
				Main.mSpinner.stop();

				new Alert("confirm").setMsg(msg).setLeftButton(WordingModels.wordingCurrent.alert_retry, new Alert.AlertJListener() {
					@Override
					public void onClick() {
						// Retry runs the whole flow again, re-reading the card from the widget and
						// asking for a new token.
						createCard();
					}
				}).setRightButton(WordingModels.wordingCurrent.alert_ok).show();
			}

			@Override
			public void onSuccess(Token token) {
				String email = userEmail;
				String desc = AppInfo.hostId + ", " + Main.localStorage.getString("userFirstName", "") + " " + Main.localStorage.getString("userLastName", "");
				Map<String, String> postInfo = new HashMap<>(3);
				postInfo.put("token", token.getId());
				postInfo.put("email", email);
				postInfo.put("desc", desc);

				Util.stripeEventLog("token", email, "id=" + token.getId() + ", " + finalCardName, "success");
				Util.ajax(new Util.ajaxArgs(ServerURL.CREATE_STRIPE_CUSTOMER, postInfo, null, 0), new Util.ajaxCallback() {
					@Override
					public void onProgress(int percent) {

					}

					@Override
					public void success(String result) {
						Main.mSpinner.stop();
						try {
							JSONObject data = new JSONObject(result);
							// flag 0 with a "msg" means success, and "msg" holds the customer id.
							// A missing or non-zero flag shows the server's "msg" instead; if that
							// key is missing, the JSONException path shows the network error.
							if (data.has("flag") && data.getInt("flag") == 0) {
								if (data.has("msg")) {
									// Saved text is built from the last 4 digits, expiry month and
									// year.
									userCardInfo = String.format(Locale.US, WordingModels.wordingCurrent.stripe_cardEncryptInfo, lastCardCode, cardMonthF, cardYearF);
									userStripeId = data.getString("msg");
									Main.localStorageW.putString("userCardInfo", userCardInfo);
									Main.localStorageW.putString("userStripeId", userStripeId);
									Main.localStorageW.apply();
									initStripe();
								} else {
									showNetworkError(WordingModels.wordingCurrent.network_error_msg);
								}
							} else {
								new Alert("alert").setMsg(data.getString("msg")).setLeftButton(WordingModels.wordingCurrent.alert_ok).show();
							}
						} catch (JSONException e) {
							showNetworkError(WordingModels.wordingCurrent.network_error_msg);
						}
					}

					@Override
					public void timeout(int ts) {
						showNetworkError(WordingModels.wordingCurrent.network_timeout_msg);
					}

					@Override
					public void error(int es) {
						showNetworkError(WordingModels.wordingCurrent.network_error_msg);
					}

					@Override
					public void complete() {

					}
				});
			}
		});
	}

	/**
	 * Retry here also restarts from tokenizing the card, not just the customer request.
	 */
	void showNetworkError(String msg) {
		Main.mSpinner.stop();
		new Alert("confirm").setMsg(msg).setLeftButton(WordingModels.wordingCurrent.alert_retry, new Alert.AlertJListener() {
			@Override
			public void onClick() {
				createCard();
			}
		}).setRightButton(WordingModels.wordingCurrent.alert_ok).show();
	}

    /**
     * Order preview page that counts the meshes in frameList, prices them and fills the summary views.
     * The coupon checks below feed their result back into the same summary.
     */
	/**
	 * Does nothing once the page is detached. Otherwise it redraws on the UI thread in a fixed
	 * order: base price, rewards, coupon, tax, then total. Along the way it stores order.count,
	 * order.cost, costPure and amountMsg.
	 */
	void updateOrderSummary() {
		if (isAdded() == false) return;

		Main.mActivity.runOnUiThread(new Runnable() {
			public void run() {
				//count the meshes used (3x1 layouts count as three)
				meshNum = 0;
				for (int i = 0;i < frameList.size();i ++) {
					String model = frameList.get(i).layout.borderName;
					boolean is3x1 = (
							model.equals("canvas20x20-icon-3x1") ||
							model.equals("canvas20x30-icon-port3x1") ||
							model.equals("canvas20x30-icon-land3x1"));
					// A 3x1 layout uses three meshes per copy, so a count of 2 adds 6.
					if (is3x1 == false)
						meshNum += frameList.get(i).count;
					else
						meshNum += frameList.get(i).count * 3;
				}
				//update deliver info
				String deliverText = getDeliveryInfo();
				Info deliverTextInfo = (Info) mView.findViewWithTag("deliverText");
				deliverTextInfo.setInfoText2(deliverText);

				//price by number of meshes
				float arranged = setPrice;
				// setPrice covers the first three meshes and each extra one adds surplusPrice; 5
				// meshes cost setPrice + 2 * surplusPrice. The JP single-price branch is reached
				// only with three or fewer meshes, where 2 meshes cost 2 * setPrice / 3.
				if (meshNum > 3)
					arranged += (float) (meshNum - 3) * surplusPrice;
                else if (Main.localStorage.getString("receiverCountry", Main.localStorage.getString("geoCountry", "US")).equals("JP") && AppInfo.singleJP)
                    arranged = meshNum * (setPrice/3);

                // Rounds to cents, so 12.346 becomes 12.35. For whole-unit currencies the fraction
                // is then dropped, so 12.35 becomes 12.
                arranged = (float) (Math.floor(Math.round(arranged * 100)) / 100);
                if (currencyTruncate) {
                    arranged = (float) (Math.floor(arranged));
                }

				// This is set before the minimum check, so order.count holds meshNum even when the
				// order is too small.
				order.count = meshNum;

				//pick wording by product
				String priceFormat = currencyTruncate ? ".0f" : ".2f";
				String productNow = ProductInfo.curProduct.productId == 502 ?
						ProductInfo.curProduct.nameShort + " Special Offer 8\"x8\"" :
						ProductInfo.curProduct.nameShort;
				String itemInfoFormat = "", notEnoughWording = "";
				// Any other product name leaves both wordings empty. A null productName makes the
				// switch throw NullPointerException.
				switch (productName) {
					case "canvas":
					case "canvas_USsp":
					case "canvas_US":
						itemInfoFormat = WordingModels.wordingCurrent.canvas_preview_item_info;
						notEnoughWording = WordingModels.wordingCurrent.canvas_preview_notEnoughCanvas;
						break;
					case "canvas2":
						itemInfoFormat = WordingModels.wordingCurrent.canvas_preview_item_info2;
						notEnoughWording = WordingModels.wordingCurrent.canvas_preview_notEnoughCanvas2;
						break;
					case "canvas3":
						itemInfoFormat = WordingModels.wordingCurrent.canvas_preview_item_info3;
						notEnoughWording = WordingModels.wordingCurrent.canvas_preview_notEnoughCanvas3;
						break;
					case "canvas4":
					case "canvas4_USsp":
					case "canvas4_US":
						itemInfoFormat = WordingModels.wordingCurrent.canvas_preview_item_info4;
						notEnoughWording = WordingModels.wordingCurrent.canvas_preview_notEnoughCanvas4;
						break;
					case "canvas5":
						itemInfoFormat = WordingModels.wordingCurrent.canvas_preview_item_info5;
						notEnoughWording = WordingModels.wordingCurrent.canvas_preview_notEnoughCanvas5;
						break;
					case "canvas6":
						itemInfoFormat = WordingModels.wordingCurrent.canvas_preview_item_info6;
						notEnoughWording = WordingModels.wordingCurrent.canvas_preview_notEnoughCanvas6;
						break;
				}

				//hide shipping option when it is not to be shown
				if (mView.findViewWithTag("Shipping2Text") != null && mView.findViewWithTag("switchWrapper") != null) {
					mView.findViewWithTag("Shipping2Text").setBackgroundDrawable(
							hideShippingChoice() ? null : getResources().getDrawable(R.drawable.bottom_line)
					);
					mView.findViewWithTag("switchWrapper").setVisibility(
							hideShippingChoice() ? View.GONE : View.VISIBLE
					);
				}

				//if not enough
				boolean skip = (
						(meshNum < 3 && !(Main.localStorage.getString("receiverCountry", Main.localStorage.getString("geoCountry", "US")).equals("JP") && AppInfo.singleJP))
				);

				if (skip) {
					((OptionText) mView.findViewWithTag("itemNum")).setText("");
					((OptionText) mView.findViewWithTag("itemCost")).setText(notEnoughWording);
					mView.findViewWithTag("rewardText").setVisibility(View.GONE);
					mView.findViewWithTag("couponText").setVisibility(View.GONE);
					mView.findViewWithTag("taxText").setVisibility(View.GONE);
					((TextView) mView.findViewWithTag("footerButton")).setText(WordingModels.wordingCurrent.canvas_preview_moreCanvas);
				} else {
					//prepare and fill in item info
					String scurrency = "";
					float shipping = 0;
					// Fast shipping is added only for up to usShipNum meshes with deliverType 1
					// and a US receiver. Here a missing receiverCountry counts as US rather than
					// falling back to geoCountry.
					if (meshNum <= AppInfo.usShipNum && deliverType == 1 &&
							AppInfo.showShippingChoice && Main.localStorage.getString("receiverCountry", "US").equals("US")) {
						scurrency = String.format(Locale.US, WordingModels.wordingCurrent.canvas_preview_shipping_price, AppInfo.shippingFastPrice);
						shipping = AppInfo.shippingFastPrice;
					}
					float itemcurrency = arranged + shipping;
					((OptionText) mView.findViewWithTag("itemNum")).setText(String.format(Locale.US, itemInfoFormat, meshNum, scurrency));
					((OptionText) mView.findViewWithTag("itemCost")).setText(String.format(Locale.US, "%s%" + priceFormat, dollarSign, itemcurrency));
					// costPure includes shipping but not rewards, coupon or tax, and the coupon
					// request uses it as its base amount. It stays null until a large enough order
					// has been priced once, which blocks coupon checks.
					costPure = itemcurrency;
					// amountMsg holds entries ended by ";". The item entry shows the price without
					// shipping and appends the shipping wording separately.
					amountMsg = "*" + productNow + " Qty " + meshNum + " " + String.format(Locale.US, "%s%" + priceFormat, dollarSign, itemcurrency - shipping) + scurrency + ";";
					amountMsg += "Handling&Shipping fee " + String.format(Locale.US, "%s%" + priceFormat, dollarSign, 0.0f) + ";";

					//deduct rewards if proper
					rewardUsed = 0;
					// Rewards apply only to "canvas" with more than three meshes: 4 meshes use
					// one, more use two if available. Each is worth surplusPrice; with
					// surplusPrice 10, 6 meshes and 5 rewards, the result is -20 with 3 left.
					if (AppInfo.rewardNum > 0 && meshNum > 3 && productName.equals("canvas")) {
						if (meshNum == 4)
							rewardUsed = 1;
						else
							rewardUsed = (AppInfo.rewardNum >= 2) ? 2 : 1;
						mView.findViewWithTag("rewardText").setVisibility(View.VISIBLE);
						String rewardFormat = (rewardUsed == 1) ?
								WordingModels.wordingCurrent.canvas_preview_reward_format.replace(AppInfo.rewardPlural, AppInfo.rewardUnit) :
								WordingModels.wordingCurrent.canvas_preview_reward_format;
						((OptionText) mView.findViewWithTag("rewardTextContent")).setText(String.format(Locale.US, rewardFormat, rewardUsed));
						((OptionText) mView.findViewWithTag("rewardCost")).setText(String.format(Locale.US, "-%s%" + priceFormat, dollarSign, rewardUsed * surplusPrice));
						amountMsg += "Free tiles " + String.format(Locale.US, "-%s%" + priceFormat, dollarSign, rewardUsed * surplusPrice) + "(" + rewardUsed + " used, " + (AppInfo.rewardNum - rewardUsed) + " left);";
						// The reward amount is rounded to cents before it is subtracted, and the
						// result is rounded again.
						itemcurrency = (float) (Math.floor(Math.round((itemcurrency - (float) (Math.floor(Math.round(rewardUsed * surplusPrice * 100)) / 100)) * 100)) / 100);
					} else {
						mView.findViewWithTag("rewardText").setVisibility(View.GONE);
					}

					//apply coupon if any
					if (coupon > 0) {
						// This floors the stored coupon field itself, not just the displayed
						// value.
						if (currencyTruncate) {
							coupon = (float) Math.floor(coupon);
						}

						mView.findViewWithTag("couponText").setVisibility(View.VISIBLE);
						((OptionText) mView.findViewWithTag("couponCost")).setText(String.format(Locale.US, "-%s%" + priceFormat, dollarSign, coupon));
						amountMsg += "Coupon " + String.format(Locale.US, "-%s%" + priceFormat, dollarSign, coupon) + ";";
						itemcurrency = (float) (Math.floor(Math.round((itemcurrency - (float) (Math.floor(Math.round(coupon * 100)) / 100)) * 100)) / 100);
					} else {
						mView.findViewWithTag("couponText").setVisibility(View.GONE);
					}

					//apply tax, show it if it is not 0
					float tax = AppInfo.tax_ratio * itemcurrency;
					if (currencyTruncate) {
						tax = (float) (Math.floor(tax));
					}
					tax = (float) (Math.floor(Math.round(tax * 100)) / 100);
					String taxSt = String.format(Locale.US, "%.2f", tax);

					if (taxSt.equals("0.00")) {
						mView.findViewWithTag("taxText").setVisibility(View.GONE);
					} else {
						mView.findViewWithTag("taxText").setVisibility(View.VISIBLE);
						((OptionText) mView.findViewWithTag("taxCost")).setText(String.format(Locale.US, "%s%" + priceFormat, dollarSign, tax));
					}

					amountMsg += "Tax " + String.format(Locale.US, "%s%" + priceFormat, dollarSign, tax) + ";";
					// The total is rounded to cents and then truncated for whole-unit currencies.
					arranged = (float) (Math.floor(Math.round((itemcurrency + tax) * 100)) / 100);
					if (currencyTruncate) {
						arranged = (float) (Math.floor(arranged));
					}

					String checkOutCost = currencyCode.equals("JPY") ?
							String.format(Locale.US, "(%s%" + priceFormat + ")", dollarSign, arranged) :
							String.format(Locale.US, "(%s%" + priceFormat + ")", dollarSign, arranged);

					//fill checkout section
					String confirmText = WordingModels.wordingCurrent.canvas_preview_confirm_order + " " + checkOutCost;
					amountMsg += String.format(Locale.US, "%s%" + priceFormat + " in total;", dollarSign, arranged);
					order.cost = arranged;
					//add support card
					if (localeCountry.equals("JP") && AppInfo.support_card.length() > 0) {
						confirmText += "\n" + AppInfo.support_card;
						SpannableString ss = new SpannableString(confirmText);
						ss.setSpan(new RelativeSizeSpan(0.75f), confirmText.indexOf("\n"), confirmText.length(), 0);
						((TextView) mView.findViewWithTag("footerButton")).setText(ss);
					} else {
						((TextView) mView.findViewWithTag("footerButton")).setText(confirmText);
					}
				}
			}
		});
	}

	//check coupon
	void checkCoupon(final boolean displayFeedback) {
		// A coupon needs the same minimum order and an already priced summary. If either is
		// missing, any applied coupon is cleared and the summary redrawn.
		if ((meshNum < 3 && !(Main.localStorage.getString("receiverCountry", Main.localStorage.getString("geoCountry", "US")).equals("JP") && AppInfo.singleJP)) ||
            costPure == null) {
			(new Alert("alert")).setMsg(WordingModels.wordingCurrent.image_preview_coupon_not_enough_canvas).show();
			if (coupon > 0) {
				coupon = 0;
				updateOrderSummary();
			}
		} else {
			Main.mSpinner.start(WordingModels.wordingCurrent.spinner_checkCoupon);
			Util.updateLog("Check coupon");

            String orderCountry = "";
            // The country comes from the active address, else receiverCountry, else geoCountry,
            // defaulting to US.
            if (addressList.size() > 0) {
                orderCountry = addressList.getById(addressList.activeId).countryCode;
            } else {
                String localeSt = Main.localStorage.getString("receiverCountry", "");
                orderCountry = localeSt.length() > 0 ? localeSt : Main.localStorage.getString("geoCountry", "US");
            }

			Map<String, String> query = new HashMap<>(6);
			query.put("cpid", couponString);
			query.put("ver_no", "DROID_#_" + AppInfo.appVersion);
			// Products 501 and 502 are sent as 50, in the form "id:meshNum".
			query.put("product", ((ProductInfo.curProduct.productId == 501 || ProductInfo.curProduct.productId == 502) ? 50 : ProductInfo.curProduct.productId) + ":" + meshNum);
			// Rewards are taken off the amount, but shipping stays in it.
			query.put("amount", Float.toString(costPure - rewardUsed * surplusPrice));
            query.put("platform", "1");
            query.put("rec_country", orderCountry);

            Util.ajax(new Util.ajaxArgs(ServerURL.GET_COUPON_STATUS, query, null, 0), new Util.ajaxCallback() {
				public void success(String res) {
					Main.mSpinner.stop();
                    // When the response is not JSON, parsed stays false. The coupon then keeps its
                    // previous value, and the check that wants feedback says that it failed.
                    boolean parsed = false;
                    JSONObject json = null;
					try {
						json = new JSONObject(res);
                        parsed = true;
						if (json.getInt("flag") == 0) {
							coupon = Util.getJSONFloat(json, "coupon_num", 0);
                            // Coupon values are kept to whole cents.
                            coupon = (float)(Math.floor(Math.round(coupon * 100)) / 100);
						} else {
							coupon = 0;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					updateOrderSummary();
                    if (displayFeedback) {
                        (new Alert("alert")).setMsg(parsed ? Util.getJSONString(json, "msg", "") : WordingModels.wordingCurrent.order_fill_getCouponFailed).show();
                    } else {
                        //auto submit after check coupon
                        uploadOrder();
                    }
				}

				public void timeout(int j) {
					Util.updateLog("Check coupon with internet timeout");
					checkCouponFail(displayFeedback);
				}

				public void error(int j) {
					Util.updateLog("Check coupon with internet error");
					checkCouponFail(displayFeedback);
				}

				public void complete() {

				}

                public void onProgress(int size) {

                }
			});
		}
	}

	//check coupon (but a quick version)
	void checkCouponQuick() {
		// Silent variant: it shows no alert, never submits the order, and on timeout or error only
		// logs while keeping the current coupon.
		if ((meshNum < 3 && !(Main.localStorage.getString("receiverCountry", Main.localStorage.getString("geoCountry", "US")).equals("JP") && AppInfo.singleJP)) ||
                costPure == null) {
			if (coupon > 0) {
				coupon = 0;
				updateOrderSummary();
			}
		} else {
			Util.updateLog("Check coupon");

            String orderCountry = "";
            if (addressList.size() > 0) {
                orderCountry = addressList.getById(addressList.activeId).countryCode;
            } else {
                String localeSt = Main.localStorage.getString("receiverCountry", "");
                orderCountry = localeSt.length() > 0 ? localeSt : Main.localStorage.getString("geoCountry", "US");
            }

			Map<String, String> query = new HashMap<>(6);
			query.put("cpid", couponString);
			query.put("ver_no", "DROID_#_" + AppInfo.appVersion);
			query.put("product", ((ProductInfo.curProduct.productId == 501 || ProductInfo.curProduct.productId == 502) ? 50 : ProductInfo.curProduct.productId) + ":" + meshNum);
			query.put("amount", Float.toString(costPure - rewardUsed * surplusPrice));
            query.put("platform", "1");
            query.put("rec_country", orderCountry);

            Util.ajax(new Util.ajaxArgs(ServerURL.GET_COUPON_STATUS, query, null, 0), new Util.ajaxCallback() {
				public void success(String res) {
					Main.mSpinner.stop();
                    JSONObject json = null;
					try {
						json = new JSONObject(res);
						if (json.getInt("flag") == 0) {
							coupon = Util.getJSONFloat(json, "coupon_num", 0);
                            coupon = (float)(Math.floor(Math.round(coupon * 100)) / 100);
						} else {
							coupon = 0;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					updateOrderSummary();
				}

				public void timeout(int j) {
					Util.updateLog("Check coupon with internet timeout");
				}

				public void error(int j) {
					Util.updateLog("Check coupon with internet error");
				}

				public void complete() {

				}

                public void onProgress(int size) {

                }
			});
		}
	}

	//check coupon fail
	void checkCouponFail(boolean displayFeedback) {
		// The coupon is cleared and the summary redrawn before the spinner stops. Without
		// feedback, the order is still submitted with no coupon.
		coupon = 0;
		updateOrderSummary();
		Main.mSpinner.stop();
        if (displayFeedback)
            (new Alert("alert")).setMsg(WordingModels.wordingCurrent.order_fill_getCouponFailed).show();
        else {
            //auto submit after check coupon
            uploadOrder();
        }
	}

    void initFrame() {
        ArrayList<BorderColorInfo.BorderColor> borderColorList = BorderColorInfo.border.get(ProductInfo.curProduct.id);
        String[] borderSet = borderColorList.get(defaultBorder).set;
        curLayoutSetOdd = borderColorList.get(defaultBorder).layoutSetOdd;
        curLayoutSetEven = borderColorList.get(defaultBorder).layoutSetEven;

        // A book with fewer frames than pageNumMax gets pages added until it reaches pageNumMax.
        // An empty frame list skips this step.
        if (productGroup.equals("GROUP_BOOK") && frameList.size() > 0 && frameList.size() < pageNumMax) {
            int productNum = 2;

            // productNum is 3 for productId 3 or 6 and 2 for every other product.
            if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 6) {
                productNum = 3;
            }

            emptyFrame.clear();
            Util.updateLog("Add book page to " + pageNumMax + " due to selecting more images");
            allocateImage(frameList.lastId, frameList.size(), false, false, null, -1, productNum);

            // pageNum is synced to the frame count after allocation, and emptyFrame is rebuilt
            // from the padded list.
            ProductInfo.curProduct.pageNum = frameList.size();
            emptyFrame = frameList.filter(new FrameModels.modelCallbackBoolean() {
                @Override
                public boolean callback(FrameModels.FrameModel item) {
                    // Only the slots the layout shows are checked, and -1 marks an empty slot.
                    // contentImg must hold at least imgAreas.size() entries, or subList throws.
                    List<Integer> content = item.contentImg.subList(0, item.imgAreas.size());

                    if (content.indexOf(-1) != -1) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            });
        }

        if (replaceIdSet == null) {
            if (productName.equals("canvas6")) {
                if (frameList.size() == 0) {
                    allocateImage(frameList.lastId, frameList.size(), false, false, null, 0, 0);
                }
                else {
                    FrameModels.FrameModel previousFrame = frameList.get(0);

                    if (previousFrame != null) {
                        int previousBorder = previousFrame.borderId;
                        int previousLayout = previousFrame.layoutId;

                        // New canvas6 frames take the border and layout of frame 0, so every frame
                        // shares them.
                        allocateImage(frameList.lastId, frameList.size(), false, false, new BorderSet(new ArrayList<Integer>(Arrays.asList(previousBorder)), 1), previousLayout, 0);
                    }
                    else {
                        allocateImage(frameList.lastId, frameList.size(), false, false, null, 0, 0);
                    }
                }
            }
            else {
                allocateImage(frameList.lastId, frameList.size(), false, false, null, -1, 0);
            }

            if (productGroup.equals("GROUP_KEYCHAIN")) {
                // Frames are checked in pairs (0,1), (2,3) and so on. The second frame of each
                // pair is re-allocated with the first frame's border so both match. A trailing odd
                // frame is not checked.
                for (int i=1; i<frameList.size(); i+=2) {
                    if (frameList.get(i).borderId != frameList.get(i-1).borderId) {
                        frameItem = frameList.get(i);
                        allocateImage(0, i, true, false, new BorderSet(new ArrayList<Integer>(Arrays.asList(frameList.get(i-1).borderId)), 1), -1, 0);
                    }
                }
            }
        }
        else {
            emptyFrame.clear();
            updateImageInFrame();
        }

        // lastId becomes one past the last image id. For example, a last id of 41 gives 42.
        frameList.lastId = imageList.last().id + 1;
        ImageModels.setReplaceIdSet(null);

        genFrameList = new ArrayList<>();
        for (int i=0; i<frameList.size(); ++i) {
            // A frame needs a new thumbnail if it has none or if AppInfo.changeLayout is set. Its
            // uploaded and checked flags are reset so it is processed again.
            if (frameList.get(i).thumbURL == null || AppInfo.changeLayout) {
                genFrameList.add(i);
                frameList.get(i).uploaded = false;
                frameList.get(i).checked = false;
            }
        }

        // Analytics events are sent only while a Context is available.
        if (getContext() != null) {
            /* === FB logger === */
            String productName = ProductInfo.curProduct.nameShort;
            String productID = String.valueOf(ProductInfo.curProduct.productId);

            AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
            Bundle fbParams = new Bundle();
            fbParams.putString("fb_content", productName);
            fbParams.putString("fb_content_id", productID);
            logger.logEvent("fb_mobile_add_to_cart", fbParams);

            /* === AppsFlyer === */
            if (AppInfo.useAppsFlyer) {
                Map<String, Object> eventValues = new HashMap<String, Object>();
                eventValues.put("af_content_type", productName);
                eventValues.put("af_content_id", productID);
                AppsFlyerLib.getInstance().trackEvent(getContext(), "af_add_to_cart", eventValues);
            }

            /* === Firebase === */
            Bundle params = new Bundle();
            params.putString("item_name", productName);
            params.putString("item_id", productID);
            Main.mFirebaseAnalytics.logEvent("add_to_cart", params);
        }

        if (goRearrangeFirst) {
            goRearrange();
        }
        else if (goCanvasPreview) {
            // If no thumbnails are pending, the preview is shown at once. Otherwise the spinner
            // starts and generation begins at the first pending frame.
            if (genFrameList.size() == 0) {
                Util.NewLog("ImagePreview", "Preview Ready");
                updateOrderSummary();
                updateCanvasPreview();

                if (couponString.length() > 0 && AppInfo.couponEnable) {
                    checkCouponQuick();
                }
            }
            else {
                Main.mSpinner.start();
                curFrameOrder = genFrameList.get(0);
                switchFrame(true);
            }
        }
        else {
            // Only when switchToCover is set does the view jump to frame 0. Otherwise
            // curFrameOrder stays as it was.
            if (switchToCover) {
                /* === Cover Page === */
                curFrameOrder = 0;
            }

            switchFrame(true);
        }
    }

    void updateImageInFrame() {
        for (int replaceID : replaceIdSet) {
            // This finds the frame whose contentImg holds this id, where -999 stands for the
            // newest image.
            curFrameOrder = frameList.findIndex(new FrameModels.modelCallbackBoolean() {
                @Override
                public boolean callback(FrameModels.FrameModel item) {
                    if (item.contentImg.indexOf(replaceID) != -1) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            });

            frameItem = frameList.get(curFrameOrder);
            ImageModels.ImageModel imageItem;

            /* === Image that will replace current === */
            if (replaceID == -999) {
                // -999 takes the last image in imageList. Its real id is written into the slot
                // further down.
                imageItem = imageList.last();
            }
            else {
                imageItem = imageList.getById(replaceID);
            }

            ArrayList<FrameModels.FrameModel.TransformImg> imgTransformList = frameItem.transformImg;
            int index = frameItem.contentImg.indexOf(replaceID);

            frameItem.uploaded       = false;
            frameItem.thumbNeedUpdate = true;
            // The new image starts with rotation 0 and takes its metadata from the image model.
            frameItem.rotateImg.set(index, 0);
            frameItem.image_ISO.set(index, imageItem.image_ISO);
            frameItem.model_name.set(index, imageItem.model_name);
            frameItem.original_width.set(index, imageItem.original_width);
            frameItem.original_height.set(index, imageItem.original_height);
            frameItem.date_time.set(index, imageItem.text);

            // This pads transformImg with nulls until index is a valid position, so set() cannot
            // throw. For example, with index 2 and size 1, two nulls are added.
            for (int i=0; i<=index; ++i) {
                if (imgTransformList.size() <= index) {
                    imgTransformList.add(null);
                }
            }

            // A null transform drops the previous image's transform for this slot.
            imgTransformList.set(index, null);

            if (replaceID == -999) {
                frameItem.contentImg.set(index, imageItem.id);
            }

            // canvas6 keeps the frame's layout. Other products pass -1, and both keep the frame's
            // border.
            if (productName.equals("canvas6")) {
                allocateImage(0, curFrameOrder, true, true, new BorderSet(new ArrayList<Integer>(Arrays.asList(frameItem.borderId)), 1), frameItem.layoutId, 0);
            }
            else {
                allocateImage(0, curFrameOrder, true, true, new BorderSet(new ArrayList<Integer>(Arrays.asList(frameItem.borderId)), 1), -1, 0);
            }
        }
    }

    /* === Canvas Preview ============================= */

    void toggleCanvasPreview() {
        // This method touches views and animations, so the work is posted to the UI thread.
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (filterBarVisible) {
                    toggleFilterBar();
                    hideFilterStrength(false);
                }

                if (thumbGalleryVisible) {
                    toggleThumbGallery();
                }

                PicassoTool.clearCache(PicassoView.mPicasso);

                // A hint flag is re-read from storage only while it is still true. Once it is
                // false, it stays false for this page.
                if (showTapHint) {
                    showTapHint = Main.localStorage.getBoolean("tapHint", true);
                }

                if (showFilterTapHint) {
                    showFilterTapHint = Main.localStorage.getBoolean("tapHintFilter", true);
                }

                if (canvasPreviewVisible) {
                    if (mAdapterP != null) {
                        mAdapterP.clearAnimationAll();
                    }

                    mCanvasPreview.startAnimation(hideCanvasPreivew);

                    if (productName.equals("canvas6")) {
                        toggleSubBorderBar(frameItem.borderId, 100);
                    }
                }
                else {
                    boolean needGenerate = false;

                    // Only canvas6 rechecks pending thumbnails before opening the preview.
                    if (productName.equals("canvas6")) {
                        /* === Check Canvas Preview Image === */
                        genFrameList = new ArrayList<>();
                        for (int i=0; i<frameList.size(); ++i) {
                            if (frameList.get(i).thumbURL == null || AppInfo.changeLayout) {
                                genFrameList.add(i);
                                frameList.get(i).uploaded = false;
                                frameList.get(i).checked = false;
                            }
                        }

                        if (genFrameList.size() > 0) {
                            needGenerate = true;
                        }
                    }

                    // Setting goCanvasPreview with thumbReady false makes the frame switch
                    // generate the pending thumbnails for the preview.
                    if (needGenerate) {
                        thumbReady = false;
                        goCanvasPreview = true;
                        Main.mSpinner.start();
                        curFrameOrder = genFrameList.get(0);
                        switchFrame(true);
                    }
                    else if (thumbUpdate || showFilterTapHint) {
                        if (mAdapterP != null) {
                            mAdapterP.notifyDataSetChanged();
                        }
                    }

                    updateOrderSummary();

                    /* === Check Coupon Code === */
                    if (couponString.length() > 0 && AppInfo.couponEnable) {
                        checkCouponQuick();
                    }

                    mCanvasPreview.startAnimation(showCanvasPreview);
                    // The preview opens scrolled to the frame currently being edited.
                    mRecyclerViewP.scrollToPosition(curFrameOrder);
                }

                thumbUpdate = false;
                // The visibility flag flips after either branch runs. The button bar and the footer
                // tabs are hidden while the preview is visible and shown again when it closes.
                canvasPreviewVisible = !canvasPreviewVisible;
                buttonBarWrapper.setVisibility(canvasPreviewVisible ? View.INVISIBLE : View.VISIBLE);
                mView.findViewById(R.id.image_preview_footer).setVisibility(canvasPreviewVisible ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    public interface listCallback {
        boolean callback(FrameModels.FrameModel item);
    }

    public interface listCallbackInt {
        int callback(int v);
    }

    class FitResult {
        FitResult(int fitId, int userFitId, int lastId) {
            this.fitId = fitId;
            this.userFitId = userFitId;
            this.lastId = lastId;
        }

        int fitId;
        int userFitId;
        int lastId;
    }

    void allocateImage(final int curImageId, int inputFrameOrdeer, boolean updateOnly, boolean duplicate, final BorderSet inputBorderSet, int forceLayout, int insertOrder) {
        String pageOrientation = null;
        // This is the order from before the call, never negative. It is restored at the end when
        // pages ran out before the images did.
        int recoverEnd = curFrameOrder < 0 ? 0 : curFrameOrder;
        BorderSet borderSet = inputBorderSet;
        curFrameOrder = inputFrameOrdeer;
        int idxInImage = imageList.findIndex(new ImageModels.modelCallback() {
            @Override
            public boolean callback(ImageModels.ImageModel md) {
                return md.id >= curImageId;
            }
        });
        if(idxInImage==-1)
            idxInImage = imageList.size();
        int idxInImageMax = imageList.size();
        int numPerPage = 1;
        int nextPageOrder = curFrameOrder;
        if(productGroup.equals("GROUP_CALENDAR")||productGroup.equals("GROUP_BOOK")) {
            if(frameList.size()<pageNumMax){
                pageOrientation = bookLayout;
                // For calendars and books that still have room, this lifts the image limit so
                // pages keep being made up to pageNumMax. Pages with no image left get emptyImage
                // and -1 in their slots.
                idxInImageMax = 99999;
            }
        }
        if(idxInImage==idxInImageMax)
            nextPageOrder = 0;

        // An update keeps the id of the frame at nextPageOrder. New frames take the highest id
        // plus one, or 0 when the list is empty.
        int frameId = updateOnly?frameList.get(nextPageOrder).id:(frameList.size()>0?frameList.maxBy(new FrameModels.modelCallbackInt() {
            @Override
            public int callback(FrameModels.FrameModel item) {
                return item.id;
            }
        })+1:0);

        boolean addOne = true;

        // Update frames come first, and addOne stops new pages from being added once they are
        // done. Otherwise, filling starts at the first page with a free slot.
        if(updateFrame.size()>0){
            curFrameOrder = frameList.indexOf(updateFrame.get(0));
            addOne = false;
        }else if(emptyFrame.size()>0){
            nextPageOrder = frameList.indexOf(emptyFrame.get(0));
            curFrameOrder = nextPageOrder;
        }
        // New pages are made while images remain and there is room, a free slot, or updateOnly is
        // set. Update frames force extra passes until all are used up, even when addOne is false.
        while(((idxInImage<idxInImageMax && (frameList.size()<pageNumMax||emptyFrame.size()>0||updateOnly))&&addOne)||updateFrame.size()>0) {
            FrameModels.FrameModel emptyFrameItem = null;
            if(emptyFrame.size()>0){
                emptyFrameItem = findFrame(emptyFrame, new listCallback() {
                    @Override
                    public boolean callback(FrameModels.FrameModel item) {
                        // A frame has a free slot if -1 appears among its first imgAreas.size()
                        // entries. contentImg must be at least that long.
                        return item.contentImg.subList(0,item.imgAreas.size()).indexOf(-1)!=-1;
                    }
                });
                if(emptyFrameItem!=null){
                    frameId = emptyFrameItem.id;
                    curFrameOrder = frameList.indexOf(emptyFrameItem);
                }else{
                    // With no free slot left, later passes append new pages, or stop at
                    // pageNumMax.
                    emptyFrame.clear();
                    if(frameList.size()<pageNumMax){
                        curFrameOrder = frameList.size();
                        frameId = frameList.maxBy(new FrameModels.modelCallbackInt() {
                            @Override
                            public int callback(FrameModels.FrameModel item) {
                                return item.id;
                            }
                        }) + 1;
                    }else{
                        break;
                    }
                }

            }
            FrameModels.FrameModel sourceFrame = null;
            if(updateFrame.size()>0){
                sourceFrame = updateFrame.get(0);
                // Each pass uses up one update frame, which bounds the loop.
                updateFrame.remove(0);

                frameId = sourceFrame.id;
                curFrameOrder = frameList.indexOf(sourceFrame);
                frameItem = sourceFrame;
            }

            String useOrientation = pageOrientation;
            //page index used to pick the border
            int parsePageIdx = insertOrder==0?curFrameOrder:frameList.size()-insertOrder+1;

            updateBorderPreset(parsePageIdx,false,false);
            // The first and last pages, and the "photo" orientation, keep the preset border.
            if(useOrientation!=null&&!useOrientation.equals("photo")&&!(parsePageIdx==0||parsePageIdx==pageNumMax-1)){
                String findName;
                if(parsePageIdx==1){
                    findName = "yearcal";
                } else if(parsePageIdx>=2&&parsePageIdx<=13){
                    int useYear = AppInfo.calendarInfo.startYear;
                    // This rolls past month 12 into the next year. For example, startMonth 11 on
                    // page 5 gives month 14, which becomes month 2 of the following year.
                    int useMonth = AppInfo.calendarInfo.startMonth+parsePageIdx-2;
                    while(useMonth>12){
                        useMonth-=12;
                        ++useYear;
                    }
                    // The year is zero-padded to 4 digits and the month to 2, so month 2 becomes
                    // "02".
                    findName = String.format("%04d",useYear)+String.format("%02d",useMonth);
                }else if(parsePageIdx>=14&&parsePageIdx<=34){
                    findName = "weekcal";
                }else if(parsePageIdx==pageNumMax-2){
                    findName = "book5-icon-00";
                }else{
                    findName = "icon-book5-small";
                }
                for (int tt = 0; tt < curBorderInfo.size(); ++tt) {
                    if (curBorderInfo.get(tt).imagePure.equals(findName)) {
                        // This writes into the shared border set, so the choice carries over to
                        // later pages and calls. If no name matches, entry 0 keeps its old value.
                        borderSet.set.set(0, tt);
                        break;
                    }
                }
                borderSet.setNum = 1;
            }else{
                // canvas6 keeps the border set passed in, when there is one.
                if(!updateOnly&&!(productName.equals("canvas6")&&borderSet!=null))
                    borderSet = curBorderSet;
            }

            // This keeps the stored border index within the border list.
            if(frameItem!=null&&frameItem.borderId>=curBorderInfo.size())
                frameItem.borderId = curBorderInfo.size()-1;
            // An update frame keeps its own border through a one-entry set.
            if(sourceFrame!=null){
                borderSet = new BorderSet();
                borderSet.set = new ArrayList<Integer>();
                borderSet.set.add(frameItem.borderId);
                borderSet.setNum = 1;
            }
            // The border cycles through the first setNum entries of the set by page index. For
            // example, setNum 3 and page 7 give entry 1. An entry of -1 falls back to entry 0.
            int bodrerId = borderSet.set.get(parsePageIdx%borderSet.setNum);
            if(bodrerId==-1)
                bodrerId = borderSet.set.get(0);

            ArrayList<Integer> contentImg = new ArrayList<Integer>();
            ArrayList<FrameModels.FrameModel.ContentTxt> contentTxt = new ArrayList<FrameModels.FrameModel.ContentTxt>();
            ArrayList<FrameModels.FrameModel.FilterParams> filterImg = new ArrayList<FrameModels.FrameModel.FilterParams>();
            ArrayList<Integer> rotateImg = new ArrayList<Integer>();
            ArrayList<FrameModels.FrameModel.TransformImg> transformImg = new ArrayList<FrameModels.FrameModel.TransformImg>();
            int imgCount = 1;
            ArrayList<Integer> image_ISO = new ArrayList<Integer>();
            ArrayList<String> model_name = new ArrayList<String>();
            ArrayList<Integer> original_width = new ArrayList<Integer>();
            ArrayList<Integer> original_height = new ArrayList<Integer>();
            ArrayList<String> date_time = new ArrayList<String>();
            String orientation = "";
            // These lists are the frame's own objects, so growing them below changes the frame
            // directly.
            if(updateOnly||sourceFrame!=null){
                contentImg = frameItem.contentImg;
                contentTxt = frameItem.contentTxt;
                filterImg = frameItem.filterImg;
                rotateImg = frameItem.rotateImg;
                transformImg = frameItem.transformImg;
                imgCount = frameItem.count;
                image_ISO = frameItem.image_ISO;
                model_name = frameItem.model_name;
                original_width = frameItem.original_width;
                original_height = frameItem.original_height;
                date_time = frameItem.date_time;
                FrameModels.Layout frameLayout = null;
                if(forceLayout!=-1){
                    int forceMax = curBorderInfo.get(bodrerId).layouts.size();
                    // forceLayout wraps around the layout count. For example, 5 with 3 layouts
                    // gives layout 2.
                    if(forceLayout>=forceMax)
                        forceLayout = forceLayout%forceMax;
                    frameLayout = curBorderInfo.get(bodrerId).layouts.get(forceLayout);
                }else
                    frameLayout = curBorderInfo.get(bodrerId).layouts.get(0);
                int numPhotos = frameLayout.imgPos.size();

                // Lists only grow to match the layout's photo count; surplus entries from a larger
                // old layout are kept. New slots start empty, at 100 by 100.
                if(numPhotos!=contentImg.size()) {
                    if (numPhotos > contentImg.size()) {//add more
                        for (int addId = contentImg.size(); addId < numPhotos; ++addId) {
                            contentImg.add(-1);
                            filterImg.add(new FrameModels.FrameModel.FilterParams());
                            rotateImg.add(0);
                            transformImg.add(null);
                            image_ISO.add(0);
                            model_name.add("");
                            original_width.add(100);
                            original_height.add(100);
                            date_time.add("");
                        }
                    }
                }
                int startI = numPhotos;
                int EndI = frameItem.layout.imgPos.size();
                if(startI>EndI){
                    startI = frameItem.layout.imgPos.size();
                    EndI = numPhotos;
                }

                //look up the images between the old and the new layout size
                for (int ii = startI; ii < EndI; ++ii) {
                    if (contentImg.get(ii)!=-1)
                        imageList.getById(contentImg.get(ii));
                }
                ArrayList<FrameModels.Layout.TextPos> textPos = frameLayout.textPos;

                int textPosNum = textPos.size();
                if(textPosNum > contentTxt.size()){
                    FontInfo defaultFontInfo = new FontInfo();

                    for(int ii=contentTxt.size();ii<textPosNum;++ii){
                        final int[] listSize = frameLayout.textPos.get(ii).size;

                        String realAlign = "1";
                        String orientAlign = "1";
                        if(frameLayout.textPos.get(ii).orientation==0){
                            orientAlign = "0";
                        }
                        // In book5, inner pages get align "2", and the last page keeps "1"
                        // whatever the text orientation. photosticker always uses "2".
                        if(productName.equals("book5")){
                            if(parsePageIdx==frameList.size()-1);
                            else if(parsePageIdx>0&&parsePageIdx<frameList.size()-1)
                                realAlign = "2";
                            else
                                realAlign = orientAlign;
                        }else
                            realAlign = orientAlign;
                        if(productName.equals("photosticker"))
                            realAlign = "2";

                        if(applyFont!=null)
                            defaultFontInfo = applyFont;
                        else {
                            // This takes the middle entry of the size list: index 2 for both 5 and
                            // 4 entries.
                            defaultFontInfo.size = listSize[(int)Math.floor(listSize.length/2.0f)];
                            defaultFontInfo.font = defaultFont;
                            defaultFontInfo.color = "";
                            defaultFontInfo.align = realAlign;
                        }

                        final FontInfo finalDefaultFontInfo = defaultFontInfo;

                        // The callback scores each offered size by its distance from the default,
                        // so the nearest size is used.
                        contentTxt.add(new FrameModels.FrameModel.ContentTxt("",defaultFontInfo.font,minBy(textPos.get(ii).size, new listCallbackInt() {
                            @Override
                            public int callback(int v) {
                                return Math.abs(v-finalDefaultFontInfo.size);
                            }
                        }),defaultFontInfo.color,defaultFontInfo.align));
                    }
                }
                // The string holds one character per photo area. A rotation of 1 or 3 swaps P and
                // L; S is left as it is. findFitLayout matches layouts against this string.
                for(int tt=0;tt<numPhotos;++tt){
                    String imageOrientation = contentImg.get(tt)!=-1?imageList.getById(contentImg.get(tt)).orientation:emptyImage.orientation;
                    int isRotate = rotateImg.get(tt);
                    if(!imageOrientation.equals("S")&&(isRotate==1||isRotate==3)){
                        if(imageOrientation.equals("P"))
                            imageOrientation = "L";
                        else
                            imageOrientation = "P";
                    }
                    orientation += imageOrientation;
                }
            }else {
                // This never places more images than remain before idxInImageMax.
                if(idxInImage+numPerPage>idxInImageMax)
                    numPerPage = idxInImageMax-idxInImage;
                if(emptyFrameItem!=null) {//fill the free slots of an existing page
                    frameItem = emptyFrameItem;
                    bodrerId = emptyFrameItem.borderId;
                    // Setting setNum to the whole set length means the fallback further down tries
                    // no other border when an existing page is filled.
                    borderSet.setNum = borderSet.set.size();
                    contentImg = frameItem.contentImg;
                    contentTxt = frameItem.contentTxt;
                    filterImg = frameItem.filterImg;
                    rotateImg = frameItem.rotateImg;
                    transformImg = frameItem.transformImg;
                    imgCount = frameItem.count;
                    image_ISO = frameItem.image_ISO;
                    model_name = frameItem.model_name;
                    original_width = frameItem.original_width;
                    original_height = frameItem.original_height;
                    date_time = frameItem.date_time;
                    String curOrientation = "";
                    for(int tt=0;tt<frameItem.imgAreas.size();++tt){
                        String imageOrientation = contentImg.get(tt)!=-1?imageList.getById(contentImg.get(tt)).orientation:emptyImage.orientation;
                        int isRotate = rotateImg.get(tt);
                        if(!imageOrientation.equals("S")&&(isRotate==1||isRotate==3)){
                            if(imageOrientation.equals("P"))
                                imageOrientation = "L";
                            else
                                imageOrientation = "P";
                        }
                        curOrientation += imageOrientation;
                    }
                    char[] orientationChars = curOrientation.toCharArray();
                    for (int ii = 0; ii < numPerPage; ++ii) {
                        // Each pass fills the first remaining -1 slot, so images go into free
                        // slots in order.
                        int emptyIdx = contentImg.indexOf(-1);
                        ImageModels.ImageModel curImageItem = idxInImage+ii<imageList.size()?imageList.get(idxInImage+ii):null;
                        if (curImageItem == null) {
                            curImageItem = emptyImage;
                            contentImg.set(emptyIdx, -1);
                        } else
                            contentImg.set(emptyIdx, curImageItem.id);
                        // orientationChars is indexed by slot, so this keeps the orientation
                        // string in step with the slot just filled.
                        orientationChars[emptyIdx] = curImageItem.orientation.charAt(0);

                        image_ISO.set(emptyIdx, curImageItem.image_ISO);
                        model_name.set(emptyIdx, curImageItem.model_name);
                        original_width.set(emptyIdx, curImageItem.original_width);
                        original_height.set(emptyIdx, curImageItem.original_height);
                        date_time.set(emptyIdx, curImageItem.text);

                        // filterImg and transformImg can be shorter than contentImg, so they are
                        // padded up to the slot being filled.
                        for (int jj = filterImg.size(); jj <= emptyIdx; ++jj)
                            filterImg.add(new FrameModels.FrameModel.FilterParams());
                        filterImg.set(emptyIdx, new FrameModels.FrameModel.FilterParams());
                        rotateImg.set(emptyIdx, 0);
                        for (int jj = 0; jj <= emptyIdx; ++jj) {
                            if (transformImg.size() - 1 < jj)
                                transformImg.add(null);
                        }
                    }
                    orientation = new String(orientationChars);
                } else {
                    frameItem = new FrameModels.FrameModel();
                    for (int ii = 0; ii < numPerPage; ++ii) {
                        ImageModels.ImageModel curImageItem = idxInImage+ii<imageList.size()?imageList.get(idxInImage+ii):null;
                        // Inserted pages always start blank.
                        if (curImageItem == null || insertOrder > 0) {
                            curImageItem = emptyImage;
                            contentImg.add(-1);
                        } else
                            contentImg.add(curImageItem.id);
                        orientation += curImageItem.orientation;

                        image_ISO.add(curImageItem.image_ISO);
                        model_name.add(curImageItem.model_name);
                        original_width.add(curImageItem.original_width);
                        original_height.add(curImageItem.original_height);
                        date_time.add(curImageItem.text);

                        filterImg.add(new FrameModels.FrameModel.FilterParams());
                        rotateImg.add(0);
                    }
                    imgCount = 1;
                }
            }

            BorderInfo curBorder = curBorderInfo.get(bodrerId);
            FitResult fitResult = findFitLayout(curBorder, orientation, updateOnly, duplicate, forceLayout,parsePageIdx);
            int curLayoutId = fitResult.fitId;
            int expectedId = fitResult.userFitId;
            int triedLayoutId = fitResult.lastId;

            // If the first border has no fitting layout, the borders past setNum are tried in
            // order. If none fits, the last layout tried in the first search is used.
            if(curLayoutId==-1){
                if(!updateOnly&&borderSet.setNum<borderSet.set.size()){
                    for(int newSet =borderSet.setNum;newSet<borderSet.set.size();++newSet) {
                        bodrerId = borderSet.set.get(newSet);
                        curBorder = curBorderInfo.get(bodrerId);
                        fitResult = findFitLayout(curBorder, orientation, updateOnly, duplicate, forceLayout,parsePageIdx);
                        curLayoutId = fitResult.fitId;
                        expectedId = fitResult.userFitId;
                        if(curLayoutId!=-1)
                            break;
                        curLayoutId = triedLayoutId;
                    }
                }else
                    curLayoutId = triedLayoutId;
            }
            // A layout matching the user's choice wins over the fitted one. Otherwise, transforms
            // are dropped when the layout type changes, because they belong to the old geometry.
            if(expectedId!=-1)
                curLayoutId = expectedId;
            else{
                if(curLayoutId==-1||!frameItem.layout.type.equals(curBorder.layouts.get(curLayoutId).type))
                    transformImg.clear();
            }

            FrameModels.Layout curLayout = curBorder.layouts.get(curLayoutId);
            curLayout.borderName = curBorder.imagePure;
            borderToOutline(curLayout,parsePageIdx);
            final float ratio = canvasParam.outlineRatio;
            final float borderRatio = canvasParam.borderRatio;
            int canvasWidth = curLayout.size.width;
            int canvasHeight = curLayout.size.height;
            ArrayList<FrameModels.FrameModel.ImgArea> imgAreas = new ArrayList<FrameModels.FrameModel.ImgArea>();
            for(int i=0;i<curLayout.imgPos.size();++i){
                float cropLeft = 0;
                float cropRight = 0;
                float cropTop = 0;
                float cropBottom = 0;
                float deltaX = 0;
                float deltaY = 0;
                // The image area is measured inside the clip margins (clip 0..3 are left, right,
                // top, bottom). For example, clip left 20 with x 15 gives cropLeft 5 and deltaX 0.
                if(curLayout.imgPos.get(i).x>curLayout.clip[0]){
                    deltaX = curLayout.imgPos.get(i).x - curLayout.clip[0];
                }else{
                    cropLeft = (curLayout.clip[0]) - curLayout.imgPos.get(i).x;
                }

                if (curLayout.imgPos.get(i).y > curLayout.clip[2]) {
                    deltaY = curLayout.imgPos.get(i).y - curLayout.clip[2];
                } else {
                    cropTop = (curLayout.clip[2]) - curLayout.imgPos.get(i).y;
                }

                if(canvasWidth-curLayout.clip[1]>curLayout.imgPos.get(i).x+curLayout.imgPos.get(i).w){
                    cropRight = 0;
                } else {
                    cropRight = curLayout.imgPos.get(i).x + curLayout.imgPos.get(i).w - canvasWidth + curLayout.clip[1];
                }
                if(canvasHeight-curLayout.clip[3]>curLayout.imgPos.get(i).y+curLayout.imgPos.get(i).h){
                    cropBottom = 0;
                } else {
                    cropBottom = curLayout.imgPos.get(i).y+curLayout.imgPos.get(i).h-canvasHeight + curLayout.clip[3];
                }

                // Offsets and sizes scale by borderRatio, then shift by the outline offset scaled
                // by outlineRatio.
                imgAreas.add(new FrameModels.FrameModel.ImgArea(deltaX*borderRatio + outlineInfo[0]*ratio, deltaY*borderRatio + outlineInfo[1]*ratio,(curLayout.imgPos.get(i).w-cropLeft-cropRight)*borderRatio, (curLayout.imgPos.get(i).h-cropTop-cropBottom)*borderRatio));
            }
            frameItem.id = frameId;
            frameItem.width = canvasWidth;
            frameItem.height = canvasHeight;
            frameItem.borderImg = new FrameModels.FrameModel.BorderImg(false,"");
            frameItem.addOnImg = "";
            frameItem.thumbURL = null;
            frameItem.thumbNeedUpdate = true;
            frameItem.borderId = bodrerId;
            frameItem.layout = curLayout;
            frameItem.layoutId = curLayoutId;
            frameItem.contentImg = contentImg;
            frameItem.filterImg = filterImg;
            frameItem.rotateImg = rotateImg;
            frameItem.transformImg = transformImg;
            frameItem.contentTxt = contentTxt;
            frameItem.imgAreas = imgAreas;
            frameItem.count = imgCount;
            frameItem.image_ISO = image_ISO;
            frameItem.model_name = model_name;
            frameItem.original_width = original_width;
            frameItem.original_height = original_height;
            frameItem.date_time = date_time;
            frameItem.checked = false;
            frameItem.uploaded = false;
            frameItem.lowRes = false;
            frameItem.needUpdate = false;

            // With updateOnly, only a single frame is rebuilt and nothing is added to the list.
            if(updateOnly)
                break;
            // Update and refill frames are already in the list, so only new frames are added.
            // Clearing frameItem makes the next pass build a new one.
            if(sourceFrame==null) {
                if(insertOrder==0)
                    frameList.add(frameItem);
                else
                    frameList.add(frameList.size() - insertOrder + 1, frameItem);
                frameItem = null;
                idxInImage += numPerPage;
                frameId += 1;
                curFrameOrder++;
            }
        }
        insertDelta = 0;

        emptyFrame.clear();
        // When pages hit pageNumMax with images left, the earlier order is restored. Otherwise the
        // view moves to the first page touched, shifted for insertion.
        if(curFrameOrder==pageNumMax&&idxInImage<imageList.size())
            curFrameOrder = recoverEnd;
        else if(insertOrder==0)
            curFrameOrder = nextPageOrder;
        else
            curFrameOrder = nextPageOrder - insertOrder + 1;

        // The order is clamped into the list's range before the frame is read.
        if(curFrameOrder<0)
            curFrameOrder = 0;
        if(curFrameOrder>=frameList.size())
            curFrameOrder = frameList.size()-1;
        updateBorderPreset(curFrameOrder,false,false);
        frameItem = frameList.get(curFrameOrder);

        updateFrameInCanvas();
    }

    /**
     * Picks layout indexes of bInfo for the frame at this order. fitId is the first candidate
     * whose condensed type equals mode (-1 if none), userFitId is the first candidate with exactly
     * the frame's type (-1 if none) and lastId is a candidate whose condensed type contains "S".
     */
    FitResult findFitLayout(BorderInfo bInfo, String mode, boolean mustSameType, boolean keepOriginalLayout, int singleLayout, int order) {
        int loopTimes = 0, bIndex = -1, userFitIndex = -1, lastFitIndex = -1;
        int curLayoutNums = bInfo.layouts.size();
        FrameModels.Layout frameLayout = frameItem.layout;
        String involotileImageName = "";
        ArrayList<Integer> tmpIndexInfo = new ArrayList<>();
        ArrayList<Integer> tmpIndexInfoS = new ArrayList<>();
        ArrayList<Integer> involotileLayoutSet = new ArrayList<>();

        if (singleLayout == -1) {
            if (productGroup.equals("GROUP_CALENDAR")) {
                // Calendar pages after the cover draw from the odd or even layout set unless the
                // first layout already holds more than one image.
                if (order == 0 || bInfo.layouts.get(0).imgPos.size() > 1) {
                    loopTimes = curLayoutNums;
                    involotileLayoutSet.clear();
                    for (int index = 0; index < loopTimes; index++) {
                        involotileLayoutSet.add(index);
                    }
                } else {
                    if (order % 2 == 1) {
                        involotileLayoutSet.clear();
                        for (int index = 0; index < curLayoutSetOdd.length; index++) {
                            involotileLayoutSet.add(curLayoutSetOdd[index]);
                        }
                    } else {
                        involotileLayoutSet.clear();
                        for (int index = 0; index < curLayoutSetEven.length; index++) {
                            involotileLayoutSet.add(curLayoutSetEven[index]);
                        }
                    }
                    loopTimes = involotileLayoutSet.size();
                }
            } else {
                loopTimes = curLayoutNums;
                involotileLayoutSet.clear();
                for (int index = 0; index < loopTimes; index++) {
                    involotileLayoutSet.add(index);
                }
            }
        } else {
            // An out-of-range singleLayout wraps, e.g. 5 with 3 layouts gives layout 2.
            if (singleLayout >= curLayoutNums) {
                singleLayout = singleLayout % curLayoutNums;
            }
            loopTimes = 1;
            involotileLayoutSet.clear();
            involotileLayoutSet.add(singleLayout);
        }

        // A frame that already holds several images keeps its own layout, and this overrides every
        // candidate set chosen above.
        if (keepOriginalLayout && frameLayout.imgPos.size() > 1) {
            loopTimes = 1;
            involotileLayoutSet.clear();
            involotileLayoutSet.add(frameItem.layoutId);
        }

        for (int index = 0; index < loopTimes; index++) {
            curLayoutNums = involotileLayoutSet.get(index);
            involotileImageName = "";
            // Keeps every second character of the type, e.g. "A-B-C" becomes "ABC".
            for (int k = 0; k < bInfo.layouts.get(curLayoutNums).type.length(); k = k + 2) {
                involotileImageName += bInfo.layouts.get(curLayoutNums).type.charAt(k);
            }
            if (mode.equals(involotileImageName)) {
                tmpIndexInfo.add(curLayoutNums);
            }
            if (involotileImageName.contains("S")) {
                tmpIndexInfoS.add(curLayoutNums);
            }
            // The break ends the scan, so candidates after the exact type match are never added to
            // the mode or "S" lists.
            if (!keepOriginalLayout && mustSameType && frameLayout.type.equals(bInfo.layouts.get(curLayoutNums).type)) {
                userFitIndex = curLayoutNums;
                break;
            }
        }
        if (tmpIndexInfo.size() > 0) {
            // Order rotates through the matches, e.g. 3 matches at order 4 picks the second.
            bIndex = tmpIndexInfo.get(order % tmpIndexInfo.size());
        }
        if (tmpIndexInfoS.size() > 0) {
            lastFitIndex = tmpIndexInfoS.get(order % tmpIndexInfoS.size());
        } else {
            // Without any "S" candidate the last scanned candidate is used.
            lastFitIndex = involotileLayoutSet.get(loopTimes - 1);
        }
        return new FitResult(bIndex, userFitIndex, lastFitIndex);
    }

    /**
     * Sets clipInfo, outlineInfo and canvasParam.borderRatio for one layout. Order -1 means the
     * current frame; odd and even orders are opposite book pages.
     */
    void borderToOutline(FrameModels.Layout frameLayout, int order) {

        if (order == -1) {
            order = curFrameOrder;
        }
        // find clip info
        // only book allow different clip size on left/right
        if (productGroup.equals("GROUP_BOOK")) {
            if (frameLayout.outlineNameL.length() > 0 && frameLayout.outlineNameR.length() > 0) {
                // Products 3/6 and 2/4 mirror each other, so an odd page takes the right clip on
                // one and the left clip on the other. Any other product keeps the previous
                // clipInfo.
                if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 6) {
                    if (order % 2 == 1) {
                        clipInfo = ClipInfo.book3.right;
                    } else {
                        clipInfo = ClipInfo.book3.left;
                    }
                } else if (ProductInfo.curProduct.productId == 2 || ProductInfo.curProduct.productId == 4) {
                    if (order % 2 == 1) {
                        clipInfo = ClipInfo.book2.left;
                    } else {
                        clipInfo = ClipInfo.book2.right;
                    }
                }
                // This runs after the side is chosen, so border 0 or product 5 always clears the
                // clip.
                if (frameItem.borderId == 0) {
                    clipInfo = new int[] {0, 0, 0, 0};
                } else {
                    if (ProductInfo.curProduct.productId == 5) {
                        clipInfo = new int[] {0, 0, 0, 0};
                    }
                }
            } else if (order == 0) {
                clipInfo = new int[] {0, 0, 0, 0};
            } else {
                if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 6) {
                    clipInfo = ClipInfo.book3.left;
                } else if (ProductInfo.curProduct.productId == 2 || ProductInfo.curProduct.productId == 4) {
                    clipInfo = ClipInfo.book2.left;
                }
            }
        }

        // find outline info
        int[] outlineItem;
       if (productGroup.equals("GROUP_BOOK") && frameLayout.clipL[0] >= 0 && frameLayout.clipR[0] >= 0) {
            if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 6) {
                if (order % 2 == 1) {
                    // This writes frameLayout.clip, and the size computation below reads it, so
                    // the side chosen here decides the clipped size.
                    frameLayout.clip = frameLayout.clipR;
                    outlineItem = frameLayout.outlineImgR;
                } else {
                    frameLayout.clip = frameLayout.clipL;
                    outlineItem = frameLayout.outlineImgL;
                }
            } else {
                if (order % 2 == 1) {
                    frameLayout.clip = frameLayout.clipL;
                    outlineItem = frameLayout.outlineImgL;
                } else {
                    frameLayout.clip = frameLayout.clipR;
                    outlineItem = frameLayout.outlineImgR;
                }
            }
        } else {
            if (ProductInfo.curProduct.productName.equals("book5")) {
                // keep book 5 exception
                if (order % 2 == 1) {
                    outlineItem = frameLayout.outlineImgL;
                } else {
                    outlineItem = frameLayout.outlineImgR;
                }
            } else {
                outlineItem = frameLayout.outlineImg;
            }
        }
        // compute border ratio, the smaller of the width and height ratios
        float bRatio, outlineRatio, sbWidth, sbHeight, wRatio, hRatio;
        outlineRatio = canvasParam.outlineRatio;
        // Example: outline 1000x800, outlineRatio 0.5 and clipped size 2000x1000 give 0.25 and
        // 0.4, so the border ratio is 0.25.
        sbWidth = frameLayout.size.width - frameLayout.clip[0] - frameLayout.clip[1];
        sbHeight = frameLayout.size.height - frameLayout.clip[2] - frameLayout.clip[3];
        wRatio = (float) outlineItem[2] * outlineRatio / sbWidth;
        hRatio = (float) outlineItem[3] * outlineRatio / sbHeight;
        if (wRatio < hRatio) {
            bRatio = wRatio;
        } else {
            bRatio = hRatio;
        }
        canvasParam.borderRatio = bRatio;
        outlineInfo = outlineItem;
    }

    /**
     * Each frame gets its own canvas. An empty list leaves canvasNum unchanged.
     */
    void updateFrameInCanvas() {
        int numSet = frameList.size();
        frameInCanvas.clear();
        if (numSet > 0) {
            canvasNum = numSet;
            for (int index = 0; index < canvasNum; index++) {
                frameInCanvas.add(new Integer[]{index});
            }
        }
        genPageNameList();
    }

    /**
     * Order 0 or less uses the cover borders, the last page (order + 1 == pageNumMax) uses the
     * back borders, and every other page uses the page borders. An empty list leaves the current
     * borders in place.
     */
    void updateBorderPreset(final int order, final boolean skipFrameUpdate, final boolean editAllFrame) {
        // update border according to page number
        if (order <= 0) {
            if (curBorderInfoCover.size() > 0 && !curBorderInfo.equals(curBorderInfoCover)) {
                curBorderInfo = curBorderInfoCover;
                updateBorder = true;
            }
        } else if (order + 1 == pageNumMax) {
            if (curBorderInfoBack.size() > 0 && !curBorderInfo.equals(curBorderInfoBack)) {
                curBorderInfo = curBorderInfoBack;
                updateBorder = true;
            }
        } else {
            if (curBorderInfoPage.size() > 0 && !curBorderInfo.equals(curBorderInfoPage)) {
                curBorderInfo = curBorderInfoPage;
                updateBorder = true;
            }
        }
        if (updateBorder) {
            updateBorderSet();
            if (mAdapter != null) {
                // The adapter is notified on the UI thread. This is posted and returns at once, so
                // the frame below may be prepared before the bar refreshes.
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
            if (upload && skipFrameUpdate && forceKeepBorderUI) {
                if (editAllFrame) {
                    prepareFrameCallback();
                }
            } else {
                if (editAllFrame) {
                    prepareFrameCallback();
                }
            }
        } else {
            if (editAllFrame) {
                prepareFrameCallback();
            }
        }
    }

    /**
     * Builds curBorderSet as indexes into curBorderInfo for the names in the selected border
     * color's set. A setNum of -1 means the whole set length is used.
     */
    void updateBorderSet() {
        ArrayList<BorderColorInfo.BorderColor> colorList = BorderColorInfo.border.get(ProductInfo.curProduct.id);
        String[] rawBorderSet;
        int borderSetNum, index, tmpIndex;
        rawBorderSet = colorList.get(defaultBorder).set;
        if (colorList.get(defaultBorder).setNum != -1) {
            borderSetNum = colorList.get(defaultBorder).setNum;
        } else {
            borderSetNum = rawBorderSet.length;
        }
        // The page set replaces the default set only while page borders are active and the page
        // set is not empty.
        if (curBorderInfo.equals(curBorderInfoPage) && colorList.get(defaultBorder).pageSet.length != 0) {
            rawBorderSet = colorList.get(defaultBorder).pageSet;
            if (colorList.get(defaultBorder).pageSetNum != -1) {
                borderSetNum = colorList.get(defaultBorder).pageSetNum;
            } else {
                borderSetNum = rawBorderSet.length;
            }
        }
        curBorderSet = new BorderSet();
        ArrayList<Integer> bIndex = new ArrayList<>();
        for (int jndex = 0; jndex < rawBorderSet.length; jndex++) {
            tmpIndex = -1;
            for (int k = 0; k < curBorderInfo.size(); k++) {
                // Duplicate names resolve to the first match, and names with no match are dropped.
                if (curBorderInfo.get(k).imagePure.equals(rawBorderSet[jndex])) {
                    tmpIndex = k;
                    break;
                }
            }
            if (tmpIndex != -1) {
                index = tmpIndex;
                bIndex.add(index);
            }
        }
        // With no match at all the set falls back to border 0, so it is never empty.
        if (bIndex.size() == 0) {
            bIndex.clear();
            bIndex.add(0);
        }
        curBorderSet.set = bIndex;
        curBorderSet.setNum = borderSetNum;
    }

    /**
     * Does nothing while a frame is drawing, so repeated calls cannot start overlapping draws.
     */
    void switchFrame(boolean toFirst) {
        if (!drawing) {
            if (!upload && !goCanvasPreview) {
                // The spinner starts on the first switch or when the previous switch took at least
                // the threshold.
                if (switchStart == 0 || switchDiff >= AppInfo.spinnerThreshold) {
                    Main.mSpinner.start();
                }
                switchStart = System.currentTimeMillis();
            }
            if (toFirst) {
                focusFrame = curFrameOrder;
                // If no canvas holds the current frame, curCanvas keeps its previous value.
                for (int index = 0; index < canvasNum; index++) {
                    if (Arrays.asList(frameInCanvas.get(index)).indexOf(curFrameOrder) != -1) {
                        curCanvas = index;
                        break;
                    }
                }
                frameSet = frameInCanvas.get(curCanvas);
            } else {
                frameSet = frameInCanvas.get(curCanvas);
                focusFrame = frameSet[frameSet.length - 1];
            }
            drawing = true;
            updateAllFrames = true; //  update all frame or current frame
            frameSetIndex = 0;
            // Drawing always starts at the first frame of the set, whichever frame gets focus.
            curFrameOrder = frameSet[frameSetIndex]; // get first frame in set
            prepareFrame(false);
        }
    }

    void prepareFrame(boolean lastFrame) {
        if (frameSet != null && frameSet.length > 0) {
            // The last frame of the set, or an explicit lastFrame, is prepared with
            // skipFrameUpdate set.
            if (frameSetIndex != frameSet.length - 1 && !lastFrame) {
                updateBorderPreset(curFrameOrder, false, true);
            } else {
                updateBorderPreset(curFrameOrder, true, true);
            }
        }
    }

    void prepareFrameCallback() {
        frameItem = frameList.get(curFrameOrder);
        drawFrame(false);
    }

    void drawFrame(boolean keepLastImg) {
        txtId = 0;
        FrameModels.Layout frameLayout = frameItem.layout;
        // Only these layout sids set extend ratios, and any other sid keeps the previous values.
        // With ratio 1 the formula 3r / (2r + 1) gives 1.
        if (canvasCrop) {
            switch (frameItem.layout.sid) {
                case (8040):
                    canvasExtendRatio[0] = AppInfo.canvas2_ratio_L;
                    canvasExtendRatio[1] = 0.9817f;
                    canvasExtendRatio[2] = 1;
                    break;

                case (8041):
                    canvasExtendRatio[0] = AppInfo.canvas2_ratio_L;
                    canvasExtendRatio[1] = 0.9817f;
                    canvasExtendRatio[2] = 0;
                    break;

                case (8042):
                    canvasExtendRatio[0] = 3 * AppInfo.canvas2_ratio_S / (2 * AppInfo.canvas2_ratio_S + 1);
                    canvasExtendRatio[1] = 1.0186f;
                    canvasExtendRatio[2] = 0;
                    break;

                case (8043):
                    canvasExtendRatio[0] = 3 * AppInfo.canvas2_ratio_L / (2 * AppInfo.canvas2_ratio_L + 1);
                    canvasExtendRatio[1] = 0.9817f;
                    canvasExtendRatio[2] = 0;
                    break;

                case (8020):
                    canvasExtendRatio[0] = AppInfo.canvas2_ratio_S;
                    canvasExtendRatio[1] = 1;
                    canvasExtendRatio[2] = 0;
                    break;

                case (8021):
                    canvasExtendRatio[0] = 3 * AppInfo.canvas2_ratio_S / (2 * AppInfo.canvas2_ratio_S + 1);
                    canvasExtendRatio[1] = 1;
                    canvasExtendRatio[2] = 0;
                    break;

                default:
                    break;
            }
        }
        if (keepLastImg) {
            focusImage = imgId;
        } else {
            // Without keepLastImg the focus starts on the last image area.
            focusImage = frameItem.imgAreas.size() - 1;
        }
        borderToOutline(frameLayout, -1);
        // Text and its scroll range are prepared only for the focused frame, e.g. 4 text lines at
        // unit height 50 give a range of 0 to 200.
        if (focusFrame == curFrameOrder) {
            prepareText();
            textScroll = new int[] {0, textContentUnitHeight * frameItem.contentTxt.size()};
        }
        if (userEditMode) {
            frameItem.checked = true;
        }
        // select border
        int m, n, borderOrder;
        curCtxIndex = -1;
        // if border name is given, check name first
        // if border name is not given, check image name
        // the first match wins; without a match the first border is used
        boolean keepOriginal = false;
        borderOrder = 0;
        // A border name is matched against imagePure, otherwise the layout image is matched
        // against every layout of each border. The first match wins.
        for (m = 0; m < curBorderInfo.size(); m++) {
            ArrayList<FrameModels.Layout> tmpLayouts = curBorderInfo.get(m).layouts;
            if (frameLayout.borderName.length() == 0) {
                for (n = 0; n < tmpLayouts.size(); n++) {
                    if (frameLayout.image.equals(tmpLayouts.get(n).image)) {
                        keepOriginal = true;
                        borderOrder = m;
                        break;
                    }
                }
                if (keepOriginal) {
                    break;
                }
            } else if (frameLayout.borderName.equals(curBorderInfo.get(m).imagePure)) {
                borderOrder = m;
                keepOriginal = true;
                break;
            }
        }
        m = borderOrder;
        frameItem.borderId = m;
        boolean useNet = curBorderInfo.get(m).net == 1;
        // Without a match, border 0 is recorded but the image is still loaded from the network
        // path.
        if (!keepOriginal) {
            // border not found
            new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_net_border_not_found).show();
            useNet = true;
        }
        frameItem.borderImg = new FrameModels.FrameModel.BorderImg(useNet, getBorderName(useNet, frameLayout.image));
        // use calendar is exception
        final String tmpBorderName = curBorderInfo.get(m).imagePure;
        boolean useCalendar;
        // && binds tighter than ||, so the calendar group needs a page after the cover while the
        // other two conditions apply to any product.
        if (productGroup.equals("GROUP_CALENDAR") && curFrameOrder > 0 || curBorderInfo.get(m).useCalendar == 1 || tmpBorderName.contains("yearcal")) {
            useCalendar = true;
        } else {
            useCalendar = false;
        }
        // prepare addON image if any
        String addOnFileName = "";
        if (useCalendar) {
            String iType;
            String mSuffix = "C", dSuffix = "D";
            int mTmp = 0, yTmp = 0, iTypeIndex;
            if (productGroup.equals("GROUP_CALENDAR")) {
                // calendar exception
                yTmp = AppInfo.calendarInfo.startYear;
                // Math.round rounds halves up, so two pages share a month. Example: start month 11
                // at order 5 gives 11 + 3 - 1 = 13, which the loop below turns into month 1 of the
                // next year.
                mTmp = AppInfo.calendarInfo.startMonth + Math.round((float) curFrameOrder / 2 ) - 1;
                // Old-type image names must be at least 22 characters long and new-type names at
                // least 12. Otherwise substring throws.
                if (frameLayout.image.substring(0, 7).equals("nuphoto")) {
                    // old type
                    iTypeIndex = Arrays.asList(AppInfo.calendarInfo.typeNameOld).indexOf(frameLayout.image.substring(18, 22));
                    // Old type indexes above 3 all share the fourth prefix and position.
                    if (iTypeIndex > 3) {
                        iTypeIndex = 3;
                    }
                } else {
                    // new type
                    iTypeIndex = Arrays.asList(AppInfo.calendarInfo.typeName).indexOf(frameLayout.image.substring(10, 12));
                }
                iType = AppInfo.calendarInfo.prefix[iTypeIndex];
                addOnInfo = new float[] {AppInfo.calendarInfo.xPos[iTypeIndex], AppInfo.calendarInfo.yPos[iTypeIndex], 1};
                if (AppInfo.calendarInfo.useLunar) {
                    mSuffix = "C";
                } else {
                    mSuffix = "D";
                }
                // update exceed month date
                while (mTmp > 12) {
                    mTmp = mTmp - 12;
                    yTmp = yTmp + 1;
                }
            } else {
                if (curBorderInfo.get(m).useCalendar == 1) {
                    // The border name must start with a four-digit year and a two-digit month, or
                    // parseInt throws.
                    yTmp = Integer.parseInt(tmpBorderName.substring(0, 4));
                    mTmp = Integer.parseInt(tmpBorderName.substring(4, 6));
                    // An unlisted image code gives an empty type and keeps the previous addOnInfo.
                    switch (frameLayout.image.substring(4, 8)) {
                        case ("9261"):
                        case ("9262"):
                        case ("9263"):
                            addOnInfo = new float[] {0, -12, 0.84f};
                            iType = "Back";
                            break;
                        case ("9264"):
                            addOnInfo = new float[] {97, 1902, 0.84f};
                            iType = "Square";
                            break;
                        case ("9265"):
                            addOnInfo = new float[] {77, 1270, 0.84f};
                            iType = "Landscape";
                            break;
                        default:
                            iType = "";
                            break;
                    }
                } else {
                    // Zero-padded, e.g. month 3 is written as "03".
                    addOnFileName = "cal_"       // cal_
                            + String.format("%04d", AppInfo.calendarInfo.startYear) // YYYY
                            + String.format("%02d", AppInfo.calendarInfo.startMonth) // MM
                            + ".png";
                    iType = "";
                    addOnInfo = new float[] {31, 66, 1};
                }

            }
            if (addOnFileName.length() == 0) {
                addOnFileName = iType                       // (type index)
                        + "_"                                      // _
                        + yTmp;                          // YYYY
                // "Back" gives "Back_<year>03.png" for month 3. Other types give
                // "<type>_<year>_03_C_text.png", and "Square" always uses "D".
                if (iType.equals("Back")) {
                    addOnFileName = addOnFileName +
                            String.format("%02d", mTmp)          // MM
                            + ".png";
                } else {
                    if (iType.equals("Square")) {
                        mSuffix = dSuffix;
                    }
                    addOnFileName = addOnFileName + "_"
                            + String.format("%02d", mTmp) + "_"          // MM_
                            + mSuffix                                  // C or D
                            + "_text.png";
                }
            }
            frameItem.addOnImg = "addOn/" + addOnFileName;
        } else {
            frameItem.addOnImg = "";
         }
        // The border loads off the calling thread, so drawFrame returns before it is ready.
        // frameItem is read only when the thread runs.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mCanvas.loadBorder(frameItem.borderImg.net, frameItem.borderImg.name, frameItem.addOnImg);
            }
        });
        thread.start();
    }

    void loadBorderDone() {
        imgId = 0;
        // contentImg must hold at least as many entries as imgAreas. Images are then loaded
        // starting from slot 0.
        imageSet = new int[frameItem.imgAreas.size()];
        for (int index = 0; index < imageSet.length; index++) {
            imageSet[index] = frameItem.contentImg.get(index);
        }
        lastIdInFrame = frameItem.imgAreas.size() - 1;
        loadImages();
    }

    String getBorderName(boolean inCloud, String imageName) {
        // Cloud borders are placed under borderPath and local ones under "border/".
        if (inCloud) {
            final String path = borderPath + "/";
            return path + imageName;
        } else {
            return "border/" + imageName;
        }
    }

    void loadImages() {
        int imgIndex = imageSet[imgId];
        Util.updateLog("Load image #" + imgIndex + " on frame #" + curFrameOrder + " image box #" + imgId);
        // Slot -1 is unused and shows the empty image.
        if (imgIndex != -1) {
            // load image by slot info
            imageItem = imageList.getById(imageSet[imgId]);
        } else {
            // no use this image slot, load default
            imageItem = emptyImage;
        }
        mCanvas.loadImage(imageItem.URL);
        prepareImage();
    }

    void prepareImage() {
        FrameModels.Layout frameLayout = frameItem.layout;
        rotateImage(frameItem.rotateImg.get(imgId));
        drawImage(frameLayout, 0, true);
    }

    /**
     * Photo preview page that draws each frame onto a CanvasView: first its images one by one, then
     * its outline, then the canvas. It can walk through frameSet to redraw several frames or to upload
     * one.
     */
    /**
     * Sets the rotated image size and, in crop mode, the wrap margin canvasExtend for the current
     * image. It must run before drawImage reads widthRot, heightRot and canvasExtend.
     */
    void rotateImage(int rotation) {
        // rotations 1 and 3 swap the image's width and height
        if (rotation != 1 && rotation != 3) {
            canvasParam.widthRot = imageItem.width;
            canvasParam.heightRot = imageItem.height;
        } else {
            canvasParam.widthRot = imageItem.height;
            canvasParam.heightRot = imageItem.width;
        }
        // Records which image the canvas context is rotated for, so drawImage rotates again only
        // when imgId changes.
        curCtxIndex = imgId;
        mCanvas.rotateImage(imageItem.exifOrientation, frameItem.rotateImg.get(imgId).intValue());
        if (canvasCrop) {
            FrameModels.Layout.ImgPos pos = frameItem.layout.imgPos.get(imgId);
            // Takes the larger of the two slot-to-image ratios, so fitW and fitH are the
            // image-space size of the slot when it just fits inside the image. For a 4000x3000
            // image and a 300x300 slot, scale is 0.1 and both fit sizes are 3000.
            float scale = pos.w / canvasParam.widthRot;
            float scaleH = pos.h / canvasParam.heightRot;
            if (!(scale > scaleH)) {
                scale = scaleH;
            }
            float fitW = pos.w / scale;
            float fitH = pos.h / scale;
            float longSide = !(fitW > fitH) ? fitH : fitW;
            // margin of the image that wraps around the canvas edge
            float extendMain = longSide * (1.0F - canvasExtendRatio[0]) / 2.0F;
            float extendSub = canvasExtendRatio[1] * extendMain;
            // canvasExtendRatio[2] chooses the axis. A value of 0 puts the main margin on x and
            // the sub margin on y; anything else swaps them. With a long side of 3000 and ratio[0]
            // 0.8, extendMain is 300.
            if (canvasExtendRatio[2] == 0.0F) {
                canvasExtend[0] = (int) Math.ceil(extendMain);
                canvasExtend[1] = (int) Math.ceil(extendSub);
            } else {
                canvasExtend[0] = (int) Math.ceil(extendSub);
                canvasExtend[1] = (int) Math.ceil(extendMain);
            }
        }
    }

    /**
     * Draws image imgId of the current frame into its layout slot, creating or refitting its crop
     * as mode requires. With advance set it continues the chain: the next image is loaded, or
     * after lastIdInFrame the outline is loaded.
     */
    void drawImage(FrameModels.Layout layout, int mode, boolean advance) {
        if (curCtxIndex != imgId) {
            rotateImage(frameItem.rotateImg.get(imgId).intValue());
        }
        int areaW = canvasParam.widthRot - canvasExtend[0] * 2;
        int areaH = canvasParam.heightRot - canvasExtend[1] * 2;
        FrameModels.Layout.ImgPos pos = layout.imgPos.get(imgId);
        float width = areaW;
        float ratioW = pos.w / width;
        float height = areaH;
        float ratioH = pos.h / height;
        ArrayList<FrameModels.FrameModel.TransformImg> transformImg = frameItem.transformImg;
        // make sure imgId is a valid index in the transform list
        for (int i = 0; i <= imgId; i++) {
            if (i > transformImg.size() - 1) {
                transformImg.add(null);
            }
        }
        boolean resetTransform;
        // Only canvas2 and the canvas4 products with an existing transform are refitted. Every
        // other case leaves resetTransform false and keeps the stored crop untouched.
        if (!productName.equals("canvas2") && !productName.equals("canvas4") && !productName.equals("canvas4_US")
                && !productName.equals("canvas4_USsp") || transformImg.get(imgId) == null) {
            resetTransform = false;
        } else {
            FrameModels.FrameModel.TransformImg trans = transformImg.get(imgId);
            // Rescales the stored crop to the current printable area, which is the image minus the
            // wrap margin on both sides. r becomes the ratio of that fitted width to the crop
            // width.
            if (ratioW > ratioH) {
                trans.wf = areaW;
                trans.hf = areaH - Math.round((height - pos.h / ratioW) / 2.0F) * 2;
            } else {
                trans.wf = areaW - Math.round((width - pos.w / ratioH) / 2.0F) * 2;
                trans.hf = areaH;
            }
            trans.r = (float) trans.wf / trans.w;
            transformImg.set(imgId, trans);
            frameItem.transformImg = transformImg;
            // the image no longer lies inside the area without the edge wrap
            resetTransform = !(trans.x >= canvasExtend[0] && trans.x + trans.w <= trans.wo - canvasExtend[0]
                    && trans.y >= canvasExtend[1] && trans.y + trans.h <= trans.ho - canvasExtend[1]);
            if (resetTransform) {
                frameItem.thumbNeedUpdate = true;
            }
        }
        // Operator precedence makes this mode 2, or mode 0 with no stored transform, or a reset
        // demanded above. Mode 2 always rebuilds the crop, mode 0 only fills a missing one, and
        // other modes reuse the stored transform.
        if (mode == 2 || mode == 0 && transformImg.get(imgId) == null || resetTransform) {
            FrameModels.FrameModel.TransformImg trans = new FrameModels.FrameModel.TransformImg(0, 0, 0, 0, 0, 0, 0, 0,
                    1.0F);
            // Centers a crop with the slot's aspect ratio in the printable area. For a 4000x3000
            // area and a 200x200 slot, ratioW 0.05 < ratioH 0.0667, so x = round((4000 - 3000) /
            // 2) = 500, wf = 3000 and hf = 3000.
            if (ratioW > ratioH) {
                trans.x = 0;
                trans.y = Math.round((height - pos.h / ratioW) / 2.0F);
                trans.wf = areaW;
                trans.hf = areaH - trans.y * 2;
            } else {
                trans.x = Math.round((width - pos.w / ratioH) / 2.0F);
                trans.y = 0;
                trans.wf = areaW - trans.x * 2;
                trans.hf = areaH;
            }
            trans.wo = canvasParam.widthRot;
            trans.ho = canvasParam.heightRot;
            trans.w = trans.wf;
            trans.h = trans.hf;
            trans.r = 1.0F;
            // The crop was computed inside the area without the wrap margin. Adding the margin
            // moves it into the coordinates of the whole rotated image.
            trans.x += canvasExtend[0];
            trans.y += canvasExtend[1];
            transformImg.set(imgId, trans);
            frameItem.transformImg = transformImg;
        }
        FrameModels.FrameModel.TransformImg trans = transformImg.get(imgId);
        FrameModels.Layout.ImgPos target = layout.imgPos.get(imgId);
        // Source crop and destination slot are both passed as left, top, right, bottom.
        mCanvas.drawImage(new float[]{trans.x, trans.y, trans.x + trans.w, trans.y + trans.h},
                new float[]{target.x, target.y, target.x + target.w, target.y + target.h});
        if (advance) {
            if (imgId == lastIdInFrame) {
                imgId = focusImage;
                // RecyclerView adapters are notified on the UI thread. During upload the filter
                // bar is not refreshed.
                if (!upload && mAdapterF != null) {
                    Main.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapterF.notifyDataSetChanged();
                        }
                    });
                }
                loadOutline();
            } else {
                imgId = imgId + 1;
                loadImages();
            }
        }
    }

    /**
     * Fills frameItem.contentTxt so each text slot of the layout has an entry. Every entry still
     * without a colour gets a default colour.
     */
    void prepareText() {
        FrameModels.Layout layout = frameItem.layout;
        ArrayList<FrameModels.Layout.TextPos> textPos = layout.textPos;
        ArrayList<FrameModels.FrameModel.ContentTxt> contentTxt = frameItem.contentTxt;
        // A frame with one image, one text slot and no text gets a single entry, holding the
        // image's text when useDate is set. Otherwise missing entries are appended with empty
        // text.
        if (contentTxt.size() == 0 && layout.imgPos.size() == 1 && textPos.size() == 1) {
            // Align is "0" for orientation 0 and "1" otherwise. book5 uses "1" on its last frame
            // and "2" on inner frames, and photosticker always uses "2". A set applyFont replaces
            // all of these, align included.
            String align = textPos.get(0).orientation == 0 ? "0" : "1";
            if (productName.equals("book5")) {
                if (curFrameOrder == frameList.size() - 1) {
                    align = "1";
                } else if (curFrameOrder > 0 && curFrameOrder < frameList.size() - 1) {
                    align = "2";
                }
            }
            if (productName.equals("photosticker")) {
                align = "2";
            }
            int[] sizes = textPos.get(0).size;
            FontInfo font = applyFont;
            if (font == null) {
                font = new FontInfo();
                // The default size is the middle allowed size, the upper one for even counts: 5
                // sizes give index 2, and 4 sizes also give index 2.
                font.size = sizes[(int) Math.floor(sizes.length / 2.0F)];
                font.font = defaultFont;
                font.color = "";
                font.align = align;
            }
            // A contentImg of -1 means the slot has no image, so emptyImage supplies the text.
            ImageModels.ImageModel model = frameItem.contentImg.get(0).intValue() == -1 ? emptyImage
                    : imageList.getById(frameItem.contentImg.get(0).intValue());
            String text = useDate ? model.text + " " : "";
            contentTxt = new ArrayList<>();
            final FontInfo defaultFontInfo = font;
            // pick the allowed size closest to the default font size
            contentTxt.add(new FrameModels.FrameModel.ContentTxt(text, font.font,
                    minBy(textPos.get(0).size, new listCallbackInt() {
                        @Override
                        public int callback(int size) {
                            return Math.abs(size - defaultFontInfo.size);
                        }
                    }), font.color, font.align));
            frameItem.contentTxt = contentTxt;
        } else if (contentTxt.size() < textPos.size()) {
            for (int index = contentTxt.size(); index < textPos.size(); index++) {
                String align = textPos.get(index).orientation == 0 ? "0" : "1";
                if (productName.equals("book5")) {
                    if (curFrameOrder == frameList.size() - 1) {
                        align = "1";
                    } else if (curFrameOrder > 0 && curFrameOrder < frameList.size() - 1) {
                        align = "2";
                    }
                }
                if (productName.equals("photosticker")) {
                    align = "2";
                }
                int[] sizes = textPos.get(index).size;
                FontInfo font = applyFont;
                if (font == null) {
                    font = new FontInfo();
                    font.size = sizes[(int) Math.floor(sizes.length / 2.0F)];
                    font.font = defaultFont;
                    font.color = "";
                    font.align = align;
                }
                final FontInfo defaultFontInfo = font;
                contentTxt.add(new FrameModels.FrameModel.ContentTxt("", font.font,
                        minBy(textPos.get(index).size, new listCallbackInt() {
                            @Override
                            public int callback(int size) {
                                return Math.abs(size - defaultFontInfo.size);
                            }
                        }), font.color, font.align));
            }
        }
        // When useDate is on and the single text is still empty, it is filled with the image's
        // text. The frame is then marked for re-upload and a new thumbnail.
        if (layout.imgPos.size() == 1 && textPos.size() == 1 && useDate && frameItem.contentTxt.size() > 0
                && frameItem.contentTxt.get(0).text.length() == 0) {
            ImageModels.ImageModel model = frameItem.contentImg.get(0).intValue() == -1 ? emptyImage
                    : imageList.getById(frameItem.contentImg.get(0).intValue());
            frameItem.contentTxt.get(0).text = model.text + " ";
            frameItem.uploaded = false;
            frameItem.thumbNeedUpdate = true;
        }
        for (int i = 0; i < textPos.size(); i++) {
            // Slots with negative height get fontColor[8] except in the photosticker group. Only
            // entries whose colour is still empty are changed.
            boolean negativeHeight = textPos.get(i).h < 0;
            if (contentTxt.get(i).color.length() == 0) {
                if (negativeHeight && !productGroup.equals("GROUP_PHOTOSTICKER")) {
                    contentTxt.get(i).color = AppInfo.fontColor[8];
                } else {
                    contentTxt.get(i).color = AppInfo.fontColor[0];
                }
            }
        }
    }

    /**
     * Picks the outline for the frame's layout, loads it on the canvas when the name changes, then
     * renders the canvas. A frame without a layout returns before rendering.
     */
    void loadOutline() {
        FrameModels.Layout capture = frameItem.layout;

        if (capture == null) return;
        // Book spreads alternate left and right outlines by frame order. Products 3 and 6 put the
        // right outline on odd frames, products 2, 4 and 5 put the left one there, and other
        // products keep outlineName.
        if (productGroup.equals("GROUP_BOOK") && capture.outlineNameL.length() > 0 && capture.outlineNameR.length() > 0) {
            if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 6) {
                if (curFrameOrder % 2 == 1) capture.outlineName = capture.outlineNameR;
                else capture.outlineName = capture.outlineNameL;

            } else if (ProductInfo.curProduct.productId == 2 || ProductInfo.curProduct.productId == 4 || ProductInfo.curProduct.productId == 5) {
                if (curFrameOrder % 2 == 1) capture.outlineName = capture.outlineNameL;
                else capture.outlineName = capture.outlineNameR;
            }
        }


        if (capture.outlineName.length() > 0) {
            if (outlineImg.length() == 0 || capture.outlineName.equals(outlineImg) == false) {
                outlineImg = "outline/" + capture.outlineName;

                // canvas5 and canvas6 use colour-specific files. The product name inside the
                // outline name gets a black_ or white_ prefix, white when AppInfo.productModel is
                // "1".
                if (productName.equals("canvas5") || productName.equals("canvas6")) {
                    String colorName = "black";
                    if (AppInfo.productModel.equals("1")) colorName = "white";
                    outlineImg = "outline/" + capture.outlineName.replace(productName, colorName + "_" + productName);
                }

                if (outlineImg != null) mCanvas.loadOutline(outlineImg);
            }
        }

        drawCanvas();
    }

    void drawCanvas() {
        updateView();

        // While every frame in frameSet is being updated outside upload, all frames but the last
        // skip rendering. They go straight to drawPreviewDone, which steps to the next frame.
        if (updateAllFrames && frameSetIndex < frameSet.length - 1 && upload == false) {
            drawPreviewDone();
        } else {
            long size = mCanvas.drawCanvas();

            // outputSize keeps the rendered size only for a frame that is not uploaded yet.
            if (upload) {
                if (!((FrameModels.FrameModel) frameList.get(uploadFrameOrder)).uploaded) outputSize = size;
            }

            drawPreviewDone();
        }
    }

    /**
     * Updates the footer, header, page indicator and bars on the UI thread. drawingUI stays true
     * until that runnable ends. It works on the frame just drawn: the drawing thread may have
     * moved on to the next frame by the time it runs.
     */
    void updateView() {
        drawingUI = true;
        final FrameModels.FrameModel frameItem = this.frameItem;
        final ImageModels.ImageModel imageItem = this.imageItem;
        final int imgId = this.imgId;
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !goCanvasPreview) {
                    countNum = frameItem.count;
                    renderBox(frameItem, imageItem, imgId);
                    renderHeader();

                    PicassoView pageIndicatorIcon = mView.findViewById(R.id.pageIndicatorIcon);

                    // The indicator shows only on inner canvases, never the first or last. book3
                    // and book6 use the right icon on odd canvases (right0 on canvas 1) and the
                    // left icon on even ones (left0 on the second to last). Other products use
                    // right on even canvases and left on odd ones.
                    if (curCanvas > 0 && curCanvas < canvasNum - 1) {
                        String imgFile = "/android_asset/misc/book_right.png";
                        if (productName.equals("book3") || productName.equals("book6")) {
                            if (curCanvas % 2 != 0) {
                                if (curCanvas == 1) {
                                    imgFile = "/android_asset/misc/book_right0.png";
                                }
                            } else if (curCanvas == canvasNum - 2) {
                                imgFile = "/android_asset/misc/book_left0.png";
                            } else imgFile = "/android_asset/misc/book_left.png";
                        } else if (curCanvas % 2 != 0) {
                            imgFile = "/android_asset/misc/book_left.png";
                        }
                        pageIndicatorIcon.setSource(imgFile);
                        pageIndicatorIcon.setVisibility(View.VISIBLE);
                    } else pageIndicatorIcon.setVisibility(View.INVISIBLE);

                    // Calendar and book groups never get a count picker.
                    if (!productGroup.equals("GROUP_CALENDAR") && !productGroup.equals("GROUP_BOOK") && mCountPicker == null) {
                        initFooterPicker();
                    }

                    if (mCountPicker != null) {
                        // The picker is zero-based while count starts at 1.
                        mCountPicker.setPickerPosition(frameItem.count - 1);
                        String type = WordingModels.wordingCurrent.image_preview_makeTypeOther;
                        String unit = WordingModels.wordingCurrent.image_preview_makeUnitMagnet;

                        if (productGroup.equals("GROUP_PHOTO")) {
                            type = WordingModels.wordingCurrent.image_preview_makeTypePhoto;
                            unit = WordingModels.wordingCurrent.image_preview_makeUnitPhoto;
                        } else if (productGroup.equals("GROUP_PHOTOSTICKER")) {
                            type = WordingModels.wordingCurrent.image_preview_makeTypeOther;
                            unit = WordingModels.wordingCurrent.image_preview_makeUnitSticker;
                        }

                        ((TextView) mView.findViewById(R.id.image_preview_footerLeftText)).setText(type + " " + countNum + " " + unit);
                    }

                    if (mAdapter != null) mAdapter.updateIconBackgroundAll();
                    if (productName.equals("canvas6") && mAdapterS != null) mAdapterS.updateIconBackgroundAll();

                    if (canvasPreviewVisible && mRecyclerViewP != null) {
                        mRecyclerViewP.smoothScrollToPosition(curFrameOrder);
                    }
                }

                if (goCanvasPreview && imgId < frameItem.transformImg.size() && getContext() != null) {
                    renderBox(frameItem, imageItem, imgId);
                }

                drawingUI = false;
            }
        });
    }

    /**
     * Runs after each frame is drawn. During upload it finishes the upload frame; during a batch
     * update it steps through frameSet; in every case drawing is cleared afterwards.
     */
    void drawPreviewDone() {
        Util.updateLog("Draw preview done on frame #" + curFrameOrder);
        if (upload && curFrameOrder == uploadFrameOrder) {
            updateAllFrames = false;
            // A low-resolution frame asks first. Adjust aborts the upload and returns to the
            // frame, while ignore uploads anyway.
            if (((FrameModels.FrameModel) frameList.get(curFrameOrder)).lowRes) {
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Alert("confirm")
                                .setMsg(WordingModels.wordingCurrent.tx_reso_low + " "
                                        + WordingModels.wordingCurrent.image_preview_lowResolution)
                                .setLeftButton(WordingModels.wordingCurrent.image_preview_adjust,
                                        new Alert.AlertJListener() {
                                            @Override
                                            public void onClick() {
                                                abortUpload();
                                                if (canvasPreviewVisible) {
                                                    showFilterAfterDraw = true;
                                                }
                                                switchFrame(true);
                                            }
                                        }).setRightButton(WordingModels.wordingCurrent.image_preview_ignore,
                                        new Alert.AlertJListener() {
                                            @Override
                                            public void onClick() {
                                                Util.updateLog("User ignore low resolution warning on frame #"
                                                        + curFrameOrder);
                                                uploadImage();
                                            }
                                        }).show();
                    }
                });
            } else {
                uploadImage();
            }
        } else if (updateAllFrames) {
            frameSetIndex = frameSetIndex + 1;
            if (frameSetIndex < frameSet.length) {
                curFrameOrder = frameSet[frameSetIndex];
                prepareFrame(false);
            } else {
                forceKeepBorderUI = false;
                updateAllFrames = false;
                // Past the end of frameSet, step back to the last index before choosing which
                // frame to focus.
                frameSetIndex = frameSetIndex - 1;
                if (curFrameOrder < 0) {
                    // focus the last valid frame of the set
                    for (int i = 0; i < frameSet.length; i++) {
                        if (frameSet[i].intValue() >= 0) {
                            frameSetIndex = i;
                        }
                    }
                    focusFrame = curFrameOrder = frameSet[frameSetIndex];
                    prepareFrame(true);
                } else if (focusFrame != curFrameOrder) {
                    // indexOf gives -1 when focusFrame is not in frameSet.
                    frameSetIndex = Arrays.asList(frameSet).indexOf(focusFrame);
                    curFrameOrder = focusFrame;
                    prepareFrame(true);
                } else {
                    if (updateBorder) {
                        // The border bar should be visible exactly when there is more than one
                        // border, so it is toggled only when its visibility differs.
                        if ((curBorderInfo.size() > 1) != borderBarVisible) {
                            toggleBorderBar();
                        }
                        updateBorder = false;
                    }
                    if (!goCanvasPreview) {
                        Main.mSpinner.stop();
                    }
                    switchDiff = System.currentTimeMillis() - switchStart;
                    if (goCanvasPreview) {
                        // In canvas preview mode the frames of genFrameList are drawn one after
                        // another. For a frame not in a non-empty list, indexOf gives -1 and the
                        // walk moves to the first entry. After the last entry the summary and
                        // preview are built.
                        int index = genFrameList.indexOf(curFrameOrder);
                        if (index < genFrameList.size() - 1) {
                            drawing = false;
                            curFrameOrder = genFrameList.get(index + 1).intValue();
                            switchFrame(true);
                        } else {
                            Util.NewLog("ImagePreview", "Preview Ready");
                            updateOrderSummary();
                            updateCanvasPreview();
                            if (couponString.length() > 0 && AppInfo.couponEnable) {
                                checkCouponQuick();
                            }
                        }
                    }
                    if (showFilterAfterDraw) {
                        showFilterAfterDraw = false;
                        if (borderBarVisible) {
                            toggleBorderBar();
                        }
                        // Only canvas has a filter bar (onCreateView).
                        if (mFilterBar != null) toggleFilterBar();
                        if (mAdapterF != null) {
                            Main.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapterF.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        }
        // drawing is cleared only through this delayed callback, after Util.setTimeout's delay of
        // 10, on the UI thread.
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.setTimeout(new Util.timeoutCallback() {
                    @Override
                    public void runCallback() {
                        drawing = false;
                    }
                }, 10);
            }
        });
    }

    void saveList() {
        Util.updateLog("Save image/frame list");
        Main.localStorageW.putString(productName + "ImageList", gson.toJson(imageList));
        // The frame list is stored as its JSON followed directly by frameList.lastId, so whatever
        // reads this key has to split the trailing id off before parsing.
        Main.localStorageW.putString(productName + "FrameList", gson.toJson(frameList) + frameList.lastId);
        Main.localStorageW.apply();
        // Any non-empty frame list marks the order as not finished; an empty list leaves the flag
        // as it was.
        if (frameList.size() > 0) {
            AppInfo.orderFinish = false;
        }
    }

    void uploadPrecheck() {
        Util.NewLog("ImagePreview", "Confirm Order");

        // useJPServer is true only when an active address exists and its countryCode equals "JP";
        // no addresses or no match for activeId both give false.
        if (addressList.size() > 0) {
            AddressModels.AddressModel temp = addressList.getById(addressList.activeId);
            if (temp != null) {
                useJPServer = temp.countryCode.equals("JP");
            } else useJPServer = false;
        } else useJPServer = false;

        int rand = (int) Math.floor(Math.random() * 100000);
        Date orderDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(orderDate);
        String tmpPath = Main.localStorage.getString(productName + "ImagePath", "");

        // The flag defaults to true, so the first run with no stored key forces a new path; it is
        // cleared right away so this branch runs once until something sets it again.
        if (Main.localStorage.getBoolean("resetImagePath", true)) {
            Main.localStorageW.putBoolean("resetImagePath", false).apply();
            // Files sent under the old path are not under the new one, so every frame has to be
            // uploaded again.
            frameList.forEach(new FrameModels.modelCallback() {
                @Override
                public void callback(FrameModels.FrameModel item) {
                    item.uploaded = false;
                }
            });
            uploadPath = order.initImagePath();
            Util.updateLog("Force auto generate image path " + uploadPath);
            Main.localStorageW.putString(productName + "ImagePath", uploadPath).apply();
        } else if (order.image_path.length() == 0) {
            if (tmpPath.length() == 0) {
                frameList.forEach(new FrameModels.modelCallback() {
                    @Override
                    public void callback(FrameModels.FrameModel item) {
                        item.uploaded = false;
                    }
                });
                uploadPath = order.initImagePath();
                Util.updateLog("Auto generate image path " + uploadPath);
                Main.localStorageW.putString(productName + "ImagePath", uploadPath).apply();
            } else {
                uploadPath = tmpPath;
                order.image_path = tmpPath;
                Util.updateLog("Use existed image path from local storage" + uploadPath);
            }
        } else {
            uploadPath = order.image_path;
            Util.updateLog("Use existed image path " + uploadPath);
        }

        if (frameList.size() > 0) {
            updateOrder();
            // A short order is blocked unless the receiver country, falling back to geoCountry and
            // then "US", is "JP" and AppInfo.singleJP is set.
            if (order.count < pageNumMin && (!Main.localStorage.getString("receiverCountry", Main.localStorage.getString("geoCountry", "US")).equals("JP") || !AppInfo.singleJP)) {
                Util.updateLog("Not enough images for " + uploadPath);
                // Photo-like groups show the minimum count; other groups show the shortfall, e.g.
                // pageNumMin 20 with order.count 14 shows 6.
                if (productGroup.equals("GROUP_PHOTO") || productGroup.equals("GROUP_MAGNET") || productGroup.equals("GROUP_CANVAS")) {
                    new Alert("alert")
                            .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.image_preview_notEnoughPhoto, pageNumMin))
                            .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    abortUpload();
                                    if (!canvasPreviewVisible)
                                        showFilterAfterDraw = true;
                                    switchFrame(true);
                                }
                            }).show();
                } else {
                    new Alert("alert")
                            .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.image_preview_notEnoughPage, pageNumMin - order.count))
                            .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    abortUpload();
                                    if (!canvasPreviewVisible)
                                        showFilterAfterDraw = true;
                                    switchFrame(true);
                                }
                            }).show();
                }

            } else {
                // Only sticker orders check text; a frame with no text entries or an empty first
                // entry makes noText true.
                boolean noText = productGroup.equals("GROUP_PHOTOSTICKER") && frameList.findIndex(new FrameModels.modelCallbackBoolean() {
                    @Override
                    public boolean callback(FrameModels.FrameModel item) {
                        return item.contentTxt.size() == 0 || item.contentTxt.get(0).text.length() == 0;
                    }
                }) != -1;
                boolean noTitle = false;
                boolean noBack = false;
                // Book covers other than book5 need at least three text entries on the first
                // frame. An empty entry 2 sets both flags and picks the spine wording; an empty
                // entry 0 alone picks the cover wording.
                if (productGroup.equals("GROUP_BOOK") && !productName.equals("book5")) {
                    noTitle = frameList.get(0).contentTxt.get(0).text.length() == 0;
                    if (frameList.get(0).contentTxt.get(2).text.length() == 0) {
                        noTitle = true;
                        noBack = true;
                    }
                }
                ArrayList<FrameModels.FrameModel> findEmpty = frameList.filter(new FrameModels.modelCallbackBoolean() {
                    @Override
                    public boolean callback(FrameModels.FrameModel item) {
                        // Only the slots covered by imgAreas count, and -1 marks an empty slot;
                        // contentImg must hold at least imgAreas.size() entries or subList throws.
                        return item.contentImg.subList(0, item.imgAreas.size()).indexOf(-1) != -1;
                    }
                });
                ArrayList<FrameModels.FrameModel> findUnchecked = frameList.filter(new FrameModels.modelCallbackBoolean() {
                    @Override
                    public boolean callback(FrameModels.FrameModel item) {
                        return !item.checked;
                    }
                });
                // Checks run in a fixed order (empty slots, unchecked pages, book title, sticker
                // text), and only the first problem found is reported per attempt.
                if (findEmpty.size() > 0) {
                    Util.updateLog("Empty frame found");
                    // Shown page numbers are index plus pageDelta joined by an ideographic comma,
                    // e.g. indexes 0 and 3 with pageDelta 1 give "1、4".
                    String indexList = (frameList.indexOf(findEmpty.get(0)) + pageDelta) + "";
                    for (int i = 1; i < findEmpty.size(); i++) {
                        indexList += "\u3001" + (frameList.indexOf(findEmpty.get(i)) + pageDelta);
                    }
                    new Alert("alert")
                            .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.image_preview_emptyImageFound, indexList))
                            .show();
                    curFrameOrder = frameList.indexOf(findEmpty.get(0));
                    abortUpload();
                    switchFrame(true);
                } else if (findUnchecked.size() > 0 && !AppInfo.bypassUnchecked) {
                    Util.updateLog("Unchecked frame found");
                    String indexList = (frameList.indexOf(findUnchecked.get(0)) + pageDelta) + "";
                    // Below 50 frames, or for any group but photos, every unchecked page is listed
                    // and the user is sent back; larger photo orders get a confirm that lets them
                    // continue.
                    if (frameList.size() < 50 || !productGroup.equals("GROUP_PHOTO")) {
                        for (int i = 1; i < findUnchecked.size(); i++)
                            indexList += "\u3001" + (frameList.indexOf(findUnchecked.get(i)) + pageDelta);

                        showFilterAfterDraw = true;
                        curFrameOrder = frameList.indexOf(findUnchecked.get(0));
                        abortUpload();
                        new Alert("alert")
                                .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.image_preview_uncheckImageFound, indexList))
                                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        // When the canvas preview is open, edit mode is turned on
                                        // and the preview is closed so the user lands on the
                                        // unchecked frame.
                                        if (canvasPreviewVisible) {
                                            userEditMode = true;
                                            switchFrame(true);
                                            toggleCanvasPreview();
                                        } else {
                                            switchFrame(true);
                                        }
                                    }
                                }).show();
                    } else {
                        // Large photo orders only show the first and last unchecked page
                        int endIndex = frameList.indexOf(findUnchecked.get(findUnchecked.size() - 1)) + pageDelta;
                        new Alert("confirm")
                                .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.image_preview_uncheckImageIgnore, indexList, endIndex))
                                .setLeftButton(WordingModels.wordingCurrent.image_preview_ignore, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        Util.updateLog("User ignore preview check");
                                        prepareUpload();
                                    }
                                })
                                .setRightButton(WordingModels.wordingCurrent.image_preview_keepBrowse, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        curFrameOrder = frameList.indexOf(findUnchecked.get(0));
                                        abortUpload();
                                        switchFrame(true);
                                    }
                                }).show();
                    }
                } else if (noTitle) {
                    String page;
                    if (!noBack) {
                        page = WordingModels.wordingCurrent.image_preview_noTitleCover;
                        Util.updateLog("No book cover title");
                    } else {
                        page = WordingModels.wordingCurrent.image_preview_noTitleSpine;
                        Util.updateLog("No book back title");
                    }
                    new Alert("confirm")
                            .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.image_preview_noTitleWarnMsg, page))
                            .setLeftButton(WordingModels.wordingCurrent.image_preview_noTitleGo, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Util.updateLog("User ignore book back title");
                                    prepareUpload();
                                }
                            })
                            .setRightButton(WordingModels.wordingCurrent.image_preview_noTitleBack, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    curFrameOrder = 0;
                                    abortUpload();
                                    switchFrame(true);
                                }
                            }).show();
                } else if (noText) {
                    Util.updateLog("No sticker text");
                    new Alert("alert")
                            .setMsg(WordingModels.wordingCurrent.image_preview_noTextWarnMsg)
                            .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    curFrameOrder = frameList.findIndex(new FrameModels.modelCallbackBoolean() {
                                        @Override
                                        public boolean callback(FrameModels.FrameModel item) {
                                            return item.contentTxt.get(0).text.length() == 0;
                                        }
                                    });
                                    abortUpload();
                                    switchFrame(true);
                                    textSettingVisible = false;
                                    toggleTextInput(true);
                                }
                            }).show();
                } else prepareUpload();
            }
        }
    }

    /**
     * Before uploading, any slot whose image id is no longer in imageList is cleared (a
     * single-image product's frame is dropped); deleteCurrentImage reads frameItem and imgId from
     * fields, so both are set before each call.
     */
    void prepareUpload() {
        int notExist;
        int removed = 0;
        ArrayList<Integer> findCorrupt = new ArrayList<>();
        for (int i = 0; i < frameList.size(); i++) {
            frameItem = frameList.get(i);
            FrameModels.FrameModel frame = frameItem;
            ArrayList<Integer> contentImg = frameItem.contentImg;
            notExist = 0;
            for (int j = 0; j < frameItem.imgAreas.size(); j++) {
                imageItem = imageList.getById(contentImg.get(j));
                if (imageItem == null) {
                    imgId = j;
                    deleteCurrentImage();
                    notExist = 1;
                    // The dropped frame's place goes to the next one, which is checked at i next.
                    if (frameList.indexOf(frame) == -1) {
                        removed++;
                        i--;
                        break;
                    }
                }
            }

            // A frame is listed once, by its place before any frame was dropped, even when
            // several of its images are missing.
            if (notExist == 1) findCorrupt.add(i + removed);
        }

        if (findCorrupt.size() > 0) {
            Util.updateLog("Corrupt images found");
            String indexList = (findCorrupt.get(0) + pageDelta) + "";
            for (int i = 1; i < findCorrupt.size(); i++) {
                indexList += "\u3001" + (findCorrupt.get(i) + pageDelta);
            }
            new Alert("alert")
                    .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.image_preview_errorImageFound, indexList))
                    .show();
            abortUpload();
        } else if (AppInfo.disable_upload_dialog) {
            Util.updateLog("Start uploading image");
            if (borderBarVisible) toggleBorderBar();
            Main.mSpinner.start(WordingModels.wordingCurrent.spinner_uploading);
            uploadFrameOrder = 0;
            curFrameOrder = 0;
            if(mRecyclerViewP != null) {
                // The holder is null when position 0 is not laid out, so the thumb animation and
                // quantity view are only reset when it exists.
                CanvasPreviewViewHolder holder = (CanvasPreviewViewHolder) mRecyclerViewP.findViewHolderForAdapterPosition(0);
                if (holder != null) {
                    holder.thumb.clearAnimation();
                    holder.qtyHid.setVisibility(View.INVISIBLE);
                }
            }
            switchFrame(true);
        } else {
            new Alert("confirm")
                    .setMsg(WordingModels.wordingCurrent.image_preview_confirmUpload)
                    .setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            Util.updateLog("User cancels upload");
                            abortUpload();
                            if (!canvasPreviewVisible)
                                showFilterAfterDraw = true;
                            switchFrame(true);
                        }
                    })
                    .setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            Util.updateLog("Start uploading image");
                            if (borderBarVisible) toggleBorderBar();
                            Main.mSpinner.start(WordingModels.wordingCurrent.spinner_uploading);
                            uploadFrameOrder = 0;
                            curFrameOrder = 0;
                            if(mRecyclerViewP != null) {
                                CanvasPreviewViewHolder holder = (CanvasPreviewViewHolder) mRecyclerViewP.findViewHolderForAdapterPosition(0);
                                if (holder != null) {
                                    holder.thumb.clearAnimation();
                                    holder.qtyHid.setVisibility(View.INVISIBLE);
                                }
                            }
                            switchFrame(true);
                        }
                    }).show();
        }
    }

    /**
     * Works on the frameItem and imgId fields; an empty slot (-1) is left as is. Single-image
     * groups drop the frame, or clear everything when it is the last one; other groups empty the
     * slot and rebuild imageSet from the first imgAreas.size() entries.
     */
    void deleteCurrentImage() {
        ArrayList<Integer> contentImg = frameItem.contentImg;
        if (contentImg.get(imgId) == -1) return;

        // Single-image products drop the whole frame instead of emptying the slot
        if (productGroup.equals("GROUP_PHOTO") || productGroup.equals("GROUP_MAGNET") || productGroup.equals("GROUP_PHOTOSTICKER") || productGroup.equals("GROUP_CANVAS")) {
            if (frameList.size() == 1) {
                clearAll();
            } else {
                clearSingle(imgId);
            }
        } else {
            frameItem.transformImg.set(imgId, null);
            frameItem.rotateImg.set(imgId, 0);
            contentImg.set(imgId, -1);
            imageSet = new int[frameItem.imgAreas.size()];
            for (int i = 0; i < imageSet.length; i++) {
                imageSet[i] = contentImg.get(i);
            }
            curCtxIndex = -1;

            frameItem.contentImg = contentImg;
            updateFrameInCanvas();

            frameItem.uploaded = false;
            frameItem.thumbNeedUpdate = true;
            focusImage = imgId;
        }
    }

    /**
     * Replaces both lists with fresh instances and leaves the page through goPrev(false).
     */
    void clearAll() {
        frameList = FrameModels.resetInstance();
        imageList = ImageModels.resetInstance();
        goPrev(false);
    }

    /**
     * Does nothing without a current frame or when imgId is outside contentImg. The image and the
     * frame are removed by id, and frameItem is null afterwards.
     */
    void clearSingle(final int imgId) {
        if (frameItem == null || frameItem.contentImg == null || imgId >= frameItem.contentImg.size())
            return;
        final ImageModels.ImageModel tmpImage = imageList.getById(frameItem.contentImg.get(imgId));
        if (tmpImage != null)
            imageList.remove(new ImageModels.modelCallback() {
                @Override
                public boolean callback(ImageModels.ImageModel item) {
                    return item.id == tmpImage.id;
                }
            });
        frameList.remove(new FrameModels.modelCallbackBoolean() {
            @Override
            public boolean callback(FrameModels.FrameModel item) {
                return item.id == frameItem.id;
            }
        });
        frameItem = null;
        // When the removed frame was the last one, step back one, e.g. 5 frames with curFrameOrder
        // 4 leaves 4 frames and curFrameOrder 3.
        if (curFrameOrder == frameList.size()) curFrameOrder--;
        updateFrameInCanvas();
        // Upload file names come from the frame index, so removing a frame shifts the numbering
        // and every remaining frame has to be sent and redrawn again.
        frameList.forEach(new FrameModels.modelCallback() {
            @Override
            public void callback(FrameModels.FrameModel item) {
                item.uploaded = false;
                item.thumbNeedUpdate = true;
            }
        });
        if (canvasPreviewVisible) {
            // With the preview open, the adapter is refreshed after 150 ms instead of switching
            // frames.
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    if (mAdapterP != null) {
                        mAdapterP.clearAnimationAll();
                        mAdapterP.notifyDataSetChanged();
                    }
                }
            }, 150);
        } else switchFrame(true);
        if (mAdapterG != null) mAdapterG.notifyDataSetChanged();
    }

    /**
     * Clears both upload flags and animates the canvas preview's footer button (the TextView
     * tagged "footerButton"), which cart mode does not build.
     */
    void abortUpload() {
        Util.updateLog("Abort upload");
        upload = false;
        changePage = false;
        TextView back = ((TextView) mView.findViewWithTag("footerButton"));
        if (!AppInfo.forceNoCanvasPreview) back.startAnimation(AnimationModel.ButtonShineQ());
    }

    void uploadImage() {
        // Frames already uploaded are skipped
        if (frameList.get(uploadFrameOrder).uploaded) {
            // The name is the zero-padded frame index, e.g. frame 7 gives "007.jpg". Progress
            // counts the current frame as done, e.g. index 4 of 10 gives 50.
            dataName = String.format(Locale.getDefault(), "%03d.jpg", uploadFrameOrder);
            Main.mSpinner.update(Math.round(100f * (uploadFrameOrder + 1) / frameList.size()));
            Util.updateLog("Upload image " + dataName + " to " + uploadPath + " bypassed (already uploaded)");
            // curFrameOrder and uploadFrameOrder move forward together.
            curFrameOrder = ++uploadFrameOrder;
            if (uploadFrameOrder == frameList.size()) {
                // After the last frame the counter equals the list size, so curFrameOrder steps
                // back to the last valid index.
                curFrameOrder--;
                if (checkLog()) {
                    uploadLog();
                } else {
                    Main.mSpinner.stop();
                    abortUpload();
                    new Alert("alert")
                            .setMsg(WordingModels.wordingCurrent.image_preview_checkUplodErrorMsg)
                            .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Util.updateLog("Upload file check error");
                                    sendIntegrityErrorMail();
                                    // A failed check clears the image path and marks every frame
                                    // not uploaded, so the next attempt sends everything again.
                                    order.image_path = "";
                                    frameList.forEach(new FrameModels.modelCallback() {
                                        @Override
                                        public void callback(FrameModels.FrameModel item) {
                                            item.uploaded = false;
                                        }
                                    });
                                    uploadFrameOrder = 0;
                                    curFrameOrder = 0;
                                    switchFrame(true);
                                }
                            }).show();
                }
            } else if (++frameSetIndex < frameSet.length && Arrays.asList(frameSet).indexOf(uploadFrameOrder) != -1) {
                curFrameOrder = frameSet[frameSetIndex];
                focusFrame = curFrameOrder;
                prepareFrame(true);
            } else {
                switchFrameWhenReady();
            }
        } else if (productGroup.equals("GROUP_CANVAS")) {
            uploadOriginalFile();
        } else {
            checkFileSize();
        }
    }

    /**
     * Page that uploads an order frame by frame. uploadFrameOrder is the frame being uploaded and
     * curFrameOrder is the frame shown. When uploadOriginalFile is the entry point, a frame's original
     * image is sent before its processed file.
     */
    void uploadOriginalFile() {
        // destDir uses a backslash separator: uploadPath "A1" gives "ToPrint\A1".
        String path = "ToPrint\\" + uploadPath;
        // Only the frame's first content image is uploaded, so the frame must hold at least one.
        int imageOrder = frameList.get(uploadFrameOrder).contentImg.get(0);
        Map<String, String> fileArgs = new HashMap<>(4);

        fileArgs.put("uri", imageList.getById(imageOrder).URL+"-ori");
        fileArgs.put("type", "image/jpeg");
        fileArgs.put("field", "file");

        // The original is read from the image URL with "-ori" appended, the same uri given to the
        // non-OkHttp path.
        File originalFile = new File(imageList.getById(imageOrder).URL+"-ori");
        // The remote name follows the source's extension, matched case-insensitively anywhere in
        // fullPath: frame 7 gives "o007.png" or "o007.jpg". Orders above 999 widen the name, e.g.
        // 1000 gives "o1000.jpg".
        if(imageList.getById(imageOrder).fullPath.toLowerCase().contains(".png")) dataName = String.format("o%03d.png", uploadFrameOrder);
        else dataName = String.format("o%03d.jpg", uploadFrameOrder);
        fileArgs.put("name", dataName);
        Util.updateLog("uploadImageByOkhttp "+AppInfo.uploadImageByOkhttp);
        if(AppInfo.uploadImageByOkhttp){
            OkHttpClient client = new OkHttpClient();
            File file = new File(originalFile.getAbsolutePath());
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"),file);
            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("app_index",AppInfo.appIndex)
                    .addFormDataPart("destDir",path)
                    .addFormDataPart("login","YOUR_UPLOAD_LOGIN")
                    .addFormDataPart("pwd","YOUR_UPLOAD_PASSWORD")
                    .addFormDataPart("file",dataName, fileBody)
                    .build();
            Request request = new Request.Builder()
                    .url(useJPServer ? ServerURL.UPLOAD_IMAGE_SERVER_JP : ServerURL.UPLOAD_IMAGE_SERVER)
                    .post(requestBody)
                    .build();
            // OkHttp delivers these callbacks on a background thread, so the fields below are
            // updated off the UI thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Util.updateLog("fail");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once, so it is kept in a local for both logging
                    // and parsing.
                    String result = response.body().string();
                    Util.updateLog("success "+result);
                    try {
                        JSONArray json = new JSONArray(result);
                        // Success means exactly one array element whose object carries flag 0. Any
                        // other well-formed reply counts as a rejection and is retried.
                        if(json.length()==1 && ((JSONObject) json.get(0)).has("flag") && ((JSONObject) json.get(0)).getInt("flag")==0){
                            // The same counter serves the original and the processed upload.
                            // Resetting it here gives the processed upload its own retries.
                            retryNum = 0;
                            Util.updateLog("Upload original image "+dataName+" to "+uploadPath+" done (okhttp)");
                            // After the original is accepted, checkFileSize leads to
                            // proceedUpload, so each frame sends its original file before its
                            // processed file.
                            checkFileSize();
                        }
                        else {
                            retryNum += 1;
                            // The counter is compared with >, so a frame gets retryNumMax retries
                            // after the first attempt. It is reset before failing so the next run
                            // starts with a full budget.
                            if(retryNum>retryNumMax) {
                                retryNum = 0;
                                uploadError();
                            }
                            else{
                                Util.updateLog("Upload original image "+dataName+" error (okhttp), retry #"+retryNum);
                                uploadOriginalFile();
                            }
                        }
                    } catch (JSONException e) {
                        // Here an unparseable reply fails at once without a retry. The processed
                        // upload instead retries on the same error.
                        uploadError();
                        Util.updateLog("解析 JSON 失敗："+ e.getMessage());
                    }
                }
            });
        }
        else {
            Map<String, String> args = new HashMap<>(5);
            args.put("app_index",AppInfo.appIndex);
            args.put("destDir",path);
            args.put("login","YOUR_UPLOAD_LOGIN");
            args.put("pwd","YOUR_UPLOAD_PASSWORD");
            // The file size field is sent only on this path.
            args.put("fsize",String.valueOf(originalFile.length()));
            Util.ajax(new Util.ajaxArgs(useJPServer ? ServerURL.UPLOAD_IMAGE_SERVER_JP : ServerURL.UPLOAD_IMAGE_SERVER, args, fileArgs, 1), new Util.ajaxCallback() {
                @Override
                public void timeout(int status) {
                    // Timeouts and network errors during the original upload go straight to an
                    // error dialog and are never retried.
                    uploadTimeoutError();
                }

                @Override
                public void error(int status) {
                    uploadNoNetworkError();
                }

                @Override
                public void success(String data) {
                    try {
                        JSONArray json = new JSONArray(data);
                        if(json.length()==1 && ((JSONObject) json.get(0)).has("flag") && ((JSONObject) json.get(0)).getInt("flag")==0){
                            retryNum = 0;
                            Util.updateLog("Upload original image "+dataName+" to "+uploadPath+" done");
                            checkFileSize();
                        }
                        else {
                            retryNum += 1;
                            if(retryNum>retryNumMax) {
                                retryNum = 0;
                                uploadError();
                            }
                            else{
                                Util.updateLog("Upload original image "+dataName+" error, retry #"+retryNum);
                                uploadOriginalFile();
                            }
                        }
                    } catch (JSONException e) {
                        uploadError();
                    }
                }

                @Override
                public void onProgress(int status) {
                    // The original upload fills the first half of the current frame's slot. With
                    // frame 2 of 4 at 50%, (2 + 0.25) / 4 * 100 = 56.25, shown as 56.
                    Main.mSpinner.update(Math.round(((float)uploadFrameOrder+(float)status/100f/2f)/(float)frameList.size()*100f));
                }

                @Override
                public void complete() {

                }
            });
        }
    }

    // An output file not above the size limit is treated as abnormal; the user decides whether to go on
    void checkFileSize(){
        if(outputSize<=AppInfo.fileSizeLimit) {
            // This can be reached from a network callback, so the dialog is posted to the UI
            // thread.
            Main.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_sizeErrorFound)
                            .setLeftButton(WordingModels.wordingCurrent.image_preview_keepUpload, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Util.updateLog("Abnormal file size, user decides to continue uploading");
                                    proceedUpload();
                                }
                            })
                            .setRightButton(WordingModels.wordingCurrent.image_preview_changeImage, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Util.updateLog("Abnormal file size, upload cancelled by user");
                                    abortUpload();
                                    // Cancelling returns the view to the frame whose upload was
                                    // stopped.
                                    curFrameOrder = uploadFrameOrder;
                                    switchFrame(true);
                                }
                            }).show();
                }
            });
        }
        else proceedUpload();
    }
    /**
     * Polls every 500 ms on the UI thread until drawing is false, then switches frame.
     */
    void switchFrameWhenReady(){
        if(drawing==false) switchFrame(true);
        else Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.setTimeout(new Util.timeoutCallback() {
                    @Override
                    public void runCallback() {
                        switchFrameWhenReady();
                    }
                }, 500);
            }
        });
    }

    void proceedUpload(){
        // The processed file is always a JPEG named from the three-digit frame order, e.g.
        // "007.jpg", and read from the app's upload folder.
        dataName = String.format("%03d.jpg", uploadFrameOrder);
        String path = "ToPrint\\" + uploadPath;

        Map<String, String> fileArgs = new HashMap<>(3);

        fileArgs.put("uri", AppInfo.appPath+"/upload/"+dataName);
        fileArgs.put("type", "image/jpeg");
        fileArgs.put("field", "file");
        fileArgs.put("name", dataName);

        float ratio = 0.0f;
        int divider = 1;

        // Only canvas products split each frame's progress slot between the original and the
        // processed upload.
        if(productGroup.equals("GROUP_CANVAS")){
            ratio = 0.5f;
            divider = 2;
        }

        if(AppInfo.uploadImageByOkhttp){
            OkHttpClient client = new OkHttpClient();
            File file = new File(AppInfo.appPath+"/upload/"+dataName);
            File originalFile = new File(file.getAbsolutePath());
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"),originalFile);
            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("app_index",AppInfo.appIndex)
                    .addFormDataPart("destDir",path)
                    .addFormDataPart("login","YOUR_UPLOAD_LOGIN")
                    .addFormDataPart("pwd","YOUR_UPLOAD_PASSWORD")
                    .addFormDataPart("file",dataName, fileBody)
                    .build();
            Request request = new Request.Builder()
                    .url(useJPServer ? ServerURL.UPLOAD_IMAGE_SERVER_JP : ServerURL.UPLOAD_IMAGE_SERVER)
                    .post(requestBody)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Util.updateLog("fail");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = response.body().string();
                    // The raw reply is kept even when it parses and reports success.
                    parseError = responseBody;
                    Util.updateLog("success "+responseBody);
                    try {
                        JSONArray json = new JSONArray(responseBody);
                        if(json.length()==1 && ((JSONObject) json.get(0)).has("flag") && ((JSONObject) json.get(0)).getInt("flag")==0){
                            retryNum = 0;
                            // The flag is set and saved before the index advances, so the saved
                            // list never marks a frame that the server has not confirmed.
                            frameList.get(uploadFrameOrder).uploaded = true;
                            saveList();
                            Util.updateLog("Upload image "+dataName+" to "+uploadPath+" done (okhttp)");
                            uploadFrameOrder += 1;
                            curFrameOrder = uploadFrameOrder;
                            // Equality means every frame has been uploaded. curFrameOrder steps
                            // back to the last valid index.
                            if(curFrameOrder==frameList.size()){
                                // End of upload
                                curFrameOrder -= 1;
                                // If the check fails, the order path and every uploaded flag are
                                // cleared and the upload restarts from frame 0, so the whole order
                                // is sent again.
                                if(checkLog()) uploadLog();
                                else{
                                    Main.mSpinner.stop();
                                    abortUpload();
                                    new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_checkUplodErrorMsg)
                                            .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                                @Override
                                                public void onClick() {
                                                    Util.updateLog("Upload file check error");

                                                    sendIntegrityErrorMail();

                                                    order.image_path = "";
                                                    frameList.forEach(new FrameModels.modelCallback() {
                                                        @Override
                                                        public void callback(FrameModels.FrameModel model) {
                                                            model.uploaded = false;
                                                        }
                                                    });
                                                    uploadFrameOrder = 0;
                                                    curFrameOrder = 0;
                                                    switchFrame(true);

                                                }
                                            }).show();
                                }
                            }
                            else{
                                frameSetIndex +=1;
                                // Frames are visited in frameSet order only while frameSetIndex is
                                // inside the array and the next order also appears in frameSet.
                                // curFrameOrder can then differ from uploadFrameOrder. Otherwise
                                // switchFrame chooses the next frame once the frame just drawn is
                                // done: the reply can come before drawing is cleared.
                                if(frameSetIndex<frameSet.length && Arrays.asList(frameSet).indexOf(uploadFrameOrder)!=-1){
                                    curFrameOrder = frameSet[frameSetIndex];
                                    focusFrame = curFrameOrder;
                                    prepareFrame(true);
                                }
                                else switchFrameWhenReady();
                            }
                        }
                        else {
                            retryNum += 1;
                            // A rejected frame loses its flag and becomes the focus again, and the
                            // retry goes through prepareFrame for that same frame.
                            frameList.get(uploadFrameOrder).uploaded = false;
                            curFrameOrder = uploadFrameOrder;
                            focusFrame = curFrameOrder;
                            if(retryNum>retryNumMax) {
                                retryNum = 0;
                                uploadError();
                            }
                            else{
                                Util.updateLog("Upload image "+dataName+" error (okhttp), retry #"+retryNum);
                                prepareFrame(true);
                            }
                        }
                    } catch (JSONException e) {
                        // In this branch an unparseable reply is treated like a rejection and uses
                        // the same retry budget.
                        retryNum += 1;
                        frameList.get(uploadFrameOrder).uploaded = false;
                        curFrameOrder = uploadFrameOrder;
                        focusFrame = curFrameOrder;
                        if(retryNum>retryNumMax) {
                            retryNum = 0;
                            uploadError();
                        }
                        else{
                            Util.updateLog("Upload image "+dataName+" error (okhttp), retry #"+retryNum);
                            prepareFrame(true);
                        }
                    }
                }
            });
        }
        else {
            Map<String, String> args = new HashMap<>(4);
            args.put("app_index", AppInfo.appIndex);
            args.put("destDir", path);
            args.put("login", "YOUR_UPLOAD_LOGIN");
            args.put("pwd", "YOUR_UPLOAD_PASSWORD");

            // The anonymous callback can only capture effectively final locals. ratio and divider
            // are reassigned above, so final copies are taken.
            float finalRatio = ratio;
            final int finalDivider = divider;
            Util.ajax(new Util.ajaxArgs(useJPServer ? ServerURL.UPLOAD_IMAGE_SERVER_JP : ServerURL.UPLOAD_IMAGE_SERVER, args, fileArgs, 1), new Util.ajaxCallback() {
                @Override
                public void timeout(int status) {
                    // A timeout or network error clears the flag and fails without a retry. Only
                    // server replies are retried.
                    frameList.get(uploadFrameOrder).uploaded = false;
                    uploadTimeoutError();
                }

                @Override
                public void error(int status) {
                    frameList.get(uploadFrameOrder).uploaded = false;
                    uploadNoNetworkError();
                }

                @Override
                public void success(String data) {
                    parseError = data;
                    try {
                        JSONArray json = new JSONArray(data);
                        if (json.length() == 1 && ((JSONObject) json.get(0)).has("flag") && ((JSONObject) json.get(0)).getInt("flag") == 0) {
                            retryNum = 0;
                            frameList.get(uploadFrameOrder).uploaded = true;
                            saveList();
                            Util.updateLog("Upload image " + dataName + " to " + uploadPath + " done");
                            uploadFrameOrder += 1;
                            curFrameOrder = uploadFrameOrder;
                            if (curFrameOrder == frameList.size()) {
                                // End of upload
                                curFrameOrder -= 1;
                                if(checkLog()) uploadLog();
                                else{
                                    Main.mSpinner.stop();
                                    abortUpload();
                                    new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_checkUplodErrorMsg)
                                            .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                                @Override
                                                public void onClick() {
                                                    Util.updateLog("Upload file check error");

                                                    sendIntegrityErrorMail();

                                                    order.image_path = "";
                                                    frameList.forEach(new FrameModels.modelCallback() {
                                                        @Override
                                                        public void callback(FrameModels.FrameModel model) {
                                                            model.uploaded = false;
                                                        }
                                                    });
                                                    uploadFrameOrder = 0;
                                                    curFrameOrder = 0;
                                                    switchFrame(true);

                                                }
                                            }).show();
                                }
                            } else {
                                frameSetIndex +=1;
                                if(frameSetIndex<frameSet.length && Arrays.asList(frameSet).indexOf(uploadFrameOrder)!=-1){
                                    curFrameOrder = frameSet[frameSetIndex];
                                    focusFrame = curFrameOrder;
                                    prepareFrame(true);
                                }
                                else switchFrameWhenReady();
                            }
                        } else {
                            retryNum += 1;
                            frameList.get(uploadFrameOrder).uploaded = false;
                            curFrameOrder = uploadFrameOrder;
                            focusFrame = curFrameOrder;
                            if(retryNum>retryNumMax) {
                                retryNum = 0;
                                uploadError();
                            }
                            else{
                                Util.updateLog("Upload image "+dataName+" error, retry #"+retryNum);
                                prepareFrame(true);
                            }
                        }
                    } catch (JSONException e) {
                        retryNum += 1;
                        frameList.get(uploadFrameOrder).uploaded = false;
                        curFrameOrder = uploadFrameOrder;
                        focusFrame = curFrameOrder;
                        if(retryNum>retryNumMax) {
                            retryNum = 0;
                            uploadError();
                        }
                        else{
                            Util.updateLog("Upload image "+dataName+" error, retry #"+retryNum);
                            prepareFrame(true);
                        }
                    }
                }

                @Override
                public void onProgress(int status) {
                    // Canvas products reserve the first half of each frame's progress slot for the
                    // original upload, so this upload fills the second half. With frame 2 of 4 at
                    // 50%, canvas gives (2 + 0.5 + 0.25) / 4 * 100 = 68.75, shown as 69. Other
                    // products use the whole slot: (2 + 0.5) / 4 * 100 = 62.5, shown as 63.
                    Main.mSpinner.update(Math.round(((float) uploadFrameOrder + finalRatio + (float) status / 100f / finalDivider) / (float) frameList.size() * 100f));
                }

                @Override
                public void complete() {

                }
            });
        }
    }

    /**
     * All three error dialogs stop the spinner and abort before showing, then return to the frame
     * view on OK.
     */
    void uploadTimeoutError(){
        Util.updateLog("Upload timeout error");
        Main.mSpinner.stop();
        abortUpload();
        new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_uploadTimeoutErrorMsg)
                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        switchFrame(true);
                    }
                }).show();
    }

    /**
     * Unlike the timeout and no-network dialogs, this one also sends an error mail when dismissed.
     */
    void uploadError(){
        Util.updateLog("Upload to server error");
        Main.mSpinner.stop();
        abortUpload();
        new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_uploadErrorMsg)
                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        sendErrorMail();
                        switchFrame(true);
                    }
                }).show();
    }
    /**
     * Shows the same message as uploadError but sends no mail.
     */
    void uploadNoNetworkError(){
        Util.updateLog("Upload error, no network");
        Main.mSpinner.stop();
        abortUpload();
        new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_uploadErrorMsg)
                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        switchFrame(true);
                    }
                }).show();
    }

    /**
     * Preview page that builds the order fields from the frame list, uploads a per-order log file, and
     * then either goes to login, checks the coupon or submits the order.
     */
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
                            Main.mSpinner.stop();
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
                this.productName.equals("canvas4_USsp"))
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

    /**
     * Builds the order from stored user details when forceNoCanvasPreview is set, otherwise from
     * the active payment and address entries, then posts it. Each call regenerates the order id
     * first.
     */
    void uploadOrder() {
        order.initOrderId();
        int sft = deliverType;

        // Shipping choice is sent only for US receivers (an unset country counts as US), when the
        // choice is shown and meshNum is within usShipNum. Otherwise ship_way is 0.
        if (meshNum > AppInfo.usShipNum
            || !AppInfo.showShippingChoice
            || !Main.localStorage.getString("receiverCountry", "US").equals("US")) {
            sft = 0;
        }

        if (AppInfo.forceNoCanvasPreview) {
            order.product_num = 1;

            order.uname = Main.localStorage.getString("userFirstName", "");
            order.uname_l = Main.localStorage.getString("userLastName", "");
            order.utel = "";
            order.umail = Main.localStorage.getString("userEmail", "").trim();

            order.rec_name = "";
            order.rec_name_l = "";
            order.rec_address = "";
            order.rec_phone = "";
            // Receiver country falls back to geoCountry when none is stored, then to "US".
            order.rec_country = Main.localStorage.getString("receiverCountry", "").length() > 0
                ? Main.localStorage.getString("receiverCountry", "")
                : Main.localStorage.getString("geoCountry", "US");
            order.rec_company = "";
            order.rec_county = "";
            order.rec_zip = "";
            order.ship_way = sft;
            order.tel_country = "";
            order.tx_status = 13;
            order.tx_type = 20;
            // This path sends a zero amount and blank address fields, so the success handler adds
            // to the cart instead of opening payment.
            order.amount = 0F;
            order.bank_id = "";
            order.item_number = "";
            order.deliver_fee = "";
            order.amount_msg = amountMsg;
            order.receipt_no = "";
            order.cpid = "";
            order.coin_used = "";
            order.coin_add = "";
            order.prime_join = 0;
            order.prime_cnt = 0;
            order.prime_cnt_add = "";
        } else {
            PaymentModels.PaymentModel payment = this.paymentList.getById(this.paymentList.activeId);
            AddressModels.AddressModel address = this.addressList.getById(this.addressList.activeId);

            // With full names the whole name goes in the first-name field and the last-name field
            // is sent empty.
            if (useFullName) {
                this.order.uname = payment.fullName;
                this.order.uname_l = "";
                this.order.rec_name = address.fullName;
                this.order.rec_name_l = "";
            } else {
                this.order.uname = payment.firstName;
                this.order.uname_l = payment.lastName;
                this.order.rec_name = address.firstName;
                this.order.rec_name_l = address.lastName;
            }

            this.order.utel = address.phone;
            this.order.umail = payment.email.trim();

            // Shipping
            this.order.rec_address = address.address1;
            this.order.rec_address2 = address.address2;
            this.order.rec_city = address.city;
            // A number already containing "+" is used as is. Otherwise the country code is
            // prefixed, e.g. phoneCode "1" and phone "5550100" give "+15550100".
            this.order.rec_phone = address.phone.contains("+") ? address.phone : "+" + address.phoneCode + address.phone;
            this.order.rec_country = address.countryCode;
            this.order.rec_company = address.stateSelectCode;
            // Free-typed state text is used only when no state was picked from the list.
            this.order.rec_county = address.stateSelectE.length() == 0 ? address.stateInput : address.stateSelectE;
            this.order.rec_zip = address.zipCode;
            this.order.ship_way = sft;
            this.order.tel_country = "";
            this.order.tx_status = 0;
            this.order.tx_type = 20;
            this.order.amount = order.cost;
            this.order.bank_id = "";
            this.order.item_number = "";
            // Float.toString(0F) sends "0.0", while the other branch sends "" for the same field.
            this.order.deliver_fee = Float.toString(0F);
            this.order.amount_msg = amountMsg;
            this.order.receipt_no = "";
            this.order.cpid = couponString;

            this.order.coin_used = Float.toString(0F);
            this.order.coin_add = "";
            this.order.prime_join = 0;
            this.order.prime_cnt = 0;
            this.order.prime_cnt_add = "+0";
        }

        // public_count is sent as "" rather than "0" when no image is public.
        int publicCount = 0;
        for (int i = 0; i < imageList.size(); i++) {
            if (((ImageModels.ImageModel) imageList.get(i)).isPublic) {
                publicCount++;
            }
        }

        Map<String, String> params = new HashMap<>(62);
        params.put("app", order.app);
        params.put("order_id", order.order_id);
        params.put("app_index", order.app_index);
        params.put("product", Integer.toString(order.product));
        params.put("product_num", Integer.toString(order.product_num));
        params.put("uname", order.uname);
        params.put("uname_l", order.uname_l);
        params.put("utel", order.utel);
        params.put("umail", order.umail);
        params.put("rec_name", order.rec_name);
        params.put("rec_name_l", order.rec_name_l);
        params.put("rec_address", order.rec_address);
        params.put("rec_address2", order.rec_address2);
        params.put("rec_city", order.rec_city);
        params.put("rec_phone", order.rec_phone);
        params.put("rec_country", order.rec_country);
        params.put("rec_company", order.rec_company);
        params.put("rec_county", order.rec_county);
        params.put("rec_zip", order.rec_zip);
        params.put("ship_way", Integer.toString(order.ship_way));
        params.put("tel_country", order.tel_country);
        params.put("image_number", Integer.toString(order.image_number));
        params.put("image_filename", order.image_filename);
        params.put("image_path", order.image_path);
        params.put("duplicate_num", order.duplicate_num);
        params.put("image_ISO", order.image_ISO);
        params.put("model_name", order.model_name);
        params.put("original_width", order.original_width);
        params.put("original_height", order.original_height);
        params.put("date_time", order.date_time);
        params.put("style_id", order.style_id);
        params.put("caption", order.caption);
        params.put("tx_status", Integer.toString(order.tx_status));
        params.put("tx_type", Integer.toString(order.tx_type));
        params.put("print_datetime", Integer.toString(order.print_datetime));
        params.put("amount", Float.toString(order.amount));
        params.put("ver_no", order.ver_no);
        params.put("device", order.device);
        params.put("os_ver", order.os_ver);
        params.put("bank_id", order.bank_id);
        params.put("item_number", order.item_number);
        params.put("onemore", order.onemore);
        params.put("style_ver", Integer.toString(order.style_ver));
        params.put("merge_order_id", order.merge_order_id);
        params.put("deliver_fee", order.deliver_fee);
        params.put("amount_msg", order.amount_msg);
        params.put("mode", Integer.toString(order.mode));
        params.put("receipt_no", order.receipt_no);
        params.put("cpid", order.cpid);
        params.put("coin_used", order.coin_used);
        params.put("coin_add", order.coin_add);
        params.put("prime_join", Integer.toString(order.prime_join));
        params.put("prime_cnt", Integer.toString(order.prime_cnt));
        params.put("prime_cnt_add", order.prime_cnt_add);
        params.put("calendar1_stmonth", order.calendar1_stmonth);
        params.put("product_model", order.product_model);
        params.put("resp", Integer.toString(AppInfo.comp_resp));
        params.put("currency", currencyCode);
        params.put("user_id", AppInfo.uniqueId);
        params.put("sharer_id", sharerId);
        params.put("tile_used", Integer.toString(rewardUsed));
        params.put("bank_name", Main.localStorage.getString("FBAdString", ""));
        params.put("public_count", publicCount > 0 ? Integer.toString(publicCount) : "");

        // The idempotency key follows the order id. Every call and every failure regenerates that
        // id, so a retry never reuses an old key.
        stripeIdempotencyKey = order.order_id;

        Main.mSpinner.start(WordingModels.wordingCurrent.spinner_uploadOrder);
        Util.updateLog("Upload order");
        Util.ajax(new Util.ajaxArgs(useJPServer ? ServerURL.SET_ORDER_INFO_SERVER_JP : ServerURL.SET_ORDER_INFO_SERVER, params, null, 1), new Util.ajaxCallback() {
            @Override
            public void success(String js) {
                boolean errFlag = false;
                // The raw response is kept before parsing, so it is still held when parsing
                // throws.
                parseError = js;
                try {
                    Util.NewLog("ImagePreview", "Upload Order");
                    JSONArray jsArray = new JSONArray(js);
                    // Only flag 0 counts as success. An empty array or a missing "flag" throws
                    // JSONException, which takes the parse-error path.
                    if (((JSONObject) jsArray.get(0)).getInt("flag") != 0) {
                        sendErrorOrderMail(0);
                        Util.NewLog("ImagePreview", "Upload Order Flag1");
                        errFlag = true;
                    } else {
                        // On the error path the spinner is stopped further down instead.
                        Main.mSpinner.stop();
                        boolean areOrdersExist;
                        // Order ids are kept as one comma-joined string, e.g. "A1" plus "B2" gives
                        // "A1,B2". The id is recorded before any payment is taken.
                        String oList = Main.localStorage.getString("orderList", "");
                        areOrdersExist = oList.length() > 0;
                        if (areOrdersExist) {
                            oList += ",";
                        }
                        oList += order.order_id;

                        Main.localStorageW.putString("orderList", oList);
                        Main.localStorageW.apply();

                        // The cart path sends the order mail at once. Local data is cleared only
                        // after the user taps OK.
                        if (AppInfo.forceNoCanvasPreview) {
                            new Alert("alert")
                                .setMsg(WordingModels.wordingCurrent.image_preview_addToCartMsg)
                                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        AppInfo.orderFinish = true;
                                        clearDB();
                                    }
                                })
                                .show();

                            sendEmail();
                        } else {
                            Util.NewLog("ImagePreview", "Go PayPal");

                            uploadLogDone = false;
                            // Analytics are logged only while a context is available; payment
                            // continues either way.
                            boolean isfbAppRegistered = getContext() != null;
                            if (isfbAppRegistered) {
                                // For example, an amount of 300 with toUSDRatio 30 is reported as
                                // 10 USD.
                                double paymentPriceInUSD = order.amount / AppInfo.toUSDRatio;

                                AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                                Bundle parameters = new Bundle();
                                // The amount is reported in JPY only when both the order currency
                                // and fbCurrencyJP are JPY. Otherwise the converted USD value is
                                // used.
                                if (currencyCode.equals("JPY") && AppInfo.fbCurrencyJP.equals("JPY")) {
                                    double paymentPriceInJPY = order.amount;
                                    parameters.putString("fb_currency", "JPY");
                                    logger.logEvent("fb_mobile_initiated_checkout", paymentPriceInJPY, parameters);
                                } else {
                                    parameters.putString("fb_currency", "USD");
                                    logger.logEvent("fb_mobile_initiated_checkout", paymentPriceInUSD, parameters);
                                }

                                boolean useAppsFlyer = AppInfo.useAppsFlyer;
                                if (useAppsFlyer) {
                                    Map<String, Object> eventValue_al = new HashMap<>();
                                    eventValue_al.put("af_price", paymentPriceInUSD);
                                    eventValue_al.put("af_currency", "USD");
                                    AppsFlyerLib.getInstance().trackEvent(getContext(), "af_initiated_checkout", eventValue_al);
                                }

                                Bundle firebaseParams = new Bundle();
                                firebaseParams.putString("currency", "TWD");
                                // The Firebase value is the USD amount times currency_ratio,
                                // labelled TWD.
                                firebaseParams.putDouble("value", paymentPriceInUSD * AppInfo.currency_ratio);
                                Main.mFirebaseAnalytics.logEvent("begin_checkout", firebaseParams);
                            }

                            double valueToSum = order.amount;

                            // A zero or negative total skips Stripe and marks the transaction
                            // directly.
                            if (valueToSum > 0) {
                                updateStripeWrapper();
                                mStripeWrapper.startAnimation(showStripeWrapper);
                            } else {
                                setTxStatus();

                                Util.NewLog("PayPayPal", "Zero Pay");
                                new Alert("alert")
                                    .setMsg(WordingModels.wordingCurrent.pay_pay_pal_paymentSuccess)
                                    .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            showReviewRequest();
                                        }
                                    })
                                    .show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    sendErrorOrderMail(1);
                    errFlag = true;
                    Util.NewLog("ImagePreview", "Upload Order ParseError");
                    e.printStackTrace();
                }

                // A fresh order id is drawn so that a resubmission is not treated as the failed
                // attempt.
                if (errFlag) {
                    Main.mSpinner.stop();
                    Util.updateLog("Upload order error");
                    order.initOrderId();
                    abortUpload();
                    new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.image_preview_uploadOrderErrorMsg)
                        .show();
                }
            }

            @Override
            public void error(int code) {
                Main.mSpinner.stop();
                Util.updateLog("Upload order with internet error");
                order.initOrderId();
                abortUpload();
                new Alert("alert")
                    .setMsg(WordingModels.wordingCurrent.image_preview_uploadOrderNetworkErrorMsg)
                    .show();
            }

            @Override
            public void timeout(int code) {
                Main.mSpinner.stop();
                Util.updateLog("Upload order with internet timeout");
                order.initOrderId();
                abortUpload();
                new Alert("alert")
                    .setMsg(WordingModels.wordingCurrent.image_preview_uploadOrderNetworkErrorMsg)
                    .show();
            }

            @Override
            public void onProgress(int percent) {}

            @Override
            public void complete() {}
        });
    }

    /**
     * Fire-and-forget: failures are only logged and never retried or shown to the user.
     */
    void sendEmail() {
        Util.updateLog("Send email");

        Map<String, String> params = new HashMap<>(3);
        params.put("app_index", AppInfo.appIndex);
        params.put("order_id", order.order_id);
        params.put("app", "1");

        Util.ajax(new Util.ajaxArgs(ServerURL.SEND_ORDER_MAIL, params, null, 0), new Util.ajaxCallback() {
            @Override
            public void success(String js) {}

            @Override
            public void error(int code) {
                Util.updateLog("Send email with internet error");
            }

            @Override
            public void timeout(int code) {
                Util.updateLog("Send email with internet timeout");
            }

            @Override
            public void onProgress(int percent) {}

            @Override
            public void complete() {}
        });
    }

    /**
     * Removes this product's stored images and frame data, counts a use, may ask for a review,
     * then returns to the shop cart.
     */
    void clearDB() {
        Main.mSpinner.start();

        String pName = ProductInfo.curProduct.productName;

        Util.deleteImage(pName);
        Main.localStorageW.remove(pName + "ImageList");
        Main.localStorageW.remove(pName + "FrameList");
        if (Main.localStorage.contains(pName + "SpineEdited")) {
            Main.localStorageW.remove(pName + "SpineEdited");
        }
        Main.localStorageW.apply();

        Main.mSpinner.stop();

        int useCount = Main.localStorage.getInt("useCount", 0);

        // A count of 0 stays 0; only a count that has already started grows.
        if (useCount > 0) {
            useCount += 1;
        }

        Main.localStorageW.putInt("useCount", useCount).apply();

        // The prompt keeps appearing until the user picks OK or No. "Next time" leaves the flag as
        // it is. Navigation below does not wait for a button.
        if (Main.localStorage.getBoolean("reviewRequest", true)) {
            new Alert("triple")
                .setTitleText(WordingModels.wordingCurrent.image_preview_reviewRequestTitle)
                .setMsg(WordingModels.wordingCurrent.image_preview_reviewRequestMsg)
                .setLeftButton(WordingModels.wordingCurrent.image_preview_reviewRequestOk, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        String url = "market://details?id=" + Main.mContext.getPackageName();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Main.mContext.startActivity(i);

                        Main.localStorageW
                            .putBoolean("reviewRequest", false)
                            .apply();
                    }
                })
                .setMiddleButton(WordingModels.wordingCurrent.image_preview_reviewRequestNextTime, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {}
                })
                .setRightButton(WordingModels.wordingCurrent.image_preview_reviewRequestNo, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        Main.localStorageW
                            .putBoolean("reviewRequest", false)
                            .apply();
                    }
                })
                .show();
        }

        // The spinner is started again and left running for the navigation.
        Main.mSpinner.start();
        AppInfo.renewAppCaps = true;
        Main.navigate("ShopCart", 1);
    }

    void updateText() {
        // Ignored while a draw or upload is running. drawing is set before any work so that
        // re-entry is blocked.
        if (drawing || upload) return;
        drawing = true;

        ArrayList<FrameModels.FrameModel.ContentTxt> frameTxt = frameItem.contentTxt;

        // On the cover frame of books, the title in box 0 is copied (newlines turned to spaces)
        // into box 1 for note1 or box 2 for other books. book5 gets no copy. Copying stops once
        // that target box has been edited.
        if (productGroup.equals("GROUP_BOOK") && curFrameOrder == 0) {
            if (txtId == 0 && !Main.localStorage.getBoolean(productName + "SpineEdited", false)) {
                if (productName.equals("note1")) {
                    frameTxt.get(1).text = frameTxt.get(0).text.replace("\n", " ");
                }
                else if (!productName.equals("book5")) {
                    frameTxt.get(2).text = frameTxt.get(0).text.replace("\n", " ");
                }
            }

            // Editing the target box itself sets the flag, so later title edits stop overwriting
            // it.
            if (productName.equals("note1")) {
                if (txtId == 1) {
                    Main.localStorageW.putBoolean(productName + "SpineEdited", true).apply();
                }
            }
            else if (!productName.equals("book5")) {
                if (txtId == 2) {
                    Main.localStorageW.putBoolean(productName + "SpineEdited", true).apply();
                }
            }
        }

        Util.updateLog("Update text on frame #" + curFrameOrder
                + " text box #" + txtId
                + " with font: " + frameTxt.get(txtId).font
                + ", size: " + frameTxt.get(txtId).size + "px");

        // The frame must be uploaded again and its thumbnail redrawn after any text change.
        frameItem.uploaded = false;
        frameItem.thumbNeedUpdate = true;

        // A text box with negative height needs the images reloaded
        boolean canGrabCut = false;
        for (int i = 0; i < frameItem.layout.textPos.size(); i++) {
            if (frameItem.layout.textPos.get(i).h < 0) {
                canGrabCut = true;
                break;
            }
        }
        if (canGrabCut) {
            // Reloading restarts from the first image. Without a negative-height box a redraw is
            // enough.
            imgId = 0;
            loadImages();
        } else {
            drawCanvas();
        }
    }

    void genPageNameList() {
        boolean check;
        // book3 and book6 name even indices as left pages; other books use odd indices.
        int pageNameForLeft = productName.equals("book3") || productName.equals("book6") ? 0 : 1;

        // The array length is canvasNum, so 0 canvases give an empty list.
        pageNameList = new String[canvasNum];
        for (int i = 0; i < canvasNum; i++) {
            String pageName;

            if (!productGroup.equals("GROUP_CALENDAR") && !productGroup.equals("GROUP_BOOK")) {
                // OTHER PRODUCT
                if (productGroup.equals("GROUP_KEYCHAIN")) {
                    // Two canvases per keychain: index 0 is the front of #1, 1 the back of #1, 2
                    // the front of #2.
                    check = (i % 2) == 0;
                    int kcNum = (int) Math.floor((float) i / 2f) + 1;
                    // Locale.US keeps the formatted numbers in ASCII digits whatever the device
                    // locale is.
                    pageName = check
                        ? String.format(Locale.US, WordingModels.wordingCurrent.image_preview_keychainFrontPage, kcNum)
                        : String.format(Locale.US, WordingModels.wordingCurrent.image_preview_keychainBackPage, kcNum);
                } else {
                    // Other products are numbered from 1.
                    pageName = Integer.toString(i + 1);
                }
            } else {
                // CALENDAR AND BOOK
                if (i == 0) {
                    pageName = WordingModels.wordingCurrent.image_preview_cover;
                } else if (productGroup.equals("GROUP_CALENDAR")) {
                    int year = AppInfo.calendarInfo.startYear;
                    // Each month takes two canvases, odd for the front and even for the back. For
                    // example, startMonth 11 at i=5 gives 11+3-1=13, which wraps to month 1 of the
                    // next year.
                    int month = AppInfo.calendarInfo.startMonth + (int) Math.ceil((float) i / 2f) - 1;
                    while (month > 12) {
                        month -= 12;
                        year++;
                    }

                    pageName = ((i % 2) == 1)
                        ? String.format(Locale.US, WordingModels.wordingCurrent.image_preview_frontPage, year, month)
                        : String.format(Locale.US, WordingModels.wordingCurrent.image_preview_backPage, year, month);
                } else {
                    // BOOK
                    if (i == (canvasNum - 1)) {
                        pageName = WordingModels.wordingCurrent.image_preview_back;
                    } else {
                        check = (i % 2) == pageNameForLeft; // page names for left
                        pageName = check
                            ? String.format(Locale.US, WordingModels.wordingCurrent.image_preview_leftPage, i)
                            : String.format(Locale.US, WordingModels.wordingCurrent.image_preview_rightPage, i);
                    }
                }
            }
            pageNameList[i] = pageName;
        }
    }

    void navigatePrev() {
        if (!drawing && !drawingUI && checkStickerText()) {
            if (mAdapterG != null) mAdapterG.removeBorder(curCanvas);
            // Index wraps around, so with canvasNum 3, previous from 0 goes to 2.
            if (--curCanvas < 0) curCanvas = canvasNum - 1; //Switch to previous canvas
            if (mAdapterG != null) mAdapterG.addBorder(curCanvas);
            // The scroll is posted so it runs after the gallery lays out. It reads curCanvas when
            // it runs.
            if (mRecyclerViewG != null && curCanvas < mAdapterG.getItemCount() && thumbGalleryVisible) mRecyclerViewG.post(new Runnable() { @Override public void run() { mRecyclerViewG.getLayoutManager().scrollToPosition(curCanvas); } });
            Util.updateLog("Switch to previous canvas (#" + curCanvas + ")");

            saveList();
            switchFrame(false);
        }
    }

    void navigateCur() {
        if (!drawing && !drawingUI && checkStickerText()) {
            // Clamps an index left out of range without moving the gallery border.
            if (curCanvas < 0) curCanvas = canvasNum - 1; //Keep current canvas index in range
            if (curCanvas >= canvasNum) curCanvas = 0;
            if (mRecyclerViewG != null && curCanvas < mAdapterG.getItemCount() && thumbGalleryVisible) mRecyclerViewG.post(new Runnable() { @Override public void run() { mRecyclerViewG.getLayoutManager().scrollToPosition(curCanvas); } });
            Util.updateLog("Switch to canvas (#" + curCanvas + ")");

            saveList();
            switchFrame(false);
        }
    }

    void navigateNext() {
        if (!drawing && !drawingUI && checkStickerText()) {
            if (mAdapterG != null) mAdapterG.removeBorder(curCanvas);
            if (++curCanvas >= canvasNum) curCanvas = 0; //Switch to next canvas
            if (mAdapterG != null) mAdapterG.addBorder(curCanvas);
            if (mRecyclerViewG != null && curCanvas < mAdapterG.getItemCount() && thumbGalleryVisible) mRecyclerViewG.post(new Runnable() { @Override public void run() { mRecyclerViewG.getLayoutManager().scrollToPosition(curCanvas); } });
            Util.updateLog("Switch to next canvas (#" + curCanvas + ")");

            saveList();
            switchFrame(false);
        }
    }

    /**
     * Photo stickers cannot leave a frame whose first text is empty. The alert reopens text input.
     */
    boolean checkStickerText() {
        if (productGroup.equals("GROUP_PHOTOSTICKER") && frameItem.contentTxt.get(0).text.length() == 0) {
            Util.updateLog("No sticker text when navigating");
            new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_noTextWarnMsg).setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() { @Override public void onClick() { textSettingVisible = false; toggleTextInput(true); } }).show();
            return false;
        } else return true;
    }

    void goAlbum() {
        // While text input is open, back only commits the text and closes the input.
        if (textInputVisible) {
            updateText();
            closeTextInput();
        } else {
            // Every frame is marked for upload again, while its thumbnail state is kept.
            frameList.forEach(new FrameModels.modelCallback() { @Override public void callback(FrameModels.FrameModel item) {
                item.uploaded = false;
                //NOTICE: left thumbNeedUpdate unchanged
            }});

            goPrev(false);
        }
    }

    //Set skipCanvasPreview to true to skip canvas preview
    void goPrev(boolean skipCanvasPreview) {
        // The first back press opens the canvas preview. Back from the preview, or when the
        // preview is disabled, replacing, empty or skipped, leaves for the album and drops the
        // saved image path.
        if (AppInfo.forceNoCanvasPreview || (!AppInfo.forceNoCanvasPreview && canvasPreviewVisible) || ImageModels.getReplaceIdSet() != null || frameList.size() == 0 || skipCanvasPreview) {
            saveList();
            stopKeyboardListener();
            mCanvas.freeCanvas();
            Main.localStorageW.remove(productName + "ImagePath").apply();
            Util.NewLog("ImagePreview", "Go Back");
            Main.navigate("ChooseAlbum", -1);
        } else toggleCanvasPreview();
    }

    void goNext() {
        // upload stays true until abortUpload or the upload flow clears it, so repeated presses do
        // nothing.
        if (upload || drawing) return;
        Util.updateLog("Upload precheck start");

        if (filterBarVisible) {
            //In case it's open in previous round
            toggleFilterBar();
            hideFilterStrength(true);
        }
        if (thumbGalleryVisible) toggleThumbGallery();

        changePage = true;
        upload = true;
        saveList();

        if (!AppInfo.forceNoCanvasPreview) updateOrderSummary();

        if (AppInfo.forceNoCanvasPreview) uploadPrecheck();
        else {
            int paymentStatus = checkPayment();
            int addressStatus = checkAddress();

            // Payment is checked before address, so at most one alert is shown per press. Status 0
            // (no entry) opens the form with editIndex -1, while the other statuses open the
            // active entry.
            if (paymentStatus != 1) {
                String notifyMsg = WordingModels.wordingCurrent.canvas_preview_noPayment;
                switch (paymentStatus) {
                    case -1: notifyMsg = WordingModels.wordingCurrent.canvas_preview_noPayment_incorrectName; break;
                    case -2: notifyMsg = WordingModels.wordingCurrent.canvas_preview_noPayment_incorrectEmail; break;
                    case 0: notifyMsg = WordingModels.wordingCurrent.canvas_preview_noPayment; break;
                }
                abortUpload();
                new Alert("alert").setMsg(notifyMsg).setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() { @Override public void onClick() {
                    AppInfo.editIndex = paymentStatus == 0? -1: paymentList.activeId;
                    Util.NewLog("ImagePreview", "Edit Payment");
                    Main.navigate("PaymentForm", 1);
                }}).show();

                if (!canvasPreviewVisible) toggleCanvasPreview();
            } else if (addressStatus != 1) {
                String notifyMsg = WordingModels.wordingCurrent.canvas_preview_noAddress;
                switch (addressStatus) {
                    case -1: notifyMsg = WordingModels.wordingCurrent.canvas_preview_noAddress_incorrectName; break;
                    case -2: notifyMsg = WordingModels.wordingCurrent.canvas_preview_noAddress_incorrectAddress; break;
                    case -3: notifyMsg = WordingModels.wordingCurrent.canvas_preview_noAddress_incorrectPhone; break;
                    case -4: notifyMsg = WordingModels.wordingCurrent.canvas_preview_address_not_support; break;
                    case 0: notifyMsg = WordingModels.wordingCurrent.canvas_preview_noAddress; break;
                }
                final int finalAddressStatus = addressStatus;
                new Alert("alert").setMsg(notifyMsg).setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() { @Override public void onClick() {
                    AppInfo.editIndex = finalAddressStatus == 0? -1: addressList.activeId;
                    Util.NewLog("ImagePreview", "Edit Address");
                    // Status -4 means the country excludes this product, so it opens the address
                    // editor instead of the shipping list.
                    Main.navigate(finalAddressStatus == -4 ? "EditAddress" : "Shipping", 1);
                }}).show();

                if (!canvasPreviewVisible) toggleCanvasPreview();
                abortUpload();
            } else if (AppInfo.appCaps != null || !Util.isOnline()) uploadPrecheck();
            else {
                abortUpload();
                new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_noAppCaps).setLeftButton(WordingModels.wordingCurrent.image_preview_noAppCaps_edit).setRightButton(WordingModels.wordingCurrent.image_preview_noAppCaps_restart, new Alert.AlertJListener() { @Override public void onClick() {
                    Util.NewLog("ImagePreview", "Restart");

                    //Schedule a relaunch of the app, then exit
                    Intent i = new Intent(Main.mContext, Main.class);
                    PendingIntent pi = PendingIntent.getActivity(Main.mContext, 123456, i, PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager mgr = (AlarmManager) Main.mContext.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi);
                    System.exit(0);
                }}).show();
            }
        }
    }

    /**
     * Returns 1 if valid, 0 if there is no payment entry, -1 for a bad name and -2 for a bad
     * email. The name is tested first, so a record failing both returns -1.
     */
    int checkPayment() {
        if (paymentList.size() == 0) return 0;

        PaymentModels.PaymentModel paymentItem = paymentList.getById(paymentList.activeId);
        if (useFullName && (paymentItem.fullName.trim().length() == 0 || !checkValidity(paymentItem.fullName))) return -1;
        else if (!useFullName && (paymentItem.firstName.trim().length() == 0 || paymentItem.lastName.trim().length() == 0 || !checkValidity(paymentItem.firstName) || !checkValidity(paymentItem.lastName))) return -1;
        else if (paymentItem.email.trim().length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(paymentItem.email).matches()) return -2;
        else return 1;
    }

    /**
     * Returns 1 if valid, 0 if there is no address, -1 for the name, -2 for the street, city or
     * state, -3 for the phone and -4 if the country excludes the product. The first failing check
     * decides the result.
     */
    int checkAddress() {
        if (addressList.size() == 0) return 0;

        AddressModels.AddressModel addressItem = addressList.getById(addressList.activeId);
        String curAddress = addressItem.address1.toUpperCase();
        String extAddress = addressItem.address2.toUpperCase();

        if (useFullName && (addressItem.fullName.trim().length() == 0 || !checkValidity(addressItem.fullName))) return -1;
        else if (!useFullName && (addressItem.firstName.trim().length() == 0 || addressItem.lastName.trim().length() == 0 || !checkValidity(addressItem.firstName) || !checkValidity(addressItem.lastName))) return -1;
        else if (addressItem.address1.trim().length() == 0 || !checkValidity(addressItem.address1) || addressItem.address2.length() > 0 && !checkValidity(addressItem.address2) || curAddress.contains("PO BOX") || curAddress.contains("P.O. BOX") || curAddress.contains("P.O BOX") || extAddress.contains("PO BOX") || extAddress.contains("P.O. BOX") || extAddress.contains("P.O BOX")) return -2;
        else if (addressItem.city.trim().length() > 0 && !checkValidity(addressItem.city) || addressItem.stateInput.trim().length() > 0 && !checkValidity(addressItem.stateInput)) return -2;
        else if (!checkValidityNum(addressItem.phone)) return -3;
        else {
            int curCountryId = ProductInfo.curProduct.productId;
            boolean countrySupport = true;
            // A country code missing from the supported list counts as supported.
            for (int i = 0; i < AppInfo.supportCountryInfo.countryFull.size(); i++) {
                CountryInfo.countryItem curCountry = AppInfo.supportCountryInfo.countryFull.get(i);
                if (curCountry.abbr.equals(addressItem.countryCode)) {
                    for (int j = 0; j < curCountry.excludeProducts.length; j++) if (curCountryId == curCountry.excludeProducts[j]) { countrySupport = false; break; }
                    break;
                }
            }
            if (!countrySupport) return -4;
            return 1;
        }
    }

    /**
     * Every character must appear in AppInfo.pattern. An empty pattern or bypassCheck accepts
     * anything, and empty text always passes.
     */
    boolean checkValidity(String text) {
        if (AppInfo.pattern.length() > 0 && !bypassCheck) {
            for (int i = 0; i < text.length(); i++) {
                char curChar = text.charAt(i);
                if (AppInfo.pattern.indexOf(curChar) == -1) return false;
            }
        }
        return true;
    }

    /**
     * Digits only: "0912345" passes, while "0912 345" and "+886" fail.
     */
    boolean checkValidityNum(String text) {
        String pattern = "0123456789";
        for (int i = 0; i < text.length(); i++) {
            char curChar = text.charAt(i);
            if (pattern.indexOf(curChar) == -1) {
                return false;
            }
        }
        return true;
    }

    void goRearrange() {
        saveList();
        stopKeyboardListener();

        frameList.pageNameList = pageNameList;
        frameList.next = goRearrangeFirst;
        if (mCanvas != null) mCanvas.freeCanvas();
        // The saved image path is kept only when rearranging comes first.
        if (!goRearrangeFirst) Main.localStorageW.remove(productName + "ImagePath").apply();
        Main.navigate("Rearrange", 1);
    }

    void updateCanvasPreview() {
        goCanvasPreview = false;
        thumbReady = true;
        Main.mSpinner.stop();
        // Picasso's cache is cleared so redrawn thumbnails reload instead of showing stale
        // bitmaps. The adapter is notified on the UI thread.
        Main.mActivity.runOnUiThread(new Runnable() { @Override public void run() {
            PicassoTool.clearCache(PicassoView.mPicasso);
            if (mAdapterP != null) mAdapterP.notifyDataSetChanged();
        }});
    }

    void switchBorder(int index) {
        if (frameList.size() <= 0 || drawing) return;

        // Borders flagged net == 1 need a connection, and nothing changes while offline.
        if (curBorderInfo.get(index).net == 1 && !Util.isOnline()) {
            new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_net_border_no_network).show();
            return;
        }

        // Clicking the border that is already applied changes the orientation instead of the
        // border.
        if (index == this.frameItem.borderId) switchOrientation(-1);
        else {
            if (productName.equals("canvas6")) {
                //This border is applied to all frames
                Util.showToast(mView, WordingModels.wordingCurrent.image_preview_canvas6_apply_all);

                //Toggle border bar
                toggleSubBorderBar(index, 10);
            }

            // drawing blocks further border clicks and canvas navigation while this switch is
            // under way. Every path below assigns it again.
            drawing = true;

            boolean doSwitchBorder = true;
            //true: switch the whole frame afterwards; false: only redraw the current frame
            boolean needReloadImage = false;

            //Check match info
            int oldBorderId = frameItem.borderId;
            Util.updateLog("Click on border icon #" + index);
            if (matchInfo.size() > 0) {
                // The last frame is the back. It may only move to a border that is in the same
                // match set as its current one, and a refusal shows the mismatch alert.
                if (curFrameOrder == frameList.size() - 1) {
                    doSwitchBorder = false;
                    for (int i = 0; i < matchInfo.size(); i++) {
                        ArrayList<Integer> borderSet = matchInfo.get(i);
                        //The back may only switch to a border in the same set as its current border
                        if (borderSet.indexOf(index) != -1 && borderSet.indexOf(oldBorderId) != -1) doSwitchBorder = true;
                    }
                } else if (curFrameOrder == 0) {
                    //Find the back border with the same image as the new cover border
                    String curSource = curBorderInfoCover.get(index).image;
                    int i;
                    for (i = 0; i < curBorderInfoBack.size(); i++) {
                        if (curBorderInfoBack.get(i).image.equals(curSource)) break;
                    }
                    //Use the first back border if no match is found
                    if (i == curBorderInfoBack.size()) i = 0;

                    boolean doSyncBack = true;
                    // The back is left alone when its current border already sits in the same
                    // match set as back border i. Otherwise it is re-bordered to i, so cover and
                    // back always end up in one set.
                    for (int j = 0; j < matchInfo.size(); j++) {
                        ArrayList<Integer> borderSet = matchInfo.get(j);
                        if (borderSet.indexOf(i) != -1) { //Match newly selected cover
                            //Check if the back (last frame) already uses a border of this set
                            if (borderSet.indexOf(frameList.get(frameList.size() - 1).borderId) != -1) doSyncBack = false;
                        }
                    }

                    //Re-border the back to match the new cover when they are no longer in the same set
                    if (doSyncBack) {
                        // frameItem is pointed at the back while it is re-bordered, then cover
                        // order 0 and its frameItem are restored before the cover itself is
                        // handled.
                        frameItem = frameList.get(frameList.size() - 1);
                        frameItem.uploaded = false;
                        frameItem.thumbNeedUpdate = true;
                        allocateImage(0, frameList.size() - 1, true, false, new BorderSet(new ArrayList<>(Arrays.asList(i)), 1), -1, 0);
                        curFrameOrder = 0;
                        frameItem = frameList.get(curFrameOrder);
                    }
                    // A re-bordered back means two frames changed, so the whole frame is switched.
                    // Otherwise only the cover is redrawn.
                    needReloadImage = doSyncBack;
                }
            } else if (productName.equals("book5")) {
                //book5 only redraws the current frame
            } else if (productName.equals("keychain")) {
                //Keychain frames come in pairs: the border is switched on the even frame and copied to the next one
                if (curFrameOrder % 2 == 1) doSwitchBorder = false;
                else {
                    frameItem = frameList.get(curFrameOrder + 1);
                    frameItem.uploaded = false;
                    frameItem.thumbNeedUpdate = true;
                    allocateImage(0, curFrameOrder + 1, true, false, new BorderSet(new ArrayList<>(Arrays.asList(index)), 1), -1, 0);
                    curFrameOrder--;
                    frameItem = frameList.get(curFrameOrder);
                }
                needReloadImage = true;
            } else if (productGroup.equals("GROUP_MAGNET")) {
                //check if stock is enough
                doSwitchBorder = checkStockSingle(index);
                needReloadImage = true;
            } else needReloadImage = true;

            if (doSwitchBorder) {
                Util.NewLog("ImagePreview", "Switch Border");

                if (mAdapter != null) mAdapter.updateIconBackground(oldBorderId, index);
                if (productName.equals("canvas6")) {
                    //Apply the border to every frame, keeping the current layout
                    int backupFrameOrder = curFrameOrder;
                    int oldLayoutId = frameItem.layoutId;
                    for (int i = 0; i < frameList.size(); i++) {
                        frameItem = frameList.get(i);
                        frameItem.uploaded = false;
                        frameItem.thumbNeedUpdate = true;
                        allocateImage(0, i, true, false, new BorderSet(new ArrayList<>(Arrays.asList(index)), 1), oldLayoutId, 0);
                    }
                    curFrameOrder = backupFrameOrder;
                    frameItem = frameList.get(curFrameOrder);
                } else {
                    frameItem.uploaded = false;
                    frameItem.thumbNeedUpdate = true;
                    allocateImage(0, curFrameOrder, true, false, new BorderSet(new ArrayList<>(Arrays.asList(index)), 1), -1, 0);
                }

                if (needReloadImage) {
                    //Show toast for panorama borders
                    String borderName = frameItem.layout.borderName;
                    // Only these three panorama border names in the canvas group show a
                    // product-specific warning.
                    if (productGroup.equals("GROUP_CANVAS") && (borderName.equals("canvas20x20-icon-3x1") || borderName.equals("canvas20x30-icon-port3x1") || borderName.equals("canvas20x30-icon-land3x1"))) {
                        String borderWarnMsg = "";
                        switch (productName) {
                            case "canvas4": case "canvas4_USsp": case "canvas4_US": borderWarnMsg = WordingModels.wordingCurrent.image_preview_panoramaWarning4; break;
                            case "canvas5": borderWarnMsg = WordingModels.wordingCurrent.image_preview_panoramaWarning5; break;
                            case "canvas2": borderWarnMsg = WordingModels.wordingCurrent.image_preview_panoramaWarning2; break;
                            default:
                                borderWarnMsg = WordingModels.wordingCurrent.image_preview_panoramaWarning;
                        }
                        Util.showToast(mView, borderWarnMsg);
                    }

                    forceKeepBorderUI = true;
                    drawing = false;
                    switchFrame(true);
                } else {
                    drawing = true;
                    drawFrame(false);
                }
            } else {
                drawing = false;
                if (!productGroup.equals("GROUP_MAGNET")) {
                    new Alert("alert").setMsg(productName.equals("keychain")? WordingModels.wordingCurrent.image_preview_borderFixMsg: WordingModels.wordingCurrent.image_preview_borderMismatchMsg).show();
                }
            }
        }
    }

	void switchOrientation(int layoutIndex) {
		if (!drawing) {
			if (curBorderInfo.get(frameItem.borderId).layouts.size() == 1) {
				new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_singleLayoutMsg).show();
			} else {
				Util.updateLog("Switch layout orientation on frame #" + this.curFrameOrder);
				// The toast only warns that the change applies to all frames; the branch below
				// does the actual work.
				if (productName.equals("canvas6")) {
					Util.showToast(mView, WordingModels.wordingCurrent.image_preview_canvas6_apply_all);
				}
				// Set before any redraw, so repeated taps are ignored by the guard above until
				// drawing is cleared.
				drawing = true;
				int oldLayoutId = frameItem.layoutId;
				// -1 advances to the next layout
				int newLayoutId = layoutIndex == -1 ? frameItem.layoutId + 1 : layoutIndex;
				frameItem.layoutId = newLayoutId;
				if (productName.equals("canvas6")) {
					// canvas6 applies the chosen layout to every frame
					int savedFrameOrder = this.curFrameOrder;
					// Read the current frame's border and layout before the loop, because the loop
					// reassigns frameItem.
					int borderId = frameItem.borderId;
					int appliedLayoutId = frameItem.layoutId;
					// Every frame gets the current frame's border and the chosen layout, not its
					// own border.
					for (int order = 0; order < frameList.size(); order++) {
						frameItem = frameList.get(order);
						frameItem.uploaded = false;
						frameItem.thumbNeedUpdate = true;
						allocateImage(0, order, true, false,
								new BorderSet(new ArrayList<Integer>(Arrays.asList(new Integer[]{Integer.valueOf(borderId)})), 1),
								appliedLayoutId, 0);
					}
					this.curFrameOrder = savedFrameOrder;
					// Point frameItem back at the current frame, since the loop left it on the
					// last one.
					frameItem = frameList.get(savedFrameOrder);
					if (mAdapterS != null) {
						mAdapterS.updateIconBackground(oldLayoutId, frameItem.layoutId);
					}
				} else {
					frameItem.uploaded = false;
					frameItem.thumbNeedUpdate = true;
					allocateImage(0, this.curFrameOrder, true, false,
							new BorderSet(new ArrayList<Integer>(Arrays.asList(new Integer[]{Integer.valueOf(frameItem.borderId)})), 1),
							newLayoutId, 0);
				}
				drawFrame(false);
			}
		}
	}

	void switchRotation() {
		Util.NewLog("ImagePreview", "Switch Rotation");
		Util.updateLog("Switch image rotation on frame #" + curFrameOrder + " image box #" + this.imgId);
		ArrayList<Integer> rotateImg = frameItem.rotateImg;
		FrameModels.Layout layout = frameItem.layout;
		// rotate a quarter turn, wrapping after four steps
		rotateImg.set(imgId, rotateImg.get(imgId).intValue() + 1);
		// Keeps each rotation step in 0..3, for example 3 + 1 = 4, then 4 % 4 = 0.
		rotateImg.set(imgId, rotateImg.get(imgId).intValue() % 4);
		frameItem.rotateImg = rotateImg;
		frameItem.uploaded = false;
		frameItem.thumbNeedUpdate = true;
		// Resetting the index and cMap here makes the next draw start fresh for the rotated image.
		curCtxIndex = -1;
		if (AppInfo.filterEnable) {
			cMap = new byte[0];
		}
		drawImage(layout, 2, false);
		updateView();
		drawCanvas();
	}

	void updateFilter() {
		if (!drawing) {
			Util.updateLog("Update image filter strength on frame #" + curFrameOrder + " image box #" + imgId);
			FrameModels.Layout layout = frameItem.layout;
			frameItem.uploaded = false;
			frameItem.thumbNeedUpdate = true;
			// Only this path sets quickView; updateFilterForce leaves it as it is.
			quickView = true;
			updateAllFrames = true;
			// Redrawing restarts from the first frame in frameSet, or from frame 0 when frameSet
			// is null or empty.
			frameSetIndex = 0;
			if (frameSet != null && frameSet.length > 0) {
				curFrameOrder = frameSet[0];
			} else {
				curFrameOrder = 0;
			}
			drawing = true;
			prepareFrame(false);
		}
	}

	void updateFilterForce() {
		if (!drawing) {
			Util.updateLog("Update image filter strength on frame #" + curFrameOrder + " image box #" + imgId);
			FrameModels.Layout layout = frameItem.layout;
			frameItem.uploaded = false;
			updateAllFrames = true;
			frameSetIndex = 0;
			// Unlike updateFilter, this expects frameSet to hold at least one entry.
			curFrameOrder = frameSet[0];
			drawing = true;
			prepareFrame(false);
		} else {
			// retry once the current drawing has finished
			Util.setTimeout(new Util.timeoutCallback() {
				@Override
				public void runCallback() {
					ImagePreview.this.updateFilterForce();
				}
			}, 50);
		}
	}

	void initHeader() {
		Header header = mView.findViewById(R.id.image_preview_header);
		String prevFormat;
		switch (productGroup) {
			case "GROUP_KEYCHAIN":
			case "GROUP_CANVAS":
			case "GROUP_MAGNET":
				prevFormat = getString(R.string.image_preview_headerPrevC);
				break;
			case "GROUP_PHOTO":
				prevFormat = getString(R.string.image_preview_headerPrevA);
				break;
			case "GROUP_PHOTOSTICKER":
				prevFormat = getString(R.string.image_preview_headerPrevD);
				break;
			case "GROUP_CALENDAR":
				prevFormat = getString(R.string.image_preview_headerPrevB);
				break;
			case "GROUP_BOOK":
				prevFormat = getString(R.string.image_preview_headerPrevB);
				break;
			default:
				prevFormat = "";
				break;
		}
		// The count starts at 0 here and renderHeader fills in the real value; an unknown group
		// gets an empty label.
		header.setPrevButton(String.format(prevFormat, Integer.valueOf(0)), new Header.HeaderListener() {
			@Override
			public void onClick() {
				// Going back marks every frame as not uploaded.
				ImagePreview.this.frameList.forEach(new FrameModels.modelCallback() {
					@Override
					public void callback(FrameModels.FrameModel model) {
						model.uploaded = false;
					}
				});
				ImagePreview.this.goPrev(false);
			}
		});
		// In cart mode, with no canvas preview, the order goes on from here.
		if (AppInfo.forceNoCanvasPreview) header.setNextButton(WordingModels.wordingCurrent.image_preview_headerNext, new Header.HeaderListener() {
			@Override
			public void onClick() {
				ImagePreview.this.goNext();
			}
		});
	}

	void renderHeader() {
		Header header = mView.findViewById(R.id.image_preview_header);
		int count = 0;
		for (int order = 0; order < frameList.size(); order++) {
			// The count is the sum of the count field of every frame.
			count += ((FrameModels.FrameModel) frameList.get(order)).count;
		}
		String prevFormat = "";
		String title = "";
		switch (productGroup) {
			case "GROUP_KEYCHAIN":
				prevFormat = getString(R.string.image_preview_headerPrevC);
				// Integer division halves the total, for example 7 becomes 3.
				count /= 2;
				if (pageNameList.length > 0) {
					// Titles are set only when pageNameList is non-empty, and curCanvas must then
					// be a valid index into it.
					title = pageNameList[curCanvas];
				}
				break;
			case "GROUP_PHOTO":
				prevFormat = getString(R.string.image_preview_headerPrevA);
				if (pageNameList.length > 0) {
					title = String.format(Locale.US, WordingModels.wordingCurrent.image_preview_photoPage,
							pageNameList[curCanvas], Integer.valueOf(canvasNum));
				}
				break;
			case "GROUP_PHOTOSTICKER":
				prevFormat = getString(R.string.image_preview_headerPrevD);
				if (pageNameList.length > 0) {
					title = String.format(Locale.US, WordingModels.wordingCurrent.image_preview_photoPage,
							pageNameList[curCanvas], Integer.valueOf(canvasNum));
				}
				break;
			case "GROUP_CANVAS":
			case "GROUP_MAGNET":
				prevFormat = getString(R.string.image_preview_headerPrevC);
				if (pageNameList.length > 0) {
					title = String.format(Locale.US, WordingModels.wordingCurrent.image_preview_photoPage,
							pageNameList[curCanvas], Integer.valueOf(canvasNum));
				}
				break;
			case "GROUP_CALENDAR":
				prevFormat = getString(R.string.image_preview_headerPrevB);
				// Calendars and books count images, not frame copies.
				count = imageList.size();
				if (pageNameList.length > 0) {
					title = pageNameList[curCanvas];
				}
				break;
			case "GROUP_BOOK":
				prevFormat = getString(R.string.image_preview_headerPrevB);
				count = imageList.size();
				if (pageNameList.length > 0) {
					title = pageNameList[curCanvas];
				}
				break;
			default:
				break;
		}
		header.setPrevButton(String.format(prevFormat, Integer.valueOf(count))).setTitle(title);
	}

    /**
     * Preview page for the frames being ordered; it builds a footer of tab buttons whose set depends
     * on productGroup, plus a floating bar of five square buttons.
     */
    /**
     * Builds the footer and the floating button bar once and then sets footerInit. The footer bar
     * is left INVISIBLE here.
     */
    void initFooter() {
        final int footerWidth, buttonWidth;
        boolean useFilter = false, useLayout = false, useText = false;
        int buttonCount = 0;
        LinearLayout footerBar = mView.findViewById(R.id.image_preview_footer);
        footerBar.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams footerLayout = (LinearLayout.LayoutParams) footerBar.getLayoutParams();
        footerLayout.height = DimensionInfo.layout.footerHeight;

        LinearLayout footerLeft = mView.findViewById(R.id.image_preview_footerLeft);
        LinearLayout.LayoutParams footerLeftLayout = (LinearLayout.LayoutParams) footerLeft.getLayoutParams();
        // Canvas leaves a narrower left cell because its tabs differ. With a pageWidth of 1080
        // this is 270 px for canvas and 324 px for other groups.
        if (productGroup.equals("GROUP_CANVAS"))
            footerWidth = Math.round(0.25f * DimensionInfo.layout.pageWidth);
        else
            footerWidth = Math.round(0.30f * DimensionInfo.layout.pageWidth);
        footerLeftLayout.width = footerWidth;
        TextView footerLeftText = mView.findViewById(R.id.image_preview_footerLeftText);
        footerLeftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        // For calendar and book, the left cell opens the rearrange page instead of showing a
        // count. initFooterPicker also returns early for these two groups.
        if (productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK")) {
            PicassoView footerLeftIcon = mView.findViewById(R.id.image_preview_footerLeftIcon);
            footerLeftIcon.setSize(DimensionInfo.layout.footerHeight, DimensionInfo.layout.footerHeight);
            footerLeftIcon.setPadding(DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding);
            footerLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(AnimationModel.ButtonClick());
                    goRearrange();
                }
            });
        }
        else {
            String productTypeWord = "", productUnitWord = "";
            // Every group not named here, including canvas and keychain, gets the magnet wording.
            switch (productGroup) {
                case "GROUP_PHOTO":
                    productTypeWord = WordingModels.wordingCurrent.image_preview_makeTypePhoto;
                    productUnitWord = WordingModels.wordingCurrent.image_preview_makeUnitPhoto;
                    break;
                case "GROUP_PHOTOSTICKER":
                    productTypeWord = WordingModels.wordingCurrent.image_preview_makeTypeOther;
                    productUnitWord = WordingModels.wordingCurrent.image_preview_makeUnitSticker;
                    break;
                case "GROUP_MAGNET":
                default:
                    productTypeWord = WordingModels.wordingCurrent.image_preview_makeTypeOther;
                    productUnitWord = WordingModels.wordingCurrent.image_preview_makeUnitMagnet;
                    break;
            }
            footerLeftText.setText(productTypeWord + " " + countNum + " " + productUnitWord);
        }
        switch (productGroup) {
            case "GROUP_PHOTO":
                useFilter = false;
                useLayout = true;
                useText = true;
                buttonCount = 4;
                break;
            case "GROUP_PHOTOSTICKER":
                useFilter = false;
                useLayout = true;
                useText = true;
                buttonCount = 4;
                break;
            case "GROUP_CANVAS":
                useFilter = AppInfo.filterEnable;
                buttonCount = AppInfo.filterEnable ? 4 : 3;
                useText = true;
                break;
            case "GROUP_MAGNET":
                useFilter = false;
                useLayout = true;
                useText = false;
                buttonCount = 3;
                break;
            case "GROUP_KEYCHAIN":
                useFilter = false;
                useLayout = false;
                useText = false;
                buttonCount = 2;
                break;
            case "GROUP_CALENDAR":
                useFilter = false;
                useLayout = true;
                useText = true;
                buttonCount = 4;
                break;
            case "GROUP_BOOK":
                useFilter = false;
                useLayout = true;
                useText = true;
                buttonCount = 4;
                break;
            default:
                useFilter = false;
                useLayout = true;
                useText = true;
                buttonCount = 0;
                break;
        }
        // buttonCount must equal the number of tabs added below. That is border and rotate, which
        // are always added, plus one for each true flag among useFilter, useLayout and useText.
        // Example: canvas with the filter on has a 270 px left cell, so (1080 - 270) / 4 = 202 px
        // per tab, and integer division drops the half pixel.
        buttonWidth = (DimensionInfo.layout.pageWidth - footerWidth) / buttonCount;
        if (useFilter) {
            final Button tabFilter = new Button(getContext(), "/android_asset/imagePreview/filter-white.png", true);
            tabFilter.setListener(new Button.onClickListener() {
                @Override
                public void onClick() {
                    // The "filterUsed" flag persists, so the attention animation runs only until
                    // the filter tab is first clicked, even across restarts.
                    if (Main.localStorage.getBoolean("filterUsed", false) == false) {
                        Main.localStorageW.putBoolean("filterUsed", true).apply();
                        tabFilter.setButtonAnimated(false);
                    }
                    // Closes the border bar before toggling the filter bar, so the two are never
                    // open together.
                    if (borderBarVisible) toggleBorderBar();
                    toggleFilterBar();
                    if (mAdapterF != null) {
                        // The adapter refresh is posted to the UI thread.
                        Main.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapterF.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
            footerBar.addView(tabFilter);
            tabFilter.setTag("tabFilter");
            tabFilter.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
            tabFilter.setButtonSize(buttonWidth, DimensionInfo.layout.footerHeight);
            if (Main.localStorage.getBoolean("filterUsed", false) == false)
                tabFilter.setButtonAnimated(true);
        }
        Button tabBorderBar = new Button(getContext(), "/android_asset/imagePreview/icon-frame.png", true);
        tabBorderBar.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                // With one border or none there is nothing to choose, so the bar stays closed.
                if (curBorderInfo.size() > 1) toggleBorderBar();
            }
        });
        footerBar.addView(tabBorderBar);
        tabBorderBar.setTag("tabBorderBar");
        tabBorderBar.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
        tabBorderBar.setButtonSize(buttonWidth, DimensionInfo.layout.footerHeight);
        if (useLayout) {
            Button tabLayout = new Button(getContext(), "/android_asset/imagePreview/icon-layout.png", true);
            tabLayout.setListener(new Button.onClickListener() {
                @Override
                public void onClick() {
                    // Layouts are looked up through the current frame's borderId. Switching only
                    // happens when that border offers more than one layout; otherwise the user
                    // gets a message.
                    if (curBorderInfo.get(frameItem.borderId).layouts.size() > 1) {
                        switchOrientation(-1);
                    } else {
                        new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_singleLayoutMsg).show();
                    }
                }
            });
            footerBar.addView(tabLayout);
            tabLayout.setTag("tabLayout");
            tabLayout.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
            tabLayout.setButtonSize(buttonWidth, DimensionInfo.layout.footerHeight);
        }
        Button tabRotate = new Button(getContext(), "/android_asset/imagePreview/icon-rotate.png", true);
        tabRotate.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                switchRotation();
            }
        });
        footerBar.addView(tabRotate);
        tabRotate.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
        tabRotate.setButtonSize(buttonWidth, DimensionInfo.layout.footerHeight);
        if (useText) {
            Button tabText;
            // Canvas has no text tab; that slot holds the replace-image action instead.
            if (productGroup.equals("GROUP_CANVAS")) {
                tabText = new Button(getContext(), "/android_asset/imagePreview/icon-replace.png", true);
                tabText.setListener(new Button.onClickListener() {
                    @Override
                    public void onClick() {
                        new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_switchImage)
                                .setLeftButton(WordingModels.wordingCurrent.alert_cancel).setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                Util.updateLog("User click switch image");
                                // drawing is set before leaving the page so that the count picker
                                // ignores any selection while navigating away.
                                drawing = true;
                                // Only the first content image of the frame is marked for
                                // replacement.
                                ImageModels.setReplaceIdSet(new int[]{imageList.getById(frameItem.contentImg.get(0)).id});
                                goPrev(false);
                            }
                        }).show();
                    }
                });
            } else {
                tabText = new Button(getContext(), "/android_asset/imagePreview/icon-text.png", true);
                tabText.setListener(new Button.onClickListener() {
                    @Override
                    public void onClick() {
                        if (frameItem.layout.textPos.size() > 0) {
                            // Both text-setting flags are reset so that the text input opens from
                            // a known state.
                            textSettingVisible = false;
                            textSettingAlreadyHidden = false;
                            toggleTextInput(true);
                        } else {
                            new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_no_text_input).show();
                        }
                    }
                });
            }
            footerBar.addView(tabText);
            tabText.setTag("tabText");
            tabText.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
            tabText.setButtonSize(buttonWidth, DimensionInfo.layout.footerHeight);
        }

        buttonBarWrapper = mView.findViewById(R.id.image_preview_button_bar_wrapper);
        FrameLayout.LayoutParams buttonBarWrapperLayout = (FrameLayout.LayoutParams) buttonBarWrapper.getLayoutParams();
        // Five square buttons of buttonBarHeight each: rotate, switch, trim, gallery and delete.
        // The bar is centred horizontally and sits just above the filter bar and footer. Example:
        // with pageWidth 1080 and a height of 120, the width is 600 and the left margin is 240.
        buttonBarWrapperLayout.width = buttonBarHeight * 5;
        buttonBarWrapperLayout.height = buttonBarHeight;
        buttonBarWrapperLayout.setMargins((DimensionInfo.layout.pageWidth - buttonBarHeight * 5) / 2, (DimensionInfo.layout.pageHeight - DimensionInfo.layout.footerHeight - filterBarHeight - buttonBarHeight), 0, 0);
        buttonBarWrapper.setLayoutParams(buttonBarWrapperLayout);

        PicassoView rotateButton = mView.findViewById(R.id.image_preview_rotate_button);
        rotateButton.setSize(buttonBarHeight, buttonBarHeight);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                view.startAnimation(AnimationModel.ButtonPressed2());
                switchRotation();
            }
        });
        PicassoView switchButton = mView.findViewById(R.id.image_preview_switch_button);
        switchButton.setSize(buttonBarHeight, buttonBarHeight);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                view.startAnimation(AnimationModel.ButtonPressed2());
                new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_switchImage)
                        .setLeftButton(WordingModels.wordingCurrent.alert_cancel).setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        Util.updateLog("User click switch image");
                        drawing = true;
                        ImageModels.setReplaceIdSet(new int[]{imageList.getById(frameItem.contentImg.get(0)).id});
                        goPrev(false);
                    }
                }).show();
            }
        });
        PicassoView trimButton = mView.findViewById(R.id.image_preview_trim_button);
        trimButton.setSize(buttonBarHeight, buttonBarHeight);
        trimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                view.startAnimation(AnimationModel.ButtonPressed2());
                // The warning is shown only when the trim line is about to be turned on, because
                // drawTrimLine is tested before it is flipped.
                if (!drawTrimLine)
                    Util.showToast(mView, WordingModels.wordingCurrent.image_preview_trimWarn);
                if (drawTrimLine == false) {
                    drawTrimLine = true;
                } else {
                    drawTrimLine = false;
                }
                // Redraws the frame so the trim line change becomes visible.
                switchFrame(false);
            }
        });
        PicassoView galleryButton = mView.findViewById(R.id.image_preview_gallery_button);
        galleryButton.setSize(buttonBarHeight, buttonBarHeight);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                view.startAnimation(AnimationModel.ButtonPressed2());
                toggleThumbGallery();
            }
        });
        PicassoView deleteButton = mView.findViewById(R.id.image_preview_delete_button);
        deleteButton.setSize(buttonBarHeight, buttonBarHeight);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                view.startAnimation(AnimationModel.ButtonPressed2());
                new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_deleteImage)
                        .setLeftButton(WordingModels.wordingCurrent.alert_cancel).setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        Util.updateLog("User click delete image");
                        // Deleting the only frame clears everything; otherwise only the frame at
                        // index 0 is removed.
                        if (frameList.size() == 1)
                            clearAll();
                        else
                            clearSingle(0);
                    }
                }).show();
            }
        });

        // Hidden until shown elsewhere.
        buttonBarWrapper.setVisibility(View.INVISIBLE);

        footerInit = true;
    }

    /**
     * Adds a hidden count picker to the left footer cell, opened by tapping the cell. Calendar and
     * book get none.
     */
    void initFooterPicker() {
        LinearLayout footerLeft = mView.findViewById(R.id.image_preview_footerLeft);
        final TextView footerLeftText = mView.findViewById(R.id.image_preview_footerLeftText);
        footerLeftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        String productTypeWord = "", productUnitWord = "";
        if (productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK"))
            return;

        final ArrayList<String> countPickerItem = new ArrayList<>();
        // Items are "1" to pageNumMax - 1, so item i sits at index i - 1. With a pageNumMax of 5
        // the choices are 1 to 4.
        for (int i = 1; i < pageNumMax; i++)
            countPickerItem.add(Integer.toString(i));
        // The initial selection uses frameItem.count - 1 because of the index offset above. The
        // count must therefore lie between 1 and pageNumMax - 1.
        mCountPicker = new Picker(getContext(), countPickerItem, WordingModels.wordingCurrent.image_preview_countPickerTitle, frameItem.count - 1);

        switch (productGroup) {
            case "GROUP_PHOTO":
                productTypeWord = WordingModels.wordingCurrent.image_preview_makeTypePhoto;
                productUnitWord = WordingModels.wordingCurrent.image_preview_makeUnitPhoto;
                break;
            case "GROUP_PHOTOSTICKER":
                productTypeWord = WordingModels.wordingCurrent.image_preview_makeTypeOther;
                productUnitWord = WordingModels.wordingCurrent.image_preview_makeUnitSticker;
                break;
            case "GROUP_MAGNET":
            default:
                productTypeWord = WordingModels.wordingCurrent.image_preview_makeTypeOther;
                productUnitWord = WordingModels.wordingCurrent.image_preview_makeUnitMagnet;
                break;
        }
        footerLeftText.setText(productTypeWord + " " + countNum + " " + productUnitWord);

        footerLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationModel.ButtonClick());
                // The picker is shrunk to zero size below, so this forwarded click is the only way
                // to open it.
                mCountPicker.mPicker.performClick();
            }
        });

        final String finalProductTypeWord = productTypeWord;
        final String finalProductUnitWord = productUnitWord;
        mCountPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int position) {
                // Selections are ignored while drawing is set, for example after the replace
                // action has started leaving the page.
                if (!drawing) {
                    countNum = Integer.parseInt(countPickerItem.get(position));
                    boolean isValid = true, checkTotalStock = false;
                    // The new count is applied before the stock check so that the totals include
                    // it. The old count is restored if the check fails.
                    int countChecked = frameItem.count;
                    frameItem.count = countNum;
                    // Only magnets are limited by stock.
                    if (productGroup.equals("GROUP_MAGNET"))
                        checkTotalStock = true;
                    if (checkTotalStock)
                        isValid = checkStock();
                    if (isValid) {
                        // Keychain frames come in pairs: an even index pairs with the next frame
                        // and an odd index with the previous one. Both sides therefore keep the
                        // same count. This needs both members of the pair present in frameList.
                        if (productGroup.equals("GROUP_KEYCHAIN")) { // sync 2 sides
                            if (curCanvas % 2 == 0)
                                frameList.get(curCanvas + 1).count = frameItem.count;
                            else
                                frameList.get(curCanvas - 1).count = frameItem.count;
                        }
                        footerLeftText.setText(finalProductTypeWord + " " + countNum + " " + finalProductUnitWord);
                        renderHeader();
                    } else {
                        frameItem.count = countChecked;
                    }
                }
            }
        });

        footerLeft.addView(mCountPicker);
        mCountPicker.setPickerSize(0, 0);
    }

    /**
     * Sums frame counts per borderId across all frames and compares each sum with
     * AppInfo.magnetStock. borderId must be 0 to 3. At the first border over its stock, an alert
     * is shown and false is returned. Example: with a stock of 10 for border 1 and two border-1
     * frames of 6 and 5, the total is 11, so the result is false.
     */
    boolean checkStock() {
        boolean result = false;
        int[] countBorder = { 0, 0, 0, 0 };
        for (int i = 0; i < frameList.size(); i++) {
            FrameModels.FrameModel frame = frameList.get(i);
            int borderId = frame.borderId;
            int countFrame = frame.count;
            countBorder[borderId] += countFrame;
        }
        for (int i = 0; i < 4; i++) {
            if (countBorder[i] > AppInfo.magnetStock[i]) {
                Util.updateLog("Magnet #" + i + " number exceed available value");
                new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_magnet_stock_overflow).show();
                return result;
            }
        }
        result = true;
        return result;
    }

    /**
     * Same totals as checkStock, except that the frame at curFrameOrder is counted under
     * newBorderId instead of its own borderId. This lets a border change be checked before it is
     * applied. newBorderId must be 0 to 3.
     */
    boolean checkStockSingle(int newBorderId) { // check magnet stock as if the current frame used newBorderId
        boolean result = false;
        int[] countBorder = { 0, 0, 0, 0 };
        for (int i = 0; i < frameList.size(); i++) {
            FrameModels.FrameModel frame = frameList.get(i);
            int borderId = frame.borderId;
            int countFrame = frame.count;
            if (i == curFrameOrder)
                countBorder[newBorderId] += countFrame;
            else
                countBorder[borderId] += countFrame;
        }
        for (int i = 0; i < 4; i++) {
            if (countBorder[i] > AppInfo.magnetStock[i]) {
                Util.updateLog("Magnet #" + i + " number exceed available value");
                new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_magnet_stock_overflow).show();
                return result;
            }
        }
        result = true;
        return result;
    }

    /**
     * Preview page for one frame item: it draws the frame's image areas and drives the border,
     * sub-border, filter and thumbnail gallery bars.
     */
    void initRecyclerView() {
        mRecyclerView = mView.findViewById(R.id.image_preview_border_bar);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager lm = new GridLayoutManager(this.getContext(), 1, GridLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(lm);
        mAdapter = new BorderBarAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(null);
        // Each bar gets left padding that centres its icons, e.g. a page width of 1080 with 6
        // icons of 150 gives (1080 - 900) / 2 = 90. The padding is clamped to 0 when the icons are
        // wider than the page, so the bar then scrolls from the left edge.
        if (productName.equals("canvas6")) {
            int mbLeftPadding = (DimensionInfo.layout.pageWidth - curBorderInfo.size() * borderIconSize) / 2;
            if (mbLeftPadding < 0) {
                mbLeftPadding = 0;
            }
            mRecyclerView.setPadding(mbLeftPadding, 0, 0, 0);

            // The sub-border bar is centred for the longest sub-border list, so one padding fits
            // whichever border is tapped.
            int maxBorder = 0;
            for (int i = 0; i < curBorderInfo.size(); i++) {
                int borderNum = curBorderInfo.get(i).subBorder.size();
                if (borderNum > maxBorder) {
                    maxBorder = borderNum;
                }
            }
            int msbLeftPadding = (DimensionInfo.layout.pageWidth - maxBorder * borderIconSubSize) / 2;
            if (msbLeftPadding < 0) {
                msbLeftPadding = 0;
            }
            // The sub-border bar exists only for canvas6. For every other product mAdapterS stays
            // null, and toggleSubBorderBar checks for that.
            mRecyclerViewS = mView.findViewById(R.id.image_preview_sub_border_bar);
            mRecyclerViewS.setHasFixedSize(true);
            RecyclerView.LayoutManager lm2 = new GridLayoutManager(this.getContext(), 1, GridLayoutManager.HORIZONTAL, false);
            mRecyclerViewS.setLayoutManager(lm2);
            mAdapterS = new SubBorderBarAdapter();
            mRecyclerViewS.setAdapter(mAdapterS);
            mRecyclerViewS.setItemAnimator(null);
            mRecyclerViewS.setPadding(msbLeftPadding, 0, 0, 0);
        }
        // The filter bars exist only for GROUP_CANVAS. Otherwise mAdapterF and mAdapterC stay
        // null, and their users check for that.
        if (productGroup.equals("GROUP_CANVAS")) {
            mRecyclerViewF = mView.findViewById(R.id.image_preview_filter_bar);
            mRecyclerViewF.setHasFixedSize(true);
            RecyclerView.LayoutManager lm3 = new GridLayoutManager(this.getContext(), 1, GridLayoutManager.HORIZONTAL, false);
            mRecyclerViewF.setLayoutManager(lm3);
            mAdapterF = new FilterBarAdapter();
            // Stable ids must be set before setAdapter, because RecyclerView rejects the change
            // once an observer is registered.
            mAdapterF.setHasStableIds(true);
            mRecyclerViewF.setAdapter(mAdapterF);
            // With no item animator, notifyDataSetChanged redraws items in place instead of
            // cross-fading them.
            mRecyclerViewF.setItemAnimator(null);

            mRecyclerViewC = mView.findViewById(R.id.image_preview_filter_cat);
            mRecyclerViewC.setHasFixedSize(true);
            RecyclerView.LayoutManager lm6 = new GridLayoutManager(this.getContext(), 1, GridLayoutManager.HORIZONTAL, false);
            mRecyclerViewC.setLayoutManager(lm6);
            mAdapterC = new FilterCatAdapter();
            mRecyclerViewC.setAdapter(mAdapterC);
            mRecyclerViewC.setItemAnimator(null);
        }
        mRecyclerViewG = mView.findViewById(R.id.image_preview_gallery_bar);
        mRecyclerViewG.setHasFixedSize(true);
        RecyclerView.LayoutManager lm4 = new GridLayoutManager(this.getContext(), 1, GridLayoutManager.HORIZONTAL, false);
        mRecyclerViewG.setLayoutManager(lm4);
        mAdapterG = new GalleryAdapter();
        mRecyclerViewG.setAdapter(mAdapterG);
        mRecyclerViewG.setItemAnimator(null);
    }

    // Retries up to 5 times on missing data, timeout or error
    void getReward(int n) {
        // Calls with n of 5 or more do nothing, so a chain started at 0 sends at most five
        // requests. Each retry is a new asynchronous request, not a loop.
        if (n < 5) {
            Map<String, String> params = new HashMap<>(1);
            params.put("user_id", AppInfo.BranchParams.userId);
            Util.ajax(new Util.ajaxArgs(
                    ServerURL.GET_REWARD,
                    params,
                    null,
                    0
                ), new Util.ajaxCallback() {
                    @Override
                    public void onProgress(int progress) { }

                    @Override
                    public void success(String responseText) {
                        try {
                            JSONObject jObject = new JSONObject(responseText);
                            if (jObject.has("num")) {
                                AppInfo.rewardNum = jObject.getInt("num");
                                Main.localStorageW.putInt("rewardNum", AppInfo.rewardNum).apply();
                            } else {
                                // The response is still read for sharer_id and the order summary
                                // is still refreshed while the retry is in flight.
                                // updateOrderSummary can therefore run once per parsed response.
                                getReward(n + 1);
                            }
                            if (jObject.has("sharer_id")) {
                                sharerId = jObject.getString("sharer_id");
                            }
                            if (!AppInfo.forceNoCanvasPreview) updateOrderSummary();
                        } catch (JSONException e) {
                            getReward(n + 1);
                        }
                    }

                    @Override
                    public void timeout(int str) {
                        getReward(n + 1);
                    }

                    @Override
                    public void error(int str) {
                        getReward(n + 1);
                    }

                    @Override
                    public void complete() { }

                }
            );
        }
    }

    void toggleSubBorderBar(int indexTap, int delay) {
        // Decided from the tapped border before switching threads: the bar shows only when that
        // border has sub-borders.
        final boolean show = curBorderInfo.get(indexTap).subBorder.size() > 0;
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (show && !borderBarSubVisible) {
                    if (mAdapterS != null) {
                        mAdapterS.notifyDataSetChanged();
                    }
                    // Only showing is delayed. Hiding starts at once.
                    Util.setTimeout(new Util.timeoutCallback() {
                        @Override
                        public void runCallback() {
                            mSubBorderBar.startAnimation(showSubBorderBar);
                        }
                    }, delay);
                } else if (!show && borderBarSubVisible) {
                    mSubBorderBar.startAnimation(hideSubBorderBar);
                }
                // The flag flips immediately, even while the show is still pending, so a second
                // call inside the delay treats the bar as already shown.
                borderBarSubVisible = show;
            }
        });
    }

    void toggleFilterBar() {
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (filterBarVisible) {
                    mFilterBar.startAnimation(hideFilterBar);
                    // Both branches hide the strength slider. It reappears only through
                    // showFilterStrength.
                    filterWrapper.setVisibility(View.INVISIBLE);
                    PicassoTool.clearCache(PicassoView.mPicasso);
                } else {
                    mFilterBar.startAnimation(showFilterBar);
                    filterWrapper.setVisibility(View.INVISIBLE);
                    // The category the user last chose is restored. Category 1 uses the basic
                    // adjustments, so the slider must be synced from the basic values.
                    filterCat = Main.localStorage.getInt("favoriteFilterCat", 0);
                    if (mAdapterC != null) {
                        mAdapterC.notifyDataSetChanged();
                    }
                    if (filterCat == 1) {
                        updateBasicProgress(true, true);
                    }
                }
                if (!filterBarVisible) {
                    filterBarVisible = true;
                } else {
                    filterBarVisible = false;
                }
            }
        });
    }

    void toggleThumbGallery() {
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (thumbGalleryVisible) {
                    mGalleryBar.startAnimation(hideGalleryBar);
                } else {
                    if (mAdapterG != null) {
                        mAdapterG.notifyDataSetChanged();
                    }
                    // The scroll is posted so it runs after the refreshed gallery has been laid
                    // out. The index check stops it from scrolling past the last thumbnail.
                    if (mRecyclerViewG != null && curCanvas < mAdapterG.getItemCount()) {
                        mRecyclerViewG.post(new Runnable() {
                            @Override
                            public void run() {
                                mRecyclerViewG.getLayoutManager().scrollToPosition(curCanvas);
                            }
                        });
                    }
                    mGalleryBar.startAnimation(showGalleryBar);
                    filterWrapper.setVisibility(View.INVISIBLE);
                }
                // XOR with true toggles the flag.
                thumbGalleryVisible ^= true;
            }
        });
    }

    void updateFilterProgress(boolean doScroll, boolean init) {
        FrameModels.FrameModel.FilterParams filterParams = frameItem.filterImg.get(imgId);
        // This defaults to the stored favourite filter, so the bar opens where the user left it
        // when the image has no filter.
        int positionT = Arrays.asList(AppInfo.filterType).indexOf(Main.localStorage.getString("favoriteFilterF", "Thumb"));
        // Index 0 of filterType counts as no filter, so there is no strength to show.
        if (filterParams.type.equals(AppInfo.filterType[0])) {
            hideFilterStrength(true);
        } else {
            // The slider is shown only on the first sync. Later calls keep it hidden until asked
            // for again.
            if (init) {
                showFilterStrength();
            } else {
                hideFilterStrength(true);
            }
            positionT = Arrays.asList(AppInfo.filterType).indexOf(filterParams.type);
        }
        if (mRecyclerViewF != null && mAdapterF != null && positionT < mAdapterF.getItemCount() && doScroll) {
            final int finalPositionT = positionT;
            mRecyclerViewF.post(new Runnable() {
                @Override
                public void run() {
                    mRecyclerViewF.getLayoutManager().scrollToPosition(finalPositionT);
                }
            });
        }
        // This runs even when the slider is hidden, so the slider holds the right value when it
        // next appears.
        filterStrengthBar.setProgress(filterParams.strength);
        if (init) {
            filterText.clearAnimation();
            filterText.startAnimation(AnimationModel.TextHide());
        }
    }

    void updateBasicProgress(boolean doScroll, boolean init) {
        FrameModels.FrameModel.FilterParams filterParams = frameItem.filterImg.get(imgId);
        // Same as updateFilterProgress, but for basic adjustments. basicType[0] counts as none.
        int positionT = Arrays.asList(AppInfo.basicType).indexOf(Main.localStorage.getString("favoriteFilterB", "Thumb"));
        if (filterParams.basicType.equals(AppInfo.basicType[0])) {
            hideFilterStrength(true);
        } else {
            if (init) {
                showFilterStrength();
            } else {
                hideFilterStrength(true);
            }
            positionT = Arrays.asList(AppInfo.basicType).indexOf(filterParams.basicType);
        }
        if (mRecyclerViewF != null && mAdapterF != null && positionT < mAdapterF.getItemCount() && doScroll) {
            final int finalPositionT = positionT;
            mRecyclerViewF.post(new Runnable() {
                @Override
                public void run() {
                    mRecyclerViewF.getLayoutManager().scrollToPosition(finalPositionT);
                }
            });
        }
        // Each basic type keeps its own value. A type not listed here leaves the slider where it
        // was.
        switch (filterParams.basicType) {
            case "Brightness":
                filterStrengthBar.setProgress(filterParams.brightness);
                break;
            case "Contrast":
                filterStrengthBar.setProgress(filterParams.contrast);
                break;
            case "Saturation":
                filterStrengthBar.setProgress(filterParams.saturation);
                break;
            case "Color":
                filterStrengthBar.setProgress(filterParams.temperature);
                break;
        }
        if (init) {
            filterText.clearAnimation();
            filterText.startAnimation(AnimationModel.TextHide());
        }
    }

    void showFilterStrength() {
        // This acts only when the button bar is visible, so repeated calls do not restart the icon
        // animation.
        if (buttonBarWrapper.getVisibility() == View.VISIBLE) {
            filterWrapper.setVisibility(View.VISIBLE);
            buttonBarWrapper.setVisibility(View.INVISIBLE);
            mFilterIcon.startAnimation(showFilterIcon);
        }
    }

    void hideFilterStrength(boolean showButtonBar) {
        if (buttonBarWrapper.getVisibility() != View.VISIBLE) {
            mFilterIcon.startAnimation(hideFilterIcon);
            // The layout reset waits one short animation so the hide animation can finish first.
            // The icon then returns to 60% of the page width, e.g. 1080 gives a left margin of
            // 648.
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    mFilterIcon.startAnimation(fixFlicker);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mFilterIcon.getLayoutParams();
                    layoutParams.setMargins(Math.round(DimensionInfo.layout.pageWidth * 0.6f), 0, 0, 0);
                    mFilterIcon.setLayoutParams(layoutParams);
                    filterWrapper.setVisibility(View.INVISIBLE);
                    // showButtonBar only matters on this delayed path. The branch below always
                    // shows the button bar.
                    if (showButtonBar) {
                        buttonBarWrapper.setVisibility(View.VISIBLE);
                    }
                }
            }, getContext().getResources().getInteger(R.integer.animationShort));
        } else {
            filterWrapper.setVisibility(View.INVISIBLE);
            buttonBarWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds every image area of the given frame. Returns the smallest area top, or 9999 when
     * the frame has no areas.
     */
    int renderBox(FrameModels.FrameModel frameItem, ImageModels.ImageModel imageItem, int imgId) {
        FrameLayout frameLayout = mView.findViewById(R.id.image_preview_box_wrapper);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) frameLayout.getLayoutParams();
        layoutParams.width = canvasParam.maxWidthPreview;
        layoutParams.height = canvasParam.maxHeightPreview;
        // The wrapper is centred horizontally and placed below the border bar, the sub-border bar
        // and the top margin.
        layoutParams.setMargins((DimensionInfo.layout.pageWidth - canvasParam.maxWidthPreview) / 2,
                borderBarWidth + borderBarSubWidth + canvasTopMargin, 0, 0);
        // Views from any earlier render are dropped, so calling this again does not stack
        // duplicate areas.
        frameLayout.removeAllViews();

        FrameModels.Layout layout = frameItem.layout;
        ArrayList<FrameModels.FrameModel.ImgArea> imgArea = frameItem.imgAreas;
        ArrayList<Integer> photoIds = frameItem.contentImg;
        float minTop = 9999;
        for (int i = 0; i < imgArea.size(); i++) {
            if (minTop > imgArea.get(i).top) {
                minTop = imgArea.get(i).top;
            }
            // Each area gets a BoxView plus an overlay with the same bounds. The overlay is added
            // after the box, so it draws on top and receives the taps.
            BoxView box = new BoxView(getContext(), i);
            frameLayout.addView(box);
            if (i == 0) {
                mBox = box;
            }

            FrameLayout.LayoutParams boxParams = (FrameLayout.LayoutParams) box.getLayoutParams();
            boxParams.width = Math.round(imgArea.get(i).width);
            boxParams.height = Math.round(imgArea.get(i).height);
            boxParams.setMargins(Math.round(imgArea.get(i).left), Math.round(imgArea.get(i).top), 0, 0);

            LinearLayout lm = new LinearLayout(getContext());
            lm.setOrientation(LinearLayout.VERTICAL);
            frameLayout.addView(lm);
            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) lm.getLayoutParams();
            lParams.width = Math.round(imgArea.get(i).width);
            lParams.height = Math.round(imgArea.get(i).height);
            lParams.setMargins(Math.round(imgArea.get(i).left), Math.round(imgArea.get(i).top), 0, 0);

            if (productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK") || productGroup.equals("GROUP_KEYCHAIN")) {
                // In these groups, a contentImg of -1 marks an empty slot.
                if (photoIds.get(i) == -1) {
                    final int index = i;
                    // The add button is square and sized from the shorter side, e.g. a 300x200
                    // area gives a 200px button with 33px padding.
                    int buttonWidth = (imgArea.get(i).width < imgArea.get(i).height) ?
                            (int) imgArea.get(i).width : (int) imgArea.get(i).height;
                    int addButtonSize = buttonWidth / 2;
                    int addButtonPadding = buttonWidth / 6;
                    PicassoView addImg = new PicassoView(getContext());
                    lm.addView(addImg);
                    addImg.setCache(true);
                    addImg.setSource("/android_asset/imagePreview/icon-photo-add.png");
                    addImg.setSize(buttonWidth, buttonWidth);
                    addImg.setPadding(addButtonPadding, addButtonPadding, addButtonPadding, addButtonPadding);
                    addImg.setGravity(Gravity.CENTER);
                    lm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Taps are ignored while the filter bar is open.
                            if (!filterBarVisible) {
                                Util.updateLog("User click empty image");
                                drawing = true;
                                view.startAnimation(AnimationModel.ButtonClick());
                                // -999 marks the slot being filled. The same marker goes into the
                                // replace set before going back to pick a photo.
                                frameItem.contentImg.set(index, -999);
                                ImageModels.setReplaceIdSet(new int[]{-999});
                                goPrev(false);
                            }
                        }
                    });
                } else {
                    final int index = i;
                    PicassoView replaceImg = new PicassoView(getContext());
                    lm.addView(replaceImg);
                    replaceImg.setCache(true);
                    replaceImg.setSource("/android_asset/imagePreview/icon-photo-replace.png");
                    replaceImg.setSize(DimensionInfo.font.smallIcon, DimensionInfo.font.smallIcon);
                    replaceImg.setPadding(0, 0, 0, 0);
                    replaceImg.setGravity(Gravity.RIGHT);
                    replaceImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!filterBarVisible) {
                                view.startAnimation(AnimationModel.ButtonClick());
                                new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_switchImage)
                                    .setLeftButton(WordingModels.wordingCurrent.alert_cancel)
                                    .setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            Util.updateLog("User click switch image");
                                            drawing = true;
                                            // The replace set holds the id of the image now in
                                            // this slot, so the picked photo takes its place.
                                            ImageModels.setReplaceIdSet(new int[]{imageList.getById(frameItem.contentImg.get(index)).id});
                                            goPrev(false);
                                        }
                                    }).show();
                            }
                        }
                    });
                }
            }
            // Overlays are hidden during upload but still built, so the warning icons stay
            // reachable by tag.
            if (upload) {
                lm.clearAnimation();
                lm.setVisibility(View.INVISIBLE);
            } else {
                lm.clearAnimation();
                lm.setVisibility(View.VISIBLE);
            }

            int margin = DimensionInfo.font.smallIcon;
            TextView mIcon = new TextView(getContext());
            FontManager.markAsIconContainer(mIcon);
            // The tag "warn" plus the area index lets each area's warning icon be found later.
            mIcon.setTag("warn" + i);
            mIcon.setWidth(margin);
            mIcon.setText(R.string.warning);
            mIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, margin);
            mIcon.setTextColor(getResources().getColor(R.color.orange));
            LinearLayout.LayoutParams gParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margins push the icon into the bottom-right corner of the area, e.g. a 300x200
            // area with a 40px icon gives margins of 260 and 160.
            gParams.setMargins(Math.round(imgArea.get(i).width) - margin, Math.round(imgArea.get(i).height) - margin, 0, 0);
            mIcon.setLayoutParams(gParams);
            lm.addView(mIcon);
            // The low-resolution warning applies only to canvas products. Other groups keep the
            // icon but leave it invisible.
            if (!productGroup.equals("GROUP_CANVAS")) {
                mIcon.setVisibility(View.INVISIBLE);
            }
            // checkResize runs only when the current image has a transform entry, and it runs once
            // per area.
            if (imgId < frameItem.transformImg.size()) {
                checkResize(frameItem, imageItem, imgId);
            }
            mIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(AnimationModel.ButtonClick());
                    new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.tx_reso_low + " " + WordingModels.wordingCurrent.image_preview_lowResolution)
                        .show();
                }
            });
        }
        return (int) minTop;
    }

    /**
     * Preview page with frame navigation, a page count picker, and text input and style panels that
     * slide in and out.
     */
    void initNaviBar() {
        int baseSize = canvasParam.maxHeightPreview;
        int naviBarHeight = Math.round(DimensionInfo.layout.pageWidth * 0.15f);

        FrameLayout naviWrapper = mView.findViewById(R.id.image_preview_navibar_wrapper);
        FrameLayout.LayoutParams lparam = (FrameLayout.LayoutParams) naviWrapper.getLayoutParams();
        lparam.width = DimensionInfo.layout.pageWidth;
        lparam.height = naviBarHeight;
        int topMarginOffset = 0;

        // This centres the nav bar on the preview canvas. For example, with border 10, sub 4,
        // baseSize 600, pageWidth 1000 (bar height 150) and top margin 20, the margin is
        // 10+4+300-75+20 = 259.
        topMarginOffset += borderBarWidth;
        topMarginOffset += borderBarSubWidth;
        topMarginOffset += (baseSize / 2);
        topMarginOffset -= (naviBarHeight / 2);
        topMarginOffset += canvasTopMargin;

        lparam.setMargins(0, topMarginOffset, 0, 0);

        TextView naviPre = mView.findViewById(R.id.image_preview_naviPre);

        FontManager.markAsIconContainer(naviPre);
        int naviBtnSize = Math.round(DimensionInfo.layout.pageWidth * 0.068f);

        naviPre.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        // The button width is 6.8% of the page width plus the font size, which leaves room for the
        // icon glyph.
        naviPre.setWidth(naviBtnSize + DimensionInfo.font.footerFont);
        naviPre.setPadding(5, 0, 0, 0);
        naviPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is ignored while the filter bar is flagged and shown.
                if (!filterBarVisible || filterWrapper.getVisibility() != View.VISIBLE) {
                    v.startAnimation(AnimationModel.ButtonClick());
                    navigatePrev();
                }
            }
        });

        TextView naviNext = mView.findViewById(R.id.image_preview_naviNext);

        FontManager.markAsIconContainer(naviNext);
        naviNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        naviNext.setWidth(naviBtnSize + DimensionInfo.font.footerFont);
        naviNext.setPadding(0, 0, 5, 0);
        naviNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!filterBarVisible || filterWrapper.getVisibility() != View.VISIBLE) {
                    v.startAnimation(AnimationModel.ButtonClick());
                    navigateNext();
                }
            }
        });
    }

    void initPageIndicator() {
        LinearLayout productPageIndicator = mView.findViewById(R.id.pageIndicatorWrapper);

        FrameLayout.LayoutParams lparam = (FrameLayout.LayoutParams) productPageIndicator.getLayoutParams();
        lparam.height = borderIconSize;

        int iconPos;

        // book5 places the indicator at 5% of the page height, and other products at 10%.
        if (productName.equals("book5")) {
            iconPos = Math.round(DimensionInfo.layout.pageHeight * 0.05f);
        } else {
            iconPos = Math.round(DimensionInfo.layout.pageHeight * 0.10f);
        }

        lparam.setMargins(0, iconPos, 0, 0);

        PicassoView productPageIndicatorIcon = mView.findViewById(R.id.pageIndicatorIcon);
        productPageIndicatorIcon.setSize(borderIconSize, borderIconSize);
        productPageIndicatorIcon.setSource("/android_asset/misc/book_right.png");
        productPageIndicatorIcon.setVisibility(View.INVISIBLE);
    }

    void initPageNumPicker() {
        LinearLayout wrapper = mView.findViewById(R.id.pageNumPickerWrapper);
        FrameLayout.LayoutParams lparam = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
        lparam.height = Math.round(DimensionInfo.layout.pageHeight * 0.10f);
        mPageNumPickerItem = new ArrayList<String>();
        int minPage = ProductInfo.curProduct.limit.min;
        int defaultAddPage = ProductInfo.curProduct.price.addNum;
        int defaultValue = 0;
        int startId = 0;

        // Picker labels show i - 2 plus the unit. For example, with min 22, addNum 2 and max 26,
        // the labels are 20, 22 and 24. defaultValue stays 0 when pageNumMax is not on this step
        // grid.
        for (int i = minPage; i <= ProductInfo.curProduct.limit.max; i += defaultAddPage) {
            mPageNumPickerItem.add((i - 2) + WordingModels.wordingCurrent.image_preview_pageUnit);
            if (pageNumMax == i) defaultValue = startId;
            startId++;
        }

        mPageNumPicker = new Picker(getContext(), mPageNumPickerItem, WordingModels.wordingCurrent.image_preview_pageNumPickerTitle, "text", Math.round(DimensionInfo.layout.pageWidth * 0.25f), Math.round(countElementSize * 0.45f));
        wrapper.addView(mPageNumPicker);
        mPageNumPicker.setPickerPosition(defaultValue);
        mPageNumPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int item) {
                // This takes the text before the page unit and adds the 2 back, so it relies on
                // every label being built at line 163.
                String newNum = mPageNumPickerItem.get(item).substring(0, mPageNumPickerItem.get(item).indexOf(WordingModels.wordingCurrent.image_preview_pageUnit));
                // The page count changes only when the selection differs, so re-selecting the
                // current value does nothing.
                if (Integer.parseInt(newNum) + 2 != pageNumMax) {
                    changePageNum(Integer.parseInt(newNum) + 2);
                }
            }
        });
    }

    void renderTextInput() {
        LinearLayout wrapper = mView.findViewById(R.id.image_preview_text_input_content);
        LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) wrapper.getLayoutParams();
        lparam.width = Math.round(DimensionInfo.layout.pageWidth * 0.9f);
        // With more than one text field the panel is 1.25 units tall, so the next field is partly
        // visible.
        lparam.height = (frameItem.layout.textPos.size() > 1) ? Math.round(1.25f * textInputUnitHeight) : textInputUnitHeight;
        lparam.setMargins(Math.round(DimensionInfo.layout.pageWidth * 0.05f), Math.round(DimensionInfo.layout.pageHeight * 0.1f), 0, 0);
        wrapper.setPadding(DimensionInfo.font.titlePadding, DimensionInfo.font.titlePadding, DimensionInfo.font.titlePadding, DimensionInfo.font.titlePadding);
        LinearLayout list = mView.findViewById(R.id.image_preview_text_input);
        list.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int textSize = frameItem.layout.textPos.size();

        if (textSize > 0) {
            for (int i = 0; i < textSize; i++) {
                final int finalI = i;
                View renderObj = inflater.inflate(R.layout.image_preview_text_input_item, wrapper, false);
                list.addView(renderObj);

                TextView textTitle = renderObj.findViewById(R.id.textinput_title);
                ((LinearLayout.LayoutParams) textTitle.getLayoutParams()).height = DimensionInfo.font.textTitlePadding * 5;
                textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.textTitleFont);
                textTitle.setTextColor(getResources().getColor(R.color.black));
                textTitle.setPadding(0, DimensionInfo.font.textTitlePadding, 0, DimensionInfo.font.textTitlePadding);

                // A single field uses the single title. In the multi-field case, only indices 0 to
                // 2 get a title from this switch.
                if (textSize == 1) {
                    textTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleSingle);
                } else {
                    switch (i) {
                        case 0:
                            textTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleMulti1);
                            break;

                        case 1:
                            textTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleMulti2);
                            break;

                        case 2:
                            textTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleMulti3);
                            break;
                    }
                }

                final EditText textInput = renderObj.findViewById(R.id.textinput_content);
                // The Integer tag is what scrollTextInput looks up with findViewWithTag(txtId).
                textInput.setTag(i);
                // contentTxt must hold an entry for every text position, because this get is not
                // guarded the way afterTextChanged is.
                textInput.setText(frameItem.contentTxt.get(i).text);
                textInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
                textInput.setPadding(DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding);
                LinearLayout.LayoutParams lparam1 = (LinearLayout.LayoutParams) textInput.getLayoutParams();
                lparam1.width = Math.round(DimensionInfo.layout.pageWidth * 0.9f - 2 * DimensionInfo.font.titlePadding);
                lparam1.height = textInputHeight;
                textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            EditText activeBox = (EditText) v;
                            activeBox.setSelection(activeBox.getText().length());
                            // The focused field becomes txtId, which renderTextSetting,
                            // scrollTextInput and the spine check all read.
                            txtId = finalI;
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(v, 0);
                        }
                    }
                });

                textInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // This guards against a frame with fewer content entries than text
                        // positions.
                        if (frameItem.contentTxt.size() > finalI) {
                            frameItem.contentTxt.get(finalI).text = textInput.getText().toString();

                            // The spine flag is set only on the first frame of a book product, and
                            // only while the focused field (txtId, not finalI) is the spine field.
                            // That is index 1 for note1 and index 2 for the others, excluding
                            // book5. Once the flag is true it is never cleared here.
                            if (productGroup.equals("GROUP_BOOK") && curFrameOrder == 0) {
                                if (!Main.localStorage.getBoolean(productName + "SpineEdited", false)) {
                                    if (productName.equals("note1")) {
                                        if (txtId == 1) {
                                            Main.localStorageW.putBoolean(productName + "SpineEdited", true).apply();
                                        }
                                    } else if (!productName.equals("book5")) {
                                        if (txtId == 2) {
                                            Main.localStorageW.putBoolean(productName + "SpineEdited", true).apply();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    void renderTextSettingButton() {
        TextView scrollUp = mView.findViewById(R.id.scrollUp);
        TextView scrollDown = mView.findViewById(R.id.scrollDown);
        scrollUp.clearAnimation();
        scrollDown.clearAnimation();

        if (frameItem.layout.textPos.size() > 1) {
            scrollUp.setVisibility(View.VISIBLE);
            scrollDown.setVisibility(View.VISIBLE);
        } else {
            scrollUp.setVisibility(View.INVISIBLE);
            scrollDown.setVisibility(View.INVISIBLE);
        }
    }

    void renderTextSetting() {
        mSizePickerItem = new ArrayList<String>();
        // The size choices are rebuilt from the sizes allowed at the focused text position, so
        // they must be refreshed whenever txtId changes.
        for (int i = 0; i < frameItem.layout.textPos.get(txtId).size.length; i++) {
            mSizePickerItem.add(Integer.toString(frameItem.layout.textPos.get(txtId).size[i]));
        }

        mSizePicker.updatePicker(mSizePickerItem);

        FrameModels.FrameModel.ContentTxt frameTxt = frameItem.contentTxt.get(txtId);
        // indexOf gives -1 when the stored color, size or font is not in its list.
        mColorPicker.setPickerPosition(mColorPickerItem.indexOf(frameTxt.color));
        mSizePicker.setPickerPosition(mSizePickerItem.indexOf(Integer.toString(frameTxt.size)));
        mFontPicker.setPickerPosition(Arrays.asList(AppInfo.fontFile).indexOf(frameTxt.font));
        // frameTxt.align is a numeric string that indexes mAlignPickerItem, and that label is then
        // mapped to its position in AppInfo.alignName.
        mAlignPicker.setPickerPosition(Arrays.asList(AppInfo.alignName).indexOf(mAlignPickerItem.get(Integer.parseInt(frameTxt.align))));

        TextView settingTitle = mView.findViewById(R.id.image_preview_text_setting_title);

        if (frameItem.layout.textPos.size() == 1) {
            settingTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleSingle + WordingModels.wordingCurrent.image_preview_textSettingTitle);
        } else {
            switch (txtId) {
                case 0:
                    settingTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleMulti1 + WordingModels.wordingCurrent.image_preview_textSettingTitle);
                    break;

                case 1:
                    settingTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleMulti2 + WordingModels.wordingCurrent.image_preview_textSettingTitle);
                    break;

                case 2:
                    settingTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleMulti3 + WordingModels.wordingCurrent.image_preview_textSettingTitle);
                    break;
            }
        }
    }

    void closeTextInput() {
        // The text is saved before the panels close, so edits are kept.
        updateText();
        toggleTextSetting(false);
        toggleTextInput(false);
    }

    void toggleTextInput(boolean show) {
        textInputVisible = show;
        mTextWrapper.setClickable(show);

        if (show) {
            // The setting panel is created lazily the first time text input opens.
            if (mTextSetting == null) {
                initTextSetting();
            }

            // The inputs are rebuilt for the current frame before the show animation starts.
            renderTextInput();
            renderTextSettingButton();
            mTextWrapper.startAnimation(showTextInput);
        } else {
            mTextWrapper.startAnimation(hideTextInput);
        }
    }

    void toggleTextSetting(boolean show) {
        textSettingVisible = show;

        // Until the panel exists, only the visibility flag is recorded.
        if (mTextSetting != null) {
            if (show) {
                mTextSetting.startAnimation(showTextSetting);
            } else {
                mTextSetting.startAnimation(hideTextSetting);
            }
        }
    }

    Animation initTextSettingAnimation(final int offset, final String type) {
        // offset is in pixels and the slide lasts 50 ms.
        Animation out = new TranslateAnimation(0, 0, 0, offset);
        out.setDuration(50);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // A TranslateAnimation moves only the drawing. The margin is shifted by the same
            // offset here so the layout stays where the animation ended.
            @Override
            public void onAnimationEnd(Animation animation) {
                mTextSetting.startAnimation(fixFlicker);
                FrameLayout.LayoutParams lparam = (FrameLayout.LayoutParams) mTextSetting.getLayoutParams();
                lparam.setMargins(0, lparam.topMargin + offset, 0, 0);
                mTextSetting.setLayoutParams(lparam);

                // Only the SSKS and HSKH types dismiss the keyboard.
                if (type.equals("SSKS") || type.equals("HSKH")) Util.dismissKeyboard();
            }
        });

        return out;
    }

    void scrollTextInput(int direction) {
        ScrollView scroll = mView.findViewById(R.id.image_preview_text_scroll);
        // This scrolls one input height even at the first or last field, where txtId does not
        // change.
        scroll.scrollTo(0, scroll.getScrollY() + direction * textInputUnitHeight);

        if ((txtId + direction) >= 0 && (txtId + direction) < frameItem.layout.textPos.size()) {
            txtId += direction;
        }

        EditText newActiveBox = (EditText) mView.findViewWithTag(txtId);
        // Requesting focus runs the focus listener, which sets txtId again, moves the cursor to
        // the end and shows the keyboard.
        newActiveBox.requestFocus();
    }

    void changePageNum(final int newNum) {
        boolean add = (pageNumMax < newNum);
        // Products 3 and 6 delete the third-to-last frame on each pass, and others the
        // second-to-last, so the trailing frames stay at the end. For example, with 24 frames and
        // removeItem 2, index 22 is removed and index 23 is kept. This repeats until the size
        // equals newNum.
        int removeItem = (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 6) ? 3 : 2;
        frameList.forEach(new FrameModels.modelCallback() {
            @Override
            public void callback(FrameModels.FrameModel item) {
                // Every frame has to be uploaded again and have its thumbnail redrawn after the
                // page count changes.
                item.uploaded = false;
                item.thumbNeedUpdate = true;
            }
        });

        // This is set before allocateImage, so allocation sees the new count.
        pageNumMax = newNum;

        if (add) {
            Util.updateLog("Add book page to " + newNum);
            allocateImage(frameList.lastId, frameList.size(), false, false, null, -1, removeItem);
        } else {
            Util.updateLog("Reduce book page to " + newNum);
            while (frameList.size() > newNum) {
                int frameId = frameList.size() - removeItem;
                FrameModels.FrameModel deleteItem = frameList.get(frameId);

                for (int i = 0; i < deleteItem.imgAreas.size(); i++) {
                    // -1 marks an empty image area, and only filled areas have an image to remove.
                    final int imageId = deleteItem.contentImg.get(i);
                    if (imageId != -1) {
                        imageList.remove(new ImageModels.modelCallback() {
                            @Override
                            public boolean callback(ImageModels.ImageModel item) {
                                return (item.id == imageId);
                            }
                        });
                    }
                }

                frameList.remove(frameId);
            }

            // The next id continues after the last remaining image.
            frameList.lastId = imageList.last().id + 1;
            // The view returns to the first frame because the current one may have been deleted.
            curFrameOrder = 0;
            frameItem = frameList.get(curFrameOrder);
            updateFrameInCanvas();
        }

        // This keeps the product's page count in step with the frame list.
        ProductInfo.curProduct.pageNum = frameList.size();
        switchFrame(true);
    }

    void textSettingApplyAll() {
        toggleTextInput(false);
        // The style is read before the loop because the loop reassigns frameItem. After the loop,
        // frameItem is the last frame.
        final int sizeAll = frameItem.contentTxt.get(txtId).size;
        final String font = frameItem.contentTxt.get(txtId).font;
        final String color = frameItem.contentTxt.get(txtId).color;
        final String align = frameItem.contentTxt.get(txtId).align;

        applyFont = new FontInfo();
        applyFont.size = sizeAll;
        applyFont.font = font;
        applyFont.color = color;
        applyFont.align = align;

        for (int i = 0; i < frameList.size(); i++) {
            frameItem = frameList.get(i);
            ArrayList<FrameModels.Layout.TextPos> textPos = frameItem.layout.textPos;
            ArrayList<FrameModels.FrameModel.ContentTxt> contentTxt = frameItem.contentTxt;

            for (int j = 0; j < textPos.size(); j++) {
                // Text positions without a matching content entry are skipped.
                if (j <= contentTxt.size() - 1) {
                    // Pick the size allowed at this position that is closest to the chosen one
                    contentTxt.get(j).size = minBy(textPos.get(j).size, new listCallbackInt() {
                        @Override
                        public int callback(int item) {
                            // For example, with allowed sizes {12, 16, 20} and 17 chosen, the
                            // distances are 5, 1 and 3, so 16 is picked.
                            return Math.abs(item - sizeAll);
                        }
                    });
                    contentTxt.get(j).font = font;
                    contentTxt.get(j).color = color;
                    contentTxt.get(j).align = align;
                }
            }

            frameItem.contentTxt = contentTxt;
        }

        // Every frame is marked as not uploaded, unchecked and needing a new thumbnail, because
        // any of them may have changed.
        frameList.forEach(new FrameModels.modelCallback() {
            @Override
            public void callback(FrameModels.FrameModel item) {
                item.uploaded = false;
                item.checked = false;
                item.thumbNeedUpdate = true;
            }
        });

        saveList();
        switchFrame(true);
    }

    void onKeyboardShown(int newHeight) {
        isKeyboardShow = true;
        mKeyboardHeight = newHeight;

        // The text setting panel is hidden while the keyboard is up.
        if (textSettingVisible) toggleTextSetting(false);
    }

    void onKeyboardHidden() {
        isKeyboardShow = false;
        // The input wrapper is hidden only if text input has already been closed.
        if (!textInputVisible) mTextWrapper.startAnimation(hideTextInput);
    }

    /**
     * Preview screen for the chosen product and frames. It also runs the post-payment chain: Stripe
     * checkout, transaction status, transaction count, then mail, coupon, local cleanup, analytics and
     * log upload, and finally navigation.
     */
    void toggleBorderBar() {
        borderBarVisible = !borderBarVisible;
        Main.mActivity.runOnUiThread(() -> mBorderBar.startAnimation(borderBarVisible ? showBorderBar : hideBorderBar));
    }

    void checkResize(FrameModels.FrameModel frameItem, ImageModels.ImageModel imageItem, int imgId) {

        // imgId may point past the frame's images. In that case no warning is updated.
        if(imgId < frameItem.transformImg.size()) {
            FrameModels.FrameModel.TransformImg img = frameItem.transformImg.get(imgId);
            View warnView = mView.findViewWithTag("warn" + imgId);
            if (productGroup.equals("GROUP_CANVAS") && warnView != null && img != null) {
                int printWidth;
                switch (frameItem.layout.sid) {
                    case 8020:
                    case 8040:
                        printWidth = 2400;
                        break;
                    case 8021:
                    case 8042:
                        printWidth = 7200;
                        break;
                    case 8041:
                        printWidth = 3600;
                        break;
                    case 8043:
                        printWidth = 10800;
                        break;
                    case 8074:
                    case 8900:
                    case 8901:
                    case 8902:
                        printWidth = 2400;
                        break;
                    case 8058:
                    case 8060:
                    case 8062:
                    case 8064:
                    case 8066:
                    case 8068:
                    case 8070:
                    case 8072:
                        printWidth = 1906;
                        break;
                    case 8059:
                    case 8061:
                    case 8063:
                    case 8065:
                    case 8067:
                    case 8069:
                    case 8071:
                    case 8073:
                        printWidth = 1690;
                        break;
                    default:
                        // Unlisted layout sids get a print width of 1, which gives a near-zero
                        // upscale ratio, so they are treated as not low-res.
                        printWidth = 1;
                }

                // low resolution when the print width upscales the image beyond the allowed ratio
                boolean low = printWidth / (img.w / imageItem.ratio) * AppInfo.ratioLimitMargin > AppInfo.ratioLimit;

                if (low) {
                    // View changes must run on the UI thread. lowRes is updated there too, so the
                    // flag always matches the visible warning.
                    Main.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            warnView.clearAnimation();
                            warnView.setVisibility(View.VISIBLE);
                            frameItem.lowRes = true;
                        }
                    });

                } else {
                    Main.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            warnView.clearAnimation();
                            warnView.setVisibility(View.INVISIBLE);
                            frameItem.lowRes = false;
                        }
                    });
                }
            }
        }

    }

    /**
     * Returns the first frame the callback accepts, or null when none match or the list is empty.
     */
    FrameModels.FrameModel findFrame(ArrayList<FrameModels.FrameModel> list, listCallback callback) {
        FrameModels.FrameModel returnVal = null;

        for(int i = 0;i < list.size();i++) {
            if(callback.callback(list.get(i))) {
                returnVal = list.get(i);
                break;
            }
        }

        return returnVal;
    }

    /**
     * Returns the element with the smallest callback value, not the value itself. On ties the
     * earliest element is kept. The list must be non-empty, since list[0] is read unconditionally.
     */
    int minBy(int[] list, listCallbackInt callback) {
        int returnVal = list[0];
        int min = callback.callback(list[0]);
        int tempInt;
        for(int i = 1;i < list.length;i++) {
            tempInt = callback.callback(list[i]);
            if(tempInt < min) {
                min = tempInt;
                returnVal = list[i];
            }
        }

        return returnVal;
    }

    void setTxStatus() {

        // setTxStatusNum is never reset here. With a max of 3, attempts run at counts 0 through 3,
        // and after that the chain moves on to setTxCount without a confirmed status.
        if(setTxStatusNum> AppInfo.setTxStatusMax) {
            setTxCount();
        } else {
            Main.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Main.mSpinner.start();
                }
            });
            Util.updateLog("Set Tx status");

            Map<String, String> data =new HashMap(1);
            data.put("order_id", order.order_id);

            Util.ajax(new Util.ajaxArgs(ServerURL.SET_TX_STATUS, data, null, 0), new Util.ajaxCallback() {
                public void success(String res) {
                    // Any reply counts as success; the body is not checked.
                    setTxCount();
                }

                public void error(int code) {
                    setTxStatusNum++;
                    Util.updateLog("Set Tx status with internet error, retry #" + setTxStatusNum);
                    setTxStatus();
                }

                public void timeout(int code) {
                    setTxStatusNum++;
                    Util.updateLog("Set Tx status with internet timeout, retry #" + setTxStatusNum);
                    setTxStatus();
                }


                public void onProgress(int percent) {

                }

                public void complete() {

                }
            });
        }

    }

    void initStripe() {
        Util.updateLog("Stripe SDK init");

        // Called directly rather than through runOnUiThread, so initStripe is expected to run on
        // the UI thread.
        Main.mSpinner.start();

        // Truncating currencies send whole units cut toward zero, e.g. 1500.7 becomes "1500".
        // Other currencies send rounded minor units, e.g. 12.34 becomes "1234".
        String amountString = String.valueOf(currencyTruncate ? (int) order.amount : Math.round(order.amount * 100.0F));

        Map<String,String> data = new HashMap(6);
        data.put("token", userStripeId);
        data.put("amount", amountString);
        data.put("currency", currencyCode);
        data.put("order_id", order.order_id);
        data.put("app", "MeshCanvas App");
        data.put("use_customer", "true");
        // The JP server gets the key with a "meshcanvasjp:" prefix. The flag below selects that
        // server.
        data.put("update_key", useJPServer ? "meshcanvasjp:" + stripeIdempotencyKey : stripeIdempotencyKey);

        if(useJPServer) {
            data.put("use_jp_server", "true");
        }

        Util.ajax(new Util.ajaxArgs(ServerURL.STRIPE_CHECKOUT, data, null, 0), new Util.ajaxCallback() {

            public void success(String res) {
                Main.mSpinner.stop();

                try{
                    JSONObject jobj = new JSONObject(res);

                    // Only a present flag equal to 0 is success. If the failure reply lacks "msg",
                    // getString throws and the result falls to the parse-error path (1).
                    if(jobj.has("flag") && jobj.getInt("flag") == 0) {
                        Util.updateLog("Stripe SDK Success");
                        onStripeResult(0);
                    } else {
                        String msg = jobj.getString("msg");
                        Util.updateLog("Stripe SDK Fail: " + msg);
                        onStripeResult(3, msg);
                    }

                } catch (JSONException e) {
                    Util.updateLog("Stripe SDK parse error: " + res);
                    onStripeResult(1);
                }
            }

            public void error(int code) {
                Util.updateLog("Stripe SDK error");
                onStripeResult(1);
            }

            public void timeout(int code) {
                Util.updateLog("Stripe SDK timeout");
                onStripeResult(2);
            }

            public void onProgress(int percent) {

            }

            public void complete() {

            }
        });
    }

    /**
     * Codes: 0 success, 1 network or parse error, 2 timeout, anything else a server failure
     * carrying msg.
     */
    void onStripeResult(int res) {
        onStripeResult(res, "UNKNOWN ERROR OCCUR");
    }

    void onStripeResult(int res, String msg) {
        switch(res) {
            case 0:
                // Transaction bookkeeping starts before the success alert. Navigation after the
                // alert still waits for the log upload in setNavigator.
                setTxStatus();
                new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.pay_pay_pal_paymentSuccess)
                        .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                showReviewRequest();
                            }
                        })
                        .show();
                break;
            case 1:
                // Each failed attempt appends a letter, so the next checkout sends a different
                // update_key. Example: "k" becomes "kA" after a network error and "kAB" after a
                // later timeout.
                stripeIdempotencyKey = stripeIdempotencyKey + "A";

                new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.image_preview_stripe_network_error)
                        .setLeftButton(WordingModels.wordingCurrent.alert_ok)
                        .show();
                break;
            case 2:
                stripeIdempotencyKey = stripeIdempotencyKey + "B";

                new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.image_preview_stripe_network_timeout)
                        .setLeftButton(WordingModels.wordingCurrent.alert_ok)
                        .show();
                break;
            default:
                stripeIdempotencyKey = stripeIdempotencyKey + "C";

                new Alert("alert")
                        .setMsg(msg)
                        .setLeftButton(WordingModels.wordingCurrent.alert_ok)
                        .show();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press shows the canvas preview. Back leaves for the album only when the
        // preview is already visible or is disabled.
        if(canvasPreviewVisible || AppInfo.forceNoCanvasPreview) {
            goAlbum();
        } else {
            toggleCanvasPreview();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        Util.updateLog("ImagePreview onPause");
        // Once the order is finished the lists have been cleared, and saving here would write them
        // back.
        if(!AppInfo.orderFinish) {
            saveList();
        }
    }

    void initNaviBarPicker() {
    }

    void initTrimSwitcher() {
    }

    void initDimensionInfo() {
    }

    // The basic adjustments of the filter bar, each 0..255 with 128 leaving the photo as it is,
    // applied in place to the whole bitmap: brightness shifts the levels, contrast scales them
    // around the middle grey, saturation scales the distance from grey and temperature ("Color")
    // moves red against blue.
    void basicFilter(Bitmap bitmap, int brightness, int contrast, int saturation, int temperature, Context mContext) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        float light = (brightness - 128) * 0.6f, scale = contrast / 128f, sat = saturation / 128f, warm = (temperature - 128) * 0.3f;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            float r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255, grey = 0.299f * r + 0.587f * g + 0.114f * b;
            r = (grey + (r - grey) * sat - 128) * scale + 128 + light + warm;
            g = (grey + (g - grey) * sat - 128) * scale + 128 + light;
            b = (grey + (b - grey) * sat - 128) * scale + 128 + light - warm;
            pixels[i] = (p & 0xff000000) | clampColor(r) << 16 | clampColor(g) << 8 | clampColor(b);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    // The special filters of AppInfo.filterType, applied in place to the rectangle (left, top,
    // width, height) of the bitmap and mixed with the photo by strength (256 = full). Each is a
    // saturation, a sepia share, channel curves (gamma, contrast, gain, lift), a vignette and a
    // pencil-line share; HDR stretches each channel's levels over the rectangle first. memory is
    // the cache of the curves (3 x 256 bytes followed by the filter's type), reused while it holds
    // this type's curves. An unknown type leaves the bitmap as it is.
    byte [] specialFilter(Bitmap bitmap, String type, int strength, int left, int top, int width, int height, byte[] memory, Context mContext) {
        float[] f; // saturation, sepia, gamma, contrast, gain r g b, lift r g b, vignette, sketch (1 colour, 2 grey)
        switch (type) {
            case "HDR": f = new float[]{1.25f, 0, 1, 1.1f, 1, 1, 1, 0, 0, 0, 0, 0}; break;
            case "Mono": f = new float[]{0, 0, 1, 1.1f, 1, 1, 1, 0, 0, 0, 0, 0}; break;
            case "LomoY": f = new float[]{1.2f, 0, 1, 1.4f, 1.05f, 1, 0.8f, 10, 5, 0, 90, 0}; break;
            case "Burn": f = new float[]{1.1f, 0, 1.4f, 1.3f, 1, 1, 1, 0, 0, 0, 40, 0}; break;
            case "Sepia": f = new float[]{1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0}; break;
            case "Sketch": f = new float[]{1, 0, 0.9f, 1.1f, 1, 1, 1, 0, 0, 0, 0, 1}; break;
            case "Pink": f = new float[]{1, 0, 0.95f, 1, 1.1f, 0.9f, 1.05f, 20, 0, 15, 0, 0}; break;
            case "Rise": f = new float[]{1.05f, 0, 0.85f, 0.9f, 1.05f, 1, 0.9f, 15, 10, 0, 0, 0}; break;
            case "Metal": f = new float[]{0.4f, 0, 1, 1.3f, 0.95f, 1, 1.1f, 0, 5, 15, 30, 0}; break;
            case "Sepia2": f = new float[]{1, 1, 1.2f, 1.2f, 1, 0.95f, 0.85f, 0, 0, 0, 20, 0}; break;
            case "Dark": f = new float[]{0.2f, 0.5f, 1.4f, 1.2f, 1, 1, 1, 0, 0, 0, 80, 0}; break;
            case "LomoC": f = new float[]{1.2f, 0, 1, 1.4f, 0.85f, 1, 1.1f, 0, 10, 20, 90, 0}; break;
            case "SketchBW": f = new float[]{0, 0, 0.9f, 1.1f, 1, 1, 1, 0, 0, 0, 0, 2}; break;
            case "SepiaC": f = new float[]{1, 0.5f, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0}; break;
            case "Reyes": f = new float[]{0.75f, 0, 0.9f, 0.7f, 1.05f, 1, 0.95f, 40, 35, 30, 0, 0}; break;
            case "Metro": f = new float[]{0.85f, 0, 1, 1.35f, 0.95f, 1, 1.05f, 0, 0, 10, 20, 0}; break;
            default: return memory;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, left, top, width, height);
        byte[] name = type.getBytes();
        if (memory.length != 768 + name.length || !Arrays.equals(Arrays.copyOfRange(memory, 768, memory.length), name)) {
            memory = Arrays.copyOf(new byte[768], 768 + name.length);
            System.arraycopy(name, 0, memory, 768, name.length);
            for (int c = 0; c < 3; c++) {
                int low = 0, high = 255;
                if (type.equals("HDR")) {
                    // the levels between the darkest and the brightest 0.5% of the rectangle
                    int[] count = new int[256];
                    for (int p : pixels) count[p >> (16 - 8 * c) & 255]++;
                    for (int n = 0; low < 254 && (n += count[low]) < pixels.length / 200; low++);
                    for (int n = 0; high > low + 1 && (n += count[high]) < pixels.length / 200; high--);
                }
                for (int v = 0; v < 256; v++) {
                    float x = (float) Math.pow(Math.max(0, Math.min(1, (v - low) / (float) (high - low))), f[2]);
                    memory[c * 256 + v] = (byte) clampColor(((x - 0.5f) * f[3] + 0.5f) * 255 * f[4 + c] + f[7 + c]);
                }
            }
        }
        float[] edge = new float[pixels.length];
        if (f[11] > 0) {
            float[] grey = new float[pixels.length];
            for (int i = 0; i < pixels.length; i++) grey[i] = 0.299f * (pixels[i] >> 16 & 255) + 0.587f * (pixels[i] >> 8 & 255) + 0.114f * (pixels[i] & 255);
            for (int y = 1; y < height - 1; y++) {
                for (int x = 1; x < width - 1; x++) {
                    int i = y * width + x;
                    float gx = grey[i - width + 1] + 2 * grey[i + 1] + grey[i + width + 1] - grey[i - width - 1] - 2 * grey[i - 1] - grey[i + width - 1];
                    float gy = grey[i + width - 1] + 2 * grey[i + width] + grey[i + width + 1] - grey[i - width - 1] - 2 * grey[i - width] - grey[i - width + 1];
                    edge[i] = Math.min(1, (Math.abs(gx) + Math.abs(gy)) / 512);
                }
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x, p = pixels[i];
                float r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255, grey = 0.299f * r + 0.587f * g + 0.114f * b;
                float[] o = {r, g, b}, c = {grey + (r - grey) * f[0], grey + (g - grey) * f[0], grey + (b - grey) * f[0]};
                float sr = 0.393f * c[0] + 0.769f * c[1] + 0.189f * c[2], sg = 0.349f * c[0] + 0.686f * c[1] + 0.168f * c[2], sb = 0.272f * c[0] + 0.534f * c[1] + 0.131f * c[2];
                c[0] += (sr - c[0]) * f[1];
                c[1] += (sg - c[1]) * f[1];
                c[2] += (sb - c[2]) * f[1];
                float dx = (x - width / 2f) / (width / 2f), dy = (y - height / 2f) / (height / 2f);
                float shade = 1 - f[10] / 255 * (dx * dx + dy * dy) / 2, ink = 1 - edge[i] * 2;
                int[] out = new int[3];
                for (int k = 0; k < 3; k++) {
                    float v = (memory[k * 256 + clampColor(c[k])] & 255) * shade;
                    if (f[11] > 0) v = (f[11] == 1 ? v * 0.5f + 128 : 255 - (255 - grey) * 0.3f) * Math.max(0, ink);
                    out[k] = clampColor(o[k] + (v - o[k]) * strength / 256);
                }
                pixels[i] = (p & 0xff000000) | out[0] << 16 | out[1] << 8 | out[2];
            }
        }
        bitmap.setPixels(pixels, 0, width, left, top, width, height);
        return memory;
    }

    static int clampColor(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    void setTxCount() {
        // Same retry budget pattern as setTxStatus. When it is exhausted the order is still
        // finished locally.
        if(setTxCountNum> AppInfo.setTxCountMax) {
            setTxCountDone();
        } else {
            Main.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Main.mSpinner.start();
                }
            });
            Util.updateLog("Set Tx count");

            Map<String, String> data = new HashMap(2);
            data.put("app_index", AppInfo.appIndex);
            data.put("order_id", order.order_id);

            Util.ajax(new Util.ajaxArgs(ServerURL.SET_TX_COUNT, data, null, 0), new Util.ajaxCallback() {

                public void success(String res) {
                    try {
                        // The reply is a JSON array whose first object carries the flag. A
                        // non-zero flag or an unparsable reply is retried.
                        JSONObject jobj = (JSONObject) new JSONArray(res).get(0);
                        if (jobj.getInt("flag") == 0) {
                            setTxCountDone();
                        } else {
                            setTxCountNum++;
                            Util.updateLog("Set Tx count error, retry #" + setTxCountNum);
                            setTxCount();
                        }
                    } catch (JSONException e) {
                        setTxCountNum++;
                        Util.updateLog("Set Tx count with parse error, retry #" + setTxCountNum);
                        setTxCount();
                    }
                }

                public void error(int code) {
                    setTxCountNum++;
                    Util.updateLog("Set Tx count with internet error, retry #" + setTxCountNum);
                    setTxCount();
                }

                public void timeout(int code) {
                    setTxCountNum++;
                    Util.updateLog("Set Tx count with internet timeout, retry #" + setTxCountNum);
                    setTxCount();
                }


                public void onProgress(int percent) {

                }

                public void complete() {

                }
            });
        }
    }

    void setTxCountDone() {
        // Mail and coupon requests are fire-and-forget. Finishing the order does not wait for
        // them.
        sendEmailAfterPayment();

        // couponString must be non-null here. The stored couponCode is dropped only when a coupon
        // was actually applied.
        if (couponString.trim().length() > 0) {
            updateCouponQuick();

            if(Main.localStorage.contains("couponCode")) {
                Main.localStorageW.remove("couponCode").apply();
            }
        }

        // Set before the storage cleanup so that an onPause during or after it skips saveList and
        // does not restore the cleared lists.
        AppInfo.orderFinish = true;
        clearDBAfterPayment();
    }

    void updateCouponQuick() {
        Util.updateLog("Set coupon used");
        Map<String, String> data = new HashMap(2);
        data.put("order_id", order.order_id);
        data.put("cpid", couponString);

        Util.ajax(new Util.ajaxArgs(ServerURL.SET_COUNPON_USED, data, null, 0), new Util.ajaxCallback() {

            public void success(String res) {
            }

            public void error(int code) {

            }

            public void timeout(int code) {

            }


            public void onProgress(int percent) {

            }

            public void complete() {

            }
        });


    }

    void sendEmailAfterPayment() {
        // send mail background
        Util.updateLog("Send email");
        Util.NewLog("PayPayPal", "Send Mail");

        Map<String, String> data = new HashMap(3);
        data.put("app_index", AppInfo.appIndex);
        data.put("order_id", order.order_id);
        data.put("app", "1");

        Util.ajax(new Util.ajaxArgs(ServerURL.SEND_ORDER_MAIL, data, null, 0), new Util.ajaxCallback() {

            public void success(String res) {
                Util.NewLog("PayPayPal", "Send Mail Done");
            }

            public void error(int code) {
                Util.NewLog("PayPayPal", "Send Mail Error");
                // Allows at most sendMailMax retries after the first send, i.e. sendMailMax + 1
                // requests in total.
                if(sendMailCount < sendMailMax) {
                    Util.NewLog("PayPayPal", "Send Mail Retry");
                    sendMailCount++;
                    sendEmailAfterPayment();
                }
            }

            public void timeout(int code) {
                Util.NewLog("PayPayPal", "Send Mail Timeout");
                if(sendMailCount < sendMailMax) {
                    Util.NewLog("PayPayPal", "Send Mail Retry");
                    sendMailCount++;
                    sendEmailAfterPayment();
                }
            }


            public void onProgress(int percent) {

            }

            public void complete() {

            }
        });
    }

    void clearDBAfterPayment() {
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Main.mSpinner.start();
            }
        });

        String productName = ProductInfo.curProduct.productName;
        Util.deleteImage(productName);

        // The removals are batched on the editor and written by the single apply below.
        Main.localStorageW.remove(productName + "ImageList");
        Main.localStorageW.remove(productName+"FrameList");

        if (Main.localStorage.contains(productName + "SpineEdited")) {
            Main.localStorageW.remove(productName + "SpineEdited");
        }
        Main.localStorageW.apply();

        if (getContext() != null) {
            try {
                double tempAmount;

                // Order amount converted to USD. Example: 3000 with toUSDRatio 30 gives 100.
                tempAmount = order.amount / AppInfo.toUSDRatio;
                AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                Bundle params = new Bundle();
                params.putString("fb_content",order.order_id);
                // Facebook gets the raw amount in JPY only when both the order and the configured
                // Facebook currency are JPY. Otherwise it gets the USD amount.
                if(currencyCode.equals("JPY") && AppInfo.fbCurrencyJP.equals("JPY")) {
                    logger.logPurchase(new BigDecimal((double) order.amount), Currency.getInstance(AppInfo.fbCurrencyJP), params);
                } else {
                    logger.logPurchase(new BigDecimal(tempAmount), Currency.getInstance("USD"), params);
                }



                if(AppInfo.useAppsFlyer) {
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_revenue", tempAmount);
                    eventValue.put("af_currency", "USD");
                    eventValue.put("af_order_id", order.order_id);
                    AppsFlyerLib.getInstance().trackEvent(getContext(), "af_purchase", eventValue);
                }
                Util.NewLogFull("PayPayPal", "Payment Amount", (float) tempAmount);


                Bundle params2 = new Bundle();
                params2.putString("currency", "TWD");
                // The value is the USD amount times currency_ratio, labelled TWD. Example: 100 ×
                // 30 gives 3000.
                params2.putDouble("value", tempAmount * (double) AppInfo.currency_ratio);
                params2.putString("transaction_id", order.order_id);
                Main.mFirebaseAnalytics.logEvent("purchase", params2);

            } catch (Exception err) {
                // analytics errors are ignored
            }
        }

        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Main.mSpinner.stop();
            }
        });

        // Navigation depends on this upload: setNavigator waits for uploadLogDone.
        uploadLogAfterPayment();
    }



    void showReviewRequest() {
        // Counts every completed payment, whether or not the prompt is shown.
        int useCount = Main.localStorage.getInt("useCount", 0) + 1;
        Main.localStorageW.putInt("useCount", useCount).apply();

        // The prompt shows by default. "Ok" and "No" turn it off for good, while "Next time"
        // leaves it on.
        if(Main.localStorage.getBoolean("reviewRequest", true)) {
            new Alert("triple")
                    .setTitleText(WordingModels.wordingCurrent.image_preview_reviewRequestTitle)
                    .setMsg(WordingModels.wordingCurrent.image_preview_reviewRequestMsg)
                    .setLeftButton(WordingModels.wordingCurrent.image_preview_reviewRequestOk, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            Util.NewLog("PayPayPal", "Rate App");
                            String playStoreUrl = "market://details?id=" + Main.mContext.getPackageName();
                            Intent reviewIntent = new Intent(Intent.ACTION_VIEW);
                            reviewIntent.setData(Uri.parse(playStoreUrl));
                            // Needed when starting an activity from a context that may not be an
                            // Activity.
                            reviewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Main.mContext.startActivity(reviewIntent);
                            Main.localStorageW.putBoolean("reviewRequest", false).apply();

                        }
                    })
                    .setMiddleButton(WordingModels.wordingCurrent.image_preview_reviewRequestNextTime, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            Util.NewLog("PayPayPal", "Rate Later");
                        }
                    })
                    .setRightButton(WordingModels.wordingCurrent.image_preview_reviewRequestNo, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            Util.NewLog("PayPayPal", "Rate Refuse");
                            Main.localStorageW.putBoolean("reviewRequest", false).apply();
                        }
                    })
                    .show();
        }

        setNavigator();
    }

    void setNavigator() {
        // Polls every 100 ms, with the spinner up, until the log upload's complete callback sets
        // uploadLogDone. Only then does it go to order history in ChooseProduct.
        if(uploadLogDone) {
            Main.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Main.mSpinner.start();
                    AppInfo.renewAppCaps = true;
                    AppInfo.scrollToOrderHistory = true;
                    Main.navigate("ChooseProduct", 1);
                }
            });
        } else {
            Main.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Main.mSpinner.start();
                }
            });
            Util.setTimeout(new Util.timeoutCallback(){
                public void runCallback() {
                    setNavigator();
                }
            }, 100);
        }
    }

    void uploadLogAfterPayment() {
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Main.mSpinner.start(WordingModels.wordingCurrent.spinner_uploadLog);
            }
        });
        Util.updateLog("Upload log");

        // writeLog returns the directory that holds the written userLog2.txt.
        String dir = Util.writeLog("userLog2.txt");
        Map<String, String> data = new HashMap(4);
        data.put("app_index", AppInfo.appIndex);
        data.put("destDir", "ToPrint\\" + order.image_path);
        data.put("login", "<UPLOAD_LOGIN>");
        data.put("pwd", "<UPLOAD_PASSWORD>");
        Map<String, String> files = new HashMap(3);
        files.put("uri", dir+"/userLog2.txt");
        files.put("type", "image/jpeg");
        files.put("field", "file");
        Util.ajax(new Util.ajaxArgs(useJPServer ? ServerURL.UPLOAD_IMAGE_SERVER_JP : ServerURL.UPLOAD_IMAGE_SERVER, data, files, 1), new Util.ajaxCallback() {

            public void success(String res) {
            }

            public void error(int code) {
                Util.updateLog("Upload log with internet error");
            }

            public void timeout(int code) {
                Util.updateLog("Upload log with internet timeout");
            }

            public void onProgress(int percent) {

            }

            // Runs after the upload finishes, whatever the result. It clears the log, stops the
            // spinner and releases setNavigator.
            public void complete() {
                Util.deleteLog();
                AppInfo.logInfo = "";

                Main.mSpinner.stop();
                uploadLogDone = true;
            }
        });
    }

    /**
     * Photo preview page with a border bar, a sub-border (orientation) bar, a filter category bar and
     * a filter item bar. All adapters read the shared state of this page: curBorderInfo, frameItem,
     * imgId and filterCat.
     */
    public class BorderBarAdapter extends RecyclerView.Adapter<BorderBarViewHolder> {

        public BorderBarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.border_bar_item, parent, false);

            ViewGroup.LayoutParams layoutParams = rowItem.getLayoutParams();
            layoutParams.width = borderIconSize;
            layoutParams.height = borderBarWidth;
            rowItem.setLayoutParams(layoutParams);

            PicassoView icon = rowItem.findViewById(R.id.border_bar_icon);
            // The icon takes 4/5 of the cell, using integer maths. For example, a 100 px cell
            // gives an 80 px icon.
            icon.setSize(borderIconSize * 4 / 5, borderIconSize * 4 / 5);
            return new BorderBarViewHolder(rowItem);
        }

        public void onBindViewHolder(final BorderBarViewHolder rowItem, final int position) {
            // With a single border there is nothing to switch to, so the rows are bound but left
            // without a click listener.
            if (curBorderInfo.size() > 1){
                rowItem.setData(position);
                // Click listener to switch between borders
                rowItem.root.setVisibility(View.VISIBLE);
                rowItem.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Border taps are ignored while the filter bar is showing. They only
                        // switch when the bar flag is off or its wrapper is not visible.
                        if (!filterBarVisible || filterWrapper.getVisibility() != View.VISIBLE)
                            switchBorder(position);
                    }
                });
            } else {
                rowItem.root.setVisibility(View.INVISIBLE); // disable if only one border
            }
        }

        @Override
        public void onViewAttachedToWindow(BorderBarViewHolder rowItem) {
            int position = rowItem.getAdapterPosition();

            // For canvas3 the selection is shown with a background drawable. Every other product
            // swaps in a highlighted icon file instead.
            if (productName.equals("canvas3")) {
                // Highlight the selected border
                if (frameItem.borderId == position)
                    rowItem.icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_background));
                else
                    rowItem.icon.setBackgroundDrawable(null);
            } else {
                // The highlighted file name adds "R" before each ".png". For example, "a.png"
                // becomes "aR.png".
                String ic = curBorderInfo.get(position).image;
                // Highlight the selected border
                if (frameItem.borderId == position)
                    ic = ic.replace(".png", "R.png");
                rowItem.icon.setSource(ic);
            }
        }

        @Override
        public void onViewRecycled(BorderBarViewHolder rowItem) {
            // Dropping the listener stops a recycled row from keeping a click handler bound to its
            // old position.
            rowItem.root.setOnClickListener(null);

        }

        @Override
        public int getItemCount() {
            return curBorderInfo.size();
        }

        public void updateIconBackground(int prevPosition, int currentPosition) {
            // This returns null for rows that are off screen. Those rows get their highlight from
            // onViewAttachedToWindow when they next appear.
            BorderBarViewHolder rowItemPrev = (BorderBarViewHolder) mRecyclerView.findViewHolderForAdapterPosition(prevPosition);
            if (rowItemPrev != null) {
                if (productName.equals("canvas3")) {
                    rowItemPrev.icon.setBackgroundDrawable(null);
                } else {
                    String ic = curBorderInfo.get(prevPosition).image;

                    // For JP, every product except canvas6 uses prefixed icons. For example,
                    // "/icon/x.png" becomes "/icon/jp-x.png".
                    if (localeCountry.equals("JP") && !productName.equals("canvas6"))
                        ic = ic.replace("/icon/", "/icon/jp-");

                    rowItemPrev.icon.setSource(ic);
                }
            }

            BorderBarViewHolder rowItemCurrent = (BorderBarViewHolder) mRecyclerView.findViewHolderForAdapterPosition(currentPosition);
            if (rowItemCurrent != null) {
                if (productName.equals("canvas3")) {
                    rowItemCurrent.icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_background));
                } else {
                    String ic = curBorderInfo.get(currentPosition).image;

                    if (localeCountry.equals("JP") && !productName.equals("canvas6"))
                        ic = ic.replace("/icon/", "/icon/jp-");

                    // The highlight suffix is applied after the JP prefix, so "/icon/x.png" ends
                    // up as "/icon/jp-xR.png".
                    ic = ic.replace(".png", "R.png");
                    rowItemCurrent.icon.setSource(ic);
                }
            }
        }

        /**
         * Only rows that currently have a holder are refreshed. Rows bound later pick up the state
         * when they attach.
         */
        public void updateIconBackgroundAll() {
            for (int i=0;i<curBorderInfo.size();i++) {
                BorderBarViewHolder rowItem = (BorderBarViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
                if (rowItem != null)
                    rowItem.setData(i);
            }
        }

    }

    public class SubBorderBarAdapter extends RecyclerView.Adapter<SubBorderBarViewHolder> {

        public SubBorderBarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.border_bar_item, parent, false);

            ViewGroup.LayoutParams layoutParams = rowItem.getLayoutParams();
            layoutParams.width = borderIconSubSize;
            layoutParams.height = borderBarSubWidth;
            rowItem.setLayoutParams(layoutParams);

            PicassoView icon = rowItem.findViewById(R.id.border_bar_icon);
            // Unlike the main border bar, the sub-border icon fills the whole cell.
            icon.setSize(borderIconSubSize, borderBarSubWidth);
            return new SubBorderBarViewHolder(rowItem);
        }

        public void onBindViewHolder(final SubBorderBarViewHolder rowItem, final int position) {
            // This needs a non-null frameItem whose borderId indexes curBorderInfo. The row stays
            // hidden when that border has no sub-borders.
            if (curBorderInfo.get(frameItem.borderId).subBorder.size() > 0){
                rowItem.setData(position);
                // Click listener to switch between orientations
                rowItem.root.setVisibility(View.VISIBLE);
                rowItem.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!filterBarVisible || filterWrapper.getVisibility() != View.VISIBLE)
                            switchOrientation(position);
                    }
                });
            } else {
                rowItem.root.setVisibility(View.INVISIBLE); // disable if there is no sub border
            }
        }

        @Override
        public void onViewAttachedToWindow(SubBorderBarViewHolder rowItem) {
            int position = rowItem.getAdapterPosition();

            // The highlight is keyed on frameItem.layoutId, which is the selected sub-border
            // position.
            String ic = curBorderInfo.get(frameItem.borderId).subBorder.get(position);

            // Highlight the selected layout
            if (frameItem.layoutId == position)
                ic = ic.replace(".png", "R.png");

            rowItem.icon.setSource(ic);
        }

        @Override
        public void onViewRecycled(SubBorderBarViewHolder rowItem) {
            rowItem.root.setOnClickListener(null);

        }

        @Override
        public int getItemCount() {
            // With no frameItem selected yet, the count falls back to the border of the first
            // frame in frameList.
            if (frameItem != null) {
                int size = curBorderInfo.get(frameItem.borderId).subBorder.size();
                return size;
            } else
                return curBorderInfo.get(frameList.get(0).borderId).subBorder.size();
        }

        public void updateIconBackground(int prevPosition, int currentPosition) {
            // The previous row goes back to the plain icon and the current row gets the "R.png"
            // variant. Rows that are off screen are skipped.
            SubBorderBarViewHolder rowItemPrev = (SubBorderBarViewHolder) mRecyclerViewS.findViewHolderForAdapterPosition(prevPosition);
            if (rowItemPrev != null) {
                String ic = curBorderInfo.get(frameItem.borderId).subBorder.get(prevPosition);
                rowItemPrev.icon.setSource(ic);
            }

            SubBorderBarViewHolder rowItemCurrent = (SubBorderBarViewHolder) mRecyclerViewS.findViewHolderForAdapterPosition(currentPosition);
            if (rowItemCurrent != null) {
                String ic = curBorderInfo.get(frameItem.borderId).subBorder.get(currentPosition);
                ic = ic.replace(".png", "R.png");
                rowItemCurrent.icon.setSource(ic);
            }
        }

        public void updateIconBackgroundAll() {

            // Do nothing if there is no frame or the id is out of range
            if (frameItem == null || frameItem.borderId >= curBorderInfo.size())
                return;

            ArrayList<String> subBorder = curBorderInfo.get(frameItem.borderId).subBorder;
            for (int i=0;i<subBorder.size();i++) {
                SubBorderBarViewHolder rowItem = (SubBorderBarViewHolder) mRecyclerViewS.findViewHolderForAdapterPosition(i);
                if (rowItem != null)
                    rowItem.setData(i);
            }
        }

    }
    class SubBorderBarViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private PicassoView icon;

        private SubBorderBarViewHolder(View v) {
            super(v);

            root = v;
            icon = v.findViewById(R.id.border_bar_icon);
        }

        private void setData(int position) {
            String ic = curBorderInfo.get(frameItem.borderId).subBorder.get(position);
            // Highlight the selected layout
            if (frameItem.layoutId == position)
                ic = ic.replace(".png", "R.png");

            icon.setSource(ic);
        }
    }

    public class FilterCatAdapter extends RecyclerView.Adapter<FilterCatViewHolder> {

        public FilterCatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_cat_item, parent, false);

            ViewGroup.LayoutParams layoutParams = rowItem.getLayoutParams();

            // Each category cell is half the page width, rounded. For example, a 1081 px page
            // gives 541.
            layoutParams.width = Math.round(DimensionInfo.layout.pageWidth*0.5f);
            layoutParams.height = DimensionInfo.layout.footerHeight;
            rowItem.setLayoutParams(layoutParams);

            PicassoView icon = rowItem.findViewById(R.id.filter_bar_icon);
            icon.setSize(DimensionInfo.layout.footerHeight, DimensionInfo.layout.footerHeight);
            icon.setPadding(DimensionInfo.font.buttonPadding, DimensionInfo.font.buttonPadding, DimensionInfo.font.buttonPadding, DimensionInfo.font.buttonPadding);

            return new FilterCatViewHolder(rowItem);
        }

        public void onBindViewHolder(final FilterCatViewHolder rowItem, final int position) {
            rowItem.setData(position);
            rowItem.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing first makes a repeated tap restart the animation rather than keep
                    // the running one.
                    v.clearAnimation();
                    v.startAnimation(AnimationModel.filterCatClick());

                    filterCat = position;
                    // The chosen category is stored so it can be restored as the favourite
                    // category.
                    Main.localStorageW.putInt("favoriteFilterCat", position).apply();
                    if (mAdapterF != null) {
                        // Update bar each time
                        Main.mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mAdapterF.notifyDataSetChanged();
                                // Only categories 0 and 1 refresh their progress controls. Any
                                // other value only reloads the item list.
                                switch (filterCat) {
                                    case 0: // Filter
                                        updateFilterProgress(true, false);
                                        break;
                                    case 1: // Basic
                                        updateBasicProgress(true, true);
                                        break;
                                }
                            }
                        });
                    }

                    // Update the category icons
                    for (int i = 0; i< AppInfo.filterCat.length; i++) {
                        FilterCatViewHolder rowItem = (FilterCatViewHolder)mRecyclerViewC.findViewHolderForAdapterPosition(i);
                        if (rowItem != null) {
                            if (i == position) {
                                rowItem.icon.setSource(AppInfo.filterCatOn[i]);
                            } else {
                                rowItem.icon.setSource(AppInfo.filterCat[i]);
                            }
                        }

                    }
                }
            });
        }


        @Override
        public void onViewRecycled(FilterCatViewHolder rowItem) {
            rowItem.root.setOnClickListener(null);

        }

        @Override
        public int getItemCount() {
            return AppInfo.filterCat.length;
        }

    }
    class FilterCatViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private View root;
        private PicassoView icon;

        private FilterCatViewHolder(View v) {
            super(v);

            root = v;
            icon = v.findViewById(R.id.filter_bar_icon);
        }

        private void setData(int position) {
            if (position == filterCat) {
                icon.setSource(AppInfo.filterCatOn[position]);
            } else
                icon.setSource(AppInfo.filterCat[position]);
        }
    }

    public class FilterBarAdapter extends RecyclerView.Adapter<FilterBarViewHolder> {
        public FilterBarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_bar_item, parent, false);

            ViewGroup.LayoutParams layoutParams = rowItem.getLayoutParams();

            layoutParams.width = filterBarHeight;
            layoutParams.height = filterBarHeight;

            rowItem.setLayoutParams(layoutParams);

            PicassoView icon = rowItem.findViewById(R.id.filter_bar_icon);
            icon.setSize(filterIconSize, filterIconSize);

            TextView name = rowItem.findViewById(R.id.filter_bar_name);
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.rearrangeFont);

            return new FilterBarViewHolder(rowItem);
        }

        public void onBindViewHolder(final FilterBarViewHolder rowItem, final int position) {

            // Hide filter items if image item is empty
            if ((filterCat == 0 && imageItem != null) || filterCat > 0) {
                switch (filterCat) {
                    case 0: // Filter Item
                        rowItem.setData(position);
                        break;
                    case 1: // Basic Item
                        rowItem.setDataBasic(position);
                        break;
                }

                rowItem.root.setVisibility(View.VISIBLE);
                rowItem.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.clearAnimation();
                        v.startAnimation(AnimationModel.filterClick());

                        // This relies on onViewAttachedToWindow having already padded filterImg up
                        // to index imgId.
                        FrameModels.FrameModel.FilterParams filterImg = frameItem.filterImg.get(imgId);
                        String currentFilterType = "";
                        String[] filterTypes = new String[0];
                        int currentFilterCode = 0; // Default to none

                        switch (filterCat) {
                            case 0:
                                currentFilterType = filterImg.type;
                                filterTypes = AppInfo.filterType;
                                break;
                            case 1:
                                currentFilterType = filterImg.basicType;
                                filterTypes = AppInfo.basicType;
                                break;
                        }

                        // This finds the index of the active type. It stays 0 when the type is not
                        // in the list.
                        for(int i=0;i<filterTypes.length;i++) {
                            if (currentFilterType.equals(filterTypes[i])){
                                currentFilterCode = i;
                                break;
                            }
                        }

                        // position indexes the same array that getItemCount sized the list from
                        // for categories 0 and 1.
                        if (!currentFilterType.equals(filterTypes[position])) {
                            // Another filter was chosen
                            updateIconText((FilterBarViewHolder) mRecyclerViewF.findViewHolderForAdapterPosition(currentFilterCode),
                                            (FilterBarViewHolder)mRecyclerViewF.findViewHolderForAdapterPosition(position));

                            switch (filterCat) {
                                case 0: // Filter
                                    // Update current filter type
                                    filterImg.type = AppInfo.filterType[position];
                                    // Reset strength
                                    filterImg.strength = 256;

                                    Main.localStorageW.putString("favoriteFilterF", AppInfo.filterType[position]).apply();
                                    // Remove old filter map
                                    cMap = new byte[0];
                                    updateFilterProgress(false, false);
                                    updateFilter();
                                    break;
                                case 1:
                                    filterImg.basicType = AppInfo.basicType[position];
                                    Main.localStorageW.putString("favoriteFilterB", AppInfo.basicType[position]).apply();
                                    // Position 0 resets brightness, contrast, saturation and
                                    // temperature to 128 each. Only in that case is the filter
                                    // re-applied here.
                                    if (position == 0) {
                                        filterImg.brightness = 128;
                                        filterImg.contrast = 128;
                                        filterImg.saturation = 128;
                                        filterImg.temperature = 128;
                                        updateFilter();
                                    }
                                    updateBasicProgress(false, true);
                                    break;
                            }
                        } else {
                            // This local shadows the field of the same name, so the field is left
                            // unchanged. Tapping the already active item only refreshes the
                            // progress controls, passing whether buttonBarWrapper is visible.
                            boolean filterBarVisible;
                            if (buttonBarWrapper != null && buttonBarWrapper.getVisibility() == View.VISIBLE)
                                filterBarVisible = true;
                            else
                                filterBarVisible = false;
                            switch (filterCat) {
                                case 0: // Filter
                                    updateFilterProgress(false, filterBarVisible);
                                    break;
                                case 1:
                                    updateBasicProgress(false, filterBarVisible);
                                    break;
                            }
                        }
                    }
                });
            } else {
                rowItem.root.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onViewAttachedToWindow(FilterBarViewHolder rowItem) {
            int position = rowItem.getAdapterPosition();
            // This pads the per-image list with default FilterParams so that index imgId exists.
            // For example, with size 1 and imgId 3, three entries are added and the size becomes
            // 4.
            if (frameItem.filterImg.size() <= imgId) {
                for (int i = frameItem.filterImg.size(); i <= imgId; i++)
                    frameItem.filterImg.add(new FrameModels.FrameModel.FilterParams());
            }
            FrameModels.FrameModel.FilterParams filterImg = frameItem.filterImg.get(imgId);

            // The active item is drawn in the main colour and bold, and all others in black and
            // normal weight.
            switch (filterCat) {
                case 0:
                    // Check if the filterMatch
                    if (filterImg.type.equals(AppInfo.filterType[position])){
                        rowItem.name.setTextColor(getResources().getColor(R.color.colorMain));
                        rowItem.name.setTypeface(null, Typeface.BOLD);
                    } else {
                        rowItem.name.setTextColor(getResources().getColor(R.color.black));
                        rowItem.name.setTypeface(null, Typeface.NORMAL);
                    }
                    break;
                // Every category other than 0 compares against basicType.
                default:
                    if (filterImg.basicType.equals(AppInfo.basicType[position])) {
                        rowItem.name.setTextColor(getResources().getColor(R.color.colorMain));
                        rowItem.name.setTypeface(null, Typeface.BOLD);
                    } else {
                        rowItem.name.setTextColor(getResources().getColor(R.color.black));
                        rowItem.name.setTypeface(null, Typeface.NORMAL);
                    }
                    break;
            }
        }

        @Override
        public void onViewRecycled(FilterBarViewHolder rowItem) {
            rowItem.root.setOnClickListener(null);

        }

        @Override
        public int getItemCount() {
            // Unknown categories fall back to the length of the filter type list.
            switch (filterCat) {
                case 0:
                    return AppInfo.filterType.length;
                case 1:
                    return AppInfo.basicType.length;
                default:
                    return AppInfo.filterType.length;
            }
        }

        /**
         * Item ids are simply the adapter positions.
         */
        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Either holder may be null when its row is off screen. That row is then restyled when it
         * attaches.
         */
        public void updateIconText(FilterBarViewHolder prevHolder, FilterBarViewHolder curHolder) {
            if (prevHolder != null) {
                prevHolder.name.setTextColor(getResources().getColor(R.color.black));
                prevHolder.name.setTypeface(null, Typeface.NORMAL);
            }

            if (curHolder != null) {
                curHolder.name.setTextColor(getResources().getColor(R.color.colorMain));
                curHolder.name.setTypeface(null, Typeface.BOLD);
            }
        }
    }

    /**
     * Order preview page with two lists: a gallery bar with one icon per frame, and a preview list
     * with one row per frame followed by a footer row.
     */
    /**
     * Gallery icon row. The same view is reused across positions, so setData must overwrite
     * everything it shows.
     */
    class GalleryViewHolder extends RecyclerView.ViewHolder {
        private View root, iconWrapper;
        private PicassoView icon;

        private GalleryViewHolder(View v) {
            super(v);
            root = v;
            iconWrapper = v.findViewById(R.id.gallery_bar_icon_wrapper);
            icon = v.findViewById(R.id.gallery_bar_icon);
        }

        private void setData(int position) {
            // Positions beyond frameList are ignored, leaving the row as it was.
            if (position < frameList.size()) {
                FrameModels.FrameModel frameItem = frameList.get(position);
                // The icon comes from the frame's first content image only, so contentImg must
                // hold at least one id.
                ImageModels.ImageModel imageItem = imageList.getById(frameItem.contentImg.get(0));
                // If the id is not in imageList, the icon is left untouched and a recycled row can
                // keep its previous picture.
                if (imageItem != null) {
                    // The cache key is the image URL suffixed with the first filter type, so the
                    // gallery always shows that variant.
                    icon.updatePicassoParam(
                            imageItem.URL + "-" + AppInfo.filterType[0], imageItem.exifOrientation,
                            imageItem.URL + "-" + AppInfo.filterType[0], imageItem.exifOrientation,
                            "dynamic");
                }

            }
        }

    }

    public class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {
        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gallery_bar_item, parent, false);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            // Each gallery cell is a square whose side matches the filter bar height.
            params.width = filterBarHeight;
            params.height = filterBarHeight;
            v.setLayoutParams(params);

            View iconWrapper = v.findViewById(R.id.gallery_bar_icon_wrapper);
            LinearLayout.LayoutParams wrapperParams = (LinearLayout.LayoutParams) iconWrapper.getLayoutParams();
            // The wrapper is 10px larger than the icon, so the chosen-background drawable shows as
            // a margin around it. For example, a 60px icon sits in a 70px wrapper.
            wrapperParams.width = filterIconSize + 10;
            wrapperParams.height = filterIconSize + 10;
            iconWrapper.setLayoutParams(wrapperParams);

            PicassoView icon = v.findViewById(R.id.gallery_bar_icon);
            icon.setSize(filterIconSize, filterIconSize);

            return new GalleryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final GalleryViewHolder holder, final int position) {
            holder.setData(position);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.clearAnimation();
                    v.startAnimation(AnimationModel.filterCatClick());
                    // Tapping the already highlighted icon does nothing.
                    if (curCanvas != position) {
                        // Unhighlight before curCanvas changes, because removeBorder needs the old
                        // index.
                        removeBorder(curCanvas);
                        addBorder(position);
                        curCanvas = position;
                        navigateCur();
                    }
                }
            });
        }

        @Override
        public void onViewAttachedToWindow(GalleryViewHolder holder) {
            final int position = holder.getAdapterPosition();
            if (curCanvas == position) {
                holder.iconWrapper.setBackgroundDrawable(getResources().getDrawable(R.drawable.gallery_chosen_background));
            } else {
                holder.iconWrapper.setBackgroundDrawable(null);
            }
        }

        @Override
        public void onViewRecycled(GalleryViewHolder holder) {
            // Dropping the listener keeps a recycled view from acting on its old position before
            // it is rebound.
            holder.root.setOnClickListener(null);
        }

        @Override
        public int getItemCount() {
            return frameList.size();
        }

        /**
         * Does nothing if the row at that position has no visible holder.
         */
        public void removeBorder(int position) {
            GalleryViewHolder holder = (GalleryViewHolder) mRecyclerViewG.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.iconWrapper.setBackgroundDrawable(null);
            }
        }

        public void addBorder(int position) {
            GalleryViewHolder holder = (GalleryViewHolder) mRecyclerViewG.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.iconWrapper.setBackgroundDrawable(getResources().getDrawable(R.drawable.gallery_chosen_background));
            }
        }

        public void updateIconText(GalleryViewHolder holder, GalleryViewHolder oldHolder) {
        }

    }

    /**
     * Preview list with one row per frame and one extra footer row at the end.
     */
    public class PreviewAdapter extends RecyclerView.Adapter<CanvasPreviewViewHolder> {
        @Override
        public CanvasPreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.canvas_preview_item, parent, false);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = canvasPreviewHeight;
            params.height = canvasPreviewHeight;
            v.setLayoutParams(params);

            PicassoView icon = v.findViewById(R.id.canvas_preview_icon);
            icon.setSize(canvasPreviewSize, canvasPreviewSize);

            TextView warnDummy = v.findViewById(R.id.canvas_preview_warnDummy);
            FontManager.markAsIconContainer(warnDummy);
            warnDummy.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.titleFont);

            TextView warn = v.findViewById(R.id.canvas_preview_warn);
            FontManager.markAsIconContainer(warn);
            warn.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.titleFont);
            // The low-resolution warning starts hidden.
            warn.setVisibility(View.INVISIBLE);
            warn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(AnimationModel.ButtonClick());
                    new Alert("alert").setMsg(WordingModels.wordingCurrent.tx_reso_low + " " + WordingModels.wordingCurrent.image_preview_lowResolution).show();
                }
            });

            TextView plus = v.findViewById(R.id.canvas_preview_plus);
            plus.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.titleFont);
            plus.setWidth(DimensionInfo.font.smallIcon + DimensionInfo.font.footerPadding);
            plus.setHeight(DimensionInfo.font.smallIcon + DimensionInfo.font.rearrangePadding);
            FontManager.markAsIconContainer(plus);

            TextView qty = v.findViewById(R.id.canvas_preview_qty);
            qty.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);

            TextView minus = v.findViewById(R.id.canvas_preview_minus);
            minus.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.titleFont);
            minus.setWidth(DimensionInfo.font.smallIcon + DimensionInfo.font.footerPadding);
            minus.setHeight(DimensionInfo.font.smallIcon + DimensionInfo.font.rearrangePadding);
            FontManager.markAsIconContainer(minus);

            TextView qtyHid = v.findViewById(R.id.canvas_preview_hidden_qty);
            qtyHid.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.naviFont);

            TextView delHid = v.findViewById(R.id.canvas_preview_hidden_del);
            FontManager.markAsIconContainer(delHid);
            delHid.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.iconLFont);
            // The hidden delete overlay is as tall as the thumbnail, so it covers it when shown
            // after a long press.
            delHid.setHeight(canvasPreviewSize);
            // It stays invisible until a long press.
            delHid.setVisibility(View.INVISIBLE);


            PicassoView filterDummy = v.findViewById(R.id.canvas_preview_filterDummy);
            filterDummy.setSize(DimensionInfo.font.hintFont, DimensionInfo.font.hintFont);
            filterDummy.setSource("/android_asset/imagePreview/filter-small.png");

            PicassoView filter = v.findViewById(R.id.canvas_preview_filter);
            filter.setSize(DimensionInfo.font.hintFont, DimensionInfo.font.hintFont);
            filter.setSource("/android_asset/imagePreview/filter-small.png");

            return new CanvasPreviewViewHolder(v);
        }

        @Override
        public void onViewAttachedToWindow(CanvasPreviewViewHolder holder) {
            final int position = holder.getAdapterPosition();
            // The last position is the footer and gets no hints.
            if (position < getItemCount() - 1) {
                if (thumbReady) {
                    holder.delHid.setVisibility(View.INVISIBLE);
                    // Only the first frame shows a hint. The tap hint wins over the filter hint
                    // because of the else-if.
                    if (position == 0 && showTapHint) {
                        TextView tapHintText;
                        holder.thumb.clearAnimation();
                        holder.thumb.startAnimation(AnimationModel.tapHint());
                        tapHintText = holder.qtyHid;
                        tapHintText.setText(WordingModels.wordingCurrent.canvas_preview_tap_hint);
                        // JP uses the full hint size and other countries use 85%. For example,
                        // with hintFont 40 the size is 40 or 34.
                        tapHintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.localStorage.getString("localeCountry", "").equals("JP") ? DimensionInfo.font.hintFont : DimensionInfo.font.hintFont * 0.85f);
                        // The shadow radius is one eighth of the text size: 5 for JP and 4.25
                        // otherwise, when hintFont is 40.
                        tapHintText.setShadowLayer(Main.localStorage.getString("localeCountry", "").equals("JP") ? (DimensionInfo.font.hintFont / 8) : (DimensionInfo.font.hintFont * 0.85f / 8), 0, 0, getResources().getColor(R.color.black));
                        tapHintText.setVisibility(View.VISIBLE);
                    } else if (position == 0 && showFilterTapHint && AppInfo.filterEnable) {
                        // Both filter icons are hidden while the filter hint animation plays.
                        holder.filter.setVisibility(View.GONE);
                        holder.filterDummy.setVisibility(View.GONE);
                        holder.filter.clearAnimation();
                        holder.filter.startAnimation(AnimationModel.tapHintv2());
                    }
                }
            }
        }

        @Override
        public void onBindViewHolder(final CanvasPreviewViewHolder holder, final int position) {
            // Before thumbnails are ready, rows are not filled with data, but the listeners below
            // are still attached.
            if (thumbReady) {
                // getItemCount is frameList.size() + 1. With 3 frames, positions 0 to 2 are frames
                // and 3 is the footer.
                if (position < getItemCount() - 1) {
                    //set data
                    holder.setData(position);
                } else {
                    holder.setFooter();
                }
            }

            // Listeners are attached only to frame rows. They capture position as it was at bind
            // time.
            if (position < getItemCount() - 1) {
                if (thumbReady) {
                    if (position == 0 && showTapHint) {
                        TextView tapHintText;
                        holder.thumb.clearAnimation();
                        holder.thumb.startAnimation(AnimationModel.tapHint());
                        tapHintText = holder.qtyHid;
                        tapHintText.setText(WordingModels.wordingCurrent.canvas_preview_tap_hint);
                        tapHintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.localStorage.getString("localeCountry", "").equals("JP") ? DimensionInfo.font.hintFont : DimensionInfo.font.hintFont * 0.85f);
                        tapHintText.setShadowLayer(Main.localStorage.getString("localeCountry", "").equals("JP") ? (DimensionInfo.font.hintFont / 8) : (DimensionInfo.font.hintFont * 0.85f / 8), 0, 0, getResources().getColor(R.color.black));
                        tapHintText.setVisibility(View.VISIBLE);
                    } else if (position == 0 && showFilterTapHint && AppInfo.filterEnable) {
                        holder.filter.setVisibility(View.GONE);
                        holder.filterDummy.setVisibility(View.GONE);
                        holder.filter.clearAnimation();
                        holder.filter.startAnimation(AnimationModel.tapHintv2());
                    }
                }


                holder.thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapHint flag is written only while the hint is still being shown.
                        if (showTapHint) {
                            Main.localStorageW.putBoolean("tapHint", false).apply();
                        }
                        Util.NewLog("ImagePreview", "Edit Canvas");
                        userEditMode = true;
                        v.clearAnimation();
                        v.startAnimation(AnimationModel.filterClick());

                        // The gallery adapter may not exist yet, so each call is guarded. The old
                        // border is removed before curFrameOrder changes, because it uses the old
                        // index.
                        if (mAdapterG != null) {
                            mAdapterG.removeBorder(curFrameOrder);
                        }
                        curFrameOrder = position;
                        if (mAdapterG != null) {
                            mAdapterG.addBorder(curFrameOrder);
                        }
                        showFilterAfterDraw = true;
                        switchFrame(true);
                        toggleCanvasPreview();
                    }
                });

                holder.thumb.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Util.NewLog("ImagePreview", "Long Press");
                        // Resetting every visible row first means only one row shows its delete
                        // overlay at a time.
                        PreviewAdapter.this.clearAnimationAll();

                        v.clearAnimation();
                        v.startAnimation(AnimationModel.shake());
                        holder.delHid.setVisibility(View.VISIBLE);
                        return true;
                    }
                });

                holder.filter.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (showFilterTapHint) {
                            Main.localStorageW.putBoolean("tapHintFilter", false).apply();
                        }
                        v.clearAnimation();
                        v.startAnimation(AnimationModel.filterClick());
                        curFrameOrder = position;
                        toggleCanvasPreview();
                        showFilterAfterDraw = true;
                        switchFrame(true);
                    }
                });

                holder.plus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.NewLog("ImagePreview", "Click Plus");
                        PreviewAdapter.this.clearAnimationAll();

                        v.clearAnimation();
                        v.startAnimation(AnimationModel.filterClick());

                        // Count grows without an upper bound here.
                        int qtyInt = frameList.get(position).count + 1;
                        frameList.get(position).count = qtyInt;

                        updateOrderSummary();
                        // The coupon is re-checked only when a non-blank coupon is entered and
                        // coupons are enabled. couponString must not be null.
                        if (couponString.trim().length() > 0 && AppInfo.couponEnable) {
                            checkCouponQuick();
                        }
                        // The shown quantity is formatted with Locale.US, so digits stay ASCII
                        // whatever the device locale.
                        holder.qty.setText(String.format(Locale.US, "%d", qtyInt));
                        holder.qtyHid.setText(String.format(Locale.US, "%d", qtyInt));
                        // qtyHid also carries the tap hint text, so its size and shadow are reset
                        // to the quantity style. With naviFont 32 the shadow radius is 2.
                        holder.qtyHid.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.naviFont);
                        holder.qtyHid.setShadowLayer(DimensionInfo.font.naviFont / 16, 0, 0, getResources().getColor(R.color.black));
                        holder.qtyHid.setVisibility(View.VISIBLE);

                        holder.qtyHid.clearAnimation();
                        holder.qtyHid.startAnimation(AnimationModel.textMagnify());

                        // The magnified quantity is shown for 200 ms, then hidden again.
                        Util.setTimeout(new Util.timeoutCallback() {
                            @Override
                            public void runCallback() {
                                holder.qtyHid.setVisibility(View.INVISIBLE);
                            }
                        }, 200);
                    }
                });

                holder.minus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.NewLog("ImagePreview", "Click Minus");
                        PreviewAdapter.this.clearAnimationAll();

                        v.clearAnimation();
                        v.startAnimation(AnimationModel.filterClick());

                        int qtyInt = frameList.get(position).count - 1;
                        // A count that would drop to zero is never stored. The user is asked to
                        // delete the frame instead, and on cancel the count stays at its old
                        // value, for example 1.
                        if (qtyInt <= 0) {
                            new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_deleteImage).setLeftButton(WordingModels.wordingCurrent.alert_cancel).setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    // The list may have shrunk while the dialog was open. The
                                    // deletion is skipped if position is now out of range.
                                    if (position < frameList.size()) {
                                        frameItem = frameList.get(position);
                                        curFrameOrder = position;
                                        holder.root.startAnimation(AnimationModel.removeListItem(150));
                                        Util.updateLog("User click delete image");
                                        // Deleting the only frame clears everything. Otherwise a
                                        // single clear is done.
                                        if (frameList.size() == 1) {
                                            clearAll();
                                        } else {
                                            clearSingle(0);
                                        }
                                        updateOrderSummary();
                                        if (couponString.trim().length() > 0 && AppInfo.couponEnable) {
                                            checkCouponQuick();
                                        }
                                    }
                                }
                            }).show();
                        } else {
                            frameList.get(position).count = qtyInt;
                            updateOrderSummary();
                            if (couponString.trim().length() > 0 && AppInfo.couponEnable) {
                                checkCouponQuick();
                            }
                            holder.qty.setText(String.format(Locale.US, "%d", qtyInt));
                            holder.qtyHid.setText(String.format(Locale.US, "%d", qtyInt));
                            holder.qtyHid.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.naviFont);
                            holder.qtyHid.setShadowLayer(DimensionInfo.font.naviFont / 16, 0, 0, getResources().getColor(R.color.black));
                            holder.qtyHid.setVisibility(View.VISIBLE);

                            holder.qtyHid.clearAnimation();
                            holder.qtyHid.startAnimation(AnimationModel.textMagnify());

                            Util.setTimeout(new Util.timeoutCallback() {
                                @Override
                                public void runCallback() {
                                    holder.qtyHid.setVisibility(View.INVISIBLE);
                                }
                            }, 200);
                        }
                    }
                });

                holder.delHid.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.NewLog("ImagePreview", "Click Delete");
                        PreviewAdapter.this.clearAnimationAll();

                        v.clearAnimation();
                        v.startAnimation(AnimationModel.filterClick());

                        // The confirmation defaults to on. Once the user confirms a delete, the
                        // flag is stored as false and later deletes skip the dialog.
                        if (Main.localStorage.getBoolean("showCanvasDeleteWarn", true)) {
                            new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_deleteImage).setLeftButton(WordingModels.wordingCurrent.alert_cancel).setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Main.localStorageW.putBoolean("showCanvasDeleteWarn", false).apply();
                                    frameItem = frameList.get(position);
                                    curFrameOrder = position;
                                    holder.root.startAnimation(AnimationModel.removeListItem(150));
                                    Util.updateLog("User click delete image");
                                    if (frameList.size() == 1) {
                                        clearAll();
                                    } else {
                                        clearSingle(0);
                                    }
                                    updateOrderSummary();
                                    if (couponString.trim().length() > 0 && AppInfo.couponEnable) {
                                        checkCouponQuick();
                                    }
                                }
                            }).show();
                        } else {
                            frameItem = frameList.get(position);
                            curFrameOrder = position;
                            holder.root.startAnimation(AnimationModel.removeListItem(150));
                            Util.updateLog("User click delete image");
                            if (frameList.size() == 1) {
                                clearAll();
                            } else {
                                clearSingle(0);
                            }
                            updateOrderSummary();
                            if (couponString.trim().length() > 0 && AppInfo.couponEnable) {
                                checkCouponQuick();
                            }
                        }
                    }
                });
            }
        }


        @Override
        public int getItemCount() {
            // The extra item is the footer row.
            return frameList.size() + 1;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Only holders currently on screen are found. Off-screen rows keep whatever state they had
         * until they are rebound or attached.
         */
        public void clearAnimationAll() {
            CanvasPreviewViewHolder tmpHolder;
            // The loop also visits the footer position. Its delete and quantity overlays are
            // hidden too.
            for (int i = 0; i < getItemCount(); i++) {
                if ((tmpHolder = (CanvasPreviewViewHolder) mRecyclerViewP.findViewHolderForAdapterPosition(i)) != null) {
                    tmpHolder.root.clearAnimation();
                    tmpHolder.thumb.clearAnimation();
                    tmpHolder.delHid.setVisibility(View.INVISIBLE);
                    tmpHolder.qtyHid.setVisibility(View.INVISIBLE);
                }
            }
        }
    }


    @SuppressWarnings("UnusedDeclaration")
    public class CanvasView extends View {
        private Bitmap bufferBitmap, addOnBitmap, outlineBitmap, canvasBitmap,
                previewBitmap, imageBitmap, borderBitmap;
        private Rect rectDisplay, rectBuffer, rectImage, rectImageClip,
                rectPreview, rectPreviewClip, rectAddOnTarget, rectAddOnSource,
                rectBorderClip, rectBorderSource, rectBorderTarget;
        private int canvasWidth, canvasHeight, displayWidth, displayHeight;
        private float mPreviewRatio;
        private Canvas mCanvas, pCanvas, bCanvas;
        private Paint pPaint;
        private Bitmap rotateBitmap;

        private Paint mPaint;
        private Paint tPaint;

        private AssetManager assetManager;
        private BitmapFactory.Options fullDecode;
        private BitmapFactory.Options outlineDecode;

        private int previewWidth;
        private int previewHeight;
        private float[] rectTrim = new float[8];
        private Bitmap.Config canvasConfig;
        private boolean verticalAlignCenter;
        private int jpegIQ;
        private boolean updateCanvas;

        public CanvasView(Context context) {
            super(context);
            assetManager  = context.getAssets();
            canvasConfig = Bitmap.Config.ARGB_8888;
            fullDecode = new BitmapFactory.Options();
            fullDecode.inPreferredConfig  = Bitmap.Config.ARGB_8888;
            fullDecode.inPurgeable = true;
            fullDecode.inInputShareable = true;
            fullDecode.inDither = false;
            outlineDecode = new BitmapFactory.Options();
            outlineDecode.inPreferredConfig  = Bitmap.Config.ARGB_8888;
            outlineDecode.inPurgeable = true;
            outlineDecode.inInputShareable = true;
            freeCanvas();
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.FILL);
            tPaint = new Paint();
            tPaint.setStyle(Paint.Style.STROKE);
            tPaint.setARGB(255, 250, 73, 160);
            tPaint.setStrokeWidth(2);
            // canvasParam and productGroup from the outer page must be set before this view is
            // constructed.
            previewWidth = canvasParam.maxWidthPreview;
            previewHeight = canvasParam.maxHeightPreview;
            jpegIQ = AppInfo.jpegIQ;
            mPaint.setAntiAlias(AppInfo.antialias);
            mPaint.setFilterBitmap(AppInfo.filter);
            mPaint.setDither(AppInfo.dither);
            tPaint.setAntiAlias(AppInfo.antialias);
            tPaint.setFilterBitmap(AppInfo.filter);
            tPaint.setDither(AppInfo.dither);
            verticalAlignCenter = productGroup.equals("GROUP_PHOTOSTICKER");
            fullDecode.inPreferQualityOverSpeed = AppInfo.decodeHQ;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The preview may be freed or not yet laid out, so draw only when the bitmap and both
            // rects exist.
            if (previewBitmap != null && !previewBitmap.isRecycled() && rectPreview != null && rectDisplay != null) {
                canvas.drawBitmap(previewBitmap, rectPreview, rectDisplay, mPaint);
            }
        }

        void loadBorder(final boolean netBorder, final String borderURL, final String addOnURL) {
            freeBorderBitmap();
            System.gc();
            // Frames that are still waiting for upload render at full resolution, with a ratio of
            // 1.
            if(upload && !frameList.get(uploadFrameOrder).uploaded) mPreviewRatio = 1f;
            else {
                // Round 1/borderRatio and clamp it to 1 or 2. For example, borderRatio 0.4 gives
                // 2.5, rounded to 3, clamped to 2; borderRatio 0.8 gives 1.25, rounded to 1.
                mPreviewRatio = (int) Math.round(1f / canvasParam.borderRatio);
                mPreviewRatio = (mPreviewRatio >= 2 ? 2 : 1);
                // Pad filterImg with default params so get(imgId) has an entry to return.
                if(frameItem.filterImg.size() <= imgId) {
                    for(int i = frameItem.filterImg.size(); i <= imgId; i++) {
                        frameItem.filterImg.add(new FrameModels.FrameModel.FilterParams());
                    }
                }
                FrameModels.FrameModel.FilterParams fParam = frameItem.filterImg.get(imgId);
                // A value of 128 on every slider counts as unchanged. Any active filter doubles
                // the ratio, so it reaches at most 4.
                if(AppInfo.filterEnable && (!fParam.type.equals("Thumb") || fParam.brightness != 128 || fParam.contrast != 128 || fParam.saturation != 128 || fParam.temperature != 128))
                    mPreviewRatio *= 2f;
            }
            // The ratio doubles as the decode sample size, so every full-resolution coordinate
            // below is divided by mPreviewRatio to match the decoded bitmaps.
            fullDecode.inSampleSize = (int)mPreviewRatio;
            if (netBorder) {
                // The cache file name is the part of the URL between the last "/" and the last
                // ".". It is stored as PNG under borderDB.
                String borderName = borderURL.substring(borderURL.lastIndexOf("/") + 1, borderURL.lastIndexOf("."));
                final String borderPath = AppInfo.appPath + "/borderDB/" + borderName + ".png";
                if(!(new File(borderPath)).exists()) {
                    loadNetBorder(borderURL, borderPath, addOnURL);
                } else {
                    loadNetBorderDone(borderURL, borderPath, addOnURL);
                }
            } else {
                loadFromAsset(borderURL, "border");
                updateBorderParameter(addOnURL);
                loadBorderDone();
            }
        }

        void loadNetBorder(final String borderURL, final String borderPath, final String addOnURL) {
            new Util.getBitmapFromURL(new Util.getBitmapFromURL.AsyncResponse() {
                @Override
                public void processFinish(boolean output) {
                    Main.mSpinner.stop();
                    loadNetBorderDone(borderURL, borderPath, addOnURL);
                }

                @Override
                public void processOnProgress(int progress) {
                    Main.mSpinner.update(progress, WordingModels.wordingCurrent.image_preview_downloadBorder, true);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Util.downloadParam(borderURL, borderPath));
        }

        void loadNetBorderDone(final String borderURL, final String borderPath, final String addOnURL) {
            loadFromFile(borderPath, "border");
            // A failed decode offers a retry alert that downloads again. There is no limit on the
            // number of retries.
            if(borderBitmap == null) {
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_net_border_retry).setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                loadNetBorder(borderURL, borderPath, addOnURL);
                            }
                        }).show();
                    }
                });
            } else {
                updateBorderParameter(addOnURL);
                loadBorderDone();
            }
        }

        void updateBorderParameter(String addOnURL) {
            // The border is already decoded at reduced size, while clipInfo is in full-resolution
            // units. For example, a border decoded 1000 wide with clipInfo[0]+clipInfo[1] = 200 at
            // ratio 2 gives 1000 - 100 = 900.
            canvasWidth = borderBitmap.getWidth() - Math.round((clipInfo[0] + clipInfo[1]) / mPreviewRatio);
            canvasHeight = borderBitmap.getHeight() - Math.round((clipInfo[2] + clipInfo[3]) / mPreviewRatio);
            freeCanvasBitmap();
            freePreviewBitmap();
            // These canvas products need the border only for its size. drawBorder skips a null or
            // recycled border.
            if(productGroup.equals("GROUP_CANVAS") && !productName.equals("canvas6")) freeBorderBitmap();
            System.gc();
            canvasBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, canvasConfig);
            previewBitmap = Bitmap.createBitmap(outlineInfo[4], outlineInfo[5], canvasConfig);
            mCanvas = new Canvas(canvasBitmap);
            pCanvas = new Canvas(previewBitmap);
            float scaleWidth = (float) previewWidth / outlineInfo[4];
            float scaleHeight = (float) previewHeight / outlineInfo[5];
            // Fit inside the preview area while keeping the aspect ratio. For example, outline
            // 1200x800 in a 600x600 preview gives scale 0.5, a 600x400 display and a vertical
            // margin of 100.
            float scale = (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;
            displayWidth = Math.round(outlineInfo[4] * scale);
            displayHeight = Math.round(outlineInfo[5] * scale);
            int marginWidth = (previewWidth - displayWidth) / 2;
            int marginHeight = (previewHeight - displayHeight) / 2;
            rectBorderSource = new Rect(Math.round(clipInfo[0] / mPreviewRatio), Math.round(clipInfo[2] / mPreviewRatio), Math.round(canvasWidth + clipInfo[0] / mPreviewRatio), Math.round(canvasHeight + clipInfo[2] / mPreviewRatio));
            rectBorderTarget = new Rect(0, 0, canvasWidth, canvasHeight);
            rectBorderClip = new Rect(Math.round((frameItem.layout.clip[0] - clipInfo[0]) / mPreviewRatio), Math.round((frameItem.layout.clip[2] - clipInfo[2]) / mPreviewRatio), Math.round(canvasWidth - (frameItem.layout.clip[1] - clipInfo[1]) / mPreviewRatio), Math.round(canvasHeight - (frameItem.layout.clip[3] - clipInfo[3]) / mPreviewRatio));
            rectPreview = new Rect(0, 0, outlineInfo[4], outlineInfo[5]);
            // By default the trim inset is the larger outline side times trimLineRatio. Canvas
            // products use the smaller side times trimLineRatioCanvas instead.
            float trimLine = (outlineInfo[2] * AppInfo.trimLineRatio > outlineInfo[3] * AppInfo.trimLineRatio) ? (outlineInfo[2] * AppInfo.trimLineRatio) : (outlineInfo[3] * AppInfo.trimLineRatio);
            if(productGroup.equals("GROUP_CANVAS"))
                trimLine = (outlineInfo[2] < outlineInfo[3] ? outlineInfo[2] : outlineInfo[3]) * AppInfo.trimLineRatioCanvas;
            // Entries 0 to 3 are the outline inset by trimLine. Entries 4 to 7 are the outline
            // grown by twice trimLine, clamped to 0..outlineInfo[4] and 0..outlineInfo[5].
            rectTrim[0] = outlineInfo[0] + trimLine;
            rectTrim[1] = outlineInfo[0] + outlineInfo[2] - trimLine;
            rectTrim[2] = outlineInfo[1] + trimLine;
            rectTrim[3] = outlineInfo[1] + outlineInfo[3] - trimLine;
            rectTrim[4] = outlineInfo[0] - trimLine * 2 < 0 ? 0 : outlineInfo[0] - trimLine * 2;
            rectTrim[5] = outlineInfo[0] + outlineInfo[2] + trimLine * 2 > outlineInfo[4] ? outlineInfo[4] : outlineInfo[0] + outlineInfo[2] + trimLine * 2;
            rectTrim[6] = outlineInfo[1] - trimLine * 2 < 0 ? 0 : outlineInfo[1] - trimLine * 2;
            rectTrim[7] = outlineInfo[1] + outlineInfo[3] + trimLine * 2 > outlineInfo[5] ? outlineInfo[5] : outlineInfo[1] + outlineInfo[3] + trimLine * 2;
            rectPreviewClip = new Rect(outlineInfo[0], outlineInfo[1], outlineInfo[0] + outlineInfo[2], outlineInfo[1] + outlineInfo[3]);
            rectBuffer = new Rect(0, 0, displayWidth, displayHeight);
            rectDisplay = new Rect(marginWidth, marginHeight, marginWidth + displayWidth, marginHeight + displayHeight);
            freeAddOnBitmap();
            System.gc();
            // An empty addOnURL leaves no addon, because the previous one was already freed above.
            if(addOnURL.length() > 0) {
                loadFromAsset(addOnURL, "addon");
                rectAddOnSource = new Rect(0, 0, addOnBitmap.getWidth(), addOnBitmap.getHeight());
                // The position is shifted by the clip and scaled by the ratio. The size is the
                // addon bitmap's own size times addOnInfo[2], not divided by the ratio.
                rectAddOnTarget = new Rect(Math.round((addOnInfo[0] - clipInfo[0]) / mPreviewRatio), Math.round((addOnInfo[1] - clipInfo[2]) / mPreviewRatio),
                        Math.round((addOnInfo[0] - clipInfo[0]) / mPreviewRatio + addOnBitmap.getWidth() * addOnInfo[2]), Math.round((addOnInfo[1] - clipInfo[2]) / mPreviewRatio + addOnBitmap.getHeight() * addOnInfo[2]));
            }
        }

        void loadImage(String imagePath) {
            freeImageBitmap();
            System.gc();
            // This placeholder path comes from the assets; every other path is read from the file
            // system.
            if(imagePath.equals("misc/empty.png")) loadFromAsset(imagePath, "image");
            else loadFromFile(imagePath, "image");
            // Images with id 99999 are never filtered here.
            if(AppInfo.filterEnable && imageItem.id != 99999) {
                // Reset the map that specialFilter returns, so a map built for the previous image
                // is not passed back in.
                cMap = new byte[0];
                filterImage();
            }
        }

        void filterImage() {
            if(imageBitmap != null) {
                Bitmap temp = this.imageBitmap.copy(Bitmap.Config.ARGB_8888, true);
                freeImageBitmap();
                imageBitmap = temp.copy(Bitmap.Config.ARGB_8888, true);
                if (temp != null && !temp.isRecycled()) temp.recycle();
                if(frameItem.filterImg.size() <= imgId) {
                    for(int i = frameItem.filterImg.size(); i <= imgId; i++) {
                        frameItem.filterImg.add(new FrameModels.FrameModel.FilterParams());
                    }
                }
                FrameModels.FrameModel.FilterParams fParam = frameItem.filterImg.get(imgId);
                // The basic filter runs only when the original is not being shown and at least one
                // slider differs from 128.
                if(!showOrigin && Main.mContext != null && (fParam.brightness != 128 || fParam.contrast != 128 || fParam.saturation != 128 || fParam.temperature != 128))
                    basicFilter(imageBitmap, fParam.brightness, fParam.contrast, fParam.saturation, fParam.temperature, Main.mContext);
            }
        }

        void rotateImage(int orient, int rotate) {
            // createBitmap can return its source bitmap unchanged, so rotateBitmap may be the same
            // object as imageBitmap. Freeing it then would also free the source.
            if(rotateBitmap != imageBitmap) freeRotateBitmap();
            System.gc();
            // orientation bits: 4 = rotate 90, 2 = rotate 180, 1 = mirror
            int orientation = orient - 1;
            int degree = orientation >> 2;
            boolean vFlip = (orientation >> 1 & 1) == 1;
            boolean hFlip = ((orientation & 1) == 1);
            if(imageBitmap == null) return;
            int width = imageBitmap.getWidth();
            int height = imageBitmap.getHeight();
            float mangle = 0;
            if(vFlip) mangle = 180;
            if(degree == 1) mangle += 90;
            float scaleW = 1f;
            // A mirror combined with a 90 degree turn cancels out, so scaleW flips only when
            // exactly one of them applies.
            if(hFlip != (degree == 1)) scaleW = -1f;

            Matrix matrix = new Matrix();
            matrix.setRotate(mangle, width / 2, height / 2);
            matrix.postScale(scaleW, 1f);
            // The user's rotation adds whole quarter turns after the orientation correction.
            matrix.postRotate(rotate * 90);
            rotateBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, width, height, matrix, false);
        }

        void drawImage(float[] in, float[] clip) {
            rectImage = new Rect((int) Math.round(in[0] / mPreviewRatio), (int) Math.round(in[1] / mPreviewRatio), (int) Math.round(in[2] / mPreviewRatio), (int) Math.round(in[3] / mPreviewRatio));
            // Floor the start and ceil the end so the target covers every pixel the clip touches.
            rectImageClip = new Rect((int) Math.floor((clip[0] - clipInfo[0]) / mPreviewRatio), (int) Math.floor((clip[1] - clipInfo[2]) / mPreviewRatio), (int) Math.ceil((clip[2] - clipInfo[0]) / mPreviewRatio), (int) Math.ceil((clip[3] - clipInfo[2]) / mPreviewRatio));
            drawPhoto();
        }

        void drawPhoto() {
            if(rotateBitmap != null && !rotateBitmap.isRecycled()) {
                // Clamp the source rect into the rotated bitmap, keeping right and bottom below
                // its width and height.
                rectImage.left = rectImage.left < 0 ? 0 : rectImage.left;
                rectImage.top = rectImage.top < 0 ? 0 : rectImage.top;
                rectImage.right = rectImage.right >= rotateBitmap.getWidth() ? rotateBitmap.getWidth() - 1 : rectImage.right;
                rectImage.bottom = rectImage.bottom >= rotateBitmap.getHeight() ? rotateBitmap.getHeight() - 1 : rectImage.bottom;
                if (AppInfo.filterEnable && (!showOrigin || filterCat == 1) && imageItem.id != 99999) {
                    // Filters work on a copy, so rotateBitmap stays unfiltered for later redraws.
                    // The copy is recycled after drawing.
                    Bitmap srcBitmap = rotateBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    if(frameItem.filterImg.size() <= imgId) {
                        for(int i = frameItem.filterImg.size(); i <= imgId; i++) {
                            frameItem.filterImg.add(new FrameModels.FrameModel.FilterParams());
                        }
                    }
                    FrameModels.FrameModel.FilterParams fParam = frameItem.filterImg.get(imgId);
                    if (!fParam.type.equals(AppInfo.filterType[0]) && Main.mContext != null)
                        cMap = specialFilter(srcBitmap, fParam.type, fParam.strength, rectImage.left, rectImage.top, rectImage.right - rectImage.left + 1, rectImage.bottom - rectImage.top + 1, cMap, Main.mContext);
                    mCanvas.drawBitmap(srcBitmap, rectImage, rectImageClip, mPaint);
                    if (srcBitmap != null && !srcBitmap.isRecycled()) srcBitmap.recycle();
                } else {
                    mCanvas.drawBitmap(rotateBitmap, rectImage, rectImageClip, mPaint);
                }
            }
        }

        void loadOutline(String outlineURL) {
            if(outlineURL.length() > 0) {
                freeOutlineBitmap();
                System.gc();
                loadFromAsset(outlineURL, "outline");
            }
        }

        /**
         * Border, text and preview are drawn in that order. Returns 0 unless a pending upload
         * image was created.
         */
        long drawCanvas() {
            drawBorder();
            drawText();
            drawPreview();
            long imageId = 0;
            // Free the large bitmaps before building the upload image, which is rendered at full
            // resolution.
            if(upload && !frameList.get(uploadFrameOrder).uploaded) {
                freeImageBitmap();
                freeRotateBitmap();
                freeBorderBitmap();
                freeAddOnBitmap();
                imageId = createUploadImage();
            }
            // This may run off the UI thread, so the redraw is posted to it.
            Main.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
            return imageId;
        }

        void updateRect(float left, float top, float right, float bottom) {
            int nleft = Math.round(left / mPreviewRatio);
            int ntop = Math.round(top / mPreviewRatio);
            int nright = Math.round((right - left) / mPreviewRatio);
            int nbutton = Math.round((bottom - top) / mPreviewRatio);
            // Right and bottom are inclusive, so they are left + width - 1. For example, left 100
            // and width 400 at ratio 2 give left 50 and right 249.
            rectImage.set(nleft, ntop, nleft + nright - 1, ntop + nbutton - 1);
        }

        void drawBorder() {
            if(borderBitmap != null && !borderBitmap.isRecycled())
                mCanvas.drawBitmap(borderBitmap, rectBorderSource, rectBorderTarget, mPaint);
            if(addOnBitmap != null && !addOnBitmap.isRecycled())
                mCanvas.drawBitmap(addOnBitmap, rectAddOnSource, rectAddOnTarget, mPaint);
        }

        /*
         * Renders the frame's text items onto the print canvas
         */
        void drawText()
        {
            ArrayList<FrameModels.FrameModel.ContentTxt> contentTxt = frameItem.contentTxt;
            ArrayList<FrameModels.Layout.TextPos>        textPos    = frameItem.layout.textPos;

            for (int n = 0; n < textPos.size(); n++)
            {
                if (contentTxt.size() > n)
                {
                    String sourceText = contentTxt.get(n).text;
                    String fontName   = contentTxt.get(n).font;
                    float fontSize  = (float) contentTxt.get(n).size / mPreviewRatio;
                    String colorString = contentTxt.get(n).color;
                    String align    = contentTxt.get(n).align;
                    float posX       = (float) textPos.get(n).x / mPreviewRatio;
                    float posY       = (float) textPos.get(n).y / mPreviewRatio;
                    float posW       = (float) textPos.get(n).w / mPreviewRatio;
                    float posH       = (float) textPos.get(n).h / mPreviewRatio;
                    int   singleLine = textPos.get(n).singleLine;
                    int   orientation = textPos.get(n).orientation;

                    float startX = posX;
                    float startY = posY + fontSize;        // baseline of the first line

                    if (fontName.length() > 0)
                    {
                        if (fontName.equals("bold"))
                            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                        else
                            mPaint.setTypeface(FontManager.getTypeface(getContext(),
                                    "fonts/" + fontName + ".ttf"));
                    } else
                        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                    mPaint.setTextSize(fontSize);
                    // Color must be "#RRGGBB", with the red, green and blue pairs read in hex. For
                    // example, "#FF8000" gives r=255, g=128, b=0, and alpha is always opaque.
                    int r = Integer.parseInt(colorString.substring(1, 3), 16);
                    int            g         = Integer.parseInt(colorString.substring(3, 5), 16);
                    int            b         = Integer.parseInt(colorString.substring(5), 16);
                    mPaint.setARGB(255, r, g, b);
                    float justifyShift = 0;
                    switch (align)
                    {
                        case "0":
                            mPaint.setTextAlign(Paint.Align.LEFT);
                            justifyShift = (float) 0;
                            break;
                        case "1":
                            mPaint.setTextAlign(Paint.Align.CENTER);
                            // With CENTER alignment, x must be the box's midpoint, so the draw x
                            // moves half the box width right of posX.
                            justifyShift = (float) posW / 2;
                            break;
                        case "2":
                            mPaint.setTextAlign(Paint.Align.RIGHT);
                            justifyShift = (float) posW;
                            break;
                        default:
                            // unknown alignment draws from x = 0
                            justifyShift = -posX;
                            break;
                    }

                    // The bottom limit uses the absolute height, so a negative h still bounds
                    // lines below posY.
                    float endY = posY + Math.abs(posH);

                    String tempString;
                    ArrayList<String> drawList = new ArrayList<>();

                    // Orientation 0 lays lines top to bottom. Any other value draws rotated
                    // columns, handled in the else branch.
                    if(orientation == 0)
                    {
                        startX = posX + justifyShift;
                        float offsetY = posY;
                        int seek = 0;
                        for (int counter = 0; counter < sourceText.length(); counter++)
                        {
                            // A line ends at each '\n' or at the last character. The newline
                            // itself is not drawn. Empty text produces no lines.
                            if (sourceText.charAt(counter) == '\n' || counter == sourceText.length() - 1)
                            {
                                if (sourceText.charAt(counter) == '\n')
                                    tempString = sourceText.substring(seek, counter);
                                else
                                    tempString = sourceText.substring(seek, counter + 1);
                                seek = counter + 1;

                                // offsetY is advanced before the check, so a line is kept only if
                                // its full height still fits above endY.
                                offsetY += (fontSize);
                                if (offsetY > endY) break;

                                float fontWidth = mPaint.measureText(tempString);
                                // Wrapping first estimates how many characters fit from the
                                // average character width. It then shrinks the count while the
                                // prefix is too wide, grows it while it fits, and steps back one.
                                // The result is the longest prefix no wider than posW. For
                                // example, 10 characters measuring 300 in a 100-wide box estimate
                                // 3 characters.
                                if (fontWidth > posW)
                                {
                                    // find shorter string  & trim prefix
                                    float  color1Width    = fontWidth / tempString.length();
                                    int    color1cnt      = (int) Math.floor(posW / color1Width);
                                    String visibleString = "";
                                    do
                                    {
                                        if (color1cnt > tempString.length())
                                            color1cnt = tempString.length();
                                        visibleString = tempString.substring(0, color1cnt);
                                        while (mPaint.measureText(visibleString) > posW)
                                        {
                                            color1cnt--;
                                            visibleString = tempString.substring(0, color1cnt);
                                        }
                                        while (mPaint.measureText(visibleString) <= posW)
                                        {
                                            color1cnt++;
                                            visibleString = tempString.substring(0, color1cnt);
                                        }
                                        color1cnt--;
                                        visibleString = tempString.substring(0, color1cnt);
                                        tempString = tempString.substring(color1cnt);
                                        drawList.add(visibleString);
                                        offsetY += (fontSize);
                                    } while (mPaint.measureText(tempString) > posW
                                            && offsetY <= endY);
                                    // The remainder after wrapping is kept only if another line
                                    // still fits.
                                    if(offsetY <= endY) drawList.add(tempString);
                                } else
                                    drawList.add(tempString);      // draw fullString
                            }
                        }

                        // Lines are collected first and drawn afterwards, so the block can be
                        // centered as a whole.
                        startY = posY + fontSize;

                        int listCnt = drawList.size();
                        if (verticalAlignCenter)
                        {
                            int lineStats_total = listCnt;
                            // For vertical centering, the unused height is split above and below.
                            // For example, posH=100, fontSize=20 and 3 lines shift startY down by
                            // (100-60)/2 = 20.
                            startY += ((Math.abs(posH) - (lineStats_total * fontSize)) / 2.0f);
                        }
                        for (int i = 0; i < listCnt; i++) {
                            mCanvas.drawText(drawList.get(i), startX, startY + i *fontSize, mPaint);
                        }
                    }
                    else
                    {
                        // Rotated text always draws from its anchor. The alignment chosen above
                        // has no effect here.
                        mPaint.setTextAlign(Paint.Align.LEFT);;
                        float originY = posY;
                        float fontWidth;
                        // Columns step leftwards from the box's right edge, one fontSize each.
                        // singleLine=1 centers a single column, and endY is set one fontSize left
                        // of it so only that column passes the limit. For example, posX=10,
                        // posW=60 and fontSize=20 give startY=50 and endY=30. The first column is
                        // at x=30, and the next one at x=10 stops.
                        if(singleLine == 1)
                        {
                            startY = posX + posW - Math.round((posW - fontSize) / 2.0f);
                            endY = startY - fontSize;
                        }
                        else
                        {
                            startY = posX + posW;
                            // In multi-column mode, columns stop once their x would fall left of
                            // posX+fontSize.
                            endY = posX + fontSize;
                        }
                        float offsetY = startY;
                        int seek = 0;
                        for (int counter = 0; counter < sourceText.length(); counter++)
                        {
                            if (sourceText.charAt(counter) == '\n' || counter == sourceText.length() - 1)
                            {
                                if (sourceText.charAt(counter) == '\n')
                                    tempString = sourceText.substring(seek, counter);
                                else
                                    tempString = sourceText.substring(seek, counter + 1);
                                seek = counter + 1;

                                offsetY -= (fontSize);
                                if (offsetY < endY) break;

                                fontWidth = mPaint.measureText(tempString);
                                // Rotated lines wrap against the box height, since the text runs
                                // down the column.
                                if (fontWidth > posH)
                                {
                                    // find shorter string  & trim prefix
                                    float  color1Width    = fontWidth / tempString.length();
                                    int    color1cnt      = (int) Math.floor(posW / color1Width);
                                    String visibleString = "";
                                    do
                                    {
                                        if (color1cnt > tempString.length())
                                            color1cnt = tempString.length();
                                        visibleString = tempString.substring(0, color1cnt);
                                        while (mPaint.measureText(visibleString) > posH)
                                        {
                                            color1cnt--;
                                            visibleString = tempString.substring(0, color1cnt);
                                        }
                                        while (mPaint.measureText(visibleString) <= posH)
                                        {
                                            color1cnt++;
                                            visibleString = tempString.substring(0, color1cnt);
                                        }
                                        color1cnt--;
                                        visibleString = tempString.substring(0, color1cnt);
                                        tempString = tempString.substring(color1cnt);
                                        // Each piece is rotated 90° about its own anchor, and the
                                        // canvas is restored so the rotation never carries over to
                                        // the next draw.
                                        mCanvas.save();
                                        mCanvas.rotate(90, offsetY, originY);
                                        mCanvas.drawText(visibleString, offsetY, originY, mPaint);
                                        mCanvas.restore();
                                        offsetY -= (fontSize);
                                    } while (mPaint.measureText(tempString) > posH
                                            && offsetY >= endY);
                                    if(offsetY >= endY)
                                    {
                                        mCanvas.save();
                                        mCanvas.rotate(90, offsetY, originY);
                                        mCanvas.drawText(tempString, offsetY, originY, mPaint);
                                        mCanvas.restore();

                                    }
                                } else
                                {
                                    // draw fullString
                                    mCanvas.save();
                                    mCanvas.rotate(90, offsetY, originY);
                                    mCanvas.drawText(tempString, offsetY, originY, mPaint);
                                    mCanvas.restore();

                                }
                            }
                        }

                    }
                }
            }
        }

        /**
         * Composes the on-screen preview. It fills white, scales the print area (rectBorderClip)
         * into rectPreviewClip, and overlays the outline at preview size. It then may write a
         * thumbnail and draws trim lines.
         */
        void drawPreview()
        {
            pCanvas.drawARGB(255, 255, 255, 255); // white background
            if (canvasBitmap != null && !canvasBitmap.isRecycled())
                pCanvas.drawBitmap(canvasBitmap, rectBorderClip, rectPreviewClip, mPaint);
            if (outlineBitmap != null && !outlineBitmap.isRecycled())
                pCanvas.drawBitmap(outlineBitmap, rectPreview, rectPreview, mPaint);
            if (previewBitmap != null)
            {
                // A thumbnail is written whenever goCanvasPreview is set, or otherwise when
                // previews aren't forced off and the frame is flagged as needing a new thumbnail.
                if( goCanvasPreview ||
                        (!AppInfo.forceNoCanvasPreview
                        && frameItem.thumbNeedUpdate
                        && !goCanvasPreview )
                  )
                {
                    File f = new File(imageItem.URL + "-frameThumb");
                    try
                    {
                        f.createNewFile();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        FileOutputStream fos = new FileOutputStream(f);
                        Bitmap thumbBitmap = null;
                        Matrix m = new Matrix();
                        m.postScale(0.5f, 0.5f);
                        // The crop depends on the border, and the Matrix halves it. For example, a
                        // 510x640 crop becomes a 255x320 thumbnail. Every crop reaches x or y 640,
                        // so previewBitmap must be at least that size or createBitmap throws.
                        // Other borders (books, photo prints) take the whole preview.
                        switch (frameItem.layout.borderName)
                        {
                            case "canvas20x20-icon-1":
                            case "canvas20x20-icon-b":
                            case "canvas20x20-icon-y":
                            case "canvas20x20-icon-d":
                            case "canvas6_noframe":
                            case "canvas6_thinframe":
                            case "canvas6_thickframe":
                                thumbBitmap = Bitmap.createBitmap(previewBitmap, 65, 0, 510, 640, m, false);
                                break;
                            case "canvas20x30-icon-port1":
                                thumbBitmap = Bitmap.createBitmap(previewBitmap, 100, 0, 440, 640, m, false);
                                break;
                            case "canvas20x30-icon-land1":
                                thumbBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, 640, 640, m, false);
                                break;
                            case "canvas20x20-icon-3x1":
                                thumbBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, 640, 640, m, false);
                                break;
                            case "canvas20x30-icon-port3x1":
                                thumbBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, 640, 640, m, false);
                                break;
                            case "canvas20x30-icon-land3x1":
                                thumbBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, 640, 640, m, false);
                                break;
                            default:
                                thumbBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(), m, false);
                                break;
                        }
                        LibJPEG.compress(thumbBitmap , AppInfo.thumbIQ, fos);
                        fos.close();
                        // The frame points at the new thumbnail and clears its flag only after the
                        // file was written and closed. thumbUpdate records that a thumbnail
                        // changed.
                        frameItem.thumbURL = imageItem.URL + "-frameThumb";
                        frameItem.thumbNeedUpdate = false;
                        thumbUpdate = true;
                        if (thumbBitmap != null && !thumbBitmap.isRecycled()) thumbBitmap.recycle();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            if(drawTrimLine)
            {
                // Four clip values are summed to detect a layout with no clip at all.
                float clipSum = frameItem.layout.clip[0] + frameItem.layout.clip[1] + frameItem.layout.clip[2] + frameItem.layout.clip[3];

                // startX, startY, stopX, Stop Y
                for (int counter = 0; counter < 4; counter++)
                {
                    // A trim line is drawn for each side with a positive clip. When all clips
                    // round to zero, all four lines are drawn.
                    if (frameItem.layout.clip[counter] > 0.0f || Math.round(clipSum) == 0)
                    {
                        // Values 0 and 1 of rectTrim are x positions of vertical lines spanning y
                        // from rectTrim[6] to rectTrim[7]. Values 2 and 3 are y positions of
                        // horizontal lines spanning x from rectTrim[4] to rectTrim[5].
                        if (counter < 2) pCanvas.drawLine(rectTrim[counter], rectTrim[6], rectTrim[counter], rectTrim[7], tPaint);
                        else pCanvas.drawLine(rectTrim[4], rectTrim[counter], rectTrim[5], rectTrim[counter], tPaint);
                    }
                }
            }
        }

        /**
         * Writes the print canvas as a JPEG named after the frame's order, zero-padded to three
         * digits (7 becomes "007.jpg"), under appPath/upload. It returns the file's size on disk.
         * The size is 0 if the directory couldn't be created and the file doesn't exist, since
         * File.length() returns 0 for a missing file.
         */
        long createUploadImage()
        {
            String uName = String.format("%03d.jpg",curFrameOrder);
            File uploadPath = new File(AppInfo.appPath + "/upload");
            File f = new File(AppInfo.appPath + "/upload/" + uName);
            boolean success = true;
            if (!uploadPath.exists())
                success = uploadPath.mkdirs();
            // Write errors are only printed. The returned size is whatever ended up on disk.
            if (success)
            {
                try
                {
                    f.createNewFile();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    FileOutputStream fos = new FileOutputStream(f);
                    LibJPEG.compress(canvasBitmap, jpegIQ, fos);
                    fos.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            return f.length();
        }

        /**
         * Releases every bitmap this view holds, then asks for a collection so the native pixel
         * memory can be reclaimed sooner.
         */
        void freeCanvas()
        {
            freeCanvasBitmap();
            freePreviewBitmap();
            freeBufferBitmap();
            freeBorderBitmap();
            freeAddOnBitmap();
            freeImageBitmap();
            freeRotateBitmap();
            freeOutlineBitmap();
            System.gc();
        }

        /**
         * Each free method can be called repeatedly. The field is nulled after recycling so later
         * null checks skip it. A bitmap recycled elsewhere keeps its non-null field.
         */
        void freeCanvasBitmap()
        {
            if (canvasBitmap != null && ! canvasBitmap.isRecycled())
            {
                canvasBitmap.recycle();
                canvasBitmap = null;
            }
        }

        void freePreviewBitmap()
        {
            if (previewBitmap != null && ! previewBitmap.isRecycled())
            {
                previewBitmap.recycle();
                previewBitmap = null;
            }
        }

        void freeBufferBitmap()
        {
            if (bufferBitmap != null && ! bufferBitmap.isRecycled())
            {
                bufferBitmap.recycle();
                bufferBitmap = null;
            }
        }

        void freeBorderBitmap()
        {
            if (borderBitmap != null && ! borderBitmap.isRecycled())
            {
                borderBitmap.recycle();
                borderBitmap = null;
            }
        }

        void freeAddOnBitmap()
        {
            if (addOnBitmap != null && ! addOnBitmap.isRecycled())
            {
                addOnBitmap.recycle();
                addOnBitmap = null;
            }
        }

        void freeImageBitmap()
        {
            if (imageBitmap != null && ! imageBitmap.isRecycled())
            {
                imageBitmap.recycle();
                imageBitmap = null;
            }
        }

        void freeRotateBitmap()
        {
            if (rotateBitmap != null && ! rotateBitmap.isRecycled())
            {
                rotateBitmap.recycle();
                rotateBitmap = null;
            }
        }

        void freeOutlineBitmap()
        {
            if (outlineBitmap != null && ! outlineBitmap.isRecycled())
            {
                outlineBitmap.recycle();
                outlineBitmap = null;
            }
        }

        /**
         * Decodes an asset into the field chosen by type. The outline uses its own decode options,
         * and the rest use fullDecode. An unknown type opens the asset but decodes nothing.
         */
        private void loadFromAsset(String path, String type)
        {
            InputStream ins = null;
            try
            {
                ins = assetManager.open(path);
                switch (type)
                {
                    case "border":
                        borderBitmap = BitmapFactory.decodeStream(ins, null, fullDecode);
                        break;
                    case "addon":
                        addOnBitmap = BitmapFactory.decodeStream(ins, null, fullDecode);
                        break;
                    case "outline":
                        outlineBitmap = BitmapFactory.decodeStream(ins, null, outlineDecode);
                        break;
                    case "image":
                        imageBitmap = BitmapFactory.decodeStream(ins, null, fullDecode);
                        break;
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            } finally
            {
                if (ins != null)
                {
                    try
                    {
                        ins.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Same as loadFromAsset but reads a file path through its descriptor. Only "border",
         * "addon" and "image" are handled here.
         */
        private void loadFromFile(String filePath, String type)
        {
            FileInputStream ins;
            try
            {
                File file = new File(filePath);
                ins = new FileInputStream(file);
                FileDescriptor fd = ins.getFD();
                switch (type)
                {
                    case "border":
                        borderBitmap = BitmapFactory.decodeFileDescriptor(fd, null, fullDecode);
                        break;
                    case "addon":
                        addOnBitmap = BitmapFactory.decodeFileDescriptor(fd, null, fullDecode);
                        break;
                    case "image":
                        imageBitmap = BitmapFactory.decodeFileDescriptor(fd, null, fullDecode);
                        break;
                }
                ins.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }

    class CanvasPreviewViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private View textWrapper;
        private PicassoView thumb;
        private PicassoView filter;
        private PicassoView filterDummy;
        private TextView warn;
        private TextView warnDummy;
        private TextView qty;
        private TextView plus;
        private TextView minus;
        private TextView qtyHid;
        private TextView delHid;
        private TextView footerButton;

        private CanvasPreviewViewHolder(View view) {
            super(view);
            root = view;
            textWrapper = root.findViewById(R.id.canvas_preview_text_wrapper);
            thumb = root.findViewById(R.id.canvas_preview_icon);
            filter = root.findViewById(R.id.canvas_preview_filter);
            filterDummy = root.findViewById(R.id.canvas_preview_filterDummy);
            warn = root.findViewById(R.id.canvas_preview_warn);
            warnDummy = root.findViewById(R.id.canvas_preview_warnDummy);
            qty = root.findViewById(R.id.canvas_preview_qty);
            plus = root.findViewById(R.id.canvas_preview_plus);
            minus = root.findViewById(R.id.canvas_preview_minus);
            qtyHid = root.findViewById(R.id.canvas_preview_hidden_qty);
            delHid = root.findViewById(R.id.canvas_preview_hidden_del);
            footerButton = root.findViewById(R.id.canvas_preview_footer_button);
        }

        private void setData(int position) {
            // Holders are recycled and setFooter hides these views, so every visibility is reset
            // here.
            thumb.setVisibility(View.VISIBLE);
            textWrapper.setVisibility(View.VISIBLE);
            qtyHid.setVisibility(View.INVISIBLE);
            delHid.setVisibility(View.INVISIBLE);
            footerButton.setVisibility(View.GONE);

            String framePath = frameList.get(position).thumbURL;
            // A book page without a photo gets no thumbnail file (it is named after the photo):
            // it shows the empty image.
            if (framePath == null) framePath = emptyImage.thumbPath;
            thumb.updatePicassoParam(framePath, 1, framePath,1,"dynamic");

            if (frameList.get(position).lowRes) {
                warn.setVisibility(View.VISIBLE);
                warnDummy.setVisibility(View.INVISIBLE);
                filter.setVisibility(View.GONE);
                filterDummy.setVisibility(View.GONE);
            } else {
                if (AppInfo.filterEnable) {
                    warn.setVisibility(View.GONE);
                    warnDummy.setVisibility(View.GONE);
                    filter.setVisibility(View.GONE);
                    filterDummy.setVisibility(View.GONE);
                } else {
                    filter.setVisibility(View.GONE);
                    filterDummy.setVisibility(View.GONE);
                }
            }
            // Locale.US keeps the count in ASCII digits whatever the device locale.
            qty.setText(String.format(Locale.US,"%d",frameList.get(position).count));
            qtyHid.setText(String.format(Locale.US,"%d",frameList.get(position).count));
            qtyHid.setVisibility(View.INVISIBLE);

            ViewGroup.LayoutParams lp = root.getLayoutParams();
            // Width factor of the thumbnail, depending on the border shape
            float scale;
            switch(frameList.get(position).layout.borderName) {
                case "canvas6_noframe":
                case "canvas20x20-icon-1":
                case "canvas20x20-icon-b":
                case "canvas20x20-icon-d":
                case "canvas20x20-icon-y":
                case "canvas6_thinframe":
                case "canvas6_thickframe":
                    scale = 0.8f;
                    break;
                case "canvas20x30-icon-port1":
                    scale = 0.66f;
                    break;
                default:
                    scale = 1.0f;
                    break;
            }
            thumb.setSize(Math.round(canvasPreviewSize*scale),canvasPreviewSize);
            // Item width follows the thumbnail shape: with canvasPreviewHeight 200 and scale 0.8
            // it is round(200 * 0.8 * 0.9) = 144.
            lp.width = Math.round(canvasPreviewHeight*scale*0.9f);
            lp.height = canvasPreviewHeight;
            root.setLayoutParams(lp);
        }

        private void setFooter() {
            thumb.setVisibility(View.GONE);
            textWrapper.setVisibility(View.GONE);
            qtyHid.setVisibility(View.GONE);
            delHid.setVisibility(View.GONE);
            footerButton.setVisibility(View.VISIBLE);
            footerButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,DimensionInfo.font.footerFont);
            footerButton.setText(WordingModels.wordingCurrent.canvas_preview_addMorePhotos);
            footerButton.setPadding(DimensionInfo.font.footerPadding,DimensionInfo.font.footerPadding,DimensionInfo.font.footerPadding,DimensionInfo.font.footerPadding);
            footerButton.setOnClickListener(new View.OnClickListener () {

                @Override
                public void onClick(View v) {
                    v.clearAnimation();
                    v.startAnimation(AnimationModel.filterClick());
                    goPrev(false);
                }

            });
            ViewGroup.LayoutParams lp = root.getLayoutParams();
            // The footer tile is half as wide as it is tall and holds only the add-more-photos
            // button.
            lp.width = canvasPreviewHeight/2;
            lp.height = canvasPreviewHeight;
            root.setLayoutParams(lp);
        }
    }

    /**
     * Touch overlay for one image area of the frame; drags and pinches edit that area's crop
     * rectangle in frameItem.transformImg and redraw the canvas.
     */
    public class BoxView extends View {
        private FrameModels.FrameModel.TransformImg mTransform;
        private ScaleGestureDetector mScaleDetector;
        private GestureDetector mGestureDetector;
        private int mBoxWidth;
        private int mBoxHeight;
        private boolean isDrawing = false;
        private float touchX;
        private float touchY;
        private int touchNum;
        private int boxId = 0;

        public BoxView(Context context, int boxId) {
            super(context);
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            mGestureDetector = new GestureDetector(context, new GestureListener());
            touchNum = 0;
            this.boxId = boxId;
            // mTransform stays null when the frame has no transform for this box; upTouch checks
            // for that.
            if (frameItem.transformImg.size()>this.boxId) {
                mTransform = frameItem.transformImg.get(this.boxId);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Only records the box size for the touch bounds check in onTouchEvent.
            mBoxWidth = getWidth();
            mBoxHeight = getHeight();
        }

        /**
         * Recomputes the crop size from the zoom r: with wf 800 and r 2, w becomes 400. x and y
         * shift by half the size change so the crop stays centred; going from w 400 to 200 adds
         * 100 to x.
         */
        void transformScale() {
            float tempW = mTransform.w;
            float tempH = mTransform.h;
            mTransform.w = Math.round(mTransform.wf/mTransform.r);
            mTransform.h = Math.round(mTransform.hf/mTransform.r);

            // Center crop
            mTransform.x = mTransform.x+Math.round((tempW-mTransform.w)/2.0f);
            mTransform.y = mTransform.y+Math.round((tempH-mTransform.h)/2.0f);
            checkResize(frameItem, imageItem, imgId);
            transformUpdate();
        }

        /**
         * Converts a finger drag in screen pixels into the crop rectangle's image units. factor is
         * on-screen pixels per image unit: with a box 200 wide, a crop 400 wide and borderRatio 1,
         * factor is 0.5, so a 10 px drag moves the crop by 20. Moves whose summed x and y are
         * under AppInfo.moveThreshold are ignored.
         */
        void transformMove(float movedX, float movedY) {
            float borderWidth = frameItem.layout.imgPos.get(boxId).w;
            float transWidth = mTransform.w;
            float factor = ((float)borderWidth) / (float)transWidth;
            factor = factor*canvasParam.borderRatio;
            float scaledMovedX = ((float)movedX)/factor;
            float scaledMovedY = ((float)movedY)/factor;
            float threshold = AppInfo.moveThreshold;
            if ((Math.abs(scaledMovedX)+Math.abs(scaledMovedY))>=threshold) {
                mTransform.x = Math.round(mTransform.x+scaledMovedX);
                mTransform.y = Math.round(mTransform.y+scaledMovedY);
                transformUpdate();
            } else {
                isDrawing = false;
            }
        }

        /**
         * Clamps the crop to lie between canvasExtend and wo or ho minus canvasExtend. The upper
         * clamp runs last, so it wins when the crop is larger than that span.
         */
        void transformUpdate() {
            // Reassure location
            if (mTransform.x < canvasExtend[0]) mTransform.x = canvasExtend[0];
            if (mTransform.y < canvasExtend[1]) mTransform.y = canvasExtend[1];
            if (mTransform.x + mTransform.w >
                    mTransform.wo - canvasExtend[0]) {
                mTransform.x = mTransform.wo - mTransform.w - canvasExtend[0];
            }
            if (mTransform.y + mTransform.h >
                    mTransform.ho - canvasExtend[1]) {
                mTransform.y = mTransform.ho - mTransform.h - canvasExtend[1];
            }
            mCanvas.updateRect(mTransform.x, mTransform.y,
                    mTransform.x + mTransform.w, mTransform.y + mTransform.h);
            mCanvas.drawPhoto();
            mCanvas.drawBorder();
            mCanvas.drawText();
            mCanvas.drawPreview();
            // The redraw calls above run on the current thread; only the invalidate is posted to
            // the UI thread.
            Main.mActivity.runOnUiThread (new Runnable () {
                @Override
                public void run() {
                    mCanvas.invalidate();
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Events arriving while a draw is in progress are dropped but still reported as
            // handled.
            if (!isDrawing && !drawing) {
                isDrawing = true;
                if (ev.getPointerCount() == 1) {
                    mGestureDetector.onTouchEvent(ev);
                    float x = ev.getX();
                    float y = ev.getY();
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // While the filter bar is shown, a touch previews the photo instead of
                            // panning; showOrigin makes this load happen once per gesture, and
                            // upTouch clears it.
                            if (filterBarVisible && (filterWrapper.getVisibility() == View.VISIBLE)) {
                                if (!showOrigin) {
                                    showOrigin = true;
                                    if (filterCat == 1) {
                                        // Change to the image without filter
                                        if (imageSet[0] != -1) {
                                            imageItem = imageList.getById(imageSet[imgId]);
                                        } else {
                                            imageItem = emptyImage;
                                        }
                                        mCanvas.loadImage(imageItem.URL);
                                        int temprotImg = frameItem.rotateImg.get(0);
                                        // Rotation 1 or 3 is a quarter turn, so width and height
                                        // are swapped.
                                        if ((temprotImg == 1) || (temprotImg == 3)) {
                                            canvasParam.widthRot = imageItem.height;
                                            canvasParam.heightRot = imageItem.width;
                                        } else {
                                            canvasParam.widthRot = imageItem.width;
                                            canvasParam.heightRot = imageItem.height;
                                        }
                                        // Rotate photo
                                        curCtxIndex = imgId;
                                        mCanvas.rotateImage(imageItem.exifOrientation,
                                                frameItem.rotateImg.get(imgId));
                                    }
                                    mCanvas.drawPhoto();
                                    mCanvas.drawBorder();
                                    mCanvas.drawText();
                                    mCanvas.drawPreview();
                                    Main.mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCanvas.invalidate();
                                        }
                                    });
                                }
                            } else {
                                startTouch(x, y);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (filterBarVisible && (filterWrapper.getVisibility() == View.VISIBLE)) {
                                if (!showOrigin) {
                                    showOrigin = true;
                                    if (filterCat == 1) {
                                        // Change to the image without filter
                                        if (imageSet[0] != -1) {
                                            imageItem = imageList.getById(imageSet[imgId]);
                                        } else {
                                            imageItem = emptyImage;
                                        }
                                        mCanvas.loadImage(imageItem.URL);
                                        int temprotImg = frameItem.rotateImg.get(0);
                                        if ((temprotImg == 1) || (temprotImg == 3)) {
                                            canvasParam.widthRot = imageItem.height;
                                            canvasParam.heightRot = imageItem.width;
                                        } else {
                                            canvasParam.widthRot = imageItem.width;
                                            canvasParam.heightRot = imageItem.height;
                                        }
                                        // Rotate photo
                                        curCtxIndex = imgId;
                                        mCanvas.rotateImage(imageItem.exifOrientation,
                                                frameItem.rotateImg.get(imgId));
                                    }
                                    mCanvas.drawPhoto();
                                    mCanvas.drawBorder();
                                    mCanvas.drawText();
                                    mCanvas.drawPreview();
                                    Main.mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCanvas.invalidate();
                                        }
                                    });
                                }
                            } else {
                                // Moves count only inside this box, unless the frame has a single
                                // image area. mBoxWidth and mBoxHeight are zero until the first
                                // onDraw, so before that every point is rejected for multi-area
                                // frames.
                                if (frameItem.imgAreas.size() == 1 ||
                                        ((x >= 0) && (x < mBoxWidth) &&
                                        (y >= 0) && (y < mBoxHeight))) {
                                    if (touchNum<=1) {
                                        touchNum = 1;
                                        moveTouch(x, y);
                                    } else {
                                        // A pinch left touchNum at 2; re-anchor instead of moving
                                        // so the first one-finger move after it does not jump by
                                        // the distance between the fingers.
                                        startTouch(x, y);
                                        touchNum = 1;
                                    }
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            touchNum = 0;
                            upTouch();
                            break;
                        default:
                            upTouch();
                            break;
                    }
                } else {
                    // Two or more pointers are treated as a pinch; scaling is off while the filter
                    // bar is shown.
                    touchNum = 2;
                    if (filterBarVisible && (filterWrapper.getVisibility() == View.VISIBLE)) {} else {
                        mScaleDetector.onTouchEvent(ev);
                    }
                }
                // isDrawing is cleared after every event, so the guard only blocks overlapping
                // calls.
                isDrawing = false;
            }
            return true;
        }


        private void startTouch(float x, float y) {
            //Reset drawing state
            touchX = x;
            touchY = y;
            isDrawing = false;
        }
        /**
         * dx is previous minus current, so dragging right moves the crop window left and the photo
         * appears to follow the finger.
         */
        private void moveTouch(float x, float y) {
            float dx = touchX - x;
            float dy = touchY - y;

            touchX = x;
            touchY = y;
            transformMove(dx, dy);
        }
        /**
         * Every gesture end marks the frame as changed, not uploaded and with a stale thumbnail,
         * even if nothing moved.
         */
        private void upTouch() {
            showOrigin = false;
            isDrawing = false;
            frameItem.uploaded = false;
            frameItem.thumbNeedUpdate = true;
            if (mTransform != null) {
                ImageModels.ImageModel image = imageList.getById(imageSet[imgId]);
                if (image != null) {
                    float origRatio = image.ratio;
                    // Dividing by the image ratio logs the crop in the original image's
                    // coordinates.
                    Util.updateLog("User pan to (x, y, w, h, r): (" + mTransform.x / origRatio + ", " + mTransform.y / origRatio + ", " + mTransform.w / origRatio + ", " + mTransform.h / origRatio + ", " + mTransform.r + ")");
                }
            }
            if (filterBarVisible && (filterWrapper.getVisibility() == View.VISIBLE)) {
                // Change to the origin filter
                if (filterCat == 1) {
                    // Change to the image without filter
                    if (imageSet[0]!=-1) {
                        imageItem = imageList.getById(imageSet[imgId]);
                    } else {
                        imageItem = emptyImage;
                    }
                    mCanvas.loadImage(imageItem.URL);
                    int temprotImg = frameItem.rotateImg.get(0);
                    if ((temprotImg == 1) || (temprotImg == 3)) {
                        canvasParam.widthRot = imageItem.height;
                        canvasParam.heightRot = imageItem.width;
                    } else {
                        canvasParam.widthRot = imageItem.width;
                        canvasParam.heightRot = imageItem.height;
                    }
                    // Rotate photo
                    curCtxIndex = imgId;
                    mCanvas.rotateImage(imageItem.exifOrientation,
                            frameItem.rotateImg.get(imgId));

                }
                mCanvas.drawPhoto();
                mCanvas.drawBorder();
                mCanvas.drawText();
                mCanvas.drawPreview();
                Main.mActivity.runOnUiThread (new Runnable () {
                    @Override
                    public void run() {
                        mCanvas.invalidate();
                    }
                });
            } else {
                mCanvas.drawPreview();
            }
        }

        private class ScaleListener
                extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // r is the zoom level, kept between 1 and AppInfo.resizeMax; at 1 the crop is its
                // full wf by hf size.
                mTransform.r = mTransform.r * detector.getScaleFactor();
                // Don't let the object get too small or too large.
                mTransform.r = Math.max(1.0f, Math.min(mTransform.r, AppInfo.resizeMax));
                transformScale();
                return true;
            }
        }
    }

    class FilterBarViewHolder extends RecyclerView.ViewHolder {

        private PicassoView icon;
        private TextView name;
        private View root;

        private FilterBarViewHolder(View v) {
            super(v);

            root = v;
            icon = v.findViewById(R.id.filter_bar_icon);
            name = v.findViewById(R.id.filter_bar_name);
        }

        private void setData(int pos) {
            if (pos > 0) {
                // Position 0 is the base export; every other filter is rendered from that file
                // once and cached beside it as URL + "-" + filter type, so later binds only load
                // the cached file.
                File filterExport = new File(imageItem.URL + '-' + AppInfo.filterType[pos]);

                if (filterExport.exists() == false) {
                    try {
                        FileInputStream in = new FileInputStream(new File(imageItem.URL + '-' + AppInfo.filterType[0]));
                        FileDescriptor fd = in.getFD();

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        options.inDither = false;
                        options.inPreferQualityOverSpeed = AppInfo.decodeHQ;
                        options.inMutable = true;

                        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);

                        int width = bitmap.getWidth();
                        int heigth = bitmap.getHeight();
                        int offsetW = 0;
                        int offsetH = 0;

                        // Centered square crop of the source image
                        if (width > heigth) {
                            offsetW = width - heigth;
                            offsetW >>= 1;
                            width = heigth;
                        }
                        else {
                            offsetH = heigth - width;
                            offsetH >>= 1;
                        }

                        if (Main.mContext != null)
                            specialFilter(bitmap, AppInfo.filterType[pos], 256, offsetW, offsetH, width, width, cMap, Main.mContext);

                        // An IOException here is only logged, and the stream below still opens the
                        // same file.
                        try {
                            filterExport.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        FileOutputStream out = new FileOutputStream(filterExport);
                        LibJPEG.compress(bitmap, AppInfo.thumbIQ, out);
                        out.close();

                        // The cached file is already written, so the decoded bitmap is not needed
                        // after compression.
                        if (bitmap != null && !bitmap.isRecycled())
                            bitmap.recycle();

                        System.gc();

                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The icon is pointed at the cache path even when generation above failed, because
            // IOExceptions are only logged.
            icon.updatePicassoParam(imageItem.URL + '-' + AppInfo.filterType[pos], imageItem.exifOrientation, imageItem.URL + '-' + AppInfo.filterType[pos],  imageItem.exifOrientation, "dynamic");
            name.setText(AppInfo.filterName[pos]);

            // The highlight is applied only when this image has filter params and their type
            // matches this row's filter.
            FrameModels.FrameModel.FilterParams fParams = frameItem.filterImg.get(imgId);

            if (fParams != null && fParams.type.equals(AppInfo.filterType[pos])) {
                name.setTextColor(getResources().getColor(R.color.colorMain));
                name.setTypeface(null, Typeface.BOLD);
            } else {
                name.setTextColor(getResources().getColor(R.color.black));
                name.setTypeface(null, Typeface.NORMAL);
            }
        }

        private void setDataBasic(int pos) {
            icon.updatePicassoParam(AppInfo.basicTypeIcon[pos], 1, AppInfo.basicTypeIcon[pos], 1, "dynamic");

            name.setText(AppInfo.basicName[pos]);

            // No null check here, so frameItem.filterImg must already hold an entry for imgId when
            // basic rows are bound.
            if (frameItem.filterImg.get(imgId).basicType.equals(AppInfo.basicType[pos])) {
                name.setTextColor(getResources().getColor(R.color.colorMain));
                name.setTypeface(null, Typeface.BOLD);
            } else {
                name.setTextColor(getResources().getColor(R.color.black));
                name.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    class BorderBarViewHolder extends RecyclerView.ViewHolder {

        private PicassoView icon;
        private View root;

        private BorderBarViewHolder(View v) {
            super(v);

            root = v;
            icon = v.findViewById(R.id.border_bar_icon);
        }

        private void setData(int pos) {
            String path = curBorderInfo.get(pos).image;

            // Japanese locale uses "jp-" prefixed icons, except for canvas6. localeCountry and
            // productName must be non-null here.
            if (localeCountry.equals("JP") && !productName.equals("canvas6"))
                path = path.replace("/icon/", "/icon/jp-");

            // canvas3 marks the selected border with a background drawable; other products swap in
            // the "R.png" icon instead.
            if (productName.equals("canvas3")) {
                if (frameItem.borderId == pos) {
                    icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_background));
                }
                else {
                    icon.setBackgroundDrawable(null);
                }
            }
            else {
                if (frameItem.borderId == pos) {
                    path = path.replace(".png", "R.png");
                }
            }

            icon.setSource(path);
        }
    }
}
