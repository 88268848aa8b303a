/*
 * Parses dotted version strings of exactly three integer parts and compares them. create validates
 * the format, and isNewer does an ordered comparison, part by part, between two parsed versions.
 */
package com.nortafen.sdk.commercial.model;

import java.util.regex.Pattern;

public class Version {
    private final int[] elements;

    private Version(final int[] elements) {
        this.elements = elements;
    }

    /**
     * "1.2.3" becomes [1, 2, 3]. "1.2" has two parts and throws IllegalArgumentException. "1.x.3"
     * fails earlier with NumberFormatException from parseInt.
     */
    public static Version create(final String version) {
        final int[] elements = getVersionElements(version);
        if (elements.length != 3) {
            throw new IllegalArgumentException("Invalid version string");
        }

        return new Version(elements);
    }

    private static int[] getVersionElements(final String version) {
        // split takes a regular expression, so the dot is quoted. Without the quote it would match
        // every character.
        final String[] versions = version.split(Pattern.quote("."));
        final int[] results = new int[versions.length];
        for (int i = 0; i < versions.length; ++i) {
            results[i] = Integer.parseInt(versions[i]);
        }
        return results;
    }

    /**
     * Compares major, then minor, then patch, and is true only when this version is strictly
     * greater. For example, 2.0.0 is newer than 1.9.9, but 1.2.3 against 1.3.0 is false, and equal
     * versions return false.
     */
    public boolean isNewer(final Version other) {
        if (elements[0] > other.elements[0]) {
            return true;
        }

        if (elements[0] == other.elements[0]) {
            if (elements[1] > other.elements[1]) {
                return true;
            }

            if (elements[1] == other.elements[1]) {
                if (elements[2] > other.elements[2]) {
                    return true;
                }
            }
        }

        return false;
    }

}
