package com.sylalio.bestproject.pojo;

import lombok.Data;

/**
 * A signed voucher: the recipient, the amount and the EIP-712 signature.
 */
@Data
public class RedeemVO {

    private String recipient;

    /**
     * The amount is the balance column as it is stored, for example "123000".
     */
    private String amount;

    private String signature;
}
