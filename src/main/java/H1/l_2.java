package H1;

// Stand-in for kotlin.jvm.internal.Ref.IntRef under its R8 name (element is g).
public final class l_2 {
    public int g;

    public l_2() {
    }

    public l_2(int g) {
        this.g = g;
    }
}
