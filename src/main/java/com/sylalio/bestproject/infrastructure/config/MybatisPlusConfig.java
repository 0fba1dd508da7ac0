/*
 * Registers every MyBatis mapper interface in the infrastructure.mapper package as a Spring bean.
 */
package com.sylalio.bestproject.infrastructure.config;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@MapperScan("com.sylalio.bestproject.infrastructure.mapper")
public class MybatisPlusConfig {
}
