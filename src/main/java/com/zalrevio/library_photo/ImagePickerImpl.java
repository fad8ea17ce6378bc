/*
 * Tracks one request in action, paths, edits, editIndex and editConfig. openCamera, openAlbum and
 * editImage reset them through begin and start a screen through the delegate, and onActivityResult
 * moves the request on. Camera and album results pass through editInPlace, which queues in-place
 * edits when an edit config was given; nextEdit opens the editor for each queued edit in turn and
 * posts the answering event when none remain. A cancel or failed copy posts an error instead, and
 * action returns to 0 so later results are ignored. The process and info calls share run: work on
 * an io thread, answers on the main thread.
 */
package com.zalrevio.library_photo;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.utils.FileManager;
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
import com.zalrevio.library_photo.util.Checker;
import com.zalrevio.library_photo.util.CommonUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import me.alnerix.imaging.BaseEditConfig;
import me.alnerix.imaging.IMGEditActivity;
import me.alnerix.imaging.utils.ExifInterfaceCompat;
import me.alnerix.imaging.utils.IMGDecodeTask;
import me.alnerix.imaging.utils.OnTaskCallback;

/**
 * Runs the camera, the album and the editor as screens started for a result, and the file
 * operations in the background. One camera, album or edit request is in progress at a time; its
 * state survives the activity being recreated.
 */
public class ImagePickerImpl implements IImagePicker {

    /**
     * Request codes given to the delegate; onActivityResult uses them to tell camera, album and
     * editor results apart and to ignore any other screen's result.
     */
    private static final int REQUEST_CAMERA = 0x5101;
    private static final int REQUEST_ALBUM = 0x5102;
    private static final int REQUEST_EDIT = 0x5103;

    /**
     * Values of action while a request is in progress; 0 means none is, and event chooses the
     * event type from it.
     */
    private static final int ACTION_CAMERA = 1;
    private static final int ACTION_ALBUM = 2;
    private static final int ACTION_EDIT = 3;

    private final Activity activity;
    private final CordovaDelegate delegate;
    /**
     * Holds each background job started by run so destroy can dispose them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** The request in progress: its action, the paths it answers with, and the edits still to do. */
    private int action;
    /**
     * Paths after parsePath, in the caller's order; an album request may shorten it to the number
     * of picks, and success events carry this list.
     */
    private ArrayList<String> paths = new ArrayList<>();
    /**
     * Source and destination pairs for the editor, walked by editIndex; editImage fills it from
     * the caller's groups, editInPlace from paths.
     */
    private ArrayList<EditImageOption.PathGroup> edits = new ArrayList<>();
    /**
     * Index of the next entry in edits to open; it advances only on an OK editor result.
     */
    private int editIndex;
    /** Null when the request's images are not edited. */
    private BaseEditConfig editConfig;

    public ImagePickerImpl(Activity activity, CordovaDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    private void begin(int action, List<String> paths, BaseEditConfig editConfig) {
        this.action = action;
        this.paths = new ArrayList<>();
        for (String path : paths) {
            String file = CommonUtils.parsePath(path);
            Checker.checkValid(file);
            this.paths.add(file);
        }
        this.edits = new ArrayList<>();
        this.editIndex = 0;
        this.editConfig = editConfig;
    }

    @Override
    public void openCamera(String path, OpenCameraOption option) {
        // An empty path posts an error at once and leaves the current request state untouched.
        if (CommonUtils.isEmpty(path)) {
            new OpenCameraEvent(CallbackWrapper.PARAMS_ERROR_CODE, "path不能为空").post();
            return;
        }
        Intent intent;
        if (option.getSourceType() == OpenCameraOption.SourceType.video) {
            // Video capture is never edited, so the edit config is null.
            begin(ACTION_CAMERA, Collections.singletonList(path), null);
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, option.getVideoConfig().getRecordDuration());
        } else {
            OpenCameraOption.PhotoConfig config = option.getPhotoConfig();
            // The photo config serves as the edit config, but only when it asks for editing.
            begin(ACTION_CAMERA, Collections.singletonList(path), config.isEdit() ? config : null);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        // The camera app writes to a uri the delegate builds for the parsed path; the grant flags
        // let it write there and read it back.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, delegate.parse(paths.get(0)));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        delegate.startActivityForResultImpl(intent, REQUEST_CAMERA);
    }

    @Override
    public void openAlbum(ArrayList<String> paths, OpenAlbumOption option) {
        begin(ACTION_ALBUM, paths, option.isEdit() ? option : null);
        Intent intent;
        // The app's own album allows as many picks as there are paths; AlbumActivity lifts a count
        // of 0 to 1.
        if (option.isCustomMode()) {
            intent = new Intent(activity, AlbumActivity.class).putExtra(AlbumActivity.EXTRA_MAX, paths.size());
        } else {
            // The system picker allows multiple picks only when more than one path was given.
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, paths.size() > 1);
        }
        delegate.startActivityForResultImpl(intent, REQUEST_ALBUM);
    }

