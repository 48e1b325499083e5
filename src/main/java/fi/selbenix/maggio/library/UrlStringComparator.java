/*
 * Sorts URLs by case-sensitive lexicographic comparison of their text, using Kotlin's
 * compareValues.
 */
package fi.selbenix.maggio.library;

import kotlin.comparisons.ComparisonsKt;

import java.net.URL;
import java.util.Comparator;

// Orders URLs by their string form.
public final class UrlStringComparator<T> implements Comparator {
    @Override
    public final int compare(Object s1, Object s2) {
        return ComparisonsKt.compareValues(((URL) s1).toString(), ((URL) s2).toString());
    }
}
