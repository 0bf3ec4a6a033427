package kotlin.text;

import java.io.IOException;

import kotlin.jvm.functions.Function1;

// Facade that forwards to the multifile part classes.
public final class StringsKt extends StringsKt___StringsKt {
    /**
     * Appends through transform when given; otherwise CharSequence and Char elements go in
     * directly and others via toString.
     */
    public static <T> void appendElement(Appendable appendable, T element,
            Function1<? super T, ? extends CharSequence> transform) throws IOException {
        StringsKt__StringBuilderKt.appendElement(appendable, element, transform);
    }

    /**
     * Each set bit in mask makes the matching trailing parameter take its default value.
     */
    public static boolean contains$default(CharSequence receiver, CharSequence other, boolean ignoreCase, int mask,
            Object handler) {
        return StringsKt__StringsKt.contains$default(receiver, other, ignoreCase, mask, handler);
    }

    public static boolean endsWith$default(String receiver, String suffix, boolean ignoreCase, int mask,
            Object handler) {
        return StringsKt__StringsJVMKt.endsWith$default(receiver, suffix, ignoreCase, mask, handler);
    }

    public static boolean equals(String receiver, String other, boolean ignoreCase) {
        return StringsKt__StringsJVMKt.equals(receiver, other, ignoreCase);
    }

    /**
     * True for an empty sequence and for one made only of whitespace.
     */
    public static boolean isBlank(CharSequence sequence) {
        return StringsKt__StringsJVMKt.isBlank(sequence);
    }

    /**
     * endIndex is exclusive: removeRange("abcdef", 1, 3) gives "adef".
     */
    public static CharSequence removeRange(CharSequence sequence, int startIndex, int endIndex) {
        return StringsKt__StringsKt.removeRange(sequence, startIndex, endIndex);
    }

    public static String replace$default(String receiver, String oldValue, String newValue, boolean ignoreCase,
            int mask, Object handler) {
        return StringsKt__StringsJVMKt.replace$default(receiver, oldValue, newValue, ignoreCase, mask, handler);
    }

    public static boolean startsWith$default(String receiver, String prefix, boolean ignoreCase, int mask,
            Object handler) {
        return StringsKt__StringsJVMKt.startsWith$default(receiver, prefix, ignoreCase, mask, handler);
    }

    /**
     * Strips whitespace from both ends.
     */
    public static CharSequence trim(CharSequence sequence) {
        return StringsKt__StringsKt.trim(sequence);
    }
}
