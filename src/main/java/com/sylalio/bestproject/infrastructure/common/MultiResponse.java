/*
 * Success reply carrying a list. of(list) sets success to true and the data, and code and message
 * stay null.
 */
package com.sylalio.bestproject.infrastructure.common;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A reply that carries a list of values.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MultiResponse<T> extends Response {

    private List<T> data;

    public static <T> MultiResponse<T> of(List<T> data) {
        MultiResponse<T> response = new MultiResponse<>();
        response.setSuccess(true);
        response.setData(data);
        return response;
    }
}
