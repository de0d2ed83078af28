/*
 * Shows a photo cut to the shape of a mask, with an optional frame drawn on top, and lets the user
 * drag, pinch and rotate the photo inside the mask. sourcePhoto keeps the input as given, while
 * photo holds it redrawn through drawMatrix. Every touch event rebuilds photo in updateBitmap and
 * then recomposes the visible image in composeMask. Images come from layout attributes in the
 * constructor or from setImages, and touches have no effect until both a photo and a mask are set.
 */
package lotus.studio.pipcallerid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class MaskImageView extends ImageView implements View.OnTouchListener {

    TypedArray attributes;
    /**
     * photo is the working copy redrawn on each gesture, and sourcePhoto is what it is redrawn
     * from, so repeated redraws do not pile transforms on top of each other.
     */
    Bitmap photo, sourcePhoto, mask, frame;
    boolean hasFrame;

    /**
     * Last composed result, returned by getBitmap; null until a photo and a mask are set.
     */
    Bitmap maskedBitmap;

    int photoResId = 0;
    int maskResId = 0;
    int frameResId = 0;

    private Matrix drawMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * DRAG after one finger goes down, ZOOM after a second finger lands more than 10 pixels away,
     * NONE after any finger lifts.
     */
    private int touchMode = NONE;

    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    private float oldDistance = 1f;
    private float oldAngle = 0f;
    private float newAngle = 0f;
    /**
     * Positions of both fingers when the second one landed; the code only checks it for null
     * before rotating.
     */
    private float[] touchCoords = null;
    /**
     * While false, gestures still update drawMatrix, but updateBitmap draws the photo
     * untransformed.
     */
    boolean transformEnabled = false;

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        attributes = getContext().obtainStyledAttributes(attrs, R.styleable.MaskImageView, 0, 0);

        // 0 means the attribute was not set.
        photoResId = attributes.getResourceId(R.styleable.MaskImageView_photo, 0);
        maskResId = attributes.getResourceId(R.styleable.MaskImageView_mask, 0);
        frameResId = attributes.getResourceId(R.styleable.MaskImageView_frame, 0);

        // Without a photo and a mask there's nothing to show
        if (photoResId != 0 && maskResId != 0) {

            photo = BitmapFactory.decodeResource(getResources(), photoResId);
            sourcePhoto = photo;

            mask = BitmapFactory.decodeResource(getResources(), maskResId);

            if (frameResId != 0) {
                frame = BitmapFactory.decodeResource(getResources(), frameResId);
                hasFrame = true;
            }

            composeMask();
        }


        // The listener is set here whatever the value of transformEnabled.
        setOnTouchListener(this);

        // Clean up.
        attributes.recycle();
    }

    // Calculate the distance between two fingers
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * The output has the mask's size, and the photo is drawn at the origin. DST_IN scales each
     * photo pixel by the mask's alpha: where the mask alpha is 0 the result is transparent, and
     * where it is 255 the photo pixel stays. Photo areas beyond the mask bounds are cut off. The
     * frame is drawn after the xfermode is cleared, so it is not masked.
     */
    private void composeMask() {

        Bitmap bitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        canvas.drawBitmap(photo, 0, 0, null);
        canvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(null);

        if (hasFrame) {
            canvas.drawBitmap(frame, 0, 0, null);
        }

        setImageBitmap(bitmap);

        maskedBitmap = bitmap;

        // CENTER shows the bitmap at its own size in the middle of the view, without scaling.
        setScaleType(ImageView.ScaleType.CENTER);
    }

    // Calculate the mid point of the two fingers
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Calculate the rotation angle
     */
    private float rotation(MotionEvent event) {

        // Angle of the line between the two fingers, in degrees from -180 to 180.
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);

        return (float) Math.toDegrees(radians);
    }

    private void updateBitmap() {

        // Sized from the current photo, which keeps the source's dimensions because each redraw
        // copies them.
        Bitmap bitmap = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (transformEnabled)
            canvas.drawBitmap(sourcePhoto, drawMatrix, null);
        else
            canvas.drawBitmap(sourcePhoto, new Matrix(), null);

        photo = bitmap;
    }

    /**
     * Update the bitmaps of the mask image view
     */
    public void setImages(Bitmap newPhoto, Bitmap newMask) {
        photo = newPhoto;
        sourcePhoto = newPhoto;
        mask = newMask;

        composeMask();
    }

    public void setImages(Bitmap newPhoto, Bitmap newMask, Bitmap newFrame, boolean hasNewFrame) {
        photo = newPhoto;
        sourcePhoto = newPhoto;
        mask = newMask;
        frame = newFrame;
        hasFrame = hasNewFrame;

        composeMask();
    }

    public Bitmap getBitmap() {
        return maskedBitmap;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Until a photo and a mask are set there is nothing to move.
        if (photo == null || mask == null) {
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The matrix at finger-down is saved, so each move applies the total offset from
                // the start point rather than adding an offset per event.
                savedMatrix.set(drawMatrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = DRAG;
                touchCoords = null;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture, and the remaining finger does not drag
                // again until a new down.
                touchMode = NONE;
                touchCoords = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = spacing(event);
                // Fingers 10 pixels apart or closer do not start zoom, which also keeps the later
                // division away from tiny distances.
                if (oldDistance > 10f) {
                    savedMatrix.set(drawMatrix);
                    midPoint(midPoint, event);
                    touchMode = ZOOM;
                }

                touchCoords = new float[4];
                touchCoords[0] = event.getX(0);
                touchCoords[1] = event.getX(1);
                touchCoords[2] = event.getY(0);
                touchCoords[3] = event.getY(1);

                oldAngle = rotation(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    drawMatrix.set(savedMatrix);
                    float tx = event.getX() - startPoint.x;
                    float ty = event.getY() - startPoint.y;

                    // Put offset
                    drawMatrix.postTranslate(tx, ty);

                } else if (touchMode == ZOOM) {
                    float newDistance = spacing(event);
                    // Each move starts again from the matrix saved when the second finger landed.
                    drawMatrix.set(savedMatrix);

                    if (newDistance > 10f) {

                        // Example: fingers 100 px apart at the start and 150 px apart now give a
                        // scale of 1.5 around their first midpoint.
                        float tScale = newDistance / oldDistance;

                        drawMatrix.postScale(tScale, tScale, midPoint.x, midPoint.y);

                    }
                    if (touchCoords != null && event.getPointerCount() == 2) {
                        newAngle = rotation(event);
                        float diffAngle = newAngle - oldAngle;

                        // Turns the photo by the change in finger angle since the second touch,
                        // about the photo's centre (integer halves of its size).
                        drawMatrix.postRotate(diffAngle, photo.getWidth() / 2, photo.getHeight() / 2);
                    }
                }
                break;
        }

        // update bitmap from drawMatrix
        updateBitmap();
        // Both bitmaps are rebuilt on every event, including down and up.
        composeMask();
        System.gc();

        // Return true to consume this touch event
        return true;
    }

    /**
     * Turns transforms on or off. Off also removes the touch listener, so later touches are not
     * consumed by this view.
     */
    public void setTransformation(boolean val) {
        transformEnabled = val;

        if (val) {
            setOnTouchListener(this);
        } else {
            setOnTouchListener(null);
        }
    }

}
