/*
 * Carries one hashcode string; Lombok @Data supplies accessors for JSON binding.
 */
package com.sylalio.bestproject.pojo;

import lombok.Data;

@Data
public class SaveHashcodeCmd {

    private String hashcode;
}
