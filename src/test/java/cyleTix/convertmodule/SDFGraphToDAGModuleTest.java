/*
 * Checks how the conversion module schedules each application, clusters that schedule into a
 * smaller DAG, and merges modes and external tasks, on the example system files and on generated
 * ones. The cluster helper loads a file into the shared sadfSet field, adds communication times if
 * asked, and runs the module. The other helpers then read either the clustered graphs from sadfSet
 * or the schedules kept on the rows in ResultRecorder.PEresult, chosen by row name, mode name and
 * processor index.
 */
package cyleTix.convertmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hopes.cic.xml.handler.CICAlgorithmXMLHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import model.app.Actor;
import model.app.SADF;
import model.app.SADFSet;
import model.app.SDFGraph;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cyleTix.app.Main;
import cyleTix.data_structure.HPAInput;
import cyleTix.data_structure.ResultRecorder;
import cyleTix.data_structure.SimulationResult;
import cyleTix.util.Util;

import scheduleElements.ScheduledNode;

class SDFGraphToDAGModuleTest {
	private SADFSet sadfSet;

	@BeforeEach
	void reset() {
		// Rows build up in a static list and row returns the first match by name, so rows left
		// from an earlier test must be cleared.
		ResultRecorder.resetResult();
	}

	/**
	 * Loads the file and runs the start's calls up to the clustering.
	 */
	private void cluster(File file, boolean withCommunication) throws Exception {
		CICAlgorithmXMLHandler algorithmHandler = new CICAlgorithmXMLHandler();
		algorithmHandler.loadXMLFile(file);
		sadfSet = Main.load(file, algorithmHandler);
		if (withCommunication) {
			// Without this call the node times are the plain execution times; the two radar
			// schedules below show the difference.
			Util.addCommunicationTime(new ArrayList<>(sadfSet.getSadfgs().values()), sadfSet.getArch(), algorithmHandler);
		}
		SDFGraphToDAGModule dagModule = new SDFGraphToDAGModule(sadfSet);
		dagModule.runExternalSadfs();
		dagModule.runNonExternalSadfs();
	}

	private SimulationResult row(String name) {
		// Index 1 of a row's description holds names such as radar_Default or
		// cam_SingleGraphClustering. get throws if no row matches.
		return ResultRecorder.PEresult.stream().filter(row -> name.equals(row.resultDescription[1])).findFirst().get();
	}

	/**
	 * "name[start, end]" of each node on the processor.
	 */
	private List<String> nodes(String rowName, String mode, int processor) {
		// Each row keeps a Scheduler per mode, and its map gives each processor's nodes in the
		// order they were placed.
		return row(rowName).schedule.get(mode).getSchedule().get(processor).getSchedule().stream()
				.map(node -> node.getName() + "[" + node.getFixedStartTime() + ", " + node.getFixedEndTime() + "]")
				.collect(Collectors.toList());
	}

	private SDFGraph clusteredGraph(String sadfName) {
		return sadfSet.getSadfgs().get(sadfName).getGraphs().get(0);
	}

	@Test
	void communicationTimeLengthensTheSchedule() throws Exception {
		cluster(new File("examples/single.xml"), true);
		// 4000 bytes from CPU to GPU at 100 bytes/us: 40us for the writer and the reader
		assertEquals(List.of("radar_src[0, 140]"), nodes("radar_Default", "Default", 0));
		assertEquals(List.of("radar_fft[140, 480]", "radar_detect[480, 690]"), nodes("radar_Default", "Default", 2));
	}

