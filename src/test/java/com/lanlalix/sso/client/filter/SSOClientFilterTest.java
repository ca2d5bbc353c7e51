package com.lanlalix.sso.client.filter;

import static com.lanlalix.sso.client.util.CommonUtil.decodeServiceURI;
import static com.lanlalix.sso.client.util.CommonUtil.decrypto;
import static com.lanlalix.sso.client.util.CommonUtil.encodeServiceURI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.lanlalix.sso.client.CasPage;
import com.lanlalix.sso.client.CurrentLoginUser;
import com.lanlalix.sso.client.Local;
import com.sun.net.httpserver.HttpServer;

public class SSOClientFilterTest {
    private static final String APP = "http://localhost:8080";
    private static final String LOGIN = APP + "/app/login.jsp";
    private static final String LOCAL_LOGIN = APP + "/app/local.jsp";
    private static final String WELCOME = APP + "/app/secure/index.jsp";
    private static final String PAGE = APP + "/app/secure/p.jsp";
    private static HttpServer cas;
    private MockFilterChain chain;

    public static class WrongCode implements Local {
        public String doLocal(ServletRequest request, ServletResponse response) {
            return "false";
        }
    }

    public static class LocalLogin implements Local {
        public String doLocal(ServletRequest request, ServletResponse response) {
            request.setAttribute("localRan", "yes");
            return request.getParameter("next");
        }
    }

    public static class Validate implements Local {
        public String doLocal(ServletRequest request, ServletResponse response) {
            return "{\"valid\":true}";
        }
    }

    @BeforeClass
    public static void startCas() throws Exception {
        cas = CasPage.start();
    }

    @AfterClass
    public static void stopCas() {
        cas.stop(0);
    }

    private SSOClientFilter filter(String... params) throws Exception {
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("casServerUrlPrefix", CasPage.url(cas, "/cas"));
        config.addInitParameter("appServerName", APP);
        config.addInitParameter("appServerLoginUrl", LOGIN);
        config.addInitParameter("appServerWelcomeUrl", WELCOME);
        config.addInitParameter("appServerSecurityResourceRegex", "/app/secure/.*");
        for (int i = 0; i < params.length; i += 2) {
            config.addInitParameter(params[i], params[i + 1]);
        }
        SSOClientFilter filter = new SSOClientFilter();
        filter.init(config);
        return filter;
    }

