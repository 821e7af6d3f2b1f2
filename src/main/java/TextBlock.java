public class TextBlock {
	// Price and equipment bonuses
    public int price, defenseBonus;
    public int attackBonus, maxHpBonus;

    // Description, further bonuses and restores, slot, id and name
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
