package H1;

// Stand-in for kotlin.jvm.internal.Ref.ObjectRef under its R8 name (element is h).
public final class n_2 {
    public Object h;
}
