/*
 * Holds no state; its constructor accepts an AppContext and ignores it.
 */
package crawler.task;

public final class Compressor {
	public Compressor(AppContext ctx) {
	}
}
