/*
 * Connects a servlet web application to a CAS single sign-on server and to optional local login,
 * logout, validation and code-check handlers. init reads the filter parameters once and fills in
 * defaults, and those fields then stay fixed for all requests. doFilter dispatches each request by
 * path suffix: the validate suffix goes to doValidate, the logout suffix goes to doLogout, and all
 * other requests look for a CurrentLoginUser in the session under "SsoClientCurrentLoginUser". A
 * request without that entry is passed on, redirected to CAS, redirected to a configured login
 * page or to a URL returned by a Local handler, or, on the login suffix with a container remote
 * user, handed to doLogin, which stores the user in the session. Handler classes are loaded by
 * name on each use, and return targets taken from the service parameter in doFilter, doLogin and
 * doLogout are first checked by localServiceURI.
 */
package com.lanlalix.sso.client.filter;

import com.lanlalix.sso.client.CurrentLoginUser;
import com.lanlalix.sso.client.Local;

import static com.lanlalix.sso.client.util.CommonUtil.CURRENT_URI;
import static com.lanlalix.sso.client.util.CommonUtil.SERVICE_URI;
import static com.lanlalix.sso.client.util.CommonUtil.SESSSION_PASSWORD_KEY;
import static com.lanlalix.sso.client.util.CommonUtil.SESSSION_USERNAME_KEY;
import static com.lanlalix.sso.client.util.CommonUtil.decodeServiceURI;
import static com.lanlalix.sso.client.util.CommonUtil.encodeServiceURI;
import static com.lanlalix.sso.client.util.CommonUtil.encrypto;
import static com.lanlalix.sso.client.util.CommonUtil.isBlank;
import static com.lanlalix.sso.client.util.CommonUtil.isCasAlive;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.authentication.AttributePrincipal;

/**
 * 登录过滤器.
 */
public class SSOClientFilter implements Filter {
    /**
     * Commons Logging logger used only for the begin and end debug traces; the extra output
     * switched on by the debug flag goes to System.out instead.
     */
    private static final Log log = LogFactory.getLog(SSOClientFilter.class);
    /**
     * CAS base URL. When it is set, init makes it end with "/" and builds the status, login and
     * logout URLs from it for any of those left blank.
     */
    private String casServerUrlPrefix;
    // 检测 CAS 是否有效
    private String casServerStatusUrl;
    // CAS 登录路径, 本例是 https://hostname:8443/cas/login
    private String casServerLoginUrl;
    // CAS 退出路径, https://hostname:8443/cas/logout
    private String casServerLogoutUrl;
    // 检测 CAS 是否有效超时时间
    private int casServerTimeout;
    // 应用登录路径
    private String appServerLoginUrl;
    // 应用本地登录页地址
    private String appServerLocalLoginUrl;
    // 应用欢迎页路径
    private String appServerWelcomeUrl;
    // 此应用的 URL, 本例是 http://abc.example 或 http://localhost:8080/abc
    private String appServerName;
    // 登录名参数
    private String appServerLoginUserKey;
    // 密码参数
    private String appServerLoginPassKey;
    // 验证码参数
    private String appServerLoginCodeKey;
    //本地验证码检测类名
    private String appServerLocalCodeClass;
    //本地登录处理类名
    private String appServerLocalLoginClass;
    //本地登出处理类名
    private String appServerLocalLogoutClass;
    //本地认证处理类名
    private String appServerLocalValidateClass;
    // 安全资源正则表达式
    private String appServerSecurityResourceRegex;
    // 应用登录路径后缀
    private String appServerLoginUrlSuffix;
    // 应用退出路径后缀
    private String appServerLogoutUrlSuffix;
    // 应用认证路径后缀
    private String appServerValidateUrlSuffix;
    // 应用服务路径后缀
    private String appServerServiceUrlSuffix;
    // 密码密文模式
    private String crypto = "PLAINTEXT";
    // 是否开启调试模式
    private boolean debug = false;

