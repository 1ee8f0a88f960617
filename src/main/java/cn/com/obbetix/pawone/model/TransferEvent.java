package cn.com.obbetix.pawone.model;

/**
 * What TransferEventObserver hears of one command: sent (error Default) or answered by the
 * device. Two events are equal when their uuids are, so an answer matches its command.
 */
public class TransferEvent {
    private final long uuid;
    private ErrEnum errEnum;
    private final StateByteData stateByteData;
    private byte btype;

    public TransferEvent(long uuid, ErrEnum errEnum, StateByteData stateByteData) {
        this.uuid = uuid;
        this.errEnum = errEnum;
        this.stateByteData = stateByteData;
    }

    public TransferEvent(BaseData data) {
        this(data.getUuid(), ErrEnum.IFMBLEManagerErrorTypeDefault, null);
        this.btype = data.getBtype();
    }

    public long getUuid() {
        return uuid;
    }

    public ErrEnum getErrEnum() {
        return errEnum;
    }

    public void setErrEnum(ErrEnum errEnum) {
        this.errEnum = errEnum;
    }

    public void setBtype(byte btype) {
        this.btype = btype;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TransferEvent && ((TransferEvent) o).uuid == uuid;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(uuid);
    }
}
