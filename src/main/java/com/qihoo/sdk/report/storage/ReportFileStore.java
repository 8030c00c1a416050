/*
 * Keeps analytics records on disk in three line-based files per app (data, report and backup,
 * named after the app key or the encoded package name) and hands them out for upload. Writers such
 * as appendRecord, putRecord and saveHeader read the last line of a level-specific data file,
 * change that JSON object and write it back compressed, under an inter-process file lock. flush
 * runs mergeFiles, which moves data files into the report file and then folds report lines into
 * the backup file, merging objects whose headers match until a line reaches packageMaxSize. The
 * uploader reads the first backup line with readReportBytes and drops it with trimRecords. The
 * path fields are static and set by the constructor, so initAndMigrate must run before getInstance
 * or any static helper that reads them.
 */
package com.qihoo.sdk.report.storage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.FileUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.HeaderBuilder;
import com.qihoo.sdk.report.common.InterProcessLock;
import com.qihoo.sdk.report.common.JsonUtil;
import com.qihoo.sdk.report.common.LineFile;
import com.qihoo.sdk.report.common.ReportJsonFactory;
import com.qihoo.sdk.report.common.SPUtils;
import com.qihoo.sdk.report.common.TimeCache;
import com.qihoo.sdk.report.config.ControlFlag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import internal.util.text.builder.PathUtil;

/**
 * 本地统计数据文件的管理：
 * 1.写入数据：将统计数据写入本地data文件。
 * 2.数据整合：将data文件的数据合并到report文件，再整合到backup文件。
 * 3.存储管理：存储空间不足或文件过大时删除数据文件。
 * 4.提供数据：从backup文件读取待上报的数据。
 */
public final class ReportFileStore implements DataUploader {

    /**
     * 正在使用的数据文件路径，统计出来的数据会存储在这个文件中
     */
    public static String dataFilePath = null;
    /**
     * 备份数据的文件路径，这个文件将被上报到服务器
     */
    public static String backupFilePath = null;
    /**
     * 临时数据的文件路径，data文件的数据会先合并到此文件
     */
    public static String reportFilePath = null;

    /**
     * Path stem for prefixed data files, "<baseDir>data/<dataPrefix>-"; set only when a data
     * prefix is configured, and the listing methods use it to pick up those files.
     */
    public static String dataFilePrefix = "";
    /**
     * Lock file shared by every writer, by mergeFiles and by the header and field edits, so reads
     * and rewrites of data files are serialized across processes.
     */
    public final String lockPath;
    public final String baseDir;
    /**
     * Single instance created by initAndMigrate; getInstance throws until it is set.
     */
    public static ReportFileStore instance;


    /**
     * Resolves the base directory and the per-app file name, then overwrites the static report,
     * data and backup paths, so building a second instance repoints every static helper. With
     * persistAppKey the stored app key names the files, falling back to the Base64 package name
     * plus "_TMP" when no key is stored; otherwise the Base64 package name is used directly.
     */
    public ReportFileStore(Context context) {
        baseDir = QHConfig.useExternalStorage ? FileUtil
            .externalDir(context) : FileUtil.getFilesPath(context);
        String fileName;
        if (QHConfig.persistAppKey) {// 持久化appKey, 优先使用appkey
            fileName = CommonUtil.loadAppKey(context);
            if (TextUtils.isEmpty(fileName)) {
                fileName = CommonUtil.bytesToString(Base64.encode(
                    context.getPackageName().getBytes(), Base64.NO_WRAP)) + "_TMP";
            }
        } else {
            fileName = CommonUtil.bytesToString(Base64.encode(
                context.getPackageName().getBytes(), Base64.NO_WRAP));
        }

        // Example: with dataPrefix "p" the data file is "<baseDir>data/p-<name>", otherwise
        // "<baseDir>data/<name>"; report and backup files always sit in "report/" and "backup/".
        reportFilePath = PathUtil.join(new StringBuilder(), baseDir, "report/", fileName);
        if (!TextUtils.isEmpty(QHConfig.dataPrefix)) {
            dataFilePrefix = PathUtil.join(new StringBuilder().append(baseDir).append("data/"), QHConfig.dataPrefix, "-");
            dataFilePath = PathUtil.join(new StringBuilder(), dataFilePrefix, fileName);
        } else {
            dataFilePath = PathUtil.join(new StringBuilder(), baseDir, "data/", fileName);
        }
        backupFilePath = PathUtil.join(new StringBuilder(), baseDir, "backup/", fileName);
        lockPath = InterProcessLock.getLockPath(context, "data");
    }

