/*
 * Base page fragment. Subclasses set the layout ids, the header, footer and navigation-bar flags,
 * and the padding before the view is created. onCreateView inflates the page and sizes its content
 * view to the page height left over after the enabled bars.
 */
package com.velnetia.meshcanvas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.DimensionInfo;

public class nuPhotoPage extends Fragment {
    /**
     * mPageLayoutId is inflated as the page; mContentLayoutId names the view inside it whose
     * height is set.
     */
    protected int mPageLayoutId, mContentLayoutId;
    protected boolean withHeader,withFooter,showNaviBar;
    protected View mPageView;
    protected int mPadding = 0;
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPageView = inflater.inflate(mPageLayoutId, container, false);
        setContentSize();
        return mPageView;
    }

    /**
     * The content view's parent must be a LinearLayout because its params are cast to that type.
     * Example: pageHeight 1920 with a 120 header and 150 footer, and no navigation bar, gives
     * 1650.
     */
    void setContentSize(){
        View content = mPageView.findViewById(mContentLayoutId);
        LinearLayout.LayoutParams lpt = (LinearLayout.LayoutParams) content.getLayoutParams();
        int offsetHeight = 0;
        if (withHeader) offsetHeight += DimensionInfo.layout.headerHeight;
        if (withFooter) offsetHeight += DimensionInfo.layout.footerHeight;
        if (showNaviBar) offsetHeight += DimensionInfo.layout.naviBarHeight;
        lpt.height = DimensionInfo.layout.pageHeight - offsetHeight;
        content.setLayoutParams(lpt);
        content.setPadding(mPadding, mPadding, mPadding, mPadding);
    }

    /**
     * Call this after changing the flags or mPadding to re-apply the sizing.
     */
    public void updateContentSize(){
        setContentSize();
    }

    public void onVolumeAdjust(boolean isUp) {
        // fragment can override to make things happen
    }

    /**
     * The default only shows a toast, and only when some view has focus.
     */
    public void onBackPressed(){
        View focusedView = Main.mActivity.getCurrentFocus();
        if(focusedView!=null){
            Util.showToast(focusedView,"BACK PRESSED NOT HANDLED YET");
        }
    }
}
