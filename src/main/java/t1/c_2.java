package t1;

// Stand-in for kotlin.Result.Failure: the one failure class that b_2.r makes and every check tests.
public final class c_2 implements java.io.Serializable {
    public final Throwable exception;

    public c_2(Throwable exception) {
        this.exception = exception;
    }
}
