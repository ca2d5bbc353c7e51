/*
 * Static helpers for the SSO client: encryption and decryption of "{AES}"-prefixed strings, Base64
 * wrapping of a return URI, a probe for CAS being up, and selection of a post-login redirect
 * target limited to this site. The string constants name the request parameters and session
 * attributes shared with the filter, which writes SESSSION_USERNAME_KEY and SESSSION_PASSWORD_KEY.
 * Crypto and HTTP failures are not thrown; they come back as "" or null.
 */
package com.lanlalix.sso.client.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.servlet.http.HttpServletRequest;

public class CommonUtil {
	public static final String CURRENT_URI					= "SsoClientCurrentURI";
	/**
	 * Request parameter that getTargetURI reads and Base64-decodes as the return URI.
	 */
	public static final String SERVICE_URI					= "SsoClientServiceURI";
	public static final String SESSSION_USERNAME_KEY		= "SsoClientUsername";
	public static final String SESSSION_PASSWORD_KEY		= "SsoClientPassword";

	public static void main(String args[]) {
	}	
	
	/**
	 * 加密算法,目前只支持AES加密算法
	 * @param str 待加密字符串
	 * @param type 加密算法
	 */
	public static String encrypto(String str,String type){	
		// Any type other than exactly "AES" returns the input unchanged with no prefix, and
		// decrypto then passes it through too.
		if("AES".equals(type)) {
			// If encryption fails, AES_Encrypt returns "" and the result is just "{AES}".
			return new StringBuilder("{AES}").append(AES_Encrypt(str)).toString();
		} else {
			return str;
		}		
	}
		
	/**
	 * 解密算法, 只解密AES
	 * @param str 待解密字符串
	 */
	public static String decrypto(String str){
		// null becomes "" rather than null, so callers can chain string calls.
		if(str==null){
			return "";
		}		
		if(str.startsWith("{AES}")){
			// Drops the 5-character "{AES}" prefix before decoding.
			return AES_Decrypt(str.substring(5));
		}else{
			return str;
		}
	}
	
	private static String AES_Encrypt(String str){
		try {
			// Must match the key and IV in AES_Decrypt, or previously encrypted values can no
			// longer be read.
			byte[] key = "0123456789abcdef".getBytes("UTF-8");
			byte[] iv  = "fedcba9876543210".getBytes("UTF-8");
			byte[] indata = str.getBytes("UTF-8");
	
			AES aes = new AES();
			aes.init(key, iv);
			byte[] outdata = aes.encrypt(indata);	
			
			return Base16.encode(outdata);
		} catch (UnsupportedEncodingException | InvalidKeyException |
			NoSuchAlgorithmException | NoSuchPaddingException | 
			InvalidAlgorithmParameterException
			| IllegalBlockSizeException | BadPaddingException e) {
			// Each listed crypto failure yields "" instead of an exception.
			return "";
		}
	}

	private static String AES_Decrypt(String str){
		try {
			byte[] key = "0123456789abcdef".getBytes("UTF-8");
			byte[] iv  = "fedcba9876543210".getBytes("UTF-8");
			// Reverses the Base16 text form produced by AES_Encrypt.
			byte[] outdata = Base16.decode(str);

			AES aes = new AES();
			aes.init(key, iv);
			byte[] indata = aes.decrypt(outdata);	
			
			return new String(indata,"UTF-8");
		} catch (UnsupportedEncodingException | InvalidKeyException |
			NoSuchAlgorithmException | NoSuchPaddingException | 
			InvalidAlgorithmParameterException
			| IllegalBlockSizeException | BadPaddingException e) {
			return "";
		}
	}

	/**
	 * Encode serviceURI with base64
	 */
	public static String encodeServiceURI(String serviceURI) {
		//if serviceURI is empty
		if(isBlank(serviceURI)){
			return "";
		}
		// Encoding and decodeServiceURI both use the platform default charset for the bytes.
		return new String(Base64.encode(serviceURI.getBytes()));
	}
	
	/**
	 * Decode encodedServiceURI with base64
	 */
	public static String decodeServiceURI(String encodedServiceURI) {
		//if encodedServiceURI is empty
		if(isBlank(encodedServiceURI)){
			return "";
		}
		return new String(Base64.decode(encodedServiceURI));
	}
		
	/********************************************************
	* Method Name: isCasAlive
	* Description: 判断CAS服务器是否可以访问
	********************************************************/
	public static boolean isCasAlive(String url, int timeout) {		
		if(isBlank(url)){
			// A blank URL counts as alive, so no probe URL means no check.
			return true;
		}

		String response = PerformHttpGet(url, true, timeout);

		// A null response (any failure) or a page without this meta tag counts as down; the tag
		// must also appear after position 0.
		if (response != null && response.indexOf("<meta name=\"description\" content=\"cas\" />") > 0) {
			return true;
		}

		//CAS没响应
		return false;
	}	

	public static boolean isBlank(String str) {
		if ((str == null) || str.equals("")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String getTargetURI(HttpServletRequest httpRequest, String serverUri, String appServerLoginUrl, String appServerWelcomeUrl){
		// Creates a session if none exists.
		httpRequest.getSession();
		  
		String serviceURI = httpRequest.getParameter(SERVICE_URI);
		serviceURI = CommonUtil.decodeServiceURI(serviceURI);
		// 只回跳本站地址
		String target = serviceURI.toLowerCase(), base = isBlank(serverUri) ? "/" : serverUri.toLowerCase();
		if (!(serviceURI.startsWith("/") && !serviceURI.startsWith("//") && !serviceURI.startsWith("/\\"))
			&& !target.equals(base) && !target.startsWith(base + "/") && !target.startsWith(base + "?")) {
			serviceURI = "";
		}
		
		// Service URI为空时跳转至welcome page
		serviceURI = CommonUtil.isBlank(serviceURI) ? appServerWelcomeUrl : serviceURI;

		String urlToRedirectTo = serviceURI;
		//如果serviceURI为app端登录Url(without contextpath)
		if(urlToRedirectTo.startsWith(appServerLoginUrl)){
			urlToRedirectTo = appServerWelcomeUrl;
		}
		return urlToRedirectTo;
	}
	
	private static String PerformHttpGet(String url, boolean requireHttp200, int timeout) {
		URLConnection conn = null;
		String responseBody = null;

		try {
			URL connUrl = new URL(url);
			conn = connUrl.openConnection();

			// A timeout of zero or less leaves the connection defaults; otherwise it is in
			// milliseconds for both connect and read.
			if (timeout > 0) {
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

			String line;
			StringBuffer stringBuffer = new StringBuffer();

			// Lines are rejoined with "\n" because readLine strips the line terminators.
			while ((line = in.readLine()) != null) {
				stringBuffer.append(line);
				stringBuffer.append("\n");
			}

			responseBody = stringBuffer.toString();

        } catch (MalformedURLException e) {
            // 出错时返回null
        } catch (Exception e) {
            // 出错时返回null
        } finally {
        	// Frees the HTTP connection whether or not the read succeeded.
        	if ((conn != null) && (conn instanceof HttpURLConnection)) {
        		((HttpURLConnection) conn).disconnect();
        	}
        }

		// Stays null when any exception occurred.
		return responseBody;
	}
}
