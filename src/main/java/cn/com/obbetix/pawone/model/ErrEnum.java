package cn.com.obbetix.pawone.model;

/**
 * Lists the result codes carried by transfer events, each with a numeric type from 0x00 to 0x08
 * and a Chinese reason. Type and reason have setters, so changing them alters the shared enum
 * constant for every user in the process.
 */
public enum ErrEnum {
    IFMBLEManagerErrorTypeDefault(0x00, "默认状态，还未请求"),
    IFMBLEManagerErrorTypeSuccess(0x01, "请求成功"),
    IFMBLEManagerErrorTypeInvalidParam(0x02, "非法参数"),
    IFMBLEManagerErrorTypeIncorrectData(0x03, "请求成功，数据错误"),
    IFMBLEManagerErrorTypeUnauthorized(0x04, "设备未授权"),
    IFMBLEManagerErrorTypeUnbind(0x05, "设备未绑定"),
    IFMBLEManagerErrorTypeNoConnection(0x06, "没有连接的设备"),
    IFMBLEManagerErrorTypeWriteFail(0x07, "写入失败"),
    IFMBLEManagerErrorTypeTimeOut(0x08, "请求超时");
    private int type;
    private String reason;


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    ErrEnum(int i, String s) {
        this.type = i;
        this.reason = s;
    }
}
