/*
 * Removes accents: NFD splits "é" into "e" plus a combining mark, which is then deleted.
 */
package com.belvidex.Buganvilia.library;

import java.text.Normalizer;

public class StringUtils {

    public static String stripAccents(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
