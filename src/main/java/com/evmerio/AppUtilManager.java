/*
 * Keeps one lazily created, shared instance that holds the current Activity and answers string
 * queries by name: app version name and code, a JSON memory summary, the channel from manifest
 * meta-data, and two stored values set earlier through the setters. init must run before any query
 * that reads package data; until then mActivity is null, the call fails inside its try block, and
 * the query returns its fallback ("" or "market_global"). Static helpers delete or copy whole
 * folder trees, recursing into subdirectories and reporting any failure as false.
 */
package com.evmerio;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

import org.json.JSONObject;

public class AppUtilManager {
    private static int notifyCount = 0;
    private String GIRUrl;
    private String GIRExtra;
    private Activity mActivity;
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 10;
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * half-built object.
     */
    private static volatile AppUtilManager Instance = null;

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two racing threads from both creating one.
     */
    public static AppUtilManager getInstance() {
        if (Instance == null) {
            synchronized (AppUtilManager.class) {
                if (Instance == null) {
                    Instance = new AppUtilManager();
                }
            }
        }
        return Instance;
    }

    public void init(Activity context) {
        mActivity = context;
    }

    public Activity getCurActivity() {
        return mActivity;
    }

    public void setGIRUrl(String url) {
        GIRUrl = url;
    }
    /**
     * Each entry becomes a string field of a JSON object, so {"a":"1"} is stored as the text
     * {"a":"1"}. PM_getGIRExtra later returns that stored text.
     */
    public void setGIRExtra(Map<String, String> dataMap) {
        JSONObject answer = new JSONObject(dataMap);
        GIRExtra = answer.toString();
    }

