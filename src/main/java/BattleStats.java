/**
 * Plain data holder; the int array fields stay null until assigned, so check before reading.
 */
public class BattleStats {
	public byte speedBonus;
    public int hitRate;
    public byte dodgeRate;
    public byte critRate;
    public int magicPower;
    public int resistance;
    public int healAmount;
    public int[] damageTable;
    public int[] buffTable;
    public int[] debuffTable;
    public int[] skillTable;
    public int rewardGold;
    public int rewardExp;
    public byte elementType;
    public int turnOrder;
    public int hitCount;
    public int roundCount;
    public byte battleState;
    public int enemyId;
    public byte ai;
}
