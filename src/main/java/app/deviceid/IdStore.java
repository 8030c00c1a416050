/*
 * Static helpers shared by the plugin host and the device-ID cache, with no instances and state
 * kept only in static fields. They cover file copy, move and delete, stream reads and writes, and
 * SharedPreferences access, where the file name depends on the current process name or an app key.
 * They also hold reflection lookups, Kotlin coroutine and collection support routines, and plugin
 * lookup with binder and intent forwarding through H.d(). The host fields (hostState, application,
 * baseContext, hostPackage, mainProcessName) must be assigned before the plugin helpers that read
 * them run. The encrypted JSON cache is reached through putCacheValue, getCacheValue and
 * saveCacheValue, which read the whole file, change one key and write it back via a temp file and
 * a rename under the "Device_File" lock.
 */
package app.deviceid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import app.util.ContextHolder;
import app.util.FilterHolder;
import b.d.d.H;
import b.d.d.K;
import b.d.d.L;
import b.d.d.P;
import b.d.d.Y;
import b.d.d.v;
import b.d.d.x;

import c.b.h;

import com.qihoo.sdk.qhdeviceid.QHDevice;
import com.qihoo.sdk.report.abtest.ABTestLog;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo360.i.Factory;
import com.qihoo360.loader2.PluginBinderInfo;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;

import d.a.E;
import d.a.J;
import d.a.M;
import d.a.a.D;
import d.a.ca;
import d.a.o;
import d.a.ua;
import d.a.va;
import d.a.y;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;
import kotlin.internal.PlatformImplementationsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;
import kotlin.sequences.ConstrainedOnceSequence;
import kotlin.sequences.Sequence;
import kotlinx.coroutines.CoroutineExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every field below is process-wide state that any caller can see or
 * overwrite.
 */
public class IdStore {
    /**
     * Filled on the first getSdkDir call and reused afterwards; nothing resets it.
     */
    public static String sdkDir;
    /**
     * Together with setPermissionsMethod, caches the reflective lookup done by setPermissions so
     * the class and method are resolved at most once.
     */
    public static Class<?> fileUtilsClass;
    public static Method setPermissionsMethod;
    /**
     * Created on first use by fetchBinder, and filled only when RePlugin.a.g is set. Keys have the
     * form "binderClz:plugin" and values hold the call stack of that request, one frame per line.
     */
    public static volatile HashMap<String, String> stackTraces;
    public static Context hostContext;
    /**
     * Read by getPluginRegistry and launchActivity without a null check, so it must be set before
     * either runs.
     */
    public static P hostState;
    @SuppressLint("StaticFieldLeak")
    public static Application application;
    public static Map<?, ?> registry;
    public static ArrayList<WeakReference<Activity>> activityRefs;
    /**
     * Context handed to the plugin lock file that loadPluginInfo creates for "p-n-" plugin files.
     */
    public static Context baseContext;
    public static String label;
    public static int state;
    /**
     * Compared by resolveComponent against a component's package to decide whether the component
     * needs rewriting.
     */
    public static String hostPackage;
    /**
     * Lowercased by resolvePluginType, so it must be non-null whenever that method reaches the
     * comparison with a non-empty name.
     */
    public static String mainProcessName;
    public static boolean debugEnabled;
    public static boolean initialized;

