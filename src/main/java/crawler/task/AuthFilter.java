/*
 * Guards each request passing through this servlet filter. It stores the request and response in
 * RequestContext, lets listed public paths and guest JSON-RPC calls through, and otherwise derives
 * the login state from the NC_USERNAME cookie plus the security context. Callers who are not
 * logged in are signed in as guest, may get their locale and a token login restored from cookies,
 * and are then sent to the login page, or refused with 401 for member JSON-RPC. Logged-in member
 * JSON-RPC calls are checked against the method named in the request body, and URIs with a
 * language folder are redirected to the user's configured language.
 */
package crawler.task;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jabsorb.JSONRPCResult;
import org.json.JSONObject;

public class AuthFilter implements Filter {
    //guest user allow to execute
    private static final String GUEST_PATTERN = "/JSON-RPC/GUEST/*";
    //member user allow to execute
    private static final String MEMBER_PATTERN = "/JSON-RPC/MEMBER/*";

    private static final String[] PUBLIC_PATHS = { "/index.html", "/login.html",
            "/_ah/admin", "/_ah/admin/datastore", "/_ah/cron/scheduling",
            "/_ah/remote/*", "/_ah/update", "/static/*", "/tools/*", "/_ah/queue/*",
            "/plugin/*", "/", "/language", "/header","/works", "/ping", "/file/*",
            "/upload", "/error/*", "/i18n", "/api/*", "/install/setup", "/_ah/update", "/favicon.ico" };

    private static final String LOGIN_PAGE = "/login.html";
    private static final String MEMBER_INDEX_PAGE = "/member/index.html";
    private static final String LOGOUT_PATH = "/Logout";

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        HttpServletRequest hrequest = (HttpServletRequest) request;
        HttpServletResponse hresponse = (HttpServletResponse) response;
        // Must come before any pathMatches call, which reads the context path from the request
        // held here.
        RequestContext.current().setRequest(hrequest);
        RequestContext.current().setResponse(hresponse);

        String requestUri = hrequest.getRequestURI();
        if(requestUri.indexOf("/member/")==-1)
        {
            for (String path : PUBLIC_PATHS) {
                // Blank entries are skipped.
                if (path == null || "".equals(path)) {
                    continue;
                }
                if (pathMatches(path, requestUri)) {
                    chain.doFilter(request, response);
                    return;
                }
            }
        }

        //public json rpc open
        if (pathMatches(GUEST_PATTERN, requestUri)) {
            // The guest pattern string itself is stored as the username for guest calls.
            RequestContext.current().setUsername(GUEST_PATTERN);
            chain.doFilter(request, response);
            return;
        }

        // Never null; empty when the request carries no cookies.
        Map<String, String> cookies = collectCookies(hrequest);

        AppContext ctx = AppProvider.getInstance().getAppContext();
        // Login state comes from the NC_USERNAME cookie and the security context, so a request
        // without that cookie always takes this branch.
        if (!isLoggedIn(ctx, cookies)) {
            ctx.getSession().loginAsGuest();//login as guest

            //如果用户指定了语言,则进行重新设置
            if (cookies != null && !cookies.isEmpty()) {
                if (cookies.containsKey("NC_LANG")) {
                    String lang = cookies.get("NC_LANG");
                    if (lang != null && !"".equals(lang)) {
                        // NC_LANG is split on underscores: "zh_CN" gives language zh and country
                        // CN, "en" gives country "", and a value with two or more underscores also
                        // leaves the country empty.
                        String[] args = lang.split("_");
                        String language = args[0];
                        String country = "";
                        if (args.length == 2) {
                            country = args[1];
                        }
                        Locale locale = new Locale(language, country);
                        ctx.getSession().setLocale(locale);
                    }
                }

                String NC_userId = cookies.get("NC_USER");
                String NC_authToken = cookies.get("NC_AUTH");
                // Token login is tried only when both NC_USER and NC_AUTH are non-empty; NC_USER
                // must be a decimal long, otherwise Long.valueOf throws NumberFormatException out
                // of the filter.
                if (NC_userId != null && !"".equals(NC_userId)
                        && NC_authToken != null && !"".equals(NC_authToken)) {
                    //get the last login user
                    Long userId = Long.valueOf(NC_userId);
                    ctx.getUserService().loginByToken(userId, NC_authToken);
                }
            }
        }

