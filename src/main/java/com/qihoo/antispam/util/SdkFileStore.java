/*
 * Keeps the SDK's small files in a ".sdk/" directory, either under the app's data directory or on
 * external storage. initDirs sets the two shared static paths and must run before deleteFile,
 * writeFile or readFile, each of which picks one path through its internal flag and resolves the
 * file name against it. Each method first tries PatchProxy.proxy and returns its result when
 * supported; errors are printed and reported as false or null rather than thrown.
 */
package com.qihoo.antispam.util;

import android.content.Context;
import android.os.Environment;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SdkFileStore {
    
    
    /**
     * Internal root, e.g. a files directory "/data/user/0/pkg/files" gives
     * "/data/user/0/pkg/.sdk/".
     */
    public static String baseDir;
    /**
     * External root: the external storage directory followed by "/.sdk/".
     */
    public static String externalDir;
    public static ChangeQuickRedirect changeQuickRedirect;
    
    public static void initDirs(Context ctx) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx},null,changeQuickRedirect,true,282,new Class[]{Context.class},void.class);
        if (proxy.isSupported){
            return;
        }else {
            // Uses the parent of getFilesDir, so the folder sits beside "files", not inside it.
            baseDir = ctx.getFilesDir().getParent() + File.separator + ".sdk/";
            externalDir = Environment.getExternalStorageDirectory() + File.separator + ".sdk/";
        }
    }

    public static boolean deleteFile(String file, boolean internal) {
    	// The boolean is boxed as a Byte of 1 or 0 for the proxy call, while its Class entry stays
    	// boolean.class.
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{file,new Byte(internal?(byte)1:(byte)0)},null,changeQuickRedirect,true,285,new Class[]{String.class, boolean.class},boolean.class);
        if (proxy.isSupported){
            return (boolean) proxy.result;
        }else {
            boolean fileDeleted = false;
            // If initDirs has not run, the chosen root is null, and new File(null, file) resolves
            // file on its own.
            String sdkDirString = internal ? baseDir : externalDir;
            try {
                File sfFile = new File(sdkDirString, file);
                if (sfFile.exists()) {
                    boolean ret = sfFile.delete();
                    fileDeleted = ret;
                } else {
                    // A file that is already absent counts as deleted.
                    fileDeleted = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fileDeleted;
        }
    }
    
    public static boolean writeFile(String file, byte[] data, boolean internal) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{file,data,new Byte(internal?(byte)1:(byte)0)},null,changeQuickRedirect,true,283,new Class[]{String.class, byte[].class, boolean.class},boolean.class);
        if (proxy.isSupported){
            return (boolean) proxy.result;
        }else {
            boolean fileWrited = false;
            String sdkDirString = internal ? baseDir : externalDir;
            try {
                File sfFile = new File(sdkDirString, file);
                // An existing file is deleted and created again rather than truncated; for a new
                // file the parent directories are made first.
                if (sfFile.exists()) {
                    sfFile.delete();
                } else {
                    if (!sfFile.getParentFile().exists()) {
                        sfFile.getParentFile().mkdirs();
                    }
                }
                sfFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(sfFile);
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }
                // Set only after write and close succeed; a null data array throws and leaves
                // false.
                fileWrited = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return fileWrited;
        }
    }

    public static byte[] readFile(String file, boolean internal) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{file,new Byte(internal?(byte)1:(byte)0)},null,changeQuickRedirect,true,284,new Class[]{String.class, boolean.class},byte[].class);
        if (proxy.isSupported){
            return (byte[]) proxy.result;
        }else {
            byte[] fileContent = null;

            String sdkDirString = internal ? baseDir : externalDir;
            try {
                File sfFile = new File(sdkDirString, file);
                // A missing file is created empty, so it reads back as an empty array rather than
                // null; null means an exception occurred.
                if (!sfFile.exists()) {
                    sfFile.createNewFile();
                }
                FileInputStream fis = new FileInputStream(sfFile);
                try {
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int len = -1;
                    while ((len = fis.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    fileContent = bos.toByteArray();
                    bos.close();
                } finally {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return fileContent;
        }
    }

    
}
