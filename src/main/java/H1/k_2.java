package H1;

// Stand-in for kotlin.jvm.internal.Ref.BooleanRef under its R8 name (element is g).
public final class k_2 {
    public boolean g;

    public k_2() {
    }

    /** R8's merged-constructor form; the argument carries no value. */
    public k_2(int unused) {
    }
}
