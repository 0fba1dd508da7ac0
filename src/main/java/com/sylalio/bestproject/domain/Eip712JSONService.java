/*
 * Builds EIP-712 typed-data vouchers and signs them with a key unwrapped through AWS KMS. Each of
 * the three builders assembles the same shape: an EIP712Domain type list, a message type list, a
 * domain filled from configuration, and a message holding the caller's values. Fastjson turns that
 * into JSON, web3j's StructuredDataEncoder encodes it, and a key decrypted for that one call signs
 * it. The builders differ only in the configured domain and primary type and in the message
 * fields. Token and OG NFT vouchers carry recipient and amount, and land vouchers add price. Each
 * returns the inputs with a 0x-prefixed r, s, v signature.
 */
package com.sylalio.bestproject.domain;

import com.alibaba.fastjson2.JSON;
import com.google.common.collect.Lists;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessErrorEnum;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessException;
import com.sylalio.bestproject.pojo.Eip712DTO;
import com.sylalio.bestproject.pojo.LandRedeemVO;
import com.sylalio.bestproject.pojo.RedeemVO;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Sign;
import org.web3j.crypto.StructuredDataEncoder;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.model.DecryptRequest;
import software.amazon.awssdk.services.kms.model.DecryptResponse;

@Service
public class Eip712JSONService {

    private static final Logger log = LoggerFactory.getLogger(Eip712JSONService.class);

    /**
     * Shared by all three domains, so every voucher is bound to this one chain id.
     */
    @Value("${contract.chainId}")
    private Long chainId;

    @Value("${contract.flare-og-nft-voucher.primaryType}")
    private String flareOGNftVoucherPrimaryType;

    @Value("${contract.flare-og-nft-voucher.version}")
    private String flareOGNftVoucherVersion;

    @Value("${contract.flare-og-nft-voucher.domainName}")
    private String flareOGNftVoucherDomainName;

    /**
     * Same property AirdropService queries for balanceOf, and used here as the OG domain's
     * verifying contract.
     */
    @Value("${contract.flare-og-nft-voucher.tokenAddress}")
    private String flareOGNftVoucherTokenAddress;

    @Value("${contract.flare-og-nft-voucher.creatorAddress}")
    private String flareNftVoucherCreatorAddress;

    @Value("${contract.vault.primaryType}")
    private String vaultVoucherPrimaryType;

    @Value("${contract.vault.version}")
    private String vaultVoucherVersion;

    @Value("${contract.vault.domainName}")
    private String vaultVoucherDomainName;

    @Value("${contract.vault.contract-address}")
    private String vaultVoucherTokenAddress;

    @Value("${contract.flare-land-nft-voucher.primaryType}")
    private String flareLandNftVoucherPrimaryType;

    @Value("${contract.flare-land-nft-voucher.version}")
    private String flareLandNftVoucherVersion;

    @Value("${contract.flare-land-nft-voucher.domainName}")
    private String flareLandNftVoucherDomainName;

    /**
     * Same property AirdropService queries for redeemed, and used here as the land domain's
     * verifying contract.
     */
    @Value("${contract.flare-land-nft-voucher.tokenAddress}")
    private String flareLandNftVoucherTokenAddress;

    /**
     * Holds Base64 text of a KMS ciphertext, not a usable key. Each builder decodes it and asks
     * KMS to decrypt it before signing.
     */
    @Value("${contract.privateKey}")
    private String privateKey;

    @Autowired
    private KmsClient kmsClient;

    /**
     * Passed as the key id of every KMS decrypt request.
     */
    @Value("${aws.kms.secretId}")
    private String secretId;

