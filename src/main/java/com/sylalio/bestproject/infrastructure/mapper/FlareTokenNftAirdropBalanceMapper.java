/*
 * MyBatis-Plus mapper for NFT airdrop balance rows, with inherited CRUD plus a lookup by address.
 */
package com.sylalio.bestproject.infrastructure.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.sylalio.bestproject.infrastructure.model.FlareTokenNftAirdropBalancePO;

public interface FlareTokenNftAirdropBalanceMapper extends BaseMapper<FlareTokenNftAirdropBalancePO> {

    /**
     * Returns a single row, so the address should match at most one record.
     */
    FlareTokenNftAirdropBalancePO selectByAddress(String toAddress);
}
