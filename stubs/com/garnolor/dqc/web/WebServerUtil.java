package com.garnolor.dqc.web;

import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in for the host server framework's web helpers.
 */
public final class WebServerUtil {

    private WebServerUtil() {
    }

    public static void safeClose(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closing quietly
        }
    }
}
