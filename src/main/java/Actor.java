/**
 * Holds a map entity's position, combat stats and animation state in public fields. The
 * constructor stores the given kind in luck, zeroes step, frameId, layer and accessoryType, starts
 * level at 2 and leaves the actor not alive.
 */
public class Actor {
	public int x;
	public int y;
	public byte level;
	public byte layer;
	public byte frameId;
	public byte accessoryType;
	public int attack;
	public int defense;
	public int mana;
	public int maxMana;
	/**
	 * A map entity's kind (its type id); the hero's is overwritten with his luck stat.
	 */
	public short luck;
	public byte step;
	public int experience;
	public int animation;
	public int startFrame;
	public int group;
	public String name;
	public int speed;
	public int agility;
	public int stamina;
	public int intelligence;
	public int animationLength;
	public int statusEffect;
	public int statusTimer;
	public int groupId;
	public boolean alive;

	public Actor(short kind) {
		this.luck = kind;
		this.step = 0;
		this.frameId = 0;
		this.layer = 0;
		this.accessoryType = 0;
		this.level = 2;
		this.alive = false;
	}
}
