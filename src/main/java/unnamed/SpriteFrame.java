package unnamed;

public class SpriteFrame {
    byte visible;
    byte duration;
    byte offsetX;
    byte offsetY;
    byte layer;
    int[] indices;

    public SpriteFrame(int v, int duration2, int offsetX2, int offsetY2, int layer2, int[] indices2) {
        this.visible = (byte) (v & 255);
        this.duration = (byte) (duration2 & 255);
        this.offsetX = (byte) (offsetX2 & 255);
        this.offsetY = (byte) (offsetY2 & 255);
        this.layer = (byte) (layer2 & 255);
        this.indices = indices2;
    }

    public final boolean isVisible() {
        if (this.visible != 0) {
            return true;
        }
        return false;
    }

    public final int getDuration() {
        return this.duration & 255;
    }
}
