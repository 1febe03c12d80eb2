/*
 * Pairs a Scheduler with the clusters built for it, both as public fields.
 */
package cyleTix.data_structure;

import java.util.List;

import schedulingComponents.Scheduler;

public class ClusteringResult {
    public Scheduler scheduler;
    public List<ClusteredNode> clusters;

    public ClusteringResult(Scheduler scheduler, List<ClusteredNode> clusterList) {
        this.scheduler = scheduler;
        clusters = clusterList;
    }
}
