package crawler.task;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class ScheduleItem.
 */

public class ScheduleItem implements Serializable, Cloneable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -1094056148550614518L;

	/** The id. */
	private Long id;

	/** The name. */
	private String name;

	/** The url. */
	private String url;

	/**
	 * The import flag date; ScheduleRepository carries it over when it refreshes the cached items.
	 */
	private Date date;

	private boolean enabled;

	private String desc;

	private String extra;

	private String remark;

	/**
	 * Run lock; ScheduleManager.reset clears any left set on cached items.
	 */
	private boolean locked;

	// the site's delay in minutes
	private int delayMinutes = 0;

	/**
	 * ScheduleRepository puts siteId and queueName here.
	 */
	private Map<String, Object> attributes = new HashMap<String, Object>();

	public ScheduleItem() {
	}

	/**
	 * Instantiates a new schedule item.
	 * 
	 * @param name
	 *            the name
	 * @param url
	 *            the url
	 */
	public ScheduleItem(String name, String url) {
		super();
		this.name = name;
		this.url = url;
	}

	public void putAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * Gets the id.
	 * 
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * Sets the id.
	 * 
	 * @param id
	 *            the new id
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            the new name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the url.
	 * 
	 * @return the url
	 */
	public String getUrl() {
		// Holds the schedule time text, e.g. "every 2 minutes", not a web address.
		return url;
	}

	/**
	 * Sets the url.
	 * 
	 * @param url
	 *            the new url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	public int getDelayMinutes() {
		return delayMinutes;
	}

	public void setDelayMinutes(int delayMinutes) {
		this.delayMinutes = delayMinutes;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Only id counts, matching equals, so copies of one schedule hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Items are equal by id alone; all items with a null id equal each other.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ScheduleItem other = (ScheduleItem) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	/**
	 * Shallow clone plus a new attribute map, so attributes can change on the copy alone; the
	 * values and the Date stay shared.
	 */
	public ScheduleItem copy() {
		ScheduleItem cp = null;
		try {
			cp = (ScheduleItem) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Can't clone object'" + this.getClass().getName() + "'");
		}
		// A null attribute map stays null on the copy.
		Map cpAttributes = null;
		if (this.attributes != null) {
			cpAttributes = new HashMap();
			cpAttributes.putAll(this.attributes);
		}
		cp.setAttributes(cpAttributes);
		return cp;
	}

	@Override
	public Object clone() {
		// Goes through copy so a clone also gets its own attribute map.
		return copy();
	}

}
