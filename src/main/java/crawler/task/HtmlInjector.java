/*
 * Prepares a downloaded page for the crawler: it prefixes a doctype, deletes every script element,
 * and inserts right after the first head tag a base tag plus a small script that returns the given
 * charset and user agent.
 */
package crawler.task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>页面注入代码</p>
 */
public class HtmlInjector {

    /**
     * 注入代码到爬虫下载的页面内容中
     */
    public static String injectCrawlerScript(String content, String charset,
            String userAgent, String pageUrl, String baseHref) {
        content = "<!DOCTYPE html>" + content;
        // The lazy .*? with DOTALL ends each match at the nearest closing script tag, so each
        // script element is removed on its own, including ones whose body spans several lines.
        Pattern script = Pattern.compile(
            "(<\\s*script[^>]*?>.*?</\\s*script[^>]*?>)", Pattern.DOTALL
                | Pattern.CASE_INSENSITIVE);
        content = script.matcher(content).replaceAll("");
        // Only the first head opening tag gets the injection, and a page with no head tag gets
        // none. quoteReplacement keeps any $ or backslash in the values as literal text.
        content = Pattern.compile("(<\\s*head[^>]*?>)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(content)
            .replaceFirst(
                "$1" + Matcher.quoteReplacement("<base href=\"" + baseHref
                    + "\"/>"
                    + "<script>function getNewCrawlerCharset(){return '"
                    + charset + "';};"
                    + "function getNewCrawlerUserAgent(){return '"
                    + userAgent + "';}" + "</script>"));
        return content;
    }

}
