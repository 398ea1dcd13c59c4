/*
 * Moves game messages between Steam P2P peers. Outgoing objects are Kryo-serialized, given a
 * one-byte wire header and deflated when that pays off, then split into fragments if they exceed
 * one packet, and either sent at once or held in per-peer reliable queues. Incoming packets are
 * read from two channels on each pollMessages call, then decompressed, deserialized, reassembled
 * if fragmented and passed to the PacketListener with a local connection id. Two concurrent maps
 * keep Steam native handles and integer conn ids in step. pollMessages must run regularly, because
 * it is also what drains queued reliable sends and pending latest-state payloads.
 */
package ru.nortarex.david.cgs.multiplayer.steam;

import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamNetworking;
import com.codedisaster.steamworks.SteamNetworkingCallback;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;

/**
 * Wraps Steamworks.java P2P networking to provide connection-oriented
 * message sending/receiving.
 *
 * Both host and client use this class — incoming P2P session requests
 * are treated as new "connections".
 */
public class SteamNetworkTransport {

    /**
     * Receives transport events: session requests and connect failures come from the Steam
     * callback, and packets come from pollChannel. Every connId passed in is a local id from
     * getOrCreateConnId.
     */
    public interface PacketListener {
        /** Called when a new peer session is established. */
        void onPeerConnected(int connId, SteamID remoteSteamId);
        /** Called when a peer session fails. */
        void onPeerDisconnected(int connId);
        /** Called when a deserialized game message is received. */
        void onPacketReceived(int connId, Object message);
    }

    // Channel IDs for P2P messages
    public static final int CHANNEL = 0;
    /**
     * STATE_CHANNEL carries only the direct and pending sends of sendStateToAllExcept. Every other
     * send, including fragments of an oversized state message, goes on CHANNEL, which pollMessages
     * reads first.
     */
    public static final int STATE_CHANNEL = 1;

    // Payload size of each fragment when a message exceeds MAX_MSG_SIZE.
    private static final int FRAGMENT_PAYLOAD = 256 * 1024;
    // Largest single P2P packet sent or read.
    public static final int MAX_MSG_SIZE = 512 * 1024;
    /**
     * A partly reassembled message is dropped this long after its first fragment arrived. Pruning
     * runs at most every 5 s, so a stale buffer can survive up to about 35 s.
     */
    private static final long FRAGMENT_TIMEOUT_MS = 30_000;

    // Largest payload we serialize or accept after decompression.
    private static final int MAX_SERIALIZED_SIZE = 16 * 1024 * 1024;
    // Most fragments a serialized (and framed) payload can be split into.
    private static final int MAX_FRAGMENT_COUNT =
            (MAX_SERIALIZED_SIZE + 5 + FRAGMENT_PAYLOAD - 1) / FRAGMENT_PAYLOAD;
    // Payloads smaller than this are sent uncompressed.
    private static final int COMPRESS_MIN_SIZE = 256;
    /**
     * Every serialized payload starts with one of these bytes. A raw frame is the header plus the
     * Kryo bytes. A deflate frame is the header, a 4-byte big-endian uncompressed length and then
     * the deflate stream. Any other first byte is rejected on receive.
     */
    private static final byte WIRE_RAW = 0;
    private static final byte WIRE_DEFLATE = 1;

    private final PacketListener listener;
    private final Kryo kryo;
    private final SteamNetworkingCallback callback;
    /**
     * Not final because dispose sets it to null; pollMessages checks for that and returns early.
     */
    private SteamNetworking networking;

    // Maps between Steam native handles and local connection IDs.
    private final Map<Long, Integer> handleToConnId = new ConcurrentHashMap<>();
    /**
     * Reverse of handleToConnId. Every add and removal in this class updates both maps together,
     * so a lookup by either key finds the same pair.
     */
    private final Map<Integer, Long> connIdToHandle = new ConcurrentHashMap<>();
    /**
     * Starts at 1 and only ever increments, so a closed peer's id is not handed out again.
     * getConnIdForSteamId reports unknown peers as -1.
     */
    private int nextConnId = 1;