    /**
     * A block that is already a BaseContinuationImpl builds its own continuation. Any other block is
     * wrapped in b_2 when the completion's context is the empty one, and in c_2 otherwise.
     */
    public static final <R, T> Continuation<Unit> createCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver,
            Continuation<? super T> completion) {
        // The completion check appears twice; both calls test the same argument and pass or fail
        // together.
        Intrinsics.checkNotNullParameter(block, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        Intrinsics.checkNotNullParameter(completion, "completion");
        if (block instanceof BaseContinuationImpl) {
            return ((BaseContinuationImpl) block).create(receiver, completion);
        }
        CoroutineContext context = completion.getContext();
        return context == EmptyCoroutineContext.INSTANCE ? new c.b.a.b_2(completion, block, receiver) : new c.b.a.c_2(completion, context, block, receiver);
    }

    /**
     * Uses the identity hash, so an overridden hashCode has no effect. For example, an identity
     * hash of 255 yields "ff".
     */
    public static final String hexIdentityHash(Object obj) {
        return Integer.toHexString(System.identityHashCode(obj));
    }

    /**
     * Maps a process or plugin name to a numeric type: -1 for an empty or unknown name and -2 for
     * the main process. A name that is neither gets the value stored in b.d.f.b.c.a_2.a under the
     * key derived from the lowercased name.
     */
    public static Integer resolvePluginType(String pn) {
        if (TextUtils.isEmpty(pn)) {
            return -1;
        }
        String pnLower = pn.toLowerCase();
        // Both sides are lowercased, so the marker match ignores case. Any name containing the
        // marker counts as the main process, not just one equal to it.
        if (pnLower.contains(b.d.f.e.a_2.c.toLowerCase())) {
            return -2;
        }
        if (TextUtils.equals(pnLower, mainProcessName.toLowerCase())) {
            return -2;
        }
        // The lookup key comes from a_2.a applied to the lowercased name. When the map has no such
        // key, the name falls through to -1.
        String type = b.d.f.b.c.a_2.a(pn.toLowerCase());
        if (b.d.f.b.c.a_2.a.containsKey(type)) {
            return b.d.f.b.c.a_2.a.get(type);
        }
        return -1;
    }

    /**
     * Parses plugin metadata from a file path and returns null on any failure. A file whose name
     * starts with "p-n-" is guarded by a sibling lock file. For example, "/data/x/p-n-demo.jar"
     * uses "p-n-demo.jar.lock" in "/data/x".
     */
    public static final PluginInfo loadPluginInfo(String pluginFilePath) {
        PluginInfo pluginInfo;
        b.d.c.a.a_2 lock = null;
        try {
            if (pluginFilePath != null) {
                File f = new File(pluginFilePath);
                String pplnDir = f.getName();
                String pplnDirPath = f.getParent();
                // Plugin directories named "p-n-..." are guarded by a lock file
                if (pplnDir.startsWith("p-n-")) {
                    lock = new b.d.c.a.a_2(baseContext, pplnDirPath, pplnDir + ".lock");
                }
            }
            if (lock != null) {
                // The lock is taken before H.d().d reads the file, and the finally block releases
                // it whether parsing succeeded, returned null or threw.
                lock.b();
            }
            // A null path skips the lock and is still passed to H.d().d.
            pluginInfo = H.d().d(pluginFilePath);
            if (pluginInfo != null) {
                RePlugin.a.b.a(pluginInfo);
            }
        } catch (Throwable th) {
            // Every Throwable is logged and turned into a null return, so callers cannot tell a
            // parse error from a missing plugin.
            Log.e("ws001", "mp.pded: " + th.getMessage(), th);
            return null;
        } finally {
            if (lock != null) {
                lock.c();
            }
        }
        return pluginInfo;
    }

    public static void removeSharedValue(String key) {
        // The same per-process file name used by getSharedValue. apply() writes to disk
        // asynchronously, so the removal is visible in memory at once but may not be on disk yet.
        SharedPreferences.Editor editor = ContextHolder.appContext.getSharedPreferences(getSharedDataName("share_data"), 0).edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Checks existence, then directory, then readability, each with its own exception. Only the
     * missing-file case throws FileNotFoundException.
     */
    public static FileInputStream openInputStream(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("File '" + file + "' does not exist");
        }
        if (file.isDirectory()) {
            throw new IOException("File '" + file + "' exists but is a directory");
        }
        if (!file.canRead()) {
            throw new IOException("File '" + file + "' cannot be read");
        }
        return new FileInputStream(file);
    }

    public static FileOutputStream openOutputStream(File file) throws IOException {
        return openOutputStreamMode(file, false);
    }

    /**
     * Sums file lengths through all subdirectories. listFiles returns null for a plain file or an
     * unreadable directory, so those yield 0 rather than their own length.
     */
    public static long sizeOf(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            return 0;
        }
        long size = 0;
        for (File child : files) {
            size += child.isDirectory() ? sizeOf(child) : child.length();
            // Stop on overflow
            if (size < 0) {
                break;
            }
        }
        return size;
    }

    /**
     * Builds a debug label. Instances of d.a.a.g use their own toString, and all others get
     * "toString@hexIdentity".
     */
    public static final String describeContinuation(Continuation<?> continuation) {
        String str;
        if (continuation instanceof d.a.a.g) {
            str = continuation.toString();
        } else {
            Object obj;
            try {
                obj = continuation + "@" + hexIdentityHash(continuation);
            } catch (Throwable th) {
                // If toString throws, the catch stores a failure result instead of a string. When
                // c.d_2.a reports it as non-null, the class name replaces the text, so this method
                // still returns a label.
                obj = failure(th);
            }
            str = (String) (c.d_2.a(obj) != null ? continuation.getClass().getName() + "@" + hexIdentityHash(continuation) : obj);
        }
        return str;
    }

    /**
     * Returns null when the service lookup or query throws. The list from the platform may itself
     * be null, so callers must check for both.
     */
    public static List<ActivityManager.RunningAppProcessInfo> getRunningProcesses(Context context) {
        try {
            return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates the parent directory chain of the given file. A false mkdirs result is accepted when
     * the directory exists afterwards, for example when another thread created it first. An
     * existing parent that is a plain file throws.
     */
    public static void forceMkdirParent(File file) throws IOException {
        File parent = file.getParentFile();
        // A path without a parent, such as a bare file name, needs no directory and is left alone.
        if (parent != null) {
            if (!parent.exists()) {
                if (!parent.mkdirs() && !parent.isDirectory()) {
                    throw new IOException("Unable to create directory " + parent);
                }
            } else if (!parent.isDirectory()) {
                throw new IOException("File " + parent + " exists and is not a directory. Unable to create directory.");
            }
        }
    }

    public static int readUnsignedShort(ByteBuffer buf) {
        // Masks the sign bits off so the result lies in 0..65535. For example, the bytes FF FF
        // read as -1 and become 65535. The buffer position advances by two.
        return buf.getShort() & 65535;
    }

    /**
     * Bridge for a Kotlin default argument. Bit 2 of mask means the caller omitted ignoreCase,
     * which then becomes false.
     */
    public static boolean startsWith(String str, String prefix, boolean ignoreCase, int mask) {
        if ((mask & 2) != 0) {
            ignoreCase = false;
        }
        Intrinsics.checkNotNullParameter(str, "<this>");
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        // The case-insensitive path compares the first prefix.length() characters of str at offset
        // 0.
        return !ignoreCase ? str.startsWith(prefix) : regionMatches(str, 0, prefix, 0, prefix.length(), ignoreCase);
    }

    /**
     * Chooses the editor method from the runtime type of value, and null removes the key. A type
     * not listed, such as Double, writes nothing, yet apply() still runs.
     */
    public static void putPrefValue(String name, Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(getSharedDataName(name), 0).edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Set) {
            // The set is stored as a string set, so its elements are expected to be Strings.
            editor.putStringSet(key, (Set) value);
        } else if (value == null) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Drains the sequence in order into an ArrayList. optimizeReadOnlyList returns the empty list
     * for no elements and a single-element list for one.
     */
    public static final <T> List<T> toList(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        ArrayList destination = new ArrayList<>();
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        Intrinsics.checkNotNullParameter(destination, "destination");
        Iterator<? extends T> it = sequence.iterator();
        while (it.hasNext()) {
            destination.add(it.next());
        }
        return CollectionsKt.optimizeReadOnlyList(destination);
    }

    public static final void throwOnFailure(Object obj) {
        // A success value passes through untouched. A failure rethrows its stored exception
        // unchecked, without wrapping.
        if (obj instanceof Result.Failure) {
            throw rethrow(((Result.Failure) obj).exception);
        }
    }

    /**
     * Returns false for null. A directory has its contents removed first, and errors there are
     * ignored. The final delete() result is returned, so it is false when leftovers keep the
     * directory non-empty.
     */
    public static boolean deleteQuietly(File file) {
        if (file == null) {
            return false;
        }
        try {
            if (file.isDirectory()) {
                deleteDirectory(file);
            }
        } catch (Exception e) {
        }
        try {
            return file.delete();
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * Gives a remainder with the sign of the divisor. For example, floorMod(-7, 3): -7 % 3 is -1,
     * then -1 + 3 = 2. A divisor of 0 throws ArithmeticException.
     */
    public static final int floorMod(int value, int divisor) {
        int remainder = value % divisor;
        return remainder < 0 ? remainder + divisor : remainder;
    }

    /**
     * A missing file is not an error here. Directories are emptied through deleteDirectory before
     * being removed themselves.
     */
    public static void forceDelete(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            if (file.exists()) {
                deleteDirectory(file);
                if (!file.delete()) {
                    throw new IOException("Unable to delete directory " + file + ".");
                }
            }
        } else {
            // Existence is read before delete so a failure can be reported as
            // FileNotFoundException when the file vanished meanwhile, or as IOException otherwise.
            boolean filePresent = file.exists();
            if (!file.delete()) {
                if (!filePresent) {
                    throw new FileNotFoundException("File does not exist: " + file);
                }
                throw new IOException("Unable to delete file: " + file);
            }
        }
    }

    public static final <T> List<T> asList(T[] array) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        // The list is fixed-size and backed by the array, so set() writes through to the array,
        // and add or remove throws UnsupportedOperationException.
        List<T> asList = Arrays.asList(array);
        Intrinsics.checkNotNullExpressionValue(asList, "asList(this)");
        return asList;
    }

    /**
     * Null arguments throw NullPointerException and a missing source throws FileNotFoundException.
     * A directory source or an existing destination throws IOException.
     */
    public static void moveFile(File moveFileFrom, File moveFileTo) throws IOException {
        if (moveFileFrom == null) {
            throw new NullPointerException("Source must not be null");
        } else if (moveFileTo == null) {
            throw new NullPointerException("Destination must not be null");
        } else if (moveFileFrom.exists()) {
            if (moveFileFrom.isDirectory()) {
                throw new IOException("Source '" + moveFileFrom + "' is a directory");
            } else if (moveFileTo.exists()) {
                throw new IOException("Destination '" + moveFileTo + "' already exists");
            } else if (moveFileTo.isDirectory()) {
                throw new IOException("Destination '" + moveFileTo + "' is a directory");
            } else {
                // Fall back to copy and delete when renaming is not possible
                if (!moveFileFrom.renameTo(moveFileTo)) {
                    // The copy keeps the source's modification time. If the source then cannot be
                    // deleted, the copy is removed so the file does not end up in both places.
                    copyFile(moveFileFrom, moveFileTo, true);
                    if (!moveFileFrom.delete()) {
                        deleteQuietly(moveFileTo);
                        throw new IOException("Failed to delete original file '" + moveFileFrom + "' after copy to '" + moveFileTo + "'");
                    }
                }
            }
        } else {
            throw new FileNotFoundException("Source '" + moveFileFrom + "' does not exist");
        }
    }

    /**
     * Splits a Result-style value. A success is returned as is, or wrapped in d.a.p with the
     * handler when one is given. A failure becomes an o marker, which recoverResult turns back
     * into a failure.
     */
    public static final <T> Object wrapResult(Object obj, Function1<? super Throwable, Unit> onCancellation) {
        Throwable exception = c.d_2.a(obj);
        if (exception == null) {
            return onCancellation != null ? new d.a.p(obj, onCancellation) : obj;
        } else {
            return new o(exception, false);
        }
    }

    public static final int modDifference(int first, int second, int modulus) {
        // Difference of two values modulo modulus, always in [0, modulus) for a positive modulus.
        // For example, first=2, second=3, modulus=5 gives floorMod(2 - 3, 5) = 4.
        return floorMod(floorMod(first, modulus) - floorMod(second, modulus), modulus);
    }

    public static final String getSimpleClassName(Object obj) {
        return obj.getClass().getSimpleName();
    }

    public static Object getSharedValue(Context context, String key, Object defaultValue) {
        // Reads from the per-process file that getSharedDataName builds for "share_data". The type
        // of defaultValue decides which getter is used.
        return getSharedValueByName("share_data", context, key, defaultValue);
    }

    public static String getSharedString(Context context, String appKey, String key, String defaultValue) {
        // Reads from the file chosen by getPrefs for appKey, the same file that putSharedValue
        // writes.
        return getPrefs(context, appKey).getString(key, defaultValue);
    }

    public static Object getStaticFieldValue(Class<?> clazz, String name) throws IllegalAccessException {
        // Passes a null target, which only works for static fields. An instance field makes
        // Field.get throw NullPointerException.
        return getFieldValue(clazz, null, name);
    }

    /**
     * Builds a b.c.f.a.a_2 from the SIM operator string. Operator "46001" gives kind 2 carrying
     * number and slot. Every other case gives kind 3 with only requestCode: an empty number, slot
     * -1, an empty operator, or any other operator value.
     */
    public static b.c.f.a.a_2 newOperatorRequest(String number, int slot, int requestCode) {
        try {
            if (number != null && !number.equals("") && slot != -1) {
                // The cast and lookup sit inside the try, so a missing telephony service or any
                // other exception makes the method return null.
                String simOperator = ((TelephonyManager) ContextHolder.appContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
                if (simOperator != null && !simOperator.equals("")) {
                    if (!simOperator.equals("46000") && !simOperator.equals("46002") && !simOperator.equals("46007")) {
                        if (simOperator.equals("46001")) {
                            return new b.c.f.a.a_2(2, number, slot, requestCode);
                        }
                        if (simOperator.equals("46003")) {
                            return new b.c.f.a.a_2(3, requestCode);
                        }
                        return new b.c.f.a.a_2(3, requestCode);
                    }
                    return new b.c.f.a.a_2(3, requestCode);
                }
                return new b.c.f.a.a_2(3, requestCode);
            }
            return new b.c.f.a.a_2(3, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns an o marker back into a failure result. When E.c is set and the continuation is a stack
     * frame, the exception first passes through D.a with that frame.
     */
    public static final <T> Object recoverResult(Object obj, Continuation<? super T> continuation) {
        if (obj instanceof o) {
            Throwable exception = ((o) obj).b_4;
            obj = failure(E.c && continuation instanceof CoroutineStackFrame ? D.a(exception, (CoroutineStackFrame) continuation) : exception);
        }
        return obj;
    }

    public static final <T> Sequence<T> asSequence(Iterator<? extends T> iterator) {
        Intrinsics.checkNotNullParameter(iterator, "<this>");
        c.h.c_2 sequence = new c.h.c_2(iterator);
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        return (Object) sequence instanceof ConstrainedOnceSequence ? sequence : new ConstrainedOnceSequence<>(sequence);
    }

    /**
     * Passes the exception to the context's CoroutineExceptionHandler when there is one, and
     * otherwise to y.a.
     */
    public static final void handleCoroutineException(CoroutineContext context, Throwable exception) {
        try {
            CoroutineExceptionHandler handler = context.get(CoroutineExceptionHandler.c);
            if (handler != null) {
                handler.a(context, exception);
                return;
            }
        } catch (Throwable th) {
            // If the handler itself throws, y.a receives a RuntimeException wrapping the handler's
            // error with the original attached as suppressed. When the handler rethrew the same
            // object, that object goes on unwrapped.
            if (exception != th) {
                RuntimeException wrapped = new RuntimeException("Exception while trying to handle coroutine exception", th);
                addSuppressed(wrapped, exception);
                exception = wrapped;
            }
            y.a(context, exception);
            return;
        }
        y.a(context, exception);
    }

    /**
     * Reads hostState without a null check, so it only works after hostState has been assigned.
     */
    public static final b.d.d.p getPluginRegistry() {
        return hostState.r;
    }

    /**
     * Adding the empty context returns current unchanged.
     */
    public static CoroutineContext plusContext(CoroutineContext current, CoroutineContext context) {
        Intrinsics.checkNotNullParameter(current, "this");
        Intrinsics.checkNotNullParameter(context, "context");
        // The current context is the fold's starting value. Each element of context is merged in
        // through h.b.
        return context != EmptyCoroutineContext.INSTANCE ? context.fold(current, h.b) : current;
    }

    /**
     * Deletes a file or directory tree when it exists. IOException and IllegalArgumentException
     * are printed, while other unchecked exceptions still propagate.
     */
    public static void deleteIgnoringErrors(File file) {
        if (file.exists()) {
            try {
                forceDelete(file);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e2) {
                e2.printStackTrace();
            }
        }
    }

    public static boolean getSharedBoolean(Context context, String appKey, String key, boolean defaultValue) {
        return getPrefs(context, appKey).getBoolean(key, defaultValue);
    }

    /**
     * Delivers an intent to a receiver class inside a plugin. Receivers are cached in receivers
     * under the key "plugin-receiverClass", for example "demo-com.x.MyReceiver", so later calls
     * reuse the same instance.
     */
    public static void callPluginReceiver(String plugin, String receiverClass, HashMap<String, BroadcastReceiver> receivers, Intent intent) {
        if (!TextUtils.isEmpty(plugin) && !TextUtils.isEmpty(receiverClass)) {
            Context context = Factory.queryPluginContext(plugin);
            // A plugin whose context cannot be found is skipped silently.
            if (context == null) {
                return;
            }
            String key = String.format("%s-%s", plugin, receiverClass);
            BroadcastReceiver receiver = null;
            if (receivers != null && receivers.containsKey(key)) {
                receiver = receivers.get(key);
            } else {
                // Instantiate the receiver from the plugin's class loader and cache it
                try {
                    Class clazz = b.d.f.b.e.b_2.a(context.getClassLoader(), receiverClass);
                    if (clazz != null) {
                        // newInstance needs an accessible no-argument constructor. Any failure to
                        // load or create the class is swallowed, so nothing is posted.
                        receiver = (BroadcastReceiver) clazz.newInstance();
                        if (receivers != null) {
                            try {
                                receivers.put(key, receiver);
                            } catch (Throwable e) {
                            }
                        }
                    }
                } catch (Throwable e) {
                }
            }
            if (receiver != null) {
                // The receiver call is wrapped in a task and handed to post, so it is queued
                // rather than run inside this method.
                b.d.f.b.e.a_2 task = new b.d.f.b.e.a_2(receiverClass, receiver, context, intent);
                b.d.e.a.a_2.a.post(task);
            }
        }
    }

    public static void removePluginState(Context context, String pn) {
        // Removes the same "ps-<name>" key that getHostPluginState reads. commit() writes
        // synchronously, unlike the apply() calls elsewhere in this class.
        context.getSharedPreferences("plugins", 0).edit().remove("ps-" + pn).commit();
    }

    /**
     * Returns false only on RemoteException; other exceptions from H.d() propagate.
     */
    public static boolean sendIntent(Intent intent) {
        try {
            H.d().b(null, intent);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the immediate entries of srcDir into destDir through copyFile, keeping their dates.
     * copyFile also creates destDir as the parent of the first copied entry.
     */
    public static void copyDirectory(File srcDir, File destDir) throws IOException {
        checkFileCopy(srcDir, destDir);
        if (srcDir.isDirectory()) {
            String message;
            // Canonical paths are compared so that two different spellings of the same directory
            // are rejected, rather than copying the directory onto itself.
            if (srcDir.getCanonicalPath().equals(destDir.getCanonicalPath())) {
                message = "Source '" + srcDir + "' and destination '" + destDir + "' are the same";
                throw new IOException(message);
            } else if (!destDir.exists() || destDir.canWrite()) {
                File[] files = srcDir.listFiles();
                int length = files.length;
                int i = 0;
                while (i < length) {
                    File file = files[i];
                    // copyFile throws for an entry that is itself a directory, so this loop copies
                    // only flat directories.
                    copyFile(file, new File(destDir, file.getName()), true);
                    i++;
                }
                return;
            } else {
                message = "Destination '" + destDir + "' exists but is read-only";
                throw new IOException(message);
            }
        }
        throw new IOException("Source '" + srcDir + "' exists but is not a directory");
    }

    public static long getSharedLong(Context context, String appKey, String key, long defaultValue) {
        // Pairs with putSharedValue, which stores Integer values as longs, so this getter reads
        // both Integer and Long writes.
        return getPrefs(context, appKey).getLong(key, defaultValue);
    }

    /**
     * Closes a resource after a block ends. With no pending cause, close errors propagate. With
     * one, a close error is attached to the cause as suppressed so the original is not lost.
     */
    public static final void closeAndAddSuppressed(Closeable closeable, Throwable cause) throws IOException {
        if (closeable != null) {
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeException) {
                addSuppressed(cause, closeException);
            }
        }
    }

    /**
     * Returns the last path segment without its extension. For example, "a/b/c.txt" gives "c",
     * "c.txt" gives "c", "a.d/b" gives "b" because the dot lies before the separator, and "a/b"
     * gives "b". Empty or null input is returned as is.
     */
    public static String getBaseName(String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }
        int indexType = string.lastIndexOf(".");
        int index = string.lastIndexOf(File.separator);
        if (index == -1) {
            return indexType != -1 ? string.substring(0, indexType) : string;
        } else {
            if (indexType == -1) {
                return string.substring(index + 1);
            }
            if (index < indexType) {
                return string.substring(index + 1, indexType);
            }
            return string.substring(index + 1);
        }
    }

    /**
     * Skips a null array and null elements. Only IOException is swallowed, so a RuntimeException
     * from close() still escapes and leaves the remaining entries unclosed.
     */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables != null) {
            int i = 0;
            while (i < closeables.length) {
                Closeable closeable = closeables[i];
                if (closeable != null) {
                    try {
                        closeable.close();
                    } catch (IOException e) {
                    }
                }
                i++;
            }
        }
    }

    /**
     * Maps a primitive class to its wrapper, for example int to Integer.class. kClass must be a
     * ClassBasedDeclarationContainer, or the cast throws ClassCastException.
     */
    public static final <T> Class<T> getJavaClass(KClass<T> kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        Class javaClass = ((ClassBasedDeclarationContainer) kClass).getJClass();
        if (!javaClass.isPrimitive()) {
            return javaClass;
        }
        switch (javaClass.getName()) {
            case "boolean":
                return (Class<T>) Boolean.class;
            case "byte":
                return (Class<T>) Byte.class;
            case "char":
                return (Class<T>) Character.class;
            case "double":
                return (Class<T>) Double.class;
            case "float":
                return (Class<T>) Float.class;
            case "int":
                return (Class<T>) Integer.class;
            case "long":
                return (Class<T>) Long.class;
            case "short":
                return (Class<T>) Short.class;
            case "void":
                return (Class<T>) Void.class;
            default:
                return javaClass;
        }
    }

    public static long readUnsignedInt(ByteBuffer buf) {
        return ((long) buf.getInt()) & 4294967295L;
    }

    /**
     * Rebuilds sob from scratch with one copy of each native library in the APK, choosing a
     * supported ABI variant per library name. Libraries with no supported variant are skipped.
     * Returns true even when nothing was copied.
     */
    public static boolean extractNativeLibs(String apkPath, File sob) {
        // The old contents are removed first, so files from an earlier extraction never mix with
        // this one.
        deleteIgnoringErrors(sob);
        ZipFile apkFile = null;
        try {
            apkFile = new ZipFile(apkPath);
            Map<String, ZipEntry> zipEntry = new HashMap<>();
            Map<String, Set<String>> libs = new HashMap<>();
            collectLibEntries(apkFile, zipEntry, libs);
            for (String fileName : libs.keySet()) {
                String supportedLib = findSupportedLib(libs.get(fileName), fileName);
                if (supportedLib != null) {
                    File libPath = new File(sob, fileName);
                    ZipEntry entry = zipEntry.get(supportedLib);
                    InputStream inputStream = null;
                    try {
                        inputStream = apkFile.getInputStream(entry);
                        copyToFile(inputStream, libPath);
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
            return true;
        } catch (Throwable th) {
            // Any failure, including a single library copy, deletes the whole sob directory and
            // returns false, so the directory is either complete or absent.
            deleteIgnoringErrors(sob);
            return false;
        } finally {
            if (apkFile != null) {
                try {
                    apkFile.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads a JSON array of plugin descriptions and registers each entry that matches this device
     * in both target.a and target.e.
     */
    public static final void parseBuiltInPlugins(InputStream source, b.d.d.c_2 target) throws IOException, JSONException {
        JSONArray pluginsJson = new JSONArray(readString(source, b.d.f.h.b_2.a));
        for (int i = 0; i < pluginsJson.length(); i++) {
            JSONObject jo = pluginsJson.getJSONObject(i);
            // Null entries and entries with an empty "name" are skipped. An entry without a "name"
            // key makes getString throw JSONException, which ends the whole parse.
            if (!(jo == null || TextUtils.isEmpty(jo.getString("name")))) {
                PluginInfo pi = PluginInfo.buildFromBuiltInJson(jo);
                if (pi.match()) {
                    target.a(target.a, pi, false);
                    target.a(target.e, pi, false);
                }
            }
        }
    }

    public static final void addSuppressed(Throwable throwable, Throwable exception) {
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Throwable.addSuppressed rejects a throwable suppressing itself with
        // IllegalArgumentException, so that case is skipped.
        if (throwable != exception) {
            PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(throwable, exception);
        }
    }

    /**
     * Writes are serialized on IdStore.class, and any failure is logged rather than thrown.
     * Integers become longs, so read them with getSharedLong; getInt on such a key throws
     * ClassCastException. Types not listed are stored as toString().
     */
    public static void putSharedValue(Context context, String appKey, String key, Object value) {
        synchronized (IdStore.class) {
            ABTestLog.debug("ABTestSPUtil.put appkey: " + appKey + " key: " + key + " value: " + value);
            try {
                SharedPreferences.Editor editor = getPrefs(context, appKey).edit();
                if (value == null) {
                    // Putting a null string has the same effect as removing the key.
                    editor.putString(key, null);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    // Integers are stored as longs
                    editor.putLong(key, ((Integer) value).intValue());
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else {
                    editor.putString(key, value.toString());
                }
                editor.apply();
            } catch (Throwable e) {
                ABTestLog.error("put", e);
            }
        }
    }

    /**
     * Searches the declared fields of clazz and its superclasses first and makes the first match
     * accessible. It then searches public fields on the interfaces clazz directly implements.
     */
    public static Field findField(Class<?> clazz, String name) {
        Class<?> searchType = clazz;
        while (searchType != null) {
            try {
                Field f = searchType.getDeclaredField(name);
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                return f;
            } catch (NoSuchFieldException e) {
                searchType = searchType.getSuperclass();
            }
        }
        Field match = null;
        for (Class<?> ifc : clazz.getInterfaces()) {
            try {
                Field value = ifc.getField(name);
                // Two interfaces declaring the same name make require throw
                // IllegalArgumentException. When nothing matches, null is returned, and
                // getFieldValue and setFieldValue then throw NullPointerException.
                require(match == null, "Reference to field %s is ambiguous relative to %s; a matching field exists on two or more implemented interfaces.", name, clazz);
                match = value;
            } catch (NoSuchFieldException e2) {
            }
        }
        return match;
    }

    /**
     * Same branching as newOperatorRequest but with kinds 4 and 5. Operator "46001" with a valid
     * number and slot gives kind 4 carrying both, every other case gives kind 5, and any exception
     * gives null.
     */
    public static b.c.f.a.a_2 newOperatorRequestExtended(String number, int slot, int requestCode) {
        try {
            if (number != null && !number.equals("") && slot != -1) {
                String simOperator = ((TelephonyManager) ContextHolder.appContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
                if (simOperator != null && !simOperator.equals("")) {
                    if (!simOperator.equals("46000") && !simOperator.equals("46002") && !simOperator.equals("46007")) {
                        if (simOperator.equals("46001")) {
                            return new b.c.f.a.a_2(4, number, slot, requestCode);
                        }
                        if (simOperator.equals("46003")) {
                            return new b.c.f.a.a_2(5, requestCode);
                        }
                        return new b.c.f.a.a_2(5, requestCode);
                    }
                    return new b.c.f.a.a_2(5, requestCode);
                }
                return new b.c.f.a.a_2(5, requestCode);
            }
            return new b.c.f.a.a_2(5, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the first key, in map iteration order, whose filter list has any filter matching the
     * intent. Returns null when filters is null and "" when nothing matches, so callers can tell
     * the two apart.
     */
    public static String findMatchingFilterKey(Context context, Intent intent, Map<String, List<IntentFilter>> filters) {
        if (filters == null) {
            return null;
        }
        String action = intent.getAction();
        // Resolving the MIME type needs the content resolver for content: URIs, which is why a
        // Context is required.
        String type = intent.resolveTypeIfNeeded(context.getContentResolver());
        Uri data = intent.getData();
        String scheme = intent.getScheme();
        Set<String> categories = intent.getCategories();
        for (Map.Entry<String, List<IntentFilter>> entry : filters.entrySet()) {
            String key = entry.getKey();
            List<IntentFilter> value = entry.getValue();
            if (value == null) {
                continue;
            }
            for (IntentFilter filter : value) {
                // IntentFilter.match returns a negative code when there is no match, and the last
                // argument is only its log tag.
                if (filter.match(action, type, scheme, data, categories, "ComponentList") >= 0) {
                    return key;
                }
            }
        }
        return "";
    }

    /**
     * Returns null unless the continuation is a stack frame and the context holds a va.a element. If
     * a ua frame is found before a J frame or the end of the chain, it receives the context and
     * old value.
     */
    public static final ua<?> findUnconfined(Continuation<?> continuation, CoroutineContext context, Object oldValue) {
        ua undispatched = null;
        if (!(continuation instanceof CoroutineStackFrame)) {
            return null;
        }
        if (context.get(va.a) == null) {
            return null;
        }
        CoroutineStackFrame frame = (CoroutineStackFrame) continuation;
        // Walk the caller frames until an undispatched coroutine is found
        while (!(frame instanceof J)) {
            frame = frame.getCallerFrame();
            if (frame == null) {
                break;
            }
            if (frame instanceof ua) {
                undispatched = (ua) frame;
                break;
            }
        }
        if (undispatched != null) {
            undispatched.a(context, oldValue);
        }
        return undispatched;
    }

    /**
     * Decodes the whole stream into a String in 4096-char reads. The stream is not closed here.
     */
    public static String readString(InputStream inputStream, Charset charset) throws IOException {
        b.d.f.h.c_2 writer = new b.d.f.h.c_2();
        Reader reader = new InputStreamReader(inputStream, b.d.f.h.b_2.a(charset));
        char[] buffer = new char[4096];
        while (true) {
            int read = reader.read(buffer);
            if (-1 == read) {
                return writer.a.toString();
            }
            writer.write(buffer, 0, read);
        }
    }

    /**
     * The runtime type of defaultValue picks the getter. If the stored value has another type, the
     * platform getter throws ClassCastException. A null default reads the key as a string. A
     * default of any other type, such as Double, returns null without reading.
     */
    public static Object getSharedValueByName(String name, Context context, String key, Object defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(getSharedDataName(name), 0);
        if (defaultValue instanceof String) {
            return sharedPreferences.getString(key, (String) defaultValue);
        }
        if (defaultValue instanceof Integer) {
            return sharedPreferences.getInt(key, (Integer) defaultValue);
        }
        if (defaultValue instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultValue);
        }
        if (defaultValue instanceof Float) {
            return sharedPreferences.getFloat(key, (Float) defaultValue);
        }
        if (defaultValue instanceof Long) {
            return sharedPreferences.getLong(key, (Long) defaultValue);
        }
        if (defaultValue instanceof Set) {
            return sharedPreferences.getStringSet(key, (Set) defaultValue);
        }
        if (defaultValue == null) {
            return sharedPreferences.getString(key, null);
        }
        return null;
    }

    @SuppressLint("InlinedApi")
    public static SharedPreferences getPrefs(Context context, String appKey) {
        String fileName = !TextUtils.isEmpty(appKey) ? "abtest_base_sp_filename" + appKey : "abtest_base_sp_filename";
        return GlobalConfig.getSafeContext(context).getSharedPreferences(fileName, 0);
    }

    /**
     * Calls a hidden platform method through reflection and caches the Class and Method in static
     * fields. Returns the method's int result, or -1 when the lookup or the call fails or the
     * result is not an Integer.
     */
    public static int setPermissions(String path, int mode, int uid, int gid) {
        try {
            if (fileUtilsClass == null) {
                fileUtilsClass = Class.forName("android.os.FileUtils");
            }
            if (setPermissionsMethod == null) {
                setPermissionsMethod = findMethod(fileUtilsClass, "setPermissions", String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE);
            }
            Object value = setPermissionsMethod.invoke(null, path, mode, uid, gid);
            if (value instanceof Integer) {
                return (Integer) value;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
        } catch (IllegalAccessException e3) {
            e3.printStackTrace();
        }
        return -1;
    }

    /**
     * Works on fields found anywhere in the superclass chain, including private ones, because
     * findField makes them accessible.
     */
    public static Object getFieldValue(Class<?> clazz, Object target, String name) throws IllegalAccessException {
        return findField(clazz, name).get(target);
    }

    /**
     * Wraps an exception as a Kotlin Result failure value. throwOnFailure later rethrows it and
     * recoverResult produces it.
     */
    public static final Object failure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    public static void setFieldValue(Class<?> clazz, Object target, String name, Object value) throws IllegalAccessException {
        findField(clazz, name).set(target, value);
    }

    /**
     * Indexes the APK's native libraries. zipEntry maps each full entry path to its entry. libs
     * maps a file name to the sorted set of paths holding it, for example "libx.so" to
     * {"lib/arm64-v8a/libx.so", "lib/armeabi-v7a/libx.so"}.
     */
    public static void collectLibEntries(ZipFile apkFile, Map<String, ZipEntry> zipEntry, Map<String, Set<String>> libs) {
        Enumeration<? extends ZipEntry> entries = apkFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String entryName = entry.getName();
            // Entry names containing "../" are dropped, so extraction cannot write outside the
            // target directory.
            if (!entryName.contains("../")) {
                if (entryName.startsWith("lib/") && !entry.isDirectory()) {
                    zipEntry.put(entryName, entry);
                    String libName = new File(entryName).getName();
                    Set<String> libSet = libs.get(libName);
                    if (libSet == null) {
                        // A TreeSet keeps the paths sorted, so findSupportedLib tries ABI folders
                        // in alphabetical order.
                        libSet = new TreeSet();
                        libs.put(libName, libSet);
                    }
                    libSet.add(entryName);
                }
            }
        }
    }

    /**
     * Copies until end of stream without closing either stream. The byte count is kept in a long,
     * so copies over 2 GB still complete fully.
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0L;
        while (true) {
            int read = input.read(buffer);
            if (-1 == read) {
                break;
            }
            output.write(buffer, 0, read);
            count += read;
        }
        // Counts beyond the int range are reported as -1
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    /**
     * The activity is finished first, so it is gone even when a check below fails. The intent must
     * carry a component and the "container:", "plugin:" and "activity:" values, plus a "process:"
     * value that passes x.b.
     */
    public static final void launchActivity(Activity activity, Intent intent) {
        activity.finish();
        try {
            v wd = new v(intent);
            ComponentName targetComponent = wd.a.getComponent();
            String orig = targetComponent != null ? targetComponent.getClassName() : null;
            if (TextUtils.isEmpty(orig)) {
                Log.e("ws001", "f.a f: orig=nul i=" + intent);
                return;
            }
            String container = wd.a("container:");
            if (TextUtils.isEmpty(container)) {
                Log.e("ws001", "f.a f: c=nul i=" + intent);
                return;
            }
            String plugin = wd.a("plugin:");
            if (TextUtils.isEmpty(plugin)) {
                Log.e("ws001", "f.a f: n=nul i=" + intent);
                return;
            }
            String target = wd.a("activity:");
            if (TextUtils.isEmpty(target)) {
                Log.e("ws001", "f.a f: t=nul i=" + intent);
                return;
            }
            int process = wd.a("process:", Integer.MIN_VALUE);
            if (!x.b(process)) {
                Log.e("ws001", "f.a f: p=" + process + " i=" + intent);
                return;
            }
            int count = wd.a("counter:", 0);
            // The counter must lie in 0..9. It is incremented and written back through wd.a before
            // the hand-off, so after ten passes the launch stops here.
            if (count < 0 || count >= 10) {
                Log.e("ws001", "f.a f: ooc c=" + count);
                return;
            }
            count++;
            wd.a(count);
            hostState.q.d.a(activity, intent, orig, container, plugin, target, process);
        } catch (Throwable e) {
            Log.e("ws001", "f.a f: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the intercepted form of a c_2 continuation. Any other continuation is returned
     * unchanged.
     */
    public static final <T> Continuation<T> intercepted(Continuation<? super T> continuation) {
        Intrinsics.checkNotNullParameter(continuation, "<this>");
        c.b.b.a.c_2 impl;
        if (continuation instanceof c.b.b.a.c_2) {
            impl = (c.b.b.a.c_2) continuation;
        } else {
            impl = null;
        }
        if (impl != null) {
            continuation = impl.c_4;
            // The intercepted continuation is cached in c_4, so the interceptor runs at most once
            // per continuation. Without an interceptor the continuation stands for itself.
            if (continuation == null) {
                ContinuationInterceptor interceptor = impl.getContext().get(ContinuationInterceptor.Key);
                if (interceptor == null) {
                    continuation = impl;
                } else {
                    continuation = interceptor.interceptContinuation(impl);
                }
                impl.c_4 = (Continuation<Object>) continuation;
            }
        }
        return (Continuation<T>) continuation;
    }

    /**
     * Clears the FINAL bit in the field's "modifiers" slot.
     * Accessibility of that slot is restored afterwards. Lookup and access failures are ignored,
     * so the field may stay final.
     */
    public static void removeFinalModifier(Field field) {
        // A null field throws IllegalArgumentException before any reflection runs.
        require(field != null, "The field must not be null");
        try {
            if (Modifier.isFinal(field.getModifiers())) {
                Field modifiersField = Field.class.getDeclaredField("modifiers");
                boolean accessFlag = !modifiersField.isAccessible();
                if (accessFlag) {
                    modifiersField.setAccessible(true);
                }
                try {
                    modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                } finally {
                    if (accessFlag) {
                        modifiersField.setAccessible(false);
                    }
                }
            }
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e2) {
        }
    }

    /**
     * Returns the stored "st" value for a plugin, or 0 when there is no entry. A value of -1 for
     * ver accepts any version, and any other ver must equal the stored "ver".
     */
    public static int getHostPluginState(String plugin, int ver) {
        SharedPreferences sp = application.getSharedPreferences("plugins", 0);
        K obj = null;
        String v = sp.getString("ps-" + plugin, null);
        if (!TextUtils.isEmpty(v)) {
            try {
                obj = new K(v);
            } catch (JSONException e) {
                // An entry that is not valid JSON is deleted so later calls do not fail on it
                // again. This call then returns 0.
                removePluginState(application, plugin);
            }
        }
        if (obj == null) {
            return 0;
        }
        if (ver != -1 && obj.a.optInt("ver") != ver) {
            return 0;
        }
        return obj.a.optInt("st");
    }

    /**
     * Formats the message with String.format only when the check fails, so a passing check costs
     * no formatting.
     */
    public static void require(boolean requirement, String message, Object... messageArgs) {
        if (!requirement) {
            throw new IllegalArgumentException(String.format(message, messageArgs));
        }
    }

    /**
     * Picks the first path in the set whose ABI folder is in the supported list. For example, path
     * "lib/arm64-v8a/libx.so" with libName "libx.so" gives ABI "arm64-v8a". Returns null for a
     * null or empty set, or when no ABI matches.
     */
    public static String findSupportedLib(Set<String> libs, String libName) {
        if (libs == null || libs.size() <= 0) {
            return null;
        }
        String[] supported;
        if (Y.b()) {
            supported = b.d.d.b_2.c;
        } else {
            supported = b.d.d.b_2.b;
        }
        // binarySearch needs a sorted array. Sorting happens in place on the shared static array
        // each call.
        Arrays.sort(supported);
        // Pick the first entry whose ABI directory is supported
        for (String path : libs) {
            String abi = path.replaceFirst("lib/", "").replace("/" + libName, "");
            if (!TextUtils.isEmpty(abi)) {
                if (Arrays.binarySearch(supported, abi) >= 0) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Reads the first line as a long. An empty line, an unparsable value or an I/O error all give
     * 0. Both the wrapper and the stream are closed.
     */
    public static long readLongLine(InputStream is) {
        long v = 0;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(is);
            String str = dis.readLine();
            if (!TextUtils.isEmpty(str)) {
                v = Long.parseLong(str);
            }
        } catch (Exception e) {
            v = 0;
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return v;
    }

    /**
     * Opens a file for writing and creates missing parent directories. When append is false,
     * existing content is truncated.
     */
    public static FileOutputStream openOutputStreamMode(File file, boolean append) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            } else if (!file.canWrite()) {
                throw new IOException("File '" + file + "' cannot be written to");
            }
        } else {
            File parent = file.getParentFile();
            // A false mkdirs is accepted when the directory exists anyway, as when another thread
            // created it first.
            if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Directory '" + parent + "' could not be created");
            }
        }
        return new FileOutputStream(file, append);
    }

    /**
     * Resumes a continuation with a task's result, which is a failure when the task state holds an
     * exception and the value from task.c otherwise.
     */
    public static final <T> void dispatchResume(d.a.K<? super T> task, Continuation<? super T> delegate, boolean undispatched) {
        Object taskState = task.b();
        Throwable exception = task.b(taskState);
        Object result;
        if (exception != null) {
            result = failure(exception);
        } else {
            result = task.c(taskState);
        }
        if (undispatched) {
            d.a.a.g dispatched = (d.a.a.g) delegate;
            Continuation continuation = dispatched.f;
            Object countOrElement = dispatched.h_3;
            CoroutineContext context = continuation.getContext();
            // In the undispatched path, d.a.a.K.b updates the thread context before resuming. The
            // finally block restores it, unless a ua frame was found and its q() returns false.
            Object oldValue = d.a.a.K.b(context, countOrElement);
            ua completion;
            if (oldValue != d.a.a.K.a) {
                completion = findUnconfined(continuation, context, oldValue);
            } else {
                completion = null;
            }
            try {
                dispatched.f.resumeWith(result);
            } finally {
                if (completion == null || completion.q()) {
                    d.a.a.K.a(context, oldValue);
                }
            }
        } else {
            delegate.resumeWith(result);
        }
    }

    /**
     * Same search order as findField, applied to methods with exactly these parameter types.
     * Returns null when none is found.
     */
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... paramTypes) {
        Class<?> searchType = clazz;
        while (searchType != null) {
            try {
                Method method = searchType.getDeclaredMethod(methodName, paramTypes);
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                return method;
            } catch (NoSuchMethodException e) {
                searchType = searchType.getSuperclass();
            }
        }
        Method match = null;
        for (Class<?> ifc : clazz.getInterfaces()) {
            try {
                Method iface = ifc.getMethod(methodName, paramTypes);
                require(match == null, "Reference to field %s is ambiguous relative to %s; a matching field exists on two or more implemented interfaces.", methodName, clazz);
                match = iface;
            } catch (NoSuchMethodException e2) {
            }
        }
        return match;
    }

    public static final void sendBinder(b.d.d.k holder) {
        // Passes the holder's stored value through info.b together with its binder. Failures are
        // only logged.
        PluginBinderInfo info = new PluginBinderInfo(4);
        info.b = holder.a;
        try {
            H.d().b(info, holder.b);
        } catch (Throwable e) {
            Log.e("ws001", "mp.r.p.b: " + e.getMessage(), e);
        }
    }

    /**
     * Leaves components of other packages unchanged. A host-package component is renamed into the
     * calling plugin. For example, host "com.host", component (com.host, .Foo) and plugin "demo"
     * give (demo, .Foo).
     */
    public static ComponentName resolveComponent(Context base, ComponentName componentName) {
        if (componentName == null) {
            return null;
        }
        String host = IdStore.hostPackage;
        if (!TextUtils.equals(componentName.getPackageName(), host)) {
            return componentName;
        }
        String pn = Factory.fetchPluginName(base.getClassLoader());
        if (TextUtils.isEmpty(pn)) {
            Log.e("ws001", "pch.iibc: pn is n. n=" + componentName);
        } else if (!TextUtils.equals(pn, "main")) {
            return new ComponentName(pn, componentName.getClassName());
        }
        return componentName;
    }

    /**
     * Case-insensitive matching compares both the uppercase and the lowercase forms, so characters
     * whose uppercase forms differ but whose lowercase forms agree still match.
     */
    public static final boolean regionCharEquals(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upper = Character.toUpperCase(first);
        char upper2 = Character.toUpperCase(second);
        if (upper == upper2 || Character.toLowerCase(upper) == Character.toLowerCase(upper2)) {
            return true;
        }
        return false;
    }

    /**
     * Any name other than empty or "share_data" is returned unchanged. The default name becomes
     * "share_data_" plus the process name, for example "share_data_com.app:push". It stays
     * "share_data" when the process name is empty or the literal "null".
     */
    public static String getSharedDataName(String name) {
        boolean empty = TextUtils.isEmpty(name);
        String defaultName = "share_data";
        if (!empty && !"share_data".equals(name)) {
            return name;
        }
        // The process name is resolved once and cached in FilterHolder.name. Each later call reuses it, and a
        // failed lookup is stored too.
        if (TextUtils.isEmpty(FilterHolder.name)) {
            Context context = ContextHolder.appContext;
            int myPid = android.os.Process.myPid();
            String processName;
            // API 28 and later have Application.getProcessName. Older releases go through
            // b.c.f.k.a with the ActivityThread class and method name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName();
            } else {
                processName = (String) b.c.f.k.a("android.app.ActivityThread", "currentProcessName", null,
                        new Object[0]);
            }
            if (TextUtils.isEmpty(processName)) {
                // Fall back to the process command line
                byte[] bs = null;
                File file = new File("/proc/" + myPid + "/cmdline");
                if (file.exists()) {
                    BufferedInputStream input = null;
                    ByteArrayOutputStream bytes = null;
                    BufferedOutputStream output = null;
                    try {
                        input = new BufferedInputStream(new FileInputStream(file), 8192);
                        bytes = new ByteArrayOutputStream();
                        output = new BufferedOutputStream(bytes, 8192);
                        byte[] buffer = new byte[8192];
                        while (true) {
                            int read = input.read(buffer, 0, 8192);
                            if (read == -1) {
                                break;
                            }
                            output.write(buffer, 0, read);
                        }
                        output.flush();
                        bs = bytes.toByteArray();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (output != null) {
                                output.close();
                            }
                            if (bytes != null) {
                                bytes.close();
                            }
                            if (input != null) {
                                input.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Keep only the leading run of letters, digits, '.' and ':'
                int end;
                // /proc cmdline separates arguments with NUL bytes, so the name ends at the first
                // byte outside the allowed set. For example, "com.app:push\0..." yields
                // "com.app:push".
                for (end = 0; bs != null && end < bs.length; end++) {
                    if ((bs[end] < 97 || bs[end] > 122) && (bs[end] < 65 || bs[end] > 90)
                            && (bs[end] < 48 || bs[end] > 57) && bs[end] != 46 && bs[end] != 58) {
                        bs[end] = 0;
                        break;
                    }
                }
                String cmdline = null;
                try {
                    // When the file was missing or unreadable, bs is null and this line throws.
                    // The catch then leaves cmdline null, which hands the lookup to the
                    // running-process search.
                    cmdline = new String(bs).substring(0, end);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                processName = cmdline;
            }
            if (TextUtils.isEmpty(processName)) {
                // Last resort: look up the current pid among running processes
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
                    if (runningAppProcesses != null) {
                        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                            if (info != null && info.pid == myPid) {
                                processName = info.processName;
                                break;
                            }
                        }
                    }
                }
            }
            FilterHolder.name = processName;
        }
        String currentProcess = FilterHolder.name;
        app.util.Logger.assertTrue(!TextUtils.isEmpty(currentProcess));
        return !TextUtils.isEmpty(currentProcess) && !"null".equals(currentProcess) ? "share_data_" + currentProcess : defaultName;
    }

    /**
     * Same as sendIntent but goes through H.d().a. Only RemoteException becomes false.
     */
    public static boolean sendIntentToHost(Intent intent) {
        try {
            H.d().a(null, intent);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Lists registered plugins once per path, keeping the first one seen in map iteration order.
     * Several names can point to the same file.
     */
    public static final List<PluginInfo> getPluginInfos(boolean clone) {
        ArrayList<PluginInfo> infos = new ArrayList<>();
        Set<String> sets = new HashSet<>();
        // The plugin map is read under its own monitor, so registrations that use the same lock
        // cannot change it mid-iteration.
        synchronized (L.a) {
            for (PluginInfo pi : L.a.values()) {
                String path = pi.getPath();
                if (!sets.contains(path)) {
                    sets.add(path);
                    // Cloning lets callers modify the returned objects without touching the
                    // registered entries.
                    if (clone) {
                        pi = (PluginInfo) pi.clone();
                    }
                    infos.add(pi);
                }
            }
            return infos;
        }
    }

    /**
     * Deletes only the contents, leaving the directory itself. Deletion continues past failures,
     * and the last IOException is thrown at the end.
     */
    public static void deleteDirectory(File directory) {
        try {
            String message;
            if (directory.exists()) {
                if (directory.isDirectory()) {
                    File[] files = directory.listFiles();
                    if (files != null) {
                        IOException exception = null;
                        for (File file : files) {
                            try {
                                forceDelete(file);
                            } catch (IOException ioe) {
                                exception = ioe;
                            }
                        }
                        if (exception != null) {
                            throw exception;
                        }
                        return;
                    }
                    throw new IOException("Failed to list contents of " + directory);
                }
                // A missing path or a plain file throws IllegalArgumentException, and every error
                // leaves through rethrow without being wrapped.
                message = directory + " is not a directory";
                throw new IllegalArgumentException(message);
            }
            message = directory + " does not exist";
            throw new IllegalArgumentException(message);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Bridge for Kotlin default arguments. Mask bit 1 makes onCancelling false and bit 2 makes
     * invokeImmediately true. A non-null superCall is rejected.
     */
    public static M invokeOnCompletionDefault(ca job, boolean onCancelling, boolean invokeImmediately, Function1 handler, int mask, Object superCall) {
        if (superCall != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: invokeOnCompletion");
        }
        return job.a((mask & 1) != 0 ? false : onCancelling, (mask & 2) != 0 ? true : invokeImmediately, handler);
    }

    /**
     * Looks up a plugin by name under the same lock as getPluginInfos. With clone set, the caller
     * gets a copy rather than the registered object.
     */
    public static final PluginInfo getPlugin(String name, boolean clone) {
        PluginInfo pluginInfo;
        synchronized (L.a) {
            pluginInfo = L.a.get(name);
            if (clone && pluginInfo != null) {
                pluginInfo = (PluginInfo) pluginInfo.clone();
            }
        }
        return pluginInfo;
    }

    public static final b.d.d.g queryBinder(String pn, int process, PluginBinderInfo info) throws RemoteException {
        return H.d().a(pn, process, info);
    }

    /**
     * Copies one file's bytes and, when preserveFileDate is set, its modification time. All
     * failures leave through rethrow unchanged.
     */
    public static void copyFile(File srcFile, File destFile, boolean preserveFileDate) throws IOException {
        try {
            checkFileCopy(srcFile, destFile);
            if (srcFile.isDirectory()) {
                throw new IOException("Source '" + srcFile + "' exists but is a directory");
            }
            if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
                throw new IOException("Source '" + srcFile + "' and destination '" + destFile + "' are the same");
            }
            File parentFile = destFile.getParentFile();
            // Missing parent directories of the destination are created. A false mkdirs is
            // accepted when the directory already exists.
            if (parentFile != null && !parentFile.mkdirs() && !parentFile.isDirectory()) {
                throw new IOException("Destination '" + parentFile + "' directory cannot be created");
            }
            if (destFile.exists() && !destFile.canWrite()) {
                throw new IOException("Destination '" + destFile + "' exists but is read-only");
            }
            if (destFile.exists() && destFile.isDirectory()) {
                throw new IOException("Destination '" + destFile + "' exists but is a directory");
            }
            FileInputStream fis = null;
            FileOutputStream fos = null;
            FileChannel input = null;
            FileChannel output = null;
            try {
                fis = new FileInputStream(srcFile);
                fos = new FileOutputStream(destFile);
                input = fis.getChannel();
                output = fos.getChannel();
                long size = input.size();
                long transferred;
                // Transfer in chunks of at most 30 MB
                for (long pos = 0; pos < size; pos += transferred) {
                    long count = size - pos;
                    // For example, a 70 MB file moves in chunks of 30, 30 and 10 MB. A zero-byte
                    // transfer ends the loop, and the length check below then reports the short
                    // copy.
                    transferred = output.transferFrom(input, pos, count > 31457280 ? 31457280 : count);
                    if (transferred == 0) {
                        break;
                    }
                }
            } finally {
                closeQuietly(output, fos, input, fis);
            }
            long srcSize = srcFile.length();
            long destSize = destFile.length();
            if (srcSize != destSize) {
                throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destFile + "' Expected length: " + srcSize + " Actual: " + destSize);
            }
            // The date is set only after the lengths match, so a failed copy never gets the
            // source's date.
            if (preserveFileDate) {
                destFile.setLastModified(srcFile.lastModified());
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Shared argument check for the copy methods: null arguments throw NullPointerException and a
     * missing source throws FileNotFoundException.
     */
    public static void checkFileCopy(File srcFile, File destFile) throws FileNotFoundException {
        if (srcFile == null) {
            throw new NullPointerException("Source must not be null");
        } else if (destFile == null) {
            throw new NullPointerException("Destination must not be null");
        } else if (!srcFile.exists()) {
            throw new FileNotFoundException("Source '" + srcFile + "' does not exist");
        }
    }

    /**
     * Closes both streams on every path. When the copy fails, an error while closing the output is
     * ignored and the original throwable is rethrown.
     */
    public static void copyToFile(InputStream source, File destination) throws IOException {
        try {
            FileOutputStream output = openOutputStream(destination);
            try {
                copy(source, output);
                output.close();
            } catch (Throwable th) {
                try {
                    output.close();
                } catch (IOException e) {
                }
                throw th;
            }
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    public static ContentValues newContentValues(HashMap<String, Object> values) {
        try {
            // ContentValues has a hidden constructor taking a HashMap
            Constructor<ContentValues> declaredConstructor = ContentValues.class.getDeclaredConstructor(HashMap.class);
            declaredConstructor.setAccessible(true);
            return declaredConstructor.newInstance(values);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares length characters starting at the two offsets, using the case-insensitive overload
     * only when ignoreCase is set.
     */
    public static final boolean regionMatches(String str, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        Intrinsics.checkNotNullParameter(other, "other");
        return ignoreCase ? str.regionMatches(ignoreCase, thisOffset, other, otherOffset, length) : str.regionMatches(thisOffset, other, otherOffset, length);
    }

    /**
     * Obtains a plugin binder and wraps it with its class name, plugin and the value the lookup
     * stored in info.b. Returns null when no binder is found or the lookup throws.
     */
    public static final b.d.d.k fetchBinder(String binderClz, int binderId, String plugin) {
        if (RePlugin.a.g) {
            // Remember where each binder was requested from
            String stacks = "";
            for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
                if (!ste.isNativeMethod()) {
                    stacks = stacks + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")\n";
                }
            }
            // The map is created without locking, so concurrent first calls may each create their
            // own map.
            if (stackTraces == null) {
                stackTraces = new HashMap<>();
            }
            stackTraces.put(binderClz + ":" + plugin, stacks);
        }
        PluginBinderInfo info = new PluginBinderInfo(4);
        IBinder target = null;
        try {
            // binderClz and binderId are passed as queryBinder's name and process arguments.
            b.d.d.g binder = queryBinder(binderClz, binderId, info);
            if (binder == null) {
                Log.e("ws001", "mp.f.p.b: s c fail");
                return null;
            }
            target = binder.a(binderClz, plugin);
            if (target != null) {
                H.d().a(info, target);
            }
        } catch (Throwable e) {
            Log.e("ws001", "mp.f.p.b: p=" + info.b, e);
        }
        if (target == null) {
            return null;
        }
        return new b.d.d.k(binderClz, plugin, info.b, target);
    }

    /**
     * Bridge for Kotlin default arguments. Mask bit 2 sets destinationOffset to 0, bit 4 sets
     * startIndex to 0, and bit 8 sets endIndex to source.length. For example, mask 14 copies the
     * whole source to the front of destination.
     */
    public static Object[] copyArray(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex, int mask) {
        if ((mask & 2) != 0) {
            destinationOffset = 0;
        }
        if ((mask & 4) != 0) {
            startIndex = 0;
        }
        if ((mask & 8) != 0) {
            endIndex = source.length;
        }
        Intrinsics.checkNotNullParameter(source, "<this>");
        Intrinsics.checkNotNullParameter(destination, "destination");
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
        return destination;
    }

    /**
     * Returns the only element. An empty array throws NoSuchElementException and a longer one
     * throws IllegalArgumentException.
     */
    public static final char single(char[] chars) {
        Intrinsics.checkNotNullParameter(chars, "<this>");
        switch (chars.length) {
            case 0:
                throw new NoSuchElementException("Array is empty.");
            case 1:
                return chars[0];
            default:
                throw new IllegalArgumentException("Array has more than one element.");
        }
    }

    /**
     * The external directory path is cached after the first call, while ensureDir runs on every
     * call. Any double slash is collapsed, for example when the storage path already ends in "/".
     */
    public static String getSdkDir() {
        if (sdkDir == null) {
            sdkDir = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + QHDevice.externalDirName + "/").replace("//", "/");
        }
        DeviceIdProvider.ensureDir(sdkDir);
        return sdkDir;
    }

    public static String getFilesSdkDir(Context context) {
        // Same role as getSdkDir but in the app's private files directory, so no external storage
        // is needed.
        String dir = context.getFilesDir().getPath() + File.separator + "qhDeviceSDK";
        DeviceIdProvider.ensureDir(dir);
        return dir;
    }

    /**
     * Returns the decrypted content of a cache file, or "" when it is missing, larger than 102400
     * bytes or unreadable. An empty dir means getSdkDir.
     */
    public static String readCachedFile(Context context, String dir, String fileName) {
        if (TextUtils.isEmpty(dir)) {
            dir = getSdkDir();
        }
        File file = new File(dir, fileName);
        if (!file.exists()) {
            return "";
        }
        if (file.length() > 102400) {
            DeviceIdProvider.logError("FileUtils", "\u8d85\u51fa\u5927\u5c0f\u9650\u5236:102400", null);
            // An oversized file is deleted rather than read, so the next write starts fresh.
            file.delete();
            return "";
        }
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        LockFile lockFile = null;
        try {
            // Reads happen under the cross-process "Device_File" lock that writeCacheFile also
            // takes, so a read never sees a half-written file.
            lockFile = LockFile.openLockFile(context, "Device_File");
            lockFile.acquireLock();
            fileInputStream = new FileInputStream(file);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            byteArrayOutputStream.flush();
            String content = AesCrypt.decrypt("PLACEHOLDER_KEY", byteArrayOutputStream.toByteArray());
            DeviceIdProvider.logError("FileUtils", content, null);
            return content;
        } catch (Throwable th) {
            // Unreadable cache files are discarded
            file.delete();
            DeviceIdProvider.logError("FileUtils", "", th);
            return "";
        } finally {
            DeviceIdProvider.closeQuietly(fileInputStream);
            DeviceIdProvider.closeQuietly(byteArrayOutputStream);
            if (lockFile != null) {
                try {
                    lockFile.releaseLock();
                    lockFile.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only 1 and 2 count as valid, and every other value, including 0, does not.
     */
    public static final boolean isValidStatus(int status) {
        return status == 1 || status == 2;
    }

    /**
     * Read-merge-write of one key in "dc_cache_file" under the private files directory. The file
     * lock is taken separately for the read and the write, so only the class monitor keeps the
     * merge whole, and only within this process.
     */
    public static synchronized boolean putCacheValue(Context context, String key, Object value) {
        try {
            String content = readCachedFile(context, getFilesSdkDir(context), "dc_cache_file");
            // An empty or missing cache starts a new object, while content that is not valid JSON
            // throws here and the method returns false.
            JSONObject object = TextUtils.isEmpty(content) ? new JSONObject() : new JSONObject(content);
            object.put(key, value);
            return writeCacheFile(context, getFilesSdkDir(context), "dc_cache_file", object.toString());
        } catch (Throwable e) {
            DeviceIdProvider.logError("FileUtils", "", e);
            return false;
        }
    }

    /**
     * Encrypts content and stores it as fileName in dir, or in getSdkDir when dir is empty.
     * Returns false for an empty fileName and stores "" for null content. The result is whether
     * the final rename succeeded.
     */
    public static boolean writeCacheFile(Context context, String dir, String fileName, String content) {
        if (TextUtils.isEmpty(dir)) {
            dir = getSdkDir();
        }
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        if (content == null) {
            content = "";
        }
        FileOutputStream fileOutputStream = null;
        LockFile lockFile = null;
        try {
            lockFile = LockFile.openLockFile(context, "Device_File");
            lockFile.acquireLock();
            // Write to a temporary file first, then rename it into place
            File file = new File(dir, fileName + "_temp");
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                DeviceIdProvider.logError("FileUtils", "\u5f00\u59cb\u521b\u5efa\u6587\u4ef6" + fileName, null);
                try {
                    file.createNewFile();
                    DeviceIdProvider.logError("FileUtils", "\u6587\u4ef6" + fileName + "\u521b\u5efa\u6210\u529f", null);
                } catch (IOException e) {
                    DeviceIdProvider.logError("FileUtils", "createNewFile", e);
                }
            }
            byte[] encrypt = AesCrypt.encrypt("PLACEHOLDER_KEY", content);
            fileOutputStream = new FileOutputStream(file, false);
            fileOutputStream.write(encrypt);
            fileOutputStream.flush();
            boolean renameTo = file.renameTo(new File(dir, fileName));
            DeviceIdProvider.logError("FileUtils", "file " + file.getAbsolutePath() + " rename is " + renameTo, null);
            return renameTo;
        } catch (Throwable th) {
            DeviceIdProvider.logError("FileUtils", "", th);
            return false;
        } finally {
            DeviceIdProvider.closeQuietly(fileOutputStream);
            if (lockFile != null) {
                try {
                    lockFile.releaseLock();
                    lockFile.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * HashMap capacity for an expected size at load factor 0.75, so the map does not resize while
     * filling. For example, 3 gives 1 + 3/0.75 = 5 and 12 gives 17. Negative sizes come back
     * unchanged, sizes below 3 get +1, and sizes of 2^30 or more give Integer.MAX_VALUE.
     */
    public static final int growCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize >= 1073741824) {
            return Integer.MAX_VALUE;
        }
        return (int) (1.0f + (((float) expectedSize) / 0.75f));
    }

    /**
     * Every failure, including invalid JSON, returns defaultValue. getString also returns
     * non-string JSON values as text.
     */
    public static String getCacheValue(Context context, String key, String defaultValue) {
        try {
            String content = readCachedFile(context, getFilesSdkDir(context), "dc_cache_file");
            if (TextUtils.isEmpty(content)) {
                return defaultValue;
            }
            JSONObject object = new JSONObject(content);
            return object.has(key) ? object.getString(key) : defaultValue;
        } catch (Throwable th) {
            return defaultValue;
        }
    }

    /**
     * Same read-merge-write as putCacheValue, but in the external directory with a caller-chosen
     * file name and String values only. Both methods are static synchronized and so share the
     * class monitor.
     */
    public static synchronized boolean saveCacheValue(Context context, String fileName, String key, String value) {
        try {
            String content = readCachedFile(context, getSdkDir(), fileName);
            JSONObject object;
            if (TextUtils.isEmpty(content)) {
                object = new JSONObject();
            } else {
                object = new JSONObject(content);
            }
            object.put(key, value);
            return writeCacheFile(context, getSdkDir(), fileName, object.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so any throwable, checked or not, leaves without
        // being wrapped. Callers write "throw rethrow(t)" so the compiler sees the branch end.
        throw (T) thrown;
    }
}
