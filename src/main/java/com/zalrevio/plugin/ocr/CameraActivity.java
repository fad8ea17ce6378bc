/*
 * Runs a full-screen landscape camera screen that shows a live preview under a viewfinder overlay,
 * lets the user toggle the torch and take a photo, then saves a crop of the picture and opens the
 * recognition screen. onCreate loads the layout and view ids by name, onStart registers the
 * surface callbacks, and onResume opens the camera. surfaceChanged calls setParams, which sizes
 * and starts the preview and schedules autofocus on a Timer thread; it then lays out the views
 * through findView. A shutter tap runs takePicture, and pictureCallback arms onPreviewFrame, which
 * converts the next preview frame to JPEG, scales it to the screen, crops it to the viewfinder
 * frame, saves it to the caller's path and forwards the same intent to OcrcardRecogActivity. The
 * camera is released and used under a lock on the activity, because the focus task runs on another
 * thread.
 */
package com.zalrevio.plugin.ocr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.plugin.MAliyunOCR;
import com.zalrevio.plugin.ocr.util.CameraParametersUtils;
import com.zalrevio.plugin.ocr.view.ViewfinderView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 获取照片并裁剪.
 *
 */

public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, View.OnClickListener{
    /**
     * Drawable ids resolved by name in initResource; they are swapped in as the flash button's
     * background when the torch is toggled.
     */
    private int flash_off;
    private int flash_on;
    private SurfaceView surfaceView ;
    /**
     * Set from the "frameColor" extra in onCreate; being static, it is shared by every instance
     * and keeps the value from the last screen created.
     */
    public static String frameColor;//调用方传入的边框颜色
    /**
     * Resolved by name in initResource; onClick compares clicked view ids against the three button
     * ids.
     */
    private int surfaceViewId,tvCameraInfoId,myViewfinderViewId,
            ivKernelCameraBackId,ivKernelCameraFlashId,ivKernelCameraId;
    /**
     * Copied from cameraParametersUtils.preWidth/preHeight in setParams and passed to
     * setPreviewSize.
     */
    private int previewWidth;//预览界面的宽
    private int previewHeight;//预览界面高
    private Camera.Parameters parameters;//相机的一些设置
    /**
     * 是否是第一次创建，如果是第一次创建则启动预览界面，如果不是则不启动
     */
    private boolean isFirstCreate = true;
    /**拍摄的照片*/
    private byte[] image;
    /**
     * Picture size from cameraParametersUtils.picWidth/picHeight, set in setParams; findView
     * declares locals of the same names, which hide these fields there.
     */
    private int srcwidth;
    private int srcheight;
    /**
     * The task is replaced on each setParams call; the timer is created once in startCamera and
     * cancelled only in onDestroy.
     */
    private TimerTask focusTask;
    private Timer focusTimer;
    private  ViewfinderView myViewfinderView;
    private TextView tv_camera_info;
    private ImageView iv_kernel_camera_back;
    private ImageView iv_kernel_camera_flash;
    private ImageView iv_kernel_camera;
    /**相机获取的获取的高和宽*/
    private int width;
    /**
     * width and height come from cameraParametersUtils.srcWidth/srcHeight in onCreate and drive
     * every size in findView; onPreviewFrame and surfaceChanged use their own locals or parameters
     * with the same names instead.
     */
    private int height;
    private CameraParametersUtils cameraParametersUtils;
    /**
     * Tracks the torch state as this screen set it, and so which of flash_on or flash_off is
     * shown.
     */
    private boolean isOpenFlash=false;
    /**
     * Opened in startCamera or by the flash button, released and set to null in closeCamera and
     * surfaceDestroyed; null means no camera is held.
     */
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**是否拍照完成*/
    private boolean isTakePhotoFinish;
    /**
     * 在主线程中初始化控件
     */
    private Handler handler = new Handler(){
        // The Handler is built with the activity on the main thread, so this runs findView there;
        // startCamera's failure path and every surfaceChanged after the first send it a message.
        @Override
        public void handleMessage(Message msg) {
            //初始化控件
            findView();
        }
    };

    /**初始化控件*/
    private Runnable updateUI = new Runnable() {
        // Posted with runOnUiThread on the first surfaceChanged; on the UI thread that call runs
        // it at once.
        @Override
        public void run() {
            findView();
        }
    };

    /**
     * requestWindowFeature must come before setContentView, which is why the window flags are set
     * first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //取消状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Layout and resources are looked up by name at run time; getIdentifier returns 0 when no
        // resource has that name.
        setContentView(getResources().getIdentifier("ocrcard_camera_activity", "layout",getPackageName()));
        // Built before width and height are read, because both come from its fields.
        cameraParametersUtils = new CameraParametersUtils(getApplicationContext());
        //屏幕的宽
        width = cameraParametersUtils.srcWidth;
        //屏幕的高
        height =cameraParametersUtils.srcHeight;
        frameColor = getIntent().getStringExtra("frameColor");
        // Must run after setContentView, since findViewById searches the inflated layout.
        initResource();
        cameraParametersUtils.hiddenVirtualButtons(getWindow().getDecorView());
    }
    private  void  initResource(){
        //初始化其他资源

        //使用应用程序的包名得到资源id的方法
        flash_off = getResources().getIdentifier("ocrcard_flash_off", "drawable",getPackageName());
        flash_on = getResources().getIdentifier("ocrcard_flash_on", "drawable",getPackageName());

        surfaceViewId = getResources().getIdentifier("surfaceView", "id",getPackageName());
        tvCameraInfoId = getResources().getIdentifier("tv_camera_info", "id",getPackageName());
        myViewfinderViewId = getResources().getIdentifier("myViewfinderView", "id",getPackageName());
        ivKernelCameraBackId = getResources().getIdentifier("iv_kernel_camera_back", "id",getPackageName());
        ivKernelCameraFlashId = getResources().getIdentifier("iv_kernel_camera_flash", "id",getPackageName());
        ivKernelCameraId = getResources().getIdentifier("iv_kernel_camera", "id",getPackageName());

        surfaceView=findViewById(surfaceViewId);
        tv_camera_info=findViewById(tvCameraInfoId);

        myViewfinderView = findViewById(myViewfinderViewId);

        //3个按钮
        iv_kernel_camera_back=findViewById(ivKernelCameraBackId);
        iv_kernel_camera_flash=findViewById(ivKernelCameraFlashId);
        iv_kernel_camera=findViewById(ivKernelCameraId);
    }

    /**
     * Registering here lets surfaceChanged drive camera setup each time the screen is shown.
     */
    protected void onStart() {
        super.onStart();
        surfaceHolder=surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }
    /**
     * On the first resume the surface does not exist yet, so setParams waits for surfaceChanged;
     * on later resumes it is called here directly, since the preview surface can still be in
     * place.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
        if (!isFirstCreate){
            setParams();
        }
    }
    /**
     * 开启相机预览
     */
    private void startCamera(){
        // Camera.open() opens the first back-facing camera and returns null if there is none; on
        // an exception a toast is shown and the handler still runs findView, so the buttons get
        // their listeners.
        try {
            if (camera==null){
                camera=Camera.open();
            }
        }catch (Exception ex){
            try {
                //相机启动失败
                Toast.makeText(getApplicationContext(), "相机启动失败,请检查权限是否打开", Toast.LENGTH_SHORT).show();
                handler.sendMessage(new Message());
            }catch (Exception w){
                w.printStackTrace();
            }
        }
        try {
            // The Timer is created once and kept across stops. Only its task is cancelled in
            // onStop; onDestroy cancels the Timer too.
            if (focusTimer==null){
                focusTimer=new Timer();
            }
        }catch (Exception w){
            w.printStackTrace();
        }
    }

    /**
     * 初始化界面
     */
    private void findView() {
        // Listeners are attached here, so the buttons respond only after the first layout pass.
        iv_kernel_camera.setOnClickListener(this);
        iv_kernel_camera_back.setOnClickListener(this);
        iv_kernel_camera_flash.setOnClickListener(this);

        //按钮的宽高
        int button_w = (int) (width*0.05);
        int button_h = (int) (width*0.05);
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(button_w, button_h);//按钮的大小
        layoutParams1.leftMargin = (int) (0.03*width);//距左边边距
        layoutParams1.topMargin = (int) (height*0.83);//距上边边距
        iv_kernel_camera_back.setLayoutParams(layoutParams1);

        button_w = (int) (width*0.05);
        button_h = (int) (width*0.05);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(button_w, button_h);//按钮的大小
        layoutParams2.leftMargin = (int) (width*0.03);//距左边边距
        layoutParams2.topMargin = (int) (height*0.09);//距上边边距
        iv_kernel_camera_flash.setLayoutParams(layoutParams2);

        //只有当预览界面尺寸小于屏幕尺寸的时候，取景器的大小才会动态的变化
        int srcwidth = cameraParametersUtils.surfaceWidth;
        int  srcheight = cameraParametersUtils.surfaceHeight;
        System.out.println("这个地方的宽度为:"+srcwidth+"这个地方那个的高度为:"+srcheight);


        // Taken when the surface view fills the screen width or is not measured yet (width 0); the
        // surface, viewfinder and info text all get the full screen size, and the shutter button
        // is 8% of width, at 85% from the left.
        if (width==surfaceView.getWidth()||surfaceView.getWidth()==0) {
            RelativeLayout.LayoutParams params1= new RelativeLayout.LayoutParams(width, height);
            surfaceView.setLayoutParams(params1);
            RelativeLayout.LayoutParams params3= new RelativeLayout.LayoutParams(width, height);
            myViewfinderView.setLayoutParams(params3);



            int cameraButtonSize = (int) (width*0.08);
            RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(cameraButtonSize, cameraButtonSize);//拍照按钮的大小
            layoutParams4.leftMargin = (int) (width*0.85);//距左边边距
            layoutParams4.addRule(RelativeLayout.CENTER_VERTICAL);
            iv_kernel_camera.setLayoutParams(layoutParams4);



            RelativeLayout.LayoutParams params5= new RelativeLayout.LayoutParams(width, height);
            tv_camera_info.setLayoutParams(params5);
            tv_camera_info.setGravity(Gravity.CENTER);
        }else if (width>surfaceView.getWidth()) {
            int conversion = surfaceView.getWidth();
            int layoutparamsheight=conversion*height/width;
            RelativeLayout.LayoutParams params1= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutparamsheight);
            int taph=(height-layoutparamsheight)/2;
            params1.topMargin=taph;
            surfaceView.setLayoutParams(params1);


            int camerawidth = (int) (width*0.1);
            int cameraheight = (int) (width*0.1);
            RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(camerawidth, cameraheight);//拍照按钮的大小
            layoutParams5.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams5.leftMargin = (int) (width*0.83);//距左边边距
            iv_kernel_camera.setLayoutParams(layoutParams5);
        }
        // Runs after the branches above and replaces the surface, viewfinder, button and text
        // layouts when the surface size is smaller than the screen in either dimension, centring
        // them at that size.
        if (srcwidth<width||srcheight<height){

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(srcwidth, srcheight);
            params2.addRule( RelativeLayout.CENTER_IN_PARENT );
            surfaceView.setLayoutParams(params2);

            RelativeLayout.LayoutParams params4= new RelativeLayout.LayoutParams(srcwidth, srcheight);
            params4.addRule( RelativeLayout.CENTER_IN_PARENT );
            myViewfinderView.setLayoutParams(params4);

            int cameraButtonSize = (int) (width*0.08);
            RelativeLayout.LayoutParams layoutParams8 = new RelativeLayout.LayoutParams(cameraButtonSize, cameraButtonSize);//拍照按钮的大小
            layoutParams8.leftMargin = (int) (width*0.8);//距左边边距
            layoutParams8.addRule(RelativeLayout.CENTER_VERTICAL);
            iv_kernel_camera.setLayoutParams(layoutParams8);


            RelativeLayout.LayoutParams params9= new RelativeLayout.LayoutParams(srcwidth, srcheight);
            params9.addRule( RelativeLayout.CENTER_IN_PARENT );
            tv_camera_info.setLayoutParams(params9);
            tv_camera_info.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Click ids are compared against the ids resolved by name in initResource.
        if (i == ivKernelCameraBackId) {
            finish();
        } else if (i == ivKernelCameraId) {
            // No camera means no photo; the tap is ignored.
            if (camera != null) {
                takePicture();
            }
        } else if (i == ivKernelCameraFlashId) {
            try {
                //首先获取相机
                if (camera == null) {
                    // The flash button can open the camera itself, but that camera is not
                    // previewing until setParams runs.
                    camera = Camera.open();
                }
                Camera.Parameters parameters = camera.getParameters();

                //获取该相机设备支持的闪光灯模式。
                List<String> flashModes = parameters.getSupportedFlashModes();
                // Only torch mode is used; the icon and isOpenFlash change before setParameters,
                // and any exception in this block is dropped.
                if (null != flashModes && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    if (!isOpenFlash) {
                        iv_kernel_camera_flash.setBackgroundResource(flash_on);
                        isOpenFlash = true;
                        // 打开常亮的闪光灯
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                    } else {
                        iv_kernel_camera_flash.setBackgroundResource(flash_off);
                        isOpenFlash = false;
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                    }

                } else {
                    //不支持闪光灯模式
                    Toast.makeText(getApplicationContext(), "不支持闪光灯模式", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Only the task is cancelled; the timer is kept so that onResume, through setParams, can
     * schedule a new task on it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // 停止定时器
        if(focusTask!=null){
            focusTask.cancel();
            focusTask = null;
        }
        // 释放摄像头资源
        // 关闭摄像头
        closeCamera();
    }

    /**
     * Ends the timer thread and releases the tone generator, which onStop leaves alone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 停止定时器
        if(focusTask!=null){
            focusTask.cancel();
            focusTask = null;
        }
        // The Timer's thread ends with the screen that made it.
        if (focusTimer != null) {
            focusTimer.cancel();
            focusTimer = null;
        }
        if (tone != null) {
            tone.release();
            tone = null;
        }
        // 关闭摄像头
        closeCamera();
    }

    /**
     * Setup waits for surfaceChanged, which supplies the final surface size.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    /**
     * The width and height parameters hide the fields but are not read; the first call lays out
     * through updateUI, later calls through the handler, and both end in findView.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
            setParams();
            if (isFirstCreate){
                isFirstCreate = false;
                runOnUiThread(updateUI);
            }else {
                handler.sendMessage(new Message());
            }
        }
    }

    /**
     * 设置参数操作
     */
    private void setParams() {
        // The helper computes the preview and picture sizes from the camera first, and the fields
        // then copy its results.
        if (camera!=null){
            cameraParametersUtils.getCameraPreParameters(camera);
            cameraParametersUtils.getCameraPicParameters(camera);

            srcwidth =cameraParametersUtils.picWidth;
            srcheight = cameraParametersUtils.picHeight;

            previewWidth  = cameraParametersUtils.preWidth;
            previewHeight  = cameraParametersUtils.preHeight;

            //set Params
            parameters = camera.getParameters();
            // Auto focus is set only where supported; otherwise the camera's current focus mode
            // stays.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setPictureSize(srcwidth,srcheight);
            parameters.setPreviewSize(previewWidth,previewHeight);
            // The display surface, preview callback and parameters are all set before
            // startPreview; the callback is what lets onPreviewFrame see frames.
            try {
                camera.setPreviewDisplay(surfaceHolder);
            }catch (IOException e){
                e.printStackTrace();
            }
            camera.setPreviewCallback(this);
            camera.setParameters(parameters);
            camera.startPreview();

            // Cancelling the old task keeps repeated setParams calls from stacking focus tasks on
            // the shared timer.
            if(focusTask!=null){
                focusTask.cancel();
                focusTask = null;
            }
            if (focusTimer!=null){
                focusTask = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            autoCameraFocus();
                        }catch (Exception e){
                        }
                    }
                };
                // First focus after 200 ms, then every 2500 ms, on the timer's own thread;
                // exceptions from a run are dropped so the schedule goes on.
                focusTimer.schedule(focusTask, 200, 2500);
            }
        }
    }

    /**
     * Same release steps as closeCamera, under the same lock, so it also pairs with
     * autoCameraFocus.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this){
            try {
                if (camera != null) {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }catch (Exception e){
                Log.i("TAG",e.getMessage());
            }
        }
    }

    /**
     * Called from the timer thread; a null camera means it was released, and the tick does
     * nothing.
     */
    public void autoCameraFocus(){
        // Locks on the activity, as closeCamera and surfaceDestroyed do, so the camera isn't
        // released while it focuses.
        synchronized(this) {
            if (camera!=null) {
                try {
                    if (camera.getParameters().getSupportedFocusModes() != null && camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                            }
                        });
                    } else {
                        //不支持对焦
                        // The Timer thread has no Looper, so its toasts are shown from the main thread.
                        runOnUiThread(() -> Toast.makeText(getBaseContext(), "不支持对焦功能", Toast.LENGTH_LONG).show());
                    }

                }catch (Exception e){
                    // A failed autoFocus call restarts the preview, and the failure toast goes
                    // through runOnUiThread.
                    e.printStackTrace();
                    camera.stopPreview();
                    camera.startPreview();
                    runOnUiThread(() -> Toast.makeText(this, "对焦失败", Toast.LENGTH_SHORT).show());
                }
            }
        }
    }
    /**
     * The preview callback is removed before stopping so no frame reaches onPreviewFrame after
     * release; setting camera to null lets startCamera open it again and makes repeat calls do
     * nothing.
     */
    public void  closeCamera(){
        synchronized (this){
            try {
                if (camera != null) {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }catch (Exception e){
                Log.i("TAG",e.getMessage());
            }
        }
    }

    /**
     * Created on the first shutter and reused; released in onDestroy.
     */
    private ToneGenerator tone ;

    /** 拍照快门 **/
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        //快门按下的回调，在这里播放提示音。
        public void onShutter() {
            if (tone==null) {
                //发出提示用户的声音
                tone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MIN_VOLUME);
            }
            tone.startTone(ToneGenerator.TONE_PROP_BEEP);
        }
    };
    /** 拍照回调 **/
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        // The JPEG in data is not used; taking a picture stops the preview, so it is restarted and
        // the callback attached again for onPreviewFrame to get a frame with the flag set.
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            /**开始预览*/
            isTakePhotoFinish = true;
            camera.startPreview();
            camera.setPreviewCallback(CameraActivity.this);
        }
    };

    /**
     * 通过
     * PreviewCallback.onPreviewFrame()对每帧预览数据进行回调
     * 该函数名字有点拗口，翻译起来就是“预览帧”。但实际上同样可以用于拍照操作。
     * 拍照其实就是相机不断预览数据，然后我们在特定的时间取出一帧数据预览出来而已。
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // This only acts once pictureCallback has set isTakePhotoFinish. The image saved is the
        // next preview frame, not the JPEG that takePicture delivered to onPictureTaken. The flag
        // is never reset, so every later frame would also be saved unless the callback is removed
        // below.
        if (isTakePhotoFinish) {
            try {
                //屏幕的宽高
                WindowManager wm = getWindowManager();
                // Display size in pixels, read on each capture; the frame is scaled to this so the
                // viewfinder's frame coordinates fall on the image.
                int width = wm.getDefaultDisplay().getWidth();
                int height = wm.getDefaultDisplay().getHeight();
                // The callback is removed first, so this frame is the only one processed.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                //当前相机预览数据的尺寸，与拍摄照片的尺寸是不一样的。
                Camera.Size previewSize = camera.getParameters().getPreviewSize();//获取尺寸,格式转换的时候要用到
                BitmapFactory.Options newOpts = new BitmapFactory.Options();

                //flag = true;这句话，表明此时仅仅是对图片的属性进行获取而已，并没有真正分配空间
                newOpts.inJustDecodeBounds = true;

                // Treated as NV21, the camera's default preview format, at the preview size rather
                // than the picture size.
                YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);

                ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
                //把预览帧压缩为JPEG数据放到byte[] 中
                yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, jpegStream);
                image =jpegStream.toByteArray();
                jpegStream.flush();
                jpegStream.close();
                Rect frame = myViewfinderView.getFrame();

                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                // Example: a 1280x720 preview scaled to a 1920x1080 display is enlarged 1.5 times
                // before the crop.
                bitmap =	 Bitmap.createScaledBitmap(bitmap,width, height, true);
                //按取景框裁剪
                bitmap = MBitmapUtils.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
                // The same intent is reused, so the caller's extras, with savePath, pass on to
                // OcrcardRecogActivity.
                String save = getIntent().getStringExtra("savePath");
                MBitmapUtils.bitmapSaveToFile(bitmap,save,75);
                getIntent().setClass(this,OcrcardRecogActivity.class);
                startActivity(getIntent());
                finish();
            }catch (Exception e){
                // Nothing was saved: the caller hears of it, as for a failed recognition.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MAliyunOCR.RECOGNITION_FAIL_ACTION)
                        .putExtra("code", CallbackWrapper.OTHER_ERROR_CODE).putExtra("msg", e.getMessage()));
                // The screen closes after a failure, as it does after a save.
                finish();
            }
        }
    }

    /** 拍摄照片 **/
    public void takePicture() {
        // shutterCallback beeps, the raw callback is null, and pictureCallback receives the JPEG;
        // if takePicture throws, the preview is restarted and the same toast as a focus failure is
        // shown.
        if (camera != null) {
            try {
                camera.takePicture(shutterCallback,null,pictureCallback);
            }catch (Exception e){
                camera.stopPreview();
                camera.startPreview();
                Toast.makeText(this, "对焦失败", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
