/*
 * Draws a track, a shaded range and two handles, and turns touches into handle moves. A touch's x
 * is mapped to a fraction of the track, which sits inside a handle-wide margin on each side.
 * ACTION_DOWN picks the nearer handle, each ACTION_MOVE clamps that handle against the other and
 * reports the range in milliseconds, and ACTION_UP or ACTION_CANCEL ends the drag. setVideoPath
 * supplies the length that scales the fractions, and reset returns to the full range with length
 * 0.
 */
package com.bsoft.videoeditorv2.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.video.convert.util.MediaUtils;

/**
 * The range bar: the video's length with a left and a right handle, dragged by touch. Handle
 * positions are fractions 0..1 of the length; the left one never passes the right one.
 */
public class VideoTimelineView extends View {

    /**
     * These are the ids sent to the listener and kept in draggedThumb, where -1 means no drag.
     */
    public static final int THUMB_LEFT = 0, THUMB_RIGHT = 1;

    /** Reports every handle move with the range in milliseconds. */
    public interface OnProgressChangeListener {
        void onProgressChanged(int thumb, long leftMs, long rightMs);
    }

    private final Paint trackPaint = new Paint();
    private final Paint rangePaint = new Paint();
    private final Paint handlePaint = new Paint();
    /**
     * The width is 16 dp in pixels, so 32 px at density 2, and it is also the margin on each side
     * of the track.
     */
    private final float handleWidth;
    private long videoLength;
    /**
     * The code keeps 0 <= leftProgress <= rightProgress <= 1 by clamping on each move.
     */
    private float leftProgress = 0f, rightProgress = 1f;
    /**
     * While this is -1, ACTION_MOVE returns false and changes nothing.
     */
    private int draggedThumb = -1;
    private OnProgressChangeListener listener;

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleWidth = 16 * getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.DKGRAY);
        rangePaint.setColor(0x66FF9800);
        handlePaint.setColor(0xFFFF9800);
    }

    public void reset() {
        videoLength = 0;
        leftProgress = 0f;
        rightProgress = 1f;
        invalidate();
    }

    /** Reads the video's length; 0 when it can't be read. */
    public void setVideoPath(String path) {
        // The listener's range and onDraw's fractions are scaled by this value, so a length of 0
        // reports every range as 0 to 0.
        videoLength = MediaUtils.getMediaDuration(path);
        invalidate();
    }

    public long getVideoLength() {
        return videoLength;
    }

    public float getLeftProgress() {
        return leftProgress;
    }

    public float getRightProgress() {
        return rightProgress;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    private float trackWidth() {
        // The floor of 1 keeps the division in onTouchEvent finite before layout, when the width
        // is 0. For example, a width of 352 with a 16 px handle gives a 320 px track.
        return Math.max(1f, getWidth() - 2 * handleWidth);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a 16 px handle and a 320 px track, x = 176 gives (176 - 16) / 320 = 0.5. An x below
        // 16 clamps to 0 and one past 336 clamps to 1.
        float fraction = Math.max(0f, Math.min(1f, (event.getX() - handleWidth) / trackWidth()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float leftDistance = Math.abs(fraction - leftProgress);
                float rightDistance = Math.abs(fraction - rightProgress);
                // On a tie, a touch left of the left handle takes it and any other touch takes the
                // right one. So with both handles at 0.5, a touch at 0.3 pulls out the left handle
                // and one at 0.7 pulls out the right.
                draggedThumb = leftDistance < rightDistance || (leftDistance == rightDistance && fraction < leftProgress)
                        ? THUMB_LEFT : THUMB_RIGHT;
                // This stops a scrolling parent from taking over the gesture partway through a
                // drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedThumb == THUMB_LEFT) {
                    leftProgress = Math.min(fraction, rightProgress);
                } else if (draggedThumb == THUMB_RIGHT) {
                    rightProgress = Math.max(fraction, leftProgress);
                } else {
                    return false;
                }
                invalidate();
                if (listener != null) {
                    // Fractions become milliseconds by rounding, so 0.25 of a 6000 ms video is
                    // 1500.
                    listener.onProgressChanged(draggedThumb, Math.round(leftProgress * videoLength),
                            Math.round(rightProgress * videoLength));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedThumb = -1;
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The handles sit outside the range, the left one ending at its edge and the right one
        // starting at its edge, so at fractions 0 and 1 they fill the margins.
        float left = handleWidth + leftProgress * trackWidth();
        float right = handleWidth + rightProgress * trackWidth();
        canvas.drawRect(handleWidth, 0, getWidth() - handleWidth, getHeight(), trackPaint);
        canvas.drawRect(left, 0, right, getHeight(), rangePaint);
        canvas.drawRect(left - handleWidth, 0, left, getHeight(), handlePaint);
        canvas.drawRect(right, 0, right + handleWidth, getHeight(), handlePaint);
    }
}
