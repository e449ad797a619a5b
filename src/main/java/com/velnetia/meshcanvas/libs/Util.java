/*
 * Static helpers shared across the app: a background HTTP client that posts multipart forms and
 * reports results through a five-method callback, loaders that return AlbumModel.Photo arrays from
 * MediaStore and from cloud albums, an image cache that downloads, downsamples and re-encodes
 * photos, sign-in and sharing flows, and small storage, logging and formatting utilities. Most
 * network work runs in AsyncTask subclasses: doInBackground builds a result and onPostExecute
 * hands it to a delegate on the main thread. Shared state lives in AppInfo, AlbumModel and Main,
 * where tokens, pagination cursors and the getAuthTokenInProcess and tokenExpirationShown flags
 * are read and written, and several flows depend on whichever callback ends them resetting those
 * flags. updateLog feeds an in-memory log that writeLog later dumps to disk.
 */
package com.velnetia.meshcanvas.libs;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.models.AddressModels;
import com.velnetia.meshcanvas.models.AlbumModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.PaymentModels;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * Runs one request on the thread pool and maps the ajaxResponse state to one of success,
     * timeout or error, then calls complete afterwards. State 0 passes the body; state 1, which is
     * any non-200 reply, and state 2, an exception, pass only the HTTP code, which is -1 when no
     * status was read. THREAD_POOL_EXECUTOR lets several requests run at once instead of queuing
     * on AsyncTask's serial executor.
     */
    public static void ajax(ajaxArgs param, final ajaxCallback cb) {
        ajaxAsync asyncTask = new ajaxAsync(new ajaxAsync.AsyncResponse(){
            @Override
            public void processFinish(ajaxResponse resp) {
                if(resp.state == 0) {
                    cb.success(resp.response);
                } else if(resp.state == 1) {
                    cb.timeout(resp.code);
                } else {
                    cb.error(resp.code);
                }
                cb.complete();
            }
            @Override
            public void processOnProgress(int progress) {
                cb.onProgress(progress);
            }
        });
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }

    /**
     * Dumps the accumulated AppInfo.logInfo text into appPath/upload/<logName> and returns the
     * folder path rather than the file path, or null when the folder cannot be made or the write
     * fails. FileOutputStream without append truncates any file of the same name, so a repeated
     * call replaces the earlier dump instead of adding to it.
     */
    public static String writeLog(String logName) {
        File folder = new File(AppInfo.appPath + "/upload");
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        if (success) {
            File file = new File(folder,logName);
            try {
                file.createNewFile();
                FileOutputStream fOut = new FileOutputStream(file);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                myOutWriter.append(AppInfo.logInfo);
                myOutWriter.close();
                fOut.flush();
                fOut.close();
                return AppInfo.appPath + "/upload";
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
        }
        return null;
    }

    /**
     * Removes the whole upload folder that writeLog fills, including any other files placed in it.
     */
    public static void deleteLog() {
        File file = new File(AppInfo.appPath + "/upload");
        deleteRecursive(file);
    }

    /**
     * Opens URL with ACTION_VIEW through Main.mContext; FLAG_ACTIVITY_NEW_TASK lets the start
     * succeed even when that context is not an Activity. When no app can handle the URI, a
     * snackbar is shown only if some view holds focus, otherwise the failure passes silently.
     */
    public static void openLink(String URL) {
        try {
            // If send mail, carry some information to body
            if(URL.equals(WordingModels.wordingCurrent.mail_addr)) {
                String orderId = "";
                String userEmail = Main.localStorage.getString("userEmail", "");
                // For the support address, subject and body are appended as encoded query
                // parameters; the body lists the latest order id and the stored email when
                // present, then a blank line where the user's text goes.
                URL = URL + "?subject=" + Uri.encode(WordingModels.wordingCurrent.mail_subject);
                URL = URL + "&body=" + Uri.encode(WordingModels.wordingCurrent.mail_title);

                // orderList is a comma-separated history whose last entry counts as the latest
                // order, e.g. "A17,A18" gives "A18". An empty preference splits into one empty
                // string, so orderId stays empty and the else branch runs.
                String[] orderList = Main.localStorage.getString("orderList", "").split(",");
                if(orderList.length > 0)
                    orderId = orderList[orderList.length - 1];
                if(orderId.length() > 0) {
                    URL = URL + Uri.encode(WordingModels.wordingCurrent.mail_order_id + orderId);
                    if(userEmail.length() > 0)
                        URL = URL + Uri.encode("\n" + WordingModels.wordingCurrent.mail_order_mail + userEmail);
                    URL = URL + Uri.encode("\n\n");
                } else {
                    if(userEmail.length() > 0)
                        URL = URL + Uri.encode(WordingModels.wordingCurrent.mail_order_mail + userEmail);
                    URL = URL + Uri.encode("\n\n");
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(URL));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Main.mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            View rootView = Main.mActivity.getCurrentFocus();
            if(rootView != null)
                Util.showToast(rootView, WordingModels.wordingCurrent.network_no_browser);
        }
    }

    /**
     * Result holder passed from a request task's background thread to onPostExecute and then to
     * the matching ajaxCallback branch.
     */
    public static class ajaxResponse {
        // state means ajax result
        // 0 :  success
        // 1 :  response code other than 200
        // 2 :  exception
        // code means the http response code
        public String response;
        public int code, state;

        public ajaxResponse(String resp, int s, int c) {
            response = resp;
            state = s;
            code = c;
        }
    }

    /**
     * Performs one HTTP exchange described by ajaxArgs: by default a multipart/form-data POST with
     * an optional file part, plus two special cases for Instagram's token endpoints. Upload
     * progress is published as a percentage and reaches the delegate on the main thread through
     * onProgressUpdate, and the final ajaxResponse arrives in onPostExecute.
     */
    public static class ajaxAsync extends AsyncTask<ajaxArgs, Integer, ajaxResponse> {

        public interface AsyncResponse {
            void processFinish(ajaxResponse resp);
            void processOnProgress(int percent);
        }

        /**
         * Must be set before execute; onPostExecute and onProgressUpdate call it without a null
         * check.
         */
        public AsyncResponse delegate = null;

        public ajaxAsync(AsyncResponse d) {
            delegate = d;
        }

        @Override
        protected ajaxResponse doInBackground(ajaxArgs... params) {
            // Starts as state -1 and code -1; each path below sets state to 0, 1 or 2 before
            // returning, and code stays -1 unless a status line was read.
            ajaxResponse output = new ajaxResponse("", -1, -1);
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            // The boundary embeds the current time so it is unlikely to occur inside the file or
            // field values; each part is framed by "--" plus the boundary, and the body ends with
            // "--" plus the boundary plus "--".
            String boundary =  "*****"+Long.toString(System.currentTimeMillis())+"*****";
            // bufferSizeMax caps each file read at 10240 bytes; bufferSize shrinks to the bytes
            // still available near the end of the file.
            int bufferSize, bufferSizeMax = 10240;

            String apiURL = params[0].url, fieldName = "", fileName = "", fileType = "";
            // Query strings may carry tokens, so only the address part is logged
            String logURL = apiURL.contains("?") ? apiURL.substring(0, apiURL.indexOf("?")) : apiURL;
            // postParam is the caller's own map, so the locale entry added below stays in it after
            // the request. A null map fails at that put and ends as state 2 through the outer
            // catch, except for the token-exchange URL, which skips the put.
            Map<String, String> postParam = params[0].params;
            // Auto adding locale
            if(!apiURL.equals("https://api.instagram.com/oauth/access_token"))
                postParam.put("locale", Main.localStorage.getString("localeCountry", "US"));

            Map<String, String> file = params[0].file;
            boolean fileAttach = file != null;
            String sourceUri = "";
            // The file map uses the keys field (form field name, default image), type (MIME type,
            // default image/jpeg), uri (a local file path) and name. Without name, the last path
            // segment of uri becomes the filename, e.g. /a/b/pic.jpg gives pic.jpg.
            if(fileAttach) {
                fieldName = file.get("field") == null ? "image" : file.get("field");
                fileType  = file.get("type") == null ? "image/jpeg" : file.get("type");
                sourceUri = file.get("uri");
                if(file.containsKey("name"))
                    fileName = file.get("name");
                else {
                    String[] urlBlocks = sourceUri.split("/");
                    fileName = urlBlocks[urlBlocks.length - 1];
                }
            }

            try
            {
                URL url = new URL(apiURL);

                // The address is logged before connecting, so a request that hangs or throws still
                // leaves its address in the shared log.
                updateLog(logURL);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                FileInputStream fileInputStream = null;
                try
                {
                    // Allow Inputs & Outputs
                    conn.setConnectTimeout(AppInfo.normalTimeout);
                    // type 0 marks a query and gets the normal read timeout; any other value marks
                    // an upload and gets uploadTimeout. The connect timeout is the same for both.
                    if(params[0].type == 0) // Query
                        conn.setReadTimeout(AppInfo.normalTimeout);
                    else // Upload
                        conn.setReadTimeout(AppInfo.uploadTimeout);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // Disabling caches keeps every request going to the server instead of being
                    // answered from an HTTP cache.
                    conn.setUseCaches(false);

                    // Enable POST method;
                    conn.setChunkedStreamingMode(0);
                    // The long-lived Instagram token exchange is the only GET; every other
                    // request, plain queries included, is sent as POST.
                    if(apiURL.contains("https://graph.instagram.com/access_token?grant_type"))
                        conn.setRequestMethod("GET");
                    else
                        conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                    // outputStream stays null on the GET branch, which the cleanup below checks
                    // before flushing.
                    DataOutputStream outputStream = null;

                    // Change Content-Type to urlencoded if access token url
                    if(apiURL.equals("https://api.instagram.com/oauth/access_token")) {
                        // The OAuth code exchange expects a url-encoded form body rather than
                        // multipart, with an explicit Content-Length header.
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.setRequestProperty("charset", "utf-8");
                        if(postParam != null) {
                            Iterator keys = postParam.keySet().iterator();
                            String postBody = "";
                            while(keys.hasNext()) {
                                String key = URLEncoder.encode((String)keys.next(), "UTF-8");
                                String val = URLEncoder.encode(postParam.get(key), "UTF-8");
                                postBody = postBody + key + "=" + val + "&";
                            }
                            // The trailing '&' is dropped, so "a=1&b=2&" becomes "a=1&b=2". An
                            // empty map leaves postBody empty, and substring(0, -1) then throws,
                            // ending as state 2.
                            byte[] postData = postBody.substring(0, postBody.length() - 1).getBytes();
                            conn.setRequestProperty("Content-Length", Integer.toString( postData.length ));
                            outputStream = new DataOutputStream(conn.getOutputStream());
                            outputStream.write( postData );
                        }
                    } else if(apiURL.contains("https://graph.instagram.com/access_token")) { // Get Instagram Token
                        // The long-lived token exchange carries all its values in the query
                        // string, so no body is written.
                        conn.setDoOutput(false);
                    } else { // Default
                        // Default path: the file part, if any, goes first, then one text/plain
                        // part per parameter, then the closing boundary.
                        conn.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);
                        outputStream = new DataOutputStream(conn.getOutputStream());
                        //If file attach
                        if(fileAttach){
                            // sourceUri is read as a filesystem path, not as a content URI.
                            File sourceFile = new File(sourceUri);
                            fileInputStream = new FileInputStream(sourceFile);

                            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName +"\"; filename=\"" + fileName + "\"" + lineEnd);
                            outputStream.writeBytes(("Content-Type: " + fileType) + lineEnd);
                            outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
                            outputStream.writeBytes(lineEnd);

                            // available() serves as the remaining byte count of the local file.
                            // Each pass publishes (total - remaining) * 100 / total: for a
                            // 30000-byte file the reads are 10240, 10240 and 9520 bytes and the
                            // published values 34, 68 and 100. When nothing remains, bufferSize
                            // becomes 0, read returns 0 and the loop ends; an empty file never
                            // enters the loop, so there is no division by zero.
                            long fileSizeTotal = fileInputStream.available();
                            long fileSize = fileSizeTotal;
                            bufferSize = (int)Math.min(fileSize, bufferSizeMax);

                            byte[] buffer = new byte[bufferSize];

                            long loopCount = fileInputStream.read(buffer, 0, bufferSize);
                            while (loopCount > 0) {
                                outputStream.write(buffer, 0, bufferSize);
                                fileSize = fileInputStream.available();
                                bufferSize = (int)Math.min(fileSize, bufferSizeMax);
                                loopCount = fileInputStream.read(buffer, 0, bufferSize);
                                publishProgress((int)((fileSizeTotal - fileSize) * 100 / fileSizeTotal));
                            }
                            // The file part's body must end with CRLF before the next boundary
                            // line.
                            outputStream.writeBytes(lineEnd);
                        }

                        //Other parameters
                        for(String key : postParam.keySet())
                        {
                            String value = postParam.get(key);
                            outputStream.writeBytes(twoHyphens + boundary + lineEnd );
                            outputStream.writeBytes("Content-Disposition: form-data; name=\""+ key + "\"" + lineEnd );
                            outputStream.writeBytes("Content-Type: text/plain" + lineEnd );
                            outputStream.writeBytes(lineEnd);
                            // Values are written as UTF-8 bytes, while keys and headers go through
                            // writeBytes, which keeps only the low byte of each char, so keys
                            // should be ASCII.
                            byte[] valueBytes = value.getBytes(Charset.forName("utf-8"));
                            outputStream.write(valueBytes);
                            outputStream.writeBytes(lineEnd);
                        }
                        // Closing delimiter: the boundary followed by two hyphens tells the server
                        // that no parts follow.
                        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd );
                    }
                    // getResponseCode completes sending the body and blocks until the status line
                    // arrives; chunked streaming mode sends the body without buffering it whole in
                    // memory.
                    output.code = conn.getResponseCode();

                    InputStream is = null;
                    // Only 200 counts as success; a 201 or 204 also takes the state 1 branch.
                    if( 200 == output.code)
                    {
                        is = conn.getInputStream();
                        // Lines are joined without separators, so line breaks in the body are
                        // lost; JSON still parses because JSON strings cannot hold raw newlines.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder buffer = new StringBuilder();
                        try {
                            String line = "";

                            while((line = reader.readLine()) != null)
                            {
                                buffer.append(line);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        output.state = 0;
                        output.response = buffer.toString();
                        if(fileAttach) fileInputStream.close();
                    } else {
                        // The error text is kept in response, but ajax passes only the code to its
                        // callback; the text reaches the shared log when logServerResponse is on.
                        output.state = 1;
                        output.response = "Connection error: " + conn.getResponseCode() + " " + conn.getResponseMessage();
                    }

                    //InputStream
                    if(is != null) {
                        is.close();
                    }
                    if(outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                }
                finally {
                    // Runs even after a throw inside the request, releasing the file stream and
                    // the connection; closeStream skips a null stream when no file was attached.
                    closeStream(fileInputStream);
                    if(conn != null) {
                        conn.disconnect();
                    }
                }
            }
            catch(Exception ex)
            {
                // Any exception, such as a failed connect, a timeout or an unknown host, lands
                // here with state 2; code keeps whatever value it had, -1 if no status was read.
                output.state = 2;
                output.response = "Connection exception: " + ex;
            }
            // Response logging skips the two configuration endpoints; when enabled it logs the
            // address again, followed by the full response text.
            if(AppInfo.logServerResponse && !apiURL.equals(ServerURL.GET_APP_CAPS) && !apiURL.equals(ServerURL.FRAME_CONFIG)) {
                updateLog(logURL);
                updateLog(output.response);
            }
            return output;
        }

        @Override
        protected void onPostExecute(ajaxResponse output) {
            // Runs on the main thread, so delegate callbacks may touch views.
            delegate.processFinish(output);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            delegate.processOnProgress(progress[0]);
        }
    }

    /**
     * Request description: url, text parameters, an optional file map (null for none) and type,
     * where 0 selects the normal read timeout and any other value the upload timeout. The fields
     * are package-private and read only by ajaxAsync.
     */
    public static class ajaxArgs {
        String url;
        Map<String, String> params, file;
        int type;
        public ajaxArgs(String u, Map<String, String> p, Map<String, String> f, int t) {
            url = u;
            params = p;
            file = f;
            type = t;
        }
    }

    /**
     * Outcome interface for ajax and ajaxCloudAlbum: per request one of success, timeout or error
     * runs, followed by complete, all on the main thread. onProgress fires only while a file part
     * is being uploaded.
     */
    public interface ajaxCallback {
        void success(String resp);
        void timeout(int code);
        void error(int code);
        void onProgress(int percent);
        void complete();
    }

    /**
     * Hides the soft keyboard for whichever view holds focus in the main activity; with no focused
     * view there is no window token to pass, so nothing happens.
     */
    public static void dismissKeyboard() {
        View v = Main.mActivity.getCurrentFocus();
        if(v != null) {
            InputMethodManager imm = (InputMethodManager)Main.mContext.getSystemService(Main.mContext.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * True when an active network is connected or still connecting; a connecting network counts as
     * online, so a request may still fail right after a true result.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) Main.mContext.getSystemService(Main.mContext.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public interface timeoutCallback { void runCallback(); }
    /**
     * Runs cb once after delay milliseconds on the Looper of the calling thread; new Handler()
     * needs that thread to have one, as the main thread does. No handle is returned, so this
     * callback cannot be cancelled; setTimeoutR is the cancellable form.
     */
    public static void setTimeout(final timeoutCallback cb, int delay) {
        Handler mDelayHandler = new Handler();
        mDelayHandler.postDelayed(new Runnable(){
            public void run(){
                cb.runCallback();
            }
        }, delay);
    }

    /**
     * Cancellable variant: pass null the first time to get a new Handler, keep the returned one,
     * and hand it back to later calls or to clearTimeout, which then cancels every callback
     * scheduled through it.
     */
    public static Handler setTimeoutR(Handler mDelayHandler, final timeoutCallback cb, int delay) {
        if(mDelayHandler == null)
            mDelayHandler = new Handler();
        mDelayHandler.postDelayed(new Runnable(){
            public void run(){
            cb.runCallback();
            }
        }, delay);
        return mDelayHandler;
    }

    /**
     * Removes all pending callbacks and messages on the handler, not only the latest one; a null
     * handler is ignored.
     */
    public static void clearTimeout(Handler mDelayHandler) {
        if(mDelayHandler != null)
            mDelayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Appends a timestamped line to AppInfo.logInfo and also sends it to logcat and Crashlytics.
     * Only the append is synchronized on Util.class, so lines from concurrent background tasks are
     * not lost; a new SimpleDateFormat per call avoids sharing that non-thread-safe formatter.
     * Nothing here trims logInfo, so it grows with every call.
     */
    public static void updateLog(String msg) {
        Log.i("nativeLog", msg);
        SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String log = s.format(new Date()) + ": " + msg;
        synchronized (Util.class) {
            AppInfo.logInfo += log + "\n";
        }
        FirebaseCrashlytics.getInstance().log(log);
    }

    /**
     * Returns def when json is null or the key is missing, printing the JSONException; org.json
     * coerces other value types, so a number 5 comes back as "5".
     */
    public static String getJSONString(JSONObject json, String key, String def) {
        String output = def;
        if(json != null) {
            try {
                output = json.getString(key);
            } catch (JSONException e) { e.printStackTrace(); }
        }
        return output;
    }

    /**
     * Same fallback rule; getInt also accepts numeric strings and truncates decimals, so "7" and
     * 7.9 both give 7.
     */
    public static int getJSONInt(JSONObject json, String key, int def) {
        int output = def;
        if(json != null) {
            try {
                output = json.getInt(key);
            } catch (JSONException e) { e.printStackTrace(); }
        }
        return output;
    }

    /**
     * Reads a double and narrows it to float, so very large or precise values lose digits; def on
     * null json or a missing key.
     */
    public static float getJSONFloat(JSONObject json, String key, float def) {
        float output = def;
        if(json != null) {
            try {
                output = (float)json.getDouble(key);
            } catch (JSONException e) { e.printStackTrace(); }
        }
        return output;
    }

    /**
     * getBoolean also accepts the strings "true" and "false" in any letter case; any other value
     * returns def.
     */
    public static boolean getJSONBoolean(JSONObject json, String key, boolean def) {
        boolean output = def;
        if(json != null) {
            try {
                output = json.getBoolean(key);
            } catch (JSONException e) { e.printStackTrace(); }
        }
        return output;
    }

    /**
     * Result of resizeImage: the pixel size of the cached full image with orientation applied, its
     * path, and valid, true only when the encode step succeeded. The failure value is (0, 0, "",
     * false).
     */
    public static class resizeOutParams {
        public int width, height;
        public String URL;
        public boolean valid;
        public resizeOutParams(int w, int h, String u, boolean v) {
            width = w;
            height = h;
            URL = u;
            valid = v;
        }
    }

    /**
     * Turns a local path or an http(s) URL into cached JPEGs under appPath/<product>-imageDB: a
     * remote source is first downloaded to a local file, then a full image is decoded with its
     * longer side near sizeMax and a thumbnail with its shorter side near sizeMaxThumb, each
     * encoded by LibJPEG at thumbIQ quality. It blocks, so it must run off the main thread;
     * snackbar updates are posted with runOnUiThread. Returns the full image's size and path, or
     * the invalid result when every decode attempt fails or a file step throws IOException.
     */
    public static resizeOutParams resizeImage(String sourceURL, int orientation, boolean keepOri, View rootView) {
        // A collection is requested before decoding large bitmaps to free memory held by earlier
        // ones; the runtime treats it only as a hint.
        System.gc();
        String appPath = AppInfo.appPath, outputURL = sourceURL, filePrefix = ProductInfo.curProduct.productName;
        int intQuality = AppInfo.thumbIQ, maxValue = AppInfo.sizeMax, maxValueThumb = AppInfo.sizeMaxThumb, retryNum = AppInfo.retryNum;

        // inPurgeable and inInputShareable only take effect on older Android versions;
        // inNativeAlloc is not public API, so it is set through reflection and a missing field is
        // only printed.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPreferQualityOverSpeed = true;
        options.inDither = false;
        try {
            BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(options, true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        try {
            if(sourceURL.contains("http://") || sourceURL.contains("https://")) {
                Main.mActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // The snackbar is created on the UI thread and kept in
                        // AppInfo.downloadToast so the progress posts below can change its text;
                        // the format string gets an integer percent, starting at 0.
                        AppInfo.downloadToast = Util.showToast(rootView, String.format(Locale.US, WordingModels.wordingCurrent.alert_downloading, 0), Snackbar.LENGTH_LONG);
                    }
                });

                try {
                    // Remove Google Photo Tag to create correct file name
                    String newSourceURL = removeGooglePhotoTag(sourceURL);
                    // Make Folder
                    String folderPath = appPath + "/" + filePrefix + "-imageDB";
                    File folder = new File(folderPath);

                    String filename = "";
                    // Google Photo
                    if(sourceURL.contains(AppInfo.GooglePhotoTagS)) {
                        // Google Photo URLs built by getImage carry the original filename between
                        // GooglePhotoTagS and the '|' before the MIME type; that name, reduced to
                        // its last path component, names the cached file. Without the end tag, or
                        // for other URLs, the last URL segment minus any query string is used,
                        // e.g. .../photo.jpg?x=1 gives netimgpfxphoto.jpg.
                        if(sourceURL.contains(AppInfo.GooglePhotoTagE)) {
                            String fileType = sourceURL.substring(sourceURL.lastIndexOf(AppInfo.GooglePhotoTagS) + AppInfo.GooglePhotoTagS.length(), sourceURL.lastIndexOf("|"));
                            fileType = new File(fileType).getName();
                            filename = "netimgpfx" + fileType;
                        } else {
                            filename = "netimgpfx" + sourceURL.substring(sourceURL.lastIndexOf("/") + 1);
                            if(filename.contains("?"))
                                filename = filename.substring(0, filename.indexOf("?"));
                        }
                    } else {
                        filename = "netimgpfx" + sourceURL.substring(sourceURL.lastIndexOf("/") + 1);
                        if(filename.contains("?"))
                            filename = filename.substring(0, filename.indexOf("?"));
                    }

                    // Check Exist
                    URL url;
                    HttpURLConnection c;
                    String modifyFileName = "";
                    // When the cache folder neither exists nor can be created, the download is
                    // skipped and outputURL stays the remote URL, so opening it as a file below
                    // throws and the invalid result is returned.
                    if(folder.exists() || folder.mkdirs()) {
                        // For Instagram URLs a larger variant is tried by swapping the standard
                        // header pieces for the full ones; a HEAD request without redirects checks
                        // it, and only a 200 switches to it, while any other status or an
                        // exception keeps the original URL.
                        if(newSourceURL.contains(AppInfo.InstagramHeader)) {
                            modifyFileName = newSourceURL.replace(AppInfo.InstagramStandardHeader, AppInfo.InstagramFullHeader);
                            modifyFileName = modifyFileName.replace(AppInfo.InstagramStandardHeaderPfx, AppInfo.InstagramFullHeaderPfx);
                            c = (HttpURLConnection) new URL(modifyFileName).openConnection();
                            try {
                                c.setInstanceFollowRedirects(false);
                                c.setRequestMethod("HEAD");
                                if(c.getResponseCode() == 200) {
                                    String InstagramURL = newSourceURL.replace(AppInfo.InstagramStandardHeader, AppInfo.InstagramFullHeader);
                                    InstagramURL = InstagramURL.replace(AppInfo.InstagramStandardHeaderPfx, AppInfo.InstagramFullHeaderPfx);
                                    url = new URL(InstagramURL);
                                } else {
                                    url = new URL(newSourceURL);
                                }
                            } catch (Exception e) {
                                url = new URL(newSourceURL);
                            } finally {
                                if(c != null)
                                    c.disconnect();
                            }
                        } else {
                            url = new URL(newSourceURL);
                        }
                        c = (HttpURLConnection) url.openConnection();
                        InputStream ins = null;
                        FileOutputStream fop = null;
                        try {
                            c.setDoInput(true);
                            c.connect();
                            int sizeFull = c.getContentLength();
                            // The cache name appends Content-Length, e.g.
                            // netimgpfxphoto.jpg-482113, so a remote file of a different size gets
                            // its own entry; an unknown length gives the suffix -1.
                            String fileNameFull = filename + "-" + sizeFull;
                            String pathFull = appPath + "/" + filePrefix + "-imageDB/" + fileNameFull;
                            File fileFull = new File(pathFull);

                            ins = c.getInputStream();
                            // An existing file is overwritten rather than reused: the download
                            // always runs, even when fileFull is already there.
                            if(!fileFull.exists()) {
                                try {
                                    fileFull.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            fop = new FileOutputStream(fileFull);
                            int bufferSize = 10240;
                            byte[] buffer = new byte[bufferSize];
                            int len = 0;
                            long total = 0;

                            // Progress is posted to the UI thread once per read of up to 10240
                            // bytes; each post rebuilds the text and calls setText only when the
                            // percent changed, so a 512000-byte image moves in steps of about 2. A
                            // snackbar that has been hidden is shown again with the new text, and
                            // an unknown length of 0 or -1 skips the updates.
                            while ((len = ins.read(buffer)) != -1) {
                                total += len;
                                // The Runnable needs effectively final copies, because total keeps
                                // changing after the post.
                                long finalTotal = total;
                                int finalSizeFull = sizeFull;
                                Main.mActivity.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        if(finalSizeFull > 0) {
                                            if(AppInfo.downloadToast != null) {
                                                TextView snackbarText = AppInfo.downloadToast.getView().findViewById(R.id.snackbar_text);
                                                String curText = snackbarText.getText().toString();
                                                String newText = String.format(Locale.US, WordingModels.wordingCurrent.alert_downloading, (int) (100 * finalTotal / finalSizeFull));
                                                if(!curText.equals(newText)) {
                                                    AppInfo.downloadToast.setText(String.format(Locale.US, WordingModels.wordingCurrent.alert_downloading, (int) (100 * finalTotal / finalSizeFull)));
                                                    if(!AppInfo.downloadToast.getView().isShown())
                                                        AppInfo.downloadToast = Util.showToast(rootView, newText, Snackbar.LENGTH_LONG);
                                                }
                                            }
                                        }
                                    }
                                });
                                fop.write(buffer, 0, len);
                            }
                            ins.close();
                            fop.close();
                            // From here on the downloaded file is the source, and keepOri is
                            // forced on so the untouched download is also kept as the -ori copy.
                            outputURL = appPath + "/" + filePrefix + "-imageDB/" + fileNameFull;
                            keepOri = true;
                        } finally {
                            closeStream(ins);
                            closeStream(fop);
                            if(c != null)
                                c.disconnect();
                        }
                    }
                } catch (IOException e) {
                    // A failed download is only printed; outputURL still holds the remote URL, and
                    // the decode step then fails into the invalid result.
                    e.printStackTrace();
                }
                // Posted after every progress update, so it runs after them; later progress
                // checks, which test for null, no longer touch the old snackbar.
                Main.mActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        AppInfo.downloadToast = null;
                    }
                });
            }

            // The new size we want to scale to
            int targetWidth, targetHeight, sampleSize = 1;
            boolean createOk = false, createOkT = false;
            resizeOutParams outParams = null;

            // Read the dimensions of the source image in pixels
            int width, height, density;
            File file = new File(outputURL);
            // fd is shared by all three decodes below: bounds, full image and thumbnail.
            FileInputStream fis = new FileInputStream(file);
            FileDescriptor fd = fis.getFD();
            // Make Thumbnail name
            String lastSegment = outputURL.substring(outputURL.lastIndexOf("/"));
            String thumbName = lastSegment.substring(lastSegment.lastIndexOf("/") + 1);

            // The first pass decodes bounds only: no pixels are allocated, and only outWidth and
            // outHeight are filled.
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            width = options.outWidth;
            height = options.outHeight;
            int maxSide = width > height ? width : height;
            // sampleSize doubles while half the longer side is still at least maxValue. With a
            // longer side of 4000 and maxValue 1000, density goes 2000 then 1000 and stops at 500,
            // so sampleSize is 4 and the decoder reads at 1000 pixels; with 3000 it goes 1500 and
            // stops at 750, so sampleSize is 2.
            density = maxSide / 2;

            while (density >= maxValue) {
                sampleSize *= 2;
                density /= 2;
            }

            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            options.inScaled = true;
            // inDensity and inTargetDensity finish the scaling after subsampling, by (maxValue *
            // sampleSize) / max(maxValue, maxSide). For 3000 pixels, sampleSize 2 decodes 1500 and
            // 2000/3000 scales it to 1000; for 4000 the factor is 4000/4000, leaving 1000. A
            // smaller side such as 800 gives 1000/1000 and is not enlarged.
            options.inDensity = maxValue > maxSide ? maxValue : maxSide;
            options.inTargetDensity = maxValue * options.inSampleSize;
            //Try to genergate full size image
            String fullURL = "";
            int i = 0;
            // Decoding is retried up to retryNum times because decodeFileDescriptor can return
            // null or throw; thrown exceptions go to the shared log.
            while(i < retryNum) {
                Bitmap magicBitmap;
                try {
                    // Generate full size image
                    magicBitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                } catch(Exception e) {
                    magicBitmap = null;
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    updateLog(errors.toString());
                }
                if(magicBitmap != null) {
                    // Prepare to Writing cache
                    String folderPath = appPath + "/" + filePrefix + "-imageDB";
                    File folder = new File(folderPath);
                    // Cache name: the source file name plus its byte length, e.g. pic.jpg-482113;
                    // the thumbnail appends -<filterType[0]> to this path and the original copy
                    // appends -ori.
                    String fileName = thumbName + "-" + file.length();
                    fullURL = appPath + "/" + filePrefix + "-imageDB/" + fileName;
                    file = new File(fullURL);
                    if(folder.exists() || folder.mkdirs()) {
                        // Store original Image
                        if(keepOri)
                            copyFile(outputURL, fullURL + "-ori");
                        //Remove old one
                        if (file.exists())
                            file.delete();

                        if (!file.exists()) {
                            try {
                                file.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The delete before createNewFile gives a fresh empty file for the stream
                        // below to write from the start.
                        FileOutputStream out = new FileOutputStream(file);
                        // outParam[0] == 1 is treated as a successful encode, and outParam[1] and
                        // outParam[2] as the bitmap's width and height. On failure a blank ARGB
                        // bitmap of that size, with non-positive sides set to 2, is written by the
                        // platform JPEG encoder so a file still exists, and valid in the result
                        // becomes false.
                        int[] outParam = LibJPEG.compress(magicBitmap, intQuality, out);
                        boolean compressStatus = outParam[0] == 1;
                        int oriWidth = outParam[1], oriHeight = outParam[2];

                        if(!compressStatus) {
                            System.gc();
                            if(oriWidth <= 0)
                                oriWidth = 2;
                            if(oriHeight <= 0)
                                oriHeight = 2;
                            magicBitmap = Bitmap.createBitmap(oriWidth, oriHeight, Bitmap.Config.ARGB_8888);
                            out.close();
                            out = new FileOutputStream(file);
                            magicBitmap.compress(Bitmap.CompressFormat.JPEG, intQuality, out);
                        }

                        // Orientations 5 to 8 swap width and height
                        if (((orientation-1) >> 2) == 1) {
                            // (orientation - 1) >> 2 equals 1 exactly for EXIF values 5 to 8, e.g.
                            // 6 gives 5 >> 2 = 1 while 3 gives 0; values outside 1 to 8 give 0, -1
                            // or 2 and keep the unswapped size.
                            targetWidth = oriHeight;
                            targetHeight = oriWidth;
                        } else {
                            targetWidth = oriWidth;
                            targetHeight = oriHeight;
                        }
                        out.close();
                        // Recycling frees the pixel memory at once instead of waiting for the
                        // collector; the bitmap must not be used after this.
                        if(magicBitmap != null) {
                            if(!magicBitmap.isRecycled())
                                magicBitmap.recycle();
                        }
                        // Recycle Garbage Bitmap
                        magicBitmap = null;
                        System.gc();

                        outParams = new resizeOutParams(targetWidth, targetHeight, fullURL, compressStatus);
                        createOk = true;
                        // The first successful write ends the retries.
                        break;
                    } else {
                        createOk = true;
                    }
                }
                i++;
            }
            //Try to genergate thumb image
            sampleSize = 1;
            // The thumbnail bounds the shorter side instead. With sides 3000 by 2000 and
            // maxValueThumb 300, tmpDen goes 1000 then 500 and stops at 250, so sampleSize 4
            // decodes a short side of 500, and the ratio 1200/2000 scales it to 300.
            int minSide = width < height ? width : height;
            int tmpDen = minSide / 2;

            while (tmpDen >= maxValueThumb) {
                sampleSize *= 2;
                tmpDen /= 2;
            }

            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            options.inScaled = true;
            options.inDensity = maxValueThumb > minSide ? maxValueThumb : minSide;
            options.inTargetDensity = maxValueThumb * options.inSampleSize;

            //Generate thumbnail
            i = 0;
            while(i < retryNum) {
                Bitmap magicBitmap;
                try {
                    // Generate thumbnail image
                    magicBitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                } catch(Exception e) {
                    magicBitmap = null;
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    updateLog(errors.toString());
                }
                if(magicBitmap != null) {
                    String folderPath = appPath + "/" + filePrefix + "-imageDB";
                    File folder = new File(folderPath);
                    // The thumbnail sits beside the full image, named after its path with the
                    // first filter type appended.
                    String fileMiniName = fullURL + "-" + AppInfo.filterType[0];
                    File fileMini = new File(fileMiniName);
                    if(folder.exists() || folder.mkdirs()) {
                        if(fileMini.exists())
                            fileMini.delete();
                        if(!fileMini.exists()) {
                            try {
                                fileMini.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        FileOutputStream out = new FileOutputStream(fileMini);
                        int[] outParam = LibJPEG.compress(magicBitmap, intQuality, out);
                        boolean outStatus = outParam[0] == 1;
                        int oriWidth = outParam[1], oriHeight = outParam[2];
                        if(!outStatus) {
                            System.gc();
                            if(oriWidth <= 0)
                                oriWidth = 2;
                            if(oriHeight <= 0)
                                oriHeight = 2;
                            magicBitmap = Bitmap.createBitmap(oriWidth, oriHeight, Bitmap.Config.ARGB_8888);
                            out.close();
                            out = new FileOutputStream(fileMini);
                            magicBitmap.compress(Bitmap.CompressFormat.JPEG, intQuality, out);
                        }
                        out.close();
                        if(magicBitmap != null) {
                            if(!magicBitmap.isRecycled())
                                magicBitmap.recycle();
                        }
                        // Recycle Garbage Bitmap
                        magicBitmap = null;
                        System.gc();
                        createOkT = true;
                        break;
                    } else {
                        createOkT = true;
                    }
                }
                i++;
            }
            fis.close();
            // Both the full image and the thumbnail must be written for outParams to be returned;
            // otherwise the invalid result below is used.
            if(createOk && createOkT)
                return outParams;
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.gc();
        return new resizeOutParams(0, 0, "", false);
    }

    /**
     * Arguments for getImage: uriIndex selects the internal (0) or external (1) MediaStore table,
     * bucketID the album, position the first row (0-based) and updateNum the page size.
     * googlePhotoRecursive gates the Photos Library request, which is skipped while it is false.
     */
    public static class customArgs {
        int uriIndex, position, updateNum;
        String bucketID;
        boolean googlePhotoRecursive = false;
        public customArgs(int uri, String bucket, int posi, int update) {
            uriIndex = uri;
            bucketID = bucket;
            position = posi;
            updateNum = update;
        }
        public customArgs(int uri, String bucket, int posi, int update, boolean recursive) {
            uriIndex = uri;
            bucketID = bucket;
            position = posi;
            updateNum = update;
            googlePhotoRecursive = recursive;
        }
    }

    /**
     * Looks up one photo of a MediaStore bucket on the calling thread: rows are sorted newest
     * first by datetaken and position picks the row. It fills the file path, the size (decoded
     * from the file when the table holds 0), the mini thumbnail path and two EXIF orientations; a
     * position past the end yields empty paths and valid false.
     */
    public static AlbumModel.Photo getImageSync(String bucketID, int uriIndex, int position) {
        AlbumModel.Photo resultPhoto;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT };
        Uri[] uris = {MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI};
        Uri targetUri = uris[uriIndex];
        ContentResolver cr = Main.mContext.getContentResolver();
        // bucketID is concatenated into the selection, so it must be the bucket id text as read
        // from BUCKET_ID.
        Cursor c = cr.query(targetUri, projection, "bucket_id = " + bucketID, null, "datetaken DESC");

        if(c != null) {
            // moveToPosition past the row count leaves the cursor after the last row, which the
            // isAfterLast check turns into the empty result.
            c.moveToPosition(position);
            c.getCount();
            String path = "", mini = "";
            int exif = 1, miniOrientation = 1, width = 0, height = 0;
            if(!c.isAfterLast()) {
                // Actual Image
                path = c.getString(1);
                // Column 1 is DATA per the projection; a width or height of 0 triggers a
                // bounds-only decode of the file.
                width = c.getInt(c.getColumnIndex(MediaStore.Images.Media.WIDTH));
                height = c.getInt(c.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                if(width == 0 || height == 0) {
                    try {
                        File fTmp = new File(path);
                        FileInputStream fInputStream = new FileInputStream(fTmp);
                        FileDescriptor fd = fInputStream.getFD();
                        BitmapFactory.decodeFileDescriptor(fd, null, options);
                        width = options.outWidth;
                        height = options.outHeight;
                        fInputStream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Thumbnail Image
                long imageID = c.getLong(0);
                // Path of MediaStore's mini thumbnail, or empty when there is none; in that case
                // the full image stands in for it below.
                Cursor thumb = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, imageID, MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (thumb != null) {
                    int thumbNum = thumb.getCount();
                    if(thumbNum > 0) {
                        thumb.moveToFirst();
                        mini = thumb.getString(thumb.getColumnIndex(MediaStore.Images.Media.DATA));
                    } else {
                        mini = "";
                    }
                    thumb.close();
                }

                // Read Exif
                ExifInterface exifI;
                try {
                    // JPEG files go through the metadata-extractor reader first; if that reader
                    // throws anything other than ImageProcessingException, ExifInterface is tried,
                    // and other file types use ExifInterface directly. A missing orientation tag
                    // gives 0, and EXIF values 0 or 9 and above are turned into 1, since valid
                    // orientations run from 1 to 8.
                    if(!AppInfo.noMetaReader && (path.toLowerCase().contains(".jpg") || path.toLowerCase().contains(".jpeg"))) {
                        File actualFile = new File(path);
                        try {
                            Metadata metadata = ImageMetadataReader.readMetadata(actualFile);
                            ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                            if (directory != null) {
                                try {
                                    exif = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                                } catch (MetadataException e) {
                                    e.printStackTrace();
                                    exif = 0;
                                }
                            } else {
                                exif = 0;
                            }
                        } catch (ImageProcessingException e) {
                            e.printStackTrace();
                            exif = 0;
                        } catch (Exception e) {
                            exif = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        }
                    } else {
                        exif = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    exif = 1;
                } catch (Exception e) {
                    // Any other exception clears the whole photo so it reports invalid instead of
                    // half filled.
                    path = "";
                    mini = "";
                    exif = 1;
                    width = 0;
                    height = 0;
                }
                // Error deal
                if(exif == 0 || exif >= 9)
                    exif = 1;

                // Pre-Process with miniThumbnail
                if(mini.length() == 0) {
                    // Without a MediaStore thumbnail the full image doubles as the mini; only the
                    // mirrored orientations 2, 4, 5 and 7 carry over, and the rest become 1.
                    if(exif == 2 || exif == 4 || exif == 5 || exif == 7) {
                        miniOrientation = exif;
                        mini = path;
                    } else {
                        mini = path;
                        miniOrientation = 1;
                    }
                } else {
                    try {
                        // A stored thumbnail has its own EXIF; 1, 3, 6 and 8 collapse to 1,
                        // leaving only mirrored values, and a read failure keeps miniOrientation
                        // at 1.
                        exifI = new ExifInterface(mini);
                        miniOrientation = exifI.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        if(miniOrientation == 1 || miniOrientation == 3 || miniOrientation == 6 || miniOrientation == 8) { //LandScape
                            miniOrientation = 1;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Error deal
                if(miniOrientation == 0 || miniOrientation >= 9)
                    miniOrientation = exif;
            }
            c.close();
            // valid is width > 0, so a row whose size could not be read is invalid even with a
            // path.
            resultPhoto = new AlbumModel.Photo(path, mini, width, height, exif, miniOrientation, width > 0);
        } else {
            // A null cursor, as from a failed provider query, gives the default invalid photo with
            // orientation 1.
            resultPhoto = new AlbumModel.Photo("", "", 0, 0, 1, 1, false);
        }
        return resultPhoto;
    }

    /**
     * Loads one page of photos for the current album type in the background and hands the array,
     * or null when nothing was loaded, to the delegate on the main thread. Cloud pages advance
     * through the pagination token in AlbumModel.curAlbum, Picasa through a start index and the
     * Camera bucket through the cursor position. Expired tokens for Google and Instagram raise a
     * one-time alert that sends the user back to ChooseAlbum with a token refresh.
     */
    public static class getImage extends AsyncTask<customArgs, Void, AlbumModel.Photo[]> {
        public interface AsyncResponse {
            void processFinish(AlbumModel.Photo[] curAlbum);
        }

        public AsyncResponse delegate = null;

        public getImage(AsyncResponse d) {
            delegate = d;
        }

        @Override
        protected AlbumModel.Photo[] doInBackground(customArgs... params) {
            // Stays null unless a branch finds at least one item; an exception returns whatever
            // was filled so far.
            AlbumModel.Photo[] resultPhoto = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT };
            Uri[] uris = {MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI};
            ContentResolver cr = Main.mContext.getContentResolver();
            String bucketID = params[0].bucketID;
            int uriIndex = params[0].uriIndex;
            int posi = params[0].position;
            int updateNum = params[0].updateNum;
            Uri targetUri = uris[uriIndex];

            // AlbumModel.curAlbumType selects the source; an unknown type matches no case and
            // returns null.
            switch(AlbumModel.curAlbumType) {
                case  "Public": {
                    // Page Token
                    String pageToken = AlbumModel.curAlbum.googlePagination.length() == 0 ? "0" : AlbumModel.curAlbum.googlePagination;
                    // Every locale other than JP is sent as US.
                    String locale = !Main.localStorage.getString("localeCountry", "").equals("JP") ? "US" : "JP";
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(ServerURL.GET_PUBLIC_PHOTO + "?auth=0&albumId=" + bucketID + "&pageSt=" + pageToken + "&pageNum=100&locale=" + locale);
                        conn = (HttpURLConnection) url.openConnection();
                        try {
                            conn.setConnectTimeout(AppInfo.normalTimeout);
                            // Only the connect timeout is set here; reads use the platform
                            // default.
                            if (200 == conn.getResponseCode()) {
                                InputStream is = conn.getInputStream();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                                StringBuilder buffer = new StringBuilder();
                                try {
                                    String line = "";
                                    while ((line = reader.readLine()) != null) {
                                        buffer.append(line).append("\n");
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                String resp = buffer.toString();
                                JSONObject jObject  = new JSONObject(resp);
                                if(jObject.has("mediaItems")) {
                                    JSONArray jArray = jObject.getJSONArray("mediaItems");
                                    int validCount = 0, length = jArray.length();
                                    // The array has one slot per media item and each item fills
                                    // one, so validCount ends equal to length; an empty list
                                    // leaves resultPhoto null.
                                    if (length > 0) resultPhoto = new AlbumModel.Photo[length];
                                    for(int i = 0; i < length; i++) {
                                        JSONObject facets = jArray.getJSONObject(i);
                                        String baseURL = facets.getString("baseUrl");
                                        String thumb = facets.getString("thumbUrl");
                                        int height = facets.getInt("height"), width = facets.getInt("width");
                                        int exif = 1;
                                        int miniOrientation = exif;
                                        AlbumModel.Photo tmpPhoto;
                                        tmpPhoto = new AlbumModel.Photo(baseURL, thumb, width, height, exif, miniOrientation, width > 0);
                                        if(facets.has("title"))
                                            tmpPhoto.title = facets.getString("title");
                                        if(facets.has("subtitle"))
                                            tmpPhoto.subtitle = facets.getString("subtitle");
                                        // Every item from this source is flagged public and gets
                                        // orientation 1, since the list carries no EXIF.
                                        tmpPhoto.isPublic = true;
                                        resultPhoto[validCount] = tmpPhoto;
                                        validCount ++;
                                    }
                                    if(validCount == 0)
                                        resultPhoto = null;

                                    if(jObject.has("nextPageToken")) {
                                        String nextToken = jObject.getString("nextPageToken");
                                        AlbumModel.curAlbum.googlePagination = nextToken;
                                    } else {
                                        AlbumModel.curAlbum.googlePagination = "";
                                    }
                                }
                                is.close();
                            } else {
                                // Any non-200 status shows a network error alert whose OK button
                                // sets refreshAuthToken and returns to ChooseAlbum.
                                Main.mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Alert("alert")
                                                .setMsg(WordingModels.wordingCurrent.network_error_msg)
                                                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                                    @Override
                                                    public void onClick() {
                                                        AppInfo.refreshAuthToken = true;
                                                        AppInfo.tokenExpirationShown = false;
                                                        Main.navigate("ChooseAlbum", -1);
                                                    }
                                                }).show();
                                    }
                                });
                            }
                        } finally {
                            if (conn != null) { conn.disconnect(); }
                        }
                    } catch (Exception e) { return resultPhoto; }
                    break;
                }
                case  "Google": {
                    // With the Photos Library API the request runs only when the caller set
                    // googlePhotoRecursive; otherwise this case returns null.
                    if(AppInfo.useGooglePhotoApi) {
                        boolean restReq = false;
                        // Only recursive requests query Google Photo
                        if(params[0].googlePhotoRecursive) {
                            try {
                                // The Auto Backup album is listed with the plain media-items GET,
                                // its page token in the query string, while real albums use the
                                // search endpoint with a JSON body naming albumId, pageSize and
                                // pageToken.
                                if (bucketID.equals("AutoBackup") && AlbumModel.curAlbum.albumName.equals("Auto Backup"))
                                    restReq = true;
                                // send http request to google photo
                                String extraParam = "";
                                if (AlbumModel.curAlbum.googlePagination.length() > 0)
                                    extraParam = "&pageToken=" + AlbumModel.curAlbum.googlePagination;
                                URL url = new URL(restReq ? "https://photoslibrary.googleapis.com/v1/mediaItems?pageSize=100" + extraParam : "https://photoslibrary.googleapis.com/v1/mediaItems:search");
                                // The token is captured before the request, so a later 401 or 403
                                // clears AppInfo.GoogleAuthToken only while it still equals the
                                // token that failed, not one fetched meanwhile.
                                String token = AppInfo.GoogleAuthToken;
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                DataOutputStream outputStream = null;
                                try {
                                    conn.setRequestProperty("Authorization", "Bearer " + token);
                                    if (!restReq) {
                                        conn.setConnectTimeout(AppInfo.normalTimeout);
                                        conn.setDoInput(true);
                                        conn.setDoOutput(true);
                                        conn.setUseCaches(false);
                                        // Enable POST method;
                                        conn.setChunkedStreamingMode(0);
                                        conn.setRequestMethod("POST");
                                        conn.setRequestProperty("Connection", "Keep-Alive");
                                        conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                                        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                        conn.setRequestProperty("Accept", "application/json");
                                        outputStream = new DataOutputStream(conn.getOutputStream());
                                        JSONObject jsonParam = new JSONObject();
                                        jsonParam.put("albumId", bucketID);
                                        jsonParam.put("pageSize", 100);
                                        // An empty pageToken string asks for the first page.
                                        jsonParam.put("pageToken", AlbumModel.curAlbum.googlePagination);
                                        byte[] valueBytes = jsonParam.toString().getBytes(Charset.forName("utf-8"));
                                        outputStream.write(valueBytes);
                                    }
                                    // The status decides the outcome: 200 parses the page, 401 or
                                    // 403 may start the expiry flow below, and anything else
                                    // returns null with no alert.
                                    int code = conn.getResponseCode();
                                    InputStream is = null;
                                    if (200 == code) {
                                        is = conn.getInputStream();
                                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                                        StringBuilder buffer = new StringBuilder();
                                        try {
                                            String line = "";
                                            while ((line = reader.readLine()) != null) buffer.append(line).append("\n");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } finally {
                                            try {
                                                is.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        String resp = buffer.toString();
                                        JSONObject jObject;
                                        try {
                                            jObject = new JSONObject(resp);
                                            JSONArray jArray = jObject.getJSONArray("mediaItems");
                                            int validCount = 0, length = jArray.length();
                                            if (length > 0) resultPhoto = new AlbumModel.Photo[length];
                                            for (int i = 0; i < length; i++) {
                                                JSONObject facets = jArray.getJSONObject(i);
                                                JSONObject metaData = facets.getJSONObject("mediaMetadata");
                                                // baseUrl plus =d, then the file name and MIME type
                                                // wrapped in the Google Photo tags, e.g.
                                                // <base>=d<TagS>IMG_1.jpg|image/jpeg<TagE>;
                                                // resizeImage reads the name between the start tag
                                                // and '|', and removeGooglePhotoTag cuts the tags
                                                // off before downloading.
                                                String baseURL = facets.getString("baseUrl") + "=d" + AppInfo.GooglePhotoTagS + facets.getString("filename") + "|" + facets.getString("mimeType") + AppInfo.GooglePhotoTagE;
                                                String thumb = facets.getString("baseUrl") + AppInfo.GoogleThumbnailSize;
                                                // Width and height come from mediaMetadata and
                                                // default to 0, which makes the photo invalid.
                                                int height = metaData.has("height") ? metaData.getInt("height") : 0, width = metaData.has("width") ? metaData.getInt("width") : 0;
                                                int exif = 1, miniOrientation = 1;
                                                resultPhoto[validCount] = new AlbumModel.Photo(baseURL, thumb, width, height, exif, miniOrientation, width > 0);
                                                validCount ++;
                                            }
                                            if (validCount == 0)
                                                resultPhoto = null;

                                            if (jObject.has("nextPageToken")) {
                                                String nextToken = jObject.getString("nextPageToken");
                                                AlbumModel.curAlbum.googlePagination = nextToken;
                                            } else {
                                                AlbumModel.curAlbum.googlePagination = "";
                                            }
                                        } catch (JSONException e) { e.printStackTrace(); }
                                    } else if ((code == 401 || code == 403) && !AppInfo.getAuthTokenInProcess && token.equals(AppInfo.GoogleAuthToken) && !AppInfo.tokenExpirationShown) {
                                        // Token expired, redirect to Choose Album with refresh load album
                                        AccountManager.get(Main.mContext).invalidateAuthToken("com.google", AppInfo.GoogleAuthToken);
                                        // Runs only when no token fetch is in progress, the
                                        // failing token is still current and no expiry alert is
                                        // up; the token is invalidated in AccountManager and
                                        // cleared first, so the next fetch gets a new one. Setting
                                        // tokenExpirationShown before posting the alert keeps
                                        // concurrent loads that also fail from showing a second
                                        // one, and only the alert's OK button resets it.
                                        AppInfo.tokenExpirationShown = true;
                                        AppInfo.GoogleAuthToken = "";
                                        Main.mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new Alert("alert")
                                                        .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.alert_token_expired, AlbumModel.curAlbumType))
                                                        .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                                            @Override
                                                            public void onClick() {
                                                                AppInfo.refreshAuthToken = true;
                                                                AppInfo.tokenExpirationShown = false;
                                                                Main.navigate("ChooseAlbum", -1);
                                                            }
                                                        }).show();
                                            }
                                        });
                                    }
                                    // outputStream exists only for the POST search, so its flush
                                    // is guarded by the same restReq test.
                                    if (!restReq) {
                                        outputStream.flush();
                                        outputStream.close();
                                    }
                                    if (is != null)
                                        is.close();
                                } finally {
                                    if (conn != null) {
                                        conn.disconnect();
                                    }
                                }
                            } catch (Exception e) { return resultPhoto; }
                        }
                    } else {
                        // Picasa
                        HttpURLConnection conn = null;
                        try {
                            // The Picasa feed's start-index is 1-based, so position 0 becomes 1,
                            // and max-results is the page size.
                            int startIndex = posi + 1;
                            URL url = new URL("https://picasaweb.google.com/data/feed/api/user/default/albumid/" + bucketID + "?kind=photo&imgmax=d&thumbsize=144c&start-index=" + startIndex + "&max-results=" + updateNum + "&deprecation-extension=true");
                            conn = (HttpURLConnection) url.openConnection();
                            try {
                                conn.setRequestProperty("GData-Version", "3");
                                String token = AppInfo.GoogleAuthToken;
                                conn.setRequestProperty("Authorization", "OAuth " + token);
                                conn.setConnectTimeout(AppInfo.normalTimeout);
                                int code = conn.getResponseCode();
                                if (200 == code) {
                                    InputStream is = conn.getInputStream();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                                    StringBuilder buffer = new StringBuilder();
                                    try {
                                        String line = "";
                                        while ((line = reader.readLine()) != null) buffer.append(line).append("\n");
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            is.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    String resp = buffer.toString();
                                    int totalStart = resp.indexOf("<openSearch:totalResults>");
                                    int totalEnd = resp.indexOf("</openSearch:totalResults>", totalStart + 1);
                                    // totalResults is cut out by fixed offsets, 25 being the
                                    // length of its opening tag, and caps the page: with 7 photos
                                    // and updateNum 20 the array gets 7 slots.
                                    int total = Integer.parseInt(resp.substring(totalStart + 25, totalEnd));
                                    if (total <= updateNum) updateNum = total;
                                    if (updateNum < 0) updateNum = 0;
                                    if (updateNum > 0) resultPhoto = new AlbumModel.Photo[updateNum];

                                    int validCount = 0;
                                    // Entries are found by string search rather than an XML
                                    // parser: the URL follows the 20-character media:content url='
                                    // opening, then height=' (8 characters) and width=' (7) give
                                    // the size, and the 22-character media:thumbnail url=' opening
                                    // gives the thumbnail. The search for the next entry resumes
                                    // after the thumbnail.
                                    int mediaIndex = resp.indexOf("<media:content url='", totalEnd + 1);
                                    while (mediaIndex != -1 && updateNum > 0) {
                                        int urlEnd = resp.indexOf("' height=", mediaIndex + 1);
                                        mediaIndex += 20;
                                        String baseURL = resp.substring(mediaIndex, urlEnd);
                                        int heightStart = resp.indexOf("height='", urlEnd + 1);
                                        int heightEnd = resp.indexOf("' width=", heightStart + 1);
                                        int height = Integer.parseInt(resp.substring(heightStart + 8, heightEnd));
                                        int widthStart = resp.indexOf("width='", heightEnd + 1);
                                        int widthEnd = resp.indexOf("' type=", widthStart + 1);
                                        int width = Integer.parseInt(resp.substring(widthStart + 7, widthEnd));
                                        int thumbStart = resp.indexOf("<media:thumbnail url='", widthEnd + 1);
                                        int thumbEnd = resp.indexOf("' height=", thumbStart + 1);
                                        String thumbURL = resp.substring(thumbStart + 22, thumbEnd);
                                        // Slots past validCount stay null when the page holds
                                        // fewer entries than updateNum.
                                        resultPhoto[validCount] = new AlbumModel.Photo(baseURL, thumbURL, width, height, 1, 1, width > 0);
                                        mediaIndex = resp.indexOf("<media:content url='", thumbEnd + 1);
                                        validCount ++;
                                    }
                                    if (validCount == 0)
                                        resultPhoto = null;
                                    is.close();
                                } else if ((code == 401 || code == 403) && !AppInfo.getAuthTokenInProcess && token.equals(AppInfo.GoogleAuthToken) && !AppInfo.tokenExpirationShown) {
                                    // Token expired, redirect to Choose Album with refresh load album
                                    AccountManager.get(Main.mContext).invalidateAuthToken("com.google", AppInfo.GoogleAuthToken);
                                    AppInfo.tokenExpirationShown = true;
                                    AppInfo.GoogleAuthToken = "";
                                    Main.mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new Alert("alert")
                                                    .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.alert_token_expired, AlbumModel.curAlbumType))
                                                    .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                                        @Override
                                                        public void onClick() {
                                                            AppInfo.refreshAuthToken = true;
                                                            AppInfo.tokenExpirationShown = false;
                                                            Main.navigate("ChooseAlbum", -1);
                                                        }
                                                    }).show();
                                        }
                                    });
                                }
                            } finally {
                                if (conn != null) {
                                    conn.disconnect();
                                }
                            }
                        } catch (Exception e) { return resultPhoto; }
                    }
                    break;
                }
                case  "Instagram": {
                    // Only the legacy Instagram API is handled in this case; with InstagramNewApi
                    // set it returns null.
                    if(!AppInfo.InstagramNewApi) {
                        HttpURLConnection conn = null;
                        try {
                            String instagramURL = AppInfo.InstagramNewApi ? "https://graph.instagram.com/" + bucketID + "?fields=media_type,media_url,children.media_url&access_token=" + AppInfo.InstagramAuthToken : "https://api.instagram.com/v1/media/" + bucketID + "?access_token=" + AppInfo.InstagramAuthToken;
                            URL url = new URL(instagramURL);
                            conn = (HttpURLConnection) url.openConnection();
                            try {
                                boolean tokenExpired = false;
                                conn.setConnectTimeout(AppInfo.normalTimeout);
                                if (200 == conn.getResponseCode() || AppInfo.tokenExpirationShown) {
                                    InputStream is = conn.getInputStream();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                                    StringBuilder buffer = new StringBuilder();
                                    try {
                                        String line = "";
                                        while ((line = reader.readLine()) != null) {
                                            buffer.append(line).append("\n");
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            is.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    String resp = buffer.toString();
                                    JSONObject jObject;
                                    try {
                                        jObject = new JSONObject(resp);
                                        if (!AppInfo.InstagramNewApi) {
                                            if (jObject.has("meta")) {
                                                // meta.code 200 means success; any other code is
                                                // treated as an expired token.
                                                if (jObject.getJSONObject("meta").getInt("code") == 200) {
                                                    //Simple method with fixed size image
                                                    JSONObject data = jObject.getJSONObject("data");
                                                    String type = data.getString("type");
                                                    int length = 1;
                                                    // A non-image post reserves 3 slots, capped by
                                                    // updateNum; a cap of 0 leaves the switch through
                                                    // break with null, and the finally still
                                                    // disconnects.
                                                    if (!type.equals("image")) length = 3;
                                                    if (length > updateNum) length = updateNum;
                                                    if (length < 0) length = 0;
                                                    if (length > 0) resultPhoto = new AlbumModel.Photo[length];
                                                    else break;
                                                    if (!type.equals("image")) {
                                                        JSONArray photos = data.getJSONArray("carousel_media");
                                                        int validCount = 0, aLength = photos.length();
                                                        // Children are read from index posi on, so a later
                                                        // call continues within the same post.
                                                        for (int i = posi; i < aLength; i++) {
                                                            JSONObject facets = photos.getJSONObject(i);
                                                            JSONObject full = facets.getJSONObject("images").getJSONObject("standard_resolution");
                                                            JSONObject thumb = facets.getJSONObject("images").getJSONObject("thumbnail");

                                                            String baseURL = full.getString("url");
                                                            int height = full.getInt("height"), width = full.getInt("width"), rHeight = 1, rWidth = 1;
                                                            // The size is scaled so the longer side becomes
                                                            // InstagramSize: for 1080 by 720 and an
                                                            // InstagramSize of 640, both divisors are 1080,
                                                            // giving 640 by 426. Non-positive sizes use a
                                                            // divisor of 1.
                                                            if (width > height) {
                                                                rHeight = rWidth = width;
                                                            } else {
                                                                rWidth = rHeight = height;
                                                            }
                                                            if (rWidth <= 0)
                                                                rWidth = rHeight = 1;
                                                            rWidth = width * AppInfo.InstagramSize / rWidth;
                                                            rHeight = height * AppInfo.InstagramSize / rHeight;
                                                            String thumbURL = thumb.getString("url");
                                                            int exif = 1, miniOrientation = 1;
                                                            resultPhoto[validCount] = new AlbumModel.Photo(baseURL, thumbURL, rWidth, rHeight, exif, miniOrientation, rWidth > 0);
                                                            validCount++;
                                                        }
                                                        if (validCount == 0)
                                                            resultPhoto = null;
                                                    } else {
                                                        JSONObject full = data.getJSONObject("images").getJSONObject("standard_resolution");
                                                        JSONObject thumb = data.getJSONObject("images").getJSONObject("thumbnail");

                                                        String baseURL = full.getString("url");
                                                        int height = full.getInt("height"), width = full.getInt("width"), rHeight = 1, rWidth = 1;
                                                        if (width > height) {
                                                            rHeight = rWidth = width;
                                                        } else {
                                                            rWidth = rHeight = height;
                                                        }
                                                        if (rWidth <= 0)
                                                            rWidth = rHeight = 1;
                                                        rWidth = width * AppInfo.InstagramSize / rWidth;
                                                        rHeight = height * AppInfo.InstagramSize / rHeight;
                                                        String thumbURL = thumb.getString("url");
                                                        int exif = 1, miniOrientation = 1;
                                                        resultPhoto[0] = new AlbumModel.Photo(baseURL, thumbURL, rWidth, rHeight, exif, miniOrientation, rWidth > 0);
                                                    }
                                                } else {
                                                    tokenExpired = true;
                                                }
                                            }
                                        } else {
                                            if (jObject.has("error")) {
                                                tokenExpired = true;
                                            } else {
                                                String mediaType = jObject.getString("media_type").toLowerCase();
                                                int length = 1;
                                                if (!mediaType.equals("image")) length = 3;
                                                if (length > updateNum) length = updateNum;
                                                if (length < 0) length = 0;
                                                if (length > 0)
                                                    resultPhoto = new AlbumModel.Photo[length];

                                                switch (mediaType) {
                                                    case "image":
                                                        String baseURL = jObject.getString("media_url");
                                                        String thumbURL = jObject.getString("media_url");
                                                        resultPhoto[0] = new AlbumModel.Photo(baseURL, thumbURL, 1080, 1080, 1, 1, true);
                                                        break;
                                                    default:
                                                        JSONArray children = jObject.getJSONObject("children").getJSONArray("data");
                                                        int valid = 0;
                                                        for (int i = posi; i < children.length(); i++) {
                                                            JSONObject item = children.getJSONObject(i);
                                                            if (item.has("media_url")) {
                                                                baseURL = item.getString("media_url");
                                                                thumbURL = item.getString("media_url");
                                                                resultPhoto[valid] = new AlbumModel.Photo(baseURL, thumbURL, 1080, 1080, 1, 1, true);
                                                                valid++;
                                                            }
                                                        }
                                                        break;
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    is.close();

                                    // The alert is raised at most once while tokenExpirationShown
                                    // is set, and the stored token is cleared so the next load
                                    // asks for a new one.
                                    if (tokenExpired && !AppInfo.tokenExpirationShown) {
                                        // Redirect to Choose Album with refresh load album
                                        AppInfo.tokenExpirationShown = true;
                                        AppInfo.InstagramAuthToken = "";
                                        Main.mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new Alert("alert")
                                                        .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.alert_token_expired, AlbumModel.curAlbumType))
                                                        .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                                            @Override
                                                            public void onClick() {
                                                                AppInfo.refreshAuthToken = true;
                                                                AppInfo.tokenExpirationShown = false;
                                                                Main.navigate("ChooseAlbum", -1);
                                                            }
                                                        }).show();
                                            }
                                        });
                                    }
                                }
                            } finally {
                                if (conn != null) {
                                    conn.disconnect();
                                }
                            }
                        } catch (Exception e) { return resultPhoto; }
                    }
                    break;
                }
                // The local bucket is paged by cursor position: length is the rows left after
                // posi, capped by updateNum, so 45 rows with posi 40 and updateNum 20 give 5
                // photos.
                case  "Camera": {
                    Cursor c = cr.query(targetUri, projection, "bucket_id = " + bucketID, null, "datetaken DESC");
                    if(c != null) {
                        // Places the cursor on the first row of the requested page.
                        c.moveToPosition(posi);
                        int length = c.getCount() - posi;
                        int validCount = 0;
                        if (length > updateNum) length = updateNum;
                        if (length < 0) length = 0;
                        if (length > 0) resultPhoto = new AlbumModel.Photo[length];
                        while(!c.isAfterLast() && validCount < updateNum && length > 0) {
                            String path = "", mini = "";
                            int exif = 1, miniOrientation = 1;
                            // Actual Image
                            path = c.getString(1);
                            // Size, thumbnail and orientation follow the same rules as
                            // getImageSync, applied to each row.
                            int width = c.getInt(c.getColumnIndex(MediaStore.Images.Media.WIDTH));
                            int height = c.getInt(c.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                            if(width == 0 || height == 0) {
                                try {
                                    File fTmp = new File(path);
                                    FileInputStream fInputStream = new FileInputStream(fTmp);
                                    FileDescriptor fd = fInputStream.getFD();
                                    BitmapFactory.decodeFileDescriptor(fd, null, options);
                                    width = options.outWidth;
                                    height = options.outHeight;
                                    fInputStream.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Thumbnail Image
                            long imageID = c.getLong(0);
                            Cursor thumb = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, imageID, MediaStore.Images.Thumbnails.MINI_KIND, null);
                            if (thumb != null) {
                                int thumbNum = thumb.getCount();
                                if(thumbNum > 0) {
                                    thumb.moveToFirst();
                                    mini = thumb.getString(thumb.getColumnIndex(MediaStore.Images.Media.DATA));
                                } else {
                                    mini = "";
                                }
                                thumb.close();
                            }

                            // Read Exif
                            ExifInterface exifI;
                            try {
                                if(!AppInfo.noMetaReader && (path.toLowerCase().contains(".jpg") || path.toLowerCase().contains(".jpeg"))) {
                                    File actualFile = new File(path);
                                    try {
                                        Metadata metadata = ImageMetadataReader.readMetadata(actualFile);
                                        ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                                        if (directory != null) {
                                            try {
                                                exif = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                                            } catch (MetadataException e) {
                                                e.printStackTrace();
                                                exif = 0;
                                            }
                                        } else {
                                            exif = 0;
                                        }
                                    } catch (ImageProcessingException e) {
                                        e.printStackTrace();
                                        exif = 0;
                                    } catch (Exception e) {
                                        exif = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                    }
                                } else {
                                    exif = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                exif = 1;
                            } catch (Exception e) {
                                path = "";
                                mini = "";
                                exif = 1;
                                width = 0;
                                height = 0;
                            }
                            // Error deal
                            if(exif == 0 || exif >= 9)
                                exif = 1;
                            // Pre-Process with miniThumbnail
                            if(mini.length() == 0) {
                                if(exif == 2 || exif == 4 || exif == 5 || exif == 7) {
                                    miniOrientation = exif;
                                    mini = path;
                                } else {
                                    mini = path;
                                    miniOrientation = 1;
                                }
                            } else {
                                try {
                                    exifI = new ExifInterface(mini);
                                    miniOrientation = exifI.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                    if(miniOrientation == 1 || miniOrientation == 3 || miniOrientation == 6 || miniOrientation == 8) { //LandScape
                                        miniOrientation = 1;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Error deal
                            if(miniOrientation == 0 || miniOrientation >= 9)
                                miniOrientation = exif;
                            // Rows fill consecutive slots, so this array has no gaps.
                            resultPhoto[validCount] = new AlbumModel.Photo(path, mini, width, height, exif, miniOrientation, width > 0);
                            validCount ++;
                            c.moveToNext();
                        }
                        c.close();
                    }
                    break;
                }
            }
            return resultPhoto;
        }

        @Override
        protected void onPostExecute(AlbumModel.Photo[] curPhoto) {
            // curPhoto may be null or, after an exception, partly filled.
            delegate.processFinish(curPhoto);
        }
    }

    /**
     * Byte copy through a 1 KB buffer that overwrites dst; an IOException is only printed and can
     * leave dst partly written.
     */
    public static void copyFile(String src, String dst) {
        File ori = new File(src);
        File dest = new File(dst);
        try {
            InputStream in = new FileInputStream(ori);
            OutputStream out = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists every image bucket of the internal and then the external MediaStore table as one
     * AlbumModel.Album each, with its size and a cover taken from the newest image whose width can
     * be read. The cover's EXIF and mini-thumbnail orientations follow the same rules as
     * getImageSync, and the list reaches the delegate in onPostExecute on the main thread.
     */
    public static class getAlbum extends AsyncTask<Void, Void, ArrayList<AlbumModel.Album>> {
        public interface AsyncResponse {
            void processFinish(ArrayList<AlbumModel.Album> albums);
        }

        public AsyncResponse delegate = null;

        public getAlbum(AsyncResponse d) { delegate = d; }

        @Override
        protected ArrayList<AlbumModel.Album> doInBackground(Void... parameters) {
            String[] ALBUM_PROJECTION = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID };
            String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT };
            Uri[] uris = {MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI};
            ArrayList<AlbumModel.Album> albums = new ArrayList<>();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            String albumNameUnique = "";
            String thumbPath = "", miniPath = "";
            int exif = 0, miniOrientation = 0;
            // i is both the loop counter and the uriIndex stored on each album, 0 for internal and
            // 1 for external, matching the uris array that getImage indexes.
            for(int i = 0; i < 2; i++) {
                Uri targetUri = uris[i];
                // The distinct query parameter is appended to ask for one row per bucket, sorted
                // by display name.
                Cursor c = Main.mContext.getContentResolver().query(targetUri.buildUpon().appendQueryParameter("distinct", "true").build(), ALBUM_PROJECTION, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                if (c != null) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        AlbumModel.Album album = new AlbumModel.Album();
                        String name = c.getString(c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                        String nowAlbumID = c.getString(c.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                        // Lists the bucket's images newest first; its row count becomes albumSize.
                        Cursor first = Main.mContext.getContentResolver().query(targetUri, projection, "bucket_id = " + nowAlbumID, null, "datetaken DESC");
                        if(first != null) {
                            first.moveToFirst();
                            int width = 0;
                            // Rows are walked until one yields a nonzero width, so entries with a
                            // null path or no readable size are skipped as covers.
                            while(width == 0 && !first.isAfterLast()) {
                                thumbPath = first.getString(first.getColumnIndex(MediaStore.Images.Media.DATA));
                                if(thumbPath != null) {
                                    int slashIndex = thumbPath.lastIndexOf("/");
                                    // albumNameUnique is the cover's parent folder path, e.g. a
                                    // cover at /a/b/pic.jpg gives /a/b, which can differ for
                                    // buckets sharing a display name.
                                    albumNameUnique = slashIndex < 0 ? thumbPath : thumbPath.substring(0, slashIndex);
                                    width = first.getInt(first.getColumnIndex(MediaStore.Images.Media.WIDTH));
                                    int height = first.getInt(first.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                                    if(width == 0 || height == 0) {
                                        try {
                                            File fTmp = new File(thumbPath);
                                            FileInputStream fInputStream = new FileInputStream(fTmp);
                                            FileDescriptor fd = fInputStream.getFD();
                                            BitmapFactory.decodeFileDescriptor(fd, null, options);
                                            width = options.outWidth;
                                            height = options.outHeight;
                                            fInputStream.close();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Thumbnail Image
                                    long imageID = first.getLong(0);
                                    Cursor thumb = MediaStore.Images.Thumbnails.queryMiniThumbnail(Main.mContext.getContentResolver(), imageID, MediaStore.Images.Thumbnails.MINI_KIND, null);
                                    if (thumb != null) {
                                        int thumbNum = thumb.getCount();
                                        if(thumbNum > 0) {
                                            thumb.moveToFirst();
                                            miniPath = thumb.getString(thumb.getColumnIndex(MediaStore.Images.Media.DATA));
                                        } else {
                                            miniPath = "";
                                        }
                                        thumb.close();
                                    } else {
                                        miniPath = "";
                                    }
                                    // Read Exif
                                    ExifInterface exifI;
                                    try {
                                        if(!AppInfo.noMetaReader && (thumbPath.toLowerCase().contains(".jpg") || thumbPath.toLowerCase().contains(".jpeg"))) {
                                            File actualFile = new File(thumbPath);
                                            try {
                                                Metadata metadata = ImageMetadataReader.readMetadata(actualFile);
                                                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                                                if (directory != null) {
                                                    try {
                                                        exif = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                                                    } catch (MetadataException e) {
                                                        e.printStackTrace();
                                                        exif = 0;
                                                    }
                                                } else {
                                                    exif = 0;
                                                }
                                            } catch (ImageProcessingException e) {
                                                e.printStackTrace();
                                                exif = 0;
                                            } catch (Exception e) {
                                                exif = new ExifInterface(thumbPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                            }
                                        } else {
                                            exif = new ExifInterface(thumbPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        exif = 1;
                                    } catch (Exception e) {
                                        thumbPath = "";
                                        miniPath = "";
                                        exif = 1;
                                        width = 0;
                                        height = 0;
                                    }
                                    // Error Deal
                                    if(exif == 0 || exif >= 9)
                                        exif = 1;

                                    if(miniPath.length() == 0) {
                                        if(exif == 2 || exif == 4 || exif == 5 || exif == 7) {
                                            miniOrientation = exif;
                                            miniPath = thumbPath;
                                        } else {
                                            miniPath = thumbPath;
                                            miniOrientation = 1;
                                        }
                                    } else {
                                        try {
                                            exifI = new ExifInterface(miniPath);
                                            miniOrientation = exifI.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                            if(miniOrientation == 1 || miniOrientation == 3 || miniOrientation == 6 || miniOrientation == 8) { //LandScape
                                                miniOrientation = 1;
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            miniOrientation = 1;
                                        }
                                    }
                                    if(miniOrientation == 0 || miniOrientation >= 9)
                                        miniOrientation = exif;
                                }
                                first.moveToNext();
                            }
                            album.uriIndex = i;
                            album.bucketID = nowAlbumID;
                            // albumSize counts every row of the bucket, including those skipped as
                            // cover candidates.
                            album.albumSize = first.getCount();
                            album.albumName = name;
                            album.albumNameUnique = albumNameUnique;
                            album.albumThumbnail = thumbPath;
                            album.albumThumbOrientation = exif;
                            album.albumThumbnailMini = miniPath;
                            album.albumThumbOrientationMini = miniOrientation;
                            // valid reflects only the last width read, so a bucket with no sized
                            // image is marked invalid.
                            album.valid = width > 0;
                            albums.add(album);
                            first.close();
                            c.moveToNext();
                        }
                    }
                    c.close();
                }
            }
            return albums;
        }

        @Override
        protected void onPostExecute(ArrayList<AlbumModel.Album> albums) {
            delegate.processFinish(albums);
        }
    }

    /**
     * Deletes the product's image cache folder and the upload folder under the app's private data
     * directory.
     */
    public static void deleteImage(String filePrefix) {
        File file = new File(Main.mContext.getApplicationInfo().dataDir + "/" + filePrefix + "-imageDB");
        deleteRecursive(file);
        file = new File(Main.mContext.getApplicationInfo().dataDir + "/upload");
        deleteRecursive(file);
    }

    /**
     * Depth-first: children go first, since File.delete fails on a non-empty directory; a missing
     * path is a no-op.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Joins entries as key=value pairs separated by '&' without URL-encoding, in the map's
     * iteration order, e.g. {a=1, b=2} can give "a=1&b=2"; an empty map gives "".
     */
    public static String genPostBody(Map<String, String> param) {
        Iterator<String> keys = param.keySet().iterator();
        String postBody = "";
        while(keys.hasNext()) {
            String key = keys.next();
            postBody = postBody + key + "=" + param.get(key);
            if(keys.hasNext())
                postBody = postBody + "&";
        }
        return postBody;
    }

    /**
     * Closes a stream that an error may have left open. A null stream is skipped, and a failing
     * close is only printed.
     */
    static void closeStream(Closeable stream) {
        if(stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads downloadParam.borderPath into the local file fullPath, publishing percent progress
     * when the length is known. The borderDB folder under appPath is created first and a failure
     * there returns false; fullPath itself is used as given.
     */
    public static class getBitmapFromURL extends AsyncTask<downloadParam, Integer, Boolean> {
        public interface AsyncResponse {
            void processFinish(boolean output);
            void processOnProgress(int percent);
        }
        public AsyncResponse delegate = null;

        public getBitmapFromURL(AsyncResponse d) {
            delegate = d;
        }

        @Override
        protected Boolean doInBackground(downloadParam... URLs) {
            try {
                String borderDownloadURL = URLs[0].borderPath;
                String folderPath = AppInfo.appPath + "/borderDB";
                File folder = new File(folderPath);
                File file;
                boolean success = true;
                String fileName = URLs[0].fullPath;
                file = new File(fileName);
                if(!folder.exists())
                    success = folder.mkdirs();
                if(success) {
                    URL url = new URL(borderDownloadURL);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    InputStream ins = null;
                    FileOutputStream fop = null;
                    try {
                        c.setDoInput(true);
                        c.connect();
                        int sizeFull = c.getContentLength();

                        ins = c.getInputStream();
                        try {
                            // createNewFile does nothing when the file exists; the
                            // FileOutputStream below truncates it either way.
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        fop = new FileOutputStream(file);
                        int bufferSize = 10240;
                        byte[] buffer = new byte[bufferSize];

                        int len = 0;
                        long total = 0;
                        while ((len = ins.read(buffer)) != -1) {
                            total += len;
                            // Percent in long arithmetic, e.g. 10240 of 51200 bytes gives 20; an
                            // unknown length of -1 publishes nothing.
                            if(sizeFull > 0)
                                publishProgress((int) (100 * (long) total / sizeFull));
                            fop.write(buffer, 0, len);
                        }
                        ins.close();
                        fop.close();
                    } finally {
                        closeStream(ins);
                        closeStream(fop);
                        if(c != null)
                            c.disconnect();
                    }
                }
                // true once the folder existed or was created and the download finished without an
                // exception.
                return success;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            delegate.processOnProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean output) {
            delegate.processFinish(output);
        }
    }

    /**
     * borderPath is the remote source URL and fullPath the destination file path.
     */
    public static class downloadParam {
        String borderPath, fullPath;
        public downloadParam(String sourceUrl, String localPath) { borderPath = sourceUrl; fullPath = localPath; }
    }

    /**
     * Row adapter for the share dialog: items holds ResolveInfo entries followed by one final copy
     * entry, each row showing the app's label and icon, or the copy caption and icon.
     */
    public static class ShareIntentListAdapter extends ArrayAdapter {
        Activity context;
        Object[] items;
        boolean[] arrows;
        int layoutId;

        public ShareIntentListAdapter(Activity c, int id, Object[] i) {
            super(c, id, i);
            context = c;
            items = i;
            layoutId = id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = context.getLayoutInflater().inflate(layoutId, null);
            TextView name = item.findViewById(R.id.share_item_name);
            ImageView logo = item.findViewById(R.id.share_item_logo);
            // The last item is always the copy entry
            if(position < items.length - 1 && items.length > 1) {
                name.setText(((ResolveInfo)items[position]).activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
                logo.setImageDrawable(((ResolveInfo)items[position]).activityInfo.applicationInfo.loadIcon(context.getPackageManager()));
            } else {
                // The caption comes from AppInfo.appCaps and falls back to "Copy".
                String copy = getJSONString(AppInfo.appCaps,"app_msg_copy", "Copy");
                name.setText(copy);
                logo.setImageResource(R.drawable.copy_icon);
            }
            return item;
        }
    }

    /**
     * Kept in a static field because Picasso holds a Target only weakly, so a local target could
     * be collected before onBitmapLoaded runs; each share replaces it.
     */
    public static Target loadTarget;

    public interface shareCallback { void complete(); }

    public static void socialShare(final String type, final String title, final String content, final String URL, final String imgURL, final shareCallback callback) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("image/*");
        List<ResolveInfo> list = Main.mContext.getPackageManager().queryIntentActivities(share, 0);
        final List<Object> newList = new ArrayList<>();
        for(int i = 0; i < list.size(); i++) {
            ResolveInfo info = list.get(i);
            String packageName = info.activityInfo.packageName;
            String name = (info.activityInfo.applicationInfo.loadLabel(Main.mActivity.getPackageManager())).toString();
            boolean newItem = true, inList = false;
            // An app whose label matches one already kept is skipped, so several activities of one
            // app appear once.
            for(int j = 0; j < newList.size(); j++) if(name.equals(((ResolveInfo)newList.get(j)).activityInfo.applicationInfo.loadLabel(Main.mActivity.getPackageManager()).toString())) { newItem = false; break; }
            if(newItem) {
                for(int j = 0; j < AppInfo.shareList.length; j++) if (packageName.contains(AppInfo.shareList[j])) { inList = true; break; }
                if (inList) newList.add(list.get(i));
            }
        }
        // The plain string "Copy" becomes the last row; the adapter and the click handler
        // recognise it by position, not by value.
        newList.add("Copy");
        AlertDialog.Builder builder = new AlertDialog.Builder(Main.mActivity);
        builder.setTitle(getJSONString(AppInfo.appCaps,"app_msg_share_header", "Share with"));
        final ShareIntentListAdapter adapter = new ShareIntentListAdapter(Main.mActivity, R.layout.share_item, newList.toArray());
        final Intent shareIntent = share;
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Same position rule as the adapter: every index but the last is a ResolveInfo.
                if (item < adapter.items.length - 1 && adapter.items.length > 1) {
                    ResolveInfo info = (ResolveInfo)adapter.getItem(item);
                    final String packageName = info.activityInfo.packageName;
                    String name = (info.activityInfo.applicationInfo.loadLabel(Main.mActivity.getPackageManager())).toString();
                    NewLog("ChooseProduct", "Share " + type + " by " + name);
                    // A package whose name contains facebook gets a link share through the SDK
                    // dialog, with content as the quote; title and image are not used there.
                    if(packageName.contains("facebook")) {
                        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(URL))
                                .setQuote(content)
                                .build();
                        ShareDialog.show(Main.mActivity, linkContent);
                    } else {
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, content + "\n" + URL);
                        // Load useImg, do share process
                        if(imgURL.length() > 0) {
                            loadTarget = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    // Packages containing line get text only and the bitmap is
                                    // dropped; the others get it as EXTRA_STREAM from
                                    // getLocalBitmapUri.
                                    if(packageName.contains("line")) {
                                        shareIntent.setType("text/plain");
                                    } else {
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, getLocalBitmapUri(bitmap));
                                    }
                                    shareIntent.setPackage(packageName);
                                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Main.mContext.startActivity(shareIntent);
                                }
                                // A failed image load still shares, as text only.
                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                    shareIntent.setType("text/plain");
                                    shareIntent.setPackage(packageName);
                                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Main.mContext.startActivity(shareIntent);
                                }
                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) { }
                            };
                            // Picasso loads asynchronously; the share intent starts from the
                            // target's callback on the main thread.
                            Picasso.with(Main.mContext).load(imgURL).into(loadTarget);
                        } else {
                            shareIntent.setType("text/plain");
                            shareIntent.setPackage(packageName);
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Main.mContext.startActivity(shareIntent);
                        }
                    }
                } else {
                    ClipboardManager clipboard = (ClipboardManager) Main.mActivity.getSystemService(Main.mContext.CLIPBOARD_SERVICE);
                    // The copied text is title, content and URL on three lines; the confirmation
                    // needs a focused view and is skipped otherwise.
                    ClipData clip = ClipData.newPlainText("label", title + "\n" + content + "\n" + URL);
                    clipboard.setPrimaryClip(clip);
                    View rootView = Main.mActivity.getCurrentFocus();
                    if(rootView != null)
                        Util.showToast(rootView, Util.getJSONString(AppInfo.appCaps,"app_msg_copy_done", "Copy done"));
                }
                callback.complete();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Writes bmp as a quality-80 JPEG to shareImg.jpg in the app's external Downloads folder,
     * replacing the previous share image, and returns its file Uri, or null when writing fails.
     */
    public static Uri getLocalBitmapUri(Bitmap bmp) {
        Uri bmpUri = null;
        try {
            File file =  new File(Main.mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "shareImg.jpg");
            FileOutputStream out = new FileOutputStream(file);
            LibJPEG.compressNoRecycle(bmp, 80, out);
            out.close();
            bmpUri = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }

    /**
     * Hex MD5 of s in the platform default charset. BigInteger drops leading zeros, so a digest
     * whose first byte is 0x0f yields 31 characters; "" is returned only when MD5 is unavailable.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            byte[] bytes = s.getBytes();
            digest.update(bytes, 0, bytes.length);
            String md5hex = new BigInteger(1, digest.digest()).toString(16);
            return md5hex;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Picks a shared sdk_key folder: under the public Documents directory, created if missing,
     * when external storage is mounted, otherwise under the external storage root. Returns null
     * when sdk_key cannot be created, which sends the callers to the preference fallback.
     */
    public static File getKeyPath() {
        String keyPath;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            keyPath = Environment.getExternalStorageDirectory().toString();
        else {
            if (!(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)).exists())
                (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)).mkdir();
            keyPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
        }
        File folder = new File(keyPath + "/sdk_key");
        boolean success = true;
        if (!folder.exists())
            success = folder.mkdirs();
        if (success)
            return folder;

        return null;
    }

    /**
     * Reads the first line of sdk.key: a missing file gives "" and an empty file gives null from
     * readLine. The uniqueId preference is used only when the folder is unavailable, not when the
     * file is absent.
     */
    public static String getPersistentKey() {
        File folder = getKeyPath();
        String uid = "";
        if(folder != null) {
            File file = new File(folder, "sdk.key");
            if(file.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    uid = br.readLine();
                    br.close();
                } catch (IOException e) { }
            }
        } else {
            uid = Main.localStorage.getString("uniqueId", "");
        }
        return uid;
    }

    /**
     * Overwrites sdk.key with uid when the folder exists; otherwise logs the failure and stores
     * uid in the uniqueId preference that getPersistentKey falls back to.
     */
    public static void setPersistentKey(String uid) {
        File folder = getKeyPath();
        if(folder != null) {
            File file = new File(folder, "sdk.key");
            try {
                file.createNewFile();
                FileOutputStream fout = new FileOutputStream(file);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fout);
                myOutWriter.append(uid);
                myOutWriter.close();
                fout.flush();
                fout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            NewLog("Main", "Set Key Failed");
            Main.localStorageW.putString("uniqueId", uid).apply();
        }
    }

    /**
     * dp times densityDpi / 160, rounded: 16 dp at 480 dpi gives 48 px. If reading the display
     * metrics throws, a factor of 2 is assumed.
     */
    public static int dpToPx(int dp) {
        int px;
        try {
            DisplayMetrics displayMetrics = Main.mContext.getResources().getDisplayMetrics();
            px = Math.round(dp * ((float)displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
        } catch(Exception e) {
            px = (int)(dp * 2);
        }
        return px;
    }

    /**
     * When logged in, fetches the badge count with the stored credentials and updates the
     * navigation bar only when flag is 0; errors and timeouts keep the old count. When logged out
     * the badge resets to 0 at once.
     */
    public static void updateBadge() {
        if(Main.localStorage.getBoolean("userLogin", false)) {
            Map<String, String> param = new HashMap<>(4);
            param.put("umail", Main.localStorage.getString("userEmail", "").trim());
            param.put("upwd", Main.localStorage.getString("userPassword", ""));
            param.put("app", "1");
            param.put("ver_no", "DROID_#_" + AppInfo.appVersion);
            Util.ajax(new Util.ajaxArgs(ServerURL.GET_BADGE, param, null, 0), new Util.ajaxCallback() {
                @Override
                public void success(String resp) {
                    try {
                        JSONObject jObject = new JSONObject(resp);
                        if(jObject.getInt("flag") == 0) {
                            AppInfo.badgeNum = jObject.getInt("num");
                            Main.mNaviBar.updateBadge();
                        }
                    } catch (JSONException e) { }
                }
                @Override
                public void timeout(int code) { }
                @Override
                public void error(int code) { }
                @Override
                public void onProgress(int percent) { }
                @Override
                public void complete() { }
            });
        } else {
            AppInfo.badgeNum = 0;
            Main.mNaviBar.updateBadge();
        }
    }

    /**
     * True only for text Integer.parseInt accepts: "42" and "-7" pass, while "1.5", "", null and
     * "3000000000", beyond the int range, do not.
     */
    public static boolean isNum(String str) {
        boolean result = false;
        try {
            Integer.parseInt(str);
            result = true;
        } catch (NumberFormatException e) { }
        return result;
    }

    /**
     * While AppInfo.branchShareLink is empty, requests a Branch short link carrying this user's
     * uniqueId and locale, and the async result fills branchShareLink; calls made before the first
     * result arrives each start another request.
     */
    public static void genReferralLink() {
        if(AppInfo.branchShareLink.length() == 0) {
            BranchUniversalObject buo = new BranchUniversalObject()
                .setCanonicalIdentifier("Test Referral")
                .setCanonicalUrl("https://app.example")
                .setContentMetadata(new ContentMetadata()
                        .addCustomMetadata("sharerId", AppInfo.uniqueId)
                        .addCustomMetadata("locale", Main.localStorage.getString("localeCountry", "").equals("JP") ? "JP" : "US")
                );
            LinkProperties lp = new LinkProperties()
                .setCampaign("Referral");
            buo.generateShortUrl(Main.mContext, lp, new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    if(error == null) {
                        AppInfo.branchShareLink = url;
                    } else {
                        Util.NewLog("ChooseProduct", "Referral Error: " + error.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Reports the install to the reward endpoint, retrying on timeout or error while retry is
     * below 5, so at most five attempts are made. numUse is "1" only for a new user who arrived
     * through a Referral link from someone else whose id shares its first character with this
     * user's; every other case sends "-1".
     */
    public static void setInstallReward(int retry) {
        if(retry < 5) {
            String locale = !Main.localStorage.getString("localeCountry", "").equals("JP") ? "US" : "JP";
            String numUse = AppInfo.newUser && AppInfo.BranchParams.sharerId.length() > 0
                            && AppInfo.BranchParams.campaign.equals("Referral")
                            && !AppInfo.uniqueId.equals(AppInfo.BranchParams.sharerId)
                            && AppInfo.uniqueId.substring(0, 1).equals(AppInfo.BranchParams.sharerId.substring(0, 1))
                            ? "1" : "-1";
            // sharerId is sent only for a new user and is empty for others.
            String sharerId = AppInfo.newUser ? AppInfo.BranchParams.sharerId : "";
            Map<String, String> param = new HashMap<>(7);
            param.put("user_id", AppInfo.uniqueId);
            param.put("sharer_id", sharerId);
            param.put("num_use", numUse);
            param.put("os", "1");
            param.put("app", "1");
            param.put("reward_locale", locale);
            param.put("link_locale", AppInfo.BranchParams.locale);
            Util.ajax(new Util.ajaxArgs(ServerURL.SET_INSTALL_REWARD, param, null, 0), new Util.ajaxCallback() {
                @Override
                public void success(String resp) {
                    AppInfo.BranchParams.userId = AppInfo.uniqueId;
                }
                @Override
                public void timeout(int code) { Util.setInstallReward(retry + 1); }
                @Override
                public void error(int code) { Util.setInstallReward(retry + 1); }
                @Override
                public void complete() { }
                @Override
                public void onProgress(int percent) { }
            });
        }
    }

    /**
     * NewLog, NewLogImg and NewLogFull all forward to NewLogCore, with img 0 and amount 0 unless
     * given.
     */
    public static void NewLog(String page, String action) {
        NewLogCore(page, action, 0, 0f);
    }

    public static void NewLogImg(String page, String action, int img) {
        NewLogCore(page, action, img, 0f);
    }

    public static void NewLogFull(String page, String action, float amount) {
        NewLogCore(page, action, 0, amount);
    }

    /**
     * Posts one analytics event when AppInfo.sendNewLog is on and ignores the outcome.
     */
    public static void NewLogCore(String page, String action, int img, float amount) {
        if(AppInfo.sendNewLog) {
            Map<String, String> param = new HashMap<>();
            param.put("userid", AppInfo.hostId);
            param.put("page", page);
            param.put("action", action);
            param.put("uname", AppInfo.userName);
            param.put("os", "1");
            // The version is sent without dots, e.g. 2.3.1 becomes 231.
            param.put("ver", AppInfo.appVersion.replace(".", ""));
            param.put("first", AppInfo.newUser ? "1" : "0");
            param.put("amount", Float.toString(amount));
            param.put("app", "1");
            param.put("img", Integer.toString(img));
            Util.ajax(new Util.ajaxArgs(ServerURL.SEND_LOG_NEW, param, null, 0), new Util.ajaxCallback() {
                @Override
                public void success(String resp) { }
                @Override
                public void timeout(int code) { }
                @Override
                public void error(int code) { }
                @Override
                public void onProgress(int percent) { }
                @Override
                public void complete() { }
            });
        }
    }

    /**
     * Turns three tag kinds into spans on a TextView, color tags, size tags and strike tags, each
     * in its own pass that repeats until no opening tag is left. The opening tags are read at
     * fixed lengths of 22, 20 and 8 characters, and each opening tag needs its closing tag.
     */
    public static void parseHTML(String source, TextView ret) {
        SpannableStringBuilder txt = new SpannableStringBuilder(source);
        String comp;
        int cursor, cursorEnd, cursorREnd;
        int i;

        // Font tag
        i = source.indexOf("<fon");
        while(i >= 0) {
            cursor = i;
            // The opening tag is taken as exactly 22 characters, e.g. <font color="#ff0000">, and
            // the color is the 7 characters starting at its '#'.
            cursorEnd = cursor + 22;
            comp = source.substring(cursor, cursorEnd);
            i = comp.indexOf("#");
            String colorString = comp.substring(i, i + 7);
            int color = Color.parseColor(colorString);
            ForegroundColorSpan cSpan = new ForegroundColorSpan(color);
            // The closing tag is removed before the opening tag, because deleting the opening tag
            // first would shift the closing tag's index. The span is set from the opening tag's
            // start to the closing tag's start, and the builder shrinks it to the inner text as
            // each tag is deleted.
            cursor = source.indexOf("</font>", cursorEnd);
            cursorREnd = cursor + 7;
            txt.setSpan(cSpan, cursorEnd - 22, cursor, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            txt.replace(cursor, cursorREnd, "");
            txt.replace(cursorEnd - 22, cursorEnd, "");
            // source is refreshed from the builder so the next indexOf sees the text with the
            // handled tags already stripped.
            source = txt.toString();
            i = source.indexOf("<fon");
        }

        // Sizing
        i = source.indexOf("<siz");
        while(i >= 0) {
            cursor = i;
            cursorEnd = cursor + 20;
            comp = source.substring(cursor, cursorEnd);
            i = comp.indexOf("#");
            // The four characters after '#' in the 20-character opening tag are the scale, e.g.
            // 1.50 draws the text at one and a half times its size.
            String sizeString = comp.substring(i + 1, i + 5);
            float ratio = Float.parseFloat(sizeString);
            RelativeSizeSpan sSpan = new RelativeSizeSpan(ratio);
            cursor = source.indexOf("</size>", cursorEnd);
            cursorREnd = cursor + 7;
            txt.setSpan(sSpan, cursorEnd - 20, cursor, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            txt.replace(cursor, cursorREnd, "");
            txt.replace(cursorEnd - 20, cursorEnd, "");
            source = txt.toString();
            i = source.indexOf("<siz");
        }

        // Strike
        i = source.indexOf("<strike>");
        while(i >= 0) {
            StrikethroughSpan sSpan = new StrikethroughSpan();
            cursor = i;
            // <strike> and </strike> are 8 and 9 characters; removal order follows the color pass.
            cursorEnd = cursor + 8;
            cursor = source.indexOf("</strike>", cursorEnd);
            cursorREnd = cursor + 9;
            txt.setSpan(sSpan, cursorEnd - 8, cursor, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            txt.replace(cursor, cursorREnd, "");
            txt.replace(cursorEnd - 8, cursorEnd, "");
            source = txt.toString();
            i = source.indexOf("<strike>");
        }

        ret.setText(txt);
    }

    /**
     * With Google Sign-In enabled, signs in only when no token is stored and otherwise just clears
     * getAuthTokenInProcess. Without it, API levels 23 to 25 first ask for GET_ACCOUNTS through
     * Dexter, and other levels go straight to accessPicasaCore.
     */
    public static void accessPicasa() {
        if(AppInfo.useGooglePhotoApi && AppInfo.useGoogleSignIn) {
            if(AppInfo.GoogleAuthToken.length() == 0) {
                Main.googleSignIn();
            } else {
                AppInfo.getAuthTokenInProcess = false;
            }
        } else {
            if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 25) {
                PermissionListener dialogPermissionListener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        accessPicasaCore();
                    }
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // A permanent denial offers to open the app's system settings page, where
                        // the permission can be granted by hand.
                        AppInfo.getAuthTokenInProcess = false;
                        if(response.isPermanentlyDenied()) {
                            new Alert("confirm").setMsg(WordingModels.wordingCurrent.util_get_account)
                                    .setLeftButton(WordingModels.wordingCurrent.alert_cancel)
                                    .setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.setData(android.net.Uri.fromParts("package", Main.mContext.getPackageName(), null));
                                            Main.mContext.startActivity(intent);
                                        }
                                    }).show();
                        }
                    }
                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
                        // The rationale step just continues, so the system prompt appears again
                        // without an extra explanation.
                        token.continuePermissionRequest();
                    }
                };
                Dexter.withActivity(Main.mActivity).withPermission(Manifest.permission.GET_ACCOUNTS).withListener(dialogPermissionListener).check();
            } else {
                accessPicasaCore();
            }
        }
    }

    /**
     * Requests a Google OAuth token through AccountManager with a scope chosen by
     * useGooglePhotoApi. With no handler given the callback runs on the main thread; it clears
     * getAuthTokenInProcess first, then stores the token and records a changed account email, and
     * a cancelled or failed request is ignored.
     */
    public static void accessPicasaCore() {
        String authTokenType = AppInfo.useGooglePhotoApi ? "oauth2:https://www.googleapis.com/auth/photoslibrary.readonly" : "oauth2:http://picasaweb.google.com/data/";
        Bundle bundle = new Bundle();
        AccountManager.get(Main.mContext).getAuthTokenByFeatures("com.google", authTokenType, null, Main.mActivity, bundle, null,
            new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    AppInfo.getAuthTokenInProcess = false;
                    try {
                        // A result without KEY_AUTHTOKEN leaves the stored token unchanged.
                        Bundle bundle = future.getResult();
                        if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN))
                            AppInfo.GoogleAuthToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                        // Update User email
                        if (bundle.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                            String email = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                            // The email is saved and logged only when it is not empty and differs
                            // from the saved one.
                            if (!Main.localStorage.getString("GOOGLE_EMAIL", "").equals(email) && email.length() > 0) {
                                Main.localStorageW.putString("GOOGLE_EMAIL", email).apply();
                                NewLog("Google Info", email);
                            }
                        }
                    } catch (Exception e) {  }
                }
            }, null);
    }

    /**
     * Same state-to-callback mapping as ajax, for the album-list requests of ajaxAsyncCloudAlbum;
     * the varargs are the token followed by the service name.
     */
    public static void ajaxCloudAlbum(String token, String service, final ajaxCallback cb) {
        ajaxAsyncCloudAlbum asyncTask = new ajaxAsyncCloudAlbum(new ajaxAsyncCloudAlbum.AsyncResponse(){
            @Override
            public void processFinish(ajaxResponse resp) {
                if(resp.state == 0) {
                    cb.success(resp.response);
                } else if(resp.state == 1) {
                    cb.timeout(resp.code);
                } else {
                    cb.error(resp.code);
                }
                cb.complete();
            }
            @Override
            public void processOnProgress(int progress) {
                cb.onProgress(progress);
            }
        });
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token, service);
    }

    /**
     * GETs one page of albums or media for Google or Instagram; any service name other than
     * "Google" is treated as Instagram, and no progress is ever published.
     */
    public static class ajaxAsyncCloudAlbum extends AsyncTask<String, Integer, ajaxResponse> {
        public interface AsyncResponse {
            void processFinish(ajaxResponse resp);
            void processOnProgress(int percent);
        }
        public AsyncResponse delegate = null;
        public ajaxAsyncCloudAlbum(AsyncResponse d) { delegate = d; }

        @Override
        protected ajaxResponse doInBackground(String... params)
        {
            ajaxResponse output = new ajaxResponse("", -1, -1);
            try
            {
                URL url;
                HttpURLConnection conn;
                switch(params[1]) {
                    case "Google": {
                        if(AppInfo.useGooglePhotoApi) {
                            // With the Photos Library API: no pagination token and no
                            // GoogleAutoBackCover yet lists recent media items first; once the
                            // cover is known, album pages follow, with GoogleNextPagination as the
                            // page token when set.
                            if(AppInfo.GoogleNextPagination.length() == 0)
                                if(AppInfo.GoogleAutoBackCover.length() == 0)
                                    url = new URL("https://photoslibrary.googleapis.com/v1/mediaItems?pageSize=100");
                                else
                                    url = new URL("https://photoslibrary.googleapis.com/v1/albums?pageSize=50");
                            else {
                                url = new URL("https://photoslibrary.googleapis.com/v1/albums?pageSize=50&pageToken=" + AppInfo.GoogleNextPagination);
                            }
                            conn = (HttpURLConnection)url.openConnection();
                            conn.setRequestProperty("Authorization", "Bearer " + params[0]);
                        } else {
                            url = new URL("https://picasaweb.google.com/data/feed/api/user/default?kind=album&deprecation-extension=true");
                            conn = (HttpURLConnection)url.openConnection();
                            conn.setRequestProperty("GData-Version", "3");
                            conn.setRequestProperty("Authorization", "OAuth " + params[0]);
                        }
                        break;
                    }
                    default:
                        // A stored InstagramNextURL from the previous page is used as given;
                        // otherwise the first page of the user's media comes from the legacy or
                        // the new API.
                        if(AppInfo.InstagramNextURL.length() == 0) {
                            if(!AppInfo.InstagramNewApi) {
                                url = new URL("https://api.instagram.com/v1/users/self/media/recent/?access_token=" + params[0]);
                            } else {
                                url = new URL("https://graph.instagram.com/me/media?fields=id,caption,media_type,media_url,children{media_url}&access_token=" + params[0]);
                            }
                        } else {
                            url = new URL(AppInfo.InstagramNextURL);
                        }
                        conn = (HttpURLConnection)url.openConnection();
                        break;
                }

                try
                {
                    conn.setConnectTimeout(AppInfo.normalTimeout);
                    int code = conn.getResponseCode();
                    // code is stored before the body is read, so a later failure still passes it
                    // on to the callback.
                    output.code = code;
                    InputStream is = null;
                    if( 200 == output.code ) {
                        is = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder buffer = new StringBuilder();
                        try {
                            String line = "";

                            while((line = reader.readLine()) != null)
                            {
                                buffer.append(line).append("\n");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        output.state = 0;
                        output.response = buffer.toString();

                        // The GOOGLECOVER suffix marks a media-items response so the caller can
                        // tell it from an album page; the JSON text ends before it.
                        if(url.toString().contains("https://photoslibrary.googleapis.com/v1/mediaItems"))
                            output.response += "GOOGLECOVER";
                    } else {
                        output.state = 1;
                        output.response = "Connection error: " + conn.getResponseCode() + " " + conn.getResponseMessage();
                    }

                    if(is != null)
                        is.close();
                }
                catch(Exception ex)
                {
                    output.state = 2;
                    output.response = "Connection exception: " + ex;
                }
                finally
                {
                    // The connection is released even after an exception; the outer catch covers
                    // failures in building the URL or opening the connection.
                    if(conn != null) {conn.disconnect();}
                }

            }
            catch(Exception ex)
            {
                output.state = 2;
                output.response = "Connection exception: " + ex;
            }

            return output;
        }

        @Override
        protected void onPostExecute(ajaxResponse output) {
            delegate.processFinish(output);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            delegate.processOnProgress(progress[0]);
        }
    }

    /**
     * Short-duration form of the snackbar below.
     */
    public static void showToast(View rootView, String message) {
        showToast(rootView, message, Snackbar.LENGTH_SHORT);
    }

    /**
     * Shows a styled snackbar found from rootView's hierarchy: centered at the bottom, wrapping
     * its width, using toast_background and the toastFont pixel size, and showing every line of
     * long text. Returns the Snackbar so callers can change its text later, as resizeImage does;
     * it must be called on the main thread.
     */
    public static Snackbar showToast(View rootView, String message, int duration) {
        Snackbar snackbar = Snackbar.make(rootView, message, duration);
        View snackbarView = snackbar.getView();
        // The height from the snackbar's own layout params is kept; only the width becomes
        // wrap_content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, snackbarView.getLayoutParams().height);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        snackbarView.setLayoutParams(params);
        snackbarView.setBackground(Main.mContext.getResources().getDrawable(R.drawable.toast_background));
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.toastFont);
        textView.setMaxLines(Integer.MAX_VALUE);
        // Text is centered by alignment on M and newer, and by gravity before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        else
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        snackbar.show();

        return snackbar;
    }

    /**
     * Finishes the activity and starts the package's launch activity with CLEAR_TOP and NEW_TASK;
     * the process keeps running, so static state such as AppInfo survives the restart.
     */
    public static void restartApp(Activity activity) {
        activity.finish();
        Intent launchIntent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(launchIntent);
    }

    /**
     * Registers a login callback on Main.mCallbackManager and starts a read-permission login for
     * the public profile, photos and email. On success a Graph me request reads email and names
     * and records the email when it changed, and every outcome clears getAuthTokenInProcess. The
     * activity must forward onActivityResult to the callback manager for these callbacks to run.
     */
    public static void accessFB() {
        LoginManager.getInstance().registerCallback(Main.mCallbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    String email = "", firstName = "", lastName = "";
                                    try {
                                        email = object.has("email") ? object.getString("email") : "";
                                        firstName = object.has("first_name") ? object.getString("first_name") : "";
                                        lastName = object.has("last_name") ? object.getString("last_name") : "";
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The email is saved and logged only when it is not empty and
                                    // differs from the saved one.
                                    if(!Main.localStorage.getString("FB_EMAIL", "").equals(email) && email.length() > 0) {
                                        Main.localStorageW.putString("FB_EMAIL", email).apply();
                                        NewLog("FB Info", firstName + " " + lastName + ", " + email);
                                    }
                                    AppInfo.getAuthTokenInProcess = false;
                                }
                            });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "email, first_name, last_name");
                    request.setParameters(parameters);
                    request.executeAsync();
                }
                @Override
                public void onCancel() {
                    AppInfo.getAuthTokenInProcess = false;
                }
                @Override
                public void onError(FacebookException exception) {
                    AppInfo.getAuthTokenInProcess = false;
                }
            });
        LoginManager.getInstance().logInWithReadPermissions(Main.mActivity, Arrays.asList("public_profile", "user_photos", "email"));
    }

    /**
     * Runs Instagram's browser login in a WebView inside an AlertDialog. The dialog appears on the
     * first finished page and closes when the legacy redirect URL is reached, an error occurs, or
     * the new-API code has been caught. The legacy flow takes the token straight from the
     * redirect, while the new flow passes an authorization code to getInstagramToken for exchange.
     */
    public static void accessIG() {
        updateLog("access IG");
        Main.mSpinner.start();
        AppInfo.InstagramError = false;
        AppInfo.InstagramLoad = false;
        AppInfo.InstagramGetCode = false;
        final AlertDialog alert = new AlertDialog.Builder(Main.mActivity).create();
        // Reporting itself as a text editor lets the soft keyboard open for the login form inside
        // the dialog.
        WebView web = new WebView(Main.mActivity) {
            @Override
            public boolean onCheckIsTextEditor() {
                return true;
            }
        };
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setUseWideViewPort(true);
        String IGAuthURL = "";
        if(!AppInfo.InstagramNewApi) {
            IGAuthURL = "https://api.instagram.com/oauth/authorize/?client_id=" + AppInfo.InstagramClientID + "&redirect_uri=" + AppInfo.InstagramRedirectURL + "&response_type=token";
        } else {
            IGAuthURL = "https://www.instagram.com/oauth/authorize/third_party?client_id=" + AppInfo.InstagramClientIDNew + "&redirect_uri=" + AppInfo.InstagramRedirectURLNew + "&scope=user_profile,user_media&response_type=code";
        }
        updateLog("IG URL: " + IGAuthURL);
        web.loadUrl(IGAuthURL);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                AppInfo.InstagramLoad = true;
                // For the new API the spinner keeps running once the code is caught, until the
                // token exchange stops it.
                if(!AppInfo.InstagramNewApi || !AppInfo.InstagramGetCode)
                    Main.mSpinner.stop();
                if(!alert.isShowing())
                    alert.show();
                // Dismissal conditions: the page is the legacy redirect URL, an error was seen, or
                // the new-API code was already captured.
                if((url.indexOf(AppInfo.InstagramRedirectURL) == 0 || AppInfo.InstagramError || (AppInfo.InstagramNewApi && AppInfo.InstagramGetCode)) && alert.isShowing()) {
                    alert.dismiss();
                }
            }
            // Marks the flow as ended and failed and closes the dialog; while InstagramError stays
            // set, onPageFinished also closes it.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AppInfo.InstagramLoad = true;
                AppInfo.getAuthTokenInProcess = false;
                AppInfo.InstagramError = true;
                if(alert.isShowing())
                    alert.dismiss();
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The newer overload forwards to the older one, so both API levels share one error
                // path. Like the older one, it counts only the main page's failures.
                if (!request.isForMainFrame()) return;
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
            // Returning true means the WebView never navigates by itself; other URLs are loaded by
            // hand in the else branch. The legacy redirect carries the token after its first '=',
            // so a redirect ending in token=abc stores abc.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppInfo.InstagramLoad = true;
                if(!AppInfo.InstagramNewApi && url.indexOf(AppInfo.InstagramRedirectURL) == 0 && alert.isShowing()) {
                    AppInfo.getAuthTokenInProcess = false;
                    int pos = url.indexOf("=");
                    AppInfo.InstagramAuthToken = url.substring(pos + 1);
                } else if(AppInfo.InstagramNewApi && url.indexOf(AppInfo.InstagramRedirectURLNew) == 0 && alert.isShowing()){
                    int pos = url.indexOf("=");
                    // The code is the text after the first '=' minus its final two characters,
                    // e.g. code=AQB12xy gives AQB12.
                    String code = url.substring(pos + 1, url.length() - 2);
                    AppInfo.InstagramGetCode = true;
                    getInstagramToken(code);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        alert.setView(web);
        // Closing by hand also ends the in-process state, so another login can start.
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppInfo.InstagramLoad = true;
                AppInfo.getAuthTokenInProcess = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * Exchanges the authorization code for a short-lived token through ajax, which sends this
     * endpoint a url-encoded POST without the locale field. A token moves on to
     * changeToLongLiveToken; a missing token or bad JSON stores an empty token, and timeout or
     * error only ends the in-process state and the spinner.
     */
    static void getInstagramToken(String code) {
        Main.mSpinner.start();
        Map<String, String> param = new HashMap<>(5);
        param.put("client_id", AppInfo.InstagramClientIDNew);
        param.put("client_secret", AppInfo.InstagramSecretNew);
        param.put("code", code);
        param.put("grant_type", "authorization_code");
        param.put("redirect_uri", AppInfo.InstagramRedirectURLNew);
        ajax(new ajaxArgs("https://api.instagram.com/oauth/access_token", param, null, 0), new ajaxCallback(){
            @Override
            public void timeout(int code) {
                AppInfo.getAuthTokenInProcess = false;
                Main.mSpinner.stop();
            }
            @Override
            public void error(int code) {
                AppInfo.getAuthTokenInProcess = false;
                Main.mSpinner.stop();
            }
            @Override
            public void onProgress(int percent) {}
            @Override
            public void success(String resp) {
                try {
                    JSONObject jObject  = new JSONObject(resp);
                    if(jObject.has("access_token")) {
                        String token = jObject.getString("access_token");
                        changeToLongLiveToken(token);
                    } else {
                        setInstagramToken("");
                    }
                } catch (JSONException e) {
                    setInstagramToken("");
                }
            }
            @Override
            public void complete() { }
        });
    }

    /**
     * Exchanges the short-lived token for a long-lived one through ajax's GET branch; every
     * failure keeps the short-lived token, so some token is stored on each outcome. complete stops
     * the spinner started in getInstagramToken.
     */
    static void changeToLongLiveToken(String token) {
        HashMap<String, String> param = new HashMap<String, String>(0);
        ajax(new ajaxArgs("https://graph.instagram.com/access_token?grant_type=ig_exchange_token&client_secret=" + AppInfo.InstagramSecretNew + "&access_token=" + token, param, null, 0), new ajaxCallback(){
            @Override
            public void timeout(int code) {
                setInstagramToken(token);
            }
            @Override
            public void error(int code) {
                setInstagramToken(token);
            }
            @Override
            public void onProgress(int percent) {}
            @Override
            public void success(String resp) {
                try {
                    JSONObject jObject  = new JSONObject(resp);
                    if(jObject.has("access_token")) {
                        String longToken = jObject.getString("access_token");
                        setInstagramToken(longToken);
                    } else {
                        setInstagramToken(token);
                    }
                } catch (JSONException e) {
                    setInstagramToken(token);
                }
            }
            @Override
            public void complete() {
                Main.mSpinner.stop();
            }
        });
    }

    /**
     * End point of the Instagram flow: stores the token, empty on failure, and clears
     * getAuthTokenInProcess.
     */
    static void setInstagramToken(String token) {
        AppInfo.InstagramAuthToken = token;
        AppInfo.getAuthTokenInProcess = false;
    }

    /**
     * Index of the country whose abbr matches; without a match, the index of US, or 0 when neither
     * exists. With [JP, US, TW], TW gives 2 and FR gives 1.
     */
    public static int findCountryIndex(String abbr) {
        int defIndex = 0;
        for(int i = 0; i < AppInfo.supportCountryInfo.country.size(); i++) {
            if(AppInfo.supportCountryInfo.country.get(i).abbr.equals(abbr)) {
                defIndex = i;
                break;
            } else if(AppInfo.supportCountryInfo.country.get(i).abbr.equals("US")) {
                defIndex = i;
            }
        }

        return defIndex;
    }

    /**
     * Index of the district with this name, or 0 when none matches, which cannot be told apart
     * from a match on the first entry.
     */
    public static int findDistrictIndex(String name) {
        int defIndex = 0;
        for(int i = 0; i < AppInfo.supportCountryInfo.district.size(); i++)
            if(AppInfo.supportCountryInfo.district.get(i).name.equals(name)) {
                defIndex = i;
                break;
            }
        return defIndex;
    }

    /**
     * Index of the matching post code, or -1 when none matches.
     */
    public static int findPostCodeIndex(String code) {
        int ret = -1;
        for(int i = 0; i < AppInfo.supportPostCodeInfo.postCode.size(); i++)
            if(AppInfo.supportPostCodeInfo.postCode.get(i).code.equals(code)) {
                ret = i;
                break;
            }
        return ret;
    }

    /**
     * The stored form, written by saveAddressList, is the Gson JSON followed directly by activeId,
     * e.g. [...]2. The split is at the last ']', so the JSON must end with ']' and the suffix must
     * parse as an int, or parseInt throws out of this method. A null parse keeps the current
     * instance, and no stored value resets it.
     */
    public static AddressModels loadAddressList() {
        String jsonString = "";
        AddressModels loadAddress = null;
        jsonString = Main.localStorage.getString("AddressList", "");
        if(jsonString.length() > 0) {
            int lEndIndex = jsonString.lastIndexOf("]");
            int selectedAddress = Integer.parseInt(jsonString.substring(lEndIndex + 1));
            jsonString = jsonString.substring(0, lEndIndex + 1);
            Gson gson = new Gson();
            Type tempType = new TypeToken<AddressModels>(){}.getType();
            loadAddress = gson.fromJson(jsonString, tempType);
            AddressModels defAddress = AddressModels.getInstance();
            if(loadAddress != null) {
                loadAddress.activeId = selectedAddress;
                AddressModels.updateInstance(loadAddress);
            } else {
                loadAddress = defAddress;
            }
        } else {
            loadAddress = AddressModels.resetInstance();
        }
        return loadAddress;
    }

    /**
     * Appends activeId right after the JSON for loadAddressList to read back; apply updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    public static void saveAddressList(AddressModels newInstance) {
        Gson gson = new Gson();
        Main.localStorageW.putString("AddressList", gson.toJson(newInstance) + newInstance.activeId).apply();
    }

    /**
     * Same storage format and rules as loadAddressList, under the PaymentList key.
     */
    public static PaymentModels loadPaymentList() {
        String jsonString = "";
        PaymentModels loadPayment = null;
        jsonString = Main.localStorage.getString("PaymentList", "");
        if(jsonString.length() > 0) {
            int lEndIndex = jsonString.lastIndexOf("]");
            int selectedPayment = Integer.parseInt(jsonString.substring(lEndIndex + 1));
            jsonString = jsonString.substring(0, lEndIndex + 1);
            Gson gson = new Gson();
            Type tempType = new TypeToken<PaymentModels>(){}.getType();
            loadPayment = gson.fromJson(jsonString, tempType);
            PaymentModels defPayment = PaymentModels.getInstance();
            if(loadPayment != null) {
                loadPayment.activeId = selectedPayment;
                PaymentModels.updateInstance(loadPayment);
            } else {
                loadPayment = defPayment;
            }
        } else {
            loadPayment = PaymentModels.resetInstance();
        }
        return loadPayment;
    }

    /**
     * Same format as saveAddressList: the JSON followed by activeId.
     */
    public static void savePaymentList(PaymentModels newInstance) {
        Gson gson = new Gson();
        Main.localStorageW.putString("PaymentList", gson.toJson(newInstance) + newInstance.activeId).apply();
    }

    /**
     * Treats a status bar taller than the standard 24 dp as a notch. At 480 dpi 24 dp is 72 px, so
     * a reported 84 px bar returns true and 72 px returns false; a missing dimension gives 0 and
     * false.
     */
    public static boolean hasNotch(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
        //Default statusbar height (24dp)
        int defaultStatusBarHeight = 24;
        int statusBarHeight = Math.round(defaultStatusBarHeight * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
        return height > statusBarHeight;
    }

    /**
     * Cuts the string at the last GooglePhotoTagS when both tags are present, giving back the URL
     * getImage had before it appended name and MIME type; other strings and null pass through
     * unchanged.
     */
    public static String removeGooglePhotoTag(String src) {
        if(src != null) {
            if(src.contains(AppInfo.GooglePhotoTagS) && src.contains(AppInfo.GooglePhotoTagE)) {
                src = src.substring(0, src.lastIndexOf(AppInfo.GooglePhotoTagS));
            }
        }
        return src;
    }

    /**
     * Reads an asset as text with each line followed by a newline, so the result ends with one; a
     * missing asset or read error gives "".
     */
    public static String getConfigFromFile(String fileName) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(Main.mContext.getAssets().open(fileName)));
            StringBuilder buffer = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
                buffer.append(line);
                buffer.append("\n");
            }
            reader.close();
            return buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Posts one event record of five form fields to ServerURL.STRIPE_LOG and ignores the outcome.
     */
    public static void stripeEventLog(String type, String user, String msg, String result) {
        Map<String, String> param = new HashMap<>(5);
        param.put("platform", "MeshCanvas App");
        param.put("type", type);
        param.put("user", user);
        param.put("msg", msg);
        param.put("result", result);
        Util.ajax(new Util.ajaxArgs(ServerURL.STRIPE_LOG, param, null, 0), new Util.ajaxCallback() {
            @Override
            public void success(String resp) { }
            @Override
            public void timeout(int code) { }
            @Override
            public void error(int code) { }
            @Override
            public void onProgress(int percent) { }
            @Override
            public void complete() { }
        });
    }
}
