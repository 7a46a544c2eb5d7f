/*
 * Installs itself as the process-wide default handler once and keeps the handler it replaced. A
 * crash is logged first and then passed on, so the usual crash handling still runs after the log
 * is written.
 */
package com.valnerex.www.mjastickynote.tools;

import android.content.Context;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes every uncaught exception to a file under myPathUtils.getPathCrash(), then hands it on to
 * the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance = null;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static CrashHandler getInstance() {
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }

    public void init(Context context) {
        // Skipping a second install keeps mDefaultHandler from pointing at this object, which
        // would make uncaughtException call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // The path is joined by plain concatenation, so getPathCrash must end with a
            // separator; two crashes in the same second share one name and the later one
            // overwrites the earlier.
            String name = myPathUtils.getPathCrash() + "crash-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".log";
            PrintWriter pw = new PrintWriter(new FileWriter(name));
            pw.println(thread.getName());
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception e) {
        }
        // Write failures are ignored above so that the previous handler still receives the
        // exception.
        if (mDefaultHandler != null)
            mDefaultHandler.uncaughtException(thread, ex);
    }
}
