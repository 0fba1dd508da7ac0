package com.sylalio.bestproject.pojo;

import lombok.Data;

/**
 * A signed land voucher: the recipient, the price, the amount and the EIP-712 signature.
 */
@Data
public class LandRedeemVO {

    private String recipient;

    /**
     * The price is scaled, so 1000 is returned as 10^21.
     */
    private String price;

    private String amount;

    private String signature;
}
