package com.lanlalix.sso.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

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

    @Test(timeout = 10000)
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
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            assertFalse(CommonUtil.isCasAlive("http://127.0.0.1:" + silent.getLocalPort() + "/cas/login", 500));
        }
    }

    @Test
    public void targetUriIsTheServiceUriOrTheWelcomePage() {
        String login = "http://localhost:8080/app/login.jsp";
        String welcome = "http://localhost:8080/app/secure/index.jsp";
        MockHttpServletRequest request = new MockHttpServletRequest();
        String app = "http://localhost:8080";
        assertEquals(welcome, CommonUtil.getTargetURI(request, app, login, welcome));
        request.setParameter(CommonUtil.SERVICE_URI, CommonUtil.encodeServiceURI("http://localhost:8080/app/secure/b.jsp"));
        assertEquals("http://localhost:8080/app/secure/b.jsp", CommonUtil.getTargetURI(request, app, login, welcome));
        request.setParameter(CommonUtil.SERVICE_URI, CommonUtil.encodeServiceURI(login + "?x=1"));
        assertEquals(welcome, CommonUtil.getTargetURI(request, app, login, welcome));
        request.setParameter(CommonUtil.SERVICE_URI, CommonUtil.encodeServiceURI("http://example.org/b.jsp"));
        assertEquals(welcome, CommonUtil.getTargetURI(request, app, login, welcome));
    }
}
