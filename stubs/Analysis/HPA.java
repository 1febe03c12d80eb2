/*
 * Stand-in for the outside holistic performance analysis tool, which cannot be had. It reads the
 * XML that HPAInput (or CPAInput) writes and computes a plain bound from it: a task's response
 * time is its WCET plus the WCETs of the higher-priority tasks (smaller Priority) of other graphs
 * mapped on the same processing element; a graph's WCRT is the longest path of response times
 * along its dependencies; the set is schedulable when every WCRT is within its graph's deadline.
 */
package Analysis;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HPA {
	private List<Long> wcrtList = new ArrayList<>();
	private boolean schedulable = true;
	private Map<String, Element> tasks = new HashMap<>();
	private Map<String, Integer> taskGraph = new HashMap<>();
	private Map<String, String> taskProcessor = new HashMap<>();
	private Map<String, List<String>> successors = new HashMap<>();
	private Map<String, Long> longestPath = new HashMap<>();

	public HPA(String xml) {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Error : invalid analysis input", e);
		}
		NodeList mappings = doc.getElementsByTagName("Mapping");
		for (int i = 0; i < mappings.getLength(); i++) {
			Element mapping = (Element) mappings.item(i);
			taskProcessor.put(mapping.getAttribute("Task"), ((Element) mapping.getParentNode()).getAttribute("Name"));
		}
		List<Element> graphs = children(doc.getDocumentElement(), "Graph");
		for (int graphIndex = 0; graphIndex < graphs.size(); graphIndex++) {
			for (Element task : children(graphs.get(graphIndex), "Task")) {
				tasks.put(task.getAttribute("Name"), task);
				taskGraph.put(task.getAttribute("Name"), graphIndex);
			}
			for (Element dependency : children(graphs.get(graphIndex), "Dependency")) {
				successors.computeIfAbsent(dependency.getAttribute("Source"), k -> new ArrayList<>()).add(dependency.getAttribute("Destination"));
			}
		}
		for (Element graph : graphs) {
			long wcrt = children(graph, "Task").stream().mapToLong(task -> longestPathFrom(task.getAttribute("Name"))).max().orElse(0);
			long deadline = Long.parseLong(children(graph, "Activation").get(0).getAttribute("Deadline"));
			wcrtList.add(wcrt);
			schedulable &= wcrt <= deadline;
		}
	}

	private static List<Element> children(Element parent, String tagName) {
		List<Element> result = new ArrayList<>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().equals(tagName)) {
				result.add((Element) child);
			}
		}
		return result;
	}

	private static long attribute(Element task, String name) {
		return Long.parseLong(task.getAttribute(name));
	}

	private long responseTime(String taskName) {
		Element task = tasks.get(taskName);
		long interference = tasks.keySet().stream()
				.filter(other -> !taskGraph.get(other).equals(taskGraph.get(taskName))
						&& taskProcessor.get(other).equals(taskProcessor.get(taskName))
						&& attribute(tasks.get(other), "Priority") < attribute(task, "Priority"))
				.mapToLong(other -> attribute(tasks.get(other), "WCET"))
				.sum();
		return attribute(task, "WCET") + interference;
	}

	private long longestPathFrom(String taskName) {
		Long known = longestPath.get(taskName);
		if (known == null) {
			known = responseTime(taskName) + successors.getOrDefault(taskName, List.of()).stream()
					.mapToLong(this::longestPathFrom).max().orElse(0);
			longestPath.put(taskName, known);
		}
		return known;
	}

	public boolean go() {
		return schedulable;
	}

	public Long getWCRT(int graphIndex) {
		return wcrtList.get(graphIndex);
	}
}
