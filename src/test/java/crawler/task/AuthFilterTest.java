/*
 * Drives AuthFilter with mocked servlet objects to pin down its rules: who passes to the chain,
 * which requests get 401, the 590 permission error or a login redirect, which language that
 * redirect uses, what logout clears, and which JSON-RPC bridge MemberJsonRpcServlet picks. Each
 * run makes fresh mocks, so every verify refers to the latest run. Some results are read back from
 * the static RequestContext and UserService state.
 */
package crawler.task;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jabsorb.JSONRPCBridge;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class AuthFilterTest {
	private HttpServletRequest req;
	private HttpServletResponse res;
	private FilterChain chain;

	/** Runs the program's AuthFilter on uri (context /c) with cookies "name=value"; returns what it wrote. */
	private String run(String uri, String body, boolean xhr, Locale locale, String... cookies) throws Exception {
		// Starts or reuses the shared app context before the filter runs.
		TestApp.context();
		req = mock(HttpServletRequest.class);
		res = mock(HttpServletResponse.class);
		chain = mock(FilterChain.class);
		Cookie[] jar = new Cookie[cookies.length];
		for (int i = 0; i < jar.length; i++) {
			// The split is at the first "=" only, so a value may contain "="; "NC_USERNAME= "
			// gives a blank value.
			String[] kv = cookies[i].split("=", 2);
			jar[i] = new Cookie(kv[0], kv[1]);
		}
		when(req.getCookies()).thenReturn(jar);
		when(req.getRequestURI()).thenReturn(uri);
		when(req.getContextPath()).thenReturn("/c");
		when(req.getLocale()).thenReturn(locale);
		when(req.getHeader("X-Requested-With")).thenReturn(xhr ? "XMLHttpRequest" : null);
		when(req.getSession(true)).thenReturn(mock(HttpSession.class));
		ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
		// Serves the body text as the request stream, which the filter reads for JSON-RPC calls.
		when(req.getInputStream()).thenReturn(new ServletInputStream() {
			public int read() { return in.read(); }
			public boolean isFinished() { return in.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) { }
		});
		StringWriter out = new StringWriter();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		when(res.getWriter()).thenReturn(new PrintWriter(out));
		when(res.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) { bytes.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		});
		new AuthFilter().doFilter(req, res, chain);
		// The writer text comes first, then the stream bytes, so the result holds whatever the
		// filter wrote through either one.
		return out + bytes.toString("UTF-8");
	}

	@Test
	void signedInMemberPassesAndOthersAreSentToLogin() throws Exception {
		run("/c/member/viewcode", "", false, Locale.ENGLISH, "NC_USERNAME=admin");
		verify(chain).doFilter(req, res);
		// A request that passes is recorded in RequestContext along with the cookie's username.
		assertSame(req, RequestContext.current().getRequest());
		assertEquals("admin", RequestContext.current().getCookieUsername());

		// A blank username counts as not signed in.
		String page = run("/c/member/viewcode", "", false, Locale.ENGLISH, "NC_USERNAME= ");
		verifyNoInteractions(chain);
		assertTrue(page.startsWith("<!DOCTYPE html>") && page.contains("location.replace('/c/en/login.html')"), page);
	}

	@Test
	void publicPathsAndGuestRpcPassWithoutSignInAndGuestGetsNoMemberObjects() throws Exception {
		// The login page and the context root are among the public paths that need no sign-in.
		for (String uri : new String[] { "/c/static/a.js", "/c/api/data/export", "/c/ping", "/c/JSON-RPC/GUEST", "/c/en/login.html", "/c/" }) {
			run(uri, "", false, Locale.ENGLISH);
			verify(chain).doFilter(req, res);
		}
		// After these runs, RequestContext holds the guest RPC path pattern as the username.
		assertEquals("/JSON-RPC/GUEST/*", RequestContext.current().getUsername());
		HttpServletRequest rpc = mock(HttpServletRequest.class);
		// Successive calls answer /GUEST, /MEMBER/ and then /MEMBER, and the last answer repeats
		// for later calls.
		when(rpc.getPathInfo()).thenReturn("/GUEST", "/MEMBER/", "/MEMBER");
		MemberJsonRpcServlet servlet = new MemberJsonRpcServlet();
		assertSame(JSONRPCBridge.getGlobalBridge(), servlet.findBridge(rpc));
		assertSame(JSONRPCBridge.getGlobalBridge(), servlet.findBridge(rpc));
		// Once the _jabsorb_beenHere attribute is set, the member bridge is chosen.
		when(rpc.getAttribute("_jabsorb_beenHere")).thenReturn("{}");
		assertSame(AppProvider.getInstance().getMemberBridge(), servlet.findBridge(rpc));
	}

	@Test
	void withoutSignInMemberRpcIs401AndPagesRedirectToLoginInTheirLanguage() throws Exception {
		// Member RPC without sign-in gets 401 for the bare, the slash-ended and a deeper path
		// alike.
		for (String uri : new String[] { "/c/JSON-RPC/MEMBER", "/c/JSON-RPC/MEMBER/", "/c/JSON-RPC/MEMBER/static/a" }) {
			run(uri, "{}", false, Locale.ENGLISH);
			verify(res).sendError(401);
			verifyNoInteractions(chain);
		}
		// a public path under /member/ is still guarded; NC_LANG, else the request locale, else the default
		assertTrue(run("/c/member/static/a.js", "", false, Locale.ENGLISH, "NC_LANG=zh_CN")
				.contains("replace('/c/zh-cn/login.html')"));
		assertTrue(run("/c/member/x", "", false, Locale.TRADITIONAL_CHINESE).contains("replace('/c/zh-tw/login.html')"));
		assertTrue(run("/c/member/x", "", false, Locale.FRANCE).contains("replace('/c/en/login.html')"));
		// An NC_LANG value with no login page of its own falls back to English, as the French
		// locale does.
		assertTrue(run("/c/member/x", "", false, Locale.ENGLISH, "NC_LANG=de").contains("replace('/c/en/login.html')"));
		// script form for XMLHttpRequest and /i18n
		assertEquals("window.top.location.replace(\"/c/zh-cn/login.html\");",
				run("/c/member/x", "", true, Locale.ENGLISH, "NC_LANG=zh_CN"));
		assertEquals("window.top.location.replace(\"/c/en/login.html\");", run("/c/member/i18n", "", false, Locale.ENGLISH));
		verifyNoInteractions(chain);
	}

	@Test
	void memberRpcPassesWithPermissionAndIsRefusedWith590Without() throws Exception {
		// A member RPC body with one null parameter.
		String body = "{\"id\":1,\"method\":\"siteTaskAction.query\",\"params\":[null]}";
		run("/c/JSON-RPC/MEMBER", body, false, Locale.ENGLISH, "NC_USERNAME=admin");
		verify(chain).doFilter(req, res);
		// The filter keeps the body it read as a request attribute.
		verify(req).setAttribute("_jabsorb_beenHere", body);
		// The permission flag is static, so the finally block restores it to keep other tests
		// unaffected.
		UserService.setPermissionGranted(false);
		try {
			JSONObject error = new JSONObject(run("/c/JSON-RPC/MEMBER", body, false, Locale.ENGLISH, "NC_USERNAME=admin"))
					.getJSONObject("error");
			assertEquals(590, error.getInt("code"));
			assertEquals("You have no permission for this operation.", error.getString("msg"));
			verifyNoInteractions(chain);
		} finally {
			UserService.setPermissionGranted(true);
		}
	}

	@Test
	void logoutClearsTheSignInCookiesAndRedirectsUp() throws Exception {
		String page = run("/c/Logout", "", false, Locale.ENGLISH, "NC_USERNAME=admin", "NC_AUTH=t", "NC_USER=5");
		ArgumentCaptor<Cookie> cleared = ArgumentCaptor.forClass(Cookie.class);
		// Exactly two cookies are cleared, NC_AUTH then NC_USERNAME, each with max age 0; NC_USER
		// is sent but not cleared.
		verify(res, times(2)).addCookie(cleared.capture());
		assertEquals("NC_AUTH", cleared.getAllValues().get(0).getName());
		assertEquals("NC_USERNAME", cleared.getAllValues().get(1).getName());
		cleared.getAllValues().forEach(c -> assertEquals(0, c.getMaxAge()));
		// After logout the page redirects one level up.
		assertTrue(page.contains("location.replace('../')"), page);
		verifyNoInteractions(chain);
	}

	@Test
	void signedInLanguagePageFollowsNcLang() throws Exception {
		run("/c/en/x.html", "", false, Locale.ENGLISH, "NC_USERNAME=admin", "NC_LANG=zh_CN");
		// A signed-in user on a page of another language is redirected to the same page under the
		// NC_LANG language, zh_CN giving zh-cn.
		verify(res).sendRedirect("/c/zh-cn/x.html");
		verifyNoInteractions(chain);
		run("/c/zh-cn/x.html", "", false, Locale.ENGLISH, "NC_USERNAME=admin", "NC_LANG=zh_CN");
		// When the page is already in the NC_LANG language, the request passes.
		verify(chain).doFilter(req, res);
	}
}
