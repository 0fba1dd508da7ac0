/*
 * Recovers the checksummed Ethereum address that signed a text message, and signs text messages
 * with a hex private key, both using web3j's prefixed personal-message hash. signMessage writes
 * the signature as r, s, then v, which is the same layout getAddressBySign reads back, so its
 * output can be verified here.
 */
package com.sylalio.bestproject.domain;

import com.sylalio.bestproject.infrastructure.common.exception.BusinessErrorEnum;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessException;

import java.math.BigInteger;
import java.security.SignatureException;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

@Service
public class SignService {
    private static final Logger log = LoggerFactory.getLogger(SignService.class);


    public String getAddressBySign(String sign, String content) {
        byte[] signBytes = Numeric.hexStringToByteArray(sign);

        // recovery id may come as 0/1; normalize to 27/28
        byte v = signBytes[64];
        if (v < 27) {
            v += 27;
        }

        // Bytes 0 to 31 form r and bytes 32 to 63 form s.
        Sign.SignatureData signatureData = new Sign.SignatureData(
                v,
                Arrays.copyOfRange(signBytes, 0, 32),
                Arrays.copyOfRange(signBytes, 32, 64));

        // getBytes uses the platform default charset, so the signer must have hashed the same
        // bytes.
        byte[] ethereumMessageHash = Sign.getEthereumMessageHash(content.getBytes());
        String address;
        try {
            BigInteger publicInteger = Sign.signedMessageHashToKey(ethereumMessageHash, signatureData);
            String publicAddress = Keys.getAddress(publicInteger);
            address = Keys.toChecksumAddress(publicAddress);
        } catch (SignatureException e) {
            log.error("[SignService::getAddressBySign]解密失败", e);
            throw new BusinessException(BusinessErrorEnum.SIGN_VERIFY_FAIL);
        }
        return Keys.toChecksumAddress(address);
    }

    public String signMessage(String privateKey, String content) {
        byte[] contentBytesHash = Sign.getEthereumMessageHash(content.getBytes());
        Credentials credentials = Credentials.create(privateKey);
        // Passing false stops web3j from hashing again, because contentBytesHash is already the
        // prefixed hash.
        Sign.SignatureData sign = Sign.signMessage(contentBytesHash, credentials.getEcKeyPair(), false);
        return "0x" + Hex.toHexString(sign.getR()) + Hex.toHexString(sign.getS()) + Hex.toHexString(sign.getV());
    }
}
