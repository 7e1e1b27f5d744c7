/*
 * Records text strings with the x,y points they were placed at, so they can be searched later. add
 * keeps only longer strings that contain a letter, and findMatches returns every entry containing
 * the query, ignoring case, in the order added.
 */
package ixtenix.core;

import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChartStringCache {
    public static final int MIN_SEARCH_LENGTH = 3;

    public record StringCacheEntry(String s, Point2D.Float p) {
        @Override
        public String toString() {
            return s;
        }
    }

    private final ArrayDeque<StringCacheEntry> cache = new ArrayDeque<>();
    private final String regex = "[A-Za-z]+";
    private final Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);

    public void clear() {
        cache.clear();
    }

    public void add(String s, float x, float y) {
        // Needs more than MIN_SEARCH_LENGTH characters, so at least 4, and at least one ASCII
        // letter. Backslashes are removed only after this check.
        if (s.length() > MIN_SEARCH_LENGTH) {
            Matcher matcher = pattern.matcher(s);
            if (matcher.find()) {
                s = s.replace("\\", "");
                cache.add(new StringCacheEntry(s, new Point2D.Float(x, y)));
            }
        }
    }

    public List<StringCacheEntry> findMatches(String query) {
        // Both sides are lowercased with the default locale. An empty query matches every entry.
        String q = query.toLowerCase();
        return cache.stream()
                .filter(entry -> entry.s.toLowerCase().contains(q))
                .toList();
    }
}
