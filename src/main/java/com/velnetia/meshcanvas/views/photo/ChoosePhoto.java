/*
 * Runs the photo-picking screen of a print product: a three-column thumbnail grid and a slide-up
 * full-screen pager both show the same mGalleryList, and picks are recorded in the shared
 * ImageModels list. With a current album (albumIndex 0), a tap adds or removes a list entry;
 * without one (albumIndex -1), the grid shows the list itself and a tap flips each entry's chosen
 * flag. sizeCheck checks each new pick, refreshImageList adds it and queues it in resizeQueue, and
 * doResize works through that queue one item at a time on worker threads. Leaving through goPop or
 * preCheck stops photo paging and polls every 100 ms until the queue and any fetch are done, then
 * saves the list and navigates. The static currentContext lets the pager fragments reach this
 * page's state.
 */
package com.velnetia.meshcanvas.views.photo;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.appsflyer.AppsFlyerLib;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.components.ZoomLayout;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AddressModels;
import com.velnetia.meshcanvas.models.AlbumModel;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.BorderColorInfo;
import com.velnetia.meshcanvas.models.CountryInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.velnetia.meshcanvas.models.WordingModels.wordingCurrent;

public class ChoosePhoto extends nuPhotoPage {

    /**
     * Set by the constructor so the static PageFragment methods reach the newest page; each new
     * instance replaces it.
     */
    static ChoosePhoto currentContext;
    View mView;
    TextView footerView;
    /**
     * The shared picked-image list. restoreImageList may swap in a restored copy, and it then also
     * updates the shared instance so both stay the same object.
     */
    ImageModels imageList;
    /**
     * One entry per grid cell, read by both the grid adapter and the pager. In album mode the
     * cells start as placeholders with an empty fullPath and are filled in as photos load.
     */
    ArrayList<AlbumModel.Photo> mGalleryList;
    /**
     * JSON snapshot of imageList that goNext takes in list mode, so restoreImageList can bring
     * back entries that updateImageList dropped.
     */
    String imageListString;
    String productGroup;
    String productName;
    /**
     * Lowest id a newly picked image may get, taken from the frame list's lastId; refreshImageList
     * applies it.
     */
    int initId;
    /**
     * Number of picked images shown in the title. total is the target page count, which books
     * raise as picks grow.
     */
    int chosen;
    int total;
    /**
     * Non-null when the page was opened to replace or insert one image. Element 0 is the target
     * id, and -999 selects the insert branches here and in refreshImageList and updateTitle.
     */
    int[] replaceIdSet;
    /**
     * Blocks a second replace tap while a replace dialog or replace resize is open; each of those
     * paths clears it when it finishes.
     */
    boolean oneImageChosen;
    /**
     * Resize jobs keyed by fullPath: status 0 waits and status 1 runs. doResize starts a job only
     * when findResizeQueueIndex(1) reports none running.
     */
    ArrayList<ResizeItem> resizeQueue = new ArrayList<>();
    /**
     * Queue size at the start of a batch; doResize turns the jobs left into a percent from it.
     */
    int queueNum;
    /**
     * -1 when no album is current, so the page edits the picked list; 0 otherwise. Most branches
     * in this class split on it.
     */
    int albumIndex;
    int uriIndex;
    String albumID;
    int pageNumMin;
    int pageNumMax;
    /**
     * Page step for books: totals grow in multiples of it, capped at pageNumMax.
     */
    int addNum;
    boolean galleryShown;
    FrameLayout mGallery;
    ViewPager mViewPager;
    ViewPagerAdapter vAdapter;
    RecyclerView mRecyclerView;
    /**
     * Set on leaving; the Facebook and Google paging callbacks stop requesting further pages once
     * it is true.
     */
    boolean forceStopGetPhotoApi;
    /**
     * Pager fetch requests: status 0 waits and status 1 is in flight. Only updateGetImagesQueue
     * and removeImageQueue call getImages, and only when nothing is in flight, so at most one
     * request runs at a time.
     */
    ArrayList<GetImageItem> getImagesQueue;
    /**
     * True while a Facebook or Google page request runs; goPop and preCheck keep polling until it
     * clears.
     */
    boolean getPhotosInProgress;
    /**
     * Progress counters for selectAll: photos added so far and the number it aims to add.
     */
    int getNonChosenImageCurr;
    int getNonChosenImageTotal;
    /**
     * Grid rows bound since the grid last went idle, each with whether its photos were already
     * requested. The idle scroll handler fetches the rest and clears the list.
     */
    ArrayList<QueueItem> mQueueList;
    /**
     * Last scroll state seen; thumbnail and magnifier taps act only when it is idle.
     */
    int mScrollState;
    /**
     * Grid geometry, all fixed by the constructor from DimensionInfo: cells per row and page, and
     * cell, thumbnail, icon and margin sizes in pixels.
     */
    int imagePerRow;
    int imagePerPage;
    int rowPerPage;
    int gridSize;
    int thumbSize;
    int iconSize;
    int marginSize;
    int thumbPadding;
    int thumbRatio;
    int iconRatio;
    int galleryWidth;
    int galleryHeight;
    GridLayoutManager mLayoutManager;
    GalleryAdapter mAdapter;
    int checkIconSizeL;
    FrameModels frameList;
    /**
     * Per imageList index, whether the image's local file exists; checkImages builds it and
     * preCheck reads it by the same index.
     */
    boolean[] imageCheckList;
    Animation hideGallery;
    Animation showGallery;
    /**
     * Zero-length identity animation started when a slide ends, just before the gallery's margins
     * move it to its final place.
     */
    Animation fixFlicker;
    boolean tipShown;
    /**
     * Set by doResize when a resize returns no URL; preCheck then stays on the page and refreshes
     * the title instead of moving on.
     */
    boolean errorDecoding;
    /**
     * Pager position saved while the gallery is shown, so prevPressed can scroll the grid back to
     * it.
     */
    int galleryPosition;
    ProductInfo.InputSize productSizeLimit;
    /**
     * Time of the last bind of a row whose photos were not loaded; onBindViewHolder compares it
     * with thresholdT to throttle fetches.
     */
    long time = 0;
    long thresholdT = 60; // 60ms
    /**
     * Position of the cell bound most recently.
     */
    int currIndex;
    /**
     * Read per product from storage under productName + "StopShowManual". While it is false, the
     * manual page comes before the editor.
     */
    boolean stopShowManual;
    Gson gson;

    /**
     * Measured facts for one picked image, built by getImageDetail: decoded bounds, date text, ISO
     * speed and camera model.
     */
    class ImageDetail {
        int width;
        int height;
        String text;
        int image_ISO;
        String model_name;

        public ImageDetail(int width, int height, String text , int image_ISO , String model_name) {
            this.width = width;
            this.height = height;
            this.text = text;
            this.image_ISO = image_ISO;
            this.model_name = model_name;
        }
    }

    /**
     * A pager fetch request: first grid position, photo count, and status 0 pending or 1 in
     * flight.
     */
    public class GetImageItem {
        int index;
        int num;
        int status;

        public GetImageItem(int index, int num, int status) {
            this.index = index;
            this.num = num;
            this.status = status;
        }
    }

    /**
     * One resize job: source path, EXIF orientation, and status 0 pending or 1 running.
     */
    public class ResizeItem {
        String fullPath;
        int orientation;
        int status;

        public ResizeItem(String fullPath, int orientation, int status) {
            this.fullPath = fullPath;
            this.orientation = orientation;
            this.status = status;
        }
    }

    /**
     * A grid row seen during a scroll: its first position and whether its photos were already
     * requested.
     */
    public class QueueItem {
        int rowIndex;
        boolean checked;

        public QueueItem(int rowIndex, boolean checked) {
            this.rowIndex = rowIndex;
            this.checked = checked;
        }
    }

    /**
     * Reads the current product's limits and stored flags, fixes the grid geometry, and sets
     * chosen and total from the picked list. Any exception here restarts the app when an activity
     * is available.
     */
    public ChoosePhoto () {
        try {
            currentContext = this;
            gson = new Gson();
            mPageLayoutId = R.layout.choose_photo;
            mContentLayoutId = R.id.choose_photo_content;
            withHeader = true;
            withFooter = true;
            showNaviBar = false;
            productGroup = ProductInfo.curProduct.group;
            productName = ProductInfo.curProduct.productName;
            productSizeLimit = ProductInfo.curProduct.sizeLimit;
            stopShowManual = Main.localStorage.getBoolean(productName + "StopShowManual", false);
            replaceIdSet = ImageModels.getReplaceIdSet();

            imageListString = "";
            frameList = FrameModels.getInstance();
            // New image ids start at the frame list's last id so they do not fall below ids that
            // frames already use.
            initId = frameList.lastId;
            galleryShown = false;
            oneImageChosen = false;
            errorDecoding = false;
            tipShown = false;
            pageNumMax = ProductInfo.curProduct.limit.max;
            pageNumMin = ProductInfo.curProduct.limit.min;
            addNum = ProductInfo.curProduct.price.addNum;
            chosen = 0;
            total = 0;

            // Geometry for a page 1080 pixels wide: padding round(6.8)=7, width 1066, gridSize
            // round(355.3)=355, width snapped to 1065, then padding recomputed as round(7.5)=8, so
            // three cells and both paddings fill the page.
            thumbPadding = Math.round(DimensionInfo.layout.pageWidth * 0.0063f);
            galleryWidth = DimensionInfo.layout.pageWidth - thumbPadding * 2;
            imagePerRow = 3;
            gridSize = Math.round(galleryWidth / (float)imagePerRow);
            galleryWidth = gridSize * imagePerRow;
            thumbPadding = Math.round((DimensionInfo.layout.pageWidth - galleryWidth) / 2f);
            // With pageHeight 1920 and a header and footer of 150 each, this is 1920 - 300 - 16 =
            // 1604.
            galleryHeight = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight -
                    DimensionInfo.layout.footerHeight - thumbPadding * 2;
            // 1604 / 355 = 4.52, rounded up to 5, plus two extra rows gives 7 rows and 21 images
            // per page; imagePerPage bounds the fetch windows.
            rowPerPage = (int) Math.ceil(galleryHeight / (float) gridSize) + 2;
            imagePerPage = imagePerRow * rowPerPage;
            thumbRatio = 95;
            iconRatio = 25;
            // With gridSize 355: thumbnail 95% = 337, margin round(9)=9 on each side, icon 25% of
            // the thumbnail = 84. checkIconSizeL is a fifth of the page width, 216.
            thumbSize = Math.round(gridSize * thumbRatio / 100f);
            marginSize = Math.round((gridSize - thumbSize) / 2f);
            iconSize = Math.round(thumbSize * iconRatio / 100f);
            checkIconSizeL = Math.round(DimensionInfo.layout.pageWidth / 5f);
            // With no current album the page edits the picked list, using album index -1, uri
            // index 0 and an empty album id.
            albumIndex = AlbumModel.curAlbum == null ? -1 : 0;
            uriIndex = AlbumModel.curAlbum == null ? 0 : AlbumModel.curAlbum.uriIndex;
            albumID = AlbumModel.curAlbum == null ? "" : AlbumModel.curAlbum.bucketID;
            galleryShown = false;

            getImagesQueue = new ArrayList<>();
            imageList = ImageModels.getInstance();

            AppInfo.changeLayout = false;
            forceStopGetPhotoApi = false;
            getPhotosInProgress = false;

            // Books other than book5 start total at the stored page count, or raise the minimum by
            // addNum until it holds every picked image: minimum 20, step 10 and 27 images give 30.
            // Other products use the maximum.
            int minContent = pageNumMin;
            if (productGroup.equals("GROUP_BOOK") && !productName.equals("book5")) {
                if (ProductInfo.curProduct.pageNum != 0) {
                    minContent = ProductInfo.curProduct.pageNum;
                } else {
                    while (imageList.size() > minContent) {
                        minContent += addNum;
                    }
                }
            } else {
                minContent = pageNumMax;
            }

            chosen = imageList.size();
            total = minContent;
        } catch (Exception e) {
            FragmentActivity fActivity = getActivity();
            if (fActivity != null) {
                Util.restartApp(fActivity);
            }
        }
    }

    /**
     * Back: closes the full-screen gallery if it is open and returns the grid to the photo last
     * viewed; otherwise leaves the page.
     */
    void prevPressed () {
        if (galleryShown) {
            galleryShown = false;
            mGallery.startAnimation(hideGallery);
            mGallery.setClickable(false);
            if (mRecyclerView != null) {
                mRecyclerView.scrollToPosition(galleryPosition);
            }
        } else {
            goPrev();
        }
    }

    /**
     * In list mode, drops unchosen entries before leaving, since there the list holds the picks
     * themselves.
     */
    void goPrev () {
        if (albumIndex == -1) {
            updateImageList();
        }
        queueNum = resizeQueue.size();
        goPop();
    }