    private static MockHttpServletRequest request(String method, String uri, String... params) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
        request.setContextPath("/app");
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
            query.append(query.length() == 0 ? "" : "&").append(params[i]).append('=').append(params[i + 1]);
        }
        if (!"POST".equals(method) && query.length() > 0) {
            request.setQueryString(query.toString());
        }
        return request;
    }

    private MockHttpServletResponse run(SSOClientFilter filter, MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        return response;
    }

    private static MockHttpSession loggedIn() {
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("SsoClientCurrentLoginUser", new CurrentLoginUser("alice"));
        session.setAttribute("SsoClientUsername", "alice");
        return session;
    }

    @Test
    public void initBuildsCasUrlsAndDefaultSuffixes() throws Exception {
        SSOClientFilter filter = filter();
        MockHttpServletRequest logout = request("GET", "/app/sso/logout");
        logout.setSession(loggedIn());
        String back = APP + "/app/sso/logout?SsoClientServiceURI=" + encodeServiceURI(LOGIN);
        assertEquals(CasPage.url(cas, "/cas/logout?service=") + URLEncoder.encode(back, "UTF-8"),
                run(filter, logout).getRedirectedUrl());
        assertEquals("{}", run(filter, request("POST", "/app/sso/validate")).getContentAsString());
        assertEquals(LOGIN + "?SsoClientServiceURI=" + encodeServiceURI(WELCOME) + "&errorCode=002",
                run(filter, request("GET", "/app/sso/service", "errorCode", "002")).getRedirectedUrl());
    }

    @Test
    public void protectedPageWithoutUserGoesToSsoLogin() throws Exception {
        MockHttpServletResponse response = run(filter(), request("GET", "/app/secure/p.jsp", "x", "1"));
        assertEquals(APP + "/app/sso/login?SsoClientServiceURI=" + encodeServiceURI(PAGE + "?x=1"), response.getRedirectedUrl());
        assertNull(chain.getRequest());
        response = run(filter("appServerName", null), request("GET", "/app/secure/p.jsp"));
        assertEquals("http://localhost/app/sso/login?SsoClientServiceURI=" + encodeServiceURI("http://localhost/app/secure/p.jsp"),
                response.getRedirectedUrl());
    }

    @Test
    public void loginFormPostKeepsCredentialsAndSendsAesPassword() throws Exception {
        SSOClientFilter filter = filter("crypto", "AES", "appServerLoginUserKey", "loginName",
                "appServerLoginPassKey", "loginPass", "appServerLoginCodeKey", "loginCode");
        MockHttpServletRequest request = request("POST", "/app/secure/p.jsp", "loginName", "alice", "loginPass", "secret", "loginCode", "42");
        String url = run(filter, request).getRedirectedUrl();
        assertEquals("alice", request.getSession().getAttribute("SsoClientUsername"));
        assertEquals("secret", request.getSession().getAttribute("loginPass"));
        String prefix = APP + "/app/sso/login?SsoClientServiceURI=" + encodeServiceURI(PAGE) + "&username=alice&password=";
        assertTrue(url, url.startsWith(prefix + "%7BAES%7D") && url.endsWith("&code=42&renew=true"));
        assertEquals("secret", decrypto(URLDecoder.decode(url.substring(prefix.length(), url.indexOf("&code=")), "UTF-8")));
        url = run(filter(), request("POST", "/app/secure/p.jsp", "username", "alice", "password", "a&b c", "code", "1")).getRedirectedUrl();
        assertTrue(url, url.endsWith("&username=alice&password=a%26b+c&code=1&renew=true"));
    }

    @Test
    public void wrongCaptchaGoesToLocalLoginWithError003() throws Exception {
        SSOClientFilter filter = filter("appServerLocalCodeClass", WrongCode.class.getName(), "appServerLocalLoginUrl", LOCAL_LOGIN);
        MockHttpServletRequest request = request("POST", "/app/secure/p.jsp", "username", "alice", "password", "secret");
        assertEquals(LOCAL_LOGIN + "?errorCode=003", run(filter, request).getRedirectedUrl());
    }

    @Test
    public void casDownSendsToLocalLoginOrAppLoginWithError999() throws Exception {
        String down = CasPage.url(cas, "/other");
        String service = "?SsoClientServiceURI=" + encodeServiceURI(PAGE) + "&errorCode=999";
        assertEquals(LOCAL_LOGIN + service, run(filter("casServerUrlPrefix", down, "appServerLocalLoginUrl", LOCAL_LOGIN),
                request("GET", "/app/secure/p.jsp")).getRedirectedUrl());
        SSOClientFilter withClass = filter("casServerUrlPrefix", down, "appServerLocalLoginClass", LocalLogin.class.getName());
        assertEquals(APP + "/app/offline.jsp", run(withClass, request("GET", "/app/secure/p.jsp", "next", "/app/offline.jsp")).getRedirectedUrl());
        assertEquals(LOGIN + service, run(filter("casServerUrlPrefix", down), request("GET", "/app/secure/p.jsp")).getRedirectedUrl());
        MockHttpServletResponse response = run(filter("casServerUrlPrefix", down, "appServerLoginUrl", ""), request("GET", "/app/secure/p.jsp"));
        assertNull(response.getRedirectedUrl());
        assertTrue(response.getContentAsString().contains("[appServerLoginUrl]"));
    }

    @Test
    public void errorCodeFromCasReturnsToTheRightLoginPage() throws Exception {
        SSOClientFilter filter = filter("appServerSecurityResourceRegex", "/app/.*", "appServerLocalLoginUrl", LOCAL_LOGIN);
        String service = encodeServiceURI(PAGE);
        assertEquals(LOGIN + "?SsoClientServiceURI=" + service + "&errorCode=000",
                run(filter, request("GET", "/app/sso/login", "SsoClientServiceURI", service, "errorCode", "000")).getRedirectedUrl());
        assertEquals(LOCAL_LOGIN + "?SsoClientServiceURI=" + service + "&errorCode=001",
                run(filter, request("GET", "/app/sso/login", "SsoClientServiceURI", service, "errorCode", "001")).getRedirectedUrl());
        String[][] passing = {{"/app/login.jsp", "000"}, {"/app/login.jsp", "001"}, {"/app/local.jsp", "001"}, {"/app/secure/p.jsp", "000"}};
        for (String[] page : passing) {
            assertNull(run(filter, request("GET", page[0], "errorCode", page[1])).getRedirectedUrl());
            assertNotNull(chain.getRequest());
        }
    }

    @Test
    public void backFromCasKeepsTheUserAndReturnsOnlyToThisSite() throws Exception {
        SSOClientFilter filter = filter("appServerLocalLoginClass", LocalLogin.class.getName());
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("name", "Alice ");
        attributes.put("deptName", "Physics");
        MockHttpServletRequest request = request("GET", "/app/sso/login", "SsoClientServiceURI", encodeServiceURI(PAGE));
        request.setRemoteUser("alice");
        request.setUserPrincipal(new AttributePrincipalImpl("alice", attributes));
        assertEquals(PAGE, run(filter, request).getRedirectedUrl());
        CurrentLoginUser user = (CurrentLoginUser) request.getSession().getAttribute("SsoClientCurrentLoginUser");
        assertEquals("alice", user.getLoginUserAccount());
        assertEquals("Alice", user.getLoginUserName());
        assertEquals("Physics", user.getLoginUserOrgName());
        assertEquals("", user.getLoginUserEmail());
        assertEquals("yes", request.getAttribute("localRan"));

        request.setParameter("SsoClientServiceURI", encodeServiceURI("http://localhost:8080.evil.example/x"));
        assertEquals(WELCOME, run(filter, request).getRedirectedUrl());
    }

    @Test
    public void loggedInUserIsPutOnTheRequest() throws Exception {
        MockHttpServletRequest request = request("GET", "/app/secure/p.jsp");
        request.setSession(loggedIn());
        run(filter(), request);
        assertEquals("alice", ((CurrentLoginUser) request.getAttribute("SsoClientCurrentLoginUser")).getLoginUserAccount());
        assertNotNull(chain.getRequest());
        request = request("GET", "/app/secure/p.jsp");
        request.setRemoteUser("alice");
        run(filter(), request);
        assertNotNull(chain.getRequest());
    }

    @Test
    public void logoutClearsTheSessionThenReturnsHome() throws Exception {
        SSOClientFilter filter = filter("appServerLocalLogoutClass", LocalLogin.class.getName());
        String service = encodeServiceURI(PAGE);
        MockHttpServletRequest request = request("GET", "/app/sso/logout", "SsoClientServiceURI", service);
        request.setSession(loggedIn());
        String back = APP + "/app/sso/logout?SsoClientServiceURI=" + service;
        assertEquals(CasPage.url(cas, "/cas/logout?service=") + URLEncoder.encode(back, "UTF-8"), run(filter, request).getRedirectedUrl());
        assertNull(request.getSession().getAttribute("SsoClientCurrentLoginUser"));
        assertNull(request.getSession().getAttribute("SsoClientUsername"));
        assertEquals("yes", request.getAttribute("localRan"));

        assertEquals(PAGE, run(filter, request).getRedirectedUrl());
        assertEquals(LOGIN, run(filter, request("GET", "/app/sso/logout")).getRedirectedUrl());

        request = request("GET", "/app/sso/logout", "SsoClientServiceURI", service);
        request.setSession(loggedIn());
        assertEquals(back, run(filter("casServerUrlPrefix", CasPage.url(cas, "/other")), request).getRedirectedUrl());
    }

    @Test
    public void validateAnswersJsonOnlyToPost() throws Exception {
        MockHttpServletResponse response = run(filter("appServerLocalValidateClass", Validate.class.getName()), request("POST", "/app/sso/validate"));
        assertEquals("{\"valid\":true}", response.getContentAsString());
        assertEquals("application/json;charset=UTF-8", response.getContentType());
        response = run(filter(), request("GET", "/app/sso/validate"));
        assertEquals("", response.getContentAsString());
        assertNull(response.getRedirectedUrl());
        assertNull(chain.getRequest());
    }

    @Test
    public void unprotectedPagePassesThrough() throws Exception {
        MockHttpServletResponse response = run(filter(), request("GET", "/app/public/about.html"));
        assertNull(response.getRedirectedUrl());
        assertNotNull(chain.getRequest());
    }
}
