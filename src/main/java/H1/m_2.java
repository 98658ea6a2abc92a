package H1;

// Stand-in for kotlin.jvm.internal.Ref.LongRef under its R8 name (element is g).
public final class m_2 {
    public long g;
}
