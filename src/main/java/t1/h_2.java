package t1;

// Stand-in for kotlin.Unit.INSTANCE under its R8 name.
public final class h_2 {
    public static final kotlin.Unit a = kotlin.Unit.INSTANCE;
}
