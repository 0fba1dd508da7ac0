/*
 * Once Spring has injected its fields at startup, copies the NFT metadata array in flare-og.json
 * on the classpath into the Redis hash nft:og:info. Each element's position in the array becomes
 * the hash field, and the element, re-serialized as JSON, becomes the value. Fields already
 * present in Redis are left unchanged, so editing the file does not replace entries stored by an
 * earlier start.
 */
package com.sylalio.bestproject.infrastructure.config;

import com.alibaba.fastjson2.JSON;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessErrorEnum;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessException;
import com.sylalio.bestproject.pojo.FlareNftInfoDTO;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.util.FileCopyUtils;

@Configuration
public class NftConfig implements InitializingBean {


    @Autowired
    private StringRedisTemplate redisTemplate;
    @Autowired
    private ResourceLoader resourceLoader;

    // loads the OG NFT metadata from the classpath into a redis hash keyed by index
    @Override
    public void afterPropertiesSet() throws Exception {
        HashOperations<String, String, String> hashOperations = redisTemplate.opsForHash();
        // The file is resolved through the class loader, so it must be packaged on the classpath.
        ClassPathResource classPathResource = new ClassPathResource("flare-og.json");
        String json;
        try {
            json = new String(FileCopyUtils.copyToByteArray(classPathResource.getInputStream()),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An exception here fails creation of this bean, so a missing or unreadable file stops
            // the application from starting.
            throw new BusinessException(BusinessErrorEnum.BUSINESS_ERROR);
        }
        List<FlareNftInfoDTO> flareNftInfoDTOS = JSON.parseArray(json, FlareNftInfoDTO.class);
        for (int i = 0; i < flareNftInfoDTOS.size(); i++) {
            FlareNftInfoDTO flareNftInfoDTO = flareNftInfoDTOS.get(i);
            // For example, the third element of the array is stored under field "2". Its JSON
            // comes from re-serializing the parsed DTO, so any properties the DTO does not map are
            // dropped.
            hashOperations.putIfAbsent("nft:og:info", String.valueOf(i), JSON.toJSONString(flareNftInfoDTO));
        }


    }
}
