/*
 * Turns every SADF of a set into clustered DAGs, once for external SADFs and once for the rest,
 * each on a copied list. A run sorts the SADFs by priority and schedules every graph, storing the
 * schedulers in graphScheduleMap. In sorted order it then clusters each mode graph into a DAG, and
 * if there are several graphs merges them into one combined-mode DAG. It then adds that SADF's
 * demand bound function to the shared handler, so each later SADF is clustered with the handler
 * holding the functions of the SADFs before it.
 */
package cyleTix.convertmodule;

import torteTix.TorteTixHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modecombine.ModeCombineScheduler;

import model.app.Actor;
import model.app.SADF;
import model.app.SADFSet;
import model.app.SDFGraph;
import model.architecture.GenericArch;
import model.architecture.Tuple;

import cyleTix.data_structure.GraphPerProcessorAcceptedDelayInformation;
import cyleTix.data_structure.ResultRecorder;
import cyleTix.data_structure.SimulationResult;
import cyleTix.util.Util;

import schedulingComponents.Scheduler;

/**
 * Module that converts schedule to simplified graph(DAG) by calculating demand bound function
 */
public class SDFGraphToDAGModule {
	private SADFSet sadfSet;
	private GraphPerProcessorAcceptedDelayInformation acceptedDelayInfo;
	private Map<SDFGraph, Scheduler> graphScheduleMap;

	public SDFGraphToDAGModule(SADFSet sadfSet) {
		this.sadfSet = sadfSet;
	}

	public void runExternalSadfs() {
		List<SADF> fixedSadfList = sadfSet.getExternalSadfList();
		// Works on the list Util.cloneSadfList returns, and the result is added as the clustered
		// list.
		List<SADF> sadfList = Util.cloneSadfList(fixedSadfList);
		sadfSet.addExternalClusteredSadfList(run(sadfList));
	}

	public void runNonExternalSadfs() {
		List<SADF> nonFixedSadfList = sadfSet.getNonExternalSadfList();
		List<SADF> sadfList = Util.cloneSadfList(nonFixedSadfList);
		sadfSet.addNonExternalClusteredSadfList(run(sadfList));
	}

	private List<SADF> run(List<SADF> sadfList) {
		Util.sortSADFByPriority(sadfList);
		makeGraphSchedule(sadfList);
		convertScheduleToDAG(sadfList);
		return sadfList;
	}

	private void makeGraphSchedule(List<SADF> sadfList) {
		// A new map per run keeps the external and non-external runs apart.
		graphScheduleMap = new HashMap<SDFGraph, Scheduler>();
		sadfList.forEach(sadf -> sadf.getGraphs()
									 .forEach(graph -> graphScheduleMap.put(graph, makeSingleGraphScheduler(graph, sadf.getName(), sadfSet.getArch()))));
	}

	private void convertScheduleToDAG(List<SADF> sadfList) {
		TorteTixHandler dbfHandler = new TorteTixHandler(sadfSet.getArch().getGPUCores());
		dbfHandler.makeRequiredDbfsList(sadfList, Util.getGraphsMappingInfo(sadfList, sadfSet.getArch()));
		// Built per run from the sorted list; each clustering module takes the expected delays for
		// its SADF by name.
		acceptedDelayInfo = new GraphPerProcessorAcceptedDelayInformation(sadfList);
		for(SADF sadf: sadfList) {
			clusterScheduleAndConvertToDAG(sadf, dbfHandler);
			if(sadf.getGraphs().size() > 1)
				doModeCombineClusteringAndConvertToDAG(sadf, sadfSet.getArch(), dbfHandler);
			
			// By now the first graph is the clustered DAG, and graphScheduleMap holds that DAG's
			// clustered scheduler, so the function is built from the clustered schedule.
			dbfHandler.makeAndAddDbfOf(sadf, graphScheduleMap.get(sadf.getGraphs().get(0)));
		}
	}

	private void clusterScheduleAndConvertToDAG(SADF sadf, TorteTixHandler dbfHandler) {
		List<SDFGraph> clusteredDAGList = new ArrayList<SDFGraph>();
		for(SDFGraph graph: sadf.getGraphs()) {
			Scheduler scheduler = graphScheduleMap.get(graph);
			SingleScheduleClusterModule clusterModule = new SingleScheduleClusterModule(graph, scheduler, 
					dbfHandler, acceptedDelayInfo.getExpectedDelayMapFor(sadf.getName()));
			clusterModule.run();
			ClusterToDAGModule clusterToDAGModule = new ClusterToDAGModule(clusterModule);
			SDFGraph dag = clusterToDAGModule.makeDAG(graph, graph.getModeName());
			clusteredDAGList.add(dag);
			// The DAG is mapped to the clustered scheduler so later lookups by DAG find it.
			graphScheduleMap.put(dag, clusterModule.getScheduler());			
		}
		// Graphs are replaced in place, so the combined step then starts from the per-mode DAGs.
		sadf.getGraphs().clear();
		sadf.getGraphs().addAll(clusteredDAGList);
	}

	private void doModeCombineClusteringAndConvertToDAG(SADF sadf, GenericArch arch, TorteTixHandler dbfHandler) {
		ModeCombineScheduler mtmScheduler = makeCombinedScheduler(sadf, arch);
		CombinedScheduleClusterModule clusterModule = new CombinedScheduleClusterModule(sadf, mtmScheduler, 
												acceptedDelayInfo.getExpectedDelayMapFor(sadf.getName()));
		clusterModule.run();

		ClusterToDAGModule clusterToDAGModule = new ClusterToDAGModule(clusterModule);
		// The first per-mode DAG provides the application settings, and "Default" becomes the mode
		// name.
		SDFGraph dag = clusterToDAGModule.makeDAG(sadf.getGraphs().get(0), "Default");
		graphScheduleMap.put(dag, clusterModule.getScheduler());

		sadf.getGraphs().clear();
		sadf.getGraphs().add(dag);			
	}
	
	private ModeCombineScheduler makeCombinedScheduler(SADF sadf, GenericArch arch) {
		// Actor names are changed before scheduling, and this changes the SADF's DAGs themselves.
		Util.appendModeToActorsName(sadf);
		ModeCombineScheduler scheduler = new ModeCombineScheduler(sadf.getGraphs(), arch);
		scheduler.makeSchedule();	
		return scheduler;
	}
	private Scheduler makeSingleGraphScheduler(SDFGraph sdfGraph, String sadfName, GenericArch arch) {
		List<Actor> actors = sdfGraph.getActorList();
		Scheduler scheduler = new Scheduler(actors, arch);
		scheduler.makeSchedule();
		SimulationResult result = Util.makeSimulationResult("Default", scheduler,
				sadfName+"_"+sdfGraph.getModeName());
		ResultRecorder.PEresult.add(result);
		// Results go into static ResultRecorder fields; the same (SADF name, mode) key overwrites
		// an earlier entry.
		ResultRecorder.scheduleResult.put(new Tuple<String, String>(sadfName,sdfGraph.getModeName()), result);
		// The latency is recorded against the graph's application name.
		sadfSet.updateLatency(sdfGraph.getAppName(), scheduler.getLatency());
		return scheduler;
	}
}
