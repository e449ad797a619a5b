/*
 * Holds the app's in-memory product catalogue and the one product currently selected. initProducts
 * fills the static products list with sixteen hard-coded entries, each a Product with its own
 * Price, Limit, InputSize, manual ImageInfo and a map from country code to IntroElement arrays.
 * getId turns a productId into a list index. setCurProduct takes such an index and copies that
 * Product's references into the shared curProduct, picks a short name by stored country and sets
 * two AppInfo flags. initProducts must run first, after WordingModels.wordingCurrent is set,
 * because the photo and book entries format its strings.
 */
package com.velnetia.meshcanvas.models;

import com.velnetia.meshcanvas.Main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves only as a namespace: every member is static or a static nested type, and nothing here
 * creates an instance of the outer class, so all callers share one products list and one
 * curProduct.
 */
public class ProductInfo {

    /**
     * Pricing numbers for one product, written only by initProducts here; the arithmetic that
     * combines them lives outside this class. Photo and canvas entries set baseNum and basePrice
     * to 0, while the two book entries use baseNum 22 with a non-zero basePrice, so readers cannot
     * assume basePrice is positive.
     */
    public static class Price {
        public int baseNum;
        public float basePrice;
        public int addNum;
        public float addPrice;
        /**
         * Every entry built by initProducts sets discountMode and discount to 0.
         */
        public int discountMode;
        public float discount;
        public int discountBase;
        /**
         * suggestNum, discountShow and discountInfo are never assigned in initProducts, so every
         * catalogue entry keeps these defaults, and discountInfo is an empty string rather than
         * null.
         */
        public int suggestNum = 0;
        public int discountShow = 0;
        public String discountInfo = "";
    }

    /**
     * Count bounds for one product: photo entries use 1 to 999, book entries 22 to 162 and every
     * canvas-group entry 3 to 100, so min is below max in each entry built here.
     */
    public static class Limit {
        public int min;
        public int max;
    }

    /**
     * Parallel arrays, where index i of image, width and height describe one picture, so the three
     * must keep the same length. initProducts fills only the first three, so imageJ, widthJ and
     * heightJ stay null for every entry. Photo and book entries get zero-length arrays, not null.
     */
    public static class ImageInfo {
        public String[] image;
        public int[] width;
        public int[] height;
        public String[] imageJ;
        public int[] widthJ;
        public int[] heightJ;
    }

    /**
     * Two sizes per product with longSize larger than shortSize in every entry: photos 1200 by
     * 700, books 1600 by 960 and canvas entries 1200 by 800, giving long-to-short ratios of about
     * 1.71, 1.67 and exactly 1.5.
     */
    public static class InputSize {
        public int longSize;
        public int shortSize;
    }

    /**
     * Trimmed view filled by setCurProduct from one Product. Its object fields point at the same
     * objects as the source Product, not copies, so changing curProduct.price.addPrice also
     * changes that entry in products until the next setCurProduct call rebinds them.
     */
    public static class ProductSimple {
        public int id;
        public int productId;
        public String nameShort;
        public String productName;
        public String productNameS;
        public String group;
        public Price price;
        public Limit limit;
        /**
         * Set back to 0 by every setCurProduct call; nothing else in this class writes it.
         */
        public int pageNum;
        /**
         * This initial empty map is replaced by the source product's map on the first
         * setCurProduct call.
         */
        public Map<String, IntroElement[]> productIntroduction = new HashMap<>();
        /**
         * Receives the source Product's inputSize object, the field name differs between the two
         * types.
         */
        public InputSize sizeLimit;
        public ImageInfo manual;
    }

    /**
     * Full catalogue record. Fields with initializers (nameShortJ, imageJ, the text fields, link,
     * productIntroduction, couponEnable) are non-null on every entry from initProducts. infoType,
     * info, detail, description and deliver are never assigned there, so they stay 0 or null.
     */
    public static class Product {
        /**
         * Not the list index: ids run 0 to 5 and then 11 to 20, while positions in products run 0
         * to 15, so the Product with id 11 sits at index 6 and setCurProduct(11) would load the
         * entry with id 16.
         */
        public int id;
        /**
         * Key searched by getId. The sixteen values set in initProducts are all distinct, so the
         * first match getId finds is also the only one.
         */
        public int productId;
        public Price price;
        /**
         * One of three strings: GROUP_PHOTO for the first four entries, GROUP_BOOK for the next
         * two and GROUP_CANVAS for the remaining ten.
         */
        public String group;
        public int infoType;
        public String nameShort;
        /**
         * Empty unless set; setCurProduct uses it only when it is non-empty and the stored country
         * is JP. Three entries set it, those with productIds 52, 55 and 54.
         */
        public String nameShortJ = "";
        public String nameS;
        public String nameL;
        public String image;
        /**
         * Left empty on the photo and book entries and on four canvas entries (productIds 501,
         * 502, 55 and 54); the other six canvas entries set it.
         */
        public String imageJ = "";
        public String info;
        public String detail;
        public String description;
        /**
         * Canvas entries fill productText, productSubText, productTextN, productSubTextN and
         * priceText with fixed literals, while photo and book entries set only productText and a
         * productSubText built by String.format, leaving the others empty.
         */
        public String productText = "";
        /**
         * Set only on the entry with productId 502; every other entry keeps the empty string.
         */
        public String productPickerText = "";
        public String productTextN = "";
        public String productSubText = "";
        public String productSubTextN = "";
        public String priceText = "";
        public String deliver;
        public String link = "";
        public Limit limit;
        /**
         * Keyed by country code; initProducts adds only "US" and "JP" keys and only for canvas
         * entries. Book entries keep this initializer's empty map and photo entries replace it
         * with a fresh empty one, so no Product from initProducts has a null map.
         */
        public Map<String, IntroElement[]> productIntroduction = new HashMap<>();
        public InputSize inputSize;
        public ImageInfo manual;
        /**
         * Every entry in initProducts sets this false, so for those entries setCurProduct always
         * leaves AppInfo.filterEnable false whatever AppInfo.filterEnableAll holds.
         */
        public boolean filterEnable;
        /**
         * initProducts never changes this, so for its entries setCurProduct makes
         * AppInfo.couponEnable equal to AppInfo.showCoupon.
         */
        public boolean couponEnable = true;
    }

    /**
     * One block of a product's introduction sequence, with content read according to type. Every
     * use in initProducts goes through the four-argument constructor and passes a fresh
     * two-element paddingH array.
     */
    public static class IntroElement {
        public String content;
        // 0 = asset image path, 1 = marked-up text, 2 = colored rule ("rrggbb,width")
        public int type;
        /**
         * A two-element array in every entry here. The values used are 0, 45 and 45.f/8; the
         * division is done in float and gives exactly 5.625, because 8 is a power of two.
         */
        public float[] paddingH;
        /**
         * Values used here are 0, 1.5, 2.0, 2.5, 5 and 1.5625; the canvas intro lists made only of
         * images use 0 for every element.
         */
        public float marginV;
        /**
         * Stays 0 unless the five-argument constructor is used, and initProducts never uses it.
         */
        public float kern = 0;

