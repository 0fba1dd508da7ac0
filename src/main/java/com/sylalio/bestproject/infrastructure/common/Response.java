/*
 * Reply body of a success flag, a code and a message. buildFailure copies an enum's code and
 * message into a reply whose success is false.
 */
package com.sylalio.bestproject.infrastructure.common;

import com.sylalio.bestproject.infrastructure.common.exception.BusinessErrorEnum;

import lombok.Data;

/**
 * The reply body of every endpoint.
 */
@Data
public class Response {

    private boolean success;

    private String code;

    private String message;

    public static Response buildFailure(BusinessErrorEnum errorEnum) {
        Response response = new Response();
        response.setSuccess(false);
        response.setCode(errorEnum.getCode());
        response.setMessage(errorEnum.getMessage());
        return response;
    }
}
