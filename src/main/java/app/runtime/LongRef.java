package app.runtime;

// Stand-in for kotlin.jvm.internal.Ref.LongRef (element is value).
public final class LongRef {
    public long value;

    public LongRef(long value) {
        this.value = value;
    }
}
