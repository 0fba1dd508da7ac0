/*
 * Row of flare_transfer, one token Transfer log as the block scan writes it. The addresses are 0x
 * hex, the value is decimal, and the database assigns the id on insert.
 */
package com.sylalio.bestproject.infrastructure.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * A Transfer event of the vault token.
 */
@Data
@TableName("flare_transfer")
public class FlareTransferPO {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String fromAddress;

    private String toAddress;

    /**
     * decimal integer string
     */
    private String value;

    private String transactionHash;

    private Long blockNumber;
}
