package com.brilaro.dox.proto;

import com.brilaro.dox.exceptions.HTTPError;
import com.brilaro.dox.exceptions.InvalidArgument;
import com.brilaro.dox.exceptions.InvalidOperation;
import com.brilaro.dox.implementation.DoxClient;
import com.brilaro.dox.implementation.Order;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;

import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.HttpsURLConnection;

public class Upload_Request extends Request  {

	private String sessionId;
	private File encodedFile;
	static final String DIRECTORY_SEPARATOR = "/";
	/**
	 * Setting this to true re-encodes every file, including JPEGs.
	 */
	static final boolean ALWAYS_RECODE_IMAGES = false;
	
	//these members collect the information which are required or helpful for the reply, since
	//we can only be sure about certain facts right before the actual upload process started
	private String content_type; //not final!
	/**
	 * Stays -1 until send measures the file.
	 */
	private long fileSize = -1; //not final!
	private Order order;

	
	/**
	 * A null order casts to null and is rejected below; an order of another type throws
	 * ClassCastException.
	 */
	public Upload_Request(DoxClient client, String sessionId, com.brilaro.dox.DoxClient.Order order) throws InvalidArgument {
		super(client);
		this.order = (Order)order;
		if (this.order == null)
			throw new InvalidArgument();
		if (sessionId==null)
			throw new InvalidArgument();
		
		this.sessionId = sessionId;
		//uploads are always sent as JPEG, other formats are re-encoded before sending
		content_type = "image/jpeg";
	}


	
	/**
	 * Copy the input into the output stream, until we have reached the expected file size or no input is flowing anymore.
	 * No timeout for now.
	 * @param input
	 * @param output
	 * @param expected_size
	 * @return True, iff all bytes were copied
	 * @throws IOException Exception on copy errors
	 */
	boolean streamCopy(InputStream input, OutputStream output, long expected_size) throws IOException {
		int bi = 0; //gets read
		int bw = 0; //gets wrote
		final int chunkSize = 1024;
		byte[] buffer = new byte[chunkSize];
		// Copies in 1024-byte chunks; a 2500-byte file is read as 1024, 1024 and 452 bytes. An
		// early end of input returns false.
		while (bw < expected_size) {
			//lets see whats incoming from the image
			bi = input.read(buffer, 0, chunkSize);
			if (bi < 0) {
				//oops, end of stream, get out
				return false;
			}
			
			else if (bi == 0) {
				//give other users some cpu time and wait until there is anything read 
				try {
					// A zero-byte read waits 200 ms and tries again, with no limit on the total
					// wait.
					Thread.sleep(200);
				} catch (InterruptedException e) { /*ignore */ }
			}
			
			else { //finally something read, wrote and count
				output.write(buffer, 0, bi);
				bw+= bi;
			}
		}
		
		return true;
	}


	/**
	 * Decodes the order's image and re-encodes it as JPEG into a temporary file.
	 */
	protected boolean encodeImageFile() throws IOException {
		try {
			IGraphics gr = 	AndroidGraphics.getInstance();
			IBitmap bitmap = gr.decodeFile(new File(order.getFilepath()));
			encodedFile = File.createTempFile("tmpImage", "jpg");
			// Quality 100; the temporary file is deleted by send once the upload is finished.
			gr.encodeFile(bitmap, encodedFile, IGraphics.IImageFormat.JPEG, 100);
			
			// The client keeps the decoded bitmap as the last upload; this cast requires the
			// graphics layer to return an AndroidBitmap.
			getClient().setLastUpload(((AndroidBitmap)bitmap).unwrap());
			
			return true;
		} catch (Exception e) {
			if (encodedFile != null)
				deleteTempFile();
			throw new IOException(e);
		}
	}
		
	
	/**
	 * @return The tempFile if it is existing to allow streaming, otherwise null.
	 * @throws FileNotFoundException if we have no auth to read it or somewhat   
	 */
	private InputStream openTempFile() throws FileNotFoundException {
		 if (encodedFile.exists()) {
			 return new FileInputStream(encodedFile);
		 }
		 return null;
	}
	
