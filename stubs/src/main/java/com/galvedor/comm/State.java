/* Stand-in for the platform enum com.galvedor.comm.State: the state of a connection. */
package com.galvedor.comm;

public enum State {
    CLOSED,
    CONNECTING,
    PROXY_SETUP,
    SECURING,
    CONNECTED
}
