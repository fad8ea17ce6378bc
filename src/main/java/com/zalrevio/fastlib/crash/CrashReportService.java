/*
 * Turns a crash into a report file on an IntentService worker thread. parse reduces the throwable
 * to its root cause, then DataProvider combines that with device info into JSON. The JSON is
 * written to a new crash file, uploaded right away when crash logging is on, and the process is
 * killed once the service finishes.
 */
package com.zalrevio.fastlib.crash;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.zalrevio.fastlib.bean.CrashInfo;
import com.zalrevio.fastlib.bean.DeviceInfo;
import com.zalrevio.fastlib.utils.DataProvider;
import com.zalrevio.fastlib.utils.FileMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;
import com.zalrevio.fastlib.utils.UploadMgr;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class CrashReportService extends IntentService {

    public static void start(Context context, Throwable e) {
        Intent intent = new Intent(context, CrashReportService.class);
        // Throwable is Serializable, so it travels in the intent as an extra.
        intent.putExtra("error", e);
        context.startService(intent);
    }

    public CrashReportService() {
        super("CrashReportService");
    }

    private CrashInfo parse(Throwable throwable) {
        // Report the root cause of the crash
        Throwable oCause = throwable;
        // Walks to the innermost cause: a RuntimeException wrapping an IOException is reported as
        // the IOException. getCause returns null for a self-cause, so the loop ends.
        while (oCause.getCause() != null) {
            oCause = oCause.getCause();
        }
        CrashInfo oInfo = new CrashInfo();
        // Capture time is stored as epoch milliseconds in text form.
        oInfo.setCapturedTime(String.valueOf(System.currentTimeMillis()));
        oInfo.setExceptionType(oCause.getClass().getCanonicalName());
        oInfo.setExceptionReason(oCause.getMessage());
        StackTraceElement[] oElements = oCause.getStackTrace();
        if (oElements != null) {
            List<String> oFrameList = new ArrayList<>();
            for (StackTraceElement oElement : oElements) {
                oFrameList.add(oElement.toString());
            }
            oInfo.setTraceFrames(oFrameList);
        }

        return oInfo;
    }

    /**
     * SneakyThrows lets checked exceptions from the calls below escape without being declared.
     */
    @SneakyThrows
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) return;
        Throwable throwable = (Throwable) intent.getSerializableExtra("error");
        CrashInfo oInfo = parse(throwable);
        DeviceInfo oDeviceInfo = DataProvider.getDeviceInfo(CrashReportService.this);
        JSONObject oReportInfo = DataProvider.getReportInfo(CrashReportService.this,
                oDeviceInfo, oInfo);

        File oFile = FileMgr.createCrashFile(CrashReportService.this);
        FileWriter oWriter = null;
        try {
            oWriter = new FileWriter(oFile);
            oWriter.write(oReportInfo.toString());
            oWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The writer is closed even after a failed write, so the file handle is not leaked.
            if (oWriter != null) {
                try {
                    oWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A file of 10 bytes or fewer counts as a failed write and is not uploaded.
        if (oFile.exists() && oFile.isFile() && oFile.length() > 10L && PrefsMgr.isOpenCrashLog(this)) {
            UploadMgr.execute(CrashReportService.this, oFile);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // IntentService stops itself after onHandleIntent returns, so this kills the crashed
        // process once the report has been handled.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
