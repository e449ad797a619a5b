/*
 * Builds the bottom navigation bar as a fragment with four tabs: choose product, shop cart, order
 * list and settings. Each tab plays a click animation and calls Main.navigate with its page name.
 * On the first layout it takes the parent FrameLayout, pins it to the page bottom with a top
 * margin, and builds slide-up and slide-down animations. updateNaviBar later highlights one tab,
 * slides the bar when the requested visibility differs from naviBarShow, and refreshes the cart
 * badge from AppInfo on the UI thread. The slide animations exist only after that first layout
 * pass.
 */
package com.velnetia.meshcanvas.components;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.WordingModels;

public class NaviBar extends Fragment {
    /**
     * Root of the inflated layout; updateNaviBar and updateBadge find every tab view through it.
     */
    View mView;
    /**
     * Parent FrameLayout of mView, found on the first layout. Slides and margin changes act on it,
     * not on mView.
     */
    FrameLayout mNaviBar = null;
    /**
     * Last requested visibility. updateNaviBar animates only when a new request differs from it.
     */
    boolean naviBarShow = true;
    /**
     * These initializers read DimensionInfo once, when the fragment object is built, so later
     * changes there don't reach an existing instance.
     */
    int frameHeight = DimensionInfo.layout.pageHeight;
    int barHeight = DimensionInfo.layout.naviBarHeight;
    /**
     * With a bar 100 px high, the image part is round(70.0) = 70, the text part 30 and the icon
     * round(62.5) = 63.
     */
    int imageWrapperHeight = Math.round(DimensionInfo.layout.naviBarHeight * 0.7f);
    int textWrapperHeight = DimensionInfo.layout.naviBarHeight - imageWrapperHeight;
    int iconSize = Math.round(DimensionInfo.layout.naviBarHeight * 0.625f);

