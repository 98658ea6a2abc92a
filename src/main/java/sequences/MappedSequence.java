package sequences;

import kotlin.jvm.functions.Function1;

import ranges.MatchSequence;

// Stand-in for kotlin.sequences.TransformingSequence: sequence mapped through transform.
public final class MappedSequence {
    public final MatchSequence sequence;
    public final Function1 transform;

    public MappedSequence(MatchSequence sequence, Function1 transform) {
        this.sequence = sequence;
        this.transform = transform;
    }
}
