/*
 * Named integer code constants, kept in one place so every caller uses the same value for each
 * code; the class has no state or behaviour besides them.
 */
package app.glyph.codes;

public final class GlyphCodes {
    public static final int CODE_I = -491580013;

    public static final int CODE_H = 98441179;

    public static final int CODE_G = 875046480;

    public static final int CODE_F = 1684332807;

    public static final int CODE_E = 1920345410;

    public static final int CODE_D = 1475435681;

    public static final int CODE_C = 184812275;

    public static final int CODE_B = -1743354178;

    public static final int CODE_A = 1544214457;
}
