/*
 * Turns a byte stream into RPC messages. Bytes read from the stream are appended to a
 * DelimitedMessageBuffer, which splits them at the close tags of method calls and responses;
 * ReadIncomingMessage then takes one complete message and parses it. The buffer and the corrupted
 * flag persist across calls, so the bytes of a partly received message wait there until a later
 * read completes it. Close sets the stream to null, so no read may follow it.
 */
package com.garsavio.communication;

import com.garsavio.rpc.RpcMessage;
import com.garsavio.rpc.RpcMethodCall;
import com.garsavio.rpc.RpcMethodResponse;
import com.garsavio.util.DelimitedMessageBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MessageReader
{
    private boolean clearMultiplePackets = true;
	private String charsetName;
	private InputStream inputStream = null;
	private DelimitedMessageBuffer packetQueue = null;
	/**
	 * A single stream read takes at most this many bytes, so one message may span several reads.
	 */
	private byte[] readBuffer = new byte[65535];
	
	public MessageReader(InputStream stream)
	{
		packetQueue = new DelimitedMessageBuffer(5000);
		packetQueue.addDelimiter(RpcMethodCall.create().getCloseTag());
		packetQueue.addDelimiter(RpcMethodResponse.create().getCloseTag());
		inputStream = stream;
		charsetName = "UTF-8";
	}
	
	public void Close()
	{
		try
		{
			inputStream.close();
		}
		catch(Exception e)
		{
		}
		finally 
		{
			inputStream = null;
		}

	}

	private boolean corrupted = false;
	
	public RpcMessage ReadIncomingMessage() throws IOException 
	{	
		return ToCall(ReadIncomingMessageReturnString());
	}
	
	public String ReadIncomingMessageReturnString() throws IOException
	{					
		// Blocks on the stream until at least one complete message is buffered. End of stream sets
		// corrupted and returns null.
		while (packetQueue.getMessages().isEmpty())
		{
			int read = inputStream.read(readBuffer, 0, readBuffer.length);
            if ((read == -1) || (readBuffer[0] == (char) -1))
            {
            	corrupted = true;
            	return null;
            } 
                
            packetQueue.append(readBuffer, read);
		}
		String toReturn = null;
		// With messages A, B and C buffered, true returns C and drops all three, while false
		// returns A and keeps B and C for the next calls.
		if (clearMultiplePackets)
		{
			toReturn = (String) packetQueue.getMessages().getLast();
			packetQueue.getMessages().clear();		
		}
		else
		{
			toReturn = (String) packetQueue.getMessages().getFirst();
			packetQueue.getMessages().removeFirst();			
		}							
		
		return toReturn;
	}
	
	public RpcMessage ToCall(String call) throws IOException
	{
		if(call == null)
				return null;
		// The text is encoded in charsetName before parsing. A null message, as after end of
		// stream, gives null.
		return RpcMethodCall.parse(new ByteArrayInputStream(call.toString().getBytes(charsetName)));		
	}

	public boolean isCorrupted()
	{
		return corrupted;
	}

	public void setClearMultiplePackets(boolean clearMultiplePackets)
	{
		this.clearMultiplePackets = clearMultiplePackets;
	}
}
