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
    boolean userEditMode = false;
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
}
