/*
 * File and stream helpers for building paths, copying and reading streams, and reading or writing
 * whole files. readFileText and readStreamText go through readStreamBytes, which copies into a
 * byte array with copyStream; copyStream wraps both streams as channels for copyChannel and closes
 * them afterwards, so every stream-based helper consumes and closes the stream it is given.
 * closeAll closes any number of resources, skipping nulls and ignoring IOExceptions.
 * writeBytesAtomic and readTextFromPath report failure through their return values, false or "",
 * rather than by throwing. Each method first asks PatchProxy and returns its result when
 * supported.
 */
package com.qihoo.antispam.util;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

public class IoUtils {
    public static ChangeQuickRedirect changeQuickRedirect;

    public static File join(File parent, String... pathSegments) {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{parent, pathSegments}, null, changeQuickRedirect, true, 320, new Class[]{File.class, String[].class}, File.class);
        if (patchResult.isSupported) {
            return (File) patchResult.result;
        }
        if (parent == null) {
            return null;
        }
        if (pathSegments.length == 0) {
            return parent;
        }
        // Recurses one segment at a time: join(dir, "a", "b") becomes join(dir/a, "b"), then
        // join(dir/a/b) with no segments, which returns that file.
        return join(new File(parent, pathSegments[0]), Arrays.copyOfRange(pathSegments, 1, pathSegments.length));
    }

    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        if (PatchProxy.proxy(new Object[]{inputStream, outputStream}, null, changeQuickRedirect, true, 322, new Class[]{InputStream.class, OutputStream.class}, Void.TYPE).isSupported) {
            return;
        }
        try {
            copyChannel(Channels.newChannel(inputStream), Channels.newChannel(outputStream));
        } finally {
            // Both streams are closed even when copying throws, so callers must not reuse them
            // afterwards.
            closeAll(inputStream, outputStream);
        }
    }

    public static byte[] readStreamBytes(InputStream inputStream) throws IOException {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{inputStream}, null, changeQuickRedirect, true, 323, new Class[]{InputStream.class}, byte[].class);
        if (patchResult.isSupported) {
            return (byte[]) patchResult.result;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            copyStream(inputStream, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } finally {
            // copyStream has already closed both streams, so this closes them a second time; any
            // IOException from that is swallowed.
            closeAll(byteArrayOutputStream, inputStream);
        }
    }

    public static String readStreamText(InputStream inputStream) throws IOException {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{inputStream}, null, changeQuickRedirect, true, 325, new Class[]{InputStream.class}, String.class);
        // new String(byte[]) decodes with the platform default charset.
        return patchResult.isSupported ? (String) patchResult.result : new String(readStreamBytes(inputStream));
    }

    public static void closeAll(Closeable... closeableArr) {
        if (PatchProxy.proxy(new Object[]{closeableArr}, null, changeQuickRedirect, true, 324, new Class[]{Closeable[].class}, Void.TYPE).isSupported) {
            return;
        }
        // Resources close in argument order; a null is skipped, and an IOException from one close
        // does not stop the rest.
        for (Closeable closeable : closeableArr) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException unused) {
                }
            }
        }
    }

    public static String readFileText(File file) throws IOException {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{file}, null, changeQuickRedirect, true, 326, new Class[]{File.class}, String.class);
        if (patchResult.isSupported) {
            return (String) patchResult.result;
        }
        // A missing file gives null here, whereas readTextFromPath gives "" for the same case.
        if (!file.exists()) {
            return null;
        }
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            return new String(readStreamBytes(fileInputStream));
        } finally {
            closeAll(fileInputStream);
        }
    }

    public static void copyChannel(ReadableByteChannel readableByteChannel, WritableByteChannel writableByteChannel) throws IOException {
        if (PatchProxy.proxy(new Object[]{readableByteChannel, writableByteChannel}, null, changeQuickRedirect, true, 330, new Class[]{ReadableByteChannel.class, WritableByteChannel.class}, Void.TYPE).isSupported) {
            return;
        }
        // One 16 KiB buffer is reused for every read.
        ByteBuffer buffer = ByteBuffer.allocateDirect(16384);
        while (readableByteChannel.read(buffer) != -1) {
            ((Buffer) buffer).flip();
            writableByteChannel.write(buffer);
            buffer.compact();
        }
        ((Buffer) buffer).flip();
        // After end of input, bytes still held from a partial write are drained until none remain.
        while (buffer.hasRemaining()) {
            writableByteChannel.write(buffer);
        }
    }

    public static boolean writeBytesAtomic(String filePath, byte[] bytes) {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{filePath, bytes}, null, changeQuickRedirect, true, 331, new Class[]{String.class, byte[].class}, Boolean.TYPE);
        if (patchResult.isSupported) {
            return (Boolean) patchResult.result;
        }
        FileOutputStream fileOutputStream = null;
        try {
            // Write to a temporary file first, then rename it over the target.
            File file = new File(filePath + "_temp");
            // The path needs a directory part: for a bare name such as "data", getParentFile() is
            // null, the call throws, and the method returns false.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening with append set to false truncates a temp file left by an earlier attempt,
            // so no stale bytes survive.
            fileOutputStream = new FileOutputStream(file, false);
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            // The result is what renameTo reports; if the rename fails, the temp file stays on
            // disk.
            return file.renameTo(new File(filePath));
        } catch (Throwable th) {
            // Any exception, including an I/O error, becomes false instead of propagating.
            return false;
        } finally {
            closeAll(fileOutputStream);
        }
    }

    public static String readTextFromPath(String path) {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{path}, null, changeQuickRedirect, true, 332, new Class[]{String.class}, String.class);
        if (patchResult.isSupported) {
            return (String) patchResult.result;
        }
        File file = new File(path);
        if (!file.exists()) {
            return "";
        }
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            fileInputStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                // Reading stops at end of stream, where read returns -1, and also on a read of 0
                // bytes.
                if (read <= 0) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            // toString decodes the collected bytes with the platform default charset.
            return byteArrayOutputStream.toString();
        } catch (Throwable th) {
            // An unreadable file is deleted.
            file.delete();
            return "";
        } finally {
            // fileInputStream is still null if opening the file failed, and closeAll skips it.
            closeAll(fileInputStream, byteArrayOutputStream);
        }
    }
}
