/*
 * Serves the HTML page of a crawler tool to users whose permissions allow the XPath servlet. It
 * takes the target address from parameter u, which may arrive as reversed Base64, and accepts only
 * http or https addresses. It fills a page template's #{url} and #{js} placeholders with a read
 * endpoint address and script variables. The template is read from the servlet context on first
 * use or when update is "1", and is otherwise served from the shared template cache under the page
 * path.
 */
package crawler.task;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;

public class NewCrawlerServlet extends HttpServlet {
	
	private static final String PAGE_PATH = "/static/xpath/newcrawler.html";
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		processRequest(req, resp, "POST");
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		processRequest(req, resp, "POST");
	}

	public void processRequest(HttpServletRequest request,
			HttpServletResponse response, String requestMethod) throws IOException {
		AppContext appContext = AppProvider.getInstance().getAppContext();
		// Without the permission, a JSON body with code 401 and a localized message is written as
		// text/plain, and the method returns before any parameter is read.
		if(!appContext.getCurrentUser().getPermissions().readXPathServlet()) {
			Map<String, String> result = new HashMap<String, String>(2);
			result.put("code", "401");
			result.put("message", Messages.get("common.no.permissions"));
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			response.getWriter().write(JsonUtil.toJson(result));
			response.getWriter().close();
			return;
		}
		try {
			String base64 = request.getParameter("base64");
			String u = request.getParameter("u");
			String update = request.getParameter("update");

			String url = null;
			if (u != null && !"".equals(u)) {
				if ("true".equals(base64)) {
					// the parameter carries the Base64 text in reversed byte order
					byte[] barray = u.getBytes();
					ArrayUtils.reverse(barray);
					url = new String(java.util.Base64.getDecoder().decode(barray));
				} else {
					url = u;
				}
			}
			// A missing, empty or non-http(s) address ends the request with an empty body; the
			// finally block still closes the writer.
			if(url == null || (!url.startsWith("http://") && !url.startsWith("https://")))return;
			
			String fetchUrl = URLEncoder.encode(url, "UTF-8");
			String newurl = appContext.getBaseUrl() + "/";
			// The incoming query string is forwarded unchanged to the read endpoint.
			String urlHttp = newurl + "member/newcrawler/read?"+ request.getQueryString();

			String content = null;
			// The cached template is replaced whenever update is "1", so one such request
			// refreshes the page for every later request.
			if (!appContext.getCacheManager().getTemplateCache()
					.containsTemplate(PAGE_PATH) || "1".equals(update)) {
				content = loadTemplate(request);
				appContext.getCacheManager().getTemplateCache()
						.putTemplate(PAGE_PATH, content);
			} else {
				content = appContext.getCacheManager().getTemplateCache()
						.getTemplate(PAGE_PATH);
			}
			if (content != null) {
				String js = "var newcrawler_server_url='" + newurl
						+ "';var newcrawler_app_url='" + newurl
						+ "';var newcrawler_fetch_url='" + fetchUrl + "';";
				// escapeHtml turns each & in the query into &amp;. quoteReplacement keeps any $ or
				// \ from being read as group references, and only the first placeholder is
				// replaced.
				content = content.replaceFirst("#\\{url\\}", Matcher.quoteReplacement(StringEscapeUtils.escapeHtml(urlHttp)));
				content = content.replaceFirst("#\\{js\\}", js);
			}

			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().print(content);
		} catch (Exception e) {
			// Any failure's stack trace is written into the response body instead of the page.
			e.printStackTrace(response.getWriter());
		} finally {
			response.getWriter().close();
		}
	}

	private String loadTemplate(HttpServletRequest req) {
		// getSession() creates a session when the request has none, only to reach the servlet
		// context.
		InputStream is = req.getSession().getServletContext()
				.getResourceAsStream(PAGE_PATH);
		return IoUtils.readString(is);
	}
}
