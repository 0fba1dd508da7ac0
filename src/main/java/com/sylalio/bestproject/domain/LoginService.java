/*
 * Implements wallet sign-in around a one-time hashcode kept in Redis under hashcode:<code>.
 * saveHashcode reserves a code with an empty value for 30 seconds. Within that window, login must
 * verify the signature and replace the empty value with a JWT kept for 5 minutes, and
 * getTokenByHashcode reads back whatever the key holds. Calls must go in that order: login fails
 * for a code never reserved or already expired, and a second login on the same code fails because
 * the value is no longer empty.
 */
package com.sylalio.bestproject.domain;

import com.sylalio.bestproject.infrastructure.common.exception.BusinessErrorEnum;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessException;
import com.sylalio.bestproject.infrastructure.utils.jwt.JsonWebTokenTool;
import com.sylalio.bestproject.infrastructure.utils.jwt.JwtCreationDTO;
import com.sylalio.bestproject.pojo.LoginCmd;
import com.sylalio.bestproject.pojo.LoginVO;
import com.sylalio.bestproject.pojo.SaveHashcodeCmd;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Service;

@Service
public class LoginService {
    @Autowired
    private SignService signService;
    @Autowired
    private JsonWebTokenTool jsonWebTokenTool;
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    @Value("${jwt.expiredTime}")
    private Long expiredTime;

    /**
     * The address in the token is the one recovered from the signature, not the one in the
     * request. The JWT hashcode claim is taken from content, which the check below forces to equal
     * the hashcode.
     */
    public LoginVO login(LoginCmd loginCmd) {
        ValueOperations<String, String> valueOperations = redisTemplate.opsForValue();
        // 检索消息和签名获取 address
        String address = signService.getAddressBySign(loginCmd.getSign(), loginCmd.getContent());

        // 检测签名的 address 是否和请求里的一致
        if (!loginCmd.getAddress().equalsIgnoreCase(address)) {
            throw new BusinessException(BusinessErrorEnum.SIGN_VERIFY_FAIL);
        }

        // 签名的内容须是 saveHashcode 预留且尚未登录的 hashcode
        String reserved = valueOperations.get("hashcode:" + loginCmd.getHashcode());
        if (Objects.isNull(reserved)) {
            throw new BusinessException(BusinessErrorEnum.NOT_EXIST_HASHCODE);
        }
        // An empty value means reserved but not yet used, and a JWT here means the code has
        // already logged in. For a code abc, content must also be exactly abc, so a signature over
        // other text cannot redeem it.
        if (!reserved.isEmpty() || !loginCmd.getHashcode().equals(loginCmd.getContent())) {
            throw new BusinessException(BusinessErrorEnum.IDEMPOTENT_CODE_ERROR);
        }
        JwtCreationDTO dto = new JwtCreationDTO();
        dto.setAddress(address);
        dto.setHashcode(loginCmd.getContent());
        // Overwrites the reservation with the token and a fresh 5-minute key expiry, separate from
        // the JWT's own expiredTime.
        valueOperations.set("hashcode:" + loginCmd.getHashcode(), jsonWebTokenTool.createJsonWebToken(dto, expiredTime), 5, TimeUnit.MINUTES);
        LoginVO loginVO = new LoginVO();
        loginVO.setAddress(address);
        loginVO.setHashcode(loginCmd.getHashcode());
        return loginVO;
    }

    public void saveHashcode(SaveHashcodeCmd saveHashcodeCmd) {
        ValueOperations<String, String> valueOperations = redisTemplate.opsForValue();
        // setIfAbsent makes a reservation single-use: a second save of the same code while the key
        // lives fails, and a null reply is treated as a failure too.
        if (!Boolean.TRUE.equals(valueOperations.setIfAbsent("hashcode:" + saveHashcodeCmd.getHashcode(), "", 30, TimeUnit.SECONDS))) {
            throw new BusinessException(BusinessErrorEnum.IDEMPOTENT_CODE_ERROR);
        }
    }

    public String getTokenByHashcode(String hashcode) {
        ValueOperations<String, String> valueOperations = redisTemplate.opsForValue();
        // Returns an empty string while the code is reserved but not logged in, the JWT after
        // login, and null once the key has expired or never existed.
        return valueOperations.get("hashcode:" + hashcode);
    }
}
