public class TextBlock {
	// 坐标区域定义
    public int price, defenseBonus;
    public int attackBonus, maxHpBonus;

    // 文本相关属性
    public String description;
    public int evasionBonus;
    public int mpRestore;
    public int hpRestore;
    public int maxMpBonus;
    public byte equipSlot;
    public byte itemType;
    public String name;

    /**
     * Empty string when equipSlot differs from slot; otherwise description, which may be null.
     */
    public String bonusText(int slot) {
       return equipSlot == slot ? this.description : "";
    }
}
