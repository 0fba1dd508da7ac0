/*
 * Calls each endpoint through MockMvc and then checks the effect where it lands: Redis keys,
 * database rows, chain state, or the signer recovered from an EIP-712 voucher. Each test draws its
 * own random address or nanoTime-suffixed hashcode, so its rows and keys stay apart from seeded
 * data and from other tests. The exceptions are the fixed holders and the CURRENT_BLOCK key that
 * the scan test resets. Voucher checks rebuild the typed data from the application properties and
 * recompute its digest. Any domain or message field that differs from what was signed then shows
 * up as a different recovered address.
 */
package com.sylalio.bestproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.google.common.collect.Lists;
import com.sylalio.bestproject.domain.SignService;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessException;
import com.sylalio.bestproject.infrastructure.utils.RedisCommonKey;
import com.sylalio.bestproject.infrastructure.utils.jwt.JsonWebTokenTool;
import com.sylalio.bestproject.infrastructure.utils.jwt.JwtCreationDTO;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.crypto.StructuredDataEncoder;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.utils.Numeric;

/**
 * Each call as its users make it, through MockMvc against Redis, MariaDB and the stand-ins of
 * stubs/ (bash stubs/start.sh first), then the rules and error paths the calls rest on.
 */
@SpringBootTest
@AutoConfigureMockMvc
class BestProjectApplicationTests {

    /**
     * Source of the 160 random bits behind each randomAddress.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * EIP-712 hashes the type string in this exact field order. Reordering it changes the digest,
     * and the recovered signer then no longer equals the creator.
     */
    private static final String DOMAIN_TYPE = "[{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"version\",\"type\":\"string\"},"
            + "{\"name\":\"chainId\",\"type\":\"uint256\"},{\"name\":\"verifyingContract\",\"type\":\"address\"}]";
    /**
     * Field list shared by TokenVoucher and NFTVoucher; the land voucher adds price between
     * recipient and amount.
     */
    private static final String RECIPIENT_AMOUNT_TYPE = "[{\"name\":\"recipient\",\"type\":\"address\"},{\"name\":\"amount\",\"type\":\"uint256\"}]";
    /** a seeded holder of OG NFT 1, listed on the OpenSea stand-in */
    private static final String HOLDER = "0xffcf8fdee72ac11b5c542428b35eef5769c409f0";
    /** a seeded holder of OG NFT 3, marked redeemed on the land contract */
    private static final String REDEEMED_HOLDER = "0xe11ba2b4d45eaed5996cd0823791e0c93114882d";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private StringRedisTemplate redisTemplate;
    /**
     * Seeds airdrop rows and reads back is_airdropped flags and scanned transfer rows.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;
    /**
     * Reads the chain directly: block number, nonce and balance.
     */
    @Autowired
    private Web3j web3j;
    /**
     * Used only to produce the signature that a login carries.
     */
    @Autowired
    private SignService signService;
    /**
     * Parses stored tokens, and creates and deletes tokens outside the endpoints.
     */
    @Autowired
    private JsonWebTokenTool jsonWebTokenTool;

    /**
     * Part of every rebuilt domain. It must equal the chain id the voucher was signed under, or
     * recovery yields another address.
     */
    @Value("${contract.chainId}")
    private Long chainId;
    /**
     * Expected signer of every voucher, and the sender whose nonce shows whether a transfer went
     * out.
     */
    @Value("${contract.vault.creatorAddress}")
    private String creatorAddress;
    @Value("${contract.vault.contract-address}")
    private String vaultAddress;
    @Value("${contract.vault.domainName}")
    private String vaultDomainName;
    @Value("${contract.flare-og-nft-voucher.tokenAddress}")
    private String ogNftAddress;
    @Value("${contract.flare-og-nft-voucher.domainName}")
    private String ogNftDomainName;
    @Value("${contract.flare-land-nft-voucher.tokenAddress}")
    private String landNftAddress;
    @Value("${contract.flare-land-nft-voucher.domainName}")
    private String landNftDomainName;

