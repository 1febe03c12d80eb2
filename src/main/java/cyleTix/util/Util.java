/*
 * Static helpers for the scheduling flow. They turn processor mappings into global indexes and
 * derive periods and latency limits from run-period strings and constraints. They also charge each
 * actor its channel communication time, assign and compare graph priorities, and chain clusters on
 * one processor into a self-timed order. Several methods change the model objects they receive in
 * place, such as actor names, communication times, graph priorities and list order, so repeated or
 * reordered calls change results.
 */
package cyleTix.util;

import hopes.cic.xml.MappingProcessorIdType;
import hopes.cic.xml.TaskPortType;
import hopes.cic.xml.TaskType;
import hopes.cic.xml.handler.CICAlgorithmXMLHandler;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import model.app.Actor;
import model.app.ActorPort;
import model.app.Channel;
import model.app.SADF;
import model.app.SADFSet;
import model.app.SDFGraph;
import model.architecture.GenericArch;
import model.architecture.Pool;
import model.architecture.ProcessorPair;
import model.architecture.Tuple;

import org.w3c.dom.Document;

import cyleTix.data_structure.ClusteredNode;
import cyleTix.data_structure.SimulationResult;

import scheduleElements.ScheduledNode;

import schedulingComponents.ProcessorSchedule;
import schedulingComponents.Scheduler;

public class Util {
	private Util() {}
	
	public static int channelIdx = 0;
	public static Integer totalGraphsNum;
	
	
	/**
	 * The result follows the order of the actor's mapped processors.
	 */
	public static List<Integer> getMappedProcIndexes(GenericArch arch, Actor actor) {
		return actor.getMappedProcessors().stream()
		.map(processor -> findLocalIndexByMappingType(arch, processor))
		.collect(Collectors.toList());
	}

