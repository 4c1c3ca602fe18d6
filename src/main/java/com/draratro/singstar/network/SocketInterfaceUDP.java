package com.draratro.singstar.network;

import com.draratro.singstar.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * Sends packets over UDP to the destination address and port, and receives packets on the same port
 * and passes them to the network system.
 **/
public class SocketInterfaceUDP {
    private static final String TAG = "SocketInterface";
    private Socket              mTCP                  = null;

    private InputStream         mInputStream          = null;
    private OutputStream        mOutputStream         = null;
    private DatagramSocket      mUDPReceive           = null;
    private DatagramSocket      mUDPSend              = null;

    private NetworkSystem       mNetworkSystem;
    private String              mAddr;
    private int                 mUDPPort, mTCPPort;
    /**
     * Receive timeouts are set to twice this value, 2000 ms.
     */
    private static final int    SOCKET_CONNECTION_TIMEOUT = 1000;
    boolean                     mIsConnectCalled        = false;
    private int                 counter                 = 0;
    
    private DatagramChannel     channel;
    
    int m_totalPacketsReceived = 0;

    private NetworkLatencyCallback  networkCallback;
    private long              totalValue;
    private int               totalDataThroughPut;

    /**
     * Constructor.
     * 
     * @param networkCallback
     *            , the callback implemented inorder to match the timstamps for tracking network latency propertly
     * @param networkSystem
     *            , the network system object its owner
     * @param destAddr
     *            Destination address e.g. "192.168.100.100"
     * @param udpPort
     *            UDP port used for sending and receiving
     * @param tcpPort
     *            TCP port
     **/
    public SocketInterfaceUDP(final NetworkLatencyCallback networkCallback, final NetworkSystem networkSystem, final String destAddr,
            int udpPort, int tcpPort) {
        mNetworkSystem = networkSystem;
        this.networkCallback = networkCallback;
        mAddr = destAddr;
        mUDPPort = udpPort;
        mTCPPort = tcpPort;
    }

    /**
     * Connect to the server. You must call this before using this class.
     **/
    public synchronized boolean connect() throws IOException {
        // After a successful connect, further calls return true and do nothing. close clears the
        // flag so that connect can run again.
        if (!mIsConnectCalled) {
            try {
                totalDataThroughPut = 0;

                Logger.Error(TAG, "Connect packet sent");
                channel = DatagramChannel.open();
                channel.configureBlocking(true);
                mUDPReceive = channel.socket();
                mUDPReceive.setReceiveBufferSize(1024 * 32);
                // Address reuse only takes effect when set before bind.
                mUDPReceive.setReuseAddress(true);
                // The receive socket binds on all local interfaces, using the same port number
                // that is used as the destination port.
                mUDPReceive.bind(new InetSocketAddress(mUDPPort));
                mUDPReceive.setSoTimeout(SOCKET_CONNECTION_TIMEOUT * 2);

                // Sending uses a separate socket on an ephemeral local port.
                mUDPSend = new DatagramSocket();
                mUDPSend.setReuseAddress(true);
                //This is just a precautionary call cuz we do get an exception if it doesn't connect
                InetAddress remoteAddr = InetAddress.getByName(mAddr);
                // Connecting a UDP socket involves no handshake. It fixes the peer, and the name
                // is resolved here, so an unknown host fails at connect time. send addresses every
                // datagram to this same host and port, which a connected socket requires.
                mUDPSend.connect(remoteAddr, mUDPPort);

                mIsConnectCalled = true;
            } catch (Exception ex) {
                // On any failure the sockets that were partly opened are closed and the flag is
                // cleared, so connect can be retried. Only the message of the new IOException
                // reaches the caller.
                close();
                ex.printStackTrace();
                throw new IOException("Error creating connect Exception");
            }
        }
        return true;
    }

    public long getTotalBytesSentOnNetwork() {
        return totalDataThroughPut;
    }

    public void resetTotalBytesSentOnNetwork() {
        totalDataThroughPut = 0;
    }

    /**
     * Send binary data to the server using UDP.
     * 
     * @param data
     *            Binary data to send. also contains the timeStamp.
     * @return Returns true if successfully sent
     **/
    public boolean send(PacketTime data) throws IOException {
        // The host name is resolved again on every send.
        InetAddress remoteAddr = InetAddress.getByName(mAddr);
        // send the Packet only not the timeStamp
        int dataSize = data.packet.getData().length;
        DatagramPacket packet = new DatagramPacket( data.packet.getData(), dataSize, remoteAddr, mUDPPort);
        // The byte counter adds the audio packet's getBufferSize, not dataSize.
        totalDataThroughPut += data.packet.getBufferSize();
        mUDPSend.send(packet);

        // sum up the latency since the packet was timestamped, averaged over every 16 packets
        long currentTime = System.currentTimeMillis();
        
        long latency = currentTime - data.timestamp;
        totalValue += latency;

        ++counter;
        if (counter == 16) {
            // For example, 16 latencies summing to 800 ms give an average of 50 ms. The sum and
            // the count then start again.
            long averageLatency = totalValue / 16L;

            totalValue = 0;
            counter = 0;
        }

        return true;
    }

    /**
     * Send binary data using UDP.
     * 
     * @param data
     *            , the data to send
     * @return true, when sent
     * @throws Exception
     * 
     * @see Packet
     */
    public boolean send(Packet data) throws Exception {
        InetAddress remoteAddr = InetAddress.getByName(mAddr);
        // The whole backing array is sent, including any capacity after the packet.
        int dataSize = data.getData().length;
        DatagramPacket packet = new DatagramPacket(data.getData(), dataSize, remoteAddr, mUDPPort);
        mUDPSend.send(packet);
        return true;
    }

    /**
     * Receive binary data from the network socket.
     * 
     * @return true once data has been received and handled
     * @throws Exception 
     *             if a problem with socket happens
     **/
    public boolean receive() throws Exception {
        // A datagram longer than 2048 bytes is cut to fit this buffer, and the rest of it is
        // discarded.
        ByteBuffer buffer = ByteBuffer.allocateDirect(1024*2);

        // This blocks until a datagram arrives. The sender's address is not checked, so datagrams
        // from any host are accepted.
        channel.receive(buffer);
        ((Buffer) buffer).flip();
        ++m_totalPacketsReceived;
        // The data is copied to an array of the exact received length, so dataSize and the array
        // length agree in handlePacket.
        byte[] data = new byte[buffer.remaining()];

        buffer.get(data);
        mNetworkSystem.handlePacket(data.length, data);

        ((Buffer) buffer).clear();
        return true;
    }

    /**
     * Close the network connection.
     **/
    public synchronized void close() {
        // The flag is cleared first so that a later connect opens fresh sockets.
        mIsConnectCalled = false;
        try {
        	if (mUDPReceive != null) {
        		if (mUDPReceive.isConnected())
        			mUDPReceive.disconnect();
        		if (!mUDPReceive.isClosed() || mUDPReceive.isBound())
        			mUDPReceive.close();
            	if(channel!=null){
            		if(channel.isOpen())
            			channel.close();
            		if(channel.isConnected())
            			channel.disconnect();
            	}
        	}
        } catch (Exception | Error e) {}
        // Each socket is closed in its own try, so a failure closing the receive side does not
        // stop the send side from closing. Errors are swallowed, so close never throws.
        try {
        	if (mUDPSend != null) {
        		if (mUDPSend.isConnected())
        			mUDPSend.disconnect();
        		if (!mUDPSend.isClosed() || mUDPSend.isBound())
        			mUDPSend.close();
        	}
        } catch (Exception | Error e) {}
    }
}
