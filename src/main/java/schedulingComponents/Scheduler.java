/*
 * Builds a static list schedule from actors and an architecture, or wraps a per-processor schedule
 * built elsewhere, and answers queries over it. makeSchedule places each actor as a ScheduledNode
 * on the ProcessorSchedule of its first mapped processor, then linkNodes connects those nodes
 * along the actors' channels. The read methods (getNodes, getLatency, getScheduleLength and the
 * used-processor queries) all read the shared schedule map, so they show a new schedule only after
 * makeSchedule has run.
 */
package schedulingComponents;

import dataStructures.TimeBoundInfo;
import dataStructures.TimeInterval;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.stream.Collectors;

import model.app.Actor;
import model.app.Channel;
import model.architecture.GenericArch;

import cyleTix.util.Util;

import scheduleElements.ProcessorIdentifier;
import scheduleElements.ScheduledNode;

/**
 * List scheduling of actors on the processors they are mapped to, or a schedule already made.
 */
public class Scheduler {
	/**
	 * Keyed by processor index; the first constructor fills keys 0 to nrOfProcs-1 with empty
	 * schedules.
	 */
	protected Map<Integer, ProcessorSchedule> schedule;
	private List<Actor> actors;
	private GenericArch arch;

	public Scheduler(List<Actor> actors, GenericArch arch) {
		this.actors = actors;
		this.arch = arch;
		this.schedule = new HashMap<>();
		for (int i = 0; i < arch.nrOfProcs(); i++) {
			schedule.put(i, new ProcessorSchedule(i));
		}
	}

	/**
	 * Takes over a schedule built elsewhere as the shared map and sets no actor list.
	 */
	public Scheduler(Map<Integer, ProcessorSchedule> schedule, GenericArch arch) {
		this.schedule = schedule;
		this.arch = arch;
	}

	/**
	 * Takes the actors in dependency order, the ready ones by priority, and starts each when its
	 * processor is free and its predecessors have ended. The fixed times come from the execution
	 * times; the same order run with the BCETs and the WCETs gives the bounds.
	 */
	public void makeSchedule() {
		Map<Actor, ScheduledNode> nodes = new HashMap<>();
		// Per actor, the number of its predecessors that belong to actors; channels from actors
		// outside the list are not counted, so they never hold an actor back.
		Map<Actor, Integer> waitingFor = new HashMap<>();
		// Ready actors leave the queue in the order set by Util.compareActorPriority.
		PriorityQueue<Actor> ready = new PriorityQueue<>(Util::compareActorPriority);
		for (Actor actor : actors) {
			waitingFor.put(actor, (int) actor.getSrcChannels().stream().filter(c -> actors.contains(c.getSrcActor())).count());
			if (waitingFor.get(actor) == 0) {
				ready.add(actor);
			}
		}
		// Per processor, the time its last placed node ends under the fixed times, the best case
		// and the worst case; all three start at 0.
		int[] free = new int[arch.nrOfProcs()];
		int[] minFree = new int[arch.nrOfProcs()];
		int[] maxFree = new int[arch.nrOfProcs()];
		while (!ready.isEmpty()) {
			Actor actor = ready.poll();
			// Only the first mapped processor is used, and the node's ProcessorIdentifier also
			// takes the first mapped processor.
			int proc = Util.getMappedProcIndexes(arch, actor).get(0);
			// Each start is the larger of the processor's free time and the predecessors' ends,
			// computed three times. Example: early (BCET 5, exec 8, WCET 10) ends at 8 with end
			// bound [5, 10], so late on the same core starts at 8, with start bound [5, 10] and
			// end bound [10, 20].
			int start = free[proc], minStart = minFree[proc], maxStart = maxFree[proc];
			for (Channel channel : actor.getSrcChannels()) {
				ScheduledNode src = nodes.get(channel.getSrcActor());
				if (src != null) {
					start = Math.max(start, src.getFixedEndTime());
					minStart = Math.max(minStart, src.getEndTimeBound().getMin());
					maxStart = Math.max(maxStart, src.getEndTimeBound().getMax());
				}
			}
			TimeBoundInfo boundInfo = new TimeBoundInfo();
			boundInfo.startTimeBound = new TimeInterval(minStart, maxStart);
			boundInfo.endTimeBound = new TimeInterval(minStart + actor.getMinExecTime(), maxStart + actor.getMaxExecTime());
			boundInfo.execTimeBound = new TimeInterval(actor.getMinExecTime(), actor.getMaxExecTime());
			// The fixed times use getExecTime, while the bounds come from the minimum and maximum
			// execution times.
			ScheduledNode node = new ScheduledNode(actor.getActorName(), start, start + actor.getExecTime(), boundInfo);
			node.setScheduledProcessor(new ProcessorIdentifier(actor.getMappedProcessors().get(0)));
			// Moving the free times forward is what keeps nodes on one processor in poll order
			// without overlap.
			free[proc] = node.getFixedEndTime();
			minFree[proc] = boundInfo.endTimeBound.getMin();
			maxFree[proc] = boundInfo.endTimeBound.getMax();
			schedule.get(proc).getSchedule().add(node);
			nodes.put(actor, node);
			for (Channel channel : actor.getDstChannels()) {
				// containsKey keeps successors outside actors out of the map and the queue. merge
				// counts down, so a successor is queued when its last predecessor is placed; a
				// duplicate channel is counted and counted down alike. An actor whose count never
				// reaches zero, as in a loop, gets no node.
				if (waitingFor.containsKey(channel.getDstActor()) && waitingFor.merge(channel.getDstActor(), -1, Integer::sum) == 0) {
					ready.add(channel.getDstActor());
				}
			}
		}
		// Links are made after the loop because a successor's node is created after its
		// predecessor's.
		linkNodes(nodes);
	}

	private void linkNodes(Map<Actor, ScheduledNode> nodes) {
		for (Actor actor : actors) {
			for (Channel channel : actor.getDstChannels()) {
				ScheduledNode src = nodes.get(actor);
				ScheduledNode dst = nodes.get(channel.getDstActor());
				// The contains check stops two channels between the same pair from linking them
				// twice; actors without a node are skipped.
				if (src != null && dst != null && !src.getDstNodes().contains(dst)) {
					src.getDstNodes().add(dst);
					dst.getSrcNodes().add(src);
				}
			}
		}
	}

	/**
	 * An entry for every processor of the architecture.
	 */
	public Map<Integer, ProcessorSchedule> getSchedule() {
		return schedule;
	}

	public List<ScheduledNode> getNodes() {
		return schedule.values().stream().flatMap(p -> p.getSchedule().stream()).collect(Collectors.toList());
	}

	/**
	 * The latest worst-case end.
	 */
	public long getLatency() {
		// An empty schedule gives 0.
		return getNodes().stream().mapToLong(node -> node.getEndTimeBound().getMax()).max().orElse(0);
	}

	/**
	 * The latest fixed end.
	 */
	public long getScheduleLength() {
		return getNodes().stream().mapToLong(ScheduledNode::getFixedEndTime).max().orElse(0);
	}

	public List<Integer> getIndicesOfUsedProcessors() {
		// Indices of processors holding at least one node, in ascending order.
		return schedule.keySet().stream().filter(i -> !schedule.get(i).getSchedule().isEmpty()).sorted().collect(Collectors.toList());
	}

	public int getNrOfUsedProcessors() {
		return getIndicesOfUsedProcessors().size();
	}

	public GenericArch getArch() {
		return arch;
	}
}