        //退出
        if (pathMatches(LOGOUT_PATH, requestUri)) {
            //clear http session
            hrequest.getSession(true).invalidate();
            //reset the NC_AUTH token
            Cookie tokenCookie = new Cookie("NC_AUTH", null);
            tokenCookie.setPath("/");
            // A max age of 0 asks the browser to delete the cookie with this name and path.
            tokenCookie.setMaxAge(0);
            hresponse.addCookie(tokenCookie);

            Cookie cookie = new Cookie("NC_USERNAME", null);
            cookie.setPath("/");
            cookie.setMaxAge(0);
            hresponse.addCookie(cookie);

            //session end
            IUser user = ctx.getSecurity().getUser();
            user.endSession();

            // Sends the browser one level up from the logout URI, using the same script-based
            // redirect as the login page.
            writeRedirect(hrequest, hresponse, "../");
            return;
        }

        //如果用户未登录, 且未开放开放访问, 则直接跳转到登录页面
        if(!isLoggedIn(ctx,cookies)){
            // Login state is checked again after the guest or token login above, because
            // isLoggedIn also consults ctx.getSecurity(), which those calls may change; the cookie
            // map itself is unchanged. Member JSON-RPC clients get a bare 401 instead of a page or
            // script.
            if (pathMatches(MEMBER_PATTERN, requestUri)) {
                hresponse.sendError(401);
            } else {
                //server side to redirect login page
                redirectToLogin(hrequest, response, requestUri);
            }
            // Either way the chain is not invoked.
            return;
        }

        if (pathMatches(MEMBER_PATTERN, requestUri)) {
            // Consumes the request body; readRpcMethod keeps the text as a request attribute so
            // the JSON-RPC handler further down can still use it.
            String method = readRpcMethod(hrequest);
            boolean allow = ctx.getUserService().hasPermission(method);
            if (!allow) {
                // A denied call gets a JSON-RPC error result with code 590, written directly, and
                // the chain is not invoked.
                JSONRPCResult rpcRes = new JSONRPCResult(
                        590, null, Messages
                        .getMessage("common.no.permissions"));
                byte[] data = rpcRes.toString().getBytes("UTF-8");
                response.setContentType("application/json;charset=utf-8");
                OutputStream stream = response.getOutputStream();
                // Content-Length is the byte count of the UTF-8 encoding, which exceeds the string
                // length for non-ASCII messages.
                hresponse.setIntHeader("Content-Length", data.length);
                stream.write(data);
                stream.flush();
                stream.close();
                return;
            }

            //set username to context
            RequestContext.current().setUsername(MEMBER_PATTERN);
        }

        //跳转页面的判断
        Pattern pattern = Pattern.compile("/(zh-cn|zh-tw|en)(/.*)$");
        // find() is not anchored, so a language folder anywhere in the URI counts; for
        // "/app/en/member/index.html" group 1 is "en" and group 2 is "/member/index.html".
        Matcher m = pattern.matcher(requestUri);
        if (m.find()) {
            String lang = m.group(1);
            UserService userService = ctx.getUserService();
            LanguageSetting lsetting = userService.getLanguageSetting();
            if (lsetting != null) {
                String languagePath = lsetting.getLanguagePath();
                // If the stored path is "zh-cn" but the URI carries "en", the language is switched
                // and the browser is sent to "/app/zh-cn/member/index.html".
                if (!lang.equals(languagePath)) {
                    userService.changeLanguage(lsetting.getLanguage(),
                            lsetting.getCountry());
                    String contextPath = hrequest.getContextPath();
                    hresponse.sendRedirect(contextPath +   "/" + languagePath + m.group(2));
                    return;
                }
            }
        }

