/*
 * Holds per-thread state for one request: servlet request and response, user name, language, a
 * count of requests set, and a start time used for timeout checks. current() lazily creates one
 * shared ThreadLocal under a class lock and returns this thread's instance, creating it on first
 * use. buildLocalizedPath resolves a language from its argument, a cookie or the request locale,
 * falls back to a default locale when unsupported, and builds a context-relative path.
 */
package crawler.task;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 请求公共变量环境
 */
public class RequestContext {

    /**
     * 当前上下文请求对象
     */
    private HttpServletRequest request;
    /**
     * 当前上下文响应对象
     */
    private HttpServletResponse response;
    /**
     * 当前会话用户名
     */
    private String username;
    /**
     * 当前会话语言
     */
    private String language;

    /**
     * 请求次数
     */
    private int requestCount = 0;
    /**
     * 请求开始时间
     */
    private long startTime = 0;

    /**
     * 当前会话的线程变量
     */
    private static ThreadLocal<RequestContext> CONTEXT;

    /**
     * 构造函数
     */
    private RequestContext() {
    }

    /**
     * 初始化当前会话的线程变量
     * @return 请求上下文
     */
    public static synchronized RequestContext current() {
        // The ThreadLocal is built once, on the first call from any thread; the class lock keeps
        // two threads from each building one, while every thread still gets its own instance via
        // initialValue.
        if (CONTEXT == null) {
            CONTEXT = new ThreadLocal<RequestContext>() {
                protected RequestContext createInstance() {
                    return new RequestContext();
                }

                @Override
                protected RequestContext initialValue() {
                    return createInstance();
                }
            };
        }
        return CONTEXT.get();
    }


    /**
     * 启动当前环境
     */
    public void recordStart(AppContext appContext) {
        // Only the start time is recorded; appContext is not used.
        startTime = System.currentTimeMillis();
    }

    /**
     * 清空语言
     */
    public void clearLanguage() {
        language = null;
    }

    /**
     * 获取语言
     */
    public String getLanguage() {
        return language;
    }

    /**
     * 设置语言
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * 当前任务请求是否超时
     *
     * @param seconds 超时时间
     * @return true-超时；false-未超时
     */
    public boolean isTimeoutExceeded(int seconds) {
        // Strict comparison on truncated seconds: with a 5-second limit, 5999 ms elapsed counts as
        // 5 and is not exceeded, while 6000 ms counts as 6 and is.
        if (getElapsedSeconds() > seconds) {
            return true;
        }
        return false;
    }

    /**
     * 从开始到现在的执行间隔（秒）
     */
    public long getElapsedSeconds() {
        // If recordStart was never called, startTime is 0, so this yields seconds since the epoch.
        return ((System.currentTimeMillis() - getStartTime()) / 1000L);
    }

    /**
     * 获取当前请求对象
     *
     * @return 请求对象
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * 设置当前请求对象
     *
     * @param request 请求对象
     */
    public void setRequest(HttpServletRequest request) {
        this.request = request;
        // Every call counts, so setting the same request twice adds two.
        this.requestCount++;
    }

    /**
     * 获取当前请求总次数
     * @return 总请求次数
     */
    public int getRequestCount() {
        return requestCount;
    }

    /**
     * 获取当前请求开始时间
     * @return 当前任务开始时间
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * 获取当前响应对象
     *
     * @return 响应对象
     */
    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * 设置当前响应对象
     *
     * @param response 响应对象
     */
    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    /**
     * 获取当前用户
     *
     * @return 当前用户
     */
    public String getUsername() {
        return username;
    }

    /**
     * 设置当前用户名
     *
     * @param username 用户名
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * 从cookie获取当前用户
     *
     * @return 当前用户
     */
    public String getCookieUsername() {
        return cookieMap(request).get("NC_USERNAME");
    }

    /**
     * 生成cookie具体信息
     *
     * @param request 请求对象
     * @return cookie键值集合
     */
    private Map<String, String> cookieMap(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        Cookie[] cookies = request.getCookies();
        Map<String, String> result = new HashMap<String, String>();
        // No cookies gives an empty map; a repeated name keeps the value of its last occurrence.
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                Cookie cookie = cookies[i];
                result.put(cookie.getName(), cookie.getValue());
            }
        }
        return result;
    }

    /**
     * 返回当前请求的地址
     * @param language 语言
     * @param action 请求action
     * @return 请求地址
     */
    public String buildLocalizedPath(String language, String action) {
        // Lookup order is the argument, then the NC_LANG cookie, then the request locale; an empty
        // string counts as missing at each step.
        if (language == null || "".equals(language)) {
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (int i = 0; i < cookies.length; i++) {
                    Cookie cookie = cookies[i];
                    if (cookie.getName().equals("NC_LANG")) {
                        language = cookie.getValue();
                        break;
                    }
                }
            }
        }

        if (language == null || "".equals(language)) {
            language = request.getLocale().toString();
        }

        // "zh_CN" gives language zh and country CN; "en" or "en_US_POSIX" keep only the language
        // part, with an empty country.
        String[] array = language.split("_");
        String lang = array[0], country = "";
        if (array.length == 2) {
            country = array[1];
        }
        Locale locale = new Locale(lang, country);
        // An unsupported pair is replaced by the whole default locale, not by its language alone.
        if (!LocaleSupport.isSupported(locale)) {
            locale = AppConstants.DEFAULT_LOCALE;
        }

        // Hyphen and lower case: zh_CN becomes zh-cn, so with context /app and action /index the
        // result is /app/zh-cn/index.
        language = locale.getLanguage();
        if (locale.getCountry() != null && !"".equals(locale.getCountry())) {
            language += "-" + locale.getCountry();
        }
        language = language.toLowerCase();

        String ctx = request.getContextPath();
        return ctx + "/" + language + action;
    }

}
