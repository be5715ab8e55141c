/*
 * Appends timestamped lines to a text file in the app's external files directory. Write failures
 * are logged and never thrown.
 */
package com.example.tangping.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {
    private static final String TAG = "LogUtil";
    private static final String FILE_NAME = "log.txt";

    /**
     * Appends "time message" as one line to log.txt in the app's external files dir.
     */
    public static void logToExternalFile(Context context, String message) {
        File dir = context.getExternalFilesDir(null);
        // Without external storage the message is dropped.
        if (dir == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // true opens the file in append mode, so earlier lines stay; the writer is closed even
        // when the write fails.
        try (FileWriter writer = new FileWriter(new File(dir, FILE_NAME), true)) {
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            Log.e(TAG, "logToExternalFile: " + e.getMessage());
        }
    }
}