    /**
     * One-element out parameter that isP2PPacketAvailable fills with the size of the next waiting
     * packet.
     */
    private final int[] sizeArr = new int[1];
    /**
     * readBuffer and sendBuffer are reused for every packet and hold at most MAX_MSG_SIZE bytes.
     * That is why larger payloads are fragmented on send and why reads are capped at this size.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocateDirect(MAX_MSG_SIZE);
    private final ByteBuffer sendBuffer = ByteBuffer.allocateDirect(MAX_MSG_SIZE);

    // In-flight fragment reassembly buffers. Key = (connId << 32) | msgId.
    private final Map<Long, FragmentBuffer> fragmentBuffers = new ConcurrentHashMap<>();
    /**
     * One counter for all peers. Receivers key by sender connId plus msgId, so an id only needs to
     * stay distinct per sender while its fragments are in flight.
     */
    private int nextFragmentMsgId = 1;
    /**
     * Time of the last prune pass; it limits pruning to once per 5 s.
     */
    private long lastFragmentPruneMs = 0;

    // Per-peer outgoing reliable queue, oldest first.
    private final Map<Long, PeerSendQueue> sendQueues = new ConcurrentHashMap<>();
    /**
     * Limits the backlog warning in pumpSendQueues to once per 5 s.
     */
    private long lastQueueWarnMs = 0;

    // Latest-value state sends (sendStateToAllExcept). These represent
    // "the newest state" not a commands stream; if backlogged we replace
    // the pending payload with the latest value per peer rather than queueing.
    private final Map<Long, byte[]> pendingState = new ConcurrentHashMap<>();

    // Reused compressors, guarded by synchronized blocks.
    private final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
    /**
     * Both compressors hold native zlib state. They are reset before each use and released by
     * dispose.
     */
    private final Inflater inflater = new Inflater();

    // P2P session queue stats for backlog queries.
    private final SteamNetworking.P2PSessionState sessionStateTmp = new SteamNetworking.P2PSessionState();

    /**
     * Per-peer queue of serialized messages waiting to be sent reliably.
     * Drained by pollMessages() each frame.
     */
    public static class PeerSendQueue {
        /**
         * Whole framed packets of at most MAX_MSG_SIZE bytes, in send order. The head is removed
         * only after Steam accepts it.
         */
        final ArrayDeque<byte[]> pending = new ArrayDeque<>();
        /**
         * Running sum of the lengths in pending, updated under the queue's own monitor together
         * with pending.
         */
        long pendingBytes;

        private PeerSendQueue() {}
    }

    /**
     * Returns a fresh empty queue. It is not added to sendQueues, so the transport never drains
     * it.
     */
    public static PeerSendQueue createSendQueue(Long handle) {
        return newPeerSendQueue(handle);
    }

    /**
     * The callback reads the networking field, which is assigned only after the callback object
     * exists, at the end of this constructor.
     */
    public SteamNetworkTransport(PacketListener listener) {
        this.listener = listener;
        this.kryo = NetworkProtocol.createAndRegisterKryo();

        this.callback = new SteamNetworkingCallback() {
            @Override
            public void onP2PSessionRequest(SteamID remoteSteamID) {
                System.out.println("[SteamNet] onP2PSessionRequest from SteamID: " + SteamNativeHandle.getNativeHandle(remoteSteamID));
                // Every incoming session request is accepted. The peer then gets a conn id and the
                // listener is told, even if accept returned false.
                boolean accepted = networking.acceptP2PSessionWithUser(remoteSteamID);
                System.out.println("[SteamNet] acceptP2PSessionWithUser returned: " + accepted);
                int connId = getOrCreateConnId(remoteSteamID);
                if (listener != null) {
                    listener.onPeerConnected(connId, remoteSteamID);
                }
            }
            @Override
            public void onP2PSessionConnectFail(SteamID remoteSteamID, SteamNetworking.P2PSessionError sessionError) {
                System.err.println("[SteamNet] onP2PSessionConnectFail from SteamID: " + SteamNativeHandle.getNativeHandle(remoteSteamID) + ", error: " + (sessionError != null ? sessionError.name() : "null"));
                // On failure, drop the peer's id mapping, its reliable queue and any pending state
                // payload. Its fragment buffers are left for pruneStaleFragments. A handle with no
                // conn id triggers no disconnect event.
                long handle = SteamNativeHandle.getNativeHandle(remoteSteamID);
                Integer connId = handleToConnId.get(handle);
                if (connId != null) {
                    handleToConnId.remove(handle);
                    connIdToHandle.remove(connId);
                    sendQueues.remove(handle);
                    pendingState.remove(handle);
                    if (listener != null) {
                        listener.onPeerDisconnected(connId);
                    }
                }
            }
        };

        this.networking = new SteamNetworking(callback);
    }

