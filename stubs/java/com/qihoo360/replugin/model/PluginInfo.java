// Stand-in for the plugin framework that hosts this app (a plugin's description), which is not fetched: only
// what app.deviceid.IdStore uses.
package com.qihoo360.replugin.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class PluginInfo implements Cloneable {
    public final JSONObject json;

    public PluginInfo(JSONObject json) {
        this.json = json;
    }

    public static PluginInfo buildFromBuiltInJson(JSONObject json) {
        return new PluginInfo(json);
    }

    // A plugin is usable when it has a name and a path.
    public boolean match() {
        return !TextUtils.isEmpty(json.optString("name")) && !TextUtils.isEmpty(getPath());
    }

    public String getPath() {
        return json.optString("path");
    }

    @Override
    public Object clone() {
        try {
            return new PluginInfo(new JSONObject(json.toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
