/*
 * Holds one frame record read from a sprite file. Five values are masked to 8 bits and stored in
 * bytes, plus an optional index array.
 */
package unnamed;

public class SpriteFrame {
    byte visible;
    byte duration;
    byte offsetX;
    byte offsetY;
    byte layer;
    int[] indices;

    public SpriteFrame(int visible, int duration, int offsetX, int offsetY, int layer, int[] indices) {
        this.visible = (byte) (visible & 255);
        this.duration = (byte) (duration & 255);
        this.offsetX = (byte) (offsetX & 255);
        this.offsetY = (byte) (offsetY & 255);
        this.layer = (byte) (layer & 255);
        this.indices = indices;
    }

    public final boolean isVisible() {
        if (this.visible != 0) {
            return true;
        }
        return false;
    }

    public final int getDuration() {
        // Masking undoes sign extension: a stored byte of -56 returns 200.
        return this.duration & 255;
    }
}
