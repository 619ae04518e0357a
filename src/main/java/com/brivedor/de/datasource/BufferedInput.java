/*
 * Adds lookahead to a wrapped stream. tryReadFully and readFully fill the shared buffer up to
 * bufferPos and copy out the newest len bytes without consuming them. read() and read(byte[]) then
 * hand out buffered bytes from index 0 and shift the rest down, and go to the stream only once the
 * buffer is empty. Each read checks the thread's interrupt flag first; the public read methods
 * restore the flag and throw InterruptedIOException.
 */
package com.brivedor.de.datasource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;

// Wraps a stream; bytes pulled in by tryReadFully stay buffered and are handed out first by read().
class BufferedInput extends InputStream
{
    private final InputStream inputStream;
    /**
     * Holds bufferCount bytes from index 0; the first bufferPos of them were already copied out by
     * tryReadFully since the last consume.
     */
    private byte[] buffer = new byte[8192];
    /**
     * Counts bytes handed out by the two read methods; bytes only copied by tryReadFully are not
     * counted.
     */
    private long position;
    private int bufferPos;
    private int bufferCount;

    
    BufferedInput(InputStream inputStream)
    {
        this( inputStream, 0L, -1L );
    }

    
    private BufferedInput(InputStream inputStream, long startAt, long stopAt)
    {
        this.inputStream = inputStream;
        position = startAt;
    }

    
    private int takeBufferedByte()
    {
        if( bufferCount == 0 )
            return -1;
        int b = buffer[0] & 0xFF;
        consume( 1 );
        return b;
    }

    
    /**
     * Reads up to len - total bytes into b at off + total and returns the new total. At end of
     * stream it returns -1 only when nothing was read yet and fillFully is set; otherwise it
     * throws EOFException.
     */
    private int fillBuffer(byte[] b, int off, final int len, int total, final boolean fillFully) throws InterruptedException, IOException
    {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        final int read = inputStream.read( b, off + total, len - total );
        if( read == -1 )
        {
            if( total == 0 && fillFully )
                return -1;
            throw new EOFException();
        }
        total += read;
        return total;
    }

    
    private void advancePosition(final int r)
    {
        if( r != -1 ) position += r;
    }

    private boolean ensureBuffered(final int len, final boolean truncateEnd) throws IOException, InterruptedException
    {
        ensureCapacity( len );

        // Bytes already buffered past bufferPos are reused: with bufferCount 3, bufferPos 0 and
        // len 4, total starts at 3, bufferCount becomes 4 and one byte is read from the stream
        // into index 3.
        int total = Math.min( bufferCount - bufferPos, len );

        bufferCount += len - total;

        do
        {
            if( total >= len )
            {
                bufferPos += len;
                return true;
            }
            int read = fillBuffer( buffer, bufferPos, len, total, truncateEnd );
            if( read == -1 )
            {
                // Nothing was filled, so the count raised above goes back.
                bufferCount -= len - total;
                return false;
            }
            total = read;
        } while( true );
    }

    private int readUnbuffered() throws InterruptedException, IOException
    {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        return inputStream.read();
    }

    private int drainBuffer(byte[] b, final int off, final int len)
    {
        if( bufferCount == 0 )
        {
            return 0;
        }
        final int chunk = Math.min( bufferCount, len );
        System.arraycopy( buffer, 0, b, off, chunk );
        consume( chunk );
        return chunk;
    }

    
    private void ensureCapacity(final int len)
    {
        final int desired = bufferPos + len;
        if( desired > buffer.length )
        {
            buffer = Arrays.copyOf( buffer, Math.max( buffer.length * 2, desired ) );
        }
    }

    
    private void consume(final int len)
    {
        bufferCount -= len;
        // Resetting the lookahead mark makes the next tryReadFully see the leftover bytes again
        // before it reads new ones.
        bufferPos = 0;
        System.arraycopy( buffer, len, buffer, 0, bufferCount );
    }

    
    void readFully(byte[] b, final int off, final int len) throws IOException, InterruptedException
    {
        tryReadFully( b, off, len, false );
    }

    
    boolean tryReadFully(byte[] b, final int off, final int len, final boolean truncateEnd) throws IOException, InterruptedException
    {
        if( !ensureBuffered( len, truncateEnd ) )
            return false;
        // The requested bytes are the last len bytes before bufferPos.
        System.arraycopy( buffer, bufferPos - len, b, off, len );
        return true;
    }

    
    @Override
    public int read() throws IOException
    {
        int ret = takeBufferedByte();
        if( ret == -1 )
        {
            try {
                ret = readUnbuffered();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
        advancePosition( ret );
        return ret;
    }

    
    @Override
    public int read(byte[] b, final int off, final int len) throws IOException
    {
        int ret = drainBuffer( b, off, len );
        // The stream is read, directly into b, only when the buffer is empty, so one call never
        // mixes buffered and fresh bytes.
        if( ret == 0 )
        {
            try {
                ret = fillBuffer( b, off, len, 0, true );
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
        advancePosition( ret );
        return ret;
    }

}