    /**
     * Leaves the page once work settles: stops further paging, then re-checks every 100 ms while
     * resizes are queued or a page fetch runs. Only then does it save the list, store total as the
     * product's page count and go back to the album list.
     */
    public void goPop () {
        forceStopGetPhotoApi = true;
        if (resizeQueue.size() > 0) {
            Main.mSpinner.start();
            // Starts a job when none is running, so a queue left with only waiting jobs still
            // drains.
            if (findResizeQueueIndex(1) == -1) {
                doResize();
            }
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    goPop();
                }
            }, 100);
        } else if (getPhotosInProgress) {
            Main.mSpinner.start();
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    goPop();
                }
            }, 100);
        } else {
            queueNum = 0;
            Main.localStorageW.putString(productName + "ImageList", gson.toJson(imageList)).apply();
            Util.updateLog("image list size: " + imageList.size());
            // The constructor reads pageNum on the next visit, so the page count grown here is
            // kept.
            ProductInfo.curProduct.pageNum = total;
            // Keeps the photos loaded so far on the album entry, so reopening the album can reuse
            // them.
            updatePreLoadList();
            Util.NewLogImg("ChoosePhoto", "Go Back", imageList.size());
            Main.mSpinner.stop();
            Main.navigate("ChooseAlbum", -1);
        }
    }

    /**
     * Copies the current gallery list into the album entry of the current album type, when the
     * index is within that type's array. A Google auto-backup album also takes the loaded count as
     * its size.
     */
    void updatePreLoadList () {
        switch (AlbumModel.curAlbumType) {
            case "Facebook":
                if (AlbumModel.curAlbumIndex < AlbumModel.fbArray.size()) {
                    AlbumModel.fbArray.get(AlbumModel.curAlbumIndex).preLoadList = new ArrayList<>(mGalleryList);
                }
                break;
            case "Instagram":
                if (AlbumModel.curAlbumIndex < AlbumModel.igArray.size()) {
                    AlbumModel.igArray.get(AlbumModel.curAlbumIndex).preLoadList = new ArrayList<>(mGalleryList);
                }
                break;
            case "Google":
                if (AlbumModel.curAlbumIndex < AlbumModel.picasaArray.size()) {
                    AlbumModel.picasaArray.get(AlbumModel.curAlbumIndex).preLoadList = new ArrayList<>(mGalleryList);
                    if (AppInfo.useGooglePhotoApi &&
                            AlbumModel.picasaArray.get(AlbumModel.curAlbumIndex).albumNameUnique.equals("AutoBackup") &&
                            AlbumModel.picasaArray.get(AlbumModel.curAlbumIndex).albumName.equals("Auto Backup")) {
                        AlbumModel.picasaArray.get(AlbumModel.curAlbumIndex).albumSize = mGalleryList.size();
                    }
                }
                break;
            case "Public":
                if (AlbumModel.curAlbumIndex < AlbumModel.publicArray.size()) {
                    AlbumModel.publicArray.get(AlbumModel.curAlbumIndex).preLoadList = new ArrayList<>(mGalleryList);
                }
                break;
        }
    }

    /**
     * Goes forward only after country data is loaded; getSupportCountry loads it and then calls
     * goNext again.
     */
    void goNext () {
        if (AppInfo.supportCountryInfo == null) {
            getSupportCountry();
        } else {
            errorDecoding = false;
            if (albumIndex == -1) {
                // Snapshot taken before unchosen entries are dropped, so restoreImageList can undo
                // the drop if the user stays.
                imageListString = gson.toJson(imageList);
                updateImageList();
            }
            queueNum = resizeQueue.size();
            preCheck();
        }
    }

    /**
     * Requests country data from the server with the app version and index. Success decodes the
     * reply; timeout and error decode the bundled AppInfo.countryConfig. complete stops the
     * spinner and re-enters goNext.
     */
    void getSupportCountry () {
        Main.mSpinner.start();
        Map<String, String> mParam = new HashMap<>(2);
        mParam.put("ver_no", "DROID_#_" + AppInfo.appVersion);
        mParam.put("app_index", AppInfo.appIndex);
        Util.ajaxArgs ajaxParams = new Util.ajaxArgs(ServerURL.GET_COUNTRY, mParam, null, 0);
        Util.ajax(ajaxParams, new Util.ajaxCallback() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void success(String data) {
                decodeCountryInfo(data);
            }

            @Override
            public void timeout(int count) {
                decodeCountryInfo(AppInfo.countryConfig);
            }

            @Override
            public void error(int status) {
                decodeCountryInfo(AppInfo.countryConfig);
            }

            @Override
            public void complete() {
                Main.mSpinner.stop();
                goNext();
            }
        });
    }

    /**
     * Builds AppInfo.supportCountryInfo from JSON: city and state type names, one countryItem per
     * country, and district sets keyed by the district object's keys.
     */
    void decodeCountryInfo (String data) {
        try {
            JSONObject countryJSON = new JSONObject(data);
            // supportCountryInfo is set before the arrays are read. Text that is not valid JSON,
            // or a later parse error, decodes the bundled config in its place.
            AppInfo.supportCountryInfo = new CountryInfo();
            JSONArray countryTypeObj = countryJSON.getJSONArray("cityType");
            for (int i = 0; i < countryTypeObj.length(); i++) {
                AppInfo.supportCountryInfo.cityType.add(countryTypeObj.getString(i));
            }
            JSONArray stateTypeObj = countryJSON.getJSONArray("stateType");
            for (int i = 0; i < stateTypeObj.length(); i++) {
                AppInfo.supportCountryInfo.stateType.add(stateTypeObj.getString(i));
            }
            JSONArray countrySetObj = countryJSON.getJSONArray("country");
            for (int i = 0; i < countrySetObj.length(); i++) {
                JSONObject countryObj = (JSONObject)countrySetObj.get(i);
                CountryInfo.countryItem item = new CountryInfo.countryItem(
                        countryObj.getString("name"),
                        countryObj.getString("abbr"),
                        countryObj.getBoolean("postCode"),
                        countryObj.getInt("cityType"),
                        countryObj.getInt("stateType"),
                        countryObj.getBoolean("select"),
                        countryObj.getString("code"),
                        countryObj.getInt("telLen")
                );
                // exc lists products excluded for the country; excludeProducts is set only when
                // the list is present and not empty.
                if (countryObj.has("exc")) {
                    JSONArray excluled = countryObj.getJSONArray("exc");
                    if (excluled.length() > 0) {
                        item.excludeProducts = new int[excluled.length()];
                        for (int j=0; j < excluled.length(); j++) {
                            item.excludeProducts[j] = excluled.getInt(j);
                        }
                    }
                }
                AppInfo.supportCountryInfo.countryFull.add(item);
            }
            JSONObject districtSetObj = countryJSON.getJSONObject("district");
            Iterator<String> districtSetKeys = districtSetObj.keys();
            while( districtSetKeys.hasNext() ) {
                String key = districtSetKeys.next();
                JSONArray districtArray = districtSetObj.getJSONArray(key);
                ArrayList<CountryInfo.districtItem> districts = new ArrayList<>();
                for (int i = 0; i < districtArray.length(); i++) {
                    JSONObject districtObj = districtArray.getJSONObject(i);
                    // A district without ename uses its name for both fields.
                    if (districtObj.has("ename")) {
                        districts.add(new CountryInfo.districtItem(districtObj.getString("name"), districtObj.getString("ename"), districtObj.getString("abbr")));
                    } else {
                        districts.add(new CountryInfo.districtItem(districtObj.getString("name"), districtObj.getString("name"), districtObj.getString("abbr")));
                    }
                }
                AppInfo.supportCountryInfo.district.add(new CountryInfo.districtSet(key, districts));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Retries once with the bundled config. The equality check ends the recursion when the
            // bundled config itself fails to parse.
            if (!data.equals(AppInfo.countryConfig)) decodeCountryInfo(AppInfo.countryConfig);
        }
    }

    /**
     * Step before the next page. It waits like goPop for resizes and fetches, then drops images
     * whose files are gone and queues a resize for any image still lacking output. With nothing
     * left to resize, it measures each image and picks the next page by product rules.
     */
    void preCheck () {
        forceStopGetPhotoApi = true;
        if (resizeQueue.size() > 0) {
            Main.mSpinner.start();
            if (findResizeQueueIndex(1) == -1) {
                doResize();
            }
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    preCheck();
                }
            }, 100);

        } else if (getPhotosInProgress) {
            Main.mSpinner.start();
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    preCheck();
                }
            }, 100);
        } else {
            updatePreLoadList();
            queueNum = 0;
            if (errorDecoding) {
                Main.mSpinner.stop();
                chosen = imageList.size();
                updateTitle();
            } else {
                // some image might be deleted
                checkImages();
                // The callback reads imageCheckList by each image's current index in the list.
                imageList.remove(new ImageModels.modelCallback() {
                    @Override
                    public boolean callback(ImageModels.ImageModel image) {
                        return !imageCheckList[imageList.indexOf(image)];
                    }
                });
                // A length mismatch means at least one file was missing; the user is told and sent
                // back.
                if (imageList.size() != imageCheckList.length) {
                    Main.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Alert("alert")
                                    .setMsg(wordingCurrent.choose_photo_checkImageIntegrityError)
                                    .setLeftButton(wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            goPrev();
                                        }
                                    })
                                    .show();
                        }
                    });
                } else {
                    // An image needs a resize when it has no URL yet. For canvas products it also
                    // needs one when the first filter variant or the "-ori" copy is missing on
                    // disk.
                    ArrayList<ImageModels.ImageModel> imgArray = imageList.filter(new ImageModels.modelCallback() {
                        @Override
                        public boolean callback(ImageModels.ImageModel img) {
                            boolean needsResize = img.URL == null;

                            if (productGroup.equals("GROUP_CANVAS")) {
                                boolean filter = !(new File(img.URL + "-" + AppInfo.filterType[0])).exists();
                                boolean ori = !(new File(img.URL + "-ori")).exists();
                                needsResize = needsResize || filter || ori;
                            }

                            return needsResize;
                        }
                    });
                    if (imgArray.size() > 0) {
                        Main.mSpinner.start();
                        for (int i = 0; i < imgArray.size(); i++) {
                            resizeQueue.add(new ResizeItem(imgArray.get(i).fullPath, imgArray.get(i).exifOrientation, 0));
                        }
                        // Resets the progress base so doResize's percent covers this new batch.
                        queueNum = resizeQueue.size();
                        doResize();
                        Util.setTimeout(new Util.timeoutCallback() {
                            @Override
                            public void runCallback() {
                                preCheck();
                            }
                        }, 100);
                    } else {
                        Main.localStorage.edit().putString(productName + "ImageList", gson.toJson(imageList)).apply();
                        Util.updateLog("image list size: " + imageList.size());
                        ProductInfo.curProduct.pageNum = total;
                        // getImageDetail adds one entry per image, using stored sizes for a file
                        // that cannot be opened, and idt is read by the same index as imageList.
                        ArrayList<ImageDetail> idt = getImageDetail();

                        // EXIF orientations 5 to 8 turn the image a quarter turn, so measured
                        // width and height are swapped to give the upright size.
                        for (int i = 0; i < imageList.size(); i++) {
                            int validWidth;
                            int validHeight;
                            if (imageList.get(i).exifOrientation <= 4) {
                                validWidth = idt.get(i).width;
                                validHeight = idt.get(i).height;
                            } else {
                                validWidth =  idt.get(i).height;
                                validHeight = idt.get(i).width;
                            }
                            String orientation;
                            // 4000x3000 gives round(3200) > 3000, so L. 3000x2800 fails both tests
                            // (2400 > 2800 and 2240 > 3000 are false), so S. An image is L or P
                            // only when one side is more than 1.25 times the other.
                            if (Math.round(validWidth * 0.8f) > validHeight) {
                                orientation = "L";
                            } else if (Math.round(validHeight * 0.8f) > validWidth) {
                                orientation = "P";
                            } else {
                                orientation = "S";
                            }
                            imageList.get(i).original_width = validWidth;
                            imageList.get(i).original_height = validHeight;
                            imageList.get(i).orientation = orientation;
                            imageList.get(i).image_ISO = idt.get(i).image_ISO;
                            // Scale of the resized copy to the upright original, for example 1000
                            // / 4000 = 0.25.
                            imageList.get(i).ratio = imageList.get(i).width / (float)validWidth;
                            // Keeps the date part before the first space of the dotted EXIF date
                            // text.
                            String textCoreLine = idt.get(i).text.split(" ").length > 0 ? idt.get(i).text.split(" ")[0] : "";
                            imageList.get(i).text = textCoreLine;
                            imageList.get(i).model_name = idt.get(i).model_name;
                        }

                        if (imageList.size() > 0) {
                            // A null replaceIdSet means normal picking; otherwise the replaced or
                            // inserted image goes straight to the preview.
                            if (replaceIdSet == null) {
                                // Keychains need an even number of images; other products pass
                                // this check with any count.
                                boolean pairValid = productGroup.equals("GROUP_KEYCHAIN") && (imageList.size() % 2) == 0 || !productGroup.equals("GROUP_KEYCHAIN");
                                if (pairValid) {
                                    String nextPage = "ImagePreview";
                                    // Products with more than one border color go through the
                                    // border page. The four named canvas products skip it when
                                    // canvas_padd_num is 1, storing border 0 as their default.
                                    if (BorderColorInfo.border.get(ProductInfo.curProduct.id).size() != 1) {
                                        if ((productName.equals("canvas2") ||
                                                productName.equals("canvas4") ||
                                                productName.equals("canvas4_US") ||
                                                productName.equals("canvas4_USsp")) && AppInfo.canvas_padd_num == 1) {
                                            nextPage = "ImagePreview";
                                            Main.localStorageW.putInt(productName + "DefaultBorder", 0).apply();
                                        } else {
                                            nextPage = "ChooseBorderColor";
                                        }
                                    }
                                    if (replaceIdSet != null) {
                                        nextPage = "ImagePreview";
                                    }
                                    // The product manual comes before the editor until the user stops it there.
                                    if (nextPage.equals("ImagePreview") && !stopShowManual) nextPage = "Manual";
                                    // Below the suggested page count the user is asked to add
                                    // more; a suggestNum of 0 turns the prompt off.
                                    if (ProductInfo.curProduct.price.suggestNum == 0 || total >= ProductInfo.curProduct.price.suggestNum) {
                                        Util.NewLogImg("ChoosePhoto", "Go Next", imageList.size());
                                        Main.mSpinner.stop();
                                        Main.navigate(nextPage, 1);
                                    } else {
                                        Main.mSpinner.stop();
                                        final String finalNextPage = nextPage;
                                        new Alert("confirm")
                                                .setMsg(String.format(Locale.US, wordingCurrent.choose_photo_suggestPageNumMsg,
                                                        ProductInfo.curProduct.price.suggestNum - 2, ProductInfo.curProduct.price.suggestNum))
                                                .setLeftButton(wordingCurrent.choose_photo_chooseMore, new Alert.AlertJListener() {
                                                    @Override
                                                    public void onClick() {
                                                        // Choose more restores the list and keeps the user
                                                        // on this page.
                                                        restoreImageList();
                                                    }
                                                })
                                                .setRightButton(wordingCurrent.choose_photo_noThanks, new Alert.AlertJListener() {
                                                    @Override
                                                    public void onClick() {
                                                        Main.navigate(finalNextPage, 1);
                                                    }
                                                })
                                                .show();
                                    }
                                } else {
                                    Main.mSpinner.stop();
                                    new Alert("alert")
                                            .setMsg(wordingCurrent.choose_photo_notPairWarn)
                                            .show();
                                    restoreImageList();
                                }
                            } else {
                                Util.NewLogImg("ChoosePhoto", "Go Next", imageList.size());
                                Main.navigate("ImagePreview", 1);
                            }
                        } else {
                            // With no images, the footer shines when three or more had been chosen
                            // before the check.
                            if (chosen >= 3) {
                                footerView.startAnimation(AnimationModel.ButtonShineQ());
                            }
                            Main.mSpinner.stop();
                            new Alert("alert")
                                    .setMsg(wordingCurrent.choose_photo_noImageWarn)
                                    .show();
                            restoreImageList();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only list mode has a snapshot. When it parses, it becomes both this page's list and the
     * shared instance; otherwise the shared instance is kept.
     */
    void restoreImageList () {
        if (albumIndex == -1) {
            ImageModels imageBackup = gson.fromJson(imageListString, new TypeToken<ImageModels>(){}.getType());
            imageList = ImageModels.getInstance();
            if (imageBackup != null) {
                imageList = imageBackup;
                ImageModels.updateInstance(imageBackup);
            }
        }
    }

    /**
     * Removes every entry whose chosen flag is false.
     */
    void updateImageList () {
        Util.updateLog("update image list");
        imageList.remove(new ImageModels.modelCallback() {
            @Override
            public boolean callback(ImageModels.ImageModel image) {
                return !image.chosen;
            }
        });
    }

    /**
     * Marks, per index, whether the image has a path and URL and whether its local file exists.
     * For remote images the local file is the URL up to its last hyphen.
     */
    void checkImages () {
        imageCheckList = new boolean[imageList.size()];
        for (int i=0; i<imageList.size(); i++) {
            String url = imageList.get(i).fullPath;
            boolean pathMissing = url == null || imageList.get(i).URL == null;

            if (!pathMissing) {
                if (url.contains("http://") || url.contains("https://")) {
                    url = imageList.get(i).URL.substring(0, imageList.get(i).URL.lastIndexOf("-"));
                }
                File file = new File(url);
                boolean imageExists = file.exists();
                imageCheckList[i] = imageExists;
            } else {
                imageCheckList[i] = false;
            }
        }
    }

    /**
     * Measures each picked image from disk, in list order, without decoding pixels. It reads EXIF
     * orientation, date, ISO and model, and swaps the stored width and height when the orientation
     * changes by a quarter turn.
     */
    ArrayList<ImageDetail> getImageDetail () {
        String[] tagArray = {ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_DIGITIZED};
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        ArrayList<ImageDetail> idt = new ArrayList<>();
        for (int i=0 ; i<imageList.size(); i++) {
            // Prefers the "-ori" copy next to the resized image and falls back to the source file;
            // remote sources use the URL up to its last hyphen.
            String URL = imageList.get(i).URL + "-ori";
            String fullPath = !imageList.get(i).fullPath.contains("http://") && !imageList.get(i).fullPath.contains("https://") ?
                    imageList.get(i).fullPath : imageList.get(i).URL.substring(0, imageList.get(i).URL.lastIndexOf("-"));
            File fileIn = new File(URL);
            if (!fileIn.exists()) {
                fileIn = new File(fullPath);
            }
            try {
                FileInputStream fis = new FileInputStream(fileIn);
                // inJustDecodeBounds fills only outWidth and outHeight, so the file is not decoded
                // into a bitmap.
                BitmapFactory.decodeFileDescriptor(fis.getFD(), null, decodeOptions);
                int width = decodeOptions.outWidth;
                int height = decodeOptions.outHeight;
                int image_ISO;
                String model_name;
                String imgDate = null;
                try {
                    ExifInterface exif = new ExifInterface(fileIn.getPath());
                    int orientation = -1;
                    // For JPEG paths the metadata reader is tried first. An unexpected failure
                    // there falls back to ExifInterface; a read that yields nothing leaves -1,
                    // which becomes normal.
                    if (!AppInfo.noMetaReader) {
                        if (URL.toLowerCase().contains(".jpg") || URL.toLowerCase().contains(".jpeg")) {
                            try {
                                com.drew.metadata.Metadata metadata = ImageMetadataReader.readMetadata(fileIn);
                                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                                if (directory != null) {
                                    try {
                                        orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                                    } catch (MetadataException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (ImageProcessingException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            }
                        } else {
                            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        }
                        orientation = orientation == -1 ? ExifInterface.ORIENTATION_NORMAL : orientation;
                    } else {
                        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    }
                    // Values outside the EXIF range 1 to 8 are treated as normal.
                    if (orientation == 0 || orientation >= 9) {
                        orientation = ExifInterface.ORIENTATION_NORMAL;
                    }
                    // When the new orientation and the stored one fall on different sides of 5,
                    // the stored size is swapped to match the turn.
                    if (orientation >= 5 && imageList.get(i).exifOrientation < 5 || orientation < 5 && imageList.get(i).exifOrientation >= 5) {
                        int tempWidth = imageList.get(i).width;
                        imageList.get(i).width = imageList.get(i).height;
                        imageList.get(i).height = tempWidth;
                    }
                    imageList.get(i).exifOrientation = orientation;
                    // Uses the first of DateTime and DateTimeDigitized that is present.
                    for (String s : tagArray) {
                        imgDate = exif.getAttribute(s);
                        if (imgDate != null) {
                            break;
                        }
                    }
                    // ISO defaults to 100 when the tag is missing.
                    image_ISO = exif.getAttributeInt("ISOSpeedRatings", 100);
                    model_name = exif.getAttribute(exif.TAG_MODEL);
                } catch (IOException e) {
                    e.printStackTrace();
                    image_ISO = 100;
                    model_name = "";
                }
                if (imgDate == null) {
                    imgDate = "";
                }
                if (model_name == null) {
                    model_name = "";
                }
                // Date separators become dots, so "YYYY:MM:DD hh:mm:ss" turns into "YYYY.MM.DD
                // hh.mm.ss".
                idt.add(new ImageDetail(width, height, imgDate.replaceAll("[/:-]", "."), image_ISO , model_name.trim()));
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                idt.add(new ImageDetail(imageList.get(i).original_width, imageList.get(i).original_height, "", 100, ""));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return idt;
    }

    /**
     * Handles a tap on grid or pager position index. It checks the pick limit, size and file type,
     * and calls updateCheckList for a valid pick or any tap on an already chosen photo; otherwise
     * it shows the matching alert.
     */
    void sizeCheck (int index) {
        // Counts entries with the chosen flag set, compared below against the product maximum.
        final int tryAddNum = imageList.filterNumber(new ImageModels.modelCallback() {
            @Override
            public boolean callback(ImageModels.ImageModel image) {
                return image.chosen;
            }
        });
        boolean imageChosen;
        AlbumModel.Photo photo = mGalleryList.get(index);
        if (albumIndex == -1) {
            imageChosen = imageList.get(index).chosen;
        } else {
            if (photo.fullPath.length() > 0) {
                imageChosen = findImageIndex(photo.fullPath) != -1;
                // The limit applies only to adding a new photo outside replace mode; the dialog
                // offers to go on to editing.
                if (replaceIdSet == null && !imageChosen && tryAddNum == pageNumMax) {
                    new Alert("confirm")
                            .setMsg(String.format(Locale.US, wordingCurrent.choose_photo_limitReachMsg, ProductInfo.curProduct.nameShort))
                            .setLeftButton(wordingCurrent.choose_photo_keepChoose)
                            .setRightButton(wordingCurrent.choose_photo_goEdit, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    goNext();
                                }
                            })
                            .show();
                    return;
                }
            } else {
                imageChosen = false;
            }
        }

        int width = photo.width;
        int height = photo.height;
        // Result 0 passes, -1 is too small, and 2 is below the print size.
        int checkResult = sizeCheckCore(width, height, photo.fullPath);
        boolean formatValid = true;
        if (photo.fullPath.contains("http://") || photo.fullPath.contains("https://")) {
            String mimeType;
            // Google photo paths carry their MIME type between the last "|" and the last end tag;
            // other remote paths use the type of the URL's extension.
            if (photo.fullPath.contains(AppInfo.GooglePhotoTagS) && photo.fullPath.contains(AppInfo.GooglePhotoTagE)) {
                int idxS = photo.fullPath.lastIndexOf("|");
                int idxE = photo.fullPath.lastIndexOf(AppInfo.GooglePhotoTagE);
                mimeType = photo.fullPath.substring(idxS + 1, idxE);
            } else {
                String extension = MimeTypeMap.getFileExtensionFromUrl(photo.fullPath).toLowerCase();
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            formatValid = mimeType != null && mimeType.startsWith("image");
        }

        // Canvas products accept only paths containing .jpg, .jpeg or .png.
        if (productGroup.equals("GROUP_CANVAS") &&
               (!photo.fullPath.toLowerCase().contains(".jpg") && !photo.fullPath.toLowerCase().contains(".jpeg") &&
                        !photo.fullPath.toLowerCase().contains(".png"))) {
            formatValid = false;
        }

        // The first time a photo is tapped while not chosen, an add-to-wishlist event goes to each
        // analytics logger. AppInfo.addToWishlist keeps this to once while the flag stays set.
        if (getContext() != null && !imageChosen) {
            if (!AppInfo.addToWishlist) {
                AppInfo.addToWishlist = true;
                String nameShort = ProductInfo.curProduct.nameShort;
                String productId = String.valueOf(ProductInfo.curProduct.productId);
                AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                Bundle bundle = new Bundle();
                bundle.putString("fb_content", nameShort);
                bundle.putString("fb_content_id", productId);
                logger.logEvent("fb_mobile_add_to_wishlist", bundle);
                if (AppInfo.useAppsFlyer) {
                    Map<String, Object> eventValues = new HashMap<>();
                    eventValues.put("af_content_type", nameShort);
                    eventValues.put("af_content_id", productId);
                    AppsFlyerLib.getInstance().trackEvent(getContext(), "af_add_to_wishlist", eventValues);
                }
                Bundle firebaseBundle = new Bundle();
                firebaseBundle.putString("item_name", nameShort);
                firebaseBundle.putString("item_id", productId);
                Main.mFirebaseAnalytics.logEvent("add_to_wishlist", firebaseBundle);
            }
        }

        // An already chosen photo toggles regardless of size or type, so it can always be
        // deselected.
        if (checkResult == 0 && formatValid || imageChosen) {
            updateCheckList(index);
        } else if (!formatValid) {
            new Alert("alert")
                    .setMsg(wordingCurrent.choose_photo_canvas_format_invalid)
                    .show();
        } else {
            // Too small only alerts. The other results ask for confirmation and apply the pick
            // only if the user continues.
            switch (checkResult) {
                case -1:
                    new Alert("alert")
                            .setMsg(String.format(Locale.US, wordingCurrent.choose_photo_sizeTooSmall, width, height))
                            .show();
                    break;
                case 1:
                    new Alert("confirm")
                            .setTitleText(wordingCurrent.choose_photo_sizeCheckTitle)
                            .setMsg(String.format(Locale.US, wordingCurrent.choose_photo_badAspectRatio, width, height))
                            .setLeftButton(wordingCurrent.choose_photo_sizeCheckCancel)
                            .setRightButton(wordingCurrent.choose_photo_sizeCheckContinue, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    updateCheckList(index);
                                }
                            })
                            .setDismissible(2)
                            .show();
                    break;
                case 2:
                    new Alert("confirm")
                            .setTitleText(wordingCurrent.choose_photo_sizeCheckTitle)
                            .setMsg(wordingCurrent.tx_reso_low)
                            .setLeftButton(wordingCurrent.choose_photo_sizeCheckCancel)
                            .setRightButton(wordingCurrent.tx_like_print, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    updateCheckList(index);
                                }
                            })
                            .setDismissible(2)
                            .show();
                    break;
            }
        }
    }

    /**
     * Orders the two sides, then checks them against the minimum and the product's print size.
     * With sizeMin 500 and limits 1200 by 1800: 1000x1500 gives 2, 400x3000 gives -1, and
     * 1500x2000 gives 0. Cloud paths use sizeMinCloud, and the Instagram new API returns 0 without
     * checks.
     */
    int sizeCheckCore (int shortSide, int longSide, String URL) {
        int result = 0;
        int sizeMin = AppInfo.sizeMin;
        if (shortSide >= longSide) {
            int temp = longSide;
            longSide = shortSide;
            shortSide = temp;
        }
        boolean isThroughCloud = URL.contains("http://") || URL.contains("https://");
        if (isThroughCloud) {
            sizeMin = AppInfo.sizeMinCloud;
        }
        int longSideLimit = productSizeLimit.longSize;
        int shortSideLimit = productSizeLimit.shortSize;
        if (!AppInfo.InstagramNewApi || !AlbumModel.curAlbumType.equals("Instagram")) {
            if (shortSide >= sizeMin && longSide >= sizeMin) {
                if (shortSide < shortSideLimit || longSide < longSideLimit) {
                    result = 2;
                }
            } else {
                result = -1;
            }
        }
        return result;
    }

    /**
     * Applies a pick or unpick at gallery position albumPos, then refreshes the cell and page and
     * recounts chosen and total. Album mode adds or removes list entries and their resize jobs;
     * list mode flips the chosen flag; replace mode swaps ids or replaces the target image.
     */
    void updateCheckList (final int albumPos) {
        final int tryAddNum = imageList.filterNumber(new ImageModels.modelCallback() {
            @Override
            public boolean callback(ImageModels.ImageModel image) {
                return image.chosen;
            }
        });

        boolean imageChosen;
        final AlbumModel.Photo image = mGalleryList.get(albumPos);
        int imageIndex = findImageIndex(image.fullPath);
        String path = image.fullPath;
        // In list mode the flag is flipped in place, except in replace mode.
        if (albumIndex == -1) {
            imageChosen = imageList.get(albumPos).chosen;
            if (replaceIdSet == null) {
                imageList.get(albumPos).chosen = !imageChosen;
            }
        } else {
            imageChosen = imageIndex != -1;
            // Adding past the maximum is refused, offering to go on to editing.
            if (replaceIdSet == null && !imageChosen && tryAddNum == pageNumMax) {
                new Alert("confirm")
                        .setMsg(String.format(Locale.US, wordingCurrent.choose_photo_limitReachMsg, ProductInfo.curProduct.nameShort))
                        .setLeftButton(wordingCurrent.choose_photo_keepChoose)
                        .setRightButton(wordingCurrent.choose_photo_goEdit, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                goNext();
                            }
                        })
                        .show();
                return;
            }
        }

        if (imageChosen) {
            if (replaceIdSet == null) {
                if (albumIndex != -1) {
                    // Pending jobs for the photo are dropped; a running one is left to finish, and
                    // doResize then finds no entry for its path.
                    for (int j = resizeQueue.size() - 1; j >= 0; j--) {
                        if (resizeQueue.get(j).fullPath.equals(imageList.get(imageIndex).fullPath) && resizeQueue.get(j).status != 1) {
                            resizeQueue.remove(j);
                        }
                    }
                    imageList.remove(imageIndex);
                }
            } else {
                if (!oneImageChosen) {
                    oneImageChosen = true;
                    // Replace mode with a photo already in the list: -999 means insert, which
                    // cannot use a listed photo, and the replaced photo itself cannot be picked.
                    final int replaceId = replaceIdSet[0];
                    if (replaceId == -999) {
                        new Alert("alert")
                                .setMsg(wordingCurrent.choose_photo_alreadyChosen)
                                .setLeftButton(wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        oneImageChosen = false;
                                    }
                                })
                                .show();
                    } else {
                        if (imageList.getById(replaceId).fullPath.equals(image.fullPath)) {
                            new Alert("alert")
                                    .setMsg(wordingCurrent.choose_photo_exchangeImageSame)
                                    .setLeftButton(wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            oneImageChosen = false;
                                        }
                                    })
                                    .show();
                        } else {
                            new Alert("confirm")
                                    .setMsg(wordingCurrent.choose_photo_exchangeImage)
                                    .setLeftButton(wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            oneImageChosen = false;
                                        }
                                    })
                                    .setRightButton(wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            // Swaps the two ids through a temporary -1. With
                                            // replaceId 4 and tapped id 7: 7 becomes -1, 4 becomes
                                            // 7, then -1 becomes 4, and swap holds [7, 4].
                                            int[] swap = new int[2];
                                            int replaceTempId = replaceId;
                                            int tempId = imageList.get(imageIndex).id;
                                            imageList.getById(tempId).id = -1;
                                            imageList.getById(replaceTempId).id = tempId;
                                            swap[0] = tempId;
                                            imageList.getById(-1).id = replaceTempId;
                                            swap[1] = replaceTempId;
                                            imageList.swap(replaceTempId, tempId);
                                            ImageModels.setReplaceIdSet(swap);
                                            oneImageChosen = false;
                                            goNext();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }
        } else {
            if (replaceIdSet == null) {
                if (albumIndex != -1) {
                    // A new photo in album mode is added and queued, and the resize chain is
                    // started if idle.
                    refreshImageList(image, 0);
                    if (findResizeQueueIndex(1) == -1) {
                        doResize();
                    }
                }
            } else {
                if (!oneImageChosen) {
                    oneImageChosen = true;
                    Main.mSpinner.start();
                    // A new photo in replace mode is resized on its own thread instead of through
                    // the queue, since the page moves on as soon as it is done.
                    new Thread (new Runnable() {
                        public void run() {
                            final Util.resizeOutParams resizeDetail = Util.resizeImage(image.fullPath, image.orientation, productGroup.equals("GROUP_CANVAS"), mView);
                            Main.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            Main.mSpinner.stop();
                            int index = -1;
                            if (resizeDetail.URL.length() == 0) {
                                new Alert("alert")
                                        .setTitleText(wordingCurrent.choose_photo_errorDecodeTitle)
                                        .setMsg(wordingCurrent.choose_photo_errorDecodeCurrentMsg)
                                        .setLeftButton(wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                            @Override
                                            public void onClick() {
                                                oneImageChosen = false;
                                            }
                                        })
                                        .show();
                            } else {
                                refreshImageList(image, 1);
                                // Takes the last entry with the same path.
                                for (int i = 0; i < imageList.size(); i++) {
                                    if (imageList.get(i).fullPath.equals(image.fullPath)) {
                                        index = i;
                                    }
                                }
                                if (index != -1) {
                                    imageList.get(index).width = resizeDetail.width;
                                    imageList.get(index).height = resizeDetail.height;
                                    imageList.get(index).URL = resizeDetail.URL;
                                    if (resizeDetail.valid) {
                                        goNext();
                                    } else {
                                        new Alert("alert")
                                                .setTitleText(wordingCurrent.choose_photo_unsupportFormatTitle)
                                                .setMsg(wordingCurrent.choose_photo_unsupportFormatCurrentMsg)
                                                .setLeftButton(wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                                    @Override
                                                    public void onClick() {
                                                        goNext();
                                                    }
                                                })
                                                .show();
                                    }
                                }
                            }
                            }
                            });
                        }
                    }).start();
                }
            }
        }

        if (mAdapter != null) {
            // Only a bound cell has a holder; updateCheck returns when it is null.
            mAdapter.updateCheck((ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(albumPos), albumPos);
        }
        // Refreshes the open pager page without resetting its zoom.
        PageFragment.updateCurrentView(true);

        if (replaceIdSet == null) {
            int temp = 0;
            for (int i = 0; i < imageList.size(); i++) {
                if (imageList.get(i).chosen) { temp += 1; }
            }

            int addNum = 0;
            // Books other than book5 grow total when picks exceed it: total 20, 23 picks and step
            // 10 give ceil(3/10)*10 = 10, so 30; with a maximum of 25 the step is cut to 5.
            if (productGroup.equals("GROUP_BOOK") && !productName.equals("book5")) {
                if (temp <= pageNumMax && temp >= pageNumMin && temp > total) {
                    addNum = (int)Math.ceil((temp - total) / (float)this.addNum) * this.addNum;
                    if (total + addNum > pageNumMax) {
                        addNum = pageNumMax - total;
                    }
                }
            }

            chosen = temp;
            total += addNum;
            updateTitle();
        }
    }

    /**
     * Starts the first waiting job: marks it running, updates the spinner's percent, and resizes
     * on a new thread. The result is written to the entry with the same path, or the entry is
     * dropped or unflagged on failure. Finishing removes the job on the UI thread and starts the
     * next.
     */
    synchronized void doResize () {
        final int i = findResizeQueueIndex(0);
        if (i != -1) {
            final ResizeItem item = resizeQueue.get(i);
            item.status = 1;
            final String imagePath = resizeQueue.get(i).fullPath;
            final int orientation = resizeQueue.get(i).orientation;
            // With queueNum 5 and 5 jobs left this shows (5 - 5 + 1) * 100 / 5 = 20.
            if (queueNum > 0) {
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Main.mSpinner.update(Math.round((queueNum - resizeQueue.size() + 1) * 100 / queueNum), wordingCurrent.choose_photo_processImage);
                    }
                });
            }
            new Thread (new Runnable() {
                public void run() {
                    Util.resizeOutParams resizeDetail = Util.resizeImage(imagePath, orientation, productGroup.equals("GROUP_CANVAS"), mView);
                    int index = -1;
                    int galleryIndex = -1;
                    for (int j = 0; j < imageList.size(); j++) {
                        if (imageList.get(j).fullPath.equals(imagePath)) {
                            index = j;
                            break;
                        }
                    }

                    for (int j = 0; j < mGalleryList.size(); j++) {
                        if (mGalleryList.get(j).fullPath.equals(imagePath)) {
                            galleryIndex = j;
                            break;
                        }
                    }

                    // A missing entry means the photo was unpicked while resizing; the result is
                    // discarded.
                    if (index != -1) {
                        if (resizeDetail.URL.length() == 0) {
                            errorDecoding = true;
                            // A failed photo not in the grid is unflagged or removed here. One in
                            // the grid is toggled off through updateCheckList after the alert.
                            if (galleryIndex == -1) {
                                if (albumIndex == -1) {
                                    imageList.get(index).chosen = false;
                                } else {
                                    synchronized (ChoosePhoto.this) {
                                        imageList.remove(index);
                                    }
                                }
                            }
                            final int finalIndex = index;
                            final int finalGalleryIndex = galleryIndex;
                            Main.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Alert("alert")
                                            .setTitleText(wordingCurrent.choose_photo_errorDecodeTitle)
                                            .setMsg(String.format(Locale.US, wordingCurrent.choose_photo_errorDecodeMsg, finalIndex + 1))
                                            .show();
                                    if (finalGalleryIndex != -1 && finalGalleryIndex < mGalleryList.size()) {
                                        updateCheckList(finalGalleryIndex);
                                    }
                                }
                            });
                        } else {
                            imageList.get(index).width = resizeDetail.width;
                            imageList.get(index).height = resizeDetail.height;
                            imageList.get(index).URL = resizeDetail.URL;
                            // An invalid format is reported, but the resized image stays in the
                            // list.
                            if (!resizeDetail.valid) {
                                final int finalIndex = index;
                                Main.mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Alert("alert")
                                                .setTitleText(wordingCurrent.choose_photo_unsupportFormatTitle)
                                                .setMsg(String.format(Locale.US, wordingCurrent.choose_photo_unsupportFormatMsg, finalIndex + 1))
                                                .show();
                                    }
                                });
                            }
                        }
                    }

                    // The rest runs on the UI thread, where picks and preCheck use the queue.
                    // The item itself is removed, not its index: the queue may have shrunk, for
                    // example through deselectAll, while this resize ran.
                    Main.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (ChoosePhoto.this) {
                                resizeQueue.remove(item);
                            }

                            // Chains to the next waiting job unless one is already running.
                            if (findResizeQueueIndex(1) == -1) {
                                doResize();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * After confirmation, clears the picks: list mode unflags every entry, album mode removes this
     * album's entries, and pending resize jobs are dropped. An empty book offers to reset its
     * frame list.
     */
    void deselectAll () {
        new Alert("confirm")
                .setMsg(wordingCurrent.choose_photo_deselectAllMsg)
                .setLeftButton(wordingCurrent.alert_cancel)
                .setRightButton(wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        Util.NewLog("ChoosePhoto", "Unselect All");
                        if (albumIndex == -1) {
                            for (int i = 0; i < imageList.size(); i++) {
                                if (imageList.get(i).chosen) {
                                    imageList.get(i).chosen = false;
                                }
                            }
                        } else {
                            imageList.remove(new ImageModels.modelCallback() {
                                @Override
                                public boolean callback(ImageModels.ImageModel item) {
                                    return item.albumName.equals(AlbumModel.curAlbum.albumNameUnique);
                                }
                            });
                        }

                        for (int i = resizeQueue.size() - 1; i >= 0; i--) {
                            // Guards the index in case the queue shrank during the loop.
                            if (i < resizeQueue.size() && resizeQueue.get(i).status != 1) {
                                resizeQueue.remove(i);
                            }
                        }
                        if (productGroup.equals("GROUP_BOOK")) {
                            int photoLeft = imageList.filterNumber(new ImageModels.modelCallback() {
                                @Override
                                public boolean callback(ImageModels.ImageModel image) {
                                    return image.chosen;
                                }
                            });
                            if (photoLeft == 0) {
                                new Alert("confirm")
                                        .setMsg(wordingCurrent.choose_photo_clearFrameList)
                                        .setLeftButton(wordingCurrent.choose_photo_clearFrameListNo)
                                        .setRightButton(wordingCurrent.choose_photo_clearFrameListOk, new Alert.AlertJListener() {
                                            @Override
                                            public void onClick() {
                                                frameList = FrameModels.resetInstance();
                                                // The book falls back to its minimum page count, and
                                                // the spine edit flag is cleared.
                                                total = pageNumMin;
                                                if (Main.localStorage.contains(productName + "SpineEdited")) {
                                                    Main.localStorageW.remove(productName + "SpineEdited").apply();
                                                }
                                                // The frame list is stored as its JSON followed
                                                // directly by its lastId.
                                                Main.localStorageW.putString(productName + "FrameList", gson.toJson(frameList) + frameList.lastId).apply();
                                                // List mode has nothing left to show, so the page
                                                // goes back.
                                                if (albumIndex == -1) {
                                                    prevPressed();
                                                }
                                            }
                                        })
                                        .show();
                            }
                        }

                        chosen = imageList.filterNumber(new ImageModels.modelCallback() {
                            @Override
                            public boolean callback(ImageModels.ImageModel image) { return image.chosen; }
                        });
                        updateTitle();
                        if (mAdapter != null) {
                            mAdapter.updateAllCheck();
                        }
                    }
                })
                .show();
    }

    /**
     * After confirmation, picks everything: list mode flags all entries; album mode adds this
     * album's unpicked photos until the list reaches total, on a worker thread.
     */
    void selectAll () {
        new Alert("confirm")
                .setMsg(wordingCurrent.choose_photo_selectAllMsg)
                .setLeftButton(wordingCurrent.alert_cancel)
                .setRightButton(wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        Util.NewLog("ChoosePhoto", "Select All");
                        if (albumIndex == -1) {
                            for (int i = 0; i < imageList.size(); i++) {
                                if (!imageList.get(i).chosen) {
                                    imageList.get(i).chosen = true;
                                }
                            }
                            chosen = imageList.size();
                            updateTitle();
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Main.mSpinner.start();
                            // With total 30, 12 listed, album size 50 and 5 listed from this
                            // album: quota 18 and 45 unpicked, so 18 photos are fetched.
                            int quotaLeft = total - imageList.size();
                            int unchosenSize = AlbumModel.curAlbum.albumSize - imageList.filterNumber(new ImageModels.modelCallback() {
                                @Override
                                public boolean callback(ImageModels.ImageModel image) {
                                    return image.albumName.equals(AlbumModel.curAlbum.albumNameUnique);
                                }
                            });
                            getNonChosenImageTotal = quotaLeft >= unchosenSize ? unchosenSize : quotaLeft;
                            getNonChosenImageCurr = 0;
                            // getNonChosenImage loads missing photos with a blocking call, so it
                            // runs off the UI thread. UI updates are posted back, and imageList and
                            // resizeQueue change under the page's lock, as the resizes change them.
                            new Thread (new Runnable() {
                                public void run() {
                                    getNonChosenImage();
                                    Main.mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Main.mSpinner.stop();
                                        }
                                    });
                                    // Starts the resize chain for the new entries if none is
                                    // running.
                                    if (findResizeQueueIndex(1) == -1) {
                                        doResize();
                                    }
                                    chosen = imageList.size();
                                    Main.mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateTitle();
                                            if (mAdapter != null) {
                                                mAdapter.updateAllCheck();
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                })
                .show();
    }

    /**
     * Walks the album in order and stops once the list reaches total. Cells not loaded yet are
     * fetched synchronously, and each photo with a valid type that is not yet listed is added and
     * queued. The spinner shows added over target, for example 6 of 18 as 600 / 18 = 33.
     */
    void getNonChosenImage () {
        for (int i = 0; i < AlbumModel.curAlbum.albumSize; i++) {
            if (imageList.size() >= total ) { break; }
            AlbumModel.Photo image;
            image = mGalleryList.get(i);
            if (image.fullPath.length() == 0) {
                image = Util.getImageSync(albumID, uriIndex, i);
                boolean formatValid = true;
                if (image.fullPath.contains("http://") || image.fullPath.contains("https://")) {
                    String mimeType;
                    if (image.fullPath.contains(AppInfo.GooglePhotoTagS) && image.fullPath.contains(AppInfo.GooglePhotoTagE)) {
                        int idxS = image.fullPath.lastIndexOf("|");
                        int idxE = image.fullPath.lastIndexOf(AppInfo.GooglePhotoTagE);
                        mimeType = image.fullPath.substring(idxS + 1, idxE);
                    } else {
                        String extension = MimeTypeMap.getFileExtensionFromUrl(image.fullPath).toLowerCase();
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }

                    formatValid = mimeType != null && mimeType.startsWith("image");
                }

                if (productGroup.equals("GROUP_CANVAS") &&
                        (!image.fullPath.toLowerCase().contains(".jpg") && !image.fullPath.toLowerCase().contains(".jpeg") &&
                                !image.fullPath.toLowerCase().contains(".png"))) {
                    formatValid = false;
                }

                if (findImageIndex(image.fullPath) == -1 && formatValid) {
                    refreshImageList(image, 0);
                    getNonChosenImageCurr += 1;
                    Main.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getNonChosenImageTotal == 0) {
                                Main.mSpinner.update(100, wordingCurrent.choose_photo_getImage);
                            } else {
                                Main.mSpinner.update(Math.round(getNonChosenImageCurr * 100 / getNonChosenImageTotal), wordingCurrent.choose_photo_getImage);
                            }
                        }
                    });
                }
            } else {
                boolean formatValid = true;

                if (image.fullPath.contains("http://") || image.fullPath.contains("https://")) {
                    String mimeType;
                    if (image.fullPath.contains(AppInfo.GooglePhotoTagS) && image.fullPath.contains(AppInfo.GooglePhotoTagE)) {
                        int idxS = image.fullPath.lastIndexOf("|");
                        int idxE = image.fullPath.lastIndexOf(AppInfo.GooglePhotoTagE);
                        mimeType = image.fullPath.substring(idxS + 1, idxE);
                    } else {
                        String extension = MimeTypeMap.getFileExtensionFromUrl(image.fullPath).toLowerCase();
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }

                    formatValid = mimeType != null && mimeType.startsWith("image");
                }

                if (productGroup.equals("GROUP_CANVAS") &&
                        (!image.fullPath.toLowerCase().contains(".jpg") && !image.fullPath.toLowerCase().contains(".jpeg") &&
                                !image.fullPath.toLowerCase().contains(".png"))) {
                    formatValid = false;
                }

                if (findImageIndex(image.fullPath) == -1 && formatValid) {
                    refreshImageList(image, 0);
                    getNonChosenImageCurr += 1;
                    Main.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getNonChosenImageTotal == 0) {
                                Main.mSpinner.update(100, wordingCurrent.choose_photo_getImage);
                            } else {
                                Main.mSpinner.update(Math.round(getNonChosenImageCurr * 100 / getNonChosenImageTotal), wordingCurrent.choose_photo_getImage);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds a list entry from a gallery photo. index 0 appends it and queues a resize; 1 replaces
     * the entry with the target id.
     */
    synchronized void refreshImageList (AlbumModel.Photo image, int index) {
        ImageModels.ImageModel image_item = new ImageModels.ImageModel();
        int newId;
        if (index == 0) {
            // Ids continue after the last entry but never fall below initId: with initId 12, an
            // empty list gives 12, last id 5 gives 12, and last id 20 gives 21.
            newId = imageList.size() > 0 ? imageList.last().id + 1 : 0;
            if (imageList.size() != 0 && newId >= initId) {
                image_item.id = newId;
            } else {
                image_item.id = initId;
            }
        } else {
            // Replace keeps the target id; insert (-999) takes the next id after the last entry.
            newId = replaceIdSet[0];
            if (newId == -999) {
                newId = imageList.last().id + 1;
            }
            image_item.id = newId;
        }
        image_item.fullPath = image.fullPath;
        image_item.thumbPath = image.thumbPath;
        image_item.original_width = image.width;
        image_item.original_height = image.height;
        image_item.exifOrientation = image.orientation;
        image_item.thumbOrientation = image.thumbOrientation;
        image_item.albumName = AlbumModel.curAlbum.albumNameUnique;
        image_item.isPublic = image.isPublic;
        if (index == 0) {
            imageList.add(image_item);
            resizeQueue.add(new ResizeItem(image.fullPath, image.orientation, 0));
        } else {
            imageList.replace(image_item);
        }
    }

    /**
     * Position of the first entry with the same fullPath, or -1.
     */
    int findImageIndex (String fullPath) {
        for (int i = 0; i < imageList.size(); i++) {
            if (imageList.get(i).fullPath.equals(fullPath)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Asks for a pager row fetch. A new row replaces any waiting requests, so only the newest
     * waits behind the in-flight one. The item is appended, every waiting item including it is
     * removed, then it is appended again. A row already queued is left as is.
     */
    void updateGetImagesQueue (final int i, final int num) {
        int queuedIndex = -1;
        for (int a = 0; a < getImagesQueue.size(); a++) {
            if (getImagesQueue.get(a).index == i) {
                queuedIndex = a;
                break;
            }
        }
        if (queuedIndex == -1) {
            getImagesQueue.add(new GetImageItem(i, num, 0));
            GetImageItem newItem = getImagesQueue.get(getImagesQueue.size() - 1);
            for (int a = getImagesQueue.size() - 1; a >= 0; a--) {
                // if queue item is not fetching, remove it
                if (getImagesQueue.get(a).status == 0) {
                    getImagesQueue.remove(a);
                }
            }
            getImagesQueue.add(newItem);
        }
        if (findGetImagesQueueIndex(1) == -1) {
            getImages();
        }
    }

    /**
     * Order matters: prices are read before the first title, and renderFooter redraws the title
     * once footerView exists. renderAlbum fills mGalleryList and mQueueList before the pager
     * adapter is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            getPriceInfo();
            renderHeader();
            renderAlbum();
            renderFooter();
            renderGallery();
            Util.NewLog("ChoosePhoto", "Photo Ready");
        } catch (Exception e) {
            FragmentActivity fActivity = getActivity();
            if (fActivity != null) {
                Util.restartApp(fActivity);
            }
        }
        return mView;
    }

    /**
     * Detaches both adapters so the recycler and pager stop holding this page's views.
     */
    @Override
    public void onDestroyView () {
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mAdapter = null;
        }
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
            vAdapter = null;
        }
        super.onDestroyView();
    }

    /**
     * Price defaults used when no matching price entry is found.
     */
    String dollarSign = "$";
    float setPrice = 46.0f;
    float surplusPrice = 10.0f;
    String currencyCode = "USD";
    /**
     * Picks the price entry for the country of the active address, or the stored geo country, from
     * the product's price list in appCaps.
     */
    void getPriceInfo () {
        AddressModels list = Util.loadAddressList();
        String countryCode;
        if (list.size() > 0 && list.getById(list.activeId) != null) {
            countryCode = list.getById(list.activeId).countryCode;
        } else {
            countryCode = Main.localStorage.getString("geoCountry", "");
        }

        if (AppInfo.appCaps != null) {
            try {
                JSONArray priceSet = null;
                switch (productName) {
                    case "canvas":
                    case "canvas_US":
                        priceSet = new JSONArray(AppInfo.appCaps.getString("global_price_info"));
                        break;
                    case "canvas_USsp":
                        priceSet = new JSONArray(AppInfo.appCaps.getString("global_price_info_s"));
                        break;
                    case "canvas2":
                        priceSet = new JSONArray(AppInfo.appCaps.getString("global_price_info2"));
                        break;
                    case "canvas3":
                        priceSet = new JSONArray(AppInfo.appCaps.getString("global_price_info3"));
                        break;
                    case "canvas4":
                    case "canvas4_US":
                        priceSet = new JSONArray(AppInfo.appCaps.getString("global_price_info4"));
                        break;
                    case "canvas4_USsp":
                        priceSet = new JSONArray(AppInfo.appCaps.getString("global_price_info4_s"));
                        break;
                    case "canvas5":
                        priceSet = new JSONArray(AppInfo.appCaps.getString("global_price_info5"));
                        break;
                    case "canvas6":
                        priceSet = new JSONArray(AppInfo.appCaps.getString("global_price_info6"));
                        break;
                }

                for (int i=0; priceSet != null && i < priceSet.length(); i++) {
                    JSONObject priceInfo = priceSet.getJSONObject(i);
                    String priceCountry = priceInfo.getString("code");
                    // An exact country match ends the search. A US entry is taken meanwhile and
                    // kept when no exact match follows. Without appCaps or a price set for the
                    // product, the 46 / 10 USD defaults stay.
                    if (priceCountry.equals(countryCode) || priceCountry.equals("US")) {
                        dollarSign = priceInfo.getString("sign");
                        // Keeps only the last character of the sign, so "US$" becomes "$".
                        dollarSign = dollarSign.substring(dollarSign.length() - 1);
                        setPrice = (float)priceInfo.getDouble("set");
                        surplusPrice = (float)priceInfo.getDouble("surplus");
                        currencyCode = priceInfo.getString("currency");
                        if (priceCountry.equals(countryCode)) {
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The header's Next button is shown only outside replace mode.
     */
    void renderHeader () {
        Header header = mView.findViewById(R.id.choose_photo_header);
        header.setPrevButton(R.string.choose_photo_headerPrev, new Header.HeaderListener() {
            @Override
            public void onClick() {
                prevPressed();
            }
        });
        if (replaceIdSet == null) {
            header.setNextButton(wordingCurrent.choose_photo_headerNext, new Header.HeaderListener() {
                @Override
                public void onClick() {
                    goNext();
                }
            });
        }
        updateTitle();
    }

    /**
     * Builds the header title from chosen, total and the product group, and for products without
     * pages also the footer price.
     */
    void updateTitle () {
        String title;
        Header header = mView.findViewById(R.id.choose_photo_header);
        if (replaceIdSet == null) {
            boolean pagedProduct = productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK");
            if (pagedProduct) {
                if (chosen == 0) {
                    title = wordingCurrent.choose_photo_headerTitleOtherCover;
                } else if (chosen == pageNumMax) {
                    title = wordingCurrent.choose_photo_headerTitleComplete;
                } else {
                    int pageNum = 1;
                    String pageStr = "";
                    if (productGroup.equals("GROUP_CALENDAR")) {
                        // Calendars use two photos per page: 5 picks give page ceil(2.5)=3, front
                        // side.
                        pageNum = (int) Math.ceil(chosen / 2f);
                        pageStr = chosen % 2 == 1 ? wordingCurrent.choose_photo_hearderTitleFront : wordingCurrent.choose_photo_hearderTitleBack;
                        title = String.format(Locale.US, wordingCurrent.choose_photo_hearderTitleCalendar, pageNum, pageStr);
                    } else {
                        // One below total is the back cover. Otherwise parity picks the right or
                        // left page, reversed for book3; 5 picks in another book give left.
                        boolean isEnd = chosen == total - 1;
                        if (isEnd) {
                            title = wordingCurrent.choose_photo_headerTitleOtherBackCover;
                        } else {
                            boolean isFront;
                            if (productName.equals("book3")) {
                                isFront = chosen % 2 == 1;
                            } else {
                                isFront = chosen % 2 == 0;
                            }
                            pageStr = isFront ? wordingCurrent.choose_photo_hearderTitleBookRight : wordingCurrent.choose_photo_hearderTitleBookLeft;
                            title = String.format(Locale.US, wordingCurrent.choose_photo_hearderTitleBook, chosen, pageStr);
                        }
                    }
                }
                // A second line shows picks over total.
                title += "\n" + String.format(Locale.US, wordingCurrent.choose_photo_headerTitleAdd, chosen, total);
            } else {
                if (productGroup.equals("GROUP_PHOTOSTICKER")) {
                    title = String.format(Locale.US, wordingCurrent.choose_photo_headerTitlePhotosticker, chosen);
                } else if (productGroup.equals("GROUP_KEYCHAIN")) {
                    String side = chosen % 2 == 0 ? wordingCurrent.choose_photo_hearderTitleFront : wordingCurrent.choose_photo_hearderTitleBack;
                    // Keychains use two photos each: 3 picks give floor(1.5)+1 = 2, back side.
                    title = String.format(Locale.US, wordingCurrent.choose_photo_headerTitleKeychain, (int) Math.floor(chosen / 2) + 1, side);
                } else {
                    title = String.format(Locale.US, wordingCurrent.choose_photo_headerTitlePhoto, chosen);
                }
            }

            // the price footer is only shown for products without pages
            if (!pagedProduct && footerView != null) {
                // Currencies listed in currency_limit are shown without decimals.
                String priceUnit = "%.2f ";
                try {
                    JSONArray currencyLimits = new JSONArray(AppInfo.appCaps.getString("currency_limit"));
                    for (int i = 0; i < currencyLimits.length(); i++) {
                        if (currencyLimits.getJSONObject(i).getString("currency").equals(currencyCode)) {
                            priceUnit = "%.0f ";
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String price;
                String footer;
                // Counts prints: a picked image placed in a frame counts that frame's count,
                // tripled for the three icon borders; an image not in any frame counts one.
                int printCount = 0;
                for (int j = 0; j < imageList.size(); j++) {
                    if (imageList.get(j).chosen) {
                        int imgId = imageList.get(j).id;
                        boolean set = false;
                        for (int i = 0; i < frameList.size(); i++) {
                            if (frameList.get(i).contentImg != null) {
                                if (frameList.get(i).contentImg.indexOf(imgId) != -1) {
                                    String borderName = frameList.get(i).layout.borderName;

                                    boolean isIcon = borderName.equals("canvas20x20-icon-3x1") ||
                                            borderName.equals("canvas20x30-icon-port3x1") ||
                                            borderName.equals("canvas20x30-icon-land3x1");
                                    printCount = printCount + (isIcon ? frameList.get(i).count * 3 : frameList.get(i).count);
                                    set = true;
                                }
                            }
                            if (set) { break; }
                        }
                        if (!set) {
                            printCount = printCount + 1;
                        }
                    }
                }
                // Under three prints the footer shows the set price and how many prints are
                // missing. With JP and singleJP it shows a third of the set price, for example 46
                // / 3 as 15.33.
                if (printCount < 3) {
                    String country = Main.localStorage.getString("receiverCountry", Main.localStorage.getString("geoCountry", "US"));
                    if (country.equals("JP") && AppInfo.singleJP) {
                        price = dollarSign + String.format(Locale.US, priceUnit, setPrice / 3f);
                        footer = String.format(Locale.US, wordingCurrent.choose_photo_footer_next, price);
                    } else {
                        price = dollarSign + String.format(Locale.US, priceUnit, setPrice);
                        footer = String.format(Locale.US, wordingCurrent.choose_photo_footer_more, 3 - printCount, price);
                    }
                    SpannableString ss = new SpannableString(footer);
                    // The text after the first line break is drawn at 75% size.
                    ss.setSpan(new RelativeSizeSpan(0.75f), footer.indexOf("\n"), footer.length(), 0);
                    footerView.clearAnimation();
                    footerView.setText(ss);
                } else {
                    price = currencyCode.equals("JPY") ? dollarSign + String.format(Locale.US, priceUnit, surplusPrice) : dollarSign + String.format(Locale.US, priceUnit, surplusPrice);
                    footer = String.format(Locale.US, wordingCurrent.choose_photo_footer_next, price);
                    SpannableString ss = new SpannableString(footer);
                    ss.setSpan(new RelativeSizeSpan(0.75f), footer.indexOf("\n"), footer.length(), 0);
                    footerView.clearAnimation();
                    footerView.setText(ss);
                    footerView.startAnimation(AnimationModel.ButtonShineQ());
                }
            }
        } else {
            // In replace mode the title only tells insert (-999) from replace.
            title = replaceIdSet[0] == -999 ? wordingCurrent.choose_photo_insertImage : wordingCurrent.choose_photo_replaceImage;
        }

        header.setTitle(title);
    }

    /**
     * Sizes the footer, makes a tap on it act as Next, and redraws the title now that footerView
     * exists.
     */
    void renderFooter () {
        footerView = mView.findViewById(R.id.choose_photo_footer);
        footerView.setHeight(DimensionInfo.layout.footerHeight);
        footerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        footerView.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                view.startAnimation(AnimationModel.filterClick());
                goNext();
            }
        });
        updateTitle();
    }

    /**
     * Places the full-screen gallery just below the page, and builds the show and hide slides that
     * move it by its height.
     */
    void renderGallery () {
        int galleryHeight = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight;
        mGallery = mView.findViewById(R.id.choose_photo_gallery);
        mViewPager = mView.findViewById(R.id.choose_photo_viewpager);
        vAdapter = new ViewPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(vAdapter);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mGallery.getLayoutParams();
        params.height = galleryHeight;
        // The top margin of pageHeight keeps the gallery off screen until shown.
        params.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
        mGallery.setLayoutParams(params);

        showGallery = new TranslateAnimation(0, 0, 0, -galleryHeight);
        showGallery.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showGallery.setInterpolator(new AccelerateInterpolator(1.0f));
        showGallery.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A translate animation does not move the view's layout, so the margin is changed
                // when it ends; starting fixFlicker first replaces the finished slide before the
                // view moves.
                mGallery.startAnimation(fixFlicker);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mGallery.getLayoutParams();
                params.setMargins(0, DimensionInfo.layout.headerHeight, 0, 0);
                mGallery.setLayoutParams(params);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        hideGallery = new TranslateAnimation(0, 0, 0, galleryHeight);
        hideGallery.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideGallery.setInterpolator(new AccelerateInterpolator(1.0f));
        hideGallery.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                mGallery.startAnimation(fixFlicker);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mGallery.getLayoutParams();
                params.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
                mGallery.setLayoutParams(params);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        fixFlicker = new TranslateAnimation(0, 0, 0, 0);
        fixFlicker.setDuration(0);
    }

    /**
     * Sets up the grid, its scroll handling and the cell list for the current mode, restores the
     * last scroll position, and starts Facebook paging when needed.
     */
    void renderAlbum () {
        mRecyclerView = mView.findViewById(R.id.choose_photo_content);
        mRecyclerView.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
        // Improve performance
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new GridLayoutManager(getContext(), imagePerRow);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new GalleryAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                super.onScrollStateChanged(recyclerView, scrollState);

                // Taps check this state to ignore touches during scrolling.
                mScrollState = scrollState;
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    int direction = 1;
                    // When scrolling stops, rows bound in the last rowPerPage entries are fetched
                    // if not yet requested. The direction follows the last two row indexes: with
                    // 10 rows seen and 7 per page, scrolling down reads entries 3 to 9, scrolling
                    // up reads 9 down to 3, and negative indexes are skipped.
                    int index = (mQueueList.size() - 1) - rowPerPage + 1;
                    if (mQueueList.size() > 1) {
                        if (mQueueList.get(mQueueList.size() - 1).rowIndex > mQueueList.get(mQueueList.size() - 2).rowIndex) {
                            index = (mQueueList.size() - 1) - rowPerPage + 1;
                            direction = 1;
                        } else {
                            index = (mQueueList.size() - 1);
                            direction = -1;
                        }
                    }

                    for (int i = 0; i < rowPerPage; i++) {
                        int j = index + i * direction;
                        if (j < 0) { continue; }
                        final int rowStart = mQueueList.get(j).rowIndex;
                        boolean checked = mQueueList.get(j).checked;
                        if (!checked) {
                            Util.getImage getImage = new Util.getImage(new Util.getImage.AsyncResponse() {
                                public void processFinish(AlbumModel.Photo[] image) {
                                    if (image != null) {
                                        for (int j = 0; j < image.length; j++) {
                                            if (rowStart + j >= mGalleryList.size()) { continue; }
                                            if (image[j] == null) { continue; }
                                            if (mAdapter == null) { return; }
                                            mGalleryList.set(rowStart + j, image[j]);
                                            mAdapter.notifyItemChanged(rowStart + j);
                                        }
                                    }
                                }
                            });
                            // Each request loads one row: imagePerRow photos from rowStart.
                            getImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Util.customArgs(uriIndex, albumID, rowStart, imagePerRow));
                        }
                    }

                    mQueueList.clear();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mLayoutManager != null) {
                    int firstVisible = mLayoutManager.findFirstVisibleItemPosition();
                    int lastVisible = mLayoutManager.findLastVisibleItemPosition();
                    // Saves a start position about half a page above the middle of the screen:
                    // first 30 and last 50 with 7 rows of 3 give 40 - 7 = 33, floored at 0.
                    int lastPageInitPos = ( firstVisible + lastVisible ) / 2 - ( rowPerPage - 2 ) * imagePerRow / 2;
                    if (AlbumModel.curAlbum != null) {
                        AlbumModel.curAlbum.position = lastPageInitPos < 0 ? 0 : lastPageInitPos;
                    }
                }
            }
        });

        if (albumIndex == -1) {
            prepareData(imageList.size());
        } else {
            prepareData(AlbumModel.curAlbum.albumSize);

            // Photos loaded on an earlier visit replace the placeholders.
            if (AlbumModel.curAlbum.preLoadList.size() > 0) {
                mGalleryList = new ArrayList<>(AlbumModel.curAlbum.preLoadList);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                if (vAdapter != null) {
                    vAdapter.notifyDataSetChanged();
                }
            }

            if (mGalleryList.size() > 0) {
                // A saved position inside the list is restored, and it also centres the initial
                // fetch window in onBindViewHolder.
                if (AlbumModel.curAlbum.position >= 0 && AlbumModel.curAlbum.position < mGalleryList.size()) {
                    albumInitPosition = AlbumModel.curAlbum.position;
                    mRecyclerView.scrollToPosition(AlbumModel.curAlbum.position);
                } else {
                    albumInitPosition = 0;
                }
            }
        }

        if (AlbumModel.curAlbumType.equals("Facebook") && !AlbumModel.curAlbum.preLoadListDone) {
            getFBPhotos("", 0);
        }

        // Created after the grid is set up; the bind and idle-scroll handlers use it.
        mQueueList = new ArrayList<>();
    }

    /**
     * Grid position the fetch window centres on; bound rows within imagePerPage of it load without
     * throttling.
     */
    static int albumInitPosition;

    /**
     * List mode copies each picked image into a gallery photo; album mode makes num empty
     * placeholders that fetches fill in.
     */
    void prepareData (int num) {
        if (mGalleryList != null) {
            mGalleryList.clear();
        }
        mGalleryList = new ArrayList<>();
        if (albumIndex == -1) {
            for (int i = 0; i < num; i++) {
                ImageModels.ImageModel image = imageList.get(i);
                AlbumModel.Photo photo = new AlbumModel.Photo(image.fullPath, image.thumbPath, image.original_width, image.original_height, image.exifOrientation, image.thumbOrientation, true);
                mGalleryList.add(photo);
            }
        } else {
            if (num > 0) {
                for (int i = 0; i < num; i++) {
                    AlbumModel.Photo photo = new AlbumModel.Photo("", "", 0, 0, 1, 1, false);
                    mGalleryList.add(photo);
                }
            }
        }
        Util.updateLog("Render gallery with size " + num + " from album" + albumIndex);
    }

    /**
     * Loads an album's photos through the Graph API in pages of 100, writing them into the gallery
     * from index and following the after cursor until no next page remains or leaving stops it. An
     * expired or missing token shows an alert that sends the user to reauthorise.
     */
    void getFBPhotos (String next, final int index) {
        if (AccessToken.getCurrentAccessToken() != null && (AccessToken.getCurrentAccessToken() == null || !AccessToken.getCurrentAccessToken().isExpired())) {
            if (!forceStopGetPhotoApi) {
                String extraPath = "/" + albumID + "?fields=photos.";
                String nextFeed = "";
                if (next.length() == 0) {
                    nextFeed = extraPath + "limit(" + 100 + "){id,width,height,images,picture}";
                } else {
                    nextFeed = extraPath + "after(" + next + ").limit(" + 100 + "){id,width,height,images,picture}";
                }
                getPhotosInProgress = true;
                new GraphRequest(AccessToken.getCurrentAccessToken(), nextFeed, null, HttpMethod.GET, new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        try {
                            JSONObject photosObj = response.getJSONObject().getJSONObject("photos");
                            JSONArray photoArray = photosObj.getJSONArray("data");
                            for (int i = 0; i < photoArray.length(); i++) {
                                JSONArray images = photoArray.getJSONObject(i).getJSONArray("images");
                                // The first image entry is used as the full photo and the last as
                                // the thumbnail; a width above 0 sets the photo's final flag.
                                JSONObject maxImageProp = images.getJSONObject(0);
                                String maxImageURL = maxImageProp.getString("source");
                                int width = maxImageProp.getInt("width");
                                int height = maxImageProp.getInt("height");
                                String minImageURL = images.getJSONObject(images.length() - 1).getString("source");
                                // Photos beyond the placeholder count are dropped.
                                if (index + i < mGalleryList.size()) {
                                    mGalleryList.set(index + i, new AlbumModel.Photo(maxImageURL, minImageURL, width, height, 1, 1, width > 0));
                                    if (mAdapter != null) {
                                        mAdapter.notifyItemChanged(index + i);
                                    }
                                }
                            }
                            JSONObject paging = photosObj.getJSONObject("paging");
                            getPhotosInProgress = false;
                            if (paging.has("next")) {
                                if (!forceStopGetPhotoApi) {
                                    String next = paging.getJSONObject("cursors").getString("after");
                                    getFBPhotos(next, index + photoArray.length());
                                }
                            } else {
                                // The last page marks the album as fully loaded, so later visits
                                // skip paging.
                                if (AlbumModel.curAlbumIndex < AlbumModel.fbArray.size()) {
                                    AlbumModel.fbArray.get(AlbumModel.curAlbumIndex).preLoadListDone = true;
                                }
                            }
                        } catch (Exception e) {
                            getPhotosInProgress = false;
                        }
                    }
                }).executeAsync();
            }
        } else {
            Main.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Alert("alert")
                            .setMsg(String.format(Locale.US, wordingCurrent.alert_token_expired, AlbumModel.curAlbumType))
                            .setLeftButton(wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    AppInfo.refreshAuthToken = true;
                                    Main.navigate("ChooseAlbum", -1);
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * Appends the next page of a Google or public album while a pagination token remains. A burst
     * fetches up to googlePhotoPreLoadStep pages in a row, counted down by preLoadNum, and stops
     * early on leaving.
     */
    void getPhotosRecursive (final int type) {
        if (AlbumModel.curAlbum.googlePagination.length() > 0 && !getPhotosInProgress && !forceStopGetPhotoApi) {
            if (AlbumModel.curAlbum.preLoadNum == 0) {
                AlbumModel.curAlbum.preLoadNum = AppInfo.googlePhotoPreLoadStep;
            }
            getPhotosInProgress = true;
            Util.getImage getImage = new Util.getImage(new Util.getImage.AsyncResponse() {
                public void processFinish(AlbumModel.Photo[] image) {
                    if (image != null) {
                        for (int i = 0; i < image.length; i++) {
                            if (image[i] != null) {
                                boolean push = true;
                                // For Google pages, the first photo is dropped when its path from
                                // the Google tag onward matches the last listed photo.
                                if (i == 0 && mGalleryList.size() > 0 && type == 0) {
                                    // skip the first photo if it repeats the last one already listed
                                    String fullPath = image[i].fullPath;
                                    String lastFullPath = mGalleryList.get(mGalleryList.size() - 1).fullPath;
                                    int fullPathS = fullPath.lastIndexOf(AppInfo.GooglePhotoTagS);
                                    int lastFullPathS = lastFullPath.lastIndexOf(AppInfo.GooglePhotoTagS);
                                    if (fullPathS > 0 && lastFullPathS > 0) {
                                        fullPath = fullPath.substring(fullPathS);
                                        lastFullPath = lastFullPath.substring(lastFullPathS);
                                        push = !fullPath.equals(lastFullPath);
                                    }
                                }
                                if (push) {
                                    mGalleryList.add(image[i]);
                                }
                            }
                        }
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        if (vAdapter != null) {
                            vAdapter.notifyDataSetChanged();
                        }
                    }
                    getPhotosInProgress = false;

                    AlbumModel.curAlbum.preLoadNum -= 1;
                    if (AlbumModel.curAlbum.googlePagination.length() == 0) {
                        AlbumModel.curAlbum.preLoadNum = 0;
                    }
                    if (!forceStopGetPhotoApi) {
                        if (AlbumModel.curAlbum.preLoadNum > 0) {
                            getPhotosRecursive(type);
                        }
                    } else {
                        AlbumModel.curAlbum.preLoadNum = 0;
                    }
                }
            });
            getImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Util.customArgs(uriIndex, albumID, 0, 0, true));
        }
    }

    /**
     * First resize job with the given status, or -1.
     */
    int findResizeQueueIndex (int status) {
        for (int i = 0; i < resizeQueue.size(); i++) {
            if (resizeQueue.get(i).status == status) { return i; }
        }
        return -1;
    }

    int findGetImagesQueueIndex (int status) {
        for (int i = 0; i < getImagesQueue.size(); i++) {
            if (getImagesQueue.get(i).status == status) { return i; }
        }
        return -1;
    }

    /**
     * Runs the first waiting pager request: loads its photos into the gallery, refreshes the open
     * page, and chains through removeImageQueue. A start past the album's end is removed without a
     * fetch.
     */
    void getImages () {
        int queueIndex = findGetImagesQueueIndex(0);
        if (queueIndex != -1) {
            getImagesQueue.get(queueIndex).status = 1;
            final int index = getImagesQueue.get(queueIndex).index;
            final int num = getImagesQueue.get(queueIndex).num;
            if (index < AlbumModel.curAlbum.albumSize) {
                Util.getImage getImage = new Util.getImage(new Util.getImage.AsyncResponse() {
                    public void processFinish(AlbumModel.Photo[] image) {
                        if (image != null) {
                            for (int i = 0; i < image.length; i++) {
                                if (index + i >= mGalleryList.size()) { continue; }
                                if (image[i] != null) mGalleryList.set(index + i, image[i]);
                            }
                        }
                    PageFragment.updateCurrentView(false);
                    removeImageQueue();
                    }
                });
                getImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Util.customArgs(uriIndex, albumID, index, num));
            } else {
               removeImageQueue();
            }
        }
    }

    /**
     * Drops the finished in-flight request and starts the next waiting one.
     */
    void removeImageQueue() {
        int queueIndex = findGetImagesQueueIndex(1);
        if (queueIndex != -1) {
            getImagesQueue.remove(queueIndex);
        }
        getImages();
    }

    /**
     * Views of one grid cell: the thumbnail, magnifier icon, check mark and size warning.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private PicassoView img;
        private PicassoView mag;
        private TextView check;
        private TextView warn;
        private String imagePath;

        private ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            img = root.findViewById(R.id.choose_photo_img);
            mag = root.findViewById(R.id.choose_photo_mag);
            check = root.findViewById(R.id.choose_photo_check);
            warn = root.findViewById(R.id.choose_photo_warn);
            imagePath = "";
        }
    }

    /**
     * Grid adapter over mGalleryList. Binding also drives the row fetches and the Google and
     * public paging.
     */
    public class GalleryAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell is a square of gridSize, with the thumbnail centred and the magnifier at
            // the top left.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_photo_item, parent, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = gridSize;
            params.height = gridSize;
            view.setLayoutParams(params);

            FrameLayout.LayoutParams thumbParams = new FrameLayout.LayoutParams(thumbSize, thumbSize, Gravity.CENTER);
            view.findViewById(R.id.choose_photo_img).setLayoutParams(thumbParams);
            ((PicassoView)view.findViewById(R.id.choose_photo_img)).setSize(thumbSize, thumbSize);

            FrameLayout.LayoutParams magParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.LEFT | Gravity.TOP);
            magParams.setMargins(marginSize, marginSize, 0, 0);
            view.findViewById(R.id.choose_photo_mag).setLayoutParams(magParams);
            ((PicassoView)view.findViewById(R.id.choose_photo_mag)).setSize(iconSize, iconSize);
            ((PicassoView)view.findViewById(R.id.choose_photo_mag)).setSource("/android_asset/misc/magIcon.png");

            TextView checkView = view.findViewById(R.id.choose_photo_check);
            FontManager.markAsIconContainer(checkView);
            // Check and warning glyphs use 90% of the icon size and start hidden.
            checkView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(iconSize * 0.9f));
            checkView.setPadding(marginSize, marginSize, marginSize, marginSize);
            checkView.setVisibility(View.INVISIBLE);

            TextView warnView = view.findViewById(R.id.choose_photo_warn);
            FontManager.markAsIconContainer(warnView);
            warnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(iconSize * 0.9f));
            warnView.setPadding(marginSize, marginSize, marginSize, marginSize);
            warnView.setVisibility(View.INVISIBLE);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            currIndex = position;
            updateCheck(holder, position);
            if (position % imagePerRow == 0) {
                long deltaT = 0;
                boolean requested = false;
                if (mGalleryList.get(position).thumbPath.length() != 0) {
                    requested = true;
                } else {
                    deltaT = System.currentTimeMillis() - time;
                    time = System.currentTimeMillis();
                }
                boolean nearInitPosition = !requested && Math.abs(albumInitPosition - position) <= imagePerPage;
                // rows bound while scrolling fast are fetched once scrolling stops
                if (deltaT > thresholdT && !requested || nearInitPosition) {
                    Util.getImage getImage = new Util.getImage(new Util.getImage.AsyncResponse() {
                        public void processFinish(AlbumModel.Photo[] image) {
                            if (image != null) {
                                for (int i = 0; i < image.length; i++) {
                                    if (position + i >= mGalleryList.size()) { continue; }
                                    if (image[i] != null) {
                                        mGalleryList.set(position + i, image[i]);
                                        notifyItemChanged(position + i);
                                    }
                                }
                            }
                        }
                    });
                    getImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Util.customArgs(uriIndex, albumID, position, imagePerRow));
                    requested = true;
                }

                boolean checked = false;
                for (int i = 0; i < mQueueList.size(); i++) {
                    if (mQueueList.get(i).rowIndex == position) {
                        checked = true;
                        break;
                    }
                }
                if (!checked) {
                    mQueueList.add(new QueueItem(position, requested));
                }
            }
            // Placeholders show the empty-photo asset until their photo loads.
            if (mGalleryList.get(position).thumbPath.length() == 0) {
                holder.img.updatePicassoParam("/android_asset/misc/emptyphoto.png", 1, "/android_asset/misc/emptyphoto.png", 1, "+static");
            } else {
                AlbumModel.Photo photo = mGalleryList.get(position);
                // In list mode, remote photos show the local resized copy with the first filter's
                // suffix.
                if (albumIndex == -1 && (photo.thumbPath.contains("http://") || photo.thumbPath.contains("https://"))) {
                    String URL = imageList.get(position).URL;
                    holder.img.updatePicassoParam(URL + "-" + AppInfo.filterType[0], photo.orientation, URL, photo.orientation, "+static");
                } else {
                    holder.img.updatePicassoParam(photo.thumbPath, photo.thumbOrientation, photo.fullPath, photo.orientation, "+static");
                }
            }

            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mScrollState == RecyclerView.SCROLL_STATE_IDLE &&
                            mGalleryList.get(position).fullPath.length() > 0) {
                        // Taps act only on positions inside the list that backs the cell in the
                        // current mode.
                        boolean enable = albumIndex == -1 && position < imageList.size() || albumIndex >= 0 && position < mGalleryList.size();
                        if (enable) {
                            view.startAnimation(AnimationModel.ButtonClick());
                            sizeCheck(position);
                        }
                    }
                }
            });

            holder.mag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mScrollState == RecyclerView.SCROLL_STATE_IDLE &&
                            mGalleryList.get(position).fullPath.length() > 0) {
                        boolean enable = albumIndex == -1 && position < imageList.size() || albumIndex >= 0 && position < mGalleryList.size();
                        if (enable) {
                            Util.NewLog("ChoosePhoto", "Show Gallery");
                            view.startAnimation(AnimationModel.ButtonClick());
                            // Opens the pager at this photo and slides the gallery up.
                            galleryShown = true;
                            mViewPager.setCurrentItem(position, false);
                            PageFragment.updateCurrentView(false);
                            mGallery.startAnimation(showGallery);
                            mGallery.setClickable(true);
                        }
                    }
                }
            });

            // Binding the cell one page before the end fetches more: with 100 cells and 21 per
            // page, position 79 triggers it.
            if ( (AlbumModel.curAlbumType.equals("Google") && AppInfo.useGooglePhotoApi) || AlbumModel.curAlbumType.equals("Public")) {
                if (position == Math.max(0, mGalleryList.size() - imagePerPage)) {
                    getPhotosRecursive(AlbumModel.curAlbumType.equals("Google") ? 0 : 1);
                }
            }
        }

        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            // Cancels pending image loads and drops the click listeners of a recycled cell.
            PicassoView.mPicasso.cancelRequest(holder.img);
            holder.img.setOnClickListener(null);
            holder.mag.setOnClickListener(null);
        }

        @Override
        public int getItemCount() {
            return mGalleryList.size();
        }

        /**
         * Refreshes the marks of loaded cells; cells without a bound holder are skipped in
         * updateCheck.
         */
        public void updateAllCheck () {
            for (int i=0; i<mGalleryList.size(); i++) {
                if (mGalleryList.get(i).fullPath.length() > 0) {
                    updateCheck((ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(i), i);
                }
            }
        }

        /**
         * Shows the check when the photo is picked, matched by path in album mode or by its flag
         * in list mode, and the warning when a loaded photo fails the size check.
         */
        public void updateCheck (ViewHolder holder, final int position) {
            boolean imageChosen;
            if (holder == null) { return; }
            if (albumIndex != -1) {
                imageChosen = false;
                for (int i=0; i<imageList.size(); i++) {
                    if (imageList.get(i).fullPath.equals(mGalleryList.get(position).fullPath)) {
                        imageChosen = true;
                        break;
                    }
                }
                if (imageChosen) {
                    holder.check.setVisibility(View.VISIBLE);
                } else {
                    holder.check.setVisibility(View.INVISIBLE);
                }
            } else {
                imageChosen = imageList.get(position).chosen;
                if (imageChosen) {
                    holder.check.setVisibility(View.VISIBLE);
                } else {
                    holder.check.setVisibility(View.INVISIBLE);
                }
            }

            if (sizeCheckCore(mGalleryList.get(position).width, mGalleryList.get(position).height, mGalleryList.get(position).fullPath) != 0 && mGalleryList.get(position).fullPath.length() != 0) {
                holder.warn.setVisibility(View.VISIBLE);
            } else {
                holder.warn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * One full-screen pager page. It reads its photo through currentContext by the position
     * argument, and shows the image, title, check and warning.
     */
    public static class PageFragment extends Fragment {
        static int position;
        public static PageFragment getInstance(int position) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            position = getArguments().getInt("position");
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.gallery_item, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
            // Nothing is set up while detached or before the page's gallery list exists.
            if (getActivity() == null) { return; }
            if (currentContext == null || currentContext.mGalleryList == null) { return; }
            super.onViewCreated(v, savedInstanceState);
            PicassoView imageView = v.findViewById(R.id.gallery_image);
            imageView.setSize(DimensionInfo.layout.pageWidth, DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight);
            TextView checkView = v.findViewById(R.id.gallery_check);
            FontManager.markAsIconContainer(checkView);
            // The check and warning are squares 1.25 times checkIconSizeL, with glyphs at 90%; the
            // titles take the width left beside them.
            checkView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentContext.checkIconSizeL * 0.9f);
            checkView.setWidth(Math.round(currentContext.checkIconSizeL * 1.25f));
            checkView.setHeight(Math.round(currentContext.checkIconSizeL * 1.25f));
            checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the pager's current item, so the tap always acts on the visible photo.
                    int position = currentContext.mViewPager.getCurrentItem();
                    if (currentContext.mGalleryList.get(position).fullPath.length() > 0) {
                        view.startAnimation(AnimationModel.ButtonClick());
                        currentContext.sizeCheck(position);
                    }
                }
            });
            TextView warnView = v.findViewById(R.id.gallery_warn);
            FontManager.markAsIconContainer(warnView);
            warnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentContext.checkIconSizeL * 0.9f);
            warnView.setWidth(Math.round(currentContext.checkIconSizeL * 1.25f));
            warnView.setHeight(Math.round(currentContext.checkIconSizeL * 1.25f));
            warnView.setVisibility(View.INVISIBLE);
            TextView titleView = v.findViewById(R.id.gallery_title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.photoTitleFont);
            titleView.setShadowLayer(DimensionInfo.font.photoTitleFont / 4, 0, 0, getResources().getColor(R.color.black));
            titleView.setPadding(DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding, 0, 0);
            titleView.setWidth(DimensionInfo.layout.pageWidth - DimensionInfo.font.unitPadding * 2 - Math.round(currentContext.checkIconSizeL * 1.25f));
            TextView subtitleView = v.findViewById(R.id.gallery_subtitle);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.photoSubTitleFont);
            subtitleView.setShadowLayer(DimensionInfo.font.photoSubTitleFont / 4, 0, 0, getResources().getColor(R.color.black));
            subtitleView.setPadding(0, 0, DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding);
            subtitleView.setWidth(DimensionInfo.layout.pageWidth - DimensionInfo.font.unitPadding * 2 - Math.round(currentContext.checkIconSizeL * 1.25f));

            int position = getArguments().getInt("position");
            AlbumModel.Photo photo = currentContext.mGalleryList.get(position);

            updateCheck(checkView, warnView, position);

            // Photos load only while the gallery is shown. An empty cell queues a fetch of its
            // grid row, for example position 10 in rows of 3 starts at 9, covering one page.
            if (currentContext.galleryShown) {
                if (photo.fullPath.length() == 0) {
                    currentContext.updateGetImagesQueue((int) Math.floor((float) position / currentContext.imagePerRow) * currentContext.imagePerRow, currentContext.imagePerPage);
                } else {
                    if (currentContext.albumIndex == -1 && (photo.thumbPath.contains("http://") || photo.thumbPath.contains("https://"))) {
                        String URL = currentContext.imageList.get(position).URL;
                        imageView.updatePicassoParam(URL, photo.orientation, URL, photo.orientation, "noPlaceholder");
                    } else {
                        String imagePath = photo.fullPath;
                        // Public album images show a variant with publicThumbName inserted before
                        // the extension.
                        if (AlbumModel.curAlbumType.equals("Public")) {
                            int dotIndex = imagePath.lastIndexOf(".");
                            if (dotIndex != -1) {
                                imagePath = imagePath.substring(0, dotIndex) + AppInfo.publicThumbName + imagePath.substring(dotIndex);
                            }
                        }
                        imageView.updatePicassoParam(imagePath, photo.orientation, photo.fullPath, photo.orientation, "noPlaceholder");
                    }
                }

                if ((AlbumModel.curAlbumType.equals("Google") && AppInfo.useGooglePhotoApi) || AlbumModel.curAlbumType.equals("Public")) {
                    if (position == Math.max(0, currentContext.mGalleryList.size() - currentContext.imagePerPage)) {
                        currentContext.getPhotosRecursive(AlbumModel.curAlbumType.equals("Google") ? 0 : 1);
                    }
                }
            }
        }

        /**
         * Refreshes the current page when the pager makes this page visible.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser) {
                updateCurrentView(false);
            }
        }

        /**
         * Brings the pager's current page up to date: saves its position while the gallery is
         * shown and sets the titles and marks. It reloads the image only when its source changed,
         * and resets the zoom unless nonScale is true.
         */
        public static void updateCurrentView (boolean nonScale) {
            if (currentContext == null) { return; }
            if (currentContext.mViewPager == null || currentContext.vAdapter == null ) { return; }
            int position = currentContext.mViewPager.getCurrentItem();
            if (currentContext.galleryShown) {
                currentContext.galleryPosition = position;
                if (AlbumModel.curAlbum != null) {
                    AlbumModel.curAlbum.position = position;
                }
            }
            AlbumModel.Photo photo = currentContext.mGalleryList.get(position);
            // Pages not created yet are skipped.
            Fragment frag = currentContext.vAdapter.registeredFragments.get(position);
            if (frag == null) {
                return;
            }
            View v = frag.getView();

            if (v != null) {
                PicassoView imageView = v.findViewById(R.id.gallery_image);
                TextView checkView = v.findViewById(R.id.gallery_check);
                TextView warnView = v.findViewById(R.id.gallery_warn);
                if (!nonScale) {
                    ((ZoomLayout)v.findViewById(R.id.gallery_image_zoom)).initScaleAndTranslation();
                }
                TextView titleView = v.findViewById(R.id.gallery_title);
                TextView subtitleView = v.findViewById(R.id.gallery_subtitle);
                titleView.setText(photo.title);
                subtitleView.setText(photo.subtitle);

                updateCheck(checkView, warnView, position);

                String imagePath = photo.fullPath;
                if (AlbumModel.curAlbumType.equals("Public")) {
                    int dotIndex = imagePath.lastIndexOf(".");
                    if (dotIndex != -1) {
                        imagePath = imagePath.substring(0, dotIndex) + AppInfo.publicThumbName + imagePath.substring(dotIndex);
                    }
                }
                if (imageView != null && !imageView.getSource().equals(imagePath)) {
                    if (currentContext.albumIndex == -1 && (photo.thumbPath.contains("http://") || photo.thumbPath.contains("https://"))) {
                        String URL = currentContext.imageList.get(position).URL;
                        imageView.updatePicassoParam(URL, photo.orientation, URL, photo.orientation, "noPlaceholder");
                    } else {
                        imageView.updatePicassoParam(imagePath, photo.orientation, photo.fullPath, photo.orientation, "noPlaceholder");
                    }
                }
            }
        }

        /**
         * Colours the check as picked or not, in the same way as the grid's updateCheck, and shows
         * the warning when a loaded photo fails sizeCheckCore.
         */
        public static void updateCheck (TextView checkView, TextView warnView, int position) {
            int imageIndex;
            if (currentContext.albumIndex != -1) {
                imageIndex = -1;
                for (int i = 0; i < currentContext.imageList.size(); i++) {
                    if (currentContext.imageList.get(i).fullPath.equals(currentContext.mGalleryList.get(position).fullPath)) {
                        imageIndex = i;
                        break;
                    }
                }
                if (imageIndex == -1) {
                    checkView.setTextColor(Main.mContext.getResources().getColor(R.color.deepGray));
                } else {
                    checkView.setTextColor(Main.mContext.getResources().getColor(R.color.colorMain));
                }
            } else {
                if (currentContext.imageList.get(position).chosen) {
                    checkView.setTextColor(Main.mContext.getResources().getColor(R.color.colorMain));
                } else {
                    checkView.setTextColor(Main.mContext.getResources().getColor(R.color.deepGray));
                }
            }
            if (currentContext.sizeCheckCore(currentContext.mGalleryList.get(position).width, currentContext.mGalleryList.get(position).height, currentContext.mGalleryList.get(position).fullPath) != 0 && currentContext.mGalleryList.get(position).fullPath.length() != 0) {
                warnView.setVisibility(View.VISIBLE);
            } else {
                warnView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Pager adapter with one page per gallery cell. It tracks created fragments by position so
     * updateCurrentView can find the current page.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Refreshes the current page before a new one is built.
            PageFragment.updateCurrentView(false);
            return PageFragment.getInstance(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            return mGalleryList.size();
        }
    }

    @Override
    public void onBackPressed() {
        prevPressed();
    }

    @Override
    public void onPause () {
        super.onPause();
        // Saves the list under productName + "ImageList", the key that goPop and preCheck also
        // write.
        Main.localStorageW.putString(productName + "ImageList", gson.toJson(imageList)).apply();
    }


}
