package com.sylalio.bestproject.pojo;

import lombok.Data;

/**
 * One OG NFT: its metadata JSON, its owner on chain and the price of its OpenSea listing.
 */
@Data
public class FlareNftOpenSeaInfoDTO {

    /**
     * The metadata is held as a JSON string, so a reader parses it a second time.
     */
    private String nftInfo;

    private String owner;

    private FlareNftOpenSeaInfoPriceDTO price;

    @Data
    public static class FlareNftOpenSeaInfoPriceDTO {
        private String currency;
        private String decimals;
        /**
         * The value is in the currency's smallest unit, for example "275000000000000000".
         */
        private String value;
    }
}
