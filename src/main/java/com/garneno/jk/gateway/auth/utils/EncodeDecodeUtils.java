package com.garneno.jk.gateway.auth.utils;

import java.util.Base64;

/**
 * 编码解码工具
 */
public class EncodeDecodeUtils {

	/**
	 * Base64解码，标准与URL安全字符集均可，填充可有可无
	 *
	 * @param base64 Base64字符串
	 * @return 解码后的字节
	 */
	public static byte[] decodeBase64(String base64) {
		return Base64.getDecoder().decode(base64.replace('-', '+').replace('_', '/'));
	}
}
