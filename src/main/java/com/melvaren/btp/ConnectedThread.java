package com.melvaren.btp;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This thread runs during a connection with a remote device. It handles all
 * incoming and outgoing transmissions.
 * */
final class ConnectedThread extends Thread {
	private final BluetoothSocket socket;
	private final InputStream inputStream;
	final OutputStream outputStream;
	final CieBluetoothPrinter printer;
	
	/**
	 * Set by cancel(). run() checks it only between polling rounds.
	 */
	private boolean cancelled = false;
	
	public ConnectedThread(CieBluetoothPrinter cieBluetoothPrinter, BluetoothSocket socket) {
		printer = cieBluetoothPrinter;
		this.socket = socket;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;

		// Get the BluetoothSocket input and output streams
		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
			DebugLog.logException("temp sockets not created", e);
		}

		inputStream = tmpIn;
		outputStream = tmpOut;
	}

	@Override
	public final void run() {	
		while (!cancelled) {
			try {
				int avlBytes = inputStream.available();
				// read() is called only when available() reports data.
				while(avlBytes > 0){
					// Each read takes at most 24 bytes, and available() is checked again after
					// each, so larger input drains over several passes.
					byte[] buffer = new byte[24];  // buffer store for the stream
					
					// Read from the InputStream
					int bytes = inputStream.read(buffer);
					
					// checking data available of inputStream
					DebugLog.logTrace("available : " +  avlBytes);
					DebugLog.logTrace("Read Len : " + bytes + "; data : " + DebugLog.bytesToHex(buffer));
					
					// This is to check for ACK from printer
					switch(buffer[0]){
					case 10: // release  
						DebugLog.logTrace("check for release");
						if(printer.pendingQueue.peek()!=null){ // queue is occupied
							DebugLog.logTrace("release the queue");
							printer.pendingQueue.take();
						}
						break;
					case 79: // blocking
						DebugLog.logTrace("check for Blocking");
						if(printer.pendingQueue.peek() == null){ // queue is not occupied
							DebugLog.logTrace("Blocking the queue");
							printer.pendingQueue.put(new Byte[1]);
						}
						break;
					default:
						// Pass any other data on as a message
						String readMessage = new String(buffer, 0, bytes);
						DebugLog.logTrace(readMessage);
						
						printer.setReadMessage(readMessage);					
						break;
					}
					
					avlBytes = inputStream.available();
				}
			} catch (IOException e) {
				DebugLog.logException("disconnected", e);
				// A read failure reports the lost connection, disconnects and ends the loop.
				printer.connectionLost();
				printer.disconnectFromPrinter();
				break;
			} catch (InterruptedException e) { 
				e.printStackTrace();
			}
		}
	}

	// Returns the next chunk starting at sPos, at most maxChunkSize bytes long and
	// cut before an ESC byte where one is found; null when nothing is left
	final byte[] getPendingChunk(int sPos, byte[] print2Bytes) {
		// Example with maxChunkSize 100 and 250 bytes from sPos 0: data[100] down to data[1]
		// is searched for ESC. With ESC at 60 the chunk is bytes 0 to 59 and the next call starts
		// at 60. With no ESC the chunk is bytes 0 to 99.
		int byteBufferLen = print2Bytes.length - sPos;

		if (byteBufferLen <= 0 || sPos >= print2Bytes.length) {
			return null;
		}

		// The remainder fits in one chunk and is returned whole.
		if (byteBufferLen <= printer.maxChunkSize) {
			DebugLog.logTrace("--- 0 --- : " + "startIdx : " + sPos + " ; bufLen : " + byteBufferLen);
			return Arrays.copyOfRange(print2Bytes, sPos, print2Bytes.length);
		}

		// find 0x1B - ESC
		for (int i = sPos + printer.maxChunkSize; i > sPos; i--) {
			if (print2Bytes[i] == 0x1B) {
				DebugLog.logTrace("--- 1 --- : " + "startIdx : " + sPos + " ; i : " + i + " ; iPrintBufLen : " + printer.maxChunkSize);
				return Arrays.copyOfRange(print2Bytes, sPos, i);
			}
		}
		
		DebugLog.logTrace("--- 2 --- : " + "startIdx : " + sPos + " ; iPrintBufLen : " + printer.maxChunkSize);
		return Arrays.copyOfRange(print2Bytes, sPos, sPos + printer.maxChunkSize);
	}

	public final void cancel() {
		cancelled = true;
		try {
			socket.close();
		} catch (Exception e) {
		} 
	}

	// Sends the data chunk by chunk, waiting while the printer has blocked the queue
	void write(byte[] data) {
		DebugLog.logTrace();
		try {
			int sentLen = 0;
			byte[] chunk = getPendingChunk(0, data);
			// While the ack queue holds an entry nothing is sent, and the loop retries at once
			// until the reader thread takes it.
			while (chunk != null && chunk.length > 0) {
				if (printer.pendingQueue.peek() == null) {
					outputStream.write(chunk);
					sentLen += chunk.length;
					DebugLog.logTrace("Tread sleep" + printer.printDensity);
					// Pause of printDensity milliseconds after each chunk.
					Thread.sleep(printer.printDensity);
					chunk = getPendingChunk(sentLen, data);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			printer.disconnectFromPrinter();
		}
	}
}
