/*
 * Holds decoded bitmaps in a static table under random integer IDs and turns them into images of 1
 * bit per pixel. Images enter as a file path or as Base64 bytes. getBitsByGraphicID or getBits
 * then scales a bitmap, sets each pixel to black or white, and writes the result through BitArray
 * as an 8-byte width/height header plus packed bits. A null buffer returns only the size a buffer
 * needs.
 */
package com.elrono.print.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.util.Hashtable;
import java.util.Random;

public class GraphicDecode
{
    private static String LOG_TAG = "GraphicDecode";
    
    /**
     * Maps ID to bitmap. IDs fall in 1..99999 and 0 is never issued, so a 0 from the add methods
     * means decoding failed.
     */
    private static Hashtable<Integer, Bitmap> s_Graphics = new Hashtable<Integer, Bitmap>();
    
	private static Random s_Random = new Random();							// To generate random handle numbers    	
        
    public static int getBitsByGraphicID(int graphicID, boolean removeGraphicFromMemory, byte[] buf, int width, int height, int filter)
    {
        int iSize = 0;
        
        Logger.d(LOG_TAG, "GraphicDecode.getBitsByGraphicID Begins graphicID: " + graphicID + " width: " + width + " height: " + height);
        
        Bitmap origBitmap = s_Graphics.get(graphicID);
        
        if (origBitmap == null)
            Logger.d(LOG_TAG,"Cannot find the graphic with ID: " + graphicID);
        
        // A missing ID reaches getBits as null, which returns 0.
        iSize = getBits(origBitmap, buf, width, height, filter);
        
        if(removeGraphicFromMemory)
        {
            // The ID is removed even when buf was null, so a size query that asks for removal
            // leaves nothing for a later fetch.
            removeGraphic(graphicID);
        }
        
        return iSize;
    }
    
    public static int getBits(Bitmap origBitmap, byte[] buf, int width, int height, int filter) 
    {
        int tsize = 0;
        
        if(origBitmap != null)
        {
            // Zero width and height keep the bitmap's own size. When one side is zero it is
            // derived from the other to keep the aspect ratio: a 400x200 bitmap asked for width
            // 100 gets height 200*100/400 = 50.
            if (width == 0 && height == 0)
            {
                width = origBitmap.getWidth();
                height = origBitmap.getHeight();
            }
            else if (height == 0)
            {
                height = origBitmap.getHeight() * width / origBitmap.getWidth();
            }
            else if (width == 0)
            {
                width = origBitmap.getWidth() * height / origBitmap.getHeight();
            }
            
            Logger.d(LOG_TAG,"Adjusted dimensions are width: " + width + " height: " + height);
            
            // Same rounding as BitArray: 100x50 is 5000 bits, or 625 bytes, and the 8-byte header
            // makes 633.
            tsize = (width * height) % 8 == 0 ? (width * height) / 8 : (width * height) / 8 + 1;
            
            tsize += 8; // Add in our width & height data
            
            if (buf != null) 
            {

                try 
                {
                    int[] gLine = new int[width];
                    BitArray ba = new BitArray(width, height);
    
                    // Bit 0 of filter turns on filtering while scaling.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(origBitmap, width, height, ((filter & 0x1) > 0));
                    
                    // A bitmap still kept under its ID is left for the next fetch.
                    boolean origKept = s_Graphics.contains(origBitmap);
                    // createScaledBitmap can return the source itself when the size already
                    // matches. The original is recycled only when it is a separate object that is
                    // no longer in the table.
                    if (scaledBitmap != origBitmap && !origKept)
                    {
                        Logger.d(LOG_TAG,"Recycling origBitmap");
                        origBitmap.recycle();
                    }
                    
                    for (int h=0; h<height; h++) 
                    {
					    scaledBitmap.getPixels(gLine, 0, width, 0, h, width, 1);
    
					    for (int x = 0; x < width; x++) 
					    {
						    // A pixel prints black when its darkest channel is below 128.
						    ba.setBit(x, h, (intensity(gLine[x]) < 128));
					    }
                    }
                    
                    Logger.d(LOG_TAG,"Pixels Gotten & Recycling scaledBitmap");
                    
                    // Recycles the scaled copy, or the unscaled original once it has left the
                    // table; a bitmap still stored under its ID stays usable.
                    if (scaledBitmap != origBitmap || !origKept)
                        scaledBitmap.recycle();

                    ba.copy(buf);
                    Logger.d(LOG_TAG,"Pixels copied to buf");
    
                } 
                catch (Exception ex) 
                {
                    if(ex.getMessage() != null)
                        Logger.d(LOG_TAG, "GraphicDecode.getBits exception: " + ex.getMessage());
                    else
                        Logger.d(LOG_TAG, "GraphicDecode.getBits exception");
                    // Any failure, including a buf shorter than the returned size, reports 0
                    // bytes.
                    tsize = 0;
                }
            }
        }
        
        Logger.d(LOG_TAG,"Returning tsize:" + tsize);
        return tsize;
    }    
    
    public static int addGraphicFile(String aGraphicFilePath)
    {
        int id = 0;
        
        Bitmap bitmap = BitmapFactory.decodeFile(aGraphicFilePath);
        
        if(bitmap != null)
        {
            id = newGraphicID();
            s_Graphics.put(id, bitmap);
        }
        else
        {
            Logger.d(LOG_TAG, "addGraphicFile - Could not decode file name:" + aGraphicFilePath);
        }
        
        return id;
    }

    public static int addGraphicBase64(byte[] graphicBase64)
    {
        int id = 0;
        
        byte[] imageData = Base64.decode(graphicBase64,Base64.DEFAULT);
        
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        
        if(bitmap != null)
        {
            id = newGraphicID();
            s_Graphics.put(id, bitmap);
        }
        else
        {
            Logger.d(LOG_TAG, "addGraphicBase64 - Could not decode Base64 image data." );
        }
        return id;
    }

    public static void removeGraphic(int aGraphicID)
    {
      s_Graphics.remove(aGraphicID);
    }

    
    private static int newGraphicID() 
    {
        // Draws a number from 1..99999 and draws again whenever it matches a stored ID.
        int id = s_Random.nextInt(99999) + 1;
        if (s_Graphics.containsKey(id)) 
        {
            id = newGraphicID(); // Recursive call
        }
        
        return id;
    }
    
    /**
     * Takes the smallest of red, green and blue and ignores alpha, so a pure red pixel has
     * intensity 0 and prints black.
     */
    private static int intensity(int color) 
    {
        int minClr = Color.red(color) < Color.green(color) ? Color.red(color) : Color.green(color);
        minClr = minClr < Color.blue(color) ? minClr : Color.blue(color);
        return minClr;
    }
}
