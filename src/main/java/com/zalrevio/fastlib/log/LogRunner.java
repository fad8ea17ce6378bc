/*
 * Drains LogQueue on a background thread. A write task appends its text to a size-capped event log
 * file. An upload task zips the finished log files in batches and hands the event zips to
 * UploadMgr. writeLog and uploadLog share one FileWriter and its running byte count: writeLog
 * opens the writer lazily, and uploadLog closes it so the current file can be zipped. Both steps
 * are skipped unless the capture level in PrefsMgr allows event logs.
 */
package com.zalrevio.fastlib.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zalrevio.fastlib.utils.FileMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;
import com.zalrevio.fastlib.utils.UploadMgr;
import com.zalrevio.fastlib.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Description：事件日志处理
 */
public class LogRunner implements Runnable {

    private static final String TAG = "LogRunner";

    /**
     * Used for every preferences, file and network lookup the runner makes.
     */
    private Context context;

    // log文件写入长度
    private long logSize;

    // 文本日志文件
    private FileWriter logWriter;

    public LogRunner(Context context) {
        this.context = context;
    }

    @Override
    public void run() {

        // The outer loop restarts task processing after any exception, once the finally block has
        // closed and cleared the writer, so the next write reopens a file. Action 2 ends the
        // thread, and its return also runs the finally block.
        while (true) {
            try {
                // 日志文件只在出错或退出时关闭
                while (true) {
                    LogTask task = LogQueue.take();
                    if (task == null) continue;
                    // Action codes other than 0, 1 and 2 match no case and are skipped.
                    switch (task.getAction()) {
                        case 0: // 写入日志
                            writeLog(task);
                            break;
                        case 1: // 上传日志
                            uploadLog();
                            break;
                        case 2: // 结束线程
                            return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (logWriter != null) {
                    try {
                        logWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    logWriter = null;
                }
            }
        }
    }

    private void writeLog(LogTask task) throws IOException {
        if (!PrefsMgr.isOpenEventLog(context)) {
            Log.d(TAG, "uploadLog: capture_level不满足写入等级");
            return;
        }
        SharedPreferences prefs = PrefsMgr.get(context);
        // The preference is in KB, so the default of 200 gives 200 * 1024 = 204800 bytes.
        long maxSize = prefs.getLong(PrefsMgr.MAX_LOG_SIZE, PrefsMgr.DEF_LOG_SIZE) * 1024;
        // Once the count passes the limit, the writer is closed. The reopen below then finds the
        // stored file larger than the limit and creates a new one, so this is where files rotate.
        if (logSize > maxSize) {
            logWriter.close();
            logWriter = null;
            logSize = 0;
        }

        if (logWriter == null) {
            File file;
            String filePath = prefs.getString(PrefsMgr.LOG_PATH, "");
            if (TextUtils.isEmpty(filePath)) {
                file = FileMgr.createEventFile(context);
            } else {
                file = new File(filePath);
                // A stored path is reused only if it still names an existing regular file within
                // the limit, so appending continues in the same file when the writer is reopened.
                if (!file.exists() || !file.isFile() || file.length() > maxSize) {
                    file = FileMgr.createEventFile(context);
                }
            }
            // The chosen path is saved so that a later reopen can append to the same file.
            prefs.edit().putString(PrefsMgr.LOG_PATH, file.getAbsolutePath()).apply();
            logWriter = new FileWriter(file, true);
            // Starting the count at the file's existing length keeps the limit check correct when
            // appending to a partly filled file.
            logSize = file.length();
        }
        String log = task.getContent();
        logWriter.write(log);
        logWriter.write("\n");
        logWriter.flush();
        // Only the content's bytes in the default charset are added to the count; the newline is
        // not.
        logSize += log.getBytes().length;
    }

    private void uploadLog() throws ZipException, IOException {
        // 如果网络不可用，等待网络链接后在上传
        if(!Utils.isNetworkValid(context)) {
            Log.d(TAG, "uploadLog: 网络不可用，等待下一次上传");
            return;
        }

        SharedPreferences prefs = PrefsMgr.get(context);
        String appCode = prefs.getString(PrefsMgr.APP_CODE, "");
        String productCode = prefs.getString(PrefsMgr.PRODUCT_CODE, "");
        int maxEvent = prefs.getInt(PrefsMgr.MAX_ZIP_COUNT, PrefsMgr.DEF_ZIP_COUNT);
        if (TextUtils.isEmpty(appCode) || TextUtils.isEmpty(productCode)) {
            Log.d(TAG, "uploadLog: appCode、productCode为空时不上传");
            return;
        }

        if (!PrefsMgr.isOpenEventLog(context)) {
            Log.d(TAG, "uploadLog: capture_level不满足上传等级");
            return;
        }

        // Closing the writer finishes the current file so it can be added to a zip and deleted.
        // The next write then opens the stored file or a new one.
        if (logWriter != null) {
            logWriter.close();
            logWriter = null;
        }
        logSize = 0;

        List<File> files = FileMgr.getEventFiles(context);
        int fileCount = files.size();
        // Files are batched maxEvent at a time. For example, 23 files with maxEvent 10 give
        // ceil(2.3) = 3 zips, holding indices 0–9, 10–19 and 20–22.
        int zipCount = (int) Math.ceil(fileCount * 1.f / maxEvent);
        // 创建压缩参数
        ZipParameters zipParams = new ZipParameters();
        zipParams.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        zipParams.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        // 开始压缩
        for (int i = 0; i < zipCount; i++) {
            int fromIndex = i * maxEvent;
            int length = fromIndex + maxEvent;
            // The end index is capped at the list size, so the last batch holds only the files
            // left over.
            if (length > fileCount) {
                length = fileCount;
            }
            List<File> sublist = files.subList(fromIndex, length);
            File zipFile = FileMgr.createEventZipFile(context);
            ZipFile zFile = new ZipFile(zipFile);
            // Each source file is deleted right after it is added, so a later upload does not zip
            // it again.
            for (File file : sublist) {
                // 添加文件到压缩包
                zFile.addFile(file, zipParams);
                // 删除掉已加入压缩包的文件
                file.delete();
            }
        }

        // 上传日志文件
        List<File> zips = FileMgr.getEventZipFiles(context);
        // Nothing is passed to UploadMgr when FileMgr finds no zip files.
        if (!zips.isEmpty()) {
            UploadMgr.execute(context, zips);
        }
    }

}
