package app.plugin;

/**
 * The plugin this code runs in; the host calls itself "main" (see NetCallbackDispatcher).
 */
public class PluginInfo {
    /**
     * Public and non-final, so any code can change the name at runtime.
     */
    public static String name = "main";
}
