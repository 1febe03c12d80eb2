/*
 * An x/y pair of longs held in a Tuple. comparePoint orders points by x, then by y, and is the
 * sort key for demand points.
 */
package torteTix;

import model.architecture.Tuple;

public class Point {
	Tuple<Long, Long> point;
	
	public Point(long x, long y) {
		point = new Tuple<Long, Long>(x, y);
	}

	public Long getX() {
		return point.getX();
	}

	public Long getY() {
		return point.getY();
	}
	
	@Override
	public String toString() {
		return point.toString();
	}
	
	public static int comparePoint(Point p1, Point p2) {
		int result = Long.compare(p1.getX(), p2.getX());
		
		if (result == 0) {
			result = Long.compare(p1.getY(), p2.getY());
		}
		
		return result;
	}
}
