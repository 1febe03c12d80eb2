/*
 * Generic pair of two values, fixed at construction; there are no setters.
 */
package model.architecture;

public class Tuple<X, Y> {
	private X x;
	private Y y;

	public Tuple(X x, Y y) {
		this.x = x;
		this.y = y;
	}

	public X getX() {
		return x;
	}

	public Y getY() {
		return y;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
