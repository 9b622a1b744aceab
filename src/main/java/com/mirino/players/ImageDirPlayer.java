/*
 * Plays a directory of still images as an animation, one file per frame in sorted path order.
 * setResFile lists the .webp, .png and .svg files and reads only the first file's bounds to set
 * the original size. resetFrame, hasNext and nextFrame then let ImageFramePlayer walk the list,
 * decoding each file in full as it is shown.
 */
package com.mirino.players;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mirino.effectplayer.EffectOverlay;
import com.mirino.utils.EFileInputStream;
import com.mirino.utils.ELog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

/**
 * Directory player
 */
public class ImageDirPlayer extends ImageFramePlayer {
    private static final ELog eLog = new ELog(ImageDirPlayer.class);

    private File[] mImgList = null;
    /**
     * The suffix test is case-sensitive, so "a.PNG" is skipped.
     */
    private FilenameFilter mImgFilter = (dir, name) -> name.endsWith(".webp") || name.endsWith(".png") || name.endsWith(".svg");

    private int mIndex;

    public ImageDirPlayer(Context context, EffectOverlay overlay, EffectPlayerCallback callback) {
        super(context, overlay, callback);
    }

    @Override
    public boolean setResFile(File file) {
        BufferedInputStream inputStream = null;
        mImgList = null;

        if (file.isDirectory()) {
            mImgList = file.listFiles(mImgFilter);
            // Sorting compares full paths as strings, so "10.png" comes before "2.png".
            if (mImgList != null) Arrays.sort(mImgList);
        }

        if (mImgList != null && mImgList.length > 0) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels, so the
            // size is known without loading the image.
            opt.inJustDecodeBounds = true;

            String path = mImgList[0].getAbsolutePath();
            try {
                inputStream = new BufferedInputStream(new EFileInputStream(path), 32 * 1024);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (inputStream != null) {
                BitmapFactory.decodeStream(inputStream, new Rect(), opt);
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The first file's size stands for all frames.
                mOrigW = opt.outWidth;
                mOrigH = opt.outHeight;
                return true;
            }
        }

        return false;
    }

    @Override
    protected void resetFrame() {
        mIndex = 0;
    }

    @Override
    protected boolean hasNext() {
        // mIndex is the next file to show. hasNext turns false after the last file, which
        // ImageFramePlayer treats as the end of a pass.
        return mImgList.length > 0 && mIndex < mImgList.length;
    }

    @Override
    protected Drawable nextFrame() {
        if (mImgList == null || mIndex < 0 || mIndex >= mImgList.length) return null;

        // The index advances before decoding, so a file that fails to decode still counts as used.
        String path = mImgList[mIndex++].getAbsolutePath();

        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new EFileInputStream(path), 32 * 1024);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (inputStream != null) {
            Bitmap bmap = BitmapFactory.decodeStream(inputStream);
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (bmap == null) {
                // A file that exists but cannot be decoded; updateFrame reports the null as an image error.
                return null;
            }

            // Each frame gets a new drawable and nothing is cached, so every pass reads every file
            // again.
            return new BitmapDrawable(null, bmap);
        }

        return null;
    }
}
