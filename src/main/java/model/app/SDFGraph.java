package model.app;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One mode of an application. Channels hang on their actors, so a graph that takes over another
 * graph's actors also lists their channels.
 */
public class SDFGraph {
	/**
	 * A smaller value is a higher priority.
	 */
	public int sdfPrio;
	public int sdfPeriod;
	public int sdfDeadline;
	public int sdfMaxII;
	/**
	 * Public fields; the getters return these same lists, not copies.
	 */
	public List<ChannelBtwSDFGraph> srcTasksInOtherGraph = new ArrayList<>();
	public List<ChannelBtwSDFGraph> dstTasksInOtherGraph = new ArrayList<>();

	private String sdfName;
	private String appName;
	private String modeName;
	private List<Actor> actorList = new ArrayList<>();

	public String getSdfName() {
		return sdfName;
	}

	public void setSdfName(String sdfName) {
		this.sdfName = sdfName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getModeName() {
		return modeName;
	}

	public void setModeName(String modeName) {
		this.modeName = modeName;
	}

	public List<Actor> getActorList() {
		return actorList;
	}

	/**
	 * The outgoing channels of the graph's actors.
	 */
	public List<Channel> getChannelList() {
		// Each channel is listed once, through its source actor, even when its destination is
		// outside this graph.
		return actorList.stream().flatMap(actor -> actor.getDstChannels().stream()).collect(Collectors.toList());
	}

	/**
	 * Links from tasks of other graphs to tasks of this one.
	 */
	public List<ChannelBtwSDFGraph> getSrcTasksInOtherGraph() {
		return srcTasksInOtherGraph;
	}

	/**
	 * Links from tasks of this graph to tasks of other ones.
	 */
	public List<ChannelBtwSDFGraph> getDstTasksInOtherGraph() {
		return dstTasksInOtherGraph;
	}

	/**
	 * The first actor with the name wins; none throws.
	 */
	private Actor findActor(String actorName) {
		return actorList.stream().filter(actor -> actor.getActorName().equals(actorName)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Error : no actor " + actorName + " in " + sdfName));
	}

	private static ActorPort findPort(Actor actor, String portName) {
		return actor.getPortList().stream().filter(port -> port.getPortName().equals(portName)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Error : no port " + portName + " on " + actor));
	}

	/**
	 * Registers the channel on both actors so incoming and outgoing lists agree.
	 */
	private static Channel hook(Channel channel) {
		channel.getSrcActor().getDstChannels().add(channel);
		channel.getDstActor().getSrcChannels().add(channel);
		return channel;
	}

	public Channel makeChannel(Actor srcActor, Actor dstActor) {
		// Named after its actors, "A_B" for A and B, and has no ports.
		return hook(new Channel(srcActor + "_" + dstActor, srcActor, null, dstActor, null));
	}

	public Channel makeChannel(String channelName, String srcActorName, String dstActorName, String srcPortName, String dstPortName) {
		Actor srcActor = findActor(srcActorName);
		Actor dstActor = findActor(dstActorName);
		// Every lookup runs before hook, so a missing actor or port throws without adding half a
		// channel.
		return hook(new Channel(channelName, srcActor, findPort(srcActor, srcPortName), dstActor, findPort(dstActor, dstPortName)));
	}

	/**
	 * Returns null when no actor holds the name.
	 */
	public Actor findActorWithOriginalActorName(String actorName) {
		return actorList.stream().filter(actor -> actor.getOriginalActorNamesBeforeClustering().contains(actorName)).findFirst()
				.orElse(null);
	}

	/**
	 * A sink actor whose name starts with the given name, else any sink actor.
	 */
	public Actor findAnySinkActorWithPrefix(String actorName) {
		return findWithPrefix(actorName, actorList.stream().filter(actor -> actor.getDstChannels().isEmpty()).collect(Collectors.toList()));
	}

	/**
	 * A source actor whose name starts with the given name, else any source actor.
	 */
	public Actor findAnySrcActorWithPrefix(String actorName) {
		return findWithPrefix(actorName, actorList.stream().filter(actor -> actor.getSrcChannels().isEmpty()).collect(Collectors.toList()));
	}

	private static Actor findWithPrefix(String actorName, List<Actor> actors) {
		// Prefix match first: "dec" matches "decoder". Otherwise the first candidate, or null when
		// there are no candidates.
		return actors.stream().filter(actor -> actor.getActorName().startsWith(actorName)).findFirst()
				.orElse(actors.isEmpty() ? null : actors.get(0));
	}
}
