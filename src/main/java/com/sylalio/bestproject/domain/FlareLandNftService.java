/*
 * Registers an empty Spring service bean whose only member is a class logger.
 */
package com.sylalio.bestproject.domain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FlareLandNftService {

    private static final Logger log = LoggerFactory.getLogger(FlareLandNftService.class);
}
