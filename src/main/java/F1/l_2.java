package F1;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

// Stand-in for kotlin's Iterator.asSequence() under its R8 name (kind 2).
public final class l_2 implements Sequence {
    private final Sequence sequence;

    public l_2(int kind, Iterator iterator) {
        this.sequence = SequencesKt.asSequence(iterator);
    }

    @Override
    public Iterator iterator() {
        return sequence.iterator();
    }
}
