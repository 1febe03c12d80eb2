/*
 * Collects one graph per SADF (its first graph), a latency constraint for each such graph and the
 * names of best-effort ones. It then merges graphs joined by cross-graph task links until no link
 * leads to another listed graph. Only after merging does the constructor build the
 * processor-to-actor-name map and the graph name list, so both describe the merged graphs.
 * Subclasses read this shared state to produce their analysis XML.
 */
package cyleTix.data_structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import model.app.Actor;
import model.app.ChannelBtwSDFGraph;
import model.app.SADF;
import model.app.SADFSet;
import model.app.SDFGraph;
import model.architecture.GenericArch;

import cyleTix.util.Util;

public abstract class AnalysisInput {
	protected List<SDFGraph> HSDFGraphList = new ArrayList<>();
	/**
	 * Filled before merging, so an absorbed graph keeps its entry, and the absorbing graph keeps
	 * only its own original constraint.
	 */
	protected Map<SDFGraph, Long> latencyConstraintsMap = new HashMap<>();
	protected GenericArch arch;    
	/**
	 * Keys run from 0 to the processor count minus one; an actor mapped to several processors is
	 * listed under each.
	 */
	protected Map<Integer, List<String>> procIndexActorMap;
	
	private List<String> graphNameList = new ArrayList<>();	
	
	protected List<String> bestEffortGraphNameList = new ArrayList<>();

	/**
	 * Order matters: merging happens inside the graph setup, and the two later steps must see the
	 * merged list.
	 */
	public AnalysisInput(SADFSet sadfSet) {
		arch = sadfSet.getArch();
		this.initGraphsAndConstraints(sadfSet.getClusteredSadfList());
		this.makeProcIndexActorMap();	
		
		this.makeGraphNameList();
	}
	
	private void initGraphsAndConstraints(List<SADF> sadfList) {
		this.HSDFGraphList = sadfList.stream()
				.map(sadf -> sadf.getGraphs().get(0))
				.collect(Collectors.toList());
		
		this.bestEffortGraphNameList = sadfList.stream()
												.filter(sadf -> Util.isBestEffortSADF(sadf))
												.map(sadf -> sadf.getGraphs().get(0).getSdfName())
												.collect(Collectors.toList());
		
		// each sadf is represented by its first graph
		sadfList.forEach(sadf -> this.latencyConstraintsMap.put(sadf.getGraphs().get(0), Util.calculateSADFLatencyConstraintValue(sadf.getGraphs().get(0), sadf)));
		
		this.mergeExternalTask();
	}
	
	private void makeProcIndexActorMap() {
		this.procIndexActorMap = new HashMap<>();
		// Every index gets an empty list first, so the adds below can call get(p) without creating
		// lists.
		for (int procIdx = 0; procIdx < this.arch.nrOfProcs(); procIdx++) {
			this.procIndexActorMap.put(procIdx, new ArrayList<>());
		}
		
		this.HSDFGraphList.forEach(hsdfGraph -> hsdfGraph.getActorList().forEach(a
						-> Util.getMappedProcIndexes(this.arch, a ).forEach(p -> this.procIndexActorMap.get(p).add(a.getActorName()))));
	}
	
	private void makeGraphNameList() {
		for (int i = 0; i < this.HSDFGraphList.size(); i++) {
			this.graphNameList.add(this.HSDFGraphList.get(i).getSdfName());
		}
	}
	
	// the graph's application name followed by "_" is matched as the actor name's prefix
	private SDFGraph findSDFGraphWithOriginalActorName(String actorName) {
		for (SDFGraph sdfg : this.HSDFGraphList) {
			if (actorName.startsWith(sdfg.getAppName() + "_")) {
				return sdfg;
			}			
		}
		return null;
	}
	
