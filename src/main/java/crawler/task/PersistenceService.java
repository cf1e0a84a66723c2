package crawler.task;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.FetchPlan;
import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The one JDO wrapper over the PersistenceManagerFactory.
 * Methods without a PersistenceManager argument open and close their own and return detached copies
 * (all fields loaded); methods taking a PersistenceManager work in it and never close it.
 */
public final class PersistenceService {

	/** Name of the PersistenceManagerFactory in META-INF/jdoconfig.xml. */
	public static final String PMF_NAME = "transactions-optional";

	private final PersistenceManagerFactory pmf;

	public PersistenceService(PersistenceManagerFactory pmf) {
		this.pmf = pmf;
	}

	/**
	 * The PMF of jdoconfig.xml; a non-null jdbcUrl replaces its connection URL.
	 */
	public static PersistenceManagerFactory createFactory(String jdbcUrl) {
		// Only the connection URL is overridden; every other setting comes from the named factory
		// in jdoconfig.xml.
		Map<String, Object> overrides = new HashMap<String, Object>();
		if (jdbcUrl != null) {
			overrides.put("javax.jdo.option.ConnectionURL", jdbcUrl);
		}
		return JDOHelper.getPersistenceManagerFactory(overrides, PMF_NAME);
	}

	public void close() {
		// The check lets close be called more than once.
		if (!pmf.isClosed()) pmf.close();
	}

	/** A new PersistenceManager; the caller closes it. */
	public PersistenceManager getManager() {
		return pmf.getPersistenceManager();
	}

	/** The object with this id in the given PersistenceManager, null when absent. */
	public <T> T getById(PersistenceManager pm, Class<T> cls, Object id) {
		// A null id is answered with null before JDO is asked.
		if (id == null) return null;
		try {
			return pm.getObjectById(cls, id);
		} catch (JDOObjectNotFoundException e) {
			return null;
		}
	}

	/** A detached copy of the object with this id, null when absent. */
	public <T> T getById(Class<T> cls, Object id) {
		PersistenceManager pm = openDetaching();
		try {
			T found = getById(pm, cls, id);
			// The copy is made before the manager closes, and FetchPlan.ALL loads every field, so
			// it stays usable afterwards.
			return found == null ? null : pm.detachCopy(found);
		} finally {
			pm.close();
		}
	}

	/**
	 * Stores a new object (its id is set) or a changed detached one; returns it detached.
	 * A new object carrying the id of a stored row updates that row instead.
	 */
	public <T> T save(T obj) {
		// A new object that already carries an id goes to update and overwrites that row with all
		// its fields, nulls included, rather than inserting. When no such row exists, the result
		// is null.
		if (!JDOHelper.isDetached(obj) && !JDOHelper.isPersistent(obj) && idOf(obj) != null) {
			return update(obj);
		}
		PersistenceManager pm = openDetaching();
		Transaction tx = pm.currentTransaction();
		try {
			tx.begin();
			// With detach-all-on-commit, commit detaches the stored object in place, which is why
			// it can be returned after the manager closes.
			T stored = pm.makePersistent(obj);
			tx.commit();
			return stored;
		} finally {
			// The transaction is still active only when commit was not reached, for example after
			// an exception.
			if (tx.isActive()) tx.rollback();
			pm.close();
		}
	}

	/** Copies the non-null fields of values onto the stored row with this id; returns the row detached, null when absent. */
	public <T> T update(Class<T> cls, Object id, T values) {
		return store(cls, id, values, false);
	}

	/** Stores a changed detached object, or every field of a new object carrying the id of a stored row. */
	@SuppressWarnings("unchecked")
	public <T> T update(T obj) {
		// This cannot loop: save sends only new objects with an id here, and this sends only
		// detached or persistent ones to save.
		if (JDOHelper.isDetached(obj) || JDOHelper.isPersistent(obj)) return save(obj);
		return store((Class<T>) obj.getClass(), idOf(obj), obj, true);
	}

