/*
 * Groups ScheduledNode objects into one cluster bound to a processing-element index, and links
 * clusters with named channels and ports. makeChannelTo creates one channel between two clusters.
 * It takes a new port on each side and records the channel in this cluster's outgoing list and in
 * the target's incoming list. makeChannel and its two callers decide which member nodes'
 * successors lead to such links. Channel numbers and id-based cluster names come from static
 * counters shared by every instance, so numbering runs on across all clusters in the process.
 * Apart from the three sums, the processor and timing getters read the first member or call
 * getAsInt, so they need at least one member node.
 */
package cyleTix.data_structure;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import scheduleElements.ScheduledNode;

public class ClusteredNode {
    private ArrayList<ScheduledNode> nodeList;
    private ArrayList<String> ports;
    private String name;
    private ArrayList<ClusteredChannel> srcChannels;
    private ArrayList<ClusteredChannel> dstChannels;

    /**
     * Per-cluster counter; each nextPort call takes the next number.
     */
    private int portIndex = 0;
    /**
     * Shared by all clusters, and no method here resets it, so channel names stay unique across
     * every cluster in the process.
     */
    private static int channelIdx = 0;
    private final int mappedPe;
    /**
     * Shared counter behind setIdBasedName, so cluster names are numbered across all instances
     * rather than per cluster.
     */
    private static Integer clusterNodeId = 0;
    /**
     * Filled only by setNodeNameList; it stays empty until that is called and does not follow
     * later addNode calls.
     */
    private ArrayList<String> nodeNameList;

    public ClusteredNode(int mappedPe){
        name = "";
        nodeList = new ArrayList<>();
        ports = new ArrayList<>();
        srcChannels = new ArrayList<>();
        dstChannels = new ArrayList<>();
        nodeNameList = new ArrayList<>();
        this.mappedPe = mappedPe;
    }

    public String getPoolName() {
        // Pool data comes from the first member only; an empty cluster throws
        // IndexOutOfBoundsException here and in getProcessorId.
        return nodeList.get(0).getScheduledProcessor().getPoolName();
    }

    public BigInteger getProcessorId() {
        return nodeList.get(0).getScheduledProcessor().getPoolId();
    }

    public ArrayList<ClusteredChannel> getSrcChannels() {
        return srcChannels;
    }

    public ArrayList<ClusteredChannel> getDstChannels() {
        return dstChannels;
    }

    public ArrayList<String> getPorts() {
        return ports;
    }

    public int getMappedPe() {
        return mappedPe;
    }

    public ArrayList<ScheduledNode> getNodeList() {
        return nodeList;
    }

    public boolean hasChannelTo(ClusteredNode dstNode){
        // ClusteredNode does not override equals, so this compares identity; makeChannel uses it
        // to avoid a second channel to the same cluster.
        return dstChannels.stream().anyMatch(channel -> channel.getDstNode().equals(dstNode));
    }

    public List<ClusteredNode> getPredecessors(){
        // Returns one entry per incoming channel, so a source shows up twice only if makeChannelTo
        // was called twice for the same pair.
        return srcChannels.stream().map(srcChannel -> srcChannel.getSrcNode()).collect(Collectors.toList());
    }

    public void addNode(ScheduledNode node){
        nodeList.add(node);
    }

    public void setSubNodeBasedName(){
        name = nodeList.toString();
    }

    public void setIdBasedName(){
        // The first call on any instance gives "cluster0" and the next call, on whatever instance,
        // gives "cluster1".
        name = "cluster" + clusterNodeId.toString();
        clusterNodeId += 1;
    }

    public String getName() {
        return name;
    }

    public String nextPort(){
        // Post-increment: the first call returns "port_0" and leaves portIndex at 1.
        String portName = "port_" + portIndex++;
        ports.add(portName);
        return portName;
    }

