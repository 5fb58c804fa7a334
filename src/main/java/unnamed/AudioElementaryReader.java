/*
 * Parses an audio elementary stream as a resumable state machine: it scans bytes for a sync word,
 * gathers a header whose layout depends on the classified header type, then forwards the frame's
 * bytes to the bound SampleSink and writes one metadata entry per completed frame. Progress lives
 * in fields (state, bytesRead, syncWindow), so consume can be fed input in chunks of any size and
 * continues where the last call stopped. bindTrack must run before consume, and packetStarted must
 * supply a time before the first frame completes.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Leitor de stream elementar de áudio: procura a palavra de sincronismo, lê o
 * cabeçalho conforme o tipo detectado e repassa as amostras ao SampleSink.
 */
public final class AudioElementaryReader implements ElementaryReader {

  private static final int STATE_FINDING_SYNC = 0;
  private static final int STATE_READING_HEADER = 1;
  private static final int STATE_READING_SYNCED_HEADER = 2;
  private static final int STATE_READING_FULL_SYNCED_HEADER = 3;
  private static final int STATE_READING_EXTENDED_HEADER_SIZE = 4;
  private static final int STATE_READING_EXTENDED_HEADER = 5;
  private static final int STATE_READING_SAMPLE = 6;

  /**
   * Holds the four sync bytes followed by the header being gathered; it must be at least as large
   * as any header size read into it.
   */
  public final ByteReader scratch;

  @Nullable public final String language;
  public final int channels;
  @Nullable public final String label;

  public int state;
  /**
   * bytesRead counts the bytes of the current frame, header included, and is not cleared between
   * the header and sample states.
   */
  public int syncWindow;
  public int bytesRead;

  /**
   * Time for the next frame: the sentinel stored by the constructor and reset until packetStarted
   * sets it, then advanced by frameDurationUs per completed frame.
   */
  public long timeUs;
  @NonNull public final AtomicInteger resetCount = new AtomicInteger();

  @Nullable public String trackId;
  @Nullable public SampleSink output;
  @Nullable public androidx.media3.common.a format;
  public int headerType;
  public int frameSize;
  public int pendingFrameSize = -1;
  public int pendingDataSize = -1;
  public long frameDurationUs;

  public AudioElementaryReader(
          @Nullable String language,
          int channelCount,
          int scratchSize,
          @Nullable String label) {
    this.scratch = new ByteReader(new byte[scratchSize]);
    this.state = STATE_FINDING_SYNC;
    this.timeUs = -9223372036854775807L;

    this.language = language;
    this.channels = channelCount;
    this.label = label;
  }

  @Override
  public void reset() {
    state = STATE_FINDING_SYNC;
    bytesRead = 0;
    syncWindow = 0;
    timeUs = -9223372036854775807L;

    resetCount.set(0);
  }

  @Override
  public void bindTrack(
          @NonNull TrackProvider trackProvider,
          @NonNull TrackIds.Generator idGenerator) {
    idGenerator.ensureGenerated();

    this.trackId = idGenerator.getFormatId();
    this.output = trackProvider.track(idGenerator.getTrackId(), 1);
  }

  @Override
  public void packetStarted(long packetTimeUs, int flags) {
    this.timeUs = packetTimeUs;
  }

  @Override
  public void packetFinished(boolean purgeEnabled) {
  }

  @Override
  public void consume(@NonNull ByteReader r) throws ParseFailure {
    // output is set only in bindTrack, so consume fails here until a track is bound.
    Checks.checkNotNull(this.output);

    while (r.bytesLeft() > 0) {
      switch (state) {
        case STATE_FINDING_SYNC:
          // Routing by header type: 3 or 4 read an extended size field first, 1 reads an 18-byte
          // header, and any other nonzero type reads a 7-byte short header followed by the full
          // one.
          if (findSyncWord(r)) {
            if (headerType != 3 && headerType != 4) {
              if (headerType == 1) {
                state = STATE_READING_HEADER;
                continue;
              }
              state = STATE_READING_SYNCED_HEADER;
              continue;
            }
            state = STATE_READING_EXTENDED_HEADER_SIZE;
          }
          break;
        case STATE_READING_HEADER:
          // bytesRead already counts the 4 sync bytes, so only 14 more are copied before the
          // 18-byte header is written to the sink.
          if (fillBuffer(r, scratch.data(), 18)) {
            prepareFormat();
            scratch.setPosition(0);
            output.write(scratch, 18);
            state = STATE_READING_SAMPLE;
          }
          break;
        case STATE_READING_SYNCED_HEADER:
          if (fillBuffer(r, scratch.data(), 7)) {
            pendingFrameSize = FrameParser.frameSizeFromShortHeader(scratch.data());
            state = STATE_READING_FULL_SYNCED_HEADER;
          }
          break;
        case STATE_READING_FULL_SYNCED_HEADER:
          if (fillBuffer(r, scratch.data(), pendingFrameSize)) {
            readFrameHeader();
            scratch.setPosition(0);
            output.write(scratch, pendingFrameSize);
            state = STATE_READING_SAMPLE;
          }
          break;
        case STATE_READING_EXTENDED_HEADER_SIZE:
          if (fillBuffer(r, scratch.data(), 6)) {
            // Example: if the size read is 5, bytesRead 6 is over by one, so the input moves back
            // 1 byte and the next state finds its 5-byte buffer already full.
            pendingDataSize = FrameParser.extendedSizeOf(scratch.data());
            // Devolve à entrada os bytes lidos além do cabeçalho.
            if (bytesRead > pendingDataSize) {
              int rewind = bytesRead - pendingDataSize;
              bytesRead -= rewind;
              r.setPosition(r.getPosition() - rewind);
            }
            state = STATE_READING_EXTENDED_HEADER;
          }
          break;
        case STATE_READING_EXTENDED_HEADER:
          if (fillBuffer(r, scratch.data(), pendingDataSize)) {
            readSyncedHeader();
            scratch.setPosition(0);
            output.write(scratch, pendingDataSize);
            state = STATE_READING_SAMPLE;
          }
          break;
        case STATE_READING_SAMPLE: {
          // bytesRead includes the header already written, so only the rest of the frame is
          // copied; frameSize 1000 after an 18-byte header takes 982 more bytes, possibly over
          // several calls.
          int remaining = Math.min(r.bytesLeft(), frameSize - bytesRead);
          output.write(r, remaining);
          bytesRead += remaining;
          if (bytesRead == frameSize) {
            // Fails if no packetStarted has set a time since the last reset.
            Checks.checkState(timeUs != -9223372036854775807L);
            // Header type 4 gets flag value 0 and every other type 1.
            output.writeMetadata(timeUs, headerType == 4 ? 0 : 1, frameSize, 0, null);
            timeUs += frameDurationUs;
            state = STATE_FINDING_SYNC;
          }
          break;
        }
        default:
          throw new IllegalStateException();
      }
    }
  }

