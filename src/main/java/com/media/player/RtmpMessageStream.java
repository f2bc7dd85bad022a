/*
 * Turns the data, video and audio message bodies of one RTMP stream into media streams on the
 * owning connection. handleMetaData decodes an onMetaData command, optionally wrapped in
 * @setDataFrame, into a JSONObject through the recursive parseAmfValue, and creates video or audio
 * streams when codec ids are announced. handleVideoTag and handleAudioTag read FLV tag headers,
 * require a sequence header before frames, and hand codec config and frame payloads to
 * connection.primaryStream and secondaryStream. Whichever handler first needs a stream creates it,
 * and each message's length is taken from body.position(), so callers must leave position at the
 * end of the written bytes.
 */
package com.media.player;

import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RtmpMessageStream {
    private static final String TAG = "RtmpMessageStream";

    /**
     * Shared owner whose primaryStream (video) and secondaryStream (audio) fields are created here
     * and read by every handler.
     */
    RtmpConnection connection;

    private int streamId;
    /**
     * Stays -1 until the first video tag, then holds that tag's codec id, and any later tag with
     * another id is rejected.
     */
    private int videoCodecId;
    /**
     * Set by the first AVC sequence header; until then NALU packets are dropped.
     */
    private boolean videoSequenceHeaderSeen;
    /**
     * Stays -1 until the first supported audio tag, which also creates the audio stream if
     * metadata did not.
     */
    private int audioFormat;
    private boolean audioSequenceHeaderSeen;

    RtmpMessageStream(RtmpConnection connection, final int streamId) {
        this.connection = connection;
        this.streamId = streamId;

        this.videoCodecId = -1;
        this.videoSequenceHeaderSeen = false;

        this.audioFormat = -1;
        this.audioSequenceHeaderSeen = false;
    }

    // Decodes one AMF0 value into parent (under key for objects) and returns its encoded size, -1 on error.
    private static int parseAmfValue(Object parent, String key, ByteBuffer body, int offset) throws AmfReader.AmfParseException, JSONException {
        // Offset points at the AMF type marker, and every size counted includes that marker byte.
        int total = 0;
        int firstAmfType = AmfReader.readType(body, offset);

        switch (firstAmfType) {
            case 0: // number
                // Marker plus an 8-byte double.
                total += 9;
                if (parent instanceof JSONObject) {
                    ((JSONObject) parent).put(key, AmfReader.readNumber(body, offset));
                } else if (parent instanceof JSONArray) {
                    ((JSONArray) parent).put(AmfReader.readNumber(body, offset));
                }
                break;
            case 1: // boolean
                // Marker plus one byte.
                total += 2;
                if (parent instanceof JSONObject) {
                    ((JSONObject) parent).put(key, AmfReader.readBoolean(body, offset));
                } else if (parent instanceof JSONArray) {
                    ((JSONArray) parent).put(AmfReader.readBoolean(body, offset));
                }
                break;
            case 2: { // string
                String value = AmfReader.readString(body, offset);
                // Marker, 2-byte length, then the characters; for example "width" counts 3 + 5 =
                // 8.
                total += 3 + value.length();
                if (parent instanceof JSONObject) {
                    ((JSONObject) parent).put(key, value);
                } else if (parent instanceof JSONArray) {
                    ((JSONArray) parent).put(value);
                }
            }
            break;
            case 3: // object
            case 8: { // ECMA array
                // The ECMA array adds a 4-byte count after the marker; a plain object has only the
                // marker.
                int offset_objects = offset + 1;
                int n = 0;
                if (firstAmfType == 8) {
                    n = AmfReader.readArrayLength(body, offset_objects);
                    // The count is only checked for being positive; the key loop below stops on
                    // the end marker, not after n entries.
                    if (n <= 0) {
                        return -1;
                    }

                    offset_objects += 4;
                    total += 5;
                } else {
                    ++total;
                }

                JSONObject object = new JSONObject();

                String key_next = null;
                // Each key costs its 2-byte length plus its characters, and its value is decoded
                // recursively into the new object.
                while ((key_next = AmfReader.readObjectKey(body, offset_objects)) != null) {
                    offset_objects += (2 + key_next.length());
                    total += (2 + key_next.length());

                    int delta = parseAmfValue(object, key_next, body, offset_objects);
                    // A nested failure, or a nested unknown type that reports size 0, aborts the
                    // whole value with -1.
                    if (delta <= 0) {
                        return -1;
                    }

                    total += delta;
                    offset_objects += delta;
                }

                // Empty key plus object-end marker; for example an object holding a:1.0 totals 1 +
                // 3 + 9 + 3 = 16.
                total += 3;
                if (parent instanceof JSONObject) {
                    ((JSONObject) parent).put(key, object);
                } else if (parent instanceof JSONArray) {
                    ((JSONArray) parent).put(object);
                }
            }
            break;
            case 10: { // strict array
                int offset_array_element = offset + 1;
                int array_element_count = AmfReader.readArrayLength(body, offset_array_element);
                offset_array_element += 4;
                // Marker plus 4-byte element count; strict arrays carry no keys and no end marker.
                total += 5;

                // Empty strict arrays are treated as an error.
                if (array_element_count <= 0) {
                    return -1;
                }

                JSONArray arr = new JSONArray();

                int i = 0;
                for (i = 0; i < array_element_count; i++) {
                    int delta = parseAmfValue(arr, null, body, offset_array_element);
                    if (delta <= 0) {
                        return -1;
                    }

                    offset_array_element += delta;
                    total += delta;
                }

                if (parent instanceof JSONObject) {
                    ((JSONObject) parent).put(key, arr);
                } else if (parent instanceof JSONArray) {
                    ((JSONArray) parent).put(arr);
                }
            }
            break;
            // Unknown types add nothing and return 0, which recursive callers treat as failure.
            default:
                break;
        }

        return total;
    }

    private void startAudioStream() {
        // Replaces any existing audio stream, so callers check for null first; timescale 1000
        // matches millisecond RTMP timestamps.
        connection.secondaryStream = MediaStream.createAudio();
        connection.secondaryStream.setTimescale(1000);
        connection.secondaryStream.setUrl(connection.url);
        connection.secondaryStream.setConnectionId(2);
        connection.secondaryStream.setState(MediaStream.BufferState.PLAY);
        connection.secondaryStream.setMimeTypeTag(connection.appName + "/" + connection.streamName);
    }

    private void startVideoStream(int width, int height) {
        // Connection id 1 marks video, against 2 for audio.
        connection.primaryStream = MediaStream.createVideo();
        connection.primaryStream.setTimescale(1000);
        connection.primaryStream.setUrl(connection.url);
        connection.primaryStream.setConnectionId(1);
        connection.primaryStream.setVideoSize(new PlayerApi.VideoSize(width, height));
        connection.primaryStream.setState(MediaStream.BufferState.PLAY);
        connection.primaryStream.setMimeTypeTag(connection.appName + "/" + connection.streamName);
    }

    boolean handleMetaData(ByteBuffer body) {
        // The command name string starts at byte 0, and pos advances by marker, length and
        // characters.
        int pos = 0;
        try {
            String szCommand = AmfReader.readString(body, pos);
            pos += (3 + szCommand.length());

            if (szCommand.equalsIgnoreCase("@setDataFrame")) {
                szCommand = AmfReader.readString(body, pos);
                pos += (3 + szCommand.length());
            }

            if (szCommand.equalsIgnoreCase("onMetaData")) {
                Log.d("TAG", "onMetaData");
                JSONObject metaData = new JSONObject();
                boolean streamStarted = false;
                int height = -1;
                int width = -1;

                // Skips the container header: marker and count for an ECMA array, marker only for
                // an object; any other type rejects the message.
                int nMetaDataType = AmfReader.readType(body, pos);
                if (8 == nMetaDataType) { // ECMA array
                    pos += 5;
                } else if (3 == nMetaDataType) { // object
                    ++pos;
                } else {
                    return false;
                }

                while (true) {
                    String key = AmfReader.readObjectKey(body, pos);
                    if (key == null) {
                        break;
                    }

                    pos += (2 + key.length());
                    Log.d("RtmpMessageStream", key);

                    // Stores every value in metaData but does not advance pos; the branches below
                    // move pos past the value themselves.
                    parseAmfValue(metaData, key, body, pos);

                    if (key.equalsIgnoreCase("width")) {
                        // Assumes a number value and skips its 9 bytes; an existing video stream
                        // has its size updated in place.
                        width = (int) AmfReader.readNumber(body, pos);
                        pos += 9;
                        if (connection.primaryStream != null) {
                            connection.primaryStream.getVideoSize().width = width;
                        }
                    } else if (key.equalsIgnoreCase("height")) {
                        height = (int) AmfReader.readNumber(body, pos);
                        pos += 9;
                        if (connection.primaryStream != null) {
                            connection.primaryStream.getVideoSize().height = height;
                        }
                    } else if (key.equalsIgnoreCase("videocodecid")) {
                        // The codec id may be a number or a string, and either is only skipped.
                        int codec = AmfReader.readType(body, pos);
                        if (codec == 0) {
                            AmfReader.readNumber(body, pos);
                            pos += 9;
                        } else if (2 == codec) {
                            pos += (3 + AmfReader.readString(body, pos).length());
                        } else {
                            pos += AmfReader.skipValue(body, pos, 0, 0);
                        }

                        if (connection.primaryStream == null) {
                            // Width and height are whatever earlier keys gave, or -1 if they come
                            // later; a later width or height key then updates this stream's size.
                            startVideoStream(width, height);
                            streamStarted = true;
                        }
                    } else if (key.equalsIgnoreCase("audiocodecid")) {
                        int codec = AmfReader.readType(body, pos);
                        if (codec == 0) {
                            AmfReader.readNumber(body, pos);
                            pos += 9;
                        } else if (2 == codec) {
                            pos += (3 + AmfReader.readString(body, pos).length());
                        } else {
                            pos += AmfReader.skipValue(body, pos, 0, 0);
                        }

                        if (connection.secondaryStream == null) {
                            startAudioStream();
                            streamStarted = true;
                        }
                    } else {
                        // Any other key is stepped over.
                        pos += AmfReader.skipValue(body, pos, 0, 0);
                    }

                }

                // Listeners are told once even when both streams were created by this message.
                if (streamStarted) {
                    connection.onStreamsCreated();
                }
                connection.sendMetaData(metaData);
                return true;
            }
        } catch (Exception | StackOverflowError e) {
            return false;
        }
        // Commands other than onMetaData are accepted without effect.
        return true;
    }

    boolean handleVideoTag(ByteBuffer body, int ts) {
        if (body.position() < 1) {
            Log.e(TAG, String.format("[VM] wrong message size %d", body.position()));
            return false;
        }

        // Byte 0 packs frame type in the high nibble and codec id in the low one; for example 0x17
        // gives frame type 1 (keyframe) and codec 7 (AVC).
        int flvFrameType = (body.get(0) & 0xf0) >> 4;
        int flvCodecId = body.get(0) & 0xf;

        if (flvCodecId != 7) { // not AVC
            Log.e(TAG, String.format("[VM] wrong codec %d", flvCodecId));
            return false;
        }

        if (videoCodecId == -1) {
            videoCodecId = flvCodecId;
        }
        if (videoCodecId != flvCodecId) {
            Log.e(TAG, String.format("[VM] video codec changed %d->%d", videoCodecId, flvCodecId));
            return false;
        }

        // Frame type 5 carries no picture data.
        if (flvFrameType == 5) { // skip video info/command frame
            return true;
        }

        if (body.position() < 2) {
            Log.e(TAG, String.format("[VM] wrong message size %d", body.position()));
            return false;
        }

        if (videoCodecId != 7) {
            Log.e(TAG, String.format("unsupported video format %d", videoCodecId));
            return false;
        }

        // Byte 1 is the AVC packet type: 0 sequence header, 1 NALU, 2 end of sequence; type 2
        // passes the check but reaches neither branch below.
        int avcPacketType = body.get(1);

        if (avcPacketType != 0 && avcPacketType != 1 && avcPacketType != 2) {
            Log.e(TAG, String.format("[VM] avc packet type not supported %d", avcPacketType));
            return false;
        }

        // Bytes 2 to 4 hold the composition time, so a full AVC header needs 5 bytes.
        if (body.position() < 5) {
            Log.e(TAG, String.format("[VM] wrong message size %d", body.position()));
            return false;
        }

        // The composition time is a signed 24-bit big-endian offset in milliseconds. For example,
        // bytes 00 01 F4 give 500 and FF FF 9C give -100.
        int compositionTime = (body.get(2) << 16) + ((body.get(3) & 0xff) << 8) + (body.get(4) & 0xff);

        // Frames before the sequence header are dropped without reporting an error.
        if (!videoSequenceHeaderSeen && avcPacketType != 0) {
            Log.e(TAG, "[VM] we need to have AVC SEQUENCE HEADER first");
            return true;
        }

        // Bytes after the 5-byte header are the decoder configuration, parsed for width and height
        // when no video stream exists yet.
        if (avcPacketType == 0) // decoder config data
        {
            // Set even if the stream cannot be created below, so later NALU packets then fail at
            // the null-stream check instead.
            videoSequenceHeaderSeen = true;

            byte[] cd = new byte[body.position() - 5];
            int idx = 0;
            for (idx = 5; idx < body.position(); idx++) {
                cd[idx - 5] = body.get(idx);
            }

            if (connection.primaryStream == null) {
                SequenceHeader codecData = SequenceHeader.parse(MediaFormat.MIMETYPE_VIDEO_AVC, cd);
                if (codecData != null) {
                    int width = codecData.getWidth();
                    int height = codecData.getHeight();
                    startVideoStream(width, height);
                    connection.onStreamsCreated();
                }
            }

            if (connection.primaryStream == null) {
                Log.e(TAG, "[VM] video stream not created");
                return false;
            }

            // Every sequence header, including repeats, replaces the stream's codec data.
            connection.primaryStream.setCodecData(cd);
        } else if (avcPacketType == 1) {
            // NALU payload after the 5-byte header.
            byte[] cd = new byte[body.position() - 5];
            for (int idx = 5; idx < body.position(); idx++) {
                cd[idx - 5] = body.get(idx);
            }

            if (connection.primaryStream == null) {
                Log.e(TAG, "[VM] video stream not created");
                return false;
            }

            // Frame type 1 marks a keyframe.
            connection.primaryStream.onAvcFrame(ts, compositionTime, cd,
                    flvFrameType == 1);
        }

        return true;
    }

    boolean handleAudioTag(ByteBuffer body, int ts) {
        if (body.position() < 1) {
            Log.e(TAG, String.format("[AM] wrong message size %d", body.position()));
            return false;
        }

        // For example byte 0 of 0xAF gives 10 (AAC) and 0x2F gives 2 (MP3).
        int flvSoundFormat = (body.get(0) & 0xf0) >> 4; // 10 is aac, 2 is mp3

        if (flvSoundFormat != 2 && flvSoundFormat != 10) {
            Log.e(TAG, String.format("[AM] format not supported %d", flvSoundFormat));
            return false;
        }

        // The first supported tag locks the format for this stream, and later tags of another
        // format are rejected.
        if (audioFormat == -1) {
            if (connection.secondaryStream == null) {
                startAudioStream();
                connection.onStreamsCreated();
            }

            audioFormat = flvSoundFormat;
        }

        if (flvSoundFormat != audioFormat) {
            Log.e(TAG, String.format("[AM] sound format changed %d->%d", audioFormat, flvSoundFormat));
            return false;
        }

        // Payload starts after the 1-byte header for MP3, or after 2 bytes for AAC.
        int offset = 1;
        if (flvSoundFormat == 10) {
            if (body.position() < 2) {
                Log.e(TAG, String.format("[AM] wrong message size %d", body.position()));
                return false;
            }

            // Byte 1 is the AAC packet type: 0 is the sequence header, otherwise raw frame data.
            int aacPacketType = body.get(1);
            if (!audioSequenceHeaderSeen && aacPacketType != 0) {
                Log.e(TAG, "[AM] aac data MUST follow aac sequence header");
                return false;
            }

            if (aacPacketType == 0) // aac sequence header
            {
                audioSequenceHeaderSeen = true;

                // Requires at least two config bytes after the 2-byte header.
                if (body.position() < 4) {
                    Log.e(TAG, String.format("[AM] wrong message size %d", body.position()));
                    return false;
                }

                // AAC config is everything after the 2-byte header; the secondary stream already
                // exists because the first tag created it.
                byte[] config = new byte[body.position() - 2];
                int idx = 0;
                for (idx = 2; idx < body.position(); idx++) {
                    config[idx - 2] = body.get(idx);
                }

                connection.secondaryStream.setCodecData(config);
                return true;
            }

            offset += 1;
        }

        // Copies the payload out of the buffer so the stream keeps its own bytes.
        byte[] audioBuffer = new byte[body.position() - offset];
        for (int i = offset; i < body.position(); i++) {
            audioBuffer[i - offset] = body.get(i);
        }

        switch (flvSoundFormat) {
            case 2: // mp3
                // Audio has no composition offset, so 0 is passed.
                connection.secondaryStream.onMp3Frame(ts, 0, audioBuffer);
                break;
            case 10: // aac
                connection.secondaryStream.onAacFrame(ts, 0, audioBuffer);
                break;
            default:
                break;
        }

        return true;
    }
}
