/*
 * Clusters a schedule that combines several modes. doClustering checks the scheduler type and
 * computes reachability over all processor schedules. It then cuts each processor's schedule into
 * runs with no repeated mode and splits up clusters that reach each other. After linking clusters
 * with channels, it splits further clusters in topological order and returns the atomic clusters
 * with a rebuilt scheduler. nodeClusterMap is shared state: doInitialClustering creates it and
 * atomizeCluster rewrites it, so it must run before the loop removal and atomizing steps.
 */
package cyleTix.convertmodule;

import dataStructures.TimeBoundInfo;
import dataStructures.TimeInterval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import modecombine.ModeCombineScheduler;

import model.app.Mode;
import model.app.SADF;
import model.architecture.Tuple;

import cyleTix.data_structure.ClusteredNode;
import cyleTix.data_structure.ClusteringResult;
import cyleTix.util.Algorithm;
import cyleTix.util.Util;

import scheduleElements.ProcessorIdentifier;
import scheduleElements.ScheduledNode;

import schedulingComponents.ProcessorSchedule;
import schedulingComponents.Scheduler;

/**
 * Schedule clustering module implementation for MTM (Mode To Mode) clustering.
 * MTM clustering clusters multi-mode schedule without considering mode sequence.
 */

public class CombinedScheduleClusterModule extends ScheduleClusterModule {	
	/**
	 * Replaced in the constructor by the SADF's mode list; its size is the per-mode threshold used
	 * for minimum exec time and atomizing.
	 */
	private List<Mode> totalModesList = new LinkedList<Mode>();
	/**
	 * Maps each scheduled node to its current cluster; entries are overwritten whenever a cluster
	 * is atomized.
	 */
	private Map<ScheduledNode, ClusteredNode> nodeClusterMap;
	
	public CombinedScheduleClusterModule(SADF sadf, 
										Scheduler scheduler, 
										Map<ProcessorIdentifier, Integer> priorityInfo) {
		// The base class is built from the SADF's first graph with mode "Default".
		super(sadf.getGraphs().get(0), scheduler, "Default", priorityInfo);
		totalModesList = sadf.getModeList();
	}
	
	@Override
	public String getConverterType() {
		return "_MTMClustering";
	}

	public int getModesNum() {
		return totalModesList.size();
	}
	
	@Override
	public ClusteringResult doClustering(Scheduler scheduler) {
		if(!(scheduler instanceof ModeCombineScheduler))
			throw new RuntimeException("error : wrong schduler incoming for MTMScheduleDiagramConverter!");
		// Reachable-node lists must exist before loop detection and hasPath read
		// getReachableNodes.
		makeReachableNodeList(scheduler);
		List<ClusteredNode> clusters = doInitialClustering((ModeCombineScheduler)scheduler);
		removeLoopDependency(clusters);
		clusters.stream().forEach(cluster -> cluster.makeChannelWithEveryNode(nodeClusterMap));
		// Channels are made before atomizing, because atomizeCluster detaches and rebuilds them.
		List<ClusteredNode> atomicClusters = atomizeClusterList(clusters);		
		atomicClusters.stream().forEach(cluster -> cluster.setIdBasedName());
		Util.addSelfTimedDependency(atomicClusters, scheduler.getSchedule().keySet());		
		setNodeNameInClusters(atomicClusters);
		return new ClusteringResult(makeNewScheduler(atomicClusters), atomicClusters);
	}
	
	public void makeReachableNodeList(Scheduler scheduler) {
		List<ScheduledNode> scheduleList = new ArrayList<ScheduledNode>();
		// Nodes from all processors are pooled, so reachability crosses processor boundaries.
		scheduler.getSchedule().values().stream().forEach(p -> scheduleList.addAll(p.getSchedule()));	
		Algorithm.makeReachableNodeList(scheduleList);
	}
	
	public List<ClusteredNode> doInitialClustering(ModeCombineScheduler scheduler) {
		List<ClusteredNode> clusteredNodeList = new ArrayList<ClusteredNode>();
		for(int pe_idx: scheduler.getSchedule().keySet()){
			ProcessorSchedule procSched = scheduler.getSchedule().get(pe_idx);
			clusteredNodeList.addAll(
					doInitialProcessorClustering(procSched.getSchedule(),
							                     scheduler.getTaskModeMap(),
							                     pe_idx));
		}
		nodeClusterMap = Util.makeNodeClusterMap(clusteredNodeList);
		return clusteredNodeList;
	}
	
