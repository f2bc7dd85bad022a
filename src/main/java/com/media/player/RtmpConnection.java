/*
 * Drives an RTMP client session on top of the inherited Connection transport. When the transport
 * connects it sends the C0/C1 handshake, and onBufferReceived then walks a state machine through
 * handshake, connect, createStream and play. Each next command is sent only after handleInput has
 * parsed a reply that set responseReceived through handleSuccessResponse. Incoming bytes are split
 * by basic header into per-id ChunkStream readers, whose returned bit codes steer error handling,
 * acknowledgements and whether the next byte starts a new header. Failures end in close, which
 * reports DISCONNECTED with connectResult.
 */
package com.media.player;

import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

// Multiplexes and demultiplexes RTMP "packets" to and from "streams".
class RtmpConnection extends Connection {
	/*** BEGIN RTMP SPECIFICATION *****/
	final int handshakeSize = 1536;
	final byte typeCode10 = (byte) 0xA;
	final byte zeroByte = (byte) 0x0;
	final byte reservedByte = (byte) 0x0;
	final byte chunkFmtNoHeader = (byte) 0x1;
	final byte protocolVersion = (byte) 0x3;
	final byte commandChunkType = (byte) 0x03;
	/**
	 * Prefix of the C0/C1 buffer; sendHandshakeC0C1 fills the remaining bytes up to handshakeSize
	 * + 1.
	 */
	final byte handshakeHeader[] = { commandChunkType, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, typeCode10, (byte) 0x00,
			(byte) 0x00, (byte) 0x01 };
	/**
	 * Capacity of the connect and play body buffers; a longer AMF body throws on put, which the
	 * catch turns into close.
	 */
	final int maxMessageSize = 3072;
	final byte setChunkSizeType = (byte) 0x2;
	final byte basicType = (byte) 0x1;
	/**
	 * Chunk size announced to the server by sendSetChunkSize before connect.
	 */
	final int outChunkSize = 1048576;
	final byte commandMsgType = (byte) 0x14;
	String appName=null;
	String streamName=null;
	int ackWindowSize;
	enum CommandType {
		UNKNOWN, CONNECT, CREATE_STREAM, PLAY
	}
	/*** END RTMP SPECIFICATION *****/
	byte scratch[] = new byte[16];
	/**
	 * Highest message stream id handed out or claimed through createChannel, so automatically
	 * allocated ids never collide with explicit ones.
	 */
	private int transactionCounter = 0;
	private HashMap<Integer, RtmpMessageStream> streams = new HashMap<Integer, RtmpMessageStream>();
	MediaStream primaryStream;
	MediaStream secondaryStream;
	/**
	 * Size of incoming chunks, 128 until setChunkSize changes it.
	 */
	int chunkSize = 128;
	double connectTxnId = -1.0;
	double streamId = -1.0; // ID da stream de Video/Audio
	/**
	 * True when the next input byte begins a chunk basic header; false while chunkStream is still
	 * inside a chunk, possibly across buffers.
	 */
	boolean expectBasicHeader = true;
	HashMap<Integer, ChunkStream> chunkStreams = new HashMap<Integer, ChunkStream>();
	/**
	 * Reader of the chunk being parsed; it persists between handleInput calls so a chunk split
	 * across buffers resumes where it stopped.
	 */
	ChunkStream chunkStream;
	/**
	 * Sum of completedBytes from the chunk readers; the acknowledgement check runs only when it is
	 * exactly zero, and a negative sum closes.
	 */
	int pendingBytes = 0;
	boolean ackPending;
	boolean readyToSend;
	long bytesReceived = 0;
	long bytesAcked = 0;
	int readsThisCycle = 0;
	/**
	 * Set by handleSuccessResponse and cleared at the start of each onBufferReceived, so a reply
	 * counts only for the buffer it arrived in.
	 */
	boolean responseReceived = false;

	enum State {
		INITIAL, C0C1, C2, CONNECT, CREATE_STREAM, PLAY, RECV_FRAMES, CLOSED
	};