        /**
         * Keeps the given array reference rather than copying it, so one paddingH array passed to
         * several elements would be shared by them; initProducts allocates a new array literal for
         * each element.
         */
        public IntroElement(String content, int type, float[] paddingH, float marginV) {
            this.content = content;
            this.type = type;
            this.paddingH = paddingH;
            this.marginV = marginV;
        }
        /**
         * Same as the four-argument form, plus an explicit kern that replaces the default 0.
         */
        public IntroElement(String content, int type, float[] paddingH, float marginV, float kern) {
            this.content = content;
            this.type = type;
            this.paddingH = paddingH;
            this.marginV = marginV;
            this.kern = kern;
        }
    }

    /**
     * Filled only by initProducts, in insertion order; a list position is what getId returns and
     * what setCurProduct expects. Nothing here clears it, so a second initProducts call would
     * append another sixteen entries after the first, and getId would keep returning the earlier
     * copies.
     */
    public static ArrayList<Product> products = new ArrayList<>();

    /**
     * Package-visible asset paths under the same android_asset prefix as the other image paths in
     * this class.
     */
    static String photoManualImage = "/android_asset/manual/image_preview_manual_nuphoto.png";
    static String calendarManualImage = "/android_asset/manual/calendar_preview_manual_nuphoto.png";
    static String bookManualImage = "/android_asset/manual/image_preview_book_manual_nuphoto.png";

    /**
     * Single shared instance that setCurProduct overwrites field by field. It starts empty, so
     * before the first call its price, limit, manual, sizeLimit and name fields are null, id and
     * productId are 0 and productIntroduction is an empty map.
     */
    public static ProductSimple curProduct = new ProductSimple();