    /**
     * Signs a token voucher under the vault domain. Recipient is an address string and amount an
     * integer string that the encoder reads as uint256.
     */
    public RedeemVO buildVault(String recipient, String amount) {
        // 定义根对象
        Eip712DTO<Eip712DTO.FlareTokenDTO> nftVoucherDTOEip712DTO = new Eip712DTO<>();
        // 定义根对象Type
        Eip712DTO.Types domainType = new Eip712DTO.Types();
        // 定义 domain的type依赖 Type
        Eip712DTO.NameType nameType = new Eip712DTO.NameType();
        Eip712DTO.NameType versionType = new Eip712DTO.NameType();
        Eip712DTO.NameType chainIdType = new Eip712DTO.NameType();
        Eip712DTO.NameType verifyingContractType = new Eip712DTO.NameType();

        nameType.setName("name");
        nameType.setType("string");

        versionType.setName("version");
        versionType.setType("string");

        chainIdType.setName("chainId");
        chainIdType.setType("uint256");

        verifyingContractType.setName("verifyingContract");
        verifyingContractType.setType("address");

        // 定义 根对象 的 vault的type依赖 Type
        Eip712DTO.NameType recipientType = new Eip712DTO.NameType();
        recipientType.setName("recipient");
        recipientType.setType("address");
        Eip712DTO.NameType amountType = new Eip712DTO.NameType();
        amountType.setName("amount");
        amountType.setType("uint256");

        // 将 domain 和 EIP712Domain 添加到 domainType 中
        domainType.setEip712Domain(Lists.newArrayList(nameType, versionType, chainIdType, verifyingContractType));

        // The order of fields in this list and in the EIP712Domain list goes into the type hash.
        // It must match the order the verifying contract declares, or the signer recovered on
        // chain will differ.
        domainType.setTokenVoucher(Lists.newArrayList(recipientType, amountType));

        // 将 domainType 添加到 根对象中
        nftVoucherDTOEip712DTO.setTypes(domainType);

        // 将 primaryType 添加到 根 节点
        nftVoucherDTOEip712DTO.setPrimaryType(vaultVoucherPrimaryType);

        // 定义 domain 节点
        Eip712DTO.Domain domain = new Eip712DTO.Domain();
        // chainId and verifyingContract bind the signature to one chain and one contract. A
        // contract checking with a different chain id or address computes a different domain
        // separator and rejects the signature.
        domain.setName(vaultVoucherDomainName);
        domain.setVersion(vaultVoucherVersion);
        domain.setChainId(chainId);
        domain.setVerifyingContract(vaultVoucherTokenAddress);
        // 将 domain 节点添加到 根节点
        nftVoucherDTOEip712DTO.setDomain(domain);

        // 定义 vault节点
        Eip712DTO.FlareTokenDTO message = new Eip712DTO.FlareTokenDTO();
        // Values stay strings here; the encoder converts them according to the address and uint256
        // types declared above.
        message.setRecipient(recipient);
        message.setAmount(amount);
        // 将 vault节点 添加到 根节点
        nftVoucherDTOEip712DTO.setMessage(message);

        // 转为json
        String eipJSONString = JSON.toJSONString(nftVoucherDTOEip712DTO);

        StructuredDataEncoder structuredDataEncoder;
        try {
            // The encoder reparses the JSON and checks it against the declared types. A parse
            // failure is logged and reported as PARSE_JSON_FAIL before any key is decrypted.
            structuredDataEncoder = new StructuredDataEncoder(eipJSONString);
        } catch (IOException e) {
            log.error("[RrDaoService:generateNft]json解析失败", e);
            throw new BusinessException(BusinessErrorEnum.PARSE_JSON_FAIL);
        }

        // getStructuredData returns the bytes 0x19 0x01, then the domain separator, then the
        // message struct hash, concatenated but not yet hashed.
        byte[] eipJSONBytes = structuredDataEncoder.getStructuredData();

        // The key is decrypted again on every call and is not kept in any field, so each signature
        // costs one KMS round trip.
        SdkBytes sdkBytes = SdkBytes.fromByteArray(Base64.getDecoder().decode(privateKey));
        DecryptResponse response = kmsClient.decrypt(
                DecryptRequest.builder()
                        .keyId(secretId)
                        .ciphertextBlob(sdkBytes)
                        .build()
        );
        // A non-success HTTP status from KMS stops signing with AWS_ERROR.
        if (!response.sdkHttpResponse().isSuccessful()) {
            throw new BusinessException(BusinessErrorEnum.AWS_ERROR);
        }
        // The decrypted bytes are read as UTF-8 text, so the ciphertext must wrap the private key
        // in the hex text form that Credentials.create accepts.
        Credentials credentials = Credentials.create(new String(response.plaintext().asByteArray(), StandardCharsets.UTF_8));
        // signMessage hashes its input with Keccak-256 before signing, so the signature covers the
        // standard EIP-712 digest. Passing already-hashed bytes would hash twice. With 32-byte r
        // and s and one-byte v, the result is 0x plus 130 hex digits.
        Sign.SignatureData signatureData = Sign.signMessage(eipJSONBytes, credentials.getEcKeyPair());
        // 拼接 r、s、v 得到签名
        String sign = "0x" + Hex.toHexString(signatureData.getR()) + Hex.toHexString(signatureData.getS()) + Hex.toHexString(signatureData.getV());
        // The caller gets back the same recipient and amount that were signed, so it can submit
        // them unchanged to the contract.
        RedeemVO redeemVO = new RedeemVO();
        redeemVO.setAmount(amount);
        redeemVO.setRecipient(recipient);
        redeemVO.setSignature(sign);
        return redeemVO;
    }

