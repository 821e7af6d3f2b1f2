/**
 * Plain public fields with no methods: a position, size, trigger and event type, entity and group
 * indices, rates, and int arrays for parameters, flags and shop items.
 */
public class BattleStats {
	public byte startFlag;
    public int entityIndex;
    public byte dodgeRate;
    public byte critRate;
    public int targetLevel;
    public int stage;
    public int eventId;
    public int[] params;
    public int[] setFlags;
    public int[] clearFlags;
    public int[] shopItems;
    public int x;
    public int y;
    public byte eventType;
    public int startFrame;
    public int width;
    public int height;
    public byte spawnIndex;
    public int groupId;
    public byte triggerMode;
}
