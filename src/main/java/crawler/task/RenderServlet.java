/*
 * Serves a crawled page back to a permitted user. Both GET and POST go to renderPage. It checks
 * the current user's permission and reads the target URL, optionally decoded. It then runs the
 * site's crawl rules through CrawlRulesService and writes the resulting HTML after HtmlInjector
 * adds a script, base href and root URL. Any failure is written into the response body as text.
 */
package crawler.task;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;

public class RenderServlet extends HttpServlet {

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        renderPage(req, resp, "POST");
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        renderPage(req, resp, "POST");
    }

    public void renderPage(HttpServletRequest request, HttpServletResponse resp, String method)
            throws IOException {

        AppContext appContext = AppProvider.getInstance().getAppContext();

        // check permission
        if (!appContext.getCurrentUser().getPermissions().readXPathServlet()) {
            Map responseMap = new HashMap(2);
            responseMap.put("code", "401");
            responseMap.put("message", Messages.getMessage("common.no.permissions"));

            resp.setCharacterEncoding("UTF-8");
            resp.setContentType("text/plain");
            resp.getWriter().write(JsonUtil.toJson(responseMap));
            resp.getWriter().close();
            return;
        }

        try {

            String base64 = request.getParameter("base64");
            String urlParameter = request.getParameter("u");
            String url = null;

            if (urlParameter != null && !"".equals(urlParameter)) {
                // With base64=true, the bytes of u are reversed and then Base64-decoded. The
                // client must therefore send the Base64 text backwards. Both conversions use the
                // platform default charset.
                if ("true".equals(base64)) {
                    byte[] urlByte = urlParameter.getBytes();
                    ArrayUtils.reverse(urlByte);
                    url = new String(java.util.Base64.getDecoder().decode(urlByte));
                }
                else {
                    url = urlParameter;
                }
            }

            // Only http and https URLs are rendered. Anything else ends with an empty body, and
            // the finally block still closes the writer.
            if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
                return;
            }

            String js = request.getParameter("js");
            boolean loadJs = false;
            if (js != null && "true".equals(js)) {
                loadJs = true;
            }

            String siteIdParam = request.getParameter("siteId");
            Long siteId = null;

            if (siteIdParam != null && !"".equals(siteIdParam)) {
                // A non-numeric siteId throws NumberFormatException, which the catch below prints.
                // A missing siteId is passed on as null.
                siteId = Long.valueOf(siteIdParam);
            }

            CrawlRulesService crawlerjs = appContext.getServices().getCrawlRulesService();

            CrawlResult result = (CrawlResult) crawlerjs.runSiteCrawlAsObject(siteId, url, loadJs);

            String content = result.getContent();

            String contextUrl = UrlUtils.getRootUrl(url);

            resp.setContentType("text/html");
            String charsetName = "UTF-8";
            // The page's own charset is used when the crawl reports one, otherwise UTF-8. The same
            // value is used for the response and the injector.
            if (result.getCharset() != null && !"".equals(result.getCharset())) {
                charsetName = result.getCharset();
            }

            resp.setCharacterEncoding(charsetName);

            String newContent = HtmlInjector.injectCrawlerScript(content, charsetName,
                    result.getScriptSrc(), result.getBaseHref(), contextUrl);

            resp.getWriter().print(newContent);

        }
        catch (Exception e) {
            // The exception's toString() becomes the whole response body.
            String errorMessage = e.toString();
            resp.getWriter().print(errorMessage);
        }
        finally {
            resp.getWriter().close();
        }

    }
}
