// Stand-in for the Kotlin standard library, kept under its obfuscated name (CombinedContext and the fold that adds a context): only what
// app.deviceid.IdStore uses.
package c.b;

import c.d.a.p;

public final class h implements g {
    /**
     * Adds an element to a context: the element alone onto the empty context, else both.
     */
    public static final p<g, g.a, g> b = new p<g, g.a, g>() {
        @Override
        public g a(g acc, g.a element) {
            return acc == i.a ? element : new h(acc, element);
        }
    };

    public final g left;
    public final g.a element;

    public h(g left, g.a element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public <E extends g.a> E a(g.b_2<E> key) {
        if (element.getKey() == key) {
            @SuppressWarnings("unchecked")
            E found = (E) element;
            return found;
        }
        return left.a(key);
    }

    @Override
    public <R> R a(R initial, p<? super R, ? super g.a, ? extends R> operation) {
        return operation.a(left.a(initial, operation), element);
    }
}
