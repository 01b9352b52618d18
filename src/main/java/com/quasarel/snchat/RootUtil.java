/*
 * Reports whether the device shows traces of root access. isDeviceRooted returns true at the first
 * check that finds one of these: a Superuser APK under /system/app, a su-related file name in a
 * fixed set of directories, a busybox command that runs and prints output, or an installed
 * root-management package. A false result only means that none of these traces was found.
 */
package com.quasarel.snchat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class RootUtil {

    public static boolean isDeviceRooted(Context context) {
        // || stops at the first true result, so the busybox process is launched only when both
        // file checks fail, and the package lookups run last.
        return checkRootMethod2() || checkRootMethod3() || checkRootMethod4() || checkRootMethod5(context);
    }

    private static boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        // Null tags count as not matching.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkRootMethod2() {
        return new File("/system/app/Superuser.apk").exists();
    }

    private static boolean checkRootMethod3() {
        String[] paths = {"su", ".su", ".tmpsu", "daemonsu", "daemonsu_old", "sugote", "su-backup", "busybox",
                "Superuser.apk", "SuperUser.apk", "superuser.apk", "rootperm.apk", "99SuperSUDaemon",
                "com.noshufou.android.su", "eu.chainfire.supersu", "com.thirdparty.superuser", "com.koushikdutta.superuser",
                "com.zachspong.temprootremovejb", "com.ramdroid.appquarantine", "eu.chainfire.supersu.apk", "eu.chainfire.supersu-1.apk",
                "eu.chainfire.supersu-2.apk", "com.noshufou.android.su.apk", "com.noshufou.android.su-1.apk", "com.noshufou.android.su-2.apk",
                "data@app@eu.chainfire.supersu.apk@classes.dex", "data@app@eu.chainfire.supersu-1.apk@classes.dex",
                "data@app@com.noshufou.android.su.apk@classes.dex", "data@app@com.noshufou.android.su-1.apk@classes.dex",
                "system@app@Superuser.apk@classes.dex", "system@app@rootperm.apk@classes.dex"};
        // Each name is tried against every directory in findBinary, and the search stops at the
        // first path that exists.
        for (String path : paths) {
            if (findBinary(path)) {
                return true;
            }
        }
        return false;
    }

    private static boolean findBinary(String binaryName) {
        String[] paths = {"/sbin/", "/system/", "/system/bin/", "/system/xbin/", "/system/sbin/", "/system/app/", "/system/bin/.ext/",
                "/system/sd/xbin/", "/system/bin/failsafe/", "/system/usr/we-need-root/", "/system/etc/init.d/", "/data/",
                "/data/local/xbin/", "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/data/app/",
                "/data/data/", "/data/dalvik-cache/"};
        for (String path : paths) {
            // The directories end with '/', so plain concatenation yields paths such as
            // /system/xbin/su.
            if (new File(path + binaryName).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean checkRootMethod4() {
        Process process = null;
        try {
            // The array form runs busybox without a shell; if it is not on the search path, exec
            // throws and the check returns false.
            process = Runtime.getRuntime().exec(new String[]{"busybox", "pwd"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any first line of output counts as found; readLine waits until a line or the end of
            // the stream arrives.
            String result = in.readLine();
            return result != null;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                // The process is destroyed on every path, including after an early return.
                process.destroy();
            }
        }
    }

    /**
     * Public, so it can also be called on its own with any Context.
     */
    public static boolean checkRootMethod5(Context context) {
        String[] packages = {"com.noshufou.android.su", "eu.chainfire.supersu", "com.thirdparty.superuser", "com.koushikdutta.superuser",
                "com.zachspong.temprootremovejb", "com.ramdroid.appquarantine"};
        for (String name : packages) {
            if (isPackageInstalled(context, name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Only whether the package exists matters: getPackageInfo throws NameNotFoundException
            // when it is not installed.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
