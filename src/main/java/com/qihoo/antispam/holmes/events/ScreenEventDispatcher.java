package com.qihoo.antispam.holmes.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the screen's state changes to its listeners: 0 screen off, 1 screen on, 2 unlocked.
 */
public class ScreenEventDispatcher extends BroadcastReceiver {
    /**
     * An action's index is the code its listeners get, so reordering this array changes the codes.
     */
    private static final String[] ACTIONS = {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT};

    public interface EventCallback {
        void onEvent(int code);
    }

    public final List<EventCallback> listeners = new CopyOnWriteArrayList<>();

    public void addListener(EventCallback listener) {
        listeners.add(listener);
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // SCREEN_ON and SCREEN_OFF reach only receivers registered in code, so this receiver has
        // to be registered here and not in the manifest.
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The code is the action's position in ACTIONS; an action not in the array calls no
        // listener.
        for (int code = 0; code < ACTIONS.length; code++) {
            if (ACTIONS[code].equals(intent.getAction())) {
                for (EventCallback listener : listeners) {
                    listener.onEvent(code);
                }
            }
        }
    }
}
