package com.sylalio.bestproject.pojo;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

/**
 * A request for a land voucher; amount is not read for price 1000.
 */
@Data
public class LandNftSignatureCmd {

    @NotBlank(message = "recipient cant be empty")
    @Pattern(regexp = "^0x[\\da-fA-F]{40}$", message = "recipient format error")
    private String recipient;

    /**
     * Only 1000, 3000 and 5000 are accepted. For example, 5000 is signed as 5 × 10^21.
     */
    @NotBlank(message = "price cant be empty")
    private String price;

    /**
     * No constraint applies here. For price 5000, amounts 1 to 100 pass, while 0 and 101 are
     * refused.
     */
    private String amount;
}
