/*
 * Computes screen-proportional layout heights and font and padding sizes into static fields, which
 * other code reads directly. Callers set layout.pageWidth and layout.pageHeight first, then call
 * updateDimensionInfo once. That call derives the layout heights from the page height. It derives
 * every font and padding value from a base fontSize, which comes from the page width alone.
 * Calling it again recomputes every derived value from the current page size.
 */
package com.velnetia.meshcanvas.models;

import com.velnetia.meshcanvas.libs.Util;

public class DimensionInfo {

    /**
     * Page size comes from outside; the other four heights are written only by
     * updateDimensionInfo.
     */
    public static class layout {
        public static int pageWidth;
        public static int pageHeight;
        public static int headerHeight;
        public static int footerHeight;
        public static int naviBarHeight;
        public static int optionHeight;
    }
    /**
     * Values here are whole pixels rounded from multiples of fontSize. Some are icon or glyph
     * sizes rather than text, such as smallIcon and iconLFont.
     */
    public static class font {
        public static int headerFont;
        public static int headerPadding;
        public static int footerFont;
        public static int footerPadding;
        public static int pickerFont;
        public static int pickerPadding;
        public static int naviBarFont;
        public static int albumTypeFont;
        public static int photoTitleFont;
        public static int photoSubTitleFont;
        public static int rearrangeFont;
        public static int rearrangePadding;
        public static int buttonPadding;
        public static int unitFont;
        public static int unitPadding;
        public static int arrowFont;
        public static int naviFont;
        public static int smallIcon;
        public static int hintFont;
        public static int firstFooterFont;
        public static int textTitleFont;
        public static int textTitlePadding;
        public static int titleFont;
        public static int titlePadding;
        public static int iconLFont;
        public static int spinnerFont;
        public static int alertTitleFont;
        public static int alertMsgFont;
        public static int alertButtonFont;
        public static int chooseProductTitleFont;
        public static int chooseProductTextFont;
        public static int chooseProductPlayFont;
        public static int chooseProductItemTitleFont;
        public static int chooseProductItemTextFont;
        public static int chooseProductItemPriceFont;
        public static int introFont;
        public static int reviewTitleFont;
        public static int reviewFont;
        public static int productIntroFont;
        public static int toastFont;
    }
    /**
     * Base text size, kept unrounded so each font value below is rounded only once. With the 720
     * default it is 720 / 24.5, about 29.39.
     */
    public static float fontSize;

    public static void updateDimensionInfo() {
        // The size is logged before the defaults below are applied, so an unset dimension shows
        // here as 0.
        Util.updateLog("Device size: " + layout.pageWidth + "x" + layout.pageHeight);
        // Only an exact 0 is replaced with a default; a negative or otherwise odd size passes
        // through unchanged.
        if(layout.pageWidth == 0) layout.pageWidth = 720;
        if(layout.pageHeight == 0) layout.pageHeight = 1184;

        fontSize = layout.pageWidth / 24.5f;

        // With the default height of 1184, this gives round(91.64) = 92. naviBarHeight gives
        // round(102.06) = 102 and optionHeight gives round(94.72) = 95.
        layout.headerHeight = Math.round(layout.pageHeight * 0.0774F);
        layout.footerHeight = Math.round(layout.pageHeight * 0.0774F);
        layout.naviBarHeight = Math.round(layout.pageHeight * 0.0862F);
        layout.optionHeight = Math.round(layout.pageHeight * 0.08F);

        // With fontSize about 29.39, 1.2 times that is 35.27, which rounds to 35.
        font.headerFont = Math.round(fontSize * 1.2f);
        font.headerPadding = Math.round(fontSize * 0.65f);
        font.footerFont = Math.round(fontSize * 1.2f);
        font.footerPadding = Math.round(fontSize * 0.6f);
        font.pickerFont = Math.round(fontSize * 1.0f);
        font.pickerPadding = Math.round(fontSize * 0.5f);
        font.naviBarFont = Math.round(fontSize * 0.75f);
        font.albumTypeFont = Math.round(fontSize * 0.65f);
        font.photoTitleFont = Math.round(fontSize * 1.2f);
        font.photoSubTitleFont = Math.round(fontSize * 0.75f);
        font.rearrangeFont = Math.round(fontSize * 0.8f);
        font.rearrangePadding = Math.round(fontSize * 0.2f);
        font.buttonPadding = Math.round(fontSize * 0.8f);
        font.unitFont = Math.round(fontSize * 1.0f);
        font.unitPadding = Math.round(fontSize * 0.5f);
        // The larger multipliers serve glyph and icon sizes. At a width of 720, arrowFont is 73,
        // naviFont is 88 and iconLFont is 147.
        font.arrowFont = Math.round(fontSize * 2.5f);
        font.naviFont = Math.round(fontSize * 3.0f);
        font.smallIcon = Math.round(fontSize * 2.0f);
        font.hintFont = Math.round(fontSize * 1.75f);
        font.firstFooterFont = Math.round(fontSize * 1.4f);
        font.textTitleFont = Math.round(fontSize * 1.3f);
        font.textTitlePadding = Math.round(fontSize * 0.65f);
        font.titleFont = Math.round(fontSize * 1.5f);
        font.titlePadding = Math.round(fontSize * 0.75f);
        font.iconLFont = Math.round(fontSize * 5.0f);
        font.spinnerFont = Math.round(fontSize * 1.3f);
        font.alertTitleFont = Math.round(fontSize * 1.5f);
        font.alertMsgFont = Math.round(fontSize * 1.2f);
        font.alertButtonFont = Math.round(fontSize * 1.2f);
        font.chooseProductTitleFont = Math.round(fontSize * 2.0f);
        // The factors multiply into one scale, here 1.25 * 0.85 = 1.0625. At a width of 720 that
        // gives round(31.22) = 31.
        font.chooseProductTextFont = Math.round(fontSize * 1.0f * 1.25f * 0.85f);
        font.chooseProductPlayFont = Math.round(fontSize * 4.0f);
        font.chooseProductItemTitleFont = Math.round(fontSize * 1.0f * 1.57f * 0.85f);
        font.chooseProductItemTextFont = Math.round(fontSize * 1.0f * 0.85f);
        font.chooseProductItemPriceFont = Math.round(fontSize * 1.0f * 1.14f * 0.85f);
        font.introFont = Math.round(fontSize * 0.9f);
        font.reviewTitleFont = Math.round(fontSize * 1.5f);
        font.reviewFont = Math.round(fontSize * 1.f);
        font.productIntroFont = Math.round(fontSize * 1.15f);
        font.toastFont = Math.round(fontSize * 1.25f);
    }
}
