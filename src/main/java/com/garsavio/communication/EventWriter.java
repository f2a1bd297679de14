package com.garsavio.communication;

import com.garsavio.core.Message;
import com.garsavio.util.ErrorLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class EventWriter {

	private Socket socket = null;
	private PrintWriter writer;

	public class MessagePattern {
		private String Pattern = null;

		public MessagePattern(String pattern, List args){
			Pattern = pattern;
		}
	}

	public MessagePattern CreatePattern(String pattern, String format, String... args){
		MessagePattern p = new MessagePattern(format, Arrays.asList(args));
		return p;
	}

	public void ForceClose(){
		try {
			socket.close();
		} catch (IOException e) {
			ErrorLog.logException(e);
		}
	}
	public void WriteMessage(Message message) throws IOException {
		// Writes to a locally closed socket are refused with an IOException.
		if(socket.isClosed())
			throw new IOException("Underlying socket closed.");
		
		// The message chooses its own text form and receives this writer as context.
		String str = message.serialize(this);
		// One message per line, flushed at once because the PrintWriter was created without
		// autoflush.
		writer.println(str);
		writer.flush();
	}

	public EventWriter(Socket socket) throws IOException{
		this.socket = socket;
		writer = new PrintWriter(socket.getOutputStream(), false);
	}
}
