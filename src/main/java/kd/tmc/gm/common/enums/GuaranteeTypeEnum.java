/*
 * Guarantor and creditor types; each value names the base-data entity an id refers to, except
 * OTHER, whose party the tests give as free text.
 */
package kd.tmc.gm.common.enums;

/**
 * @description 担保方、债权人的类型（基础资料标识）
 */
public enum GuaranteeTypeEnum {
    ORG("bos_org"),
    TMCORG("tmc_org"),
    TMCBANK("tmc_bank"),
    TMCNOTBANK("tmc_otherbank"),
    PARTNER("bd_bizpartner"),
    OTHER("other");

    private final String value;

    GuaranteeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