    /**
     * Same steps as buildVault, but under the OG NFT voucher domain, with the message type
     * registered through setNftVoucher rather than setTokenVoucher.
     */
    public RedeemVO buildFlareNft(String recipient, String amount) {
        // 定义根对象
        Eip712DTO<Eip712DTO.FlareTokenDTO> nftVoucherDTOEip712DTO = new Eip712DTO<>();
        // 定义根对象Type
        Eip712DTO.Types domainType = new Eip712DTO.Types();
        // 定义 domain的type依赖 Type
        Eip712DTO.NameType nameType = new Eip712DTO.NameType();
        Eip712DTO.NameType versionType = new Eip712DTO.NameType();
        Eip712DTO.NameType chainIdType = new Eip712DTO.NameType();
        Eip712DTO.NameType verifyingContractType = new Eip712DTO.NameType();

        nameType.setName("name");
        nameType.setType("string");

        versionType.setName("version");
        versionType.setType("string");

        chainIdType.setName("chainId");
        chainIdType.setType("uint256");

        verifyingContractType.setName("verifyingContract");
        verifyingContractType.setType("address");

        // 定义 根对象 的 nftVoucher的type依赖 Type
        Eip712DTO.NameType recipientType = new Eip712DTO.NameType();
        recipientType.setName("recipient");
        recipientType.setType("address");
        Eip712DTO.NameType amountType = new Eip712DTO.NameType();
        amountType.setName("amount");
        amountType.setType("uint256");

        // 将 domain 和 EIP712Domain 添加到 domainType 中
        domainType.setEip712Domain(Lists.newArrayList(nameType, versionType, chainIdType, verifyingContractType));

        // The configured OG primary type has to name the type this slot produces, since the
        // encoder finds the message fields by primaryType.
        domainType.setNftVoucher(Lists.newArrayList(recipientType, amountType));

        // 将 domainType 添加到 根对象中
        nftVoucherDTOEip712DTO.setTypes(domainType);

        // 将 primaryType 添加到 根 节点
        nftVoucherDTOEip712DTO.setPrimaryType(flareOGNftVoucherPrimaryType);

        // 定义 domain 节点
        Eip712DTO.Domain domain = new Eip712DTO.Domain();
        // The OG domain values from configuration. A mismatch with the deployed contract's name or
        // version changes the digest, and the signature will not verify there.
        domain.setName(flareOGNftVoucherDomainName);
        domain.setVersion(flareOGNftVoucherVersion);
        domain.setChainId(chainId);
        domain.setVerifyingContract(flareOGNftVoucherTokenAddress);
        // 将 domain 节点添加到 根节点
        nftVoucherDTOEip712DTO.setDomain(domain);

        // 定义 nftVoucher节点
        Eip712DTO.FlareTokenDTO message = new Eip712DTO.FlareTokenDTO();
        message.setRecipient(recipient);
        message.setAmount(amount);
        // 将 nftVoucher节点 添加到 根节点
        nftVoucherDTOEip712DTO.setMessage(message);

        // 转为json
        String eipJSONString = JSON.toJSONString(nftVoucherDTOEip712DTO);

        StructuredDataEncoder structuredDataEncoder;
        try {
            // Same parse step as buildVault. A failure here also stops before KMS is called.
            structuredDataEncoder = new StructuredDataEncoder(eipJSONString);
        } catch (IOException e) {
            log.error("[RrDaoService:generateNft]json解析失败", e);
            throw new BusinessException(BusinessErrorEnum.PARSE_JSON_FAIL);
        }

        byte[] eipJSONBytes = structuredDataEncoder.getStructuredData();

        // Decrypted per call, exactly as in buildVault.
        SdkBytes sdkBytes = SdkBytes.fromByteArray(Base64.getDecoder().decode(privateKey));
        DecryptResponse response = kmsClient.decrypt(
                DecryptRequest.builder()
                        .keyId(secretId)
                        .ciphertextBlob(sdkBytes)
                        .build()
        );
        if (!response.sdkHttpResponse().isSuccessful()) {
            throw new BusinessException(BusinessErrorEnum.AWS_ERROR);
        }
        Credentials credentials = Credentials.create(new String(response.plaintext().asByteArray(), StandardCharsets.UTF_8));
        // Same signing and r, s, v assembly as buildVault, producing a 65-byte signature in hex.
        Sign.SignatureData signatureData = Sign.signMessage(eipJSONBytes, credentials.getEcKeyPair());
        // 拼接 r、s、v 得到签名
        String sign = "0x" + Hex.toHexString(signatureData.getR()) + Hex.toHexString(signatureData.getS()) + Hex.toHexString(signatureData.getV());
        RedeemVO redeemVO = new RedeemVO();
        redeemVO.setAmount(amount);
        redeemVO.setRecipient(recipient);
        redeemVO.setSignature(sign);
        return redeemVO;
    }

