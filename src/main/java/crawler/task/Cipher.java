/*
 * Holds no state; its constructor accepts an AppContext and ignores it.
 */
package crawler.task;

public final class Cipher {
	public Cipher(AppContext ctx) {
	}
}