	/**
	 * Greedily takes consecutive tasks until a mode repeats. For modes m1, m2, m1, m3 the first
	 * cluster is [m1, m2], and the next starts at index 2 with [m1, m3]. The first task of a run
	 * never repeats, so each cluster has at least one node and the loop always advances.
	 */
	private List<ClusteredNode> doInitialProcessorClustering(List<ScheduledNode> schedule, Map<String, Mode> taskModeMap, int procIdx){
		List<ClusteredNode> clusteredNodeList = new ArrayList<ClusteredNode>();
		ClusteredNode clusteredNode;
		for(int startIndex = 0 ; startIndex < schedule.size() ; 
				startIndex += clusteredNode.getNodeList().size()) {
			clusteredNode = new ClusteredNode(procIdx);
			List<Mode> clusteredModeList = new ArrayList<Mode>();
			for(int endIndex = startIndex ; endIndex < schedule.size() ; endIndex++ ) {
					Mode newMode = taskModeMap.get(schedule.get(endIndex).getName());
					// A second task of the same mode ends the cluster; that task starts the next
					// one.
					if(clusteredModeList.contains(newMode)) break;
					clusteredNode.getNodeList().add(schedule.get(endIndex));
					clusteredModeList.add(newMode);
			}
			clusteredNodeList.add(clusteredNode);
		}
		return clusteredNodeList;
	}
	
	/* In order to give SCHEDULE ITERATION condition, there cannot 
	 * exist cycle between nodes of schedule according to dependency. 
	 * Hence, clustered nodes should be atomized(initialized) 
	 * if there is cycle between nodes of cluster.*/
	private void  removeLoopDependency(List<ClusteredNode> clusteredNodeList) {
		// Loops repeat until no pair of clusters reaches each other, atomizing one cluster and
		// rebuilding the maps each round.
		List<Tuple<ClusteredNode, ClusteredNode>> loopedDependencyPair = makeLoopedDependencyPair(makeReachableClusterMap(clusteredNodeList));		
		while(!loopedDependencyPair.isEmpty()) {
			ClusteredNode mostFrequentNode = findMostFrequentNode(loopedDependencyPair);
			atomizeCluster(clusteredNodeList, mostFrequentNode);			
			loopedDependencyPair = makeLoopedDependencyPair(makeReachableClusterMap(clusteredNodeList));
		}
	}
	
	/**
	 * Lists, for each cluster, the clusters reachable from any of its nodes. A cluster whose own
	 * nodes reach one another lists itself, and so forms a looped pair with itself.
	 */
	private Map<ClusteredNode, List<ClusteredNode>> makeReachableClusterMap(List<ClusteredNode> clusteredNodeList){
		Map<ClusteredNode, List<ClusteredNode>> reachableClusterMap = new HashMap<ClusteredNode, List<ClusteredNode>>();
		for(int idx = 0 ; idx < clusteredNodeList.size() ; idx++) {
			ClusteredNode clusteredNode = clusteredNodeList.get(idx);
			Set<ClusteredNode> reachableClusters = new HashSet<ClusteredNode>();			
			clusteredNode.getNodeList().forEach(node -> node.getReachableNodes()
						.forEach(reachedNode -> reachableClusters.add(nodeClusterMap.get(reachedNode))));
			// The set removes duplicates before the list is stored.
			reachableClusterMap.put(clusteredNode, reachableClusters.stream().collect(Collectors.toList()));
		}
		return reachableClusterMap;
	}
	
	/**
	 * Mutual reachability is found from both sides, so each distinct looped pair is added twice,
	 * once in each order.
	 */
	private List<Tuple<ClusteredNode, ClusteredNode>> makeLoopedDependencyPair(Map<ClusteredNode, List<ClusteredNode>> reachableClusterMap){
		List<Tuple<ClusteredNode, ClusteredNode>> loopedDependencyPair = new ArrayList<Tuple<ClusteredNode, ClusteredNode>>();
		for(ClusteredNode node: reachableClusterMap.keySet())
			for(ClusteredNode dstNode: reachableClusterMap.get(node))
				if(reachableClusterMap.get(dstNode)
									  .contains(node))
					loopedDependencyPair.add(new Tuple<ClusteredNode, ClusteredNode>(dstNode, node));
		return loopedDependencyPair;
	}
	
	/**
	 * Counts how often each cluster appears in the looped pairs and returns the first key of the
	 * ordering MapUtil.sortByValue gives.
	 */
	private ClusteredNode findMostFrequentNode(List<Tuple<ClusteredNode, ClusteredNode>> loopedDependencyPair) {
		Map<ClusteredNode, Integer> freqMap = new HashMap<ClusteredNode, Integer>();
		List<ClusteredNode> occurredNodeList = new ArrayList<ClusteredNode>();
		for(Tuple<ClusteredNode, ClusteredNode> pair: loopedDependencyPair){
				occurredNodeList.add(pair.getX());
				occurredNodeList.add(pair.getY());
		}							 
		occurredNodeList.forEach(node -> freqMap.put(node, freqMap.getOrDefault(node, 0)+1));
		return MapUtil.sortByValue(freqMap).get(0).getKey();
	}
	
