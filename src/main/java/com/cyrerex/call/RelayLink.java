package com.cyrerex.call;

/** Relay transport: Stealth frames over TCP to the call relay. */
final class RelayLink implements MediaLink {

    RelayLink(String host, int port, String user, String callToken) {}

    void connect(int timeoutMs) throws Exception {
        throw new java.io.IOException("relay link not available");
    }

    @Override public void setCallbacks(OnFrame onFrame, OnClose onClose) {}

    @Override public void send(byte[] frame) {}

    @Override public long backlogBytes() { return 0; }

    @Override public void close() {}
}
