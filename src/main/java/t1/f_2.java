package t1;

// Stand-in for kotlin.Triple under its R8 name (g, h, i).
public final class f_2 implements java.io.Serializable {
    public final Object g;
    public final Object h;
    public final Object i;

    public f_2(Object g, Object h, Object i) {
        this.g = g;
        this.h = h;
        this.i = i;
    }
}