    /** Get or create a numeric connection ID for a Steam remote user. */
    private int getOrCreateConnId(SteamID remoteSteamID) {
        // The 64-bit native handle is the map key, so different SteamID objects for the same user
        // share one conn id.
        long handle = SteamNativeHandle.getNativeHandle(remoteSteamID);
        Integer existing = handleToConnId.get(handle);
        // Repeated requests or packets from a known handle return its existing id instead of
        // allocating a new one.
        if (existing != null) return existing;

        int connId = nextConnId++;
        handleToConnId.put(handle, connId);
        connIdToHandle.put(connId, handle);
        return connId;
    }

    /**
     * Called each frame to poll for incoming messages.
     * Also drains per-peer send queues and pending state sends.
     */
    public void pollMessages() {
        if (networking == null) return;

        // Try to flush queued reliable messages before reading incoming traffic.
        pumpSendQueues();
        // Pending latest-state payloads are tried after the reliable queues on each frame.
        pumpPendingState();

        // Each call drains every packet currently waiting on that channel before moving on.
        pollChannel(CHANNEL);
        pollChannel(STATE_CHANNEL);
        pruneStaleFragments();
    }

    private void pollChannel(int channel) {
        sizeArr[0] = 0;
        while (networking.isP2PPacketAvailable(channel, sizeArr)) {
            // The size is capped so the read fits readBuffer. A size of zero or less ends the loop
            // for this channel.
            int msgSize = Math.min(sizeArr[0], MAX_MSG_SIZE);
            if (msgSize <= 0) {
                break;
            }
            readBuffer.clear();
            readBuffer.limit(msgSize);
            // Placeholder that readP2PPacket fills with the real sender.
            SteamID sender = SteamID.createFromNativeHandle(0);
            int bytesRead;
            try {
                bytesRead = networking.readP2PPacket(sender, readBuffer, channel);
            } catch (Exception e) {
                System.err.println("[SteamNet] readP2PPacket failed: " + e.getMessage());
                // A read exception stops polling this channel until the next frame. Unread packets
                // stay queued in Steam.
                break;
            }
            // Empty reads and packets with an invalid sender are skipped, and the size is reset
            // before the next availability check.
            if (bytesRead <= 0 || !sender.isValid()) {
                sizeArr[0] = 0;
                continue;
            }
            // Any valid sender gets a conn id here, even without a prior session request or
            // connectTo.
            int connId = getOrCreateConnId(sender);
            byte[] data = new byte[bytesRead];
            // Rewinds to position 0 so the copy starts at the first byte read.
            readBuffer.rewind();
            readBuffer.get(data, 0, bytesRead);

            // deserialize returns null on any decoding failure. A fragment yields null until its
            // last piece arrives, so the listener only sees complete messages.
            Object message = deserialize(data);
            if (message instanceof NetworkProtocol.MessageFragment) {
                message = reassembleFragment(connId, (NetworkProtocol.MessageFragment) message);
            }
            if (message != null && listener != null) {
                listener.onPacketReceived(connId, message);
            }
            sizeArr[0] = 0;
        }
    }

