package model.architecture;

/**
 * The source and destination pool of a transfer.
 */
public class ProcessorPair extends Tuple<Pool, Pool> {
	/**
	 * X is the source pool, Y the destination.
	 */
	public ProcessorPair(Pool src, Pool dst) {
		super(src, dst);
	}
}
