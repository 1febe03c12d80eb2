package scheduleElements;

import dataStructures.TimeBoundInfo;
import dataStructures.TimeInterval;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One task run on one processor: its fixed start and end times and the bounds of its start, end
 * and execution time, linked to the nodes it depends on and that depend on it.
 */
public class ScheduledNode {
	private String name;
	private int fixedStartTime;
	private int fixedEndTime;
	private TimeBoundInfo boundInfo;
	private ProcessorIdentifier scheduledProcessor;
	private List<ScheduledNode> srcNodes = new ArrayList<>();
	private List<ScheduledNode> dstNodes = new ArrayList<>();
	/**
	 * Keeps insertion order, so iterating follows the order nodes were added.
	 */
	private Set<ScheduledNode> reachableNodes = new LinkedHashSet<>();

	/**
	 * The processor stays null until setScheduledProcessor is called; sameProcessorAs needs it set
	 * on both nodes.
	 */
	public ScheduledNode(String name, int fixedStartTime, int fixedEndTime, TimeBoundInfo boundInfo) {
		this.name = name;
		this.fixedStartTime = fixedStartTime;
		this.fixedEndTime = fixedEndTime;
		this.boundInfo = boundInfo;
	}

	public String getName() {
		return name;
	}

	/**
	 * The task that the node runs.
	 */
	public String getTaskName() {
		return name;
	}

	public int getFixedStartTime() {
		return fixedStartTime;
	}

	public int getFixedEndTime() {
		return fixedEndTime;
	}

	public int getFixedExecTime() {
		return fixedEndTime - fixedStartTime;
	}

	public TimeInterval getStartTimeBound() {
		return boundInfo.startTimeBound;
	}

	public TimeInterval getEndTimeBound() {
		return boundInfo.endTimeBound;
	}

	public int getMinExecTime() {
		return boundInfo.execTimeBound.getMin();
	}

	public int getMaxExecTime() {
		return boundInfo.execTimeBound.getMax();
	}

	public ProcessorIdentifier getScheduledProcessor() {
		return scheduledProcessor;
	}

	public void setScheduledProcessor(ProcessorIdentifier scheduledProcessor) {
		this.scheduledProcessor = scheduledProcessor;
	}

	public boolean sameProcessorAs(ScheduledNode node) {
		// Throws NullPointerException if this node has no processor yet.
		return scheduledProcessor.equals(node.scheduledProcessor);
	}

	public List<ScheduledNode> getSrcNodes() {
		return srcNodes;
	}

	public List<ScheduledNode> getDstNodes() {
		return dstNodes;
	}

	/**
	 * Filled by Algorithm.makeReachableNodeList.
	 */
	public Set<ScheduledNode> getReachableNodes() {
		return reachableNodes;
	}

	/**
	 * Takes in a node that runs right after this one: the execution bounds add up and the end
	 * bound becomes that node's.
	 */
	public void addExecTimeBound(ScheduledNode node) {
		// Only the bounds change: the fixed times and the start bound stay this node's. Exec [5,
		// 10] plus [1, 1] gives [6, 11].
		boundInfo.execTimeBound = new TimeInterval(getMinExecTime() + node.getMinExecTime(), getMaxExecTime() + node.getMaxExecTime());
		boundInfo.endTimeBound = node.getEndTimeBound();
	}

	/**
	 * The execution bound is left alone, since a shift does not change a node's length.
	 */
	public void shiftBounds(int offset) {
		fixedStartTime += offset;
		fixedEndTime += offset;
		// New intervals replace the old ones instead of altering them, so a clone, which shares
		// them, keeps its values.
		boundInfo.startTimeBound = shift(boundInfo.startTimeBound, offset);
		boundInfo.endTimeBound = shift(boundInfo.endTimeBound, offset);
	}

	private static TimeInterval shift(TimeInterval interval, int offset) {
		return new TimeInterval(interval.getMin() + offset, interval.getMax() + offset);
	}

	/**
	 * A copy with bounds of its own, on the same processor and without links.
	 */
	@Override
	public ScheduledNode clone() {
		// A new TimeBoundInfo, so addExecTimeBound and shiftBounds on the copy leave the
		// original's bounds in place.
		TimeBoundInfo bounds = new TimeBoundInfo();
		bounds.startTimeBound = boundInfo.startTimeBound;
		bounds.endTimeBound = boundInfo.endTimeBound;
		bounds.execTimeBound = boundInfo.execTimeBound;
		ScheduledNode node = new ScheduledNode(name, fixedStartTime, fixedEndTime, bounds);
		node.scheduledProcessor = scheduledProcessor;
		return node;
	}
}
