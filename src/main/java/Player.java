public class Player extends Actor {
	public int baseAttack;
    public int baseDefense;
    public int levelExp;
    public int baseEvasion;
    public int baseLuck;
    public int maxHp;
    public int baseMaxMp;
    public int moveSpeed;
    public int walkFrame;
    public int baseMaxHp;
    public int equippedWeapon;

    public int maxMp;

    public int evasion;

    public int equippedItem;

    public int sp;

	/**
	 * mp and hp are fields of their own, separate from the inherited mana; updating one leaves
	 * the other unchanged.
	 */
	public int mp;

	public int hp;

	public byte equipSlot1;

    public byte equipSlot2;

    public byte equipSlot3;

    public byte equipSlot4;

    public byte equipSlot5;

    public byte equipSlot6;
    public Player(short kind) {
        super(kind);
    }
}