    /**
     * Runs once before any request, so every field below is final configuration in practice. Blank
     * parameters fall back to defaults ("username", "password", "code", the /sso/... suffixes,
     * PLAINTEXT). A casServerTimeout that is not an integer makes Integer.parseInt throw
     * NumberFormatException and stops init.
     */
    public void init(FilterConfig fConfig) throws ServletException {
        // 基础路径
        this.casServerUrlPrefix = fConfig.getInitParameter("casServerUrlPrefix");
        // 检测 CAS 是否有效
        this.casServerStatusUrl = fConfig.getInitParameter("casServerStatusUrl");
        // CAS 登录路径, 本例是 https://hostname:8443/cas/login
        this.casServerLoginUrl = fConfig.getInitParameter("casServerLoginUrl");
        // CAS 退出路径, https://hostname:8443/cas/logout
        this.casServerLogoutUrl = fConfig.getInitParameter("casServerLogoutUrl");
        // 如果CAS URL为空,不判断CAS状态
        if (isBlank(casServerUrlPrefix)) {
            // With no prefix only the login URL is cleared, even if it was given explicitly; the
            // status and logout URLs keep whatever their own parameters held, which may be null.
            this.casServerLoginUrl = null;
        } else {
            casServerUrlPrefix = casServerUrlPrefix.endsWith("/") ? casServerUrlPrefix : casServerUrlPrefix + "/";
            // 检测 CAS 是否有效
            casServerStatusUrl = isBlank(casServerStatusUrl) ? (casServerUrlPrefix + "login") : casServerStatusUrl;
            // CAS 登录路径, 本例是 https://hostname:8443/cas/login
            casServerLoginUrl = isBlank(casServerLoginUrl) ? (casServerUrlPrefix + "login") : casServerLoginUrl;
            // CAS 退出路径, https://hostname:8443/cas/logout
            casServerLogoutUrl = isBlank(casServerLogoutUrl) ? (casServerUrlPrefix + "logout") : casServerLogoutUrl;
        }
        // 检测 CAS 是否有效超时时间
        String casTimeout = fConfig.getInitParameter("casServerTimeout");
        // A blank value means 0. The number is only passed to isCasAlive together with
        // casServerStatusUrl, on unauthenticated secure requests and on logout.
        this.casServerTimeout = isBlank(casTimeout) ? 0 : Integer.parseInt(casTimeout);
        // 此应用的 URL, 本例是 http://abc.example 或 http://localhost:8080/abc
        this.appServerName = fConfig.getInitParameter("appServerName");
        this.appServerName = appServerName != null && appServerName.endsWith("/") ? appServerName.substring(0, appServerName.length() - 1)
            : appServerName;
        // 登录名参数
        this.appServerLoginUserKey = fConfig.getInitParameter("appServerLoginUserKey");
        // 密码参数
        this.appServerLoginPassKey = fConfig.getInitParameter("appServerLoginPassKey");
        this.appServerLoginCodeKey = fConfig.getInitParameter("appServerLoginCodeKey");
        // These names choose which request parameters doFilter reads as credentials and which
        // session keys it stores them under, so doLogout has to use the same fields to remove
        // them.
        this.appServerLoginUserKey = isBlank(appServerLoginUserKey) ? "username" : appServerLoginUserKey;
        this.appServerLoginPassKey = isBlank(appServerLoginPassKey) ? "password" : appServerLoginPassKey;
        this.appServerLoginCodeKey = isBlank(appServerLoginCodeKey) ? "code" : appServerLoginCodeKey;
        // 应用登录路径
        this.appServerLoginUrl = fConfig.getInitParameter("appServerLoginUrl");
        // 应用本地登录页地址
        this.appServerLocalLoginUrl = fConfig.getInitParameter("appServerLocalLoginUrl");
        // 应用欢迎页路径
        this.appServerWelcomeUrl = fConfig.getInitParameter("appServerWelcomeUrl");
        //本地验证码检测类
        this.appServerLocalCodeClass = fConfig.getInitParameter("appServerLocalCodeClass");
        //本地登录处理类
        this.appServerLocalLoginClass = fConfig.getInitParameter("appServerLocalLoginClass");
        //本地登出处理类
        this.appServerLocalLogoutClass = fConfig.getInitParameter("appServerLocalLogoutClass");
        //本地认证处理类
        this.appServerLocalValidateClass = fConfig.getInitParameter("appServerLocalValidateClass");
        // 安全资源正则表达式
        this.appServerSecurityResourceRegex = fConfig.getInitParameter("appServerSecurityResourceRegex");
        // 应用登录路径后缀
        this.appServerLoginUrlSuffix = fConfig.getInitParameter("appServerLoginUrlSuffix");
        // 应用退出路径后缀
        this.appServerLogoutUrlSuffix = fConfig.getInitParameter("appServerLogoutUrlSuffix");
        // 应用认证路径后缀
        this.appServerValidateUrlSuffix = fConfig.getInitParameter("appServerValidateUrlSuffix");
        // 应用服务路径后缀
        this.appServerServiceUrlSuffix = fConfig.getInitParameter("appServerServiceUrlSuffix");
        // The suffixes are matched with endsWith against the request path, so "/abc/sso/login" and
        // "/other/sso/login" both count as the login path under the default.
        this.appServerLoginUrlSuffix = isBlank(appServerLoginUrlSuffix) ? "/sso/login" : appServerLoginUrlSuffix;
        this.appServerLogoutUrlSuffix = isBlank(appServerLogoutUrlSuffix) ? "/sso/logout" : appServerLogoutUrlSuffix;
        this.appServerValidateUrlSuffix = isBlank(appServerValidateUrlSuffix) ? "/sso/validate" : appServerValidateUrlSuffix;
        this.appServerServiceUrlSuffix = isBlank(appServerServiceUrlSuffix) ? "/sso/service" : appServerServiceUrlSuffix;
        // 密码密文模式
        this.crypto = fConfig.getInitParameter("crypto");
        // Mode passed to encrypto when a username and password are forwarded to the CAS login
        // redirect. Any blank value, including a missing parameter, becomes PLAINTEXT.
        this.crypto = isBlank(crypto) ? "PLAINTEXT" : crypto;
        // 是否开启调试模式
        this.debug = "true".equals(fConfig.getInitParameter("debug"));
    }

    /**
     * Nothing to release: the filter holds only configuration strings, and handler instances are
     * created and dropped within each request.
     */
    public void destroy() { }