	@Test
	void eachGraphIsScheduledOnItsMappedProcessors() throws Exception {
		cluster(new File("examples/single.xml"), false);

		assertEquals(List.of("radar_src[0, 100]"), nodes("radar_Default", "Default", 0));
		// Processor 1 holds only track, and processor 2 runs fft and detect back to back.
		assertEquals(List.of("radar_track[600, 750]"), nodes("radar_Default", "Default", 1));
		assertEquals(List.of("radar_fft[100, 400]", "radar_detect[400, 600]"), nodes("radar_Default", "Default", 2));
		// Without communication the single-application latency is 920, against the 1020 that
		// MainTest gets with it.
		assertEquals(Map.of("radar", 920L), sadfSet.getSingleApplicationLatencyMap());
		// the set's own SADF keeps its graph; the clustered one replaces it for the analyses
		SADF original = sadfSet.getNonExternalSadfList().get(0);
		assertEquals("radar", original.getGraphs().get(0).getSdfName());
		assertEquals("radar_HSDF", clusteredGraph("radar").getSdfName());
	}

	@Test
	void backToBackNodesFormOneClusterSplitAtOtherProcessors() throws Exception {
		cluster(new File("examples/single.xml"), true);

		SDFGraph dag = clusteredGraph("radar");
		// The three clusters are src, the fft and detect pair, and track.
		assertEquals(3, dag.getActorList().size());
		Actor gpuCluster = dag.getActorList().stream().filter(actor -> actor.getMappedProcessors().get(0).getPool().equals("GPU")).findFirst().get();
		assertEquals(List.of("radar_fft", "radar_detect"), gpuCluster.getOriginalActorNamesBeforeClustering());
		// The fixed time adds the members' fixed times with communication (340 and 210), and the
		// maximum adds their worst cases (390 and 260).
		assertEquals(340 + 210, gpuCluster.getExecTime());
		assertEquals(390 + 260, gpuCluster.getMaxExecTime());
		// Two channels remain between the three clusters.
		assertEquals(2, dag.getChannelList().size());
		assertEquals(3, row("radar_SingleGraphClustering").schedule.get("Default").getNodes().size());
	}

	@Test
	void higherPriorityDemandOnTheGpuLimitsClusterLength() throws Exception {
		cluster(new File("examples/system.xml"), true);

		// alone, cam's three GPU nodes would be one cluster of 1375us; nav's demand allows 1014
		assertEquals(List.of("cam_denoise[120, 540]", "cam_detect[540, 940]", "cam_classify[940, 1345]"),
				nodes("cam_Default", "Default", 2));
		List<ScheduledNode> gpuClusters = row("cam_SingleGraphClustering").schedule.get("Default").getSchedule().get(2).getSchedule();
		// The two GPU clusters are denoise with detect, from 120 to 940, and classify alone, from
		// 940 to 1345; their ends match the node times of the Default schedule.
		assertEquals(List.of(120, 940), gpuClusters.stream().map(ScheduledNode::getFixedStartTime).collect(Collectors.toList()));
		assertEquals(List.of(940, 1345), gpuClusters.stream().map(ScheduledNode::getFixedEndTime).collect(Collectors.toList()));
	}

	@Test
	void modesOfOneApplicationEndAsOneDag() throws Exception {
		cluster(new File("examples/system.xml"), true);

		SADF ui = sadfSet.getSadfgs().get("ui");
		// ui's two modes end as a single graph that carries the Default mode name.
		assertEquals(1, ui.getGraphs().size());
		assertEquals("Default", ui.getGraphs().get(0).getModeName());
		// menu's first node and video's first node share processor 0, both video nodes of
		// processor 1 and menu's other node share the other cluster, video's last runs alone
		assertEquals(3, ui.getGraphs().get(0).getActorList().size());
		assertEquals(3, row("ui_HSDF_MTMClustering").schedule.get("Default").getNodes().size());
		// the cluster on processor 1 (video_decode) still feeds the one that starts last on processor 0 (video_show)
		Actor core1 = ui.getGraphs().get(0).getActorList().stream()
				.filter(actor -> actor.getMappedProcessors().get(0).getLocalId().intValue() == 1).findFirst().get();
		List<ScheduledNode> core0 = row("ui_HSDF_MTMClustering").schedule.get("Default").getSchedule().get(0).getSchedule();
		assertEquals(List.of(core0.get(core0.size() - 1).getName()),
				core1.getDstChannels().stream().map(channel -> channel.getDstActor().getActorName()).collect(Collectors.toList()));
	}

