/*
 * Offers POST /vault/transfer, which binds a JSON VaultTransferCmd, validates it, and returns the
 * Web3HashVO produced by VaultService inside a SingleResponse.
 */
package com.sylalio.bestproject.interfaces.controller;

import com.sylalio.bestproject.domain.VaultService;
import com.sylalio.bestproject.infrastructure.common.SingleResponse;
import com.sylalio.bestproject.pojo.VaultTransferCmd;
import com.sylalio.bestproject.pojo.Web3HashVO;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/vault")
public class VaultController {

    @Autowired
    private VaultService vaultService;


    /**
     * Failed validation stops the request before the service runs, so transfer only receives
     * commands that meet the constraints declared on VaultTransferCmd.
     */
    @PostMapping("/transfer")
    public SingleResponse<Web3HashVO> transfer(@RequestBody @Valid VaultTransferCmd cmd){
        return SingleResponse.of(vaultService.transfer(cmd));
    }



}
