package t1;

// Stand-in for kotlin.Pair under its R8 name (g, h); a results.Pair2, so values cross between the names.
public final class b_2 extends results.Pair2 {
    public final Object g;
    public final Object h;

    public b_2(Object g, Object h) {
        super(g, h);
        this.g = g;
        this.h = h;
    }
}
