/*
 * Row of flare_nft_transfer, one NFT Transfer log as the block scan writes it. The addresses are
 * 0x hex, the token id is a decimal string, and the database assigns the id on insert.
 */
package com.sylalio.bestproject.infrastructure.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * A Transfer event of the OG NFT.
 */
@Data
@TableName("flare_nft_transfer")
public class FlareNftTransferPO {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String fromAddress;

    private String toAddress;

    private String tokenId;

    private String transactionHash;

    private Long blockNumber;
}
