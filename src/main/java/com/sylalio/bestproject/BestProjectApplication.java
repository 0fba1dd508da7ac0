/*
 * Starts the Spring Boot application, whose component scan and auto-configuration begin at this
 * package.
 */
package com.sylalio.bestproject;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BestProjectApplication {

    public static void main(String[] args) {
        SpringApplication.run(BestProjectApplication.class, args);
    }
}
