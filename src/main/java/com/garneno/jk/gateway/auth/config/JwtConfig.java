package com.garneno.jk.gateway.auth.config;

import java.io.Serializable;
import java.time.Duration;

import lombok.Data;
import lombok.ToString;

/**
 * JwtToken配置信息
 */
@ToString(exclude = "secretKey")
@Data
public class JwtConfig implements Serializable {

	/**
	 * 密钥
	 */
	private String secretKey = "";

	/**
	 * 是否使用Cookie保存TOKEN
	 */
	private boolean useCookie = true;

	/**
	 * TOKEN过期时长
	 */
	private Duration tokenValidity = Duration.ofDays(7);

	/**
	 * 签发者
	 */
	private String issuer = "";

	/**
	 * 接收方
	 */
	private String audience = "";

	/**
	 * jwt-token保存名称
	 */
	private String jwtTokenName = "authorization";

	/**
	 * 是否开启刷新token，默认开启
	 */
	private boolean enableRefreshToken = true;

	/**
	 * refresh-token过期时长
	 */
	private Duration refreshTokenValidity = Duration.ofDays(30);

	/**
	 * refresh-token名称
	 */
	private String refreshTokenName = "refresh-token";
}
