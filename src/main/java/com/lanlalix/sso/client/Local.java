package com.lanlalix.sso.client;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 应用本地处理接口, 由应用实现, 类名配置在过滤器参数 appServerLocal*Class 中.
 * 验证码类返回 "true" 表示正确; 登录/登出类返回要跳转的地址或空; 认证类返回 JSON.
 */
public interface Local {
    String doLocal(ServletRequest request, ServletResponse response);
}
