package com.gluonhq.impl.cloudlink.client.data.function;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * InputStream that writes bytes to a cache asynchronously.
 */
public class CachingInputStream extends InputStream {

    private static final Logger LOGGER = Logger.getLogger(CachingInputStream.class.getName());

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger(0);
    /**
     * One shared single-thread pool serves every instance, so cache writes from all streams run
     * one at a time in the order they were submitted. The daemon threads do not keep the JVM
     * alive.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(1, (runnable) -> {
        final Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setName("CachingInputStream-" + THREAD_NUMBER.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    });

    private final InputStream in;
    /**
     * The writer task sets this to null once the cache has been closed, after the final chunk or a
     * failed write. From then on, reads pass straight through without buffering.
     */
    private volatile OutputStream cache;

    private final int bufferSize;
    private final ByteArrayOutputStream buffer;

    /**
     * Creates a new instance of {@link CachingInputStream}.
     * @param in the data to be read
     * @param cache the cache to be written
     */
    public CachingInputStream(final InputStream in, final OutputStream cache) {
        this(in, cache, 4096);
    }

    /**
     * Creates a new instance of {@link CachingInputStream}.
     * @param in the data to be read
     * @param cache the cache to be written
     * @param bufferSize size for internal buffer, defaults to 4096 bytes
     */
    public CachingInputStream(final InputStream in, final OutputStream cache, final int bufferSize) {
        this.in = in;
        this.cache = cache;
        this.bufferSize = bufferSize;
        // Bytes collect here until bufferSize is reached, so the cache receives chunks of 4096
        // bytes each by default.
        this.buffer = new ByteArrayOutputStream(bufferSize);
    }

    @Override
    public int read() throws IOException {
        // Only the single-byte read is overridden. The bulk reads inherited from InputStream call
        // it once per byte, so every byte reaches the buffer.
        final int read = in.read();

        if (cache == null) {
            // cache error or closed
            return read;
        }

        if (read != -1) {
            buffer.write(read);

            if (buffer.size() == bufferSize) {
                // Buffer filled; write that to cache
                writeBuffer(false);
            }
        } else {
            // End of data
            writeBuffer(true);
        }

        return read;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        // Draining the rest of the source before closing means the cache still gets the whole body
        // when the caller stops reading early.
        try {
            if (cache != null) {
                //noinspection StatementWithEmptyBody
                while (read() != -1) {
                    // Read till end of stream
                }
            }

            in.close();
        } finally {
            writeBuffer(true);

            try {
                buffer.close();
            } catch (IOException e) {
                // no-op
            }
        }
    }

    private void writeBuffer(boolean isFinal) {
        // toByteArray copies the buffer, so the queued task keeps its own bytes while the buffer
        // is reset and refilled.
        executorService.submit(writeBytes(buffer.toByteArray(), isFinal));
        buffer.reset();
    }

    private Runnable writeBytes(final byte[] bytes, final boolean isFinal) {
        return new Runnable() {
            @Override
            public void run() {
                boolean withException = false;
                // Tasks run one at a time, so a null here means an earlier final or failed task
                // already closed the cache; a repeated final chunk from close() then does nothing.
                if (cache == null) {
                    return;
                }

                try {
                    // Write buffered bytes to stream.
                    cache.write(bytes);
                } catch (IOException e) {
                    LOGGER.log(Level.INFO, "Failed to write cache.", e);
                    withException = true;
                } finally {
                    if (isFinal || withException) {
                        // Close cache stream if final or exception.
                        try {
                            /*
                            NOTE: If reusing the OutputStream for writing, remove close.
                            Also add a cache.flush() after write() to confirm writing.
                             */
                            cache.close();
                        } catch (IOException e) {
                            // no-op
                        }

                        cache = null;
                    }
                }
            }
        };
    }
}
