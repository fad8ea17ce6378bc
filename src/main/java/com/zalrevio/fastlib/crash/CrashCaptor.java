/*
 * Installs a process-wide uncaught-exception handler that starts CrashReportService with the
 * throwable. When a handler is already installed, a wrapper runs the report first and then the
 * earlier handler, so its behaviour is kept.
 */
package com.zalrevio.fastlib.crash;

import android.app.Application;

public class CrashCaptor {


    public static void init(Application app) {
        Thread.UncaughtExceptionHandler oDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler oHandler;
        // With no prior handler, only the report is started.
        if (oDefaultHandler == null) {
            oHandler = new ExceptionHandler(app);
        } else {
            ExceptionHandler oExceptionHandler = new ExceptionHandler(app);
            oHandler = new HandlerWrapper(oDefaultHandler, oExceptionHandler);
        }
        Thread.setDefaultUncaughtExceptionHandler(oHandler);
    }

    private static class ExceptionHandler implements Thread.UncaughtExceptionHandler {

        private Application app;

        private ExceptionHandler(Application app) {
            this.app = app;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            CrashReportService.start(app, e);
        }
    }

    private static final class HandlerWrapper implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler base;
        private final ExceptionHandler handler;

        private HandlerWrapper(Thread.UncaughtExceptionHandler base, ExceptionHandler handler) {
            this.base = base;
            this.handler = handler;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // The report service is started before the earlier handler runs, because that handler
            // may end the thread or process.
            handler.uncaughtException(t, e);
            base.uncaughtException(t, e);
        }
    }
}
