/*
 * Declares string constants so callers share one spelling of each key name.
 */
package com.sylalio.bestproject.infrastructure.utils;

public interface RedisCommonKey {

    /**
     * 当前同步到的区块
     */
    String CURRENT_BLOCK = "current_block";

    String TOKEN_TRANSFER_TRANSACTION = "token_transfer_transaction";

    String TOKEN_NFT_TRANSFER_TRANSACTION = "token_nft_transfer_transaction";
}
