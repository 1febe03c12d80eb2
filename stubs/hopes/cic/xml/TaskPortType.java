/*
 * Stand-in for the outside code-generation framework's XML binding type, which cannot be had: a
 * port of a task with its sample rates.
 */
package hopes.cic.xml;

import java.util.ArrayList;
import java.util.List;

public class TaskPortType {
	private String name;
	private List<TaskRateType> rate = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<TaskRateType> getRate() {
		return rate;
	}
}
