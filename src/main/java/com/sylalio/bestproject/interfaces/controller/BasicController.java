/*
 * Exposes GET /basic/scan, which passes a required endBlock number to ScanBlockService and answers
 * with the fixed text "scan" once that call returns.
 */
package com.sylalio.bestproject.interfaces.controller;

import com.sylalio.bestproject.application.ScanBlockService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/basic")
public class BasicController {
    @Autowired
    private  ScanBlockService scanBlockService;

    /**
     * A missing or non-numeric endBlock is rejected by Spring before scan runs, since the
     * parameter is required by default and must convert to Long.
     */
    @GetMapping("/scan")
    public String scan(@RequestParam Long endBlock){
        scanBlockService.scanBlock(endBlock);
        return "scan";
    }
}
