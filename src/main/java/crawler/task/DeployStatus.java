package crawler.task;

/**
 * State of a deploy target; stored by name().
 */
public enum DeployStatus {
	/**
	 * Stored and compared by name(), so renaming a constant orphans stored targets.
	 */
	ACTIVE, INACTIVE
}
