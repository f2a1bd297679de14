package com.garsavio.communication;

import com.garsavio.util.ErrorLog;

import java.io.IOException;
import java.io.OutputStream;

public class UDPSocket$UDPOutputStream extends OutputStream 
{
	UDPSocket socket;
    byte[] buffer = null;
    int count = 0;
	final UDPSocket owner;

    public UDPSocket$UDPOutputStream(UDPSocket owner, UDPSocket socket) {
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
        if(buffer==null)
        {
            buffer = new byte[UDPSocket.bufferSize];
            count = 0;
        }
        if(count >= UDPSocket.bufferSize)
            throw new IOException("UDPOutputStream buffer size exceeded.");
        buffer[count++] = (byte)b;        
    }
}
