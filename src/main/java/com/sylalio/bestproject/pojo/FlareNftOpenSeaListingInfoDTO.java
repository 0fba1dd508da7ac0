package com.sylalio.bestproject.pojo;

import lombok.Data;

/**
 * One OpenSea listing of the OG NFT collection, with the image of the listed token.
 */
@Data
public class FlareNftOpenSeaListingInfoDTO {

    private FlareNftOpenSeaInfoPriceDTO price;

    private String tokenAddress;

    private String owner;

    /**
     * The token id is null when a listing offers no token.
     */
    private String tokenId;

    /**
     * The image is null when the token has no metadata entry.
     */
    private String images;

    @Data
    public static class FlareNftOpenSeaInfoPriceDTO {
        private String currency;
        private String decimals;
        private String value;
    }
}
