package com.sylalio.bestproject.infrastructure.utils.jwt;

import lombok.Data;

/**
 * What a new json web token is made for.
 */
@Data
public class JwtCreationDTO {

    /**
     * The token's address claim is taken from this field.
     */
    private String address;

    /**
     * Redis keeps the issued token under this hashcode.
     */
    private String hashcode;
}
