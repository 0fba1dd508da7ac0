package com.sylalio.bestproject.infrastructure.utils.jwt;

/**
 * Json web token工具类
 *
 */
public interface JsonWebTokenTool {
    /**
     * 创建Json web token
     * @return token
     */
    String createJsonWebToken(JwtCreationDTO jwtCreationDTO, Long expiredTime);

    /**
     * 校验token合法性,并解析token
     * @param jwt token
     */
    JwtParseResultDTO validateAndParse(String jwt);

    /**
     * 删除jwt
     */
    void deleteJsonWebToken(String address);
}
