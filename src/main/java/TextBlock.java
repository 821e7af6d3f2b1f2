public class TextBlock {
	// 坐标区域定义
    public int startX, startY;
    public int endX, endY;

    // 文本相关属性
    public String text;
    public int lineIndex;
    public int lineCount;
    public int speakerId;
    public int textColor;
    public byte stateId;
    public byte visible;
    public String fontName;

    /**
     * Empty string when stateId differs from id; otherwise text, which may be null.
     */
    public String getText(int id) {
       return stateId == id ? this.text : "";
    }
}
