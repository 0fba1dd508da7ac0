/*
 * Decides whether an address may receive a signed redemption voucher, and gets that voucher from
 * Eip712JSONService. The two airdrop paths read one row per address through a mapper and reject a
 * missing or already-flagged row. They then sign the stored balance and flag the row, so the same
 * address is refused next time. The land path picks a rule by the exact price string: one tier
 * reads two contracts through eth_call before signing, one is limited by amount and a fixed cutoff
 * time, and one by amount alone.
 */
package com.sylalio.bestproject.domain;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;

import com.google.common.collect.Lists;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessErrorEnum;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessException;
import com.sylalio.bestproject.infrastructure.mapper.FlareTokenAirdropBalanceMapper;
import com.sylalio.bestproject.infrastructure.mapper.FlareTokenNftAirdropBalanceMapper;
import com.sylalio.bestproject.infrastructure.model.FlareTokenAirdropBalancePO;
import com.sylalio.bestproject.infrastructure.model.FlareTokenNftAirdropBalancePO;
import com.sylalio.bestproject.infrastructure.utils.IsDelEnum;
import com.sylalio.bestproject.pojo.LandNftSignatureCmd;
import com.sylalio.bestproject.pojo.LandRedeemVO;
import com.sylalio.bestproject.pojo.RedeemVO;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.Response;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;

@Service
public class AirdropService {

    private static final Logger log = LoggerFactory.getLogger(AirdropService.class);

    @Autowired
    private FlareTokenNftAirdropBalanceMapper flareTokenNftAirdropBalanceMapper;

    @Autowired
    private FlareTokenAirdropBalanceMapper flareTokenAirdropBalanceMapper;

    @Autowired
    private Eip712JSONService eip712JSONService;

    /**
     * Ten to the eighteenth power. A whole price is multiplied by it to give the uint256 integer
     * placed in a land voucher, so price 1000 becomes 1000 followed by eighteen zeros.
     */
    private static final BigInteger DECIMALS = BigInteger.valueOf(1000_000_000_000_000_000L);

    @Autowired
    private Web3j web3j;

    /**
     * Contract asked for balanceOf in the price-1000 branch. It is read from the same property
     * that Eip712JSONService uses as the verifying contract of the OG voucher domain.
     */
    @Value("${contract.flare-og-nft-voucher.tokenAddress}")
    private String flareOGNftAddress;

    /**
     * Contract asked for redeemed. The same property is the land voucher's verifying contract, so
     * the check and the signature point at one contract.
     */
    @Value("${contract.flare-land-nft-voucher.tokenAddress}")
    private String flareLandNftAddress;

    /**
     * 获取代币签名
     *
     * @param address address
     * @return RedeemVO
     */
    public RedeemVO getTokenSignature(String address) {
        // A missing row and an already-flagged row raise the same error, so a caller cannot tell
        // the two apart from the exception.
        FlareTokenAirdropBalancePO flareTokenAirdropBalancePO = flareTokenAirdropBalanceMapper.selectByAddress(address);
        if (Objects.isNull(flareTokenAirdropBalancePO)) {
            throw new BusinessException(BusinessErrorEnum.NOT_ALLOW_AIRDROP);
        }
        if (IsDelEnum.YES.getCode().equals(flareTokenAirdropBalancePO.getIsAirdropped())) {
            throw new BusinessException(BusinessErrorEnum.NOT_ALLOW_AIRDROP);
        }
        // The stored balance goes into the voucher unchanged as the uint256 amount string.
        RedeemVO redeemVO = eip712JSONService.buildVault(address, flareTokenAirdropBalancePO.getBalance());
        // The update object carries only the id and the flag, not the loaded row. The flag is
        // written only after buildVault returns, so if signing or the KMS call throws, the row
        // stays unflagged and the address can ask again.
        FlareTokenAirdropBalancePO updateBalance = new FlareTokenAirdropBalancePO();
        updateBalance.setId(flareTokenAirdropBalancePO.getId());
        updateBalance.setIsAirdropped(IsDelEnum.YES.getCode());
        flareTokenAirdropBalanceMapper.updateById(updateBalance);
        return redeemVO;
    }

