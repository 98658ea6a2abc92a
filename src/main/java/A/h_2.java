package A;

// Stand-in for R8's outlined string helpers of kotlin code: e is a data-class hash step, h and q concatenate.
public final class h_2 {
    public static int e(int hash, int factor, String value) {
        return (hash + value.hashCode()) * factor;
    }

    public static String h(String first, String second) {
        return first + second;
    }

    public static String q(String first, String second) {
        return first + second;
    }
}
