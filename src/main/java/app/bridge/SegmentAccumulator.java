package app.bridge;

import java.util.ArrayList;

public final class SegmentAccumulator {
  public MediaSegment first;

  public final ArrayList entries = new ArrayList();

  /**
   * Sorts a copy of the entries and sums the sizes of all but the first one.
   */
  public final long totalDurationAfterFirst() {
    // Sorts a copy so the order of entries is left as it is.
    ArrayList orderedDownloadedChunk = new ArrayList(this.entries);
    orderedDownloadedChunk.sort(new sorting.KindComparator(10));

    long totalLength = 0L;
    // Starts at 1 to skip the first entry after sorting; with zero or one entry the result is 0.
    for (int chunkId = 1; chunkId < orderedDownloadedChunk.size(); chunkId++) {
      totalLength += ((MediaSegment)orderedDownloadedChunk.get(chunkId)).sizeBytes;
    }
    return totalLength;
  }

}
