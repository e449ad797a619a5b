/*
 * Shows a manual for the current product as a vertical stack of images, each scaled to the page
 * width. The header's previous button stores a per-product flag named after the product with the
 * suffix "StopShowManual" and then goes on to the image preview. The next button goes to the
 * preview without storing the flag, and the back key returns to album selection.
 */
package com.velnetia.meshcanvas.views.photo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

public class Manual extends nuPhotoPage
{
    /**
     * The view is static, so it is shared by every instance; onDestroyView empties and clears it
     * so the image views are not kept after the page is gone.
     */
    static View mView;

    public Manual()
    {
        mPageLayoutId = R.layout.manual;
        mContentLayoutId = R.id.manual_content;

        withHeader = true;
        withFooter = false;

        showNaviBar = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = super.onCreateView(inflater, container, savedInstanceState);

        try
        {
            renderHeader();
            renderManual();
        } catch (Exception e)
        {
            if(getActivity() != null)
            {
                Util.restartApp(getActivity());
            }
        }

        return mView;
    }

    @Override
    public void onDestroyView()
    {
        if(mView != null)
        {
            // The inflated manual pages are removed before the reference is dropped, since the
            // static field would otherwise keep them reachable.
            LinearLayout innerContent = mView.findViewById(R.id.manual_image_content);

            if(innerContent != null)
            {
                innerContent.removeAllViews();
            }
            mView = null;
        }
        super.onDestroyView();
    }

    void savePrefs()
    {
        // The key is built from the product name, so the flag is stored separately for each
        // product.
        Main.localStorageW.putBoolean(ProductInfo.curProduct.productName + "StopShowManual", true).apply();

        goNext();
    }

    void goPrev()
    {
        Main.navigate("ChooseAlbum",-1);
    }

    void goNext()
    {
        Main.navigate("ImagePreview",1);
    }


    void renderHeader()
    {
        Header header = mView.findViewById(R.id.manual_header);

        // The button labelled with the previous-button wording calls savePrefs, which stores the
        // flag and moves forward, not back.
        header.setPrevButton(WordingModels.wordingCurrent.manual_headerPrev, new Header.HeaderListener() {
            @Override
            public void onClick() {
                savePrefs();
            }
        }).setTitle(WordingModels.wordingCurrent.manual_headerTitle)
                .setNextButton(WordingModels.wordingCurrent.manual_headerNext, new Header.HeaderListener() {
                    @Override
                    public void onClick() {
                        goNext();
                    }
                });
    }

    void renderManual()
    {
        ProductInfo.ImageInfo imageInfo = ProductInfo.curProduct.manual;
        LinearLayout innerContent = mView.findViewById(R.id.manual_image_content);

        LayoutInflater itemInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The loop assumes the width and height arrays have at least as many entries as the image
        // array.
        for(int i = 0; i < imageInfo.image.length; i++)
        {
            // scale each manual page to the full page width, keeping its aspect ratio
            int curHeight = Math.round(((float) DimensionInfo.layout.pageWidth / imageInfo.width[i]) * imageInfo.height[i]);
            View view = itemInflater.inflate(R.layout.manual_item, null);
            PicassoView image = view.findViewById(R.id.manual_image);
            image.setSize(DimensionInfo.layout.pageWidth,curHeight);
            image.setSource(imageInfo.image[i]);
            innerContent.addView(view);
        }
    }


    @Override
    public void onBackPressed()
    {
        // Going back does not store the stop flag, so the manual is still shown next time.
        goPrev();
    }
}
