/*
 * A named mode with no equals override, so two modes with the same name are still distinct
 * objects.
 */
package model.app;

public class Mode {
	private String name;

	public Mode(String name) {
		this.name = name;
	}
}
