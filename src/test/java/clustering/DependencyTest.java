/*
 * Checks list scheduling and dependency pruning on a two-core CPU pool. Each test declares actors
 * through the actor helper, which also adds them to the shared graph, and connects them with
 * makeChannel. It then schedules the graph's actor list and reads the nodes back by name from the
 * Scheduler.
 */
package clustering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hopes.cic.xml.MappingProcessorIdType;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import model.app.Actor;
import model.app.SDFGraph;
import model.architecture.GenericArch;
import model.architecture.Pool;
import model.architecture.Tuple;

import org.junit.jupiter.api.Test;

import scheduleElements.ProcessorIdentifier;
import scheduleElements.ScheduledNode;

import schedulingComponents.Scheduler;

class DependencyTest {
	private SDFGraph graph = new SDFGraph();
	private GenericArch arch = new GenericArch();

	DependencyTest() {
		// Two CPU cores, which the actor helper addresses by local id 0 or 1.
		arch.addPool(new Pool("CPU", "CPU", 2));
	}

	/**
	 * The arguments after the name are priority, core, BCET, execution time and WCET. The middle
	 * time sets the fixed times and the outer two set the bounds.
	 */
	private Actor actor(String name, int priority, int core, int bcet, int execTime, int wcet) {
		Actor actor = new Actor(name);
		actor.setActorPrio(priority);
		actor.setMappedProcessors("CPU", BigInteger.valueOf(core));
		actor.setExecTimeMap("CPU", execTime);
		actor.setExecTimeBound("CPU", new Tuple<>(bcet, wcet));
		graph.getActorList().add(actor);
		return actor;
	}

	private Scheduler schedule() {
		Scheduler scheduler = new Scheduler(graph.getActorList(), arch);
		scheduler.makeSchedule();
		return scheduler;
	}

	private static ScheduledNode node(Scheduler scheduler, String name) {
		return scheduler.getNodes().stream().filter(node -> node.getName().equals(name)).findFirst().get();
	}

	private static List<String> names(List<ScheduledNode> nodes) {
		return nodes.stream().map(ScheduledNode::getName).collect(Collectors.toList());
	}

	@Test
	void readyActorsRunByPriorityWithBoundsFromBcetAndWcet() {
		Actor late = actor("late", 2, 0, 5, 8, 10);
		actor("early", 1, 0, 5, 8, 10);
		graph.makeChannel(late, actor("next", 3, 1, 1, 1, 1));

		Scheduler scheduler = schedule();

		// early has the smaller priority value and runs first, although late was declared first.
		assertEquals(List.of("early", "late"), names(scheduler.getSchedule().get(0).getSchedule()));
		ScheduledNode lateNode = node(scheduler, "late");
		// late waits for early's fixed end at 8. At best it starts at early's BCET end, 5, and at
		// worst it ends by 10 + 10 = 20.
		assertEquals(8, lateNode.getFixedStartTime());
		assertEquals(5, lateNode.getStartTimeBound().getMin());
		assertEquals(20, lateNode.getEndTimeBound().getMax());
		assertEquals(List.of("late"), names(node(scheduler, "next").getSrcNodes()));
		// next on core 1 starts at late's fixed end, 8 + 8 = 16. Its WCET of 1 after 20 gives the
		// latency of 21.
		assertEquals(16, node(scheduler, "next").getFixedStartTime());
		assertEquals(21, scheduler.getLatency());
		// Both cores hold a node, listed in index order.
		assertEquals(List.of(0, 1), scheduler.getIndicesOfUsedProcessors());
	}

	@Test
	void dependenciesThatAnotherPathImpliesAreDropped() {
		Actor a = actor("a", 1, 0, 10, 10, 10);
		Actor b = actor("b", 2, 0, 10, 10, 10);
		Actor c = actor("c", 3, 1, 10, 10, 10);
		graph.makeChannel(a, b);
		graph.makeChannel(a, c);
		graph.makeChannel(b, c);
		Scheduler scheduler = schedule();

		// Pruning changes the nodes' links, and the same scheduler is read afterwards.
		CommonClusteringUtil.minimizeDependencies(scheduler);

		// a to b follows from the order on core 0, a to c from a to b to c
		assertEquals(List.of(), names(node(scheduler, "a").getDstNodes()));
		assertEquals(List.of("c"), names(node(scheduler, "b").getDstNodes()));
		assertEquals(List.of("b"), names(node(scheduler, "c").getSrcNodes()));
	}

	@Test
	void crossProcessorDependencyOrderedByTimeBoundsIsDroppedWithinTheAcceptedDelay() {
		Actor a = actor("a", 1, 0, 8, 10, 10);
		actor("d", 2, 1, 12, 12, 12);
		graph.makeChannel(a, actor("c", 3, 1, 10, 10, 10));
		Scheduler scheduler = schedule();
		// The accepted-delay map is keyed by the processor identifier of a's core.
		MappingProcessorIdType core0 = a.getMappedProcessors().get(0);

		// without an accepted delay for core 0 the dependency stays
		LiberalClusteringUtil.minimizeDependencies(scheduler, Map.of());
		assertEquals(List.of("c"), names(node(scheduler, "a").getDstNodes()));

		// c starts at 12 at the earliest, after a's latest end 10 delayed by 2
		LiberalClusteringUtil.minimizeDependencies(scheduler, Map.of(new ProcessorIdentifier(core0), 2));
		assertEquals(List.of(), names(node(scheduler, "a").getDstNodes()));
	}
}
