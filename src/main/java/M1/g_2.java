package M1;

import java.util.List;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

// Stand-in for kotlin.sequences.SequencesKt.toList.
public final class g_2 {
    public static List S(Sequence sequence) {
        return SequencesKt.toList(sequence);
    }
}
