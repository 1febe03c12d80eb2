/*
 * Builds a new SDF graph from the clusters held by a ScheduleClusterModule. makeDAG first copies
 * application-level settings from the source graph, then turns each cluster into one actor with
 * its sub-task time bounds, processor mapping, ports and priority, and only then adds channels.
 * Each channel names its ends by the same cluster names the actors receive. Execution-time figures
 * depend on whether the converter is the single-schedule or the combined-mode module.
 */
package cyleTix.convertmodule;

import model.app.Actor;
import model.app.ActorPort;
import model.app.Mode;
import model.app.SDFGraph;
import model.architecture.Tuple;

import cyleTix.data_structure.ClusteredChannel;
import cyleTix.data_structure.ClusteredNode;
import cyleTix.util.Util;

import scheduleElements.ScheduledNode;

/**
 * Converts clusters to SDF graph
 */

public class ClusterToDAGModule {
	/**
	 * Supplies the clusters, and its concrete type selects the execution-time rules in
	 * setActorExecTime.
	 */
	private ScheduleClusterModule converter;
	/**
	 * Starts at 1 and is never reset, so a second makeDAG on the same instance continues the
	 * numbering.
	 */
	private int actorPriority = 1;
	
	public ClusterToDAGModule(ScheduleClusterModule converter) {
		this.converter = converter;
	}
	
	public SDFGraph makeDAG(SDFGraph originalSDF, String mode) {
		SDFGraph newSDF = new SDFGraph();
		setSDFInfo(originalSDF, newSDF, mode);
		for(ClusteredNode cluster: converter.getClusters()) {
			Actor actor = makeActors(cluster, newSDF.sdfPeriod, mode);
			newSDF.getActorList().add(actor);
		}
				
		// Every actor already exists here; only each cluster's destination list is walked, so each
		// channel is taken from its source cluster's side.
		for(ClusteredNode cluster: converter.getClusters())
			for(ClusteredChannel clusteredChannel: cluster.getDstChannels()) 
				makeChannel(clusteredChannel, newSDF);
		return newSDF;
	}
	
	private void setSDFInfo(SDFGraph originalSDF, SDFGraph newSDF, String mode) {
		// The Long period is narrowed with intValue when stored as sdfPeriod.
		Long appRunPeriod = Util.getApplicationPeriod(originalSDF);
		newSDF.setAppName(originalSDF.getAppName());
		newSDF.setSdfName(originalSDF.getSdfName()+"_HSDF");
		newSDF.sdfPeriod = appRunPeriod.intValue();
		newSDF.sdfDeadline = originalSDF.sdfDeadline;
		newSDF.sdfPrio = originalSDF.sdfPrio;
		newSDF.sdfMaxII = originalSDF.sdfMaxII;
		newSDF.srcTasksInOtherGraph.addAll(originalSDF.getSrcTasksInOtherGraph());
		newSDF.dstTasksInOtherGraph.addAll(originalSDF.getDstTasksInOtherGraph());
		newSDF.setModeName(mode);
	}

	private Actor makeActors(ClusteredNode cluster, int appRunPeriod, String mode) {
		Actor actor = new Actor(cluster.getName());
		setSubActors(cluster, actor);
		setActorExecTime(cluster, actor);
		setActorPort(cluster, actor);
		actor.setActorPrio(actorPriority++);
		actor.setActorRunRate(1);
		// The period becomes a string with a microsecond suffix, for example 1000 gives "1000us".
		actor.setActorRunPeriod(appRunPeriod+"us");
		actor.setActorDP(1);
		actor.setActorIS(false);
		// Only the cluster's first node is checked, so the actor is data driven when that node has
		// a source outside the cluster.
		if(hasIncomingEdge(cluster.getNodeList().get(0),cluster))
			actor.setDataDriven(true);
		else
			actor.setDataDriven(false);
		actor.setMode(new Mode(mode));
		actor.getOriginalActorNamesBeforeClustering().addAll(cluster.getNodeNameList());
		return actor;
	}

	private void setSubActors(ClusteredNode cluster, Actor actor) {
		actor.initSubActorList();
		for(ScheduledNode node: cluster.getNodeList()){
		// One (min, max) pair per node, in the cluster's node order.
		Tuple<Integer,Integer> tup = new Tuple<Integer, Integer>(node.getMinExecTime(), node.getMaxExecTime());
		actor.addToSubActorList(tup);
		}
	}

	private void setActorExecTime(ClusteredNode cluster, Actor actor) {
		Integer execTime, maxExecTime, minExecTime;
		// Single-schedule clusters use summed times; any other converter type throws.
		if(converter instanceof SingleScheduleClusterModule) {
			execTime = cluster.getExecTimeSum();
			maxExecTime = cluster.getMaxExecTimeSum();
			minExecTime = cluster.getMinExecTimeSum();
		}else if(converter instanceof CombinedScheduleClusterModule) {
			// execTime is set to -1. Initial clustering puts at most one task per mode in a
			// cluster, so fewer nodes than modes means some mode contributes nothing, and the
			// lower bound drops to 0 (for example 3 modes and 2 nodes gives 0).
			CombinedScheduleClusterModule mtmConverter = (CombinedScheduleClusterModule)converter;			
			execTime = -1;
			maxExecTime = cluster.getMaxExecTimeOfNodes();
			minExecTime = (cluster.getNodeList().size() < mtmConverter.getModesNum()) ?
						   0 : cluster.getMinExecTimeOfNodes();
		}else
			throw new RuntimeException("Error : invalid converter type");
			
		// Mapping, execution time and bounds are all keyed by the cluster's pool name.
		actor.setMappedProcessors(cluster.getPoolName(), cluster.getProcessorId());
		actor.setExecTimeMap(cluster.getPoolName(), execTime);
		actor.setExecTimeBound(cluster.getPoolName(), new Tuple<Integer, Integer>(minExecTime, maxExecTime));
		actor.setClusteredTasksMaxExecTime(cluster.getMaxExecTimeOfNodes());
	}

	
	private void setActorPort(ClusteredNode clusteredNode, Actor actor) {
		for(String port: clusteredNode.getPorts()) {
			ActorPort actorPort = new ActorPort(port);
			// Every port gets rate 1, matching the run rate of 1 set on the actor.
			actorPort.setPortRate(1);
			actor.getPortList().add(actorPort);
		}
	}

	private void makeChannel(ClusteredChannel clusteredChannel, SDFGraph newSDF) {		
		String channelName = clusteredChannel.getName();
		String srcNodeName = clusteredChannel.getSrcNode().getName();
		String dstNodeName = clusteredChannel.getDstNode().getName();
		String srcPortName = clusteredChannel.getSrcPort();
		String dstPortName = clusteredChannel.getDstPort();
		newSDF.makeChannel(channelName, srcNodeName, dstNodeName, srcPortName, dstPortName);
	}
	
	private boolean hasIncomingEdge(ScheduledNode node, ClusteredNode clusteredNode) {		
		// True if any source of the node lies outside the cluster; a node with no sources gives
		// false.
		return node.getSrcNodes().stream().anyMatch(src-> !clusteredNode.getNodeList().contains(src));		
	}
}
