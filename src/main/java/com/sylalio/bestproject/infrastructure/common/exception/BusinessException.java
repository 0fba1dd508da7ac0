package com.sylalio.bestproject.infrastructure.common.exception;

/**
 * A business failure that carries the code of a BusinessErrorEnum to the caller.
 */
public class BusinessException extends RuntimeException {

    private final String code;

    public BusinessException(BusinessErrorEnum errorEnum) {
        this(errorEnum, errorEnum.getMessage());
    }

    /**
     * The message replaces the enum's own.
     */
    public BusinessException(BusinessErrorEnum errorEnum, String message) {
        super(message);
        // The code always comes from the enum, even when the message passed in replaces the enum's
        // message.
        this.code = errorEnum.getCode();
    }

    public String getCode() {
        return code;
    }
}