    private void pruneStaleFragments() {
        long now = System.currentTimeMillis();
        // Skipped unless 5 s have passed since the last pass and at least one buffer exists.
        if (now - lastFragmentPruneMs < 5000 || fragmentBuffers.isEmpty()) {
            return;
        }
        lastFragmentPruneMs = now;
        // ConcurrentHashMap iteration allows removing entries inside the loop.
        for (Map.Entry<Long, FragmentBuffer> entry : fragmentBuffers.entrySet()) {
            if (now - entry.getValue().firstSeenMs > FRAGMENT_TIMEOUT_MS) {
                fragmentBuffers.remove(entry.getKey());
            }
        }
    }

    /**
     * Deserialize incoming bytes into a NetworkProtocol message object.
     */
    private Object deserialize(byte[] data) {
        try {
            // Strips the wire header and inflates if needed. A bad header or length gives null
            // before Kryo is touched.
            byte[] payload = decompressPayload(data);
            if (payload == null) {
                return null;
            }
            Input input = new Input(payload);
            // The stream holds the class and the object, so any registered message type comes back
            // as its own class.
            Object obj = kryo.readClassAndObject(input);
            input.close();
            return obj;
        } catch (Exception e) {
            System.err.println("[SteamNet] Deserialize error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Outbound backlog for one peer handle (own queue + Steam session queue).
     */
    private long getBacklogBytesForHandle(long peerHandle) {
        // Reads this transport's queued bytes under the queue lock, then adds Steam's own
        // per-session send queue size.
        PeerSendQueue q = sendQueues.get(peerHandle);
        long bytes = 0;
        if (q != null) {
            synchronized (q) {
                bytes = q.pendingBytes;
            }
        }
        try {
            SteamID sid = SteamID.createFromNativeHandle(peerHandle);
            // If the session state can't be read, or the call throws, only the local queue counts.
            // Negative Steam counts are clamped to 0.
            if (networking.getP2PSessionState(sid, sessionStateTmp)) {
                bytes += Math.max(0, sessionStateTmp.getBytesQueuedForSend());
            }
        } catch (Exception ignored) {
        }
        return bytes;
    }

    private void pumpPendingState() {
        if (pendingState.isEmpty()) return;
        for (Map.Entry<Long, byte[]> e : pendingState.entrySet()) {
            // A refused send keeps the payload for the next frame, unless sendStateToAllExcept
            // replaces it with a newer one first.
            if (trySendPacket(e.getKey(), e.getValue(), true, STATE_CHANNEL)) {
                pendingState.remove(e.getKey());
            }
        }
    }

    /** Drain each per-peer reliable queue; leave data queued if send says full. */
    private void pumpSendQueues() {
        if (sendQueues.isEmpty()) return;
        long totalPending = 0;
        for (Map.Entry<Long, PeerSendQueue> e : sendQueues.entrySet()) {
            PeerSendQueue sq = e.getValue();
            synchronized (sq) {
                while (!sq.pending.isEmpty()) {
                    byte[] payload = sq.pending.peekFirst();
                    // Stops at the first refused packet so later packets are never sent ahead of
                    // it and per-peer order is kept.
                    if (!trySendPacket(e.getKey(), payload, true, CHANNEL)) {
                        break; // would block — try again next frame
                    }
                    sq.pending.pollFirst();
                    sq.pendingBytes -= payload.length;
                }
                totalPending += sq.pendingBytes;
            }
        }
        // Warns when all peers together have more than 4 MiB queued, for example two peers with 3
        // MiB each.
        if (totalPending > 4 * 1024 * 1024) {
            long now = System.currentTimeMillis();
            if (now - lastQueueWarnMs > 5000) {
                lastQueueWarnMs = now;
                System.err.println("[SteamNet] WARNING: reliable send backlog "
                        + (totalPending / 1024) + " KB — connection can't keep up");
            }
        }
    }

    private Object reassembleFragment(int connId, NetworkProtocol.MessageFragment frag) {
        // Drops fragments with no payload, a non-positive count or an index outside 0..count-1.
        if (frag.payload == null || frag.count <= 0 || frag.index < 0 || frag.index >= frag.count) {
            return null;
        }
        // MAX_FRAGMENT_COUNT works out to 65: (16 MiB + 5 + 256 KiB - 1) / 256 KiB. A larger
        // count, or any single part over 256 KiB, is refused before any buffer is allocated.
        if (frag.count > MAX_FRAGMENT_COUNT || frag.payload.length > FRAGMENT_PAYLOAD) {
            return null;
        }
        // The connId goes in the high 32 bits and msgId in the low 32. Masking keeps a negative
        // msgId from overwriting the connId. For example, connId 3 and msgId 7 give
        // 0x0000000300000007.
        long key = ((long) connId << 32) | (frag.msgId & 0xFFFFFFFFL);
        FragmentBuffer buf = fragmentBuffers.get(key);
        if (buf == null) {
            buf = new FragmentBuffer();
            buf.parts = new byte[frag.count][];
            buf.firstSeenMs = System.currentTimeMillis();
            fragmentBuffers.put(key, buf);
        }
        // A fragment whose count disagrees with the buffer already open for this key is discarded,
        // and the buffer stays as it was.
        if (buf.parts.length != frag.count) {
            return null;
        }
        // A duplicate index is ignored, so received counts distinct parts only.
        if (buf.parts[frag.index] == null) {
            buf.parts[frag.index] = frag.payload;
            buf.received++;
        }
        if (buf.received < buf.parts.length) {
            return null;
        }
        // The buffer is removed before decoding, so a failed deserialize doesn't leave it behind.
        fragmentBuffers.remove(key);
        int total = 0;
        for (byte[] p : buf.parts) total += p.length;
        byte[] full = new byte[total];
        int offset = 0;
        for (byte[] p : buf.parts) {
            System.arraycopy(p, 0, full, offset, p.length);
            offset += p.length;
        }
        // The joined bytes are the original framed payload with its wire header, so they go
        // through the full decompress and Kryo path again.
        return deserialize(full);
    }

    /**
     * Payloads that fit in one packet go out as they are. Larger ones become MessageFragment
     * objects, each serialized on its own.
     */
    private void sendBytesFragmented(long peerHandle, byte[] raw, boolean reliable) {
        if (raw.length <= MAX_MSG_SIZE) {
            sendRawBytes(peerHandle, raw, reliable);
            return;
        }
        // Rounds up. For 600,000 bytes, (600000 + 262143) / 262144 = 3 parts of 262,144, 262,144
        // and 75,712 bytes.
        int count = (raw.length + FRAGMENT_PAYLOAD - 1) / FRAGMENT_PAYLOAD;
        // Every part of this message carries the same msgId so the receiver groups them under one
        // key.
        int msgId = nextFragmentMsgId++;
        for (int i = 0; i < count; i++) {
            NetworkProtocol.MessageFragment part = new NetworkProtocol.MessageFragment();
            part.msgId = msgId;
            part.index = i;
            part.count = count;
            int start = i * FRAGMENT_PAYLOAD;
            int len = Math.min(FRAGMENT_PAYLOAD, raw.length - start);
            part.payload = new byte[len];
            System.arraycopy(raw, start, part.payload, 0, len);
            byte[] ser = serialize(part);
            if (ser == null) {
                // A serialize failure stops the rest of the parts; parts already sent or queued
                // stay that way.
                return;
            }
            // Fragments are always reliable and go on CHANNEL, whatever the caller asked for,
            // since every part is needed to rebuild the message.
            sendRawBytes(peerHandle, ser, true);
        }
    }

    private void sendRaw(long peerHandle, Object message, boolean reliable) {
        byte[] raw = serialize(message);
        if (raw == null) {
            return;
        }
        sendBytesFragmented(peerHandle, raw, reliable);
    }

    private void sendRawBytes(long peerHandle, byte[] raw, boolean reliable) {
        // sendBuffer can't hold more, so an oversized packet is logged and dropped.
        if (raw.length > MAX_MSG_SIZE) {
            System.err.println("[SteamNet] sendP2PPacket failed: packet too large (" + raw.length + " bytes)");
            return;
        }
        if (!reliable) {
            // Unreliable sends are tried once, and the result is ignored; nothing is queued.
            trySendPacket(peerHandle, raw, false, CHANNEL);
            return;
        }

        PeerSendQueue sq = sendQueues.computeIfAbsent(peerHandle, SteamNetworkTransport::newPeerSendQueue);
        synchronized (sq) {
            // Preserve order: if we already have a backlog, append rather than
            // attempting an immediate send (that could reorder vs. queued pkts).
            if (!sq.pending.isEmpty() || !trySendPacket(peerHandle, raw, true, CHANNEL)) {
                // Queued when a backlog already exists or Steam refuses the immediate send;
                // pumpSendQueues retries it next frame.
                sq.pending.addLast(raw);
                sq.pendingBytes += raw.length;
            }
        }
    }

    /** Create a new per-peer reliable send queue. */
    private static PeerSendQueue newPeerSendQueue(Long h) {
        return new PeerSendQueue();
    }

    private byte[] serialize(Object message) {
        try {
            // Starts with 256 bytes and grows up to MAX_SERIALIZED_SIZE. Going past that throws,
            // and the catch turns it into null.
            Output output = new Output(256, MAX_SERIALIZED_SIZE);
            kryo.writeClassAndObject(output, message);
            byte[] raw = output.toBytes();
            output.close();
            return compressPayload(raw);
        } catch (Exception e) {
            System.err.println("[SteamNet] Serialize error: " + e.getMessage());
            return null;
        }
    }

    private byte[] compressPayload(byte[] data) {
        // Payloads under 256 bytes skip deflate and get only the raw header byte.
        if (data.length < COMPRESS_MIN_SIZE) {
            byte[] out = new byte[1 + data.length];
            out[0] = WIRE_RAW;
            System.arraycopy(data, 0, out, 1, data.length);
            return out;
        }
        int compressedLen;
        byte[] compressed;
        synchronized (deflater) {
            deflater.reset();
            deflater.setInput(data);
            deflater.finish();
            // The output buffer is input size plus 64 bytes. If deflate needs more room,
            // finished() stays false and the raw form is used.
            compressed = new byte[data.length + 64];
            compressedLen = deflater.deflate(compressed, 0, compressed.length);
            // If the deflate buffer filled before finish() completed, bail out.
            if (!deflater.finished()) {
                compressedLen = -1;
            }
        }
        // Deflate is kept only if its 5-byte-header frame is smaller than the 1-byte-header raw
        // frame. For 1000 input bytes, 990 compressed gives 995 < 1001, so deflate wins. 997
        // compressed gives 1002, so raw is sent.
        if (compressedLen > 0 && compressedLen + 5 < data.length + 1) {
            byte[] framed = new byte[5 + compressedLen];
            framed[0] = WIRE_DEFLATE;
            // The uncompressed length is written big-endian, matching how decompressPayload reads
            // it back.
            framed[1] = (byte) (data.length >>> 24);
            framed[2] = (byte) (data.length >>> 16);
            framed[3] = (byte) (data.length >>> 8);
            framed[4] = (byte) data.length;
            System.arraycopy(compressed, 0, framed, 5, compressedLen);
            return framed;
        }
        byte[] out = new byte[1 + data.length];
        out[0] = WIRE_RAW;
        System.arraycopy(data, 0, out, 1, data.length);
        return out;
    }

    private byte[] decompressPayload(byte[] data) {
        // An empty packet has no header byte and yields null.
        if (data.length < 1) {
            return null;
        }
        if (data[0] == WIRE_RAW) {
            byte[] out = new byte[data.length - 1];
            System.arraycopy(data, 1, out, 0, out.length);
            return out;
        }
        // A deflate frame shorter than 5 bytes can't hold the length field, so it falls through to
        // the unknown-header error.
        if (data[0] == WIRE_DEFLATE && data.length >= 5) {
            int rawLen = ((data[1] & 0xFF) << 24) | ((data[2] & 0xFF) << 16)
                    | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
            // The declared length must be between 1 and 16 MiB; this bounds the output array
            // before inflating.
            if (rawLen <= 0 || rawLen > MAX_SERIALIZED_SIZE) {
                System.err.println("[SteamNet] Bad decompressed length: " + rawLen);
                return null;
            }
            try {
                byte[] out = new byte[rawLen];
                synchronized (inflater) {
                    inflater.reset();
                    inflater.setInput(data, 5, data.length - 5);
                    int total = 0;
                    while (total < rawLen) {
                        int n = inflater.inflate(out, total, rawLen - total);
                        // inflate returns 0 once the stream ends or needs more input. The total
                        // check below then rejects truncated data.
                        if (n == 0) {
                            break;
                        }
                        total += n;
                    }
                    if (total != rawLen) {
                        System.err.println("[SteamNet] Inflate underflow: " + total + "/" + rawLen);
                        return null;
                    }
                    return out;
                }
            } catch (Exception e) {
                System.err.println("[SteamNet] Inflate error: " + e.getMessage());
                return null;
            }
        }
        System.err.println("[SteamNet] Unknown wire header: " + data[0]);
        return null;
    }

    private boolean trySendPacket(long peerHandle, byte[] raw, boolean reliable, int channel) {
        // raw must be at most MAX_MSG_SIZE bytes, or put overflows sendBuffer outside the try.
        // Every caller sends only fragments or payloads already checked against that size.
        SteamID steamID = SteamID.createFromNativeHandle(peerHandle);
        sendBuffer.clear();
        sendBuffer.put(raw);
        sendBuffer.flip();
        SteamNetworking.P2PSend sendType = reliable
                ? SteamNetworking.P2PSend.Reliable
                : SteamNetworking.P2PSend.Unreliable;
        try {
            // Returns false when Steam refuses the packet or the call throws; callers queue or
            // keep the data on false.
            return networking.sendP2PPacket(steamID, sendBuffer, sendType, channel);
        } catch (Exception e) {
            System.err.println("[SteamNet] sendP2PPacket failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Reassembly state for one message. parts is indexed by fragment index, received counts filled
     * slots, and firstSeenMs marks when the first part arrived.
     */
    public static class FragmentBuffer {
        byte[][] parts;
        int received;
        long firstSeenMs;

        private FragmentBuffer() {}
    }

    // ─── Public API ──────────────────────────────────────────────

    /**
     * Register a remote peer to connect to.
     * @return the connection ID assigned to the remote peer.
     */
    public int connectTo(SteamID remoteSteamID) {
        long remoteSteamIDNative = SteamNativeHandle.getNativeHandle(remoteSteamID);
        System.out.println("[SteamNet] connectTo remote SteamID: " + remoteSteamIDNative);
        // Only assigns or returns a conn id; no Steam call is made here.
        return getOrCreateConnId(remoteSteamID);
    }

    /**
     * Close connection to a specific peer.
     */
    public void closeConnection(int connId) {
        // An unknown connId does nothing. Fragment buffers for the peer are left for pruning.
        Long handle = connIdToHandle.remove(connId);
        if (handle != null) {
            handleToConnId.remove(handle);
            sendQueues.remove(handle);
            pendingState.remove(handle);
            try {
                SteamID sid = SteamID.createFromNativeHandle(handle);
                networking.closeP2PSessionWithUser(sid);
            } catch (Exception ignored) {}
        }
    }

    public int registerPeer(SteamID steamId) {
        // Same as connectTo without the log line.
        return getOrCreateConnId(steamId);
    }

    /**
     * Send a message to a specific connected peer (by connId).
     */
    public void sendTo(int connId, Object message, boolean reliable) {
        Long handle = connIdToHandle.get(connId);
        if (handle == null) {
            // Messages for unknown ids are logged and dropped.
            System.err.println("[SteamNet] sendTo: unknown connId=" + connId);
            return;
        }
        sendRaw(handle, message, reliable);
    }

    /**
     * Send a message to all connected peers.
     */
    public void sendToAll(Object message, boolean reliable) {
        if (handleToConnId.isEmpty()) {
            return;
        }
        // Serialized once and reused for every peer, so each peer gets identical bytes.
        byte[] raw = serialize(message);
        if (raw == null) {
            return;
        }
        for (Long handle : handleToConnId.keySet()) {
            sendBytesFragmented(handle, raw, reliable);
        }
    }

    public int getPeerCount() {
        return handleToConnId.size();
    }

    public int getConnIdForSteamId(SteamID steamId) {
        Integer cid = handleToConnId.get(SteamNativeHandle.getNativeHandle(steamId));
        // -1 means no conn id exists for this Steam user.
        return cid != null ? cid : -1;
    }

    /** Largest outbound backlog among connected peers. */
    public long getMaxBacklogBytes() {
        long max = 0;
        // Each peer's own queue plus Steam session backlog, via getBacklogBytesForHandle; the
        // result is 0 with no peers.
        for (Long peerHandle : handleToConnId.keySet()) {
            long backlog = getBacklogBytesForHandle(peerHandle);
            if (backlog > max) {
                max = backlog;
            }
        }
        return max;
    }

    /** Approximate outbound backlog for one peer (queued + Steam session queue). */
    public long getBacklogBytes(int connId) {
        Long handle = connIdToHandle.get(connId);
        // Unknown ids report 0.
        return handle != null ? getBacklogBytesForHandle(handle) : 0;
    }

    public SteamID getSteamIdForConn(int connId) {
        Long handle = connIdToHandle.get(connId);
        // Rebuilds the SteamID from the stored handle; null for an unknown id.
        return handle != null ? SteamID.createFromNativeHandle(handle) : null;
    }

    public void sendToAllExcept(int excludeConnId, Object message, boolean reliable) {
        if (handleToConnId.isEmpty()) {
            return;
        }
        byte[] raw = serialize(message);
        if (raw == null) {
            return;
        }
        for (Map.Entry<Long, Integer> e : handleToConnId.entrySet()) {
            // The boxed conn id is unboxed for this comparison, so it compares values, not
            // references.
            if (e.getValue() == excludeConnId) {
                continue;
            }
            sendBytesFragmented(e.getKey(), raw, reliable);
        }
    }

    /**
     * Latest-value broadcast of snapshot/sync state. Replaces pending
     * unsent payload per peer instead of queueing a backlog of stale copies.
     */
    public void sendStateToAllExcept(int excludeConnId, Object message) {
        if (handleToConnId.isEmpty()) {
            return;
        }
        byte[] raw = serialize(message);
        if (raw == null) {
            return;
        }
        // Payloads too big for one packet skip the latest-wins path and go through the reliable
        // fragment queue on CHANNEL.
        boolean fragmented = raw.length > MAX_MSG_SIZE;
        for (Map.Entry<Long, Integer> e : handleToConnId.entrySet()) {
            if (e.getValue() == excludeConnId) {
                continue;
            }
            Long peer = e.getKey();
            if (fragmented) {
                // Clears any older unsent state for this peer so it can't arrive after the newer
                // fragmented copy.
                pendingState.remove(peer);
                sendBytesFragmented(peer, raw, true);
                continue;
            }
            // On success any older pending copy is discarded. On refusal this payload replaces it,
            // so at most one state payload waits per peer.
            if (trySendPacket(peer, raw, true, STATE_CHANNEL)) {
                pendingState.remove(peer);
            } else {
                // Replace any older unsent copy — snapshots are latest-wins.
                pendingState.put(peer, raw);
            }
        }
    }

    /**
     * Clean up: close all P2P sessions and cleanup Steam networking.
     */
    public void dispose() {
        // Sessions are closed while the handles are still known; the maps are cleared afterwards.
        for (long handle : handleToConnId.keySet()) {
            try {
                SteamID sid = SteamID.createFromNativeHandle(handle);
                networking.closeP2PSessionWithUser(sid);
            } catch (Exception ignored) {}
        }
        handleToConnId.clear();
        connIdToHandle.clear();
        fragmentBuffers.clear();
        sendQueues.clear();
        pendingState.clear();
        if (networking != null) {
            networking.dispose();
            // With networking null, later pollMessages calls return at once.
            networking = null;
        }
        synchronized (deflater) {
            // Frees native zlib memory. The lock makes it wait for any compression already in
            // progress.
            deflater.end();
        }
        synchronized (inflater) {
            inflater.end();
        }
    }
}
