/*
 * Combines several demand functions to find the longest length whose own value, plus their summed
 * demand at that length, still fits within the shortest of their periods.
 */
package torteTix;

import java.util.List;

public class MergedTorteTix implements Cloneable{
	private List<TorteTix> dbfs;
	
	
	public MergedTorteTix(List<TorteTix> dbfs) {
		this.dbfs = dbfs;
	}

	private long getMinPeriod() {
		return dbfs.stream()
				.mapToLong(dbf -> dbf.getPeriod())
				.min()
				.getAsLong();
	}
	
	public long getClusterLengthLimit() {
		if (dbfs == null || dbfs.size() == 0) return Long.MAX_VALUE;
		return binarySearchClusterLengthLimit();
	}
	
	private long demandValue(long length) {
		return length + dbfs.stream()
				.mapToLong(dbf -> dbf.getDemandAt(length))
				.sum();
	}
	
	/**
	 * Binary-searches 0..minPeriod-1 for the largest length with demandValue(length) <= minPeriod.
	 * With no demand and minPeriod 10, it probes 4, 7 and 8, then returns 9 as the top of the
	 * range.
	 */
	private long binarySearchClusterLengthLimit() {
		long bound = getMinPeriod();
		long first =0;
		long last = bound -1;
		do {
			long length = (first + last) / 2;
			if (demandValue(length) <= bound && (length == bound -1 || demandValue(length+1) > bound)) {
				return length;
			} else if (demandValue(length) < bound) {
				first = length + 1;
			} else {
				last = length - 1;
			}
		} while (first <= last);
		
		throw new RuntimeException("Error : cannot found clustering length limit value");
	}
}
