/*
 * Maps the /flareLandNft path and injects FlareLandNftService, but declares no handler methods, so
 * no request is served here.
 */
package com.sylalio.bestproject.interfaces.controller;

import com.sylalio.bestproject.domain.FlareLandNftService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/flareLandNft")
@RestController
public class FlareLandNftController {

    @Autowired
    private FlareLandNftService flareLandNftService;
}
