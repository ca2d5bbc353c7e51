package com.lanlalix.sso.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.lanlalix.sso.client.CasPage;
import com.sun.net.httpserver.HttpServer;

public class CommonUtilTest {

    @Test
    public void aesEncryptsToHexAndDecryptsBack() {
        String secret = CommonUtil.encrypto("pa55+word", "AES");
        assertTrue(secret.matches("\\{AES\\}[0-9a-f]{32}"));
        assertEquals("pa55+word", CommonUtil.decrypto(secret));
        assertEquals("plain", CommonUtil.encrypto("plain", "PLAINTEXT"));
        assertEquals("plain", CommonUtil.decrypto("plain"));
        assertEquals("", CommonUtil.decrypto(null));
    }

    @Test
    public void serviceUriRoundTripsAndNeedsNoEscaping() {
        String uri = "http://localhost:8080/app/secure/a.jsp?q=>>>??&b=~~~";
        String encoded = CommonUtil.encodeServiceURI(uri);
        assertTrue(encoded, encoded.matches("[A-Za-z0-9_-]+"));
        assertEquals(uri, CommonUtil.decodeServiceURI(encoded));
        assertEquals("", CommonUtil.encodeServiceURI(""));
        assertEquals("", CommonUtil.decodeServiceURI(null));
    }

    @Test
    public void casIsAliveOnlyWhenItsLoginPageAnswers() throws Exception {
        HttpServer server = CasPage.start();
        String casLogin = CasPage.url(server, "/cas/login");
        try {
            assertTrue(CommonUtil.isCasAlive("", 1000));
            assertTrue(CommonUtil.isCasAlive(casLogin, 1000));
            assertFalse(CommonUtil.isCasAlive(CasPage.url(server, "/other/login"), 1000));
            assertFalse(CommonUtil.isCasAlive(CasPage.url(server, "/missing"), 1000));
        } finally {
            server.stop(0);
        }
        assertFalse(CommonUtil.isCasAlive(casLogin, 1000));
    }

    @Test
    public void targetUriIsTheServiceUriOrTheWelcomePage() {
        String login = "http://localhost:8080/app/login.jsp";
        String welcome = "http://localhost:8080/app/secure/index.jsp";
        MockHttpServletRequest request = new MockHttpServletRequest();
        assertEquals(welcome, CommonUtil.getTargetURI(request, "", login, welcome));
        request.setParameter(CommonUtil.SERVICE_URI, CommonUtil.encodeServiceURI("http://localhost:8080/app/secure/b.jsp"));
        assertEquals("http://localhost:8080/app/secure/b.jsp", CommonUtil.getTargetURI(request, "", login, welcome));
        request.setParameter(CommonUtil.SERVICE_URI, CommonUtil.encodeServiceURI(login + "?x=1"));
        assertEquals(welcome, CommonUtil.getTargetURI(request, "", login, welcome));
    }
}
