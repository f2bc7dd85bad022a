package com.media.player;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * One RTMP chunk stream: reads chunk headers and payloads, joins the chunks of a message and
 * handles each complete message. read() takes one chunk, or as much of it as the buffer holds,
 * and answers with flags:
 * 0x1 more data is needed (a header that is not complete is left unread),
 * 0x2 error, the connection closes,
 * 0x4 a command was received,
 * 0x8 the chunk is finished, so a basic header comes next,
 * 0x10 the peer asks for acknowledgements (window acknowledgement size),
 * 0x20 with 0x2: the server refused the credentials.
 */
class ChunkStream {

    static final int NEED_DATA = 0x1;
    static final int ERROR = 0x2;
    static final int COMMAND = 0x4;
    static final int CHUNK_DONE = 0x8;
    static final int ACK_REQUESTED = 0x10;
    static final int AUTH_FAILED = 0x20;

    static final int MSG_SET_CHUNK_SIZE = 1;
    static final int MSG_WINDOW_ACK_SIZE = 5;
    static final int MSG_AUDIO = 8;
    static final int MSG_VIDEO = 9;
    static final int MSG_DATA_AMF0 = 18;
    static final int MSG_COMMAND_AMF0 = 20;

    private static final String TAG = "ChunkStream";

    private final RtmpConnection connection;

    private final int chunkStreamId;

    private int timestamp;

    private int timestampField;

    private boolean extendedTimestamp;

    private int messageLength;

    private int messageType;

    private int messageStreamId;

    /**
     * The message being assembled, null between messages.
     */
    private ByteBuffer body;

    private boolean headerRead;

    private int chunkRemaining;

    private int completed;

    ChunkStream(RtmpConnection connection, int chunkStreamId) {
        this.connection = connection;
        this.chunkStreamId = chunkStreamId;
    }

    /**
     * The change in message bytes still outstanding since the last call: a message adds its
     * length when its first chunk header arrives, and each payload byte read takes one off.
     */
    int completedBytes() {
        int result = completed;
        completed = 0;
        return result;
    }

    int read(ByteBuffer buffer) {
        if (!headerRead) {
            int codes = readHeader(buffer);
            if (codes != 0) {
                return codes;
            }
        }

        int count = Math.min(chunkRemaining, buffer.remaining());
        int end = body.position() + count;
        body.put(buffer.array(), buffer.position(), count);
        ((Buffer) buffer).position(buffer.position() + count);
        chunkRemaining -= count;
        completed -= count;
        connection.bytesReceived += count;
        if (chunkRemaining > 0) {
            return NEED_DATA;
        }

        headerRead = false;
        int codes = CHUNK_DONE;
        if (end == messageLength) {
            ByteBuffer message = body;
            body = null;
            codes |= handleMessage(message);
        }
        return codes;
    }

    private static int readUint24(ByteBuffer buffer, int offset) {
        return ((buffer.get(offset) & 0xFF) << 16) | ((buffer.get(offset + 1) & 0xFF) << 8)
                | (buffer.get(offset + 2) & 0xFF);
    }

    /**
     * Basic header (1 to 3 bytes; format in the top 2 bits), then a message header of 11, 7, 3 or
     * 0 bytes for formats 0 to 3, then a 4-byte extended timestamp when the 24-bit field is
     * 0xFFFFFF. Timestamps of formats 1 and 2 are deltas; format 3 repeats the last delta when it
     * starts a new message.
     */
    private int readHeader(ByteBuffer buffer) {
        int start = buffer.position();
        int first = buffer.get(start) & 0xFF;
        int basicSize = ((first & 0x3F) == 0) ? 2 : (((first & 0x3F) == 1) ? 3 : 1);
        int format = first >> 6;
        int size = basicSize + ((format == 0) ? 11 : ((format == 1) ? 7 : ((format == 2) ? 3 : 0)));
        if (buffer.remaining() < size) {
            return NEED_DATA;
        }

        int pos = start + basicSize;
        int field = (format < 3) ? readUint24(buffer, pos) : timestampField;
        boolean extended = (format < 3) ? (field == 0xFFFFFF) : extendedTimestamp;
        if (extended) {
            if (buffer.remaining() < size + 4) {
                return NEED_DATA;
            }
            field = buffer.getInt(start + size);
            size += 4;
        }

        if (format < 3 && body != null) {
            // a new message header while the last message is incomplete: the rest is dropped
            Log.w(TAG, "cs " + chunkStreamId + ": incomplete message dropped");
            completed -= messageLength - body.position();
            body = null;
        }
        if (format < 2) {
            messageLength = readUint24(buffer, pos + 3);
            messageType = buffer.get(pos + 6) & 0xFF;
        }
        if (format == 0) {
            messageStreamId = Integer.reverseBytes(buffer.getInt(pos + 7));
        }

        if (body == null) {
            timestamp = (format == 0) ? field : timestamp + field;
            body = ByteBuffer.allocate(messageLength);
            completed += messageLength;
        }
        timestampField = field;
        extendedTimestamp = extended;

        ((Buffer) buffer).position(start + size);
        connection.bytesReceived += size;
        headerRead = true;
        chunkRemaining = Math.min(connection.getChunkSize(), messageLength - body.position());
        return 0;
    }

