// Stand-in for SanDisk's FDF (ZetaScale) flash key-value library, which cannot be had here.
package com.sandisk.fdf.type;

public enum FDFObjectOpType {
    ADD, REMOVE, REPLACE, GET
}
