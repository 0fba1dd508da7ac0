/*
 * Lists the error kinds that BusinessException carries, each pairing a six-character code with a
 * message. The codes are grouped by a leading letter followed by a five-digit sequence, and 000000
 * is reserved for the generic system error. Services throw a constant, and callers read getCode
 * and getMessage to report it.
 */
package com.sylalio.bestproject.infrastructure.common.exception;

public enum BusinessErrorEnum {
    SYSTEM_ERROR("000000", "System busy..."),
    DATA_DUPLICATE_ERROR("A00001", "data duplicate"),
    REQUEST_PARAM_ERROR("A00002", "request param error"),
    ADDRESS_HAD_BIND("A00003", "decentralized wallet had bound"),
    GLOBAL_WALLET_ERROR("A00004", "global wallet is too busy,please try again"),
    DATA_REFRESHING("A00005", "data is refreshing, wait a second please"),
    IDEMPOTENT_CODE_ERROR("A00006", "idempotent code error"),
    REQUEST_FORMAT_ERROR("A00007", "request body format error"),
    RPC_ERROR("A00008", "server coming soon"),
    NOT_CONFIG_ETH_NETWORK("A00009", "The Ethereum network is not configured"),
    PARSE_JSON_FAIL("A00010", "parse json fail"),
    TRANSACTION_SENDING("A00011", "transaction is sending, wait a few minutes"),
    SYNCING_BLOCK("A00012","syncing block,please wait a min"),
    NOT_EXIST_HASHCODE("A00013","not exist hashcode"),

    /**
     * NftConfig throws this constant when the NFT metadata file cannot be read at startup.
     */
    BUSINESS_ERROR("B00001", ""),
    HAD_AIRDROPPED("B00002", "this address had airdropped"),
    NOT_ALLOW_AIRDROP("B00003", "this address is not allow airdrop"),
    TOKEN_ERROR("B00004", "token is invalid"),
    /**
     * SignService throws this when the public key cannot be recovered from a signature.
     */
    SIGN_VERIFY_FAIL("B00005", "sign verify fail"),
    NO_OWN_OG_NFT("B00006","no own og nft or had redeemed"),
    OVER_REDEEM_TIME("B00007","over redeem time"),

    ETH_ERROR("C00001",""),
    ETH_NETWORK_ERROR("C00002", "eth network error, please try again"),
    MORALIS_NETWORK_ERROR("C00003", "moralis network error, please try again"),
    MORALIS_APPLICATION_ID_ERROR("C00004","reject moralis data"),
    MORALIS_REQUEST_TOO_FAST_ERROR("C00005","request too fast"),
    UID_NOT_EXIST("C00006","current uid is not exist"),
    /**
     * VaultService raises this when the KMS decrypt response is not successful.
     */
    AWS_ERROR("C00007","aws service error"),
    /**
     * VaultService raises this both for an I/O failure against the node and for an error reply to
     * a raw transaction.
     */
    ETH_NODE_ERROR("C00008","eth node error"),
    OPEN_SEA_ERROR("C00009","open sea error")
    ;

    /**
     * The code is, for example, B00005 for SIGN_VERIFY_FAIL. Both fields are fixed per constant
     * and set by the constructor.
     */
    private final String code;

    private final String message;

    BusinessErrorEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
