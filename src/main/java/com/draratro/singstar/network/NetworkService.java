package com.draratro.singstar.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.draratro.singstar.ApplicationController;
import com.draratro.singstar.Logger;
import com.draratro.singstar.MicColorState;
import com.draratro.singstar.mainmenu.SlotListings;
import com.draratro.singstar.mainmenu.SlotListingsCallback;
import com.draratro.singstar.playlist.CatalogueRefreshCallback;
import com.draratro.singstar.playlist.CurrentPlayingSongCallback;
import com.draratro.singstar.playlist.PlaylistRefreshCallback;
import com.draratro.singstar.wga.GameConnectionState.GameErrorCode;
import com.draratro.singstar.wga.GameConnectionState.GameState;
import com.draratro.singstar.wga.GameConnectionState.UnderlyingErrorType;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A service interface for managing network related activities for SingStar counterpart.
 */
public class NetworkService implements ErrorCallback {
    private final static String TAG = "NetworkService";
    private final static int GAME_STATE = 1;
    /**
     * These fields are static so the static ReceivePacketHandler can reach them. Every
     * NetworkService instance shares and overwrites them.
     */
    private static LinkedBlockingQueue<PacketTime> audioPacketQueue;
    private static LinkedBlockingQueue<Packet> messagePacketQueue;
    private static LinkedBlockingQueue<Packet> acknowledgementQueue;
    private static NetworkSystem sNetworkSystem;
    private static ReliableUDPPacketSystem reliableUdp;
    private SendThread<PacketTime> sendAudioPacket;
    private SendThread<Packet> sendMessagePacket;
    private SendThread<Packet> sendAcknowledgmentPacket;
    private Thread receiveThread;
    private int bufferSize = 2048;
    private String uuid;
    private static SlotListingsCallback slotListings;
    private static SlotListingsCallback sListingsCallback;
    private static int lastSlotMessageSequenceId;
    private static boolean isFunctionalitySetToMic;
    /**
     * pauseState only selects the watchdog timeout. The static pause flag separately makes the
     * handler drop incoming messages.
     */
    private boolean pauseState = false;
    private static GameStateCallback gameStateCallback = null;
    private static MicStateCallback sMicStateCallback;
    private static long networkDisconnectTimeout = 14500;
    private static long pauseNetworkDisconnectTimeout = 14500;
    private static long lastNetworkAttemptTime = 0;
    private Thread networkAliveThread;
    private static MicColorState micColorState;
    private static NetworkConnectedCallback networkConnectedCallback = null;
    private static boolean firstPacket = true;
    private static CodeSequenceCallback codeSequenceCallback = null;
    private static boolean isPeerStateMessageBeforeMic = false;
    private static CatalogueRefreshCallback catalogueCallbacks = null;
    private static PlaylistRefreshCallback playlistRefreshCallback = null;
    private static CurrentPlayingSongCallback currentPlayingSongCallback;
    private static ApplicationController applicationController;
    private static boolean pause = false;
    private ErrorCallback errorCallback;
    private static TelemetryHelper telemetryHelper;
    private Context context;

    public NetworkService(Context context, LinkedBlockingQueue<PacketTime> audioPacketQueue,
                          LinkedBlockingQueue<Packet> messagePacketQueue, String uuid, SlotListingsCallback sListingsCallback,
                          ApplicationController applicationController) {
        NetworkService.audioPacketQueue = audioPacketQueue;
        NetworkService.messagePacketQueue = messagePacketQueue;
        this.uuid = uuid;
        slotListings = null;
        // The ack queue is always created here. The audio and message queues come from the caller
        // and are replaced only by setPacketQueue or pauseSendThreads.
        acknowledgementQueue = new LinkedBlockingQueue<Packet>();
        NetworkService.sListingsCallback = sListingsCallback;
        this.context = context;
        telemetryHelper = new TelemetryHelper(context);
        NetworkService.applicationController = applicationController;
    }