	/**
	 * Serialises with a default transformer; on a TransformerException it prints the stack trace
	 * and returns whatever was written so far, possibly an empty string, instead of throwing.
	 */
	public static String convertDocumentToString(Document doc) {
		StringWriter sw = new StringWriter();
		DOMSource source = new DOMSource(doc);
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.transform(source, new StreamResult(sw));
		} catch (TransformerException e1) {
			e1.printStackTrace();
		}
		return sw.toString();
	}

	/**
	 * The global index is the pool's offset plus the local id; e.g. a pool at offset 4 and local
	 * id 2 give 6.
	 */
	public static int findLocalIndexByMappingType(GenericArch arch, MappingProcessorIdType processor) {
		String poolName = processor.getPool();
		int localId = processor.getLocalId().intValue();
		Pool pool = arch.getPoolByName(poolName);
		return arch.getPoolOffset(pool) + localId;
	}

	/**
	 * Counts the actors of every other graph with a strictly smaller sdfPrio; e.g. target prio 3
	 * with graphs of prio 1 (4 actors) and 5 (2 actors) yields 4.
	 */
	public static int getNumberOfTasksOfHigherGraph(
			List<SDFGraph> sdfGraphList,
			SDFGraph targetSdfGraph) {
		int tasksNum = 0;
		int targetGraphPriority = targetSdfGraph.sdfPrio;
		// append the nodes num of the graph with higher priority
		// if another graph has the same priority, then throw exception
		for (SDFGraph sdfGraph : sdfGraphList) {
			// Skipping by identity keeps the target from tripping the equal-priority check against
			// itself.
			if (sdfGraph == targetSdfGraph) {
				continue;
			}
			int graphPriority = sdfGraph.sdfPrio;
			if (graphPriority == targetGraphPriority) {
				throw new IllegalArgumentException("Error : invalid graph prioritysetting. ");
			}
			if (graphPriority < targetGraphPriority) {
				tasksNum += sdfGraph.getActorList().size();
			}
		}
		return tasksNum;
	}

	public static List<Actor> getAllActors(List<SADF> sadfList) {
		return sadfList.stream()
				.map(SADF::getGraphs)
				.flatMap(Collection::stream)
				.map(SDFGraph::getActorList)
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
	}

	/**
	 * Only non-composite actors that are time-driven or have no source channel define the period,
	 * as run period times run rate, and all of them must agree; e.g. "10ms" with rate 2 gives
	 * 10000 * 2 = 20000.
	 */
	public static long getApplicationPeriod(SDFGraph sdf) {
		long applicationPeriod = 0;
		for (Actor actor : sdf.getActorList()) {
			if (actor.isComposite()) {
				continue;
			}
			if (actor.isTimeDriven() || actor.getSrcChannels().size() == 0) {
				long calculatedApplicationPeriod = Util.parseActorRunPeriod(actor.getActorRunPeriod())
						* actor.getActorRunRate().intValue();
				// Zero also means not set yet, so a candidate computing to zero is passed over,
				// and if all candidates yield zero the exception below is thrown.
				if (applicationPeriod == 0) {
					applicationPeriod = calculatedApplicationPeriod;
				} else if (applicationPeriod != calculatedApplicationPeriod) {
					throw new IllegalArgumentException("Error : invalid application period setting. "
							+ applicationPeriod + " != " + calculatedApplicationPeriod);
				}
			}
		}
		if (applicationPeriod == 0) {
			// application's period is determined from the runPeriod of the time-driven actor(s) or the actor(s) without src actor(s)
			// no such period could be determined, so throw exception
			List<Actor> timeDrivenActors = sdf.getActorList().stream()
					.filter(a -> a.isTimeDriven())
					.collect(Collectors.toList());
			List<Actor> srcActors = sdf.getActorList().stream()
					.filter(a -> a.getSrcChannels().size() == 0)
					.collect(Collectors.toList());
			throw new IllegalArgumentException("Error : invalid application period setting. "
					+ "timeDrivenActors : " + timeDrivenActors + " , " + "srcActors : " + srcActors);
		}
		return applicationPeriod;
	}

	/**
	 * Splits between the last digit and the first letter and scales to microseconds: "250" gives
	 * 250, "10ms" gives 10000, "2s" gives 2000000. An unknown suffix counts as microseconds. A
	 * decimal or out-of-int number fails in Integer.parseInt. Any other shape, such as a bare
	 * unit, throws IllegalArgumentException.
	 */
	public static long parseActorRunPeriod(String runPeriodString) {
		String[] partString = runPeriodString.split("(?<=[0-9])(?=[a-zA-Z])");
		long value, unit;
		if (partString.length == 1 && partString[0].matches("\\d+")) {
			value = Integer.parseInt(partString[0]);
			unit = 1;
		} else if (partString.length == 2) {
			value = Integer.parseInt(partString[0]);
			switch (partString[1]) {
			case "s":
				unit = 1000000;
				break;
			case "ms":
				unit = 1000;
				break;
			case "us":
				unit = 1;
				break;
			default:
				unit = 1;
				break;
			}
		} else {
			throw new IllegalArgumentException("Error : illegal runPeriod Parsing");
		}

		return value * unit;
	}

	public static List<SADF> getExternalSADFs(List<SADF> sadfList) {
		return sadfList.stream()
				.filter(sadf -> sadf.isExternalTask())
				.collect(Collectors.toList()); 
	}
	
	public static List<SADF> getNonExternalSADFs(List<SADF> sadfList) {
		return sadfList.stream()
				.filter(sadf -> !sadf.isExternalTask())
				.collect(Collectors.toList()); 
	}
	
	/**
	 * Only the used-processor count is computed; state, schedulability and latency are set to "-".
	 * The columns go in the order state, name, schedulable, latency, processors, and the scheduler
	 * is stored under the given mode key.
	 */
	public static SimulationResult makeSimulationResult(String mode, Scheduler scheduler, String resultName) {
		SimulationResult simulationResult = new SimulationResult();
		
		String schedulable = "-", latency = "-";
		String state = "-";
		Integer usedProcessorsNum = scheduler.getNrOfUsedProcessors();
		simulationResult.schedule.put(mode, scheduler);
		simulationResult.resultDescription = new String[] {
				state,
				resultName,
				schedulable,
				latency,
				usedProcessorsNum.toString() };
		
		return simulationResult;
	}
	
	/**
	 * A scheduled node listed in more than one cluster maps to the last cluster containing it.
	 */
	public static Map<ScheduledNode, ClusteredNode> makeNodeClusterMap(List<ClusteredNode> clusteredNodeList) {
		Map<ScheduledNode, ClusteredNode> nodeClusterMap = new HashMap<>();
		for (ClusteredNode clusteredNode : clusteredNodeList) {
			for (ScheduledNode scheduledNode : clusteredNode.getNodeList()) {
				nodeClusterMap.put(scheduledNode, clusteredNode);
			}
		}
		return nodeClusterMap;
	}
	
	public static long calculateSADFLatencyConstraintValue(SDFGraph sdfGraph, SADF sadf) {

		Long latencyConstraintValue = null;

		// use the first latency constraint, otherwise the application period

		if (sadf.getLatencyConstraints() != null && sadf.getLatencyConstraints().size() > 0) {
			Tuple<Double, String> selectedLatencyConstraintTuple = sadf.getLatencyConstraints().get(0);

			// Only the first constraint counts, and its computed value is truncated to long.
			latencyConstraintValue = SADF.calculateLatencyValue(selectedLatencyConstraintTuple).longValue();
		} else {
			latencyConstraintValue = Util.getApplicationPeriod(sdfGraph);
		}

		return latencyConstraintValue;
	}

	/**
	 * Matches the port by exact name and returns its first rate entry; if no port matches,
	 * Optional.get throws NoSuchElementException.
	 */
	private static int getSampleRate(CICAlgorithmXMLHandler algorithmHandler, String taskName, String portName) {
		TaskType task = algorithmHandler.findTaskByName(taskName);
		TaskPortType port = task.getPort().stream()
				.filter(p -> p.getName().equals(portName))
				.findFirst()
				.get();
		return port.getRate().get(0).getRate().intValue();
	}

	/**
	 * Write time goes to the source actor and read time to the destination. The calculator takes
	 * the read size before the write size and returns read time as X and write time as Y. Times
	 * are added, so an actor on several channels accumulates them.
	 */
	private static void addCommunicationTime(
			Actor srcActor, double writeDataSize,
			Actor dstActor, double readDataSize,
			GenericArch arch) {

		// Only the first mapped processor's pool decides the communication cost.
		Pool srcPool = arch.getPoolByName(srcActor.getMappedProcessors().get(0).getPool());
		Pool dstPool = arch.getPoolByName(dstActor.getMappedProcessors().get(0).getPool());
		ProcessorPair processorPair = new ProcessorPair(srcPool, dstPool);
		Tuple<Integer, Integer> readWriteCommTime = arch.getCommCalculator().getCommTime(processorPair, readDataSize,
				writeDataSize);
		int readCommTime = readWriteCommTime.getX();
		int writeCommTime = readWriteCommTime.getY();

		srcActor.addCommTime(writeCommTime);
		dstActor.addCommTime(readCommTime);
	}

	/**
	 * Data size is port rate times channel sample size; e.g. rate 2 and channel size 4 give 8.0.
	 * Each graph's actors are zeroed before charging, so repeated calls do not double-count.
	 */
	public static void addCommunicationTime(List<SADF> sadfList,
			GenericArch arch,
			CICAlgorithmXMLHandler algorithmHandler) {
		List<SADF> nonExternalSadfList = Util.getNonExternalSADFs(sadfList);
		for (SADF sadf : nonExternalSadfList) {
			for (SDFGraph sdfGraph : sadf.getGraphs()) {
				// All channels are reset before any are charged, because one actor can sit on
				// several channels and its times must sum.
				resetCommTime(sdfGraph.getChannelList());
				for (Channel channel : sdfGraph.getChannelList()) {

					Actor srcActor = channel.getSrcActor();
					Actor dstActor = channel.getDstActor();
					ActorPort srcActorPort = channel.getChanSrcPort();
					ActorPort dstActorPort = channel.getChanDstPort();

					double sampleSize = channel.getChanSize() / 1.0;	// convert to double
					int srcActorPortRate = getSampleRate(algorithmHandler, srcActor.getActorName(), srcActorPort.getPortName());
					int dstActorPortRate = getSampleRate(algorithmHandler, dstActor.getActorName(), dstActorPort.getPortName());

					double writeDataSize = srcActorPortRate * sampleSize;
					double readDataSize = dstActorPortRate * sampleSize;

					addCommunicationTime(srcActor, writeDataSize, dstActor, readDataSize, arch);

				}
			}
		}
	}

	/**
	 * Actors with no channel are not touched and keep their earlier time.
	 */
	private static void resetCommTime(List<Channel> channelList) {
		for (Channel channel : channelList) {
			channel.getSrcActor().setCommTime(0);
			channel.getDstActor().setCommTime(0);
		}
	}
	
	/**
	 * Each cluster's mapped PE must be in peNumSet, otherwise get returns null and add throws
	 * NullPointerException. Clusters are ordered per PE by schedule time, then each is linked to
	 * the next on that PE.
	 */
	public static void addSelfTimedDependency(List<ClusteredNode> clusters, Set<Integer> peNumSet) {
		Map<Integer, Queue<ClusteredNode>> sortedClusters = new HashMap<>();
		peNumSet.stream().forEach(pe -> sortedClusters.put(pe, new PriorityQueue<>(Util::compareClusteredNodeScheduleTime)));
		clusters.forEach(node -> sortedClusters.get(node.getMappedPe()).add(node));
		sortedClusters.values().forEach(nodeList -> addSameProcessorDependenciesBetweenClusters(nodeList));
	}
	
	/**
	 * Polling drains the queue in priority order and leaves it empty; e.g. clusters A, B, C in
	 * start order get channels A→B and B→C.
	 */
	private static void addSameProcessorDependenciesBetweenClusters(Queue<ClusteredNode> nodeList) {
		if (nodeList.isEmpty()) {
			return;
		}
		ClusteredNode previous = nodeList.poll();
		ClusteredNode clusteredNode;
		while ((clusteredNode = nodeList.poll()) != null) {
			previous.makeChannelTo(clusteredNode);
			previous = clusteredNode;
		}
	}
	
	/**
	 * Sums the entries of every processor schedule and prints the total to standard output.
	 */
	public static void printTotalScheduledNodesNum(SDFGraph sdfGraph, Scheduler scheduler, String clusteringInfo) {
		Integer num = 0;
		for (ProcessorSchedule processorSchedule : scheduler.getSchedule().values()) {
			num += processorSchedule.getSchedule().size();
		}
		
		System.out.println(String.format("graph %s %s nodesNum : %d", sdfGraph, clusteringInfo, num));
	}
	
	public static boolean isBestEffortSADF(SADF sadf) {
		return sadf.getGraphType().equals("best-effort");
	}
	
	/**
	 * Gives best-effort applications the largest sdfPrio values while keeping their relative
	 * order. The list is reversed into descending sdfPrio, and each application takes a block
	 * sized by its actor count. E.g. with 3 then 5 actors, the first gets MAX-3 and the next
	 * starts at MAX-4 and gets MAX-9.
	 */
	public static void setBestEffortApplicationsPriority(SADFSet sadfSet) {
		
		List<SADF> sadfList = sadfSet.getSadfgs().values().stream()
				.collect(Collectors.toList());

		List<SADF> bestEffortSadfList = sadfList.stream()
				.filter(sadf -> Util.isBestEffortSADF(sadf))
				.collect(Collectors.toList());
		Collections.sort(bestEffortSadfList, Util::compareSADFPriority);
		Collections.reverse(bestEffortSadfList);
		
		int graphPriorityValue = Integer.MAX_VALUE;
		for (SADF sadf : bestEffortSadfList) {
			int graphActorsNum = sadf.getGraphs().stream()
					.mapToInt(sdf -> sdf.getActorList().size())
					.sum();
			
			int newGraphPriority = graphPriorityValue - graphActorsNum;
			// All graphs of one application share its new priority.
			sadf.getGraphs().forEach(sdf -> sdf.sdfPrio = newGraphPriority);
			
			graphPriorityValue = newGraphPriority - 1;
		}
	}
	
	public static int compareActorPriority(Actor a1, Actor a2) {
		return Integer.compare(a1.getActorPrio(), a2.getActorPrio());
	}

	/**
	 * Compares only each application's first graph; one with no graphs makes get(0) throw.
	 */
	public static int compareSADFPriority(SADF sadf1, SADF sadf2) {
		SDFGraph sdf1 = sadf1.getGraphs().get(0);
		SDFGraph sdf2 = sadf2.getGraphs().get(0);
		return Integer.compare(sdf1.sdfPrio, sdf2.sdfPrio);
	}

	/**
	 * Orders graphs lexicographically by mode name, not by sdfPrio.
	 */
	public static int compareSDFPriority(SDFGraph sdf1, SDFGraph sdf2) {
		return sdf1.getModeName().compareTo(sdf2.getModeName());
	}

	
	/**
	 * Returns 1 when c1 starts at or after c2's last node ends and -1 otherwise, so it never
	 * reports equality; e.g. c1 starting at 10 and c2 ending at 10 gives 1, placing c1 after c2.
	 */
	public static int compareClusteredNodeScheduleTime(ClusteredNode c1, ClusteredNode c2) {
		if (c1.getFirstNode().getFixedStartTime() >= c2.getLastNode().getFixedEndTime()) {
			return 1;
		} else if (c1.getFirstNode().getFixedStartTime() < c2.getLastNode().getFixedEndTime()) {
			return -1;
		} else {
			throw new RuntimeException("Error : invalid clusteredNode comparison");
		}
	}
	
	/**
	 * Uses only each application's first graph; indexes pass through a set and are sorted, e.g.
	 * actors on 3, 1 and 1 give [1, 3].
	 */
	public static Map<SADF, List<Integer>> getGraphsMappingInfo(List<SADF> sadfList, GenericArch arch) {
		Map<SADF, List<Integer>> mappedProcessorMap = new HashMap<>();
		for (SADF sadf : sadfList) {
			SDFGraph sdf = sadf.getGraphs().get(0);
			Set<Integer> mappedProcessors = new HashSet<>();
			sdf.getActorList().forEach(a -> mappedProcessors.addAll(Util.getMappedProcIndexes(arch, a)));
			List<Integer> mappingProcessorsList = new ArrayList<>(mappedProcessors);
			Collections.sort(mappingProcessorsList);
			mappedProcessorMap.put(sadf, mappingProcessorsList);
		}
		return mappedProcessorMap;
	}
	
	/**
	 * Renames in place; a second call adds the mode prefix again.
	 */
	public static void appendModeToActorsName(SADF mtmSadf) {
		for (SDFGraph sdf : mtmSadf.getGraphs()) {
			for (Actor actor : sdf.getActorList()) {
				actor.setActorName(sdf.getModeName() + "_" + actor.getActorName());
			}
		}
	}
	
	/**
	 * Sorts the application list and each application's graph list in place.
	 */
	public static void sortSADFByPriority(List<SADF> sadfList) {
		Collections.sort(sadfList, Util::compareSADFPriority);
		sadfList.forEach(sadf -> Collections.sort(sadf.getGraphs(), Util::compareSDFPriority));
	}
	
	/**
	 * A CloneNotSupportedException is rethrown as an unchecked RuntimeException.
	 */
	public static List<SADF> cloneSadfList(List<SADF> originalSadfList) {
		List<SADF> sadfList = new ArrayList<>();
		originalSadfList.forEach(sadf -> {
			try {
				sadfList.add((SADF) sadf.clone());
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException("Error : CloneNotSupportedException");
			}
		});
		return sadfList;
	}
	
	/**
	 * Keeps the input order; how deep each copy goes depends on ScheduledNode.clone.
	 */
	public static List<ScheduledNode> cloneScheduleList(List<ScheduledNode> scheduleList) {
		List<ScheduledNode> clonedScheduleList = new ArrayList<>();
		for (ScheduledNode node : scheduleList) {
			clonedScheduleList.add(node.clone());
		}
		return clonedScheduleList;
	}
}
