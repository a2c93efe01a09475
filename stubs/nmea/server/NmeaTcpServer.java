// Stand-in for a GNSS receiver (or receiver app) that streams NMEA 0183 over TCP: the server end
// that TcpGnssConnector (mode 5) connects to. It listens on a loopback address at the host and
// port of the app's settings (default localhost:52003) and writes the sentences it is given, one
// line each, to the connected client.
package nmea.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class NmeaTcpServer implements AutoCloseable {
    private final ServerSocket serverSocket;
    private final Object lock = new Object();
    private Socket client;

    /** Starts listening at once; a client is accepted on a background thread. */
    public NmeaTcpServer(String host, int port) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) throw new IOException("not a loopback address: " + host);
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port));
        Thread acceptThread = new Thread(this::acceptLoop, "nmea-tcp-server");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                synchronized (lock) {
                    if (client != null) client.close();
                    client = s;
                    lock.notifyAll();
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Waits until a client has connected; false when none came within the time. */
    public boolean awaitClient(long timeout, TimeUnit unit) throws InterruptedException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        synchronized (lock) {
            while (client == null) {
                long left = end - System.nanoTime();
                if (left <= 0) return false;
                TimeUnit.NANOSECONDS.timedWait(lock, left);
            }
            return true;
        }
    }

    /** Writes each sentence as one CR LF terminated line to the connected client. */
    public void send(String... sentences) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String s : sentences) out.append(s.trim()).append("\r\n");
        synchronized (lock) {
            if (client == null) throw new IOException("no client connected");
            OutputStream os = client.getOutputStream();
            os.write(out.toString().getBytes(StandardCharsets.US_ASCII));
            os.flush();
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        synchronized (lock) {
            if (client != null) client.close();
            client = null;
        }
    }
}
