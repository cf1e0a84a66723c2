/*
 * Answers a GET request with one site's crawl rows, rendered as JSON or RSS. The request
 * parameters are checked first: siteId, then format, then begin and end. Any failure there ends
 * the request with a 400 before the site lookup; an unknown site then gets a 404. The rows, at
 * most MAX_ITEMS, are rendered by the chosen ContentRenderer and written as UTF-8 text.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_CrawlDataTable;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Exports a site's crawl data: /api/data/export?siteId=..&format=json|rss[&begin=..&end=..],
 * dates in the configured date pattern.
 */
public class DataExportServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final int MAX_ITEMS = 100;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		AppContext context = AppProvider.getInstance().getAppContext();
		Long siteId = null;
		try {
			// A missing siteId also lands in the catch, because parsing null throws
			// NumberFormatException.
			siteId = Long.valueOf(request.getParameter("siteId"));
		} catch (NumberFormatException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "siteId");
			return;
		}
		String format = request.getParameter("format");
		ContentRenderer renderer = null;
		// An absent or empty format defaults to JSON. Matching ignores case, so "RSS" selects
		// RssRenderer.
		if (format == null || "".equals(format) || "json".equalsIgnoreCase(format)) {
			renderer = new JsonDataExporter(context);
		} else if ("rss".equalsIgnoreCase(format)) {
			renderer = new RssRenderer(context);
		} else {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "format");
			return;
		}
		Date begin = null;
		Date end = null;
		// Built per request, because SimpleDateFormat instances are not thread-safe and a servlet
		// serves requests concurrently.
		SimpleDateFormat dateFormat = new SimpleDateFormat(context.getConfig().getDatePattern());
		try {
			begin = parseDate(dateFormat, request.getParameter("begin"));
			end = parseDate(dateFormat, request.getParameter("end"));
		} catch (ParseException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "begin/end: " + dateFormat.toPattern());
			return;
		}
		// Runs only after every parameter has parsed, so a malformed request never reaches the
		// store.
		if (context.getSiteTableService().findById(siteId) == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "siteId");
			return;
		}
		// Offset 0 and MAX_ITEMS cap the export at the first 100 rows. A null begin or end is
		// passed through unchanged.
		List<Crawler_CrawlDataTable> list = context.getDaoFactory().getCrawlDataDao()
				.listDataBySiteAndDate(siteId, 0, MAX_ITEMS, begin, end);
		String content = renderer.render(list, siteId);
		response.setContentType(renderer.getContentType());
		// Set before getWriter is first called, since the writer's charset is fixed when it is
		// obtained.
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(content);
		response.getWriter().close();
	}

	/**
	 * Blank or missing values give null; other values are trimmed first. DateFormat.parse reads
	 * from the start and ignores trailing text after a valid date.
	 */
	private static Date parseDate(SimpleDateFormat dateFormat, String value) throws ParseException {
		if (value == null || "".equals(value.trim())) {
			return null;
		}
		return dateFormat.parse(value.trim());
	}
}
