package model.app;

import java.util.ArrayList;
import java.util.List;

import model.architecture.Tuple;

/**
 * An application: one SDF graph per mode.
 */
public class SADF implements Cloneable {
	private String name;
	private String graphType;
	private boolean externalTask;
	/**
	 * On load, graphs and modeList are filled in the same order, one graph per mode.
	 */
	private List<SDFGraph> graphs = new ArrayList<>();
	private List<Mode> modeList = new ArrayList<>();
	private List<Tuple<Double, String>> latencyConstraints = new ArrayList<>();

	/**
	 * @param graphType "real-time" or "best-effort"
	 */
	public SADF(String name, String graphType, boolean externalTask) {
		this.name = name;
		this.graphType = graphType;
		this.externalTask = externalTask;
	}

	public String getName() {
		return name;
	}

	public List<SDFGraph> getGraphs() {
		return graphs;
	}

	public List<Mode> getModeList() {
		return modeList;
	}

	public String getGraphType() {
		return graphType;
	}

	public boolean isExternalTask() {
		return externalTask;
	}

	/**
	 * Each constraint is a value and its unit: s, ms or us.
	 */
	public List<Tuple<Double, String>> getLatencyConstraints() {
		return latencyConstraints;
	}

	/**
	 * The constraint in microseconds.
	 */
	public static Double calculateLatencyValue(Tuple<Double, String> latencyConstraint) {
		// Units are case-sensitive. For example, 2.5 "ms" gives 2500.0.
		switch (latencyConstraint.getY()) {
		case "s":
			return latencyConstraint.getX() * 1000000;
		case "ms":
			return latencyConstraint.getX() * 1000;
		case "us":
			return latencyConstraint.getX();
		default:
			throw new IllegalArgumentException("Error : unknown latency unit " + latencyConstraint.getY());
		}
	}

	/**
	 * The clone shares the graphs but has a list of its own, so replacing its graphs leaves this
	 * SADF as it was.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy is shallow apart from graphs: modeList and latencyConstraints stay shared with
		// the original.
		SADF clone = (SADF) super.clone();
		clone.graphs = new ArrayList<>(graphs);
		return clone;
	}
}
