/*
 * Shared string constants for gateway authentication: the header names, token type keys and
 * attribute key names used when handling JWT-based tokens. Interface fields are implicitly public
 * static final, so implementers and referencing classes share these exact values.
 */
package com.garneno.jk.gateway.auth;

/**
 * @Description 常量定义
 */
public interface Constant {
    String HEADER_KEY_UT = "ut";
    String REFRESH_TOKEN_REF_ID = "ref_id";
    /**
     * 中台token
     */
    String MIDDLE_PLATFORM_TOKEN_KEY = "middle_platform";
    /**
     * 业务token
     */
    String BUSINESS_TOKEN_KEY = "business";

    /**
     * 中台token域
     */
    String MIDDLE_PLATFORM_HEAD = "middle-token-info";

    /**
     * 业务token域
     */
    String BUSINESS_HEAD = "business-token-info";

    /**
     * Lookups match on these string values, not the field names, so changing a value changes the
     * key.
     */
    String JWT_CLAIMS_ATTR = "ServerWebExchange.JWT_CLAIMS_ATTR";

    /**
     *业务端额外的从jwt中拿的参数
     */
    String BUSINESS_EXT_PARAMS_ATTR = "ServerWebExchange.BUSINESS_EXT_PARAMS_ATTR";

    /**
     * 中台额外从jwt中拿的参数
     */
    String MIDDLE_PLATFORM_EXT_PARAMS_ATTR = "ServerWebExchange.MIDDLE_PLATFORM_EXT_PARAMS_ATTR";

    /**
     * 应用唯一id
     */
	public static final String JK_APP_ID = "jk-app-id";
}
