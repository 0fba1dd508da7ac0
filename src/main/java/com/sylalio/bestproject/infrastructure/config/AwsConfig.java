/*
 * Builds the KmsClient bean that VaultService uses to decrypt its signing key. The client is bound
 * to the AP_SOUTHEAST_1 region and uses static credentials taken from the aws.kms properties.
 */
package com.sylalio.bestproject.infrastructure.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.KmsClientBuilder;

@Configuration
public class AwsConfig {

    @Value("${aws.kms.appKeyId}")
    private String appKeyId;
    @Value("${aws.kms.accessKey}")
    private String accessKey;


    @Bean
    public KmsClient kmsClient() {
        KmsClientBuilder builder = KmsClient.builder().region(Region.AP_SOUTHEAST_1)
                .credentialsProvider(() -> AwsBasicCredentials.create(appKeyId, accessKey));
        return builder.build();

    }
}
