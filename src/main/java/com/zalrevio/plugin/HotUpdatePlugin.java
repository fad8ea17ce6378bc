/*
 * Downloads a zip of web content from a URL given by JavaScript, unpacks it into the app's www
 * directory, and rewrites www/index.html so its head carries a meta tag for each usable entry in
 * the bundled variables.json asset. The OkGo download reports progress to JavaScript with code 1.
 * On success the file is handed to a Runner on the Cordova thread pool, which unzips it, injects
 * the meta tags and reports completion with code 2 or an error. The isDownloading flag is set
 * before the request and cleared on a download error or when the Runner finishes, so only one
 * update runs at a time.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import timber.log.Timber;

public class HotUpdatePlugin extends BaseCordovaPlugin {

    /**
     * Written from the calling thread, the OkGo callback and the pool thread, so it is volatile to
     * make each thread see the latest value.
     */
    private volatile boolean isDownloading = false;

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        // Returns true for this action whether the download starts, is refused or is skipped, and
        // false for any other action so Cordova can treat it as unknown.
        if ("downloadWebContent".equalsIgnoreCase(action)) {
            String url = args.getString(0);
            // The prefix check accepts both http and https; anything else, including an empty
            // string, gets an error reply.
            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                // A call made while a download is running is only logged and gets no reply on its
                // callback.
                if (isDownloading) {
                    Timber.e("当前有下载任务正在进行");
                } else {
                    // Taken here, on the calling thread, so a second call finds it before onStart runs.
                    isDownloading = true;
                    downloadWebContent(url);
                }
            } else {
                callback.error("不合法的url地址");
            }
            return true;
        }
        return false;
    }

    private void downloadWebContent(String url) {
        // The file is saved in the app's temp directory, and the request is tagged with this
        // plugin so OkGo can address it by tag.
        OkGo.<File>get(url).tag(this).execute(new FileCallback(FileManager.getTempDir(activity).getPath(), null) {
            @Override
            public void onStart(Request<File, ? extends Request> request) {
                isDownloading = true;
            }

            @Override
            public void downloadProgress(Progress progress) {
                // Fraction of bytes received: for example 512 of 2048 bytes gives 0.25, sent as
                // "0.25" with two decimals in the device locale's number format.
                float p = progress.currentSize * 1.0f / progress.totalSize;
                String data = String.format(Locale.getDefault(), "%.2f", p);
                callback.keep(true).success(1, data);
            }

            @Override
            public void onSuccess(Response<File> response) {
                // Unzipping and rewriting HTML run on the Cordova thread pool, off the thread that
                // delivers OkGo callbacks, and isDownloading stays true until that work ends.
                cordova.getThreadPool().submit(new Runner(response.body()));
            }

            @Override
            public void onError(Response<File> response) {
                // Uses the HTTP response message when there is one, otherwise the message of the
                // exception that failed the request.
                String error = TextUtils.isEmpty(response.message()) ? response.getException().getMessage(): response.message();
                callback.error(response.code(), error);
                isDownloading = false;
            }
        });
    }

    /**
     * Holds the downloaded zip and carries out the install steps for one completed download.
     */
    private class Runner implements Runnable {
        private File file;

        Runner(File file) {
            this.file = file;
        }

        @Override
        public void run() {
            String www = FileManager.getWwwDir(activity);
            File dir = new File(www);
            // Extracts into the existing www directory, so files in the zip replace those of the
            // same name there.
            boolean result = FileManager.unZip(file, dir);
            if (result) {
                try {
                    // When variables.json cannot be opened, the update is still reported complete,
                    // just without any meta tags injected.
                    InputStream is = activity.getAssets().open("variables.json");
                    injectMeta(is);
                } catch (IOException ignore) {
                    callback.success(2, "热更新完成");
                }
            } else {
                callback.error(file.getPath() + " 文件解压失败");
            }
            // Reached after every branch, including error replies, so the next downloadWebContent
            // call can start.
            isDownloading = false;
        }

        /**
         * Owns the stream it is given and closes it in finally. Replies with success code 2 only
         * after index.html is written, or with an error message if reading, parsing or writing
         * throws.
         */
        private void injectMeta(InputStream is) {
            InputStreamReader isr = null;
            BufferedReader br = null;
            OutputStreamWriter osw = null;
            BufferedWriter bw = null;
            try {
                isr = new InputStreamReader(is, Charset.forName("UTF-8"));
                br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                JSONObject json = new JSONObject(sb.toString());
                Map<String, String> variables = new HashMap<>();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = json.optString(key);
                    // Entries whose value is empty or the text "null" are left out, so they
                    // neither add nor change a meta tag.
                    if (!TextUtils.isEmpty(value) && !"null".equals(value)) {
                        variables.put(key, value);
                    }
                }
                File indexHtml = new File(FileManager.getWwwDir(activity), "index.html");
                Document document = Jsoup.parse(indexHtml, "UTF-8");
                Element head = document.head();
                // Runs in HashMap order, so newly added meta tags may not follow the key order of
                // the JSON.
                for (Map.Entry<String, String> item : variables.entrySet()) {
                    String key = item.getKey();
                    String value = item.getValue();
                    boolean exists = false;
                    // Looks for a meta tag whose name equals the key. For {"apiHost":"a"}, a tag
                    // with name="apiHost" and content="b" gets content "a"; if no such tag exists,
                    // one is appended to head.
                    Elements metaElements = head.select("meta");
                    Iterator<Element> iterator = metaElements.iterator();
                    while (iterator.hasNext()) {
                        Element metaEle = iterator.next();
                        String name = metaEle.attr("name");
                        String content = metaEle.attr("content");
                        if (key.equals(name)) {
                            if (!value.equals(content)) {
                                metaEle.attr("content", value);
                            }
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        head.appendElement("meta").attr("name", key).attr("content", value);
                    }
                }
                // Overwrites index.html in UTF-8 with the whole re-serialised document.
                osw = new OutputStreamWriter(new FileOutputStream(indexHtml), Charset.forName("UTF-8"));
                bw = new BufferedWriter(osw);
                bw.write(document.toString());
                // Written out before JS hears of it, so a reload finds the whole page.
                bw.flush();
                callback.success(2, "热更新完成");
            } catch (Exception e) {
                e.printStackTrace();
                callback.error(e.getMessage());
            } finally {
                IOUtils.closeQuietly(bw);
                IOUtils.closeQuietly(osw);
                IOUtils.closeQuietly(br);
                IOUtils.closeQuietly(isr);
                IOUtils.closeQuietly(is);
            }
        }
    }
}
