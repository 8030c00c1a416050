package com.qihoo.antispam.holmes.tracking;

import com.qihoo.antispam.holmes.cloud.PolicyHolder;
import com.qihoo.antispam.holmes.config.DetectConfig;
import com.qihoo.antispam.holmes.storage.LocalStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the behaviour events EventTracker records, from before init on, until its scheduler
 * callback moves them into the LocalStore the report reads.
 */
public class EventManager {
    private static EventManager instance;

    public DetectConfig config;
    /**
     * A LinkedHashMap keeps keys in first-insert order. Adding under the same key replaces that
     * key's event, so at most one event per key waits. Guarded by the EventManager monitor.
     */
    public final Map<String, String> pending = new LinkedHashMap<>();

    public final PolicyHolder.ResultCallback tracker = new PolicyHolder.ResultCallback() {
        @Override
        public boolean shouldExecute() {
            // Locks the same monitor as the synchronized add, so an add cannot interleave with
            // this check or with the move below.
            synchronized (EventManager.this) {
                return !pending.isEmpty();
            }
        }

        @Override
        public int execute() {
            synchronized (EventManager.this) {
                for (Map.Entry<String, String> e : pending.entrySet()) {
                    LocalStore.save(e.getKey(), e.getValue());
                }
                // Cleared inside the lock. An event added after the move waits for the next run
                // and is not lost.
                pending.clear();
            }
            return 0;
        }

        @Override
        public boolean onResult(Object result) {
            return false;
        }
    };

    /**
     * Created on first use from any thread. Events can be added before init, since add does not
     * read config.
     */
    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    public void init(DetectConfig config) {
        this.config = config;
    }

    public synchronized void add(String key, String event) {
        pending.put(key, event);
    }
}
