/*
 * Runs a CPA or HPA schedulability analysis over an SADF set and turns the outcome into a table
 * row. The constructor builds the matching input object once. runAnalysis feeds that input's task
 * XML to the chosen analyzer, stores whether the set was found schedulable, and fills a map from
 * graph name to worst-case response time. getWCRT and makeTableResult read that shared state, so
 * they are only meaningful after runAnalysis.
 */
package cyleTix.app;

import Analysis.CPA;
import Analysis.HPA;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.app.SADFSet;

import cyleTix.data_structure.AnalysisInput;
import cyleTix.data_structure.AnalysisType;
import cyleTix.data_structure.CPAInput;
import cyleTix.data_structure.HPAInput;
import cyleTix.data_structure.SimulationResult;

public class AnalysisRunner {

	private AnalysisType analysisType;
	private AnalysisInput analysisInput;
	private int graphNum = 0;
	/**
	 * Stays null, as does wcrtMap, until runAnalysis runs one of the analyses.
	 */
	Boolean schedulable = null;
	Map<String, Long> wcrtMap = null;
	
	public AnalysisRunner(SADFSet sadfSet, AnalysisType analysisType) {
		this.analysisType = analysisType;
		// Any type other than CPA gets an HPA input.
		analysisInput = analysisType == AnalysisType.CPA ? new CPAInput(sadfSet) : new HPAInput(sadfSet);
		graphNum = analysisInput.getGraphNum();
	}
	
	private void runHPA() {
		String docString = analysisInput.generateTaskXMLforAnalysisInput();
		HPA hpa = new HPA(docString);

		System.out.println("running hpa...");
		schedulable = hpa.go();
		Map<String, Long> wcrtMap = new HashMap<>();
		List<String> graphNameList = analysisInput.getGraphNameList();
		
		// Names are paired with WCRTs by position: the analyzer's i-th result is stored under the
		// i-th name of the input's list.
		for (int i=0; i < graphNameList.size() ; i++) {
			wcrtMap.put(graphNameList.get(i), hpa.getWCRT(i));
		}
		
		this.wcrtMap = wcrtMap;
	}
	
	private void runCPA() {
		String docString = analysisInput.generateTaskXMLforAnalysisInput();
		CPA cpa = new CPA(docString);
		
		System.out.println("running cpa...");
		schedulable = cpa.go();
		Map<String, Long> wcrtMap = new HashMap<>();
		List<String> graphNameList = analysisInput.getGraphNameList();
		
		for (int i=0; i< graphNameList.size(); i++) {
			wcrtMap.put(graphNameList.get(i), cpa.getWCRT(i));
		}
		
		this.wcrtMap = wcrtMap;
	}

	/**
	 * For any other analysis type nothing runs, and schedulable and wcrtMap keep their previous
	 * values.
	 */
	public void runAnalysis() {
		if (analysisType == AnalysisType.HPA) {
			runHPA();
		}
		else if (analysisType == AnalysisType.CPA) {
			runCPA();
		}
	}

	public Map<String, Long> getWCRT() {
		return wcrtMap;
	}

	public int getGraphNum() {
		return graphNum;
	}

	/**
	 * Latency lists each graph as "name: wcrt us ". If the set was found unschedulable, the text
	 * becomes "-" and the schedulable column becomes "No". Slot 0 of resultDescription is left
	 * unset here.
	 */
	public SimulationResult makeTableResult(AnalysisType analysisType) {
		
		String tableResult_latency = "";
		String tableResult_schedulable = "Yes";
		String tableResult_usedProcessors = analysisInput.calUsedProcessors().toString();

		for(String graph : wcrtMap.keySet()) {
			tableResult_latency += graph + ": " + wcrtMap.get(graph) + "us ";
			if (!schedulable) {
				tableResult_latency = "-";
				tableResult_schedulable = "No";
			}
		}
		
		SimulationResult simulationResult = new SimulationResult();
		simulationResult.schedule = null;
		
		if (analysisType == AnalysisType.CPA)
		simulationResult.resultDescription[1] = "CPA_Result";
		else
		simulationResult.resultDescription[1] = "HPA_Result";
		simulationResult.resultDescription[2] = tableResult_schedulable;
		simulationResult.resultDescription[3] = tableResult_latency;
		simulationResult.resultDescription[4] = tableResult_usedProcessors;
		simulationResult.isHPAResult = true;
		return simulationResult;
	}

	

}
