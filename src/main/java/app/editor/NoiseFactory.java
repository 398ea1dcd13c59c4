/*
 * Edge noise settings for a territory topology: the scale, kind and amplitude of the wobble added
 * to rebuilt borders, taken from the renderer's settings when a topology is first made.
 */
package app.editor;

public final class NoiseFactory {
    public final float scale;
    public final int type;
    public final float amplitude;

    private NoiseFactory(float scale, int type, float amplitude) {
        this.scale = scale;
        this.type = type;
        this.amplitude = amplitude;
    }

    public static NoiseFactory create(float scale, int type, float amplitude) {
        return new NoiseFactory(scale, type, amplitude);
    }
}
