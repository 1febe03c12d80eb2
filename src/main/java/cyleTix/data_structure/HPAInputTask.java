/*
 * Holds one task's HPA input (sub-task id, priority, best- and worst-case and clustered worst-case
 * execution times), filled by the runner and read back when the XML is written.
 */
package cyleTix.data_structure;

public class HPAInputTask
{
	private int subTaskId;
	private int priority;
	private int maxExecTime;
	private int minExecTime;
	private int clusteredMaxExecTime;
	
	/**
	 * Getters return boxed Integer values, so callers can call toString on them directly.
	 */
	public Integer getSubTaskId()
	{
		return subTaskId;
	}
	
	public void setSubTaskId(int subTaskId)
	{
		this.subTaskId = subTaskId;
	}
	
	public Integer getPriority()
	{
		return priority;
	}
	
	public void setPriority(int priority)
	{
		this.priority = priority;
	}
	
	public Integer getMaxExecTime()
	{
		return maxExecTime;
	}
	
	public void setMaxExecTime(int maxExecTime)
	{
		this.maxExecTime = maxExecTime;
	}
	
	public Integer getMinExecTime()
	{
		return minExecTime;
	}
	
	public void setMinExecTime(int minExecTime)
	{
		this.minExecTime = minExecTime;
	}
	
	public Integer getClusteredMaxExecTime()
	{
		return clusteredMaxExecTime;
	}

	public void setClusteredMaxExecTime(int clusteredMaxExecTime)
	{
		this.clusteredMaxExecTime = clusteredMaxExecTime;
	}
}
