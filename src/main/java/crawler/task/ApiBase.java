/*
 * Supplies request handlers with shared helpers: the current request's cookie username, a
 * user-cache check that answers false on any exception, and a permission check on the called
 * method.
 */
package crawler.task;

import org.json.JSONObject;

/**
 * Base API class for Jabsorb handlers.
 * 
 */
public abstract class ApiBase {

	protected abstract AppContext getAppContext();

	protected String getCookieUsername() {
		return RequestContext.current().getCookieUsername();
	}

	protected boolean containsUser(String name) {
		boolean contain = false;
		try {
			contain = getAppContext().getCacheManager().getUserCache().containsUser(name);
		} catch (Exception e) {
			contain = false;
		}
		return contain;
	}

	/**
	 * Parses the JSON stored in the request attribute and returns its method name only if the menu
	 * service allows it under "PC"; any parse or lookup error yields null.
	 */
	protected Object getPermittedMethod() {
		try {
			String methodStr = (String) RequestContext.current().getRequest()
					.getAttribute("_jabsorb_beenHere");
			String method = new JSONObject(methodStr).getString("method");
			if (getAppContext().getMenuService().isAllowed("PC", method))
				return method;
			else
				return null;
		} catch (Exception e) {
			return null;
		}
	}
}
