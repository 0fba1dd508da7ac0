/*
 * MyBatis-Plus mapper for airdrop balance rows: it inherits the generic CRUD methods and adds a
 * lookup of one row by address.
 */
package com.sylalio.bestproject.infrastructure.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.sylalio.bestproject.infrastructure.model.FlareTokenAirdropBalancePO;

public interface FlareTokenAirdropBalanceMapper extends BaseMapper<FlareTokenAirdropBalancePO> {
    /**
     * select By toAddress
     * @param toAddress
     * @return flareTokenAirdropBalancePO
     */
    FlareTokenAirdropBalancePO selectByAddress(String toAddress);
}
