package com.cyrerex.call;

/**
 * The call's direct path: a UdpLink to the reflect server on the relay's host, with the connId
 * both peers derive from the shared media key (never the key's own bytes) and no UDP relay.
 */
final class Rendezvous extends UdpLink {

    interface OnReady { void onReady(); }

    Rendezvous(String reflectHost, byte[] mediaKey, OnReady onReady) {
        super(reflectHost, 0, Crypto.sha256(mediaKey), null, 0, 0, null, path -> onReady.onReady());
    }
}
