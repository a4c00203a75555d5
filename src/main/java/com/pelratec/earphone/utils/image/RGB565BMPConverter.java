package com.pelratec.earphone.utils.image;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class RGB565BMPConverter {

    /**
     * 将Bitmap转换为RGB565 BMP格式字节数组
     *
     * @param bitmap 输入的Bitmap对象
     * @return RGB565格式的BMP字节数组，包含完整的BMP文件头信息
     */
    public static byte[] convertBitmapToRGB565BMP(Bitmap bitmap) {
        // A null bitmap gives null, not an empty array.
        if (bitmap == null) {
            return null;
        }

        int bmpHeight = bitmap.getHeight();
        int bmpWidth = bitmap.getWidth();

        // 获取bitmap的ARGB_8888格式像素数据
        int[] bitmapArray = new int[bmpWidth * bmpHeight];
        // getPixels fills the array row by row from the top, with a stride equal to the width.
        bitmap.getPixels(bitmapArray, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

        // 转换为RGB565格式字节数组
        byte[] buf565 = toRgb565Bytes(bitmapArray, bmpWidth, bmpHeight);

        // 生成完整的BMP文件字节数组
        return getBin(buf565, bmpWidth, bmpHeight);
    }

    /**
     * @param buffer 像素数组
     * @param w      宽
     * @param h      高
     * @return 添加RGB565格式之后的byte数组
     */
    private static byte[] toRgb565Bytes(int[] buffer, int w, int h) {
        int n = 0;
        // 每个像素占用2个字节
        byte[] buffers = new byte[w * h * 2];
        // BMP按自下而上的顺序存储行，因此从buffer的末尾开始逐行取数据
        int blueMask = 0x000000FF, greenMask = 0x0000FF00, redMask = 0x00FF0000;
        // Rows are walked from the last one back to the first, so the output is bottom-up as a
        // positive-height BMP expects; each step moves end back by one row of w pixels.
        for (int end = buffer.length - 1; end >= 0; end = end - w) {
            int begin = end - w;
            for (int index = begin + 1; index <= end; index++) {
                // Red is bits 16-23 of the ARGB int, green bits 8-15 and blue bits 0-7; alpha is
                // dropped.
                short red = (short) ((buffer[index] & redMask) >> 16);
                short green = (short) ((buffer[index] & greenMask) >> 8);
                short blue = (short) ((buffer[index] & blueMask));
                // 将ARGB888转换为RGB565
                short color = (short) (((red & 0xFF) >> 3) << 11 | ((green & 0xFF) >> 2) << 5 | ((blue & 0xFF) >> 3) & 0xFFFF);
                // 使用小端存储，（byte）color取低八位，（byte）（color >> 8）取高八位
                buffers[n] = (byte) color;
                // Each pixel is two bytes, low byte first; for example 0xF800 is written as 00 F8.
                buffers[n + 1] = (byte) (color >> 8);
                n = n + 2;
            }
        }
        return buffers;
    }

    /**
     * 生成包含BMP文件头信息的字节数组
     *
     * @param buffer RGB565格式的像素数据
     * @param w      图像宽度
     * @param h      图像高度
     * @return 完整的BMP文件字节数组
     */
    private static byte[] getBin(byte[] buffer, int w, int h) {
        // 70 is the 14-byte file header plus the 56-byte info header, so pixel data starts right
        // after both.
        int bfOffBits = 70;
        // For example, 240x296 gives 142080 pixel bytes and a file size of 142150.
        int bfSize = bfOffBits + buffer.length;

        byte[] header = addBMPImageHeader(bfSize, bfOffBits);
        byte[] infos = addBMPImageInfosHeader(w, h);

        // 构建完整的BMP文件数据
        byte[] buf = new byte[header.length + infos.length + buffer.length];
        System.arraycopy(header, 0, buf, 0, header.length);
        System.arraycopy(infos, 0, buf, header.length, infos.length);
        System.arraycopy(buffer, 0, buf, header.length + infos.length, buffer.length);

        return buf;
    }

    /**
     * 添加BMP文件头 14个字节
     */
    private static byte[] addBMPImageHeader(int size, int bfOffBits) {
        byte[] buffer = new byte[14];
        buffer[0] = 0x42;    //B
        buffer[1] = 0x4D;    //M

        // The 32-bit file size is written little-endian across bytes 2-5.
        buffer[2] = (byte) size;         // size数据存放的方式是小端存储,所以第三个字节存放的是低字节
        buffer[3] = (byte) (size >> 8);  // 三个字节存放的是8~16位
        buffer[4] = (byte) (size >> 16); // 四个字节存放的是16~24位
        buffer[5] = (byte) (size >> 24); // 五个字节存放的是高字节

        // Bytes 6-9 are the reserved fields and stay zero.
        buffer[6] = 0;
        buffer[7] = 0;
        buffer[8] = 0;
        buffer[9] = 0;

        // This must stay equal to bfOffBits in getBin, because the offset is written here as a
        // constant and is not taken from the parameter.
        buffer[10] = 70;
        buffer[11] = 0;
        buffer[12] = 0;
        buffer[13] = 0;

        return buffer;
    }

    /**
     * 添加BMP图像信息头,位置从文件头开始的14的位置
     * 56个字节
     */
    private static byte[] addBMPImageInfosHeader(int w, int h) {
        // A 56-byte info header carries the four 32-bit colour masks right after the 40-byte base
        // fields.
        byte[] buffer = new byte[56];

        // 设置BMP信息头大小为56字节
        buffer[0] = 56;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[3] = 0;

        // 设置图像宽度
        buffer[4] = (byte) w;
        buffer[5] = (byte) (w >> 8);
        buffer[6] = (byte) (w >> 16);
        buffer[7] = (byte) (w >> 24);

        // 设置图像高度
        buffer[8] = (byte) h;
        buffer[9] = (byte) (h >> 8);
        buffer[10] = (byte) (h >> 16);
        buffer[11] = (byte) (h >> 24);

        // 位面数
        buffer[12] = 1;
        buffer[13] = 0;

        // 每像素位数
        buffer[14] = 16;
        buffer[15] = 0;

        // 压缩方式
        buffer[16] = 3;
        buffer[17] = 0;
        buffer[18] = 0;
        buffer[19] = 0;

        // 图片大小
        buffer[20] = 0;
        buffer[21] = 0;
        buffer[22] = 0;
        buffer[23] = 0;

        // ppm 水平
        buffer[24] = (byte) 0xE0;
        buffer[25] = (byte) 0x01;
        buffer[26] = 0x00;
        buffer[27] = 0x00;

        // ppm 垂直
        buffer[28] = 0x02;
        buffer[29] = 0x03;
        buffer[30] = 0x00;
        buffer[31] = 0x00;

        // 颜色个数
        buffer[32] = 0;
        buffer[33] = 0;
        buffer[34] = 0;
        buffer[35] = 0;

        // 重要颜色个数
        buffer[36] = 0;
        buffer[37] = 0;
        buffer[38] = 0;
        buffer[39] = 0;

        // 掩码
        // 0xF800 -> 1111 1000 0000 0000
        buffer[40] = 0;
        buffer[41] = (byte) 0xF8;
        buffer[42] = 0;
        buffer[43] = 0;

        // 0x07E0 -> 0000 0111 1110 0000
        buffer[44] = (byte) 0xE0;
        buffer[45] = 0x07;
        buffer[46] = 0x00;
        buffer[47] = 0x00;

        // 0x001F -> 0000 0000 0001 1111
        buffer[48] = 31;
        buffer[49] = 0;
        buffer[50] = 0;
        buffer[51] = 0;

        // 0x0000 -> 0000 0000 0000 0000
        buffer[52] = 0;
        buffer[53] = 0;
        buffer[54] = 0;
        buffer[55] = 0;

        return buffer;
    }

    /**
     * @param outs  Output stream
     * @param value An int type data, the length is 4 bytes
     */
    private static void writeInt(ByteArrayOutputStream outs, int value) {
        // low byte first, high byte at the end
        outs.write(value & 0xFF);
        outs.write((value >> 8) & 0xFF);
        outs.write((value >> 16) & 0xFF);
        outs.write((value >> 24) & 0xFF);
    }

    /**
     * @param outs  Output stream
     * @param value An int type data, the length is 2 bytes
     */
    private static void writeShort(ByteArrayOutputStream outs, int value) {
        outs.write(value & 0xFF);
        outs.write((value >> 8) & 0xFF);
    }

    /**
     * RGB565 - 5 red bits (r), 6 green bits (g), and 5 blue bits (b).
     *
     * @param r red color value
     * @param g green color value
     * @param b blue color value
     * @return RGB565 value
     */
    private static short convertToRGB565(int r, int g, int b) {
        //The RGB888 format from highest (24th) bit to the lowest (1st) is
        //RRRR RRRR GGGG GGGG BBBB BBBB
        r = ((r >> 3) & 0x1F);
        g = ((g >> 2) & 0x3F);
        b = ((b >> 3) & 0x1F);
        return (short) ((r << 11) | (g << 5) | b);
    }

}
