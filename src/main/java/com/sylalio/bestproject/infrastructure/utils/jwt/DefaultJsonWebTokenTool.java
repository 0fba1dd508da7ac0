/*
 * Issues and checks RS256-signed JSON Web Tokens and keeps the latest one per address in Redis.
 * Spring injects the Base64 key strings and the issuer and subject settings, then
 * afterPropertiesSet builds the signing algorithm, which must happen before any token call.
 * createJsonWebToken signs a token carrying an address claim and stores its details under
 * token:<address> with a matching TTL. validateAndParse verifies the signature and claims, then
 * requires that Redis entry to exist. deleteJsonWebToken removes the entry, so later validation
 * for that address fails.
 */
package com.sylalio.bestproject.infrastructure.utils.jwt;

import com.alibaba.fastjson2.JSON;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessErrorEnum;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessException;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Component;

/**
 * 用RSA实现的JWT工具类
 *
 */
@Component
@RequiredArgsConstructor
public class DefaultJsonWebTokenTool implements InitializingBean, JsonWebTokenTool {

    private static final Logger log = LoggerFactory.getLogger(DefaultJsonWebTokenTool.class);
    /**
     * Base64 of an X.509 DER public key, used only for verification.
     */
    @Value("${jwt.publicKey}")
    private String publicKey;
    /**
     * Base64 of a PKCS#8 DER RSA private key, used only for signing.
     */
    @Value("${jwt.privateKey}")
    private String privateKey;

    /**
     * Issuer and subject are written into every token and must match on validation, so changing
     * either one invalidates all tokens already issued.
     */
    @Value("${jwt.issuer}")
    private String issuer;
    @Value("${jwt.subject}")
    private String subject;

    private final StringRedisTemplate stringRedisTemplate;

    /**
     * KEY 算法
     */
    private static final String ALGORITHM = "RSA";
    /**
     * JWT加密方式
     */
    private Algorithm alg;

    /**
     * Runs once after injection, so a malformed key makes startup fail with the thrown exception
     * rather than failing at the first request.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        final KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);

        byte[] decodePrivateKey = Base64.decode(privateKey);
        RSAPrivateKey realPrivateKey = (RSAPrivateKey) keyFactory.generatePrivate(new PKCS8EncodedKeySpec(decodePrivateKey));
        byte[] decodePublicKey = Base64.decode(publicKey);
        RSAPublicKey realPublicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(decodePublicKey));

        // RS256: the private key signs in createJsonWebToken, and the public key verifies in
        // validateAndParse.
        alg = Algorithm.RSA256(
                realPublicKey,
                realPrivateKey);
    }

    @Override
    public String createJsonWebToken(JwtCreationDTO jwtCreationDTO, Long expiredTime) {
        // expiredTime is in milliseconds; for example, 3600000 gives an exp one hour ahead and the
        // same one-hour Redis TTL below. A null value throws on unboxing.
        long timestamp = System.currentTimeMillis() + expiredTime;
        Date exp = new Date(timestamp);
        // A random jti that ties this token to its Redis copy.
        String jwtId = String.valueOf(UUID.randomUUID());
        Date now = new Date();
        String jwt = JWT.create()
                .withIssuer(issuer)
                .withSubject(subject)
                .withExpiresAt(exp)
                .withIssuedAt(now)
                .withClaim("address", jwtCreationDTO.getAddress())
                .withJWTId(jwtId).sign(alg);

        // 保存到redis
        JwtParseResultDTO jwtParseResultDto = new JwtParseResultDTO();
        jwtParseResultDto.setId(jwtId);
        jwtParseResultDto.setExp(exp);
        jwtParseResultDto.setIat(now);
        jwtParseResultDto.setSubject(subject);
        jwtParseResultDto.setIssuer(issuer);
        jwtParseResultDto.setAddress(jwtCreationDTO.getAddress());
        jwtParseResultDto.setToken(jwt);
        final ValueOperations<String, String> opsForValue = stringRedisTemplate.opsForValue();
        // Keeps one entry per address: issuing a new token overwrites the previous entry, and
        // Redis drops the entry when the token expires.
        opsForValue.set("token:" + jwtParseResultDto.getAddress(),
                JSON.toJSONString(jwtParseResultDto),
                expiredTime, TimeUnit.MILLISECONDS);
        return jwt;
    }

    @Override
    public JwtParseResultDTO validateAndParse(String jwt) {
        // Blank input is rejected before any parsing.
        if (StringUtils.isBlank(jwt)) {
            throw new BusinessException(BusinessErrorEnum.TOKEN_ERROR);
        }

        final DecodedJWT jwtContent;
        try {
            final JWTVerifier verifier = JWT.require(alg)
                    .withIssuer(issuer)
                    .withSubject(subject)
                    .acceptExpiresAt(0)
                    .build();
            // Checks the signature, issuer, subject and exp; any failure surfaces as
            // JWTVerificationException.
            jwtContent = verifier.verify(jwt);
        } catch (JWTVerificationException e) {
            // 验证失败，token错误
            log.info("JWT校验异常,Token:{}", jwt, e);
            throw new BusinessException(BusinessErrorEnum.TOKEN_ERROR);
        }

        final JwtParseResultDTO dto = new JwtParseResultDTO();
        dto.setId(jwtContent.getId());
        dto.setExp(jwtContent.getExpiresAt());
        dto.setIat(jwtContent.getIssuedAt());
        dto.setSubject(jwtContent.getSubject());
        dto.setIssuer(jwtContent.getIssuer());
        // Read from the signed claim, so it matches the address passed at creation.
        dto.setAddress(jwtContent.getClaim("address").asString());

        // 与同一用户的缓存jwt比较,不一致时记录日志
        final ValueOperations<String, String> opsForValue = stringRedisTemplate.opsForValue();
        String jwtJson = opsForValue.get("token:" + dto.getAddress());

        // An absent Redis entry yields a null string and therefore a null DTO here.
        JwtParseResultDTO cacheJwtDto = JSON.parseObject(jwtJson, JwtParseResultDTO.class);

        // 不校验缓存中jwt生成时间了吧,跟token名字一样就行了
        if (Objects.isNull(cacheJwtDto)
                || !StringUtils.equals(cacheJwtDto.getId(), dto.getId())) {
            // A different jti, such as an older token after a newer one was issued, is only logged
            // and still accepted; only a missing entry is rejected below.
            log.info("JWT校验异常,与缓存jwt不一致 jwt:{} cacheJwt:{}", JSON.toJSONString(dto), jwtJson);
        }
        if (Objects.isNull(cacheJwtDto)) {
            throw new BusinessException(BusinessErrorEnum.TOKEN_ERROR);
        }
        // The returned token is the cached one, which may differ from the jwt argument when the
        // ids differ.
        dto.setToken(cacheJwtDto.getToken());
        return dto;
    }

    @Override
    public void deleteJsonWebToken(String address) {
        // After this, validateAndParse rejects every token for this address until a new one is
        // created, because the Redis entry is gone.
        stringRedisTemplate.delete("token:" + address);
    }


}
