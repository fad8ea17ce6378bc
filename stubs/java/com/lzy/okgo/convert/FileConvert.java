/*
 * Stand-in for OkGo's FileConvert (see OkGo): writes a response body to a file.
 */
package com.lzy.okgo.convert;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FileConvert {

    public interface ProgressListener {
        void onProgress(Progress progress);
    }

    private final String folder;
    private final String fileName;
    private ProgressListener listener;

    /**
     * Saves into the app's cache folder "download", under the URL's last segment.
     */
    public FileConvert() {
        this(null, null);
    }

    public FileConvert(String folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    public File convertResponse(okhttp3.Response response) throws IOException {
        File dir = folder != null ? new File(folder) : new File(OkGo.getInstance().getContext().getCacheDir(), "download");
        dir.mkdirs();
        String name = fileName;
        // OkGo first takes the name from the Content-Disposition header and falls back to the URL;
        // this stub uses only the URL's last path segment.
        if (name == null) {
            List<String> segments = response.request().url().pathSegments();
            name = segments.get(segments.size() - 1);
        }
        File file = new File(dir, name.isEmpty() ? "download" : name);
        Progress progress = new Progress();
        progress.totalSize = response.body().contentLength();
        InputStream in = response.body().byteStream();
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                progress.currentSize += len;
                if (listener != null) {
                    Progress copy = new Progress();
                    copy.currentSize = progress.currentSize;
                    copy.totalSize = progress.totalSize;
                    listener.onProgress(copy);
                }
            }
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }
        return file;
    }
}
