/*
 * A named port whose token rate stays 0 until setPortRate is called.
 */
package model.app;

public class ActorPort {
	private String portName;
	private int portRate;

	public ActorPort(String portName) {
		this.portName = portName;
	}

	public String getPortName() {
		return portName;
	}

	public void setPortRate(int portRate) {
		this.portRate = portRate;
	}
}
