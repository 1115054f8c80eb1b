/*
 * Stand-in for the SSDB Java client's Link: one TCP connection to an SSDB server, speaking its
 * network protocol. A packet is a list of blocks, each block its length in decimal, '\n', the
 * bytes and '\n'; an empty line ends the packet. Replies come in the same form.
 */
package com.udpwork.ssdb;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Link {

	private final DataInputStream in;
	private final OutputStream out;

	/**
	 * timeout is in milliseconds, for the connect and for each read.
	 */
	public Link(String host, int port, int timeout) throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), timeout);
		socket.setSoTimeout(timeout);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = socket.getOutputStream();
	}

	/**
	 * Strings go out in the platform default charset.
	 */
	public Response request(String cmd, String... args) throws IOException {
		byte[][] blocks = new byte[args.length][];
		for (int i = 0; i < args.length; i++) {
			blocks[i] = args[i].getBytes();
		}
		return request(cmd, blocks);
	}

	public Response request(String cmd, byte[]... args) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		writeBlock(packet, cmd.getBytes());
		for (byte[] arg : args) {
			writeBlock(packet, arg);
		}
		packet.write('\n');
		out.write(packet.toByteArray());
		out.flush();
		return new Response(readPacket());
	}

	private static void writeBlock(ByteArrayOutputStream packet, byte[] block) throws IOException {
		packet.write((block.length + "\n").getBytes());
		packet.write(block);
		packet.write('\n');
	}

	private List<byte[]> readPacket() throws IOException {
		List<byte[]> blocks = new ArrayList<byte[]>();
		String line;
		while (!(line = readLine()).isEmpty()) {
			byte[] block = new byte[Integer.parseInt(line)];
			in.readFully(block);
			blocks.add(block);
			readLine();
		}
		return blocks;
	}

	private String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				throw new EOFException("SSDB connection closed");
			}
			line.append((char) c);
		}
		return line.toString().trim();
	}
}
