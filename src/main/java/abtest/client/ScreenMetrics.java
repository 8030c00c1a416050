package abtest.client;

/**
 * Mutable holder for one display's name, density and pixel size.
 */
public final class ScreenMetrics {
   public String name;
   public float density;
   public int width;
   public int height;
}
