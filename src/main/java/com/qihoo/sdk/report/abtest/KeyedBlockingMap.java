/*
 * A Map in which each key has its own BlockingValue cell: put sets the cell, and get waits on the
 * cell until a value arrives. ABTestProvider uses it so calls for an app key wait until that key's
 * controller exists. Only the lookup, put and size-style methods work; bulk, removal and
 * value-view methods throw UnsupportedOperationException.
 */
package com.qihoo.sdk.report.abtest;

import com.qihoo.sdk.report.common.BlockingValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 阻塞 map：每个 key 对应一个阻塞变量，get 时读取该变量
 */
public final class KeyedBlockingMap<K, V> implements Map<K, V> {
    /**
     * One cell per key. It is public so callers can inspect a cell without the waiting that get
     * does.
     */
    public final Map<K, BlockingValue<V>> cells = new HashMap<K, BlockingValue<V>>();

    /**
     * 返回指定 key 的一个阻塞变量对象
     *
     * @param key 锁定标识key值
     * @return BlockingValue<V>
     */
    private BlockingValue<V> getOrCreateCell(final K key) {
        // Locked so two threads asking for the same new key share one cell; otherwise a put could
        // fill a cell that a waiting reader does not hold.
        synchronized (this) {
            if (!cells.containsKey(key)) {
                BlockingValue<V> cell = new BlockingValue<V>();
                cells.put(key, cell);
                return cell;
            } else {
                return cells.get(key);
            }
        }
    }

    @Override
    public final synchronized void clear() {
        cells.clear();
    }

    @Override
    public final synchronized boolean containsKey(Object key) {
        // Also true for keys that were only read, since get creates their cell.
        return cells.containsKey(key);
    }

    @Override
    public final boolean containsValue(Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Set<Map.Entry<K, V>> entrySet() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final V get(Object key) {
        V value = null;
        try {
            // Reading a key that has not been put creates its cell and waits for a put on it. If
            // the wait is interrupted, null is returned and the interrupt flag is kept.
            BlockingValue<V> cell = getOrCreateCell((K) key);
            value = cell.getValue();
        } catch (InterruptedException e) {
            ABTestLog.error(String.format("error get key:%s", key), e);
            Thread.currentThread().interrupt();
        }

        return value;
    }

    @Override
    public final synchronized boolean isEmpty() {
        return cells.isEmpty();
    }

    @Override
    public final Set<K> keySet() {
        // Returns the live key set of cells, so keys that were read but never put appear too.
        return cells.keySet();
    }

    @Override
    public final V put(K key, V value) {
        BlockingValue<V> cell = getOrCreateCell(key);
        cell.setValue(value);
        return value;
    }

    @Override
    public final void putAll(Map<? extends K, ? extends V> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final V remove(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final synchronized int size() {
        return cells.size();
    }

    @Override
    public final Collection<V> values() {
        throw new UnsupportedOperationException();
    }
}
