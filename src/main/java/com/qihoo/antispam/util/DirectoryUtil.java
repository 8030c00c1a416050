package com.qihoo.antispam.util;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DirectoryUtil {
    public static ChangeQuickRedirect changeQuickRedirect;
    public static ExecutorService executor = new ThreadPoolExecutor(0, 1,
            0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

    public static boolean ensureDirectory(String path) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{path}, null, changeQuickRedirect, true, 226, new Class[]{String.class}, boolean.class);
        if (proxy.isSupported) {
            return (boolean) proxy.result;
        }
        File file = new File(path);
        boolean catalog = true;
        if (file.isDirectory()) {
            return catalog;
        } else if (!file.exists()) {
            catalog = file.mkdirs();
            return catalog;
        } else {
            catalog = false;
            return catalog;
        }
    }
}
