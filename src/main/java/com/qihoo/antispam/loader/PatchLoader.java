package com.qihoo.antispam.loader;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.antispam.util.HolmesLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import dalvik.system.DexClassLoader;

/**
 * Applies downloaded patches of the SDK. A patch file starts with its version (a 4-byte big-endian
 * int) followed by the patch: a native library, loaded in place of the bundled one, or a dex whose
 * named class, once created, sets the redirects of the patched classes. The version of each
 * applied patch is kept, so a patch is applied again only when a newer one arrives.
 */
public class PatchLoader {
    public static PatchLoader instance;

    public final Context context;
    public final SharedPreferences prefs;

    /**
     * Only the first call's context counts. The application context is kept, so the long-lived
     * instance holds no activity.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new PatchLoader(context.getApplicationContext());
        }
    }

    public PatchLoader(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("holmes_patch", Context.MODE_PRIVATE);
    }

    public String getBaseDir() {
        return new File(context.getFilesDir(), "holmes_patch").getAbsolutePath();
    }

    /** The version at the head of the patch file, 0 if there is none. */
    public int readVersion(String path) {
        // Any failure, such as a missing file or fewer than 4 bytes, reads as 0, the same as "no
        // patch applied".
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            return in.readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public int getSoVersion() {
        return prefs.getInt("so", 0);
    }

    public int getPatchVersion() {
        return prefs.getInt("p", 0);
    }

    public boolean apply(PatchInfo info) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(info.getFilePath()))) {
            // The version is read first, so the copy below starts right after the 4 header bytes.
            // A file of 4 + N bytes writes N bytes to the target.
            int version = in.readInt();
            File target = new File(info.targetPath);
            // A targetPath without a parent directory throws here and apply returns false.
            target.getParentFile().mkdirs();
            // The target is rewritten whole on every apply.
            try (FileOutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the file, which stops the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            // A null className marks a native library; otherwise the file is a dex. The dex output
            // goes to the target's own directory.
            if (info.className == null) {
                System.load(target.getAbsolutePath());
            } else {
                // The SDK's class loader is the parent, so the patch class can see SDK classes.
                // Creating the instance is what runs the patch; the object is not kept.
                new DexClassLoader(target.getAbsolutePath(), target.getParent(), null, PatchLoader.class.getClassLoader())
                        .loadClass(info.className).newInstance();
            }
            // Stored only after the load succeeded, so a failed apply keeps the previous version.
            // "so" and "p" are the keys getSoVersion and getPatchVersion read.
            prefs.edit().putInt(info.className == null ? "so" : "p", version).apply();
            // The header version replaces any value given through setVersion.
            info.version = version;
            info.installed = true;
            return true;
        } catch (Throwable e) {
            HolmesLogger.error(e, "apply patch %s", info.getFilePath());
            return false;
        }
    }

    public static class PatchInfo {
        public int version;
        public String filePath;
        public String targetPath;
        public String className;
        public boolean installed;

        public static PatchInfo create() {
            return new PatchInfo();
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setTargetPath(String targetPath) {
            this.targetPath = targetPath;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public int getVersion() {
            return version;
        }

        public String getFilePath() {
            return filePath;
        }

        /** Applied in this process. */
        public boolean isInstalled() {
            return installed;
        }
    }
}
