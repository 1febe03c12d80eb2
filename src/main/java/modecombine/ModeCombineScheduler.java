package modecombine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.app.Mode;
import model.app.SDFGraph;
import model.architecture.GenericArch;

import scheduleElements.ScheduledNode;

import schedulingComponents.Scheduler;

/**
 * Schedules every mode of one application from time 0 and lays the modes over each other on each
 * processor in start-time order; the modes exclude each other, so their nodes may overlap.
 */
public class ModeCombineScheduler extends Scheduler {
	private List<SDFGraph> graphs;
	private Map<String, Mode> taskModeMap = new HashMap<>();

	public ModeCombineScheduler(List<SDFGraph> graphs, GenericArch arch) {
		// The base scheduler gets no actors of its own; each mode's graph is scheduled separately
		// in makeSchedule.
		super(new ArrayList<>(), arch);
		this.graphs = graphs;
	}

	@Override
	public void makeSchedule() {
		for (SDFGraph graph : graphs) {
			Mode mode = new Mode(graph.getModeName());
			// A fresh scheduler per mode, so every mode starts at time 0.
			Scheduler modeScheduler = new Scheduler(graph.getActorList(), getArch());
			modeScheduler.makeSchedule();
			modeScheduler.getSchedule().forEach((proc, procSchedule) -> procSchedule.getSchedule().forEach(node -> {
				// Relies on the combined schedule already having an entry for every processor a
				// mode uses.
				schedule.get(proc).getSchedule().add(node);
				// Node names must be unique across modes; a later mode overwrites an earlier one's
				// entry.
				taskModeMap.put(node.getName(), mode);
			}));
		}
		// The sort is stable, so nodes with equal start times keep mode order.
		schedule.values().forEach(procSchedule -> procSchedule.getSchedule().sort(Comparator.comparingInt(ScheduledNode::getFixedStartTime)));
	}

	/**
	 * Node name to the mode of its graph.
	 */
	public Map<String, Mode> getTaskModeMap() {
		return taskModeMap;
	}
}
