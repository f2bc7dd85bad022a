/*
 * Streams audio from an Icecast HTTP source and turns it into timestamped frames for a
 * MediaStream. onConnect sends a GET with icy-metadata enabled and moves to GET_URL. onReceive
 * feeds the replies into HttpResponseParser until the headers are complete, then picks MP3 or AAC
 * from Content-Type, creates the stream and moves to PLAY. In PLAY, incoming bytes are appended to
 * audioBuffer; when icy-metaint is set, ICY metadata blocks are cut out and dispatched.
 * drainBuffer then splits the buffer into MP3 or ADTS frames for the stream. Timestamps come from
 * the count of frames emitted.
 */
package com.media.player;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

/**
 * Network connection to an Icecast host. Also creates the audio stream.
 */
class IcecastConnection extends Connection {
    private String path;
    private String user;
    private String password;
    /**
     * Moves from INITIAL to GET_URL to PLAY, or to CLOSED from any state; only close sets CLOSED.
     */
    private ConnectionState state = ConnectionState.INITIAL;
    /**
     * close reports this value. It stays CONN_FAIL unless the handshake returns a status other
     * than 200.
     */
    private PlayerApi.ErrorCode failReason = PlayerApi.ErrorCode.CONN_FAIL;
    private HttpResponseParser httpParser = new HttpResponseParser();
    /**
     * Holds audio bytes from onReceive until whole frames are parsed. compact keeps the unparsed
     * tail at the front after each drain.
     */
    private ByteBuffer audioBuffer = ByteBuffer.allocate(1024 * 1024);

    private AudioFormat audioFormat = AudioFormat.NONE;
    /**
     * Set on the first accepted frame, so codec data and samplesPerFrame are set up once per
     * connection.
     */
    private boolean headerParsed;
    private int samplesPerFrame;
    /**
     * Counts the frames sent to the stream so far and is the basis of every timestamp.
     */
    private long frameCount;
    /**
     * Audio bytes still due before the next metadata length byte. It is reset to icy-metaint after
     * each metadata block.
     */
    private int bytesUntilMetadata;
    private MediaStream stream;

    private enum ConnectionState {
        INITIAL,
        GET_URL,    // Send GET, wait for 200 OK
        PLAY,
        CLOSED
    }

    private enum AudioFormat {
        MP3,
        AAC,
        OGG,
        NONE
    }

    IcecastConnection(ConnectionConfig config) throws IOException {
        super(config);
        this.path = config.stream;
        this.user = config.user;
        this.password = config.password;
    }

    /**
     * Reads an unsigned byte at an absolute index and ignores the buffer position.
     */
    private int sampleAt(int offset, int delta) {
        return BitReader.toUnsigned(audioBuffer.get(offset + delta));
    }

    /**
     * Expects input to hold its data from index 0 of the backing array. Example: with metaint
     * 16000, 20000 bytes received and byte 16000 equal to 2, there are 32 metadata bytes. Since at
     * least 16033 bytes are present, 16000 audio bytes are appended and the metadata is
     * dispatched. compact plus flip then move the remaining 3967 bytes to index 0.
     */
    private void processIcyStream(ByteBuffer input) {
        // Loops while the metadata length byte lies inside the received data, so several blocks
        // can be handled in one call.
        while (input.limit() > bytesUntilMetadata) {
            int metadataSize = BitReader.toUnsigned(input.get(bytesUntilMetadata)) * 16;
            if (input.limit() < bytesUntilMetadata + 1 + metadataSize) {
                // request more data
                Log.d("IcecastConnection", "incomplete metadata");
                // In this case nothing from input is consumed or appended, including the audio
                // before the block.
                return;
            }
            // copy to audio buffer
            audioBuffer.put(input.array(), 0, bytesUntilMetadata);
            ((Buffer) input).position(bytesUntilMetadata + 1);
            if (metadataSize > 0) {
                // extract metadata
                byte[] metadata = new byte[metadataSize];
                input.get(metadata);
                handleMetadata(metadata);
                // jump to next audio block
                ((Buffer) input).position(bytesUntilMetadata + 1 + metadataSize);
            }
            bytesUntilMetadata = httpParser.getIcyMetaInt();
            // compact shifts the unread bytes to index 0 and flip makes them the readable range,
            // which keeps the index-0 layout for the next pass.
            input.compact();
            ((Buffer) input).flip();
        }
        // if metadata part isn't reached yet, just copy the whole buffer to payload
        bytesUntilMetadata -= input.limit();
        audioBuffer.put(input.array(), 0, input.limit());
        ((Buffer) input).position(input.limit());
    }

