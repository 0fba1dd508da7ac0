/*
 * Login request body. The address must be a 0x-prefixed 40-hex-digit address, and each of the four
 * fields must be non-blank.
 */
package com.sylalio.bestproject.pojo;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

/**
 * A login: the reserved hashcode, as content signed by address.
 */
@Data
public class LoginCmd {

    @NotBlank(message = "address cant be empty")
    @Pattern(regexp = "^0x[\\da-fA-F]{40}$", message = "address format error")
    private String address;

    @NotBlank(message = "content cant be empty")
    private String content;

    @NotBlank(message = "sign cant be empty")
    private String sign;

    @NotBlank(message = "hashcode cant be empty")
    private String hashcode;
}
