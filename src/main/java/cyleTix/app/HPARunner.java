/*
 * Builds the XML task model that the HPA analysis reads from a set of clustered SADF applications,
 * runs that analysis and turns its verdict and per-graph worst-case response times into a table
 * row. The constructor gathers the first graph of each SADF, its latency constraint, whether it is
 * best effort and which actors sit on each processor. runHPA then assigns task ids and priorities,
 * emits processing elements with their mapped tasks and one graph element per application, and
 * reads back the results. runHPA must run before getWCRT or makeTableResult, which read the
 * results it stores.
 */
package cyleTix.app;

import Analysis.HPA;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import model.app.Actor;
import model.app.Channel;
import model.app.SADF;
import model.app.SADFSet;
import model.app.SDFGraph;
import model.architecture.GenericArch;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import cyleTix.data_structure.HPAInputTask;
import cyleTix.data_structure.SimulationResult;
import cyleTix.util.Util;

public class HPARunner
{
	/**
	 * Its order fixes the numeric graph names in the XML and the index used to read each graph's
	 * WCRT back from the analysis.
	 */
	private List<SDFGraph> HSDFGraphList; // HSDFGraphList(=SDFGraphList) of input SADFList
	private Map<SDFGraph, Long> latencyConstraintsMap; // latency Constraints for graphs
	List<SDFGraph> bestEffortGraphList; // best effort graph list
	private GenericArch arch = null;

	Map<Integer, List<String>> procIndexTaskMap; // processor info (index, its actors)
	Boolean schedulable = null;
	Map<String, Long> wcrtMap = null;

	public HPARunner(SADFSet sadfSet)
	{
		HSDFGraphList = new ArrayList<SDFGraph>();
		latencyConstraintsMap = new HashMap<SDFGraph, Long>();
		bestEffortGraphList = new ArrayList<SDFGraph>();
		arch = sadfSet.getArch();
		initGraphsAndConstraints(sadfSet.getClusteredSadfList());
		makeProcIndexTaskMap();
	}

	/**
	 * Only the first graph of each SADF is used, so the graph list, best-effort list and
	 * constraint map all share the same graph objects as keys.
	 */
	private void initGraphsAndConstraints(List<SADF> sadfList)
	{
		HSDFGraphList = sadfList.stream().map(sadf -> sadf.getGraphs().get(0)).collect(Collectors.toList());
		bestEffortGraphList = sadfList.stream().filter(sadf -> Util.isBestEffortSADF(sadf)).map(sadf -> sadf.getGraphs().get(0)).collect(Collectors.toList());
		sadfList.forEach(sadf -> latencyConstraintsMap.put(sadf.getGraphs().get(0), Util.calculateSADFLatencyConstraintValue(sadf.getGraphs().get(0), sadf)));
	}

	// map every processor index to the names of the actors mapped on it
	private void makeProcIndexTaskMap()
	{
		// Every processor index from 0 to nrOfProcs-1 gets an empty list first, so idle processors
		// still appear and later lookups by index find a list.
		procIndexTaskMap = new HashMap<Integer, List<String>>();

		for(int procIdx = 0; procIdx<arch.nrOfProcs(); procIdx++)
		{
			procIndexTaskMap.put(procIdx, new ArrayList<>());
		}

		// Fill the actor list for each processor
		HSDFGraphList.forEach(hsdfGraph -> 
					hsdfGraph.getActorList().forEach(actor -> Util.getMappedProcIndexes(arch, actor).forEach(p -> procIndexTaskMap.get(p).add(actor.getActorName()))));
	}



	private String generateTaskXMLforHPAInput()
	{
		// create doc
		Document doc = new DocumentImpl();
		Element description = doc.createElement("Description");
		description.setAttribute("SRcount", "0");
		doc.appendChild(description);

		Map<String, HPAInputTask> hpaTasks = new HashMap<String, HPAInputTask>(); // HPA tasks

		// Fills hpaTasks before any element is built, because the mapping, task and dependency
		// elements all read the ids and priorities set here.
		makeTaskMaps(hpaTasks);

		// make elements
		Element[] processingElements = makeProcessingElements(doc);
		appendMappedTaskToProcessingElements(doc, processingElements, hpaTasks);
		Arrays.asList(processingElements).stream().forEach(pElement -> description.appendChild(pElement));

		Element[] graphElements = makeGraphElements(doc, hpaTasks);
		Arrays.asList(graphElements).stream().forEach(graphElement -> description.appendChild(graphElement));

		// convert doc to string
		return Util.convertDocumentToString(doc);
	}

