/*
 * Checks the time parsing, period, priority and ordering helpers of Util, SADF, AnalysisType and
 * Algorithm on small hand-built inputs. Most checks pair a valid case with the exception thrown
 * for an invalid one.
 */
package cyleTix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import model.app.Actor;
import model.app.SADF;
import model.app.SDFGraph;
import model.architecture.Tuple;

import org.junit.jupiter.api.Test;

import cyleTix.data_structure.AnalysisType;
import cyleTix.data_structure.ClusteredNode;

class UtilTest {

	/**
	 * Actors are named a0, a1 and so on. The tests vary only the priority and the number of
	 * actors.
	 */
	private static SDFGraph graph(int priority, int actors) {
		SDFGraph graph = new SDFGraph();
		graph.sdfPrio = priority;
		for (int i = 0; i < actors; i++) {
			graph.getActorList().add(new Actor("a" + i));
		}
		return graph;
	}

	@Test
	void timesAreReadInMicroseconds() {
		assertEquals(2000000, Util.parseActorRunPeriod("2s"));
		assertEquals(5000, Util.parseActorRunPeriod("5ms"));
		assertEquals(100, Util.parseActorRunPeriod("100us"));
		// A number without a unit is read as microseconds, and a unit without a number is refused.
		assertEquals(7, Util.parseActorRunPeriod("7"));
		assertThrows(IllegalArgumentException.class, () -> Util.parseActorRunPeriod("ms"));
		// Latency tuples are converted the same way but as doubles, so 1.5 ms becomes 1500.0.
		assertEquals(1500.0, SADF.calculateLatencyValue(new Tuple<>(1.5, "ms")));
		assertEquals(2000000.0, SADF.calculateLatencyValue(new Tuple<>(2.0, "s")));
	}

	@Test
	void sourcesMustAgreeOnTheApplicationPeriod() {
		SDFGraph graph = graph(1, 2);
		graph.getActorList().forEach(actor -> actor.setActorRunRate(1));
		graph.getActorList().get(0).setActorRunPeriod("1ms");
		graph.getActorList().get(1).setActorRunPeriod("1000us");
		// 1ms and 1000us agree, so the period is 1000. Changing one source to 2ms breaks the
		// agreement.
		assertEquals(1000, Util.getApplicationPeriod(graph));

		graph.getActorList().get(1).setActorRunPeriod("2ms");
		assertThrows(IllegalArgumentException.class, () -> Util.getApplicationPeriod(graph));
	}

	@Test
	void higherGraphsCountTheirTasksAndEqualPrioritiesAreRefused() {
		SDFGraph first = graph(1, 3);
		SDFGraph second = graph(2, 5);
		SDFGraph target = graph(3, 1);
		// A smaller sdfPrio counts as higher. target, at 3, adds up the 3 and 5 tasks of the
		// graphs at priorities 1 and 2, and first, at 1, has none above it.
		assertEquals(8, Util.getNumberOfTasksOfHigherGraph(List.of(first, second, target), target));
		assertEquals(0, Util.getNumberOfTasksOfHigherGraph(List.of(first, second, target), first));

		// Two graphs at priority 1 are refused.
		assertThrows(IllegalArgumentException.class, () -> Util.getNumberOfTasksOfHigherGraph(List.of(first, graph(1, 2)), first));
	}

	@Test
	void analysisTypeIsParsedIgnoringCase() {
		assertEquals(AnalysisType.CPA, AnalysisType.fromValue("cpa"));
		assertThrows(IllegalArgumentException.class, () -> AnalysisType.fromValue("SPA"));
	}

	@Test
	void topologicalSortOrdersClustersAndRefusesALoop() {
		ClusteredNode a = new ClusteredNode(0);
		ClusteredNode b = new ClusteredNode(0);
		ClusteredNode c = new ClusteredNode(1);
		b.makeChannelTo(c);
		a.makeChannelTo(b);
		// Channels from b to c and from a to b give the order a, b, c from the reversed input;
		// adding c to a then closes a loop.
		assertEquals(List.of(a, b, c), Algorithm.topologicalSort(List.of(c, b, a)));

		c.makeChannelTo(a);
		assertThrows(RuntimeException.class, () -> Algorithm.topologicalSort(List.of(a, b, c)));
	}
}