    @Override
    public void editImage(EditImageOption option) {
        List<String> dests = new ArrayList<>();
        // All groups are checked before begin, so one invalid group posts an error, opens no
        // editor and keeps the request in progress.
        for (EditImageOption.PathGroup group : option.getPathGroups()) {
            String message = group.checkValid();
            if (message != null) {
                new EditImageEvent(CallbackWrapper.PARAMS_ERROR_CODE, message).post();
                return;
            }
            dests.add(group.getDestPath());
        }
        // The answer lists each group's destination path in the given order, and every group uses
        // option.getOption() as its edit config. With no groups, nextEdit answers at once with an
        // empty list.
        begin(ACTION_EDIT, dests, option.getOption());
        edits.addAll(option.getPathGroups());
        nextEdit();
    }

    /**
     * Sends each of the request's paths through the editor, in place.
     */
    private void editInPlace() {
        // Without an edit config the queue stays empty, since begin cleared it, and nextEdit
        // answers right away. With one, each path is both source and destination, so the edited
        // image replaces the captured or copied one.
        if (editConfig != null) {
            for (String path : paths) {
                EditImageOption.PathGroup group = new EditImageOption.PathGroup();
                group.setSrcPath(path);
                group.setDestPath(path);
                edits.add(group);
            }
        }
        nextEdit();
    }

    /**
     * Opens the editor for the next edit, or answers the request once none is left.
     */
    private void nextEdit() {
        // With two queued edits, the editor opens for indexes 0 and 1 and the third call answers.
        if (editIndex < edits.size()) {
            EditImageOption.PathGroup group = edits.get(editIndex);
            delegate.startActivityForResultImpl(IMGEditActivity.createIntent(activity,
                    group.getSrcPath(), group.getDestPath(), editConfig), REQUEST_EDIT);
            return;
        }
        // The event is built before action is cleared because event reads action to pick its type;
        // clearing it afterwards makes any stray later result be ignored.
        event(0, null).post();
        action = 0;
    }

