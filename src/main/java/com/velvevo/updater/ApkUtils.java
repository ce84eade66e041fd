/*
 * Keeps a download directory on external storage and turns a downloaded APK into an install
 * request. installIfNewer first validates the file through checkDownloadedFile and verifyFile,
 * which compare its length with the expected byte count. It then reads the archive's package name
 * and version with PackageManager and compares that version with the installed one from
 * getVersionCode. Only then does it hand the file to installApk. Both the static initializer and
 * getDownloadPath create the directory on demand, so a returned path always has its parent created
 * when storage allows.
 */
package com.velvevo.updater;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

/**
 * 工具类，提供一些公共静态工具方法
 * 
 */
public final class ApkUtils {
    /**
     * sdcard的下载文件夹名，该名字因操作系统版本而异
     */
    public static String downloadDir = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO ? Environment.DIRECTORY_DOWNLOADS : "Downloads";
    private static final String[][][] updateConfig = new String[][][] { { { "checkversion" }, { "package_name", "version_code", "model" } }, };
    static {
        // Runs once when the class loads, so the directory exists before any download path is
        // built; a failure to create it is only printed.
        final File dir = new File(Environment.getExternalStorageDirectory() + "/" + downloadDir);
        if (!dir.exists()) {
            try {
                dir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取指定apk的版本号
     * 
     * @param context
     * @param packageName apk的包名
     * @return apk的版本号，未安装时为-1
     */
    @SuppressWarnings("deprecation")
    private static int getVersionCode(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // -1 stays as the result when the package is not installed, so any archive with a version
        // of 1 or more counts as newer in installIfNewer.
        int versionCode = -1;
        try {
            versionCode = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取文件的保存路径
     * 
     * @param fileName 文件名
     * @return 文件的全路径
     */
    public static String getDownloadPath(String fileName) {
        // A null or empty name gives null, so callers must check before building a File from it.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        String path = Environment.getExternalStorageDirectory() + "/" + downloadDir + "/";
        if (!new File(path).exists()) {
            try {
                new File(path).mkdirs();
            } catch (Exception e) {
            }
        }
        // A name that already contains the full directory prefix is returned unchanged, so an
        // already built path is not prefixed twice; a bare "a.apk" becomes <external
        // storage>/<downloadDir>/a.apk.
        if (!fileName.contains(path)) {
            fileName = path + fileName;
        }
        return fileName;
    }

    /**
     * 安装apk
     * 
     * @param context
     * @param file apk文件
     */
    public static void installApk(Context context, File file) {
        new StringBuilder("performInstall ").append(file.getAbsolutePath());
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            // NEW_TASK is required because context may be a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri apkUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            intent.setData(apkUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    /**
     * 校验并安装文件，不满足安装条件时删除文件
     * 
     * @param context
     * @param filePath 文件路径
     * @param fileSize 文件大小（单位是字节）
     * @param minCode 至少安装的包版本号，低于则不安装
     * @return true: 安装 false: 文件无效
     */
    public static boolean installIfNewer(Context context, String filePath, int fileSize, int minCode) {
        // A missing file gives false; a file of the wrong size is also deleted inside
        // checkDownloadedFile.
        if (ApkUtils.checkDownloadedFile(filePath, fileSize)) {
            File file = new File(filePath);
            // This is null when the file cannot be parsed as a package, and the file is then
            // deleted below.
            PackageInfo infoApk = context.getPackageManager().getPackageArchiveInfo(filePath, 0);
            new StringBuilder("infoApk version code for ").append(filePath).append(" code=")
                    .append(infoApk != null ? infoApk.versionCode : -1);
            // A version code of 0 is raised to 1, so it still passes a minCode of 1 and counts as
            // newer than an installed build with code 0.
            if (infoApk != null && infoApk.versionCode == 0) {
                infoApk.versionCode = 1;
            }
            // The archive must be strictly newer than the installed version and at least minCode.
            // For example, with version 5 installed and minCode 6, an archive with version 6 is
            // installed, while one with version 5 is deleted.
            if (infoApk != null && ApkUtils.getVersionCode(context, infoApk.packageName) < infoApk.versionCode && infoApk.versionCode >= minCode) {
                ApkUtils.installApk(context, file);
                return true;
            } else {
                file.delete();
            }
        }
        return false;
    }

    /**
     * Always deletes a file whose size does not match.
     */
    public static boolean checkDownloadedFile(String filePath, int fileSize) {
        new StringBuilder("checkDownloadedFile filePath=").append(filePath).append(" fileSize=").append(fileSize);
        return verifyFile(filePath, fileSize, true);
    }

    public static boolean verifyFile(String filePath, int fileSize, boolean deleteIfError) {
        final File file = new File(filePath);
        if (!file.exists()) {
            return false;
        } else if (file.length() != fileSize && fileSize > 0) {
            if (deleteIfError) {
                file.delete();
            }
            return false;
        }
        return true;
    }
}
