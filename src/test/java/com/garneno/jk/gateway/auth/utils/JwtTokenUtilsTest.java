/*
 * Exercises JwtTokenUtils against a shared 7-day config. Tokens carry a subject, business and
 * middle-platform extension maps, and an extra header. The tests check creation, refresh, renewal,
 * the exact message for each parse failure, unverified reads of claims and headers, and extension
 * maps decoded from request headers. They compare expirations against timestamps taken around the
 * calls, with a tolerance.
 */
package com.garneno.jk.gateway.auth.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garneno.jk.gateway.auth.Constant;
import com.garneno.jk.gateway.auth.config.JwtConfig;
import com.garneno.jk.gateway.auth.exception.ParserJwtTokenException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * JwtTokenUtils 各项功能测试
 */
class JwtTokenUtilsTest {

	private static JwtConfig config(String secret, Duration validity) {
		JwtConfig config = new JwtConfig();
		// The config holds the secret as Base64 of its UTF-8 bytes, not as raw text.
		config.setSecretKey(Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8)));
		config.setIssuer("gateway");
		config.setAudience("web");
		config.setTokenValidity(validity);
		return config;
	}

	private final JwtConfig config = config("test-secret", Duration.ofDays(7));

	private String token() {
		// The customizer puts shop 7 under the business key and tenant under the middle-platform
		// key. The UT value is set as a JWT header, which is why it is read back through
		// readHeaders and is absent from the claims.
		return JwtTokenUtils.createJwtToken(config, c -> c.setSubject("u1")
			.addBusinessExtParam("shop", 7)
			.addMiddlePlatformExtParam("tenant", "租户")
			.setHeaderParam(Constant.HEADER_KEY_UT, "应用"));
	}

	private static void assertAbout(long expectedMillis, Date actual) {
		// Expected times come from clocks read before the token is made, so a difference of up to
		// 3000 ms is accepted.
		assertTrue(Math.abs(expectedMillis - actual.getTime()) < 3000, actual.toString());
	}

	private static void assertFails(String message, Executable call) {
		// Requires both the exception type and its exact message, which is how each failure path
		// is told apart.
		assertEquals(message, assertThrows(ParserJwtTokenException.class, call).getMessage());
	}

	@Test
	void createJwtTokenCarriesConfigAndCustomClaims() {
		long now = System.currentTimeMillis();
		String token = token();
		Claims claims = JwtTokenUtils.parserJwtToken(config, token);
		assertEquals("gateway", claims.getIssuer());
		assertEquals("web", claims.getAudience());
		assertAbout(now + Duration.ofDays(7).toMillis(), claims.getExpiration());
		assertNotNull(claims.getId());
		// A second token made moments later must get a different ID.
		assertNotEquals(claims.getId(), JwtTokenUtils.parserJwtToken(config, token()).getId());
		assertEquals("u1", claims.getSubject());
		assertEquals(Map.of("shop", 7), claims.get(Constant.BUSINESS_TOKEN_KEY, Map.class));
		assertEquals(Map.of("tenant", "租户"), claims.get(Constant.MIDDLE_PLATFORM_TOKEN_KEY, Map.class));
		assertEquals("应用", JwtTokenUtils.readHeaders(token).get(Constant.HEADER_KEY_UT));
		assertFalse(claims.containsKey(Constant.HEADER_KEY_UT));
	}

	@Test
	void createRefreshTokenLinksToTokenId() {
		long now = System.currentTimeMillis();
		String token = token();
		Claims refresh = JwtTokenUtils.parserJwtToken(config, JwtTokenUtils.createRefreshToken(config, token));
		String tokenId = JwtTokenUtils.parserJwtToken(config, token).getId();
		// The refresh token records the original token's ID under REFRESH_TOKEN_REF_ID but has an
		// ID of its own.
		assertEquals(tokenId, refresh.get(Constant.REFRESH_TOKEN_REF_ID));
		assertNotNull(refresh.getId());
		assertNotEquals(tokenId, refresh.getId());
		// The refresh expiry is about 30 days even though the config validity is 7 days.
		assertAbout(now + Duration.ofDays(30).toMillis(), refresh.getExpiration());
	}

	@Test
	void delayJwtTokenKeepsClaimsAndHeaders() {
		String token = token();
		long before = System.currentTimeMillis();
		String renewed = JwtTokenUtils.delayJwtToken(config, token);
		long after = System.currentTimeMillis();
		Claims claims = JwtTokenUtils.parserJwtToken(config, renewed);
		// Renewal keeps the same token ID along with the subject, the extension claims and the UT
		// header.
		assertEquals(JwtTokenUtils.parserJwtToken(config, token).getId(), claims.getId());
		assertEquals("u1", claims.getSubject());
		assertEquals(Map.of("shop", 7), claims.get(Constant.BUSINESS_TOKEN_KEY, Map.class));
		assertEquals(Map.of("tenant", "租户"), claims.get(Constant.MIDDLE_PLATFORM_TOKEN_KEY, Map.class));
		assertEquals("应用", JwtTokenUtils.readHeaders(renewed).get(Constant.HEADER_KEY_UT));
		long exp = claims.getExpiration().getTime();
		long validity = Duration.ofDays(7).toMillis();
		// The new expiry is the current time floored to the minute, plus one minute, plus the
		// validity. For example, a time of 125000 ms gives 120000 + 60000 + validity. Either clock
		// sample is accepted because the minute may roll over during the call.
		assertEquals(0, exp % 60000);
		assertTrue(exp == before - before % 60000 + 60000 + validity || exp == after - after % 60000 + 60000 + validity);
	}

	@Test
	void parserJwtTokenNamesEachFailure() {
		String token = token();
		JwtConfig other = config("other-secret", Duration.ofDays(7));
		// A token signed with another secret fails with the signature message, and renewing it
		// fails the same way.
		assertFails("Token签名异常", () -> JwtTokenUtils.parserJwtToken(other, token));
		assertFails("Token签名异常", () -> JwtTokenUtils.delayJwtToken(other, token));
		assertFails("Token格式错误", () -> JwtTokenUtils.parserJwtToken(config, "not-a-jwt"));
		// A validity of -2 minutes yields a token that is already expired.
		String expired = JwtTokenUtils.createJwtToken(config("test-secret", Duration.ofMinutes(-2)), null);
		assertFails("TokenJWT过期", () -> JwtTokenUtils.parserJwtToken(config, expired));
		// A token 30 seconds past expiry still parses, so the parser allows clock skew of more
		// than 30 seconds and less than 2 minutes.
		String inSkew = JwtTokenUtils.createJwtToken(config("test-secret", Duration.ofSeconds(-30)), null);
		assertEquals("gateway", JwtTokenUtils.parserJwtToken(config, inSkew).getIssuer());
		// An unsigned token built directly with Jwts is rejected as unsupported.
		assertFails("不支持该Token", () -> JwtTokenUtils.parserJwtToken(config, Jwts.builder().setSubject("u1").compact()));
		assertFails("Token参数错误异常", () -> JwtTokenUtils.parserJwtToken(config, ""));
	}

	@Test
	void readClaimsAndHeadersWithoutVerifying() {
		// An expired token can still be read, because readClaims and readHeaders do not verify the
		// token.
		String expired = JwtTokenUtils.createJwtToken(config("test-secret", Duration.ofMinutes(-2)), c -> c.setSubject("u1"));
		assertEquals("u1", JwtTokenUtils.readClaims(expired).getSubject());
		// Created tokens are signed with HS512.
		assertEquals("HS512", JwtTokenUtils.readHeaders(expired).get("alg"));
		// "a.b." fails with the same format message from both unverified readers.
		assertFails("Token格式不正确", () -> JwtTokenUtils.readClaims("a.b."));
		assertFails("Token格式不正确", () -> JwtTokenUtils.readHeaders("a.b."));
	}

	@Test
	void extParamsComeFromRequestHeaders() {
		HttpServletRequest request = mock(HttpServletRequest.class);
		String json = "{\"name\":\"张三\"}";
		when(request.getHeader(Constant.BUSINESS_HEAD)).thenReturn(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
		when(request.getHeader(Constant.MIDDLE_PLATFORM_HEAD)).thenReturn("{not base64}");
		// A Base64 JSON header decodes to its map, while a value that is not Base64 yields an
		// empty map rather than an error.
		assertEquals(Map.of("name", "张三"), JwtTokenUtils.getBusinessExtParams(request));
		assertEquals(Map.of(), JwtTokenUtils.getMiddlePlatformExtParams(request));
		// The stubs are swapped so that each getter is also checked the other way round: valid
		// middle-platform data, and a blank business header that yields an empty map.
		when(request.getHeader(Constant.MIDDLE_PLATFORM_HEAD)).thenReturn(Base64.getEncoder().encodeToString("{\"tenant\":\"t1\"}".getBytes(StandardCharsets.UTF_8)));
		when(request.getHeader(Constant.BUSINESS_HEAD)).thenReturn(" ");
		assertEquals(Map.of("tenant", "t1"), JwtTokenUtils.getMiddlePlatformExtParams(request));
		assertEquals(Map.of(), JwtTokenUtils.getBusinessExtParams(request));
	}
}
