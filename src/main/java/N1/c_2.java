package N1;

import java.util.AbstractList;
import java.util.regex.Matcher;

// Stand-in for MatcherMatchResult.groupValues: a group that took no part reads as "".
public final class c_2 extends AbstractList<String> {
    private final Matcher matcher;

    public c_2(Matcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public String get(int index) {
        String group = matcher.group(index);
        return group != null ? group : "";
    }

    @Override
    public int size() {
        return matcher.groupCount() + 1;
    }
}
