/*
 * A TCP Socket subclass that connects when constructed and carries an int type field starting at
 * zero.
 */
package com.zendatro.objectTest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class MySocket extends Socket {
    int type=0;
    MySocket(InetAddress dstAddress, int dstPort) throws IOException {
        super(dstAddress, dstPort);
    }
}
