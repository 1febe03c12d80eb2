/*
 * Checks TorteTix's demand figures and MergedTorteTix's cluster length limit on a one-processor
 * schedule with two nodes of 100us each. The node helper gives each node equal minimum and maximum
 * times. The torteTix helper wraps those nodes in a Scheduler around a ready-made map, so no
 * scheduling runs.
 */
package torteTix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dataStructures.TimeBoundInfo;
import dataStructures.TimeInterval;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import scheduleElements.ScheduledNode;

import schedulingComponents.ProcessorSchedule;
import schedulingComponents.Scheduler;

class TorteTixTest {

	/**
	 * The start, end and execution bounds are all single points, so the fixed times and the bounds
	 * agree. Each name is n plus the start time.
	 */
	private static ScheduledNode node(int start, int execTime) {
		TimeBoundInfo boundInfo = new TimeBoundInfo();
		boundInfo.startTimeBound = new TimeInterval(start, start);
		boundInfo.endTimeBound = new TimeInterval(start + execTime, start + execTime);
		boundInfo.execTimeBound = new TimeInterval(execTime, execTime);
		return new ScheduledNode("n" + start, start, start + execTime, boundInfo);
	}

	/**
	 * 100us at 0 and at 300 in a schedule of 400us: the next iteration's first node joins the
	 * second one.
	 */
	private static TorteTix torteTix(List<ScheduledNode> nodes) {
		Map<Integer, ProcessorSchedule> schedule = new HashMap<>();
		schedule.put(0, new ProcessorSchedule(0));
		schedule.get(0).getSchedule().addAll(nodes);
		TorteTix torteTix = new TorteTix(1000);
		// The Scheduler gets the prebuilt map and a null architecture.
		torteTix.makeTorteTix(new Scheduler(schedule, null), 0);
		return torteTix;
	}

	@Test
	void demandCountsTheNodesThatFitInAWindow() {
		List<ScheduledNode> nodes = List.of(node(0, 100), node(300, 100));
		TorteTix torteTix = torteTix(nodes);

		// Demand grows with the window: 0 at 150, then 200, 300 and 400 up to 999. A window of
		// 1000, the value given to the constructor, is refused.
		assertEquals(0, torteTix.getDemandAt(150));
		assertEquals(200, torteTix.getDemandAt(450));
		assertEquals(300, torteTix.getDemandAt(500));
		assertEquals(400, torteTix.getDemandAt(999));
		assertThrows(RuntimeException.class, () -> torteTix.getDemandAt(1000));
		// the copies shifted by the schedule length leave the schedule as it was
		assertEquals(300, nodes.get(1).getStartTimeBound().getMin());
		assertEquals(100, nodes.get(1).getMaxExecTime());
	}

	@Test
	void clusterLengthLimitLeavesRoomForHigherDemandInThePeriod() {
		TorteTix torteTix = torteTix(List.of(node(0, 100), node(300, 100)));

		// 700 + demand 300 fills the period of 1000; 701 would need 400 more
		assertEquals(700, new MergedTorteTix(List.of(torteTix)).getClusterLengthLimit());
		// twice the demand: 499 + 2 * 200 fits, 500 + 2 * 300 does not
		assertEquals(499, new MergedTorteTix(List.of(torteTix, torteTix)).getClusterLengthLimit());
		// With no TorteTix there is no demand, and the limit is Long.MAX_VALUE.
		assertEquals(Long.MAX_VALUE, new MergedTorteTix(List.of()).getClusterLengthLimit());
	}
}
