/*
 * Works out, for each processor, which SADF gets the highest priority there and how long that SADF
 * may be held up by actors of other SADFs. The constructor walks every actor of every graph in the
 * given SADFs and fills one shared map of per-processor state. getExpectedDelayMapFor then reads
 * that map for one SADF.
 */
package cyleTix.data_structure;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import scheduleElements.ProcessorIdentifier;

import model.app.Actor;
import model.app.SADF;
import model.app.SDFGraph;

public class PriorityInformation {

	/**
	 * One entry per processor, created when the first actor mapped to that processor is seen.
	 */
	private final Map<ProcessorIdentifier, ProcessorPriorityState> priorityMap = new HashMap<>();

	/**
	 * List order decides priority: the SADF whose actor reaches a processor first claims that
	 * processor.
	 */
	public PriorityInformation(final List<SADF> sadfs) {
		sadfs.forEach((final SADF sadf) -> {
			final String sadfName = sadf.getName();
			for (final SDFGraph graph : sadf.getGraphs()) {
				processGraph(sadfName, graph);
			}
		});
	}

	private void processGraph(final String sadfName, final SDFGraph graph) {
		graph.getActorList().forEach((final Actor actor) -> processTask(sadfName, actor));
	}

	private void processTask(final String sadfName, final Actor actor) {
		actor.getMappedProcessors().stream().map(ProcessorIdentifier::new).forEach((final ProcessorIdentifier mappedProcessor) -> {
			final ProcessorPriorityState priorityState = this.priorityMap.get(mappedProcessor);
			if (priorityState == null) {
				// The claiming actor's own execution time is not added to the delay.
				this.priorityMap.put(mappedProcessor, new ProcessorPriorityState(sadfName));
			} else {
				// if the task's sadfName is not equal to the highestPriorityGraphName
				if (!priorityState.highestPriorityGraphName.equals(sadfName)) {
					// Example: if A claims P and B's actors take at most 5 and 8 on P's pool, the
					// delay becomes 8.
					priorityState.expectedDelay = Math.max(priorityState.expectedDelay, actor.getMaxExecTime(mappedProcessor.getPoolName()));
				}
			}
		});
	}

	/**
	 * Returns a new map, which is empty when sadfName claims no processor.
	 */
	public Map<ProcessorIdentifier, Integer> getExpectedDelayMapFor(final String sadfName) {
		final Map<ProcessorIdentifier, Integer> sadfDelays = new HashMap<>();
		this.priorityMap.entrySet()
				.stream()
				.filter((final Entry<ProcessorIdentifier, ProcessorPriorityState> it) -> it.getValue().highestPriorityGraphName.equals(sadfName))
				.forEach((final Entry<ProcessorIdentifier, ProcessorPriorityState> entry) -> sadfDelays.put(entry.getKey(), entry.getValue().expectedDelay));

		return sadfDelays;
	}

	private class ProcessorPriorityState {

		/**
		 * Name of the SADF that should have the highest priority on the given processor.
		 */
		String highestPriorityGraphName = null;

		/**
		 * Expected delay from actors of other SADFs to the highest priority SADF
		 */
		int expectedDelay = 0;

		public ProcessorPriorityState(final String sadfName)
		{
			this.highestPriorityGraphName = sadfName;
		}
	}

}
