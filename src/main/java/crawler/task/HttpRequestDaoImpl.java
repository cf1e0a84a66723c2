package crawler.task;

import com.soso.crawler.model.Crawler_HttpRequestTable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored HTTP requests (Crawler_HttpRequestTable): a site's request settings and its login requests (type 3).
 * Headers are stored as "Name: value" lines (or a JSON object), params as "a=1&amp;b=2" (or a JSON object).
 */
@SuppressWarnings("unchecked")
public final class HttpRequestDaoImpl implements HttpRequestDao {
    private static final String ALL = "select from " + Crawler_HttpRequestTable.class.getName();

    private final AppContext ctx;

    public HttpRequestDaoImpl(AppContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean existsByUrlAndName(Long id, String url) {
        List<Crawler_HttpRequestTable> list = ctx.getPersistenceService().query(ALL + " where url == :u", url);
        for (Crawler_HttpRequestTable t : list) {
            if (!t.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CrawlRequestBo findRequestBeanById(Long id) {
        Crawler_HttpRequestTable t = findById(id);
        if (t == null) {
            return null;
        }
        CrawlRequestBo bo = new CrawlRequestBo();
        bo.setId(t.getId());
        bo.setUrl(t.getUrl());
        bo.setMethod(t.getMethod());
        bo.setUserAgent(t.getUserAgent());
        bo.setCharset(t.getEncoding());
        bo.setCookie(t.getCookie());
        bo.setSpiderName(t.getName());
        bo.setHeaders(toMap(t.getRequestHeaders() == null ? null : t.getRequestHeaders().getValue(), "\n", ":", false));
        bo.setParams(toMap(t.getParams(), "&", "=", true));
        return bo;
    }

    @Override
    public Long insert(Crawler_HttpRequestTable entity) {
        entity.setCreateDate(new Date());
        entity.setUpdateDate(entity.getCreateDate());
        return ctx.getPersistenceService().save(entity).getId();
    }

    @Override
    public Long update(Crawler_HttpRequestTable entity) {
        entity.setUpdateDate(new Date());
        ctx.getCacheManager().getCookieCache().saveCookies(entity.getId(), null);
        Crawler_HttpRequestTable stored = ctx.getPersistenceService().update(Crawler_HttpRequestTable.class, entity.getId(), entity);
        return stored == null ? null : stored.getId();
    }

    @Override
    public Crawler_HttpRequestTable findById(Long id) {
        return id == null ? null : ctx.getPersistenceService().getById(Crawler_HttpRequestTable.class, id);
    }

    @Override
    public boolean deleteById(Long id) {
        return ctx.getPersistenceService().deleteById(Crawler_HttpRequestTable.class, id);
    }

    @Override
    public List<Crawler_HttpRequestTable> listAll() {
        return ctx.getPersistenceService().query(ALL + " order by id asc");
    }

    @Override
    public Long insertFromFields(String url, String urlName, String method, String params) {
        Crawler_HttpRequestTable t = new Crawler_HttpRequestTable();
        t.setUrl(url);
        t.setName(urlName);
        t.setMethod(method);
        t.setParams(params);
        return insert(t);
    }

    @Override
    public Long updateFields(Long id, String url, String urlName) {
        Crawler_HttpRequestTable t = new Crawler_HttpRequestTable();
        t.setId(id);
        t.setUrl(url);
        t.setName(urlName);
        return update(t);
    }

    @Override
    public Crawler_HttpRequestTable findByName(String urlName) {
        List<Crawler_HttpRequestTable> list = ctx.getPersistenceService().query(ALL + " where name == :n", urlName);
        return list.isEmpty() ? null : list.get(0);
    }

    /** the site's requests of the type as {httpRequestId, url, params} (the login requests are type 3) */
    @Override
    public List<Map<String, String>> findRequests(Long siteId, int type) {
        List<Crawler_HttpRequestTable> rows = ctx.getPersistenceService().query(
                ALL + " where siteId == :s && type == :t order by id asc", siteId, Integer.valueOf(type));
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Crawler_HttpRequestTable t : rows) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("httpRequestId", String.valueOf(t.getId()));
            map.put("url", t.getUrl());
            map.put("params", t.getParams());
            list.add(map);
        }
        return list;
    }

    private static Map<String, String> toMap(String text, String separator, String assign, boolean decode) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        if (text.trim().startsWith("{")) {
            return new JsonUtil<Map<String, String>>() {
            }.fromJson(text);
        }
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String part : text.split(separator)) {
            int i = part.indexOf(assign);
            if (i > 0) {
                map.put(decode(part.substring(0, i).trim(), decode), decode(part.substring(i + 1).trim(), decode));
            }
        }
        return map;
    }

    private static String decode(String s, boolean decode) {
        try {
            return decode ? URLDecoder.decode(s, "UTF-8") : s;
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
