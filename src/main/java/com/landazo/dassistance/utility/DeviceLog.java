/*
 * Runs shell processes for device diagnostics. One streams error-level logcat output into a
 * timestamped file on external storage; another reads a kernel thermal value. startLogcat returns
 * the running process, and the caller must keep it and later hand it to stopLogcat, the only shown
 * way it ends. readCpuTemperature starts and destroys its own short-lived process on each call.
 */
package com.landazo.dassistance.utility;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceLog {
    private static final String tag = DeviceLog.class.getSimpleName();

    /**
     * Starts logcat writing only error level and above ("*:E"), with timestamps, to a new file
     * under LandaZo on external storage. Returns null if the process cannot start. The caller
     * keeps the process and passes it to stopLogcat.
     */
    public static Process startLogcat() {
        Process process = null;

        File logFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/LandaZo");
        if(!logFolder.exists()) {
            // mkdir creates only this last folder level, not missing parents.
            logFolder.mkdir();
        }

        String fileName = createLogFileName();
        // The name follows yyyy-MM-dd-HH-mm-ss, so files sort by start time; two starts in the
        // same second get the same name.
        File logFile = new File(logFolder, fileName + ".log");

        try {
            process = Runtime.getRuntime().exec("logcat -v time -f " + logFile + " *:E");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return process;
    }

    public static void stopLogcat(Process process) {
        try {
            // The catch covers any exception, so a null process from a failed start only prints a
            // stack trace.
            process.destroy();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // Reads thermal zone 0; returns 0 when the value cannot be read or parsed.
    public static int readCpuTemperature() {
        int temperature = 0;
        String cpuTemp = "";
        Process process = null;
        InputStreamReader streamReader = null;
        BufferedReader reader = null;
        String cmd[] = {"/system/bin/sh", "-c", "cat /sys/devices/virtual/thermal/thermal_zone0/temp"};
        try {
            process = Runtime.getRuntime().exec(cmd);
            streamReader = new InputStreamReader(process.getInputStream());
            reader = new BufferedReader(streamReader);
            // Only the first line of output is used; readLine strips the line terminator and gives
            // null on empty output.
            cpuTemp = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            if(streamReader != null) {
                try {
                    streamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The shell process is destroyed even when reading failed, so none is left running.
            if(process != null)
                process.destroy();
        }

        try {
            // A null or non-numeric line throws NumberFormatException and keeps 0; a line such as
            // "45000" is returned as is, unscaled.
            temperature = Integer.valueOf(cpuTemp);
        } catch(NumberFormatException e) {

        }

        return temperature;
    }


    private static String createLogFileName() {
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.KOREA).format(new Date());
    }

}