	private boolean deleteTempFile() {
		 // A file that is already gone counts as deleted.
		 if (encodedFile.exists()) {
			 return encodedFile.delete();
		 }
		 return true;
	}
	
	/**
	 * Streams the order's image to the server. Non-JPEG images are re-encoded
	 * to a temporary JPEG file first.
	 * @return true if the upload was sent, false if there is no order
	 * @throws HTTPError on I/O errors
	 */
	@Override
	public boolean send() throws HTTPError, InvalidArgument,
	InvalidOperation {
		if (order == null)
			return false;
		
		HttpsURLConnection conn = openConnection("photos/" + order.getServerFilename());

		try {
			String filePath = order.getFilepath();
			boolean recodeJPEG = false;
			
			
			//JPEG files are streamed as they are, anything else gets re-encoded to JPEG
			if (ALWAYS_RECODE_IMAGES) {
				recodeJPEG = true;
			}
			else if (filePath.toLowerCase().endsWith(".jpeg") || filePath.toLowerCase().endsWith(".jpg")) {
				// The check on the extension ignores case. JPEGs are still decoded to hand the
				// bitmap to the client; a decode failure aborts the upload as HTTPError.
				try{
					IGraphics gr = 	AndroidGraphics.getInstance();
					IBitmap bitmap = gr.decodeFile(new File(order.getFilepath()));
					getClient().setLastUpload(((AndroidBitmap)bitmap).unwrap());
				}
				catch (Exception e){
					throw new IOException(e);
				}
					
			}
			else
				recodeJPEG = true;
			
			
			if (recodeJPEG && !encodeImageFile()) {
				throw new InvalidOperation();
			}
			else if (recodeJPEG) {
				//upload the re-encoded temporary file instead
				filePath = encodedFile.getAbsolutePath();
			}

			
			//we know that it is now always an jpeg, and the filesize is the size of the jpeg.
			content_type = "image/jpeg";
			
			//Determine file size now, we should be ready with it
			fileSize = new File(filePath).length();
			
			// setup the connection
			
			conn.setRequestMethod("POST"); // sending is done by posting
			conn.setRequestProperty("Content-Type", content_type);
			conn.setRequestProperty("Content-Encoding", "identity");
			
			
			// Measured after any re-encoding, so this matches the streamed bytes and the size
			// Upload_Reply compares.
			conn.setRequestProperty("Content-Length", ""+fileSize);
			// The session id goes into a header named doxId, the field Session_Reply reads from
			// the session reply.
			conn.setRequestProperty("doxId", sessionId);
			
			//enable streaming
			conn.setDoOutput(true);
			conn.setDoInput(true);
			
			
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(new File(filePath));
				try {
					out = conn.getOutputStream();
				} catch (IOException e) {
					in.close();
					throw new HTTPError();
				}
				// Copies until fileSize bytes are written.
				streamCopy(in, out, fileSize);
			} catch (IOException e) {
				// On a copy failure the connection is closed before the error is passed on.
				closeConnection();
				throw new HTTPError(e);
			} finally {

				if (in != null)
					in.close();
				if (out != null)
					out.close(); //closing implicitly flushes
				// The temporary file is removed whether or not the upload worked; the original
				// image is never deleted.
				if (recodeJPEG)
					deleteTempFile();
			}			
			
			//trigger the connection (the reply is collected later via the Reply class)
			conn.connect();
			
			
		} catch (IOException e) {
			throw new HTTPError(e);
		}
			
		
		return true;
	}

	
	/**
	 * Returns the server side filename associated to this order. 
	 * @return the order's server filename
	 */
	public String getFilename() {
		return order.getServerFilename();
	}

	/**
	 * Return the filesize, which did occur when streaming started. 
	 * @return Org filesize or an -1 if we did not yet stream data to server
	 */
	public long getFilesize() {
		return fileSize;
	}

}
