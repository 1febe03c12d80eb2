package model.architecture;

import java.util.HashMap;
import java.util.Map;

/**
 * Communication time between pools from the bandwidth between them, in bytes per microsecond.
 */
public class CommCalculator {
	private Map<String, Double> bandwidthMap = new HashMap<>();

	private static String key(Pool src, Pool dst) {
		// Keys are directional, e.g. "A->B"; setBandwidth stores both directions.
		return src.getName() + "->" + dst.getName();
	}

	/**
	 * The bandwidth holds in both directions.
	 */
	public void setBandwidth(Pool pool1, Pool pool2, double bytesPerUs) {
		bandwidthMap.put(key(pool1, pool2), bytesPerUs);
		bandwidthMap.put(key(pool2, pool1), bytesPerUs);
	}

	/**
	 * Returns (read time, write time) in microseconds: 0 within one pool, else the size over the
	 * bandwidth, rounded up.
	 */
	public Tuple<Integer, Integer> getCommTime(ProcessorPair processorPair, double readSize, double writeSize) {
		// Pools are compared by identity; any two processors of one pool cost 0.
		if (processorPair.getX() == processorPair.getY()) {
			return new Tuple<>(0, 0);
		}
		Double bandwidth = bandwidthMap.get(key(processorPair.getX(), processorPair.getY()));
		if (bandwidth == null) {
			throw new IllegalArgumentException("Error : no bandwidth between " + key(processorPair.getX(), processorPair.getY()));
		}
		// For example, 1000 bytes at 300 bytes per microsecond is 3.33, which rounds up to 4.
		return new Tuple<>((int) Math.ceil(readSize / bandwidth), (int) Math.ceil(writeSize / bandwidth));
	}
}
