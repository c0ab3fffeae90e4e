/*
 * Keeps one process-wide ObjectMapper behind a single static instance and converts JSON text to an
 * object of the requested class, rethrowing Jackson's checked IOException unchecked.
 */
package com.garneno.jk.gateway.auth.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Jackson JSON转换
 */
public class JacksonMapper {
	private static final JacksonMapper INSTANCE = new JacksonMapper();

	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * 获取共享实例
	 */
	public static JacksonMapper getInstance() {
		return INSTANCE;
	}

	/**
	 * JSON转对象，非JSON文本抛出异常
	 *
	 * @param json JSON文本
	 * @param type 目标类型
	 * @return 对象
	 */
	public <T> T fromJson(String json, Class<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			// The original IOException stays attached as the cause.
			throw new UncheckedIOException(e);
		}
	}
}
