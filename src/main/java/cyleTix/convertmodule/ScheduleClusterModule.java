/*
 * Converts an existing processor schedule into a schedule of clustered nodes and records the
 * result. run hands the stored scheduler to the subclass's doClustering, keeps the returned
 * scheduler and cluster list, and then appends a SimulationResult built from them to
 * ResultRecorder.PEresult. Subclasses build their new scheduler through makeNewScheduler, which
 * keeps the original architecture. It creates an empty ProcessorSchedule for each processor of the
 * original schedule and fills it with one node per cluster, produced by the subclass's
 * makeScheduledNode. getScheduler and getClusters return null until run has finished.
 */
package cyleTix.convertmodule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.app.SDFGraph;

import cyleTix.data_structure.ClusteredNode;
import cyleTix.data_structure.ClusteringResult;
import cyleTix.data_structure.ResultRecorder;
import cyleTix.data_structure.SimulationResult;
import cyleTix.util.Util;

import scheduleElements.ProcessorIdentifier;
import scheduleElements.ScheduledNode;

import schedulingComponents.ProcessorSchedule;
import schedulingComponents.Scheduler;

/**
 * The classes that inherit this class perform Clustering on a Schedule.
 */
public abstract class ScheduleClusterModule {
	protected Map<ProcessorIdentifier, Integer> priorityInfo;
	protected SDFGraph sdfGraph;
	protected Scheduler scheduler;
	protected String newMode;
	/**
	 * Assigned only in run; getScheduleDiagram reads it, so calling that before run passes null to
	 * Util.makeSimulationResult.
	 */
	protected Scheduler newScheduler;
	private List<ClusteredNode> clusters;
	
	public ScheduleClusterModule(SDFGraph sdfGraph, Scheduler scheduler, String newMode, Map<ProcessorIdentifier, Integer> priorityInfo) {
		this.sdfGraph = sdfGraph;
		this.scheduler = scheduler;
		this.newMode = newMode;
		this.priorityInfo = priorityInfo;
	}
	
	public abstract String getConverterType();
	public abstract ClusteringResult doClustering(Scheduler scheduler);
	public abstract ScheduledNode makeScheduledNode(ClusteredNode cluster);
		
	/**
	 * Cluster the schedule and record the resulting schedule diagram
	 *
	 */
	public void run() {
		ClusteringResult clusterResult = doClustering(scheduler);
		newScheduler = clusterResult.scheduler;
		clusters = clusterResult.clusters;
		
		// Must follow the assignment above, because getScheduleDiagram builds the diagram from
		// newScheduler.
		ResultRecorder.PEresult.add(getScheduleDiagram());
	}
	
	/**
	 * Make Scheduler with new PESchedule (using both PE infos and clusterlist)
	 * 
	 * @param clusterList
	 * @return Scheduler
	 */
	public Scheduler makeNewScheduler(List<ClusteredNode> clusterList) {
		return new Scheduler(makeNewProcessorSchedule(clusterList), scheduler.getArch());
	}
	
	/**
	 * Make ProcessorSchedule with ClusteredNode List
	 * 
	 * @param clusterList
	 * @return Map<Integer, ProcessorSchedule>
	 */
	public Map<Integer, ProcessorSchedule> makeNewProcessorSchedule(List<ClusteredNode> clusterList) {
		Map<Integer, ProcessorSchedule> newScheduling
			= new HashMap<Integer, ProcessorSchedule>();
		
		// Every processor key of the original schedule gets an empty schedule, even if no cluster
		// maps to it, and keeps that processor's info.
		for(Integer pe_idx : scheduler.getSchedule().keySet()) {
			newScheduling.put(pe_idx,
					new ProcessorSchedule(scheduler.getSchedule().get(pe_idx).getProcessorInfo()));
		}
				
		for(ClusteredNode cluster : clusterList) {
			ScheduledNode scheduledNode = makeScheduledNode(cluster);
			// Each cluster's mapped PE must be a key of the original schedule, or get returns null
			// here; clusters are appended in list order.
			newScheduling.get(cluster.getMappedPe()).getSchedule().add(scheduledNode);
		}
		
		return newScheduling;
	}
	
	
	/**
	 * Replace one cluster with clusters in list
	 * 
	 * @param clusterList
	 * @param cluster
	 * @param insertClusterList
	 */
	protected void replaceNode(List<ClusteredNode> clusterList, ClusteredNode cluster,
			List<ClusteredNode> insertClusterList) {
		
		// indexOf matches by equals, so only the first equal entry is replaced; the inserted
		// clusters take its position, which keeps the list's order, and an absent cluster gives -1
		// and remove throws.
		int removeIdx = clusterList.indexOf(cluster);

		clusterList.remove(removeIdx); 
		clusterList.addAll(removeIdx, insertClusterList);
	}
	
	public Scheduler getScheduler() {
		return newScheduler;
	}
	
	public List<ClusteredNode> getClusters() {
		return clusters;
	}
	
	/**
	 * Convert ClusterScheduler to SimulationResult
	 * 
	 * @return
	 */
	public SimulationResult getScheduleDiagram() {
		String clusteringResultName = getClusteringResultName(newMode);
		return Util.makeSimulationResult(newMode, newScheduler, clusteringResultName);
	}
	
	private String getClusteringResultName(String newSdfMode) {
		String sadfName = sdfGraph.getSdfName();
		String modeNameString = "_" + newSdfMode;
		// substring(1) drops the leading underscore before comparing; for graph "g", mode
		// "Default" gives "g_SingleGraphClustering" and mode "A" gives
		// "g_A_SingleGraphClustering".
		if(modeNameString.substring(1).equals("Default")) {
			modeNameString = "";
		}
	
		return sadfName + modeNameString + getConverterType();
	}
 }
