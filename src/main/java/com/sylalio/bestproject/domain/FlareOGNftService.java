/*
 * Serves marketplace data for one NFT contract by combining three sources: OpenSea listing
 * endpoints fetched over HTTP, the contract's ownerOf call on a node through web3j, and per-token
 * metadata JSON cached in the Redis hash nft:og:info. getFlareListing turns every priced listing
 * of the collection into a summary with price, seller, token id and image. getFlareNftInfo reads
 * the current on-chain owner of one token, then its first OpenSea listing and its cached metadata.
 * The nested static classes are the fastjson2 binding targets for the OpenSea response, and only
 * the fields they declare are read.
 */
package com.sylalio.bestproject.domain;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONValidator;
import com.alibaba.fastjson2.annotation.JSONField;
import com.google.common.collect.Lists;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessErrorEnum;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessException;
import com.sylalio.bestproject.infrastructure.utils.OkHttpUtils;
import com.sylalio.bestproject.pojo.FlareNftInfoDTO;
import com.sylalio.bestproject.pojo.FlareNftOpenSeaInfoDTO;
import com.sylalio.bestproject.pojo.FlareNftOpenSeaListingInfoDTO;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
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

@Service
public class FlareOGNftService {
    private static final Logger log = LoggerFactory.getLogger(FlareOGNftService.class);
    @Autowired
    private StringRedisTemplate redisTemplate;
    @Autowired
    private Web3j web3j;
    @Value("${opensea.url}")
    private String openseaUrl;
    /**
     * Format pattern for a single token's listings; String.format fills its placeholders, in
     * order, with openseaChain, tokenAddress and the token id.
     */
    @Value("${opensea.single-url}")
    private String openseaSingleUrl;
    @Value("${opensea.chain}")
    private String openseaChain;
    /**
     * Optional; when blank, requests go out with no headers at all rather than an empty X-API-KEY
     * header.
     */
    @Value("${opensea.x-api-key}")
    private String xApiKey;
    /**
     * Contract address used as the eth_call target and inside the single-token OpenSea URL, and
     * copied into every listing summary.
     */
    @Value("${contract.flare-og-nft-voucher.tokenAddress}")
    private String tokenAddress;