	private Integer calUsedProcessors()
	{
		// Counts processors with at least one actor, for example lists of sizes 2, 0 and 1 give 2.
		return (int) procIndexTaskMap.entrySet().stream().filter(e -> e.getValue().size() > 0).count();
	}

	// make task Map with priority from HSDFGraphList
	private void makeTaskMaps(Map<String, HPAInputTask> hpaTasks)
	{
		// Ids run across all graphs in list order, so graph A with two actors gets 0 and 1 and the
		// next graph starts at 2.
		Integer subTaskId = 0;
		for(SDFGraph hsdfGraph : HSDFGraphList)
		{
			// HPA tasks have every tasks info(executiontime)
			for(Actor actor : hsdfGraph.getActorList())
			{
				String taskName = actor.getActorName();
				HPAInputTask hpaInputTask = new HPAInputTask();
				// Tasks are keyed by actor name, so a later actor with the same name replaces the
				// earlier entry.
				hpaTasks.put(taskName, hpaInputTask);

				hpaInputTask.setSubTaskId(subTaskId++);
				hpaInputTask.setMinExecTime(actor.getMinExecTime());
				hpaInputTask.setMaxExecTime(actor.getMaxExecTime());
				hpaInputTask.setClusteredMaxExecTime(actor.getClusteredTasksMaxExecTime());
			}
		}

		for(SDFGraph hsdfGraph : HSDFGraphList)
		{
			// Each task priority += Util.getNumberOfTasksOfHigherGraph
			int taskPriorityValue = Util.getNumberOfTasksOfHigherGraph(HSDFGraphList, hsdfGraph) + 1;

			for(Actor actor : hsdfGraph.getActorList())
			{
				HPAInputTask hpaInputTask = hpaTasks.get(actor.getActorName());
				hpaInputTask.setPriority(taskPriorityValue++);
			}
		}


	}

	private Element[] makeProcessingElements(Document doc)
	{
		Element[] processingElement = new Element[arch.nrOfProcs()];
		for(Integer i = 0; i < arch.nrOfProcs(); i++)
		{
			processingElement[i] = doc.createElement("ProcessingElement");
			processingElement[i].setAttribute("Name", i.toString());
			processingElement[i].setAttribute("coreCount", "0");
			// Processors whose pool subcategory contains GPU are marked non-preemptable, all
			// others preemptable.
			String preemptable = arch.getPoolByProcessorId(i).getSubCategory().contains("GPU") ? "false" : "true";
			processingElement[i].setAttribute("Preemptable", preemptable);
		}

		return processingElement;
	}

	private void appendMappedTaskToProcessingElements(Document doc, Element[] processingElements, Map<String, HPAInputTask> hpaTasks)
	{
		for(Integer localIndex : procIndexTaskMap.keySet())
		{
			for(String subNode : procIndexTaskMap.get(localIndex))
			{
				Element mappingTask = doc.createElement("Mapping");
				// The task is referenced by its numeric sub-task id rather than its actor name.
				mappingTask.setAttribute("Task", hpaTasks.get(subNode).getSubTaskId().toString());
				processingElements[localIndex].appendChild(mappingTask);
			}
		}
	}

	private Element[] makeGraphElements(Document doc, Map<String, HPAInputTask> hpaTasks)
	{
		Element[] graphs = new Element[HSDFGraphList.size()];
		int graphId = 0;
		for(SDFGraph hsdfGraph : HSDFGraphList)
		{
			Element graph = doc.createElement("Graph");

			setGraphProperty(hsdfGraph, doc, graph, graphId);
			setActorsAndChannelsProperty(hsdfGraph, doc, graph, hpaTasks);

			// graphId doubles as the array index and the graph's Name, matching the position in
			// HSDFGraphList.
			graphs[graphId] = graph;
			graphId++;
		}

		return graphs;
	}

