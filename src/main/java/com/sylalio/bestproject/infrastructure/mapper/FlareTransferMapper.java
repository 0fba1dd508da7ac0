package com.sylalio.bestproject.infrastructure.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.sylalio.bestproject.infrastructure.model.FlareTransferPO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * This is a FlareTransfer Mapper, contains crud method
 * 
 */
public interface FlareTransferMapper extends BaseMapper<FlareTransferPO> {

    /**
     *  batchInsert
     * @param param Data
     * @return int
     */
    int batchInsert(@Param("param") List<FlareTransferPO> param);
}
