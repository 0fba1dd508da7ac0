/*
 * Sends a transfer(address, uint256) call to the configured contract as a signed raw transaction
 * from the creator account. transfer builds the encoded call and reads the account nonce and the
 * current gas price from the node. It then decrypts the signing key through the KMS client built
 * in AwsConfig, signs and broadcasts the transaction, and returns the transaction hash computed
 * locally. The Web3j client comes from Web3jConfig.
 */
package com.sylalio.bestproject.domain;

import com.google.common.collect.Lists;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessErrorEnum;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessException;
import com.sylalio.bestproject.pojo.VaultTransferCmd;
import com.sylalio.bestproject.pojo.Web3HashVO;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Hash;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.response.EthGasPrice;
import org.web3j.protocol.core.methods.response.EthGetTransactionCount;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.utils.Numeric;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.model.DecryptRequest;
import software.amazon.awssdk.services.kms.model.DecryptResponse;

@Service
public class VaultService {
    private static final Logger log = LoggerFactory.getLogger(VaultService.class);

    @Autowired
    private Web3j web3j;

    /**
     * The nonce is read for this address, so it must be the address of the key that privateKey
     * decrypts to, or the nonce will not match the signer.
     */
    @Value("${contract.vault.creatorAddress}")
    private String creatorAddress;

    @Value("${contract.vault.contract-address}")
    private String contractAddress;


    @Value("${contract.privateKey}")
    private String privateKey;

    @Autowired
    private KmsClient kmsClient;

    /**
     * Names the KMS key given to the decrypt request.
     */
    @Value("${aws.kms.secretId}")
    private String secretId;

    public Web3HashVO transfer(VaultTransferCmd cmd) {
        try {
            // The amount is parsed as a decimal integer string and is passed to the contract
            // unchanged. The call declares no outputs because nothing is read back.
            Function transferFunction = new Function("transfer",
                    Lists.<Type>newArrayList(new Address(cmd.getRecipient()), new Uint256(new BigInteger(cmd.getAmount()))),
                    Collections.emptyList());

            // LATEST counts only mined transactions, so the nonce equals the number of
            // transactions already included from creatorAddress.
            EthGetTransactionCount countResponse = web3j.ethGetTransactionCount(creatorAddress, DefaultBlockParameterName.LATEST).send();
            EthGasPrice gasPriceResponse = web3j.ethGasPrice().send();
            // The gas limit is fixed at 57000, and this overload of createTransaction sends zero
            // value.
            RawTransaction transaction = RawTransaction.createTransaction(
                    countResponse.getTransactionCount(),
                    gasPriceResponse.getGasPrice(),
                    BigInteger.valueOf(57000),
                    contractAddress,
                    FunctionEncoder.encode(transferFunction));


            // the configured private key is a KMS-encrypted, base64-encoded blob
            SdkBytes sdkBytes = SdkBytes.fromByteArray(Base64.getDecoder().decode(privateKey));
            DecryptResponse response = kmsClient.decrypt(DecryptRequest.builder().keyId(secretId)
                    .ciphertextBlob(sdkBytes)
                    .build());
            // Any HTTP status from KMS that is not successful becomes AWS_ERROR before the
            // plaintext is used.
            if (!response.sdkHttpResponse().isSuccessful()) {
                throw new BusinessException(BusinessErrorEnum.AWS_ERROR);
            }
            // The decrypted plaintext is UTF-8 text holding the private key that
            // Credentials.create accepts.
            Credentials credentials = Credentials.create(new String(response.plaintext().asByteArray(), StandardCharsets.UTF_8));
            byte[] signBytes = TransactionEncoder.signMessage(transaction, credentials);
            String signHex = Numeric.toHexString(signBytes);
            EthSendTransaction send = web3j.ethSendRawTransaction(signHex).send();
            // If the node replies with an error object, ETH_NODE_ERROR is thrown and nothing is
            // returned.
            if (send.hasError()) {
                throw new BusinessException(BusinessErrorEnum.ETH_NODE_ERROR);
            }
            // Hash.sha3 on a hex string hashes the decoded signed bytes, which gives the
            // transaction hash without reading it from the node's reply.
            String offlineTxHash = Hash.sha3(signHex);
            Web3HashVO web3HashVO = new Web3HashVO();
            web3HashVO.setHash(offlineTxHash);
            return web3HashVO;
        } catch (IOException e) {
            throw new BusinessException(BusinessErrorEnum.ETH_NODE_ERROR);
        }
    }

}
