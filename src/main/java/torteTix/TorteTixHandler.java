/*
 * Keeps demand functions per graph and processor for the non-preemptive processors that need them.
 * makeRequiredDbfsList must run first to decide which processors each SADF needs. makeAndAddDbfOf
 * then builds those functions from a finished schedule, and getHigherGraphDbfs collects the ones
 * belonging to graphs with a smaller sdfPrio on a processor.
 */
package torteTix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import model.app.SADF;
import model.app.SDFGraph;

import cyleTix.util.Util;

import schedulingComponents.Scheduler;

public class TorteTixHandler {
	List<Integer> nonPreemptiveProcessors = new ArrayList<>();
	Map<SADF, List<Integer>> requiredDbfs = new HashMap<>();
	Map<SDFGraph, Map<Integer, TorteTix>> dbfs = new HashMap<>();
	
	public TorteTixHandler(List<Integer> nonPreemptiveProcessors) {
		this.nonPreemptiveProcessors = nonPreemptiveProcessors;
	}
	
	public List<TorteTix> getHigherGraphDbfs(SDFGraph graph, int processor) {
		
		return dbfs.keySet().stream()
				.filter(s -> s.sdfPrio < graph.sdfPrio && dbfs.get(s).containsKey(processor))
				.map(s -> dbfs.get(s).get(processor))
				.collect(Collectors.toList());
	}

	/**
	 * Handles single-graph SADFs only, and the SADF must already have an entry from
	 * makeRequiredDbfsList.
	 */
	public void makeAndAddDbfOf(SADF sadf, Scheduler scheduler) {
		if (sadf.getGraphs().size() > 1) throw new RuntimeException("Error : doest not support MTM graph dbf calculation");
		
		for (Integer processorId : requiredDbfs.get(sadf)) {
			SDFGraph graph = sadf.getGraphs().get(0);
			TorteTix dbf = new TorteTix(Util.getApplicationPeriod(graph));
			
			dbf.makeTorteTix(scheduler, processorId);
			put(graph, processorId, dbf);
		}
	}
	
	private void put(SDFGraph sdfGraph, int processor, TorteTix dbf) {
		if (!dbfs.containsKey(sdfGraph)) {
			dbfs.put(sdfGraph, new HashMap<>());
		}
		dbfs.get(sdfGraph).put(processor, dbf);
	}

	/**
	 * Walks the list backwards, so an SADF needs a processor only if it is non-preemptive and
	 * already mapped to an SADF later in the original order. For [A, B] both on processor 1, only
	 * A needs it. The list is reversed back afterwards.
	 */
	public void makeRequiredDbfsList(List<SADF> sadfList, Map<SADF, List<Integer>> mappingMap) {
		Collections.reverse(sadfList);
		Set<Integer> usedProcessors = new HashSet<>();
		for (SADF sadf : sadfList) {
			requiredDbfs.put(sadf, new ArrayList<>());
			mappingMap.get(sadf).stream()
			.filter(p -> nonPreemptiveProcessors.contains(p) && usedProcessors.contains(p))
			.forEach(p -> requiredDbfs.get(sadf).add(p));
			usedProcessors.addAll(mappingMap.get(sadf));
		}
		Collections.reverse(sadfList);
	}
}
