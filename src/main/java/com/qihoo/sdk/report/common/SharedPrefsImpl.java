/*
 * Implements SharedPreferences over a JSON file in the app cache directory, with one shared
 * instance per name. Construction starts a load thread, and every reader and edit() blocks in
 * awaitLoaded until loadFromFile has parsed the file into the data map under dataLock, set loaded
 * and woken the waiters. Writes collect in an SpEditor's pending map. commit merges them into the
 * live data map and rewrites the whole file under the same lock, while apply hands the editor to a
 * background thread. The outer instance and its editors share the lock, the data map and the file
 * through the static accessors at the end.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import internal.util.text.builder.PathUtil;
import app.report.runtime.SpApplyThread;
import app.report.runtime.SpLoadThread;

@SuppressWarnings("deprecation")
public final class SharedPrefsImpl implements SharedPreferences {
    /**
     * Placeholder value for the listener map, which is used as a weak set.
     */
    public static final Object presentMarker = new Object();
    /**
     * Guards instanceCache, which is created lazily on first use.
     */
    public static final Object instancesLock = new Object();
    public static Map<String,SharedPreferences> instanceCache;
    // 记录写入sp文件的最新内容
    public Map<String,Object> data;
    /**
     * Monitor for data, loaded and listeners; awaitLoaded waits on it and loadFromFile notifies
     * it.
     */
    public final Object dataLock = new Object();
    // 保存sp文件引用
    public File file;
    // 标记当前sp文件内容是否已经加载到内部缓存中。这个标记主要是防止多次调用加载过程  
    public volatile boolean loaded = false;
    // 监听器，当前文件内容发生更新（--注意多进程文件内容的修改以及更新无法检测到，暂时没有相关的更新机制，切记--）
    public final WeakHashMap<OnSharedPreferenceChangeListener, Object> listeners = new WeakHashMap<OnSharedPreferenceChangeListener, Object>();
    
    /**
     * With a null context the constructor returns before setting a file or starting a load, so
     * loaded stays false and any read on that instance waits in awaitLoaded.
     */
    public SharedPrefsImpl(Context context, String filename) {
        
        if (context == null)
            return;
        // 初始化得到sp文件的句柄
        this.file = new File(PathUtil.join(new StringBuilder().append(context.getCacheDir()).append(File.separator)
                .append("qhcache"), File.separator, filename));
        
        // 标记sp文件内容加载到内存的标记恢复位
        loaded = false;
        // 先初始化内容为null， load之后再根据加载结果赋值内容值。
        data = null;
        synchronized (dataLock) {
            loaded = false;
        }
        // 启动加载线程——load操作
        new SpLoadThread(this, "QHSharedPreferencesImpl-load").start();
    }

    
    /**
     * 通过单例得到一个sp文件
     */
    public static SharedPreferences getInstance(Context context, String name) {
        // The whole lookup runs under instancesLock, so two callers asking for the same name get
        // one instance and trigger one load.
        synchronized (instancesLock) {
            if (TextUtils.isEmpty(name)) {
                // An empty or null name maps to this default file.
                name = "qdas_sp_data";
            }
            if (instanceCache == null) {
                instanceCache = new HashMap<String,SharedPreferences>();
            }
            SharedPreferences sp = instanceCache.get(name);
            if (sp == null) {
                // The context is used only when a name is first seen; later calls return the
                // cached instance whatever context they pass.
                sp = new SharedPrefsImpl(context, name);
                instanceCache.put(name, sp);
            }
            return sp;
        }
    }
    
    @Override
    public final boolean contains(String key) {
        synchronized (dataLock) {
            awaitLoaded();
            // Readers hold dataLock for the whole read, so they never see a half-merged commit.
            return data.containsKey(key);
        }
    }
    
    @Override
    public final Editor edit() {
        // The lock is released before the editor is built, because the editor only needs the load
        // to have finished.
        synchronized (dataLock) {
            awaitLoaded();
        }
        return new SpEditor();
    }
    
    @Override
    public final Map<String,?> getAll() {
        synchronized (dataLock) {
            awaitLoaded();
            // Returns a copy, so callers can change it without touching the cache.
            return new HashMap<String,Object>(data);
        }
    }
    
    @Override
    public final boolean getBoolean(String key, boolean defValue) {
        synchronized (dataLock) {
            awaitLoaded();
            Boolean value = (Boolean) data.get(key);
            return value != null ? value : defValue;
        }
    }
    
    @Override
    public final float getFloat(String key, float defValue) {
        synchronized (dataLock) {
            awaitLoaded();
            // A float is saved as a JSON number, which loads back as Double or, for a whole value
            // such as 2.0, as Integer or Long.
            Number value = (Number) data.get(key);
            return value != null ? value.floatValue() : defValue;
        }
    }
    
    @Override
    public final int getInt(String key, int defValue) {
        synchronized (dataLock) {
            awaitLoaded();
            Integer value = (Integer) data.get(key);
            return value != null ? value : defValue;
        }
    }
    
    @Override
    public final long getLong(String key, long defValue) {
        synchronized (dataLock) {
            awaitLoaded();
            Object obj = data.get(key);
            Long value = Long.valueOf(defValue);
            // A whole number that fits in an int loads from JSON as Integer, so a stored 5 comes
            // back as Integer 5 and is widened to 5L; larger values load as Long and are cast
            // directly.
            if (obj instanceof Integer) {
                value = new Long(((Integer) data.get(key)).intValue());
            } else {
                value = (Long) data.get(key);
            }
            // A missing key leaves value null after the cast, so the default is returned.
            return value != null ? value : defValue;
        }
    }
    
    @Override
    public final String getString(String key, String defValue) {
        synchronized (dataLock) {
            awaitLoaded();
            String value = (String) data.get(key);
            return value != null ? value : defValue;
        }
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public final Set<String> getStringSet(String key, Set<String> defValues) {
        synchronized (dataLock) {
            awaitLoaded();
            Set<String> value = (Set<String>) data.get(key);
            return value != null ? value : defValues;
        }
    }
    
    @Override
    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (dataLock) {
            // Listeners are held weakly, so registering one does not keep it reachable.
            listeners.put(listener, presentMarker);
        }
    }
    
    @Override
    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (dataLock) {
            listeners.remove(listener);
        }
    }
    
    /**
     * 保障sp文件内容先load到内存才进行后续操作，提供者loaded和dataLock这个锁
     */
    private void awaitLoaded() {
        // wait() needs the dataLock monitor, so every caller already holds it. The loop rechecks
        // loaded after each wakeup, and an interrupt is ignored so the wait resumes.
        while (!loaded) {
            try {
                CommonUtil.logDebug("QHSharedPreferencesImpl", "is not loaded is waiting");
                dataLock.wait();
            } catch (InterruptedException unused) {
            }
        }
    }
    
    /**
     * 实现数据从文件加载到内存中（将会提供给加载线程进行使用）
     */
    public static void loadFromFile(SharedPrefsImpl sharedPrefsImpl) {
        // The loaded check makes a second call a no-op.
        synchronized (sharedPrefsImpl.dataLock) {
            if (sharedPrefsImpl.loaded)
                return;
            FileInputStream fileInputStream = null;
            try {
                // 判断文件夹是否存在，不存在则自动创建
                if (!sharedPrefsImpl.file.getParentFile().exists()) {
                    sharedPrefsImpl.file.getParentFile().mkdirs();
                }
                
                // 判断sp文件是否存在，不存在则自动创建
                if (!sharedPrefsImpl.file.exists()) {
                    sharedPrefsImpl.file.createNewFile();
                }
                
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                fileInputStream = new FileInputStream(sharedPrefsImpl.file);
                
                int length = 0;
                byte[] buf = new byte[1024];
                // The whole file is read into memory in 1 KB chunks before parsing.
                while ((length = fileInputStream.read(buf)) > 0) {
                    baos.write(buf, 0, length);
                }
                buf = baos.toByteArray();
                baos.close();
                
                // Decoded with the platform default charset, which matches the plain getBytes call
                // that commitChanges writes with.
                String str = new String(buf);
                
                
                // -------------------文件写入JSON到内存------------开始----------
                sharedPrefsImpl.data = new HashMap<String,Object>();
                
                // An empty file gives an empty map and skips parsing.
                if (!TextUtils.isEmpty(str)) {
                    JSONObject jsonObject = new JSONObject(str);
                    Iterator iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        Object value = jsonObject.get(key);
                        if (value instanceof String) {
                            sharedPrefsImpl.data.put(key, (String) value);
                        } else if (value instanceof Integer) {
                            sharedPrefsImpl.data.put(key, (Integer) value);
                        } else if (value instanceof Boolean) {
                            sharedPrefsImpl.data.put(key, (Boolean) value);
                        } else if (value instanceof Float) {
                            sharedPrefsImpl.data.put(key, (Float) value);
                        } else if (value instanceof Long) {
                            sharedPrefsImpl.data.put(key, (Long) value);
                        } else if (value instanceof Double) {
                            // JSON numbers with a fraction come back as Double and are narrowed to
                            // Float, so 0.5 loads as 0.5f and getFloat finds the type that
                            // putFloat stored.
                            sharedPrefsImpl.data.put(key, ((Double) value).floatValue());
                        } else if (value instanceof JSONArray) {
                            // A string set is saved as a JSON array.
                            Set<String> set = new HashSet<String>();
                            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                                set.add(((JSONArray) value).getString(i));
                            }
                            sharedPrefsImpl.data.put(key, set);
                        } else {
                            // Any other JSON type, such as a nested object, makes this cast throw;
                            // the exception is logged and the keys read before it are kept.
                            sharedPrefsImpl.data.put(key, (String) value);
                        }
                    }
                }
            } catch (Exception e) {
                CommonUtil.logErrorWithThrowable("QHSharedPreferencesImpl", "", e);
            } finally {
                CommonUtil.closeQuietly(fileInputStream);
                // The finally block always leaves data non-null and loaded true, and notifyAll
                // wakes every reader blocked in awaitLoaded, even when the file could not be read
                // or parsed.
                if (sharedPrefsImpl.data == null) {
                    sharedPrefsImpl.data = new HashMap<String,Object>();
                }
                sharedPrefsImpl.loaded = true;
                sharedPrefsImpl.dataLock.notifyAll();
            }
        }
    }
    
    /**
     * 编辑器内部实现类
     *
     */
    public final class SpEditor implements Editor {
        // 待提交的编辑内容缓存Map
        public final Map<String,Object> pendingEdits;
        /**
         * Set by clear(); commitChanges empties the target map before applying the pending edits
         * and then resets the flag.
         */
        public boolean clearRequested = false;
        // The data lock, which commitChanges holds while it reads and clears the pending edits.
        public final Object editLock = getDataLock(SharedPrefsImpl.this);
        
        public SpEditor() {
            pendingEdits = new HashMap<String,Object>();
        }

        public SharedPrefsImpl getSp() {
            return SharedPrefsImpl.this;
        }
        
        /**
         * 供后台提交线程调用的提交入口
         */
        @SuppressWarnings("unchecked")
        public static boolean applyChanges(SpEditor editor, Map map) {
            // Static entry point that merges this editor's edits into the given map, writes the
            // file and returns commitChanges' result.
            return editor.commitChanges(map);
        }
        
        /**
         * 内部提交实现方法.
         * 该类中真正的文件持久化方法，整个过程发生在数据锁内。
         * 先进行内存中的内容更新，再根据更新后的内容序列化到文件。
         */
        private boolean commitChanges(Map<String,Object> map) {
            // Holding dataLock through both the merge and the write stops readers and other
            // editors of this instance from seeing or writing a partial state.
            synchronized (getDataLock(SharedPrefsImpl.this)) {
                JSONObject jsonObject = null;
                FileOutputStream fileOutputStream = null;
                try {
                    // The clear runs before the puts, so in one editor clear().putInt("a", 1)
                    // leaves only a=1.
                    if (clearRequested) {
                        if (!map.isEmpty()) {
                            map.clear();
                        }
                        clearRequested = false;
                    }
                    
                    for (Map.Entry<String, Object> en : pendingEdits.entrySet()) {
                        String key = en.getKey();
                        Object value = en.getValue();
                        // The editor itself marks a remove() call, and null comes from putString
                        // or putStringSet with a null value; both delete the key.
                        if (value == this || value == null) {
                            if (map.containsKey(key)) {
                                map.remove(key);
                            }
                        } else {
                            // Only new or changed values are put into the map; an equal value is
                            // left as it is.
                            if (!map.containsKey(key) || (map.containsKey(key) && (map.get(key) == null || !map.get(key).equals(value)))) {
                                map.put(key, value);
                            }
                        }
                    }
                    // Pending edits are dropped here, before the file write; if that write then
                    // fails, the in-memory map already holds the changes and the method returns
                    // false.
                    pendingEdits.clear();
                    // The whole map is serialised each time, and the file is truncated and
                    // rewritten rather than appended to.
                    jsonObject = new JSONObject(map);
                    fileOutputStream = new FileOutputStream(SharedPrefsImpl.getFile(SharedPrefsImpl.this), false);
                    fileOutputStream.write(jsonObject.toString().getBytes());
                    fileOutputStream.flush();
                    return true;
                } catch (Exception e) {
                    // Any failure while building or writing the JSON gives false.
                    return false;
                } finally {
                    CommonUtil.closeQuietly(fileOutputStream);
                }
            
            }
        }
        
        /**
         * Returns at once and reports no result; the write is left to a new SpApplyThread started
         * with this editor, so each apply call starts its own thread.
         */
        @Override
        public final void apply() {
            // 在后台线程中提交
            new SpApplyThread(this).start();
        }
        
        @Override
        public final Editor clear() {
            synchronized (editLock) {
                // Only a flag is set here; the cached data stays untouched until a commit runs.
                clearRequested = true;
                return this;
            }
        }
        
        /**
         * 保证编辑器内容被立即同步到文件中
         */
        @Override
        @SuppressWarnings("unchecked")
        public final boolean commit() {
            // commit merges into the live cached map, not a copy, so readers see the change once
            // the lock is released, and the file write happens on the calling thread.
            Map<String,Object> map = getDataMap(SharedPrefsImpl.this);
            return commitChanges(map);
        }
        
        @Override
        public final Editor putBoolean(String key, boolean value) {
            synchronized (editLock) {
                pendingEdits.put(key, value);
                return this;
            }
        }
        
        @Override
        public final Editor putFloat(String key, float value) {
            synchronized (editLock) {
                pendingEdits.put(key, value);
                return this;
            }
        }
        
        @Override
        public final Editor putInt(String key, int value) {
            synchronized (editLock) {
                pendingEdits.put(key, value);
                return this;
            }
        }
        
        @Override
        public final Editor putLong(String key, long value) {
            synchronized (editLock) {
                pendingEdits.put(key, value);
                return this;
            }
        }
        
        @Override
        public final Editor putString(String key, String value) {
            synchronized (editLock) {
                pendingEdits.put(key, value);
                return this;
            }
        }
        
        @Override
        public final Editor putStringSet(String key, Set<String> values) {
            synchronized (editLock) {
                // The set is copied, so later changes by the caller do not alter the pending edit;
                // a null set removes the key on commit.
                pendingEdits.put(key, (values == null) ? null : new HashSet<String>(values));
                return this;
            }
        }
        
        @Override
        public final Editor remove(String key) {
            synchronized (editLock) {
                // The editor stores itself as the marker value for a removal.
                pendingEdits.put(key, this);
                return this;
            }
        }
    }
    
    /**
     * Returns the live map, not a copy; changes made through it bypass dataLock unless the caller
     * holds that lock.
     */
    public static Map getDataMap(SharedPrefsImpl prefs) {
        return prefs.data;
    }
    
    /**
     * This is the same object as dataLock, so editors synchronise with readers of the outer
     * instance.
     */
    public static Object getDataLock(SharedPrefsImpl prefs) {
        return prefs.dataLock;
    }
    
    public static File getFile(SharedPrefsImpl prefs) {
        return prefs.file;
    }
    
}
