package com.lanlalix.sso.client.util;

/**
 * URL 安全的 Base64 编码 (RFC 4648 第5节, 无填充), 编码结果可直接放入查询串.
 */
public class Base64 {
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encode(data);
    }

    public static byte[] decode(String str) {
        return java.util.Base64.getUrlDecoder().decode(str);
    }
}
