/*
 * Host stand-in for Android's local (Unix domain) sockets, which Robolectric cannot create: a
 * LocalServerSocket listens on a real Unix domain socket file named after its abstract name, and a
 * LocalSocket connects to it. Every peer is within this process, so its credentials are the app's.
 */
package com.talvodor.host;

import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class ShadowLocalSockets {
    private static UnixDomainSocketAddress pathOf(String name) {
        File dir = new File(System.getProperty("java.io.tmpdir"), "talvodor-sockets");
        dir.mkdirs();
        return UnixDomainSocketAddress.of(new File(dir, Integer.toHexString(name.hashCode())).getPath());
    }

    @Implements(LocalServerSocket.class)
    public static class Server {
        private ServerSocketChannel channel;
        private UnixDomainSocketAddress path;

        @Implementation
        protected void __constructor__(String name) throws IOException {
            path = pathOf(name);
            new File(path.getPath().toString()).delete();
            channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(path);
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            LocalSocket socket = new LocalSocket();
            ((Client) Shadow.extract(socket)).channel = channel.accept();
            return socket;
        }

        @Implementation
        protected void close() throws IOException {
            channel.close();
            new File(path.getPath().toString()).delete();
        }
    }

    @Implements(LocalSocket.class)
    public static class Client {
        private SocketChannel channel;

        @Implementation
        protected void connect(LocalSocketAddress endpoint) throws IOException {
            channel = SocketChannel.open(pathOf(endpoint.getName()));
        }

        @Implementation
        protected InputStream getInputStream() {
            return Channels.newInputStream(channel);
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return Channels.newOutputStream(channel);
        }

        @Implementation
        protected Credentials getPeerCredentials() {
            return new Credentials(Process.myPid(), Process.myUid(), 0);
        }

        /** Reads block without a limit here. */
        @Implementation
        protected void setSoTimeout(int timeout) {
        }

        @Implementation
        protected void close() throws IOException {
            if (channel != null) channel.close();
        }
    }
}
