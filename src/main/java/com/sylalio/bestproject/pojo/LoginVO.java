package com.sylalio.bestproject.pojo;

import lombok.Data;

/**
 * The signer's address and the hashcode its token was stored under.
 */
@Data
public class LoginVO {

    private String address;

    /**
     * This is the reserved key that now holds the token.
     */
    private String hashcode;
}
