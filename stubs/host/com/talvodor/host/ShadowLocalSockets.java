/*
 * Host stand-in for Android's local sockets, which Robolectric cannot create: a LocalServerSocket
 * listens on a loopback TCP port registered under its name, and a LocalSocket connects to the port
 * its address names. Every peer is within this process, so its credentials are the app's.
 */
package com.talvodor.host;

import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Server and Client share the static name-to-port map: construction fills it, connect reads it,
 * and the server's close empties it.
 */
public final class ShadowLocalSockets {
    /** Port of each listening name. */
    private static final Map<String, Integer> PORTS = new ConcurrentHashMap<>();

    @Implements(LocalServerSocket.class)
    public static class Server {
        private ServerSocket server;
        private String name;

        @Implementation
        protected void __constructor__(String name) throws IOException {
            this.name = name;
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            // Unlike Android, where binding a name already in use throws an IOException, this stub
            // silently replaces that name's port.
            PORTS.put(name, server.getLocalPort());
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            LocalSocket socket = new LocalSocket();
            ((Client) Shadow.extract(socket)).socket = server.accept();
            return socket;
        }

        @Implementation
        protected void close() throws IOException {
            PORTS.remove(name);
            server.close();
        }
    }

    @Implements(LocalSocket.class)
    public static class Client {
        private Socket socket;

        @Implementation
        protected void connect(LocalSocketAddress endpoint) throws IOException {
            Integer port = PORTS.get(endpoint.getName());
            if (port == null) throw new IOException("No such local socket: " + endpoint.getName());
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
        }

        @Implementation
        protected InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        @Implementation
        protected OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        @Implementation
        protected Credentials getPeerCredentials() {
            return new Credentials(Process.myPid(), Process.myUid(), 0);
        }

        @Implementation
        protected void setSoTimeout(int timeout) throws IOException {
            socket.setSoTimeout(timeout);
        }

        @Implementation
        protected void close() throws IOException {
            if (socket != null) socket.close();
        }
    }
}
