/*
 * Stand-in for OkGo's Request (see OkGo): a GET sent with okhttp3, at once or with a Callback.
 */
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;

public abstract class Request<T, R extends Request> {

    protected final String url;
    protected Object tag;

    public Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    private Call newCall() {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url).tag(tag);
        if (HttpHeaders.getUserAgent() != null) {
            builder.header("User-Agent", HttpHeaders.getUserAgent());
        }
        return OkGo.getInstance().getOkHttpClient().newCall(builder.build());
    }

    /**
     * Sends the request on the calling thread; the caller closes the response.
     */
    public okhttp3.Response execute() throws IOException {
        return newCall().execute();
    }

    /**
     * Sends the request in the background; onStart runs before it is sent. A status other than
     * 2xx, a failed transfer or a failed conversion ends in onError.
     */
    public void execute(final Callback<T> callback) {
        OkGo.runOnUiThread(() -> callback.onStart(this));
        newCall().enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                OkGo.runOnUiThread(() -> callback.onError(Response.<T>error(-1, null, e)));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try (okhttp3.Response raw = response) {
                    if (!raw.isSuccessful()) {
                        IOException e = new IOException("HTTP " + raw.code() + " " + raw.message());
                        OkGo.runOnUiThread(() -> callback.onError(Response.<T>error(raw.code(), raw.message(), e)));
                        return;
                    }
                    T body = callback.convertResponse(raw);
                    OkGo.runOnUiThread(() -> callback.onSuccess(Response.success(raw.code(), body)));
                } catch (Throwable e) {
                    OkGo.runOnUiThread(() -> callback.onError(Response.<T>error(response.code(), null, e)));
                }
            }
        });
    }
}
