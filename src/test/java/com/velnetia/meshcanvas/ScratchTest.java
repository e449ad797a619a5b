package com.velnetia.meshcanvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.stubs.Start;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScratchTest {

    static String photo(String name, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(color);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        c.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 4f, p);
        File f = new File(AppInfo.appPath + "/DCIM/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return f.getAbsolutePath();
    }

    @Test
    public void reachEditor() throws Exception {
        Main main = Start.startMain();
        android.widget.LinearLayout rows = main.findViewById(R.id.choose_product_content_item);
        rows.getChildAt(1).findViewById(R.id.choose_product_item_click).performClick();
        Start.idleUntil(() -> "ChooseAlbum".equals(Main.curPage), 10000);
        System.out.println("after click: " + Main.curPage + " product " + ProductInfo.curProduct.productName + " filter " + AppInfo.filterEnable);
        ImageModels images = ImageModels.resetInstance();
        FrameModels.resetInstance();
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN};
        View v = main.findViewById(R.id.main_page);
        for (int i = 0; i < 3; i++) {
            String path = photo("p" + i + ".jpg", 1600, 1200, colors[i]);
            Util.resizeOutParams r = Util.resizeImage(path, 1, true, v);
            ImageModels.ImageModel m = new ImageModels.ImageModel();
            m.id = i; m.fullPath = path; m.thumbPath = path; m.URL = r.URL; m.width = r.width; m.height = r.height;
            m.original_width = 1600; m.original_height = 1200; m.orientation = "L"; m.ratio = r.width / 1600f;
            images.add(m);
            System.out.println("resized " + r.URL + " " + r.width + "x" + r.height + " " + new File(r.URL + "-Thumb").exists() + new File(r.URL + "-ori").exists());
        }
        Main.navigate("ImagePreview", 1);
        Start.idleUntil(() -> false, 8000);
        System.out.println("page " + Main.curPage + " log:\n" + AppInfo.logInfo);
        for (ImageModels.ImageModel m : images) { File f = new File(m.URL + "-frameThumb"); byte[] bb = Files.readAllBytes(f.toPath()); System.out.println("thumb " + f.length() + " " + String.format("%02x%02x%02x%02x", bb[0], bb[1], bb[2], bb[3]) + " " + android.graphics.BitmapFactory.decodeByteArray(bb, 0, bb.length)); System.out.println("url " + android.graphics.BitmapFactory.decodeByteArray(Files.readAllBytes(new File(m.URL).toPath()), 0, (int) new File(m.URL).length())); }
        Start.screenshot(main, "editor");
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.canvas_preview_list);
        list.scrollToPosition(0); Start.idleUntil(() -> false, 500);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.canvas_preview_icon).performClick();
        Start.idleUntil(() -> false, 4000);
        Start.screenshot(main, "edit1");
        System.out.println("log2:\n" + AppInfo.logInfo);
    }
}
