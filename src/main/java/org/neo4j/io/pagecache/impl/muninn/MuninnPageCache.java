/*
 * Caches pages of mapped files in a fixed pool of off-heap frames and lends them to cursors. A
 * cursor calls pin to get a frame. On a miss, pin loads the page into a frame taken from the free
 * list or won by the clock. The cursor then works under the frame's lock word and calls unpin when
 * done. Writers use writeLock and writeUnlock, and readers take readStamp and check it with
 * validateReadStamp. Flushing and eviction write a dirty page back only when the file's bouncer
 * agrees, while truncate and close drop pages without writing them.
 */
package org.neo4j.io.pagecache.impl.muninn;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.OpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLongArray;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.io.pagecache.IOController;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.segment.FileSegmentTracker;
import sun.misc.Unsafe;

/**
 * Page cache over a fixed number of off-heap page frames of 8192 bytes. Translation, pinning, page faults and
 * eviction run under the cache's monitor; a pinned frame is never evicted. Each frame has a lock word: the count of
 * write cursors on it, a flush flag, a dirty flag and a sequence that a leaving writer bumps, so that optimistic
 * readers can tell that the page changed under them.
 */
public final class MuninnPageCache implements PageCache {
    static final Unsafe UNSAFE = unsafe();
    static final int PAGE_SIZE = 8192;

    /**
     * Lock word layout: bits 0 to 15 count writers, bit 16 is the flush flag and bit 17 the dirty
     * flag. The sequence counts from bit 18 up, so adding SEQUENCE_UNIT raises it by one.
     */
    private static final long WRITERS_MASK = 0xFFFF;
    private static final long FLUSH_FLAG = 1L << 16;
    private static final long DIRTY_FLAG = 1L << 17;
    private static final long SEQUENCE_UNIT = 1L << 18;
    /** The part of a lock word that an optimistic read checks: the writers and the sequence. */
    private static final long READ_STAMP_MASK = ~(FLUSH_FLAG | DIRTY_FLAG);

    private final int maxPages;
    /** Frames, then the zeroed scratch page of cursors not on a page, then one metadata record per frame and scratch. */
    private final long memory;
    private final long metadata;
    private final MuninnPagedFile[] frameFiles;
    private final int[] pinCounts;
    private final boolean[] referenced;
    private final AtomicLongArray lockWords;
    /**
     * Frames that hold no page. They are used before the clock runs and are all listed at
     * construction.
     */
    private final ArrayDeque<Integer> freeFrames = new ArrayDeque<>();
    private final List<MuninnPagedFile> mappedFiles = new ArrayList<>();
    private int clockHand;
    private boolean closed;

    public MuninnPageCache(int maxPages) {
        this.maxPages = maxPages;
        // One extra frame and one extra metadata record serve as the scratch page. With maxPages 4
        // that is 5 * 8192 = 40960 frame bytes plus 5 * 16 = 80 metadata bytes, in a single
        // allocation.
        long frameBytes = (long) (maxPages + 1) * PAGE_SIZE;
        long metadataBytes = (long) (maxPages + 1) * PageMetadata.SIZE;
        this.memory = UNSAFE.allocateMemory(frameBytes + metadataBytes);
        UNSAFE.setMemory(memory, frameBytes + metadataBytes, (byte) 0);
        this.metadata = memory + frameBytes;
        // The scratch record gets file page id -1, so it names no page of any file.
        PageMetadata.assign(scratchPageRef(), -1);
        this.frameFiles = new MuninnPagedFile[maxPages];
        this.pinCounts = new int[maxPages];
        this.referenced = new boolean[maxPages];
        this.lockWords = new AtomicLongArray(maxPages);
        for (int frame = 0; frame < maxPages; frame++) {
            freeFrames.add(frame);
        }
    }

