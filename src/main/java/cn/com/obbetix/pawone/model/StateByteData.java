/*
 * Maps the device's fixed 20-byte state packet to fields. Bytes 0–3 hold btype, bno, otype and
 * ono, bytes 4–5 and 6–7 hold two shorts, bytes 8–13 hold six single bytes, and bytes 14–19 are
 * padding. fromBytes parses a packet and toByteArr rebuilds one, using ByteUtils' byte order for
 * the shorts. fromBytes never copies bytes 14–19, so after parsing pad is all zeros and a round
 * trip zeroes those bytes.
 */
package cn.com.obbetix.pawone.model;

import cn.com.obbetix.util.ByteUtils;

import java.util.Arrays;

public class StateByteData {
    private static final String TAG = "StateByteData";
    /**
     * Packet type taken from byte 0.
     */
    private byte btype;
    /**
     * Result code, which the state model compares with State_bno ordinals.
     */
    private byte bno;
    /**
     * Operation type, the byte the state model dispatches on; the authentication model overwrites
     * it.
     */
    private byte otype;
    /**
     * In a write-packet-number error, the state model reads this as the package index to resume
     * from.
     */
    private byte ono;
    /**
     * Object ID, checked against the object ID of the pending request.
     */
    private short oobjID;
    private short devstate;
    private byte battery;
    private byte oppercent;
    private byte hwver;
    private byte fwver;
    private byte gpsver;
    private byte blever;
    /**
     * Padding for bytes 14–19; its length decides how many bytes toByteArr copies.
     */
    private byte[] pad;

    public byte getBtype() {
        return btype;
    }

    public void setBtype(byte btype) {
        this.btype = btype;
    }

    public byte getBno() {
        return bno;
    }

    public void setBno(byte bno) {
        this.bno = bno;
    }

    public byte getOtype() {
        return otype;
    }

    public void setOtype(byte otype) {
        this.otype = otype;
    }

    public byte getOno() {
        return ono;
    }

    public void setOno(byte ono) {
        this.ono = ono;
    }

    public short getOobjID() {
        return oobjID;
    }

    public void setOobjID(short oobjID) {
        this.oobjID = oobjID;
    }

    public short getDevstate() {
        return devstate;
    }

    public void setDevstate(short devstate) {
        this.devstate = devstate;
    }

    public byte getBattery() {
        return battery;
    }

    public void setBattery(byte battery) {
        this.battery = battery;
    }

    public byte getOppercent() {
        return oppercent;
    }

    public void setOppercent(byte oppercent) {
        this.oppercent = oppercent;
    }

    public byte getHwver() {
        return hwver;
    }

    public void setHwver(byte hwver) {
        this.hwver = hwver;
    }

    public byte getFwver() {
        return fwver;
    }

    public void setFwver(byte fwver) {
        this.fwver = fwver;
    }

    public byte getGpsver() {
        return gpsver;
    }

    public void setGpsver(byte gpsver) {
        this.gpsver = gpsver;
    }

    public byte getBlever() {
        return blever;
    }

    public void setBlever(byte blever) {
        this.blever = blever;
    }

    public byte[] getPad() {
        return pad;
    }

    public void setPad(byte[] pad) {
        this.pad = pad;
    }

    /**
     * Instances come only from fromBytes.
     */
    private StateByteData(){}

    /**
     * The buffer must be at least 14 bytes long, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    public static StateByteData fromBytes(byte[] buffer){
        StateByteData sbd = new StateByteData();
        sbd.btype = buffer[0];
        sbd.bno = buffer[1];
        sbd.otype = buffer[2];
        sbd.ono = buffer[3];
        byte[] temp = new byte[2];
        // Each short is copied into a two-byte array first, because byte2short takes an array.
        System.arraycopy(buffer, 4, temp, 0, 2);
        sbd.oobjID = ByteUtils.byte2short(temp);
        temp = new byte[2];
        System.arraycopy(buffer, 6, temp, 0, 2);
        sbd.devstate = ByteUtils.byte2short(temp);
        sbd.battery = buffer[8];
        sbd.oppercent = buffer[9];
        sbd.hwver = buffer[10];
        sbd.fwver = buffer[11];
        sbd.gpsver = buffer[12];
        sbd.blever = buffer[13];
        // Fresh zeros rather than bytes 14–19 of the input.
        sbd.pad = new byte[6];

        return sbd;
    }

    /**
     * The output is always 20 bytes, whatever the source packet's length.
     */
    public byte[] toByteArr(){
        byte[] buffer = new byte[20];
        buffer[0] = btype;
        buffer[1] = bno;
        buffer[2] = otype;
        buffer[3] = ono;
        System.arraycopy(ByteUtils.short2byte(oobjID), 0, buffer, 4, 2);
        System.arraycopy(ByteUtils.short2byte(devstate), 0, buffer, 6, 2);
        buffer[8] = battery;
        buffer[9] = oppercent;
        buffer[10] = hwver;
        buffer[11] = fwver;
        buffer[12] = gpsver;
        buffer[13] = blever;
        // pad must be non-null and at most 6 bytes long, or System.arraycopy throws; setPad can
        // store any length.
        System.arraycopy(pad, 0, buffer, 14, pad.length);
        return buffer;
    }

    @Override
    public String toString() {
        // Bytes print as signed values, for example a type of 0x82 appears as -126.
        return "StateByteData{" +
                "btype=" + btype +
                ", bno=" + bno +
                ", otype=" + otype +
                ", ono=" + ono +
                ", oobjID=" + oobjID +
                ", devstate=" + devstate +
                ", battery=" + battery +
                ", oppercent=" + oppercent +
                ", hwver=" + hwver +
                ", fwver=" + fwver +
                ", gpsver=" + gpsver +
                ", blever=" + blever +
                ", pad=" + Arrays.toString(pad) +
                '}';
    }
}