    /**
     * Returns one summary per listing that has a current price, in the order OpenSea returned
     * them. An empty or absent listings array yields an empty list, and a body that is not JSON
     * raises OPEN_SEA_ERROR. Each kept listing with a token id costs one Redis hash read.
     */
    public List<FlareNftOpenSeaListingInfoDTO> getFlareListing() {
        Map<String, String> header;
        if (StringUtils.isBlank(xApiKey)) {
            header = Collections.emptyMap();
        } else {
            header = new HashMap<>();
            header.put("X-API-KEY", xApiKey);
        }
        String body = OkHttpUtils.INSTANCE.get(openseaUrl, header);
        // Rejects bodies that are not well-formed JSON before fastjson2 parsing is attempted.
        if (!JSONValidator.from(body).validate()) {
            throw new BusinessException(BusinessErrorEnum.OPEN_SEA_ERROR, "get price failed");
        }
        OpenSeaAllListingsDTO openSeaAllListingsDTO = JSON.parseObject(body, OpenSeaAllListingsDTO.class);
        List<OpenSeaAllListingsItemDTO> listings = openSeaAllListingsDTO.getListings();
        if (CollUtil.isEmpty(listings)) {
            return Collections.emptyList();
        }
        List<FlareNftOpenSeaListingInfoDTO> list = new ArrayList<>(listings.size());
        for (OpenSeaAllListingsItemDTO listing : listings) {
            OpenSeaAllListingsItemPriceDTO price = listing.getPrice();
            // Guards both levels, so a listing with no price object and one with a price but no
            // current entry are skipped alike.
            OpenSeaAllListingsItemPriceCurrentDTO current = Objects.isNull(price) ? null : price.getCurrent();
            if (Objects.isNull(current)) {
                continue;
            }
            FlareNftOpenSeaListingInfoDTO flareNftOpenSeaListingInfoDTO = new FlareNftOpenSeaListingInfoDTO();
            FlareNftOpenSeaListingInfoDTO.FlareNftOpenSeaInfoPriceDTO resultPrice = new FlareNftOpenSeaListingInfoDTO.FlareNftOpenSeaInfoPriceDTO();
            resultPrice.setCurrency(current.getCurrency());
            resultPrice.setDecimals(current.getDecimals());
            resultPrice.setValue(current.getValue());
            flareNftOpenSeaListingInfoDTO.setPrice(resultPrice);
            flareNftOpenSeaListingInfoDTO.setTokenAddress(tokenAddress);

            OpenSeaAllListingsItemProtocolDataDTO protocolData = listing.getProtocolData();
            // Seller and token id come from the first offer item of the order parameters. If any
            // level is missing, the summary is still added with owner and tokenId unset, and no
            // image lookup is made.
            if (Objects.nonNull(protocolData) && Objects.nonNull(protocolData.getParameters()) && CollUtil.isNotEmpty(protocolData.getParameters().getOffer())) {
                String identifierOrCriteria = protocolData.getParameters().getOffer().get(0).getIdentifierOrCriteria();
                flareNftOpenSeaListingInfoDTO.setOwner(protocolData.getParameters().getOfferer());
                flareNftOpenSeaListingInfoDTO.setTokenId(identifierOrCriteria);
            }
            // Metadata is keyed by the token id string, so for token id 42 the hash field read is
            // 42. A missing field leaves images unset instead of failing the whole list.
            HashOperations<String, String, String> hashOperations = redisTemplate.opsForHash();
            String nftInfo = Objects.isNull(flareNftOpenSeaListingInfoDTO.getTokenId()) ? null
                    : hashOperations.get("nft:og:info", flareNftOpenSeaListingInfoDTO.getTokenId());
            FlareNftInfoDTO flareNftInfoDTO = JSON.parseObject(nftInfo, FlareNftInfoDTO.class);
            if (Objects.nonNull(flareNftInfoDTO)) {
                flareNftOpenSeaListingInfoDTO.setImages(flareNftInfoDTO.getImage());
            }

            list.add(flareNftOpenSeaListingInfoDTO);
        }
        return list;
    }

