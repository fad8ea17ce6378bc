/*
 * Bridges JavaScript media actions to an IImagePicker built in initialize, which does the camera,
 * album, editing, processing and info work. Actions that produce a result directly pass a
 * ResultCallback that replies on that action's CallbackWrapper. Camera, album and edit results
 * come back later as EventBus events, which onBaseEvent answers through the plugin's callback
 * field. The plugin is also the picker's CordovaDelegate: it gives the picker path-to-Uri
 * conversion and an activity launcher whose results return here and are forwarded to the picker,
 * along with saved-state and destroy calls.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.library_photo.ImagePickerImpl;
import com.zalrevio.library_photo.bean.ImageInfo;
import com.zalrevio.library_photo.bean.VideoInfo;
import com.zalrevio.library_photo.event.BaseEvent;
import com.zalrevio.library_photo.event.EditImageEvent;
import com.zalrevio.library_photo.event.OpenAlbumEvent;
import com.zalrevio.library_photo.event.OpenCameraEvent;
import com.zalrevio.library_photo.interfaces.CordovaDelegate;
import com.zalrevio.library_photo.interfaces.IImagePicker;
import com.zalrevio.library_photo.interfaces.OnResultCallback;
import com.zalrevio.library_photo.option.EditImageOption;
import com.zalrevio.library_photo.option.GetVideoInfoOption;
import com.zalrevio.library_photo.option.ImageProcessOption;
import com.zalrevio.library_photo.option.OpenAlbumOption;
import com.zalrevio.library_photo.option.OpenCameraOption;
import com.zalrevio.library_photo.option.VideoProcessOption;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.BaseEditConfig;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ImagePickerPlugin extends BaseCordovaPlugin implements CordovaDelegate {

    /**
     * Created in initialize; the null checks in the lifecycle methods cover calls made before
     * that.
     */
    private IImagePicker imagePicker;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        imagePicker = new ImagePickerImpl(activity, this);
        // Registration lets onBaseEvent receive picker events; onDestroy removes it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {

        // Checked before the action is even looked at, so every action, known or not, fails with
        // the permission-denied code and the permission name when storage access is missing.
        if (!cordova.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            callback.error(CallbackWrapper.PERMISSION_DENIED_CODE, "android.permission.WRITE_EXTERNAL_STORAGE");
            return true;
        }

        switch (action) {
            case "openCamera":
                // The camera opens only once CAMERA is granted; what happens on denial is left to
                // requestPermission.
                requestPermission(callback, new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        openCamera(args);
                    }
                }, "android.permission.CAMERA");
                break;
            case "openAlbum":
                openAlbum(args, callback);
                break;
            case "imageProcess":
                imageProcess(args, callback);
                break;
            case "videoProcess":
                videoProcess(args, callback);
                break;
            case "editImage":
                editImage(args, callback);
                break;
            case "getImageInfo":
                getImageInfo(args, callback);
                break;
            case "getVideoInfo":
                getVideoInfo(args, callback);
                break;
            default:
                // Unknown actions still return true, after an error reply.
                callback.defError("not support " + action);
        }

        return true;
    }

    /**
     * Argument 0 is the output path and argument 1 an optional option object; a missing object
     * becomes {} so Gson yields default options. Nothing is replied here, because the photo
     * arrives later as an OpenCameraEvent.
     */
    private void openCamera(JSONArray args) {
        String path = args.optString(0);
        JSONObject option = args.optJSONObject(1);
        option = option == null ? new JSONObject() : option;
        OpenCameraOption openCameraOption = GsonInit.fromJson(option, OpenCameraOption.class);
        imagePicker.openCamera(path, openCameraOption);
    }

    private void openAlbum(JSONArray args, CallbackWrapper callback) {
        JSONArray values = args.optJSONArray(0);
        // A missing or empty paths array is rejected up front; the picked result arrives later as
        // an OpenAlbumEvent.
        if (values == null || values.length() == 0) {
            callback.paramsError("paths不能为空");
            return;
        }
        JSONObject option = args.optJSONObject(1);
        option = option == null ? new JSONObject() : option;
        List<String> paths = GsonInit.toList(values, String.class);
        OpenAlbumOption openAlbumOption = GsonInit.fromJson(option, OpenAlbumOption.class);
        imagePicker.openAlbum((ArrayList) paths, openAlbumOption);
    }

    /**
     * Replies with the absolute path of the processed file, while errors and cancels go through
     * ResultCallback.
     */
    private void imageProcess(JSONArray args, final CallbackWrapper callback) {
        String path = args.optString(0);
        JSONObject option = args.optJSONObject(1);
        option = option == null ? new JSONObject() : option;
        ImageProcessOption imageProcessOption = GsonInit.fromJson(option, ImageProcessOption.class);
        imagePicker.imageProcess(path, imageProcessOption, new ResultCallback<File>(callback) {
            @Override
            public void onResult(File result) {
                callback.success(result.getAbsolutePath());
            }
        });
    }

    private void videoProcess(JSONArray args, final CallbackWrapper callback) {
        // Versions below Android 5.0 get an error before any argument is read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            callback.defError("该接口仅支持『Android5.0+』系统版本");
            return;
        }
        String path = args.optString(0);
        JSONObject option = args.optJSONObject(1);
        option = option == null ? new JSONObject() : option;
        VideoProcessOption videoProcessOption = GsonInit.fromJson(option, VideoProcessOption.class);
        imagePicker.videoProcess(path, videoProcessOption, new ResultCallback<File>(callback) {
            @Override
            public void onResult(File result) {
                callback.success(result.getAbsolutePath());
            }
        });
    }

    private void editImage(JSONArray args, CallbackWrapper callback) {
        JSONArray values = args.optJSONArray(0);
        JSONObject option = args.optJSONObject(1);

        // Only a missing array is rejected; an empty array is passed on, unlike in openAlbum.
        if (values == null) {
            callback.paramsError("pathGroups不能为空");
            return;
        }

        option = option == null ? new JSONObject() : option;

        EditImageOption editImageOption = new EditImageOption();
        List<EditImageOption.PathGroup> pathGroups = GsonInit.toList(values, EditImageOption.PathGroup.class);
        // The option object is read straight into the editor's BaseEditConfig, so its field names
        // follow that class.
        BaseEditConfig editConfig = GsonInit.fromJson(option, BaseEditConfig.class);
        editImageOption.setPathGroups(pathGroups);
        editImageOption.setOption(editConfig);
        imagePicker.editImage(editImageOption);
    }

    /**
     * Takes only a path. The info object is turned into JSON for the reply, and a conversion
     * failure becomes a default error.
     */
    private void getImageInfo(JSONArray args, final CallbackWrapper callback) {
        String path = args.optString(0);
        imagePicker.getImageInfo(path, new ResultCallback<ImageInfo>(callback) {
            @Override
            public void onResult(ImageInfo result) {
                try {
                    callback.success(GsonInit.toJSONObject(result));
                } catch (JSONException e) {
                    callback.defError(e.getMessage());
                }
            }
        });
    }

    private void getVideoInfo(JSONArray args, final CallbackWrapper callback) {
        String path = args.optString(0);
        JSONObject option = args.optJSONObject(1);
        option = option == null ? new JSONObject() : option;
        GetVideoInfoOption getVideoInfoOption = GsonInit.fromJson(option, GetVideoInfoOption.class);
        imagePicker.getVideoInfo(path, getVideoInfoOption, new ResultCallback<VideoInfo>(callback) {
            @Override
            public void onResult(VideoInfo result) {
                try {
                    callback.success(GsonInit.toJSONObject(result));
                } catch (JSONException e) {
                    callback.defError(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The picker is released before unregistering, which pairs with the registration in
        // initialize so the bus stops delivering to this plugin.
        if (imagePicker != null) imagePicker.destroy();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The picker writes its state into the bundle before the base class does; on restore the
        // order is reversed.
        if (imagePicker != null) {
            imagePicker.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (imagePicker != null) {
            imagePicker.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public Uri parse(@NonNull String path) {
        // Used by the picker to turn a file path into a Uri through FileManager.
        return FileManager.getUriForPath(activity, path);
    }

    @Override
    public void startActivityForResultImpl(Intent intent, int requestCode) {
        // Starts the activity through Cordova with this plugin as the result target, so the
        // outcome arrives in onActivityResult below.
        cordova.startActivityForResult(this, intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (imagePicker != null) {
            // Every result is passed on whatever its request code, and the picker decides which
            // ones are its own.
            imagePicker.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Runs on the main thread. It replies on the plugin's callback field, not on a wrapper
     * captured per call, so a result goes to whatever callback that field holds when the event
     * arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBaseEvent(BaseEvent event) {
        if (callback == null) {
            Timber.e("callback is null");
            return;
        }
        // Code 0 means success, and any other code is sent as an error with the event's message. A
        // successful event of any other type gets no reply.
        if (event.getCode() == 0) {
            try {
                if (event instanceof OpenCameraEvent) {
                    // The camera result is sent as is, while album and edit results are converted
                    // to a JSON array.
                    callback.success(((OpenCameraEvent) event).getResult());
                } else if (event instanceof OpenAlbumEvent) {
                    callback.success(GsonInit.toJSONArray(event.getResult()));
                } else if (event instanceof EditImageEvent) {
                    callback.success(GsonInit.toJSONArray(event.getResult()));
                }
            } catch (JSONException e) {
                callback.defError(e.getMessage());
            }
        } else {
            callback.error(event.getCode(), event.getMessage());
        }
    }

    /**
     * Subclasses only supply onResult. Errors and cancels go to the wrapper given at construction,
     * which belongs to the action that made the request, not to the plugin field.
     */
    private abstract class ResultCallback<T> implements OnResultCallback<T> {

        private CallbackWrapper callback;

        ResultCallback(CallbackWrapper callback) {
            this.callback = callback;
        }

        @Override
        public void onError(int code, String message) {
            callback.error(code, message);
        }

        @Override
        public void onCancel() {
            callback.cancel("已取消");
        }
    }

}
