package text;

import java.util.regex.Pattern;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import strings.RegexMatch;

// Stand-in for kotlin.text.Regex: pattern is its java.util.regex.Pattern, find(regex, input) its find().
public final class ExportResult {
    private final Regex regex;
    public final Pattern pattern;

    public ExportResult(String pattern) {
        this.regex = new Regex(pattern);
        this.pattern = regex.toPattern();
    }

    public static RegexMatch find(ExportResult regex, CharSequence input) {
        MatchResult match = regex.regex.find(input, 0);
        return match != null ? new RegexMatch(match) : null;
    }
}