    /**
     * 获取版本名
     */
    private String getVersionName() {
        String VersionName = "";
        try {
            PackageManager manager = mActivity.getPackageManager();
            String packageName = mActivity.getPackageName();
            // 获取应用的版本名
            PackageInfo info = manager.getPackageInfo(packageName,
                    PackageManager.GET_CONFIGURATIONS);
            if (info != null) {
                VersionName = info.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return VersionName;
    }

    /**
     * The int version code is turned into a string, so 42 is returned as "42". The value is also
     * logged at error level. Returns "" on any failure.
     */
    private String getVersionCode() {
        String VersionCode = "";
        try {
            PackageManager manager = mActivity.getPackageManager();
            String packageName = mActivity.getPackageName();
            // 获取应用的版本号
            PackageInfo info = manager.getPackageInfo(packageName,
                    PackageManager.GET_CONFIGURATIONS);
            if (info != null) {
                int appVersion = info.versionCode;
                Log.e("--VersionCode--", appVersion + "");
                VersionCode = String.valueOf(appVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return VersionCode;
    }

    public String getAppName() {
        String appname = "";
        try {
            // labelRes is 0 when the manifest label is a literal rather than a resource.
            // getString(0) then throws, and the catch leaves appname as "".
            int labelRes = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).applicationInfo.labelRes;
            appname = mActivity.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appname;
    }

    /**
     * Reads the summary statistics of this process's memory. getMemoryStat needs API 23, which is
     * why SdkManager passes PM_ calls through only on Marshmallow and later.
     */
    private String getAvailableMemory() {
        String returnStr = "";

        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);

        String summaryJavaHeap = memoryInfo.getMemoryStat("summary.java-heap");
        String summaryNativeHeap = memoryInfo.getMemoryStat("summary.native-heap");
        String summaryCode = memoryInfo.getMemoryStat("summary.code");
        String summaryStack = memoryInfo.getMemoryStat("summary.stack");
        String summaryGraphics = memoryInfo.getMemoryStat("summary.graphics");
        String summaryPrivateOther = memoryInfo.getMemoryStat("summary.private-other");
        String summarySystem = memoryInfo.getMemoryStat("summary.system");

        // JSONObject.put declares a checked JSONException, hence the try block; if it is thrown
        // the method returns "".
        try {
            JSONObject obj = new JSONObject();
            obj.put("JavaHeap", summaryJavaHeap);
            obj.put("NativeHeap", summaryNativeHeap);
            obj.put("Code", summaryCode);
            obj.put("Stack", summaryStack);
            obj.put("Graphics", summaryGraphics);
            obj.put("PrivateOther", summaryPrivateOther);
            obj.put("System", summarySystem);
            returnStr = obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnStr;
    }

    /**
     * Dispatches on the exact function name and ignores data. An unknown name returns "".
     * PM_getGIRUrl and PM_getGIRExtra return null if their setters never ran. PM_QuitGame ends the
     * process, so that call never returns.
     */
    public String GetDataFromNative(String funcName, String data) {
        String result = "";
        switch (funcName) {
            case "PM_getVersionName":
                result = getVersionName();
                break;
            case "PM_getVersionCode":
                result = getVersionCode();
                break;
            case "PM_getMemoryStatus":
                result = getAvailableMemory();
                break;
            case "PM_QuitGame":
                quitGame();
                break;
            case "PM_GetChannel":
                result = getPublishChannel();
                break;
            case "PM_getGIRUrl":
                result = GIRUrl;
                break;
            case "PM_getGIRExtra":
                result = GIRExtra;
                break;

        }
        return result;
    }

    public String getPublishChannel() {
        String channelId = "market_global";
        try {
            // 通过代码获取渠道号
            PackageManager packageManager = mActivity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest has no meta-data at all. The resulting exception
            // is caught and the default "market_global" is kept. A missing DD_CHANNEL key also
            // falls back to that default.
            channelId = applicationInfo.metaData.getString("DD_CHANNEL", "market_global");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelId;
    }

    public void quitGame() {
        // Stops the whole VM with status 0 at once, without running Activity lifecycle callbacks.
        System.exit(0);
    }

    /**
     * Returns false for a missing path or for a directory, so directories must go through
     * deleteDirectory.
     */
    public static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries.
     */
    public static boolean deleteDirectory(String dir) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        File dirFile = new File(dir);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                // Stops at the first failure and leaves whatever was already deleted gone, so a
                // false result can mean the tree is only partly removed.
                if (!flag) break;
            }
            // 删除子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }

        if (!flag) {
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when nothing exists at the path. Otherwise it picks the file or directory
     * helper by type.
     */
    public static boolean DeleteFolder(String folderPath) {
        File file = new File(folderPath);
        if (!file.exists()) {
            return false;
        } else {
            if (file.isFile()) {
                // 为文件时调用删除文件方法
                return deleteFile(folderPath);
            } else {
                // 为目录时调用删除目录方法
                return deleteDirectory(folderPath);
            }
        }
    }

    /**
     * 复制整个文件夹内容
     *
     * @param oldPath String 原文件路径 如：c:/fqf
     * @param newPath String 复制后路径 如：f:/fqf/ff
     * @return boolean
     */
    public static boolean copyFolder(String oldPath, String newPath) {
        try {
            //如果新目录存在了，需要先删除，不止删除了根目录
            DeleteFolder(newPath);
            File newFile = new File(newPath);
            if (!newFile.exists()) {
                //如果文件夹不存在 则新建文件夹
                if (!newFile.mkdirs()) {
                    Log.e("--Method--", "copyFolder: cannot create directory.");
                    return false;
                }
            }
            File oldDir = new File(oldPath);
            // list() returns null when oldPath is not a readable directory. The loop then throws,
            // and the outer catch returns false.
            String[] file = oldDir.list();
            File temp = null;
            for (String s : file) {
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + s);
                } else {
                    temp = new File(oldPath + File.separator + s);
                }

                if (temp.isDirectory()) {   //如果是子文件夹
                    // The child paths are joined with "/" whatever the platform separator is.
                    if (!copyFolder(oldPath + "/" + s, newPath + "/" + s)) {
                        return false;
                    }
                } else {
                    if (!temp.exists()) {
                        Log.e("--Method--", "copyFolder:  oldFile not exist.");
                        return false;
                    }
                    if (!temp.isFile()) {
                        Log.e("--Method--", "copyFolder:  oldFile not file.");
                        return false;
                    }
                    if (!temp.canRead()) {
                        Log.e("--Method--", "copyFolder:  oldFile cannot read.");
                        return false;
                    }

                    //如果不是子文件夹
                    try (FileInputStream input = new FileInputStream(temp);
                         FileOutputStream output = new FileOutputStream(newPath + "/" + temp.getName())) {
                        // Streams in 1 KB chunks and writes only len bytes, so the last partial
                        // chunk is written exactly. The try-with-resources closes both streams
                        // even on error.
                        byte[] b = new byte[1024];
                        int len;
                        while ((len = input.read(b)) != -1) {
                            output.write(b, 0, len);
                        }
                        output.flush();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
