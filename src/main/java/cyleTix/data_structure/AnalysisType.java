/*
 * Names the two analysis kinds, HPA and CPA, each with a text label.
 */
package cyleTix.data_structure;

public enum AnalysisType {

	HPA("HPA"), CPA("CPA");
	private final String value;

	private AnalysisType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return this.value;
	}

	/**
	 * Matching ignores case, so "cpa" gives CPA; unknown text throws, and null throws
	 * NullPointerException.
	 */
	public static AnalysisType fromValue(String value) {
		for (AnalysisType c : values()) {
			if (c.value.equalsIgnoreCase(value)) {
				return c;
			}
		}
		throw new IllegalArgumentException(value.toString());
	}
}