    /**
     * Sets the pause state
     */
    public void setPauseState(boolean pauseState) {
        this.pauseState = pauseState;
    }

    /**
     * Call back for song info
     */
    public void setCurrentPlayingCallback(CurrentPlayingSongCallback currentPlayingSongCallback) {
        NetworkService.currentPlayingSongCallback = currentPlayingSongCallback;
    }

    /**
     * Set the catalogue refresh callback
     *
     * @param catalogueCallbacks interface
     */
    public void setCatalogueCallbacks(CatalogueRefreshCallback catalogueCallbacks) {
        NetworkService.catalogueCallbacks = catalogueCallbacks;
    }

    /**
     * Set the playlist refresh callback
     *
     * @param playlistRefreshCallback interface
     */
    public void setPlaylistRefreshCallback(PlaylistRefreshCallback playlistRefreshCallback) {
        NetworkService.playlistRefreshCallback = playlistRefreshCallback;
    }

    /**
     * sets a new network system
     *
     * @param address Address of host
     * @param udpPort UDP portNumber of host
     * @param tcpPort TCP portNumber of host
     */
    public void setNetworkSystem(NetworkLatencyCallback networkCallback, String address, int udpPort, int tcpPort) {
        sNetworkSystem = new NetworkSystem(networkCallback, address, udpPort, tcpPort, new ReceivePacketHandler());

        // The old reliable UDP layer is terminated before its replacement is built, so only one
        // instance uses the static network system and message queue.
        if (reliableUdp != null) {
            reliableUdp.terminate();
        }
        reliableUdp = new ReliableUDPPacketSystem(messagePacketQueue, sNetworkSystem, this);
    }

    /**
     * Set the micColorState interface callbacks used for micColour Item Menu Setting
     *
     * @param miccolorState the interface
     */
    public void setMicColorState(MicColorState miccolorState) {
        micColorState = miccolorState;
    }

    public void setGameStateCallback(GameStateCallback gameState) {
        gameStateCallback = gameState;
    }

    /**
     * set Socket Fail Listener
     *
     * @param listener reference that will be activated when socket fail occur
     */
    public void setErrorCallback(ErrorCallback listener) {
        this.errorCallback = listener;
    }

    /**
     * set network Exception callbacks so that we are able to activate upon network errors or successes
     *
     * @param codeSequenceCallback   interface to notify change in state to a connecting phase
     * @param networkConnectedCallback the interface to notify change in state to a connected phase
     */
    public void setGameSequenceCallback(CodeSequenceCallback codeSequenceCallback, NetworkConnectedCallback networkConnectedCallback) {
        NetworkService.codeSequenceCallback = codeSequenceCallback;
        NetworkService.networkConnectedCallback = networkConnectedCallback;
    }

    /**
     * sets a new Packet Queue.
     *
     * @param packetQueue the queue which contains the packets to be sent
     */
    public void setPacketQueue(LinkedBlockingQueue<PacketTime> packetQueue, LinkedBlockingQueue<Packet> messagePacketQueue) {
        audioPacketQueue = packetQueue;
        NetworkService.messagePacketQueue = messagePacketQueue;
    }

    /**
     * sets a new listeners for slot listings
     *
     * @param listener the listener where to return slot listings
     */
    public void setSlotListings(SlotListingsCallback listener) {
        slotListings = listener;
    }

    /**
     * sets the buffer Size
     *
     * @param newSize
     */
    public void setBufferSize(int newSize) {
        bufferSize = newSize;
    }

    /**
     * Setter of isPeerStateMessageBeforeMic
     *
     * @param isPeerStateMessageBeforeMic the status of the IsPeerStateMessageBeforeMic flag
     */
    public void setIsPeerStateMessageBeforeMic(boolean isPeerStateMessageBeforeMic) {
        NetworkService.isPeerStateMessageBeforeMic = isPeerStateMessageBeforeMic;
    }

