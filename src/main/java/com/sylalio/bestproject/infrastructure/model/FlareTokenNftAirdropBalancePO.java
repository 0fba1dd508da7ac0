package com.sylalio.bestproject.infrastructure.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * An NFT airdrop row: the amount an address may claim, and whether it has been signed for.
 */
@Data
@TableName("flare_token_nft_airdrop_balance")
public class FlareTokenNftAirdropBalancePO {

    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * A lookup by this column decides the NFT whitelist answer and which row is signed for.
     */
    private String toAddress;

    /**
     * decimal integer string
     */
    private String balance;

    /**
     * 0 or 1, as IsDelEnum
     */
    private Integer isAirdropped;
}