	State state = State.INITIAL;

	/**
	 * Reported with DISCONNECTED in close: CONN_FAIL before the transport connects, UNKNOWN_FAIL
	 * afterwards, AUTH_FAIL when a chunk reader flags it.
	 */
	PlayerApi.ErrorCode connectResult = PlayerApi.ErrorCode.CONN_FAIL;

	RtmpConnection(ConnectionConfig conf) throws IOException {
		super(conf);
		appName=conf.app;
		streamName=conf.stream;
	}

	/**
	 * Creates a message stream channel.
	 * 
	 * @param streamId
	 *            the streamId of the new channel, or 0 to allocate a new one
	 * @return a new channel, or null if the channel already exists.
	 */
	RtmpMessageStream createChannel(int streamId) {
		// Example: with the counter at 5, createChannel(0) yields id 6; createChannel(9) then
		// raises the counter to 9, so the next automatic id is 10.
		if (streamId == 0) {
			streamId = ++transactionCounter; // allocate an ID.
			RtmpMessageStream channel = new RtmpMessageStream(this, streamId);
			streams.put(streamId, channel);
			return channel;
		} else {
			// allocate if not yet allocated.
			if (streams.get(streamId) != null) {
				// An existing channel is never replaced; callers get null instead.
				return null;
			} else {
				if (transactionCounter < streamId) {
					transactionCounter = streamId;
				}
				RtmpMessageStream channel = new RtmpMessageStream(this,
						streamId);
				streams.put(streamId, channel);
				return channel;
			}
		}
	}

	@Override
	synchronized void close() {
		// State becomes CLOSED before super.close and notifyState, so any nested close call
		// returns without reporting a second time.
		if (state != State.CLOSED) {
			state = State.CLOSED;
			super.close();
			notifyState(PlayerApi.ConnectionState.DISCONNECTED, connectResult);
		}
	}

	@Override
	MediaStream getStreamById(int id) {
		Log.d("RtmpConnection", String.format("getStreamByStreamId %d %d",
				this.id, id));
		// Matches on connection id; if both streams share an id, the primary wins.
		if (primaryStream != null && primaryStream.getConnectionId() == id) {
			return primaryStream;
		} else if (secondaryStream != null
				&& secondaryStream.getConnectionId() == id) {
			return secondaryStream;
		} else {
			return null;
		}
	}

	@Override
	Collection<MediaStream> getStreams() {
		Collection<MediaStream> result = new ArrayList<MediaStream>();
		if (primaryStream != null) {
			result.add(primaryStream);
		}
		if (secondaryStream != null) {
			result.add(secondaryStream);
		}
		return result;
	}

	void sendMetaData(JSONObject metaData) {
		ConnectionManager.instance.dispatchJson(id, metaData);
	}

	@Override
	void onTransportConnected() {
		Log.d("RtmpConnection", "onConnect");
		connectResult = PlayerApi.ErrorCode.UNKNOWN_FAIL;
		notifyState(PlayerApi.ConnectionState.CONNECTED, PlayerApi.ErrorCode.SUCCESS);
		sendHandshakeC0C1();
		state = State.C0C1;
	}

	// send SEND_SETCHUNKSIZE
	// send CONNECT
	@Override
	void onHandshakeWritten() {
		// Only the C2 state triggers the set-chunk-size and connect sequence; other states ignore
		// the callback.
		switch (state) {
		case C2:
			sendSetChunkSize(outChunkSize);
			sendConnect();
			state = State.CONNECT;
			break;
		}
	}

	void sendHandshakeC2(ByteBuffer readBuffer) {
		try {
			// Echoes the server's handshakeSize bytes that follow its one version byte, which
			// skips index 0.
			write(readBuffer.array(), 1, handshakeSize);
		} catch (IOException e) {
			Log.e("RtmpConnection", Log.getStackTraceString(e));
			close();
		}
	}

