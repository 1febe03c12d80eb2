/*
 * Directed edge from a source actor and port to a destination actor and port. The byte size is set
 * after construction.
 */
package model.app;

/**
 * A channel between two actors of one graph; its size is in bytes per sample.
 */
public class Channel {
	private String chanName;
	private Actor srcActor;
	private Actor dstActor;
	/**
	 * Null when the channel was made from actors alone, without port names.
	 */
	private ActorPort chanSrcPort;
	private ActorPort chanDstPort;
	/**
	 * Stays 0 until setChanSize is called.
	 */
	private int chanSize;

	public Channel(String chanName, Actor srcActor, ActorPort chanSrcPort, Actor dstActor, ActorPort chanDstPort) {
		this.chanName = chanName;
		this.srcActor = srcActor;
		this.chanSrcPort = chanSrcPort;
		this.dstActor = dstActor;
		this.chanDstPort = chanDstPort;
	}

	public Actor getSrcActor() {
		return srcActor;
	}

	public Actor getDstActor() {
		return dstActor;
	}

	public ActorPort getChanSrcPort() {
		return chanSrcPort;
	}

	public ActorPort getChanDstPort() {
		return chanDstPort;
	}

	public int getChanSize() {
		return chanSize;
	}

	public void setChanSize(int chanSize) {
		this.chanSize = chanSize;
	}
}
