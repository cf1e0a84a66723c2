package crawler.task;

import javax.servlet.http.HttpServletRequest;

import org.jabsorb.JSONRPCBridge;
import org.jabsorb.JSONRPCServlet;

/**
 * JSON-RPC endpoint: URIs under /JSON-RPC/MEMBER reach the member objects, all others jabsorb's global bridge.
 * AuthFilter guards /JSON-RPC/MEMBER/*.
 */
public class MemberJsonRpcServlet extends JSONRPCServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected JSONRPCBridge findBridge(HttpServletRequest request) {
		String path = request.getPathInfo();
		if (path != null && path.startsWith("/MEMBER")) {
			return AppProvider.getInstance().getMemberBridge();
		}
		return JSONRPCBridge.getGlobalBridge();
	}
}
