/*
 * Fetches the Transfer logs of two contracts from the node over a block range, sorts them by topic
 * count into token rows and NFT rows, batch-inserts both lists, and then stores the range's end
 * block in Redis. The Redis key CURRENT_BLOCK is the only state kept between calls, and each call
 * continues from the block after it. Rows are written before the key is updated. A call that
 * throws before the last step therefore leaves the stored block as it was, and the next call
 * covers the same range again.
 */
package com.sylalio.bestproject.application;

import com.google.common.collect.Lists;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessErrorEnum;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessException;
import com.sylalio.bestproject.infrastructure.mapper.FlareNftTransferMapper;
import com.sylalio.bestproject.infrastructure.mapper.FlareTransferMapper;
import com.sylalio.bestproject.infrastructure.model.FlareNftTransferPO;
import com.sylalio.bestproject.infrastructure.model.FlareTransferPO;
import com.sylalio.bestproject.infrastructure.utils.RedisCommonKey;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.web3j.abi.EventEncoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.methods.request.EthFilter;
import org.web3j.protocol.core.methods.response.EthLog;
import org.web3j.protocol.core.methods.response.Log;
import org.web3j.utils.Numeric;

/**
 * Reads the Transfer events of the vault token and the OG NFT into flare_transfer and
 * flare_nft_transfer, block range by block range, remembering the last block in redis.
 */
@Service
public class ScanBlockService {

    private static final Logger log = LoggerFactory.getLogger(ScanBlockService.class);

    /**
     * Keccak-256 hash of the signature Transfer(address,address,uint256). The indexed flags do not
     * enter the hash, so ERC-20 and ERC-721 Transfer events share this topic and one filter
     * catches both.
     */
    private static final String TRANSFER_TOPIC = EventEncoder.encode(new Event("Transfer",
            Lists.newArrayList(TypeReference.create(Address.class, true), TypeReference.create(Address.class, true),
                    TypeReference.create(Uint256.class))));

    @Autowired
    private Web3j web3j;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Autowired
    private FlareTransferMapper flareTransferMapper;

    @Autowired
    private FlareNftTransferMapper flareNftTransferMapper;

    /**
     * First of the two contract addresses the log filter matches; a log from either address is
     * returned.
     */
    @Value("${contract.vault.contract-address}")
    private String vaultAddress;

    @Value("${contract.flare-og-nft-voucher.tokenAddress}")
    private String flareOGNftAddress;

    /**
     * Scans from the block after the stored one (block 0 when none is stored) up to endBlock; an
     * endBlock at or below the stored block does nothing.
     */
    public void scanBlock(Long endBlock) {
        // Null when no scan has stored a block yet.
        String currentBlock = redisTemplate.opsForValue().get(RedisCommonKey.CURRENT_BLOCK);
        // A stored "100" gives startBlock 101; no stored value gives 0, so the scan starts at the
        // chain's first block.
        long startBlock = Objects.isNull(currentBlock) ? 0 : Long.parseLong(currentBlock) + 1;
        // With "100" stored and endBlock 100, startBlock is 101, so the call returns without
        // querying the node or touching Redis.
        if (endBlock < startBlock) {
            return;
        }
        // Both bounds are inclusive, so logs of block endBlock itself are read.
        EthFilter filter = new EthFilter(DefaultBlockParameter.valueOf(BigInteger.valueOf(startBlock)),
                DefaultBlockParameter.valueOf(BigInteger.valueOf(endBlock)),
                Lists.newArrayList(vaultAddress, flareOGNftAddress));
        // Constrains only topic 0, so from, to and token id stay unconstrained.
        filter.addSingleTopic(TRANSFER_TOPIC);
        EthLog ethLog;
        try {
            // Blocks until the node answers; an I/O failure becomes ETH_NODE_ERROR before anything
            // is written.
            ethLog = web3j.ethGetLogs(filter).send();
        } catch (IOException e) {
            log.error("[ScanBlockService:scanBlock]eth node error", e);
            throw new BusinessException(BusinessErrorEnum.ETH_NODE_ERROR);
        }
        if (ethLog.hasError()) {
            // An error reply from the node is raised with the node's message in place of the
            // enum's.
            throw new BusinessException(BusinessErrorEnum.ETH_NODE_ERROR, ethLog.getError().getMessage());
        }
        List<FlareTransferPO> transfers = new ArrayList<>();
        List<FlareNftTransferPO> nftTransfers = new ArrayList<>();
        for (EthLog.LogResult<?> logResult : ethLog.getLogs()) {
            // A filter query returns full log objects, which makes this cast hold.
            Log transferLog = (Log) logResult.get();
            List<String> topics = transferLog.getTopics();
            // The topic is a 32-byte word; Address keeps its low 160 bits, so the left padding
            // drops out of the stored 0x-prefixed address.
            String from = new Address(topics.get(1)).toString();
            String to = new Address(topics.get(2)).toString();
            // ERC-721 indexes the token id as a fourth topic; ERC-20 keeps the value in the data
            if (topics.size() == 4) {
                FlareNftTransferPO nftTransfer = new FlareNftTransferPO();
                nftTransfer.setFromAddress(from);
                nftTransfer.setToAddress(to);
                // Topic 3 read as an unsigned integer in decimal, e.g. a word ending in 03 gives
                // "3".
                nftTransfer.setTokenId(Numeric.toBigInt(topics.get(3)).toString());
                nftTransfer.setTransactionHash(transferLog.getTransactionHash());
                nftTransfer.setBlockNumber(transferLog.getBlockNumber().longValue());
                nftTransfers.add(nftTransfer);
            } else if (topics.size() == 3) {
                FlareTransferPO transfer = new FlareTransferPO();
                transfer.setFromAddress(from);
                transfer.setToAddress(to);
                // The data word as a decimal string, e.g. a word ending in 4d gives "77".
                transfer.setValue(Numeric.toBigInt(transferLog.getData()).toString());
                transfer.setTransactionHash(transferLog.getTransactionHash());
                transfer.setBlockNumber(transferLog.getBlockNumber().longValue());
                transfers.add(transfer);
            }
        }
        // The mappers are called only when there are rows to insert.
        if (!transfers.isEmpty()) {
            flareTransferMapper.batchInsert(transfers);
        }
        if (!nftTransfers.isEmpty()) {
            flareNftTransferMapper.batchInsert(nftTransfers);
        }
        // Stored even when the range held no logs, so empty ranges still move the start of the
        // next scan forward.
        redisTemplate.opsForValue().set(RedisCommonKey.CURRENT_BLOCK, String.valueOf(endBlock));
    }
}
