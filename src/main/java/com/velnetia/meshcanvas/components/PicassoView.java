/*
 * Displays an image loaded through one Picasso instance that all views of this class share, with
 * source, fit mode, rotation, mirroring, placeholder, corner radius and caching taken from XML
 * attributes and setters. Setters store state and, once a positive size is known, call
 * setPicassoParam, which turns local paths into file URIs, falls back to the backup source when a
 * local file is missing, and builds and starts the request. The shared loader's failure listener
 * also handles expired Google Photo tokens by alerting the user once.
 */
package com.velnetia.meshcanvas.components;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AlbumModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DeviceInfo;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import com.velnetia.meshcanvas.views.photo.ChoosePhoto;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.Locale;

public class PicassoView extends ImageView {
    /**
     * Built by the first view inflated with attributes and reused by every later one; the
     * code-only constructor never builds it, so a view made in code needs an earlier XML-inflated
     * view to have run.
     */
    public static Picasso mPicasso;

    /**
     * Primary image: a path or URL, a fit mode ("contain" centers inside, anything else crops), a
     * type that decides whether orientations 3, 6 and 8 rotate, an orientation code and a
     * placeholder name.
     */
    private String mSource = "";
    private String mMode = "contain";
    private String mType = "full";
    private int mOrientation = 1;
    private String mPlaceholder = "";

    /**
     * Backup image used when the primary local file is missing; the XML constructor defaults each
     * part to its primary counterpart.
     */
    private String bSource = "";
    private String bType = "";
    private int bOrientation = 1;

    private boolean backupUsed = false;

    /**
     * Size the image is decoded at, possibly reduced by downsampling; it stays zero until setSize,
     * and updatePicassoParam and setSource start no load while either value is zero.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private boolean mNeedCache = false;
    /**
     * When true, setSource reloads even if the source string is unchanged.
     */
    private boolean mReload = true;

    /**
     * Downsampling divides the decode size by display density on SDKs below AppInfo.subsampleSDK;
     * a positive border radius adds the rounded-corner transform.
     */
    private boolean mDownsample = false;
    private float mBorderRadius = 0;

    /**
     * Flips the bitmap horizontally with a -1 x scale; the original is recycled only when a new
     * bitmap was produced, and the fixed key lets Picasso cache the mirrored result apart from the
     * plain one.
     */
    public static Transformation mirror = new Transformation(){
        @Override public Bitmap transform(Bitmap source) {
            Matrix matrix = new Matrix();
            matrix.preScale(-1, 1);
            Bitmap transformed = Bitmap.createBitmap(source, 0,0, source.getWidth(), source.getHeight(), matrix, false);
            transformed.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            if (transformed != source) {
                source.recycle();
            }
            return transformed;
        }
        @Override public String key() { return "mirrorX"; }
    };

    /**
     * Clips the bitmap to a rectangle whose corners have radius fRadius, in bitmap pixels, by
     * painting it through a clamped shader onto a bitmap of the same size; the key carries the
     * radius, so each radius is cached separately.
     */
    public static class roundCorner implements Transformation {
        private float fRadius = 0;
        public roundCorner(float rad) {
            fRadius = rad;
        }
        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
            Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);
            RectF rect = new RectF(0,0,source.getWidth(), source.getHeight());
            canvas.drawRoundRect(rect, fRadius, fRadius, paint);

            if (output != source) {
                source.recycle();
            }

