/*
 * Serves two read-only GET endpoints under /flareNft that delegate to FlareOGNftService: the
 * listing collection wrapped in a MultiResponse and one token's info wrapped in a SingleResponse.
 */
package com.sylalio.bestproject.interfaces.controller;

import com.sylalio.bestproject.domain.FlareOGNftService;
import com.sylalio.bestproject.infrastructure.common.MultiResponse;
import com.sylalio.bestproject.infrastructure.common.SingleResponse;
import com.sylalio.bestproject.pojo.FlareNftOpenSeaInfoDTO;
import com.sylalio.bestproject.pojo.FlareNftOpenSeaListingInfoDTO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/flareNft")
@RestController
public class FlareOGNftController {
    @Autowired
    private FlareOGNftService flareOGNftService;

    @GetMapping("/getFlareListing")
    public MultiResponse<FlareNftOpenSeaListingInfoDTO> getFlareListing(){
        return MultiResponse.of(flareOGNftService.getFlareListing());
    }

    /**
     * The token id arrives as a raw string; because /getFlareListing is a literal mapping, Spring
     * prefers it over this pattern, so that text never reaches this method.
     */
    @GetMapping("/{tokenId}")
    public SingleResponse<FlareNftOpenSeaInfoDTO> getFlareNftInfo(@PathVariable("tokenId")String id){
        return SingleResponse.of(flareOGNftService.getFlareNftInfo(id));
    }
}
