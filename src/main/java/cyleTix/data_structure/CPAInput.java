/*
 * Builds the CPA XML description from the merged graphs. Every actor gets a stage id, numbered
 * across all graphs, which serves as its task name everywhere. From those ids come
 * processor-to-task sets, task records with summed times and priorities, and subtask records. The
 * output holds one ProcessingElement per processor with Mapping children, then one Graph per
 * merged graph with an Activation, Task elements with Subtask and chained Dependency children, and
 * task-to-task Dependency elements.
 */
package cyleTix.data_structure;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import model.app.Actor;
import model.app.Channel;
import model.app.SADFSet;
import model.app.SDFGraph;
import model.architecture.Tuple;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import cyleTix.util.Util;

public class CPAInput extends AnalysisInput{

	public CPAInput(SADFSet sadfSet) {
		super(sadfSet);
	}
	
	// monolithic mapping and priority assignment
	@Override
	public String generateTaskXMLforAnalysisInput() {
		Document doc = new DocumentImpl();
		Element description = doc.createElement("Description");
		description.setAttribute("SRcount", "0");
		doc.appendChild(description);
		
		/* (key, value) = (actorName, stageId) */
		Map<String, Integer> stageIdMap = new HashMap<>();	// stageId numbering on one monolithic hsdfGraph
		/* (key, value) = (procIndex, taskIds) */
		Map<Integer, Set<String>> procIndexTaskMap = new HashMap<>();
		
		Map<String, AnalysisInputTask> cpaTasks = new HashMap<>();
		
		// Call order matters: every later step looks up ids in stageIdMap, and subtasks attach to
		// tasks that makeTaskMaps created.
		setStageIdMap(stageIdMap);
		makeProcIndexTaskMap(stageIdMap, procIndexTaskMap);
		makeTaskMaps(stageIdMap, cpaTasks);
		makeSubTaskMaps(stageIdMap, cpaTasks);
		
		Element[] processingElements = makeProcessingElements(doc);		
		appendMappedTaskToProcessingElements(doc, processingElements, procIndexTaskMap, cpaTasks);
		
		// Processing elements are appended before graphs, which fixes their order in the output.
		Arrays.asList(processingElements).stream().forEach(pElement -> description.appendChild(pElement));
		
		Element[] graphElements = makeGraphElements(doc, stageIdMap, cpaTasks);		
		
		Arrays.asList(graphElements).stream().forEach(graphElement -> description.appendChild(graphElement) );		
		
		return Util.convertDocumentToString(doc);
	}
	
	private void setStageIdMap(Map<String, Integer> stageIdMap) {
		// Ids run on across graphs: with three actors in the first graph and two in the second,
		// they get 0-2 and 3-4; a repeated actor name keeps the later id.
		int stageId = 0;
		for (SDFGraph hsdfGraph : this.HSDFGraphList) {
			for (Actor actor : hsdfGraph.getActorList()) {
				stageIdMap.put(actor.getActorName(), stageId++);
			}
		}
	}
	
	private void makeProcIndexTaskMap(Map<String, Integer> stageIdMap, Map<Integer, Set<String>> procIndexTaskMap) {
		for (int procIdx = 0; procIdx < this.arch.nrOfProcs(); procIdx++) {
			procIndexTaskMap.put(procIdx, new HashSet<>());
		}
		
		// A stage id shared by same-named actors appears once per processor, since these are sets.
		this.HSDFGraphList.forEach(hsdfGraph -> hsdfGraph.getActorList().forEach(a
						-> Util.getMappedProcIndexes(this.arch, a ).forEach(p -> procIndexTaskMap.get(p).add(stageIdMap.get(a.getActorName()).toString()))));
	}
	
