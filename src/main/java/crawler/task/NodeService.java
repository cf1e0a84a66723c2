package crawler.task;

/**
 * Single-node guards of the backup import: this node is the current node, and imports are
 * enabled while the application runs.
 */
public final class NodeService {
	private static final String LOCAL_NODE = "local";
	private final AppContext context;

	public NodeService(AppContext context) {
		this.context = context;
	}

	public String getCurrentNode() {
		return LOCAL_NODE;
	}

	public boolean isEnabled() {
		return context.isRunning();
	}
}
