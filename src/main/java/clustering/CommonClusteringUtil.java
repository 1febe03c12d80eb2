/*
 * Removes redundant edges from a scheduled graph. Each node's dependencies, plus its successor on
 * the same processor, form one combined graph. An edge is dropped when that graph already orders
 * its two ends without it. Reachability sets are computed once per node and cached for the whole
 * pass.
 */
package clustering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scheduleElements.ScheduledNode;

import schedulingComponents.ProcessorSchedule;
import schedulingComponents.Scheduler;

public class CommonClusteringUtil {
	private CommonClusteringUtil() {}

	/**
	 * Drops every dependency that another path already implies; the order of the nodes on one
	 * processor counts as a path.
	 */
	public static void minimizeDependencies(Scheduler scheduler) {
		// Maps each node to the node right after it in its processor's list; the last node on a
		// processor has no entry.
		Map<ScheduledNode, ScheduledNode> processorNext = new HashMap<>();
		for (ProcessorSchedule processorSchedule : scheduler.getSchedule().values()) {
			List<ScheduledNode> nodes = processorSchedule.getSchedule();
			for (int i = 0; i < nodes.size() - 1; i++) {
				processorNext.put(nodes.get(i), nodes.get(i + 1));
			}
		}
		Map<ScheduledNode, Set<ScheduledNode>> reachable = new HashMap<>();
		for (ScheduledNode node : scheduler.getNodes()) {
			// Iterates over a copy, since removeDependency removes from the list being walked.
			for (ScheduledNode dst : new ArrayList<>(node.getDstNodes())) {
				// Example: with A->B, B->C and A->C, the successors of A are B and C; B is not C
				// and reaches C, so A->C is removed.
				if (dst == processorNext.get(node) || successors(node, processorNext).stream()
						.anyMatch(next -> next != dst && reach(next, processorNext, reachable).contains(dst))) {
					removeDependency(node, dst);
				}
			}
		}
	}

	private static List<ScheduledNode> successors(ScheduledNode node, Map<ScheduledNode, ScheduledNode> processorNext) {
		List<ScheduledNode> successors = new ArrayList<>(node.getDstNodes());
		if (processorNext.containsKey(node)) {
			successors.add(processorNext.get(node));
		}
		return successors;
	}

	/**
	 * Memoized depth-first search over the combined graph, and it ends only if that graph is
	 * acyclic. Cached sets stay correct after removals, because only edges that another path
	 * covers are removed.
	 */
	private static Set<ScheduledNode> reach(ScheduledNode node, Map<ScheduledNode, ScheduledNode> processorNext,
			Map<ScheduledNode, Set<ScheduledNode>> reachable) {
		Set<ScheduledNode> result = reachable.get(node);
		if (result == null) {
			result = new HashSet<>();
			for (ScheduledNode next : successors(node, processorNext)) {
				result.add(next);
				result.addAll(reach(next, processorNext, reachable));
			}
			reachable.put(node, result);
		}
		return result;
	}

	static void removeDependency(ScheduledNode src, ScheduledNode dst) {
		src.getDstNodes().remove(dst);
		dst.getSrcNodes().remove(src);
	}
}