	/**
	 * Repeats passes until one merges nothing. Each pass merges at most one pair and then leaves
	 * its loops, because removing from the list during a for-each over it would throw
	 * ConcurrentModificationException.
	 */
	private void mergeExternalTask() {
		boolean isTerminated = false;
		SDFGraph removedSdfg = null;		
		while (!isTerminated) {
			isTerminated = true;
			removedSdfg = null;
			// srcTask contained in other sdfg
			for (SDFGraph sdfg : this.HSDFGraphList) {
				if (sdfg.getSrcTasksInOtherGraph().size() == 0)
					continue;
				for (ChannelBtwSDFGraph ch : sdfg.getSrcTasksInOtherGraph()) {
					String srcTaskName = ch.getSrcActorName(); 
					String dstTaskName = ch.getDstActorName(); 
					
					// for graph merge
					SDFGraph srcSdfg = this.findSDFGraphWithOriginalActorName(srcTaskName); 
					// Skips links whose source resolves to no listed graph or to this graph
					// itself. Once a graph is removed, links naming its app no longer resolve to
					// it, which lets the passes end.
					if (srcSdfg == null || srcSdfg.getSdfName().equals(sdfg.getSdfName()))
						continue;
					// An exact name match is tried first, then the prefix-based sink lookup.
					Actor srcActor = srcSdfg.findActorWithOriginalActorName(srcTaskName);
					if (srcActor == null) {
						srcActor = srcSdfg.findAnySinkActorWithPrefix(srcTaskName);
					}					
					Actor dstActor = sdfg.findActorWithOriginalActorName(dstTaskName);
					if (dstActor == null) {
						dstActor = sdfg.findAnySrcActorWithPrefix(dstTaskName);
					}
					
					// merge graphs
					srcSdfg.getActorList().addAll(sdfg.getActorList());
					srcSdfg.makeChannel(srcActor, dstActor);
					
					srcSdfg.getSrcTasksInOtherGraph().addAll(sdfg.getSrcTasksInOtherGraph());
					srcSdfg.getDstTasksInOtherGraph().addAll(sdfg.getDstTasksInOtherGraph());
					
					//for merging while statement
					isTerminated = false;
					removedSdfg = sdfg;
					break;				
				}
				// Removal waits until the inner loop has exited, and the break ends the pass
				// before the list is iterated again.
				if (isTerminated == false) {
					this.HSDFGraphList.remove(removedSdfg);
					break;
				}
			}
			if (isTerminated == true) {
				// dstTask contained in other sdfg
				for (SDFGraph sdfg : this.HSDFGraphList) {
					if (sdfg.getDstTasksInOtherGraph().size() == 0)
						continue;
					for (ChannelBtwSDFGraph ch : sdfg.getDstTasksInOtherGraph()) {
						String srcTaskName = ch.getSrcActorName(); 
						String dstTaskName = ch.getDstActorName(); 
						
						// for graph merge
						SDFGraph dstSdfg = this.findSDFGraphWithOriginalActorName(dstTaskName); 
						if (dstSdfg == null || dstSdfg.getSdfName().equals(sdfg.getSdfName()))
							continue;
						Actor srcActor = sdfg.findActorWithOriginalActorName(srcTaskName);
						if (srcActor == null) {
							srcActor = sdfg.findAnySinkActorWithPrefix(srcTaskName);
						}	
						
						Actor dstActor = dstSdfg.findActorWithOriginalActorName(dstTaskName);
						if (dstActor == null) {
							dstActor = dstSdfg.findAnySrcActorWithPrefix(dstTaskName);
						}
						// merge graphs
						sdfg.getActorList().addAll(dstSdfg.getActorList());
						sdfg.makeChannel(srcActor, dstActor);
						
						sdfg.getSrcTasksInOtherGraph().addAll(dstSdfg.getSrcTasksInOtherGraph());
						sdfg.getDstTasksInOtherGraph().addAll(dstSdfg.getDstTasksInOtherGraph());
						
						//for merging while statement
						isTerminated = false;
						removedSdfg = dstSdfg;
						break;				
					}		
					if (isTerminated == false) {
						this.HSDFGraphList.remove(removedSdfg);
						break;
					}	 		
				}
			}
		}
	}
	
	public int getGraphNum() {
		return this.HSDFGraphList.size();
	}
	
	public abstract String generateTaskXMLforAnalysisInput();
	
	public List<String> getGraphNameList() {
		return this.graphNameList;
	}
	
	/**
	 * Counts processors holding at least one actor name; with four processors and actors only on 0
	 * and 2, the result is 2.
	 */
	public Integer calUsedProcessors() {
		return (int) this.procIndexActorMap.entrySet().stream().filter(e -> e.getValue().size() > 0).count();
	}
	
}
