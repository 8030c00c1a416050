package b.b.a.a.u;

/**
 * Stand-in for Material Components' ShapeAppearanceModel under its obfuscated name: the corner
 * size of a shape.
 */
public class m {

    public final j cornerSize;

    public m(j cornerSize) {
        this.cornerSize = cornerSize;
    }

    /** The same shape with every corner of the given size. */
    public m a(j size) {
        return new m(size);
    }
}
