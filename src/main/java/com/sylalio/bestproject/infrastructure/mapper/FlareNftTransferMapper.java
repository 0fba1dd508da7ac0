package com.sylalio.bestproject.infrastructure.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.sylalio.bestproject.infrastructure.model.FlareNftTransferPO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * This is a FlareNftTransfer Mapper, contains crud method
 *
 */
public interface FlareNftTransferMapper extends BaseMapper<FlareNftTransferPO> {

    /**
     *  batchInsert
     * @param param Data
     * @return int
     */
    int batchInsert(@Param("param") List<FlareNftTransferPO> param);
}
