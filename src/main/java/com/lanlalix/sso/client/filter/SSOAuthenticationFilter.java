/*
 * Guards requests with a CAS single sign-on login. It captures a username and password from the
 * request into the HTTP session, then sends the browser to the CAS login URL when the request has
 * no ticket. initInternal reads the settings from init parameters and can create the Local hook
 * and the gateway resolver by class name; init then insists that a CAS login URL is set. In
 * doFilter, a session that already holds an assertion, with no credentials in the request, passes
 * straight through. So does a request carrying an errorCode, a ticket, or a service URL already
 * gatewayed. Every other request is redirected, with any supplied credentials appended and renew
 * forced.
 */
package com.lanlalix.sso.client.filter;

import com.lanlalix.sso.client.Local;
import com.lanlalix.sso.client.util.CommonUtil;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.DefaultGatewayResolverImpl;
import org.jasig.cas.client.authentication.GatewayResolver;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;

public class SSOAuthenticationFilter extends AbstractCasFilter {
	/**
     * The URL to the CAS Server login.
     */
    private String casServerLoginUrl;

    /**
     * Whether to send the renew request or not.
     */
    private boolean renew = false;

    /**
     * Whether to send the gateway request or not.
     */
    private boolean gateway = false;
    
    /**
     * The URL to the App Server login.
     */
    private String appServerLoginUrl;
    /**
     * The User Var Name To the App Server login.
     */
    private String appServerLoginUserKey;
    /**
     * The Password Var Name To the App Server login.
     */
    private String appServerLoginPassKey;
    /**
     * The Code Var Name To the App Server login.
     */
    private String appServerLoginCodeKey;

    /**
     * Records and detects gateway redirects per request; initInternal replaces it when
     * gatewayStorageClass is given, which also overrides an earlier setGatewayStorage call.
     */
    private GatewayResolver gatewayStorage = new DefaultGatewayResolverImpl();
    
    /**
     * Optional hook, built from the appServerLocalCodeClass init parameter. It runs before
     * credentials are forwarded to CAS, and any non-null result other than "true" sends the user
     * back to the app login page with errorCode=003.
     */
    private Local localCode = null;
    