	/* make all task maps except for SubTaskMap */
	private void makeTaskMaps(Map<String, Integer> stageIdMap, Map<String, AnalysisInputTask> cpaTasks) {	
		for (SDFGraph hsdfGraph : this.HSDFGraphList) {
			for (Actor actor : hsdfGraph.getActorList()) {
				Integer stageId = stageIdMap.get(actor.getActorName());
				// The else branch runs only when two actors share a name and thus a stage id;
				// their times are then summed.
				if (!cpaTasks.containsKey(stageId.toString())) {
					AnalysisInputTask cpaInputTask = new AnalysisInputTask();
					cpaInputTask.setTaskId(stageId);
					cpaInputTask.setMinExecTime(actor.getMinExecTime());
					cpaInputTask.setMaxExecTime(actor.getMaxExecTime());
					// -1 is a placeholder: the loop below gives every task a real priority.
					cpaInputTask.setPriority(-1);
					cpaTasks.put(stageId.toString(), cpaInputTask);					
				} else {
					AnalysisInputTask cpaInputTask = cpaTasks.get(stageId.toString());
					cpaInputTask.accMinExecTime(actor.getMinExecTime());
					cpaInputTask.accMaxExecTime(actor.getMaxExecTime());
				}
			}
		}
		
		for (SDFGraph hsdfGraph : this.HSDFGraphList) {
			// Priorities start one past the count Util returns for this graph and rise by one per
			// actor in list order; with a count of 5 and three actors, they are 6, 7 and 8.
			int taskPriorityValue = Util.getNumberOfTasksOfHigherGraph(this.HSDFGraphList, hsdfGraph) + 1;
			for (Actor actor : hsdfGraph.getActorList()) {
				Integer stageId = stageIdMap.get(actor.getActorName());
				AnalysisInputTask cpaInputTask = cpaTasks.get(stageId.toString());
				cpaInputTask.setPriority(taskPriorityValue++);
			}
		}
	}
	
	private void makeSubTaskMaps(Map<String, Integer> stageIdMap, Map<String, AnalysisInputTask> cpaTasks) {
		// One counter numbers subtasks across all actors, so subtask ids are unique in the whole
		// document.
		Integer subTaskId = 0;
		for (SDFGraph hsdfGraph : this.HSDFGraphList) {
			for (Actor actor : hsdfGraph.getActorList()) {
				Integer stageId = stageIdMap.get(actor.getActorName());
				for (Tuple<Integer,Integer> tup : actor.getSubActorList()) {
					AnalysisInputTask cpaInputSubTask = new AnalysisInputTask();					
					cpaInputSubTask.setTaskId(subTaskId++);
					cpaInputSubTask.setMinExecTime(tup.getX());
					cpaInputSubTask.setMaxExecTime(tup.getY());
					// The key uses the counter after its increment, so the subtask with id 0 is
					// stored as name_1.
					cpaTasks.get(stageId.toString()).putSubTasktoSubTaskMap(actor.getActorName()+"_"+subTaskId, cpaInputSubTask);
				}
			}
		}	
	}
	
	private Element[] makeProcessingElements(Document doc) {
		// One element per processor, whose array index appendMappedTaskToProcessingElements uses
		// as the processor index.
		Element[] processingElement = new Element[this.arch.nrOfProcs()];

		for (Integer i = 0 ; i < this.arch.nrOfProcs() ; i++) {
			processingElement[i] = doc.createElement("ProcessingElement");
			processingElement[i].setAttribute("Name", i.toString());
			// Processors whose pool subcategory contains "CPU" get SPP; all others get FIFO.
			String scheduleMethod = this.arch.getPoolByProcessorId(i).getSubCategory().contains("CPU")? "SPP": "FIFO";
			processingElement[i].setAttribute("ScheduleMethod", scheduleMethod);
		}
		return processingElement;
	}
	
	private void appendMappedTaskToProcessingElements(Document doc, Element[] processingElements, Map<Integer, Set<String>> procIndexTaskMap, Map<String, AnalysisInputTask> cpaTasks) {
		for (Integer localIndex : procIndexTaskMap.keySet()) {
			// The sets are HashSets, so Mapping children come out in no fixed order.
			for (String taskId : procIndexTaskMap.get(localIndex)) {
				Element mappingTask = doc.createElement("Mapping");
				mappingTask.setAttribute("Task", taskId);	
				processingElements[localIndex].appendChild(mappingTask);
			}
		}
		
	}
	
	private Element[] makeGraphElements(Document doc, Map<String, Integer> stageIdMap, Map<String, AnalysisInputTask> cpaTasks) {
		// graphId is both the array index and the Graph name, so graphs are named 0, 1, 2 in list
		// order.
		Element[] graphs = new Element[this.HSDFGraphList.size()];
		
		int graphId = 0;
		for (SDFGraph hsdfGraph : this.HSDFGraphList) {
			Element graph = doc.createElement("Graph");
			this.setGraphProperty(hsdfGraph, doc, graph, graphId);			
			// based on HSDFG
			this.setActorsAndChannelsProperty(hsdfGraph, doc, graph, stageIdMap, cpaTasks);
			
			graphs[graphId] = graph;			
			++graphId;	
		}
		return graphs;
	}
	
