package schedulingComponents;

import java.util.ArrayList;
import java.util.List;

import scheduleElements.ScheduledNode;

/**
 * The nodes of one processor in time order.
 */
public class ProcessorSchedule {
	/**
	 * The global index of the processor.
	 */
	private Integer processorInfo;
	/**
	 * Filled through getSchedule. makeSchedule appends in start order, as each node starts no
	 * earlier than the end of the one before it.
	 */
	private List<ScheduledNode> schedule = new ArrayList<>();

	public ProcessorSchedule(Integer processorInfo) {
		this.processorInfo = processorInfo;
	}

	public Integer getProcessorInfo() {
		return processorInfo;
	}

	public List<ScheduledNode> getSchedule() {
		return schedule;
	}
}
