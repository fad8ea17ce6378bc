/*
 * Stand-in for OkGo's FileCallback (see OkGo): saves the body with FileConvert and reports progress.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.FileConvert;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import java.io.File;

public abstract class FileCallback implements Callback<File> {

    private final FileConvert convert;

    /**
     * A null fileName takes the last segment of the URL.
     */
    public FileCallback(String destFileDir, String destFileName) {
        convert = new FileConvert(destFileDir, destFileName);
        convert.setProgressListener(progress -> OkGo.runOnUiThread(() -> downloadProgress(progress)));
    }

    @Override
    public void onStart(Request<File, ? extends Request> request) {
    }

    @Override
    public void onError(Response<File> response) {
    }

    @Override
    public void downloadProgress(Progress progress) {
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        return convert.convertResponse(response);
    }
}
