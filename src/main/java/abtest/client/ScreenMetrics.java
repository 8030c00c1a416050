package abtest.client;

/**
 * Mutable holder for an intent's data string and one display's density and pixel size.
 */
public final class ScreenMetrics {
   public String dataString;
   public float density;
   public int width;
   public int height;
}
