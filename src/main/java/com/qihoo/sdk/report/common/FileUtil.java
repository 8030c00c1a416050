package com.qihoo.sdk.report.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the SDK. None throws: failures are logged and give false, "" or 0.
 */
public final class FileUtil {

    /**
     * The app's files directory, ending in a separator.
     */
    public static String getFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    /**
     * The app's directory on external storage, ending in a separator; the files directory when
     * there is none.
     */
    public static String externalDir(Context context) {
        try {
            File dir = context.getExternalFilesDir(null);
            if (dir != null) {
                return dir.getAbsolutePath() + File.separator;
            }
        } catch (Throwable t) {
            CommonUtil.logErrorWithThrowable("FileUtil", "externalDir", t);
        }
        return getFilesPath(context);
    }

    /**
     * Usable bytes where the app keeps its files.
     */
    public static long getFreeSpace() {
        try {
            Context context = GlobalConfig.appContext;
            return (context != null ? context.getFilesDir() : Environment.getDataDirectory()).getUsableSpace();
        } catch (Throwable t) {
            CommonUtil.logErrorWithThrowable("FileUtil", "getFreeSpace", t);
            return 0;
        }
    }

    public static void prepareDirectory(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * "" when the file is missing or unreadable.
     */
    public static String readFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return "";
        }
        try {
            return CommonUtil.bytesToString(readBytes(file));
        } catch (Throwable t) {
            CommonUtil.logErrorWithThrowable("FileUtil", "readFile", t);
            return "";
        }
    }

    public static boolean writeFile(String path, String text) {
        return write(path, CommonUtil.toUtf8Bytes(text), false);
    }

    /**
     * Adds the lines of src as new lines at the end of dest.
     */
    public static boolean appendFile(String src, String dest) {
        try {
            byte[] data = readBytes(new File(src));
            if (new File(dest).length() > 0) {
                write(dest, new byte[]{'\n'}, true);
            }
            return write(dest, data, true);
        } catch (Throwable t) {
            CommonUtil.logErrorWithThrowable("FileUtil", "appendFile", t);
            return false;
        }
    }

    public static boolean copyFile(String src, String dest) {
        try {
            return write(dest, readBytes(new File(src)), false);
        } catch (Throwable t) {
            CommonUtil.logErrorWithThrowable("FileUtil", "copyFile", t);
            return false;
        }
    }

    /**
     * Does nothing when src is missing.
     */
    public static boolean moveFile(String src, String dest) {
        File file = new File(src);
        if (!file.exists()) {
            return false;
        }
        if (file.renameTo(new File(dest))) {
            return true;
        }
        return copyFile(src, dest) && deleteFile(file);
    }

    public static boolean deletePath(String path) {
        return deleteFile(new File(path));
    }

    /**
     * Deletes a file, or a directory with all it holds. True when nothing is left.
     */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete() || !file.exists();
    }

    private static byte[] readBytes(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return data;
        } finally {
            in.close();
        }
    }

    private static boolean write(String path, byte[] data, boolean append) {
        OutputStream out = null;
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file, append);
            out.write(data);
            return true;
        } catch (Throwable t) {
            CommonUtil.logErrorWithThrowable("FileUtil", "write", t);
            return false;
        } finally {
            CommonUtil.closeQuietly(out);
        }
    }
}
