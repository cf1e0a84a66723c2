/*
 * A read-only view of a plugin: its id, name, type and label. The constructor that takes values
 * fills all four fields. The no-argument constructor leaves them all null, and nothing in this
 * class can set them later.
 */
package crawler.task;

/**
 * Short view of a plugin (PluginService.listPluginSummaries).
 */
public class PluginSummary {
	private Long id;
	private String name;
	private String type;
	private String label;

	public PluginSummary() {
	}

	public PluginSummary(Long id, String name, String type, String label) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.label = label;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}
}
