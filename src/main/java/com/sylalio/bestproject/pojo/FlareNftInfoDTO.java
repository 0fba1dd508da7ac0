package com.sylalio.bestproject.pojo;

import lombok.Data;

/**
 * The metadata of one OG NFT, as flare-og.json holds it.
 */
@Data
public class FlareNftInfoDTO {

    /**
     * Only image is mapped here.
     */
    private String image;
}
