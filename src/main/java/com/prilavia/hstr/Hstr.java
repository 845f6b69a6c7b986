package com.prilavia.hstr;

import java.util.regex.Pattern;

/**
 * H-STR (hierarchical string) utilities.
 * <p>
 * An H-STR is a list of elements separated by '.'. A '*' in an element matches any run of
 * characters within that element. The element '>' is the level wildcard: it matches one or more
 * elements, at its level and below, and may only be the last element.
 */
public final class Hstr {

    /**
     * Normalized H-STRs carry it before every element, the first included.
     */
    private static final String ELEMENT_SEPARATOR = ".";
    private static final String LEVEL_WILDCARD = ">";
    private static final char ELEMENT_WILDCARD = '*';

    /**
     * Gets the element separator.
     * 
     * @return The element separator.
     */
    public static final String getElementSeparator() {
        return ELEMENT_SEPARATOR;
    }

    /**
     * Gets the level wildcard element.
     * 
     * @return The level wildcard element.
     */
    public static final String getLevelWildcard() {
        return LEVEL_WILDCARD;
    }

    /**
     * Checks if an element is a wildcard (the level wildcard included).
     * 
     * @param element The element.
     * 
     * @return True if it is, false otherwise.
     */
    public static final boolean isWildcard(String element) {
        // A '*' anywhere counts: "ord*" and "*" are wildcards as well as ">".
        return element.equals(LEVEL_WILDCARD) || element.indexOf(ELEMENT_WILDCARD) >= 0;
    }

    /**
     * Checks if two elements match: they are equal, either is the level wildcard, or either one's
     * '*' pattern matches the other.
     * 
     * @param element1 The first element.
     * @param element2 The second element.
     * 
     * @return True if they match, false otherwise.
     */
    public static final boolean isElementMatch(String element1, String element2) {
        // Symmetric: either side may be the pattern. One element is compared at a time, so '>'
        // here matches any single element.
        return element1.equals(element2)
                || element1.equals(LEVEL_WILDCARD) || element2.equals(LEVEL_WILDCARD)
                || isPatternMatch(element1, 0, element2, 0) || isPatternMatch(element2, 0, element1, 0);
    }

    /**
     * Checks if the pattern, from the given index, matches the text from the given index.
     */
    private static final boolean isPatternMatch(String pattern, int patternIndex, String text, int textIndex) {
        // Pattern used up: a match only if the text is too.
        if (patternIndex == pattern.length()) {
            return textIndex == text.length();
        }
        if (pattern.charAt(patternIndex) == ELEMENT_WILDCARD) {
            // i runs up to text.length() so '*' may take an empty run: "ab*" matches "ab".
            for (int i = textIndex; i <= text.length(); i++) {
                if (isPatternMatch(pattern, patternIndex + 1, text, i)) {
                    return true;
                }
            }
            return false;
        }
        // Any other character must equal the next text character; case matters.
        return textIndex < text.length() && pattern.charAt(patternIndex) == text.charAt(textIndex) && isPatternMatch(pattern, patternIndex + 1, text, textIndex + 1);
    }

    /**
     * Checks if an H-STR is valid: not null, no element empty, and the level wildcard only as the
     * last element.
     * 
     * @param hstr The H-STR.
     * 
     * @return True if it is valid, false otherwise.
     */
    public static final boolean isValid(String hstr) {
        if (hstr == null) {
            return false;
        }
        final String[] elements = split(hstr);
        for (int i = 0; i < elements.length; i++) {
            // Elements are trimmed first, so " " counts as empty.
            final String element = elements[i].trim();
            // "a..b", "a." and ">.a" are invalid; "a.>" is valid.
            if (element.length() == 0 || (element.equals(LEVEL_WILDCARD) && i < elements.length - 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Normalizes an H-STR: each element trimmed, lower-cased and preceded by the separator (e.g.
     * " Orders . New " gives ".orders.new").
     * 
     * @param hstr The H-STR.
     * @param validate True to check that the H-STR is valid.
     * 
     * @return The normalized H-STR.
     * 
     * @throws EHstrFormatException if validate is set and the H-STR is not valid.
     */
    public static final String normalize(String hstr, boolean validate) throws EHstrFormatException {
        // Without validate, a null H-STR fails in split with NullPointerException, and an empty
        // element stays empty.
        if (validate && !isValid(hstr)) {
            throw new EHstrFormatException("invalid hstr '" + hstr + "'");
        }
        final StringBuilder builder = new StringBuilder();
        for (String element : split(hstr)) {
            // Each element gets the separator before it: "a.b" gives ".a.b".
            builder.append(ELEMENT_SEPARATOR).append(element.trim().toLowerCase());
        }
        return builder.toString();
    }

    /**
     * Denormalizes an H-STR: its normalized form without the leading separator (e.g. "orders.new").
     * 
     * @param hstr The H-STR.
     * @param validate True to check that the H-STR is valid.
     * 
     * @return The denormalized H-STR.
     * 
     * @throws EHstrFormatException if validate is set and the H-STR is not valid.
     */
    public static final String denormalize(String hstr, boolean validate) throws EHstrFormatException {
        // Drops the separator normalize always puts first: ".A.b" becomes "a.b".
        return normalize(hstr, validate).substring(ELEMENT_SEPARATOR.length());
    }

    /**
     * Splits an H-STR into its elements, without the empty one before a leading separator.
     * 
     * @param hstr The H-STR (normalized or not).
     * 
     * @return The elements, untrimmed.
     */
    public static final String[] split(String hstr) {
        // Only one leading separator is dropped: ".a.b" splits like "a.b", but "..a" keeps an
        // empty first element.
        if (hstr.startsWith(ELEMENT_SEPARATOR)) {
            hstr = hstr.substring(ELEMENT_SEPARATOR.length());
        }
        // Quoted because '.' is a regex metacharacter; limit -1 keeps trailing empty elements, so
        // "a." gives "a" and "" for isValid to reject.
        return hstr.split(Pattern.quote(ELEMENT_SEPARATOR), -1);
    }
}