        // Reached by logged-in requests that passed the member permission check and need no
        // language redirect.
        chain.doFilter(request, response);
    }

    /**
     * Reads the JSON-RPC method name from the request body and keeps the body
     * as a request attribute for later handlers.
     */
    private String readRpcMethod(HttpServletRequest hrequest) {
        // Any failure, whether an I/O error, malformed JSON or a missing "method" member, is
        // rethrown as BusinessException with the generic system error message.
        try {
            String charEncoding = hrequest.getCharacterEncoding();
            if (charEncoding == null) {
                charEncoding = "UTF-8";
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(hrequest.getInputStream(), charEncoding));
            CharArrayWriter caw = new CharArrayWriter();
            char[] buf = new char[4096];
            int charsRead = -1;
            // Reads the whole body in 4096-char chunks; the input stream cannot be read again
            // afterwards.
            while ((charsRead = br.read(buf, 0, buf.length)) != -1) {
                caw.write(buf, 0, charsRead);
            }

            String jsonRpcString = caw.toString();

            // set attribute to pass the string
            hrequest.setAttribute("_jabsorb_beenHere", jsonRpcString);

            //parse method
            JSONObject json = new JSONObject(jsonRpcString);
            return json.getString("method");
        } catch (Exception e) {
            throw new BusinessException(Messages
                    .getMessage("common.system.errors"), e);
        }
    }

    /**
     * Maps cookie name to value; with duplicate names the last one in the array wins.
     */
    private Map<String, String> collectCookies(HttpServletRequest hrequest) {
        Cookie[] cookies = hrequest.getCookies();
        Map<String, String> result = new HashMap<String, String>();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                Cookie cookie = cookies[i];
                result.put(cookie.getName(), cookie.getValue());
            }
        }
        return result;
    }

    private void redirectToLogin(HttpServletRequest hrequest,
                                 ServletResponse response, String requestUri) throws IOException {
        String loginPath = RequestContext.current().buildLocalizedPath(null, LOGIN_PAGE);
        // A request under "/i18n" gets a script that replaces the top window location; other
        // requests go through writeRedirect.
        if (requestUri.indexOf("/i18n")!=-1) {
            response.setContentType("application/javascript");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print("window.top.location.replace(\"" + loginPath  + "\");");
        } else {
            writeRedirect(hrequest, response, loginPath);
        }
    }

    /**
     * XMLHttpRequest callers, recognised by the X-Requested-With header, get a JavaScript body;
     * others get an HTML page with no-cache meta tags whose script does the same replace on the
     * top window, which also leaves any enclosing frame.
     */
    private void writeRedirect(HttpServletRequest hrequest,
                               ServletResponse response, String url) throws IOException {
        String xmlHttpRequest = hrequest.getHeader("X-Requested-With");
        if (xmlHttpRequest != null &&  xmlHttpRequest.indexOf("XMLHttpRequest") != -1) {
            response.setContentType("application/javascript");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print("window.top.location.replace(\"" + url + "\");");
        } else {
            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print("<!DOCTYPE html><html><meta charset='utf-8'><meta http-equiv='cache-control' " +
                    "content='max-age=0' /><meta http-equiv='cache-control' content='no-cache' /><meta " +
                    "http-equiv='expires' content='0' /><meta http-equiv='expires' " +
                    "content='Tue, 01 Jan 1980 1:00:00 GMT' /><meta http-equiv='pragma' " +
                    "content='no-cache' /><body><script type='text/javascript'>" +
                    "window.top.location.replace('"+ url +"');</script>" +
                    "</body></html>");
        }
        // Closing the writer commits the response, so nothing more can be written to it.
        response.getWriter().close();
    }

    /**
     * Logged in only if NC_USERNAME is non-blank, the identity setting accepts that name and the
     * current security user is active; the cheap cookie test runs first.
     */
    private boolean isLoggedIn(AppContext ctx, Map<String,String> cookies)
    {
        String username = cookies.get("NC_USERNAME");
        if(username == null || "".equals(username.trim()))
        {
            return false;
        }
        IdentitySetting setting = ctx.getSecurity().getIdentitySetting();
        //valid the identity
        if(!setting.isValidIdentity(username))
        {
            return false;
        }

        IUser user = ctx.getSecurity().getUser();
        if(!user.isActive())
        {
            return false;
        }
        return true;
    }

    private boolean pathMatches(String pattern, String path) {
        // anchored: the context path, an optional language folder, then the pattern
        String pat = "^" + Pattern.quote(RequestContext.current().getRequest().getContextPath())
                + "(/(zh-cn|zh-tw|en))?" + pattern.replaceAll("/\\*", ".*?") + "$";
        Pattern ptn = Pattern.compile(pat);
        Matcher m = ptn.matcher(path);
        if (m.find()) {
            return true;
        }
        return false;
    }

    /**
     * Reads no configuration; the filter keeps no state of its own.
     */
    public void init(FilterConfig fc) {
    }

    public void destroy() {
    }
}
