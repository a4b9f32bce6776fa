/*
 * Runs a splash sequence: a single logo held for a set number of frames, a sprite animation played
 * to its last frame, or a question asking whether to turn music on. The setters pick a mode by
 * writing the static state. update advances the mode each frame and, when it finishes, reports
 * through sceneManager.onEvent with this scene's screenId. tickScene reads keys while the question
 * is shown, and paint draws the current mode over a solid background. State, timer and position
 * are static, so every instance shares them and the last setter call wins.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen
extends Scene {
    public static Image logo = null;
    public static Sprite animation = null;
    private short bgRed;
    private short bgGreen;
    private short bgBlue;
    // 0 = idle, 1 = logo, 2 = animation, 3 = music prompt
    private static byte state = 0;
    private static short frameTimer = 0;
    private static short posX;
    private static short posY;
    private static byte lastFrame;
    public byte logoPhase;
    public static Image[] logoImages = null;

    public SplashScreen(int width, int height) {
        super(width, height);
    }

    public void setLogo(Image image, int x, int y, int frames) {
        // State is set before the null check so that a null image drops back to idle (0), where
        // only the background is painted.
        state = 1;
        logo = image;
        posX = (short)x;
        posY = (short)y;
        frameTimer = (short)frames;
        if (image == null) {
            state = 0;
        }
    }

    public void showPrompt() {
        state = 3;
    }

    public void startAnimation(Sprite anim, int x, int y) {
        animation = anim;
        posX = (short)x;
        posY = (short)y;
        if (anim != null) {
            // lastFrame is the final frame index, e.g. a length of 8 gives 7. It is read only when
            // anim is non-null, so getLength is never called on null.
            lastFrame = (byte)(animation.getLength() - 1);
        }
        state = 2;
        if (anim == null) {
            state = 0;
        }
    }

    public void setBackground(int red, int green, int blue) {
        this.bgRed = (short)red;
        this.bgGreen = (short)green;
        this.bgBlue = (short)blue;
    }

    @Override
	public void tickScene() {
        // Either key stores a volume (50 or 0) and ends the scene. playMusic runs on every tick
        // while state stays 3.
        if (state == 3) {
            if (GameCanvas.consumeKey(262144)) {
                GameCanvas.musicVolume = 50;
                sceneManager.onEvent(this.screenId, 0, 0, null);
            } else if (GameCanvas.consumeKey(524288)) {
                GameCanvas.musicVolume = 0;
                sceneManager.onEvent(this.screenId, 0, 0, null);
            }
            GameCanvas.playMusic("/2.mid", 1);
        }
    }

	public void releaseResources() {
        // These fields are static, so clearing them here also clears them for every other
        // instance.
        logoImages = null;
        logo = null;
        animation = null;
    }

    @Override
	public void update() {
        if (state == 1) {
            // frameTimer counts down once per update. With frames = 10 it reaches -1 on the 11th
            // update, and only then does the mode advance.
            --frameTimer;
            if (frameTimer < 0) {
                // With logoImages loaded, each expiry moves through the phases: phase 0 switches
                // to the prompt, phase 1 moves on to 2, and phase 2 ends the scene. The timer is
                // reset to 35 after each step. Without logoImages, the first expiry ends the
                // scene.
                if (logoImages != null) {
                    if (this.logoPhase == 0) {
                        state = 3;
                        ++this.logoPhase;
                    } else if (this.logoPhase < 2) {
                        ++this.logoPhase;
                    } else {
                        sceneManager.onEvent(this.screenId, 0, 0, null);
                    }
                    frameTimer = 35;
                } else {
                    sceneManager.onEvent(this.screenId, 0, 0, null);
                }
            }
        } else if (state == 2) {
            // animation is non-null here, because startAnimation falls back to state 0 when given
            // null.
            animation.update();
            if (animation.getFrameIndex() >= lastFrame) {
                sceneManager.onEvent(this.screenId, 0, 0, null);
            }
        } else if (state == 3) {
            // the prompt is handled in tickScene
        }
    }

    @Override
	public void onEnter(Graphics graphics) {
    }

    public void loadLogos() {
        // Goes straight to the prompt state, loading /logo_1.png into a one-slot array.
        state = 3;
        logoImages = new Image[1];
        for (int i = 0; i < logoImages.length; ++i) {
            SplashScreen.logoImages[i] = ImageManager.getImageByName(new StringBuffer().append("/logo_").append(i + 1).append(".png").toString());
        }
        frameTimer = 35;
    }

    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(this.bgRed, this.bgGreen, this.bgBlue);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (state == 1) {
            if (logoImages != null) {
                switch (this.logoPhase) {
                    case 0: {
                        // rise lifts image 118 above the centre line, clamped to between 0 and 40.
                        // For example, a screen height of 320 and an image height of 30 give
                        // min(130, 40) = 40, so the image's bottom edge (anchor 33,
                        // HCENTER|BOTTOM) sits at y = 120.
                        int rise = Math.min(GameCanvas.screenHeight / 2 - ImageManager.getImageHeight(118), 40);
                        rise = Math.max(rise, 0);
                        ImageManager.queueImage(118, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight / 2 - rise, 33);
                        graphics.drawImage(logoImages[0], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight / 2 - 20, 17);
                        break;
                    }
                    case 1: {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        break;
                    }
                    case 2: {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        graphics.drawImage(logoImages[3], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 30, 33);
                    }
                }
            } else {
                // Anchor 3 (HCENTER|VCENTER) centres the logo on posX, posY.
                graphics.drawImage(logo, posX, posY, 3);
            }
        } else if (state == 2) {
            animation.draw(posX, posY);
        } else if (state == 3) {
            int rise = Math.min(GameCanvas.screenHeight / 2 - ImageManager.getImageHeight(118), 40);
            rise = Math.max(rise, 0);
            ImageManager.queueImage(118, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - rise, 33);
            if (logoImages != null) {
                graphics.drawImage(logoImages[0], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight / 2, 17);
            }
            graphics.setColor(0xFFFFFF);
            graphics.drawString("是否开启音乐", GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 38, 33);
            // Anchors 36 (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM) pin these images to the bottom-left
            // and bottom-right corners.
            graphics.drawImage(ImageManager.getImageById(34), 0, GameCanvas.screenHeight - 34, 36);
            graphics.drawImage(ImageManager.getImageById(94), 2, GameCanvas.screenHeight - 2, 36);
            graphics.drawImage(ImageManager.getImageById(26), GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 40);
        }
    }
}
