/*
 * Shows the introduction page for the current product and leads the user on to album selection.
 * onCreateView inflates the page, then fills the header, a list of images, styled text and divider
 * lines taken from the product's locale-specific intro, and either a make button or, for large
 * books, a size picker. All render methods read the static mView, so they must run after
 * super.onCreateView has set it. Choosing a book size rewrites name and price fields on the shared
 * ProductInfo.curProduct and AppInfo before navigating, so later pages see the chosen variant.
 */
package com.velnetia.meshcanvas.views.photo;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Button;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.components.NDPicker;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.util.ArrayList;
import java.util.Map;

public class ProductIntroduction extends nuPhotoPage {
    /**
     * Static, so it is shared by every instance; it is set in onCreateView and cleared in
     * onDestroyView.
     */
    static View mView;

    NDPicker sizePicker;
    /**
     * Set only in onCreateView, and only for book3 or book4 when large books are enabled; goMake
     * then routes through sizePicker.
     */
    boolean largeBook = false;
    String localeCountry;
    public ProductIntroduction() {
        mPageLayoutId = R.layout.product_introduction;
        mContentLayoutId = R.id.product_introduction_content;

        withHeader = true;
        withFooter = false;
        showNaviBar = false;

        // Read once at construction; renderIntro uses it to pick the intro list, falling back to
        // "US" when it is missing or unmatched.
        localeCountry = Main.localStorage.getString("localeCountry", "");
    }

