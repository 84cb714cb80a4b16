/*
 * A frame transport that CallSession swaps between relay and direct paths; backlogBytes drives the
 * bitrate backoff.
 */
package com.cyrerex.call;

interface MediaLink {

    interface OnFrame {

        void onFrame(byte[] frame);
    }

    interface OnClose {

        void onClose(String reason);
    }

    void setCallbacks(OnFrame onFrame, OnClose onClose);

    void send(byte[] frame);

    long backlogBytes();

    void close();
}
