package com.velnetia.meshcanvas.views.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.libs.LibJPEG;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImagePreview extends nuPhotoPage {
    int imgId;
    ImageModels.ImageModel imageItem;
    FrameModels.FrameModel frameItem;
    byte[] cMap;

    String localeCountry;
    String productName;

    ArrayList<BorderInfo> curBorderInfo;

    class FilterBarViewHolder extends RecyclerView.ViewHolder {

        private PicassoView icon;
        private TextView name;
        private View root;

        private FilterBarViewHolder(View v) {
            super(v);

            root = v;
            icon = (PicassoView) v.findViewById(R.id.filter_bar_icon);
            name = (TextView) v.findViewById(R.id.filter_bar_name);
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

    class SubBorderBarViewHolder extends RecyclerView.ViewHolder {

        private PicassoView icon;
        private View root;

        private SubBorderBarViewHolder(View v) {
            super(v);

            root = v;
            icon = (PicassoView) v.findViewById(R.id.border_bar_icon);
        }

        private void setData(int pos) {
            String path = curBorderInfo.get(frameItem.borderId).subBorder.get(pos);

            // The selected layout shows the "R.png" variant. replace changes every ".png" in the
            // path, not only the extension.
            if (frameItem.layoutId == pos)
                path = path.replace(".png", "R.png");

            icon.setSource(path);
        }
    }

    class BorderBarViewHolder extends RecyclerView.ViewHolder {

        private PicassoView icon;
        private View root;

        private BorderBarViewHolder(View v) {
            super(v);

            root = v;
            icon = (PicassoView) v.findViewById(R.id.border_bar_icon);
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