	/**
	 * 
	 * Send Command: CONNECT
	 */
	void sendConnect() {
		Log.d("RtmpConnection", "sendConnect");
		try {
			// The body is built first so its length is known when the 12-byte header is filled.
			ByteBuffer chunk0_72 = ByteBuffer.allocate(maxMessageSize);
			AmfReader.writeString(chunk0_72, "connect");
			AmfReader.writeNumber(chunk0_72, 1.0);
			AmfReader.writeObjectStart(chunk0_72);
			AmfReader.writeKey(chunk0_72, "app");
			AmfReader.writeString(chunk0_72, appName);
			AmfReader.writeKey(chunk0_72, "tcUrl");
			AmfReader.writeString(chunk0_72, "rtmp://" + host + ":" + port + "/"
					+ appName);
			AmfReader.writeKey(chunk0_72, "flashVer");
			AmfReader.writeString(chunk0_72, "FMLE/3.0 (compatible; "
					+ ConnectionManager.instance.getLocalAddress() + ")");
			AmfReader.writeKey(chunk0_72, "fpad");
			AmfReader.writeBoolean(chunk0_72, (byte) 0);
			AmfReader.writeKey(chunk0_72, "capabilities");
			AmfReader.writeNumber(chunk0_72, 15.0);
			AmfReader.writeKey(chunk0_72, "audioCodecs");
			AmfReader.writeNumber(chunk0_72, 1028.0);
			AmfReader.writeKey(chunk0_72, "videoCodecs");
			AmfReader.writeNumber(chunk0_72, 128.0);
			AmfReader.writeKey(chunk0_72, "videoFunction");
			AmfReader.writeNumber(chunk0_72, 1.0);
			AmfReader.writeObjectEnd(chunk0_72);
			// Header layout: byte 0 is format 0 on chunk stream 3, bytes 5–6 hold the low 16 bits
			// of the body length big-endian, and byte 7 is message type 0x14; timestamp and stream
			// id stay zero. Example: a 300-byte body gives bytes 5 and 6 as 0x01 and 0x2C.
			byte chunk0_12[] = new byte[12];
			chunk0_12[0] = (byte) 0x3;
			int bufferSize0 = chunk0_72.position() & 0x0000FFFF;
			chunk0_12[5] = (byte) ((bufferSize0 >> 8) & 0xFF);
			chunk0_12[6] = (byte) (bufferSize0 & 0xFF);
			chunk0_12[7] = (byte) 0x14;
			write(chunk0_12);
			write(chunk0_72.array(), 0, chunk0_72.position());
		} catch (Exception e) {
			Log.e("RtmpConnection", Log.getStackTraceString(e));
			close();
		}
	}

	void sendSetChunkSize(int chunkSize) {
		Log.d("RtmpConnection", "sendSetChunkSize");
		try {
			// Chunk stream 2, body length 4, message type 1; the body is the size big-endian, so
			// 1048576 is sent as 00 10 00 00.
			byte chunk0[] = new byte[12];
			chunk0[0] = (byte) 0x2;
			chunk0[6] = (byte) 0x4;
			chunk0[7] = (byte) 0x01;
			byte message[] = new byte[] { (byte) (chunkSize >> 24),
					(byte) (chunkSize >> 16), (byte) (chunkSize >> 8),
					(byte) (chunkSize) };
			writeHeader(chunk0);
			write(message);
		} catch (Exception e) {
			Log.e("RtmpConnection", Log.getStackTraceString(e));
			close();
		}
	}

	/**
	 * Send Command: CREATE_STREAM
	 * 
	 */
	void sendCreateStream() {
		Log.d("RtmpConnection", "sendCreateStream");
		try {
			ByteBuffer out = ByteBuffer.allocate(128);
			AmfReader.writeString(out, "createStream");
			AmfReader.writeNumber(out, 2.0);
			AmfReader.writeNull(out);

			// Only byte 6 carries the length, so the body must stay below 256 bytes; the 128-byte
			// buffer already bounds it.
			byte out0[] = new byte[12];
			out0[0] = (byte) 0x3;
			int bufferSize0 = out.position();
			out0[4] = 0x00;
			out0[5] = 0x00;
			out0[6] = (byte) bufferSize0;
			out0[7] = (byte) 0x14;
			writeHeader(out0);
			write(out.array(), 0, out.position());
		} catch (Exception e) {
			Log.e("RtmpConnection", Log.getStackTraceString(e));
			close();
		}
	}