    Animation showNaviBar;
    Animation hideNaviBar;
    Animation fixFlicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.navibar, container, false);
        // Forces the root to the bar height. The cast needs a FrameLayout container, because
        // inflating with a parent and attachToRoot false gives params made by that parent.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mView.getLayoutParams();
        params.height = DimensionInfo.layout.naviBarHeight;
        mView.setLayoutParams(params);

        // A zero bar height rounds to a zero icon, so 64 px is used instead.
        if (iconSize == 0) {
            iconSize = 64;
        }

        ((PicassoView) mView.findViewById(R.id.main_footer_tab_choose_img)).setSize(iconSize, iconSize);
        ((TextView) mView.findViewById(R.id.main_footer_tab_choose_text)).setText(WordingModels.wordingCurrent.navibar_choose_product);
        ((TextView) mView.findViewById(R.id.main_footer_tab_choose_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.naviBarFont);

        ((PicassoView) mView.findViewById(R.id.main_footer_tab_shopcart_img)).setSize(iconSize, iconSize);
        TextView badge = mView.findViewById(R.id.main_footer_tab_badge);
        // The badge is 70% of the icon and its text half of that, by integer division: an icon of
        // 63 gives a badge of round(44.1) = 44 and text of 22 px. It starts hidden until
        // updateBadge has a count.
        int badgeSize = Math.round(iconSize * 0.7f);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeSize / 2);
        badge.setWidth(badgeSize);
        badge.setHeight(badgeSize);
        badge.setVisibility(View.INVISIBLE);
        ((TextView) mView.findViewById(R.id.main_footer_tab_shopcart_text)).setText(WordingModels.wordingCurrent.navibar_shopcart);
        ((TextView) mView.findViewById(R.id.main_footer_tab_shopcart_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.naviBarFont);

        ((PicassoView) mView.findViewById(R.id.main_footer_tab_order_img)).setSize(iconSize, iconSize);
        ((TextView) mView.findViewById(R.id.main_footer_tab_order_text)).setText(WordingModels.wordingCurrent.navibar_orderlist);
        ((TextView) mView.findViewById(R.id.main_footer_tab_order_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.naviBarFont);

        ((PicassoView) mView.findViewById(R.id.main_footer_tab_settings_img)).setSize(iconSize, iconSize);
        ((TextView) mView.findViewById(R.id.main_footer_tab_settings_text)).setText(WordingModels.wordingCurrent.navibar_settings);
        ((TextView) mView.findViewById(R.id.main_footer_tab_settings_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.naviBarFont);

        // All four tabs follow the same pattern: the shared click animation plays on the tapped
        // view, then Main.navigate gets the page name and 1.
        mView.findViewById(R.id.main_footer_tab_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                Main.navigate("ChooseProduct", 1);
            }
        });

        mView.findViewById(R.id.main_footer_tab_shopcart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                Main.navigate("ShopCart", 1);
            }
        });

        mView.findViewById(R.id.main_footer_tab_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                Main.navigate("OrderList", 1);
            }
        });

        mView.findViewById(R.id.main_footer_tab_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                Main.navigate("Setting", 1);
            }
        });

        // Positioning and the slides need the parent, which exists only after the view is
        // attached, so they are set up on the first global layout.
        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // If mNaviBar is already set, a recreated view reuses the earlier parent and
                // animations instead of building new ones.
                if (NaviBar.this.mNaviBar == null) {
                    NaviBar.this.mNaviBar = (FrameLayout) mView.getParent();
                    if (NaviBar.this.mNaviBar != null) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) NaviBar.this.mNaviBar.getLayoutParams();
                        // The top margin puts the bar flush with the page bottom: a 1800 px page
                        // and a 150 px bar give a margin of 1650.
                        params.setMargins(0, frameHeight - barHeight, 0, 0);
                        NaviBar.this.mNaviBar.setLayoutParams(params);
                    }

                    // Rises by barHeight from where the bar sits. It runs while the margin is
                    // frameHeight, so it ends at frameHeight - barHeight.
                    NaviBar.this.showNaviBar = new TranslateAnimation(0, 0, 0, -barHeight);
                    // Uses 150 ms when the fragment has no Context at this point.
                    NaviBar.this.showNaviBar.setDuration(getContext() == null ? 150 : getContext().getResources().getInteger(R.integer.animationShort));
                    NaviBar.this.showNaviBar.setInterpolator(new AccelerateInterpolator(1));
                    NaviBar.this.showNaviBar.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // A TranslateAnimation doesn't move the view's layout, and the view
                            // springs back once it ends. So the zero-length identity animation
                            // takes its place and the margin is moved to where the slide stopped.
                            NaviBar.this.mNaviBar.startAnimation(fixFlicker);
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) NaviBar.this.mNaviBar.getLayoutParams();
                            params.setMargins(0, frameHeight - barHeight, 0, 0);
                            NaviBar.this.mNaviBar.setLayoutParams(params);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    NaviBar.this.hideNaviBar = new TranslateAnimation(0, 0, 0, barHeight);
                    NaviBar.this.hideNaviBar.setDuration(getContext() == null ? 150 : getContext().getResources().getInteger(R.integer.animationShort));
                    NaviBar.this.hideNaviBar.setInterpolator(new AccelerateInterpolator(1));
                    NaviBar.this.hideNaviBar.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            NaviBar.this.mNaviBar.startAnimation(fixFlicker);
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) NaviBar.this.mNaviBar.getLayoutParams();
                            // A margin equal to the page height puts the bar just below the
                            // visible page.
                            params.setMargins(0, frameHeight, 0, 0);
                            NaviBar.this.mNaviBar.setLayoutParams(params);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // Zero offset and zero duration. It only replaces a finished slide just before
                    // the margin changes.
                    NaviBar.this.fixFlicker = new TranslateAnimation(0, 0, 0, 0);
                    NaviBar.this.fixFlicker.setDuration(0);

                    // Unless forceNoCanvasPreview is set, the bar starts hidden. It slides down at
                    // once and naviBarShow is cleared, so the next updateNaviBar with
                    // canvasVisible true slides it back up.
                    if (!AppInfo.forceNoCanvasPreview && NaviBar.this.mNaviBar != null) {
                        NaviBar.this.mNaviBar.startAnimation(hideNaviBar);
                        naviBarShow = false;
                    }
                }
                // The listener removes itself after its first call, whether or not a parent was
                // found, so this setup runs once per created view.
                ViewTreeObserver obs = mView.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
            }
        });

        // Same flag as the initial hide: when it is off, the root view also starts GONE.
        if (!AppInfo.forceNoCanvasPreview) {
            mView.setVisibility(View.GONE);
        }

        return mView;
    }

    /**
     * state 0 to 3 focuses choose, shop cart, order list or settings. That tab gets its focus icon
     * and colorMain text, and the other three get normal icons and deepGray text. Any other value
     * leaves the tabs as they are, and nothing happens before onCreateView has run.
     */
    public void updateNaviBar(int state, boolean canvasVisible) {
        if (mView != null) {
            switch (state) {
                case 0:
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_choose_img)).setSource("/android_asset/misc/bg_tab_photo_focus.png");
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_shopcart_img)).setSource("/android_asset/misc/bg_tab_shopcart_normal.png");
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_order_img)).setSource("/android_asset/misc/bg_tab_order_normal.png");
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_settings_img)).setSource("/android_asset/misc/bg_tab_setting_normal.png");
                    ((TextView) mView.findViewById(R.id.main_footer_tab_choose_text)).setTextColor(getResources().getColor(R.color.colorMain));
                    ((TextView) mView.findViewById(R.id.main_footer_tab_shopcart_text)).setTextColor(getResources().getColor(R.color.deepGray));
                    ((TextView) mView.findViewById(R.id.main_footer_tab_order_text)).setTextColor(getResources().getColor(R.color.deepGray));
                    ((TextView) mView.findViewById(R.id.main_footer_tab_settings_text)).setTextColor(getResources().getColor(R.color.deepGray));
                    break;
                case 1:
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_choose_img)).setSource("/android_asset/misc/bg_tab_photo_normal.png");
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_shopcart_img)).setSource("/android_asset/misc/bg_tab_shopcart_focus.png");
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_order_img)).setSource("/android_asset/misc/bg_tab_order_normal.png");
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_settings_img)).setSource("/android_asset/misc/bg_tab_setting_normal.png");
                    ((TextView) mView.findViewById(R.id.main_footer_tab_choose_text)).setTextColor(getResources().getColor(R.color.deepGray));
                    ((TextView) mView.findViewById(R.id.main_footer_tab_shopcart_text)).setTextColor(getResources().getColor(R.color.colorMain));
                    ((TextView) mView.findViewById(R.id.main_footer_tab_order_text)).setTextColor(getResources().getColor(R.color.deepGray));
                    ((TextView) mView.findViewById(R.id.main_footer_tab_settings_text)).setTextColor(getResources().getColor(R.color.deepGray));
                    break;
                case 2:
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_choose_img)).setSource("/android_asset/misc/bg_tab_photo_normal.png");
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_shopcart_img)).setSource("/android_asset/misc/bg_tab_shopcart_normal.png");
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_order_img)).setSource("/android_asset/misc/bg_tab_order_focus.png");
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_settings_img)).setSource("/android_asset/misc/bg_tab_setting_normal.png");
                    ((TextView) mView.findViewById(R.id.main_footer_tab_choose_text)).setTextColor(getResources().getColor(R.color.deepGray));
                    ((TextView) mView.findViewById(R.id.main_footer_tab_shopcart_text)).setTextColor(getResources().getColor(R.color.deepGray));
                    ((TextView) mView.findViewById(R.id.main_footer_tab_order_text)).setTextColor(getResources().getColor(R.color.colorMain));
                    ((TextView) mView.findViewById(R.id.main_footer_tab_settings_text)).setTextColor(getResources().getColor(R.color.deepGray));
                    break;
                case 3:
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_choose_img)).setSource("/android_asset/misc/bg_tab_photo_normal.png");
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_shopcart_img)).setSource("/android_asset/misc/bg_tab_shopcart_normal.png");
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_order_img)).setSource("/android_asset/misc/bg_tab_order_normal.png");
                    ((PicassoView) mView.findViewById(R.id.main_footer_tab_settings_img)).setSource("/android_asset/misc/bg_tab_setting_focus.png");
                    ((TextView) mView.findViewById(R.id.main_footer_tab_choose_text)).setTextColor(getResources().getColor(R.color.deepGray));
                    ((TextView) mView.findViewById(R.id.main_footer_tab_shopcart_text)).setTextColor(getResources().getColor(R.color.deepGray));
                    ((TextView) mView.findViewById(R.id.main_footer_tab_order_text)).setTextColor(getResources().getColor(R.color.deepGray));
                    ((TextView) mView.findViewById(R.id.main_footer_tab_settings_text)).setTextColor(getResources().getColor(R.color.colorMain));
                    break;
            }
            // Slides only on a change; for example, two calls with canvasVisible true slide once.
            // This uses mNaviBar and the animations from the first layout pass, so it relies on
            // that pass having found a parent.
            if (canvasVisible != naviBarShow) {
                if (canvasVisible) {
                    mNaviBar.startAnimation(showNaviBar);
                } else {
                    mNaviBar.startAnimation(hideNaviBar);
                }
                naviBarShow = canvasVisible;
            }
            // Runs on every call, so the badge follows AppInfo.badgeNum even when the tab and
            // visibility are unchanged.
            updateBadge();
        }
    }

    /**
     * Posts to the UI thread through Main.mActivity, so it may be called from any thread. mView is
     * read only when the runnable runs.
     */
    public void updateBadge() {
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                TextView badge = mView.findViewById(R.id.main_footer_tab_badge);
                if (AppInfo.badgeNum == 0) {
                    badge.setVisibility(View.INVISIBLE);
                } else {
                    badge.setVisibility(View.VISIBLE);
                    // Counts above badgeLimit are capped: with a limit of 99, a count of 120 shows
                    // "99+" and a count of 5 shows "5".
                    badge.setText(AppInfo.badgeNum > AppInfo.badgeLimit ? AppInfo.badgeLimit + "+" : Integer.toString(AppInfo.badgeNum));
                }
            }
        });
    }
}
