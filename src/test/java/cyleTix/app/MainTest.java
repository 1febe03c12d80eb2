/*
 * Runs end-to-end checks of the command-line start and of Main.run on the example system files,
 * for both HPA and CPA. Results go to the static ResultRecorder.PEresult list, which is cleared
 * before each test. Each test loads a file through the XML handler and Main.load, runs an
 * analysis, and then checks the returned per-graph latency map and the last recorded row.
 */
package cyleTix.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hopes.cic.xml.handler.CICAlgorithmXMLHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Map;

import model.app.SADF;
import model.app.SADFSet;
import model.architecture.Tuple;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cyleTix.convertmodule.SDFGraphToDAGModule;
import cyleTix.data_structure.AnalysisType;
import cyleTix.data_structure.ResultRecorder;
import cyleTix.data_structure.SimulationResult;
import cyleTix.util.Util;

class MainTest {
	private CICAlgorithmXMLHandler algorithmHandler;

	@BeforeEach
	void reset() {
		// PEresult is static and keeps its rows across tests, so without this lastRow could return
		// an earlier test's row.
		ResultRecorder.resetResult();
		algorithmHandler = new CICAlgorithmXMLHandler();
	}

	private SADFSet load(String path) throws Exception {
		algorithmHandler.loadXMLFile(new File(path));
		// The handler reads the same file before Main.load receives it.
		return Main.load(new File(path), algorithmHandler);
	}

	private SimulationResult lastRow() {
		return ResultRecorder.PEresult.get(ResultRecorder.PEresult.size() - 1);
	}

	@Test
	void startPrintsEveryRowAndTheWcrtMap() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Everything main prints is captured here; the finally restores the real stream even if
		// main throws.
		System.setOut(new PrintStream(printed));
		try {
			Main.main(new String[] { "examples/system.xml", "hpa" });
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		// Each assertion passes the whole output as its message, so a failure shows what was
		// printed.
		assertTrue(text.contains("nav_Default"), text);
		assertTrue(text.contains("\tprocessor 2: nav_map[105, 1020]"), text);
		assertTrue(text.contains("cam_SingleGraphClustering"), text);
		assertTrue(text.contains("ui_HSDF_MTMClustering"), text);
		assertTrue(text.contains("HPA_Result\tYes"), text);
		// The output ends with the printed WCRT map, and its nav entry matches the HPA test below.
		assertTrue(text.trim().endsWith("}") && text.contains("nav_HSDF=1330"), text);
	}

	@Test
	void singleApplicationGivesItsOwnLatency() throws Exception {
		SADFSet sadfSet = load("examples/single.xml");
		Map<String, Long> latency = Main.run(sadfSet, algorithmHandler, AnalysisType.HPA);
		// WCETs plus communication: (120+40) + (350+40) + (250+10) + (200+10)
		assertEquals(Map.of("radar", 1020L), latency);
		// A single application produces no row flagged as an HPA result.
		assertTrue(ResultRecorder.PEresult.stream().noneMatch(row -> row.isHPAResult));
	}

	@Test
	void hpaGivesEachGraphItsWcrtWithBestEffortLast() throws Exception {
		SADFSet sadfSet = load("examples/system.xml");
		Map<String, Long> wcrt = Main.run(sadfSet, algorithmHandler, AnalysisType.HPA);

		assertEquals(4, wcrt.size());
		// nav has the highest priority: no interference; its path ends in the merged motor task
		assertEquals(1330L, wcrt.get("nav_HSDF"));
		// the best-effort log suffers cam's and ui's tasks on processor 1 beside its own 520
		assertEquals(1385L, wcrt.get("log_HSDF"));
		SADF log = sadfSet.getSadfgs().get("log");
		// log must have the largest sdfPrio value of all the graphs.
		assertTrue(sadfSet.getSadfgs().values().stream().filter(sadf -> sadf != log)
				.allMatch(sadf -> sadf.getGraphs().get(0).sdfPrio < log.getGraphs().get(0).sdfPrio));
		assertEquals("HPA_Result", lastRow().resultDescription[1]);
		assertEquals("Yes", lastRow().resultDescription[2]);
		assertEquals("3", lastRow().resultDescription[4]);
	}

	@Test
	void cpaGivesTheSameBoundThroughSubtasks() throws Exception {
		SADFSet sadfSet = load("examples/system.xml");
		Map<String, Long> wcrt = Main.run(sadfSet, algorithmHandler, AnalysisType.CPA);

		assertEquals(1330L, wcrt.get("nav_HSDF"));
		assertEquals(1385L, wcrt.get("log_HSDF"));
		assertEquals("CPA_Result", lastRow().resultDescription[1]);
	}

	@Test
	void unschedulableSetShowsNoLatency() throws Exception {
		SADFSet sadfSet = load("examples/system.xml");
		// cam's deadline shrinks below its WCRT
		sadfSet.getSadfgs().get("cam").getLatencyConstraints().set(0, new Tuple<>(1.0, "ms"));
		Main.run(sadfSet, algorithmHandler, AnalysisType.HPA);

		assertEquals("No", lastRow().resultDescription[2]);
		// Once the set is unschedulable, the latency field of the row holds a dash.
		assertEquals("-", lastRow().resultDescription[3]);
	}

	@Test
	void olderHpaRunnerAnalysesClusteredApplications() throws Exception {
		SADFSet sadfSet = load("examples/system.xml");
		// Communication times are added before clustering, and external SADFs are clustered before
		// the non-external ones.
		Util.addCommunicationTime(new ArrayList<>(sadfSet.getSadfgs().values()), sadfSet.getArch(), algorithmHandler);
		SDFGraphToDAGModule dagModule = new SDFGraphToDAGModule(sadfSet);
		dagModule.runExternalSadfs();
		dagModule.runNonExternalSadfs();

		HPARunner runner = new HPARunner(sadfSet);
		runner.runHPA();
		SimulationResult row = runner.makeTableResult();

		// the older runner does not merge the external task: nav ends at nav_plan
		assertEquals(1270L, runner.getWCRT().get("nav_HSDF"));
		// Five entries here, against the four Main.run returns for the same file.
		assertEquals(5, runner.getWCRT().size());
		// This runner's row holds the result name at index 0, one place earlier than the rows
		// Main.run records.
		assertEquals("HPA_Result", row.resultDescription[0]);
		assertEquals("Yes", row.resultDescription[1]);
	}
}
