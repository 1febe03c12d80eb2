/*
 * Holds one task's id, priority, best and worst execution times and its named subtasks, which the
 * LinkedHashMap keeps in insertion order. The acc methods add onto the times, so several actors
 * can share one task.
 */
package cyleTix.data_structure;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalysisInputTask {
	
	private int taskId;
	private int priority;
	private int maxExecTime;
	private int minExecTime;
	private int clusteredMaxExecTime;
	/**
	 * Empty until the first subtask is added.
	 */
	private Map<String, AnalysisInputTask> subTaskMap= new LinkedHashMap<>();
	
	public Integer getTaskId() {
		return taskId;
	}
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
	public Integer getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public Integer getMaxExecTime() {
		return maxExecTime;
	}
	public void setMaxExecTime(int maxExecTime) {
		this.maxExecTime = maxExecTime;
	}
	/**
	 * Adds to the current value; int addition wraps silently on overflow.
	 */
	public void accMaxExecTime(int maxExecTime) {
		this.maxExecTime += maxExecTime;
	}
	public Integer getMinExecTime() {
		return minExecTime;
	}
	public void setMinExecTime(int minExecTime) {
		this.minExecTime = minExecTime;
	}
	public void accMinExecTime(int minExecTime) {
		this.minExecTime += minExecTime;
	}
	public Integer getClusteredMaxExecTime() {
		return clusteredMaxExecTime;
	}
	public void setClusteredMaxExecTime(int clusteredMaxExecTime) {
		this.clusteredMaxExecTime = clusteredMaxExecTime;
	}

	public Map<String, AnalysisInputTask> getSubTaskMap() {
		return subTaskMap;
	}

	public void setSubTaskMap(Map<String, AnalysisInputTask> subTaskMap) {
		this.subTaskMap = subTaskMap;
	}

	/**
	 * Recreates the map if setSubTaskMap left it null; a repeated name replaces the earlier
	 * subtask but keeps its original position.
	 */
	public void putSubTasktoSubTaskMap(String subTaskName, AnalysisInputTask subTask) {
		if (this.subTaskMap == null)
			this.subTaskMap = new LinkedHashMap<>();	
		
		this.subTaskMap.put(subTaskName, subTask);	
	}

}
