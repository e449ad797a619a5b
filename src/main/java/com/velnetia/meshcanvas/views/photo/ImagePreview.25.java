package com.velnetia.meshcanvas.views.photo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.Locale;

/**
 * Order preview page with two lists: a gallery bar with one icon per frame, and a preview list
 * with one row per frame followed by a footer row.
 */
public class ImagePreview extends nuPhotoPage {
    /**
     * curCanvas is the highlighted gallery position and curFrameOrder the frame chosen in the
     * preview list. Both index into frameList.
     */
    int curFrameOrder, curCanvas;
    boolean userEditMode, thumbReady, showFilterAfterDraw;
    boolean showTapHint, showFilterTapHint;
    RecyclerView mRecyclerViewG, mRecyclerViewP;
    GalleryAdapter mAdapterG;
    int canvasPreviewHeight, canvasPreviewSize;
    FrameModels frameList;
    FrameModels.FrameModel frameItem;
    int filterBarHeight, filterIconSize;
    String couponString;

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
            icon = (PicassoView) v.findViewById(R.id.gallery_bar_icon);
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

            PicassoView icon = (PicassoView) v.findViewById(R.id.gallery_bar_icon);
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

            PicassoView icon = (PicassoView) v.findViewById(R.id.canvas_preview_icon);
            icon.setSize(canvasPreviewSize, canvasPreviewSize);

            TextView warnDummy = (TextView) v.findViewById(R.id.canvas_preview_warnDummy);
            FontManager.markAsIconContainer(warnDummy);
            warnDummy.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.titleFont);

            TextView warn = (TextView) v.findViewById(R.id.canvas_preview_warn);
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

            TextView plus = (TextView) v.findViewById(R.id.canvas_preview_plus);
            plus.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.titleFont);
            plus.setWidth(DimensionInfo.font.smallIcon + DimensionInfo.font.footerPadding);
            plus.setHeight(DimensionInfo.font.smallIcon + DimensionInfo.font.rearrangePadding);
            FontManager.markAsIconContainer(plus);

            TextView qty = (TextView) v.findViewById(R.id.canvas_preview_qty);
            qty.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);

            TextView minus = (TextView) v.findViewById(R.id.canvas_preview_minus);
            minus.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.titleFont);
            minus.setWidth(DimensionInfo.font.smallIcon + DimensionInfo.font.footerPadding);
            minus.setHeight(DimensionInfo.font.smallIcon + DimensionInfo.font.rearrangePadding);
            FontManager.markAsIconContainer(minus);

            TextView qtyHid = (TextView) v.findViewById(R.id.canvas_preview_hidden_qty);
            qtyHid.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.naviFont);

            TextView delHid = (TextView) v.findViewById(R.id.canvas_preview_hidden_del);
            FontManager.markAsIconContainer(delHid);
            delHid.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.iconLFont);
            // The hidden delete overlay is as tall as the thumbnail, so it covers it when shown
            // after a long press.
            delHid.setHeight(canvasPreviewSize);
            // It stays invisible until a long press.
            delHid.setVisibility(View.INVISIBLE);


            PicassoView filterDummy = (PicassoView) v.findViewById(R.id.canvas_preview_filterDummy);
            filterDummy.setSize(DimensionInfo.font.hintFont, DimensionInfo.font.hintFont);
            filterDummy.setSource("/android_asset/imagePreview/filter-small.png");

            PicassoView filter = (PicassoView) v.findViewById(R.id.canvas_preview_filter);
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

    }

}
