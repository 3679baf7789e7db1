/*
 * Stand-in for media3's OggPageHeader: finds and parses the header of an Ogg page (RFC 3533) by
 * peeking, leaving the input where the page starts.
 */
package androidx.media3.extractor.ogg;

import androidx.media3.common.ParserException;
import androidx.media3.extractor.ExtractorInput;

import java.io.EOFException;

public final class OggPageHeader {
    private static final int EMPTY_PAGE_HEADER_SIZE = 27;

    public int type;
    public int pageSegmentCount;
    public int headerSize;
    public final int[] laces = new int[255];
    private final byte[] scratch = new byte[255];

    /** Skips to the next "OggS" capture pattern, within {@code limit} when it is not -1. */
    public boolean skipToNextPage(ExtractorInput input, long limit) throws ParserException, EOFException {
        input.resetPeekPosition();
        while (limit == -1 || input.getPosition() + 4 <= limit) {
            if (!input.peekFully(scratch, 0, 4, true)) return false;
            input.resetPeekPosition();
            if (scratch[0] == 'O' && scratch[1] == 'g' && scratch[2] == 'g' && scratch[3] == 'S') return true;
            try {
                input.skipFully(1);
            } catch (EOFException e) {
                return false;
            }
        }
        return false;
    }

    /** Peeks the page header and its lacing values; a bad header is false when quiet, else an error. */
    public boolean populate(ExtractorInput input, boolean quiet) throws ParserException, EOFException {
        input.resetPeekPosition();
        if (!input.peekFully(scratch, 0, EMPTY_PAGE_HEADER_SIZE, true)
                || scratch[0] != 'O' || scratch[1] != 'g' || scratch[2] != 'g' || scratch[3] != 'S'
                || scratch[4] != 0) {
            if (quiet) return false;
            throw new ParserException("not an Ogg page header");
        }
        type = scratch[5] & 0xFF;
        pageSegmentCount = scratch[26] & 0xFF;
        headerSize = EMPTY_PAGE_HEADER_SIZE + pageSegmentCount;
        if (!input.peekFully(scratch, 0, pageSegmentCount, true)) {
            if (quiet) return false;
            throw new ParserException("truncated Ogg segment table");
        }
        for (int i = 0; i < pageSegmentCount; i++) laces[i] = scratch[i] & 0xFF;
        input.resetPeekPosition();
        return true;
    }
}