    /**
     * Order matters. Validate and logout run before any session lookup and both end the request,
     * so those suffixes never reach the login logic. Every remaining path ends in exactly one of
     * three ways: chain.doFilter, a redirect, or a plain-text configuration error.
     */
    public void doFilter(ServletRequest request,
                         ServletResponse response,
                         FilterChain chain) throws IOException,
            ServletException {
        log.debug("Begin CheckLoginFilter");
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // The P3P compact policy header is set before any branching, so redirects and error texts
        // carry it too.
        httpResponse.setHeader("P3P",
                               "CP=\"CURa ADMa DEVa PSAo PSDo OUR BUS UNI PUR" + " INT DEM STA PRE COM NAV OTC NOI DSP COR\"");
        // 当前路由 URI
        String requestURI = httpRequest.getRequestURI();
        // 当前参数
        String queryString = httpRequest.getQueryString();
        // 过滤 Jsession, 避免指向 context
        String filterURI = requestURI;
        // Cuts off a ";jsessionid=..." path parameter in any letter case so that suffix checks
        // still match. Example: "/abc/sso/login;jsessionid=A1" gives "/abc/sso/login". The test is
        // > 0, so a match at index 0 is left as it is.
        if(requestURI.toLowerCase().indexOf(";jsessionid")>0){
            filterURI=requestURI.substring(0,requestURI.toLowerCase().indexOf(";jsessionid"));
        }
        //获取协议
        String protocol = httpRequest.getScheme().toUpperCase();
        // 当前服务器
        String serverName = httpRequest.getServerName();
        // 当前服务器端口
        String serverPort = String.valueOf(httpRequest.getServerPort());
        // 当前Context
        String contextPath = httpRequest.getContextPath();
        // 当前Servlet
        String servletPath = httpRequest.getServletPath();
        // serverUrl
        String serverUri = (protocol.startsWith("HTTPS") ? "https" : "http") + "://" + serverName
                           + (serverPort.equals("80") ? "" : (":" + serverPort));
        serverUri = isBlank(appServerName) ? serverUri : appServerName;
        // 请求URL
        String requestUrl = serverUri + requestURI;
        // Filled in by the unauthenticated branches below and sent once by the single sendRedirect
        // after them. Branches that return earlier leave it unused.
        String urlToRedirectTo = "";
        // Debug output goes to standard output, not to the logger, so it appears even when Commons
        // Logging is set above debug level.
        if (debug) {
            System.out.println("requestURI====" + requestURI);
            System.out.println("queryString====" + queryString);
            System.out.println("filterURI====" + filterURI);
            System.out.println("protocol====" + protocol);
            System.out.println("serverName====" + serverName);
            System.out.println("serverPort====" + serverPort);
            System.out.println("contextPath====" + contextPath);
            System.out.println("servletPath====" + servletPath);
            System.out.println("serverUri====" + serverUri);
        }
        // 统一认证验证逻辑
        if (filterURI.endsWith(appServerValidateUrlSuffix)) {
            log.debug("Begin Validate");
            // doValidate returns true on both of its paths, so a request ending in the validate
            // suffix never reaches the logout or login code.
            boolean doRedirect = doValidate(request, response, chain);
            log.debug("End Validate");
            if (doRedirect) {
                return;
            }
        }
        // 统一退出逻辑
        if (filterURI.endsWith(appServerLogoutUrlSuffix)) {
            log.debug("Begin Logout");
            // doLogout also returns true on both of its paths, so a logout-suffix request always
            // ends here with a redirect.
            boolean doRedirect = doLogout(request, response, chain);
            log.debug("End Logout");
            if (doRedirect) {
                return;
            }
        }
        // 取出 Session 中用户登录信息
        log.debug("Begin Login");
        // getSession() creates a session when none exists, so every request that reaches the login
        // logic ends up with one.
        HttpSession httpSession = httpRequest.getSession();
        CurrentLoginUser currentLoginUser = null;
        // Credentials are read from the parameters of any request, not only from requests to the
        // login path, and a non-blank pair changes the flow below.
        String user = httpRequest.getParameter(this.appServerLoginUserKey);
        String pass = httpRequest.getParameter(this.appServerLoginPassKey);
        String code = httpRequest.getParameter(this.appServerLoginCodeKey);
        // 如果请求不包含用户或密码
        if (isBlank(user) || isBlank(pass)) {
            // 如果不是登录路径，则从Session获取用户登录信息
            if(!requestURI.endsWith(appServerLoginUrlSuffix)){
                // The session user is consulted only when no credentials were sent and the URI
                // does not end with the login suffix. A login-suffix request therefore always goes
                // through the remote-user check and, if one is present, through doLogin again. The
                // test uses the raw requestURI, so a ";jsessionid" segment prevents the match.
                currentLoginUser = (CurrentLoginUser)httpSession.getAttribute("SsoClientCurrentLoginUser");
            }
        } else {
            // 检测验证码是否正确
            if(!isBlank(appServerLocalCodeClass)){
                try {
                    // The code-check handler is created fresh per request. A non-null result other
                    // than "true" redirects with errorCode=003, to the local login page or else to
                    // appServerLoginUrl. A null result, "true", or a class that cannot be loaded
                    // or instantiated lets the login continue.
                    Local local = (Local)Class.forName(appServerLocalCodeClass).newInstance();
                    String ret = local.doLocal(request, response);
                    if(ret!=null){
                        if(!ret.equals("true")){
                            httpResponse.sendRedirect((isBlank(appServerLocalLoginUrl) ? appServerLoginUrl : appServerLocalLoginUrl) + "?errorCode=003");
                            return;
                        }
                    }
                } catch (InstantiationException ex) {
                } catch (IllegalAccessException ex) {
                } catch (ClassNotFoundException ex) {
                }
            }
        }
        // 检测用户信息
        if (currentLoginUser == null) {
            // A CAS login is assumed only when no credentials were posted and the container
            // reports a remote user. Posted credentials always force the unauthenticated path,
            // even if a remote user exists.
            boolean isCASLogin=false;
            if (isBlank(user) || isBlank(pass)) {
                // 不包含用户和密码
                String loginUserAccount = httpRequest.getRemoteUser();
                if (isBlank(loginUserAccount)) {
                    // 用户没登录
                    isCASLogin = false;
                } else {
                    isCASLogin = true;
                }
            } else {
               // The posted values are kept in the session under the configured parameter names
               // and under the two CommonUtil keys. doLogout removes the user and password entries
               // under both sets of keys; the code entry is not among them.
               httpSession.setAttribute(this.appServerLoginCodeKey, code);
               httpSession.setAttribute(this.appServerLoginUserKey, user);
               httpSession.setAttribute(this.appServerLoginPassKey, pass);
               httpSession.setAttribute(SESSSION_USERNAME_KEY, user);
               httpSession.setAttribute(SESSSION_PASSWORD_KEY, pass);
               isCASLogin = false;
            }
            // 没登录去登录
            if (!isCASLogin) {
                // The errorCode parameter chooses the branch: blank means a first attempt, "000"
                // has its own handling, and any other value is treated as a failed attempt. The
                // 003 and 999 values produced by this filter land in that last branch on the next
                // request.
                String errorCode = httpRequest.getParameter("errorCode");
                log.debug("Begin SSO Login");
                // The pattern is compiled on every request and matches() needs the whole
                // requestURI to match. Example: with "/abc/admin/.*", "/abc/admin/list" is a
                // secure resource and "/abc/home" is not.
                Pattern pattern = Pattern.compile(appServerSecurityResourceRegex);
                Matcher matcher = pattern.matcher(requestURI);
                if (matcher.matches()) {
                    if (isBlank(errorCode)) {
                        // 取出应用回跳页面
                        String serviceURI = localServiceURI(httpRequest.getParameter(SERVICE_URI), serverUri);
                        // 当前请求URI有效
                        String currentURI = requestUrl.equals(this.appServerLoginUrl) ? appServerWelcomeUrl
                                : requestUrl;
                        currentURI = currentURI +
                             (isBlank(queryString) ? "" : ("?" + queryString));
                        // 选择回跳页面
                        String loginOkURI = isBlank(serviceURI) ? currentURI : serviceURI;
                        // 检测统一登录是否有效
                        boolean isCasAlive = isCasAlive(this.casServerStatusUrl, this.casServerTimeout);
                        if (isCasAlive) {
                            // 统一登录有效
                            // 回跳地址要保护
                            serviceURI = encodeServiceURI(loginOkURI);
                            urlToRedirectTo = serverUri + contextPath +
                                                         appServerLoginUrlSuffix + "?" + SERVICE_URI +
                                                         "=" + serviceURI;
                            // 如果请求带有用户和密码，附加加密后的密码
                            if (!isBlank(user) && !isBlank(pass)) {
                                // 设置登录时用的用户名、密码
                                String encryptoPass = encrypto(pass, this.crypto);
                                // When credentials were posted they travel on the redirect: the
                                // username is URL-encoded as given, the password goes through
                                // encrypto under the configured mode first, and renew=true is
                                // added.
                                urlToRedirectTo = urlToRedirectTo + "&username=" + URLEncoder.encode(user, "UTF-8") + "&password=" +
                                                       URLEncoder.encode(encryptoPass, "UTF-8") + "&code=" + URLEncoder.encode(String.valueOf(code), "UTF-8") + "&renew=true";
                            }
                            // 登录
                            httpResponse.sendRedirect(urlToRedirectTo);
                            return;
                        } else {
                            // 统一登录不可用
                            // 检查本地登录地址是否配置
                            if (isBlank(appServerLocalLoginUrl)) {
                                // If CAS is unavailable the fallbacks are tried in this order:
                                // appServerLocalLoginUrl, then the local login handler, then
                                // appServerLoginUrl, and finally a configuration error text if all
                                // three are blank.
                                if(isBlank(appServerLocalLoginClass)){
                                    if(isBlank(appServerLoginUrl)){
                                        // The error is written as the response body with no
                                        // redirect, which is why this branch returns before the
                                        // shared sendRedirect.
                                        String filterError = "请配置过滤器[com.lanlalix.sso.client.filter.SSOClientFilter]参数[appServerLoginUrl]";
                                        httpResponse.setContentType("text/html;charset=UTF-8");
                                        httpResponse.getWriter().print(filterError);
                                        return;
                                    }else{
                                        serviceURI = encodeServiceURI(loginOkURI);
                                        urlToRedirectTo = appServerLoginUrl + (appServerLoginUrl.indexOf("?") != -1 ? "&" : "?") + SERVICE_URI + "=" + serviceURI +
                                            "&" + "errorCode=999";
                                    }
                                }else{
                                    // 检查本地登录处理类是否配置
                                    // 转向本地登录，进行本地账户密码自动登录，返回要登录的地址
                                    String localUrl = "";
                                    try {
                                        Local local = (Local)Class.forName(appServerLocalLoginClass).newInstance();
                                        localUrl = local.doLocal(request, response);
                                    } catch (InstantiationException ex) {
                                    } catch (IllegalAccessException ex) {
                                    } catch (ClassNotFoundException ex) {
                                    }
                                    // A blank handler result falls back to loginOkURI. A result
                                    // without an http or https scheme is treated as
                                    // server-relative, so "/abc/home" becomes serverUri +
                                    // "/abc/home". Absolute URLs are used unchanged.
                                    urlToRedirectTo = isBlank(localUrl) ? loginOkURI : ((!localUrl.startsWith("http://")&&!localUrl.startsWith("https://")) ? (serverUri + localUrl) : localUrl);
                                }
                            } else {
                                // 继续登录本地登录地址
                                // 回跳地址要保护
                                serviceURI = encodeServiceURI(loginOkURI);
                                // The local login page receives the encoded return target and
                                // errorCode=999, the same shape used for appServerLoginUrl above.
                                urlToRedirectTo = appServerLocalLoginUrl + (appServerLocalLoginUrl.indexOf("?") != -1 ? "&" : "?")+ SERVICE_URI + "=" + serviceURI +
                                    "&" + "errorCode=999";
                            }
                        }
                    } else if (errorCode.equals("000")) {
                        // The configured login URL is passed through for code "000" so that the
                        // login page itself can be shown instead of being redirected again.
                        if (requestUrl.equals(this.appServerLoginUrl)) {
                            chain.doFilter(request, response);
                            return;
                        }
                        // For "000", only the login and service suffixes are redirected back to
                        // the login page; other secure paths carrying errorCode=000 go to the
                        // chain below without a session user.
                        if (filterURI.endsWith(appServerLoginUrlSuffix)||filterURI.endsWith(appServerServiceUrlSuffix)) {
                            // 登录失败要回到登录页
                            // 检查统一登录地址是否配置
                            if (isBlank(appServerLoginUrl)) {
                                String filterError = "请配置过滤器[com.lanlalix.sso.client.filter.SSOClientFilter]参数[appServerLoginUrl]";
                                httpResponse.setContentType("text/html;charset=UTF-8");
                                httpResponse.getWriter().print(filterError);
                                return;
                            }
                            // The service parameter arrives encoded, so it is decoded, checked by
                            // localServiceURI, replaced by the welcome page if blank, and encoded
                            // again before it is appended.
                            String serviceURI = httpRequest.getParameter(SERVICE_URI);
                            serviceURI = localServiceURI(decodeServiceURI(serviceURI), serverUri);
                            // 回跳页面保护
                            serviceURI = isBlank(serviceURI) ? appServerWelcomeUrl : serviceURI;
                            serviceURI = encodeServiceURI(serviceURI);
                            urlToRedirectTo = appServerLoginUrl + (appServerLoginUrl.indexOf("?") != -1 ? "&" : "?") + SERVICE_URI + "=" + serviceURI +
                                "&" + "errorCode=" + errorCode;
                        } else {
                            chain.doFilter(request, response);
                            return;
                        }
                    } else {
                        // 验证失败
                        if (requestUrl.equals(this.appServerLoginUrl)) {
                            chain.doFilter(request, response);
                            return;
                        }
                        if (requestUrl.equals(this.appServerLocalLoginUrl)) {
                            chain.doFilter(request, response);
                            return;
                        }
                        // On the login or service suffix, a failed attempt goes back to the login
                        // target with the same errorCode, using the same local-page, handler and
                        // login-URL order as the CAS-down case.
                        if (filterURI.endsWith(appServerLoginUrlSuffix)||filterURI.endsWith(appServerServiceUrlSuffix)) {
                            // 登录失败要回到登录页
                            // 检查本地登录地址是否配置
                            if (isBlank(appServerLocalLoginUrl)) {
                                if(isBlank(appServerLocalLoginClass)){
                                    if(isBlank(appServerLoginUrl)){
                                        String filterError = "请配置过滤器[com.lanlalix.sso.client.filter.SSOClientFilter]参数[appServerLoginUrl]";
                                        httpResponse.setContentType("text/html;charset=UTF-8");
                                        httpResponse.getWriter().print(filterError);
                                        return;
                                    }else{
                                        String serviceURI = httpRequest.getParameter(SERVICE_URI);
                                        serviceURI = localServiceURI(decodeServiceURI(serviceURI), serverUri);
                                        // 回跳页面保护
                                        serviceURI = isBlank(serviceURI) ? appServerWelcomeUrl : serviceURI;
                                        serviceURI = encodeServiceURI(serviceURI);
                                        urlToRedirectTo = appServerLoginUrl + (appServerLoginUrl.indexOf("?") != -1 ? "&" : "?") + SERVICE_URI + "=" + URLEncoder.encode(serviceURI,"UTF-8") +
                                            "&" + "errorCode=" + errorCode;
                                    }
                                }else{
                                    // 检查本地登录处理类是否配置
                                    // 转向本地登录，进行本地账户密码自动登录，返回要登录的地址
                                    String localUrl = "";
                                    try {
                                        Local local = (Local)Class.forName(appServerLocalLoginClass).newInstance();
                                        localUrl = local.doLocal(request, response);
                                    } catch (InstantiationException ex) {
                                    } catch (IllegalAccessException ex) {
                                    } catch (ClassNotFoundException ex) {
                                    }
                                    
                                    String serviceURI = httpRequest.getParameter(SERVICE_URI);
                                    serviceURI = localServiceURI(decodeServiceURI(serviceURI), serverUri);
                                    // 回跳页面保护
                                    serviceURI = isBlank(serviceURI) ? appServerWelcomeUrl : serviceURI;
                                    // The handler result replaces the return target when it is not
                                    // blank; relative results are prefixed with serverUri in the
                                    // same way as above.
                                    urlToRedirectTo = isBlank(localUrl) ? serviceURI : ((!localUrl.startsWith("http://")&&!localUrl.startsWith("https://")) ? (serverUri + localUrl) : localUrl);
                                }
                            } else {
                                // 继续登录本地登录地址
                                String serviceURI = httpRequest.getParameter(SERVICE_URI);
                                serviceURI = localServiceURI(decodeServiceURI(serviceURI), serverUri);
                                // 回跳页面保护
                                serviceURI = isBlank(serviceURI) ? appServerWelcomeUrl : serviceURI;
                                serviceURI = encodeServiceURI(serviceURI);
                                urlToRedirectTo = appServerLocalLoginUrl + (appServerLocalLoginUrl.indexOf("?") != -1 ? "&" : "?") + SERVICE_URI + "=" + serviceURI +
                                    "&" + "errorCode=" + errorCode;
                            }
                        } else {
                            // Other secure paths with a non-"000" error code are redirected
                            // through the same three fallbacks, so the failed-attempt code travels
                            // on to whichever login target is chosen.
                            if (isBlank(appServerLocalLoginUrl)) {
                                if(isBlank(appServerLocalLoginClass)){
                                    if(isBlank(appServerLoginUrl)){
                                        String filterError = "请配置过滤器[com.lanlalix.sso.client.filter.SSOClientFilter]参数[appServerLoginUrl]";
                                        httpResponse.setContentType("text/html;charset=UTF-8");
                                        httpResponse.getWriter().print(filterError);
                                        return;
                                    }else{
                                        String serviceURI = httpRequest.getParameter(SERVICE_URI);
                                        serviceURI = localServiceURI(decodeServiceURI(serviceURI), serverUri);
                                        // 回跳页面保护
                                        serviceURI = isBlank(serviceURI) ? appServerWelcomeUrl : serviceURI;
                                        serviceURI = encodeServiceURI(serviceURI);
                                        urlToRedirectTo = appServerLoginUrl + (appServerLoginUrl.indexOf("?") != -1 ? "&" : "?") + SERVICE_URI + "=" + URLEncoder.encode(serviceURI,"UTF-8") +
                                            "&" + "errorCode=" + errorCode;
                                    }
                                }else{
                                    // 检查本地登录处理类是否配置
                                    // 转向本地登录，进行本地账户密码自动登录，返回要登录的地址
                                    String localUrl = "";
                                    try {
                                        Local local = (Local)Class.forName(appServerLocalLoginClass).newInstance();
                                        localUrl = local.doLocal(request, response);
                                    } catch (InstantiationException ex) {
                                    } catch (IllegalAccessException ex) {
                                    } catch (ClassNotFoundException ex) {
                                    }
                                    
                                    String serviceURI = httpRequest.getParameter(SERVICE_URI);
                                    serviceURI = localServiceURI(decodeServiceURI(serviceURI), serverUri);
                                    // 回跳页面保护
                                    serviceURI = isBlank(serviceURI) ? appServerWelcomeUrl : serviceURI;
                                    urlToRedirectTo = isBlank(localUrl) ? serviceURI : ((!localUrl.startsWith("http://")&&!localUrl.startsWith("https://")) ? (serverUri + localUrl) : localUrl);
                                }
                            } else {
                                // 继续登录本地登录地址
                                String serviceURI = httpRequest.getParameter(SERVICE_URI);
                                serviceURI = localServiceURI(decodeServiceURI(serviceURI), serverUri);
                                // 回跳页面保护
                                serviceURI = isBlank(serviceURI) ? appServerWelcomeUrl : serviceURI;
                                serviceURI = encodeServiceURI(serviceURI);
                                urlToRedirectTo = appServerLocalLoginUrl + (appServerLocalLoginUrl.indexOf("?") != -1 ? "&" : "?") + SERVICE_URI + "=" + serviceURI +
                                    "&" + "errorCode=" + errorCode;
                            }
                        }
                    }

                    // 否则不是安全资源，直接过
                } else {
                    // Even outside the secure regex, the login and service suffixes are not passed
                    // through. They are sent to a login target, using the same fallbacks and the
                    // incoming errorCode.
                    if (filterURI.endsWith(appServerLoginUrlSuffix) || filterURI.endsWith(appServerServiceUrlSuffix)) {
                        // 检查本地登录地址是否配置
                        if (isBlank(appServerLocalLoginUrl)) {
                            if(isBlank(appServerLocalLoginClass)){
                                if(isBlank(appServerLoginUrl)){
                                    String filterError = "请配置过滤器[com.lanlalix.sso.client.filter.SSOClientFilter]参数[appServerLoginUrl]";
                                    httpResponse.setContentType("text/html;charset=UTF-8");
                                    httpResponse.getWriter().print(filterError);
                                    return;
                                }else{
                                    String serviceURI = httpRequest.getParameter(SERVICE_URI);
                                    serviceURI = localServiceURI(decodeServiceURI(serviceURI), serverUri);
                                    // 回跳页面保护
                                    serviceURI = isBlank(serviceURI) ? appServerWelcomeUrl : serviceURI;
                                    serviceURI = encodeServiceURI(serviceURI);
                                    urlToRedirectTo = appServerLoginUrl + (appServerLoginUrl.indexOf("?") != -1 ? "&" : "?") + SERVICE_URI + "=" + URLEncoder.encode(serviceURI,"UTF-8") +
                                        "&" + "errorCode=" + errorCode;
                                }
                            }else{
                                // 检查本地登录处理类是否配置
                                // 转向本地登录，进行本地账户密码自动登录，返回要登录的地址
                                String localUrl = "";
                                try {
                                    Local local = (Local)Class.forName(appServerLocalLoginClass).newInstance();
                                    localUrl = local.doLocal(request, response);
                                } catch (InstantiationException ex) {
                                } catch (IllegalAccessException ex) {
                                } catch (ClassNotFoundException ex) {
                                }
                                
                                String serviceURI = httpRequest.getParameter(SERVICE_URI);
                                serviceURI = localServiceURI(decodeServiceURI(serviceURI), serverUri);
                                // 回跳页面保护
                                serviceURI = isBlank(serviceURI) ? appServerWelcomeUrl : serviceURI;
                                urlToRedirectTo = isBlank(localUrl) ? serviceURI : ((!localUrl.startsWith("http://")&&!localUrl.startsWith("https://")) ? (serverUri + localUrl) : localUrl);
                            }
                        } else {
                            String serviceURI = httpRequest.getParameter(SERVICE_URI);
                            serviceURI = localServiceURI(decodeServiceURI(serviceURI), serverUri);
                            // 回跳页面保护
                            serviceURI = isBlank(serviceURI) ? appServerWelcomeUrl : serviceURI;
                            serviceURI = encodeServiceURI(serviceURI);
                            urlToRedirectTo = appServerLocalLoginUrl + (appServerLocalLoginUrl.indexOf("?") != -1 ? "&" : "?") + SERVICE_URI + "=" + serviceURI +
                                "&" + "errorCode=" + errorCode;
                        }
                    } else {
                        // Requests that match neither the regex nor a login or service suffix pass
                        // to the chain without any user check.
                        chain.doFilter(request, response);
                        return;
                    }
                }
                log.debug("End SSO Login");
                // 转向
                httpResponse.sendRedirect(urlToRedirectTo);
                return;
            }else{
                // With a CAS remote user but no session user, only the login suffix stores the
                // user, through doLogin. Other paths pass to the chain without writing the
                // session, so they repeat this check on each request until the login suffix is
                // hit.
                if(filterURI.endsWith(appServerLoginUrlSuffix)){
                    log.debug("Begin Local Login");
                    // 执行本地登录逻辑
                    boolean doRedirect = doLogin(request, response, chain);
                    log.debug("End Local Login");
                    if (doRedirect) {
                        return;
                    }
                }
                chain.doFilter(request, response);
            }
        } else {
            // 将当前登录用户放入请求
            httpRequest.setAttribute("SsoClientCurrentLoginUser",currentLoginUser);
            chain.doFilter(request, response);
        }
    }
    
