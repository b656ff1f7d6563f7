/*
 * Holds three flags for a room session: produce, consume and forceTcp, all false by default. Each
 * setter returns the same instance, so calls chain as in new
 * RoomOptions().setProduce(true).setConsume(true).
 */
package org.zendanex.droid.lib;

public class RoomOptions {
    private boolean produce;
    private boolean consume;
    private boolean forceTcp;

    public boolean isProduce() {
        return produce;
    }

    public RoomOptions setProduce(boolean produce) {
        this.produce = produce;
        return this;
    }

    public boolean isConsume() {
        return consume;
    }

    public RoomOptions setConsume(boolean consume) {
        this.consume = consume;
        return this;
    }

    public boolean isForceTcp() {
        return forceTcp;
    }

    public RoomOptions setForceTcp(boolean forceTcp) {
        this.forceTcp = forceTcp;
        return this;
    }
}
