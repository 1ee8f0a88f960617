package cn.com.obbetix.pawone.model;

/**
 * One request from Flutter: what to do (btype) with which object, where (offset, length), with
 * which param or data bytes, and whether progress is reported (isProgressListener non-zero).
 */
public class BaseData implements BaseDataModel {
    private final long uuid;
    private final byte btype;
    private final short objectId;
    private final int offset;
    private final int length;
    private final byte[] param;
    private final byte[] data;
    private final long isProgressListener;

    public BaseData(long uuid, byte btype, short objectId, int offset, int length, byte[] param, byte[] data, long isProgressListener) {
        this.uuid = uuid;
        this.btype = btype;
        this.objectId = objectId;
        this.offset = offset;
        this.length = length;
        this.param = param;
        this.data = data;
        this.isProgressListener = isProgressListener;
    }

    public long getUuid() {
        return uuid;
    }

    public byte getBtype() {
        return btype;
    }

    public short getObjectId() {
        return objectId;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public byte[] getParam() {
        return param;
    }

    public byte[] getData() {
        return data;
    }

    public long getIsProgressListener() {
        return isProgressListener;
    }
}
