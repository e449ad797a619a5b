/*
 * Lets the user reorder the current product's frames by long-pressing and dragging thumbnails in a
 * three-column grid, then saves the new order and opens the preview. The constructor sizes the
 * grid from the page dimensions, and renderGallery builds a list of SimpleFrame entries (one per
 * frame, each remembering its original index). The drag adapter reorders that list in place.
 * goPreview later uses those remembered indices to rebuild frameList, keeping each position's
 * border. If a frame's image can no longer be found, the grid is not built; instead an alert
 * clears the stored lists and returns to album selection.
 */
package com.velnetia.meshcanvas.views.photo;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.components.Info;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.util.ArrayList;

public class Rearrange extends nuPhotoPage {

    public Rearrange() {
        super();
        mPageLayoutId = R.layout.rearrange;
        mContentLayoutId = R.id.rearrange_content;

        withHeader = true;
        withFooter = false;
        showNaviBar = false;

        // Padding is first a guess at 1/32 of the page width; it is recomputed below once the grid
        // width is rounded to whole cells. For example, a width of 1080 gives padding 34, gallery
        // width 1012 and gridSize 337. The gallery width then becomes 1011, so the final padding
        // is round(69 / 2) = 35.
        thumbPadding = Math.round(DimensionInfo.layout.pageWidth * 0.03125f); // 1/32 of the page width

        galleryWidth = DimensionInfo.layout.pageWidth - thumbPadding * 2;

        imagePerRow = 3;
        gridSize = Math.round(galleryWidth / (float) imagePerRow);
        galleryWidth = imagePerRow * gridSize;

        thumbPadding = Math.round((DimensionInfo.layout.pageWidth - galleryWidth) / 2F);
        galleryHeight = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight -
                DimensionInfo.layout.footerHeight - thumbPadding * 2;

        // Two rows beyond what fits on screen are added to the per-page row count.
        rowPerPage = (int) Math.ceil(galleryHeight / (float) gridSize) + 2;
        imagePerPage = imagePerRow * rowPerPage;

        thumbRatio = 80; // 80 percent of gridSize
        // The product gridSize * thumbRatio is an int, divided as a float, so a gridSize of 337
        // gives round(269.6) = 270.
        thumbSize = Math.round(gridSize * thumbRatio / 100f);

        longPressThreshold = 300;

        emptyImage = ImageModels.getEmptyImage();
        imageList = ImageModels.getInstance();
        frameList = FrameModels.getInstance();
        // The next flag is read once here, and it picks which header button is shown.
        next = frameList.next;
    }

    View mView;
    LayoutInflater inflater;
    ArrayList<SimpleFrame> simpleFrames;
    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mLayoutManager;
    RecyclerView.Adapter mWrappedAdapter;
    RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    DraggableGridAdapter mAdapter;
    ImageModels.ImageModel emptyImage;
    ImageModels imageList;
    FrameModels frameList;
    LinearLayout rootLayout;

    int gridSize, galleryWidth, galleryHeight, thumbSize;
    int imagePerRow, rowPerPage, imagePerPage;
    int thumbPadding, thumbRatio;
    int longPressThreshold;

    boolean next;

