/*
 * Builds an XML Description document from the HSDF graphs and mapping held by AnalysisInput. It
 * holds one ProcessingElement per processor listing its mapped tasks, then one Graph per HSDF
 * graph with activation, tasks and dependencies. Tasks are keyed by actor name and numbered in
 * graph-then-actor order. The mappings, task attributes and dependency ends are all looked up
 * through that name map, so names must be unique across graphs, and every mapped or connected name
 * must be in it. makeTaskMaps must therefore run before the element builders, and processing
 * elements are appended ahead of the graphs.
 */
package cyleTix.data_structure;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import model.app.Actor;
import model.app.Channel;
import model.app.SADFSet;
import model.app.SDFGraph;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import cyleTix.util.Util;

/**
 * Builds the XML analysis input from the HSDF graphs.
 *
 * @see model.app.SDFGraph
 * @see model.app.Actor
 */
public class HPAInput extends AnalysisInput {
    public HPAInput(SADFSet sadfSet) {
        super(sadfSet);
    }

    /**
     * GenerateTaskXML function translates the structure of SDFGraphs to the required XML file for the HPA tools.
     *
     * @return String of the HPA XML
     */
    @Override
    public String generateTaskXMLforAnalysisInput() {
        Document doc = new DocumentImpl();
        Element description = doc.createElement("Description");
        description.setAttribute("SRcount", "0");
        doc.appendChild(description);
        Map<String, AnalysisInputTask> hpaTasks = new HashMap<>();
        // Must run first: the mapping, task and dependency steps read ids and priorities from this
        // map.
        makeTaskMaps(hpaTasks);
        Element[] processingElements = makeProcessingElements(doc);
        appendMappedTaskToProcessingElements(doc, processingElements, hpaTasks);
        Arrays.asList(processingElements).stream().forEach(pElement -> description.appendChild(pElement));
        Element[] graphElements = makeGraphElements(doc, hpaTasks);
        Arrays.asList(graphElements).stream().forEach(graphElement -> description.appendChild(graphElement));
        return Util.convertDocumentToString(doc);
    }

    private void makeTaskMaps(Map<String, AnalysisInputTask> hpaTasks) {
        // Ids run on across graphs: graphs of 3 and 2 actors get ids 0–2 and 3–4.
        Integer taskId = 0;
        for (SDFGraph hsdfGraph : HSDFGraphList) {
            for (Actor actor : hsdfGraph.getActorList()) {
                String taskName = actor.getActorName();
                AnalysisInputTask hpaInputTask = new AnalysisInputTask();
                // A repeated actor name replaces the earlier entry, so the earlier task's id is
                // lost.
                hpaTasks.put(taskName, hpaInputTask);
                hpaInputTask.setTaskId(taskId++);
                hpaInputTask.setMinExecTime(actor.getMinExecTime());
                hpaInputTask.setMaxExecTime(actor.getMaxExecTime());
                hpaInputTask.setClusteredMaxExecTime(actor.getClusteredTasksMaxExecTime());
            }
        }

        for (SDFGraph hsdfGraph : HSDFGraphList) {
            // Priorities start at the count from getNumberOfTasksOfHigherGraph plus one and rise
            // in actor-list order: a count of 3 gives 4, 5, 6.
            int taskPriorityValue = Util.getNumberOfTasksOfHigherGraph(HSDFGraphList, hsdfGraph) + 1;
            for (Actor actor : hsdfGraph.getActorList()) {
                AnalysisInputTask hpaInputTask = hpaTasks.get(actor.getActorName());
                hpaInputTask.setPriority(taskPriorityValue++);
            }
        }
    }

    private Element[] makeProcessingElements(Document doc) {
        // The array index is the processor index, and the Name attribute is that index as text.
        Element[] processingElement = new Element[arch.nrOfProcs()];
        for (Integer i = 0; i < arch.nrOfProcs(); i++) {
            processingElement[i] = doc.createElement("ProcessingElement");
            processingElement[i].setAttribute("Name", i.toString());
            processingElement[i].setAttribute("coreCount", "0");
            // Preemptable is "true" only when the pool's subcategory contains the exact substring
            // "CPU".
            String preemptable = arch.getPoolByProcessorId(i).getSubCategory().contains("CPU") ? "true" : "false";
            processingElement[i].setAttribute("Preemptable", preemptable);
        }

        return processingElement;
    }