	private void sendPlay() {
		Log.d("RtmpConnection", "sendPlay");
		try {
			ByteBuffer out = ByteBuffer.allocate(maxMessageSize);
			AmfReader.writeString(out, "play");
			AmfReader.writeNumber(out, 3.0);
			AmfReader.writeNull(out);
			AmfReader.writeString(out, streamName);

			// Play goes out on the message stream whose id came back from createStream; if no
			// channel with that id was created, the connection closes.
			if (findChannel((int) streamId) != null) {
				byte[] out0 = new byte[12];
				// Chunk stream 8 with format 0; the length is big-endian in bytes 5–6 while the
				// stream id is little-endian in bytes 8–11, so id 1 becomes 01 00 00 00.
				out0[0] = (byte) 0x08;
				int bufferSize0 = out.position();
				out0[4] = 0x00;
				out0[5] = (byte) ((bufferSize0 >> 8) & 0xFF);
				out0[6] = (byte) (bufferSize0 & 0xFF);
				out0[7] = (byte) 0x14;
				out0[8] = (byte) ((int) streamId & 0xFF);
				out0[9] = (byte) (((int) streamId >> 8) & 0xFF);
				out0[10] = (byte) (((int) streamId >> 16) & 0xFF);
				out0[11] = (byte) (((int) streamId >> 24) & 0xFF);
				writeHeader(out0);
				write(out.array(), 0, out.position());
			} else {
				Log.e("RtmpConnection",
						"can't find stream_id=" + streamId);
				close();
			}
		} catch (Exception e) {
			Log.e("RtmpConnection", Log.getStackTraceString(e));
			close();
		}
	}

	/**
	 * Maps a reply's transaction id to the command awaiting it only when the state matches; a
	 * non-integer id such as 1.5 fails the cast check and gives UNKNOWN.
	 */
	CommandType resolveCommand(double success_command_id) {
		if ((int) success_command_id != success_command_id)
			return CommandType.UNKNOWN;
		switch ((int) success_command_id) {
		case 1:
			if (state == RtmpConnection.State.CONNECT)
				return CommandType.CONNECT;
			else
				return CommandType.UNKNOWN;
		case 2:
			if (state == RtmpConnection.State.CREATE_STREAM)
				return CommandType.CREATE_STREAM;
			else
				return CommandType.UNKNOWN;
		case -1:
			if (state == RtmpConnection.State.PLAY)
				return CommandType.PLAY;
			else
				return CommandType.UNKNOWN;
		default:
			return CommandType.UNKNOWN;
		}
	}

	/**
	 * Each case accepts the reply only in its matching state and otherwise closes; -1 also needs
	 * the entity to equal streamId. Other ids are ignored.
	 */
	void handleSuccessResponse(double success_command_id,
			double success_entity_id) {
		Log.d("RtmpConnection", "success_command_response");
		switch ((int) success_command_id) {
		case 1:
			// success_entity_id is 'tid' aka connectTxnID
			if (state == State.CONNECT) {
				connectTxnId = success_entity_id;
				responseReceived = true;
			} else {
				close();
			}
			break;
		case 2:
			// success_entity_id is the new stream ID
			if (state == State.CREATE_STREAM) {
				streamId = success_entity_id; // Get stream ID
				responseReceived = true;
			} else {
				close();
			}
			break;
		case -1:
			// success_entity_id is 'tid' aka streamID
			if (state == State.PLAY && success_entity_id == streamId) {
				responseReceived = true;
			} else {
				close();
			}
			break;
		default:
			break;
		}
	}

