/*
 * Shows the album picker for the current product: a strip of source tabs (the AppInfo.albumType
 * entries, such as "Camera", "Facebook", "Google", "Instagram" and "Public") above a scrolling
 * album list, and sends the chosen album on to ChoosePhoto. The constructor restores the product's
 * saved image and frame lists from local storage. onCreateView draws the header and footer, then
 * checkAlbumValid runs initAlbums to build both lists. Picking a cloud tab or pulling to refresh
 * requests access, and checkAuthStatus polls every 300 ms until AppInfo.getAuthTokenInProcess
 * clears. A per-source fetch and parser then fill the static AlbumModel lists, which are copied
 * into albumArray before the list adapter is notified.
 */
package com.velnetia.meshcanvas.views.photo;

import android.accounts.AccountManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Footer;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AlbumModel;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DeviceInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseAlbum extends nuPhotoPage {

    /**
     * Root view returned by the base page's onCreateView; the render and footer methods look up
     * their views through it.
     */
    View mView;
    /**
     * Vertical album list (mRecyclerView) and horizontal source tab strip (mRecyclerViewT);
     * initAlbums finds and configures both.
     */
    RecyclerView mRecyclerView;
    RecyclerView mRecyclerViewT;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * onDestroyView sets the adapters to null, and the async callbacks test mAdapter for null
     * before notifying, so results that arrive after the view is gone leave it alone.
     */
    AlbumAdapter mAdapter;
    AlbumTypeAdapter mAdapterT;
    /**
     * Copy of the static AlbumModel list for the selected tab. The list adapter and
     * ViewHolder.setData read only this copy, and each tab switch or fetch replaces it with a new
     * ArrayList instead of editing it.
     */
    ArrayList<AlbumModel.Album> albumArray;
    /**
     * Used only in the constructor, as the upper bound for albumHeight, which is the square row
     * and thumbnail size.
     */
    int thumbWrapperWidth;
    int albumHeight;
    /**
     * Height of the tab strip; its icons are two thirds of it. Both are 0 when cloud albums are
     * disabled, which collapses the strip and gives its space to the list.
     */
    int albumTypeSize;
    /**
     * Index into AppInfo.albumType of the selected tab. It drives initAlbums, pull-to-refresh,
     * checkAuthStatus dispatch and tab highlighting, and resetIconText sets it back to 0.
     */
    int albumTypeIndex;
    int albumTypeIconSize;
    /**
     * Counts checkAuthStatus rounds while Instagram is focused; after more than 5 rounds, access
     * is requested again.
     */
    int getAuthCount;
    /**
     * Set while goNext waits for singlePreload, so the repeated 100 ms goNext rounds do not start
     * a second preload; cleared when goNext navigates.
     */
    boolean preLoadInProgress;
    /**
     * Set when restoring state in the constructor throws; onCreateView checks it and restarts the
     * app.
     */
    boolean restoreFailed;
    /**
     * Restored lists of chosen images and frames for the current product. imageList decides
     * whether the album list gets an extra first row (see AlbumAdapter).
     */
    ImageModels imageList;
    FrameModels frameList;
    /**
     * Page that Main.navigate returns to on back; renderHeader sets it.
     */
    String prePage;
    /**
     * First page of Google media items, and its next-page token, captured during the cover request
     * in getGooglePhotosAlbum. parseGooglePhotoAlbum copies them into the "Auto Backup" album
     * entry.
     */
    String googleBackupPagination;
    AlbumModel.Photo googleBackupPreload[];

    /**
     * Sets the page layout flags and sizes, picks the starting tab, and restores the saved image
     * and frame lists. Any exception along the way is caught and marks restoreFailed.
     */
    public ChooseAlbum() {
        try {
            mPageLayoutId = R.layout.choose_album;
            mContentLayoutId = R.id.choose_album_content;
            withHeader = true;
            withFooter = true;
            showNaviBar = false;

            // With pageWidth 1080: 1080 × 0.26 = 280.8, which rounds to 281.
            thumbWrapperWidth = Math.round(DimensionInfo.layout.pageWidth * 0.26f);
            // Seven rows fit under the header, capped at the thumb wrapper width. pageHeight 1920
            // and headerHeight 160 give 1760 / 7 = 251.4 → 251, which is below 281, so rows are
            // 251 px high; the cap only applies on pages where a seventh of the height is larger.
            albumHeight = Math.round((DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight) / 7f);
            albumHeight = albumHeight > thumbWrapperWidth ? thumbWrapperWidth : albumHeight;
            getAuthCount = 0;
            preLoadInProgress = false;

            if (AppInfo.cloudAlbumEnable) {
                // The tab strip is 1.25 header heights and its icons two thirds of that:
                // headerHeight 160 gives 200 and 133 (integer division).
                albumTypeSize = DimensionInfo.layout.headerHeight * 5 / 4;
                albumTypeIconSize = albumTypeSize * 2 / 3;
                albumTypeIndex = 0;
                // The focused type becomes the current type, and its position in AppInfo.albumType
                // becomes the selected tab. If no entry matches, the first tab (index 0) stays
                // selected.
                AlbumModel.curAlbumType = AlbumModel.focusAlbumType;
                for (int i = 0; i < AppInfo.albumType.length; i++) {
                    if (AppInfo.albumType[i].equals(AlbumModel.curAlbumType)) {
                        albumTypeIndex = i;
                        break;
                    }
                }
            } else {
                albumTypeSize = 0;
                albumTypeIconSize = 0;
                albumTypeIndex = 0;
                // Without cloud albums, only the device list is shown, under the "Camera" type.
                AlbumModel.curAlbumType = "Camera";
            }

            // Saved as JSON under the product name plus "ImageList". An empty string means nothing
            // was saved, so the shared instance is reset.
            String imageListJson = Main.localStorage.getString(ProductInfo.curProduct.productName + "ImageList", "");
            if (imageListJson.length() > 0) {
                Gson gson = new Gson();
                ImageModels savedImageList = gson.fromJson(imageListJson, new TypeToken<ImageModels>() {
                }.getType());

                // If Gson yields null, the current shared instance is kept. Otherwise the restored
                // list replaces the shared instance, so other pages see it.
                imageList = ImageModels.getInstance();
                if (savedImageList != null) {
                    imageList = savedImageList;
                    ImageModels.updateInstance(imageList);
                }
            } else {
                imageList = ImageModels.resetInstance();
            }

            String frameListJson = Main.localStorage.getString(ProductInfo.curProduct.productName + "FrameList", "");
            if (frameListJson.length() > 0) {
                // The saved frame string is a JSON array followed directly by the last id, e.g.
                // "[...]17". lastIndexOf("]") + 1 points just after the bracket, the tail "17"
                // parses to 17, and the head is the JSON. An empty or non-numeric tail makes
                // parseInt throw, which lands in the catch below.
                int lastIndex = frameListJson.lastIndexOf("]") + 1;
                int lastId = Integer.parseInt(frameListJson.substring(lastIndex));
                frameListJson = frameListJson.substring(0, lastIndex);
                Gson gson_ = new Gson();
                FrameModels savedFrameList = gson_.fromJson(frameListJson, new TypeToken<FrameModels>() {
                }.getType());
                frameList = FrameModels.getInstance();
                if (savedFrameList != null) {
                    // lastId is not part of the JSON, so it is put back on the restored list by
                    // hand.
                    savedFrameList.lastId = lastId;
                    frameList = savedFrameList;
                    // Placeholder ids are cleared only when no replace set is active; with a
                    // replace set they are left as they are.
                    if (ImageModels.getReplaceIdSet() == null) {
                        updateFrameList();
                    }
                    FrameModels.updateInstance(frameList);
                }
            } else {
                frameList = FrameModels.resetInstance();
            }

            // The product's page count follows the restored or reset frame list.
            ProductInfo.curProduct.pageNum = frameList.size();

            String tempPathStr = Main.localStorage.getString(ProductInfo.curProduct.productName + "ImagePath", "");
            // With no saved image path, every frame's uploaded flag is cleared.
            if (tempPathStr.length() == 0) {
                frameList.forEach(new FrameModels.modelCallback() {
                    @Override
                    public void callback(FrameModels.FrameModel model) {
                        model.uploaded = false;
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while restoring state restarts the app once an activity is available.
            restoreFailed = true;
            // A fragment is not attached while its constructor runs, so getActivity() is normally
            // null here, and restoreFailed carries the failure on to onCreateView.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Util.restartApp(activity);
                return;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The base page inflates the layout. mView must be set before the render methods run,
        // because they look up views in it.
        mView = super.onCreateView(inflater, container, savedInstanceState);

        try {
            // Restart instead of rendering when the constructor failed to restore state.
            if (restoreFailed && getActivity() != null) {
                Util.restartApp(getActivity());
                return mView;
            }
            renderHeader();
            renderFooter();
            // checkAlbumValid builds the lists only if device albums exist; otherwise it shows a
            // retry alert.
            checkAlbumValid();

            // One-shot flag, cleared before refreshing so a rebuilt view does not refresh again.
            // "Camera" has no case because it needs no token.
            if (AppInfo.refreshAuthToken) {
                AppInfo.refreshAuthToken = false;
                switch (AlbumModel.curAlbumType) {
                    case "Instagram":
                        refreshInstagramAlbum();
                        break;
                    case "Facebook":
                        refreshFacebookAlbum();
                        break;
                    case "Google":
                        refreshGoogleAlbum();
                        break;
                    case "Public":
                        refreshPublicAlbum();
                        break;
                }
            }
        } catch (Exception e) {
            // Any rendering error restarts the app when an activity is available; otherwise the
            // partly built view is returned.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Util.restartApp(activity);
                return mView;
            }
        }
        return mView;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapters releases their view holders along with the view. Setting mAdapter
        // to null makes later async callbacks skip notifyDataSetChanged.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mAdapter = null;
        }
        if (mRecyclerViewT != null) {
            mRecyclerViewT.setAdapter(null);
            mAdapterT = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        // The hardware back key behaves like the header's back button.
        goPrev();
    }

    void renderHeader() {
        int prevText;
        // A non-null replace set sends back to ImagePreview with the C label; otherwise back goes
        // to ChooseProduct. goPrev reads prePage.
        if (ImageModels.getReplaceIdSet() != null) {
            prePage = "ImagePreview";
            prevText = R.string.choose_album_headerPrevC;
        } else {
            prePage = "ChooseProduct";
            prevText = R.string.choose_album_headerPrevA;
        }
        ((Header) mView.findViewById(R.id.choose_album_header))
                .setPrevButton(prevText, new Header.HeaderListener() {
                    @Override
                    public void onClick() {
                        goPrev();
                    }
                })
                .setTitle(String.format(Locale.US, WordingModels.wordingCurrent.choose_album_title, ProductInfo.curProduct.nameShort))
                .setNextButton(R.string.choose_album_headerNext, new Header.HeaderListener() {
                    @Override
                    public void onClick() {
                        // Next opens the QnA page with direction 1, as opposed to the -1 that
                        // goPrev uses.
                        Main.navigate("QnA", 1);
                    }
                });
    }

    void renderFooter() {
        // updateFooter runs first to fill the footer and decide whether it is shown for the
        // focused type.
        updateFooter();

        ((Footer) mView.findViewById(R.id.choose_album_footer))
                .setNextButtonAsButton(WordingModels.wordingCurrent.choose_album_sign_out, new Footer.FooterListener() {
                    @Override
                    public void onClick() {
                        // Signing out drops the Google album list and all Google paging, cover and
                        // token state. resetIconText then moves the selection back to the first
                        // tab and the device albums.
                        Main.googleSignOut();
                        AlbumModel.resetAlbumPicasa();

                        AppInfo.GoogleNextPagination = "";
                        AppInfo.GoogleAutoBackCover = "";
                        AppInfo.GoogleAuthToken = "";
                        mAdapterT.resetIconText();
                    }
                });
    }

    void updateFooter() {
        ((Footer) mView.findViewById(R.id.choose_album_footer))
                .setPrevButton(R.string.user_info)
                .setCenterButton(Main.localStorage.getString("GOOGLE_EMAIL", ""));

        // The footer, which shows the stored Google email, appears only while the "Google" tab is
        // focused. updateContentSize re-lays out the content after withFooter changes.
        if (!AlbumModel.focusAlbumType.equals("Google")) {
            withFooter = false;
        } else {
            withFooter = true;
        }
        updateContentSize();
    }

    void checkAlbumValid() {
        // An empty device album list leaves the page without lists and shows an alert whose retry
        // reloads the albums off the main thread.
        if (AlbumModel.albumArray.size() == 0) {
            Util.NewLog("ChooseAlbum", "Album Empty");

            new Alert("alert")
                    .setMsg(WordingModels.wordingCurrent.choose_album_noAlbumFound)
                    .setLeftButton(WordingModels.wordingCurrent.choose_album_noAlbumRetry, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            Main.mSpinner.start();
                            new Util.getAlbum(new Util.getAlbum.AsyncResponse() {
                                @Override
                                public void processFinish(ArrayList<AlbumModel.Album> output) {
                                    Main.mSpinner.stop();

                                    // Invalid albums are dropped, and albums whose thumbnail path
                                    // contains "system/media" are appended after the others. For
                                    // example, output [S(system), B, C(invalid)] adds B, then S.
                                    ArrayList<AlbumModel.Album> sysAlbum = new ArrayList<>();
                                    for (int i = 0; i < output.size(); i++) {
                                        AlbumModel.Album tmpAlbum = output.get(i);
                                        if (tmpAlbum.valid) {
                                            if (tmpAlbum.albumThumbnail.contains("system/media")) {
                                                sysAlbum.add(tmpAlbum);
                                            } else {
                                                AlbumModel.albumArray.add(tmpAlbum);
                                            }
                                        }
                                    }

                                    for (int i = 0; i < sysAlbum.size(); i++) {
                                        AlbumModel.albumArray.add(sysAlbum.get(i));
                                    }
                                    // Calling itself again either builds the lists or shows the
                                    // alert once more, so retrying repeats until some album is
                                    // found.
                                    checkAlbumValid();
                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    })
                    .show();
        } else {
            // Sum of all device album sizes, logged once the list is non-empty.
            int totalSize = 0;
            for (int i = 0; i < AlbumModel.albumArray.size(); i++) {
                totalSize += AlbumModel.albumArray.get(i).albumSize;
            }
            Util.NewLogImg("ChooseAlbum", "Album Ready", totalSize);
            initAlbums();
        }
    }

    // Clears the -999 placeholder ids of the first frame holding one back to -1
    void updateFrameList() {
        FrameModels.FrameModel model = frameList.find(new FrameModels.modelCallbackBoolean() {
            @Override
            public boolean callback(FrameModels.FrameModel model) {
                return model.contentImg.indexOf(Integer.valueOf(-999)) != -1;
            }
        });

        if (model != null) {
            for (int i = 0; i < model.contentImg.size(); i++) {
                if (model.contentImg.get(i).intValue() == -999) {
                    model.contentImg.set(i, -1);
                }
            }
        }
    }

    void goPrev() {
        // Clearing the replace set before navigating means the next renderHeader chooses
        // ChooseProduct. updateFrameList then clears the first frame's -999 placeholders.
        ImageModels.setReplaceIdSet(null);
        updateFrameList();

        Util.NewLog("ChooseAlbum", "Go Back");
        Main.navigate(prePage, -1);
    }

    /**
     * Selects the album and opens ChoosePhoto. For "Google" albums (when the photo API flag is
     * set) and "Public" albums, it first waits for a photo preload, calling itself every 100 ms
     * until the preload is done.
     */
    void goNext(final int albumIndex) {
        // If setAlbum returns false, nothing else happens and there is no navigation.
        if (AlbumModel.setAlbum(AppInfo.albumType[albumTypeIndex], albumIndex)) {
            if ((AlbumModel.curAlbumType.equals("Google") && AppInfo.useGooglePhotoApi)
                    || AlbumModel.curAlbumType.equals("Public")) {
                // The first call with an empty preload list starts one fetch. preLoadNum 1 marks
                // the fetch as pending, and singlePreload sets it back to 0 when the fetch ends,
                // with or without photos.
                if (AlbumModel.curAlbum.preLoadList.size() == 0 && !preLoadInProgress) {
                    preLoadInProgress = true;
                    AlbumModel.curAlbum.preLoadNum = 1;

                    singlePreload();
                }

                // Trace of a first tap: the preload list is empty, so a fetch starts with
                // preLoadNum 1; the spinner shows and goNext runs again after 100 ms, while
                // preLoadInProgress blocks a second fetch. Once the fetch ends, preLoadNum is 0
                // and the next round navigates. An album that already has preloaded photos and
                // preLoadNum 0 navigates at once.
                if (AlbumModel.curAlbum.preLoadNum > 0) {
                    Main.mSpinner.start();
                    Util.setTimeout(new Util.timeoutCallback() {
                        @Override
                        public void runCallback() {
                            goNext(albumIndex);
                        }
                    }, 100);
                } else {
                    preLoadInProgress = false;
                    Main.mSpinner.stop();
                    Main.navigate("ChoosePhoto", 1);
                }
            } else {
                Util.NewLog("ChooseAlbum", "Go Next");
                Main.navigate("ChoosePhoto", 1);
            }
        }
    }

    void initAlbums() {
        // With cloud albums off, curAlbumType is "Camera"; with them on, the selected tab chooses
        // which static list is copied. An unmatched type leaves albumArray as it was (null on the
        // first build, which gives an empty list).
        switch (AppInfo.cloudAlbumEnable ? AppInfo.albumType[albumTypeIndex] : AlbumModel.curAlbumType) {
            case "Camera":
                albumArray = new ArrayList<>(AlbumModel.albumArray);
                break;
            case "Instagram":
                albumArray = new ArrayList<>(AlbumModel.igArray);
                break;
            case "Facebook":
                albumArray = new ArrayList<>(AlbumModel.fbArray);
                break;
            case "Google":
                albumArray = new ArrayList<>(AlbumModel.picasaArray);
                break;
            case "Public":
                albumArray = new ArrayList<>(AlbumModel.publicArray);
                break;
        }

        // The tab strip is one horizontal row, albumTypeSize high, so it has zero height when
        // cloud albums are disabled.
        LinearLayout.LayoutParams flexboxT = (LinearLayout.LayoutParams) (mRecyclerViewT = mView.findViewById(R.id.choose_album_type)).getLayoutParams();
        flexboxT.height = albumTypeSize;
        mRecyclerViewT.setHasFixedSize(true);
        mRecyclerViewT.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false));
        mRecyclerViewT.setAdapter(mAdapterT = new AlbumTypeAdapter());
        // Without an item animator, notifyDataSetChanged redraws the rows without change
        // animations.
        mRecyclerViewT.setItemAnimator(null);

        ViewGroup.LayoutParams flexbox = (mRecyclerView = mView.findViewById(R.id.choose_album_list)).getLayoutParams();
        // The list fills the rest of the page: 1920 − 160 − 200 = 1560 px in the running example.
        flexbox.height = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight - albumTypeSize;
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        mRecyclerView.setAdapter(mAdapter = new AlbumAdapter());
        mRecyclerView.setItemAnimator(null);

        (mSwipeRefreshLayout = mView.findViewById(R.id.choose_album_list_refresh)).setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh reloads the selected source. Device albums are reset and
                        // rescanned; cloud sources go through their refresh method, which requests
                        // access again.
                        switch (AppInfo.albumType[albumTypeIndex]) {
                            case "Camera":
                                AlbumModel.resetAlbum();
                                updateAlbum();
                                break;
                            case "Instagram":
                                refreshInstagramAlbum();
                                break;
                            case "Facebook":
                                refreshFacebookAlbum();
                                break;
                            case "Google":
                                refreshGoogleAlbum();
                                break;
                            case "Public":
                                refreshPublicAlbum();
                                break;
                        }
                    }
                });
    }

    /**
     * Each cloud refresh clears its list and paging state, marks a token request as running,
     * requests access and starts polling; checkAuthStatus fetches once the flag clears. Clearing
     * the pagination makes the parser treat the next response as the first page.
     */
    void refreshGoogleAlbum() {
        AlbumModel.resetAlbumPicasa();
        AppInfo.getAuthTokenInProcess = true;
        AppInfo.GoogleNextPagination = "";
        AppInfo.GoogleAutoBackCover = "";

        Util.accessPicasa();
        checkAuthStatus();
    }

    void refreshFacebookAlbum() {
        AlbumModel.resetAlbumFB();
        AppInfo.getAuthTokenInProcess = true;
        AppInfo.FacebookAlbumNextPosition = 0;

        Util.accessFB();
        checkAuthStatus();
    }

    void refreshInstagramAlbum() {
        AlbumModel.resetAlbumIG();
        AppInfo.getAuthTokenInProcess = true;
        AppInfo.InstagramNextURL = "";

        Util.accessIG();
        checkAuthStatus();
    }

    /**
     * Public albums need no token, so getAuthTokenInProcess is left as it is. If it is false,
     * polling fetches after 300 ms.
     */
    void refreshPublicAlbum() {
        AlbumModel.resetAlbumPublic();

        checkAuthStatus();
    }

    void updateAlbum() {
        // Runs only while the list adapter exists. Results are appended to AlbumModel.albumArray,
        // which onRefresh resets beforehand, in the same order as the retry in checkAlbumValid.
        if (mAdapter != null) {
            new Util.getAlbum(new Util.getAlbum.AsyncResponse() {
                @Override
                public void processFinish(ArrayList<AlbumModel.Album> output) {
                    Util.updateLog("Album number " + output.size());

                    ArrayList<AlbumModel.Album> sysAlbum = new ArrayList<>();
                    for (int i = 0; i < output.size(); i++) {
                        AlbumModel.Album tmpAlbum = output.get(i);
                        if (tmpAlbum.valid) {
                            if (tmpAlbum.albumThumbnail.contains("system/media")) {
                                sysAlbum.add(tmpAlbum);
                            } else {
                                AlbumModel.albumArray.add(tmpAlbum);
                            }
                        }
                    }

                    for (int i = 0; i < sysAlbum.size(); i++) {
                        AlbumModel.albumArray.add(sysAlbum.get(i));
                    }

                    Util.updateLog("Valid album number " + AlbumModel.albumArray.size());

                    mSwipeRefreshLayout.setRefreshing(false);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    // checkAlbumValid runs initAlbums again, which copies the selected type's list
                    // into albumArray and re-creates both adapters.
                    checkAlbumValid();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Polls every 300 ms while the fragment is added. It keeps polling while
     * AppInfo.getAuthTokenInProcess is true, then dispatches on the selected tab to either fetch
     * albums or alert that no token was obtained.
     */
    void checkAuthStatus() {
        if (AlbumModel.focusAlbumType.equals("Instagram")) {
            // Counted on every call. With Instagram focused, the sixth round (about 1.8 s into
            // polling) sees a count above 5; if Instagram is not loading, it requests access again
            // and counting restarts from 0.
            getAuthCount++;
        }
        Util.setTimeout(new Util.timeoutCallback() {
            @Override
            public void runCallback() {
                // Polling stops once the fragment is detached, so no alerts or fetches run for a
                // page that is gone.
                if (isAdded()) {
                    if (AppInfo.getAuthTokenInProcess) {
                        if (getAuthCount > 5 && AlbumModel.focusAlbumType.equals("Instagram") && !AppInfo.InstagramLoad) {
                            getAuthCount = 0;
                            Util.accessIG();
                        }
                        checkAuthStatus();
                    } else {
                        getAuthCount = 0;
                        switch (AppInfo.albumType[albumTypeIndex]) {
                            case "Instagram":
                                // An empty token after the request ends shows the auth-empty alert
                                // with the type name and returns the selection to the first tab.
                                if (AppInfo.InstagramAuthToken.length() == 0) {
                                    new Alert("alert")
                                            .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.choose_album_get_auth_empty, AppInfo.albumType[albumTypeIndex]))
                                            .show();
                                    mAdapterT.resetIconText();
                                } else {
                                    Main.mSpinner.start(WordingModels.wordingCurrent.spinner_access_network_albums);
                                    getIGAlbum();
                                }
                                break;
                            case "Facebook":
                                // Facebook uses the SDK's current access token instead of a stored
                                // string.
                                if (AccessToken.getCurrentAccessToken() == null) {
                                    new Alert("alert")
                                            .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.choose_album_get_auth_empty, AppInfo.albumType[albumTypeIndex]))
                                            .show();
                                    mAdapterT.resetIconText();
                                } else {
                                    Main.mSpinner.start(WordingModels.wordingCurrent.spinner_access_network_albums);
                                    getFBAlbum();
                                }
                                break;
                            case "Google":
                                if (AppInfo.GoogleAuthToken.length() == 0) {
                                    new Alert("alert")
                                            .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.choose_album_get_auth_empty, AppInfo.albumType[albumTypeIndex]))
                                            .show();
                                    mAdapterT.resetIconText();
                                } else {
                                    Main.mSpinner.start(WordingModels.wordingCurrent.spinner_access_network_albums);
                                    getGooglePhotosAlbum();
                                }
                                break;
                            case "Public":
                                // Public needs no token and fetches directly.
                                Main.mSpinner.start(WordingModels.wordingCurrent.spinner_access_network_albums);
                                getPublicAlbum();
                                break;
                        }
                    }
                }
            }
        }, 300);
    }

    /**
     * Fetches Google albums in up to two requests. When no cover is known yet, a response carrying
     * the "GOOGLECOVER" marker supplies media items for the Auto Backup cover and preload, and
     * complete() then calls this method again for the album list. getCoverPhoto is fixed per call,
     * so the second call, with the cover now set, stops after one request.
     */
    void getGooglePhotosAlbum() {
        final boolean getCoverPhoto = AppInfo.GoogleAutoBackCover.length() == 0;
        Util.ajaxCloudAlbum(AppInfo.GoogleAuthToken, "Google", new Util.ajaxCallback() {
            @Override
            public void success(String result) {
                if (result.contains("GOOGLECOVER") && AppInfo.useGooglePhotoApi) {
                    // Only the text before the marker is parsed as JSON.
                    result = result.substring(0, result.indexOf("GOOGLECOVER"));
                    try {
                        JSONObject jObj = new JSONObject(result);
                        JSONArray jArray = jObj.getJSONArray("mediaItems");
                        // The first media item's baseUrl becomes the cover; an empty one is stored
                        // as "Empty" so the cover still counts as known. With no items,
                        // getJSONObject(0) throws and the catch records "GetAlbumError", which
                        // also stops complete() from requesting again.
                        AppInfo.GoogleAutoBackCover = jArray.getJSONObject(0).getString("baseUrl");
                        if (AppInfo.GoogleAutoBackCover.length() == 0) {
                            AppInfo.GoogleAutoBackCover = "Empty";
                        }
                        int len = jArray.length();
                        if (len > 0) {
                            googleBackupPreload = new AlbumModel.Photo[len];
                        }

                        int count = 0;
                        for (int i = 0; i < len; i++) {
                            JSONObject object = jArray.getJSONObject(i);
                            JSONObject metadata = object.getJSONObject("mediaMetadata");
                            // Each item becomes a Photo. The full path is the baseUrl followed by
                            // "=d", then the file name and mime type between the tag constants;
                            // the thumbnail is the baseUrl plus the size suffix. A missing width
                            // or height becomes 0, and the last flag is true only when the width
                            // is known.
                            String filePath = object.getString("baseUrl") + "=d" + AppInfo.GooglePhotoTagS + object.getString("filename") + "|" + object.getString("mimeType") + AppInfo.GooglePhotoTagE;
                            String fileThumb = object.getString("baseUrl") + AppInfo.GoogleThumbnailSize;
                            int h = metadata.has("height") ? metadata.getInt("height") : 0;
                            int w = metadata.has("width") ? metadata.getInt("width") : 0;

                            googleBackupPreload[count++] = new AlbumModel.Photo(filePath, fileThumb, w, h, 1, 1, w > 0);
                        }

                        // Leaves null rather than an empty array when nothing was read.
                        if (count == 0) {
                            googleBackupPreload = null;
                        }

                        // A missing token is stored as "", which ViewHolder.setData reads as no
                        // further pages.
                        if (jObj.has("nextPageToken")) {
                            googleBackupPagination = jObj.getString("nextPageToken");
                        } else {
                            googleBackupPagination = "";
                        }
                    } catch (JSONException e) {
                        AppInfo.GoogleAutoBackCover = "GetAlbumError";
                        e.printStackTrace();
                    }
                } else {
                    // Without the marker, the body is the album list. The parser fills
                    // AlbumModel.picasaArray, which is then copied into albumArray.
                    parseGooglePhotoAlbum(result);
                    mSwipeRefreshLayout.setRefreshing(false);
                    albumArray = new ArrayList<>(AlbumModel.picasaArray);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void error(int code) {
                // Recording the error keeps complete() from issuing the second request. Retry
                // invalidates the token with AccountManager before refreshing, so a new token is
                // requested.
                AppInfo.GoogleAutoBackCover = "GetAlbumError";
                new Alert("confirm")
                        .setMsg(WordingModels.wordingCurrent.network_error_msg)
                        .setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                mAdapterT.resetIconText();
                            }
                        })
                        .setRightButton(WordingModels.wordingCurrent.alert_retry, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                AccountManager.get(Main.mContext).invalidateAuthToken("com.google", AppInfo.GoogleAuthToken);
                                AppInfo.GoogleAuthToken = "";
                                refreshGoogleAlbum();
                            }
                        })
                        .show();
            }

            @Override
            public void timeout(int code) {
                AppInfo.GoogleAutoBackCover = "GetAlbumError";
                new Alert("confirm")
                        .setMsg(WordingModels.wordingCurrent.network_timeout_msg)
                        .setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                mAdapterT.resetIconText();
                            }
                        })
                        .setRightButton(WordingModels.wordingCurrent.alert_retry, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                AccountManager.get(Main.mContext).invalidateAuthToken("com.google", AppInfo.GoogleAuthToken);
                                AppInfo.GoogleAuthToken = "";
                                refreshGoogleAlbum();
                            }
                        })
                        .show();
            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void complete() {
                // After a successful cover request, repeat once to get the album list; otherwise
                // end the refresh, update the footer and stop the spinner.
                if (getCoverPhoto && AppInfo.useGooglePhotoApi && !AppInfo.GoogleAutoBackCover.equals("GetAlbumError")) {
                    getGooglePhotosAlbum();
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    updateFooter();
                    Main.mSpinner.stop();
                }
            }
        });
    }

    /**
     * Parses a Google album response into AlbumModel.picasaArray: as JSON when the photo API flag
     * is set, otherwise by scanning tagged text.
     */
    void parseGooglePhotoAlbum(String result) {
        if (AppInfo.useGooglePhotoApi) {
            // An empty next-page token means this is the first page, so the list starts over;
            // later pages append to it.
            if (AppInfo.GoogleNextPagination.length() == 0) {
                AlbumModel.resetAlbumPicasa();
            }

            try {
                JSONObject jObj = new JSONObject(result);
                if (jObj.has("nextPageToken")) {
                    AppInfo.GoogleNextPagination = jObj.getString("nextPageToken");
                } else {
                    AppInfo.GoogleNextPagination = "";
                }

                // The "Auto Backup" entry is added only to an empty list and only when the setting
                // allows, so it comes first and appears once. albumSize -1 makes its row show no
                // count, and its preload list takes the non-null photos from the cover request.
                if (AlbumModel.picasaArray.size() == 0 && AppInfo.showGoogleAutoBackup) {
                    AlbumModel.Album tmpAlbum = new AlbumModel.Album();
                    tmpAlbum.uriIndex = 0;
                    tmpAlbum.valid = true;
                    tmpAlbum.albumNameUnique = "AutoBackup";
                    tmpAlbum.bucketID = tmpAlbum.albumNameUnique;
                    tmpAlbum.albumSize = -1;
                    tmpAlbum.albumThumbnail = AppInfo.GoogleAutoBackCover + AppInfo.GoogleThumbnailSize;
                    tmpAlbum.albumThumbnailMini = tmpAlbum.albumThumbnail;
                    tmpAlbum.albumThumbOrientation = 1;
                    tmpAlbum.albumThumbOrientationMini = 1;
                    tmpAlbum.albumName = "Auto Backup";
                    tmpAlbum.googlePagination = googleBackupPagination;

                    if (googleBackupPreload != null) {
                        for (int i = 0; i < googleBackupPreload.length; i++) {
                            if (googleBackupPreload[i] != null) {
                                tmpAlbum.preLoadList.add(googleBackupPreload[i]);
                            }
                        }
                    }

                    AlbumModel.picasaArray.add(tmpAlbum);
                }

                JSONArray jArray = jObj.getJSONArray("albums");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject object = jArray.getJSONObject(i);
                    AlbumModel.Album tmpAlbum = new AlbumModel.Album();
                    tmpAlbum.uriIndex = 0;
                    tmpAlbum.valid = true;

                    tmpAlbum.albumNameUnique = object.getString("id");
                    tmpAlbum.bucketID = tmpAlbum.albumNameUnique;
                    tmpAlbum.albumSize = object.getInt("mediaItemsCount");

                    tmpAlbum.albumThumbnail = object.getString("coverPhotoBaseUrl") + AppInfo.GoogleThumbnailSize;
                    tmpAlbum.albumThumbnailMini = tmpAlbum.albumThumbnail;
                    tmpAlbum.albumThumbOrientation = 1;
                    tmpAlbum.albumThumbOrientationMini = 1;

                    if (object.has("title")) {
                        tmpAlbum.albumName = object.getString("title");
                    } else {
                        // Untitled albums are numbered by position: with three entries already
                        // present (the Auto Backup one included), the next is "Album #4".
                        tmpAlbum.albumName = "Album #" + (AlbumModel.picasaArray.size() + 1);
                    }

                    AlbumModel.picasaArray.add(tmpAlbum);
                }
            } catch (JSONException e) {
                // A parse error alerts only if nothing was parsed; results from earlier pages
                // stay.
                if (AlbumModel.picasaArray.size() == 0) {
                    sendErrorMail(result);
                    Main.mSpinner.stop();
                    new Alert("confirm")
                            .setMsg(WordingModels.wordingCurrent.network_error_msg)
                            .setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    mAdapterT.resetIconText();
                                }
                            })
                            .setRightButton(WordingModels.wordingCurrent.alert_retry, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    // Retry clears the Google token so the refresh asks for a new
                                    // one.
                                    AppInfo.GoogleAuthToken = "";
                                    refreshGoogleAlbum();
                                }
                            })
                            .show();
                }
            }
        } else {
            // Text without the API: each album is read by searching for tag pairs in a fixed order
            // (id, photo count, thumbnail url, title). Each search starts after the previous end,
            // and the loop then jumps to the next id. For example, "<gphoto:id>5</gphoto:id>"
            // yields the unique name "5".
            String startStr = "<gphoto:id>";
            String endStr = "</gphoto:id>";
            String itemStr = "<gphoto:numphotos>";
            String endStr2 = "</gphoto:numphotos>";
            String itemStr2 = "<media:thumbnail url='";
            String endStr3 = "' height=";
            String itemStr3 = "<media:title type='plain'>";
            String endStr4 = "</media:title>";
            int startIndex = result.indexOf(startStr);
            int endIndex = 0;

            // This branch has no paging, so each response replaces the whole list.
            AlbumModel.resetAlbumPicasa();

            while (startIndex != -1) {
                AlbumModel.Album tmpAlbum = new AlbumModel.Album();
                tmpAlbum.uriIndex = 0;
                tmpAlbum.valid = true;

                endIndex = result.indexOf(endStr, startIndex + 1);
                tmpAlbum.albumNameUnique = result.substring(startIndex + startStr.length(), endIndex);
                tmpAlbum.bucketID = tmpAlbum.albumNameUnique;

                startIndex = result.indexOf(itemStr, endIndex + 1);
                endIndex = result.indexOf(endStr2, startIndex + 1);
                tmpAlbum.albumSize = Integer.parseInt(result.substring(startIndex + itemStr.length(), endIndex));

                startIndex = result.indexOf(itemStr2, endIndex + 1);
                endIndex = result.indexOf(endStr3, startIndex + 1);
                tmpAlbum.albumThumbnail = result.substring(startIndex + itemStr2.length(), endIndex);
                tmpAlbum.albumThumbnailMini = tmpAlbum.albumThumbnail;
                tmpAlbum.albumThumbOrientation = 1;
                tmpAlbum.albumThumbOrientationMini = 1;

                startIndex = result.indexOf(itemStr3, endIndex + 1);
                endIndex = result.indexOf(endStr4, startIndex + 1);
                tmpAlbum.albumName = result.substring(startIndex + itemStr3.length(), endIndex);

                startIndex = result.indexOf(startStr, endIndex + 1);

                AlbumModel.picasaArray.add(tmpAlbum);
            }
        }
    }

    /**
     * Requests one page of the user's albums through the Graph API using offset and limit; for
     * example, offset 0 with limit 25 asks for the first 25. The offset then advances by the limit
     * for the next page.
     */
    void getFBAlbum() {
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + AccessToken.getCurrentAccessToken().getUserId() + "?fields=albums.offset(" + AppInfo.FacebookAlbumNextPosition + ").limit(" + AppInfo.FacebookAlbumLimit + "){id,name,count,cover_photo{images}}",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        // Offset 0 means a fresh load, so the list is reset before parsing.
                        if (AppInfo.FacebookAlbumNextPosition == 0) {
                            AlbumModel.resetAlbumFB();
                        }

                        // The offset advances before parsing, so a failed page still moves it
                        // unless the catch resets it.
                        AppInfo.FacebookAlbumNextPosition += AppInfo.FacebookAlbumLimit;
                        try {
                            JSONObject jObj = response.getJSONObject().getJSONObject("albums");
                            JSONArray jArray = jObj.getJSONArray("data");
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject object = jArray.getJSONObject(i);
                                // Albums without a cover photo are skipped. The last entry of the
                                // cover's images array gives the thumbnail.
                                if (object.has("cover_photo")) {
                                    JSONArray coverImages = object.getJSONObject("cover_photo").getJSONArray("images");
                                    AlbumModel.Album tmpAlbum = new AlbumModel.Album();
                                    tmpAlbum.uriIndex = 0;
                                    tmpAlbum.valid = true;

                                    tmpAlbum.albumNameUnique = object.getString("id");
                                    tmpAlbum.bucketID = tmpAlbum.albumNameUnique;
                                    tmpAlbum.albumSize = object.getInt("count");

                                    tmpAlbum.albumThumbnail = coverImages.getJSONObject(coverImages.length() - 1).getString("source");
                                    tmpAlbum.albumThumbnailMini = tmpAlbum.albumThumbnail;
                                    tmpAlbum.albumThumbOrientation = 1;
                                    tmpAlbum.albumThumbOrientationMini = 1;

                                    tmpAlbum.albumName = object.getString("name");

                                    AlbumModel.fbArray.add(tmpAlbum);
                                }
                            }

                            mSwipeRefreshLayout.setRefreshing(false);
                            albumArray = new ArrayList<>(AlbumModel.fbArray);
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                            Main.mSpinner.stop();
                        } catch (Exception e) {
                            // A response without "albums" resets the offset to 0. This stops
                            // AlbumAdapter's last-row paging, which needs a positive offset, and
                            // makes the next request start from the first page.
                            if (response.getJSONObject() == null || (response.getJSONObject() != null && !response.getJSONObject().has("albums"))) {
                                AppInfo.FacebookAlbumNextPosition = 0;
                            }

                            mSwipeRefreshLayout.setRefreshing(false);
                            // Albums from earlier pages are kept and shown; only an empty list
                            // triggers the error mail and the retry alert.
                            if (AlbumModel.fbArray.size() > 0) {
                                albumArray = new ArrayList<>(AlbumModel.fbArray);
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                                Main.mSpinner.stop();
                            } else {
                                sendErrorMail(response.toString());
                                Main.mSpinner.stop();
                                new Alert("confirm")
                                        .setMsg(WordingModels.wordingCurrent.network_error_msg)
                                        .setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                                            @Override
                                            public void onClick() {
                                                mAdapterT.resetIconText();
                                            }
                                        })
                                        .setRightButton(WordingModels.wordingCurrent.alert_retry, new Alert.AlertJListener() {
                                            @Override
                                            public void onClick() {
                                                refreshFacebookAlbum();
                                            }
                                        })
                                        .show();
                            }
                        }
                        // Runs after both success and failure, refreshing the footer for the
                        // focused type.
                        updateFooter();
                    }
                }
        ).executeAsync();
    }

    void sendErrorMail(final String text) {
        // Runs only when AppInfo.cloudAlbumLog is set. It posts the focused type, app and device
        // details, the stored user phone and name, and the raw response text to
        // ServerURL.SEND_LOG. All callbacks are empty, so the outcome is ignored.
        if (AppInfo.cloudAlbumLog) {
            Map<String, String> mapMail = new HashMap<>(3);
            mapMail.put("mail", "album.log@mail.example");
            mapMail.put("title", AlbumModel.focusAlbumType + " parse error, DROID_" + AppInfo.appVersion + " by " + Main.localStorage.getString("hostId", "") + " @ " + DeviceInfo.model + ", Ver-" + DeviceInfo.systemVersion);
            mapMail.put("body", "User phone: " + Main.localStorage.getString("userPhone", "") + " UserName: " + Main.localStorage.getString("userName", "") + " Content: " + text);

            Util.ajax(new Util.ajaxArgs(ServerURL.SEND_LOG, mapMail, null, 0), new Util.ajaxCallback() {

                @Override
                public void success(String result) {
                }

                @Override
                public void error(int code) {
                }

                @Override
                public void timeout(int code) {
                }

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void complete() {
                }
            });
        }
    }

    void getIGAlbum() {
        Util.ajaxCloudAlbum(AppInfo.InstagramAuthToken, "Instagram", new Util.ajaxCallback() {

            @Override
            public void success(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // The check differs by API flag: the new API needs a "data" key, the old one a
                    // meta code of 200. A failed check or an unparsable body clears the token and
                    // refreshes, which requests access again.
                    boolean pass = AppInfo.InstagramNewApi ? (obj.has("data")) : (obj.getJSONObject("meta").getInt("code") == 200);
                    if (pass) {
                        parseInstagramAlbum(result);
                        mSwipeRefreshLayout.setRefreshing(false);
                        albumArray = new ArrayList<>(AlbumModel.igArray);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        AppInfo.InstagramAuthToken = "";
                        refreshInstagramAlbum();
                    }
                } catch (JSONException e) {
                    AppInfo.InstagramAuthToken = "";
                    refreshInstagramAlbum();
                }
            }

            @Override
            public void error(int code) {
                // Error and timeout show the same network-error alert; retry clears the token
                // first.
                new Alert("confirm")
                        .setMsg(WordingModels.wordingCurrent.network_error_msg)
                        .setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                mAdapterT.resetIconText();
                            }
                        })
                        .setRightButton(WordingModels.wordingCurrent.alert_retry, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                AppInfo.InstagramAuthToken = "";
                                refreshInstagramAlbum();
                            }
                        })
                        .show();
            }

            @Override
            public void timeout(int code) {
                new Alert("confirm")
                        .setMsg(WordingModels.wordingCurrent.network_error_msg)
                        .setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                mAdapterT.resetIconText();
                            }
                        })
                        .setRightButton(WordingModels.wordingCurrent.alert_retry, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                AppInfo.InstagramAuthToken = "";
                                refreshInstagramAlbum();
                            }
                        })
                        .show();
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void complete() {
                // Runs after every outcome, ending the pull-to-refresh and the spinner.
                mSwipeRefreshLayout.setRefreshing(false);
                updateFooter();
                Main.mSpinner.stop();
            }
        });
    }

    /**
     * Turns Instagram media posts into entries in AlbumModel.igArray, one post per album,
     * following whichever response shape AppInfo.InstagramNewApi selects.
     */
    void parseInstagramAlbum(String result) {
        // No stored next URL means this is the first page, so the list restarts; otherwise entries
        // are appended.
        if (AppInfo.InstagramNextURL.length() == 0) {
            AlbumModel.resetAlbumIG();
        }

        boolean hasData = false;
        try {
            JSONObject jObj = new JSONObject(result);
            if (AppInfo.InstagramNewApi) {
                // New API: both "paging" and "data" are needed. paging.next, when present, is
                // stored for AlbumAdapter's last-row fetch.
                if (jObj.has("paging")) {
                    if (jObj.has("data")) {
                        hasData = true;
                        JSONObject paging = jObj.getJSONObject("paging");
                        if (paging.has("next")) {
                            AppInfo.InstagramNextURL = paging.getString("next");
                        } else {
                            AppInfo.InstagramNextURL = "";
                        }

                        JSONArray jArray = jObj.getJSONArray("data");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject object = jArray.getJSONObject(i);
                            String mediaType = object.getString("media_type").toLowerCase();

                            // Videos are skipped entirely, so they never become albums.
                            if (!mediaType.equals("video")) {
                                AlbumModel.Album tmpAlbum = new AlbumModel.Album();
                                tmpAlbum.uriIndex = 0;
                                tmpAlbum.valid = true;
                                tmpAlbum.albumNameUnique = object.getString("id");
                                tmpAlbum.bucketID = tmpAlbum.albumNameUnique;

                                tmpAlbum.albumThumbnail = object.getString("media_url");
                                tmpAlbum.albumThumbnailMini = tmpAlbum.albumThumbnail;
                                tmpAlbum.albumThumbOrientation = 1;
                                tmpAlbum.albumThumbOrientationMini = 1;

                                // A missing caption, or one whose text contains "null", gets a
                                // numbered name based on the list size: with two entries already
                                // present, it is "Album #3".
                                if (!object.has("caption") || object.get("caption").toString().contains("null")) {
                                    tmpAlbum.albumName = "Album #" + (AlbumModel.igArray.size() + 1);
                                } else {
                                    tmpAlbum.albumName = object.getString("caption");
                                }

                                // An image is an album of one photo, preloaded from its media_url
                                // at 1080 × 1080. Anything else is read as a carousel: each child
                                // with a media_url is preloaded, and the size is the preloaded
                                // count. For example, three children with one lacking media_url
                                // give size 2.
                                if (mediaType.equals("image")) {
                                    tmpAlbum.albumSize = 1;
                                    tmpAlbum.preLoadList.add(new AlbumModel.Photo(tmpAlbum.albumThumbnail, tmpAlbum.albumThumbnail, 1080, 1080, 1, 1, true));
                                } else {
                                    JSONArray carouselArray = object.getJSONObject("children").getJSONArray("data");
                                    for (int j = 0; j < carouselArray.length(); j++) {
                                        JSONObject carouselObj = carouselArray.getJSONObject(j);

                                        if (carouselObj.has("media_url")) {
                                            String carouselStr = carouselObj.getString("media_url");
                                            tmpAlbum.preLoadList.add(new AlbumModel.Photo(carouselStr, carouselStr, 1080, 1080, 1, 1, true));
                                        }
                                    }
                                    tmpAlbum.albumSize = tmpAlbum.preLoadList.size();
                                }

                                AlbumModel.igArray.add(tmpAlbum);
                            }
                        }
                    }
                }
            } else {
                // Old API: both "pagination" and "data" are needed; next_url is the paging link.
                if (jObj.has("pagination") && jObj.has("data")) {
                    hasData = true;
                    if (jObj.getJSONObject("pagination").has("next_url")) {
                        AppInfo.InstagramNextURL = jObj.getJSONObject("pagination").getString("next_url");
                    } else {
                        AppInfo.InstagramNextURL = "";
                    }

                    JSONArray jArray = jObj.getJSONArray("data");
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject object = jArray.getJSONObject(i);
                        String mediaType = object.getString("type");

                        // Read from the first post when the list is empty. The username is saved
                        // to IG_USER and logged only when it differs from the stored one.
                        if (AlbumModel.igArray.size() == 0 && object.has("user")) {
                            JSONObject userObj = object.getJSONObject("user");
                            String uId = userObj.has("id") ? userObj.getString("id") : "";
                            String uName = userObj.has("username") ? userObj.getString("username") : "";
                            String uFullName = userObj.has("full_name") ? userObj.getString("full_name") : "";

                            if (!Main.localStorage.getString("IG_USER", "").equals(uName) && uName.length() > 0) {
                                Main.localStorageW.putString("IG_USER", uName).apply();
                                Util.NewLog("IG Info", uId + ", " + uName + ", " + uFullName);
                            }
                        }

                        if (!mediaType.equals("video")) {
                            AlbumModel.Album tmpAlbum = new AlbumModel.Album();
                            tmpAlbum.uriIndex = 0;
                            tmpAlbum.valid = true;
                            tmpAlbum.albumNameUnique = object.getString("id");
                            tmpAlbum.bucketID = tmpAlbum.albumNameUnique;

                            // Here the size comes from the type: 1 for an image, otherwise the
                            // carousel_media length. No photos are preloaded in this shape.
                            if (mediaType.equals("image")) {
                                tmpAlbum.albumSize = 1;
                            } else {
                                tmpAlbum.albumSize = object.getJSONArray("carousel_media").length();
                            }

                            tmpAlbum.albumThumbnail = object.getJSONObject("images").getJSONObject("thumbnail").getString("url");
                            tmpAlbum.albumThumbnailMini = tmpAlbum.albumThumbnail;
                            tmpAlbum.albumThumbOrientation = 1;
                            tmpAlbum.albumThumbOrientationMini = 1;

                            // A caption field whose text contains "null" gets a numbered name;
                            // otherwise the caption's text is used.
                            if (object.get("caption").toString().contains("null")) {
                                tmpAlbum.albumName = "Album #" + (AlbumModel.igArray.size() + 1);
                            } else {
                                tmpAlbum.albumName = object.getJSONObject("caption").getString("text");
                            }

                            AlbumModel.igArray.add(tmpAlbum);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // albums parsed before the error are kept; hasData decides whether to alert
        }

        // The alert appears only when no data block was found and the list is empty. A page that
        // partly parsed before an exception keeps its albums without any alert.
        if (!hasData && AlbumModel.igArray.size() == 0) {
            sendErrorMail(result);
            Main.mSpinner.stop();
            new Alert("confirm")
                    .setMsg(WordingModels.wordingCurrent.network_error_msg)
                    .setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            mAdapterT.resetIconText();
                        }
                    })
                    .setRightButton(WordingModels.wordingCurrent.alert_retry, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            AppInfo.InstagramAuthToken = "";
                            refreshInstagramAlbum();
                        }
                    })
                    .show();
        }
    }

    void getPublicAlbum() {
        Map<String, String> mapSend = new HashMap<>(0);
        String countryCode = Main.localStorage.getString("localeCountry", "");
        // Only "JP" is passed through; any other stored country, or none, asks for "US" albums.
        String localeCountry = countryCode.equals("JP") ? "JP" : "US";
        Util.ajax(new Util.ajaxArgs(ServerURL.GET_PUBLIC_ALBUM + "?locale=" + localeCountry, mapSend, null, 0), new Util.ajaxCallback() {

            @Override
            public void success(String result) {
                // Parsing appends to AlbumModel.publicArray, which refreshPublicAlbum clears
                // beforehand.
                parsePublicAlbum(result);
                mSwipeRefreshLayout.setRefreshing(false);
                albumArray = new ArrayList<>(AlbumModel.publicArray);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void error(int code) {
                // Error and timeout share one retry alert.
                showPublicAlbumError();
            }

            @Override
            public void timeout(int code) {
                showPublicAlbumError();
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void complete() {
                // Ends the refresh state and the spinner after any outcome.
                mSwipeRefreshLayout.setRefreshing(false);
                updateFooter();
                Main.mSpinner.stop();
            }
        });
    }

    /**
     * Reads the "albumList" entries into AlbumModel.publicArray. Entries without "count" are
     * skipped, and a missing albumList adds nothing and shows no alert.
     */
    void parsePublicAlbum(String result) {
        try {
            JSONObject jObj = new JSONObject(result);
            if (jObj.has("albumList")) {
                JSONArray jArray = jObj.getJSONArray("albumList");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject object = jArray.getJSONObject(i);
                    AlbumModel.Album tmpAlbum = new AlbumModel.Album();

                    tmpAlbum.uriIndex = 0;
                    tmpAlbum.valid = true;
                    tmpAlbum.albumNameUnique = object.getString("albumId");
                    tmpAlbum.bucketID = tmpAlbum.albumNameUnique;

                    if (object.has("count")) {
                        tmpAlbum.albumSize = object.getInt("count");
                        tmpAlbum.albumThumbnail = object.getString("url");
                        tmpAlbum.albumThumbnailMini = tmpAlbum.albumThumbnail;
                        tmpAlbum.albumThumbOrientation = 1;
                        tmpAlbum.albumThumbOrientationMini = 1;

                        if (object.has("title")) {
                            tmpAlbum.albumName = object.getString("title");
                        } else {
                            // Untitled albums are numbered from the list size, e.g. "Album #1" for
                            // the first.
                            tmpAlbum.albumName = "Album #" + (AlbumModel.publicArray.size() + 1);
                        }

                        AlbumModel.publicArray.add(tmpAlbum);
                    }
                }
            }
        } catch (JSONException e) {
            // A parse error alerts only when no albums were read; retry runs the full public
            // refresh.
            if (AlbumModel.publicArray.size() == 0) {
                sendErrorMail(result);
                Main.mSpinner.stop();
                new Alert("confirm")
                        .setMsg(WordingModels.wordingCurrent.network_error_msg)
                        .setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                mAdapterT.resetIconText();
                            }
                        })
                        .setRightButton(WordingModels.wordingCurrent.alert_retry, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                refreshPublicAlbum();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Cancel returns the selection to the first tab; retry clears and refetches the public albums.
     */
    void showPublicAlbumError() {
        new Alert("confirm")
                .setMsg(WordingModels.wordingCurrent.network_error_msg)
                .setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        mAdapterT.resetIconText();
                    }
                })
                .setRightButton(WordingModels.wordingCurrent.alert_retry, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        refreshPublicAlbum();
                    }
                })
                .show();
    }

    /**
     * Fetches photos for the current album's bucket off the main thread and adds the non-null ones
     * to its preload list.
     */
    void singlePreload() {
        new Util.getImage(new Util.getImage.AsyncResponse() {

            @Override
            public void processFinish(AlbumModel.Photo[] result) {
                if (result != null) {
                    for (int j = 0; j < result.length; j++) {
                        if (result[j] != null) {
                            AlbumModel.curAlbum.preLoadList.add(result[j]);
                        }
                    }
                }

                // Set to 0 in every case, including a null result; this is what ends goNext's 100
                // ms polling.
                AlbumModel.curAlbum.preLoadNum = 0;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Util.customArgs(0, AlbumModel.curAlbum.bucketID, 0, 0, true));
    }

    /**************************************************************************************************************
     /* Adapter
     /**************************************************************************************************************/
    public class AlbumTypeAdapter extends RecyclerView.Adapter<TypeViewHolder> {

        /**
         * Adapter for the source tab strip, with one item per AppInfo.albumType entry. Tapping an
         * item selects that source and either shows its list or starts loading it.
         */
        AlbumTypeAdapter() {
        }

        @Override
        public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_type_item, parent, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Tabs share the page width equally: 1080 / 5 = 216 px each. With more than four
            // types, the label uses albumTypeFont instead of naviBarFont.
            params.width = DimensionInfo.layout.pageWidth / AppInfo.albumType.length;
            params.height = albumTypeSize;
            view.setLayoutParams(params);
            ((PicassoView) view.findViewById(R.id.album_type_icon)).setSize(albumTypeIconSize, albumTypeIconSize);
            ((TextView) view.findViewById(R.id.album_type_name)).setTextSize(TypedValue.COMPLEX_UNIT_PX, AppInfo.albumType.length > 4 ? DimensionInfo.font.albumTypeFont : DimensionInfo.font.naviBarFont);
            return new TypeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TypeViewHolder holder, final int position) {
            holder.setData(position);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.clearAnimation();
                    v.startAnimation(AnimationModel.filterCatClick());
                    // The old index is kept so both the old and new tabs can be restyled.
                    // findViewHolderForAdapterPosition returns null for tabs that are not on
                    // screen, and updateIconText skips those.
                    final int focusId = position;
                    final int previousIndex = albumTypeIndex;
                    albumTypeIndex = position;

                    // updateFooter, the Instagram counting in checkAuthStatus, AlbumAdapter paging
                    // and the error mail title all read focusAlbumType.
                    AlbumModel.focusAlbumType = AppInfo.albumType[albumTypeIndex];

                    updateIconText((TypeViewHolder) mRecyclerViewT.findViewHolderForAdapterPosition(previousIndex), (TypeViewHolder) mRecyclerViewT.findViewHolderForAdapterPosition(focusId));
                    switch (AppInfo.albumType[albumTypeIndex]) {
                        case "Camera":
                            albumArray = new ArrayList<>(AlbumModel.albumArray);
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                            updateFooter();
                            break;
                        case "Instagram":
                            // A cloud source with an empty list requests access and polls, and
                            // checkAuthStatus then fetches; a source whose list is already loaded
                            // is shown from the cached list.
                            if (AlbumModel.igArray.size() == 0) {
                                AppInfo.getAuthTokenInProcess = true;
                                Util.accessIG();

                                checkAuthStatus();
                            } else {
                                albumArray = new ArrayList<>(AlbumModel.igArray);
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                                updateFooter();
                            }
                            break;
                        case "Facebook":
                            if (AlbumModel.fbArray.size() == 0) {
                                AppInfo.getAuthTokenInProcess = true;
                                Util.accessFB();

                                checkAuthStatus();
                            } else {
                                albumArray = new ArrayList<>(AlbumModel.fbArray);
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                                updateFooter();
                            }
                            break;
                        case "Google":
                            if (AlbumModel.picasaArray.size() == 0) {
                                AppInfo.getAuthTokenInProcess = true;
                                Util.accessPicasa();

                                checkAuthStatus();
                            } else {
                                albumArray = new ArrayList<>(AlbumModel.picasaArray);
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                                updateFooter();
                            }
                            break;
                        case "Public":
                            // Public has no token step and goes straight to polling, which then
                            // fetches.
                            if (AlbumModel.publicArray.size() == 0) {
                                checkAuthStatus();
                            } else {
                                albumArray = new ArrayList<>(AlbumModel.publicArray);
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                                updateFooter();
                            }
                            break;
                    }
                }
            });
        }

        @Override
        public void onViewRecycled(TypeViewHolder holder) {
            // Recycled tabs drop their click listener; onBindViewHolder sets a fresh one.
            holder.root.setOnClickListener(null);
        }

        @Override
        public int getItemCount() {
            return AppInfo.albumType.length;
        }

        /**
         * This styling must match TypeViewHolder.setData: the selected tab in the main colour and
         * bold, the others black and normal.
         */
        public void updateIconText(TypeViewHolder previous, TypeViewHolder current) {
            if (previous != null) {
                previous.name.setTextColor(getResources().getColor(R.color.black));
                previous.name.setTypeface(null, Typeface.NORMAL);
            }
            if (current != null) {
                current.name.setTextColor(getResources().getColor(R.color.colorMain));
                current.name.setTypeface(null, Typeface.BOLD);
            }
        }

        /**
         * Called on sign-out and after failed or cancelled loads. It restyles the selected tab and
         * the first tab, selects index 0 and shows the device album list.
         */
        public void resetIconText() {
            updateIconText((TypeViewHolder) mRecyclerViewT.findViewHolderForAdapterPosition(albumTypeIndex), (TypeViewHolder) mRecyclerViewT.findViewHolderForAdapterPosition(0));
            albumTypeIndex = 0;
            AlbumModel.focusAlbumType = AppInfo.albumType[albumTypeIndex];
            albumArray = new ArrayList<>(AlbumModel.albumArray);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            updateFooter();
        }
    }

    /**
     * Adapter for the album list. When chosen images exist, row 0 summarises them and the album
     * rows shift down by one.
     */
    public class AlbumAdapter extends RecyclerView.Adapter<ViewHolder> {

        AlbumAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_album_item, parent, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Rows and their thumbnails are albumHeight square, e.g. 251 px.
            params.height = albumHeight;
            view.setLayoutParams(params);
            ((PicassoView) view.findViewById(R.id.choose_album_image)).setSize(albumHeight, albumHeight);

            TextView name = view.findViewById(R.id.choose_album_name);
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
            name.setPadding(DimensionInfo.font.footerPadding, 0, 0, 0);

            TextView num = view.findViewById(R.id.choose_album_num);
            num.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
            FontManager.markAsIconContainer(view.findViewById(R.id.choose_album_arrow));

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.setData(position);

            // The tag holds the album index that goNext receives. Row 3 maps to album 3 when no
            // images are chosen and to album 2 otherwise; the summary row carries -1.
            if (imageList.size() == 0) {
                holder.root.setTag(position);
            } else {
                holder.root.setTag(position - 1);
            }
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while a refresh or page fetch is running.
                    if (!mSwipeRefreshLayout.isRefreshing()) {
                        AnimationModel.backgroundTransition(v);
                        int albumIndex = (Integer) v.getTag();
                        goNext(albumIndex);
                    }
                }
            });

            // Binding the last row fetches the next page for the focused cloud source when more
            // pages exist (a Google token, an Instagram next URL or a positive Facebook offset).
            // Setting refreshing first blocks a second trigger until the fetch completes.
            boolean doRefresh = position == getItemCount() - 1;
            if (doRefresh && !mSwipeRefreshLayout.isRefreshing()) {
                if (AlbumModel.focusAlbumType.equals("Google") && AppInfo.useGooglePhotoApi && AppInfo.GoogleNextPagination.length() > 0) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    getGooglePhotosAlbum();
                }
                if (AlbumModel.focusAlbumType.equals("Instagram") && AppInfo.InstagramNextURL.length() > 0) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    getIGAlbum();
                }
                if (AlbumModel.focusAlbumType.equals("Facebook") && AppInfo.FacebookAlbumNextPosition > 0) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    getFBAlbum();
                }
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 until both lists exist. Otherwise there is one row per album, plus the
            // summary row when images are chosen; e.g. 4 albums and 2 chosen images give 5 rows.
            return imageList == null || albumArray == null ? 0 : imageList.size() == 0 ? albumArray.size() : albumArray.size() + 1;
        }
    }

    /**
     * Holds one album row and fills it from imageList and albumArray in setData.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private PicassoView thumb;
        private TextView name;
        private TextView num;

        private ViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            thumb = itemView.findViewById(R.id.choose_album_image);
            name = itemView.findViewById(R.id.choose_album_name);
            num = itemView.findViewById(R.id.choose_album_num);
        }

        private void setData(int position) {
            String thumbPath = "", fullPath = "", albumName = "";
            int orientationFull = 0, orientationSample = 0, albumSize = -1;
            String albumBucket = "", pageNumber = "", googlePag = "";

            if (imageList.size() > 0) {
                // Summary row: the thumbnail of the first chosen image, the chosenFolder label,
                // and the number of chosen images as the count.
                if (position == 0) {
                    ImageModels.ImageModel recentImage = imageList.get(0);
                    thumbPath = recentImage.thumbPath;
                    orientationSample = recentImage.thumbOrientation;

                    // A remote image uses its URL as both paths, with "-" and the first filter
                    // type appended to the thumbnail path, and its EXIF orientation for both. A
                    // local image uses its stored thumbnail and full paths.
                    if (thumbPath.contains("http://") || thumbPath.contains("https://")) {
                        thumbPath = fullPath = recentImage.URL;
                        thumbPath += "-" + AppInfo.filterType[0];
                        orientationSample = recentImage.exifOrientation;
                    } else {
                        fullPath = recentImage.fullPath;
                    }

                    orientationFull = recentImage.exifOrientation;
                    albumName = WordingModels.wordingCurrent.choose_album_chosenFolder;
                    albumSize = imageList.size();
                } else {
                    final AlbumModel.Album tmpAlbum = albumArray.get(position - 1);
                    thumbPath = tmpAlbum.albumThumbnailMini;
                    orientationSample = tmpAlbum.albumThumbOrientationMini;
                    fullPath = tmpAlbum.albumThumbnail;
                    orientationFull = tmpAlbum.albumThumbOrientation;
                    albumName = tmpAlbum.albumName;
                    // Count of chosen images whose albumName matches this album's unique name,
                    // followed by "/"; e.g. 2 chosen from a 30-photo album shows "2/30".
                    pageNumber = imageList.filterNumber(new ImageModels.modelCallback() {
                        @Override
                        public boolean callback(ImageModels.ImageModel model) {
                            return model.albumName.equals(tmpAlbum.albumNameUnique);
                        }
                    }) + "/";
                    albumSize = tmpAlbum.albumSize;
                    googlePag = tmpAlbum.googlePagination;
                    albumBucket = tmpAlbum.albumNameUnique;
                }
            } else {
                final AlbumModel.Album tmpAlbum = albumArray.get(position);
                thumbPath = tmpAlbum.albumThumbnailMini;
                orientationSample = tmpAlbum.albumThumbOrientationMini;
                fullPath = tmpAlbum.albumThumbnail;
                orientationFull = tmpAlbum.albumThumbOrientation;
                albumName = tmpAlbum.albumName;
                pageNumber = imageList.filterNumber(new ImageModels.modelCallback() {
                    @Override
                    public boolean callback(ImageModels.ImageModel model) {
                        return model.albumName.equals(tmpAlbum.albumNameUnique);
                    }
                }) + "/";
                albumSize = tmpAlbum.albumSize;
                googlePag = tmpAlbum.googlePagination;
                albumBucket = tmpAlbum.albumNameUnique;
            }

            thumb.updatePicassoParam(thumbPath, orientationSample, fullPath, orientationFull, "+static");
            name.setText(albumName);
            // A size of -1, as on the Auto Backup entry, leaves the count blank.
            if (albumSize == -1) {
                num.setText("");
            } else {
                String hasPagnation = (googlePag != null && googlePag.length() > 0 && albumBucket.equals("AutoBackup") && albumName.equals("Auto Backup")) ? "+" : "";
                num.setText(pageNumber + albumSize + hasPagnation);
            }
        }
    }

    /**
     * Holds one source tab: its icon, its localized label and its selected styling.
     */
    class TypeViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private PicassoView icon;
        private TextView name;

        private TypeViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            icon = itemView.findViewById(R.id.album_type_icon);
            name = itemView.findViewById(R.id.album_type_name);
        }

        private void setData(int index) {
            icon.setSource(AppInfo.albumIcon[index]);
            String countryCode = Main.localStorage.getString("localeCountry", "");
            // A stored country of "JP" picks the JP label list; any other value uses the default
            // list.
            String albumNameStr = countryCode.equals("JP") ? AppInfo.albumNameJP[index] : AppInfo.albumName[index];
            name.setText(albumNameStr);

            // Selected-tab styling, matching updateIconText.
            if (albumTypeIndex == index) {
                name.setTextColor(getResources().getColor(R.color.colorMain));
                name.setTypeface(null, Typeface.BOLD);
            } else {
                name.setTextColor(getResources().getColor(R.color.black));
                name.setTypeface(null, Typeface.NORMAL);
            }
        }
    }
}