    private long timestampMs(int sampleRate) {
        // The arithmetic is long from frameCount onward. Frame 100 of 1152-sample frames at 44100
        // Hz gives 100*1152*1000/44100 = 2612 ms.
        return frameCount * samplesPerFrame * 1000 / sampleRate;
    }

    private void handleMetadata(byte[] data) {
        ConnectionManager.instance.dispatchData(id, data);
    }

    /**
     * Sends the request line by line. Basic credentials are sent only when both user and password
     * are non-empty. Any failure while writing closes the connection.
     */
    private void sendPlayRequest() {
        Log.v("IcecastConnection", "sendPlayRequest " + path);
        try {
            writeLine(String.format("GET /%s HTTP/1.1\r\n", path));
            writeLine(String.format("Host: %s:%s\r\n", host, Integer.toString(port)));
            writeLine("icy-metadata: 1\r\n");
            if (user != null && password != null && user.length() > 0 && password.length() > 0) {
                String auth = String.format("%s:%s", user, password);
                String authEnc = Base64.encodeToString(auth.getBytes("US-ASCII"), Base64.NO_WRAP);
                writeLine(String.format("Authorization: Basic %s\r\n", authEnc));
            }
            String userAgent = ConnectionManager.instance.getLocalAddress();
            writeLine(String.format("User-Agent: %s\r\n", userAgent));
            // terminate request
            write("\r\n");
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    /**
     * Switches audioBuffer to reading and lets the parser for the current format consume whole
     * frames. It then compacts so unconsumed bytes stay at the front for the next append. With OGG
     * or an unknown type, every byte is discarded.
     */
    private void drainBuffer() {
        ((Buffer) audioBuffer).flip();
        if (audioFormat == AudioFormat.MP3) {
            parseMp3Frames();
        } else if (audioFormat == AudioFormat.AAC) {
            parseAacFrames();
        } else {
            ((Buffer) audioBuffer).position(audioBuffer.limit());
        }
        audioBuffer.compact();
    }

    /**
     * Scans for ADTS headers. A frame is accepted only when its frequency index is known, its
     * length exceeds the header, and another sync word sits right after it, which guards against
     * false syncs in payload bytes. The position moves only when a frame is emitted, so bytes
     * scanned past without emitting a frame stay for the next drain.
     */
    private void parseAacFrames() {
        int pos = 0;
        // Keeps 9 bytes readable from pos, which is enough for a header with a CRC.
        while ((pos + 7 + 2) < audioBuffer.limit()) {
            // The 12-bit sync word 0xFFF spans byte 0 and the high nibble of byte 1.
            int syncWord = (sampleAt(pos, 0) << 4) | (sampleAt(pos, 1) >> 4);
            if (syncWord != 0xfff) {
                pos++;
                continue;
            }
            int protectionAbsent = sampleAt(pos, 1) & 0x01;
            // The 13-bit frame length, header included, comes from the low 2 bits of byte 3, all
            // of byte 4 and the top 3 bits of byte 5.
            int frameLength = ((sampleAt(pos, 3) & 0x03) << 11)
                    | (sampleAt(pos, 4) << 3)
                    | (sampleAt(pos, 5) >> 5);
            int frequencyIndex = (sampleAt(pos, 2) >> 2) & 0x0f;
            Integer sampleRate = SequenceHeader.aacFrequencies.get(frequencyIndex);
            if (sampleRate == null) {
                pos++;
                continue;
            }
            // A header with a CRC (protectionAbsent 0) has two extra bytes.
            int headerSize = (protectionAbsent == 1) ? 7 : 9;
            if (frameLength <= headerSize) {
                pos++;
                continue;
            }
            int payloadSize = frameLength - headerSize;
            int nextPos = pos + frameLength;
            // The next header must also be present so its sync word can be checked.
            if (nextPos + headerSize >= audioBuffer.limit()) {
                // don't have enough data. Rewind back to frame beginning and wait for more
                break;
            }
            syncWord = (sampleAt(nextPos, 0) << 4) | (sampleAt(nextPos, 1) >> 4);
            if (syncWord != 0xfff) {
                pos++;
                continue;
            }
            if (!headerParsed) {
                int profile = (sampleAt(pos, 2) >> 6) & 0x03;
                int channel = ((sampleAt(pos, 2) & 0x01) << 2) | (sampleAt(pos, 3) >> 6);
                // ADTS stores the profile as the object type minus one.
                profile++;
                ByteBuffer audioSpecificConfig = ByteBuffer.allocate(2);
                // Packs a 2-byte AudioSpecificConfig: a 5-bit object type, a 4-bit frequency index
                // and a 4-bit channel configuration. Object type 2, index 4 and 2 channels give
                // 0x12 0x10.
                audioSpecificConfig.put(0, (byte) ((profile << 3) | (frequencyIndex >> 1)));
                audioSpecificConfig.put(1, (byte) (((frequencyIndex & 1) << 7) | (channel << 3)));
                stream.setCodecData(audioSpecificConfig.array());
                Log.v("IcecastConnection", String.format("aac header; offset=%d, protectionAbsent=%d, profile=%d, srate=%d, channel=%d, frameLength=%d",
                    pos, protectionAbsent, profile, frequencyIndex, channel, frameLength));
                samplesPerFrame = 1024;
                headerParsed = true;
            }
            ((Buffer) audioBuffer).position(pos + headerSize);
            byte[] audioFrame = new byte[payloadSize];
            audioBuffer.get(audioFrame);
            long timestamp = timestampMs(sampleRate);
            stream.onAacFrame(timestamp, 0, audioFrame);
            frameCount++;
            ((Buffer) audioBuffer).position(pos + frameLength);
            pos += frameLength;
        }
    }

    /**
     * Scans for MPEG audio frame headers with the same sync-then-confirm scheme as parseAacFrames,
     * but passes whole frames, header included, to the stream.
     */
    private void parseMp3Frames() {
        int pos = 0;
        while ((pos + 4) < audioBuffer.limit()) {
            // The 11-bit frame sync is all of byte 0 plus the top 3 bits of byte 1.
            if (((sampleAt(pos, 0) & 0xff) != 0xff) || ((sampleAt(pos, 1) & 0xe0) != 0xe0)) {
                pos++;
                continue;
            }
            // Version 0 is MPEG 2.5, 1 is reserved, 2 is MPEG-2 and 3 is MPEG-1.
            int version = (sampleAt(pos, 1) & 0x18) >> 3;
            int layerCode = (sampleAt(pos, 1) & 0x06) >> 1;
            // Layer codes 3, 2 and 1 map to layers 1, 2 and 3; code 0 maps to 4 and is rejected
            // below.
            int layer = Math.abs(layerCode - 4);
            int sampleRateCode = (sampleAt(pos, 2) & 0x0c) >> 2;
            int bitrateCode = (sampleAt(pos, 2) & 0xf0) >> 4;
            int padding = (sampleAt(pos, 2) & 0x02) >> 1;
            // Rejects the reserved version, layer and sample rate codes, and bitrate codes 0 (free
            // format) and 15.
            if ((version == 1) || (layer >= 4) || (sampleRateCode >= 3) ||
                (bitrateCode == 15) || bitrateCode == 0) {
                pos++;
                continue;
            }
            int sampleRate = SequenceHeader.mpegSampleRates[version][sampleRateCode];
            int bitRate;
            // After the check, only version 3 (MPEG-1) is odd, and it uses columns 0-2 by layer.
            // MPEG-2 and 2.5 use column 3 for layer 1 and column 4 for layers 2 and 3.
            if ((version & 1) == 1) {
                bitRate = SequenceHeader.mpegBitRates[bitrateCode][layer - 1];
            } else {
                bitRate = SequenceHeader.mpegBitRates[bitrateCode][((layer & 2) >> 1) + 3];
            }
            int frameLength;
            // These lengths treat bitRate as kbit/s. Layer 1 counts 4-byte slots, so padding adds
            // 4 bytes. Layer 3 of MPEG-2 and 2.5 uses 72 in place of 144, because those frames
            // hold half as many samples.
            if (layer == 1) {
                frameLength = (12 * bitRate * 1000 / sampleRate);
                frameLength = (frameLength + padding) * 4;
            } else if ((layer == 3) && ((version == 0) || (version == 2))) {
                frameLength = (72 * bitRate * 1000 / sampleRate) + padding;
            } else {
                // For bitRate 128 at 44100 Hz, 144*128000/44100 = 417 bytes, or 418 with padding.
                frameLength = 144 * bitRate * 1000 / sampleRate + padding;
            }
            int nextPos = pos + frameLength;
            // Needs 4 bytes past this frame to read the next header.
            if (nextPos + 4 >= audioBuffer.limit()) {
                // don't have enough data. Rewind back to frame beginning and wait for more
                break;
            }

            // ensure start of the next frame exists
            if (((sampleAt(nextPos, 0) & 0xff) != 0xff) || ((sampleAt(nextPos, 1) & 0xe0) != 0xe0)) {
                pos++;
                continue;
            }

            if (!headerParsed) {
                Log.v("IcecastConnection", String.format("version=%d, layer=%d, sampleRate=%d, bitRate=%d, padding=%d, frameLength=%d",
                        version, layer, sampleRate, bitRate, padding, frameLength));
                // Taken from the first frame only; later frames don't update it.
                samplesPerFrame = SequenceHeader.mpegSamplesPerFrame[version][layer];
                headerParsed = true;
            }

            ((Buffer) audioBuffer).position(pos);
            byte[] mp3Frame = new byte[frameLength];
            audioBuffer.get(mp3Frame);

            long timestamp = timestampMs(sampleRate);

            stream.onMp3Frame(timestamp, 0, mp3Frame);

            frameCount++;

            ((Buffer) audioBuffer).position(pos + frameLength);
            pos += frameLength;
        }
    }

    @Override
    void onReceive(ByteBuffer data) {
        switch (state) {
            case GET_URL:
                // The parser scans the backing array from index 0 up to limit.
                int result = httpParser.consume(data.array(), data.limit());
                if (result < 0) {
                    Log.e("IcecastConnection", "failed to parse play response");
                    close();
                    break;
                }
                if (httpParser.isComplete()) {
                    if (httpParser.getStatusCode() != 200) {
                        failReason = PlayerApi.ErrorCode.HANDSHAKE_FAIL;
                        try {
                            // The status is recorded in json before close reports HANDSHAKE_FAIL.
                            json.put("statusCode", httpParser.getStatusCode());
                            json.put("statusText", httpParser.getStatusText());
                        } catch (JSONException e) {
                        }
                        close();
                        break;
                    }
                    bytesUntilMetadata = httpParser.getIcyMetaInt();
                    ((Buffer) data).position(result);
                    // Any other Content-Type leaves audioFormat as NONE, so drainBuffer discards
                    // the audio.
                    if ("audio/mpeg".equalsIgnoreCase(httpParser.getContentType())) {
                        audioFormat = AudioFormat.MP3;
                    } else if ("audio/aac".equalsIgnoreCase(httpParser.getContentType()) ||
                            "audio/aacp".equalsIgnoreCase(httpParser.getContentType())) {
                        audioFormat = AudioFormat.AAC;
                    }
                    if (stream == null) {
                        stream = MediaStream.createAudio();
                        stream.setStreamId(id);
                        // getStreamById matches against this connection id of 0.
                        stream.setConnectionId(0);
                        stream.setTimescale(1000);
                        stream.setState(MediaStream.BufferState.PLAY);
                        stream.setMimeTypeTag(path);
                    }
                    notifyStreamReady();
                    state = ConnectionState.PLAY;
                }
                break;
            case PLAY:
                // An icy-metaint of 0, or no such header, means no metadata is interleaved.
                if (httpParser.getIcyMetaInt() <= 0) {
                    // Just copy all samples to audio buffer
                    // No metadata checks in case of non-icy stream
                    audioBuffer.put(data.array(), 0, data.limit());
                    ((Buffer) data).position(data.limit());
                } else {
                    processIcyStream(data);
                }
                drainBuffer();
                break;
            default:
                ((Buffer) data).position(data.limit());
                break;
        }
    }

    @Override
    MediaStream getStreamById(int id) {
        Log.d("IcecastConnection", String.format("getStreamByStreamId %d %d", this.id, id));
        // Matches on the stream's connection id, set to 0 in onReceive, not on this connection's
        // id.
        return ((stream != null) && (stream.getConnectionId() == id)) ? stream : null;
    }

    @Override
    void onConnect() {
        Log.v("IcecastConnection", "onConnect");
        notifyState(PlayerApi.ConnectionState.CONNECTED, PlayerApi.ErrorCode.SUCCESS);
        sendPlayRequest();
        state = ConnectionState.GET_URL;
    }

    @Override
    synchronized void close() {
        // The state check lets close run its body once, so the disconnect notice goes out a single
        // time even if close is reached from several paths.
        if (state != ConnectionState.CLOSED) {
            state = ConnectionState.CLOSED;
            super.close();
            notifyState(PlayerApi.ConnectionState.DISCONNECTED, failReason);
        }
    }

    @Override
    Collection<MediaStream> getStreams() {
        // Returns null rather than an empty collection before the stream exists.
        Collection<MediaStream> streams = null;
        if (stream != null) {
            streams = new ArrayList<>();
            streams.add(stream);
        }
        return streams;
    }
}
