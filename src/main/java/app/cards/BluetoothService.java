/*
 * Runs one Bluetooth RFCOMM link for the game: it listens for incoming connections, dials out to a
 * chosen device, and, once a socket is open, runs a reader thread that turns each received
 * serialized map into a Handler message. Three worker threads (accept, connect, connected) live in
 * fields and are swapped under the service's lock. Each public transition cancels the threads it
 * replaces, starts the new one and then reports the new state. The caller's Handler gets code 1
 * for state, 2 for the device name, 7 for toasts, and whatever code a received ServiceMessage
 * carries. Call start2 to listen, connect2 to dial, write to send once connected, and stop to tear
 * everything down.
 */
package app.cards;

import app.bait.GameData;
import app.core.AchievementText;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BluetoothService {
	

	/**
	 * Shared by both ends: the secure listening socket registers it and outgoing sockets look it
	 * up, so both devices must use the same value.
	 */
	public static final UUID APP_UUID = UUID.fromString("66dd1fd5-8dd4-49fe-8691-03dea15e5b0c");

	private AcceptThread acceptThread;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	private final BluetoothAdapter adapter;
	/**
	 * Every worker thread posts its status and data messages here, so the receiver sees them on
	 * the Handler's own thread.
	 */
	private final Handler h;
	// 0 none, 1 listening, 2 connecting, 3 connected
	private int state;
	// What a message holds: maps of strings, numbers and booleans, and arrays of such maps
	private static final List<String> messageClasses = Arrays.asList("java.util.HashMap", "[Ljava.util.HashMap;", "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Boolean");


	public BluetoothService(Context context, Handler handler) {
		h = handler;
		state = 0;
		adapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * Runs on the connect thread after both connect attempts fail; that thread then calls start2
	 * to restart listening.
	 */
	private void connectionFailed() {
		setState(1);
		Message msg = h.obtainMessage(7);
		Bundle bundle = new Bundle();
		bundle.putString("toast", "Unable to connect device");
		msg.setData(bundle);
		h.sendMessage(msg);
	}

	/**
	 * Runs on the reader thread when a read throws IOException, including a rejected class; it
	 * reports state 1 and a toast.
	 */
	private void connectionLost() {
		setState(1);
		Message msg = h.obtainMessage(7);
		Bundle bundle = new Bundle();
		bundle.putString("toast", "Device connection was lost");
		msg.setData(bundle);
		h.sendMessage(msg);
	}
	
	// Message 1 reports a state change, 2 the device name, 7 a toast text.
	private synchronized void setState(int s) {
		state = s;
		h.obtainMessage(1, s, -1).sendToTarget();
	}
	
	/**
	 * Cancels an outgoing attempt only while state is 2, plus any live link, then dials afresh.
	 * The accept thread keeps running, so an incoming connection can still win while this attempt
	 * is pending.
	 */
	public synchronized void connect2(BluetoothDevice device) {
		if(state == 2) {
			if(connectThread != null) {
				connectThread.cancel();
				connectThread = null;
			}
		}
		
		if(connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		
		connectThread = new ConnectThread(device);
		connectThread.start();
		
		setState(2);
	}


	/**
	 * Called from both the accept and connect threads. Cancelling all three other threads leaves
	 * exactly one live link. The device name message is posted before state 3 is reported.
	 */
	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device)
	{
		if(connectThread != null)
		{
			connectThread.cancel();
			connectThread = null;
		}
		
		if(connectedThread != null)
		{
			connectedThread.cancel();
			connectedThread =  null;
		}
		
		if(acceptThread != null)
		{
			acceptThread.cancel();
			acceptThread = null;
		}
		
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();


		Message message = h.obtainMessage(2);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getName());
		message.setData(bundle);
		h.sendMessage(message);
		
		setState(3);
	}
	
	public synchronized int getState() {
		return state;
	}
	
	/**
	 * Starts an AcceptThread only if none exists, so repeated calls keep a single listener while
	 * any dial or live link is dropped.
	 */
	public synchronized void start2() {
		if(connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		
		if(connectedThread != null) {
			connectedThread.cancel();
			connectedThread =  null;
		}
		
		if(acceptThread == null) {
			acceptThread = new AcceptThread();
			acceptThread.start();
		}
		
		setState(1);
	}
	
	public synchronized void stop() {
		if(connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		
		if(connectedThread != null) {
			connectedThread.cancel();
			connectedThread =  null;
		}
		
		if(acceptThread != null)
		{
			acceptThread.cancel();
			acceptThread = null;
		}

		setState(0);
	}

	/**
	 * Takes the thread reference under the lock but writes outside it, so a slow send does not
	 * block state changes; obj is dropped silently unless state is 3.
	 */
	public void write(Object obj) {
		ConnectedThread thread;
		synchronized(this) {
			if(state != 3) {
				return;
			}
			thread = connectedThread;
		}
		thread.write(obj);
	}

	/**
	 * Opens one secure socket on APP_UUID, which is the only one it accepts on. It also opens
	 * insecure sockets whose service record UUIDs hold hex-encoded player name and title text;
	 * those are only opened and later closed.
	 */
	private class AcceptThread extends Thread
	{
		private final BluetoothServerSocket serverSocket;
		private final BluetoothServerSocket[] serverSockets;
		private final BluetoothServerSocket insecureServerSocket;

		public AcceptThread() {
			BluetoothServerSocket aSocket = null;
			BluetoothServerSocket aInsecureSocket = null;

			BluetoothServerSocket[] rrSockets = null;
			try {
				aSocket = adapter.listenUsingRfcommWithServiceRecord("GMS_MP", APP_UUID);

				try {
					String rrid = GameData.getPlayerName();

					if (rrid != null) {
						// The player name's UTF-8 bytes become hex, trimmed one trailing character
						// at a time until at most 24 hex digits remain, then padded with "20" to
						// at least 26. For "Ann" this gives "416e6e" followed by ten "20" pairs. A
						// 13-letter ASCII name gives 26 digits, is cut to 24 and padded back to
						// 26.
						String hex = String.format("%x", new BigInteger(1, rrid.getBytes(StandardCharsets.UTF_8)));
						if (hex.length() > 24) {
							hex = String.format("%x", new BigInteger(1, rrid.substring(0, rrid.length() - 1).getBytes(StandardCharsets.UTF_8)));
							int i = 1;
							while (hex.length() > 24)
								hex = String.format("%x", new BigInteger(1, rrid.substring(0, rrid.length() - ++i).getBytes(StandardCharsets.UTF_8)));
						}
						if (hex.length() < 26) {
							StringBuilder bhex = new StringBuilder(hex);
							while (bhex.length() < 26)
								bhex.append("20");
							hex = bhex.toString();
						}

						// Cuts the hex into UUID groups of 8, 4, 4, 4 and 12 characters, with
						// fixed digits 4 and 8 in the version and variant positions and a constant
						// tail on the last group.
						String fpart = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-4" + hex.substring(12, 15) + "-8" + hex.substring(15, 18) + "-" + hex.substring(18, 26) + "5145";
						aInsecureSocket = adapter.listenUsingInsecureRfcommWithServiceRecord("trName", UUID.fromString(fpart));
					}

					rrid = AchievementText.getTitles()[0];
					if (rrid != null) {
						// Title is split into 12-character chunks, rounding up (30 characters
						// gives 3). Each chunk is space-padded and written as 24 hex digits. The
						// index i goes into the second group, and the i < 10 cap keeps it one
						// digit so that group stays four characters long.
						int len = rrid.length() / 12 + (rrid.length() % 12 > 0 ? 1 : 0);
						rrSockets = new BluetoothServerSocket[len];
						for (int i = 0; i < len && i < 10; i++) {
							String part = String.format("%-12s", rrid.substring(i * 12, Math.min((i + 1) * 12, rrid.length())));
							String hex = String.format("%024x", new BigInteger(1, part.getBytes(StandardCharsets.UTF_8)));
							String fpart = hex.substring(0, 8) + "-" + i + hex.substring(8, 11) + "-4" + hex.substring(11, 14) + "-8" + hex.substring(14, 17) + "-" + hex.substring(17) + "29235";
							rrSockets[i] = adapter.listenUsingInsecureRfcommWithServiceRecord("trTitle", UUID.fromString(fpart));
						}
					} else {
						rrSockets = null;
					}
				}
				catch(Exception e3) {
					e3.printStackTrace();
				}
			}
			catch(IOException e) {
				e.printStackTrace();
			}

			this.serverSocket = aSocket;
			this.serverSockets = rrSockets;
			this.insecureServerSocket = aInsecureSocket;
		}

		/**
		 * Closing the secure socket makes the blocked accept in run throw, which ends the thread.
		 */
		public void cancel() {
			try
			{
				if (serverSocket != null)
					serverSocket.close();
				if (insecureServerSocket != null)
					insecureServerSocket.close();
				if (serverSockets != null)
					for (int i = 0; i < serverSockets.length; i++)
						if (serverSockets[i] != null) serverSockets[i].close();

				interrupt();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run()
		{
			setName("AcceptThread");
			// Stops once a link is up (state 3) or when the secure socket could not be opened.
			while(serverSocket != null && state != 3)
			{
				BluetoothSocket tempSocket = null;
				try
				{
					tempSocket = serverSocket.accept();
				}
				catch (IOException e)
				{
					return;
				}
				
				if(tempSocket != null)
				{
					synchronized (BluetoothService.this)
					{
						// Holds the same monitor as connected(); the lock is reentrant. In states
						// 1 and 2 the socket is taken, even mid-dial, because connected cancels
						// the ConnectThread. In states 3 and 0 it is closed.
						switch(state)
						{
						case 2:
						case 1:
							connected(tempSocket, tempSocket.getRemoteDevice());
							break;
						case 3:
						case 0:
							try
							{
								tempSocket.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						break;
						}
					}
				}
			}
		}
	}
	
	private class ConnectThread extends Thread
	{
		private BluetoothDevice device;
		private BluetoothSocket socket;
		// Set by cancel: the connect that then fails is no failure to report or retry
		private volatile boolean cancelled;
		
		public ConnectThread(BluetoothDevice dev)
		{
			device = dev;
			BluetoothSocket tempSocket = null;
			
			try
			{
				// On failure socket stays null.
				tempSocket = dev.createRfcommSocketToServiceRecord(APP_UUID);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			socket = tempSocket;
		}
		
		public void cancel()
		{
			cancelled = true;
			try
			{
				socket.close();
				this.interrupt();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		public void run()
		{
			setName("ConnectThread");
			// Discovery is stopped before connecting because an ongoing discovery slows connection
			// attempts.
			adapter.cancelDiscovery();
			try
			{
				socket.connect();
			}
			catch(IOException e)
			{
				if (cancelled) return;
				try
				{
					// Fallback: calls the device's createRfcommSocket(int) by reflection to
					// connect on RFCOMM channel 1 instead of looking up APP_UUID.
					Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
					socket = (BluetoothSocket)m.invoke(device, 1);
					socket.connect();
				}
				catch(Exception e2)
				{
					e.printStackTrace();
					if (!cancelled) connectionFailed();
					
					try
					{
						socket.close();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
					if (!cancelled) start2();
					
					return;
				}
			}
			
			// Clearing the field first stops connected from cancelling this thread, whose cancel
			// would close the very socket being handed over.
			synchronized (BluetoothService.this)
			{
				connectThread = null;
			}
			
			connected(socket, device);
		}
	}
	
	private class ConnectedThread extends Thread 
	{
		private final BluetoothSocket socket;
		private final InputStream inputStream;
		private final OutputStream outputStream;
		
		public ConnectedThread(BluetoothSocket tempSocket)
		{
			socket = tempSocket;
			InputStream tempInputStream = null;
			OutputStream tempOutputStream = null;
			
			try
			{
				tempInputStream = socket.getInputStream();
				tempOutputStream = socket.getOutputStream();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			inputStream = tempInputStream;
			outputStream = tempOutputStream;
		}
		
		public void cancel() 
		{
			try 
			{
				inputStream.close();
				outputStream.close();
				socket.close();
				this.interrupt();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Each pass opens a new ObjectInputStream, matching write, which starts a new
		 * ObjectOutputStream, and so a new stream header, for every object.
		 */
		public void run()
		{
			HashMap obj = null;
			while(true)
			{
				try
				{
					obj = (HashMap) new ObjectInputStream(inputStream) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							// Only classes listed in messageClasses resolve. Anything else throws
							// InvalidClassException, an IOException, so the catch below treats it
							// as a lost connection and the loop ends.
							if (!messageClasses.contains(desc.getName()))
								throw new InvalidClassException(desc.getName(), "not part of a message");
							return super.resolveClass(desc);
						}
					}.readObject();
					// The map's code becomes the Handler message's what, and its obj goes into the
					// bundle under "obj".
					ServiceMessage msg = new ServiceMessage(obj);
					Message message = h.obtainMessage(msg.code);
					Bundle bundle = new Bundle();
					bundle.putSerializable("obj", msg.obj);
					message.setData(bundle);
					h.sendMessage(message);
				}
				catch (IOException e)
				{
					connectionLost();
					
					break;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void write(Object buffer)
		{
			try
			{
				ObjectOutputStream ous = new ObjectOutputStream(outputStream);
				ous.writeObject(buffer);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Wire form of a message: toMap builds the HashMap with keys "code" and "obj" that the reader
	 * expects, and the map constructor reads it back.
	 */
	public static class ServiceMessage {
		int code;
		Serializable obj;

		public ServiceMessage(int code, Serializable obj) {
			this.code = code;
			this.obj = obj;
		}
		public HashMap toMap() {
			HashMap map = new HashMap();
			map.put("code", this.code);
			map.put("obj", this.obj);

			return map;
		}
		public ServiceMessage(HashMap map) {
			this.code = (int)map.get("code");
			this.obj = (Serializable) map.get("obj");
		}

	}

}
