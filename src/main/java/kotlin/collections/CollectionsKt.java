package kotlin.collections;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

// Facade that forwards to the multifile part classes.
public final class CollectionsKt extends CollectionsKt___CollectionsKt {
    /**
     * The varargs array is passed through as given; no elements still yield an empty list.
     */
    public static <T> ArrayList<T> arrayListOf(T... elements) {
        return CollectionsKt__CollectionsKt.arrayListOf(elements);
    }

    /**
     * Returns the size when the iterable is a Collection, otherwise defaultSize.
     */
    public static <T> int collectionSizeOrDefault(Iterable<? extends T> iterable, int defaultSize) {
        return CollectionsKt__IterablesKt.collectionSizeOrDefault(iterable, defaultSize);
    }

    public static <T> int indexOf(List<? extends T> list, T element) {
        return CollectionsKt___CollectionsKt.indexOf(list, element);
    }

    /**
     * Each set bit in mask makes the matching trailing parameter take its default value.
     */
    public static String joinToString$default(Iterable iterable, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object handler) {
        return CollectionsKt___CollectionsKt.joinToString$default(iterable, separator, prefix, postfix, limit,
                truncated, transform, mask, handler);
    }

    /**
     * Throws unless the iterable holds exactly one element.
     */
    public static <T> T single(Iterable<? extends T> iterable) {
        return CollectionsKt___CollectionsKt.single(iterable);
    }

    public static <T extends Comparable<? super T>> List<T> sorted(Iterable<? extends T> iterable) {
        return CollectionsKt___CollectionsKt.sorted(iterable);
    }

    public static void throwIndexOverflow() {
        CollectionsKt__CollectionsKt.throwIndexOverflow();
        // Reaching this line raises NullPointerException, so the method never returns normally.
        throw null;
    }
}
