/*
 * Reply carrying one value. of and buildSuccess give success true, with the code and message left
 * null. The two buildFailure variants give success false with a code and message and no data; one
 * takes them from an enum and the other takes them as given.
 */
package com.sylalio.bestproject.infrastructure.common;

import com.sylalio.bestproject.infrastructure.common.exception.BusinessErrorEnum;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A reply that carries one value.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SingleResponse<T> extends Response {

    private T data;

    public static <T> SingleResponse<T> of(T data) {
        SingleResponse<T> response = new SingleResponse<>();
        response.setSuccess(true);
        response.setData(data);
        return response;
    }

    public static SingleResponse<Void> buildSuccess() {
        // Success with null data, for calls that answer nothing but the outcome.
        return of(null);
    }

    public static SingleResponse<Void> buildFailure(BusinessErrorEnum errorEnum) {
        // Delegates so that both failure builders set the same three fields.
        return buildFailure(errorEnum.getCode(), errorEnum.getMessage());
    }

    public static SingleResponse<Void> buildFailure(String code, String message) {
        SingleResponse<Void> response = new SingleResponse<>();
        response.setSuccess(false);
        response.setCode(code);
        response.setMessage(message);
        return response;
    }
}
