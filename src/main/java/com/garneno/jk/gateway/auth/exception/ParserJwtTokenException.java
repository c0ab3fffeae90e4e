package com.garneno.jk.gateway.auth.exception;

/**
 * JwtToken解析异常
 */
public class ParserJwtTokenException extends RuntimeException {

	/**
	 * @param message 异常信息
	 */
	public ParserJwtTokenException(String message) {
		super(message);
	}

	/**
	 * @param message 异常信息
	 * @param cause   原始异常
	 */
	public ParserJwtTokenException(String message, Throwable cause) {
		super(message, cause);
	}
}
