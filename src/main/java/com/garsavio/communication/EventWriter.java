/*
 * Writes messages as single lines to one socket: WriteMessage has the Message serialize itself
 * against this writer, then prints the text with a newline and flushes, since the PrintWriter is
 * built without autoflush. MessagePattern turns a Properties set into one event line.
 */
package com.garsavio.communication;

import com.garsavio.core.Message;
import com.garsavio.util.ErrorLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import redstone.xmlrpc.XmlRpcSerializer;

public class EventWriter {

	private Socket socket = null;
	private PrintWriter writer;

	public class MessagePattern {
		private String Pattern = null;
		private List Keys;

		public MessagePattern(String pattern, List args){
			Pattern = pattern;
			Keys = args;
		}

		/**
		 * One line: the pattern name and an XML-RPC struct of the listed keys, in their order; keys
		 * the properties lack are left out.
		 */
		public String Apply(Properties properties) throws IOException {
			Map<Object, Object> values = new LinkedHashMap<Object, Object>();
			for (Object key : Keys) {
				if (properties.containsKey(key))
					values.put(key, properties.get(key));
			}
			StringWriter out = new StringWriter();
			out.write("<event><name>" + Pattern + "</name>");
			new XmlRpcSerializer().serialize(values, out);
			out.write("</event>");
			return out.toString();
		}
	}

	/**
	 * The format key goes first, then args; e.g. CreatePattern("tap", "f", "x") keeps keys [f, x],
	 * and Apply on {x=3} writes the name tap and a struct holding only x.
	 */
	public MessagePattern CreatePattern(String pattern, String format, String... args){
		List<String> keys = new ArrayList<String>(Arrays.asList(args));
		keys.add(0, format);
		MessagePattern p = new MessagePattern(pattern, keys);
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
		// Once ForceClose has run, every further write fails here with an IOException.
		if(socket.isClosed())
			throw new IOException("Underlying socket closed.");
		
		String str = message.serialize(this);
		writer.println(str);
		writer.flush();
	}

	public EventWriter(Socket socket) throws IOException{
		this.socket = socket;
		writer = new PrintWriter(socket.getOutputStream(), false);
	}
}
