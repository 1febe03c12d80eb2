/*
 * Holds one task's scheduling data: priority, period, rate, a single processor mapping, per-pool
 * execution times with their (min, max) bounds, channels, ports and the fields a clustered actor
 * fills. Every execution-time getter that takes no pool uses the first mapped processor's pool, so
 * setMappedProcessors must run before them.
 */
package model.app;

import hopes.cic.xml.MappingProcessorIdType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.architecture.Tuple;

/**
 * A task of an SDF graph. Execution times are kept per pool; the communication time that
 * Util.addCommunicationTime sets is added to every execution time read from here.
 */
public class Actor {
	private String actorName;
	private int actorPrio;
	private String actorRunPeriod;
	private Integer actorRunRate;
	private int actorDP;
	private boolean actorIS;
	private Mode mode;
	/**
	 * Actors are data-driven unless set otherwise; isTimeDriven returns the negation.
	 */
	private boolean dataDriven = true;
	private List<Channel> srcChannels = new ArrayList<>();
	private List<Channel> dstChannels = new ArrayList<>();
	private List<ActorPort> portList = new ArrayList<>();
	private List<MappingProcessorIdType> mappedProcessors = new ArrayList<>();
	private Map<String, Integer> execTimeMap = new HashMap<>();
	private Map<String, Tuple<Integer, Integer>> execTimeBoundMap = new HashMap<>();
	/**
	 * addCommTime accumulates into this value, and setCommTime replaces it.
	 */
	private int commTime = 0;
	private int clusteredTasksMaxExecTime;
	private List<Tuple<Integer, Integer>> subActorList;
	private List<String> originalActorNamesBeforeClustering = new ArrayList<>();

	public Actor(String actorName) {
		this.actorName = actorName;
	}

	public String getActorName() {
		return actorName;
	}

	public void setActorName(String actorName) {
		this.actorName = actorName;
	}

	public int getActorPrio() {
		return actorPrio;
	}

	public void setActorPrio(int actorPrio) {
		this.actorPrio = actorPrio;
	}

	public String getActorRunPeriod() {
		return actorRunPeriod;
	}

	public void setActorRunPeriod(String actorRunPeriod) {
		this.actorRunPeriod = actorRunPeriod;
	}

	public Integer getActorRunRate() {
		return actorRunRate;
	}

	public void setActorRunRate(Integer actorRunRate) {
		this.actorRunRate = actorRunRate;
	}

	public void setActorDP(int actorDP) {
		this.actorDP = actorDP;
	}

	public void setActorIS(boolean actorIS) {
		this.actorIS = actorIS;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setDataDriven(boolean dataDriven) {
		this.dataDriven = dataDriven;
	}

	public boolean isTimeDriven() {
		return !dataDriven;
	}

	/**
	 * The input has no hierarchical actors.
	 */
	public boolean isComposite() {
		return false;
	}

	/**
	 * Incoming channels.
	 */
	public List<Channel> getSrcChannels() {
		return srcChannels;
	}

	/**
	 * Outgoing channels.
	 */
	public List<Channel> getDstChannels() {
		return dstChannels;
	}

	public List<ActorPort> getPortList() {
		return portList;
	}

	public List<MappingProcessorIdType> getMappedProcessors() {
		return mappedProcessors;
	}

	public void setMappedProcessors(String pool, BigInteger localId) {
		MappingProcessorIdType processor = new MappingProcessorIdType();
		processor.setPool(pool);
		processor.setLocalId(localId);
		// Replaces any earlier mapping, so afterwards the actor has exactly one processor.
		mappedProcessors = new ArrayList<>(List.of(processor));
	}

	private String getMappedPool() {
		// Throws if no processor has been mapped yet.
		return mappedProcessors.get(0).getPool();
	}

	public void setExecTimeMap(String pool, Integer execTime) {
		execTimeMap.put(pool, execTime);
	}

	public void setExecTimeBound(String pool, Tuple<Integer, Integer> minMax) {
		execTimeBoundMap.put(pool, minMax);
	}

	/**
	 * Execution time on the mapped pool.
	 */
	public int getExecTime() {
		// Example: an exec time of 10 on the mapped pool with commTime 3 gives 13. A pool without
		// an entry fails when unboxing null.
		return execTimeMap.get(getMappedPool()) + commTime;
	}

	public int getMinExecTime() {
		// X of the bound pair is the best case.
		return execTimeBoundMap.get(getMappedPool()).getX() + commTime;
	}

	public int getMaxExecTime() {
		return getMaxExecTime(getMappedPool());
	}

	public int getMaxExecTime(String pool) {
		// Y of the bound pair is the worst case; commTime is added even when the pool is not the
		// mapped one.
		return execTimeBoundMap.get(pool).getY() + commTime;
	}

	public void addCommTime(int commTime) {
		this.commTime += commTime;
	}

	public void setCommTime(int commTime) {
		this.commTime = commTime;
	}

	public int getClusteredTasksMaxExecTime() {
		return clusteredTasksMaxExecTime;
	}

	public void setClusteredTasksMaxExecTime(int clusteredTasksMaxExecTime) {
		this.clusteredTasksMaxExecTime = clusteredTasksMaxExecTime;
	}

	public void initSubActorList() {
		// The list is null until this runs, and addToSubActorList needs it.
		subActorList = new ArrayList<>();
	}

	public void addToSubActorList(Tuple<Integer, Integer> minMaxExecTime) {
		subActorList.add(minMaxExecTime);
	}

	public List<Tuple<Integer, Integer>> getSubActorList() {
		return subActorList;
	}

	/**
	 * Names of the tasks that a clustered actor holds.
	 */
	public List<String> getOriginalActorNamesBeforeClustering() {
		return originalActorNamesBeforeClustering;
	}

	@Override
	public String toString() {
		return actorName;
	}
}