	@Test
	void externalTaskIsMergedIntoTheGraphItLinksTo(@TempDir Path dir) throws Exception {
		cluster(new File("examples/system.xml"), true);

		HPAInput input = new HPAInput(sadfSet);
		// HPAInput lists the clustered graphs in this order, and the two-mode ui carries a second
		// _HSDF suffix.
		assertEquals(List.of("nav_HSDF", "cam_HSDF", "ui_HSDF_HSDF", "log_HSDF"), input.getGraphNameList());
		SDFGraph nav = clusteredGraph("nav");
		Actor motor = nav.findActorWithOriginalActorName("motor_drive");
		Actor plan = nav.findActorWithOriginalActorName("nav_plan");
		// motor's input channel comes from nav_plan's cluster and is in nav's channel list, so
		// motor_drive sits inside nav.
		assertSame(plan, motor.getSrcChannels().get(0).getSrcActor());
		assertTrue(nav.getChannelList().contains(motor.getSrcChannels().get(0)));

		// linked from a task of the two-mode ui whose name holds "cam": ui takes motor, cam does not
		Path file = dir.resolve("ui.xml");
		// The edited copy renames ui_video_show to ui_cam_show, moves the link's source to that
		// task, and sets the external application's latency and period to 8ms in place of 2ms.
		Files.writeString(file, Files.readString(Path.of("examples/system.xml")).replace("ui_video_show", "ui_cam_show")
				.replace("<link src=\"nav_plan\"", "<link src=\"ui_cam_show\"")
				.replace("external=\"true\" latency=\"2ms\" period=\"2ms\"", "external=\"true\" latency=\"8ms\" period=\"8ms\""));
		cluster(file.toFile(), true);
		// The HPAInput is built only for its effect on the clustered graphs, which the assertions
		// then read.
		new HPAInput(sadfSet);
		// A graph whose name contains cam does not take motor_drive; ui, whose task the link
		// names, does.
		assertNull(clusteredGraph("cam").findActorWithOriginalActorName("motor_drive"));
		assertNotNull(clusteredGraph("ui").findActorWithOriginalActorName("motor_drive"));
	}

	@Test
	void loopBetweenModeClustersIsBroken(@TempDir Path dir) throws Exception {
		// mode a runs x_a1 on core 0 then x_a2 on core 1, mode b the other way round: the first
		// clusters of the two cores would wait on each other
		String task = "<task name=\"%s\" pool=\"CPU\" localId=\"%d\" execTime=\"10\" bcet=\"5\" wcet=\"10\"><port name=\"p\" rate=\"1\"/></task>";
		// Example: formatting with a, x_a1, 0, x_a2, 1 gives mode a, task x_a1 on core 0, task
		// x_a2 on core 1, and channel ca from x_a1 (%2$s) to x_a2 (%4$s). Mode b mirrors this,
		// with x_b1 on core 1 feeding x_b2 on core 0.
		String mode = "<mode name=\"%s\">" + task + task + "<channel name=\"c%1$s\" src=\"%2$s\" srcPort=\"p\" dst=\"%4$s\" dstPort=\"p\" size=\"1\"/></mode>";
		Path file = dir.resolve("loop.xml");
		Files.writeString(file, "<system><architecture><pool name=\"CPU\" subCategory=\"CPU\" count=\"2\"/></architecture>"
				+ "<application name=\"x\" priority=\"1\" type=\"real-time\" external=\"false\" period=\"1ms\">"
				+ String.format(mode, "a", "x_a1", 0, "x_a2", 1) + String.format(mode, "b", "x_b1", 1, "x_b2", 0)
				+ "</application></system>");

		// No communication times are added, so the nodes keep their plain times of 10us.
		cluster(file.toFile(), false);

		SDFGraph dag = clusteredGraph("x");
		// Three clusters and three scheduled nodes show the merge finished despite the opposite
		// orders in the two modes.
		assertEquals(3, dag.getActorList().size());
		assertEquals(3, row("x_HSDF_MTMClustering").schedule.get("Default").getNodes().size());
	}
}
