public class Player extends Actor {
	public int attackBonus;
    public int defenseBonus;
    public int skillPoints;
    public int mapX;
    public int mapY;
    public int targetX;
    public int targetY;
    public int moveSpeed;
    public int walkFrame;
    public int direction;
    public int equippedWeapon;

    public int equippedArmor;

    public int equippedAccessory;

    public int equippedItem;

    public int sp;

	/**
	 * mp and hp are fields of their own, separate from the inherited mana and hitPoints; updating
	 * one pair leaves the other unchanged.
	 */
	public int mp;

	public int hp;

	public byte isMoving;

    public byte isAttacking;

    public byte isDead;

    public byte isPoisoned;

    public byte isStunned;

    public byte isBurning;
    public Player(short luck) {
        super(luck);
    }
}
