package crawler.task;

import javax.servlet.http.HttpServletRequest;

import org.jabsorb.JSONRPCBridge;
import org.jabsorb.JSONRPCServlet;

/**
 * JSON-RPC endpoint: URIs under /JSON-RPC/MEMBER reach the member objects, all others jabsorb's global bridge.
 * AuthFilter guards /JSON-RPC/MEMBER/* and leaves the request body it checked in "_jabsorb_beenHere";
 * a MEMBER request without it gets the global bridge.
 */
public class MemberJsonRpcServlet extends JSONRPCServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected JSONRPCBridge findBridge(HttpServletRequest request) {
		String path = request.getPathInfo();
		if (path != null && path.startsWith("/MEMBER") && request.getAttribute("_jabsorb_beenHere") != null) {
			return AppProvider.getInstance().getMemberBridge();
		}
		return JSONRPCBridge.getGlobalBridge();
	}
}
