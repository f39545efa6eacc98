package statediagram.simulator;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpReceiver {
    protected int port;
    protected DatagramSocket socket = null;
    /**
     * Datagrams longer than 256 bytes are truncated to the buffer size.
     */
    protected byte[] buffer = new byte[256];
    DatagramPacket packet ;

    public UdpReceiver(int port) throws IOException {
        this.port = port;
        socket = new DatagramSocket(this.port);
    }

    public void rebindPort(int port) throws IOException {
        this.port = port;
        socket = new DatagramSocket(this.port);
    }

    public void createPacket(){
        // Create a packet to receive data into the buffer
        packet = new DatagramPacket(buffer, buffer.length);

    }

    /**
     * Blocks until a datagram arrives. createPacket() must have been called first. Returns "" for
     * an empty packet, a closed socket or an I/O error. Bytes are decoded with the platform
     * default charset.
     */
    public String receiveMessage(){
        String s = "";
        try {
            // Now wait for a packet (blocks)
            this.socket.receive(packet);
            // When we get here, we have received a packet

            if (packet.getLength() > 0)
                s = new String(packet.getData(), 0, packet.getLength());

        } catch (SocketException se) {
            // the socket was closed while waiting
        } catch (IOException e) {
            System.out.println("E1: Error receving UDP packed.");
        }
        return s;
    }

    public void closeSocket(){
        socket.close();
    }
}
