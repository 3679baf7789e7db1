/*
 * Serves two roles, chosen by the constructor. Built with five connection values, it acts as a
 * DataSource.Factory that hands its stored string, ports, flag and processor to a
 * DefaultHttpDataSource. Built with kind 2, populate reads pages into the OggPageHeader in srcIp,
 * calculatePacketSize sums laces, and packet bytes collect in the ParsableByteArray in dstIp. In
 * that role srcPort is the next segment index, dstPort is the segment count from the last sum, and
 * udp marks a finished packet.
 */
package com.talvodor.talvodor;

import androidx.emoji2.text.EmojiProcessor;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ogg.OggPageHeader;

import com.google.common.base.Preconditions;

import java.io.EOFException;

public final class OwnerQuery implements DataSource.Factory {
    public final Object dstIp;
    public boolean udp;
    public Object srcIp;
    public int srcPort;
    public int dstPort;

    /**
     * Kind 2 sets up packet reassembly with srcPort at -1, so the first populate call reads a page
     * header. Every other kind sets up the factory defaults, with both ports at 8000.
     */
    public OwnerQuery(int kind) {
        switch (kind) {
            default:
                this.dstIp = new EmojiProcessor(17);
                this.srcPort = 8000;
                this.dstPort = 8000;
                return;
            case 2:
                this.srcIp = new OggPageHeader();
                this.dstIp = new ParsableByteArray(new byte[65025], 0);
                this.srcPort = -1;
                return;
        }
    }

    /** Sums the laces of one packet starting at segment {@code start}; dstPort receives the segment count read. */
    public int calculatePacketSize(int start) {
        // Laces are summed until one is below 255 or the page's segments run out. For example,
        // laces 255, 255, 10 from segment 0 give 520, and dstPort ends at 3. When a run of 255
        // laces reaches the end of the page, the packet continues on the next page.
        this.dstPort = 0;
        int size = 0;
        int lace;
        do {
            int count = this.dstPort;
            int index = start + count;
            if (index >= ((OggPageHeader) this.srcIp).pageSegmentCount) {
                break;
            }
            int[] laces = ((OggPageHeader) this.srcIp).laces;
            this.dstPort = count + 1;
            lace = laces[index];
            size += lace;
        } while (lace == 255);
        return size;
    }

    public OwnerQuery(boolean udp, String srcIp, int srcPort, String dstIp, int dstPort) {
        // The getClass calls make a null srcIp or dstIp fail here with a NullPointerException.
        srcIp.getClass();
        dstIp.getClass();
        this.udp = udp;
        this.srcIp = srcIp;
        this.srcPort = srcPort;
        this.dstIp = dstIp;
        this.dstPort = dstPort;
    }

    public DataSource createDataSource() {
        return new DefaultHttpDataSource(
                (String) this.srcIp,
                this.srcPort,
                this.dstPort,
                this.udp,
                (EmojiProcessor) this.dstIp);
    }

    /**
     * Returns true once a whole packet is in the dstIp buffer, even if its data spans several
     * pages. Returns false when no next page is found or a skip or read hits end of input.
     */
    public boolean populate(ExtractorInput input)
            throws ParserException, EOFException {
        boolean complete = false;
        OggPageHeader pageHeader = (OggPageHeader) this.srcIp;
        ParsableByteArray packet = (ParsableByteArray) this.dstIp;
        Preconditions.checkState(input != null);
        // A packet finished on the previous call is discarded here, so the caller must consume the
        // buffer before calling again.
        if (this.udp) {
            this.udp = false;
            packet.reset(0);
        }
        // srcPort holds the current segment index, -1 when a new page must be read.
        while (!this.udp) {
            if (this.srcPort < 0) {
                if (!pageHeader.skipToNextPage(input, -1L)
                        || !pageHeader.populate(input, true)) {
                    return false;
                }
                int skipSize = pageHeader.headerSize;
                int firstSegment = 0;
                // This is a continuation page, but the buffer is empty, so the start of the packet
                // was never read. Its remaining segments are skipped along with the header.
                if ((pageHeader.type & 1) == 1 && packet.limit == 0) {
                    skipSize += calculatePacketSize(0);
                    firstSegment = this.dstPort;
                }
                try {
                    input.skipFully(skipSize);
                    this.srcPort = firstSegment;
                } catch (EOFException e) {
                    return false;
                }
            }
            int packetSize = calculatePacketSize(this.srcPort);
            int nextSegment = this.srcPort + this.dstPort;
            if (packetSize > 0) {
                packet.ensureCapacity(packet.limit + packetSize);
                try {
                    input.readFully(
                            packet.data, packet.limit, packetSize);
                } catch (EOFException unused) {
                    return false;
                }
                packet.setLimit(packet.limit + packetSize);
                // The packet is complete when the last lace read is below 255. A zero-size result
                // skips this check and leaves the packet unfinished.
                if (pageHeader.laces[nextSegment - 1] != 255) {
                    complete = true;
                }
                this.udp = complete;
            }
            // Reaching the last segment sets -1, so the loop reads a fresh page header next.
            if (nextSegment == pageHeader.pageSegmentCount) {
                nextSegment = -1;
            }
            this.srcPort = nextSegment;
        }
        return true;
    }
}
