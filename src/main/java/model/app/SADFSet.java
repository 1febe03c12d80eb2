package model.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.architecture.GenericArch;

import cyleTix.util.Util;

/**
 * The applications of one system on one architecture, with their clustered forms once these are
 * made.
 */
public class SADFSet {
	private GenericArch arch;
	/**
	 * Insertion order is kept, which is file order on load.
	 */
	private Map<String, SADF> sadfgs = new LinkedHashMap<>();
	private List<SADF> clusteredSadfList = new ArrayList<>();
	private Map<String, Long> latencyMap = new HashMap<>();

	public SADFSet(GenericArch arch) {
		this.arch = arch;
	}

	public void addSadf(SADF sadf) {
		sadfgs.put(sadf.getName(), sadf);
	}

	public GenericArch getArch() {
		return arch;
	}

	/**
	 * Name to SADF; a clustered SADF stands in place of its original once it is added.
	 */
	public Map<String, SADF> getSadfgs() {
		// A fresh map on each call, so changes to it never reach the set. A clustered SADF
		// replacing an original keeps the original's position.
		Map<String, SADF> result = new LinkedHashMap<>(sadfgs);
		clusteredSadfList.forEach(sadf -> result.put(sadf.getName(), sadf));
		return result;
	}

	public List<SADF> getExternalSadfList() {
		// Built from the originals only, never from clustered SADFs.
		return Util.getExternalSADFs(new ArrayList<>(sadfgs.values()));
	}

	public List<SADF> getNonExternalSadfList() {
		return Util.getNonExternalSADFs(new ArrayList<>(sadfgs.values()));
	}

	public void addExternalClusteredSadfList(List<SADF> sadfList) {
		clusteredSadfList.addAll(sadfList);
	}

	/**
	 * Appends to the same list as addExternalClusteredSadfList.
	 */
	public void addNonExternalClusteredSadfList(List<SADF> sadfList) {
		clusteredSadfList.addAll(sadfList);
	}

	public List<SADF> getClusteredSadfList() {
		return clusteredSadfList;
	}

	/**
	 * Counts originals only.
	 */
	public boolean isSingleApplication() {
		return sadfgs.size() == 1;
	}

	/**
	 * Keeps the largest latency of each application.
	 */
	public void updateLatency(String appName, long latency) {
		// For example, latencies 120 then 90 for one application leave 120.
		latencyMap.merge(appName, latency, Math::max);
	}

	public Map<String, Long> getSingleApplicationLatencyMap() {
		return latencyMap;
	}
}
