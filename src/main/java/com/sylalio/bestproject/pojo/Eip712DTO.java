/*
 * Holds a whole EIP-712 request: the field lists of each type, the primary type, the signing
 * domain and a message of type T. FlareTokenDTO and FlareLandTokenDTO are the two message shapes.
 * The land message adds price between recipient and amount.
 */
package com.sylalio.bestproject.pojo;

import com.alibaba.fastjson2.annotation.JSONField;

import java.util.List;

import lombok.Data;

/**
 * EIP-712 typed data, in the JSON shape that web3j's StructuredDataEncoder reads.
 */
@Data
public class Eip712DTO<T> {

    private Types types;

    private String primaryType;

    private Domain domain;

    private T message;

    /**
     * Each type key must equal the primaryType that is set for its voucher.
     */
    @Data
    public static class Types {
        /**
         * Fastjson writes these keys under their EIP-712 names rather than the Java field names;
         * the type key not used by a voucher can stay null.
         */
        @JSONField(name = "EIP712Domain")
        private List<NameType> eip712Domain;
        @JSONField(name = "TokenVoucher")
        private List<NameType> tokenVoucher;
        @JSONField(name = "NFTVoucher")
        private List<NameType> nftVoucher;
    }

    @Data
    public static class NameType {
        private String name;
        private String type;
    }

    @Data
    public static class Domain {
        private String name;
        private String version;
        private Long chainId;
        /**
         * Together with name, version and chainId, this fixes the domain hash, so each field must
         * match the contract that checks the signature.
         */
        private String verifyingContract;
    }

    @Data
    public static class FlareTokenDTO {
        private String recipient;
        private String amount;
    }

    @Data
    public static class FlareLandTokenDTO {
        private String recipient;
        private String price;
        private String amount;
    }
}
