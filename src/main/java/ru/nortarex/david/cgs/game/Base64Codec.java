/*
 * Base64 alphabets for the game's own encoder (PlayerFormUtils.base64Encode).
 */
package ru.nortarex.david.cgs.game;

/**
 * Base64 alphabets.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    /** The 64 characters of an alphabet, indexed by six-bit value. */
    public enum Alphabet {
        DEFAULT("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");

        public final char[] chars;

        Alphabet(String chars) {
            this.chars = chars.toCharArray();
        }
    }
}