    /**
     * For large books this taps the picker's inner view instead of navigating, so the size
     * picker's listener handles prices and navigation; otherwise it goes straight to ChooseAlbum.
     */
    void goMake() {
        if (largeBook) {
            sizePicker.mPicker.performClick();
        } else {
            Main.navigate("ChooseAlbum", 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);

        // Any exception while rendering, for example a parse failure on malformed intro data,
        // restarts the app, but only while the fragment is still attached to an activity.
        try {
            renderHeader();
            renderIntro();
            if (!AppInfo.singleProduct) {
                renderButton();
            }
            // The size picker goes into the same wrapper as the make button, so a multi-product
            // app with large books shows both.
            if (AppInfo.largeBookEnable && ProductInfo.curProduct.productName != null && (ProductInfo.curProduct.productName.equals("book3") || ProductInfo.curProduct.productName.equals("book4"))) {
                largeBook = true;
                renderBookSizeSelection();
            }
        } catch (Exception e) {
            FragmentActivity ctx = getActivity();
            if (ctx != null)
                Util.restartApp(ctx);
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Removes the dynamically added intro children and drops the static reference so the old
        // view tree is not held after destruction.
        if (mView != null) {
            LinearLayout introContent = mView.findViewById(R.id.product_introduction_image_content);

            // Clear out the previous page info elements
            if (introContent != null) {
                introContent.removeAllViews();
            }
            mView = null;
        }
        super.onDestroyView();
    }
    void renderHeader() {
        Header header = mView.findViewById(R.id.product_introduction_header);

        // When the app has a single product the next button gets empty text and its click does
        // nothing; the back button mirrors onBackPressed.
        header
                .setPrevButton(R.string.product_intro_headerPrev, new Header.HeaderListener() {
                    @Override
                    public void onClick() {
                        if (Main.prevPage != null)
                            Main.navigate(Main.prevPage, -1);
                        else
                            Main.navigate("ChooseProduct", -1);
                    }
                })
                .setTitle(ProductInfo.curProduct.nameShort)
                .setNextButton(AppInfo.singleProduct ? "" : WordingModels.wordingCurrent.product_intro_button, new Header.HeaderListener() {
                    @Override
                    public void onClick() {
                        if (!AppInfo.singleProduct) {
                            goMake();
                        }
                    }
                });
    }

    /**
     * Each element's paddings and top margin are percentages of the page width, for example
     * pageWidth 1080 with paddingH [5, 5] gives left and right 54 and elemWidth 972.
     */
    void renderIntro() {
        ProductInfo.IntroElement[] introElements;

        if (ProductInfo.curProduct.productIntroduction.containsKey(localeCountry)) {
            introElements = ProductInfo.curProduct.productIntroduction.get(localeCountry);
        } else {
            introElements = ProductInfo.curProduct.productIntroduction.get("US");
        }

        LinearLayout introContent = mView.findViewById(R.id.product_introduction_image_content);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (introElements != null) {
            float pageWidth = DimensionInfo.layout.pageWidth;
            for (int i = 0; i < introElements.length; i++) {
                ProductInfo.IntroElement elt = introElements[i];

                int left = Math.round(pageWidth * elt.paddingH[0] / 100);
                int right = Math.round(pageWidth * elt.paddingH[1] / 100);
                int top = Math.round(pageWidth * elt.marginV / 100);
                int elemWidth = Math.round(pageWidth - left - right);

                // Type 0 is an image, type 2 a divider, and every other type, including 1, falls
                // to default and renders as styled text.
                switch (elt.type) {
                    case 0:
                        // Image size is encoded in the file name as "_WIDTHxHEIGHT."
                        int last = elt.content.lastIndexOf("_");
                        int lastDot = elt.content.lastIndexOf(".");
                        String size = "640x640";
                        if (last != -1 && lastDot != -1) {
                            size = elt.content.substring(last + 1, lastDot);
                        }
                        String dimensions[] = size.split("x");
                        // The height keeps the image's aspect ratio: "photo_800x600.jpg" gives
                        // size "800x600", so 972 / 800 * 600 rounds to 729. A name lacking "_" or
                        // "." keeps the 640x640 default and is drawn square.
                        int px = Math.round(elemWidth / Float.parseFloat(dimensions[0]) * Float.parseFloat(dimensions[1]));

                        View itemView = inflater.inflate(R.layout.product_introduction_item, null);
                        PicassoView imageView = itemView.findViewById(R.id.product_introduction_image);

                        imageView.setSize(elemWidth, px);
                        imageView.setSource(elt.content);

                        itemView.setPadding(left, top, right, 0);

                        introContent.addView(itemView);


                        break;
                    default:
                        TextView tv = new TextView(getContext());
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.productIntroFont);
                        tv.setPadding(left, top, right, 0);
                        tv.setTextColor(getResources().getColor(R.color.black));

                        parseText(elt.content, tv, elt.kern);

                        introContent.addView(tv);
                        break;
                    case 2:
                        // Content is "RRGGBB,height", for example "CCCCCC,2" draws a 2 px grey
                        // line; "#" is added before parsing the colour.
                        String colorAndHeight[] = elt.content.split(",");

                        int h = Integer.parseInt(colorAndHeight[1]);

                        LinearLayout divider = new LinearLayout(getContext());

                        divider.setPadding(left, top, right, 0);

                        View line = new View(getContext());
                        divider.addView(line);

                        //color, height
                        line.setBackgroundColor(Color.parseColor("#" + colorAndHeight[0]));

                        // addView has already given the line default layout params, so they can be
                        // edited here to size it.
                        line.getLayoutParams().width = elemWidth;
                        line.getLayoutParams().height = h;

                        introContent.addView(divider);
                        break;
                }
            }
        }
    }

    void renderButton() {
        LinearLayout wrapper = mView.findViewById(R.id.product_introduction_button_wrapper);
        Button button = new Button(getContext(), WordingModels.wordingCurrent.product_intro_button);
        button.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                goMake();
            }
        });

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wrapper.getLayoutParams();
        params.height = DimensionInfo.layout.optionHeight;

        wrapper.addView(button);
    }

    void renderBookSizeSelection() {
        String productName = ProductInfo.curProduct.productName;
        LinearLayout wrapper = mView.findViewById(R.id.product_introduction_button_wrapper);
        final ArrayList<String> sizeList = new ArrayList<String>();

        // The entry count comes from the app caps key "book_size_num", defaulting to one entry;
        // missing names become empty strings.
        for (int i = 0; i < Util.getJSONInt(AppInfo.appCaps, "book_size_num", 1); i++) {
            String productNumber = ProductInfo.curProduct.productName;
            // The last character of the product name picks the key set, so "book3" reads
            // "product3_select_name0", "product3_select_name1", and so on.
            productNumber = productNumber.substring(productNumber.length() - 1);
            String name = Util.getJSONString(AppInfo.appCaps, "product" + productNumber + "_select_name" + i, "");
            sizeList.add(name);
        }

        sizePicker = new NDPicker(getContext(), sizeList, WordingModels.wordingCurrent.product_intro_bookSize, 0);
        sizePicker.setListener(new NDPicker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int position) {
                // If the prefix is absent, the whole name is kept. This
                // runs before position 1 adds the prefix back.
                String bookPrefix = WordingModels.wordingCurrent.product_intro_bookPrefix;
                // Stripping the prefix first means repeated selections never stack it; only
                // position 1 puts it back.
                if (ProductInfo.curProduct.productNameS.startsWith(bookPrefix)) {
                    ProductInfo.curProduct.productNameS = ProductInfo.curProduct.productNameS.substring(bookPrefix.length());
                }
                AppInfo.productModel = Integer.toString(position);

                if(position == 1) {
                    ProductInfo.curProduct.productNameS = WordingModels.wordingCurrent.product_intro_bookPrefix + ProductInfo.curProduct.productNameS;

                    // Position 1 reads the keys ending in "1"; each lookup falls back to the
                    // current value when the key is absent.
                    ProductInfo.curProduct.price.basePrice = Util.getJSONFloat(AppInfo.appCaps, productName + "_price1", ProductInfo.curProduct.price.basePrice);
                    ProductInfo.curProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, productName + "_page_price1", ProductInfo.curProduct.price.addPrice);
                    // Discount is base price minus the one-more price, for example 30 - 25 = 5; a
                    // missing one-more key falls back to the base price and gives 0.
                    ProductInfo.curProduct.price.discount = ProductInfo.curProduct.price.basePrice - Util.getJSONFloat(AppInfo.appCaps, productName + "_onemore_price1", ProductInfo.curProduct.price.basePrice);
                } else {
                    ProductInfo.curProduct.price.basePrice = Util.getJSONFloat(AppInfo.appCaps, productName + "_price", ProductInfo.curProduct.price.basePrice);
                    ProductInfo.curProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, productName + "_page_price", ProductInfo.curProduct.price.addPrice);
                    ProductInfo.curProduct.price.discount = ProductInfo.curProduct.price.basePrice - Util.getJSONFloat(AppInfo.appCaps, productName + "_onemore_price", ProductInfo.curProduct.price.basePrice);
                }

                Main.navigate("ChooseAlbum", 1);
            }
        });


        wrapper.addView(sizePicker);

        sizePicker.setPickerSize(0, 0);
    }

    /**
     * Letter spacing is applied only when kern is positive and the platform supports
     * setLetterSpacing; kern 1.6 becomes 0.16 em.
     */
    void parseText(String text, TextView tv, float kern) {
        tv.setText(parseTextContent(text, true));

        if (kern > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tv.setLetterSpacing(kern / 16);
        }
    }

    /**
     * Handles three markup passes, colour, size and strikethrough, each stripping its tags from
     * the builder; with perform false the tags are removed but no styling is added.
     */
    SpannableStringBuilder parseTextContent(String plainText, boolean perform) {
        SpannableStringBuilder content = new SpannableStringBuilder(plainText);

        int start = plainText.indexOf("<fon");
        while (start >= 0) {
            // The opening colour tag is taken as exactly 22 characters, and the colour as "#" plus
            // the six hex digits that follow it inside that tag.
            int prefixlen = 22;
            String startTag = plainText.substring(start, start + prefixlen);
            int startColor = startTag.indexOf("#");


            String color = startTag.substring(startColor, startColor + 7);

            ForegroundColorSpan textSpan = new ForegroundColorSpan(Color.parseColor(color));
            int end = plainText.indexOf("</font>", start + prefixlen);

            // The span is set before the tags are deleted; the builder moves it with the
            // deletions, so it ends up covering only the inner text.
            if (perform) content.setSpan(textSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // The closing tag is removed first so that the opening tag's offset, which lies before
            // it, stays valid for the second removal.
            content.replace(end, end + 7, "");
            content.replace(start, start + prefixlen, "");

            // plainText is refreshed from the builder so later index searches match the builder's
            // offsets after the deletions.
            plainText = content.toString();
            start = plainText.indexOf("<fon");
        }

        start = plainText.indexOf("<siz");
        while (start >= 0) {
            // The opening size tag is taken as exactly 20 characters, with the ratio as the four
            // characters after "#", for example "1.50" gives 1.5 times the base size.
            int prefixlen = 20;
            String startTag = plainText.substring(start, start + prefixlen);
            String sizeStr = startTag.substring(startTag.indexOf("#") + 1, startTag.indexOf("#") + 5);
            float ratio = Float.parseFloat(sizeStr);

            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(ratio);
            int end = plainText.indexOf("</size>", start + prefixlen);

            if (perform) content.setSpan(sizeSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            content.replace(end, end + 7, "");
            content.replace(start, start + prefixlen, "");

            plainText = content.toString();
            start = plainText.indexOf("<siz");
        }

        start = plainText.indexOf("<strike>");
        while (start >= 0) {
            StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
            int prefixlen = 8;
            int end = plainText.indexOf("</strike>", start + prefixlen);

            if (perform) content.setSpan(strikethroughSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // The strike tags have fixed lengths of 8 and 9 characters, so no parsing of the tag
            // body is needed.
            content.replace(end, end + 9, "");
            content.replace(start, start + prefixlen, "");

            plainText = content.toString();
            start = plainText.indexOf("<strike>");
        }

        return content;
    }

    @Override
    public void onBackPressed() {
        // Returns to the page recorded in Main.prevPage, or to product selection when none is
        // recorded, matching the header's back button.
        if (Main.prevPage != null)
            Main.navigate(Main.prevPage, -1);
        else
            Main.navigate("ChooseProduct", -1);
    }
}
