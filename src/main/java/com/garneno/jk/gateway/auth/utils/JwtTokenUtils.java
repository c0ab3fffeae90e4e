/*
 * Builds, verifies, renews and decodes HS512 JWTs whose settings come from a JwtConfig, and reads
 * extension attributes that arrive as Base64 JSON request headers. Both creation paths converge on
 * the protected createJwtToken, which fills default claims, adds two empty extension maps and then
 * hands a CustomExtendJwt wrapper to the caller's callback before signing. A refresh token is an
 * ordinary token that carries the verified access token's id and a longer expiry. Renewal first
 * verifies the token, then re-signs its raw decoded header and payload with fresh times.
 */
package com.garneno.jk.gateway.auth.utils;

import com.garneno.jk.gateway.auth.Constant;
import com.garneno.jk.gateway.auth.config.JwtConfig;
import com.garneno.jk.gateway.auth.exception.ParserJwtTokenException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtTokenUtils {
	private static final Logger log = LoggerFactory.getLogger(JwtTokenUtils.class);

	/**
	 * Runtime class of the library's Claims implementation, so Jackson in readClaims can build a
	 * concrete object rather than the Claims interface.
	 */
	private static final Class<? extends Claims> CLAIMS_CLASS = Jwts.claims().getClass();

	/**
	 * jwt-token创建
	 *
	 * @param customJwt 自定义CustomJwt
	 */
	public static String createJwtToken(JwtConfig tokenConfig, Consumer<CustomExtendJwt> customJwt) {
		// Issuer and audience come from the config, but the callback may still overwrite them
		// later.
		Claims claims = Jwts.claims();
		claims.setIssuer(tokenConfig.getIssuer());
		claims.setAudience(tokenConfig.getAudience());
		return createJwtToken(tokenConfig, claims, customJwt);
	}

	/**
	 * refreshToken创建
	 *
	 * @param tokenConfig Token配置
	 * @param jwtToken    原有jwtToken
	 */
	public static String createRefreshToken(JwtConfig tokenConfig, String jwtToken) {
		// Verifies the original token first, so an invalid or expired token (beyond the 60 s skew)
		// throws ParserJwtTokenException and no refresh token is issued.
		Claims jwtClaims = parserJwtToken(tokenConfig, jwtToken);
		String refId = jwtClaims.getId();
		// The callback runs after the defaults are set, so its expiry replaces the tokenValidity
		// one: with the defaults, 7 days becomes 30 days.
		Consumer<CustomExtendJwt> customJwt = customExtendJwt -> {
			customExtendJwt.claims.put(Constant.REFRESH_TOKEN_REF_ID, refId);
			long now = System.currentTimeMillis();
			Date expiration = new Date(now + tokenConfig.getRefreshTokenValidity().toMillis());
			customExtendJwt.setExpiration(expiration);
		};
		return JwtTokenUtils.createJwtToken(tokenConfig, customJwt);
	}

	/**
	 * jwt-token创建
	 *
	 * @param claims    Jwt-Claims
	 * @param customJwt 自定义Claims Function
	 */
	protected static String createJwtToken(JwtConfig tokenConfig, Claims claims,
										   Consumer<CustomExtendJwt> customJwt) {
		// Defaults are set before the callback so that any of them (exp, iat, jti) can be
		// overridden by it.
		long now = System.currentTimeMillis();
		Date expiration = new Date(now + tokenConfig.getTokenValidity().toMillis());
		claims.setExpiration(expiration);
		claims.setIssuedAt(new Date());
		// Each token gets a new id from SnowFlake; createRefreshToken stores the access token's id
		// under REFRESH_TOKEN_REF_ID.
		claims.setId(String.valueOf(SnowFlake.SNOW_FLAKE.nextId()));
		JwtBuilder builder = Jwts.builder()
			.setClaims(claims)
			.signWith(SignatureAlgorithm.HS512, tokenConfig.getSecretKey());
		//增加两个空容器
		claims.put(Constant.MIDDLE_PLATFORM_TOKEN_KEY, new HashMap<String, Object>());
		// These empty maps give addMiddlePlatformExtParam and addBusinessExtParam a map to add to;
		// the callback runs after them.
		claims.put(Constant.BUSINESS_TOKEN_KEY, new HashMap<String, Object>());
		// With a null callback the token carries only the defaults and the two empty maps.
		if (customJwt != null) {
			customJwt.accept(new CustomExtendJwt(claims, builder));
		}
		// Signed with HS512 using the configured secret key.
		return builder.compact();
	}

	/**
	 * 续签JwtToken
	 *
	 * @param jwtToken JwtToken
	 * @return JwtToken
	 */
	public static String delayJwtToken(JwtConfig tokenConfig, String jwtToken) {
		long now = System.currentTimeMillis();
		// Moves to the start of the next whole minute, e.g. now = 125,500 ms gives 125,500 - 5,500
		// + 60,000 = 180,000 ms, which becomes both iat and the base of exp.
		now = now - (now % (1000 * 60)) + 1000 * 60;
		Date expiration = new Date(now + tokenConfig.getTokenValidity().toMillis());
		// Called only to verify the signature and expiry; the returned claims are discarded and
		// the payload is decoded again below.
		parserJwtToken(tokenConfig, jwtToken);
		Claims claims = readClaims(jwtToken);
		// The original header is reused, so header params set through setHeaderParam stay in the
		// renewed token; the jti is not changed either.
		Map<String, Object> headers = readHeaders(jwtToken);
		claims.setExpiration(expiration);
		claims.setIssuedAt(new Date(now));
		JwtBuilder builder = Jwts.builder().setHeader(headers).setClaims(claims).signWith(SignatureAlgorithm.HS512, tokenConfig.getSecretKey());
		return builder.compact();
	}

	/**
	 * 解析JwtToken,请注意 JWT_TOKEN 不可为空或空字符串
	 *
	 * @param jwtToken 不可为空或空字符串
	 * @return Jwt-Claims
	 */
	public static Claims parserJwtToken(JwtConfig tokenConfig, String jwtToken) {
		// Allows 60 s of clock skew on exp/nbf. The specific catches must come before
		// JwtException, their common parent, or they would never be reached.
		try {
			return Jwts.parser().setAllowedClockSkewSeconds(60).setSigningKey(tokenConfig.getSecretKey()).parseClaimsJws(jwtToken).getBody();
		} catch (SignatureException e) {
			throw new ParserJwtTokenException("Token签名异常", e);
		} catch (MalformedJwtException e) {
			throw new ParserJwtTokenException("Token格式错误", e);
		} catch (ExpiredJwtException e) {
			throw new ParserJwtTokenException("TokenJWT过期", e);
		} catch (UnsupportedJwtException e) {
			throw new ParserJwtTokenException("不支持该Token", e);
		} catch (JwtException e) {
			throw new ParserJwtTokenException("Token验证失败", e);
		} catch (IllegalArgumentException e) {
			throw new ParserJwtTokenException("Token参数错误异常", e);
		}
	}

	/**
	 * 从JWT_TOKEN 中获取Claims 信息
	 *
	 * @param jwtToken JWT_TOKEN
	 * @return Claims
	 */
	public static Claims readClaims(String jwtToken) {
		// No signature check is made here. String.split drops trailing empty parts, so an unsigned
		// "header.payload." splits into 2 parts and is rejected.
		String[] strArray = jwtToken.split("\\.");
		if (strArray.length != 3) {
			throw new ParserJwtTokenException("Token格式不正确");
		}
		String payload = strArray[1];
		// The payload is the second dot-separated part; it is Base64-decoded and read as UTF-8
		// JSON.
		payload = new String(EncodeDecodeUtils.decodeBase64(payload), StandardCharsets.UTF_8);
		return JacksonMapper.getInstance().fromJson(payload, CLAIMS_CLASS);
	}

	/**
	 * 从JWT-TOKEN 中获取Header
	 *
	 * @param jwtToken JWT_TOKEN
	 * @return Header
	 */
	public static Map<String, Object> readHeaders(String jwtToken) {
		// Same three-part check as readClaims; the header is the first part.
		String[] strArray = jwtToken.split("\\.");
		if (strArray.length != 3) {
			throw new ParserJwtTokenException("Token格式不正确");
		}
		String headers = strArray[0];
		headers = new String(EncodeDecodeUtils.decodeBase64(headers), StandardCharsets.UTF_8);
		return JacksonMapper.getInstance().fromJson(headers, Map.class);
	}


	/**
	 * 获取业务平台扩展属性
	 *
	 * @param request 请求
	 * @return 扩展属性
	 */
	public static Map<String, Object> getBusinessExtParams(HttpServletRequest request) {
		// The header value is expected to be Base64-encoded JSON. A blank header, or one that
		// fails to decode or parse, yields an empty map, with the failure logged at warn.
		String base64 = request.getHeader(Constant.BUSINESS_HEAD);
		if (StringUtils.isBlank(base64)) {
			return new HashMap<>();
		}
		try {
			String json = new String(EncodeDecodeUtils.decodeBase64(base64), StandardCharsets.UTF_8);
			return JacksonMapper.getInstance().fromJson(json, Map.class);
		} catch (Exception e) {
			log.warn("请求头解析失败", e);
			return new HashMap<>();
		}
	}

	/**
	 * 获取中台平台扩展属性
	 *
	 * @param request 请求
	 * @return 扩展属性
	 */
	public static Map<String, Object> getMiddlePlatformExtParams(HttpServletRequest request) {
		// Same as getBusinessExtParams but reads MIDDLE_PLATFORM_HEAD.
		String base64 = request.getHeader(Constant.MIDDLE_PLATFORM_HEAD);
		if (StringUtils.isBlank(base64)) {
			return new HashMap<>();
		}
		try {
			String json = new String(EncodeDecodeUtils.decodeBase64(base64), StandardCharsets.UTF_8);
			return JacksonMapper.getInstance().fromJson(json, Map.class);
		} catch (Exception e) {
			log.warn("请求头解析失败", e);
			return new HashMap<>();
		}
	}

	/**
	 * Gives the creation callback fluent access to the claims and builder of the token being
	 * built; every setter changes that shared Claims instance in place.
	 */
	public static final class CustomExtendJwt {
		private final Claims claims;

		private final JwtBuilder jwtBuilder;

		public CustomExtendJwt(Claims claims, JwtBuilder jwtBuilder) {
			this.claims = claims;
			this.jwtBuilder = jwtBuilder;
		}

		public String getIssuer() {
			return this.claims.getIssuer();
		}

		public CustomExtendJwt setIssuer(String iss) {
			this.claims.setIssuer(iss);
			return this;
		}

		public String getSubject() {
			return this.claims.getSubject();
		}

		public CustomExtendJwt setSubject(String sub) {
			this.claims.setSubject(sub);
			return this;
		}

		public String getAudience() {
			return this.claims.getAudience();
		}

		public CustomExtendJwt setAudience(String aud) {
			this.claims.setAudience(aud);
			return this;
		}

		public Date getExpiration() {
			return this.claims.getExpiration();
		}

		public CustomExtendJwt setExpiration(Date exp) {
			this.claims.setExpiration(exp);
			return this;
		}

		public Date getNotBefore() {
			return this.claims.getNotBefore();
		}

		public CustomExtendJwt setNotBefore(Date nbf) {
			this.claims.setNotBefore(nbf);
			return this;
		}

		public Date getIssuedAt() {
			return this.claims.getIssuedAt();
		}

		public CustomExtendJwt setIssuedAt(Date iat) {
			this.claims.setIssuedAt(iat);
			return this;
		}

		public String getId() {
			return this.claims.getId();
		}

		public CustomExtendJwt setId(String jti) {
			this.claims.setId(jti);
			return this;
		}

		public <T> T get(String claimName, Class<T> requiredType) {
			return this.claims.get(claimName, requiredType);
		}

		/**
		 * Header params go to the builder's JWT header rather than to the claims.
		 */
		public CustomExtendJwt setHeaderParam(String name, Object value) {
			this.jwtBuilder.setHeaderParam(name, value);
			return this;
		}

		/**
		 * Adds into the nested map under MIDDLE_PLATFORM_TOKEN_KEY, creating and storing it if it
		 * is missing; a repeated name replaces the earlier value.
		 */
		public CustomExtendJwt addMiddlePlatformExtParam(String name, Object value) {
			Map<String, Object> dataMap = this.claims.get(Constant.MIDDLE_PLATFORM_TOKEN_KEY, Map.class);
			if (dataMap == null) {
				dataMap = new HashMap<>();
				this.claims.put(Constant.MIDDLE_PLATFORM_TOKEN_KEY, dataMap);
			}
			dataMap.put(name, value);
			return this;
		}

		/**
		 * Same as addMiddlePlatformExtParam but for the map under BUSINESS_TOKEN_KEY.
		 */
		public CustomExtendJwt addBusinessExtParam(String name, Object value) {
			Map<String, Object> dataMap = this.claims.get(Constant.BUSINESS_TOKEN_KEY, Map.class);
			if (dataMap == null) {
				dataMap = new HashMap<>();
				this.claims.put(Constant.BUSINESS_TOKEN_KEY, dataMap);
			}
			dataMap.put(name, value);
			return this;
		}
	}
}