    /**
     * Linear scan returning the list index of the first Product whose productId matches, or -1
     * when none does, including when initProducts has not run and the list is empty. Example:
     * productId 50 is the seventh entry added, so getId(50) returns 6, although that Product's id
     * field is 11.
     */
    public static int getId(int productId) {
        for (int i = 0;i < products.size();i++) {
            if (products.get(i).productId == productId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes a list index such as getId returns, not Product.id. curProduct.id is written before
     * products.get runs, so an index out of range, including -1 from a failed getId, throws
     * IndexOutOfBoundsException with curProduct.id already changed and every other field still
     * holding the previous product.
     */
    public static void setCurProduct(int id) {
        curProduct.id = id;
        // Each object-typed assignment below shares the catalogue entry's own Price, Limit, map,
        // ImageInfo and InputSize objects, so edits through curProduct reach products directly.
        Product curAllProduct = products.get(id);
        curProduct.productId = curAllProduct.productId;
        curProduct.price = curAllProduct.price;
        curProduct.limit = curAllProduct.limit;
        // The whole country map is passed through; no country key is chosen at this point.
        curProduct.productIntroduction = curAllProduct.productIntroduction;
        curProduct.manual = curAllProduct.manual;
        curProduct.group = curAllProduct.group;
        // productName comes from nameL and productNameS from nameS; for the first photo entry that
        // gives "photo4x6" and "photo".
        curProduct.productName = curAllProduct.nameL;
        curProduct.productNameS = curAllProduct.nameS;
        // The length check runs first, so the stored country is read only for entries with a
        // non-empty nameShortJ. The read uses an empty default and a case-sensitive equals against
        // "JP". Example: productId 55 with a stored JP gets its nameShortJ; productId 50 has no
        // nameShortJ and keeps nameShort whatever the country.
        if (curAllProduct.nameShortJ.length() > 0 && Main.localStorage.getString("localeCountry", "").equals("JP")) {
            curProduct.nameShort = curAllProduct.nameShortJ;
        } else {
            curProduct.nameShort = curAllProduct.nameShort;
        }
        // sizeLimit takes the Product's inputSize object, so for a canvas entry it reads 1200 by
        // 800.
        curProduct.sizeLimit = curAllProduct.inputSize;
        // A newly selected product always starts with a page count of 0, even when the same index
        // is selected again.
        curProduct.pageNum = 0;
        // Each flag needs both the global switch and the product's own flag. Example: with
        // filterEnableAll true, an entry from initProducts still gives false because each sets
        // filterEnable false, and with showCoupon true and couponEnable at its default true, the
        // coupon flag becomes true.
        AppInfo.filterEnable = AppInfo.filterEnableAll && curAllProduct.filterEnable;
        AppInfo.couponEnable = AppInfo.showCoupon && curAllProduct.couponEnable;
    }

    /**
     * Builds sixteen entries in a fixed order, each appended with products.add: four photo sizes
     * at indexes 0 to 3, two books at 4 and 5, and ten canvas-group products at 6 to 15. Each
     * entry gets fresh Price, Limit, ImageInfo and InputSize objects, so entries never share them.
     * The photo and book blocks read WordingModels.wordingCurrent fields, so a null wordingCurrent
     * makes this method throw NullPointerException after the earlier entries have been added.
     */
    public static void initProducts(){
        // product and price are reused variables; each block rebinds both to new objects before
        // filling them, which keeps every entry's Product and Price separate from those already
        // added.
        Product product;
        Price price;

        // 4x6 Prints
        product = new Product();
        // Index 0, id 0, productId 0. baseNum, basePrice and discount are 0 and addNum is 1, so
        // addPrice is the only non-zero amount in this Price.
        price = new Price();
        product.id = 0;
        product.productId = 0;
        price.baseNum = 0;
        price.basePrice = 0;
        price.addNum = 1;
        // The cast stores the nearest float, about 0.1099999994, which is widened to double when
        // passed to String.format below, so the digits shown depend on the precision in the
        // wording string.
        price.addPrice = (float)0.11;
        price.discountMode = 0;
        price.discount = 0;
        // 2*100 evaluates to 200; all four photo entries use 200 here, while the book and canvas
        // entries use 1.
        price.discountBase = 2*100;
        product.price = price;
        product.group = "GROUP_PHOTO";
        product.nameShort = "4x6 Prints";
        product.nameS = "photo";
        product.nameL = "photo4x6";
        product.image = "/android_asset/product/product_photo4x6_512x268.jpg";
        product.productText = "4x6 Prints";
        // Locale.US fixes the decimal separator as a period regardless of the device locale, so
        // 0.11 cannot come out as 0,11. Photo entries pass only addPrice, so
        // choose_product_other_price must take exactly one floating-point argument, or
        // String.format throws an IllegalFormatException subclass.
        product.productSubText = String.format(Locale.US, WordingModels.wordingCurrent.choose_product_other_price, price.addPrice);
        product.link = "https://store.example/#prints";
        // imageInfo, limit and inputSize are declared once here and rebound to new objects in
        // every later block.
        ImageInfo imageInfo;
        Limit limit;
        InputSize inputSize;
        // Replaces the initializer's empty map with another empty one, so this photo entry has no
        // introduction elements.
        product.productIntroduction = new HashMap<>();
        imageInfo = new ImageInfo();
        // Zero-length arrays, not null, so a loop over manual.image runs zero times for this
        // product instead of failing.
        imageInfo.image = new String[0];
        imageInfo.width = new int[0];
        imageInfo.height = new int[0];
        product.manual = imageInfo;
        limit = new Limit();
        // 1 to 999 for all four photo entries.
        limit.min = 1;
        limit.max = 999;
        product.limit = limit;
        inputSize = new InputSize();
        // 1200 by 700 for every photo size, regardless of print dimensions.
        inputSize.longSize = 1200;
        inputSize.shortSize = 700;
        product.inputSize = inputSize;
        product.filterEnable = false;
        // Appended at index 0, matching its id 0; the first six entries keep id equal to index.
        products.add(product);
        // 4x4 Prints
        product = new Product();
        // Index 1, id 1, productId 35; its numbers match the previous entry and only productId,
        // names, image and text differ.
        price = new Price();
        product.id = 1;
        product.productId = 35;
        price.baseNum = 0;
        price.basePrice = 0;
        price.addNum = 1;
        price.addPrice = (float)0.11;
        price.discountMode = 0;
        price.discount = 0;
        price.discountBase = 2*100;
        product.price = price;
        product.group = "GROUP_PHOTO";
        product.nameShort = "4x4 Prints";
        product.nameS = "photo";
        product.nameL = "photo4x4";
        product.image = "/android_asset/product/product_photo4x4_512x268.jpg";
        product.productText = "4x4 Prints";
        product.productSubText = String.format(Locale.US, WordingModels.wordingCurrent.choose_product_other_price, price.addPrice);
        product.link = "https://store.example/#prints";
        product.productIntroduction = new HashMap<>();
        imageInfo = new ImageInfo();
        imageInfo.image = new String[0];
        imageInfo.width = new int[0];
        imageInfo.height = new int[0];
        product.manual = imageInfo;
        limit = new Limit();
        limit.min = 1;
        limit.max = 999;
        product.limit = limit;
        inputSize = new InputSize();
        inputSize.longSize = 1200;
        inputSize.shortSize = 700;
        product.inputSize = inputSize;
        product.filterEnable = false;
        products.add(product);
        // 5x5 Prints
        product = new Product();
        // Index 2, id 2, productId 36; same layout as the two entries before it except addPrice,
        // 0.70 instead of 0.11.
        price = new Price();
        product.id = 2;
        product.productId = 36;
        price.baseNum = 0;
        price.basePrice = 0;
        price.addNum = 1;
        price.addPrice = (float)0.70;
        price.discountMode = 0;
        price.discount = 0;
        price.discountBase = 2*100;
        product.price = price;
        product.group = "GROUP_PHOTO";
        product.nameShort = "5x5 Prints";
        product.nameS = "photo";
        product.nameL = "photo5x5";
        product.image = "/android_asset/product/product_photo5x5_512x268.jpg";
        product.productText = "5x5 Prints";
        product.productSubText = String.format(Locale.US, WordingModels.wordingCurrent.choose_product_other_price, price.addPrice);
        product.link = "https://store.example/#prints";
        product.productIntroduction = new HashMap<>();
        imageInfo = new ImageInfo();
        imageInfo.image = new String[0];
        imageInfo.width = new int[0];
        imageInfo.height = new int[0];
        product.manual = imageInfo;
        limit = new Limit();
        limit.min = 1;
        limit.max = 999;
        product.limit = limit;
        inputSize = new InputSize();
        inputSize.longSize = 1200;
        inputSize.shortSize = 700;
        product.inputSize = inputSize;
        product.filterEnable = false;
        products.add(product);
        // 5x7 Prints
        product = new Product();
        // Index 3, id 3, productId 37; addPrice 0.80, the highest of the four photo entries.
        price = new Price();
        product.id = 3;
        product.productId = 37;
        price.baseNum = 0;
        price.basePrice = 0;
        price.addNum = 1;
        price.addPrice = (float)0.80;
        price.discountMode = 0;
        price.discount = 0;
        price.discountBase = 2*100;
        product.price = price;
        product.group = "GROUP_PHOTO";
        product.nameShort = "5x7 Prints";
        product.nameS = "photo";
        product.nameL = "photo5x7";
        product.image = "/android_asset/product/product_photo5x7_512x268.jpg";
        product.productText = "5x7 Prints";
        product.productSubText = String.format(Locale.US, WordingModels.wordingCurrent.choose_product_other_price, price.addPrice);
        product.link = "https://store.example/#prints";
        product.productIntroduction = new HashMap<>();
        imageInfo = new ImageInfo();
        imageInfo.image = new String[0];
        imageInfo.width = new int[0];
        imageInfo.height = new int[0];
        product.manual = imageInfo;
        limit = new Limit();
        limit.min = 1;
        limit.max = 999;
        product.limit = limit;
        inputSize = new InputSize();
        inputSize.longSize = 1200;
        inputSize.shortSize = 700;
        product.inputSize = inputSize;
        product.filterEnable = false;
        products.add(product);

        // 8x8 Hardcover
        product = new Product();
        // Index 4, id 4, productId 3. baseNum is 2*11 = 22 with basePrice 14.99 and addNum 2, and
        // limit.min below is also 22, so the smallest allowed count equals baseNum. From 22 to the
        // max of 162 is 140, an exact multiple of addNum 2.
        price = new Price();
        product.id = 4;
        product.productId = 3;
        price.baseNum = 2*11;
        price.basePrice = (float) 14.99;
        price.addNum = 2;
        price.addPrice = (float)0.80;
        price.discountMode = 0;
        price.discount = 0;
        // Book and canvas entries use 1 here, unlike the 200 of the photo entries.
        price.discountBase = 1;
        product.price = price;
        product.group = "GROUP_BOOK";
        product.nameShort = "8x8 Hardcover";
        product.nameS = "book";
        product.nameL = "book3";
        product.image = "/android_asset/product/product_book3_512x268.jpg";
        product.productText = "8x8 Hardcover";
        // choose_product_book_price receives basePrice then baseNum, so the wording string must
        // take a floating-point value then an integer in that order; swapped conversions make
        // String.format throw IllegalFormatConversionException.
        product.productSubText = String.format(Locale.US, WordingModels.wordingCurrent.choose_product_book_price, price.basePrice, price.baseNum);
        product.link = "https://store.example/#book3";
        // No productIntroduction assignment in the book blocks, so they keep Product's default
        // empty map.
        imageInfo = new ImageInfo();
        imageInfo.image = new String[0];
        imageInfo.width = new int[0];
        imageInfo.height = new int[0];
        product.manual = imageInfo;
        limit = new Limit();
        // 22 again, the same value as price.baseNum.
        limit.min = 2*11;
        limit.max = 162;
        product.limit = limit;
        inputSize = new InputSize();
        // 1600 by 960, larger on both sides than the photo and canvas sizes.
        inputSize.longSize = 1600;
        inputSize.shortSize = 960;
        product.inputSize = inputSize;
        product.filterEnable = false;
        products.add(product);
        // 8x8 Softcover
        product = new Product();
        // Index 5, id 5, productId 6; matches the previous book entry except basePrice 9.99,
        // names, image, text and link.
        price = new Price();
        product.id = 5;
        product.productId = 6;
        price.baseNum = 2*11;
        price.basePrice = (float) 9.99;
        price.addNum = 2;
        price.addPrice = (float)0.80;
        price.discountMode = 0;
        price.discount = 0;
        price.discountBase = 1;
        product.price = price;
        product.group = "GROUP_BOOK";
        product.nameShort = "8x8 Softcover";
        product.nameS = "book";
        product.nameL = "book6";
        product.image = "/android_asset/product/product_book6_512x268.jpg";
        product.productText = "8x8 Softcover";
        product.productSubText = String.format(Locale.US, WordingModels.wordingCurrent.choose_product_book_price, price.basePrice, price.baseNum);
        product.link = "https://store.example/#book6";
        imageInfo = new ImageInfo();
        imageInfo.image = new String[0];
        imageInfo.width = new int[0];
        imageInfo.height = new int[0];
        product.manual = imageInfo;
        limit = new Limit();
        limit.min = 2*11;
        limit.max = 162;
        product.limit = limit;
        inputSize = new InputSize();
        inputSize.longSize = 1600;
        inputSize.shortSize = 960;
        product.inputSize = inputSize;
        product.filterEnable = false;
        products.add(product);

        // Canvas
        product = new Product();
        // Index 6, id 11, productId 50, the first entry whose id differs from its list index.
        // Canvas entries set baseNum and basePrice to 0 and put a whole-number amount in addPrice,
        // 10.00 here.
        price = new Price();
        product.id = 11;
        product.productId = 50;
        price.baseNum = 0;
        price.basePrice = 0;
        price.addNum = 1;
        price.addPrice = (float)10.00;
        price.discountMode = 0;
        price.discount = 0;
        price.discountBase = 1;
        product.price = price;
        product.group = "GROUP_CANVAS";
        product.nameShort = "MeshTile";
        product.nameS = "canvas";
        product.nameL = "canvas";
        product.image = "/android_asset/product/product_canvas_512x300S.jpg";
        // A separate picture path for imageJ; entries that do not set it keep the empty string.
        product.imageJ = "/android_asset/product/jp-product_canvas_512x300S.jpg";
        product.productText = "MeshTile - Photo Tiles";
        // Sub text and priceText are fixed literals, not String.format results, so they do not
        // follow later changes to addPrice.
        product.productSubText = "8\"x8\"/8\"x12\", 3 for $46, each extra is $10. Free shipping.";
        product.productTextN = "MeshTile";
        product.productSubTextN = "Photo Tiles\nSizes: 8\"x8\", 8\"x12\", 8\"x24\", 8\"x36\", & 12\"x24\".";
        product.priceText = "$46 for 3, extra is $10";
        product.link = "https://store.example/mesh/";
        // Declared once here and rebound to a new HashMap in every later canvas block, so each
        // product owns its map and arrays.
        Map<String, IntroElement[]> map = new HashMap<>();
        // US list of seven type-0 elements, each an asset path with zero padding on both sides and
        // zero margin, kept in array order.
        map.put("US", new IntroElement[] {
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro1_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro2_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro3_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro4_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro5_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro6_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro7_640x647.jpg" , 0, new float[]{0, 0}, 0),
        });
        // JP list of seven images with jp-prefixed paths; the two lists are separate arrays, so
        // their lengths and contents can differ.
        map.put("JP", new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro1_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro2_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro3_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro4_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro5_640x900.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro6_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro7_640x647.jpg" , 0, new float[]{0, 0}, 0),
        });
        product.productIntroduction = map;
        imageInfo = new ImageInfo();
        // One manual image, width 640 and height 1200 at the same position in the three parallel
        // arrays; all ten canvas entries use this path and size.
        imageInfo.image = new String[] {"/android_asset/manual/canvas_manual.jpg"};
        imageInfo.width = new int[] {640};
        imageInfo.height = new int[] {1200};
        product.manual = imageInfo;
        limit = new Limit();
        // 3 to 100 for every canvas entry.
        limit.min = 3;
        limit.max = 100;
        product.limit = limit;
        inputSize = new InputSize();
        // 1200 by 800, a ratio of exactly 1.5, shared by all canvas entries.
        inputSize.longSize = 1200;
        inputSize.shortSize = 800;
        product.inputSize = inputSize;
        product.filterEnable = false;
        products.add(product);
        // Canvas
        product = new Product();
        // Index 7, id 12, productId 51; addPrice 14.00 with the same limits and sizes as the other
        // canvas entries.
        price = new Price();
        product.id = 12;
        product.productId = 51;
        price.baseNum = 0;
        price.basePrice = 0;
        price.addNum = 1;
        price.addPrice = (float)14.00;
        price.discountMode = 0;
        price.discount = 0;
        price.discountBase = 1;
        product.price = price;
        product.group = "GROUP_CANVAS";
        product.nameShort = "MeshCanvas";
        product.nameS = "canvas2";
        product.nameL = "canvas2";
        product.image = "/android_asset/product/product_canvas2_512x300S.jpg";
        product.imageJ = "/android_asset/product/jp-product_canvas2_512x300S.jpg";
        product.productText = "MeshCanvas - Truly Canvas";
        product.productSubText = "8\"x8\"/8\"x12\", 3 for $60, each extra is $14. Free shipping.";
        product.productTextN = "MeshCanvas";
        product.productSubTextN = "Canvas Prints\nSizes: 8\"x8\", 8\"x12\", 8\"x24\", 8\"x36\", & 12\"x24\".";
        product.priceText = "$60 for 3, extra is $14";
        product.link = "https://store.example/canvas2/";
        map = new HashMap<>();
        // US list of seven images.
        map.put("US", new IntroElement[] {
                new IntroElement("/android_asset/productIntroduction/canvas/canvas2_intro1_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/canvas2_intro2_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/canvas2_intro3_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/canvas2_intro4_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/canvas2_intro5_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/canvas2_intro6_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/canvas2_intro7_640x245.jpg" , 0, new float[]{0, 0}, 0),
        });
        // JP list of six images, one fewer than the US list.
        map.put("JP", new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/canvas/jp-canvas2_intro1_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/jp-canvas2_intro2_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/jp-canvas2_intro3_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/jp-canvas2_intro4_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/jp-canvas2_intro5_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/jp-canvas2_intro6_640x1003.jpg" , 0, new float[]{0, 0}, 0),
        });
        product.productIntroduction = map;
        imageInfo = new ImageInfo();
        imageInfo.image = new String[] {"/android_asset/manual/canvas_manual.jpg"};
        imageInfo.width = new int[] {640};
        imageInfo.height = new int[] {1200};
        product.manual = imageInfo;
        limit = new Limit();
        limit.min = 3;
        limit.max = 100;
        product.limit = limit;
        inputSize = new InputSize();
        inputSize.longSize = 1200;
        inputSize.shortSize = 800;
        product.inputSize = inputSize;
        product.filterEnable = false;
        products.add(product);
        // Canvas
        product = new Product();
        // Index 8, id 13, productId 52; addPrice 10.00. It is the first entry with a nameShortJ,
        // so setCurProduct gives it a different short name when the stored country is JP.
        price = new Price();
        product.id = 13;
        product.productId = 52;
        price.baseNum = 0;
        price.basePrice = 0;
        price.addNum = 1;
        price.addPrice = (float)10.00;
        price.discountMode = 0;
        price.discount = 0;
        price.discountBase = 1;
        product.price = price;
        product.group = "GROUP_CANVAS";
        product.nameShort = "MeshFrame";
        product.nameShortJ = "MeshWood";
        product.nameS = "canvas3";
        product.nameL = "canvas3";
        product.image = "/android_asset/product/product_canvas3_512x300S.jpg";
        product.imageJ = "/android_asset/product/jp-product_canvas3_512x300S.jpg";
        product.productText = "MeshFrame";
        product.productSubText = "8\"x8\", 3 for $46, each extra is $10. Free shipping.";
        product.productTextN = "MeshFrame";
        product.productSubTextN = "Photo Frames\nSize: 8\"x8\" frame with 6.5\"x6.5\" photo.";
        product.priceText = "$46 for 3, extra is $10";
        product.link = "https://store.example/canvas3/";
        map = new HashMap<>();
        // US list of four images.
        map.put("US", new IntroElement[] {
                new IntroElement("/android_asset/productIntroduction/frame/canvas3_intro1_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/frame/canvas3_intro2_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/frame/canvas3_intro3_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/frame/canvas3_intro4_640x292.jpg" , 0, new float[]{0, 0}, 0),
        });
        // JP list of five images, one more than the US list.
        map.put("JP", new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/frame/jp-canvas3_intro1_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/frame/jp-canvas3_intro2_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/frame/jp-canvas3_intro3_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/frame/jp-canvas3_intro4_640x930.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/frame/jp-canvas3_intro5_640x177.jpg" , 0, new float[]{0, 0}, 0),
        });
        product.productIntroduction = map;
        imageInfo = new ImageInfo();
        imageInfo.image = new String[] {"/android_asset/manual/canvas_manual.jpg"};
        imageInfo.width = new int[] {640};
        imageInfo.height = new int[] {1200};
        product.manual = imageInfo;
        limit = new Limit();
        limit.min = 3;
        limit.max = 100;
        product.limit = limit;
        inputSize = new InputSize();
        inputSize.longSize = 1200;
        inputSize.shortSize = 800;
        product.inputSize = inputSize;
        product.filterEnable = false;
        products.add(product);
        // Canvas
        product = new Product();
        // Index 9, id 14, productId 501. Its numbers and both intro lists match the productId 50
        // entry, though held in separate arrays, so editing one entry's list leaves the other
        // unchanged.
        price = new Price();
        product.id = 14;
        product.productId = 501;
        price.baseNum = 0;
        price.basePrice = 0;
        price.addNum = 1;
        price.addPrice = (float)10.00;
        price.discountMode = 0;
        price.discount = 0;
        price.discountBase = 1;
        product.price = price;
        product.group = "GROUP_CANVAS";
        product.nameShort = "MeshTile";
        product.nameS = "canvas_US";
        product.nameL = "canvas_US";
        // No imageJ assignment follows, so this entry keeps the empty default.
        product.image = "/android_asset/product/product_canvas_512x300S.jpg";
        product.productText = "MeshTile - Photo Tiles";
        product.productSubText = "8\"x12\", 3 for $46, each extra is $10. Free shipping.";
        product.productTextN = "MeshTile";
        product.productSubTextN = "Photo Tiles\nSizes: 8\"x12\", 8\"x36\", & 12\"x24\".";
        product.priceText = "$46 for 3, extra is $10";
        product.link = "https://store.example/mesh/";
        map = new HashMap<>();
        map.put("US", new IntroElement[] {
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro1_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro2_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro3_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro4_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro5_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro6_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro7_640x647.jpg" , 0, new float[]{0, 0}, 0),
        });
        map.put("JP", new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro1_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro2_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro3_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro4_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro5_640x900.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro6_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro7_640x647.jpg" , 0, new float[]{0, 0}, 0),
        });
        product.productIntroduction = map;
        imageInfo = new ImageInfo();
        imageInfo.image = new String[] {"/android_asset/manual/canvas_manual.jpg"};
        imageInfo.width = new int[] {640};
        imageInfo.height = new int[] {1200};
        product.manual = imageInfo;
        limit = new Limit();
        limit.min = 3;
        limit.max = 100;
        product.limit = limit;
        inputSize = new InputSize();
        inputSize.longSize = 1200;
        inputSize.shortSize = 800;
        product.inputSize = inputSize;
        product.filterEnable = false;
        products.add(product);
        // Canvas
        product = new Product();
        // Index 10, id 15, productId 502; same numbers and intro paths as the two previous entries
        // with addPrice 10.00. It is the only entry that sets productPickerText.
        price = new Price();
        product.id = 15;
        product.productId = 502;
        price.baseNum = 0;
        price.basePrice = 0;
        price.addNum = 1;
        price.addPrice = (float)10.00;
        price.discountMode = 0;
        price.discount = 0;
        price.discountBase = 1;
        product.price = price;
        product.group = "GROUP_CANVAS";
        product.nameShort = "MeshTile";
        product.nameS = "canvas_USsp";
        product.nameL = "canvas_USsp";
        product.image = "/android_asset/product/product_canvas_sp_512x300S.jpg";
        product.productText = "MeshTile - Photo Tiles";
        product.productPickerText = "Limited-Time Offer";
        product.productSubText = "8\"x12\", 3 for $46, each extra is $10. Free shipping.";
        product.productTextN = "Limited-Time";
        product.productSubTextN = "8\"x8\" MeshTile ONLY!.";
        product.priceText = "$30 for 3, extra is $10";
        product.link = "https://store.example/mesh/";
        map = new HashMap<>();
        map.put("US", new IntroElement[] {
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro1_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro2_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro3_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro4_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro5_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro6_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/canvas_intro7_640x647.jpg" , 0, new float[]{0, 0}, 0),
        });
        map.put("JP", new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro1_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro2_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro3_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro4_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro5_640x900.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro6_640x1000.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/tile/jp-canvas_intro7_640x647.jpg" , 0, new float[]{0, 0}, 0),
        });
        product.productIntroduction = map;
        imageInfo = new ImageInfo();
        imageInfo.image = new String[] {"/android_asset/manual/canvas_manual.jpg"};
        imageInfo.width = new int[] {640};
        imageInfo.height = new int[] {1200};
        product.manual = imageInfo;
        limit = new Limit();
        limit.min = 3;
        limit.max = 100;
        product.limit = limit;
        inputSize = new InputSize();
        inputSize.longSize = 1200;
        inputSize.shortSize = 800;
        product.inputSize = inputSize;
        product.filterEnable = false;
        products.add(product);
        // Canvas
        product = new Product();
        // Index 11, id 16, productId 53; addPrice 14.00.
        price = new Price();
        product.id = 16;
        product.productId = 53;
        price.baseNum = 0;
        price.basePrice = 0;
        price.addNum = 1;
        price.addPrice = (float)14.00;
        price.discountMode = 0;
        price.discount = 0;
        price.discountBase = 1;
        product.price = price;
        product.group = "GROUP_CANVAS";
        product.nameShort = "MeshPanel";
        product.nameS = "canvas4";
        product.nameL = "canvas4";
        product.image = "/android_asset/product/product_canvas4_512x300S.jpg";
        // imageJ holds the same path as image, so this entry shows one picture whichever image
        // field is read.
        product.imageJ = "/android_asset/product/product_canvas4_512x300S.jpg";
        product.productText = "MeshPanel";
        product.productSubText = "8\"x8\"/8\"x12\", 3 for $46, each extra is $10. Free shipping.";
        product.productTextN = "MeshPanel";
        product.productSubTextN = "Smooth Photo Panels\nSizes: 8\"x8\", 8\"x12\", 8\"x24\", 8\"x36\", & 12\"x24\".";
        product.priceText = "$46 for 3, extra is $10";
        product.link = "https://store.example/canvas4/";
        map = new HashMap<>();
        // US list of seven images.
        map.put("US", new IntroElement[] {
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro1_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro2_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro3_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro4_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro5_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro6_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro7_640x1066.jpg" , 0, new float[]{0, 0}, 0),
        });
        // JP list of nine images, two more than the US list.
        map.put("JP", new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro1_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro2_640x956.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro3_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro4_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro5_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro6_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro7_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro8_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro9_640x242.jpg" , 0, new float[]{0, 0}, 0),
        });
        product.productIntroduction = map;
        imageInfo = new ImageInfo();
        imageInfo.image = new String[] {"/android_asset/manual/canvas_manual.jpg"};
        imageInfo.width = new int[] {640};
        imageInfo.height = new int[] {1200};
        product.manual = imageInfo;
        limit = new Limit();
        limit.min = 3;
        limit.max = 100;
        product.limit = limit;
        inputSize = new InputSize();
        inputSize.longSize = 1200;
        inputSize.shortSize = 800;
        product.inputSize = inputSize;
        product.filterEnable = false;
        products.add(product);
        // Canvas
        product = new Product();
        // Index 12, id 17, productId 531; shares addPrice, texts, link and intro paths with the
        // productId 53 entry and differs in names and images.
        price = new Price();
        product.id = 17;
        product.productId = 531;
        price.baseNum = 0;
        price.basePrice = 0;
        price.addNum = 1;
        price.addPrice = (float)14.00;
        price.discountMode = 0;
        price.discount = 0;
        price.discountBase = 1;
        product.price = price;
        product.group = "GROUP_CANVAS";
        product.nameShort = "MeshPanel";
        product.nameS = "canvas4_US";
        product.nameL = "canvas4_US";
        product.image = "/android_asset/product/product_canvas4_US_512x300S.jpg";
        product.imageJ = "/android_asset/product/jp-product_canvas4_US_512x300S.jpg";
        product.productText = "MeshPanel";
        product.productSubText = "8\"x8\"/8\"x12\", 3 for $46, each extra is $10. Free shipping.";
        product.productTextN = "MeshPanel";
        product.productSubTextN = "Smooth Photo Panels\nSizes: 8\"x8\", 8\"x12\", 8\"x24\", 8\"x36\", & 12\"x24\".";
        product.priceText = "$46 for 3, extra is $10";
        product.link = "https://store.example/canvas4/";
        map = new HashMap<>();
        map.put("US", new IntroElement[] {
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro1_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro2_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro3_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro4_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro5_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro6_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro7_640x1066.jpg" , 0, new float[]{0, 0}, 0),
        });
        map.put("JP", new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro1_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro2_640x956.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro3_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro4_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro5_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro6_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro7_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro8_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro9_640x242.jpg" , 0, new float[]{0, 0}, 0),
        });
        product.productIntroduction = map;
        imageInfo = new ImageInfo();
        imageInfo.image = new String[] {"/android_asset/manual/canvas_manual.jpg"};
        imageInfo.width = new int[] {640};
        imageInfo.height = new int[] {1200};
        product.manual = imageInfo;
        limit = new Limit();
        limit.min = 3;
        limit.max = 100;
        product.limit = limit;
        inputSize = new InputSize();
        inputSize.longSize = 1200;
        inputSize.shortSize = 800;
        product.inputSize = inputSize;
        product.filterEnable = false;
        products.add(product);
        // Canvas
        product = new Product();
        // Index 13, id 18, productId 532; same pattern again, differing from productId 531 only in
        // nameS, nameL, image and imageJ.
        price = new Price();
        product.id = 18;
        product.productId = 532;
        price.baseNum = 0;
        price.basePrice = 0;
        price.addNum = 1;
        price.addPrice = (float)14.00;
        price.discountMode = 0;
        price.discount = 0;
        price.discountBase = 1;
        product.price = price;
        product.group = "GROUP_CANVAS";
        product.nameShort = "MeshPanel";
        product.nameS = "canvas4_USsp";
        product.nameL = "canvas4_USsp";
        product.image = "/android_asset/product/product_canvas4_USsp_512x300S.jpg";
        product.imageJ = "/android_asset/product/jp-product_canvas4_USsp_512x300S.jpg";
        product.productText = "MeshPanel";
        product.productSubText = "8\"x8\"/8\"x12\", 3 for $46, each extra is $10. Free shipping.";
        product.productTextN = "MeshPanel";
        product.productSubTextN = "Smooth Photo Panels\nSizes: 8\"x8\", 8\"x12\", 8\"x24\", 8\"x36\", & 12\"x24\".";
        product.priceText = "$46 for 3, extra is $10";
        product.link = "https://store.example/canvas4/";
        map = new HashMap<>();
        map.put("US", new IntroElement[] {
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro1_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro2_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro3_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro4_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro5_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro6_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/canvas4_intro7_640x1066.jpg" , 0, new float[]{0, 0}, 0),
        });
        map.put("JP", new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro1_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro2_640x956.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro3_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro4_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro5_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro6_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro7_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro8_640x1067.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/matte/jp-canvas4_intro9_640x242.jpg" , 0, new float[]{0, 0}, 0),
        });
        product.productIntroduction = map;
        imageInfo = new ImageInfo();
        imageInfo.image = new String[] {"/android_asset/manual/canvas_manual.jpg"};
        imageInfo.width = new int[] {640};
        imageInfo.height = new int[] {1200};
        product.manual = imageInfo;
        limit = new Limit();
        limit.min = 3;
        limit.max = 100;
        product.limit = limit;
        inputSize = new InputSize();
        inputSize.longSize = 1200;
        inputSize.shortSize = 800;
        product.inputSize = inputSize;
        product.filterEnable = false;
        products.add(product);
        // Canvas
        product = new Product();
        // Index 14, id 19, productId 55; addPrice 9.00. Its intro lists mix all three element
        // types instead of images only.
        price = new Price();
        product.id = 19;
        product.productId = 55;
        price.baseNum = 0;
        price.basePrice = 0;
        price.addNum = 1;
        price.addPrice = (float)9.00;
        price.discountMode = 0;
        price.discount = 0;
        price.discountBase = 1;
        product.price = price;
        product.group = "GROUP_CANVAS";
        product.nameShort = "MeshBlock";
        product.nameShortJ = "SquarePanel";
        product.nameS = "canvas5";
        product.nameL = "canvas5";
        product.image = "/android_asset/product/product_canvas5S.jpg";
        product.productText = "MeshBlock";
        product.productSubText = "8\"x8\"/8\"x12\", 3 for $46 USD, each surplus is $10 USD. Free international shipping.";
        product.productTextN = "MeshBlock";
        product.productSubTextN = "HD Unibody Block Prints\nSize: 8\"x8\"\nColors: Black & White";
        product.priceText = "$46 for 3, extra is $9";
        product.link = "https://store.example/canvas5/";
        map = new HashMap<>();
        // US list opens with a zero-padding image, then a type-1 title in a size tag and a run of
        // check-mark lines. In each bullet group, a #f62653 or #000000 marker begins an item and a
        // #ffffff marker continues it with marginV 0. Two type-2 elements use padding 45 rather
        // than 5.625, and the last five images use marginV 1.5625.
        map.put("US", new IntroElement[] {
                new IntroElement("/android_asset/productIntroduction/block/block0_640x412.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("<size ratio='#1.18'>MeshBlock</size>" , 1, new float[]{45.f/8, 45.f/8}, 1.5f),
                new IntroElement("<font color='#f62653'> ✓ </font>Done in 10 sec: Peel. Stick. Done!" , 1, new float[]{45.f/8, 0}, 1.5f),
                new IntroElement("<font color='#f62653'> ✓ </font>Damage Free: Keep Your Wall Hole-less," , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#ffffff'> ✓ </font>No More Nails or Hooks" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#f62653'> ✓ </font>Restickable: Easily Rearrange Your" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#ffffff'> ✓ </font>Layout" , 1, new float[]{45.f/8, 45.f/8}, 0),
                new IntroElement("/android_asset/productIntroduction/block/block1_640x419.jpg" , 0, new float[]{45.f/8, 45.f/8}, 2.5f),
                new IntroElement("/android_asset/productIntroduction/block/block2_640x419.jpg" , 0, new float[]{45.f/8, 45.f/8}, 2.0f),
                new IntroElement("<size ratio='#0.95'>Size: 8\"x8\"\nThickness: 0.75\"\nColor: Black or White\nSemi-Glossy HD Photo Paper\nAnti-Reflective Coating\nVibrant Colors with Giclee Printing\nRobust Unicase that's Ultralight\nMeshBlock is patent pending</size>" , 1, new float[]{45.f/8, 45.f/8}, 1.5f),
                new IntroElement("f62653,2" , 2, new float[]{45, 45}, 5),
                new IntroElement("/android_asset/productIntroduction/block/block3_640x467.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ▪ </font>Anti-Reflective Coating Provides Vivid" , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> ▪ </font>Images that are Finger Print Resistant." , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/block/block4_640x466.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ▪ </font>Black and White Blocks to Create" , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> ▪ </font>Perfect Layouts." , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/block/block5_640x466.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ▪ </font>Split One Image into Three Blocks," , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> ▪ </font>Nothing Gets Left Out." , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/block/block6_640x467.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ▪ </font>Perfect Square Blocks to Turn Your" , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> ▪ </font>Walls Into Real Life Instagram." , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/block/block7_640x419.jpg" , 0, new float[]{0, 0}, 5),
                new IntroElement("<font color='#000000'> *Note: </font>Restickable up to 10 times, however," , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> *Note: </font>depending on the environment and" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#ffffff'> *Note: </font>condition, actual results may vary." , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("f62653,2" , 2, new float[]{45, 45}, 5),
                new IntroElement("/android_asset/productIntroduction/block/block8_640x480.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("/android_asset/productIntroduction/block/block9_640x481.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/block/block10_640x569.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/block/block11_640x555.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/block/block12_640x604.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/block/block13_640x732.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
        });
        // JP list puts its three check-mark items in one type-1 element with embedded newlines,
        // uses ad2130 for both type-2 elements and spreads the note over five lines. block1,
        // block4, block5 and block9 to block12 reuse the US asset paths; the other images use
        // jp-prefixed files.
        map.put("JP", new IntroElement[] {
                new IntroElement("/android_asset/productIntroduction/block/jp-block0_640x468.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("<size ratio='#1.30'>スクエアパネル</size>" , 1, new float[]{45.f/8, 45.f/8}, 1.5f),
                new IntroElement("<font color='#f62653'> ✓ </font>簡単10秒取付 裏紙を剥がして貼るだけ\n<font color='#f62653'> ✓ </font>壁を傷つけない ネジ不要 穴あけない\n<font color='#f62653'> ✓ </font>貼ってはがせる 貼り直し可能に" , 1, new float[]{45.f/8, 45.f/8}, 1.5f),
                new IntroElement("/android_asset/productIntroduction/block/block1_640x419.jpg" , 0, new float[]{45.f/8, 45.f/8}, 2.5f),
                new IntroElement("/android_asset/productIntroduction/block/jp-block2_640x419.jpg" , 0, new float[]{45.f/8, 45.f/8}, 2.0f),
                new IntroElement("<size ratio='#0.90'>20×20cm\n1.9cm厚　立体感あり\nサイドブラック／サイドホワイトの2色\n落ち着いたマット紙　質感の表現力が高い\nあたたかい仕上がりに　光の反射が少ない\nプロ仕様の高品質プリント　上品なツヤがあり\n一体成形したシンプルなパネル　丈夫で軽量\n弊社オリジナル商品（実用新案申請中）</size>" , 1, new float[]{45.f/8, 45.f/8}, 1.5f),
                new IntroElement("ad2130,2" , 2, new float[]{45, 45}, 5),
                new IntroElement("/android_asset/productIntroduction/block/jp-block3_640x466.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ● </font>マット仕上げで、光の反射が少なく" , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> ● </font>指紋がつきにくい仕上がりです。" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/block/block4_640x466.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ● </font>ブラックとホワイトの２色から" , 1, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#ffffff'> ● </font>お好きな色が選べます。お部屋の" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#ffffff'> ● </font>雰囲気自由自在！" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/block/block5_640x466.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ● </font>一枚の写真を3つのパネルに分けて" , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> ● </font>飾り、広々空間を演出します。" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/block/jp-block6_640x466.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ● </font>クラシック正方形でインスタ風壁" , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> ● </font>アルバムを作りましょう。" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/block/jp-block7_640x419.jpg" , 0, new float[]{0, 0}, 5),
                new IntroElement("<font color='#000000'> * 備考：</font>約10回繰り返し使用可能です。" , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> * 備考：</font>使用回数によって粘着力が弱く" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#ffffff'> * 備考：</font>なります。壁材の種類、清潔さ" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#ffffff'> * 備考：</font>や使用状況などによって変わり" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#ffffff'> * 備考：</font>ます。" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("ad2130,2" , 2, new float[]{45, 45}, 5),
                new IntroElement("/android_asset/productIntroduction/block/jp-block8_640x480.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("/android_asset/productIntroduction/block/block9_640x481.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/block/block10_640x569.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/block/block11_640x555.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/block/block12_640x604.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/block/jp-block13_640x604.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
        });
        product.productIntroduction = map;
        imageInfo = new ImageInfo();
        imageInfo.image = new String[] {"/android_asset/manual/canvas_manual.jpg"};
        imageInfo.width = new int[] {640};
        imageInfo.height = new int[] {1200};
        product.manual = imageInfo;
        limit = new Limit();
        limit.min = 3;
        limit.max = 100;
        product.limit = limit;
        inputSize = new InputSize();
        inputSize.longSize = 1200;
        inputSize.shortSize = 800;
        product.inputSize = inputSize;
        product.filterEnable = false;
        products.add(product);
        // Canvas
        product = new Product();
        // Index 15, id 20, productId 54, the last entry; addPrice 10.00. productSubText and
        // productSubTextN hold the same multi-line string.
        price = new Price();
        product.id = 20;
        product.productId = 54;
        price.baseNum = 0;
        price.basePrice = 0;
        price.addNum = 1;
        price.addPrice = (float)10.00;
        price.discountMode = 0;
        price.discount = 0;
        price.discountBase = 1;
        product.price = price;
        product.group = "GROUP_CANVAS";
        product.nameShort = "MeshFrame";
        product.nameShortJ = "FramePanel";
        product.nameS = "canvas6";
        product.nameL = "canvas6";
        product.image = "/android_asset/product/product_canvas6S.jpg";
        product.productText = "MeshFrame";
        product.productSubText = "Photo Frames that Stick\nFrame Size: 8\"x8\"x0.75\"\nColor: Black & White";
        product.productTextN = "MeshFrame";
        product.productSubTextN = "Photo Frames that Stick\nFrame Size: 8\"x8\"x0.75\"\nColor: Black & White";
        product.priceText = "$49 for 3, extra is $10";
        product.link = "https://store.example/canvas6/";
        map = new HashMap<>();
        // US list follows the same layout as the productId 55 entry with newframe assets;
        // canvas6_9 uses marginV 5 and the seven images canvas6_10 to canvas6_16 use 1.5625.
        map.put("US", new IntroElement[] {
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_1_640x410.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("<size ratio='#1.18'>MeshFrame</size>" , 1, new float[]{45.f/8, 45.f/8}, 1.5f),
                new IntroElement("<font color='#f62653'> ✓ </font>Done in 10 sec: Peel. Stick. Done!" , 1, new float[]{45.f/8, 0}, 1.5f),
                new IntroElement("<font color='#f62653'> ✓ </font>Damage Free: Keep Your Wall Hole-less," , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#ffffff'> ✓ </font>No More Nails or Hooks" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#f62653'> ✓ </font>Restickable: Easily Rearrange Your" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#ffffff'> ✓ </font>Layout" , 1, new float[]{45.f/8, 45.f/8}, 0),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_2_640x419.jpg" , 0, new float[]{45.f/8, 45.f/8}, 2.5f),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_3_640x419.jpg" , 0, new float[]{45.f/8, 45.f/8}, 2.0f),
                new IntroElement("<size ratio='#0.95'>Frame Size: 8\"x8\"\nThickness: 0.75\"\nChoose Black or White Frames\nSemi-Glossy HD Photo Paper\nAnti-Reflective Coating\nVibrant Colors with Giclee Printing\nUpgrade Your Space's Vibe with MeshFrame\nMeshFrame is patent pending</size>" , 1, new float[]{45.f/8, 45.f/8}, 1.5f),
                new IntroElement("f62653,2" , 2, new float[]{45, 45}, 5),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_4_640x469.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ▪ </font>Anti-Reflective Coating Provides Vivid" , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> ▪ </font>Images that are Finger Print Resistant." , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_5_640x469.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ▪ </font>Black or White Frames to Create" , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> ▪ </font>Perfect Contrast and Layouts." , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_6_640x469.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ▪ </font>Designed from Scratch." , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> ▪ </font>Modern and Contemporary." , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_7_640x469.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ▪ </font>Perfect Square Frames to Turn Your" , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> ▪ </font>Walls Into a Museum Gallery." , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_8_640x426.jpg" , 0, new float[]{0, 0}, 5),
                new IntroElement("<font color='#000000'> *Note: </font>Restickable up to 10 times, however," , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> *Note: </font>depending on the environment and" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#ffffff'> *Note: </font>condition, actual results may vary." , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("f62653,2" , 2, new float[]{45, 45}, 5),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_9_640x506.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_10_640x420.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_11_640x485.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_12_640x426.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_13_640x426.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_14_640x711.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_15_640x426.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_16_640x834.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
        });
        // JP list reuses every US image path, including the first, and keeps f62653 for its type-2
        // elements, unlike the productId 55 JP list; only the text elements change.
        map.put("JP", new IntroElement[] {
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_1_640x410.jpg" , 0, new float[]{0, 0}, 0),
                new IntroElement("<size ratio='#1.30'>フレームパネル</size>" , 1, new float[]{45.f/8, 45.f/8}, 1.5f),
                new IntroElement("<font color='#f62653'> ✓ </font>簡単10秒取付 裏紙を剥がして貼るだけ\n<font color='#f62653'> ✓ </font>壁を傷つけない ネジ不要 穴あけない\n<font color='#f62653'> ✓ </font>貼ってはがせる 貼り直し可能に" , 1, new float[]{45.f/8, 45.f/8}, 1.5f),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_2_640x419.jpg" , 0, new float[]{45.f/8, 45.f/8}, 2.5f),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_3_640x419.jpg" , 0, new float[]{45.f/8, 45.f/8}, 2.0f),
                new IntroElement("<size ratio='#0.90'>21×21cm(写真サイズ: 19.4x19.4 cm)\n立体感あり　1.9cm厚\n【フレームカラー】ブラック・ホワイト\nマット紙　質感の表現力が高い\n落ち着いた仕上がり　光の反射が少ない\nプロ仕様の高品質プリント　上品なツヤがあり\nしっかりフレーム　雰囲気がさらにアップ\n弊社オリジナル商品（実用新案申請中）</size>" , 1, new float[]{45.f/8, 45.f/8}, 1.5f),
                new IntroElement("f62653,2" , 2, new float[]{45, 45}, 5),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_4_640x469.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ● </font>マット仕上げ　光の反射が少ない" , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> ● </font>指紋がつきにくい" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_5_640x469.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ● </font>ブラックとホワイトの２色から選べる" , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> ● </font>お部屋に合わせて選ぼう" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_6_640x469.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ● </font>しっかり包む" , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> ● </font>内側に斜面を作って立体感を出す" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#ffffff'> ● </font>おしゃれ度アップ" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_7_640x469.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("<font color='#000000'> ● </font>ましかくだから合わせやすい" , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> ● </font>組み合わせ自由自在" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#ffffff'> ● </font>おしゃれ部屋を簡単に作る" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_8_640x426.jpg" , 0, new float[]{0, 0}, 5),
                new IntroElement("<font color='#000000'> * 備考：</font>約10回繰り返し使用可能です。" , 1, new float[]{45.f/8, 0}, 5),
                new IntroElement("<font color='#ffffff'> * 備考：</font>使用回数によって粘着力が弱く" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#ffffff'> * 備考：</font>なります。壁材の種類、清潔さ" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#ffffff'> * 備考：</font>や使用状況などによって変わり" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("<font color='#ffffff'> * 備考：</font>ます。" , 1, new float[]{45.f/8, 0}, 0),
                new IntroElement("f62653,2" , 2, new float[]{45, 45}, 5),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_9_640x506.jpg" , 0, new float[]{45.f/8, 45.f/8}, 5),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_10_640x420.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_11_640x485.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_12_640x426.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_13_640x426.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_14_640x711.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_15_640x426.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
                new IntroElement("/android_asset/productIntroduction/newframe/canvas6_16_640x834.jpg" , 0, new float[]{45.f/8, 45.f/8}, 1.5625f),
        });
        product.productIntroduction = map;
        imageInfo = new ImageInfo();
        imageInfo.image = new String[] {"/android_asset/manual/canvas_manual.jpg"};
        imageInfo.width = new int[] {640};
        imageInfo.height = new int[] {1200};
        product.manual = imageInfo;
        limit = new Limit();
        limit.min = 3;
        limit.max = 100;
        product.limit = limit;
        inputSize = new InputSize();
        inputSize.longSize = 1200;
        inputSize.shortSize = 800;
        product.inputSize = inputSize;
        product.filterEnable = false;
        // After this add, products holds sixteen entries at indexes 0 to 15, with ids 0 to 5
        // followed by 11 to 20.
        products.add(product);
    }

}
