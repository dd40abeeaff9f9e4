package text;

import java.util.regex.Matcher;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;

/**
 * A compiled regular expression with the two replace operations the project uses.
 */
public final class TextPattern {

    public final Pattern pattern;

    public TextPattern(String pattern) {
        this(pattern, 0);
    }

    /** flags are java.util.regex.Pattern flags; 0 means none. */
    public TextPattern(String pattern, int flags) {
        this.pattern = Pattern.compile(pattern, flags);
    }

    /** Replaces every match; the replacement follows Matcher.replaceAll ($n is a group). */
    public String replace(CharSequence input, String replacement) {
        return this.pattern.matcher(input).replaceAll(replacement);
    }

    /** Replaces every match with transform's result, inserted literally. */
    public String replace(CharSequence input, Function1<? super MatchResult, ? extends CharSequence> transform) {
        Matcher matcher = this.pattern.matcher(input);
        if (!matcher.find()) {
            return input.toString();
        }
        StringBuilder sb = new StringBuilder(input.length());
        int last = 0;
        do {
            sb.append(input, last, matcher.start());
            sb.append(transform.invoke(matcher.toMatchResult()));
            last = matcher.end();
        } while (matcher.find());
        sb.append(input, last, input.length());
        return sb.toString();
    }
}