    /**
     * Setter of isFunctionalitySetToMic
     *
     * @param isFunctionalitySetToMic the status of the isFunctionalitySetToMic flag
     */
    public void setIsFunctionalitySetToMic(boolean isFunctionalitySetToMic) {
        NetworkService.isFunctionalitySetToMic = isFunctionalitySetToMic;
    }

    /**
     * Set a new microphone state callback
     *
     * @param stateCallback the state callback for the microphones
     */
    public void setMicState(MicStateCallback stateCallback) {
        NetworkService.sMicStateCallback = stateCallback;
    }

    /**
     * Set the pause state for the network receive
     *
     * @param pauseNetworkReceive
     */
    public void pauseNetworkReceive(boolean pauseNetworkReceive) {
        pause = pauseNetworkReceive;
    }

    /**
     * sends a functionality message packet
     *
     * @param functionality the functionality to send
     */
    public void sendFunctionalityMessage(int functionality) {
        try {
            FunctionalityPacket functionalityPacket = new FunctionalityPacket(true, functionality);
            // put waits for space when the queue is bounded and full. Failures are only logged.
            messagePacketQueue.put(functionalityPacket);
            Logger.Info(TAG, "Sending functionality packet with queue size: " + messagePacketQueue.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * check to see whether the network is running or not
     *
     * @return boolean indicating whether network is running
     */
    public boolean isNetworkRunning() {
        // This is true from startSendThread until pauseSendThreads or stopThreads clears the
        // message thread field.
        return (sendMessagePacket != null);
    }


    /**
     * sends the connection code to the server
     *
     * @param connectionCode the code received from the server
     */
    public void sendConnectionCode(String connectionCode) throws NetworkException {
        try {
            ConnectionCode codeMessage = new ConnectionCode(true, connectionCode);
            // Any failure to queue, including an interrupt, is reported as a NetworkException.
            messagePacketQueue.put(codeMessage);
        } catch (Exception e) {
            throw new NetworkException("Network not available");
        }
    }


    /**
     * Check to see if network already created.
     *
     * @return true if already created
     */
    public boolean isAvailable() {
        return (sNetworkSystem != null);
    }

    public void sendDisconnectPacket(Packet disconnectPacket) {
        messagePacketQueue.add(disconnectPacket);
    }

    /**
     * Get the total bytes that have been sent on the network
     *
     * @return total bytes sent on the network
     */
    public long getTotalBytesSentOnNetwork() {
        return sNetworkSystem.getTotalBytesSentOnNetwork();
    }

    /**
     * Reset the total bytes send on the network
     */
    public void resetTotalBytesSentOnNetwork() {
        sNetworkSystem.resetTotalBytesOnTheNetwork();
    }

    /**
     * start the receive thread to receive
     */
    public synchronized void startReceiveThread() {
        if (isAvailable()) {
            // Start thread
            receiveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    doReceive();
                }

                private void doReceive() {
                    try {
                        sNetworkSystem.connect();

                        // Only one watchdog is started here. SendThread makes the same check when
                        // it connects.
                        if (networkAliveThread == null) {
                            networkAliveThread = new NetworkConnectionAlive();
                            networkAliveThread.setPriority(Thread.MAX_PRIORITY);
                            networkAliveThread.start();
                        }

                        Thread thisThread = Thread.currentThread();
                        // The loop runs while the field still refers to this thread. stopThreads
                        // clears it, and the loop ends after the receive call in progress returns.
                        // Receive errors are logged and the loop continues.
                        while (thisThread == receiveThread) {
                            try {
                                sNetworkSystem.receive();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, "Receive Network Thread");
            receiveThread.start();
        }
    }

    /**
     * Start send thread to send
     *
     * @param sendConnect indicate whether or not to send connect packet
     */
    public synchronized void startSendThread(boolean sendConnect) throws NetworkException {
        if (!isAvailable())
            throw new NetworkException("Network not available");

        // Old send threads are interrupted so a take in progress ends with InterruptedException.
        // Their loops also end because the fields below no longer refer to them.
        if (sendAudioPacket != null) {
            sendAudioPacket.interrupt();
        }
        if (sendMessagePacket != null) {
            sendMessagePacket.interrupt();
        }
        if (sendAcknowledgmentPacket != null) {
            sendAcknowledgmentPacket.interrupt();
        }

        // Thread types 0, 1 and 2 must match getThreadOfType, which each thread uses to tell whether
        // it is still current. Only the message thread sends through the reliable UDP layer, and
        // only it can send the connect packet.
        sendAudioPacket = new SendThread<PacketTime>(audioPacketQueue, false, 1, false);
        sendMessagePacket = new SendThread<Packet>(messagePacketQueue, sendConnect, 2, true);
        sendAcknowledgmentPacket = new SendThread<Packet>(acknowledgementQueue, false, 0, false);

        if (sendAudioPacket != null && sendMessagePacket != null && sendAcknowledgmentPacket != null) {
            sendAudioPacket.start();
            sendMessagePacket.start();
            sendAcknowledgmentPacket.start();
        }
        else
            if (errorCallback != null)
                errorCallback.errorOccured("Null pointer error", GameErrorCode.connectionDropped, UnderlyingErrorType.generalSocketError);

    }

    /**
     * pause running send thread when app pause
     */
    public synchronized void pauseSendThreads() {

        // Running threads are not interrupted here. Each leaves its loop once its pending take
        // returns, since its field no longer refers to it. isNetworkRunning returns false from
        // here on.
        sendAudioPacket = null;
        sendMessagePacket = null;
        sendAcknowledgmentPacket = null;

        // clear queues
        audioPacketQueue = new LinkedBlockingQueue<PacketTime>(32);
        // The new audio and message queues hold at most 32 entries. put blocks when a queue is
        // full, and add, as in sendDisconnectPacket, throws IllegalStateException.
        messagePacketQueue = new LinkedBlockingQueue<Packet>(32);
        // This queue stays unbounded, so sendAck never blocks inside handleMessage.
        acknowledgementQueue = new LinkedBlockingQueue<Packet>();
    }

    /**
     * Update network timeout settings
     */
    public static void updateTimeoutSettings() {
        // Every handled message type calls this, and the watchdog measures silence from this time.
        lastNetworkAttemptTime = System.currentTimeMillis();
    }

    /**
     * The ack is skipped silently when no acknowledgement queue exists, and an interrupt while
     * putting drops it.
     */
    private static void sendAck(int sequenceId) {
        Packet ackMsg = new AckPacket(sequenceId);
        try {
            if (null != acknowledgementQueue) {
                acknowledgementQueue.put(ackMsg);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * stop all threads
     */
    public synchronized void stop() {
        // This flag is reset even when no threads are running and nothing else is stopped.
        firstPacket = true;
        Thread stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                stopThreads();
            }
        });
        // stopThreads starts only when the send and receive threads exist; the watchdog may have
        // ended already after reporting a lost connection. It runs on its own thread so the
        // caller does not wait for the message queue to drain.
        if (sendAudioPacket != null && sendAcknowledgmentPacket != null && sendMessagePacket != null && receiveThread != null)
            stopThread.start();
    }

    private synchronized void stopThreads() {
        boolean threadsHaveStopped = false;
        while (!threadsHaveStopped) {
            // The loop waits until the message queue has drained, so packets already queued, such
            // as a disconnect packet, are taken before the message thread is interrupted, unless
            // that thread has already ended. The network system is closed only after all send
            // threads have been told to stop.
            if (messagePacketQueue.isEmpty() || !sendMessagePacket.isAlive()) {
                sendAudioPacket.interrupt();
                if (sendAudioPacket != null) {
                    sendAudioPacket.interrupt();
                    sendAudioPacket = null;
                }

                if (sendAcknowledgmentPacket != null) {
                    sendAcknowledgmentPacket.interrupt();
                    sendAcknowledgmentPacket = null;
                }

                if (sendMessagePacket != null) {
                    sendMessagePacket.interrupt();
                    sendMessagePacket = null;
                }

                receiveThread = null;
                networkAliveThread = null;
                threadsHaveStopped = true;
                if (sNetworkSystem != null)
                    sNetworkSystem.close();
            }
        }
    }

    /**
     * This class is used to follow and control the activity of the NetConnection.
     */
    private class NetworkConnectionAlive extends Thread {

        @Override
        public void run() {
            checkAlive();
        }

        private void checkAlive() {
            try {
                Thread thisThread = Thread.currentThread();

                // This is reset at start so a value left from an earlier connection does not trip
                // the timeout on the first check.
                lastNetworkAttemptTime = System.currentTimeMillis();
                while (thisThread == networkAliveThread) {
                    // The watchdog polls every 4000 ms against a 14500 ms timeout, so a loss is
                    // reported between about 14.5 and 18.5 seconds after the last received
                    // message.
                    Thread.sleep(4000);
                    long currentTime = System.currentTimeMillis();

                    long networkDisconnectTime;
                    if (pauseState)
                        networkDisconnectTime = pauseNetworkDisconnectTimeout;
                    else
                        networkDisconnectTime = networkDisconnectTimeout;

                    // report a lost connection if nothing has been received within the timeout
                    if ((currentTime - lastNetworkAttemptTime) > (networkDisconnectTime)) {
                        if (errorCallback != null) {
                            errorCallback.errorOccured("Blocked Network thread", GameErrorCode.connectionLost, null);
                            // Clearing the field ends this loop after the report and lets the next
                            // connect start a new watchdog. Without an error callback nothing is
                            // reported and the loop keeps polling.
                            networkAliveThread = null;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Send an error callback.
                errorCallback.errorOccured("Error with receiveThread network connection.", GameErrorCode.connectionDropped, UnderlyingErrorType.generalSocketError);
            }
        }

    }


    /**
     * This handler listens for received packets by the network system.
     */
    private static class ReceivePacketHandler extends Handler {
        boolean start = true;

        public ReceivePacketHandler() {
        }

        @Override
        public void handleMessage(Message message) {
            // Every payload starts with three ints: two skipped header fields and the sequence id
            // used for acks. All reads in the cases below start after these twelve bytes.
            ByteBuffer buffer = (ByteBuffer) message.obj;

            // Skip the two leading header ints
            buffer.getInt();
            buffer.getInt();
            int sequenceId = buffer.getInt();

            // While paused, a message is dropped whole. No ack is sent, no state changes and the
            // last-receive time is not refreshed, so the watchdog can still report a lost
            // connection during a long pause.
            if (pause) {
                Logger.Info(TAG, "network in paused statuse");
            } else {
                switch (message.what) {
                    case Packet.PACKET_ID_RTT:

                        // update the connection alive timeout
                        updateTimeoutSettings();

                        // send ack
                        sendAck(sequenceId);
                        applicationController.setConnectionState(GameState.stateOpened);
                        break;
                    // This message removes our own reliable packet with the matching sequence id
                    // from the resend queue. No ack is sent back for it.
                    case Packet.PACKET_ID_ACK:

                        // update the reliableUdpQueue & remove the specified sequenceId packet
                        reliableUdp.removePacket(sequenceId);

                        // update the connection alive timeout
                        updateTimeoutSettings();
                        applicationController.setConnectionState(GameState.stateOpened);
                        break;
                    case Packet.PACKET_CONNECTION_CHALLENGE:
                        // update the connection alive timeout
                        updateTimeoutSettings();

                        if (null != codeSequenceCallback) {
                            codeSequenceCallback.initiateCodeSequence();

                            // send ack
                            sendAck(sequenceId);

                        }
                        // changing state to challenged from open
                        applicationController.setConnectionState(GameState.stateOpened);
                        // Opened is set first, so the state always moves from opened to
                        // challenged, even when no code sequence callback is set.
                        applicationController.setConnectionState(GameState.stateChallenged);

                        break;
                    case Packet.PACKET_CONNECTION_SUCCESSFUL:
                        // update the connection alive timeout
                        updateTimeoutSettings();
                        // set the transition states to establish a connection from initiated
                        if (networkConnectedCallback != null) {
                            // Initiated is set before Established so the connection passes through
                            // both states. State changes, ack and telemetry all happen only when
                            // the connected callback is registered.
                            applicationController.setConnectionState(GameState.stateInitiated);
                            applicationController.setConnectionState(GameState.stateEstablished);
                            networkConnectedCallback.networkConnected();
                            // send ack
                            sendAck(sequenceId);

                            // send the telemetry packet
                            TelemetryPacket packet = telemetryHelper.getTelemetryPacket();
                            messagePacketQueue.add(packet);

                        }
                        break;
                    case Packet.PACKET_ERROR:
                        // update the connection alive timeout
                        updateTimeoutSettings();

                        // The error code is read before the callback check, so it is consumed
                        // either way. The state change and the ack happen only when a code
                        // sequence callback exists.
                        int errorCode = buffer.getInt();

                        if (null != codeSequenceCallback) {
                            applicationController.setConnectionState(GameState.stateOpened);
                            codeSequenceCallback.errorConnecting(errorCode);

                            // send ack
                            sendAck(sequenceId);

                        }
                        break;
                    case Packet.PACKET_ID_MIC_SET:
                        // update the connection alive timeout
                        updateTimeoutSettings();

                        int colorValue = buffer.getInt();
                        // A colour of -1 leaves the flag as the last slot listing set it; any
                        // other colour clears it.
                        if (colorValue != -1)
                            isPeerStateMessageBeforeMic = false;

                        // This is called for every mic colour message, whether or not a colour
                        // state is registered.
                        sListingsCallback.getSlotListings();
                        if (micColorState != null) {
                            boolean colorChosen = micColorState.chooseMicColour(colorValue);
                            // No ack is sent when no colour state is registered or when the colour
                            // is refused.
                            if (colorChosen) {
                                // send ack
                                sendAck(sequenceId);

                            }
                        }
                        break;
                    case Packet.PACKET_ID_TIME_SYNC: {

                        // update the connection alive timeout
                        updateTimeoutSettings();

                        // Time in microseconds
                        long timeMicroSeconds = System.nanoTime() / 1000;

                        // send back a timesyncpacket
                        Packet timeSyncMsg = new TimeSyncPacket(timeMicroSeconds, sequenceId);
                        try {
                            if (null != messagePacketQueue) {
                                messagePacketQueue.put(timeSyncMsg);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // changing state to Opened
                        applicationController.setConnectionState(GameState.stateOpened);
                        break;
                    }
                    case Packet.PACKET_ID_PERFORMANCE: {
                        // update the connection alive timeout
                        updateTimeoutSettings();

                        byte[] playlistIndex = new byte[1];
                        buffer.get(playlistIndex);

                        if (gameStateCallback != null) {
                            // An index byte of 0 passes true as the first argument; any other
                            // value passes false. The ack is sent only when a game state callback
                            // is registered.
                            if (playlistIndex[0] == 0) {
                                gameStateCallback.startPerformance(true, false, false);
                            } else {
                                gameStateCallback.startPerformance(false, false, false);
                            }
                            // send ack
                            sendAck(sequenceId);
                        }

                        break;
                    }
                    case Packet.PACKET_ID_PEERS_STATE: {
                        // slot listings: update the connection alive timeout
                        updateTimeoutSettings();

                        if (slotListings != null) {

                            byte[] peerIndexByte = new byte[1];
                            buffer.get(peerIndexByte);

                            byte[] sizeOflisting = new byte[1];
                            buffer.get(sizeOflisting);

                            lastSlotMessageSequenceId = sequenceId;
                            SlotListings sListings = new SlotListings();
                            int index = peerIndexByte[0];
                            sListings.setPeerIndex(index);
                            // The count is a signed byte, so a length byte of 0x80 or above reads
                            // as negative and the loop runs zero times. The string round trip
                            // gives the same int as the byte itself. Each slot uses four more
                            // bytes, and a count larger than the payload makes getInt throw
                            // BufferUnderflowException.
                            for (int i = 0; i < Integer.valueOf(String.valueOf(sizeOflisting[0])); i++) {
                                int deviceId = buffer.getInt();

                                if (deviceId == -1) {
                                    sListings.addSlot(SlotListings.SlotType.EMPTY);
                                } else {
                                    // The arithmetic shift drops the lowest bit of the device id,
                                    // so ids 0 and 1 map to MIC, 2 and 3 to VFX, 4 and 5 to
                                    // PLAYLIST; for example 5 >> 1 = 2. Any other result adds no
                                    // slot, so every later slot moves down one index.
                                    int functionality = deviceId >> 1;

                                    switch (functionality) {
                                        case 0:
                                            sListings.addSlot(SlotListings.SlotType.MIC); // Microphone
                                            break;
                                        case 1:
                                            sListings.addSlot(SlotListings.SlotType.VFX); // Effect
                                            break;
                                        case 2:
                                            sListings.addSlot(SlotListings.SlotType.PLAYLIST); // playlist
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            // checking whether at index the slot is mic or not
                            if (sListings.getSlotAtIndex(index) != SlotListings.SlotType.EMPTY &&
                                    sListings.getSlotAtIndex(index) != SlotListings.SlotType.INVALID
                                    && sListings.getSlotAtIndex(index) == SlotListings.SlotType.MIC) {
                                isPeerStateMessageBeforeMic = true;
                            } else
                                isPeerStateMessageBeforeMic = false;

                            // Set the listings callback
                            slotListings.setSlotListings(sListings);
                            // send ack
                            sendAck(sequenceId);
                        }

                        break;
                    }
                    case Packet.PACKET_ID_CATALOGUE_REFRESH: {
                        // catalogue refresh: update the connection alive timeout
                        updateTimeoutSettings();

                        // The ack is sent even when no catalogue callback is registered.
                        if (catalogueCallbacks != null)
                            catalogueCallbacks.catalogueRefresh();

                        // send ack
                        sendAck(sequenceId);

                        break;
                    }
                    case Packet.PACKET_ID_PLAYLIST_REFRESH: {
                        // playlist refresh: update the connection alive timeout
                        updateTimeoutSettings();

                        // The ack is sent even when no playlist callback is registered.
                        if (playlistRefreshCallback != null)
                            playlistRefreshCallback.playListRefresh();

                        // send ack
                        sendAck(sequenceId);

                        break;
                    }

                    case Packet.PACKET_MIC_STATE: {
                        // mic state: update the connection alive timeout
                        updateTimeoutSettings();

                        // Two ints follow the header: the number of slots, then the total
                        // available slots.
                        int numberOfSlots = buffer.getInt();
                        int totalAvailableSlots = buffer.getInt();
                        if (sMicStateCallback != null)
                            sMicStateCallback.setMicState(numberOfSlots, totalAvailableSlots);
                        // send ack
                        sendAck(sequenceId);
                        break;
                    }
                    case Packet.PACKET_CURRENT_PLAYLIST: {
                        // current playing song: update the connection alive timeout
                        updateTimeoutSettings();

                        if (currentPlayingSongCallback != null) {
                            // The serial is read only when a callback is set. This message never
                            // gets an ack.
                            int songSerial = buffer.getInt();
                            currentPlayingSongCallback.setCurrentPlayingSong(songSerial);
                        }

                        break;
                    }

                    case Packet.PACKET_SESSION:
                        // game session id
                        int size = buffer.getInt();
                        // This rejects a negative length or one longer than the bytes left. Either
                        // would otherwise make the array allocation or the get call throw.
                        if (size < 0 || size > buffer.remaining()) {
                            break;
                        }

                        byte gameSessionIdBytes[] = new byte[size];
                        buffer.get(gameSessionIdBytes);
                        // The bytes are decoded with the platform default charset, which is UTF-8
                        // on Android.
                        String gameSessionId = new String(gameSessionIdBytes);

                        applicationController.setGameSessionId(gameSessionId);

                        sendAck(sequenceId);
                    // Case 267 falls through into default, which only breaks.
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Send Thread that will send messages if Network Exists.
     */
    public class SendThread<T> extends Thread {
        private boolean sendConnect;
        private int threadType;
        private LinkedBlockingQueue<T> queue;
        private boolean reliableSend;
        private boolean packetTime;

        public SendThread(LinkedBlockingQueue<T> queue, boolean sendConnect, int threadType, boolean reliableSend) {
            this.queue = queue;
            this.sendConnect = sendConnect;
            this.threadType = threadType;
            this.reliableSend = reliableSend;
            this.setName("SendThread " + threadType);
        }

        private Thread getThreadOfType(int threadType) {
            switch (threadType) {
                case 0:
                    return sendAcknowledgmentPacket;
                case 1:
                    return sendAudioPacket;
                case 2:
                    return sendMessagePacket;
                default:
                    return null;
            }
        }

        @Override
        public void run() {
            Logger.Info("SendThread", "SendThread entered.");
            Thread thisThread = Thread.currentThread();

            try {

                // Only the message thread connects here. It also starts the watchdog if the
                // receive thread has not done so.
                if (sendConnect) {
                    sNetworkSystem.connect();

                    if (networkAliveThread == null) {
                        networkAliveThread = new NetworkConnectionAlive();
                        networkAliveThread.start();
                    }
                }

                if (sendConnect) {
                    // The connect packet gets packet id 0 and goes through the reliable layer. The
                    // state is set to initiated before the packet is sent.
                    ConnectPacket cPacket = new ConnectPacket(131073, true, uuid);

                    // changing connection state to init
                    applicationController.setConnectionState(GameState.stateInitiated);
                    cPacket.setPacketId(0);

                    reliableUdp.sendPacket(cPacket);
                }

                // getThreadOfType reads the outer fields, so the loop ends once the field for this
                // type is replaced or cleared.
                while (thisThread == getThreadOfType(threadType)) {
                    try {
                        if (sNetworkSystem != null) {
                            if (reliableSend) {
                                T obj = queue.take();
                                if (obj instanceof Packet) {
                                    reliableUdp.sendPacket((Packet) obj);
                                }
                            } else {
                                T obj = queue.take();
                                if (obj instanceof Packet) {
                                    sNetworkSystem.send((Packet) obj);
                                } else {
                                    // Anything that is not a Packet is taken to be a PacketTime.
                                    // It is recycled only after send returns, so its contents are
                                    // not reused while being sent.
                                    PacketTime packetTime = (PacketTime) obj;
                                    sNetworkSystem.send(packetTime);
                                    packetTime.recycle();
                                }
                            }
                        }
                    }
                    catch (InterruptedException e) {
                        // InterruptedException ends the loop. Other errors are logged and the next
                        // item is taken.
                        break;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            Logger.Info("SendThread", "SendThread terminated.");
        }
    } // SendThread class

    @Override
    public void errorOccured(String msg, GameErrorCode errorCode, UnderlyingErrorType error) {
        // The message text is replaced; only the error code and underlying type are passed on.
        errorCallback.errorOccured("Error with receiveThread network connection.", errorCode, error);
    }

} // Network Service class
