/*
 * Two change kinds of a debt registration, occupy and release, each giving its stored code through
 * getValue.
 */
package kd.tmc.gm.common.enums;

/**
 * @description 债权登记变动类型：占用、释放
 */
public enum DebtChangeTypeEnum {
    DEBT_OCCUPY("occupy"),
    DEBT_RELEASE("release");

    private final String value;

    DebtChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
