// Stand-in for the device's MediaStore (content authority "media"), which Robolectric does not
// have: a plain content provider that answers the app's image queries (Util.getAlbum, getImage,
// getImageSync, MediaStore.Images.Thumbnails.queryMiniThumbnail) from a folder of real JPEG files.
// Each subfolder of the folder is a bucket on external storage; internal storage holds no images
// and there are no mini thumbnails. Start.host() registers it, as the device's own is there.
package com.velnetia.meshcanvas.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInMediaStore extends ContentProvider {

    /** The device's photos: one folder per bucket. */
    public static File root = new File("stubs/photos");

    static final String[] COLUMNS = {"_id", "_data", "width", "height", "bucket_id", "bucket_display_name", "datetaken"};
    static final Pattern BUCKET = Pattern.compile("bucket_id\\s*=\\s*(-?\\d+)");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        // content://media/<volume>/images/media: only the external volume holds photos
        if (!uri.getPathSegments().equals(Arrays.asList("external", "images", "media"))) return cursor;
        List<Object[]> rows = photos();
        if (selection != null) {
            Matcher m = BUCKET.matcher(selection);
            String bucket = m.find() ? m.group(1) : "";
            rows.removeIf(r -> !String.valueOf(r[4]).equals(bucket));
        }
        if ("true".equals(uri.getQueryParameter("distinct"))) {
            TreeMap<Object, Object[]> buckets = new TreeMap<>();
            for (Object[] r : rows) buckets.putIfAbsent(r[4], r);
            rows = new ArrayList<>(buckets.values());
        }
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            int col = Arrays.asList(COLUMNS).indexOf(order[0]);
            Comparator<Object[]> by = Comparator.comparing(r -> (Comparable) r[col]);
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
        }
        for (Object[] r : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = r[Arrays.asList(COLUMNS).indexOf(columns[i])];
            cursor.addRow(values);
        }
        return cursor;
    }

    /** One row per JPEG file under root, with the columns of COLUMNS. */
    static List<Object[]> photos() {
        List<Object[]> rows = new ArrayList<>();
        File[] buckets = root.listFiles(File::isDirectory);
        if (buckets == null) return rows;
        Arrays.sort(buckets);
        for (File bucket : buckets) {
            File[] files = bucket.listFiles((dir, name) -> name.toLowerCase(Locale.US).matches(".*\\.jpe?g"));
            Arrays.sort(files);
            for (File f : files) {
                // The scanner's values: the size from the JPEG frame header, the time taken from
                // EXIF DateTimeOriginal, else the file's time.
                int width = 0, height = 0;
                long taken = f.lastModified();
                try {
                    ExifInterface exif = new ExifInterface(f.getAbsolutePath());
                    width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                    height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                    String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                    if (date != null) taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(date).getTime();
                } catch (IOException | ParseException e) {
                    e.printStackTrace();
                }
                // MediaStore's bucket id is the hash of the lower-cased folder path
                rows.add(new Object[]{rows.size() + 1L, f.getAbsolutePath(), width, height,
                        bucket.getAbsolutePath().toLowerCase(Locale.US).hashCode(), bucket.getName(), taken});
            }
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