    /**
     * Copies the CAS identity into a new CurrentLoginUser in the session and then chooses where to
     * send the browser. It always sends a redirect and returns true, so the caller never continues
     * the chain after it.
     */
    private boolean doLogin( ServletRequest request,
                             ServletResponse response,
                             FilterChain chain) throws IOException,
                                                                  ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        //获取协议
        String protocol = httpRequest.getScheme().toUpperCase();
        // 当前服务器
        String serverName = httpRequest.getServerName();
        // 当前服务器端口
        String serverPort = String.valueOf(httpRequest.getServerPort());
        // serverUrl
        String serverUri = (protocol.startsWith("HTTPS") ? "https" : "http") + "://" + serverName
                           + (serverPort.equals("80") ? "" : (":" + serverPort));
        // Same base URL rule as in doFilter: built from scheme, host and port, with only port 80
        // omitted, unless appServerName is configured.
        serverUri = isBlank(appServerName) ? serverUri : appServerName;
        String urlToRedirectTo = "";
        String localUrl = "";
        HttpSession httpSession = httpRequest.getSession();
        //取出SSO登录用户信息
        String loginUserAccount = httpRequest.getRemoteUser();
        // 保存SSO登录信息
        if(!isBlank(loginUserAccount)){
            log.debug("Begin Save SSO Login");
            CurrentLoginUser currentLoginUser = new CurrentLoginUser(loginUserAccount);
            // The principal is cast to the CAS client's AttributePrincipal, and its attribute map
            // supplies every profile field below through getDecodeString.
            AttributePrincipal principal = (AttributePrincipal) httpRequest.getUserPrincipal();
            Map principalAttributes = principal.getAttributes();
            // CAS账户
            currentLoginUser.setLoginUserSSOAccount(getDecodeString(principalAttributes, "ssoAccount"));
            // 本地登录账号
            currentLoginUser.setLoginUserLocalAccount(getDecodeString(principalAttributes, "localAccount"));
            // 本地登录密码
            currentLoginUser.setLoginUserLocalPass(getDecodeString(principalAttributes, "localPass"));
            // 用户唯一号
            currentLoginUser.setLoginUserId(getDecodeString(principalAttributes, "id"));
            // 用户真实姓名
            currentLoginUser.setLoginUserName(getDecodeString(principalAttributes, "name"));
            // 用户系统名称
            currentLoginUser.setLoginUserNick(getDecodeString(principalAttributes, "nick"));
            // 用户邮箱
            currentLoginUser.setLoginUserEmail(getDecodeString(principalAttributes, "email"));
            // 用户电话
            currentLoginUser.setLoginUserTel(getDecodeString(principalAttributes, "tel"));
            // 用户手机
            currentLoginUser.setLoginUserMobile(getDecodeString(principalAttributes, "mobile"));
            // 用户身份证号
            currentLoginUser.setLoginUserIDCard(getDecodeString(principalAttributes, "idCard"));
            // 用户类型
            currentLoginUser.setLoginUserType(getDecodeString(principalAttributes, "type"));

            // 所属组织ID-教工信息
            currentLoginUser.setLoginUserOrgId(getDecodeString(principalAttributes, "dicOrgId"));

            // 所属部门编码-教工信息
            currentLoginUser.setLoginUserOrgCode(getDecodeString(principalAttributes, "deptCode"));

            // 所属部门名称-教工信息
            currentLoginUser.setLoginUserOrgName(getDecodeString(principalAttributes, "deptName"));
            // 教工号-教工信息
            currentLoginUser.setLoginUserStaffNo(getDecodeString(principalAttributes, "staffNo"));
            // 学号-学生信息
            currentLoginUser.setLoginUserStudentNo(getDecodeString(principalAttributes, "studentNo"));
            // Once stored here, later requests that are not on the login path find the user in
            // doFilter and go straight to the chain.
            httpSession.setAttribute("SsoClientCurrentLoginUser",currentLoginUser);
            log.debug("End Save SSO Login");
        }
        // 处理本地登录
        log.debug("Begin Save Local Login");
        // Without a local login page, the handler's URL is used if it returns one, otherwise the
        // checked service parameter, otherwise the welcome page. With a local login page, the
        // browser goes there with the encoded return target.
        if(isBlank(appServerLocalLoginUrl)){
            if(!isBlank(appServerLocalLoginClass)){
                // 检查本地登录处理类是否配置
                // 转向本地登录，进行本地账户密码自动登录，返回要登录的地址
                try {
                    Local local = (Local)Class.forName(appServerLocalLoginClass).newInstance();
                    localUrl = local.doLocal(request, response);
                } catch (InstantiationException ex) {
                } catch (IllegalAccessException ex) {
                } catch (ClassNotFoundException ex) {
                }
            }
            String serviceURI = httpRequest.getParameter(SERVICE_URI);
            serviceURI = localServiceURI(decodeServiceURI(serviceURI), serverUri);
            // 回跳页面保护
            serviceURI = isBlank(serviceURI) ? appServerWelcomeUrl : serviceURI;
            urlToRedirectTo = isBlank(localUrl) ? serviceURI : ((!localUrl.startsWith("http://") &&!localUrl.startsWith("https://")) ? (serverUri + localUrl) : localUrl);
        }else{
            String serviceURI = httpRequest.getParameter(SERVICE_URI);
            serviceURI = localServiceURI(decodeServiceURI(serviceURI), serverUri);
            // 回跳页面保护
            serviceURI = isBlank(serviceURI) ? appServerWelcomeUrl : serviceURI;
            serviceURI = encodeServiceURI(serviceURI);
            // No errorCode is appended here, unlike the login-page redirects in doFilter.
            urlToRedirectTo = appServerLocalLoginUrl + (appServerLocalLoginUrl.indexOf("?") != -1 ? "&" : "?")+ SERVICE_URI + "=" + serviceURI;
        }
        log.debug("End Save Local Login");
        // 登录
        httpResponse.sendRedirect(urlToRedirectTo);
        return true;
    }
    

    /**
     * Answers the validate suffix directly and never calls the chain. A POST gets a JSON body from
     * the validation handler; any other method gets an empty response. Both paths return true.
     */
    private boolean doValidate( ServletRequest request,
                                ServletResponse response,
                                FilterChain chain) throws IOException,
                                                                     ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // 请求方法
        String requestMethod = httpRequest.getMethod();
        if ("POST".equals(requestMethod)) {
            String validateResult = "";
            if(!isBlank(appServerLocalValidateClass)){
                // 有验证方法
                try {
                    // 转向本地验证，进行本地账户密码自动验证，返回验证结果
                    Local local = (Local)Class.forName(this.appServerLocalValidateClass).newInstance();
                    // Whatever string the handler returns is written as the body under an
                    // application/json content type; this method does not check that it is JSON.
                    validateResult = local.doLocal(request, response);
                } catch (InstantiationException ex) {
                } catch (IllegalAccessException ex) {
                } catch (ClassNotFoundException ex) {
                }
            }
            // A blank result, a missing handler class, or no configured class all produce "{}", so
            // a POST always receives a body.
            if(isBlank(validateResult)){
                validateResult = "{}";
            }
            // 调用直接返回并结束
            httpResponse.setContentType("application/json;charset=UTF-8");
            httpResponse.getWriter().print(validateResult);
            return true;
        }
        // 不是 POST 请求，直接结束
        return true;
    }
    
    /**
     * Works in two passes through the same suffix. The first call, with a session user, clears the
     * session and sends the browser to CAS logout, or straight back here. The second call, with no
     * user, redirects to the final return target.
     */
    private boolean doLogout( ServletRequest request,
                              ServletResponse response,
                              FilterChain chain) throws IOException,
                                                                   ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        //获取协议
        String protocol = httpRequest.getScheme().toUpperCase();
        // 当前服务器
        String serverName = httpRequest.getServerName();
        // 当前服务器端口
        String serverPort = String.valueOf(httpRequest.getServerPort());
        // 当前Context
        String contextPath = httpRequest.getContextPath();
        // serverUrl
        String serverUri = (protocol.startsWith("HTTPS") ? "https" : "http") + "://" + serverName
                           + (serverPort.equals("80") ? "" : (":" + serverPort));
        serverUri = isBlank(appServerName) ? serverUri : appServerName;
        String urlToRedirectTo = "";
        HttpSession httpSession = httpRequest.getSession();
        // 检测本地登录用户信息是否存在
        CurrentLoginUser currentLoginUser = (CurrentLoginUser)httpSession.getAttribute("SsoClientCurrentLoginUser");
        if (currentLoginUser==null) {
            // 不存在登录用户直接登录;
            log.debug("Begin Return Login");
            // 回跳页面参数
            String serviceURI = httpRequest.getParameter(SERVICE_URI);
            serviceURI = localServiceURI(decodeServiceURI(serviceURI), serverUri);
            // 回跳页面保护
            serviceURI = isBlank(serviceURI) ? appServerLoginUrl : serviceURI;
            urlToRedirectTo = isBlank(serviceURI) ? (isBlank(appServerLoginUrl) ? (serverUri + contextPath) : appServerLoginUrl) : serviceURI;
            log.debug("End Return Login");
            // 转向
            httpResponse.sendRedirect(urlToRedirectTo);
            return true;
        }else{
            // 执行本地登出类，返回URL
            String localUrl = "";
            // The logout handler runs before the session entries are removed, so it still sees the
            // user and the stored credentials.
            if(!isBlank(appServerLocalLogoutClass)){
                log.debug("Begin Local Logout");
                try {
                    // 转向本地退出，进行本地账户退出，返回要退出的地址
                    Local local = (Local)Class.forName(appServerLocalLogoutClass).newInstance();
                    localUrl = local.doLocal(request, response);
                } catch (InstantiationException ex) {
                } catch (IllegalAccessException ex) {
                } catch (ClassNotFoundException ex) {
                }
                log.debug("End Local Logout");
            }
            // 清除统一登录所有Session
            log.debug("Begin SSO Logout");
            // 当前登录用户
            httpSession.removeAttribute("SsoClientCurrentLoginUser");
            // Under the Servlet API, setAttribute with a null value has the same effect as
            // removeAttribute, so each pair leaves its key absent.
            httpSession.setAttribute("SsoClientCurrentLoginUser", null);
            // 登录用户名、密码
            httpSession.removeAttribute(this.appServerLoginUserKey);
            httpSession.setAttribute(this.appServerLoginUserKey, null);
            httpSession.removeAttribute(this.appServerLoginPassKey);
            httpSession.setAttribute(this.appServerLoginPassKey, null);
            httpSession.removeAttribute(SESSSION_USERNAME_KEY);
            httpSession.setAttribute(SESSSION_USERNAME_KEY, null);
            httpSession.removeAttribute(SESSSION_PASSWORD_KEY);
            httpSession.setAttribute(SESSSION_PASSWORD_KEY, null);
            
            log.debug("End SSO Logout");
            // 向CAS发出登出
            log.debug("Begin CAS Logout");
            // 回跳页面参数
            String serviceURI = httpRequest.getParameter(SERVICE_URI);
            serviceURI = localServiceURI(decodeServiceURI(serviceURI), serverUri);
            // 回跳页面保护
            // 如果本地地址设置，则自动跳到本地应用
            serviceURI = isBlank(serviceURI) ? appServerLoginUrl : serviceURI;
            // A handler result takes precedence over the service parameter; a relative result is
            // prefixed with serverUri, an absolute one is kept.
            serviceURI = isBlank(localUrl) ? serviceURI : ((!localUrl.startsWith("http://") &&!localUrl.startsWith("https://")) ? (serverUri + localUrl) : localUrl);
            serviceURI = encodeServiceURI(serviceURI);
            // The return address points back at this filter's logout suffix with the encoded
            // target. Because the session user is already gone, that next request takes the
            // no-user branch and redirects to the decoded target.
            String serviceUrl = serverUri + contextPath
                             + appServerLogoutUrlSuffix + "?" + SERVICE_URI + "=" + serviceURI;
            // If the status check succeeds, the browser goes through casServerLogoutUrl with the
            // return address URL-encoded as "service". Otherwise it goes straight to the return
            // address and skips CAS.
            boolean isCasAlive = isCasAlive(this.casServerStatusUrl, this.casServerTimeout);
            if (isCasAlive) {
                // 和WEB统一登出跳回原来页面
                urlToRedirectTo = isBlank(serviceUrl) ? casServerLogoutUrl : (casServerLogoutUrl + "?service=" +
                                                URLEncoder.encode(serviceUrl, "UTF-8"));
            } else {
                // 不跳CAS
                urlToRedirectTo = serviceUrl;
            }
            log.debug("End CAS Logout");
            // 转向
            httpResponse.sendRedirect(urlToRedirectTo);
            return true;
        }
    }

    /**
     * Logs the session user out and sends the browser through CAS logout with a return address
     * that records where to come back to. It returns false and writes nothing when the session has
     * no user. Only the user entry is removed; stored credentials stay.
     */
    private boolean doRelogin( ServletRequest request,
                               ServletResponse response,
                               FilterChain chain) throws IOException,
                                                                    ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // 当前路由 URI
        String requestURI = httpRequest.getRequestURI();
        // 当前参数
        String queryString = httpRequest.getQueryString();
        //获取协议
        String protocol = httpRequest.getScheme().toUpperCase();
        // 当前服务器
        String serverName = httpRequest.getServerName();
        // 当前服务器端口
        String serverPort = String.valueOf(httpRequest.getServerPort());
        // 当前Context
        String contextPath = httpRequest.getContextPath();
        // serverUrl
        String serverUri = (protocol.startsWith("HTTPS") ? "https" : "http") + "://" + serverName
                           + (serverPort.equals("80") ? "" : (":" + serverPort));
        serverUri = isBlank(appServerName) ? serverUri : appServerName;
        HttpSession httpSession = httpRequest.getSession();
        // 检测本地登录用户信息是否存在
        CurrentLoginUser currentLoginUser = (CurrentLoginUser)httpSession.getAttribute("SsoClientCurrentLoginUser");
        if (currentLoginUser!=null) {
            String urlToRedirectTo = "";
            log.debug("Begin Local Logout");
            // 执行本地登出类，返回URL
            String localUrl = "";
            if(!isBlank(appServerLocalLogoutClass)){
                try {
                    // 转向本地退出，进行本地账户退出，返回要退出的地址
                    Local local = (Local)Class.forName(appServerLocalLogoutClass).newInstance();
                    localUrl = local.doLocal(request, response);
                } catch (InstantiationException ex) {
                } catch (IllegalAccessException ex) {
                } catch (ClassNotFoundException ex) {
                }
            }
            log.debug("End Local Logout");
            // 清除统一登录用户
            log.debug("Begin SSO Logout");
            // 当前登录用户
            httpSession.removeAttribute("SsoClientCurrentLoginUser");
            log.debug("End SSO Logout");
            // 向CAS发出登出
            log.debug("Begin CAS Logout");
            String serviceURI = httpRequest.getParameter(SERVICE_URI);
            // Unlike doLogout, the service parameter is used here as given, without
            // decodeServiceURI or localServiceURI, and only null or blank is turned into "".
            serviceURI = isBlank(serviceURI) ? "" : serviceURI;
            String serviceUrl = "";
            // 忽略登录页重定向
            String isLoginPage = httpRequest.getParameter("isLoginPage");
            if (isBlank(isLoginPage)) {
                // 回跳到当前application URL
                String currentURI = isBlank(serviceURI) ? (httpSession.getAttribute(CURRENT_URI)==null?"":(String)httpSession.getAttribute(CURRENT_URI)) : serviceURI;
                currentURI = isBlank(currentURI) ? (httpRequest.getParameter(CURRENT_URI)) : currentURI;
                currentURI = isBlank(currentURI) ? (isBlank(localUrl) ? (requestURI + (isBlank(queryString) ? "" : ("?" + queryString))) : localUrl) : currentURI;
                httpSession.setAttribute(CURRENT_URI, currentURI);
                // The return address is this application's logout suffix carrying both CURRENT_URI
                // and SERVICE_URI, each URL-encoded once.
                serviceUrl = serverUri + contextPath + appServerLogoutUrlSuffix + "?" +
                             CURRENT_URI + "=" + URLEncoder.encode(currentURI,
                                                                   "UTF-8") +"&"+SERVICE_URI + "="
                             + URLEncoder.encode(serviceURI, "UTF-8");

            } else {
                // 原路登录
                serviceUrl = serverUri + requestURI + (isBlank(queryString) ? "" : ("?" + queryString));
            }
            log.debug("End CAS Logout");
            // 和WEB统一登出跳回原来页面
            urlToRedirectTo = isBlank(serviceUrl) ? casServerLogoutUrl : (casServerLogoutUrl + "?service=" +
                                            URLEncoder.encode(serviceUrl, "UTF-8"));
            // 转向
            httpResponse.sendRedirect(urlToRedirectTo);
            return true;
        }else{
            // 不存在登录信息
            return false;
        }
    }

    /**
     * Accepts a return target only if it is blank, one of the three configured pages, a path
     * relative to this server, or a URL on this application's own base. In every other case it
     * returns null, and callers then substitute the welcome or login URL after their isBlank
     * check.
     */
    private String localServiceURI(String serviceURI, String serverUri) {
        if (isBlank(serviceURI) || serviceURI.equals(appServerWelcomeUrl) || serviceURI.equals(appServerLoginUrl)
            || serviceURI.equals(appServerLocalLoginUrl)) {
            return serviceURI;
        }
        // A single leading "/" counts as local. "//host/x" and "/\host" are excluded here and must
        // pass the base-URL comparison below. Example: "/abc/page" is returned unchanged.
        if (serviceURI.startsWith("/") && !serviceURI.startsWith("//") && !serviceURI.startsWith("/\\")) {
            return serviceURI;
        }
        String target = serviceURI.toLowerCase();
        String base = serverUri.toLowerCase();
        if (target.equals(base) || target.startsWith(base + "/") || target.startsWith(base + "?")) {
            return serviceURI;
        }
        return null;
    }

    /**
     * Reads one attribute from the raw principal map and casts it to String. A missing key or a
     * blank value becomes "", and anything else is trimmed, for example " 1001 " becomes "1001",
     * so the CurrentLoginUser setters receive a non-null value whenever the attribute is absent or
     * blank.
     */
    private String getDecodeString(Map principalAttributes, String key) {
        if (principalAttributes.containsKey(key)) {
            String v = (String)principalAttributes.get(key);
            return isBlank(v) ? "" : v.trim();
        } else {
            return "";
        }
    }

}
