/*
 * Constructor takes an AppContext and stores nothing; the class has no state.
 */
package crawler.task;

public final class Encryptor {
	public Encryptor(AppContext ctx) {
	}
}
