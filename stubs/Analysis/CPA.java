/*
 * Stand-in for the outside compositional performance analysis tool, which cannot be had. It
 * computes from the XML that CPAInput writes the same plain bound as the HPA stand-in: the task
 * elements and the graph-level dependencies are read; subtasks add nothing beyond their task's
 * WCET.
 */
package Analysis;

public class CPA extends HPA {
	public CPA(String xml) {
		super(xml);
	}
}
