package model.architecture;

/**
 * A pool of identical processors; subCategory is "CPU" or "GPU".
 */
public class Pool {
	private String name;
	private String subCategory;
	/**
	 * Read from the pool's count attribute.
	 */
	private int nrOfProcs;

	public Pool(String name, String subCategory, int nrOfProcs) {
		this.name = name;
		this.subCategory = subCategory;
		this.nrOfProcs = nrOfProcs;
	}

	public String getName() {
		return name;
	}

	public String getSubCategory() {
		return subCategory;
	}

	public int getNrOfProcs() {
		return nrOfProcs;
	}
}
