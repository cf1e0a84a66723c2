/*
 * Creates or updates a scheduled crawl site from POST form parameters and returns the scheduling
 * service's result as JSON, while GET only prints a not-found message. saveCronTask puts the
 * deploy, image, message, database and RSS fields into a CrawlTaskBuilder, and the url or site
 * ids, rules, schedule, plugin and interval fields into a PluginRecord. It calls updateSite when
 * both siteId and rulesVerId are non-empty, and createSite otherwise. The AppContext is looked up
 * once in the constructor and shared by every request this instance handles.
 */
package crawler.task;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("all")
public class CronTaskServlet extends HttpServlet {

    private AppContext context;

    public CronTaskServlet() {
        context = AppProvider.getInstance().getAppContext();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        saveCronTask(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // GET never schedules anything; only POST reaches saveCronTask.
        response.getWriter().print("Service Not Found.");
    }

    private void saveCronTask(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String url = null;
        String rulesJson = null;
        String date = request.getParameter("cronDate");
        String time = request.getParameter("cronTime");
        String charset = request.getParameter("charset");
        String headers = request.getParameter("headers");
        String cronId = request.getParameter("cronId");
        Long id = null;
        // A missing or empty cronId leaves id null, and a non-numeric value makes Long.parseLong
        // throw out of the request.
        if (cronId != null && !"".equals(cronId)) {
            id = Long.parseLong(cronId);
        }
        String js = request.getParameter("isJs");
        boolean isJs = false;
        // Only the exact lowercase "true" turns JS on, whereas autoInterval below ignores case.
        if ("true".equals(js)) {
            isJs = true;
        }

        String plugin = request.getParameter("pluginId");
        Long pluginId = null;
        // Same rule as cronId: empty means no plugin, and non-numeric text throws.
        if (plugin != null && !"".equals(plugin)) {
            pluginId = Long.parseLong(plugin);
        }
        rulesJson = request.getParameter("rulesJson");
        String webhooks = request.getParameter("webhooks");
        String deployName = request.getParameter("deployName");
        String deployUrl = request.getParameter("deployUrl");
        String deployParams = request.getParameter("deployParams");
        String uploadImage = request.getParameter("isUploadImage");
        String imageLabels = request.getParameter("imageLabels");
        String message = request.getParameter("message");
        String dbType = request.getParameter("dbType");
        String dbHost = request.getParameter("dbHost");
        String dbPort = request.getParameter("dbPort");
        String dbName = request.getParameter("dbName");
        String dbUser = request.getParameter("dbUser");
        String dbPassword = request.getParameter("dbPassword");
        String dbCharset = request.getParameter("dbCharset");
        String export2RSS = request.getParameter("export2RSS");
        // Values are copied without checks, so a missing parameter arrives as null and a blank one
        // as an empty string.
        CrawlTaskBuilder customizations = new CrawlTaskBuilder();
        customizations.setDbCharset(dbCharset);
        customizations.setDbHost(dbHost);
        customizations.setDbName(dbName);
        customizations.setDbPassword(dbPassword);
        customizations.setDbPort(dbPort);
        customizations.setDbType(dbType);
        customizations.setDbUser(dbUser);
        customizations.setDeployName(deployName);
        customizations.setDeployUrl(deployUrl);
        customizations.setDeployParams(deployParams);
        customizations.setUploadImage(uploadImage);
        customizations.setImageLabels(imageLabels);
        customizations.setExport2RSS(export2RSS);
        customizations.setMessage(message);
        boolean autoInterval = false;
        Integer interval = null;
        Integer intervalMin = null;
        Integer intervalMax = null;

        if (request.getParameter("autoInterval") != null) {
            autoInterval = "true".equalsIgnoreCase(request.getParameter("autoInterval"));
        }
        // The three interval fields are read only when autoInterval is on, and otherwise stay null
        // even if sent. For example, autoInterval=TRUE with interval=30 and no intervalMin gives
        // interval 30 and intervalMin null. Unlike the ids above, an empty interval string still
        // reaches Integer.valueOf and throws.
        if (autoInterval) {
            if (request.getParameter("interval") != null) {
                interval = Integer.valueOf(request.getParameter("interval"));
            }
            if (request.getParameter("intervalMin") != null) {
                intervalMin = Integer.valueOf(request.getParameter("intervalMin"));
            }
            if (request.getParameter("intervalMax") != null) {
                intervalMax = Integer.valueOf(request.getParameter("intervalMax"));
            }
        }
        CrawlRulesService scheduler = context.getServices().getCrawlRulesService();
        Map data = null;
        // Both ids must be non-empty to take the update path; if only one is sent, the request is
        // handled as a new site built from url.
        if (request.getParameter("siteId") != null && !"".equals(request.getParameter("siteId")) && request.getParameter("rulesVerId") != null && !"".equals(request.getParameter("rulesVerId"))) {
            Long siteId = Long.valueOf(request.getParameter("siteId"));
            Long rulesId = Long.valueOf(request.getParameter("rulesVerId"));
            PluginRecord rec = new PluginRecord(null, siteId, rulesId, rulesJson, id, date, time, isJs, pluginId, charset, headers, webhooks);
            rec.setAutoInterval(autoInterval);
            rec.setInterval(interval);
            rec.setIntervalMax(intervalMax);
            rec.setIntervalMin(intervalMin);
            data = scheduler.updateSite(rec, customizations);
        } else {
            // url is read only here, and the update record above identifies the site by siteId and
            // rulesId with a null url.
            url = request.getParameter("url");
            PluginRecord rec = new PluginRecord(url, null, null, rulesJson, id, date, time, isJs, pluginId, charset, headers, webhooks);
            rec.setAutoInterval(autoInterval);
            rec.setInterval(interval);
            rec.setIntervalMax(intervalMax);
            rec.setIntervalMin(intervalMin);
            data = scheduler.createSite(rec, customizations);
        }
        String json = JsonUtil.toJson(data);
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        // If the service result converts to null, a fixed object with code "0" is written instead.
        response.getWriter().print(json != null ? json : "{code:\"0\"}");
        response.getWriter().close();
    }
}
