package com.lanlalix.sso.client.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.lanlalix.sso.client.Local;
import com.lanlalix.sso.client.util.CommonUtil;

public class SSOAuthenticationFilterTest {
    private static final String CAS_LOGIN = "http://localhost:8081/cas/login";
    private static final String APP_LOGIN = "http://localhost:8080/app/login.jsp";
    private static final String SERVICE = "http://localhost:8080/app/sso/login?SsoClientServiceURI=abc";
    private MockFilterChain chain;

    public static class Captcha implements Local {
        public String doLocal(ServletRequest request, ServletResponse response) {
            return String.valueOf("42".equals(request.getParameter("loginCode")));
        }
    }

    private SSOAuthenticationFilter filter(String... params) throws ServletException {
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("casServerLoginUrl", CAS_LOGIN);
        config.addInitParameter("serverName", "http://localhost:8080");
        config.addInitParameter("appServerLoginUrl", APP_LOGIN);
        for (int i = 0; i < params.length; i += 2) {
            config.addInitParameter(params[i], params[i + 1]);
        }
        SSOAuthenticationFilter filter = new SSOAuthenticationFilter();
        filter.init(config);
        return filter;
    }

    private static MockHttpServletRequest request(String query, String... form) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(form.length > 0 ? "POST" : "GET", "/app/sso/login");
        for (int i = 0; i < form.length; i += 2) {
            request.addParameter(form[i], form[i + 1]);
        }
        request.setContextPath("/app");
        request.setQueryString(query);
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            request.addParameter(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return request;
    }

    private String run(SSOAuthenticationFilter filter, MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        return response.getRedirectedUrl();
    }

    private static String service() throws Exception {
        return "service=" + URLEncoder.encode(SERVICE, "UTF-8");
    }

    @Test
    public void initNeedsCasLoginUrlAndLoadsTheNamedClasses() throws Exception {
        String[][] broken = {{"casServerLoginUrl", ""}, {"appServerLocalCodeClass", "no.such.Code"}, {"gatewayStorageClass", "no.such.Storage"}};
        for (String[] param : broken) {
            try {
                filter(param[0], param[1]);
                fail(param[0]);
            } catch (IllegalArgumentException | ServletException expected) {
            }
        }
        filter("appServerLocalCodeClass", Captcha.class.getName(),
                "gatewayStorageClass", "org.jasig.cas.client.authentication.DefaultGatewayResolverImpl");
    }

    @Test
    public void noTicketGoesToCasLogin() throws Exception {
        assertEquals(CAS_LOGIN + "?" + service(), run(filter(), request("SsoClientServiceURI=abc")));
        assertEquals(CAS_LOGIN + "?" + service() + "&renew=true", run(filter("renew", "true"), request("SsoClientServiceURI=abc")));

        SSOAuthenticationFilter gateway = filter("gateway", "true");
        MockHttpServletRequest request = request("SsoClientServiceURI=abc");
        assertEquals(CAS_LOGIN + "?" + service() + "&gateway=true", run(gateway, request));
        assertNull(run(gateway, request));
        assertNotNull(chain.getRequest());
    }

    @Test
    public void appCredentialsAreKeptCheckedAndSentToCas() throws Exception {
        SSOAuthenticationFilter filter = filter("appServerLoginUserKey", "loginName", "appServerLoginPassKey", "loginPass",
                "appServerLoginCodeKey", "loginCode", "appServerLocalCodeClass", Captcha.class.getName());
        MockHttpServletRequest request = request("SsoClientServiceURI=abc", "loginName", "alice", "loginPass", "s 1", "loginCode", "7");
        assertEquals(APP_LOGIN + "?errorCode=003", run(filter, request));
        assertEquals("alice", request.getSession().getAttribute("loginName"));
        assertEquals("s 1", request.getSession().getAttribute(CommonUtil.SESSSION_PASSWORD_KEY));

        request = request("SsoClientServiceURI=abc", "loginName", "alice", "loginPass", "s 1", "loginCode", "42");
        assertEquals(CAS_LOGIN + "?username=alice&password=s+1&" + service() + "&renew=true", run(filter, request));
    }

    @Test
    public void fixedNamesFromClientFilterCarryTheAesPassword() throws Exception {
        SSOAuthenticationFilter filter = filter("appServerLoginUserKey", "loginName", "appServerLoginPassKey", "loginPass");
        String secret = CommonUtil.encrypto("s 1", "AES");
        MockHttpServletRequest request = request("SsoClientServiceURI=abc&username=alice&password=" + secret + "&code=7&renew=true");
        assertEquals(CAS_LOGIN + "?username=alice&password=" + URLEncoder.encode(secret, "UTF-8") + "&" + service() + "&renew=true",
                run(filter, request));
        assertEquals("s 1", request.getSession().getAttribute("loginPass"));
        assertEquals("s 1", request.getSession().getAttribute(CommonUtil.SESSSION_PASSWORD_KEY));
    }

    @Test
    public void assertionTicketOrErrorCodePassOn() throws Exception {
        SSOAuthenticationFilter filter = filter();
        MockHttpServletRequest request = request("SsoClientServiceURI=abc");
        request.getSession().setAttribute(AbstractCasFilter.CONST_CAS_ASSERTION, new AssertionImpl("alice"));
        for (MockHttpServletRequest passing : new MockHttpServletRequest[] {request, request("ticket=ST-1"), request("errorCode=000")}) {
            assertNull(run(filter, passing));
            assertNotNull(chain.getRequest());
        }
    }
}
