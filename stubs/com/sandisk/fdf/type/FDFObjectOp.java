// Stand-in for SanDisk's FDF (ZetaScale) flash key-value library, which cannot be had here.
package com.sandisk.fdf.type;

/**
 * One operation of a bulk; the container sets its return code, and its data for a GET.
 */
public class FDFObjectOp {
    private final FDFObjectOpType optType;
    private final byte[] key;
    private byte[] data;
    private int retCode;

    public FDFObjectOp(FDFObjectOpType optType, byte[] key) {
        this(optType, key, null);
    }

    public FDFObjectOp(FDFObjectOpType optType, byte[] key, byte[] data) {
        this.optType = optType;
        this.key = key;
        this.data = data;
    }

    public FDFObjectOpType getOptType() {
        return optType;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }
}
