package strings;

import java.util.AbstractList;
import java.util.List;

// Stand-in for kotlin.text.MatchResult.groupValues: a group that took no part reads as "".
public final class RegexGroups extends AbstractList<String> {
    private final List<String> values;

    public RegexGroups(List<String> values) {
        this.values = values;
    }

    @Override
    public String get(int index) {
        return values.get(index);
    }

    @Override
    public int size() {
        return values.size();
    }
}
