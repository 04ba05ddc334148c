/*
 * Immutable value holding a language's display name, its code and the drawable id of its flag;
 * LanguageAdapter reads the name and flag id to draw each row.
 */
package com.belvidex.Buganvilia.login;

public class Language {
    private final String name;
    private final String languageCode;
    private final int flagResourceId;

    public Language(String name, String languageCode, int flagResourceId) {
        this.name = name;
        this.languageCode = languageCode;
        this.flagResourceId = flagResourceId;
    }

    public String getName() {
        return name;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public int getFlagResourceId() {
        return flagResourceId;
    }
}
