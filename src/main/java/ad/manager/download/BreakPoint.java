/*
 * Stores and restores one job's resume position as a one-line text record: writeFile saves it and
 * readFile parses it back, so the record "1024 2048" becomes index 1024 with 2048 bytes left.
 */
package ad.manager.download;

import java.io.File;
import java.io.IOException;

/**
 * The range one job has left: the offset of its next byte and how many bytes remain. It is saved
 * as "index remaining" in the job's record file.
 */
class BreakPoint {

    /**
     * volatile so values written on one thread are seen by another thread that reads or saves
     * them.
     */
    volatile long index;
    volatile long remaining;

    BreakPoint(long index, long remaining) {
        this.index = index;
        this.remaining = remaining;
    }

    void writeFile(File file) {
        try {
            FileUtils.write(file, index + " " + remaining);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the record is missing or can't be read.
     */
    static BreakPoint readFile(String path) {
        try {
            String[] values = FileUtils.readString(new File(path)).split(" ");
            return new BreakPoint(Long.parseLong(values[0]), Long.parseLong(values[1]));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
