/*
 * Treats a file as a list of newline-separated records and keeps each record's byte range, so one
 * line can be read, the last line replaced, a line appended or the first line dropped. reload
 * opens the file through BufferedRandomAccessFile, scans it once and fills lineRanges. Every write
 * method ends by calling reset, which closes the file and clears the index. This leaves ready
 * false, so reload must run again before the next read or write.
 */
package com.qihoo.sdk.report.common;

import android.util.Log;

import com.qihoo.sdk.report.QHStatAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 行文件
 * <p/>
 * 根据行号读取数据
 */
public final class LineFile {

    /**
     * Lines longer than 20480 bytes are returned by readLine as an empty array.
     */
    public long maxLineLength = 1024 * 20;

    // 从0为0行，以此累计
    public List<LineRange> lineRanges = new ArrayList<>(64);

    public String path = "";

    /*			       *
     * 用于读取文件的针   *
     * 须与self.path一致 *
     * 					   */
    public BufferedRandomAccessFile file = null;

    /**
     * True only after reload has finished its scan without an exception.
     */
    public boolean ready = false;


    public LineFile(String path) {
        this.path = path;

        reload();
    }

    /**
     * Creates any missing parent directories and the file itself, then indexes it. A range ends at
     * the first \r or \n and excludes that terminator; the next range starts after the \n. For
     * "ab\r\ncd" this gives ranges [0,2) and [4,6).
     */
    public final void reload() {
        CommonUtil.logDebug("LineFile", "reload");
        long offset = 0;
        reset();
        try {

            File targetFile = new File(this.path);
            if (!targetFile.getParentFile().exists()) {
                targetFile.getParentFile().mkdirs();
            }

            if (!targetFile.exists()) {
                CommonUtil.logDebug("LineFile",
                        "开始创建文件" + this.path);

                try {
                    targetFile.createNewFile();
                    CommonUtil.logDebug("LineFile",
                            "文件" + this.path + "创建成功");
                } catch (Throwable e) {
                    CommonUtil.logErrorWithThrowable("LineFile", "", e);
                }
            }

            file = new BufferedRandomAccessFile(path, "rws", (byte) 0);
            offset = file.getFilePointer();

            // first find line-end
            boolean isEnd = true;

            int read;
            while ((read = file.read()) != -1) {
                if (read == '\n'
                        || read == '\r') {
                    if (isEnd) {
                        final long endPoint = file.getFilePointer() - 1;
                        LineRange lineRange = new LineRange(offset, endPoint);
                        lineRanges.add(lineRange);

                        isEnd = false;
                    }
                }

                if (read == '\n') {
                    offset = file.getFilePointer();
                    isEnd = true;// return the end of line
                }
            }

            // A final range is always added, even an empty one: an empty file gives [0,0), and
            // "ab\n" gives [0,2) plus an empty [3,3).
            long endPoint = file.getFilePointer();
            LineRange lineRange = new LineRange(offset, endPoint);
            lineRanges.add(lineRange);

            ready = true;

        } catch (Throwable e) {
            this.ready = false;
            CommonUtil.logErrorWithThrowable("LineFile", "", e);
        }
    }

    /**
     * 当前的数据条数
     */
    public final int getLineCount() {
        // 文件不存在 或者 文件已被去除
        try {
            // Returns 0 when the file is not ready or has zero length; otherwise returns the
            // number of indexed ranges.
            if (!this.ready) {
                if (QHStatAgent.loggingEnabled) {
                    Log.w("LineFile", "isReady=false");
                }
                return 0;
            }

            if (file.length() == 0) {
                return 0;
            }
            return this.lineRanges.size();
        } catch (Throwable e) {
            // 可能是文件不存在 或者 文件已被去除
            CommonUtil.logErrorWithThrowable("LineFile", "", e);
        }
        return 0;
    }

    /**
     * 读取最后一条数据
     */
    public final byte[] readLastLine() {
        // With no lines, index 0 is used; readLine then returns an empty array.
        int idx = getLineCount() - 1;
        if (idx < 0) {
            idx = 0;
        }
        return readLine(idx);
    }

