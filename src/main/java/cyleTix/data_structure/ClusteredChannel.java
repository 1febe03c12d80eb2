/*
 * Mutable link between two cluster nodes by port name. Only the name is set at construction, so
 * the nodes and ports stay null until their setters run.
 */
package cyleTix.data_structure;

/**
 * A channel from one cluster's port to another's.
 */
public class ClusteredChannel {
    private String name;
    private ClusteredNode srcNode;
    private ClusteredNode dstNode;
    private String srcPort;
    private String dstPort;

    public ClusteredChannel(String name){
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ClusteredNode getSrcNode() {
        return srcNode;
    }

    public void setSrcNode(ClusteredNode srcNode) {
        this.srcNode = srcNode;
    }

    public ClusteredNode getDstNode() {
        return dstNode;
    }

    public void setDstNode(ClusteredNode dstNode) {
        this.dstNode = dstNode;
    }

    public String getSrcPort() {
        return srcPort;
    }

    public void setSrcPort(String srcPort) {
        this.srcPort = srcPort;
    }

    public String getDstPort() {
        return dstPort;
    }

    public void setDstPort(String dstPort) {
        this.dstPort = dstPort;
    }
}
