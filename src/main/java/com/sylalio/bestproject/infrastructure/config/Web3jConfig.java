/*
 * Provides the Web3j client bean that VaultService injects, connected over HTTP to the node URL in
 * eth-node.bsc. The main method runs on its own outside Spring. It reads a balanceOf result from
 * one contract, then asks another contract for the owner of each token id upward from 9639. It
 * stops at the first id whose owner differs from a fixed address and logs that id and its owner.
 */
package com.sylalio.bestproject.infrastructure.config;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.http.HttpService;

@Configuration
public class Web3jConfig {

    private final static Logger log = LoggerFactory.getLogger(Web3jConfig.class);

    @Value("${eth-node.bsc}")
    private String bscUrl;

    @Bean
    public Web3j web3j() {
        // Every injection point shares this single client.
        return Web3j.build(new HttpService(bscUrl));
    }

    public static void main(String[] args) throws IOException {
        Web3j web3j = Web3j.build(new HttpService("https://rpc.node.example"));

        // Encodes balanceOf(address) with one uint256 output for an eth_call.
        Function balanceOf = new Function("balanceOf",
                Lists.<Type>newArrayList(new Address("0x1111111111111111111111111111111111111111")),
                Lists.<TypeReference<?>>newArrayList(new TypeReference<Uint256>() {
                }));

        BigInteger value = BigInteger.valueOf(9639);

        // Only the to address and the data are set, so the node runs the call read-only against
        // the latest block and no transaction is sent.
        EthCall send = web3j.ethCall(
                new Transaction(null, null, null, null, "0x830126406026C5a55F3c37C74490278d701c1dA7",
                null, FunctionEncoder.encode(balanceOf)), DefaultBlockParameterName.LATEST
        ).send();
        // The result is 0x-prefixed hex, and dropping the prefix before parsing in base 16 turns,
        // for example, 0x0a into 10. An empty 0x reply would leave an empty string and throw
        // NumberFormatException.
        System.out.println(new BigInteger(send.getResult().substring(2), 16));

        System.out.println(new BigInteger(send.getResult().substring(2), 16));

        // walk token ids upward until one is owned by a different address
        while (true) {
            // The function is rebuilt on each pass so that it encodes the current token id.
            Function ownerOf = new Function("ownerOf", Lists.<Type>newArrayList(new Uint256(value)),
                    Lists.<TypeReference<?>>newArrayList(new TypeReference<Uint256>() {
                    }));

            EthCall ownerOfResponse = web3j.ethCall(
                    new Transaction(null, null, null, null, "0x4e0e6b9799D4a4962b62c3a6149B68B26c9dd24a",
                    null, FunctionEncoder.encode(ownerOf)), DefaultBlockParameterName.LATEST).send();
            // Address reads the 32-byte return word as a number and keeps its low 160 bits.
            Address address = new Address(ownerOfResponse.getResult());
            // Address.toString gives lowercase hex, so the comparison ignores case to match a
            // mixed-case literal.
            if (!address.toString().equalsIgnoreCase("0x2222222222222222222222222222222222222222")) {
                log.info("{},{}", value, address);
                System.out.println(new BigInteger(send.getResult().substring(2), 16));

                System.out.println(new BigInteger(send.getResult().substring(2), 16));

                break;
            }
            // Token ids advance by one, which costs one eth_call per id checked.
            value = value.add(BigInteger.ONE);
        }


    }
}
