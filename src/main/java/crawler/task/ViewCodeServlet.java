/*
 * Fetches a page through a site's crawl rules and returns its raw content as plain text, with a
 * header line for elapsed time and size. Users without the view-code permission get a 401 JSON
 * body instead. The target arrives in parameter "u" as Base64 with its characters reversed, and
 * only http or https results go on to the fetch. POST is handled exactly like GET.
 */
package crawler.task;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;

@SuppressWarnings("all")
public class ViewCodeServlet extends HttpServlet {
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        AppContext context = AppProvider.getInstance().getAppContext();
        if (!context.getCurrentUser().getPermissions().viewCodeServlet()) {
            Map data = new HashMap(2);
            data.put("code", "401");
            data.put("message", Messages.get("common.no.permissions"));
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            response.getWriter().write(JsonUtil.toJson(data));
            response.getWriter().close();
            return;
        }

        String url = request.getParameter("u");
        String decodeStr = null;
        if (url != null && !"".equals(url)) {
            // the parameter is a reversed encoded URL
            byte[] dec = url.getBytes();
            // The bytes are reversed before Base64 decoding; input that is not valid Base64 makes
            // decode throw.
            ArrayUtils.reverse(dec);
            decodeStr = new String(java.util.Base64.getDecoder().decode(dec));
        }
        // A missing u or any other scheme ends the request with an empty response.
        if (decodeStr == null || (!decodeStr.startsWith("http://") && !decodeStr.startsWith("https://"))) {
            return;
        }
        String js = request.getParameter("js");
        boolean isJS = false;
        if (js != null && "true".equals(js)) {
            isJS = true;
        }
        // siteId is required here; a missing or non-numeric value throws NumberFormatException.
        Long siteId = Long.valueOf(request.getParameter("siteId"));
        CrawlResult result =
            (CrawlResult) context.getServices().getCrawlRulesService().runSiteCrawlAsObject(siteId, decodeStr, isJS);
        NumberFormat format = new DecimalFormat("#,##0.###");
        // The length counts characters, not bytes: 2048 characters print as "2" KB and 1536 as
        // "1.5".
        int len = 0;
        if (result.getCode() != null) {
            len = result.getCode().length();
        }
        Long elapse = result.getElapsed();
        String code = result.getCode();
        StringBuilder sb = new StringBuilder();
        sb.append(Messages.get("view.code.time")).append(elapse).append("ms\r\n");
        sb.append("Content Length：").append(format.format(len / 1024d)).append("KB");
        sb.append("\r\n\r\n").append(code);
        // Reset discards anything already buffered, and the charset comes from the crawl result so
        // the text is sent in the encoding it was fetched with.
        response.reset();
        response.setContentType("text/plain");
        response.setCharacterEncoding(result.getCharset() == null ? "UTF-8" : result.getCharset());
        response.getWriter().print(sb.toString());
        response.getWriter().close();
    }
}
