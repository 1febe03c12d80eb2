/*
 * Stand-in for the outside code-generation framework's XML binding type, which cannot be had: a
 * task of the algorithm description with its ports.
 */
package hopes.cic.xml;

import java.util.ArrayList;
import java.util.List;

public class TaskType {
	private String name;
	private List<TaskPortType> port = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<TaskPortType> getPort() {
		return port;
	}
}
