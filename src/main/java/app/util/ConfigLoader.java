/*
 * Lazily loads a Properties set from the bundled asset named conf and serves string lookups from
 * it, with an empty string as the default. Loading happens once, under double-checked locking on
 * the class with a volatile field, so a thread sees either null or a fully loaded set.
 */
package app.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigLoader {
    public static volatile Properties properties;

    public static String getConfigValue(Context context, String key) {
        if (properties == null) {
            synchronized (ConfigLoader.class) {
                if (properties == null) {
                    // Filled in as a local and published only after loading, so no thread can see
                    // a half-loaded set.
                    Properties properties = new Properties();
                    InputStream in = null;
                    try {
                        in = context.getResources().getAssets().open("conf");
                        properties.load(in);
                    } catch (Exception e) {
                        if (Logger.isEnabled()) {
                            Logger.log(ConfigLoader.class.getSimpleName(), "getProperties", e);
                        }
                    } catch (Error e) {
                        if (Logger.isEnabled()) {
                            Logger.log(ConfigLoader.class.getSimpleName(), "getProperties", e);
                        }
                    } finally {
                        if (null != in) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }
                    // Published even when loading failed, leaving an empty set, so a failed load
                    // is not retried and every key then yields the empty default.
                    ConfigLoader.properties = properties;
                }
            }
        }
        return properties.getProperty(key, "");
    }

}