    /**
     * 将Src对象的内容合并至Dest对象。
     *
     * @param srcJson  将要被合并的对象
     * @param destJson 接受合并的对象
     * @return 合并是否成功, 当两个对象的header不一致时，将返回false
     * @throws JSONException
     */
    public static boolean mergeJson(JSONObject srcJson, JSONObject destJson) throws JSONException {
        // Header checks run only when both objects carry a header; an object without one, such as
        // the empty object a fresh line starts with, accepts any source. Type 1 on either side, or
        // type 3 on both, refuses the merge and keeps those lines apart.
        if (!destJson.has("header") || !srcJson.has("header")) {
        } else {
            JSONObject srcHeader = srcJson.getJSONObject("header");
            JSONObject destHeader = destJson.getJSONObject("header");
            long srcJsonType = JsonUtil.getLong(srcJson, "type", 0L);
            long destJsonType = JsonUtil.getLong(destJson, "type", 0L);
            if (srcJsonType == 1 || destJsonType == 1) {
                return false;
            }

            if (srcJsonType == 3 && destJsonType == 3) {
                return false;
            }

            if (!HeaderBuilder.isSameHeader(srcHeader, srcJsonType, destHeader, destJsonType)) {
                return false;
            }
        }
        // Keys merge one at a time; a failure on one key is logged, the remaining keys still merge
        // and the method still returns true.
        Iterator<String> it = srcJson.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                // The source header and type replace the destination's, so the merged object
                // carries the latest ones.
                if (key.equalsIgnoreCase("header")) {
                    destJson.put(key, srcJson.getJSONObject(key));
                } else if (key.equalsIgnoreCase("type")) {
                    destJson.put(key, srcJson.get(key));
                } else if (JSONArray.class.isInstance(srcJson.get(key))) {
                    JSONArray eventArray = srcJson.getJSONArray(key);
                    for (int i = 0; i < eventArray.length(); i++) {
                        JsonUtil.appendToArray(destJson, key, eventArray.getJSONObject(i));
                    }
                } else {
                    // Any other value is read as an object of named arrays, like the eventId to
                    // org to events layout written by appendRecord; a missing destination object
                    // is taken whole, otherwise each array's elements are added under the same
                    // module name and non-array members are ignored.
                    JSONObject srcObj = srcJson.getJSONObject(key);
                    if (!destJson.has(key)) {
                        destJson.put(key, srcObj);
                    } else {
                        JSONObject destObj = destJson.getJSONObject(key);
                        Iterator<String> iterator = srcObj.keys();
                        while (iterator.hasNext()) {
                            String module = iterator.next();
                            if (JSONArray.class.isInstance(srcObj.get(module))) {
                                JSONArray eventArray = srcObj.getJSONArray(module);
                                for (int i = 0; i < eventArray.length(); i++) {
                                    JsonUtil.appendToArray(destObj, module, eventArray.getJSONObject(i));
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                CommonUtil.logErrorWithThrowable("QHFile", "", e);
            }
        }
        return true;
    }

    /**
     * 读取存储于File的Json字符串
     *
     * @param path
     * @return 文件最后一行json代表的对象
     */
    public static JSONObject readReport(String path, String appKey) throws Exception {

        JSONObject reportObject = new JSONObject();
        LineFile lineFile = new LineFile(path);
        byte[] buff;
        try {
            // Only the last line is read: it holds the object that writers extend. reset runs even
            // if the read throws.
            buff = lineFile.readLastLine();
        } finally {
            lineFile.reset();
        }
        // An empty last line yields an empty object, which writeReport later gives a header.
        if (buff.length == 0) {
            return reportObject;
        }
        String reportStr = CommonUtil.gunzipDecode(buff);
        // A line that decodes to nothing is treated as "{}" so the JSONObject constructor below
        // does not throw on an empty string.
        if (TextUtils.isEmpty(reportStr)) {
            reportStr = "{}";
        }
        reportObject = new JSONObject(reportStr);
        try {    //检测版本和头

            // Header repair applies only to non-empty objects; an empty object is returned
            // unchanged.
            if (reportObject.length() > 0) {
                // A populated object without a header gets the current header, with "vn" set to
                // GlobalConfig.lastVersion when one is known.
                if (!reportObject.has("header")) {
                    JSONObject header = HeaderBuilder.getOrCreateHeader(GlobalConfig
                        .appContext, CommonUtil.loadAppKey(GlobalConfig.appContext));
                    //设置上次版本号
                    if (!TextUtils.isEmpty(GlobalConfig.lastVersion)) {
                        // The header is copied before "vn" is changed, so the object returned by
                        // getOrCreateHeader is not altered.
                        header = new JSONObject(header.toString());
                        header.put("vn", GlobalConfig.lastVersion);
                    }

                    reportObject.put("header", header);
                    //如果上次的版本号和当前版本号不一样需要追加一个当前版本号的行
                    if (!GlobalConfig.getAppVersion().equalsIgnoreCase(GlobalConfig.lastVersion)) {
                        writeReport(path, appKey, reportObject);
                        reportObject = new JSONObject();
                        appendReport(GlobalConfig.appContext, reportObject, path);
                        CommonUtil.logDebug("QHFile", "LastVersion\u8ddf\u5f53\u524d\u7248\u672c\u4e0d\u540c");
                    }
                } else {
                    JSONObject fHeader = reportObject.getJSONObject("header");
                    JSONObject tHeader = HeaderBuilder.getOrCreateHeader(GlobalConfig
                        .appContext, appKey);
                    // A stored header that no longer matches the current one stays on its line and
                    // a new empty line is started, so records under different headers do not share
                    // one object.
                    if (!HeaderBuilder.isSameHeader(fHeader, 0, tHeader, 0)) {
                        reportObject = new JSONObject();
                        appendReport(GlobalConfig.appContext, reportObject, path);
                    }

                }
            }
        } catch (Throwable t) {
            CommonUtil.logErrorWithThrowable("QHFile", "", t);
        }
        return reportObject;
    }

    /**
     * 初始化实例，并将旧的log文件迁移到data路径
     *
     * @param context
     */
    public synchronized static void initAndMigrate(Context context) {
        // Runs at most once per process; synchronized keeps concurrent callers from building two
        // instances, and later calls return without touching the paths.
        if (instance != null) {
            return;
        }
        instance = new ReportFileStore(context);
        // 数据文件迁移
        String fileName = new String(Base64.encode(
            context.getPackageName().getBytes(), Base64.NO_WRAP));
        // A file under "log/" named by the Base64 package name is moved into the current data
        // path: appended when the data file exists, copied otherwise, and deleted afterwards.
        String origin = instance.baseDir + "log/" + fileName;
        String destination = dataFilePath;
        if (origin != null && destination != null && origin.length() != 0 && destination.length() != 0) {
            try {
                File file = new File(origin);
                if (file.exists()) {
                    CommonUtil.logDebug("QHFile", "\u5c06" + origin + "\u7684\u6570\u636e\u8fc1\u79fb\u81f3" + destination);
                    File newFile = new File(destination);
                    if (newFile.exists()) {
                        CommonUtil.logDebug("QHFile", "\u5f53\u524d\u6587\u4ef6\u5927\u5c0f\uff1a" + newFile.length());
                        CommonUtil.logDebug("QHFile", "upgrade.merge: "
                            + origin + "," + destination);
                        FileUtil.appendFile(origin, destination);
                        FileUtil.deletePath(origin);
                    } else {
                        CommonUtil.logDebug("QHFile", "\u5f53\u524d\u6587\u4ef6\u5927\u5c0f\uff1a\u4e0d\u5b58\u5728");
                        CommonUtil.logDebug("QHFile", "upgrade.move: "
                            + origin + "," + destination);
                        FileUtil.copyFile(origin, destination);
                        FileUtil.deletePath(origin);
                    }
                    CommonUtil.logDebug("QHFile", "\u8fc1\u79fb\u5b8c\u6bd5\uff1a" + newFile.length());
                }
            } catch (Throwable e) {
                // A failed migration is only logged; the instance stays set and usable.
                CommonUtil.logErrorWithThrowable("QHFile", "", e);
            }
        }
    }

    /**
     * 获得数据文件管理的实例
     *
     * @return
     */
    public static DataUploader getInstance() {
        // Throws IllegalArgumentException until initAndMigrate has run.
        if (instance == null) {
            throw new IllegalArgumentException("must call init");
        }
        return instance;
    }

    /**
     * 所有data文件中大于35字节的文件的总大小
     *
     * @return 字节为单位
     */
    public static long pendingSize() {
        // Files of 35 bytes or less are not counted, so a directory holding only such files
        // reports 0. A failure while listing stops the sum and returns what was counted so far.
        long totalSize = 0;
        try {
            for (String file : listAllDataFiles()) {
                File f = new File(file);
                if (f.length() > 35) {
                    totalSize += f.length();
                }
            }
        } catch (Throwable t) {
            CommonUtil.logErrorWithThrowable("QHFile", "", t);
        }
        return totalSize;
    }

    /**
     * 刷新，将data文件中的缓存数据写入report文件，并将数据合并到backup文件中，以便进行上报
     *
     * @return
     */
    private boolean mergeFiles() {
        if (QHStatAgent.loggingEnabled) {
            Log.i("QHFile", "check report file");
        }
        if (TextUtils.isEmpty(dataFilePath)) {
            return false;
        }
        // Parent directories for data, backup and report are created first so the copies and
        // appends below do not fail on a missing folder.
        File logFile = new File(dataFilePath);
        File dir = logFile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (TextUtils.isEmpty(backupFilePath)) {
            return false;
        }
        File backFile = new File(backupFilePath);
        File backDir = backFile.getParentFile();
        if (!backDir.exists()) {
            backDir.mkdirs();
        }

        if (TextUtils.isEmpty(reportFilePath)) {
            return false;
        }
        File reportFile = new File(reportFilePath);
        File reportDir = reportFile.getParentFile();
        if (!reportDir.exists()) {
            reportDir.mkdirs();
        }
        // When free space is at or below minStorageSize, data, report and backup files are deleted
        // and false is returned, dropping every pending record.
        if (FileUtil.getFreeSpace() <= GlobalConfig.minStorageSize) {
            // 存储空间不足则删除数据
            for (String path : listDataFiles()) {
                FileUtil.deleteFile(new File(path));
            }
            FileUtil.deleteFile(backFile);
            FileUtil.deleteFile(reportFile);
            return false;
        } else if (!backFile.exists()) {
            try {
                backFile.createNewFile();
            } catch (Throwable t) {
                CommonUtil.logErrorWithThrowable("QHFile", "", t);
            }
        }
        // 不足35字节的文件不合并
        try {
            // First pass: each data file of at least 35 bytes is moved into the report file,
            // appended when the report exists and copied otherwise, then deleted. The lock is
            // taken and released per file.
            for (String filePath : listAllDataFiles()) {
                File file = new File(filePath);
                // 将data文件写入report
                if (!file.exists() || file.length() < 35) {
                    continue;
                }
                InterProcessLock lock = InterProcessLock.create(lockPath);
                try {
                    lock.lock();
                    if (reportFile.exists()) {
                        if (QHStatAgent.loggingEnabled) {
                            Log.i("QHFile", "log report merge");
                        }
                        FileUtil.appendFile(file.getAbsolutePath(), reportFile.getAbsolutePath());
                        FileUtil.deletePath(file.getAbsolutePath());

                    } else {
                        if (QHStatAgent.loggingEnabled) {
                            Log.i("QHFile", "log copy to report");
                        }
                        FileUtil.copyFile(file.getAbsolutePath(), reportFile.getAbsolutePath());
                        FileUtil.deletePath(file.getAbsolutePath());
                    }
                } catch (Throwable t) {
                    CommonUtil.logErrorWithThrowable("QHFile", "", t);
                } finally {
                    lock.unlock();
                    lock.close();
                }
            }
        } catch (Throwable t1) {
            // A failure of the whole loop is sent through QHStatAgent.onError only when
            // CommonUtil.isFlagSet reports flag 2 of GlobalConfig.feedback; errors while reporting
            // are swallowed.
            try {
                if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                    QHStatAgent.onError(GlobalConfig.appContext, CommonUtil.getStackTraceString(t1), "dcsdk");
                }
            } catch (Throwable t) {

            }
        }

        // Second pass, run only when the L1 upload interval has elapsed. It repeats the move
        // under the lock and then stamps the time under the key "L1" so the interval restarts.
        try {
            QHStatAgent.DataUploadLevel level = QHStatAgent.DataUploadLevel.L1;
            long interval = CommonUtil.getDataUploadLimit(GlobalConfig.appContext, level);
            boolean isMerge = TimeCache.isIntervalElapsed(GlobalConfig.appContext, level.name(), interval);
            CommonUtil.logDebug("QHFile", "Level:" + level.name() + ",Interval:" + interval + ",IsMerge:" + isMerge);
            if (isMerge) {
                final String MERGE_DATA_KEY = level.name();
                level = QHStatAgent.DataUploadLevel.L1;
                // 将data文件写入report
                InterProcessLock lock = InterProcessLock.create(lockPath);
                try {
                    lock.lock();
                    // Unlike the first pass, the lock is held across the whole listing and every
                    // move.
                    for (String path : listAllDataFiles()) {
                        File file = new File(path);
                        if (!file.exists() || file.length() < 35) {
                            continue;
                        }
                        if (reportFile.exists() && file.length() >= 35) {
                            if (QHStatAgent.loggingEnabled) {
                                Log.i("QHFile", "log report merge:" + level.name());
                            }
                            FileUtil.appendFile(file.getAbsolutePath(), reportFile.getAbsolutePath());
                            FileUtil.deletePath(file.getAbsolutePath());

                        } else if (file.length() >= 35) {
                            if (QHStatAgent.loggingEnabled) {
                                Log.i("QHFile", "log copy to report");
                            }
                            FileUtil.copyFile(file.getAbsolutePath(), reportFile.getAbsolutePath());
                            FileUtil.deletePath(file.getAbsolutePath());
                        }

                    }
                } finally {
                    lock.unlock();
                    lock.close();
                }
                // 设置时间戳
                TimeCache.setCurrentTime(GlobalConfig.appContext, MERGE_DATA_KEY);
            }
        } catch (Throwable t) {
            try {
                if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                    QHStatAgent.onError(GlobalConfig.appContext, CommonUtil.getStackTraceString(t), "dcsdk");
                }
            } catch (Throwable t1) {

            }
        }

        // When the report is missing or shorter than 35 bytes, or the backup is missing, report
        // lines are copied one by one into backup, but only if the report itself holds at least 35
        // bytes.
        if (!reportFile.exists() || !backFile.exists() || reportFile.length() < 35) {
            // 只有report文件时，逐行复制到backup文件
            if (reportFile.exists() && reportFile.length() >= 35) {
                if (QHStatAgent.loggingEnabled) {
                    Log.i("QHFile", "log copy to backup");
                }
                LineFile logLF = new LineFile(reportFile.getAbsolutePath());
                LineFile backLF = new LineFile(backFile.getAbsolutePath());
                // Each report line is decoded, has depth and referer filled by updateActivities,
                // and is recompressed onto its own backup line; empty objects are skipped and a
                // bad line is logged without stopping the copy.
                for (int i = 0; i < logLF.getLineCount(); i++) {
                    byte[] buff = logLF.readLine(i);
                    try {
                        String msg = CommonUtil.gunzipDecode(buff);
                        if (!msg.equals("{}") && !msg.equals("")) {
                            JSONObject msgJson = new JSONObject(msg);
                            updateActivities(msgJson);
                            backLF.appendLine(CommonUtil.compressAndEncode(msgJson.toString()));
                            backLF.reload();
                        }
                    } catch (Throwable t) {
                        CommonUtil.logErrorWithThrowable("QHFile", "", t);
                    }
                }
                // The report file is deleted after the loop, including lines that failed to
                // decode.
                FileUtil.deletePath(reportFile.getAbsolutePath());
            }

        } else {// report与backup都存在且report不少于35字节时，合并到backup文件
            if (QHStatAgent.loggingEnabled) {
                Log.i("QHFile", "report backup merge");
            }
            // Both files exist and the report has data, so mergeFile folds its lines into the
            // backup's last package and deletes the report.
            mergeFile(reportFile.getAbsolutePath(), backFile.getAbsolutePath());
        }
        // 备份文件过大时，清空
        long backupSize = backFile.length();
        // A backup still above maxBackupSize after merging is deleted whole, dropping every
        // pending package.
        if (backupSize > GlobalConfig.maxBackupSize) {
            CommonUtil.logWarn("QHFile", "backup file  size is " + backupSize + " max size is "
                + GlobalConfig.maxBackupSize + " delete file ", null);
            FileUtil.deleteFile(backFile);
        }
        return true;
    }

    /**
     * Lists this app's files in the data directory: the base data file, level files whose path
     * starts with dataFilePath and contains "_" (such as "<name>_L1" from getFilePath), and, with
     * a data prefix set, any file starting with dataFilePrefix. Paths are compared lower-cased; a
     * directory that cannot be listed gives an empty list.
     */
    public static List<String> listDataFiles() {
        List<String> files = new ArrayList<String>();
        File logDir = new File(dataFilePath).getParentFile();
        File[] logs = logDir.listFiles();
        if (logs == null) {
            return files;
        }
        for (File f : logs) {
            String fileName = f.getAbsolutePath().toLowerCase(Locale.ENGLISH);
            if (f.isFile() && (fileName.equalsIgnoreCase(dataFilePath)
                || fileName.startsWith(dataFilePath
                .toLowerCase(Locale.ENGLISH)) && fileName.contains("_"))) {
                // 包括带上报级别后缀的文件
                files.add(f.getAbsolutePath());
            } else if (f.isFile() && QHConfig.dataPrefix.length() > 0 &&
                fileName.startsWith(dataFilePrefix.toLowerCase(Locale.ENGLISH))) {
                files.add(f.getAbsolutePath());
            }

        }
        return files;
    }

    /**
     * 返回所有未上报的data文件
     *
     * @return
     */
    public static List<String> listAllDataFiles() {
        // Uses the same selection as listDataFiles but checks the configured prefix with
        // TextUtils.isEmpty. Merging and pendingSize use this list, while the low-storage wipe and
        // the header and field edits use listDataFiles.
        List<String> files = new ArrayList<String>();
        File logDir = new File(dataFilePath).getParentFile();
        File[] logs = logDir.listFiles();
        if (logs == null) {
            return files;
        }

        for (File f : logs) {
            String fileName = f.getAbsolutePath().toLowerCase(Locale.ENGLISH);
            if (f.isFile() && (fileName.equalsIgnoreCase(dataFilePath)
                || fileName.startsWith(dataFilePath
                .toLowerCase(Locale.ENGLISH)) && fileName.contains("_"))) {
                // 包括带上报级别后缀的文件
                files.add(f.getAbsolutePath());
            } else if (f.isFile() && !TextUtils.isEmpty(QHConfig.dataPrefix)
                && fileName.startsWith(dataFilePrefix.toLowerCase(Locale.ENGLISH))) {
                // 包括带前缀的数据文件
                files.add(f.getAbsolutePath());
            }
        }
        return files;
    }

    /**
     * 当天是否已上报过.
     *
     * @return
     */
    public static boolean hasSentToday(Context context) {
        // True when the date TimeCache keeps under the LastSendDate key is the same day; decides
        // whether the low-storage report is still due.
        return TimeCache.isSameDay(context, TimeCache.TimeKey.LastSendDate.name());
    }

    /**
     * 将数据写入文件，替换文件的最后一行
     *
     * @param path
     * @param data
     * @return
     */
    public static boolean appendToFile(final String path, String data) throws IOException {
        // Replaces the last line instead of appending: callers that need a new line pass the old
        // last line, "\n" and the new one, as appendReport does.
        CommonUtil.logDebug("QHFile", "\u5199\u5165\u6570\u636e\uff1a" + data);

        long freeSize = FileUtil.getFreeSpace();
        // At or below minStorageSize of free space the data is dropped and false is returned.
        if (freeSize <= GlobalConfig.minStorageSize) {// 存储空间不足时，抛弃该数据
            if (QHStatAgent.loggingEnabled) {
                CommonUtil.logDebug("QHFile", "SD\u5361\u53ef\u7528\u7a7a\u95f4\u4e0d\u8db3\uff0c\u653e\u5f03\u672c\u6b21\u5199\u5165\u6570\u636e!" + freeSize);
            }
            return false;
        } else {
            try {
                File file = new File(path);
                long fileSize = file.length();
                // A file above maxBackupSize is deleted before writing, so the new data becomes
                // its only content; a failed delete is logged and the write still goes ahead.
                if (fileSize > GlobalConfig.maxBackupSize) {
                    if (QHStatAgent.loggingEnabled) {
                        CommonUtil.logWarn("QHFile", "\u6587\u4ef6\u8d85\u8fc7\u6700\u5927\u9650\u5236\uff0cdeleting" + fileSize, null);
                    }
                    FileUtil.deleteFile(file);
                }
            } catch (Throwable t) {
                CommonUtil.logErrorWithThrowable("QHFile", "\u5220\u9664\u5927\u6587\u4ef6\u5931\u8d25", t);
            }
            LineFile lf = new LineFile(path);
            try {
                lf.replaceLastLine(data.getBytes());
            } finally {
                lf.reset();
            }
            return true;

        }
    }

    /**
     * 将logFile的数据整合，并合并到aimFile中
     *
     * @param logFile
     * @param aimFile
     */
    public static void mergeFile(final String logFile, final String aimFile) {
        // Folds every line of logFile into the last package of aimFile, then deletes logFile,
        // including when some lines failed.
        LineFile srcLF = new LineFile(logFile);
        LineFile destLF = new LineFile(aimFile);
        try {
            CommonUtil.logDebug("QHFile", "\u5171\u6709" + srcLF.getLineCount() + "\u6761\u6570\u636e\u5f85\u5408\u5e76\uff0c\u5f85\u4e0a\u62a5\u6570\u636e" + destLF.getLineCount() + "\u6761");
            int mergeCount = 0;
            boolean newDest = false;
            JSONObject lastDestReport;

            try {
                // 如果待写入的上一个对象达到packageMaxSize时，则新建一个对象
                byte[] lastBytes = destLF.readLastLine();
                if (lastBytes.length >= GlobalConfig.packageMaxSize) {
                    newDest = true;
                    lastDestReport = new JSONObject();
                } else if (lastBytes.length < 35) {
                    lastDestReport = new JSONObject();
                } else {
                    String reportStr = CommonUtil.gunzipDecode(lastBytes);
                    lastDestReport = new JSONObject(reportStr);
                }
            } catch (Throwable t) {
                CommonUtil.logErrorWithThrowable("QHFile", "", t);
                lastDestReport = new JSONObject();
            }
            // 从原文件读取数据，并写入到待上传文件
            for (int i = 0; i < srcLF.getLineCount(); i++) {
                byte[] buff = srcLF.readLine(i);
                try {
                    String msgStr = CommonUtil.gunzipDecode(buff);
                    if (!msgStr.equals("{}") && !msgStr.equals("")) {
                        JSONObject msg = new JSONObject(msgStr);
                        // updateActivities runs before merging so depth and referer follow the
                        // stored session state in line order; it returns true whenever the line
                        // has an "activity" object, which decides below whether the raw line is
                        // recompressed.
                        boolean reset = ReportFileStore.updateActivities(msg);
                        if (mergeJson(msg, lastDestReport)) {
                            mergeCount++;
                            // After a merge the whole target object is recompressed; it goes on a
                            // new line when the previous one was closed, otherwise it replaces the
                            // last line.
                            byte[] contentBytes = CommonUtil.compressAndEncode(lastDestReport.toString());

                            if (newDest) {
                                destLF.appendLine(contentBytes);
                                newDest = false;
                            } else {
                                destLF.replaceLastLine(contentBytes);
                            }
                            // Example with packageMaxSize 1000: a merged object that compresses to
                            // 1200 bytes is written, then the target resets so the next merge
                            // opens a new line.
                            if (contentBytes.length >= GlobalConfig.packageMaxSize) {
                                newDest = true;
                                lastDestReport = new JSONObject();
                            }
                        } else {
                            // Lines that cannot merge (header mismatch, type 1, or type 3 on both
                            // sides) are appended on their own, recompressed first when they carry
                            // an "activity" object so the stored line keeps the new fields.
                            if (reset) {
                                byte[] bytes = CommonUtil.toUtf8Bytes(CommonUtil.compressAndEncodeToString(msg.toString()));
                                buff = bytes;    //更新缓存值
                            }
                            destLF.appendLine(buff);
                            // The appended line becomes the new merge target unless it is already
                            // at packageMaxSize, so following compatible lines extend it.
                            if (buff.length >= GlobalConfig.packageMaxSize) {
                                newDest = true;
                                lastDestReport = new JSONObject();
                            } else {
                                newDest = false;
                                lastDestReport = msg;
                            }
                        }
                        destLF.reload();
                    }
                } catch (Throwable t) {
                    CommonUtil.logErrorWithThrowable("QHFile", "", t);
                }
            }
            // The source file is deleted only after every line has been tried.
            FileUtil.deletePath(logFile);
            CommonUtil.logDebug("QHFile", "\u5b8c\u6210" + mergeCount + "\u6761\u6570\u636e\u7684\u5408\u5e76\uff0c\u5408\u5e76\u540e\u6709" + destLF.getLineCount() + "\u6761");
        } finally {
            srcLF.reset();
            destLF.reset();
        }
    }

    @Override
    public boolean nothingToUpload(Context context) {
        // Without backup or data paths there is nothing to upload.
        if (TextUtils.isEmpty(backupFilePath)) {
            return true;
        }

        if (TextUtils.isEmpty(dataFilePath)) {
            return true;
        }

        File backFile = new File(backupFilePath);
        long pendingSize = pendingSize();
        // No backup and no pending data, or both at or below 35 bytes, counts as empty. Even then,
        // if nothing was sent today and free space is at or below minStorageSize, false is
        // returned, matching the branch in readReportBytes that builds the free-space report.
        if (!backFile.exists() && pendingSize == 0
            || (backFile.length() <= 35 && pendingSize <= 35)) {
            try {
                if (!ReportFileStore.hasSentToday(context)) {
                    long freeSize = FileUtil.getFreeSpace();
                    if (freeSize <= GlobalConfig
                        .minStorageSize) {// 存储空间不足时，当日放弃上报
                        CommonUtil.logDebug("QHFile", "FreeSize=" + freeSize
                            + ",getMinStorageSize=" + GlobalConfig
                            .minStorageSize);
                        return false;
                    }

                }
            } catch (Throwable t) {
                CommonUtil.logErrorWithThrowable("QHFile", "", t);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void clearBackup() {
        // Deletes the whole backup file and every pending package with it; errors are only logged.
        try {
            File backFile = new File(backupFilePath);
            if (backFile.exists()) {
                FileUtil.deleteFile(backFile);
            }
        } catch (Throwable t) {
            CommonUtil.logErrorWithThrowable("QHFile", "", t);
        }
    }

    @Override
    public void flush() {
        // The result of mergeFiles is discarded, so callers are not told about a low-storage wipe.
        mergeFiles();
    }

    /**
     * Fills depth and referer fields in every session array of the "activity" object, continuing
     * from state kept in ActivityStateStore across calls. Returns false only when there is no
     * "activity" object; errors inside are swallowed and still return true.
     */
    public static boolean updateActivities(JSONObject info) {
        if (!info.has("activity")) {
            return false;
        }
        try {
            JSONObject activity = info.getJSONObject("activity");
            String lastSessionId = ActivityStateStore.instance.getString("KEY__UPDATE_ACTIVITIES_INFO__LAST_SESSION_ID");
            boolean hasLastSessionId = false;
            ArrayList<String> otherSessionIdList = null;
            Iterator<String> keys = activity.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The stored last session is handled first so it continues its saved depth; other
                // sessions follow in the order keys() returns, each compared with the one before.
                // Example: stored "s1" and keys "s2" and "s1": "s1" continues, then "s2" clears
                // the stored depth and page name.
                if (lastSessionId == null || !key.equals(lastSessionId)) {
                    if (otherSessionIdList == null) {
                        otherSessionIdList = new ArrayList<>();
                    }
                    otherSessionIdList.add(key);
                } else {
                    hasLastSessionId = true;
                }
            }

            String sessionId = lastSessionId;
            if (hasLastSessionId) {
                updateActivityInfo(info, sessionId, sessionId);
            }

            if (otherSessionIdList != null) {
                String preSessionId = sessionId;
                for (String sessionIdStr : otherSessionIdList) {
                    updateActivityInfo(info, sessionIdStr, preSessionId);
                    preSessionId = sessionIdStr;
                }
            }

        } catch (Throwable t) {
        }
        return true;
    }

    /**
     * Returns null for a null object, a missing "activity" object, or no array under sessionId,
     * since any JSON error is caught.
     */
    public static JSONArray getActivityArray(JSONObject postInfo, String sessionId) {
        try {
            if (postInfo == null) {
                return null;
            }

            if (!postInfo.has("activity")) {
                return null;
            }
            JSONObject activity = postInfo.getJSONObject("activity");
            return activity.getJSONArray(sessionId);
        } catch (Throwable t) {
            return null;
        }
    }

    public static void updateActivityInfo(JSONObject postInfo, String sessionId, String preSessionId) throws JSONException {
        if (sessionId == null) {
            return;
        }
        JSONArray jsonArray = getActivityArray(postInfo, sessionId);
        if (jsonArray == null) {
            return;
        }

        // Moving to a different session clears the stored depth and last page name before this
        // session's pages are numbered.
        if (preSessionId != null && !sessionId.equals(preSessionId)) {
            ActivityStateStore.instance.put("KEY__UPDATE_ACTIVITIES_INFO__DEPTH", null);
            ActivityStateStore.instance.put("KEY__UPDATE_ACTIVITIES_INFO__LAST_PRE_PAGE_NAME", null);
        }

        ActivityStateStore.instance.put("KEY__UPDATE_ACTIVITIES_INFO__LAST_SESSION_ID", sessionId);


        // Local counter used when no depth is stored; after each page it is incremented and saved,
        // so later calls continue the count.
        long depth = 1;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject statJson = jsonArray.getJSONObject(i);
            JSONObject extJson = null;
            if (statJson.has("ext")) {
                extJson = statJson.getJSONObject("ext");
            }

            // Entries that already have ext.depths are skipped, leaving those entries and the
            // stored state untouched when a line is processed twice.
            if (extJson == null || !extJson.has("depths")) {
                String lastPrePageName = ActivityStateStore.instance.getString(
                    "KEY__UPDATE_ACTIVITIES_INFO__LAST_PRE_PAGE_NAME");
                if (lastPrePageName != null) {
                    statJson.put("referer", lastPrePageName);
                }

                Long depthL = ActivityStateStore.instance.getLong("KEY__UPDATE_ACTIVITIES_INFO__DEPTH");
                if (depthL != null) {
                    depth = depthL.longValue();
                }

                if (extJson == null) {
                    extJson = new JSONObject();
                    statJson.put("ext", extJson);
                }
                extJson.put("depths", depth);

                if (statJson.has("activities")) {
                    String pageName = statJson.getString("activities");
                    ActivityStateStore.instance.put("KEY__UPDATE_ACTIVITIES_INFO__LAST_PRE_PAGE_NAME", pageName);
                }

                // Example, with no depth or page name stored, pages A, B, C: A gets depths 1 and
                // no referer, B gets depths 2 and referer A, C gets depths 3 and referer B, and 4
                // is stored.
                depth++;
                ActivityStateStore.instance.put("KEY__UPDATE_ACTIVITIES_INFO__DEPTH", depth);
            }
        }
    }


    /**
     * L5 data goes to the base data file; every other level gets its own file, e.g. L1 gives
     * "<dataFilePath>_L1", which the listing methods pick up through the "_" match.
     */
    public static String getFilePath(QHStatAgent.DataUploadLevel level) {
        if (level == QHStatAgent.DataUploadLevel.L5) {
            return dataFilePath;
        } else {
            return dataFilePath + "_" + level.name();
        }
    }

    /**
     * 追加event条目
     */
    @Override
    public synchronized void appendRecord(Context context, String appKey, String eventId, String org, JSONObject event,
                                          QHStatAgent.DataUploadLevel level) {
        // A null org drops the event without writing anything.
        if (org == null) {
            return;
        }
        // synchronized orders threads in this process and the file lock orders other processes,
        // because the read, change and rewrite of the last line must not interleave.
        InterProcessLock lock = InterProcessLock.create(lockPath);
        try {
            lock.lock();
            String filePath = ReportFileStore.getFilePath(level);
            JSONObject origin = ReportFileStore.readReport(filePath, appKey);
            try {
                JSONObject module;
                // Builds origin[eventId][org] as an array of events, e.g. {"ev":{"o":[e1,e2]}},
                // reusing levels that already exist.
                if (origin.has(eventId)) {
                    module = origin.getJSONObject(eventId);
                } else {
                    module = new JSONObject();
                    origin.put(eventId, module);
                }
                JSONArray eventList;
                if (module.has(org)) {
                    eventList = module.getJSONArray(org);
                } else {
                    eventList = new JSONArray();
                    module.put(org, eventList);
                }
                eventList.put(event);
            } catch (Throwable t ) {
                if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                    QHStatAgent.onError(context, CommonUtil.getStackTraceString(t), "dcsdk");
                }
                CommonUtil.logErrorWithThrowable("QHFile", "", t);
            }
            // Written back even when the update above failed, so any header repair done by
            // readReport is still saved.
            ReportFileStore.writeReport(filePath, appKey, origin);
        } catch (Throwable t ) {
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(t), "dcsdk");
            }
            CommonUtil.logErrorWithThrowable("QHFile", "", t);
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    @Override
    public synchronized void putRecord(Context context, String appKey, String key, JSONObject record,
                                       QHStatAgent.DataUploadLevel level) {
        // Same locked read, change and rewrite as appendRecord, but the record goes into a
        // top-level array under key.
        InterProcessLock lock = InterProcessLock.create(lockPath);
        try {
            lock.lock();
            String filePath = ReportFileStore.getFilePath(level);
            JSONObject report = ReportFileStore.readReport(filePath, appKey);
            JsonUtil.appendToArray(report, key, record);
            ReportFileStore.writeReport(filePath, appKey, report);
        } catch (Throwable t ) {
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(t), "dcsdk");
            }
            CommonUtil.logErrorWithThrowable("QHFile", "", t);
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * Adds the current header when missing, compresses the object and replaces the file's last
     * line with it.
     */
    public static boolean writeReport(String path, String appKey, JSONObject reportObject) throws Exception {
        try {
            if (!reportObject.has("header")) {
                reportObject.put("header", HeaderBuilder.getOrCreateHeader(GlobalConfig.appContext, appKey));
            }
        } catch (Throwable t1) {
            CommonUtil.logErrorWithThrowable("QHFile", "", t1);
        }
        String logStr = CommonUtil.compressAndEncodeToString(reportObject.toString());
        // An encoded line at or over packageMaxSize is followed by an encoded empty object on a
        // new line, so the next readReport sees {} and starts a new package. Example:
        // packageMaxSize 1000 and a 1200-character line give the full line plus the empty one.
        if (logStr.length() >= GlobalConfig.packageMaxSize) {
            StringBuilder sb = PathUtil.newBuilder(logStr).append("\n");
            sb.append(CommonUtil.compressAndEncodeToString("{}"));
            logStr = sb.toString();
        }
        return ReportFileStore.appendToFile(path, logStr);
    }

    /**
     * Adds object as a new last line by rewriting the last line as the old last line, a newline
     * and the new encoded object; errors are logged and reported, not thrown.
     */
    public static void appendReport(Context context, JSONObject object, String filePath) {
        try {
            String logStr = CommonUtil.compressAndEncodeToString(object.toString());
            LineFile lineFile = new LineFile(filePath);
            String existLog;
            try  {
                existLog = CommonUtil.bytesToString(lineFile.readLastLine());
            } finally {
                lineFile.reset();
            }
            ReportFileStore.appendToFile(filePath, existLog + "\n" + logStr);
        } catch (Throwable t) {
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(t), "dcsdk");
            }
            CommonUtil.logErrorWithThrowable("QHFile", "", t);
        }
    }

    @Override
    public byte[] readReportBytes(Context context) {
        // Returns the first backup line, the oldest package, as stored encoded bytes; trimRecords
        // removes that same line.
        byte[] data = null;
        LineFile lineFile = null;
        try {
            lineFile = new LineFile(backupFilePath);
            data = lineFile.readLine(0);
            // A first line under 35 bytes holds no usable data. If nothing was sent today and free
            // space is low, a compressed free-space report from ReportJsonFactory is returned.
            // Otherwise the short line is removed when more lines follow and an empty array is
            // returned.
            if (data.length < 35) {
                boolean errorSizeJson = false;
                try {
                    if (!hasSentToday(context)) {
                        long freeSize = FileUtil.getFreeSpace();
                        // 存储空间不足时，添加上报数据
                        if (freeSize <= GlobalConfig.minStorageSize) {
                            CommonUtil.logDebug("QHFile", "FreeSize=" + freeSize
                                + ",getMinStorageSize=" + GlobalConfig.minStorageSize);
                            data = CommonUtil.compressAndEncode(ReportJsonFactory
                                .buildFileSizeJson(context, freeSize).toString());
                            errorSizeJson = true;
                        }
                    }
                } catch (Throwable t) {
                    CommonUtil.logErrorWithThrowable("QHFile", "", t);
                }
                if (!errorSizeJson) {
                    // 去除第一条空记录
                    if (lineFile.getLineCount() > 1) {
                        lineFile.removeFirstLine();
                    }
                    data = new byte[]{};
                }
            }
        } catch (Throwable t) {
            // Any failure yields an empty array.
            CommonUtil.logErrorWithThrowable("QHFile", "", t);
            data = new byte[]{};
        } finally {
            lineFile.reset();
        }
        return data;
    }

    @Override
    public boolean trimRecords() {
        try {
            LineFile lineFile = new LineFile(backupFilePath);
            try {
                return lineFile.removeFirstLine();
            } finally {
                lineFile.reset();
            }
        } catch (Throwable t) {
            CommonUtil.logErrorWithThrowable("QHFile", "", t);
        }
        return false;
    }

    @Override
    public void saveHeader(Context context, final String appKey, JSONObject header, long type,
                           QHStatAgent.DataUploadLevel level) {
        // Records a header for the level's data file under the file lock.
        InterProcessLock lock = InterProcessLock.create(lockPath);
        try {
            lock.lock();
            final String filePath = ReportFileStore.getFilePath(level);
            // Type 1 headers get a line of their own, {header, type:1}, followed by an empty line
            // where later records start; mergeJson also refuses to merge type 1. readReport runs
            // first only for the header and version repair it does on the current last line.
            if (type == 1) {
                ReportFileStore.readReport(filePath, appKey);
                JSONObject info = new JSONObject();
                try {
                    info.put("header", header);
                    info.put("type", type);
                } catch (Throwable t) {
                    CommonUtil.logErrorWithThrowable("QHFile", "", t);
                }
                ReportFileStore.appendReport(context, info, filePath);
                //空行
                ReportFileStore.appendReport(context, new JSONObject(), filePath);
            } else {
                JSONObject origin = ReportFileStore.readReport(filePath, appKey);
                try {
                    // If the current object already has a header, the new header starts a new line
                    // so existing records keep theirs; otherwise it is set on the current object
                    // in place. A type of 0 or less is not stored.
                    if (origin.has("header")) {
                        JSONObject lastInfo = new JSONObject();
                        lastInfo.put("header", header);
                        if (type > 0) {
                            lastInfo.put("type", type);
                        }
                        ReportFileStore.appendReport(context, lastInfo, filePath);
                    } else {
                        origin.put("header", header);
                        if (type > 0) {
                            origin.put("type", type);
                        }
                        ReportFileStore.writeReport(filePath, appKey, origin);
                    }
                } catch (Throwable t) {
                    CommonUtil.logErrorWithThrowable("QHFile", "", t);
                }
                // Type 3 also marks an immediate upload through SPUtils under "type3".
                if (type == 3) {
                    SPUtils.setUploadImmediately(context, "type3");
                }
            }
        } catch (Throwable t) {
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(t), "dcsdk");
            }
            CommonUtil.logErrorWithThrowable("QHFile", "", t);
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    @Override
    public void filterHeaderFields(Context context, String appKey, ControlFlag flags) {
        // Rewrites the last-line header of every data file, removing each field whose flag index
        // is disabled in flags. The object is written back even without a header, and writeReport
        // then gives it the current one.
        InterProcessLock lock = InterProcessLock.create(lockPath);
        try {
            lock.lock();
            for (String path : listDataFiles()) {
                final JSONObject origin = ReportFileStore.readReport(path, appKey);
                if (origin.has("header")) {
                    JSONObject head = origin.getJSONObject("header");
                    if (!flags.isEnabled(3)) {
                        head.remove("bo");
                    }
                    if (!flags.isEnabled(4)) {
                        head.remove("br");
                    }
                    if (!flags.isEnabled(2)) {
                        head.remove("co");
                    }
                    if (!flags.isEnabled(13)) {
                        head.remove("cp");
                    }
                    if (!flags.isEnabled(9)) {
                        head.remove("im");
                    }
                    if (!flags.isEnabled(6)) {
                        head.remove("u");
                    }
                    if (!flags.isEnabled(10)) {
                        head.remove("la");
                    }
                    if (!flags.isEnabled(15)) {
                        head.remove("lt");
                    }
                    if (!flags.isEnabled(14)) {
                        head.remove("lo");
                    }
                    if (!flags.isEnabled(5)) {
                        head.remove("mf");
                    }
                    if (!flags.isEnabled(0)) {
                        head.remove("mo");
                    }
                    if (!flags.isEnabled(1)) {
                        head.remove("op");
                    }
                    if (!flags.isEnabled(8)) {
                        head.remove("tag");
                    }
                }
                ReportFileStore.writeReport(path, appKey, origin);
            }
        } catch (Throwable t) {
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(t), "dcsdk");
            }
            CommonUtil.logErrorWithThrowable("QHFile", "", t);
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    @Override
    public void removeField(Context context, String appKey, String fid) {
        // Removes the top-level key fid from the current object of every data file, rewriting only
        // files that had it.
        InterProcessLock lock = InterProcessLock.create(lockPath);
        try {
            lock.lock();
            for (String path : listDataFiles()) {
                final JSONObject origin = ReportFileStore.readReport(path, appKey);
                if (origin.has(fid)) {
                    origin.remove(fid);
                    ReportFileStore.writeReport(path, appKey, origin);
                }
            }
        } catch (Throwable t) {
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(t), "dcsdk");
            }
            CommonUtil.logErrorWithThrowable("QHFile", "", t);
        } finally {
            lock.unlock();
            lock.close();
        }
    }
}