    /**
     * Signs a land voucher with recipient, price and amount. AirdropService passes price already
     * scaled by 10^18, and amount as either "1" or a string checked to lie between 1 and 100.
     */
    public LandRedeemVO buildLand(String recipient, String amount, String price) {
        // 定义根对象
        Eip712DTO<Eip712DTO.FlareLandTokenDTO> nftVoucherDTOEip712DTO = new Eip712DTO<>();
        // 定义根对象Type
        Eip712DTO.Types domainType = new Eip712DTO.Types();
        // 定义 domain的type依赖 Type
        Eip712DTO.NameType nameType = new Eip712DTO.NameType();
        Eip712DTO.NameType versionType = new Eip712DTO.NameType();
        Eip712DTO.NameType chainIdType = new Eip712DTO.NameType();
        Eip712DTO.NameType verifyingContractType = new Eip712DTO.NameType();

        nameType.setName("name");
        nameType.setType("string");

        versionType.setName("version");
        versionType.setType("string");

        chainIdType.setName("chainId");
        chainIdType.setType("uint256");

        verifyingContractType.setName("verifyingContract");
        verifyingContractType.setType("address");

        // 定义 根对象 的 nftVoucher的type依赖 Type
        Eip712DTO.NameType recipientType = new Eip712DTO.NameType();
        recipientType.setName("recipient");
        recipientType.setType("address");
        Eip712DTO.NameType priceType = new Eip712DTO.NameType();
        priceType.setName("price");
        priceType.setType("uint256");
        Eip712DTO.NameType amountType = new Eip712DTO.NameType();
        amountType.setName("amount");
        amountType.setType("uint256");

        // 将 domain 和 EIP712Domain 添加到 domainType 中
        domainType.setEip712Domain(Lists.newArrayList(nameType, versionType, chainIdType, verifyingContractType));

        // Fields are registered in the order recipient, price, amount, which fixes the type hash.
        // The setters below use a different order, which is harmless because message values are
        // matched by name.
        domainType.setNftVoucher(Lists.newArrayList(recipientType, priceType, amountType));

        // 将 domainType 添加到 根对象中
        nftVoucherDTOEip712DTO.setTypes(domainType);

        // 将 primaryType 添加到 根 节点
        nftVoucherDTOEip712DTO.setPrimaryType(flareLandNftVoucherPrimaryType);

        // 定义 domain 节点
        Eip712DTO.Domain domain = new Eip712DTO.Domain();
        // The land domain. Its verifying contract is the one whose redeemed flag AirdropService
        // reads.
        domain.setName(flareLandNftVoucherDomainName);
        domain.setVersion(flareLandNftVoucherVersion);
        domain.setChainId(chainId);
        domain.setVerifyingContract(flareLandNftVoucherTokenAddress);
        // 将 domain 节点添加到 根节点
        nftVoucherDTOEip712DTO.setDomain(domain);

        // 定义 nftVoucher节点
        Eip712DTO.FlareLandTokenDTO message = new Eip712DTO.FlareLandTokenDTO();
        message.setRecipient(recipient);
        message.setAmount(amount);
        // Price arrives as a decimal integer string, for example 3000 × 10^18 for the 3000 tier,
        // and is encoded as uint256.
        message.setPrice(price);
        // 将 nftVoucher节点 添加到 根节点
        nftVoucherDTOEip712DTO.setMessage(message);

        // 转为json
        String eipJSONString = JSON.toJSONString(nftVoucherDTOEip712DTO);

        StructuredDataEncoder structuredDataEncoder;
        try {
            // Same parse step as the other builders, reported as PARSE_JSON_FAIL on failure.
            structuredDataEncoder = new StructuredDataEncoder(eipJSONString);
        } catch (IOException e) {
            log.error("[RrDaoService:generateNft]json解析失败", e);
            throw new BusinessException(BusinessErrorEnum.PARSE_JSON_FAIL);
        }

        byte[] eipJSONBytes = structuredDataEncoder.getStructuredData();

        SdkBytes sdkBytes = SdkBytes.fromByteArray(Base64.getDecoder().decode(privateKey));
        // Decrypted per call, exactly as in the other builders.
        DecryptResponse response = kmsClient.decrypt(
                DecryptRequest.builder()
                        .keyId(secretId)
                        .ciphertextBlob(sdkBytes)
                        .build()
        );
        if (!response.sdkHttpResponse().isSuccessful()) {
            throw new BusinessException(BusinessErrorEnum.AWS_ERROR);
        }
        Credentials credentials = Credentials.create(new String(response.plaintext().asByteArray(), StandardCharsets.UTF_8));
        Sign.SignatureData signatureData = Sign.signMessage(eipJSONBytes, credentials.getEcKeyPair());
        // 拼接 r、s、v 得到签名
        String sign = "0x" + Hex.toHexString(signatureData.getR()) + Hex.toHexString(signatureData.getS()) + Hex.toHexString(signatureData.getV());
        // Unlike the RedeemVO results, the land result also returns the price, so the caller can
        // submit every value that was signed.
        LandRedeemVO redeemVO = new LandRedeemVO();
        redeemVO.setAmount(amount);
        redeemVO.setRecipient(recipient);
        redeemVO.setSignature(sign);
        redeemVO.setPrice(price);
        return redeemVO;
    }
}
