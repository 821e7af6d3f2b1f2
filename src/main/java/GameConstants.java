/**
 * 游戏常量类 - 抽取公共常量，供其他类使用
 */
public final class GameConstants {

	// ============================================================
	// 屏幕尺寸
	// ============================================================
	/** 屏幕宽 */
	public static final int SCREEN_WIDTH = 128;
	/** 屏幕高 */
	public static final int SCREEN_HEIGHT = 128;

	/** 方向类型 */
	 public static final int DIR_DOWN = 2;
	    /**
	     * Together with DIR_DOWN, the four direction codes are 2, 4, 6 and 8, all distinct. A new
	     * direction needs a value outside that set so it can still be told apart.
	     */
	    public static final int DIR_LEFT = 4;
	    public static final int DIR_RIGHT = 6;
	    public static final int DIR_UP = 8;

	    /**
	     * EXP_TABLE, SKILL_TABLE and ITEM_TABLE each hold eight entries, fewer than this cap of
	     * 10. Any of them indexed by level must keep the index below 8.
	     */
	    public static final int MAX_LEVEL = 10;

    /** 状态 */
	    public static final int STATE_NORMAL = 3;
	    /**
	     * STATE_NORMAL and STATE_POISON are ints, while the STATE_NONE to STATE_FREEZE group below
	     * is byte. The two groups reuse the values 3 and 5.
	     */
	    public static final int STATE_POISON = 5;
	
