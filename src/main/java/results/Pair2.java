package results;

import java.util.Objects;

// Stand-in for kotlin.Pair with public fields; t1.b_2 is the same pair under its R8 name.
public class Pair2 {
    public final Object first;
    public final Object second;

    public Pair2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getSecond() {
        return second;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof Pair2 && Objects.equals(first, ((Pair2) o).first) && Objects.equals(second, ((Pair2) o).second);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    @Override
    public final String toString() {
        return "(" + first + ", " + second + ")";
    }
}
