/*
 * Sends packet bytes over a DatagramChannel to a fixed address and UDP port, and receives
 * datagrams on a DatagramSocket bound to that same port number, handing each one to
 * NetworkSystem.handlePacket. connect must run before send or receive, because it creates both the
 * channel and the receive socket. close tears them down and clears the connect flag so that
 * connect can run again. The PacketTime variant of send also sums per-packet latency and reports
 * the average of each group of 16 sends to the NetworkLatencyCallback.
 */
package com.draratro.singstar.network;

import com.draratro.singstar.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

public class SocketInterfaceUDPChannel
{
    private static final String TAG = "SocketInterface";
    private static final int SOCKET_CONNECTION_TIMEOUT = 30000;
    private String mAddr;
    private int mUDPPort;
    private Socket mTCP = null;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private DatagramSocket mUDPReceive = null;
    private DatagramSocket mUDPSend = null;
    private NetworkSystem mNetworkSystem;
    boolean mIsConnectCalled = false;
    private int mTCPPort;
	private DatagramChannel		channel;
	private List<Integer>		averageQueue		= new ArrayList<Integer>(16);
	/**
	 * Running sum of latencies, in milliseconds, since the last report; send clears it after every
	 * 16th packet.
	 */
	private long 				totalValue;
	/**
	 * Number of latencies in totalValue, from 0 to 15 between reports.
	 */
	private int 				counter;
	private NetworkLatencyCallback networkCallback;

	public SocketInterfaceUDPChannel(	NetworkLatencyCallback networkCallback,
										NetworkSystem		networkSystem,
										String              addr,
										int                 udpPort,
										int                 tcpPort)
    {
        mNetworkSystem = networkSystem;
        this.counter=0;
        this.networkCallback = networkCallback;
        mAddr = addr;
        mUDPPort = udpPort;
        mTCPPort = tcpPort;
    }

    /**
     * Connect
     */
    public synchronized boolean connect(int bufferSize) throws IOException
    {
        // A second call before close does nothing and still returns true. A true result therefore means both
        // the channel and the receive socket were opened.
        if(mIsConnectCalled)
        {
            Logger.Debug(TAG, "connect is already called");
        } else {
            try
            {
            	// The channel is left unbound; DatagramChannel.send binds it to an ephemeral local
            	// port on first use.
            	channel = DatagramChannel.open();

            	// Binds to mUDPPort on all local addresses; if the port is taken this throws, and
            	// the catch block closes whatever was opened.
            	mUDPReceive = new DatagramSocket(mUDPPort);
                Logger.Debug(TAG, "SocketInterface::connect() socket send size ["+mUDPReceive.getSendBufferSize()+"]");
                Logger.Debug(TAG, "SocketInterface::connect() listening on port["+mUDPReceive.getLocalPort()+"]");
                mIsConnectCalled = true;
            }
            catch (Exception e)
            {
                close();
                throw new IOException("Error creating connect Exception");
            }
        }

        return true;
    }

	/**
	 * Send, tracking the average latency over every 16 packets
	 */
	public boolean send(PacketTime data) throws IOException
	{
		// The buffer is sized exactly to the packet bytes; flip sets position 0 and limit to that
		// length so send writes the whole packet.
		ByteBuffer buf = ByteBuffer.allocate(data.packet.getData().length);
		buf.clear();
		buf.put(data.packet.getData());
		buf.flip();

		// The destination port is the same number the receive socket listens on, and the address
		// is resolved again on each call.
		channel.send(buf, new InetSocketAddress(mAddr, mUDPPort));

		long currentTime	= System.currentTimeMillis();
		// Elapsed time since the packet's timestamp plus its read time: timestamp 1000, now 1030
		// and timeForRead 5 give 35 ms.
		long latency	= currentTime - data.timestamp + data.timeForRead;

		totalValue += latency;
		counter++;

		// Integer division truncates: 16 latencies summing to 570 report 35, not 35.6.
		if (counter == 16)
		{
			long averageValue = totalValue / 16;
			networkCallback.setNetworkLatency(averageValue);
			totalValue = 0;
			counter = 0;


		}
		Logger.Info("SocketInterfaceUDP", String.valueOf(currentTime-data.timestamp+ data.timeForRead));
		return true;
	}

	/**
	 * Send
	 */
	public boolean send(Packet data) throws IOException
	{
		ByteBuffer buf = ByteBuffer.allocate(data.getData().length);
		buf.clear();
		buf.put(data.getData());
		buf.flip();

		channel.send(buf, new InetSocketAddress(mAddr, mUDPPort));
		return true;
	}
	/**
	 * Receive
	 */
	public boolean receive() throws IOException
	{
		// 65536 bytes exceeds any UDP payload, so a datagram is never cut short; only the first
		// getLength() bytes are valid.
		byte buffer[] = new byte[65536];
		DatagramPacket udpPacket = new DatagramPacket(buffer, buffer.length);

		Logger.Debug(TAG, "SocketInterface::receive() listening on port["+mUDPReceive.getLocalPort()+"]");
		// Blocks until a datagram arrives, or throws once close has closed the socket.
		mUDPReceive.receive(udpPacket);

		mNetworkSystem.handlePacket(udpPacket.getLength(), udpPacket.getData());

		return true;
	}


	/**
	 * Close
	 */
	public synchronized void close()
	{
		// Each socket and the channel is closed in its own try block, so an error on one still
		// lets the others close. All exceptions are ignored. connect may then run again.
		mIsConnectCalled = false;
		try
		{
			if (channel != null)
				channel.close();
		}
		catch (Exception e){}

		try
		{
			if (mUDPReceive != null)
			{
				// Disconnects before closing; a socket that was never connected skips this step.
				if (mUDPReceive.isConnected() == true)
				{
					mUDPReceive.disconnect();
				}
				if (mUDPReceive.isClosed() == false || mUDPReceive.isBound() == true)
				{
					mUDPReceive.close();
				}
			}
		}
		catch (Exception e){}

		try
		{
			if (mUDPSend != null)
			{
				if (mUDPSend.isConnected() == true)
				{
					mUDPSend.disconnect();
				}
				if (mUDPSend.isClosed() == false || mUDPSend.isBound() == true)
				{
					mUDPSend.close();
				}
			}
		}
		catch (Exception e){}
	}
}
