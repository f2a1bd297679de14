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
            if(buffer.length >= bufferSize) {
                socket.close();
                throw new Exception("Message exceeds " + bufferSize + " Bytes.");
            }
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
        if (socket != null && !socket.isClosed()) 
        {
            socket.close();
            socket = null;
        }		
	}

	@Override
	public InputStream getInputStream() {
        return new UDPSocket$UDPInputStream(this, this);
	}

	@Override
	public OutputStream getOutputStream() {
        return new UDPSocket$UDPOutputStream(this, this);
	}
}