    @Test
    void startLoadsOgMetadataIntoRedis() throws Exception {
        // Reads the classpath copy of the metadata file as UTF-8.
        String json = new String(new ClassPathResource("flare-og.json").getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        var entries = JSON.parseArray(json);
        Map<Object, Object> hash = redisTemplate.opsForHash().entries("nft:og:info");
        // Entry i of the file must sit under hash field String.valueOf(i), counting from 0.
        for (int i = 0; i < entries.size(); i++) {
            // Each stored field is itself a JSON string, so it is parsed again before its image is
            // compared.
            assertEquals(entries.getJSONObject(i).getString("image"),
                    JSON.parseObject((String) hash.get(String.valueOf(i))).getString("image"));
        }
    }

    @Test
    void loginStoresATokenOfTheSignerUnderTheReservedHashcode() throws Exception {
        // A fresh key, so its address has no earlier login.
        ECKeyPair key = Keys.createEcKeyPair();
        String address = Keys.toChecksumAddress(Keys.getAddress(key));
        // Login refuses a hashcode that was never reserved (A00013), so the reservation comes
        // first.
        String hashcode = reserveHashcode("login-");
        // Content equals the hashcode here, and the signature is over that content.
        JSONObject data = login(key, address, hashcode, hashcode).getJSONObject("data");
        assertEquals(address, data.getString("address"));
        assertEquals(hashcode, data.getString("hashcode"));
        // Login puts the token into hashcode:<hashcode>, replacing the reservation.
        String token = redisTemplate.opsForValue().get("hashcode:" + hashcode);
        // Compared ignoring case, because the key's address is checksummed while the token may
        // hold another casing.
        assertTrue(address.equalsIgnoreCase(jsonWebTokenTool.validateAndParse(token).getAddress()));
    }

    @Test
    void saveHashcodeReservesTheHashcode() throws Exception {
        String hashcode = reserveHashcode("save-");
        // A reservation is the key hashcode:<hashcode> holding no token yet, with at most 30
        // seconds to live.
        assertEquals("", redisTemplate.opsForValue().get("hashcode:" + hashcode));
        assertTrue(redisTemplate.getExpire("hashcode:" + hashcode) <= 30);

        // a hashcode that a login filled keeps its token
        ECKeyPair key = Keys.createEcKeyPair();
        // Fills the reservation, so the next save meets a key that already holds a token.
        login(key, Keys.toChecksumAddress(Keys.getAddress(key)), hashcode, hashcode);
        String token = redisTemplate.opsForValue().get("hashcode:" + hashcode);
        // Saving over a filled key is refused with A00006, and the next line shows the token left
        // in place.
        assertEquals("A00006", call(post("/saveHashcode", "{\"hashcode\":\"" + hashcode + "\"}")).getString("code"));
        assertEquals(token, redisTemplate.opsForValue().get("hashcode:" + hashcode));
    }

    @Test
    void getTokenByHashcodeAnswersTheTokenLoginStored() throws Exception {
        ECKeyPair key = Keys.createEcKeyPair();
        String address = Keys.toChecksumAddress(Keys.getAddress(key));
        String hashcode = reserveHashcode("token-");
        login(key, address, hashcode, hashcode);
        // data is the raw token string that login stored.
        String token = call(get("/getTokenByHashcode?hashcode=" + hashcode)).getString("data");
        assertTrue(address.equalsIgnoreCase(jsonWebTokenTool.validateAndParse(token).getAddress()));
    }

    @Test
    void whitelistChecksAnswerWhetherTheAddressHasARow() throws Exception {
        // Two fresh addresses: one gets a row in both airdrop tables, the other gets none.
        String listed = randomAddress();
        String unlisted = randomAddress();
        jdbcTemplate.update("insert into flare_token_airdrop_balance (to_address, balance, is_airdropped) values (?, '5', 0)", listed);
        jdbcTemplate.update("insert into flare_token_nft_airdrop_balance (to_address, balance, is_airdropped) values (?, '5', 0)", listed);
        // Both whitelist endpoints answer true for the address with a row and false for the one
        // without.
        for (String check : new String[]{"checkTokenAddressWhiteList", "checkNftTokenAddressWhiteList"}) {
            assertEquals(Boolean.TRUE, call(get("/airdrop/" + check + "?address=" + listed)).getBoolean("data"));
            assertEquals(Boolean.FALSE, call(get("/airdrop/" + check + "?address=" + unlisted)).getBoolean("data"));
        }
    }

    @Test
    void tokenSignatureIsSignedByTheCreatorAndMarksTheRowAirdropped() throws Exception {
        String address = randomAddress();
        // Balance 123000 with is_airdropped 0, so the row can be signed for once.
        jdbcTemplate.update("insert into flare_token_airdrop_balance (to_address, balance, is_airdropped) values (?, '123000', 0)", address);
        JSONObject voucher = call(get("/airdrop/getTokenSignature?address=" + address)).getJSONObject("data");
        // The voucher amount is the stored balance string.
        assertEquals("123000", voucher.getString("amount"));
        // Rebuilds the message as signed: TokenVoucher under the vault's domain name and contract.
        String typedData = typedData("TokenVoucher", vaultDomainName, vaultAddress, RECIPIENT_AMOUNT_TYPE,
                "{\"recipient\":\"" + address + "\",\"amount\":\"123000\"}");
        // signer returns lowercase hex, so the configured creator address is lowercased to
        // compare.
        assertEquals(creatorAddress.toLowerCase(), signer(typedData, voucher.getString("signature")));
        // One successful signature flips the row's flag from 0 to 1.
        assertEquals(1, jdbcTemplate.queryForObject(
                "select is_airdropped from flare_token_airdrop_balance where to_address = ?", Integer.class, address));
    }

    @Test
    void nftSignatureIsSignedByTheCreatorAndMarksTheRowAirdropped() throws Exception {
        String address = randomAddress();
        jdbcTemplate.update("insert into flare_token_nft_airdrop_balance (to_address, balance, is_airdropped) values (?, '3', 0)", address);
        JSONObject voucher = call(get("/airdrop/getTokenNftSignature?address=" + address)).getJSONObject("data");
        // NFTVoucher under the OG NFT domain, with the balance 3 as its amount.
        String typedData = typedData("NFTVoucher", ogNftDomainName, ogNftAddress, RECIPIENT_AMOUNT_TYPE,
                "{\"recipient\":\"" + address + "\",\"amount\":\"3\"}");
        assertEquals(creatorAddress.toLowerCase(), signer(typedData, voucher.getString("signature")));
        assertEquals(1, jdbcTemplate.queryForObject(
                "select is_airdropped from flare_token_nft_airdrop_balance where to_address = ?", Integer.class, address));
    }

    @Test
    void landVoucherForAnOgHolderIsOneLandSignedByTheCreator() throws Exception {
        // No amount is sent; for price 1000 the voucher comes back with amount 1.
        JSONObject voucher = call(post("/airdrop/getLandNftSignature",
                "{\"recipient\":\"" + HOLDER + "\",\"price\":\"1000\"}")).getJSONObject("data");
        // The requested 1000 comes back scaled by 10^18: 1000 × 10^18 = 10^21.
        String price = BigInteger.TEN.pow(21).toString();
        assertEquals("1", voucher.getString("amount"));
        assertEquals(price, voucher.getString("price"));
        // Land vouchers are signed under the land contract's domain with recipient, price and
        // amount.
        assertEquals(creatorAddress.toLowerCase(), signer(landTypedData(HOLDER, price, "1"), voucher.getString("signature")));
    }

    @Test
    void flareListingAnswersTheListingsWithOwnerTokenAndImage() throws Exception {
        // The listings in their returned order; the indexes below rely on that order.
        var listings = call(get("/flareNft/getFlareListing")).getJSONArray("data");
        assertEquals(4, listings.size());
        JSONObject first = listings.getJSONObject(0);
        // Owner and token id come from the listing, and the image comes from token 1's stored
        // metadata.
        assertEquals(HOLDER, first.getString("owner"));
        assertEquals("1", first.getString("tokenId"));
        assertEquals("https://images.example/flare-og/1.png", first.getString("images"));
        // Prices are decimal strings and are compared as text.
        assertEquals("150000000000000000", first.getJSONObject("price").getString("value"));
        // token 4 has no metadata, and the last listing offers no token: both stay, without an image
        assertEquals("4", listings.getJSONObject(2).getString("tokenId"));
        assertNull(listings.getJSONObject(2).getString("images"));
        // The last listing has no token id yet still carries its price.
        assertNull(listings.getJSONObject(3).getString("tokenId"));
        assertEquals("400000000000000000", listings.getJSONObject(3).getJSONObject("price").getString("value"));
    }

    @Test
    void flareNftAnswersOwnerFromChainMetadataAndPrice() throws Exception {
        // Token 2: its owner is read from the chain, nftInfo is its stored metadata JSON, and the
        // price comes from its listing.
        JSONObject nft = call(get("/flareNft/2")).getJSONObject("data");
        assertEquals("0x22d491bde2303f2f43325b2108d26f1eaba1e32b", nft.getString("owner"));
        // nftInfo is itself a JSON string and is parsed to reach the image.
        assertEquals("https://images.example/flare-og/2.png", JSON.parseObject(nft.getString("nftInfo")).getString("image"));
        assertEquals("275000000000000000", nft.getJSONObject("price").getString("value"));
    }

    @Test
    void vaultTransferSendsTheAmountToTheRecipient() throws Exception {
        String recipient = randomAddress();
        // The reply's data.hash is the hash of the sent transaction.
        String hash = transfer(recipient, "4242");
        // 0x followed by 64 lowercase hex digits.
        assertTrue(hash.matches("^0x[\\da-f]{64}$"));
        // A freshly drawn address starts with no balance, so after one transfer it holds exactly
        // 4242.
        assertEquals(BigInteger.valueOf(4242), balanceOf(recipient));
    }

    @Test
    void scanStoresTheTransfersAndMovesCurrentBlock() throws Exception {
        String mintOfToken1 = "select count(*) from flare_nft_transfer where token_id = '1' and to_address = ?";
        // Counted first, because a scan restarted from block 0 inserts all of the chain's
        // transfers again, including the token 1 mint already stored by earlier scans.
        int mintsBefore = jdbcTemplate.queryForObject(mintOfToken1, Integer.class, HOLDER);
        // Puts a vault transfer of 77 on the chain for the scan to find.
        String hash = transfer(randomAddress(), "77");
        // Read after the transfer, so its block falls inside the scanned range.
        long endBlock = web3j.ethBlockNumber().send().getBlockNumber().longValue();
        // With no stored block, the scan starts at block 0.
        redisTemplate.delete(RedisCommonKey.CURRENT_BLOCK);

        // The reply is not read; only the rows and the stored block are checked.
        mockMvc.perform(get("/basic/scan?endBlock=" + endBlock));

        // The log's data word decodes to the decimal string "77".
        assertEquals("77", jdbcTemplate.queryForObject(
                "select value from flare_transfer where transaction_hash = ?", String.class, hash));
        // The rescan stores the mint of token 1 to HOLDER once more, so the count rises by one
        // when the chain holds that single transfer.
        assertEquals(mintsBefore + 1, jdbcTemplate.queryForObject(mintOfToken1, Integer.class, HOLDER));
        // The stored block becomes endBlock, so the next scan starts at endBlock + 1.
        assertEquals(String.valueOf(endBlock), redisTemplate.opsForValue().get(RedisCommonKey.CURRENT_BLOCK));
    }

    @Test
    void jsonWebTokenValidatesToItsAddressUntilDeleted() {
        JwtCreationDTO creation = new JwtCreationDTO();
        creation.setAddress(randomAddress());
        // Lifetime argument 60_000, long enough that only the deletion below makes the token fail.
        String jwt = jsonWebTokenTool.createJsonWebToken(creation, 60_000L);
        assertEquals(creation.getAddress(), jsonWebTokenTool.validateAndParse(jwt).getAddress());
        // Deletion is by address, not by token.
        jsonWebTokenTool.deleteJsonWebToken(creation.getAddress());
        // A deleted token that has not yet expired fails validation with B00004.
        assertEquals("B00004", assertThrows(BusinessException.class, () -> jsonWebTokenTool.validateAndParse(jwt)).getCode());
    }

    @Test
    void airdropSignatureIsRefusedASecondTimeAndForAnUnlistedAddress() throws Exception {
        String address = randomAddress();
        jdbcTemplate.update("insert into flare_token_airdrop_balance (to_address, balance, is_airdropped) values (?, '9', 0)", address);
        jdbcTemplate.update("insert into flare_token_nft_airdrop_balance (to_address, balance, is_airdropped) values (?, '9', 0)", address);
        // Each airdrop path gets the same three checks against its own table.
        for (String path : new String[]{"getTokenSignature", "getTokenNftSignature"}) {
            // The first request signs and marks the row.
            assertTrue(call(get("/airdrop/" + path + "?address=" + address)).getBooleanValue("success"));
            // A second request for the same address is refused with B00003, since the row is now
            // marked.
            assertEquals("B00003", call(get("/airdrop/" + path + "?address=" + address)).getString("code"));
            // An address with no row gets the same B00003.
            assertEquals("B00003", call(get("/airdrop/" + path + "?address=" + randomAddress())).getString("code"));
        }
    }

    @Test
    void landVoucherRulesByPrice() throws Exception {
        // Price 1000 needs a holder of an OG NFT that is not redeemed, so both a random address
        // and the redeemed holder are refused with B00006.
        assertEquals("B00006", landCode(randomAddress(), "1000", null));
        assertEquals("B00006", landCode(REDEEMED_HOLDER, "1000", null));
        // the 3000 window closed on 2023-07-09
        assertEquals("B00007", landCode(randomAddress(), "3000", "1"));
        // For price 5000, amounts 0 and 101 are parameter errors, while 100 is signed below.
        assertEquals("A00002", landCode(randomAddress(), "5000", "0"));
        assertEquals("A00002", landCode(randomAddress(), "5000", "101"));
        // Price 2000 is refused as a parameter error as well.
        assertEquals("A00002", landCode(randomAddress(), "2000", "1"));

        String recipient = randomAddress();
        JSONObject voucher = call(post("/airdrop/getLandNftSignature",
                "{\"recipient\":\"" + recipient + "\",\"price\":\"5000\",\"amount\":\"100\"}")).getJSONObject("data");
        // 5000 scaled by 10^18: 5000 × 10^18 = 5 × 10^21.
        String price = BigInteger.valueOf(5).multiply(BigInteger.TEN.pow(21)).toString();
        // Amount 100 is signed as sent.
        assertEquals(creatorAddress.toLowerCase(), signer(landTypedData(recipient, price, "100"), voucher.getString("signature")));
    }

    @Test
    void loginIsRefusedForAnotherSignerAndForAHashcodeNotReservedForThatSignature() throws Exception {
        ECKeyPair key = Keys.createEcKeyPair();
        String address = Keys.toChecksumAddress(Keys.getAddress(key));
        String other = reserveHashcode("other-");
        // An address that does not match the key that signed is refused with B00005.
        assertEquals("B00005", login(key, Keys.toChecksumAddress(randomAddress()), other, other).getString("code"));
        String unreserved = "unreserved-" + System.nanoTime();
        // A hashcode that was never saved is refused with A00013.
        assertEquals("A00013", login(key, address, unreserved, unreserved).getString("code"));

        String used = reserveHashcode("used-");
        // The first use of this signature succeeds.
        login(key, address, used, used);
        // the same signature again, on its own hashcode or on a newly reserved one
        assertEquals("A00006", login(key, address, used, used).getString("code"));
        // A newly reserved hashcode does not make the old content and signature usable again.
        assertEquals("A00006", login(key, address, reserveHashcode("replay-"), used).getString("code"));
    }

    @Test
    void badParametersAndBodiesAreRefused() throws Exception {
        // 0x12 fails the address pattern, which needs 40 hex digits.
        JSONObject badAddress = call(get("/airdrop/checkTokenAddressWhiteList?address=0x12"));
        assertEquals("A00002", badAddress.getString("code"));
        // The message carries the constraint's own text.
        assertTrue(badAddress.getString("message").contains("address format error"));

        // hashcode is left out of the body.
        JSONObject missingField = call(post("/login", "{\"address\":\"" + randomAddress() + "\",\"content\":\"c\",\"sign\":\"0x00\"}"));
        assertEquals("A00002", missingField.getString("code"));
        // The message is exactly the @NotBlank text of the missing field.
        assertEquals("hashcode cant be empty", missingField.getString("message"));

        // A body that is not JSON is refused with A00007 rather than a validation code.
        assertEquals("A00007", call(post("/vault/transfer", "{not json")).getString("code"));
    }

    @Test
    void vaultTransferOfANonNumericAmountIsRefusedBeforeSending() throws Exception {
        // The creator's nonce counts its sent transactions, and it is read before and after the
        // call.
        BigInteger nonce = web3j.ethGetTransactionCount(creatorAddress, DefaultBlockParameterName.LATEST).send().getTransactionCount();
        // "12x" fails the digits-only amount pattern.
        JSONObject reply = call(post("/vault/transfer", "{\"recipient\":\"" + randomAddress() + "\",\"amount\":\"12x\"}"));
        assertEquals("A00002", reply.getString("code"));
        // An unchanged nonce shows that no transaction left the creator.
        assertEquals(nonce, web3j.ethGetTransactionCount(creatorAddress, DefaultBlockParameterName.LATEST).send().getTransactionCount());
    }

    // ---- helpers ----

    private static MockHttpServletRequestBuilder get(String url) {
        return MockMvcRequestBuilders.get(url);
    }

    private static MockHttpServletRequestBuilder post(String url, String body) {
        // The JSON content type makes the controllers read the body as JSON.
        return MockMvcRequestBuilders.post(url).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        // The HTTP status is not checked, so failure replies are parsed too and tests can read
        // their code.
        return JSON.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private String reserveHashcode(String prefix) throws Exception {
        // The nanoTime suffix gives each call its own hashcode.
        String hashcode = prefix + System.nanoTime();
        assertTrue(call(post("/saveHashcode", "{\"hashcode\":\"" + hashcode + "\"}")).getBooleanValue("success"));
        return hashcode;
    }

    /** logs in to hashcode with key's signature of content */
    private JSONObject login(ECKeyPair key, String address, String hashcode, String content) throws Exception {
        // The private key goes in as hex without 0x; the returned signature is what the login body
        // carries as sign.
        String sign = signService.signMessage(key.getPrivateKey().toString(16), content);
        // Map.of leaves field order unspecified, and the JSON body does not depend on it.
        return call(post("/login", JSON.toJSONString(Map.of("address", address, "content", content, "sign", sign,
                "hashcode", hashcode))));
    }

    private String transfer(String recipient, String amount) throws Exception {
        // Expects a success reply, where the hash sits at data.hash.
        return call(post("/vault/transfer", "{\"recipient\":\"" + recipient + "\",\"amount\":\"" + amount + "\"}"))
                .getJSONObject("data").getString("hash");
    }

    private String landCode(String recipient, String price, String amount) throws Exception {
        // amount is left out when null, so the body has no amount field at all.
        String body = "{\"recipient\":\"" + recipient + "\",\"price\":\"" + price + "\""
                + (amount == null ? "" : ",\"amount\":\"" + amount + "\"") + "}";
        // Only the code is returned; a success reply has none, so the result is then null.
        return call(post("/airdrop/getLandNftSignature", body)).getString("code");
    }

    private BigInteger balanceOf(String owner) throws Exception {
        // balanceOf(owner) with no declared outputs; the raw result is decoded below instead.
        Function balanceOf = new Function("balanceOf", Lists.<Type>newArrayList(new Address(owner)), Lists.newArrayList());
        // A read-only call with no from address at the latest block; no transaction is sent.
        String result = web3j.ethCall(Transaction.createEthCallTransaction(null, vaultAddress, FunctionEncoder.encode(balanceOf)),
                DefaultBlockParameterName.LATEST).send().getResult();
        // The result is one 32-byte word, read as an unsigned integer.
        return Numeric.toBigInt(result);
    }

    private static String randomAddress() {
        // 160 random bits as 40 lowercase hex digits, zero-padded on the left; the value 0xabc
        // gives 37 zeros followed by abc.
        return "0x" + Numeric.toHexStringNoPrefixZeroPadded(new BigInteger(160, RANDOM), 40);
    }

    private String landTypedData(String recipient, String price, String amount) {
        // Land vouchers use NFTVoucher as their primary type, with recipient, price and amount
        // fields.
        return typedData("NFTVoucher", landNftDomainName, landNftAddress,
                "[{\"name\":\"recipient\",\"type\":\"address\"},{\"name\":\"price\",\"type\":\"uint256\"},{\"name\":\"amount\",\"type\":\"uint256\"}]",
                "{\"recipient\":\"" + recipient + "\",\"price\":\"" + price + "\",\"amount\":\"" + amount + "\"}");
    }

    private String typedData(String primaryType, String domainName, String contract, String fields, String message) {
        // Built by concatenation: version is fixed at 1, chainId is written as a number, and
        // message values must not contain quotes.
        return "{\"types\":{\"EIP712Domain\":" + DOMAIN_TYPE + ",\"" + primaryType + "\":" + fields + "},\"primaryType\":\""
                + primaryType + "\",\"domain\":{\"name\":\"" + domainName + "\",\"version\":\"1\",\"chainId\":" + chainId
                + ",\"verifyingContract\":\"" + contract + "\"},\"message\":" + message + "}";
    }

    /** the address that signed the EIP-712 hash of the typed data */
    private static String signer(String typedData, String signature) throws Exception {
        // The EIP-712 digest of the typed data, which is the hash the signature covers.
        byte[] hash = new StructuredDataEncoder(typedData).hashStructuredData();
        byte[] sig = Numeric.hexStringToByteArray(signature);
        // The signature bytes are r (0 to 31), s (32 to 63) and v (64), so the signature must be
        // 65 bytes long.
        Sign.SignatureData data = new Sign.SignatureData(sig[64], Arrays.copyOfRange(sig, 0, 32), Arrays.copyOfRange(sig, 32, 64));
        // Recovers the public key and turns it into a lowercase address without a prefix, hence
        // the added 0x.
        return "0x" + Keys.getAddress(Sign.signedMessageHashToKey(hash, data));
    }
}
