package F1;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

// Stand-in for kotlin's line and filtering sequences under one R8 name; kind 1 is filter(predicate).
public final class h_2 implements Sequence {
    private final Sequence source;

    public h_2(Sequence source) {
        this.source = source;
    }

    public h_2(Sequence source, Function1 predicate, int kind) {
        this(SequencesKt.filter(source, predicate));
    }

    @Override
    public Iterator iterator() {
        return source.iterator();
    }
}
