package crawler.task;

import com.soso.crawler.model.Crawler_PluginTable;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registers a plugin (PluginLoader.registerPlugin): POST /member/plugin/upload?filename=..&name=..&type=1-4
 * [&config=..][&desc=..][&order=..] with the jar bytes as the body; a jar already inside the web app is named by
 * path (its folder, e.g. "/") and filename, without a body. Answers {"code":"1","id":..,"mainclass":..}, or
 * {"code":"0","msg":..} when the plugin is refused.
 */
public class PluginUploadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		AppContext context = AppProvider.getInstance().getAppContext();
		// the body is read first: the container must not take a form-encoded jar for parameters
		byte[] jar = request.getInputStream().readAllBytes();
		String path = request.getParameter("path");
		// When a path is given, the body already read is dropped and the jar is looked up inside
		// the web app.
		boolean inWebapp = path != null && !"".equals(path);
		String order = request.getParameter("order");
		Map<String, String> answer = new LinkedHashMap<String, String>();
		try {
			Crawler_PluginTable plugin = context.getPluginManager().registerPlugin(getServletContext(), path,
					request.getParameter("filename"), inWebapp ? null : jar, inWebapp, request.getParameter("name"),
					request.getParameter("type"), request.getParameterValues("config"), request.getParameter("desc"),
					order == null || "".equals(order) ? null : Integer.valueOf(order));
			answer.put("code", "1");
			answer.put("id", String.valueOf(plugin.getId()));
			answer.put("mainclass", plugin.getMainclass());
		} catch (Exception e) {
			ErrorLogger.logException(e);
			answer.put("code", "0");
			// Some exceptions carry no message, and toString at least gives the class name.
			answer.put("msg", e.getMessage() != null ? e.getMessage() : e.toString());
		}
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().print(JsonUtil.toJson(answer));
		response.getWriter().close();
	}
}