    /**
     * Expects simpleFrames to hold one entry per frame, as renderGallery builds it. Two loops are
     * needed: the first reads every frame through its original index before the second overwrites
     * frameList slots, since reading and writing in one pass would read slots already replaced.
     * Borders stay with positions while frames move. For example, with ids [2, 0, 1], position 0
     * gets frame 2 but keeps border b0, and all three frames are marked needUpdate.
     */
    void goPreview() {

        ArrayList<FrameModels.FrameModel> newFrame = new ArrayList<>();

        int i;
        int[] borderId = new int[frameList.size()];

        for (i = 0; i < frameList.size(); i++) {

            borderId[i] = frameList.get(i).borderId;

            newFrame.add(frameList.get(simpleFrames.get(i).id));

            if (simpleFrames.get(i).id != i)
                newFrame.get(i).needUpdate = true;

        }

        for (i = 0; i < frameList.size(); i++) {

            frameList.set(i, newFrame.get(i));

            // The frame objects are shared with newFrame, so this overwrites the border on the
            // moved frame itself.
            frameList.get(i).borderId = borderId[i];
        }


        // The stored value is the Gson JSON of the list with lastId appended directly after it,
        // with no separator.
        Main.localStorageW.putString(
                ProductInfo.curProduct.productName + "FrameList",
                new Gson().toJson(frameList) + frameList.lastId
        ).apply();

        Main.navigate("ImagePreview", 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the template from parent
        mView = super.onCreateView(inflater, container, savedInstanceState);

        // Any failure while building the page restarts the app. This only happens when the
        // fragment is still attached to an activity.
        try {
            renderHeader();
            renderInfo();
            renderGallery();
        } catch (Exception e) {
            if (getActivity() != null)
                Util.restartApp(getActivity());
        }

        return mView;
    }

    /**
     * Only one of the two header buttons gets a label, chosen by next. Each listener checks the
     * same flag, so only the labelled button triggers goPreview.
     */
    void renderHeader() {
        ((Header) mView.findViewById(R.id.rearrange_header))
                .setPrevButton(
                        this.next ? "" : getString(R.string.rearrange_headerPrev),
                        new Header.HeaderListener() {
                            @Override
                            public void onClick() {
                                if (!next)
                                    goPreview();
                            }
                        }
                )
                .setTitle(WordingModels.wordingCurrent.rearrange_headerTitle)
                .setNextButton(
                        this.next ? WordingModels.wordingCurrent.rearrange_headerNext : "",
                        new Header.HeaderListener() {
                            @Override
                            public void onClick() {
                                if (next)
                                    goPreview();
                            }
                        }
                );
    }


    void renderInfo() {
        rootLayout = mView.findViewById(R.id.rearrange_info);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Info infoRaw = new Info(getContext(), WordingModels.wordingCurrent.rearrange_instruction);
        // The background of the Info view's first child is replaced with the info_background_t
        // drawable.
        infoRaw.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_t));
        rootLayout.addView(infoRaw);
    }

    void renderGallery() {

        mRecyclerView = mView.findViewById(R.id.rearrange_gallery);
        mRecyclerView.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);

        // The span count of 3 is written out here and matches imagePerRow.
        mLayoutManager = new GridLayoutManager(getContext(), 3, RecyclerView.VERTICAL, false);

        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();

        // drag drop manager configuration
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        // A drag begins only after a long press lasting longPressThreshold (300 ms); moving the
        // finger alone does not start one.
        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        mRecyclerViewDragDropManager.setLongPressTimeout(longPressThreshold);

        // the duration of dragging neighboring item view
        mRecyclerViewDragDropManager.setDragStartItemAnimationDuration(250);

        mRecyclerViewDragDropManager.setDraggingItemAlpha(0.8F);
        mRecyclerViewDragDropManager.setDraggingItemScale(1.2F);
        mRecyclerViewDragDropManager.setDraggingItemRotation(15.0F);

        //region build the SimpleFrame list; stop and offer a reset if an image is missing
        simpleFrames = new ArrayList<>();
        boolean breaking = false;
        for (int i = 0; i < frameList.size(); i++) {

            // Only the first content image of each frame is shown. An id of -1 stands for an empty
            // slot and uses the placeholder image.
            int imageId = frameList.get(i).contentImg.get(0);
            ImageModels.ImageModel image;

            if (imageId == -1)
                image = emptyImage;
            else
                image = imageList.getById(imageId);

            // A missing image stops the loop and leaves the grid without an adapter. Confirming
            // the alert removes both stored lists for the product and navigates back to album
            // selection.
            if (image == null) {
                breaking = true;
                new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.rearrange_resetList)
                        .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                String productName = ProductInfo.curProduct.productName;
                                Main.localStorageW.remove(productName + "ImageList");
                                Main.localStorageW.remove(productName + "FrameList");
                                Main.localStorageW.apply();

                                Main.navigate("ChooseAlbum", -1);
                            }
                        }).show();
                break;
            }

            // The id is the frame's current index in frameList. goPreview maps positions back to
            // frames with it, and the adapter uses it as the stable id.
            simpleFrames.add(
                    new SimpleFrame(
                            i,
                            image.thumbPath,
                            image.thumbOrientation,
                            image.fullPath,
                            image.exifOrientation
                    )
            );
        }
        //endregion

        if (!breaking) {

            mAdapter = new DraggableGridAdapter();

            // The drag manager wraps the adapter, and the RecyclerView gets the wrapper rather
            // than mAdapter itself.
            mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);

            DraggableItemAnimator animator = new DraggableItemAnimator();

            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(mWrappedAdapter);
            mRecyclerView.setItemAnimator(animator);

            mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);
        }

    }

    @Override
    public void onPause() {
        // Cancelling an active drag keeps a half-finished move from continuing after the page is
        // paused.
        mRecyclerViewDragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Release runs in this order: first the drag manager, then the view's animator and adapter
        // are detached, and finally the whole wrapper chain is released.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mAdapter = null;
        mLayoutManager = null;

        super.onDestroyView();
    }

    private boolean supportsViewElevation() {
        // True on API level 21 (Lollipop) and above.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    @Override
    public void onBackPressed() {
        // Going back commits the current order and opens the preview, the same as the header
        // button does.
        goPreview();
    }

    /**
     * Holds one grid cell's image paths and orientations, plus the index its frame had in
     * frameList when the list was built.
     */
    class SimpleFrame {
        public SimpleFrame(int id, String thumbPath, int thumbOrientation, String fullPath, int fullOrientation) {
            this.id = id;
            this.thumbPath = thumbPath;
            this.thumbOrientation = thumbOrientation;
            this.fullPath = fullPath;
            this.fullOrientation = fullOrientation;
        }

        int id;
        String thumbPath, fullPath;
        int thumbOrientation, fullOrientation;
    }

    /**
     * Adapter over simpleFrames for the drag-and-drop library; the library calls onMoveItem while
     * an item is being dragged.
     */
    class DraggableGridAdapter extends RecyclerView.Adapter<DraggableGridAdapter.RearrangeViewHolder>
            implements DraggableItemAdapter<DraggableGridAdapter.RearrangeViewHolder> {

        private static final String TAG = "MyDraggableItemAdapter";

        /**
         * Mode 0 moves the entry in simpleFrames; any other value only refreshes the grid without
         * reordering.
         */
        private int mItemMoveMode = 0;

        public DraggableGridAdapter() {
            // Stable ids let the drag library track items while they change position.
            setHasStableIds(true);
        }

        public void setItemMoveMode(int itemMoveMode) {
            mItemMoveMode = itemMoveMode;
        }

        @Override
        public long getItemId(int position) {
            // The original frame indices are distinct, so each item's id is unique.
            return simpleFrames.get(position).id;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public RearrangeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rearrange_item, parent, false);
            ViewGroup.LayoutParams params = v.getLayoutParams();

            // Every cell is forced to a gridSize square, and its thumbnail to a thumbSize square
            // inside it.
            params.width = gridSize;
            params.height = gridSize;
            v.setLayoutParams(params);

            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(thumbSize, thumbSize);
            v.findViewById(R.id.rearrange_img).setLayoutParams(imageParams);
            ((PicassoView) v.findViewById(R.id.rearrange_img)).setSize(thumbSize, thumbSize);

            TextView textView = v.findViewById(R.id.rearrange_txt);
            // The font size is applied in pixels, not scaled units.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.rearrangeFont);

            return new RearrangeViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RearrangeViewHolder holder, int position) {
            final SimpleFrame item = simpleFrames.get(position);
            holder.img.updatePicassoParam(
                    item.thumbPath,
                    item.thumbOrientation,
                    item.fullPath,
                    item.fullOrientation,
                    "+static"
            );

            // The label comes from the position, not from the item, so it stays in place while
            // images move, just as border ids do in goPreview.
            holder.txt.setText(frameList.pageNameList[position].replace("\n", ""));
        }

        @Override
        public int getItemCount() {
            return simpleFrames.size();
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            Log.d(TAG, "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

            if (fromPosition == toPosition) {
                return;
            }

            if (mItemMoveMode == 0) {
                // Removing and then inserting shifts the items in between. For example, [A, B, C,
                // D] moved from 0 to 2 gives [B, C, A, D].
                final SimpleFrame item = simpleFrames.remove(fromPosition);
                simpleFrames.add(toPosition, item);
                notifyItemMoved(fromPosition, toPosition);
            } else {
                notifyDataSetChanged();
            }

        }

        /**
         * A drag may start from any point inside the cell.
         */
        @Override
        public boolean onCheckCanStartDrag(RearrangeViewHolder holder, int position, int x, int y) {
            // x, y --- relative from the itemView's top-left
            return true;
        }

        /**
         * Returning null places no range limit, so any item can be dragged across the whole list.
         */
        @Override
        public ItemDraggableRange onGetItemDraggableRange(RearrangeViewHolder holder, int position) {
            // no drag-sortable range specified
            return null;
        }

        @Override
        public void onItemDragStarted(int position) {
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            // A full refresh rebinds every cell, so the position-based labels match the new order;
            // notifyItemMoved alone does not rebind them.
            notifyDataSetChanged();
        }


        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            // Drops are accepted at any position.
            return true;
        }

        /**
         * Holds one cell's container, thumbnail and label views, looked up once when the cell is
         * created.
         */
        public class RearrangeViewHolder extends AbstractDraggableItemViewHolder {

            public FrameLayout mContainer;
            public PicassoView img;
            public TextView txt;

            public RearrangeViewHolder(View v) {
                super(v);
                mContainer = v.findViewById(R.id.container);
                img = v.findViewById(R.id.rearrange_img);
                txt = v.findViewById(R.id.rearrange_txt);
            }
        }
    }

}
