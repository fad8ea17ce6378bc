package com.zalrevio.library_qrcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.FileConvert;
import com.zalrevio.library_qrcode.bean.GenerateQRCodeRequest;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.Response;

public class QRCodeUtils {
    /**
     * 获取文件绝对路径，URI转化为文件路径
     */
    public static String getAbsolutePath(String path) {
        if (!TextUtils.isEmpty(path) && path.startsWith("file://")) {
            Uri uri = Uri.parse(path);
            return uri.getPath();
        }
        return path;
    }

    /**
     * 生成QRCode
     */
    public static boolean generateQRCode(GenerateQRCodeRequest request) throws Exception {
        String generatePath = getAbsolutePath(request.getGeneratePath());
        GenerateQRCodeRequest.Options options = request.getOptions();
        int widthPix = options.getWidth();
        int heightPix = options.getHeight();
        String logoPath = getAbsolutePath(options.getLogoPath());

        BitMatrix matrix = new MultiFormatWriter().encode(request.getContent(), BarcodeFormat.QR_CODE,
                widthPix, heightPix, QRCodeEncoder.HINTS);
        // Row-major buffer: with width 200, the module at x=3, y=2 lands at index 2*200+3 = 403.
        int[] pixels = new int[widthPix * heightPix];
        // 按照二维码的算法，逐个生成二维码的图片，
        // 两个for循环是图片横列扫描的结果
        for (int y = 0; y < heightPix; y++) {
            for (int x = 0; x < widthPix; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * widthPix + x] = 0xff000000;
                } else {
                    pixels[y * widthPix + x] = 0xffffffff;
                }

            }
        }

        // 生成二维码图片的格式，使用ARGB_8888
        Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);

        Bitmap logo = null;
        if (!TextUtils.isEmpty(logoPath)) {

            try {//这里需要捕获异常
                File file = null;
                // The prefix test also matches https URLs; the download runs synchronously on the
                // calling thread, and FileConvert saves the body to a file that is then decoded.
                if (logoPath.startsWith("http")) {
                    Response response = OkGo.get(logoPath).execute();
                    FileConvert fileConvert = new FileConvert();
                    file = fileConvert.convertResponse(response);
                } else {
                    file = new File(logoPath);
                }
                if (file != null) {
                    logo = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (logo != null) {
            Bitmap newBmp = addLogoToQRCode(bitmap, logo);
            // Once the combined bitmap exists, the originals are recycled to free their pixel
            // memory.
            bitmap.recycle();
            logo.recycle();
            bitmap = newBmp;
        }

        new File(generatePath).deleteOnExit();

        FileOutputStream fos = new FileOutputStream(generatePath);
        // Written as JPEG at quality 85 whatever the output file's extension is.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
        fos.close();
        bitmap.recycle();
        return true;
    }

    /**
     * 在二维码中添加logo
     */
    public static Bitmap addLogoToQRCode(Bitmap src, Bitmap logo) {
        // Null inputs return src unchanged; a drawing exception returns null instead.
        if (src == null || logo == null) {
            return src;
        }
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        // Scales the logo to one fifth of the code width, and its aspect ratio is kept because
        // both axes use the same factor.
        float scaleFactor = srcWidth * 1.0f / 5 / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(src, 0, 0, null);
            // Scaling about the center keeps a centered logo centered: with a 500px code and a
            // 200px logo (factor 0.5), the logo drawn at 150..350 maps to 200..300, which is 100px
            // wide.
            canvas.scale(scaleFactor, scaleFactor, srcWidth >> 1, srcHeight >> 1);
            canvas.drawBitmap(logo, (srcWidth - logoWidth) >> 1, (srcHeight - logoHeight) >> 1, null);
            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }
}
