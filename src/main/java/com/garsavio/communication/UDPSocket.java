/*
 * Implements ClientSocket over UDP without a lasting connection. Each receive binds a new
 * DatagramSocket to the local port, waits for one datagram, records its sender and closes the
 * socket. Each send opens an unbound socket, sends one datagram to the recorded address and
 * closes. Because a receive overwrites remoteAddress and remotePort, a send after a receive goes
 * back to the last sender; before any receive it goes to the constructor's address and port.
 * UDPInputStream reads the received datagrams back to back, and UDPOutputStream gathers written
 * bytes until flush sends them as one datagram.
 */
package com.garsavio.communication;

import com.garsavio.core.ClientSocket;
import com.garsavio.util.ErrorLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UDPSocket implements ClientSocket 
{
    DatagramSocket socket = null;
    InetAddress remoteAddress;
    int port;
    int remotePort;
    /**
     * This is the receive buffer size, so a longer datagram is cut to this many bytes; SendPacket
     * accepts at most one byte less.
     */
    final static int bufferSize = 5000;
    final static boolean keepOpen = true;

	public UDPSocket(InetAddress address, int port) 
    {
        remoteAddress = address;
        this.port = port;
        this.remotePort = port;
    }

    private byte[] copyOf(byte[] source, int bytes) 
    {
        byte[] destination = new byte[bytes];
        System.arraycopy(source, 0, destination, 0, bytes);
        return destination;
    }
    
    /**
     * Blocks until a datagram arrives, since no timeout is set. Returns a copy trimmed to the
     * datagram's length, or null if binding or receiving fails, which UDPInputStream takes as end
     * of stream.
     */
    public byte[] RecievePacket() 
    {
        socket = null;
        try 
        {
            socket = new DatagramSocket(port);
            byte[] buffer = new byte[bufferSize];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            remoteAddress = packet.getAddress();
            remotePort = packet.getPort();

            ErrorLog.logInfo("Received from: " + packet.getAddress().getHostName(), 1);
            buffer = copyOf(packet.getData(), packet.getLength());
            socket.close();
            
            return buffer;

        } 
        catch (IOException ex) 
        {
            if (socket != null) {
                socket.close();
                socket = null;
            }

            System.out.println(ex);
        }

        return null;
    }

    public void SendPacket(byte[] buffer) throws Exception 
    {
        try 
        {
            socket = new DatagramSocket();

            InetSocketAddress remote = new InetSocketAddress(remoteAddress, remotePort);
            byte[] recieveBuffer = new byte[bufferSize];
            DatagramPacket packet = new DatagramPacket(recieveBuffer,
                    recieveBuffer.length, remote);
            // The socket is already open here, so it is closed before throwing. For example, a
            // 5000-byte buffer is rejected and a 4999-byte one is sent.
            if(buffer.length >= bufferSize) {
                socket.close();
                throw new Exception("Message exceeds " + bufferSize + " Bytes.");
            }
            // setData replaces the placeholder array and sets the packet length to the whole
            // caller buffer.
            packet.setData(buffer);
            socket.send(packet);
            socket.close();

            ErrorLog.logInfo("Sent to " + remote.getHostName() + " ---> " + new String(buffer), 1);
        } 
        catch (IOException ex) 
        {
            if (socket!=null)
                socket.close();
            System.out.println(ex);
            throw ex;
        }
    }
	
	@Override
	public void close() 
	{
        // Each send and receive closes its own socket, so this acts only on a socket still open,
        // such as one blocked in RecievePacket on another thread; that receive then throws and
        // returns null.
        if (socket != null && !socket.isClosed()) 
        {
            socket.close();
            socket = null;
        }		
	}

	@Override
	public InputStream getInputStream() {
        // Every call makes a new stream with its own datagram buffer, so bytes left unread in one
        // stream are not seen through the next.
        return new UDPInputStream(this, this);
	}

	@Override
	public OutputStream getOutputStream() {
        return new UDPOutputStream(this, this);
	}

	/**
	 * Reads the datagrams the owner receives, one after the other, as one stream. A failed receive ends
	 * the stream.
	 */
	public static class UDPInputStream extends InputStream
	{
		final UDPSocket owner;
		UDPSocket socket;
		byte[] buffer = null;
		int position = 0;

		public UDPInputStream(UDPSocket owner, UDPSocket socket)
		{
			this.owner = owner;
			this.socket = socket;
		}

		/**
		 * Returns true while the current datagram has unread bytes. Otherwise it blocks for the
		 * next datagram and returns false if the receive gives null.
		 */
		private boolean fill()
		{
			if (buffer != null && position < buffer.length)
				return true;
			buffer = socket.RecievePacket();
			position = 0;
			return buffer != null;
		}

		@Override
		public int read() throws IOException
		{
			if (!fill())
				return -1;
			// The mask keeps byte 0xFF as 255, so it is not mistaken for the -1 end marker.
			return buffer[position++] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			if (len == 0)
				return 0;
			if (!fill())
				return -1;
			// A read never spans two datagrams: with a 10-byte datagram and position 7, a request
			// for 100 bytes returns 3.
			int n = Math.min(len, buffer.length - position);
			System.arraycopy(buffer, position, b, off, n);
			position += n;
			return n;
		}
	}

    public static class UDPOutputStream extends OutputStream 
    {
		UDPSocket socket;
        byte[] buffer = null;
        int count = 0;
		final UDPSocket owner;

        public UDPOutputStream(UDPSocket owner, UDPSocket socket) {
			this.owner = owner;
			this.socket = socket;
		}

        private byte[] copyOf(byte[] source, int n) 
        {
            byte[] destination = new byte[n];
            System.arraycopy(source, 0, destination, 0, n);
            return destination;
        }
    

        @Override
        public void flush() throws IOException 
        {
            try 
            {
                // A flush with nothing written sends nothing. The finally block resets the buffer
                // even if sending fails, so the next write starts a new datagram.
                if(buffer!=null)
                    socket.SendPacket(copyOf(buffer, count));
            } 
            catch (Exception ex) 
            {
                ErrorLog.logException(ex);
                throw new IOException(ex);
            } 
            finally 
            {
                buffer = null;
                count = 0;
            }
        }

        @Override
        public void write(int b) throws IOException 
        {
            // The buffer is allocated on the first write after a flush. Bytes that are never
            // flushed are never sent.
            if(buffer==null)
            {
                buffer = new byte[UDPSocket.bufferSize];
                count = 0;
            }
            // Allows up to bufferSize bytes per datagram; flushing exactly that many is then
            // refused by SendPacket's size check.
            if(count >= UDPSocket.bufferSize)
                throw new IOException("UDPOutputStream buffer size exceeded.");
            buffer[count++] = (byte)b;        
        }
    }
}
