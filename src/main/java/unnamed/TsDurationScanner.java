/*
 * Works out the span between the first and last time values found for the given timestampPid,
 * scanning a bounded window at each end of the input. read is called repeatedly: it scans the end,
 * then the start, then stores the adjusted difference. Whenever the input is in the wrong place,
 * it sets seekPositionHolder.a and returns 1 so the caller can reposition and call again. Every
 * ending path runs finishRead.
 */
package unnamed;

import java.io.IOException;

public final class TsDurationScanner {

    public final int scanSize;
    public final d43 timestampAdjuster;
    public final x02 buffer;
    public boolean startFound;
    public long startTimeUs;
    public boolean endFound;
    public long endTimeUs;
    public long durationUs;
    public boolean finished;

    public TsDurationScanner(int i) {
        this.scanSize = i;
        this.timestampAdjuster = new d43(0L);
        // This value marks a time not found or not yet computed; read checks for it after each
        // scan.
        this.startTimeUs = -9223372036854775807L;
        this.endTimeUs = -9223372036854775807L;
        this.durationUs = -9223372036854775807L;
        this.buffer = new x02();
    }

    public long getDurationUs() {
        return this.durationUs;
    }

    public d43 getTimestampAdjuster() {
        return this.timestampAdjuster;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public int read(uq0 input, x42 seekPositionHolder, int timestampPid) throws IOException {
        // A non-positive pid ends the scan at once, and durationUs keeps the marker.
        if (timestampPid <= 0) {
            return finishRead(input);
        }
        if (!this.endFound) {
            return readEnd(input, seekPositionHolder, timestampPid);
        }
        // If the end scan found nothing, the start window is never read.
        if (this.endTimeUs == -9223372036854775807L) {
            return finishRead(input);
        }
        if (!this.startFound) {
            return readStart(input, seekPositionHolder, timestampPid);
        }
        long j = this.startTimeUs;
        if (j == -9223372036854775807L) {
            return finishRead(input);
        }
        long startUs = this.timestampAdjuster.b(j);
        // Start passes through b and end through c before subtracting: if b gives 1,000,000 and c
        // gives 61,000,000, durationUs becomes 60,000,000.
        this.durationUs = this.timestampAdjuster.c(this.endTimeUs) - startUs;
        return finishRead(input);
    }

    public final int readStart(uq0 extractorInput, x42 positionHolder, int i) throws IOException {
        int bytesToRead = (int) Math.min(this.scanSize, extractorInput.b());
        long position = extractorInput.getPosition();
        long j = 0;
        // The start window always begins at offset 0; from anywhere else the call asks for a seek
        // there and reads on the next call.
        if (position != j) {
            positionHolder.a = j;
            return 1;
        }
        this.buffer.X(bytesToRead);
        extractorInput.q();
        extractorInput.u(this.buffer.f(), 0, bytesToRead);
        this.startTimeUs = findStartTime(this.buffer, i);
        this.startFound = true;
        return 0;
    }

    public final long findStartTime(x02 packetBuffer, int timestampPid) {
        int position = packetBuffer.g();
        int limit = packetBuffer.j();
        for (int i = position; i < limit; i++) {
            // Only offsets holding byte 71 are tried, and the first usable value found scanning
            // forward wins.
            if (packetBuffer.f()[i] == 71) {
                long pcrValue = e73.c(packetBuffer, i, timestampPid);
                if (pcrValue != -9223372036854775807L) {
                    return pcrValue;
                }
            }
        }
        return -9223372036854775807L;
    }

    public final int readEnd(uq0 input, x42 seekPositionHolder, int timestampPid) throws IOException {
        long length = input.b();
        int bytesToRead = (int) Math.min(this.scanSize, length);
        // The end window is the last bytes of the input: a length of 10,000 and a scanSize of
        // 4,000 give a seek target of 6,000, and an input shorter than scanSize is read whole from
        // 0.
        long j = length - bytesToRead;
        if (input.getPosition() != j) {
            seekPositionHolder.a = j;
            return 1;
        }
        this.buffer.X(bytesToRead);
        input.q();
        input.u(this.buffer.f(), 0, bytesToRead);
        this.endTimeUs = findEndTime(this.buffer, timestampPid);
        this.endFound = true;
        return 0;
    }

    public final long findEndTime(x02 packetBuffer, int timestampPid) {
        int position = packetBuffer.g();
        int limit = packetBuffer.j();
        // Scans backward from 188 bytes before the limit, so the last usable value wins; fewer
        // than 188 bytes past position leave the loop unrun and return the marker.
        for (int i = limit - 188; i >= position; i--) {
            if (e73.b(packetBuffer.f(), position, limit, i)) {
                long pcrValue = e73.c(packetBuffer, i, timestampPid);
                if (pcrValue != -9223372036854775807L) {
                    return pcrValue;
                }
            }
        }
        return -9223372036854775807L;
    }

    public final int finishRead(uq0 input) {
        this.buffer.Y(jb3.f);
        this.finished = true;
        input.q();
        return 0;
    }
}
