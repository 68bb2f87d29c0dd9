package com.gluonhq.impl.connect.gluoncloud;

import com.gluonhq.connect.gluoncloud.FilterKey;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Filter pattern. Each filter pattern is associated with a FilterKey, a combination of a field name
 * and its possible values in the form of Pattern.
 */
public class FilterPattern {
    private FilterKey key;
    private List<Pattern> patterns;

    public FilterPattern(FilterKey filterKey) {
        this.key = filterKey;
        patterns = new LinkedList<>();
        // Every value is compiled up front; an invalid regular expression throws
        // PatternSyntaxException and no FilterPattern is created.
        for (String p : filterKey.getValues()) {
            patterns.add(Pattern.compile(p));
        }
    }

    public FilterKey getKey() {
        return key;
    }

    /**
     * Returns the internal list, in the order of the key's values.
     */
    public List<Pattern> getPatterns() {
        return patterns;
    }
}