    /**
     * The answer to the request in progress: its paths for code 0, else the error.
     */
    private BaseEvent<?> event(int code, String message) {
        // A camera answer carries only the first path, since openCamera begins with exactly one.
        if (action == ACTION_CAMERA) {
            return code == 0 ? new OpenCameraEvent(paths.get(0)) : new OpenCameraEvent(code, message);
        } else if (action == ACTION_ALBUM) {
            return code == 0 ? new OpenAlbumEvent(paths) : new OpenAlbumEvent(code, message);
        }
        // Any other action, ACTION_EDIT included, answers with an EditImageEvent.
        return code == 0 ? new EditImageEvent(paths) : new EditImageEvent(code, message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The host forwards results for every screen it starts; with no active request, or a
        // request code not listed here, nothing happens.
        if (action == 0 || (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM && requestCode != REQUEST_EDIT)) {
            return;
        }
        // A non-OK result from the camera, the album or any editor step cancels the whole request,
        // even partway through a series of edits.
        if (resultCode != Activity.RESULT_OK) {
            event(CallbackWrapper.CANCEL_CODE, "已取消").post();
            action = 0;
        } else if (requestCode == REQUEST_CAMERA) {
            editInPlace();
        } else if (requestCode == REQUEST_ALBUM) {
            copyPicked(intent);
        } else {
            // The current edit finished with OK, so the next one opens or the request is answered.
            editIndex++;
            nextEdit();
        }
    }

    /**
     * Copies each picked image to the next of the request's paths; paths left over are dropped.
     */
    private void copyPicked(Intent data) {
        final List<Uri> uris = new ArrayList<>();
        // Multiple picks come as ClipData; getData is read only when ClipData gave no uri, the
        // case of a picker that returns a single pick that way.
        ClipData clip = data == null ? null : data.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            uris.add(clip.getItemAt(i).getUri());
        }
        if (uris.isEmpty() && data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        // With three paths and two picks, only the first two paths remain, so the answer lists
        // only written files. Picks beyond the number of paths are never copied, because the copy
        // loop runs over paths.
        while (paths.size() > uris.size()) {
            paths.remove(paths.size() - 1);
        }
        // The copies run off the main thread; any exception while opening or copying a uri reaches
        // onError and ends the request.
        run(() -> {
            for (int i = 0; i < paths.size(); i++) {
                FileUtils.copy(activity.getContentResolver().openInputStream(uris.get(i)), new File(paths.get(i)));
            }
            return paths;
        }, new OnResultCallback<List<String>>() {
            @Override
            public void onResult(List<String> result) {
                // After copying, the same in-place editing as after the camera follows.
                editInPlace();
            }

            @Override
            public void onError(int code, String message) {
                event(code, message).post();
                action = 0;
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Runs work in the background and answers the callback on the main thread; a failure is an
     * error with code -1.
     */
    private <T> void run(Callable<T> work, final OnResultCallback<T> callback) {
        // fromCallable defers the work until subscription, subscribeOn runs it on the io pool and
        // observeOn brings both answers to the main thread. Keeping the disposable lets destroy
        // stop a job whose answer would arrive after the screen is gone. String.valueOf turns a
        // null exception message into the text null.
        disposables.add(Observable.fromCallable(work)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onResult,
                        e -> callback.onError(CallbackWrapper.OTHER_ERROR_CODE, String.valueOf(e.getMessage()))));
    }

    /**
     * The file path of path when that file exists; otherwise the callback gets the error.
     */
    private static String existingFile(String path, OnResultCallback<?> callback) {
        // The error goes to the callback synchronously on the caller's thread, and the null return
        // tells the caller to stop.
        String file = CommonUtils.parsePath(path);
        if (!Checker.isValidPath(file)) {
            callback.onError(CallbackWrapper.PARAMS_ERROR_CODE, "文件不存在");
            return null;
        }
        return file;
    }

    private static File tempFile(Activity activity, String ext) throws IOException {
        // createTempFile adds a unique part to the millisecond prefix, so two calls in the same
        // millisecond still get different files in the temp folder from FileManager.
        return File.createTempFile(String.valueOf(System.currentTimeMillis()), ext, FileManager.getTempDir(activity));
    }

    @Override
    public void imageProcess(String path, final ImageProcessOption option, final OnResultCallback<File> callback) {
        final String src = existingFile(path, callback);
        if (src == null) {
            return;
        }
        // IMGDecodeTask is given src with the option's width and height, 1080 by 1920 unless set,
        // and hands its bitmap to onEnd.
        new IMGDecodeTask(src, option.getWidth(), option.getHeight(), new OnTaskCallback<Bitmap>() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onEnd(final Bitmap bitmap) {
                // A null bitmap is a failed decode; the error goes straight to the callback with
                // no background job.
                if (bitmap == null) {
                    callback.onError(CallbackWrapper.OTHER_ERROR_CODE, "图片解析失败");
                    return;
                }
                // Compression and writing run through run, so the callback's answer comes on the
                // main thread.
                run(() -> {
                    File out = tempFile(activity, ".jpg");
                    try (OutputStream stream = new FileOutputStream(out)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, option.getQuality(), stream);
                    }
                    // The bitmap is recycled only after the stream has closed, when compress is
                    // done with it.
                    bitmap.recycle();
                    // Bitmap.compress writes no EXIF, so the source's EXIF and the output's are
                    // handed to copyExif to carry tags such as orientation over.
                    ExifInterfaceCompat.copyExif(ExifInterfaceCompat.newInstance(src),
                            ExifInterfaceCompat.newInstance(out.getPath()));
                    return out;
                }, callback);
            }
        }).execute();
    }

    @Override
    public void videoProcess(String path, final VideoProcessOption option, OnResultCallback<File> callback) {
        final String src = existingFile(path, callback);
        if (src == null) {
            return;
        }
        // Copies the encoded samples of every track from src into a new MP4 without decoding them.
        run(() -> {
            File out = tempFile(activity, ".mp4");
            MediaExtractor extractor = new MediaExtractor();
            MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            try {
                extractor.setDataSource(src);
                // The source rotation is read from its metadata and set now, because MediaMuxer
                // accepts the hint only before start.
                muxer.setOrientationHint(readVideoInfo(src).rotation);
                // Maps each source track index to the muxer's track index; MediaMuxer needs every
                // track added before start.
                int[] tracks = new int[extractor.getTrackCount()];
                // The read buffer starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE any
                // track reports, so one buffer fits a sample of every track.
                int bufferSize = 1024 * 1024;
                for (int i = 0; i < tracks.length; i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    tracks[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
                muxer.start();
                ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Option times are milliseconds and the extractor's are microseconds: a start of
                // 2000 becomes 2,000,000.
                long startUs = option.getStart() * 1000;
                long endUs = option.getEnd() * 1000;
                // Tracks are copied one after another, each selected alone, so every read comes
                // from that track.
                for (int i = 0; i < tracks.length; i++) {
                    extractor.selectTrack(i);
                    // The seek lands on the sync sample at or before start, so each track's copy
                    // opens on a keyframe.
                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    while (true) {
                        buffer.clear();
                        int size = extractor.readSampleData(buffer, 0);
                        long time = extractor.getSampleTime();
                        // A negative size is the end of the track; with an end above 0, the first
                        // sample past it also stops the track.
                        if (size < 0 || (endUs > 0 && time > endUs)) {
                            break;
                        }
                        // Times are shifted so start becomes 0 and clamped at 0: with start 2000
                        // ms, a sample at 2.5 s is written at 0.5 s and one at 1.5 s, from the
                        // earlier keyframe, at 0.
                        info.set(0, size, Math.max(0, time - startUs), extractor.getSampleFlags());
                        muxer.writeSampleData(tracks[i], buffer, info);
                        extractor.advance();
                    }
                    extractor.unselectTrack(i);
                }
                // stop finishes the file; the finally block releases both objects even when a step
                // throws, and the exception then reaches the callback through run.
                muxer.stop();
            } finally {
                muxer.release();
                extractor.release();
            }
            return out;
        }, callback);
    }

    @Override
    public void getImageInfo(String path, OnResultCallback<ImageInfo> callback) {
        final String src = existingFile(path, callback);
        if (src == null) {
            return;
        }
        run(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read: decodeFile returns no bitmap but fills outWidth, outHeight
            // and outMimeType.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src, options);
            // outWidth is -1 when the file cannot be decoded as an image; the IOException becomes
            // the callback's error.
            if (options.outWidth < 0) {
                throw new IOException("图片解析失败");
            }
            ImageInfo info = new ImageInfo();
            info.width = options.outWidth;
            info.height = options.outHeight;
            info.mimeType = options.outMimeType;
            info.size = new File(src).length();
            int orientation = new ExifInterface(src).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations map to degrees; normal, missing and mirrored
            // orientations all give 0.
            info.orientation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            return info;
        }, callback);
    }

    @Override
    public void getVideoInfo(String path, GetVideoInfoOption option, OnResultCallback<VideoInfo> callback) {
        final String src = existingFile(path, callback);
        if (src == null) {
            return;
        }
        run(() -> readVideoInfo(src), callback);
    }

    /**
     * Used by getVideoInfo and by videoProcess for its rotation hint; the retriever is released
     * whether or not a read fails.
     */
    private static VideoInfo readVideoInfo(String path) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            VideoInfo info = new VideoInfo();
            info.duration = number(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
            info.width = (int) number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            info.height = (int) number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            info.rotation = (int) number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            info.size = new File(path).length();
            return info;
        } finally {
            retriever.release();
        }
    }

    private static long number(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing key gives 0; text that is not a number throws NumberFormatException, which run
        // reports as an error.
        return value == null ? 0 : Long.parseLong(value);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the whole request so a result arriving after the activity is recreated still finds
        // its action, paths and edit queue; the keys must match onRestoreInstanceState.
        outState.putInt("action", action);
        outState.putStringArrayList("paths", paths);
        outState.putParcelableArrayList("edits", edits);
        outState.putInt("editIndex", editIndex);
        outState.putParcelable("editConfig", editConfig);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Without saved state the fresh field values are kept.
        if (savedInstanceState == null) {
            return;
        }
        // Sets the bundle's class loader to this library's so the saved PathGroup entries and edit
        // config can be rebuilt.
        savedInstanceState.setClassLoader(getClass().getClassLoader());
        action = savedInstanceState.getInt("action");
        paths = savedInstanceState.getStringArrayList("paths");
        edits = savedInstanceState.getParcelableArrayList("edits");
        editIndex = savedInstanceState.getInt("editIndex");
        editConfig = savedInstanceState.getParcelable("editConfig");
    }

    @Override
    public void destroy() {
        // Disposes pending background jobs so their callbacks no longer fire; a camera, album or
        // edit request waiting on a screen is not affected.
        disposables.dispose();
    }
}
