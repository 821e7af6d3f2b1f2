/**
 * Plain data holder; every field is public and starts at zero or null.
 */
public class DialogLine {
	public int lineId;
    public int nextLineId;
    public byte speakerFlag;
    public int eventId;
    public String title;
    public String body;
    public byte choiceFlag;
}