    /**
     * Resolves one token: the owner comes from the chain at the latest block, the price from the
     * first OpenSea listing, and nftInfo is the raw cached JSON string. Returns null when OpenSea
     * has no listing for the token, even though the owner was already fetched. id must be a
     * decimal integer string, since new BigInteger(id) parses it for the ABI argument.
     */
    public FlareNftOpenSeaInfoDTO getFlareNftInfo(String id) {
        // get owner
        Function ownerOfFunction = new Function(
                "ownerOf",
                Lists.<Type>newArrayList(new Uint256(new BigInteger(id))),
                Lists.newArrayList(TypeReference.create(Address.class))
        );
        EthCall ethCallResponse;
        try {
            // A null from address makes this a read-only call. Transport failures become
            // ETH_NODE_ERROR, and a JSON-RPC error returned by the node, checked below, raises the
            // same code with the node's message.
            ethCallResponse = web3j.ethCall(
                    Transaction.createEthCallTransaction(null, tokenAddress, FunctionEncoder.encode(ownerOfFunction)),
                    DefaultBlockParameterName.LATEST).send();
        } catch (IOException e) {
            log.error("getFlareNftInfo error", e);
            throw new BusinessException(BusinessErrorEnum.ETH_NODE_ERROR, e.getMessage());
        }
        if (Objects.nonNull(ethCallResponse.getError())) {
            throw new BusinessException(BusinessErrorEnum.ETH_NODE_ERROR, ethCallResponse.getError().getMessage());
        }
        // Address wraps the returned hex result; its toString supplies the owner set on the result
        // further down.
        Address ownerAddress = new Address(ethCallResponse.getResult());

        // 获取 opensea 交易数据
        Map<String, String> header;
        if (StringUtils.isBlank(xApiKey)) {
            header = Collections.emptyMap();
        } else {
            header = new HashMap<>();
            header.put("X-API-KEY", xApiKey);
        }
        // Requests listings for this one token only; the key header is built the same way as in
        // getFlareListing.
        String body = OkHttpUtils.INSTANCE.get(String.format(openseaSingleUrl, openseaChain, tokenAddress, id), header);
        if (!JSONValidator.from(body).validate()) {
            throw new BusinessException(BusinessErrorEnum.OPEN_SEA_ERROR, "get price failed");
        }
        OpenSeaAllListingsDTO openSeaAllListingsDTO = JSON.parseObject(body, OpenSeaAllListingsDTO.class);
        List<OpenSeaAllListingsItemDTO> listings = openSeaAllListingsDTO.getListings();
        if (CollUtil.isEmpty(listings)) {
            return null;
        }
        // Only the first listing is used; any further listings for the same token are ignored.
        OpenSeaAllListingsItemDTO openSeaAllListingsItemDTO = listings.get(0);

        FlareNftOpenSeaInfoDTO flareNftOpenSeaInfoDTO = new FlareNftOpenSeaInfoDTO();
        // nft info
        HashOperations<String, String, String> hashOperations = redisTemplate.opsForHash();
        // Stored as the raw JSON string, unlike getFlareListing, which parses it for the image. It
        // is null when the token has no cached entry.
        String nftInfo = hashOperations.get("nft:og:info", id);
        flareNftOpenSeaInfoDTO.setNftInfo(nftInfo);

        flareNftOpenSeaInfoDTO.setOwner(ownerAddress.toString());
        FlareNftOpenSeaInfoDTO.FlareNftOpenSeaInfoPriceDTO price = new FlareNftOpenSeaInfoDTO.FlareNftOpenSeaInfoPriceDTO();
        OpenSeaAllListingsItemPriceDTO openseaPrice = openSeaAllListingsItemDTO.getPrice();
        // Without a current price, the price object is still attached with all of its fields null.
        if (Objects.nonNull(openseaPrice) && Objects.nonNull(openseaPrice.getCurrent())) {
            price.setCurrency(openseaPrice.getCurrent().getCurrency());
            price.setDecimals(openseaPrice.getCurrent().getDecimals());
            price.setValue(openseaPrice.getCurrent().getValue());
        }
        flareNftOpenSeaInfoDTO.setPrice(price);
        return flareNftOpenSeaInfoDTO;
    }

    /**
     * Root of the OpenSea response. fastjson2 skips keys not declared in these classes, so only
     * the listings array and the nested fields below are bound.
     */
    @Data
    public static class OpenSeaAllListingsDTO {
        private List<OpenSeaAllListingsItemDTO> listings;
    }

    @Data
    public static class OpenSeaAllListingsItemDTO {
        private OpenSeaAllListingsItemPriceDTO price;
        /**
         * Maps the snake_case protocol_data key onto the camelCase field.
         */
        @JSONField(name = "protocol_data")
        private OpenSeaAllListingsItemProtocolDataDTO protocolData;
    }

    @Data
    public static class OpenSeaAllListingsItemPriceDTO {
        private OpenSeaAllListingsItemPriceCurrentDTO current;
    }

    @Data
    public static class OpenSeaAllListingsItemPriceCurrentDTO {
        private String currency;
        /**
         * Kept as strings exactly as OpenSea sends them; value is not scaled by decimals anywhere
         * in this class.
         */
        private String decimals;
        private String value;
    }

    @Data
    public static class OpenSeaAllListingsItemProtocolDataDTO {
        private OpenSeaAllListingsItemProtocolDataParametersDTO parameters;
    }

    @Data
    public static class OpenSeaAllListingsItemProtocolDataParametersDTO {
        private List<OpenSeaAllListingsItemProtocolDataParametersOfferDTO> offer;
        private String offerer;
    }

    @Data
    public static class OpenSeaAllListingsItemProtocolDataParametersOfferDTO {
        /**
         * Token id of the offered item, passed on as the listing summary's tokenId.
         */
        private String identifierOrCriteria;
    }
}