	// make activation element
	private void setGraphProperty(SDFGraph hsdfGraph, Document doc, Element graph, Integer graphId)
	{
		Long period = Util.getApplicationPeriod(hsdfGraph); // period = appPeriod
		Long deadline = latencyConstraintsMap.get(hsdfGraph);

		// Best-effort graphs get Long.MAX_VALUE for both period and deadline, so no real timing
		// limit applies to them.
		if(bestEffortGraphList.contains(hsdfGraph)) // best effort, infinite
		{
			period = Long.MAX_VALUE;
			deadline = Long.MAX_VALUE;
		}

		graph.setAttribute("Name", graphId.toString());
		Element activation = doc.createElement("Activation");
		activation.setAttribute("Period", period.toString());
		activation.setAttribute("Jitter", "0");
		activation.setAttribute("Distance", "0");
		activation.setAttribute("StartOffset", "0");
		activation.setAttribute("Deadline", deadline.toString());

		graph.appendChild(activation);
	}

	private void setActorsAndChannelsProperty(SDFGraph hsdfGraph, Document doc, Element graph, Map<String, HPAInputTask> hpaTasks)
	{
		// make tasks
		for(Actor actor : hsdfGraph.getActorList())
		{
			String subNodeName = actor.getActorName();
			Element task = doc.createElement("Task");
			HPAInputTask hpaTask = hpaTasks.get(subNodeName);
			task.setAttribute("Name", hpaTask.getSubTaskId().toString());
			task.setAttribute("Priority", hpaTask.getPriority().toString());
			task.setAttribute("BCET", hpaTask.getMinExecTime().toString());
			task.setAttribute("WCET", hpaTask.getMaxExecTime().toString());
			task.setAttribute("ClusteredTasksMaxExecTime", hpaTask.getClusteredMaxExecTime().toString());

			graph.appendChild(task);
		}

		// make dependencies (channels)
		for(Channel channel : hsdfGraph.getChannelList())
		{
			Element dependency = doc.createElement("Dependency");

			String srcNode = channel.getSrcActor().getActorName();
			String dstNode = channel.getDstActor().getActorName();

			// Source and destination are written as sub-task ids, which only exist for actors that
			// makeTaskMaps has registered.
			dependency.setAttribute("Source", hpaTasks.get(srcNode).getSubTaskId().toString());
			dependency.setAttribute("Destination", hpaTasks.get(dstNode).getSubTaskId().toString());

			graph.appendChild(dependency);
		}
	}

	public void runHPA()
	{              
		String docString = generateTaskXMLforHPAInput();
		HPA hpa = new HPA(docString);

		System.out.println("running hpa..."); // hpa call

		// The boolean verdict is stored in the field for makeTableResult.
		schedulable = hpa.go(); // set schedulability

		Map<String, Long> wcrtMap = new HashMap<String, Long>(); // set wcrt
		for(int i = 0; i < HSDFGraphList.size(); i++)
		{
			// Graph i in the XML was named i, so index i returns the WCRT of HSDFGraphList entry
			// i, stored under that graph's name.
			wcrtMap.put(HSDFGraphList.get(i).getSdfName(), hpa.getWCRT(i));
		}

		this.wcrtMap = wcrtMap;
	}

	public Map<String, Long> getWCRT()
	{
		return wcrtMap;
	}

	/**
	 * Reads the fields runHPA sets, so it must follow runHPA.
	 */
	public SimulationResult makeTableResult()
	{
		String tableResult_latency = "";
		String tableResult_schedulable = "Yes";
		String tableResult_usedProcessors = calUsedProcessors().toString();
		for(String graph : wcrtMap.keySet())
		{
			// Two graphs give text like "g1: 120us g2: 80us ", with a trailing space.
			tableResult_latency += graph + ": " + wcrtMap.get(graph) + "us ";

			// When the task set is unschedulable the latency text is replaced by "-" and the
			// answer becomes "No".
			if(schedulable == false)
			{
				tableResult_latency = "-";
				tableResult_schedulable = "No";
			}
		}

		SimulationResult simulationResult = new SimulationResult();
		simulationResult.schedule = null;
		simulationResult.resultDescription[0] = "HPA_Result";
		simulationResult.resultDescription[1] = tableResult_schedulable;
		simulationResult.resultDescription[2] = tableResult_latency;
		simulationResult.resultDescription[3] = tableResult_usedProcessors;
		simulationResult.isHPAResult = true;

		return simulationResult;
	}
}
