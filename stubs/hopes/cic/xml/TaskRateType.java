/*
 * Stand-in for the outside code-generation framework's XML binding type, which cannot be had: one
 * sample rate of a task port.
 */
package hopes.cic.xml;

import java.math.BigInteger;

public class TaskRateType {
	private BigInteger rate;

	public BigInteger getRate() {
		return rate;
	}

	public void setRate(BigInteger rate) {
		this.rate = rate;
	}
}