    public void makeChannelTo(ClusteredNode dstClusterNode){
        // No duplicate check here: every call takes fresh ports on both ends, so two calls make
        // two parallel channels.
        String srcPortName = nextPort();
        String dstPortName = dstClusterNode.nextPort();
        ClusteredChannel channel = new ClusteredChannel("ch" + channelIdx++);
        channel.setSrcNode(this);
        channel.setSrcPort(srcPortName);
        channel.setDstNode(dstClusterNode);
        channel.setDstPort(dstPortName);
        dstChannels.add(channel);
        // Registering on the target through its getter keeps both ends in step; the target's
        // getPredecessors reads this list.
        dstClusterNode.getSrcChannels().add(channel);
    }

    /*
        make channels from this cluster to the clusters of the given node's destination nodes
     */
    public void makeChannel(ScheduledNode node, Map<ScheduledNode, ClusteredNode> nodeClusterMap){
        for (ScheduledNode dstNode : node.getDstNodes()) {
            ClusteredNode dstClusterNode = nodeClusterMap.get(dstNode);
            if (dstClusterNode == null){
                return; // dstNode belongs to no cluster
            }
            // Edges that stay inside this cluster and links that already exist are skipped, so
            // this method adds at most one channel per ordered cluster pair.
            if (this == dstClusterNode || hasChannelTo(dstClusterNode)){
                continue;
            }
            this.makeChannelTo(dstClusterNode);
        }
    }


    // make channels between clusters
    public void makeChannelWithEveryNode(Map<ScheduledNode, ClusteredNode> nodeClusterMap){
        for (ScheduledNode node : nodeList) {
            makeChannel(node, nodeClusterMap);
        }
    }

    public void makeChannelWithEndNode(Map<ScheduledNode, ClusteredNode> nodeClusterMap){
        // Only the last member's successors are linked; edges leaving earlier members get no
        // channel here.
        ScheduledNode endNode = nodeList.get(nodeList.size() - 1);
        makeChannel(endNode, nodeClusterMap);
    }

    public int getExecTimeSum() {
        // Summing an empty cluster gives 0, unlike the min/max getters below, which throw
        // NoSuchElementException from getAsInt.
        return nodeList.stream().mapToInt(ScheduledNode::getFixedExecTime).sum();
    }

    public int getMinExecTimeSum(){
        return nodeList.stream().mapToInt(ScheduledNode::getMinExecTime).sum();
    }
    public int getMaxExecTimeSum(){
        return nodeList.stream().mapToInt(ScheduledNode::getMaxExecTime).sum();
    }

    public int getMaxExecTimeOfNodes(){
        return nodeList.stream().mapToInt(ScheduledNode::getMaxExecTime).max().getAsInt();
    }

    public int getMinExecTimeOfNodes(){
        return nodeList.stream().mapToInt(ScheduledNode::getMinExecTime).min().getAsInt();
    }
    @Override
    public String toString(){
        return getName();
    }

    public ScheduledNode getFirstNode() {
        return nodeList.get(0);
    }
    public ScheduledNode getLastNode() {
        return nodeList.get(nodeList.size() - 1);
    }
    public int getMinStartTime(){
        // Takes the smallest lower bound over the members: bounds [3,5] and [1,8] give 1 here and
        // 8 from getMaxStartTime.
        return nodeList.stream().mapToInt(n -> n.getStartTimeBound().getMin()).min().getAsInt();
    }

    public int getMaxStartTime(){
        return nodeList.stream().mapToInt(n -> n.getStartTimeBound().getMax()).max().getAsInt();
    }

    public int getMinEndTime(){
        return nodeList.stream().mapToInt(n -> n.getEndTimeBound().getMin()).min().getAsInt();
    }

    public int getMaxEndTime(){
        return nodeList.stream().mapToInt(n -> n.getEndTimeBound().getMax()).max().getAsInt();
    }

    public int getEarliestFixedStartTime(){
        return nodeList.stream().mapToInt(n->n.getFixedStartTime()).min().getAsInt();
    }

    public int getLatestFixedEndTime(){
        return nodeList.stream().mapToInt(n->n.getFixedEndTime()).max().getAsInt();
    }

    public void setNodeNameList(){
        // Cleared first, so repeated calls rebuild the list instead of appending duplicates.
        nodeNameList.clear();
        for(ScheduledNode node:nodeList){
            nodeNameList.add(node.getTaskName());
        }
    }

    public List<String> getNodeNameList(){
        return nodeNameList;
    }
}
