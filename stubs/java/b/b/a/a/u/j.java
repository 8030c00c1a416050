package b.b.a.a.u;

/**
 * Stand-in for Material Components' RelativeCornerSize under its obfuscated name: a corner radius
 * as a fraction of the shape's shorter side.
 */
public class j {

    public final float percent;

    public j(float percent) {
        this.percent = percent;
    }
}