	/*
	 * Receive something from the RTMP stream.
	 */
	@Override
	void onBufferReceived(ByteBuffer readBuffer) {
		// Each state waits for a response that arrives after it was entered.
		responseReceived = false;
		switch (state) {
		case C0C1:
			// Acts only once S0, S1 and S2 (1 + 2 × 1536 = 3073 bytes) are in the buffer; with
			// fewer bytes, nothing happens in this call.
			if (readBuffer.limit() >= 3073) {
				if (readBuffer.get(0) != protocolVersion) {
					Log.e("RtmpConnection", "Invalid protocol version: "
							+ readBuffer.get(0));
					close();
				} else {
					sendHandshakeC2(readBuffer);

					((Buffer) readBuffer).position(readBuffer.limit());
					state = State.C2;

					sendSetChunkSize(outChunkSize);
					sendConnect();
					state = State.CONNECT;
				}
			}
			break;
		case CONNECT:
			handleInput(readBuffer);
			// Each transition waits for the reply to the command sent in the previous state, so
			// commands never overlap.
			if (responseReceived) {
				sendCreateStream();
				state = State.CREATE_STREAM;
			}
			break;
		case CREATE_STREAM:
			handleInput(readBuffer);
			if (responseReceived) {
				notifyState(PlayerApi.ConnectionState.SETUP, PlayerApi.ErrorCode.SUCCESS);
				sendPlay();
				state = State.PLAY;
			}
			break;
		case PLAY:
			handleInput(readBuffer);
			if (responseReceived) {
				state = State.RECV_FRAMES;
				notifyState(PlayerApi.ConnectionState.PLAY, PlayerApi.ErrorCode.SUCCESS);
			}
			break;
		case RECV_FRAMES:
			handleInput(readBuffer);
			break;
		// Data arriving in INITIAL, C2 or CLOSED closes the connection.
		default:
			close();
			break;
		}
	}

	int getChunkSize() {
		return chunkSize;
	}

	void setChunkSize(int size) {
		chunkSize = size;
	}

	void setAckWindowSize(int size) {
		ackWindowSize = size;
	}

	/* Sends the C0 and C1 handshake packets */
	void sendHandshakeC0C1() {
		Log.d("RtmpConnection", "sendHandshakeC0C1");
		try {
			ByteBuffer out = ByteBuffer.allocate(handshakeSize + 1);
			out.put(handshakeHeader);

			// Seconds since the epoch, cut to int; its four little-endian bytes seed the filler.
			long time = (int) (System.currentTimeMillis() / 1000);
			byte timeOut[] = new byte[] { (byte) time, (byte) (time >> 8),
					(byte) (time >> 16), (byte) (time >> 24) };

			// Each pass rewrites byte i (cycling 0 to 3) as the sum of two others and appends all
			// four bytes; 1537 − 9 = 1528 = 382 × 4, so the buffer fills exactly.
			for (int i = 0; out.position() < out.limit(); i = (i + 1) % 4) {
				switch (i) {
				case 3:
					timeOut[3] = (byte) (timeOut[0] + timeOut[2]);
					break;
				case 2:
					timeOut[2] = (byte) (timeOut[0] + timeOut[1]);
					break;
				case 1:
					timeOut[1] = (byte) (timeOut[2] + timeOut[3]);
					break;
				case 0:
					timeOut[0] = (byte) (timeOut[1] + timeOut[2]);
					break;
				}
				out.put(timeOut);
			}

			write(out.array());
		} catch (IOException e) {
			Log.e("RtmpConnection", Log.getStackTraceString(e));
			close();
		}
	}