    private void appendMappedTaskToProcessingElements(Document doc, Element[] processingElements, Map<String, AnalysisInputTask> hpaTasks) {
        // Each key is used directly as an array index, so it must be below nrOfProcs; each listed
        // name needs an entry in hpaTasks.
        for (Integer localIndex : procIndexActorMap.keySet()) {
            for (String subNode : procIndexActorMap.get(localIndex)) {
                Element mappingTask = doc.createElement("Mapping");
                mappingTask.setAttribute("Task", hpaTasks.get(subNode).getTaskId().toString());
                processingElements[localIndex].appendChild(mappingTask);
            }
        }
    }

    private Element[] makeGraphElements(Document doc, Map<String, AnalysisInputTask> hpaTasks) {
        Element[] graphs = new Element[HSDFGraphList.size()];
        int graphId = 0;
        for (SDFGraph hsdfGraph : HSDFGraphList) {
            Element graph = doc.createElement("Graph");
            setGraphProperty(hsdfGraph, doc, graph, graphId);
            setActorsAndChannelsProperty(hsdfGraph, doc, graph, hpaTasks);
            // graphId follows HSDFGraphList order, the same order makeTaskMaps used.
            graphs[graphId] = graph;
            graphId++;
        }
        return graphs;
    }

    private void setGraphProperty(SDFGraph hsdfGraph, Document doc, Element graph, Integer graphId) {
        Long period = Util.getApplicationPeriod(hsdfGraph);
        Long deadline = latencyConstraintsMap.get(hsdfGraph);
        if (bestEffortGraphNameList.contains(hsdfGraph.getSdfName())) {
            // Best-effort graphs get Long.MAX_VALUE for both, overriding the computed period and
            // any latency constraint.
            period = Long.MAX_VALUE;
            deadline = Long.MAX_VALUE;
        }
        graph.setAttribute("Name", graphId.toString());
        Element activation = doc.createElement("Activation");
        activation.setAttribute("Period", period.toString());
        activation.setAttribute("Jitter", "0");
        activation.setAttribute("Distance", "0");
        activation.setAttribute("StartOffset", "0");
        // Every graph that is not best-effort needs an entry in latencyConstraintsMap, or deadline
        // is null here.
        activation.setAttribute("Deadline", deadline.toString());
        graph.appendChild(activation);
    }

    private void setActorsAndChannelsProperty(SDFGraph hsdfGraph, Document doc, Element graph, Map<String, AnalysisInputTask> hpaTasks) {
        for (Actor actor : hsdfGraph.getActorList()) {
            String subNodeName = actor.getActorName();
            Element task = doc.createElement("Task");
            AnalysisInputTask hpaTask = hpaTasks.get(subNodeName);
            task.setAttribute("Name", hpaTask.getTaskId().toString());
            task.setAttribute("Priority", hpaTask.getPriority().toString());
            task.setAttribute("BCET", hpaTask.getMinExecTime().toString());
            task.setAttribute("WCET", hpaTask.getMaxExecTime().toString());
            task.setAttribute("ClusteredTasksMaxExecTime", hpaTask.getClusteredMaxExecTime().toString());
            graph.appendChild(task);
        }


        // Dependencies name tasks by numeric id, not actor name, matching the Task Name attributes
        // above.
        for (Channel channel : hsdfGraph.getChannelList()) {
            Element dependency = doc.createElement("Dependency");
            String srcNode = channel.getSrcActor().getActorName();
            String dstNode = channel.getDstActor().getActorName();
            dependency.setAttribute("Source", hpaTasks.get(srcNode).getTaskId().toString());
            dependency.setAttribute("Destination", hpaTasks.get(dstNode).getTaskId().toString());
            graph.appendChild(dependency);
        }
    }
}