            return output;
        }
        @Override
        public String key() {
            return "circle" + fRadius;
        }
    }

    // simple constructor to use when creating a view from code
    public PicassoView(Context context) {
        super(context);
    }

    // constructor used when instantiating the view via xml
    public PicassoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the first attribute-inflated view builds the loader; its failure listener then
        // serves every view.
        if(mPicasso == null) {
            Picasso.Builder builder = new Picasso.Builder(context);
            builder.listener(new Picasso.Listener() {
                @Override
                public void onImageLoadFailed(Picasso picasso, final Uri uri, final Exception e) {
                    Util.updateLog(uri.toString() + " " + e);
                    String source = uri.toString();
                    // Token expiry is checked only for remote Google Photo URLs while the Google
                    // Photo API is in use; an error message containing any one of the expired
                    // codes counts as expiry.
                    if(source != null && (source.contains("https://") || source.contains("http://")) && source.contains(AppInfo.GooglePhotoDomain)  && AppInfo.useGooglePhotoApi) {
                        String errorMsg = e.getMessage();
                        Boolean tokenExpired = false;
                        for (int i = 0; i < AppInfo.GooglePhotoExpiredCode.length; i++) {
                            if (errorMsg != null && errorMsg.contains(AppInfo.GooglePhotoExpiredCode[i])) {
                                tokenExpired = true;
                                break;
                            }
                        }
                        // tokenExpirationShown keeps a burst of failed loads from raising more
                        // than one alert: the first failure invalidates and clears the token, and
                        // later ones pass by until the user dismisses the alert.
                        if (tokenExpired && !AppInfo.tokenExpirationShown) {
                            AccountManager accountManager = AccountManager.get(Main.mContext);
                            accountManager.invalidateAuthToken("com.google", AppInfo.GoogleAuthToken);
                            AppInfo.tokenExpirationShown = true;
                            AppInfo.GoogleAuthToken = "";
                            Util.updateLog("Google Photo Album expired");
                            Main.mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    new Alert("alert").setMsg(String.format(Locale.US, WordingModels.wordingCurrent.alert_token_expired, AlbumModel.curAlbumType)).setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            // Dismissing the alert asks for a fresh token and
                                            // re-arms it, then leaves the photo chooser with goPop
                                            // when that is the current page, or navigates to the
                                            // album list from any other page.
                                            AppInfo.refreshAuthToken = true;
                                            AppInfo.tokenExpirationShown = false;
                                            if (Main.mNavigator != null && Main.curPage.equals("ChoosePhoto")) {
                                                nuPhotoPage page = ((nuPhotoPage)Main.mNavigator.findFragmentByTag(Main.curPage));
                                                if (page instanceof ChoosePhoto) {
                                                    ((ChoosePhoto) page).goPop();
                                                }
                                            } else {
                                                Main.navigate("ChooseAlbum", -1);
                                            }
                                        }
                                    }).show();
                                }
                            });
                        }
                    }
                }
            });
            mPicasso = builder.build();
        }

        // Missing strings become "", except mode, which becomes "cover", and type, which becomes
        // "full"; orientation defaults to 1, caching and downsampling default to off, and
        // reloading defaults to on.
        TypedArray attributes = context.obtainStyledAttributes(
                attrs, R.styleable.PicassoView, 0, 0);

        // Get picasso attribute
        mSource = attributes.getString(R.styleable.PicassoView_source);
        mSource = mSource == null ? "" : mSource;

        mMode = attributes.getString(R.styleable.PicassoView_mode);
        mMode = mMode == null ? "cover" : mMode;

        mType = attributes.getString(R.styleable.PicassoView_type);
        mType = mType == null ? "full" : mType;

        mOrientation = attributes.getInteger(R.styleable.PicassoView_orientation, 1);

        mPlaceholder = attributes.getString(R.styleable.PicassoView_placeholder);
        mPlaceholder = mPlaceholder == null ? "" : mPlaceholder;

        mNeedCache = attributes.getBoolean(R.styleable.PicassoView_needCache, false);

        mBorderRadius = attributes.getFloat(R.styleable.PicassoView_borderRadius, 0);
        mReload = attributes.getBoolean(R.styleable.PicassoView_reload, true);
        mDownsample = attributes.getBoolean(R.styleable.PicassoView_downsample, false);

        // Get picasso backup attribute
        bSource = attributes.getString(R.styleable.PicassoView_backupSource);
        if(bSource == null) {
            bSource = mSource;
        }
        bType = attributes.getString(R.styleable.PicassoView_backupType);
        if(bType == null) {
            bType = mType;
        }
        // -1 marks an absent backup orientation, so the primary orientation is used instead.
        bOrientation = attributes.getInteger(R.styleable.PicassoView_backupOrientation, -1);
        if(bOrientation == -1) {
            bOrientation = mOrientation;
        }

        // The TypedArray is handed back once every value has been read and must not be used after
        // this.
        attributes.recycle();
    }

    /**
     * Reloads the current image at the stored size times scale, so 200x100 with a scale of 1.5
     * loads at 300x150, without storing the new size and with no placeholder; rotation, mirroring
     * and corners follow the current settings.
     */
    public void setSuperSample(float scale) {
        int width = (int)(mWidth * scale);
        int height = (int)(mHeight * scale);

        setPicassoParam(width, height, mSource, mMode, mType, mOrientation, "noPlaceholderForced", mNeedCache, mBorderRadius);
    }

    public String getSource() {
        return mSource;
    }

    /**
     * Replaces source, orientation, backup and placeholder together and clears backupUsed; the
     * load starts now only when a size is known, and otherwise the next setSize starts it.
     */
    public void updatePicassoParam(String source, int orientation, String backupSource, int backupOrientation, String placeholder) {
        backupUsed = false;
        mSource = source;
        mOrientation = orientation;
        bSource = backupSource;
        bOrientation = backupOrientation;
        mPlaceholder = placeholder;

        if(mWidth > 0 && mHeight > 0) {
            setPicassoParam(mWidth, mHeight, mSource, mMode, mType, mOrientation, mPlaceholder, mNeedCache, mBorderRadius);
        }
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    /**
     * Layout always gets the given size, while the decode size may be smaller: with downsampling
     * on an older SDK, 300x200 at density 2.0 loads at 150x100 into a 300x200 view. The view must
     * already have layout params, from XML or from a parent.
     */
    public void setSize(int width, int height) {
        // DownSample tuning
        mWidth = (mDownsample && DeviceInfo.sdkVersion < AppInfo.subsampleSDK) ? Math.round((float)width / DeviceInfo.displayDensity) : width;
        mHeight = (mDownsample && DeviceInfo.sdkVersion < AppInfo.subsampleSDK) ? Math.round((float)height / DeviceInfo.displayDensity) : height;

        ViewGroup.LayoutParams lp = this.getLayoutParams();
        lp.width = width;
        lp.height = height;
        this.setLayoutParams(lp);

        // An empty source starts no load, though the size is still stored.
        if(mSource.length() > 0) {
            setPicassoParam(mWidth, mHeight, mSource, mMode, mType, mOrientation, mPlaceholder, mNeedCache, mBorderRadius);
        }
    }

    public void setGravity(int gravity) {
        // The cast requires LinearLayout parameters, so the view must sit in a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)this.getLayoutParams();
        lp.gravity = gravity;
        this.setLayoutParams(lp);
    }


    public void setCache(boolean cache) {
        mNeedCache = cache;
    }

    public void setSource(String source) {
        // With mReload true, the XML default, every call reloads even for the same source;
        // otherwise an unchanged source is ignored. A source set before the size is known is
        // stored but not loaded until setSize.
        if(!mSource.equals(source) || mReload) {
            mSource = source;
            if(mWidth > 0 && mHeight > 0) {
                setPicassoParam(mWidth, mHeight, mSource, mMode, mType, mOrientation, mPlaceholder, mNeedCache, mBorderRadius);
            }
        }
    }

    /**
     * Builds and starts one Picasso request into this view; most callers pass the stored fields,
     * while setSuperSample passes its own size and placeholder.
     */
    void setPicassoParam (int width, int height, String source, String mode, String type, int orientation, String placeholder, boolean needCache, float borderRad) {
        int rotateF = (int)checkRotate(orientation, type);
        boolean mirror = checkMirror(orientation);
        boolean isRemote = false;

        String sourceF = source;

        if (!source.contains("http://") && !source.contains("https://")) {
            if (!source.contains(AppInfo.appPath)) {
                sourceF = "file://" + source;
            }
            File file = new File(mSource);
            if(!sourceF.contains("android_asset") && !file.exists()) {
                // source file does not exist, use backup resource instead
                sourceF = bSource;
                mSource = sourceF;
                mType = bType;

                // check rotation and mirroring for backup resource
                rotateF = (int)checkRotate(bOrientation, bType);
                mirror = checkMirror(bOrientation);
                mOrientation = bOrientation;

                if(sourceF != null && !(sourceF.contains("http://") || sourceF.contains("https://"))) {
                    sourceF = "file://" + sourceF;
                }
            }

            if(file.exists() && sourceF.contains(AppInfo.appPath)) {
                sourceF = "file://" + sourceF;
            }
        } else {
            isRemote = true;
        }

        // Google Photo tags are stripped from the URI, the image is decoded at width by height and
        // rotated, and a failed load shows the broken-image drawable.
        RequestCreator builder = mPicasso.load(Util.removeGooglePhotoTag(sourceF)).resize(width,height).rotate(rotateF).error(R.drawable.brokenimage);

        // Mirroring is added before rounding, so the corners are cut from the flipped bitmap.
        if(mirror) {
            builder.transform(this.mirror);
        }

        if(borderRad > 0) {
            builder.transform(new roundCorner(borderRad));
        }

        // Only "contain" centers the image inside the size; every other mode, including an unknown
        // one, crops to fill it.
        if (mode.equals("contain")) {
            builder.centerInside();
        } else { // cover mode as default
            builder.centerCrop();
        }

        // Check Placeholder
        Boolean forced = false;
        // A "+" anywhere in the name marks it forced and is then stripped, so "static+" becomes
        // "static" with forced set; remote images then get the spinner placeholder unless the name
        // is noPlaceholderForced.
        if(placeholder.indexOf("+") != -1) forced = true;
        placeholder = placeholder.replace("+", "");

        // Show placeholder for remote image
        if(isRemote && !placeholder.equals("noPlaceholderForced")) placeholder = "dynamic";

        // Unknown names, including "", load with no placeholder and count as forced.
        switch (placeholder) {
            case "noPlaceholder":
                builder.noPlaceholder();
                break;
            case "noPlaceholderForced":
                builder.noPlaceholder();
                break;
            case "static":
                builder.placeholder(R.drawable.emptyphoto).noFade();
                break;
            case "dynamic":
                builder.placeholder(R.drawable.spinner_animation).noFade();
                break;
            default:
                builder.noPlaceholder();
                forced = true;
                break;
        }



        // Forced names turn off Picasso's fade-in, while noPlaceholderForced keeps the fade.
        if(forced && !placeholder.equals("noPlaceholderForced")) {
            builder.noFade();
        }
        // Without needCache this load skips the memory cache.
        if(!needCache) {
            builder.skipMemoryCache();
        }
        builder.into(this);
    }

    /**
     * Gives the rotation in degrees for an orientation code: 3, 6 and 8 give 180, 90 and -90,
     * except for type "full", which gets 0; 4, 5 and 7 give 180, 90 and -90 for any type; every
     * other code gives 0.
     */
    public static float checkRotate(int orientation, String type) {
        float rotateF = 0;
        switch(orientation) {
            case 3:
                rotateF = (type.equals("full") && orientation == 3) ? 0 : 180;
                break;
            case 6:
                rotateF = (type.equals("full") && orientation == 6) ? 0 : 90;
                break;
            case 8:
                rotateF = (type.equals("full") && orientation == 8) ? 0 : -90;
                break;
            case 5:
                rotateF = 90;
                break;
            case 4:
                rotateF = 180;
                break;
            case 7:
                rotateF = -90;
                break;
            default:
                rotateF = 0;
                break;
        }
        return rotateF;
    }

    /**
     * Codes 2, 4, 5 and 7 add the horizontal mirror, so together with checkRotate, code 5 is both
     * mirrored and turned 90 degrees.
     */
    public static boolean checkMirror(int orientation) {
        return (orientation == 2 || orientation == 7  || orientation == 4 || orientation == 5);
    }
}
