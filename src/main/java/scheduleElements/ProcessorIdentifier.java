/*
 * Value key for a processor, copied from a mapping entry's pool name and local id.
 */
package scheduleElements;

import hopes.cic.xml.MappingProcessorIdType;

import java.math.BigInteger;
import java.util.Objects;

/**
 * A processor as a pool name and a local id; equal by both.
 */
public class ProcessorIdentifier {
	private final String poolName;
	private final BigInteger poolId;

	public ProcessorIdentifier(MappingProcessorIdType processor) {
		this.poolName = processor.getPool();
		this.poolId = processor.getLocalId();
	}

	public String getPoolName() {
		return poolName;
	}

	public BigInteger getPoolId() {
		return poolId;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ProcessorIdentifier
				&& poolName.equals(((ProcessorIdentifier) other).poolName)
				&& poolId.equals(((ProcessorIdentifier) other).poolId);
	}

	/**
	 * The hash uses the same two fields that equals compares, so equal identifiers work as the
	 * same hash-map key.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(poolName, poolId);
	}
}
