/*
 * Stand-in for the outside code-generation framework's algorithm XML handler, which cannot be
 * had: it reads the tasks, their ports and the port rates from this program's input file
 * (<task name="..."><port name="..." rate="..."/></task>, see README.md).
 */
package hopes.cic.xml.handler;

import hopes.cic.xml.TaskPortType;
import hopes.cic.xml.TaskRateType;
import hopes.cic.xml.TaskType;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CICAlgorithmXMLHandler {
	private List<TaskType> tasks = new ArrayList<>();

	public void loadXMLFile(File file) throws Exception {
		NodeList taskElements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("task");
		for (int i = 0; i < taskElements.getLength(); i++) {
			Element taskElement = (Element) taskElements.item(i);
			TaskType task = new TaskType();
			task.setName(taskElement.getAttribute("name"));
			NodeList portElements = taskElement.getElementsByTagName("port");
			for (int j = 0; j < portElements.getLength(); j++) {
				Element portElement = (Element) portElements.item(j);
				TaskPortType port = new TaskPortType();
				port.setName(portElement.getAttribute("name"));
				TaskRateType rate = new TaskRateType();
				rate.setRate(new BigInteger(portElement.getAttribute("rate")));
				port.getRate().add(rate);
				task.getPort().add(port);
			}
			tasks.add(task);
		}
	}

	/**
	 * The first task of that name, or null.
	 */
	public TaskType findTaskByName(String taskName) {
		return tasks.stream().filter(task -> task.getName().equals(taskName)).findFirst().orElse(null);
	}
}