    @Override
    public PagedFile map(
            StoreFile file,
            int pageSize,
            String databaseName,
            ImmutableSet<OpenOption> openOptions,
            IOController ioController,
            EvictionBouncer evictionBouncer,
            VersionStorage versionStorage,
            FileSegmentTracker fileSegmentTracker)
            throws IOException {
        if (pageSize != PAGE_SIZE) {
            throw new IllegalArgumentException(
                    "Cannot map " + file.path() + " with page size " + pageSize + ", the page size is " + PAGE_SIZE);
        }
        var pagedFile = new MuninnPagedFile(this, file.path(), PAGE_SIZE, openOptions, evictionBouncer, versionStorage);
        synchronized (this) {
            mappedFiles.add(pagedFile);
        }
        return pagedFile;
    }

    @Override
    public int pageSize() {
        return PAGE_SIZE;
    }

    /** Unmaps the files still mapped, without flushing them, and frees the memory. */
    @Override
    public void close() {
        List<MuninnPagedFile> files;
        // Sets the closed flag and copies the mapped list under the monitor. Each file's close
        // calls unmapped, which removes the file from mappedFiles, so looping over the live list
        // would change it underneath.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            files = new ArrayList<>(mappedFiles);
        }
        files.forEach(MuninnPagedFile::close);
        UNSAFE.freeMemory(memory);
    }

    long frameAddress(int frame) {
        return memory + (long) frame * PAGE_SIZE;
    }

    /**
     * Record n sits at metadata + n * 16. This address is the page reference that PageMetadata and
     * the eviction bouncer receive.
     */
    long pageRef(int frame) {
        return metadata + (long) frame * PageMetadata.SIZE;
    }

    long scratchPointer() {
        return frameAddress(maxPages);
    }

    long scratchPageRef() {
        return pageRef(maxPages);
    }

    /** Pins the page, loading it into a frame first when it is not cached, and returns the frame. */
    synchronized int pin(MuninnPagedFile file, long pageId) throws IOException {
        // A hit only adds a pin. A miss takes a frame and reads the page into it, and only then
        // records the frame in the file's table. A failed read therefore leaves no table entry and
        // returns the frame to the free list.
        Integer frame = file.frames.get(pageId);
        if (frame == null) {
            frame = freeFrame();
            try {
                file.read(pageId, frameAddress(frame));
            } catch (IOException e) {
                freeFrames.push(frame);
                throw e;
            }
            // Assigning also resets the horizon to 0, so nothing from the frame's previous page
            // carries over.
            PageMetadata.assign(pageRef(frame), pageId);
            frameFiles[frame] = file;
            file.frames.put(pageId, frame);
        }
        pinCounts[frame]++;
        referenced[frame] = true;
        return frame;
    }

    /** Pins the page only if it is cached; returns -1 otherwise. */
    synchronized int pinIfCached(MuninnPagedFile file, long pageId) {
        Integer frame = file.frames.get(pageId);
        if (frame == null) {
            return -1;
        }
        pinCounts[frame]++;
        return frame;
    }

    synchronized void unpin(int frame) {
        pinCounts[frame]--;
    }

    private int freeFrame() throws IOException {
        if (!freeFrames.isEmpty()) {
            return freeFrames.pop();
        }
        // Clock: a referenced frame gets a second chance, and so does one whose bouncer holds it back; a pinned one
        // is passed over.
        for (int step = 0; step < 3 * maxPages; step++) {
            int frame = clockHand;
            clockHand = (clockHand + 1) % maxPages;
            if (pinCounts[frame] == 0) {
                if (!referenced[frame] && evict(frame)) {
                    return frame;
                }
                // Clearing the mark here also covers a frame the bouncer kept, so that frame is
                // tried again on the next turn.
                referenced[frame] = false;
            }
        }
        throw new IOException("Cannot evict a page: all " + maxPages + " pages of the page cache are pinned.");
    }

    /** A dirty page is written back only if its file's bouncer agrees, and is kept in its frame otherwise. */
    private boolean evict(int frame) throws IOException {
        MuninnPagedFile file = frameFiles[frame];
        long pageId = PageMetadata.getFilePageId(pageRef(frame));
        if ((lockWords.get(frame) & DIRTY_FLAG) != 0) {
            if (!file.evictionBouncer.allowPageFlush(pageRef(frame))) {
                return false;
            }
            file.write(pageId, frameAddress(frame));
        }
        // The dirty flag is cleared whether or not a write happened, so the frame's next page
        // starts clean.
        lockWords.getAndUpdate(frame, word -> word & ~DIRTY_FLAG);
        // A frame dropped by truncate or close while pinned is no longer in its file's table.
        file.frames.remove(pageId, frame);
        frameFiles[frame] = null;
        return true;
    }

    /** Drops the cached pages of the file from {@code fromPageId} on, unwritten. */
    synchronized void dropPages(MuninnPagedFile file, long fromPageId) {
        var entries = file.frames.entrySet().iterator();
        while (entries.hasNext()) {
            var entry = entries.next();
            if (entry.getKey() >= fromPageId) {
                int frame = entry.getValue();
                entries.remove();
                // With the dirty flag cleared, the clock does not write the dropped page when it
                // later evicts a frame that was still pinned.
                lockWords.getAndUpdate(frame, word -> word & ~DIRTY_FLAG);
                // A pinned frame stays with its cursor until the clock evicts it.
                if (pinCounts[frame] == 0) {
                    frameFiles[frame] = null;
                    freeFrames.push(frame);
                }
            }
        }
    }

    synchronized void unmapped(MuninnPagedFile file) {
        mappedFiles.remove(file);
    }

    /** Enters the page as a writer, once no flush holds it, and marks it dirty. */
    void writeLock(int frame) {
        long word;
        // Spins while a flush holds the page. The compare-and-set adds one writer and sets the
        // dirty flag in a single step; it fails and retries if the word changed in between, for
        // example when a flush set its flag. Several writers may hold the page at once.
        while (((word = lockWords.get(frame)) & FLUSH_FLAG) != 0
                || !lockWords.compareAndSet(frame, word, (word + 1) | DIRTY_FLAG)) {
            Thread.onSpinWait();
        }
    }

    /** Leaves the page as a writer and bumps its sequence. */
    void writeUnlock(int frame) {
        // One atomic add removes a writer and raises the sequence. For example, a word of dirty
        // plus one writer, 0x20001, becomes 0x60000: dirty, sequence 1, no writers.
        lockWords.addAndGet(frame, SEQUENCE_UNIT - 1);
    }

    /**
     * The stamp leaves out the flush and dirty bits, so a flush does not force readers to retry.
     */
    long readStamp(int frame) {
        return lockWords.get(frame) & READ_STAMP_MASK;
    }

    /** True if no writer was on the page when the stamp was taken and none has been there since. */
    boolean validateReadStamp(int frame, long stamp) {
        // The fence orders the caller's page reads before the second read of the lock word. A
        // write that overlapped those reads then shows up as a changed sequence or writer count.
        UNSAFE.loadFence();
        return (stamp & WRITERS_MASK) == 0 && (lockWords.get(frame) & READ_STAMP_MASK) == stamp;
    }

    /** Writes the pinned page back if it is dirty and the bouncer agrees, keeping writers out meanwhile. */
    void flush(MuninnPagedFile file, int frame) throws IOException {
        long word;
        while (((word = lockWords.get(frame)) & (WRITERS_MASK | FLUSH_FLAG)) != 0
                || !lockWords.compareAndSet(frame, word, word | FLUSH_FLAG)) {
            Thread.onSpinWait();
        }
        boolean written = false;
        try {
            // Writers spin in writeLock while the flush flag is set, so the page cannot change
            // during the write.
            if ((word & DIRTY_FLAG) != 0 && file.evictionBouncer.allowPageFlush(pageRef(frame))) {
                file.write(PageMetadata.getFilePageId(pageRef(frame)), frameAddress(frame));
                written = true;
            }
        } finally {
            // Dirty is cleared only after a successful write, so a refused or failed write leaves
            // the page dirty. The flush flag is released in every case.
            long clear = written ? FLUSH_FLAG | DIRTY_FLAG : FLUSH_FLAG;
            lockWords.getAndUpdate(frame, w -> w & ~clear);
        }
    }

    private static Unsafe unsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new LinkageError("No access to sun.misc.Unsafe", e);
        }
    }
}
