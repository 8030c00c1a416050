package com.qihoo.antispam.holmes.events;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.antispam.holmes.config.DetectConfig;
import com.qihoo.antispam.util.IoUtils;

import internal.util.text.builder.PathUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Holds the path of the "u" entry under files/holmes/bin for this app.
 */
public class BinDirectory {
    public final DetectConfig holmesConfig;
    public final Context context;
    public final SharedPreferences holmesPrefs;
    public ExecutorService executor;

    public File binDir;

    public BinDirectory(final DetectConfig holmesConfig, final ExecutorService executor) throws IOException {
        this.holmesConfig = holmesConfig;
        this.context = holmesConfig.context;
        this.holmesPrefs = context.getSharedPreferences("holmes", Context.MODE_PRIVATE);
        this.executor = executor;
        // Only the parent directory is created. The "u" entry itself is not created here.
        binDir = IoUtils.join(context.getFilesDir(), "holmes", "bin", "u");
        File dir = binDir.getParentFile();
        // If the directory is missing and cannot be made, construction fails, so an instance
        // always has an existing parent directory.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException(PathUtil.concat("unable create dir:", dir));
        }
    }
}