	void handleInput(ByteBuffer buffer) {
		readsThisCycle = 0;
		try {
			while (buffer.remaining() > 0) {
				int cs;
				if (expectBasicHeader) {
					// read cs
					cs = buffer.get(buffer.position() + 0) & 0x3f;
					if (cs == 0) {
						// Returns without advancing the position and with expectBasicHeader still
						// true.
						if (buffer.remaining() < 2) {
							return; // buffer underflow
						} else {
							cs = (buffer.get(buffer.position() + 1) & 0xff) + 64;
						}
					} else if (cs == 1) {
						if (buffer.remaining() < 3) {
							return; // buffer underflow
						} else {
							cs = ((buffer.get(buffer.position() + 2) & 0xff) << 8)
									+ (buffer.get(buffer.position() + 1) & 0xff) + 64;
						}
					}
					if (cs < 2) {
						close();
						return;
					}
					// One ChunkStream per id is kept for the connection's life, so header fields
					// carry over between chunks on the same id.
					chunkStream = chunkStreams.get(cs);
					if (chunkStream == null) {
						chunkStream = new ChunkStream(this, cs);
						chunkStreams.put(cs, chunkStream);
					}
				}
				// read returns a bit set with several flags possibly set at once; the error bit is
				// tested first so nothing else runs after a failure.
				int codes = chunkStream.read(buffer);
				// error
				if ((codes & 0x2) != 0) {
					// authentication failure
					if ((codes & 0x20) != 0)
						connectResult = PlayerApi.ErrorCode.AUTH_FAIL;
					close();
					return;
				}

				// command received
				if ((codes & 0x4) != 0) {
					readyToSend = true;
				}

				// acknowledgement requested
				if ((codes & 0x10) != 0) {
					readyToSend = true;
					ackPending = true;
				}

				// chunk finished: the next byte starts a basic header
				if ((codes & 0x8) != 0) {
					expectBasicHeader = true;
				} else {
					expectBasicHeader = false;
				}

				// more data is needed before the chunk can continue
				if ((codes & 0x1) != 0)
					return;
				// Completed bytes are counted only when the reader did not ask for more data.
				pendingBytes += chunkStream.completedBytes();
			}
			((Buffer) buffer).position(buffer.limit()); // read all contents of buffer
			if (pendingBytes > 0) {
				// packets are still pending, no acknowledgement yet
			} else if (pendingBytes < 0) {
				close();
				return;
			} else {
				if (ackWindowSize > 0) {
					// Rebases both counters while keeping their difference: received 0xF0000010
					// and acked 0xF0000000 become 0x10 and 0.
					if (bytesReceived >= 0xF0000000L) {
						bytesReceived -= bytesAcked;
						bytesAcked = 0;
					}
					// Example: with a window of 2500000, acked 0 and received 2600000, one
					// acknowledgement carrying 2600000 is sent and bytesAcked catches up.
					if ((bytesReceived - bytesAcked) >= ackWindowSize) {
						if (!sendAcknowledgement((int) bytesReceived)) {
							close();
							return;
						}
						bytesAcked = bytesReceived;
						readyToSend = true;
					}
				}
			}
		} catch (Exception e) {
			Log.e("RtmpConnection", Log.getStackTraceString(e));
			close();
		}
	}

	// Finds streamId channel.
	RtmpMessageStream findChannel(int streamId) {
		// Null when no channel with this id was created.
		return streams.get(streamId);
	}

	/**
	 * Returns false on a write failure instead of closing; the only caller in handleInput closes
	 * on false. The sequence is big-endian, so 0x01020304 is sent as 01 02 03 04.
	 */
	boolean sendAcknowledgement(int bytesRecvdSequence) {
		Log.d("RtmpConnection", "sendAcknowledgement");
		byte[] ackBytes = new byte[12];
		ackBytes[0] = (byte) 0x02; // fmt and cid
		ackBytes[6] = (byte) 0x04; // message len
		ackBytes[7] = (byte) 0x03; // ack is type 3
		// move bytes from the sequence (int, 32b) into a byte array
		byte[] sequenceBytes = new byte[] {
				(byte) (bytesRecvdSequence >> 24),
				(byte) (bytesRecvdSequence >> 16),
				(byte) (bytesRecvdSequence >> 8), (byte) bytesRecvdSequence };
		try {
			writeHeader(ackBytes); // write the header to the socket
			write(sequenceBytes); // write the data to the socket
		} catch (Exception e) {
			Log.e("RtmpConnection", Log.getStackTraceString(e));
			return false;
		}
		return true;
	}
}
