/**
 * Public fields only: damage, required level, mana cost, name, description and slot.
 */
public class DialogLine {
	public int damage;
    public int requiredLevel;
    public byte areaFlag;
    public int mpCost;
    public String name;
    public String description;
    public byte slot;
}
