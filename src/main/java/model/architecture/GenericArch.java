/*
 * Stores pools in insertion order and converts between global processor indices and pools; every
 * lookup is a linear scan of that list.
 */
package model.architecture;

import java.util.ArrayList;
import java.util.List;

/**
 * Pools in file order; a processor's global index is its pool's offset plus its local id.
 */
public class GenericArch {
	private List<Pool> pools = new ArrayList<>();
	private CommCalculator commCalculator = new CommCalculator();

	public void addPool(Pool pool) {
		pools.add(pool);
	}

	public int nrOfProcs() {
		return pools.stream().mapToInt(Pool::getNrOfProcs).sum();
	}

	public Pool getPoolByName(String name) {
		return pools.stream().filter(pool -> pool.getName().equals(name)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Error : unknown pool " + name));
	}

	/**
	 * Pools are compared by identity. With pools of 2 and 4 processors, the offsets are 0 and 2.
	 */
	public int getPoolOffset(Pool pool) {
		int offset = 0;
		for (Pool p : pools) {
			if (p == pool) {
				return offset;
			}
			offset += p.getNrOfProcs();
		}
		throw new IllegalArgumentException("Error : pool not in architecture " + pool.getName());
	}

	public Pool getPoolByProcessorId(int processorId) {
		for (Pool pool : pools) {
			// Returns the first pool whose range ends past the id. With those pools, id 3 is not
			// below 2 but is below 6, so it gets the second pool.
			if (processorId < getPoolOffset(pool) + pool.getNrOfProcs()) {
				return pool;
			}
		}
		throw new IllegalArgumentException("Error : invalid processor id " + processorId);
	}

	/**
	 * Global indices of the processors whose pool subcategory contains "GPU": the non-preemptive
	 * ones.
	 */
	public List<Integer> getGPUCores() {
		List<Integer> gpuCores = new ArrayList<>();
		for (int i = 0; i < nrOfProcs(); i++) {
			// A subcategory matches if it contains "GPU" anywhere.
			if (getPoolByProcessorId(i).getSubCategory().contains("GPU")) {
				gpuCores.add(i);
			}
		}
		return gpuCores;
	}

	public CommCalculator getCommCalculator() {
		return commCalculator;
	}
}
