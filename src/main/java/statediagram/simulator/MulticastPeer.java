/*
 * Joins a UDP multicast group on one port at construction, then reads datagrams as text and sends
 * announcements to the group. receive reads into the packet that prepareReceive creates, so
 * prepareReceive must run first. leave ends the membership and closes the socket.
 */
package statediagram.simulator;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

public class MulticastPeer  {
	protected int port;
	/**
	 * Shared by every packet that prepareReceive creates; a datagram longer than 256 bytes is cut
	 * to this length.
	 */
	protected byte[] buffer = new byte[256];

	DatagramPacket p;
	InetAddress group;
	InetSocketAddress groupAddress;
	MulticastSocket s;
	String groups;
	
	public MulticastPeer(int pport, String groups) throws IOException {
		this.groups = groups;
		this.port = pport;
	
		group = InetAddress.getByName(groups);
		groupAddress = new InetSocketAddress(group, port);
		s = new MulticastSocket(port);
		s.joinGroup(new InetSocketAddress(group, port),null);
	}

	public void prepareReceive() {
		p = new DatagramPacket(buffer, buffer.length);	
	}
	
	public void announce(String pName) {
		String announce = "__ANNOUNCE__:" + pName;
		DatagramSocket ds;
		
		try {
			ds = new DatagramSocket();
			InetAddress ia = InetAddress.getByName(groups);
			// Sent from a separate short-lived socket to the group on the same port, as
			// "__ANNOUNCE__:" followed by the name.
			DatagramPacket dp = new DatagramPacket(announce.getBytes(), announce.getBytes().length, ia, port);
			ds.send(dp);
			ds.close();
		} catch (IOException e) {
			System.err.println("Announcing own name per multicast failed");
		}
	}
	
	public String receive() {
		String ret = "";
			
		try {
			// Blocks until a datagram arrives, then copies its text out, so later receives into
			// the shared buffer do not alter it. An empty datagram or an error yields the empty
			// string. A SocketException, such as one raised when leave closes the socket during a
			// receive, is silent.
			s.receive(p);
			if (p.getLength() > 0) {
				ret = new String(p.getData(), 0, p.getLength());
				
			}
		} catch (SocketException se) {
		} catch (IOException e) {
			System.out.println("E1: Error receving UDP packed.");
		}
		
		return ret;
	}
	
	public void leave() {
		try {
			s.leaveGroup(groupAddress, null);
		} catch (IOException e) {
			
		}
		
		s.close();
	}
}
