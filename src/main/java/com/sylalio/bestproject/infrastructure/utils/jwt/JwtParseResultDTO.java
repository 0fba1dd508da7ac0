package com.sylalio.bestproject.infrastructure.utils.jwt;

import java.util.Date;

import lombok.Data;

/**
 * The claims of a json web token, as kept in redis and as read back from a token.
 */
@Data
public class JwtParseResultDTO {

    private String id;

    private Date exp;

    private Date iat;

    private String subject;

    private String issuer;

    /**
     * This is the claim compared with the signer after validateAndParse.
     */
    private String address;

    /**
     * The raw token string is kept beside its parsed claims.
     */
    private String token;
}
