package unnamed;

/**
 * A mission record in BattleScene.missions: kill rules (ruleKeys = enemy ids) and item rules (itemIds).
 */
public class Mission {
	public byte id;
	/** NPC that shows the mission marker, 0 for none. */
	public byte npcId;
	/** 0 new, 1 active, 2 done. */
	public byte state;
	public String title = "";
	public String description = "";
	public String target = "";
	/** Script run when the mission is finished. */
	public String script = "";
	public String note = "";
	/**
	 * Counts are bytes, so values above 127 become negative.
	 */
	public byte ruleCount;
	public byte[][] ruleKeys;
	public byte[] ruleProgress;
	public byte[] ruleTargets;
	public byte itemCount;
	public byte[] itemIds;
	/** Items held, per item rule. */
	public byte[] itemProgress;
	/**
	 * Progress and target values are bytes, limited to -128..127.
	 */
	public byte[] itemTargets;
}