    /**
     * The message's bytes end at its position, as RtmpMessageStream reads them.
     */
    private int handleMessage(ByteBuffer message) {
        RtmpMessageStream channel = connection.findChannel(messageStreamId);
        switch (messageType) {
            case MSG_SET_CHUNK_SIZE:
                if (message.position() < 4) {
                    return ERROR;
                }
                connection.setChunkSize(message.getInt(0) & 0x7FFFFFFF);
                return 0;
            case MSG_WINDOW_ACK_SIZE:
                if (message.position() < 4) {
                    return ERROR;
                }
                connection.setAckWindowSize(message.getInt(0));
                return ACK_REQUESTED;
            case MSG_AUDIO:
                return (channel == null || channel.handleAudioTag(message, timestamp)) ? 0 : ERROR;
            case MSG_VIDEO:
                return (channel == null || channel.handleVideoTag(message, timestamp)) ? 0 : ERROR;
            case MSG_DATA_AMF0:
                return (channel == null || channel.handleMetaData(message)) ? 0 : ERROR;
            case MSG_COMMAND_AMF0:
                return handleCommand(message);
            default:
                // abort, acknowledgement, user control and peer bandwidth need no answer
                return 0;
        }
    }

    /**
     * Command name, transaction id, command object, then the arguments. _result answers connect
     * (transaction 1) and createStream (transaction 2, the new stream id following); onStatus
     * NetStream.Play.Start answers play on the stream it names; _error and error-level statuses
     * fail the connection.
     */
    private int handleCommand(ByteBuffer message) {
        try {
            String name = AmfReader.readString(message, 0);
            int pos = 3 + name.length();
            double transactionId = AmfReader.readNumber(message, pos);
            pos += 9;
            pos += AmfReader.skipValue(message, pos, 0, 0);
            Log.d(TAG, "command " + name + " " + transactionId);

            if (name.equals("_result")) {
                switch (connection.resolveCommand(transactionId)) {
                    case CONNECT:
                        connection.handleSuccessResponse(transactionId, transactionId);
                        break;
                    case CREATE_STREAM:
                        double streamId = AmfReader.readNumber(message, pos);
                        connection.createChannel((int) streamId);
                        connection.handleSuccessResponse(transactionId, streamId);
                        break;
                    default:
                        break;
                }
            } else if (name.equals("_error")) {
                String description = readInfo(message, pos, "description");
                Log.e(TAG, "error: " + readInfo(message, pos, "code") + " " + description);
                boolean auth = description != null && description.toLowerCase().contains("auth");
                return COMMAND | ERROR | (auth ? AUTH_FAILED : 0);
            } else if (name.equals("onStatus")) {
                String code = readInfo(message, pos, "code");
                Log.d(TAG, "onStatus " + code);
                if ("error".equals(readInfo(message, pos, "level"))) {
                    return COMMAND | ERROR;
                }
                if ("NetStream.Play.Start".equals(code)
                        && connection.resolveCommand(-1) == RtmpConnection.CommandType.PLAY) {
                    connection.handleSuccessResponse(-1, messageStreamId);
                }
            }
            return COMMAND;
        } catch (AmfReader.AmfParseException e) {
            Log.e(TAG, e.getMessage());
            return ERROR;
        }
    }

    /**
     * A string property of the info object at pos, or null.
     */
    private static String readInfo(ByteBuffer message, int pos, String property) throws AmfReader.AmfParseException {
        if (pos >= message.limit() || AmfReader.readType(message, pos) != AmfReader.TYPE_OBJECT) {
            return null;
        }
        pos++;
        String key;
        while ((key = AmfReader.readObjectKey(message, pos)) != null) {
            pos += 2 + key.length();
            if (key.equals(property) && AmfReader.readType(message, pos) == AmfReader.TYPE_STRING) {
                return AmfReader.readString(message, pos);
            }
            pos += AmfReader.skipValue(message, pos, 0, 0);
        }
        return null;
    }
}
