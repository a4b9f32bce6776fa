package unnamed;

import javax.microedition.lcdui.Graphics;

// A screen on GameCanvas's stack. Each frame GameCanvas calls tickScene() on every active scene,
// update() on the front one while no dialog is open, and render(Graphics) to paint.
// phase: 0 entering/loading (onEnter paints, sets 1 when ready), 1 running (paint), 2 left.
public class Scene {
	public boolean visible = true;
	public boolean active = true;
	public boolean needsUpdate = true;
	public int phase = 1;
	// frames spent in the current phase, counted by the scene itself
	public int step;
	protected int screenId;
	protected EventHandler sceneManager;
	protected int viewWidth;
	protected int viewHeight;

	public Scene(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	public void setId(int id) {
		screenId = id;
	}

	// the screen reports with sceneManager.onEvent(screenId, result, value, text)
	public void setCanvas(GameCanvas canvas) {
		sceneManager = canvas;
	}

	public void setPhase(int newPhase) {
		phase = newPhase;
		step = 0;
	}

	public void render(Graphics g) {
		if (phase == 0) {
			onEnter(g);
		} else if (phase == 1) {
			paint(g);
		}
	}

	// per-frame tick of every active scene
	public void tickScene() {
	}

	// focused update: front scene, no dialog open
	public void update() {
	}

	// paint while running
	public void paint(Graphics g) {
	}

	// paint while entering; sets phase 1 when ready
	public void onEnter(Graphics g) {
	}
}
