/*
 * Clusters a single SDF graph's schedule under timing and dependency limits. doClustering first
 * minimizes dependencies on the given scheduler. It then groups back-to-back nodes on each PE and
 * splits those groups wherever a node talks to another PE. Groups longer than the limit taken from
 * the higher graphs' TorteTix are split next. Only then are channels, names and the new scheduler
 * built. The order matters: channel creation maps each node to its final cluster, so every split
 * has to happen before it.
 */
package cyleTix.convertmodule;

import clustering.CommonClusteringUtil;
import clustering.LiberalClusteringUtil;

import dataStructures.TimeBoundInfo;
import dataStructures.TimeInterval;

import torteTix.TorteTix;
import torteTix.TorteTixHandler;
import torteTix.MergedTorteTix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.app.SDFGraph;
import model.architecture.Tuple;

import cyleTix.data_structure.ClusteredNode;
import cyleTix.data_structure.ClusteringResult;
import cyleTix.util.Util;

import scheduleElements.ProcessorIdentifier;
import scheduleElements.ScheduledNode;

import schedulingComponents.ProcessorSchedule;
import schedulingComponents.Scheduler;

public class SingleScheduleClusterModule extends ScheduleClusterModule {
	private TorteTixHandler dbfHandler;
	
	public SingleScheduleClusterModule(SDFGraph sdfGraph, Scheduler scheduler, TorteTixHandler dbfHandler,
			Map<ProcessorIdentifier, Integer> priorityInfo) {
		// The mode passed to the base class is the graph's own mode name, which becomes part of
		// the recorded result name.
		super(sdfGraph, scheduler, sdfGraph.getModeName(), priorityInfo);
		this.dbfHandler = dbfHandler;
	}
	
	@Override
	public String getConverterType() {
		return "_SingleGraphClustering";
	}
	
	@Override
	public ClusteringResult doClustering(Scheduler scheduler) {
		// Dependency minimization runs before any edge inspection in atomizeCluster.
		removeRedundantDependency(scheduler);
		
		List<ClusteredNode> initialClusters = doInitialClustering(scheduler);
		List<ClusteredNode> atomicClusters = new ArrayList<ClusteredNode>(); 
		for(ClusteredNode initialCluster : initialClusters) {
			atomicClusters.addAll(atomizeCluster(initialCluster));
		}
		
		// Runs after atomization, so length limits apply to pieces that are already free of inner
		// cross-PE edges.
		divideByMaxLength(atomicClusters);
		
		// Channels are made only after all splitting, so nodeClusterMap sees final cluster
		// membership.
		makeChannelBetweenClusters(atomicClusters);
		
		setNodeNameInClusters(atomicClusters);
		
		return new ClusteringResult(makeNewScheduler(atomicClusters), atomicClusters);
	}
	
	private void removeRedundantDependency(Scheduler scheduler) {
		CommonClusteringUtil.minimizeDependencies(scheduler);
		LiberalClusteringUtil.minimizeDependencies(scheduler, priorityInfo);
	}
	
	/**
	 * Cluster nodes using consecutive timing.
	 * Time order will not be changed unlike partition merging approach.
	 * Timing constraint is the same as PE schedule timing.
	 * 
	 * @param scheduler
	 * @return List<ClusteredNode>
	 */
	private List<ClusteredNode> doInitialClustering(Scheduler scheduler) {
		List<ClusteredNode> clusterList = new ArrayList<ClusteredNode>();
		
		for(int pe_idx : scheduler.getSchedule().keySet()) {
			ClusteredNode currentCluster = new ClusteredNode(pe_idx);
			ProcessorSchedule procSched = scheduler.getSchedule().get(pe_idx);
			
			for(ScheduledNode currentNode : procSched.getSchedule()) {
				// The first node on each PE always opens the current cluster.
				if(currentCluster.getNodeList().size() == 0) {
					currentCluster.addNode(currentNode);
				} else {
					ScheduledNode lastNodeOfCluster = 
							currentCluster.getNodeList().get(currentCluster.getNodeList().size() -1);
					
					// Only exact adjacency joins a cluster: a node ending at 10 followed by one
					// starting at 10 stay together, while a start at 12 closes the cluster.
					if(lastNodeOfCluster.getFixedEndTime() == currentNode.getFixedStartTime()) {
						currentCluster.addNode(currentNode);
					} else {
						clusterList.add(currentCluster);
						currentCluster = new ClusteredNode(pe_idx);
						currentCluster.addNode(currentNode);
					}
				}
			}
			// The still-open cluster is added after the loop; an empty PE schedule adds an empty
			// cluster, which the loop below removes.
			clusterList.add(currentCluster);
		}
		
		for(int index=0; index<clusterList.size(); index++) {
			ClusteredNode cluster = clusterList.get(index);
			if(cluster.getNodeList().size() == 0) {
				clusterList.remove(index);
				// Stepping back compensates for the shift left after remove, so the next element
				// is not skipped.
				index--;
			}
		}
		
		return clusterList;
	}
	
