/*
 * Stand-in for the outside code-generation framework's XML binding type, which cannot be had: a
 * processor that a task is mapped to, as a pool name and a local id within the pool.
 */
package hopes.cic.xml;

import java.math.BigInteger;

public class MappingProcessorIdType {
	private String pool;
	private BigInteger localId;

	public String getPool() {
		return pool;
	}

	public void setPool(String pool) {
		this.pool = pool;
	}

	public BigInteger getLocalId() {
		return localId;
	}

	public void setLocalId(BigInteger localId) {
		this.localId = localId;
	}
}
