// Stand-in for SanDisk's FDF (ZetaScale) flash key-value library, which cannot be had here.
package com.sandisk.fdf.type;

/**
 * How a container is made. The stand-in keeps every container in memory until shutdown, whatever
 * these say.
 */
public class ContainerProperty {
    private long size;
    private boolean evicting;
    private boolean persistent;
    private DurabilityLevel durabilityLevel;
    private int shardNumber;
    private boolean writethru;

    public void setSize(long size) {
        this.size = size;
    }

    public void setEvicting(boolean evicting) {
        this.evicting = evicting;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void setDurabilityLevel(DurabilityLevel durabilityLevel) {
        this.durabilityLevel = durabilityLevel;
    }

    public void setShardNumber(int shardNumber) {
        this.shardNumber = shardNumber;
    }

    public void setWritethru(boolean writethru) {
        this.writethru = writethru;
    }
}