	private void setGraphProperty(SDFGraph hsdfGraph, Document doc, Element graph, Integer graphId) {
		Long period = Util.getApplicationPeriod(hsdfGraph);
		Long deadline = this.latencyConstraintsMap.get(hsdfGraph);		
		// For best-effort graphs both values become Long.MAX_VALUE, so their own period and
		// constraint never reach the output.
		if (bestEffortGraphNameList.contains(hsdfGraph.getSdfName())) {
			period = Long.MAX_VALUE;
			deadline = Long.MAX_VALUE; 
		}		
		
		graph.setAttribute("Name", graphId.toString());
		Element activation = doc.createElement("Activation");
		activation.setAttribute("Period", period.toString());
		activation.setAttribute("Jitter", "0");
		activation.setAttribute("Distance", "0");
		activation.setAttribute("StartOffset", "0");
		// latency constraint
		activation.setAttribute("Deadline", deadline.toString());
		graph.appendChild(activation);		
	}
	
	private void setActorsAndChannelsProperty(SDFGraph hsdfGraph, Document doc, Element graph, Map<String, Integer> stageIdMap, Map<String, AnalysisInputTask> cpaTasks) {
		// Collects each task's successor ids; sets drop duplicates from parallel channels, and the
		// Dependency elements are written only after all Task elements.
		Map<String, Set<String>> taskDependencyMap = new HashMap<>();	
		
		for (Actor actor : hsdfGraph.getActorList()) {
			String taskId = stageIdMap.get(actor.getActorName()).toString();
				AnalysisInputTask cpaTask =cpaTasks.get(taskId);
				
				Element task = doc.createElement("Task");
				task.setAttribute("Name", taskId);
				task.setAttribute("Priority", cpaTask.getPriority().toString());
				task.setAttribute("BCET", cpaTask.getMinExecTime().toString());
				task.setAttribute("WCET", cpaTask.getMaxExecTime().toString());
				
				//Add Subtask in Task tag.
				for (String subTaskName : cpaTask.getSubTaskMap().keySet()) {
					AnalysisInputTask cpaSubTask =cpaTask.getSubTaskMap().get(subTaskName);
					
					Element subTask = doc.createElement("Subtask");
					// Subtask names are the global subtask ids, not the map keys.
					subTask.setAttribute("Name", cpaSubTask.getTaskId().toString());
					subTask.setAttribute("BCET", cpaSubTask.getMinExecTime().toString());
					subTask.setAttribute("WCET", cpaSubTask.getMaxExecTime().toString());			
					
					task.appendChild(subTask);
				}
				
				// Links subtasks in insertion order: ids 4, 5 and 6 give the dependencies 4 to 5
				// and 5 to 6; a task with one subtask gets none.
				String prevSubTaskName = null;
				//Add Dependency in Task tag.				
				for (String subTaskName : cpaTask.getSubTaskMap().keySet()) {
					AnalysisInputTask cpaSubTask =cpaTask.getSubTaskMap().get(subTaskName);
									
					if (prevSubTaskName != null) {
						Element dependency = doc.createElement("Dependency");
						dependency.setAttribute("Source", prevSubTaskName);
						dependency.setAttribute("Destination", cpaSubTask.getTaskId().toString());
						
						task.appendChild(dependency);
					}
					prevSubTaskName = cpaSubTask.getTaskId().toString();
				}
				
				// make dependency relationship
				for (Channel channel : hsdfGraph.getChannelList()) {
					String srcTaskName = stageIdMap.get(channel.getSrcActor().getActorName()).toString();
					String dstTaskName = stageIdMap.get(channel.getDstActor().getActorName()).toString();
					
					if (taskId.contentEquals(srcTaskName)) {	
						if (!taskDependencyMap.containsKey(srcTaskName)) {
							taskDependencyMap.put(srcTaskName, new HashSet<>());
						}
						taskDependencyMap.get(srcTaskName).add(dstTaskName);
					}
				}				
				graph.appendChild(task);		
		}
		
		for (String srcTask : taskDependencyMap.keySet()) {
			for (String dstTask : taskDependencyMap.get(srcTask)) {
				Element dependency = doc.createElement("Dependency");
				dependency.setAttribute("Source", srcTask);
				dependency.setAttribute("Destination", dstTask);
				
				graph.appendChild(dependency);
			}
		}
		
	}
}
