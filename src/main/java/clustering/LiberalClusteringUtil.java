package clustering;

import java.util.ArrayList;
import java.util.Map;

import scheduleElements.ProcessorIdentifier;
import scheduleElements.ScheduledNode;

import schedulingComponents.Scheduler;

public class LiberalClusteringUtil {
	private LiberalClusteringUtil() {}

	/**
	 * Drops a dependency between processors when the destination's earliest start still comes
	 * after the source's latest end delayed by the accepted delay of the source's processor. A
	 * processor without an accepted delay keeps its dependencies.
	 */
	public static void minimizeDependencies(Scheduler scheduler, Map<ProcessorIdentifier, Integer> acceptedDelays) {
		for (ScheduledNode node : scheduler.getNodes()) {
			// Nodes whose processor has no accepted delay are left untouched.
			Integer delay = acceptedDelays.get(node.getScheduledProcessor());
			if (delay == null) {
				continue;
			}
			// Iterates a copy because removeDependency changes the list.
			for (ScheduledNode dst : new ArrayList<>(node.getDstNodes())) {
				// For example, with the source's latest end 40 and a delay of 10, a destination on
				// another processor whose earliest start is 55 loses the dependency (55 >= 50),
				// and one starting at 45 keeps it.
				if (!dst.sameProcessorAs(node) && dst.getStartTimeBound().getMin() >= node.getEndTimeBound().getMax() + delay) {
					CommonClusteringUtil.removeDependency(node, dst);
				}
			}
		}
	}
}
