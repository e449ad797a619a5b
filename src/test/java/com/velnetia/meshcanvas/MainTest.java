/*
 * Starts the app and checks that the ChooseProduct fragment shows the product page, and that its
 * rows list each product of AppInfo.productListOrder, in that order, with that product's name and
 * price text, neither of them empty.
 */
package com.velnetia.meshcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.stubs.Start;
import com.velnetia.meshcanvas.views.photo.ChooseProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startShowsTheProductRowsOfTheCaps() {
        Main main = Start.startMain();
        assertEquals("ChooseProduct", Main.curPage);
        assertTrue(Main.mNavigator.findFragmentByTag("ChooseProduct") instanceof ChooseProduct);

        LinearLayout rows = main.findViewById(R.id.choose_product_content_item);
        int shown = 0;
        // The counter pairs each product id with the next row. An id that ProductInfo doesn't know
        // fails at the lookup.
        for (int productId : AppInfo.productListOrder) {
            ProductInfo.Product product = ProductInfo.products.get(ProductInfo.getId(productId));
            View row = rows.getChildAt(shown++);
            assertEquals(product.productTextN, ((TextView) row.findViewById(R.id.choose_product_item_text)).getText().toString());
            assertEquals(product.priceText, ((TextView) row.findViewById(R.id.choose_product_item_price)).getText().toString());
            // Run after the text comparisons, so an empty name or price fails here even when the
            // row matches it.
            assertFalse(product.productTextN.isEmpty() || product.priceText.isEmpty());
        }
        // the stand-in's caps list canvases, photo prints and books
        assertEquals(8, shown);
    }
}
