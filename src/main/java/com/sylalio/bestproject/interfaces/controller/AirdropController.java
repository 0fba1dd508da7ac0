/*
 * Exposes the airdrop HTTP endpoints under /airdrop, each handing its input to AirdropService and
 * wrapping the answer in a SingleResponse. Four GET endpoints take an address query parameter that
 * must pass the same two constraints before the service is called: two return signature data and
 * two return a whitelist flag. The POST endpoint instead binds a JSON LandNftSignatureCmd and
 * validates it as a whole. The only state the controller holds is the injected service.
 */
package com.sylalio.bestproject.interfaces.controller;

import com.sylalio.bestproject.domain.AirdropService;
import com.sylalio.bestproject.infrastructure.common.SingleResponse;
import com.sylalio.bestproject.pojo.LandNftSignatureCmd;
import com.sylalio.bestproject.pojo.LandRedeemVO;
import com.sylalio.bestproject.pojo.RedeemVO;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping("/airdrop")
public class AirdropController {
    @Autowired
    private AirdropService airdropService;

    /**
     * The pattern accepts "0x" followed by exactly 40 hex digits in either case, so a valid value
     * is 42 characters long; "0xABC" or a value without the prefix is rejected with "address
     * format error".
     */
    @GetMapping(value = "/getTokenSignature")
    public SingleResponse<RedeemVO> getTokenSignature(@NotBlank(message = "address cant be empty")
                                                      @Pattern(regexp = "^0x[\\da-fA-F]{40}$",
                                                              message = "address format error")
                                                      @RequestParam("address") String address) {

        return SingleResponse.of(airdropService.getTokenSignature(address));
    }

    @GetMapping(value = "/getTokenNftSignature")
    public SingleResponse<RedeemVO> getTokenNftSignature(@NotBlank(message = "address cant be empty")
                                                         @Pattern(regexp = "^0x[\\da-fA-F]{40}$",
                                                                 message = "address format error")
                                                         @RequestParam("address") String address) {

        return SingleResponse.of(airdropService.getTokenNftSignature(address));
    }

    @PostMapping(value = "/getLandNftSignature")
    public SingleResponse<LandRedeemVO> getLandNftSignature(@RequestBody @Valid LandNftSignatureCmd cmd) {

        return SingleResponse.of(airdropService.getLandNftSignature(cmd));
    }

    /**
     * Returns the service's Boolean as the response data; the NFT variant below uses the same
     * address rule but asks a different service method.
     */
    @GetMapping(value = "/checkTokenAddressWhiteList")
    public SingleResponse<Boolean> checkTokenAddressWhiteList(@NotBlank(message = "address cant be empty")
                                                              @Pattern(regexp = "^0x[\\da-fA-F]{40}$",
                                                                      message = "address format error")
                                                              @RequestParam("address") String address) {

        return SingleResponse.of(airdropService.checkTokenAddressWhiteList(address));
    }

    @GetMapping(value = "/checkNftTokenAddressWhiteList")
    public SingleResponse<Boolean> checkNftTokenAddressWhiteList(@NotBlank(message = "address cant be empty")
                                                                 @Pattern(regexp = "^0x[\\da-fA-F]{40}$",
                                                                         message = "address format error")
                                                                 @RequestParam("address") String address) {

        return SingleResponse.of(airdropService.checkNftTokenAddressWhiteList(address));
    }
}