    /**
     * 获取NFT签名
     *
     * @param address address
     * @return RedeemVO
     */
    public RedeemVO getTokenNftSignature(String address) {
        // Same sequence as getTokenSignature, but against the NFT balance table, and signed by
        // buildFlareNft under the OG voucher domain.
        FlareTokenNftAirdropBalancePO flareTokenNftAirdropBalancePO = flareTokenNftAirdropBalanceMapper.selectByAddress(address);
        if (Objects.isNull(flareTokenNftAirdropBalancePO)) {
            throw new BusinessException(BusinessErrorEnum.NOT_ALLOW_AIRDROP);
        }
        if (IsDelEnum.YES.getCode().equals(flareTokenNftAirdropBalancePO.getIsAirdropped())) {
            throw new BusinessException(BusinessErrorEnum.NOT_ALLOW_AIRDROP);
        }
        RedeemVO redeemVO = eip712JSONService.buildFlareNft(address, flareTokenNftAirdropBalancePO.getBalance());
        FlareTokenNftAirdropBalancePO updateBalance = new FlareTokenNftAirdropBalancePO();
        updateBalance.setId(flareTokenNftAirdropBalancePO.getId());
        updateBalance.setIsAirdropped(IsDelEnum.YES.getCode());
        flareTokenNftAirdropBalanceMapper.updateById(updateBalance);
        return redeemVO;
    }

    /**
     * 校验代币是否可以空投
     *
     * @param address address
     * @return boolean
     */
    public Boolean checkTokenAddressWhiteList(String address) {
        // True for any address that has a row, including one already flagged as airdropped, so
        // true does not promise that getTokenSignature will succeed.
        FlareTokenAirdropBalancePO flareTokenAirdropBalancePO = flareTokenAirdropBalanceMapper.selectByAddress(address);
        return Objects.nonNull(flareTokenAirdropBalancePO);
    }

    /**
     * 校验NFT地址是否可以空投
     *
     * @param address address
     * @return boolean
     */
    public Boolean checkNftTokenAddressWhiteList(String address) {
        // Same rule as checkTokenAddressWhiteList, applied to the NFT table: a flagged row still
        // gives true.
        FlareTokenNftAirdropBalancePO flareTokenNftAirdropBalancePO = flareTokenNftAirdropBalanceMapper.selectByAddress(address);
        return Objects.nonNull(flareTokenNftAirdropBalancePO);
    }

