package com.velnetia.meshcanvas.views.photo;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.ArrayList;

/**
 * Photo preview page with a border bar, a sub-border (orientation) bar, a filter category bar and
 * a filter item bar. All adapters read the shared state of this page: curBorderInfo, frameItem,
 * imgId and filterCat.
 */
public class ImagePreview extends nuPhotoPage {
    FrameModels frameList;
    FrameModels.FrameModel frameItem;
    ImageModels.ImageModel imageItem;

    ArrayList<BorderInfo> curBorderInfo;

    int imgId;
    int filterCat;

    RecyclerView mRecyclerViewC; // Recycler View for Category
    RecyclerView mRecyclerViewF; // Recycler View for Filter
    FilterBarAdapter mAdapterF;
    RecyclerView mRecyclerView; // Recycler View for Border
    RecyclerView mRecyclerViewS; // Recycler View for subborder

    LinearLayout buttonBarWrapper;
    FrameLayout filterWrapper;

    String productName;
    String localeCountry;
    int borderIconSize; // size of each thumbnail
    int borderBarWidth; // total width of of the border bar
    int borderIconSubSize;
    int borderBarSubWidth;
    int filterBarHeight;
    int filterIconSize;
    boolean filterBarVisible;
    byte[] cMap; // color map


    public class BorderBarAdapter extends RecyclerView.Adapter<BorderBarViewHolder> {

        public BorderBarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.border_bar_item, parent, false);

            ViewGroup.LayoutParams layoutParams = rowItem.getLayoutParams();
            layoutParams.width = borderIconSize;
            layoutParams.height = borderBarWidth;
            rowItem.setLayoutParams(layoutParams);

            PicassoView icon = (PicassoView) rowItem.findViewById(R.id.border_bar_icon);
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

            PicassoView icon = (PicassoView) rowItem.findViewById(R.id.border_bar_icon);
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
            icon = (PicassoView)v.findViewById(R.id.border_bar_icon);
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

            PicassoView icon = ((PicassoView)rowItem.findViewById(R.id.filter_bar_icon));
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
            icon = ((PicassoView)v.findViewById(R.id.filter_bar_icon));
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

            PicassoView icon = ((PicassoView)rowItem.findViewById(R.id.filter_bar_icon));
            icon.setSize(filterIconSize, filterIconSize);

            TextView name = ((TextView)rowItem.findViewById(R.id.filter_bar_name));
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
}
