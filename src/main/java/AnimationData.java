public class AnimationData {
	public int spriteKind;

    public int attack;

    public int expReward;

    public int defense;

    public int evasion;

    public int maxHp;

    public int duration;

    public int goldReward;

    public byte flags;

    /**
     * Both arrays stay null until assigned; nothing here ties their lengths to each other.
     */
    public int[] dropItems;

    public int[] dropChances;
}
