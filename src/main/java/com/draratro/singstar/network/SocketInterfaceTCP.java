package com.draratro.singstar.network;

import com.draratro.singstar.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connect to a SocketInterfaceServer using the destination address (e.g "192.168.1.1") and a TCP destination port (e.g. 5000).
 * When connected, it will listen for (and notify you of) data sent from the server.
 **/
public class SocketInterfaceTCP
{
    private static final String TAG = "SocketInterface";
    private Socket mTCP = null;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private DatagramSocket mUDP = null;

    private NetworkSystem mNetworkSystem;
    private String mAddr;
    private int mUDPPort, mTCPPort;
    private static final int SOCKET_CONNECTION_TIMEOUT = 2000;
    boolean mIsConnectCalled = false;
    private long lastNetworkConnectTime;

    /**
     * Constructor.
     * @param destAddr Destination address e.g. "192.168.100.100"
     * @param udpPort UDP port
     * @param tcpPort TCP port to connect to
     **/
    public SocketInterfaceTCP(final NetworkSystem networkSystem, final String destAddr, int udpPort, int tcpPort)
    {
        mNetworkSystem = networkSystem;
        mAddr = destAddr;
        mUDPPort = udpPort;
        mTCPPort = tcpPort;
    }

    /**
     * Connect to the server. You must call this before using this class.
     **/
    public synchronized boolean connect() throws IOException
    {
        // Only one connect attempt is ever made. Later calls return true if that attempt connected
        // and false otherwise.
        if(mIsConnectCalled)
        {
            if(mOutputStream == null)
            {
                Logger.Debug(TAG, "connect in already called");
                return false;
            }
            else
            {
                Logger.Debug(TAG, "connect is already called");
                return true;
            }
        }

        // The flag is set before connecting, so later calls do not try again even if this attempt
        // throws.
        mIsConnectCalled = true;

        mTCP = new Socket();
        InetSocketAddress endPoint = new InetSocketAddress(mAddr, mTCPPort);
        // This waits at most 2000 ms. If the server is not reached in time, the timeout exception
        // propagates to the caller.
        mTCP.connect(endPoint, SOCKET_CONNECTION_TIMEOUT);

        Logger.Debug(TAG, "socket.connect done");

        lastNetworkConnectTime = System.currentTimeMillis();

        mInputStream = mTCP.getInputStream();
        mOutputStream = mTCP.getOutputStream();

        return true;
    }

    /**
     * Send binary data to the server.
     * @param data Binary data to send.
     * @return Returns true if successfully sent
     **/
    public boolean send(Packet data) throws IOException
    {
        // Before connect succeeds, sends are refused instead of throwing.
        if(mOutputStream == null)
            return false;

        lastNetworkConnectTime = System.currentTimeMillis();

        // The whole backing array is written, including any capacity after the packet.
        mOutputStream.write(data.getData());

        return true;
    }

    /**
     *  Receive binary data from the network socket.
     * @return false if not connected or closed by the server, true otherwise
     **/
    public boolean receive() throws IOException
    {
        if (mInputStream == null) {
            return false;
        }

        // A single read returns up to 64 KiB. It may hold several packets or only part of one.
        // handlePacket splits the data by size prefix and drops an incomplete tail.
        byte[] buffer = new byte[65536];
        int readLength = mInputStream.read(buffer);
        // At end of stream read returns -1. Nothing is passed on in that case, and the method
        // returns false, as the server has closed the connection.
        if(readLength > 0)
        {
            mNetworkSystem.handlePacket(readLength, buffer);
        }
        return readLength != -1;
    }

    /**
     *  Close the network connection (no more sending/receiving).
     **/
    public void close() 
    {
        
    }
}
