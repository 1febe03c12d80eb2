package model.app;

/**
 * A link from a task of one application to a task of another.
 */
public class ChannelBtwSDFGraph {
	/**
	 * Holds names only; they are matched against actor names on load.
	 */
	private String srcActorName;
	private String dstActorName;

	public ChannelBtwSDFGraph(String srcActorName, String dstActorName) {
		this.srcActorName = srcActorName;
		this.dstActorName = dstActorName;
	}

	public String getSrcActorName() {
		return srcActorName;
	}

	public String getDstActorName() {
		return dstActorName;
	}
}
