/*
 * Takes the app context but keeps nothing from it and has no other members.
 */
package crawler.task;

public final class XmlParser {
	public XmlParser(AppContext ctx) {
	}
}
