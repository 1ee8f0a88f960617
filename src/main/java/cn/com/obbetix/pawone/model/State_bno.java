package cn.com.obbetix.pawone.model;

/**
 * The device's return codes: a state frame's bno is the ordinal.
 */
public enum State_bno {
    RET_CODE_DATA_TRANS_OK,
    RET_CODE_WDATA_PKTNO_ERR,
    RET_CODE_IS_WRITING;

    public static String getValue(byte bno) {
        int code = bno & 0xff;
        return code < values().length ? values()[code].name() : "RET_CODE_UNKNOWN " + code;
    }
}
