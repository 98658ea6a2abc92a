package strings;

import kotlin.text.MatchResult;

// Stand-in for kotlin.text.MatchResult; groups() is its groupValues.
public final class RegexMatch {
    private final MatchResult match;

    public RegexMatch(MatchResult match) {
        this.match = match;
    }

    public RegexGroups groups() {
        return new RegexGroups(match.getGroupValues());
    }
}
