/*
 * Request body of a vault transfer. It needs a 0x address of 40 hex digits and an amount made of
 * decimal digits only.
 */
package com.sylalio.bestproject.pojo;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

/**
 * A transfer of the vault token from the creator address.
 */
@Data
public class VaultTransferCmd {

    @NotBlank(message = "recipient cant be empty")
    @Pattern(regexp = "^0x[\\da-fA-F]{40}$", message = "recipient format error")
    private String recipient;

    @NotBlank(message = "amount cant be empty")
    @Pattern(regexp = "^\\d+$", message = "amount format error")
    private String amount;
}
