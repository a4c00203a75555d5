/*
 * Saves a 40x20 PNG, red on the left and blue on the right. It checks that processImage scales the
 * image to the requested size, turns it for a rotation of 90, and returns null for a missing file.
 */
package com.pelratec.earphone.utils.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCompressorTest {

    @Test
    public void outputHasRequestedSizeAndIsTurnedClockwise() throws Exception {
        // 40x20 source: left half red, right half blue
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                source.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
            }
        }
        File file = File.createTempFile("src", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Halving 40x20 to 20x10 moves the colour split to x 10, so x 2 is red and x 17 is blue.
        Bitmap straight = ImageCompressor.processImage(file.getPath(), 20, 10, 0);
        assertEquals(20, straight.getWidth());
        assertEquals(10, straight.getHeight());
        assertEquals(Color.RED, straight.getPixel(2, 5));
        assertEquals(Color.BLUE, straight.getPixel(17, 5));

        // 90 degrees: the picture is fitted to 20x10, then turned, so the left half ends on top
        Bitmap turned = ImageCompressor.processImage(file.getPath(), 10, 20, 90);
        assertEquals(10, turned.getWidth());
        assertEquals(20, turned.getHeight());
        // In the 20-pixel height, y 2 lies in the top half and y 17 in the bottom half.
        assertEquals(Color.RED, turned.getPixel(5, 2));
        assertEquals(Color.BLUE, turned.getPixel(5, 17));

        // A path with no file behind it gives null rather than an exception.
        assertNull(ImageCompressor.processImage(file.getPath() + ".missing", 20, 10, 0));
    }
}