	/**
	 * Replaces the cluster with one single-node cluster per node. Each node is remapped before its
	 * channels are built, so the channels point at the new cluster.
	 */
	private void atomizeCluster(List<ClusteredNode> clusters, ClusteredNode cluster) {
		List<ClusteredNode> atomizedClusteredNodeList = new ArrayList<ClusteredNode>();				
		for(ScheduledNode node: cluster.getNodeList()) {
			ClusteredNode newClusterNode = new ClusteredNode(cluster.getMappedPe());
			newClusterNode.getNodeList().add(node);
			nodeClusterMap.put(node, newClusterNode);
			newClusterNode.makeChannelWithEveryNode(nodeClusterMap);
			atomizedClusteredNodeList.add(newClusterNode);
		}
		
		// The old cluster's channels are taken off its neighbours so nothing still refers to it.
		cluster.getSrcChannels().stream()
								.forEach(channel -> channel.getSrcNode().getDstChannels().remove(channel));
		cluster.getDstChannels().stream()
					 		    .forEach(channel -> channel.getDstNode().getSrcChannels().remove(channel));		
		
		// Predecessors rebuild their channels through the updated map, now reaching the new
		// single-node clusters.
		cluster.getPredecessors().forEach(pred -> pred.makeChannelWithEveryNode(nodeClusterMap));
		replaceNode(clusters, cluster, atomizedClusteredNodeList);
	}
	
	/**
	 * Clusters are visited in topological order, and the same sorted list is passed to
	 * atomizeCluster.
	 */
	private List<ClusteredNode> atomizeClusterList(List<ClusteredNode> clusters) {
		List<ClusteredNode> sortedClusters = Algorithm.topologicalSort(clusters);
		for(int i = 0 ; i < sortedClusters.size() ; i++) {
			ClusteredNode cluster = sortedClusters.get(i);
			if(isAtomizeClusterConditionSet(cluster))
				atomizeCluster(sortedClusters, cluster);
		}
		return sortedClusters;
	}
	
	/**
	 * Predecessors with fewer nodes than there are modes are skipped. Otherwise, if any node of a
	 * predecessor reaches none of this cluster's nodes, the cluster is atomized. For example, with
	 * 3 modes and a 3-node predecessor where one node reaches none of them, the result is true.
	 */
	private boolean isAtomizeClusterConditionSet(ClusteredNode cluster) {
		for(ClusteredNode predCluster: cluster.getPredecessors())
			if(predCluster.getNodeList().size()<totalModesList.size())
				continue;			
			else
				for(ScheduledNode node: predCluster.getNodeList())
					if(!hasPath(node, cluster))
						return true;		
		return false;
	}
	
	/**
	 * True if any node of the cluster is among the target node's reachable nodes.
	 */
	private boolean hasPath(ScheduledNode targetNode, ClusteredNode targetClusteredNode) {
		return targetClusteredNode.getNodeList()
						 					  .stream()
						 					  .anyMatch(node -> targetNode.getReachableNodes()
						 							  		  .contains(node));
	}	

	@Override	
	public ScheduledNode makeScheduledNode(ClusteredNode cluster) {
		int startTime = cluster.getEarliestFixedStartTime();
		int endTime = cluster.getLatestFixedEndTime();
		TimeBoundInfo boundInfo = new TimeBoundInfo();
		boundInfo.startTimeBound = new TimeInterval(cluster.getMinStartTime(), cluster.getMaxStartTime());
		boundInfo.endTimeBound = new TimeInterval(cluster.getMinStartTime(), cluster.getMaxEndTime());
		
		// Uses the same rule as the actor bounds: fewer nodes than modes gives a minimum exec time
		// of 0.
		int minExecTime = (cluster.getNodeList().size() < totalModesList.size()) ?
							0 : cluster.getMinExecTimeOfNodes();
		boundInfo.execTimeBound = new TimeInterval(minExecTime, cluster.getMaxExecTimeOfNodes());

		return new ScheduledNode(cluster.getName(), startTime, endTime, boundInfo);
	}
	
	private void setNodeNameInClusters(List<ClusteredNode> atomicClusters) {
		for(ClusteredNode node: atomicClusters)
			node.setNodeNameList();
	}	
}
