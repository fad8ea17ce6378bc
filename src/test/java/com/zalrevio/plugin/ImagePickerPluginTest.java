/*
 * Drives the ImagePickerPlugin actions from a launched host activity and checks the JSON or path
 * each one answers. A test calls an action through Host.call, takes the activity the plugin
 * started with started(), then either runs that screen or hands back a result with answer(), and
 * finally reads the Results. jpeg() writes image files under the activity's pictures directory and
 * tags them with a Make value and a quarter-turn orientation, so later checks can see whether EXIF
 * was carried over. size() reads the pixel dimensions of the outputs back. The Media provider acts
 * as the device's media store for the custom album test.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.GridView;

import com.zalrevio.Host;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.library_photo.AlbumActivity;
import com.zalrevio.library_photo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import me.alnerix.imaging.IMGEditActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerPluginTest {

    private DaemonActivity activity;
    private ImagePickerPlugin plugin;
    /**
     * Scratch directory under the app's files dir that setUp creates; every source and output path
     * in these tests lives under it.
     */
    private File dir;

    @Before
    public void setUp() {
        activity = Host.launch();
        // Both permissions are granted up front so actions go straight to work instead of stopping
        // at a request; the refusal test revokes them again.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        plugin = Host.plugin(activity, "ImagePickerPlugin");
        dir = new File(activity.getFilesDir(), "pictures");
        dir.mkdirs();
    }

    /**
     * Fills a bitmap with one colour, writes it as JPEG at quality 90 and then closes the stream,
     * which callers rely on because they pass in a fresh stream and never close it themselves.
     */
    private static void writeJpeg(OutputStream out, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * Writes a JPEG of the given size into dir, then adds a Make tag and a rotate-90 orientation
     * tag that tests read back to prove an output kept the source's EXIF.
     */
    private File jpeg(String name, int width, int height) throws Exception {
        File file = new File(dir, name);
        writeJpeg(new FileOutputStream(file), width, height);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Zalrevio");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return file;
    }

    /**
     * Pops the next activity the host started for a result, so each call consumes one request and
     * a second call sees the one after it.
     */
    private ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Delivers a result to the host as if the started screen had finished; the request's own
     * intent is what ties the result to that request.
     */
    private void answer(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    /** Lets the editor open its image (turned by the config's autoSelected), then taps done. */
    private void edit(ShadowActivity.IntentForResult started) {
        // Runs the editor on exactly the intent the plugin sent, so it works on the plugin's
        // chosen source, destination and options.
        IMGEditActivity editor = Robolectric.buildActivity(IMGEditActivity.class, started.intent).setup().get();
        // The check taps done and then reports whether the editor is finishing, so done is tapped
        // again on each run of the check until the editor finishes.
        Host.until(() -> {
            editor.findViewById(me.alnerix.imaging.R.id.btn_done).performClick();
            return editor.isFinishing();
        });
        // The editor's own result code and intent go back to the plugin, which completes the
        // request the plugin opened.
        answer(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /**
     * Decodes only the header (inJustDecodeBounds), so no pixels are loaded, and returns {width,
     * height}.
     */
    private static int[] size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return new int[]{options.outWidth, options.outHeight};
    }

    @Test
    public void openCameraTakesAPhotoThroughTheEditor() throws Exception {
        File photo = new File(dir, "camera/photo.jpg");
        JSONObject option = new JSONObject("{photoConfig:{edit:true,limits:[1],autoSelected:1}}");
        Host.Results results = Host.call(plugin, "openCamera", "file://" + photo, option);
        ShadowActivity.IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The shot is written through the content resolver to whatever output URI the plugin put
        // in the capture intent, as a camera app would.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(activity.getContentResolver().openOutputStream(output), 40, 20);
        // RESULT_OK comes with no data intent, so the plugin can only find the photo through the
        // output URI it chose.
        answer(camera, Activity.RESULT_OK, null);
        edit(started());
        assertEquals(photo.getPath(), results.text());
        // The 40x20 shot is now 20 wide, so the file at photo holds the edited, turned image and
        // not the camera's original.
        assertEquals(20, size(photo)[0]);
    }

    @Test
    public void openCameraRecordsAVideo() throws Exception {
        File video = new File(dir, "video.mp4");
        Host.Results results = Host.call(plugin, "openCamera", video.getPath(),
                new JSONObject("{sourceType:'video',videoConfig:{recordDuration:5}}"));
        ShadowActivity.IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // The recordDuration of 5 is passed through as the capture intent's duration limit.
        assertEquals(5, camera.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // The test writes the video file itself, then answers RESULT_OK with no data.
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        answer(camera, Activity.RESULT_OK, null);
        assertEquals(video.getPath(), results.text());
    }

    @Test
    public void openAlbumCopiesTheSystemPickersImages() throws Exception {
        // The two sources are 10 and 20 wide, so their copies can be told apart.
        File a = jpeg("a.jpg", 10, 10);
        File b = jpeg("b.jpg", 20, 20);
        JSONArray paths = new JSONArray().put(dir + "/out/1.jpg").put(dir + "/out/2.jpg");
        Host.Results results = Host.call(plugin, "openAlbum", paths);
        ShadowActivity.IntentForResult picker = started();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The picked items come back as ClipData, the form a multi-select picker uses, in the
        // order a then b.
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(a));
        clip.addItem(new ClipData.Item(Uri.fromFile(b)));
        Intent data = new Intent();
        data.setClipData(clip);
        answer(picker, Activity.RESULT_OK, data);
        // The answer is the list of destination paths as given, and out/2.jpg being 20 wide shows
        // that the second pick went to the second path.
        assertEquals(paths.toString(), results.await());
        assertEquals(20, size(new File(dir, "out/2.jpg"))[0]);
    }

    /** The device's media store, holding one image. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the test has no
         * instance to hand the file to.
         */
        static File image;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
            cursor.addRow(new Object[]{7L});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opened read-only from the static image; if image were never set, the open would fail
            // here.
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void openAlbumInCustomModePicksFromTheAppsAlbum() throws Exception {
        Media.image = jpeg("device.jpg", 30, 30);
        // Registering under the media authority routes the album's MediaStore queries and file
        // opens to Media.
        Robolectric.setupContentProvider(Media.class, "media");
        Host.Results results = Host.call(plugin, "openAlbum", new JSONArray().put(dir + "/picked.jpg"),
                new JSONObject("{customMode:true}"));
        ShadowActivity.IntentForResult album = started();
        // The album screen runs on the intent the plugin started, which in custom mode is the
        // app's AlbumActivity and not the system picker.
        AlbumActivity screen = Robolectric.buildActivity(AlbumActivity.class, album.intent).setup().get();
        GridView grid = screen.findViewById(R.id.album_grid);
        // Selects the grid's first item, which is the single row Media returns; done then returns
        // that selection.
        grid.performItemClick(null, 0, 0);
        screen.findViewById(R.id.album_done).performClick();
        answer(album, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(new JSONArray().put(dir + "/picked.jpg").toString(), results.await());
        // A width of 30 matches device.jpg, so the picked picture was copied to picked.jpg.
        assertEquals(30, size(new File(dir, "picked.jpg"))[0]);
    }

    /** Instrumented, the picker reads Robolectric's still clock: both calls come in one millisecond. */
    @Test
    @Config(instrumentedPackages = "com.zalrevio.library_photo")
    public void imageProcessMakesSmallerJpegsThatKeepTheOrientation() throws Exception {
        File src = jpeg("big.jpg", 400, 300);
        // The source is 400x300, fitted into a 100x100 box at quality 50.
        Host.Results results = Host.call(plugin, "imageProcess", src.getPath(), new JSONObject("{width:100,height:100,quality:50}"));
        // Same source with a larger box, made within the same millisecond as the first call.
        Host.Results other = Host.call(plugin, "imageProcess", src.getPath(), new JSONObject("{width:200,height:200,quality:50}"));
        File out = new File(results.text());
        File second = new File(other.text());
        assertEquals(100, size(out)[0]);
        // 400x300 scaled by 100/400 = 0.25 gives 100x75, so the aspect ratio is kept and the
        // longer side fits the box.
        assertEquals(75, size(out)[1]);
        // The second output is 200 wide while the first is still 100, so the two calls wrote
        // different files even though they share a timestamp.
        assertEquals(200, size(second)[0]);
        // The output is 100x75 and not turned, yet it still carries the source's rotate-90 tag.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(out.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void videoProcessRemuxesTheVideo() throws Exception {
        File src = new File(dir, "in.mp4");
        Files.write(src.toPath(), new byte[]{0});
        // For this path, the shadow extractor reports one 320x240 AVC track with 5000 bytes of
        // sample data, whatever the file holds.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src.getPath()),
                MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[5000]);
        Host.Results results = Host.call(plugin, "videoProcess", src.getPath(), new JSONObject("{start:0,end:0}"));
        File out = new File(results.text());
        // The check asks only for success, an .mp4 name and a non-empty file; the track's contents
        // are not compared.
        assertTrue(results.ok());
        assertTrue(out.getPath().endsWith(".mp4"));
        assertTrue(out.length() > 0);
    }

    @Test
    public void editImageSavesTheEditWithTheSourcesExif() throws Exception {
        File src = jpeg("src.jpg", 40, 20);
        File dest = new File(dir, "edited/dest.jpg");
        JSONArray groups = new JSONArray().put(new JSONObject().put("srcPath", src.getPath()).put("destPath", "file://" + dest));
        Host.Results results = Host.call(plugin, "editImage", groups, new JSONObject("{limits:[1],autoSelected:1}"));
        edit(started());
        assertEquals(new JSONArray().put(dest.getPath()).toString(), results.await());
        // The 40x20 source was saved 20 wide, so the turned edit was written, and the Make tag
        // shows that the source's EXIF was copied across.
        assertEquals(20, size(dest)[0]);
        assertEquals("Zalrevio", new ExifInterface(dest.getPath()).getAttribute(ExifInterface.TAG_MAKE));

        // A dest under a file can't be written, and that is no success.
        groups.getJSONObject(0).put("destPath", new File(src, "dest.jpg").getPath());
        // This time the call has no options argument.
        results = Host.call(plugin, "editImage", groups);
        edit(started());
        assertEquals(999, errCode(results));
    }

    @Test
    public void infoOfAnImageAndOfAVideo() throws Exception {
        File image = jpeg("info.jpg", 40, 20);
        // Answers are compared as whole strings, so key order and escaping matter; org.json writes
        // the slash in image/jpeg as \/.
        JSONObject info = new JSONObject(Host.call(plugin, "getImageInfo", image.getPath()).await());
        // The orientation of 90 comes from the tag that jpeg() wrote.
        assertEquals("{\"width\":40,\"height\":20,\"size\":" + image.length() + ",\"mimeType\":\"image\\/jpeg\",\"orientation\":90}",
                info.toString());

        File video = new File(dir, "info.mp4");
        // The ten bytes on disk give size 10; the other values come from metadata the shadow
        // retriever holds for this path.
        Files.write(video.toPath(), new byte[10]);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        info = new JSONObject(Host.call(plugin, "getVideoInfo", video.getPath()).await());
        assertEquals("{\"duration\":5000,\"width\":320,\"height\":240,\"size\":10,\"rotation\":90}", info.toString());

        // A video path with no file behind it answers errCode 1001.
        assertEquals(1001, new JSONObject(Host.call(plugin, "getVideoInfo", dir + "/none.mp4").await()).getInt("errCode"));
        // Bytes that do not decode as an image give errCode -1 with a fixed message.
        assertEquals("{\"errCode\":-1,\"errMsg\":\"图片解析失败\"}", Host.call(plugin, "getImageInfo", video.getPath()).await());
    }

    /**
     * Waits for the answer and reads its errCode, so the answer must be a JSON object that has
     * that key.
     */
    private static int errCode(Host.Results results) throws Exception {
        return new JSONObject(results.await()).getInt("errCode");
    }

    @Test
    public void refusalsCancelsAndBadArguments() throws Exception {
        // An unknown action is refused with -1, and the message names the action.
        assertEquals("{\"errCode\":-1,\"errMsg\":\"not support foo\"}", Host.call(plugin, "foo").await());
        // An empty list of destination paths is a bad argument, which answers 1001.
        assertEquals(1001, errCode(Host.call(plugin, "openAlbum", new JSONArray())));
        JSONArray groups = new JSONArray().put(new JSONObject().put("srcPath", dir + "/none.jpg").put("destPath", dir + "/d.jpg"));
        assertEquals("{\"errCode\":1001,\"errMsg\":\"srcPath文件不存在\"}", Host.call(plugin, "editImage", groups).await());

        Host.Results cancelled = Host.call(plugin, "openCamera", dir + "/c.jpg");
        // Cancelling the camera gives 999.
        answer(started(), Activity.RESULT_CANCELED, null);
        assertEquals(999, errCode(cancelled));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Host.Results camera = Host.call(plugin, "openCamera", dir + "/c.jpg");
        // The request is answered as refused, and errMsg holds the refused permissions as a JSON
        // array string.
        Host.answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("{\"errCode\":1100,\"errMsg\":\"[\\\"android.permission.CAMERA\\\"]\"}", camera.await());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With write storage denied, getImageInfo answers 1100 without the test answering any
        // request.
        assertEquals(1100, errCode(Host.call(plugin, "getImageInfo", dir + "/x.jpg")));
    }
}
