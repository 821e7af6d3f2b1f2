public class AnimationData {
	public int frameCount;

    public int frameIndex;

    public int frameWidth;

    public int frameHeight;

    public int offsetX;

    public int offsetY;

    public int duration;

    public int loopCount;

    public byte flags;

    /**
     * Both arrays stay null until assigned; nothing here ties their length to frameCount.
     */
    public int[] frameStarts;

    public int[] frameDelays;
}