    @Override
    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        // When the base class ignores init configuration, nothing below is read and the fields
        // keep only what the setters assigned.
        if (!isIgnoreInitConfiguration()) {
            super.initInternal(filterConfig);
            setCasServerLoginUrl(getPropertyFromInitParams(filterConfig, "casServerLoginUrl", null));
            log.trace("Loaded CasServerLoginUrl parameter: " + this.casServerLoginUrl);

            setRenew(parseBoolean(getPropertyFromInitParams(filterConfig, "renew", "false")));
            log.trace("Loaded renew parameter: " + this.renew);

            setGateway(parseBoolean(getPropertyFromInitParams(filterConfig, "gateway", "false")));
            log.trace("Loaded gateway parameter: " + this.gateway);
            
            setAppServerLoginUrl(getPropertyFromInitParams(filterConfig, "appServerLoginUrl", null));
            log.trace("Loaded AppServerLoginUrl parameter: " + this.appServerLoginUrl);
            // The defaults username/password/code are the same names the SSO-page branch of
            // doFilter reads, so with defaults both branches see the same parameters.
            setAppServerLoginUserKey(getPropertyFromInitParams(filterConfig, "appServerLoginUserKey", "username"));
            log.trace("Loaded AppServerLoginUserKey parameter: " + this.appServerLoginUserKey);
            setAppServerLoginPassKey(getPropertyFromInitParams(filterConfig, "appServerLoginPassKey", "password"));
            log.trace("Loaded AppServerLoginPassKey parameter: " + this.appServerLoginPassKey);
            setAppServerLoginCodeKey(getPropertyFromInitParams(filterConfig, "appServerLoginCodeKey", "code"));
            log.trace("Loaded AppServerLoginCodeKey parameter: " + this.appServerLoginCodeKey);
            String appServerLocalCodeClass = getPropertyFromInitParams(filterConfig, "appServerLocalCodeClass", null);
			if (appServerLocalCodeClass != null) {
				try {
					// The class needs a public no-argument constructor; a missing class, a failed
					// constructor or the wrong type (ClassCastException) all abort startup as a
					// ServletException.
					localCode = (Local) Class.forName(appServerLocalCodeClass).newInstance();
				} catch (Exception e) {
					log.error(e, e);
					throw new ServletException(e);
				}
			}
            final String gatewayStorageClass = getPropertyFromInitParams(filterConfig, "gatewayStorageClass", null);
			if (gatewayStorageClass != null) {
				try {
					this.gatewayStorage = (GatewayResolver) Class.forName(gatewayStorageClass).newInstance();
				} catch (final Exception e) {
					log.error(e, e);
					throw new ServletException(e);
				}
			}
        }
    }
    
    @Override
    public void init() {
        super.init();
        // Fails at startup if no login URL came from init parameters or setCasServerLoginUrl,
        // instead of failing on the first redirect.
        CommonUtils.assertNotNull(this.casServerLoginUrl, "casServerLoginUrl cannot be null.");
    }
    
    public final void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
    	System.out.println("======SSOAuthenticationFilter Start======");

        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;

        // 获取Application的session
        HttpSession session = request.getSession(false);  
        //通过在sso中登录而SSO跳转至APP的情况 
        Assertion assertion = session != null ? (Assertion) session.getAttribute(CONST_CAS_ASSERTION) : null;        
        
        String username = request.getParameter(appServerLoginUserKey);
        String password = request.getParameter(appServerLoginPassKey);
        String code = request.getParameter(appServerLoginCodeKey);  
        // Holds the password exactly as received, possibly "{AES}"-prefixed; this form is what
        // gets forwarded to CAS, while the session may get the decrypted form.
        String encryptoPass = password;
        // 如果从App Login Page登录
        if (CommonUtils.isNotBlank(username) && CommonUtils.isNotBlank(password)) {        	
        	// Creates a session if none exists, since the credentials must be stored before the
        	// redirect.
        	HttpSession thisSession = request.getSession(); 
        	thisSession.removeAttribute(appServerLoginUserKey);
        	thisSession.removeAttribute(appServerLoginPassKey);
        	thisSession.removeAttribute(appServerLoginCodeKey);
	        
        	// 保存到session中
            thisSession.setAttribute(appServerLoginUserKey, username);
            thisSession.setAttribute(appServerLoginPassKey, password);
            // code may be null, and per the Servlet API setAttribute with a null value acts like
            // removeAttribute.
            thisSession.setAttribute(appServerLoginCodeKey, code);
            
            //附加固定key到session中
            thisSession.setAttribute(CommonUtil.SESSSION_USERNAME_KEY, username);
            thisSession.setAttribute(CommonUtil.SESSSION_PASSWORD_KEY, password);
        }
        else { // 如果从SSO Login Page登录
        	// With the default keys this rereads the same parameters the first branch found blank,
        	// so it only finds credentials when custom key names are configured.
        	username = request.getParameter("username");
        	password = request.getParameter("password");
	        code = request.getParameter("code");
        	if (CommonUtils.isNotBlank(username) && CommonUtils.isNotBlank(password)) {	
	        	
	            HttpSession thisSession = request.getSession();			   	
	            encryptoPass = password;
				// Only "{AES}"-prefixed values are decrypted; decrypto yields "" if decryption
				// fails, and that empty string is what the session then stores.
				if(password.startsWith("{AES}")){
					password = CommonUtil.decrypto(password);
				}
	            
	            thisSession.removeAttribute(appServerLoginUserKey);
	            thisSession.removeAttribute(appServerLoginPassKey);
	            thisSession.removeAttribute(appServerLoginCodeKey);
	        	
	        	// 保存到session中
	            thisSession.setAttribute(appServerLoginUserKey, username);
	            thisSession.setAttribute(appServerLoginPassKey, password);
	            thisSession.setAttribute(appServerLoginCodeKey, code);
	            
	            //附加固定key到session中
	            thisSession.setAttribute(CommonUtil.SESSSION_USERNAME_KEY, username);
	            thisSession.setAttribute(CommonUtil.SESSSION_PASSWORD_KEY, password);
	        } else {	        	
	        	// The existing-assertion shortcut applies only when no credentials were posted;
	        	// posted credentials always go on to the ticket and redirect checks.
	        	if (assertion != null) {
	                filterChain.doFilter(request, response);
	                return;
	            }
	        }
        }

        String serviceUrl = constructServiceUrl(request, response);
        
        // 重构ServiceUrl，去掉其中的用户名和密码参数
        if (serviceUrl.indexOf("&username=")!=-1) {
            serviceUrl = serviceUrl.substring(0,serviceUrl.indexOf("&username="));
        }

        final String ticket = CommonUtils.safeGetParameter(request, getArtifactParameterName());
        final String errorCode = CommonUtils.safeGetParameter(request, "errorCode");
        
        // Checked against the trimmed service URL, the same value storeGatewayInformation receives
        // below.
        final boolean wasGatewayed = this.gatewayStorage.hasGatewayedAlready(request, serviceUrl);

        // Lets the request through when an errorCode is present, such as the 003 sent below, so
        // the page can show it instead of redirecting straight back to CAS.
        if (CommonUtils.isNotBlank(errorCode)) {
            filterChain.doFilter(request, response);
            return;
        }

        // Redirects only when there is no ticket and no earlier gateway for this service;
        // otherwise the request proceeds down the chain.
        if (!CommonUtils.isNotBlank(ticket) && !wasGatewayed) {
            log.debug("no ticket and no assertion found");
            final String modifiedServiceUrl;

            if (this.gateway) {
                log.debug("setting gateway attribute in session");
                // The resolver may return a changed service URL, which is then used in the
                // redirect.
                modifiedServiceUrl = this.gatewayStorage.storeGatewayInformation(request, serviceUrl);
            } else {
                modifiedServiceUrl = serviceUrl;
            }

            if (log.isDebugEnabled()) {
                log.debug("Constructed service url: " + modifiedServiceUrl);
            }

            String urlToCasServerLogin = this.casServerLoginUrl;
            final boolean renew;

            if (CommonUtils.isNotBlank(username) && CommonUtils.isNotBlank(password)) {
            	
                //如果SSO是从App登录发起的，且有认证类存在，则应调用该类进行同步认证
                if(localCode!=null){
                    // The hook gets the live request and response; null or "true" lets the flow
                    // continue.
                    String str = localCode.doLocal(request,response);
                    if (str!=null && !str.equals("true")){
                    	 response.sendRedirect(this.appServerLoginUrl+"?errorCode=003");
                    	 return ;
                     }
                }

                urlToCasServerLogin += ((this.casServerLoginUrl.indexOf("?")!=-1)?"&":"?") 
                        + "username=" + URLEncoder.encode(username, "UTF-8")
                        + "&password=" + URLEncoder.encode(String.valueOf(encryptoPass), "UTF-8");            

                // Forces renew so CAS authenticates the supplied credentials rather than reusing
                // an existing SSO session; without credentials the configured renew flag applies.
                renew = true ;           
            }else{
            	renew = this.renew;
            }
            
            // The CAS client helper adds the service parameter and the renew and gateway flags to
            // the login URL.
            final String urlToRedirectTo = CommonUtils.constructRedirectUrl(urlToCasServerLogin, getServiceParameterName(), modifiedServiceUrl, renew, this.gateway);

            if (log.isDebugEnabled()) {
                log.debug("redirecting to \"" + this.casServerLoginUrl + "\"");
            }

            response.sendRedirect(urlToRedirectTo);
            return;
        }
        
        // Reached when a ticket is present or this service URL was already gatewayed.
        filterChain.doFilter(request, response);
    }
    
    public final void setRenew(final boolean renew) {
        this.renew = renew;
    }

    public final void setGateway(final boolean gateway) {
        this.gateway = gateway;
    }

    public final void setCasServerLoginUrl(final String casServerLoginUrl) {
        this.casServerLoginUrl = casServerLoginUrl;
    }

    public final void setGatewayStorage(final GatewayResolver gatewayStorage) {
        this.gatewayStorage = gatewayStorage;
    }
    
    public final void setAppServerLoginUrl(String appServerLoginUrl) {
        this.appServerLoginUrl = appServerLoginUrl;
    }    
    public final void setAppServerLoginUserKey(String appServerLoginUserKey) {
        this.appServerLoginUserKey = appServerLoginUserKey;
    }
    public final void setAppServerLoginPassKey(String appServerLoginPassKey) {
        this.appServerLoginPassKey = appServerLoginPassKey;
    }    
    public final void setAppServerLoginCodeKey(String appServerLoginCodeKey) {
        this.appServerLoginCodeKey = appServerLoginCodeKey;
    }
}