	/**
	 * Divide a cluster into atomic clusters
	 * 
	 * @param rootCluster
	 * @return List<ClusteredNode>
	 */
	public List<ClusteredNode> atomizeCluster(ClusteredNode rootCluster) {
		List<ScheduledNode> scheduleList = rootCluster.getNodeList();
		
		if(scheduleList.size() == 1) {
			return new ArrayList<ClusteredNode>(Arrays.asList(rootCluster));
		}
		
		int idx=0;
		// Finds the first node that receives from another PE (unless first) or sends to another PE
		// (unless last).
		for(;idx<scheduleList.size(); idx++) {
			if(hasSourceDependency(idx, scheduleList)
					|| hasDestinationDependency(idx, scheduleList)) {
				break;
			}
		}
		
		if(idx==scheduleList.size()) {
			return new ArrayList<ClusteredNode>(Arrays.asList(rootCluster));
		}
		
		// A cross-PE receiver starts a new cluster and a cross-PE sender ends one: source at idx 2
		// splits into [0..1],[2..]; destination only at idx 2 splits into [0..2],[3..]. Both
		// halves are non-empty, so the recursion ends.
		int divideIdx = (hasSourceDependency(idx, scheduleList)) ? idx: idx+1;
		
		Tuple<ClusteredNode, ClusteredNode> dividedClusters
			= divideCluster(rootCluster, divideIdx);
		
		List<ClusteredNode> atomicClusterList=new ArrayList<ClusteredNode>();
		atomicClusterList.addAll(atomizeCluster(dividedClusters.getX()));
		atomicClusterList.addAll(atomizeCluster(dividedClusters.getY()));
		
		return atomicClusterList;
	}
	
	/**
	 * Divide one cluster into two smaller clusters
	 * 
	 * @param rootCluster
	 * @param divideIndex
	 * @return
	 */
	public Tuple<ClusteredNode, ClusteredNode> divideCluster(ClusteredNode rootCluster, int divideIndex) {
		int peIdx = rootCluster.getMappedPe();
		ClusteredNode c1 = new ClusteredNode(peIdx);
		ClusteredNode c2 = new ClusteredNode(peIdx);
		
		// The new clusters copy references to the same ScheduledNode objects, not copies of them.
		c1.getNodeList().addAll(rootCluster.getNodeList().subList(0, divideIndex));
		c2.getNodeList().addAll(rootCluster.getNodeList()
				.subList(divideIndex, rootCluster.getNodeList().size()));
		
		return new Tuple<>(c1, c2);
	}
	
