/*
 * Estimates per-graph latency for an SADF set. A single application returns its precomputed
 * latency map directly. Several applications first get best-effort priorities and then go through
 * AnalysisRunner.
 */
package cyleTix.app;

import java.util.Map;

import model.app.SADFSet;

import cyleTix.data_structure.AnalysisType;
import cyleTix.data_structure.ResultRecorder;
import cyleTix.util.Util;

public class PerformanceEstimator {

	private SADFSet sadfSet;
	private boolean singleApplication;
	private AnalysisType analysisType;
	
	public PerformanceEstimator(SADFSet sadfSet, AnalysisType analysisType) {
		this.sadfSet = sadfSet;
		this.singleApplication = sadfSet.isSingleApplication();
		this.analysisType = analysisType;
	}
	
	public Map<String, Long> doEstimation() {

		if (singleApplication) {
			return sadfSet.getSingleApplicationLatencyMap();
		}
		else {
			Util.setBestEffortApplicationsPriority(sadfSet);
			return runAnalysis(analysisType);
		}
	
	}

	
	/**
	 * Adds the analysis table row to the shared ResultRecorder.PEresult list before returning the
	 * per-graph WCRT map.
	 */
	private Map<String, Long> runAnalysis(AnalysisType analysisType) {
		
		AnalysisRunner analysisRunner = new AnalysisRunner(sadfSet, analysisType);
		analysisRunner.runAnalysis();
		ResultRecorder.PEresult.add(analysisRunner.makeTableResult(analysisType));
		
		return analysisRunner.getWCRT();
	}
}