    /**
     * 获取签名
     *
     * @param cmd cmd
     * @return LandRedeemVO
     */
    public LandRedeemVO getLandNftSignature(LandNftSignatureCmd cmd) {
        // The price is matched as an exact string, so values such as "1000.0" or " 1000" fall
        // through to the final price error.
        if ("1000".equals(cmd.getPrice())) {
            // Both calls are read-only eth_call requests at the latest block. No sender, gas or
            // value is set, only the target contract and the ABI-encoded calldata.
            Function balanceOfFunction = new Function("balanceOf",
                    Lists.<Type>newArrayList(new Address(cmd.getRecipient())),
                    Lists.newArrayList(TypeReference.create(Uint256.class)));

            Function redeemedFunction = new Function("redeemed",
                    Lists.<Type>newArrayList(new Address(cmd.getRecipient())),
                    Lists.newArrayList(TypeReference.create(Bool.class)));

            EthCall balanceOfResponse;
            EthCall redeemedResponse;
            try {
                balanceOfResponse = web3j.ethCall(
                        new Transaction(null, null, null, null, flareOGNftAddress, null, FunctionEncoder.encode(balanceOfFunction)),
                        DefaultBlockParameterName.LATEST).send();
                // The redeemed flag is read from the land contract, while the balance above comes
                // from the OG contract.
                redeemedResponse = web3j.ethCall(
                        new Transaction(null, null, null, null, flareLandNftAddress, null, FunctionEncoder.encode(redeemedFunction)),
                        DefaultBlockParameterName.LATEST).send();
            } catch (IOException e) {
                // A transport failure on either call is reported as ETH_NODE_ERROR, and no voucher
                // is signed.
                throw new BusinessException(BusinessErrorEnum.ETH_NODE_ERROR);
            }
            // A node can answer without an IOException yet carry a JSON-RPC error object, so each
            // response is checked separately.
            Response.Error error = balanceOfResponse.getError();
            if (Objects.nonNull(error)) {
                throw new BusinessException(BusinessErrorEnum.ETH_NODE_ERROR);
            }
            error = redeemedResponse.getError();
            if (Objects.nonNull(error)) {
                throw new BusinessException(BusinessErrorEnum.ETH_NODE_ERROR);
            }
            // Results are 0x-prefixed hex ABI words. Dropping the prefix and parsing in base 16
            // gives the value: a balance word ending in 02 yields 2, and a bool word is 1 for
            // true.
            BigInteger amount = new BigInteger(balanceOfResponse.getResult().substring(2), 16);
            boolean redeemed = new BigInteger(redeemedResponse.getResult().substring(2), 16).equals(BigInteger.ONE);
            // Needs at least one OG token and no prior redemption. The voucher is fixed at amount
            // "1" and price 1000 × DECIMALS. This branch stores nothing, so the contract's
            // redeemed flag is the only record consulted.
            if (amount.compareTo(BigInteger.ZERO) > 0 && !redeemed) {
                return eip712JSONService.buildLand(cmd.getRecipient(), "1", DECIMALS.multiply(new BigInteger(cmd.getPrice())).toString());
            } else {
                throw new BusinessException(BusinessErrorEnum.NO_OWN_OG_NFT);
            }
        } else if ("3000".equals(cmd.getPrice())) {
            // Amount must be an integer string from 1 to 100. isInteger runs first, so a
            // non-numeric amount fails before any BigInteger is built. For example, "0" fails the
            // signum test and "101" fails the bound.
            if (NumberUtil.isInteger(cmd.getAmount()) && new BigInteger(cmd.getAmount()).compareTo(BigInteger.valueOf(100)) <= 0
                    && new BigInteger(cmd.getAmount()).signum() > 0) {
                // Current time, converted to the Asia/Shanghai zone, is compared with a cutoff
                // parsed from a literal. At or before the cutoff the voucher is signed with the
                // caller's amount; after it the result is OVER_REDEEM_TIME.
                DateTime now = DateUtil.convertTimeZone(new Date(), TimeZone.getTimeZone("Asia/Shanghai"));
                if (now.compareTo(DateUtil.parse("2023-07-09 23:59:59", "yyyy-MM-dd HH:mm:ss")) <= 0) {
                    return eip712JSONService.buildLand(cmd.getRecipient(), cmd.getAmount(), DECIMALS.multiply(new BigInteger(cmd.getPrice())).toString());
                } else {
                    throw new BusinessException(BusinessErrorEnum.OVER_REDEEM_TIME);
                }
            } else {
                throw new BusinessException(BusinessErrorEnum.REQUEST_PARAM_ERROR, "price format is error");
            }
        } else if ("5000".equals(cmd.getPrice())) {
            // Same amount rule as the 3000 tier, with no time limit and no on-chain check.
            if (NumberUtil.isInteger(cmd.getAmount()) && new BigInteger(cmd.getAmount()).compareTo(BigInteger.valueOf(100)) <= 0
                    && new BigInteger(cmd.getAmount()).signum() > 0) {
                return eip712JSONService.buildLand(cmd.getRecipient(), cmd.getAmount(), DECIMALS.multiply(new BigInteger(cmd.getPrice())).toString());
            } else {
                throw new BusinessException(BusinessErrorEnum.REQUEST_PARAM_ERROR, "price format is error");
            }
        } else {
            // Any price other than the three matched strings, including null, ends here.
            throw new BusinessException(BusinessErrorEnum.REQUEST_PARAM_ERROR, "price is error");
        }
    }
}
