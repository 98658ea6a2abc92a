package ranges;

import java.util.Iterator;

import kotlin.sequences.Sequence;

// Stand-in for kotlin.text.DelimitedRangesSequence: the lines of a text.
public final class MatchSequence implements Sequence {
    private final Sequence lines;

    public MatchSequence(Sequence lines) {
        this.lines = lines;
    }

    @Override
    public Iterator iterator() {
        return lines.iterator();
    }
}
