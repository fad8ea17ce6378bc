/*
 * Each open call starts a screen; the host must forward that screen's result to onActivityResult,
 * and the request ends only with the posted event. The host also forwards state saving and
 * restoring, and calls destroy when done.
 */
package com.zalrevio.library_photo.interfaces;

import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.library_photo.bean.ImageInfo;
import com.zalrevio.library_photo.bean.VideoInfo;
import com.zalrevio.library_photo.option.EditImageOption;
import com.zalrevio.library_photo.option.GetVideoInfoOption;
import com.zalrevio.library_photo.option.ImageProcessOption;
import com.zalrevio.library_photo.option.OpenAlbumOption;
import com.zalrevio.library_photo.option.OpenCameraOption;
import com.zalrevio.library_photo.option.VideoProcessOption;

import java.io.File;
import java.util.ArrayList;

/**
 * Camera, album and editor results come back as events on EventBus (OpenCameraEvent,
 * OpenAlbumEvent, EditImageEvent); the other calls answer their callback.
 */
public interface IImagePicker {

    void openCamera(String path, OpenCameraOption option);

    void openAlbum(ArrayList<String> paths, OpenAlbumOption option);

    void imageProcess(String path, ImageProcessOption option, OnResultCallback<File> callback);

    void videoProcess(String path, VideoProcessOption option, OnResultCallback<File> callback);

    void editImage(EditImageOption option);

    void getImageInfo(String path, OnResultCallback<ImageInfo> callback);

    void getVideoInfo(String path, GetVideoInfoOption option, OnResultCallback<VideoInfo> callback);

    /**
     * Results of screens this picker did not start, or arriving when no request is in progress,
     * are ignored by ImagePickerImpl.
     */
    void onActivityResult(int requestCode, int resultCode, Intent intent);

    /**
     * Paired with onRestoreInstanceState so a request survives the activity being recreated while
     * another screen is open.
     */
    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void destroy();
}