	/** Deletes the row with this id; false when absent. */
	public boolean deleteById(Class<?> cls, Object id) {
		PersistenceManager pm = getManager();
		Transaction tx = pm.currentTransaction();
		try {
			tx.begin();
			// Lookup and delete share one transaction, and it commits even when nothing was found.
			Object found = getById(pm, cls, id);
			if (found != null) pm.deletePersistent(found);
			tx.commit();
			return found != null;
		} finally {
			if (tx.isActive()) tx.rollback();
			pm.close();
		}
	}

	/** Runs a JDOQL query (declared parameters, or the implicit :p, in order) in the given PersistenceManager. */
	@SuppressWarnings("rawtypes")
	public List query(PersistenceManager pm, String jdoql, Object... params) {
		return queryRange(pm, jdoql, -1, -1, params);
	}

	/** As query, limited to the results from (inclusive) to (exclusive); from < 0 means no range. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List queryRange(PersistenceManager pm, String jdoql, int from, int to, Object... params) {
		Query q = pm.newQuery(jdoql);
		// The range is set only when from >= 0; to is then the exclusive end.
		if (from >= 0) q.setRange(from, to);
		Object result = q.executeWithArray(params == null ? new Object[0] : params);
		// A unique or aggregate result is wrapped in a one-element list, and a null result gives
		// an empty list.
		if (result instanceof Collection) return new ArrayList((Collection) result);
		List single = new ArrayList();
		if (result != null) single.add(result);
		return single;
	}

	/** Runs a JDOQL query and returns detached copies of the results. */
	@SuppressWarnings("rawtypes")
	public List query(String jdoql, Object... params) {
		return queryRange(jdoql, -1, -1, params);
	}

	/** As query, limited to the results from (inclusive) to (exclusive). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List queryRange(String jdoql, int from, int to, Object... params) {
		PersistenceManager pm = openDetaching();
		try {
			List result = new ArrayList();
			for (Object row : queryRange(pm, jdoql, from, to, params)) {
				// Rows that are not persistent, such as projected values, are kept as they are.
				// Persistent ones are detached before the manager closes.
				result.add(JDOHelper.isPersistent(row) ? pm.detachCopy(row) : row);
			}
			return result;
		} finally {
			pm.close();
		}
	}

	/** Number of results of the query ("select from ... where ..."). */
	public long count(String jdoql, Object... params) {
		PersistenceManager pm = getManager();
		try {
			Query q = pm.newQuery(jdoql);
			// The count replaces the query's result, which may come back either as a single value
			// or as a collection. Both are handled, and empty or null counts as 0.
			q.setResult("count(this)");
			Object result = q.executeWithArray(params == null ? new Object[0] : params);
			if (result instanceof Collection) {
				Collection<?> rows = (Collection<?>) result;
				result = rows.isEmpty() ? null : rows.iterator().next();
			}
			return result == null ? 0L : ((Number) result).longValue();
		} finally {
			pm.close();
		}
	}

	// other names used by callers for the operations above

	public PersistenceManager getPersistenceManager() {
		return getManager();
	}

	public PersistenceManager openManager() {
		return getManager();
	}

	public <T> T findById(Class<T> cls, Object id) {
		return getById(cls, id);
	}

	public <T> T load(Class<T> cls, Object id) {
		return getById(cls, id);
	}

	public <T> T getObjectById(Class<T> cls, Object id) {
		return getById(cls, id);
	}

	public <T> T findWithManager(PersistenceManager pm, Class<T> cls, Object id) {
		return getById(pm, cls, id);
	}

	public <T> T persist(T obj) {
		return save(obj);
	}

	public <T> T insert(T obj) {
		return save(obj);
	}

	public <T> T insertObject(T obj) {
		return save(obj);
	}

	public <T> T saveObject(T obj) {
		return save(obj);
	}

	public <T> T merge(Class<T> cls, Object id, T values) {
		return update(cls, id, values);
	}

	public <T> T updateObjectById(Class<T> cls, Object id, T values) {
		return update(cls, id, values);
	}

	public boolean deleteObjectById(Class<?> cls, Object id) {
		return deleteById(cls, id);
	}