	// ============================================================
	// 图片名称数组
	// ============================================================
	public static final short[] ANIM_FRAMES = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 60, 61, 62, 63,
            70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84
    };
	 /**
	  * NAMES and ANIM_FRAMES both hold 30 entries. Keep their lengths equal wherever one index
	  * reads both, or the last entries lose their partner.
	  */
	 public static final String[] NAMES = {
	            "hero", "keep", "npc1", "npc2", "npc3", "npc4", "npc5", "npc6", "mogu", "npc7", "zs",
	            "impact1", "impact2", "impact3", "impact4", "jl1", "jl2", "jl3", "jl4", "jl5", "jl6", "jl7", "jl8", "jl9", "jl10", "jl11", "jl12", "jl13",
	            "Fire", "sb"};
	    /**
	     * A short, so assigning it to an int widens it without a cast.
	     */
	    public static final short START_MAP = 0;

	    // ============================================================
	    // 状态常量
	 // ============================================================
	    public static final String[] DIRECTION_NAMES = {
	    		"none", "normal", "movedown", "moveup", "moveright", "moveleft", "normalup", "normalleft", "normalright"
	    };


		/**
		 * The byte states are 0, 2, 3, 4 and 5; the value 1 has no name in this group.
		 */
		public static final byte STATE_NONE = 0;
	    public static final byte STATE_SLEEP = 2;
	    public static final byte STATE_STUN = 3;
	    public static final byte STATE_BURN = 4;
	    /**
	     * STATE_FREEZE is the highest byte state at 5, so a table indexed by these states needs
	     * six slots, 0 to 5.
	     */
	    public static final byte STATE_FREEZE = 5;

	 // ============================================================
	    // 物品类型常量
	    // ============================================================
	    public static final byte ITEM_TYPE_WEAPON = 1;
	    /**
	     * Item types are the bytes 1, 6, 7 and 8, leaving 2 to 5 unnamed. Because they are bytes,
	     * they fit TextBlock's byte itemType field without a cast.
	     */
	    public static final byte ITEM_TYPE_ARMOR = 6;
	    public static final byte ITEM_TYPE_ACCESSORY = 7;
	    /**
	     * ITEM_TYPE_CONSUMABLE at 8 is the largest item type, so an array indexed directly by type
	     * needs nine slots.
	     */
	    public static final byte ITEM_TYPE_CONSUMABLE = 8;
	 // ============================================================
	    // 菜单文本
	    // ============================================================
	    public static final String[][] MENU_TEXTS = {
	    		{"Status", "Spell", "Material", "System"},
	            {"Equip", "Use"},
	            {"Back", "Help", "Exit"},
	            {"Sound", "Sound on", "Sound off"},
	            {"Quit game? ", "Yes", "No", "Thank you", ""},
	            {"Select", "Menu", "Back"},
	            {"Win the battle", "Increased Exp ", "Congratulations! Your level increases to", ",your HP increases to", " your Mana increases to", ",your Attack increases to", ",your Armor increases to", ",your Power increases to", ",your Luck increases to", "Level", ",Increased Mana:", "Increased Material:"},
	            {"No Equip", "Now Loading", "Loading Info", "Loading Scenarios", "Load game?", "Money ", "Buy", "Sell", " Leave", "Gold ", "Price ", " None", "Yes", "No"},
	            {"Exp ", "Hit point ", "Mana ", "Attack ", "Armor ", "Power ", "Luck ", "Level ", "Head ", "Body ", "Hand ", "Foot ", "Ring ", "Manteau ", "No"},
	            {"Attack", "Mana"},
	            {"Back", "Sound", "Help", "Exit"},
	            {"Loading...", "Challenge？", "Buy?", "Save Game?"},
	            {"Mo’s", "All Blossom Garden", "Ferry", "Town"},
	            {"To be Continued...", "Exit"},
	            {"New Game", "Continue", "H e l p", "E x i t"}
	    };
	// ============================================================
	// Sizes, and the rows a list shows
	// ============================================================
	public static final int  MAX_PARTY = 30;
	
	/**
	 * TILE_SIZE, MAX_ITEMS and PAD all equal 4 but are separate literals, so changing one leaves
	 * the others unchanged. For example, SCREEN_WIDTH / TILE_SIZE = 128 / 4 = 32.
	 */
	public static final int  TILE_SIZE = 4;
	/**
	 * MAP_ROWS shares its value 30 with MAP_HEIGHT and MAX_PARTY. None of these is derived from
	 * another, so each must be changed on its own.
	 */
	public static final int MAP_ROWS = 30;
	public static final int  MAX_ITEMS = 4;
	 public static final int  PAD = 4;
	 /**
	  * Rows the last painted list shows at once; the list keys scroll by it. The only non-final
	  * field in this class.
	  */
	 public static int visibleRows = 3;
	    /**
	     * MAP_COLS by MAP_ROWS gives 23 * 30 = 690 cells.
	     */
	    public static final int MAP_COLS = 23;
	
	/**
	 * MAX_SKILLS equals MAP_WIDTH at 100, again as an independent literal.
	 */
	public static final int MAX_SKILLS = 100;
	public static final int  MAP_HEIGHT = 30;
	/**
	 * A MAP_WIDTH by MAP_HEIGHT grid holds 100 * 30 = 3000 cells. A flat index row * 100 + column
	 * then runs from 0 to 2999.
	 */
	public static final int  MAP_WIDTH = 100;
	// ============================================================
	    // 表格数据
	    // ============================================================
	    /**
	     * The four battle commands' icons as x, y pairs, then the box around each chosen command.
	     */
	    public static final int[] COMMAND_ICON_POS = {
	            56, 34, 56, 78, 34, 56, 78, 56, 56, 34, 34, 56, 56, 78, 78, 56
	    };

	    /**
	     * The four places where enemies stand in battle, as x, y pairs.
	     */
	    public static final int[] ENEMY_STANDS = {
	            5, 25, 40, 25, 5, 65, 40, 65
	    };

	    /**
	     * The hero's place in battle: x, and y counted up from the screen bottom.
	     */
	    public static final int[] HERO_POS = {
	            90, 90, 85, 15
	    };

	    /**
	     * The pointer over the hero (0, 1), then the markers above the four enemy stands (4 to 11).
	     */
	    public static final int[] POINTER_POS = {
	            103, 30, 100, 55, 15, 15, 50, 15, 15, 60, 50, 60
	    };

	    /**
	     * Eight entries, the same length as SKILL_TABLE and ITEM_TABLE. The values are not in
	     * increasing order: 92 comes first, then 28.
	     */
	    public static final int[] EXP_TABLE = {
	            92, 28, 30, 45, 47, 78, 108, 87
	    };

	    /**
	     * The last four entries are 0, so only the first four positions hold non-zero values: 7,
	     * 9, 12 and 13.
	     */
	    public static final int[] SKILL_TABLE = {7, 9, 12, 13, 0, 0, 0, 0};

	    /**
	     * Matches SKILL_TABLE except at position 1 (11 here, 9 there) and position 6 (1 here, 0
	     * there).
	     */
	    public static final int[] ITEM_TABLE = { 7, 11, 12, 13, 0, 0, 1, 0
	    };

	    /**
	     * How many enemies each of the five arena waves brings.
	     */
	    public static final int[] WAVE_SIZES = {
	            1, 2, 3, 3, 4
	    };

	    /**
	     * The enemy HP bars as x, y pairs: a 2x2 grid of 51-px bars.
	     */
	    public static final int[] ENEMY_HP_BARS = {
	            4, 4, 4, 12, 58, 4, 58, 12
	    };

	// ============================================================
	    // 对话文本
	    // ============================================================
	    public static final String[][] DIALOG_TEXTS = {
	    		{"2000 years ago, Qin,", "the most powerful and", "ruthless state of China,", "wants to annex the", "other six states.", "The legend begins… ", ""},
	            {"You lose again!", "No, I’m sure I will win next time!", "Next time? You need more practice. I am going.", "Good! Practice makes perfect! Let’s wait and see…", "", "", "The Sword of Fire, there is a Kungfu competition in the arena.", "Challenge? The rule is: if you quit it, you will have to start it from the beginning.", "Sword of Fire! Kill 20 bees and 10 deer in the backyard.", "Great! You did a good job! I will give you three packages of herbal medicine as return.", "Get three packages of herbal medicine.", "Not going out now.", ""},
	            {"Congratulations! So, you will go to the town to buy the provender.", "Be careful, the Sword of Fire! The Qin Legion is quite near.", "Yes, master.", "Get the task of buying the provender.", "Master, the Qin Legion has already come to the town. They have massacred all the residents there!", "What a tragedy! We are going to fight back! Go to the town to deliver the message and get help.", "Yes, master.", ""},
	            {},
	            {},
	            {},
	            {"Mushroom：", ""},
	            {},
	            {"There’s no vegetable left in the kitchen, the Sword of Fire. ", "Collect five mushrooms for our soup.", ""},
	            {"Do you need any equipment? We have many for you to choose.", "Products here are the best. Do come in and have a look.", ""},
	            {},
	            {},
	            {"The Qin Legion has reached the town? What will happen there?", ""},
	            {},
	            {"", "", "Do you need any equipment? We have many for you to choose.", "You are the one who come here to buy the provender? Be careful! The Qin Legion is coming.", "Thank you for warning me. I am going back.", "Get the provender.", "I will go back to tell the master that the Qin legion has occupied the town…", "Hah hah, one more dead man.",""},
	            {},
	            {"CONTROLS ", "Up/2", "Down/8", "Left /4", "", "Right/6", "Left Softkey/Select", "Right Softkey/Back", "Investigate/5 ", "", "Attack/5 ", "", "", "", "", "Confucian Knight", "_The Sword of Fire", "Version 1.0", "www.studio.example", "", "Information and Support", "", "www.studio.example", "", "", "", "", "", "", ""},
	            {"Herb ", "Hit Point +50", "Herbal Medicine", "Hit Point +100", "Magic Medicine", "Hit Point + 30", "Ginseng ", "Hit Point +70", "Magic Water", "Full Hit Point & Mana ", "Iron Sword", "Attack＋3", "Double-dragon Sword", "Attack＋8", "Seven-star Sword ", "Attack＋14", "Diamond Sword ", "Attack＋28", "Cloth Armor ", "Armor＋2", "Iron Armor", "Armor＋5", "Heavy Armor", "Armor＋20，Luck-12", "Silver Armor", "Armor＋18", "Gold Armor", "Armor＋28，Luck＋5", "Grass Shoes", "Armor＋1", "Leather Shoes", "Armor＋2，Luck＋1", "Magic Shoes", "Armor＋5，Luck＋2", "Leather Gloves", "Luck＋1", "Iron Cuff", "Luck＋4", "Hero Gloves", "Luck＋7", "Cloth Manteau", "Armor＋2", "Fur Manteau", "Armor＋3，Luck＋1", "Iron Manteau", "Armor＋8，Luck＋10", "Sword Wave", "Mana -4， Attack Single", "Thousands of Swords", "Mana -6， Attack Single", "Fire Sea ", "Mana -3， Attack All", "Thunder Storm", "Mana1 -8， Attack All", ""},
	            {}
	    };

}
