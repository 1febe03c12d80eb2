/*
 * Runs two queue-based passes over task graphs. The first goes from sinks toward sources, so each
 * scheduled node collects every node downstream of it. The second lists clustered nodes in
 * topological order, sources first, and rejects cycles. Both keep a visited map keyed by node and
 * enqueue a node once all of its neighbours on the already-processed side are done.
 */
package cyleTix.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import cyleTix.data_structure.ClusteredChannel;
import cyleTix.data_structure.ClusteredNode;

import scheduleElements.ScheduledNode;

public class Algorithm {

	/********************************
	 * 
	 * Reachable Nodes
	 * 
	 ********************************/

	public static void makeReachableNodeList(List<ScheduledNode> scheduledNodeList) {
		int vertexNum = scheduledNodeList.size();
		Map<ScheduledNode, Boolean> isVisited = new HashMap<>();
		// Every destination and source node met later must be a key here; a missing key makes get
		// return null, and unboxing that null fails.
		scheduledNodeList.stream().forEach(node -> isVisited.put(node, false));
		Queue<ScheduledNode> queue = new LinkedList<>();

		for (ScheduledNode scheduledNode : scheduledNodeList) {
			// allMatch on an empty list is true, so nodes with no destinations seed the queue.
			if (isNoRemainedToVisit(scheduledNode.getDstNodes(), isVisited)) {
				queue.add(scheduledNode);
			}
		}

		for (int i = 0; i < vertexNum; i++) {
			// Runs once per node; if a cycle leaves the queue empty, remove throws
			// NoSuchElementException.
			ScheduledNode node = queue.remove();
			isVisited.put(node, true);
			for (ScheduledNode srcNode : node.getSrcNodes()) {
				// A node is dequeued only after all its destinations, so its reachable set is
				// complete when copied upward; e.g. for a→b→c, c adds itself to b, then b adds {c}
				// and b itself to a.
				srcNode.getReachableNodes().addAll(node.getReachableNodes());
				srcNode.getReachableNodes().add(node);
				if (isNoRemainedToVisit(srcNode.getDstNodes(), isVisited)) {
					queue.add(srcNode);
				}
			}
		}
	}

	private static boolean isNoRemainedToVisit(List<ScheduledNode> nodes, Map<ScheduledNode, Boolean> isVisited) {
		return nodes.stream().allMatch(node -> isVisited.get(node));
	}

	/********************************
	 * 
	 * Topological Sorting
	 * 
	 ********************************/

	public static ArrayList<ClusteredNode> topologicalSort(List<ClusteredNode> clusteredNodeList) {
		int vertexNum = clusteredNodeList.size();
		ArrayList<ClusteredNode> resultClusteredNodeList = new ArrayList<>();
		Map<ClusteredNode, Boolean> isMarked = new HashMap<>();
		initMark(isMarked, clusteredNodeList);
		Queue<ClusteredNode> queue = new LinkedList<>();

		for (ClusteredNode clusteredNode : clusteredNodeList) {
			if (isNoSrcValid(isMarked, clusteredNode)) {
				queue.add(clusteredNode);
			}
		}

		for (int i = 0; i < vertexNum; i++) {
			// An empty queue before every node is emitted means some node's sources were never all
			// marked.
			if (queue.size() == 0) {
				throw new RuntimeException("Error : queue size is zero(maybe some loop exist?)");
			}
			ClusteredNode node = queue.remove();
			isMarked.put(node, true);
			resultClusteredNodeList.add(node);

			for (ClusteredChannel dstChannel : node.getDstChannels()) {
				ClusteredNode dstNode = dstChannel.getDstNode();
				if (isNoSrcValid(isMarked, dstNode)) {
					queue.add(dstNode);
				}
			}
		}

		return resultClusteredNodeList;
	}

	private static void initMark(Map<ClusteredNode, Boolean> isMarked, List<ClusteredNode> clusteredNodeList) {
		for (ClusteredNode clusteredNode : clusteredNodeList) {
			isMarked.put(clusteredNode, false);
		}
	}

	private static boolean isNoSrcValid(Map<ClusteredNode, Boolean> isMarked, ClusteredNode node) {
		return node.getSrcChannels().stream().allMatch(channel -> isMarked.get(channel.getSrcNode()));
	}
}
