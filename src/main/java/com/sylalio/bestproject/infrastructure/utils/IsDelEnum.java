/*
 * Maps a yes/no deletion flag to the integer codes 1 and 0.
 */
package com.sylalio.bestproject.infrastructure.utils;

public enum IsDelEnum {

    YES(1),
    NO(0);

    private final Integer code;

    IsDelEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
