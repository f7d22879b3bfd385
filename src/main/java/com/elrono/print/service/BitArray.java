/*
 * Packs a monochrome image one bit per pixel, row after row with no padding between rows, most
 * significant bit first within each byte. Pixels are set through setBit. copy then writes width
 * and height as little-endian ints, followed by the packed bytes. getData and the copy constructor
 * each work on their own copy of the byte array.
 */
package com.elrono.print.service;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitArray {
    
    private static String LOG_TAG = "BitArray";
    
    private int size = 0;
    private byte[] data = null;
    private int width = 0;
    private int height = 0;
    // Bit masks, most significant bit first
    protected byte[] mask = {(byte)0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, (byte)0x01};
    
    
    protected BitArray (int w, int h)
    {
        // Rounds up to whole bytes: a 10x3 image has 30 bits, and 30/8 = 3 remainder 6, so it
        // takes 4 bytes.
        size = (w*h)%8 == 0 ? (w*h) / 8 : (w*h) / 8 + 1;
        Logger.d(LOG_TAG,"Creating BitArray of size: " + size);
        
        data = new byte[size];
        width = w;
        height = h;
    }
    
    protected BitArray (BitArray src)
    {
        data = new byte[src.size];
        size = src.size;
        Logger.d(LOG_TAG,"Creating BitArray of size: " + size);
        
        System.arraycopy(src.data, 0, data, 0, src.size);
        
        width = src.width;
        height = src.height;
        
    }
    
    protected int getSize()
    {
        return size;
    }
    
    protected byte [] getData()
    {
        byte[] buf = new byte[size];
        System.arraycopy(data, 0, buf, 0, size);
        return buf;
    }
    
    protected boolean getBit(int x, int y)
    {
        // The bit index is y*width+x, so for width 10, pixel (3,2) is bit 23, which is byte 2,
        // offset 7, mask 0x01. x must be below width and y below height, or the index lands on
        // another pixel or past the array.
        int nbyte = ((width * y) + x) / 8;
        int bitOffset = ((width * y) + x) % 8;
        
        return ((data[nbyte] & mask[bitOffset]) != 0);
    }
    
    void setBit (int x, int y, boolean pixel)
    {
        int nbyte = ((width * y) + x) / 8;
        int bitOffset = ((width * y) + x) % 8;
        
        if (pixel)
            data[nbyte] |= mask[bitOffset];
        else
            data[nbyte] &= ~mask[bitOffset];
    }
    
    int copy (byte[] buf)
    {
        Logger.d(LOG_TAG,"Copying " + size + " bytes into buf of " + (buf != null ? buf.length : 0));
        
        if (buf != null)
        {
            // Copy in the height & width data
            Logger.d(LOG_TAG,"Creating ints");
            ByteBuffer ints = ByteBuffer.wrap(buf, 0, 8);
            ints.order(ByteOrder.LITTLE_ENDIAN);
            ints.putInt(width);
            ints.putInt(height);
            
            System.arraycopy(data, 0, buf, 8, size);
        }
        
        // A null buf writes nothing but still returns size+8, the byte count a full copy needs; a
        // non-null buf shorter than that throws.
        return (size + 8);
    }
    
}
