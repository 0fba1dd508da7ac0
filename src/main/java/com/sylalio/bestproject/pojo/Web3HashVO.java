package com.sylalio.bestproject.pojo;

import lombok.Data;

/**
 * Holds a transaction hash.
 */
@Data
public class Web3HashVO {

    /**
     * The hash is 0x followed by 64 lowercase hex digits.
     */
    private String hash;
}
