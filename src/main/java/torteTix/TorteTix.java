/*
 * Builds a step-shaped demand function for one processor's schedule and answers demand queries
 * against it. makeTorteTix unrolls the schedule over two iterations, merges back-to-back nodes,
 * derives candidate (interval, demand) points, and prunes them. It then inserts corner points and
 * pins the ends at 0 and the period. getDemandAt binary-searches the result and returns the y of
 * the last point whose x is at most the query.
 */
package torteTix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cyleTix.util.Util;

import scheduleElements.ScheduledNode;

import schedulingComponents.Scheduler;

public class TorteTix implements Cloneable{
	private long period;
	private List<Point> demandPoints;
	
	public TorteTix(long period) {
		this.period = period;
		demandPoints = new ArrayList<>();
	}
	
	public long getPeriod() {
		return period;
	}
	
	public void makeTorteTix(Scheduler scheduler, int processorId) {
		List<ScheduledNode> scheduleList = scheduler.getSchedule().get(processorId).getSchedule();
		
		// An idle processor leaves demandPoints empty, so getDemandAt reports 0 for it.
		if (scheduleList.isEmpty()) return ;
		List<Point> pointSet = new ArrayList<>();
		scheduleList = makeScheduleList(scheduler, scheduleList);
		makeInitPointSet(pointSet, scheduleList);
		removeRedundantPoints(pointSet);
		makeIntersectionPoints(pointSet);
		makeEdgePoints(pointSet);
		
		demandPoints = pointSet;
	}
	
	/**
	 * Each node alone gives (exec, exec). Each pair of nodes gives the window from the first
	 * node's earliest start to the second node's end, with every execution between them as demand,
	 * capped by the window. E.g. A starting at 0 running 2 and B starting at 5 running 3 give (8,
	 * 5).
	 */
	private void makeInitPointSet(List<Point> points, List<ScheduledNode> scheduleList) {
		scheduleList.forEach(s -> points.add(new Point(s.getMaxExecTime(), s.getMaxExecTime())));
		
		for(int startIdx = 0 ; startIdx < scheduleList.size(); startIdx ++) {
			ScheduledNode startNode = scheduleList.get(startIdx);
			for (int reachIdx = startIdx + 1 ; reachIdx < scheduleList.size(); reachIdx ++) {
				ScheduledNode reachNode = scheduleList.get(reachIdx);
				int interval = reachNode.getStartTimeBound().getMin() - startNode.getStartTimeBound().getMin() + reachNode.getMaxExecTime();
				int demand = calIntervalExecTimeSum(scheduleList, startIdx, reachIdx);
				points.add(new Point(interval, Math.min(interval, demand)));
			}
		}
		Collections.sort(points, Point::comparePoint);
	}

	/**
	 * A second copy, shifted by one schedule length, lets windows that wrap into the next
	 * iteration be measured.
	 */
	private List<ScheduledNode> makeScheduleList(Scheduler scheduler, List<ScheduledNode> scheduleList) {
		
		List<ScheduledNode> clonedSchedule = Util.cloneScheduleList(scheduleList);
		List<ScheduledNode> offsetShiftSchedule = Util.cloneScheduleList(scheduleList);
		shiftSchedule(offsetShiftSchedule, (int) scheduler.getScheduleLength());
		clonedSchedule.addAll(offsetShiftSchedule);
		mergeContinuousNode(clonedSchedule);
		
		return clonedSchedule;
	}

	private void mergeContinuousNode(List<ScheduledNode> scheduleList) {
		for (int i =0 ; i < scheduleList.size() -1; i++) {
			ScheduledNode curr = scheduleList.get(i);
			ScheduledNode next = scheduleList.get(i+1);
			if (isContinuous(curr, next)) {
				curr.addExecTimeBound(next);
				scheduleList.remove(i+1);
				// Steps back so the grown node is tested against its new neighbour too.
				i--;
			}
		}
		
	}
	
	private boolean isContinuous(ScheduledNode n1, ScheduledNode n2) {
		if (n1.getStartTimeBound().getMin() + n1.getMaxExecTime() >= n2.getStartTimeBound().getMin())
			return true;
		return false;
	}

	private void shiftSchedule(List<ScheduledNode> scheduleList, int offset) {
		scheduleList.forEach(s -> s.shiftBounds(offset));
	}

	private int calIntervalExecTimeSum(List<ScheduledNode> scheduleList, int startIdx, int endIdx) {
		return scheduleList.subList(startIdx, endIdx + 1).stream()
				.mapToInt(s -> s.getMaxExecTime())
				.sum();
	}
	
	boolean isHigherLine(Point p1, Point p2) {
		if (p2.getY() - p2.getX() >= p1.getY() - p1.getX())
			return true;
		return false;
	}
	
	/**
	 * The first pass keeps y strictly increasing along the sorted points. The second pass, running
	 * from the end, drops any point whose y - x is not greater than that of the point kept after
	 * it.
	 */
	void removeRedundantPoints(List<Point> points) {
		for (int idx = 0 ; idx < points.size() - 2 ; idx++) {
			while (idx <= points.size() -2 && points.get(idx).getY() >= points.get(idx+1).getY()) {
				points.remove(idx+1);
			}
		}
		
		for (int idx = points.size()-1 ; idx >= 1 ; idx --) {
			while (idx >= 1 && isHigherLine(points.get(idx-1), points.get(idx))) {
				points.remove(idx-1);
				idx--;
			}
		}
	}
	
	void makeIntersectionPoints(List<Point> points) {
		// Steps by two because each insert moves the next original point to idx+2. E.g. (3,3)
		// followed by (8,5) gets (6,3) between them.
		for (int idx=0; idx < points.size() -1; idx += 2) {
			Point currPoint = points.get(idx);
			Point nextPoint = points.get(idx+1);
			long x = nextPoint.getX() - (nextPoint.getY() - currPoint.getY());
			long y = currPoint.getY();
			points.add(idx + 1, new Point(x,y));
		}
	}
	
	void makeEdgePoints(List<Point> pointSet) {
		Point lastPoint = pointSet.get(pointSet.size() -1);
		if (lastPoint.getX() < period) {
			pointSet.add(new Point(period, lastPoint.getY()));
		}
		
		pointSet.add(0, new Point(0,0));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Copies only the period; the copy has no demand points until makeTorteTix runs on it.
		return new TorteTix(period);
	}

	public long getDemandAt(long value) {
		if (demandPoints == null || demandPoints.size() == 0) return 0;
		if (value <= 0) return 0;
		if (value >= period) throw new RuntimeException("Error : invalid demand request : " + value);
		return binarySearchDemandAt(value);
	}

	long binarySearchDemandAt(long value) {
		int first = 0;
		int last = demandPoints.size() - 1;
		do {
			int mid = (first + last) / 2;
			// Matches the step whose start is at or before value and whose successor starts after
			// it, and returns that step's height.
			if (demandPoints.get(mid).getX() <= value && demandPoints.get(mid+1).getX() > value) {
				return demandPoints.get(mid).getY();
			} else if (demandPoints.get(mid).getX() < value) {
				first = mid + 1; 
			} else {
				last = mid - 1;
			}
		} while (first <= last);
		
		throw new RuntimeException("Error : cannot found value " + value + ". demand Maxvalue : " + demandPoints.get(demandPoints.size() -1).getY());
		
	}
	
}