	/**
	 * Judge if a node, other than the first in the list, has a source dependency on another PE
	 * 
	 * @param nodeIdx
	 * @param scheduleList
	 * @return if having source dependency, true. otherwise, false
	 */
	private boolean hasSourceDependency(int nodeIdx, List<ScheduledNode> scheduleList) {
		ScheduledNode node = scheduleList.get(nodeIdx);
		
		// Index 0 is excluded because an incoming edge there already falls on a cluster boundary;
		// hasDestinationDependency excludes the last index for the same reason.
		if(nodeIdx != 0
				&& hasIncomingEdgeExceptSameProcessor(node)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Judge if a node, other than the last in the list, has a destination dependency on another PE
	 * 
	 * @param nodeIdx
	 * @param scheduleList
	 * @return
	 */
	private boolean hasDestinationDependency(int nodeIdx, List<ScheduledNode> scheduleList) {
		ScheduledNode node = scheduleList.get(nodeIdx);
		
		if(nodeIdx != scheduleList.size()-1
				&& hasOutGoingEdgeExceptSameProcessor(node)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Judge whether a node has incoming edge from different processor
	 * 
	 * @param node
	 * @return boolean
	 */
	private boolean hasIncomingEdgeExceptSameProcessor(ScheduledNode node) {
		return node.getSrcNodes().stream().anyMatch(src -> !src.sameProcessorAs(node));
	}
	
	/**
	 * Judge whether a node has outgoing edge to different processor
	 * 
	 * @param node
	 * @return
	 */
	private boolean hasOutGoingEdgeExceptSameProcessor(ScheduledNode node) {
		return node.getDstNodes().stream().anyMatch(dst -> !dst.sameProcessorAs(node));
	}
	
	/**
	 * Divide cluster into smaller clusters under length limit
	 * 
	 * @param clusters
	 */
	private void divideByMaxLength(List<ClusteredNode> clusters) {
		Map<Integer, Long> maxClusterLength = getClusterLengthLimit();
			
		// replaceNode inserts the pieces at i, so later iterations revisit them; a piece within
		// the limit comes back as a one-element list and stays unchanged.
		for(int i=0; i<clusters.size(); i++) {
			ClusteredNode cluster = clusters.get(i);
			long maxClusterLengthLimit = maxClusterLength.get(cluster.getMappedPe());
			// Long.MAX_VALUE marks a PE with no length limit, and its clusters are left as they
			// are.
			if(maxClusterLengthLimit != Long.MAX_VALUE)
				replaceNode(clusters, cluster, setMaxLengthCondition(cluster, maxClusterLengthLimit));
		}
	}
	
	private Map<Integer, Long> getClusterLengthLimit() {
		Map<Integer, Long> maxLengthLimitOfProcessors = new HashMap<Integer, Long>();
		
		for(Integer processor : scheduler.getIndicesOfUsedProcessors()) {
			List<TorteTix> highDbfs = dbfHandler.getHigherGraphDbfs(sdfGraph, processor);
			// Each used PE's limit comes from merging the TorteTix of the graphs that
			// getHigherGraphDbfs returns for that PE.
			long maxLengthLimit = new MergedTorteTix(highDbfs).getClusterLengthLimit();
			maxLengthLimitOfProcessors.put(processor, maxLengthLimit);
		}
		
		return maxLengthLimitOfProcessors;
	}
	
	private List<ClusteredNode> setMaxLengthCondition(ClusteredNode cluster, long maxLength) {
		ClusteredNode targetCluster = cluster;
		List<ClusteredNode> atomizedClusterList = new ArrayList<ClusteredNode>();
		
		// A single node longer than maxLength cannot be split and remains its own cluster.
		while(targetCluster.getMaxExecTimeSum() > maxLength
				&& targetCluster.getNodeList().size() > 1) {
			// partitionCluster is called twice on the same cluster and returns the same split, one
			// call for each half.
			atomizedClusterList.add(partitionCluster(targetCluster, maxLength).getX());
			targetCluster = partitionCluster(targetCluster, maxLength).getY();
		}
		
		atomizedClusterList.add(targetCluster);
		return atomizedClusterList;
	}
	
	/**
	 * With maxLength 10 and exec times 4,5,3, the running sum goes 4,9,12 and first exceeds at
	 * index 2, giving [4,5] and [3]; this throws if the running sum never exceeds maxLength.
	 */
	private Tuple<ClusteredNode, ClusteredNode> partitionCluster(ClusteredNode cluster, long maxLength) {
		long maxExecTimeSum = 0;
		for(ScheduledNode node : cluster.getNodeList()) {
			maxExecTimeSum += node.getMaxExecTime();
			if(maxExecTimeSum > maxLength) {
				// If the first node alone exceeds the limit, the split is made after it, so the
				// first part is never empty.
				if(cluster.getNodeList().indexOf(node) == 0) {
					return divideCluster(cluster, 1);
				}
				return divideCluster(cluster, cluster.getNodeList().indexOf(node));
			}
		}
		throw new RuntimeException("Error : cannot partition!");
	}
	
	private void makeChannelBetweenClusters(List<ClusteredNode> atomicClusters) {
		Map<ScheduledNode, ClusteredNode> nodeClusterMap
			= Util.makeNodeClusterMap(atomicClusters);
	
		atomicClusters.stream().forEach(c -> c.makeChannelWithEndNode(nodeClusterMap));
		// Names are set from IDs after channels exist for all clusters.
		atomicClusters.stream().forEach(c -> c.setIdBasedName());
		
		// Self-timed dependencies are added over all PE keys of the original schedule.
		Util.addSelfTimedDependency(atomicClusters, scheduler.getSchedule().keySet());
	}
	
	private void setNodeNameInClusters(List<ClusteredNode> atomicClusters) {
		for(ClusteredNode node : atomicClusters) {
			node.setNodeNameList();
		}
	}
	
	@Override
	public ScheduledNode makeScheduledNode(ClusteredNode cluster) {
		// The cluster's fixed times run from its first node's start to its last node's end.
		int startTime = cluster.getFirstNode().getFixedStartTime();
		int endTime = cluster.getLastNode().getFixedEndTime();
		
		TimeBoundInfo boundInfo = new TimeBoundInfo();
		boundInfo.startTimeBound = cluster.getFirstNode().getStartTimeBound();
		boundInfo.endTimeBound = cluster.getLastNode().getEndTimeBound();
		// The execution bound is pinned to a single value, the sum of the maximum execution times,
		// used as both lower and upper bound.
		boundInfo.execTimeBound = new TimeInterval(cluster.getMaxExecTimeSum(), cluster.getMaxExecTimeSum());
		
		return new ScheduledNode(
				cluster.getName(), startTime, endTime, boundInfo);
	}
}
