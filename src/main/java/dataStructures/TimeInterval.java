/*
 * Immutable pair of bounds; nothing checks that min is at most max.
 */
package dataStructures;

public class TimeInterval {
	private final int min;
	private final int max;

	public TimeInterval(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}
}
