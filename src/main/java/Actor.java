public class Actor {
	public int hitPoints;
	public int maxHitPoints;
	public byte level;
	public byte weaponType;
	public byte armorType;
	public byte accessoryType;
	public int attack;
	public int defense;
	public int mana;
	public int maxMana;
	public short luck;
	public byte facing;
	public int experience;
	public int nextLevelExp;
	public int gold;
	public int power;
	public String name;
	public int speed;
	public int agility;
	public int stamina;
	public int intelligence;
	public int spriteFrame;
	public int statusEffect;
	public int statusTimer;
	public int x;
	public int y;
	public boolean alive;

	public Actor(short luck) {
		this.luck = luck;
		this.facing = 0;
		this.armorType = 0;
		this.weaponType = 0;
		this.accessoryType = 0;
		// Level starts at 2, not 1, and alive starts false; other stats stay zero and name null
		// until set.
		this.level = 2;
		this.alive = false;
	}
}