	@SuppressWarnings("rawtypes")
	public List queryList(String jdoql, Object... params) {
		return query(jdoql, params);
	}

	@SuppressWarnings("rawtypes")
	public List queryWithParam(String jdoql, Object param) {
		// The single value is passed as the first query parameter.
		return query(jdoql, param);
	}

	@SuppressWarnings("rawtypes")
	public List queryWithManager(PersistenceManager pm, String jdoql, Object... params) {
		return query(pm, jdoql, params);
	}

	@SuppressWarnings("rawtypes")
	public List queryByIds(String jdoql, Collection<?> ids) {
		// The collection is passed as one parameter, not spread into several.
		return query(jdoql, ids);
	}

	@SuppressWarnings("rawtypes")
	public List queryByIds(PersistenceManager pm, String jdoql, Collection<?> ids) {
		return query(pm, jdoql, ids);
	}

	@SuppressWarnings("rawtypes")
	public List queryIdRange(String jdoql, int from, int to) {
		return queryRange(jdoql, from, to);
	}

	@SuppressWarnings("rawtypes")
	public List queryIds(String jdoql, int from, int to) {
		return queryRange(jdoql, from, to);
	}

	@SuppressWarnings("rawtypes")
	public List queryPage(String jdoql, int from, int to) {
		return queryRange(jdoql, from, to);
	}

	@SuppressWarnings("rawtypes")
	public List queryIdsWithParams(String jdoql, int from, int to, Object[] params) {
		return queryRange(jdoql, from, to, params);
	}

	// helpers

	/** A PersistenceManager whose fetches and detachments cover every field; objects detach in place on commit. */
	private PersistenceManager openDetaching() {
		PersistenceManager pm = getManager();
		// FetchPlan.ALL makes detached copies carry every field, not only the default fetch group.
		pm.getFetchPlan().setGroup(FetchPlan.ALL);
		pm.setDetachAllOnCommit(true);
		return pm;
	}

	private <T> T store(Class<T> cls, Object id, Object values, boolean allFields) {
		PersistenceManager pm = openDetaching();
		Transaction tx = pm.currentTransaction();
		try {
			tx.begin();
			T stored = getById(pm, cls, id);
			// Returning here leaves the transaction active, so the finally block rolls it back.
			if (stored == null) return null;
			// With allFields false, null values are skipped, so a partial object updates only the
			// fields it sets.
			copyFields(values, stored, allFields);
			tx.commit();
			return stored;
		} finally {
			if (tx.isActive()) tx.rollback();
			pm.close();
		}
	}

	/** Copies the stored fields (not the primary key) through the setters of the target, so JDO sees the change. */
	private static void copyFields(Object from, Object to, boolean allFields) {
		try {
			// Fields come from the class of the source and all its superclasses.
			for (Class<?> c = from.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!isStored(f)) continue;
					f.setAccessible(true);
					Object value = f.get(from);
					if (value == null && !allFields) continue;
					String name = f.getName();
					// The setter name is the field name with its first letter capitalised (siteId
					// gives setSiteId), and its parameter must be exactly the field type. A
					// missing setter ends in IllegalStateException.
					Method setter = c.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), f.getType());
					setter.invoke(to, value);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot copy " + from.getClass().getName(), e);
		}
	}

	private static boolean isStored(Field f) {
		int m = f.getModifiers();
		String name = f.getName();
		// The primary key is never copied, so an update cannot move a row to another id.
		return !Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()
				&& !name.startsWith("dn") && !name.startsWith("jdo")
				&& !f.isAnnotationPresent(PrimaryKey.class) && !f.isAnnotationPresent(NotPersistent.class);
	}

	/** The value of the @PrimaryKey field. */
	private static Object idOf(Object obj) {
		try {
			for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					// Only the first @PrimaryKey field found, subclass first, is returned; the
					// result is null when there is none.
					if (f.isAnnotationPresent(PrimaryKey.class)) {
						f.setAccessible(true);
						return f.get(obj);
					}
				}
			}
			return null;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