  /**
   * Fills target across calls, with bytesRead as the fill level; size 7 with bytesRead 4 and 2
   * input bytes copies 2 and returns false, and the next call copies 1 and returns true.
   */
  private boolean fillBuffer(@NonNull ByteReader source, byte[] target, int size) {
    int remaining = Math.min(source.bytesLeft(), size - bytesRead);
    source.readBytes(target, bytesRead, remaining);
    bytesRead += remaining;
    return bytesRead == size;
  }

  /**
   * Builds and publishes the format only for the first 18-byte header; every such header then sets
   * frameSize and derives the frame duration from the sample count, scaled by a value of the
   * stored format and converted to microseconds.
   */
  public final void prepareFormat() {
    byte[] data = scratch.data();

    if (this.format == null) {
      androidx.media3.common.a built =
              FrameParser.buildFormat(data, this.trackId, this.language, this.channels, this.label, null);

      this.format = built;
      this.output.setFormat(built);
    }

    this.frameSize = FrameParser.frameSizeOf(data);

    int sampleCount = FrameParser.sampleCount(data);
    long durationNs = MathUtils.scaleDuration(sampleCount, this.format.H);
    this.frameDurationUs = TimeConversions.toMicros(durationNs);
  }

  public final void readFrameHeader() throws ParseFailure {
    FrameParser.FrameInfo info = FrameParser.parseHeader(scratch.data());
    outputFormatIfChanged(info);
    this.frameSize = info.frameSize;
    // An unset duration becomes 0, so the next frame keeps the same timestamp.
    this.frameDurationUs = info.durationUs != -9223372036854775807L ? info.durationUs : 0;
  }

  public final void readSyncedHeader() throws ParseFailure {
    FrameParser.FrameInfo info = FrameParser.parseSyncedHeader(scratch.data(), resetCount);

    // Only type 3 may change the format; type 4 headers still set size and duration.
    if (headerType == 3) {
      outputFormatIfChanged(info);
    }
    this.frameSize = info.frameSize;
    this.frameDurationUs = info.durationUs != -9223372036854775807L ? info.durationUs : 0;
  }

  /**
   * Shifts each byte into a 32-bit window until classify reports a nonzero type, so a sync word
   * split across consume calls is still found; the matched bytes are copied big-endian into
   * scratch for the header parsers, and bytesRead starts at 4.
   */
  public final boolean findSyncWord(@NonNull ByteReader r) {
    while (r.bytesLeft() > 0) {
      syncWindow <<= 8;
      syncWindow |= r.readUnsignedByte();
      headerType = FrameParser.classify(syncWindow);
      if (headerType != 0) {
        byte[] data = scratch.data();
        data[0] = (byte) ((syncWindow >> 24) & 0xFF);
        data[1] = (byte) ((syncWindow >> 16) & 0xFF);
        data[2] = (byte) ((syncWindow >> 8) & 0xFF);
        data[3] = (byte) (syncWindow & 0xFF);
        bytesRead = 4;
        syncWindow = 0;
        return true;
      }
    }
    return false;
  }

  /**
   * Returns early when either value holds its sentinel; otherwise rebuilds from the previous
   * format's builder, or a fresh one, and calls setFormat only when a value of info differs from
   * the matching field of the current format.
   */
  public final void outputFormatIfChanged(@NonNull FrameParser.FrameInfo info) {
    if (info.sampleRate == -2147483647 || info.channelCount == -1) {
      return;
    }

    androidx.media3.common.a current = this.format;
    boolean needsUpdate =
            current == null
                    || info.channelCount != current.G
                    || info.sampleRate != current.H
                    || !Objects.equals(info.mimeType, current.o);

    if (needsUpdate) {
      androidx.media3.common.a previous = this.format;
      androidx.media3.common.a.b builder =
              previous == null ? new androidx.media3.common.a.b() : previous.b();

      androidx.media3.common.a merged =
              builder
                      .j0(this.trackId)
                      .W(this.label)
                      .y0(info.mimeType)
                      .T(info.channelCount)
                      .z0(info.sampleRate)
                      .n0(this.language)
                      .w0(this.channels)
                      .P();

      this.format = merged;
      this.output.setFormat(merged);
    }
  }
}
