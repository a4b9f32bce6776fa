package unnamed;

/**
 * A map mechanism object (chest, boss chest, push-stone, building) in BattleScene.actors.
 */
public class BossBox extends Actor {
	/** Sprite sheet per box type (index 0 = the chest of "addBox"). */
	public static String[] spritePaths = {"/box.sprite"};
	/** Image per box type, parallel to spritePaths. */
	public static String[] imagePaths = {"/box.png"};
	/** Behaviour: 0 idle, 2 opened by weapon 2, 3 done, 4 boss chest, 5 move to target, 6 release after anim, 7 hitbox from frame, 8 push-stone. */
	public byte state;
	/** Script run when the box is triggered. */
	public String scriptName = "";
	/** Whether a boss chest has dropped its loot. */
	public boolean triggered;
	/** Frame list from the map object parameters. */
	public byte[] frames;
	public byte bossIndex;

	public BossBox(BattleScene scene, int id) {
		super(scene);
		// The id is narrowed to a short, so values outside -32768..32767 wrap.
		this.id = (short) id;
		// Kind 2 is the value that marks this actor as a box.
		this.actorKind = 2;
	}
}