    /**
     * 删除第一条数据
     */
    public final synchronized boolean removeFirstLine() {
        // Removes a single record by copying everything from the start of the second range into
        // path + ".tmp". That copy also drops the terminator after the first line.
        int count = 1; // 只删除第一条数据
        CommonUtil.logDebug("LineFile", "deleteLine: count: " + count);
        if (!ready) {
            CommonUtil.logWarn("LineFile", "isReady=fals", null);
            return false;
        }
        // With one range or none, the whole file is deleted instead of copied.
        if (count >= lineRanges.size()) {
            reset();
            return FileUtil.deleteFile(new File(path));
        }

        long offset;
        offset = lineRanges.get(count).start;

        String tmpFile = path + ".tmp";
        File destFile = new File(tmpFile);
        // 删除可能存在的tmp文件先
        if (destFile.exists()) {
            FileUtil.deleteFile(destFile);
        }

        FileOutputStream destStream = null;
        try {
            // 打开tmp文件
            destFile.createNewFile();
            destStream = new FileOutputStream(destFile, true);

            // 拷贝
            byte[] buffer = new byte[1024];
            int readLen;
            // seek到指定位置
            file.seek(offset);

            // 拷贝余下数据
            while ((readLen = file.read(buffer)) != -1) {
                destStream.write(buffer, 0, readLen);
            }

            File f = new File(path);
            // Succeeds only if the original is deleted and the temporary file is renamed over it.
            if (FileUtil.deleteFile(f) && destFile.renameTo(f)) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("LineFile", "", e);
        } finally {
            try {
                // Runs on every path through the copy, so the file is closed and the index cleared
                // afterwards.
                reset();
                if (destStream != null) {
                    destStream.close();
                }
            } catch (Throwable e) {
                CommonUtil.logErrorWithThrowable("LineFile", "", e);
            }
        }

        return false;
    }

    /**
     * 重置
     */
    public final void reset() {
        try {
            if (file != null) {
                file.close();
                file = null;
            }
            lineRanges.clear();
        } catch (Throwable ignore) {
            //close 至少不能抛出异常
            CommonUtil.logErrorWithThrowable("LineFile", "", ignore);
        }
        ready = false;
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * 添加一条数据
     */
    public final synchronized boolean appendLine(byte[] data) throws IOException {
        CommonUtil.logDebug("LineFile", "appenLine");
        if (!ready) {
            if (QHStatAgent.loggingEnabled) {
                Log.w("LineFile", "isReady=false");
            }
            return false;
        }

        // Writes at the end of the file. A separating \n is added only when the file is non-empty,
        // so the first record has no leading newline and no trailing newline is written.
        file.seek(file.length());
        if (file.length() > 0) {
            // 换行
            file.write('\n');
        }

        file.write(data);
        reset(); // 添加完毕就reset
        return true;
    }

    /**
     * 读取指定位置的一条数据
     *
     * @param line 行号
     */
    public final byte[] readLine(int line) {
        try {
            if (!ready) {
                if (QHStatAgent.loggingEnabled) {
                    Log.w("LineFile", "isReady=false");
                }
                return new byte[0];
            }

            // An index outside the list throws, and the catch below returns an empty array. The
            // bytes returned exclude the line terminator.
            LineRange lineRange = lineRanges.get(line);
            long offset = lineRange.start;
            int length = (int) (lineRange.end - offset);
            if (length > maxLineLength) {
                return new byte[0];
            }
            byte[] buff = new byte[length];
            file.seek(offset);
            file.read(buff, 0, length);

            return buff;

        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("LineFile", "", e);
        }

        return new byte[0];
    }

    /**
     * 替换最新最后一条数据
     *
     * @param data 最新的数据
     * @throws IOException
     */
    public final synchronized boolean replaceLastLine(byte[] data) throws IOException {
        if (!ready) {
            if (QHStatAgent.loggingEnabled) {
                Log.w("LineFile", "isReady=false");
            }
            return false;
        }

        // Truncates the file at the start of the last range and writes data with no trailing
        // newline. An empty index falls back to range 0.
        int idx = getLineCount() - 1;
        if (idx < 0) {
            idx = 0;
        }

        LineRange lineRange = lineRanges.get(idx);
        long offset = lineRange.start;

        file.setLength(offset);
        file.seek(offset);

        file.write(data);
        reset(); // 写完数据就reset
        return true;
    }

    /**
     * Start is the first byte of the line; end is the offset just past its last byte, before any
     * terminator.
     */
    final class LineRange {
        public long start, end;

        public LineRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }
}
