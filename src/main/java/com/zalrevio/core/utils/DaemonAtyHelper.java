/*
 * Startup helpers for the Cordova host screen, all run through RxJava with disposables handed to
 * the caller's CompositeDisposable so it can cancel them. loadUrl either loads an extracted local
 * copy of the web bundle or unpacks the bundled archive on an IO thread first, recording the app
 * version so the work happens once per version. priorityPermissions requests any permissions named
 * in a parameter map that are not yet granted. checkWebFinish polls a view's rendered pixels each
 * second and posts a splash-close event once content appears or polling ends.
 */
package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.CoreEvent;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;

import timber.log.Timber;

public class DaemonAtyHelper {

    /**
     * Uses the local index.html only when it exists and was extracted for the running app version;
     * otherwise it extracts first and falls back to launchUrl if unzipping fails.
     */
    public static void loadUrl(final CordovaActivity activity, final String launchUrl, CompositeDisposable compositeDisposable) {
        final AppPrefs appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        final String localWebVersion = appPrefs.getLocalWebVersion();
        final String appVersion = SystemHelper.getVersionName(activity);
        Timber.d("localWebVersion:%s, appVersion:%s", localWebVersion, appVersion);
        final String wwwDir = FileManager.getWwwDir(activity);
        final File file = new File(wwwDir, "index.html");
        final String indexUrl = Uri.fromFile(file).toString();
        if (appVersion.equals(localWebVersion) && file.exists()) {
            activity.loadUrl(indexUrl);
            return;
        }
        // Extract the bundled www.zip into the www directory, then load the local page
        compositeDisposable.add(Observable.just("www.zip")
                .map(new Function<String, File>() {
                    @Override
                    public File apply(String s) throws Exception {
                        File zip = new File(FileManager.getTempDir(activity), s);
                        // A failed copy is only logged, so the zip path is still passed on to the
                        // unzip step.
                        try {
                            FileManager.copyAssets(activity, s, zip);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return zip;
                    }
                })
                .map(new Function<File, Boolean>() {
                    @Override
                    public Boolean apply(File file) throws Exception {
                        boolean res = FileManager.unZip(file, new File(wwwDir));
                        // The temporary zip is deleted whether or not unzipping succeeded.
                        IOUtils.delFileOrFolder(file);
                        return res;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        // Storing the version only on success means a failed extraction is retried
                        // on the next launch.
                        if (aBoolean) {
                            appPrefs.setLocalWebVersion(appVersion);
                            activity.loadUrl(indexUrl);
                        } else {
                            activity.loadUrl(launchUrl);
                        }
                    }
                }));
    }

    /**
     * Collects the values of every entry whose key starts with "android_permission", e.g. key
     * "android_permission_camera" with value "android.permission.CAMERA" adds that permission,
     * then requests only the ones not yet granted.
     */
    public static void priorityPermissions(final Activity activity, CompositeDisposable compositeDisposable, Map<String, String> params) {
        compositeDisposable.add(Observable.just(params)
                .map(new Function<Map<String, String>, List<String>>() {
                    @Override
                    public List<String> apply(Map<String, String> map) {
                        List<String> permissions = new ArrayList<>();
                        for (Map.Entry<String, String> attr : map.entrySet()) {
                            if (attr.getKey().startsWith("android_permission")) {
                                permissions.add(attr.getValue());
                            }
                        }
                        return permissions;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> permissions) {
                        List<String> needRequest = new ArrayList<>();
                        for (String p : permissions) {
                            if (ActivityCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                                needRequest.add(p);
                            }
                        }
                        // Nothing is requested when every listed permission is already granted or
                        // none matched.
                        if (!needRequest.isEmpty()) {
                            // Results come back to the activity's onRequestPermissionsResult with
                            // request code 10501.
                            ActivityCompat.requestPermissions(activity, needRequest.toArray(new String[0]), 10501);
                        }

                    }
                }));


    }

    /**
     * Emits ticks 0 to 19, one per second starting at once, so the check gives up after about 19
     * seconds; the ticks are moved to the main thread because the view is drawn there.
     */
    public static void checkWebFinish(final View view, final CompositeDisposable compositeDisposable) {
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(20)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {

                    // Kept so onNext can stop the timer early; disposing also prevents onComplete
                    // from posting a second close event.
                    private Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                        // Registering in the shared composite lets the owner cancel polling, for
                        // example when the screen is destroyed.
                        compositeDisposable.add(d);
                    }

                    // The page counts as rendered once a non-white pixel shows on the vertical or horizontal center line
                    private boolean isFinished() {
                        try {
                            // A view not yet laid out has zero width or height, which makes
                            // createBitmap throw; the catch turns that into "not finished".
                            Bitmap screenShoot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(screenShoot);
                            view.draw(canvas);
                            int w = screenShoot.getWidth();
                            int h = screenShoot.getHeight();
                            int[] pxs = new int[w * h];
                            screenShoot.getPixels(pxs, 0, w, 0, 0, w, h);

                            // Samples every 6th row along the middle column: with w=100, i=6 reads
                            // index 6*100+50=650.
                            for (int i = 0; i < h; i += 6) {
                                if (hasColor(pxs, i * w + w / 2)) {
                                    return true;
                                }
                            }

                            // Samples every 4th pixel of the middle row: with w=100 and h=200 the
                            // row starts at 100*100=10000.
                            for (int i = 0; i < w; i += 4) {
                                if (hasColor(pxs, h / 2 * w + i)) {
                                    return true;
                                }
                            }
                        } catch (Exception e) {
                            Timber.d(e);
                        }
                        return false;
                    }

                    private boolean hasColor(int[] pxs, int px) {
                        int color = pxs[px];
                        // Alpha is masked off, so only the RGB channels decide; only exact
                        // 0xFFFFFF counts as blank.
                        int r = (color & 0x00ff0000) >> 16;
                        int g = (color & 0x0000ff00) >> 8;
                        int b = (color & 0x000000ff);
                        return !(r == 0xff && g == 0xff && b == 0xff);
                    }

                    @Override
                    public void onNext(Long value) {
                        Timber.d("Thread:%s,Time:%s", Looper.getMainLooper() == Looper.myLooper(), value);
                        if (isFinished()) {
                            disposable.dispose();
                            closeSplashAty();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors and the 20-tick timeout both close the splash, so it never stays
                        // up indefinitely.
                        closeSplashAty();
                    }

                    @Override
                    public void onComplete() {
                        closeSplashAty();
                    }

                    private void closeSplashAty() {
                        // Posts event code 100 through CoreEvent for whoever owns the splash
                        // screen.
                        CoreEvent.post(100, "关闭启动页");
                    }
                });

    }

}
