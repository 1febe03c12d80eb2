/*
 * Command-line entry that reads an XML system description into an SADFSet, converts its
 * applications to DAGs and prints the performance estimate. The same file is read twice: first by
 * the algorithm handler, whose task ports load needs, then by a DOM parser for the architecture,
 * applications and links. run adds communication time to the actors before conversion and
 * estimation. The static ResultRecorder.PEresult rows are printed only after run has returned,
 * followed by the map run gives back.
 */
package cyleTix.app;

import hopes.cic.xml.handler.CICAlgorithmXMLHandler;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import model.app.Actor;
import model.app.ActorPort;
import model.app.ChannelBtwSDFGraph;
import model.app.Mode;
import model.app.SADF;
import model.app.SADFSet;
import model.app.SDFGraph;
import model.architecture.GenericArch;
import model.architecture.Pool;
import model.architecture.Tuple;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import cyleTix.convertmodule.SDFGraphToDAGModule;
import cyleTix.data_structure.AnalysisType;
import cyleTix.data_structure.ResultRecorder;
import cyleTix.data_structure.SimulationResult;
import cyleTix.util.Util;

/**
 * The start: loads an input file, schedules and clusters its applications and estimates their
 * performance.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		// Both the input path and the analysis type are required; with fewer arguments only the
		// usage line prints.
		if (args.length < 2) {
			System.out.println("usage: java -jar cyleTix.jar <input.xml> <HPA|CPA>");
			return;
		}
		AnalysisType analysisType = AnalysisType.fromValue(args[1]);
		CICAlgorithmXMLHandler algorithmHandler = new CICAlgorithmXMLHandler();
		// The handler must be loaded first, because makeActor asks it for each task's ports by
		// name.
		algorithmHandler.loadXMLFile(new File(args[0]));
		SADFSet sadfSet = load(new File(args[0]), algorithmHandler);

		Map<String, Long> result = run(sadfSet, algorithmHandler, analysisType);

		// Prints one tab-separated line per result row, with a null description shown as "-". Each
		// non-empty processor's nodes follow as name[start, end].
		for (SimulationResult row : ResultRecorder.PEresult) {
			System.out.println(Arrays.stream(row.resultDescription).map(d -> d == null ? "-" : d).collect(Collectors.joining("\t")));
			if (row.schedule != null) {
				row.schedule.values().forEach(scheduler -> scheduler.getSchedule().forEach((proc, procSchedule) -> {
					if (!procSchedule.getSchedule().isEmpty()) {
						System.out.println("\tprocessor " + proc + ":" + procSchedule.getSchedule().stream()
								.map(node -> " " + node.getName() + "[" + node.getFixedStartTime() + ", " + node.getFixedEndTime() + "]")
								.collect(Collectors.joining()));
					}
				}));
			}
		}
		System.out.println(result);
	}

	/**
	 * Runs the whole pipeline on a loaded set and returns the latency (one application) or WCRT
	 * map.
	 */
	public static Map<String, Long> run(SADFSet sadfSet, CICAlgorithmXMLHandler algorithmHandler, AnalysisType analysisType) {
		// Communication time goes into the actors first, since every execution time an Actor
		// reports includes it; external applications are converted before the others.
		Util.addCommunicationTime(new ArrayList<>(sadfSet.getSadfgs().values()), sadfSet.getArch(), algorithmHandler);
		SDFGraphToDAGModule dagModule = new SDFGraphToDAGModule(sadfSet);
		dagModule.runExternalSadfs();
		dagModule.runNonExternalSadfs();
		return new PerformanceEstimator(sadfSet, analysisType).doEstimation();
	}

	/**
	 * getElementsByTagName matches descendants at any depth in document order, not only direct
	 * children.
	 */
	private static List<Element> elements(Element parent, String tagName) {
		NodeList nodes = parent.getElementsByTagName(tagName);
		List<Element> result = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	/**
	 * Reads the architecture, the applications with their modes, tasks and channels, and the links
	 * between tasks of different applications; the ports come from the algorithm handler that
	 * read the same file.
	 */
	public static SADFSet load(File file, CICAlgorithmXMLHandler algorithmHandler) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		GenericArch arch = new GenericArch();
		// All pools are read before any bandwidth, so a bandwidth element may come before its
		// pools in the file; an unknown pool name throws.
		for (Element pool : elements(root, "pool")) {
			arch.addPool(new Pool(pool.getAttribute("name"), pool.getAttribute("subCategory"), Integer.parseInt(pool.getAttribute("count"))));
		}
		for (Element bandwidth : elements(root, "bandwidth")) {
			arch.getCommCalculator().setBandwidth(arch.getPoolByName(bandwidth.getAttribute("src")),
					arch.getPoolByName(bandwidth.getAttribute("dst")), Double.parseDouble(bandwidth.getAttribute("bytesPerUs")));
		}

		SADFSet sadfSet = new SADFSet(arch);
		List<SDFGraph> graphs = new ArrayList<>();
		for (Element application : elements(root, "application")) {
			String appName = application.getAttribute("name");
			String period = application.getAttribute("period");
			SADF sadf = new SADF(appName, application.getAttribute("type"), Boolean.parseBoolean(application.getAttribute("external")));
			// A missing attribute reads as an empty string, so no constraint is added.
			if (!application.getAttribute("latency").isEmpty()) {
				// Splits where a digit or dot meets a letter, so "2.5ms" gives "2.5" and "ms". A
				// value without a unit gives one part, and reading the second part throws.
				String[] latency = application.getAttribute("latency").split("(?<=[0-9.])(?=[a-zA-Z])");
				sadf.getLatencyConstraints().add(new Tuple<>(Double.parseDouble(latency[0]), latency[1]));
			}
			for (Element mode : elements(application, "mode")) {
				// Each mode gets its own graph; priority and period come from the application, so
				// they are the same in all of its modes.
				sadf.getModeList().add(new Mode(mode.getAttribute("name")));
				SDFGraph graph = new SDFGraph();
				graph.setSdfName(appName);
				graph.setAppName(appName);
				graph.setModeName(mode.getAttribute("name"));
				graph.sdfPrio = Integer.parseInt(application.getAttribute("priority"));
				graph.sdfPeriod = (int) Util.parseActorRunPeriod(period);
				for (Element task : elements(mode, "task")) {
					// The priority is the list size plus one, so the first task of a mode gets 1,
					// the next 2, and so on.
					graph.getActorList().add(makeActor(task, period, graph.getActorList().size() + 1, algorithmHandler));
				}
				// Channels are read after all tasks of the mode, because makeChannel looks up both
				// actors and their ports by name.
				for (Element channel : elements(mode, "channel")) {
					graph.makeChannel(channel.getAttribute("name"), channel.getAttribute("src"), channel.getAttribute("dst"),
							channel.getAttribute("srcPort"), channel.getAttribute("dstPort")).setChanSize(Integer.parseInt(channel.getAttribute("size")));
				}
				sadf.getGraphs().add(graph);
				graphs.add(graph);
			}
			sadfSet.addSadf(sadf);
		}

		// A link is attached to every graph, in any mode, that holds the named task. The source
		// side lists it as outgoing and the destination side as incoming; a name found in no graph
		// leaves the link unattached.
		for (Element link : elements(root, "link")) {
			ChannelBtwSDFGraph channel = new ChannelBtwSDFGraph(link.getAttribute("src"), link.getAttribute("dst"));
			for (SDFGraph graph : graphs) {
				List<String> actorNames = graph.getActorList().stream().map(Actor::getActorName).collect(Collectors.toList());
				if (actorNames.contains(channel.getSrcActorName())) {
					graph.getDstTasksInOtherGraph().add(channel);
				}
				if (actorNames.contains(channel.getDstActorName())) {
					graph.getSrcTasksInOtherGraph().add(channel);
				}
			}
		}
		return sadfSet;
	}

	/**
	 * Actors run once a period; the order of the tasks in the file gives their priority.
	 */
	private static Actor makeActor(Element task, String period, int priority, CICAlgorithmXMLHandler algorithmHandler) {
		Actor actor = new Actor(task.getAttribute("name"));
		String pool = task.getAttribute("pool");
		actor.setActorPrio(priority);
		actor.setActorRunPeriod(period);
		actor.setActorRunRate(1);
		actor.setMappedProcessors(pool, new BigInteger(task.getAttribute("localId")));
		actor.setExecTimeMap(pool, Integer.parseInt(task.getAttribute("execTime")));
		// bcet and wcet become the (min, max) pair that getMinExecTime and getMaxExecTime read for
		// this pool.
		actor.setExecTimeBound(pool, new Tuple<>(Integer.parseInt(task.getAttribute("bcet")), Integer.parseInt(task.getAttribute("wcet"))));
		algorithmHandler.findTaskByName(actor.getActorName()).getPort().forEach(taskPort -> {
			ActorPort port = new ActorPort(taskPort.getName());
			// Only the first rate entry of each port is used.
			port.setPortRate(taskPort.getRate().get(0).getRate().intValue());
			actor.getPortList().add(port);
		});
		return actor;
	}
}
