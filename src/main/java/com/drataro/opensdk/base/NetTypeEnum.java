package com.drataro.opensdk.base;

/**
 * The chains the SDK serves. The value is what settings and the account store keep.
 */
public enum NetTypeEnum {
    EOS_MAINNET(0),
    KYLIN(1),
    JUNGLE(2),
    BOS_MAINNET(3),
    BOS_TEST(4);

    private final int value;

    NetTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value, such as an unset setting, gives EOS_MAINNET.
     */
    public static NetTypeEnum typeOfValue(int value) {
        for (NetTypeEnum type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return EOS_MAINNET;
    }
}
