package dataStructures;

/**
 * Best and worst case of a node's start, end and execution time.
 */
public class TimeBoundInfo {
	/**
	 * Public fields, null until assigned.
	 */
	public TimeInterval startTimeBound;
	public TimeInterval endTimeBound;
	public TimeInterval execTimeBound;
}
