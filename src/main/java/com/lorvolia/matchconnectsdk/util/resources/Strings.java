/*
 * Each constant pairs the JSON key that ResourcesUtil looks up with the text returned while no
 * value is stored.
 */
package com.lorvolia.matchconnectsdk.util.resources;

/**
 * Texts that the SDK shows, with the key the page sets them under and the text used until it does.
 */
public enum Strings {
    GET_PHOTO_TITLE("get_photo_title", "Choose a photo");

    /**
     * These fields are package-private so that ResourcesUtil can read them directly.
     */
    final String key;
    final String defaultText;

    Strings(String key, String defaultText) {
        this.key = key;
        this.defaultText = defaultText;
    }
}
