/*
 * Decides, per processor, which SADF graph holds priority there and how long its tasks may be held
 * up by other graphs on that processor. The constructor flattens each SADF into non-composite
 * actors. A composite actor is replaced by the actors of the graph named after it. Each actor then
 * goes through processTask in the iteration order of the map that Collectors.toMap builds, not in
 * input-list order. The first graph to reach a processor in that order claims it. Actors of other
 * graphs on that processor raise its expected delay to the largest max execution time among them.
 * getExpectedDelayMapFor returns the delays of the processors a graph claimed.
 */
package cyleTix.data_structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import model.app.Actor;
import model.app.SADF;
import model.app.SDFGraph;

import scheduleElements.ProcessorIdentifier;

public class GraphPerProcessorAcceptedDelayInformation {

    private final Map<ProcessorIdentifier, ProcessorPriorityState> priorityMap = new HashMap<>();
    private final Set<String> nestedGraphNames = new HashSet<>();

    public GraphPerProcessorAcceptedDelayInformation(List<SADF> sadfs) {

        // Collect the non-composite actors of each SADF
        Map<String, List<Actor>> actorDistribution = composeSADFActorLists(sadfs);

        // Inter graph task-task delays
        actorDistribution.entrySet().forEach(entry -> {
            String sadfName = entry.getKey();
            List<Actor> sadfActors = entry.getValue();
            sadfActors.forEach(actor -> processTask(sadfName, actor));
        });

    }

    private Map<String, List<Actor>> composeSADFActorLists(List<SADF> sadfs) {
        // Collectors.toMap throws IllegalStateException if two SADFs share a name.
        Map<String, List<Actor>> result = sadfs.stream()
                .collect(Collectors.toMap(
                        SADF::getName,
                        this::getSADFActors
                ));

        // Copied first because the recursion replaces entries of the map while it runs.
        List<String> names = new ArrayList<>();
        names.addAll(result.keySet());
        for (String graphName : names)
            collectCompositeActorsRecursively(graphName, result, true);
        // Nested graphs go only after every expansion, so a graph used by several composite
        // actors is expanded for each of them.
        result.keySet().removeAll(nestedGraphNames);
        return result;
    }

    private List<Actor> collectCompositeActorsRecursively(String graphName, Map<String, List<Actor>> allSets, boolean topLevel) {
        List<Actor> collected = new ArrayList<>();
        // A composite actor whose name has no entry in the map yields an empty list, so it adds no
        // actors.
        if (!allSets.containsKey(graphName))
            return collected;
        allSets.get(graphName)
                .forEach(it -> {
                    if (it.isComposite())
                        collected.addAll(collectCompositeActorsRecursively(it.getActorName(), allSets, false));
                    else
                        collected.add(it);
                });
        // Example: if graph A holds composite actor B and B's graph has actors x and y, A's entry
        // becomes A's plain actors plus x and y, and B is queued for removal.
        if (topLevel)
            allSets.put(graphName, collected);
        else
            nestedGraphNames.add(graphName);
        return collected;
    }

    private List<Actor> getSADFActors(SADF sadf) {
        return sadf.getGraphs().stream()
                .map(SDFGraph::getActorList)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private void processTask(String sadfName, Actor actor) {

        actor.getMappedProcessors().stream()
                .map(ProcessorIdentifier::new)
                .forEach(mappedProcessor -> {
                    ProcessorPriorityState priorityState = priorityMap.get(mappedProcessor);

                    if (priorityState == null) {
                        // The first graph seen on a processor holds its highest priority
                        priorityMap.put(mappedProcessor, new ProcessorPriorityState(sadfName));
                    } else if (!priorityState.highestPriorityGraphName.equals(sadfName)) {
                        // Example: a delay of 4 followed by a foreign actor with max exec time 7
                        // on that pool gives 7; a later one with 3 leaves 7. Actors of the
                        // claiming graph never add delay.
                        priorityState.expectedDelay = Math.max(priorityState.expectedDelay, actor.getMaxExecTime(mappedProcessor.getPoolName()));
                    }
                });
    }

    public Map<ProcessorIdentifier, Integer> getExpectedDelayMapFor(String sadfName) {
        // Processors claimed by other graphs are left out, so a graph that claimed none gets an
        // empty map.
        Map<ProcessorIdentifier, Integer> sadfDelays = new HashMap<>();

        priorityMap.entrySet().stream()
                .filter(it -> it.getValue().highestPriorityGraphName.equals(sadfName))
                .forEach(entry -> sadfDelays.put(entry.getKey(), entry.getValue().expectedDelay));

        return sadfDelays;
    }

    /**
     * One state per processor, created when the first actor mapped there is processed.
     */
    private class ProcessorPriorityState {
        String highestPriorityGraphName = null;
        int expectedDelay = 0;

        public ProcessorPriorityState(String sadfName) {
            highestPriorityGraphName = sadfName;
        }
    }

}
