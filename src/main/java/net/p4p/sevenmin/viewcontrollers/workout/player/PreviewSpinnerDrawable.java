/*
 * Draws an animated play preview: an outer ring that sweeps in, an inner ring that follows media
 * playback, a stop square revealed by a growing circle, and a cover image whose circular window
 * shrinks away on start and grows back on stop. togglePlayPause starts a single-thread executor
 * that runs AngleAnimator every 16 ms, and it creates the MediaPlayer on a separate thread. Each
 * tick advances choreographyStage from 1 to 7, updating the angles and window radii that draw
 * reads, then posts invalidateSelf to the main looper. The ticker, stopPlay and initMedia take the
 * object's lock around the player. When the closing stage ends, finalizeLoop shuts the executor
 * down and resets the animation values to stage 0.
 */
package net.p4p.sevenmin.viewcontrollers.workout.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.p4p.sevenmin.R;

public class PreviewSpinnerDrawable extends Drawable {


    Paint paint;
    Activity context;
    Uri uri;
    private boolean wasPaused = false;
    private final static float DASH_ANGLE_LENGTH = 30;
    /**
     * Degrees added per tick; it also scales the window radii, which change by 7 pixels per tick.
     */
    private final static float FRAME_DEGREE_STEP = 10f;
    private static final String TAG = PreviewSpinnerDrawable.class.getName();

    private float outerFrontAngle;
    private float outerBackAngle;
    private float innerFrontAngle;
    private float innerBackAngle;
    /**
     * 0 idle, 1 dash grows from the top, 2 dash spins while the player is created, 3 dash runs
     * until its tail reaches 0, 4 outer ring closes, 5 inner ring catches up with playback, 6
     * inner ring tracks playback, 7 cover image grows back before the loop ends.
     */
    private int choreographyStage;
    private float halfWidth;
    /**
     * -100 marks a radius not yet computed; draw replaces it with coverImageRadius, and initValues
     * restores it so the next draw recomputes it for the current size.
     */
    private float coverImageWindowRadius;
    private float stopButtonWindowRadius;
    private MediaPlayer mp;
    /**
     * Milliseconds of media per degree of the inner ring, set once the player is prepared;
     * position / degreeStep gives the ring angle.
     */
    private float degreeStep;
    private boolean outerCircleFull;
    private boolean innerCircleFull;
    private Bitmap coverImage;
    private ImageLoadTask imageLoadTask;

    ScheduledExecutorService scheduler = null;

    private int resId;
    private float coverImageRadius;

    public PreviewSpinnerDrawable(Activity context, Uri uri, int resId) {
        super();
        this.context = context;
        this.uri = uri;
        initValues();
        this.resId = resId;
        setPaint();
    }

    private void initValues()
    {
        outerFrontAngle = 0;
        outerBackAngle = 0;
        innerFrontAngle = 0;
        innerBackAngle = 0;
        choreographyStage = 0;
        halfWidth = 0;
        coverImageWindowRadius = -100;
        stopButtonWindowRadius = 0;
        outerCircleFull = false;
        innerCircleFull = false;
    }

    private void setPaint()
    {

        paint = new Paint();
        // The paint keeps its default fill style, so circles and the square are drawn solid, all
        // in this one color.
        paint.setColor(ContextCompat.getColor(context, R.color.B3));
        paint.setStrokeWidth(5);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextSize(50);
        paint.setAntiAlias(true);
    }

    public void pause()
    {
        if(mp == null)
            return;
        // The flag lets resume restart only a player that this object paused, not one still
        // waiting for its onPrepared start.
        wasPaused = true;
        mp.pause();
    }
    public void resume()
    {
        if(mp == null)
            return;

        if(wasPaused)
        {
            wasPaused = false;
            mp.start();
        }
    }

    public void togglePlayPause() {
        if(choreographyStage == 0) { // initialized
            startPlay();
        } else {
            // Every nonzero stage, including 7, comes here, and stopPlay ignores stage 7.
            stopPlay();
        }
    }

    private void startPlay() {
        choreographyStage = 1;
        // finalizeLoop sets the field to null, so a finished loop gets a fresh ticker on the next
        // start.
        if (scheduler == null ||
            (scheduler.isShutdown() && scheduler.isTerminated()))
        {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleAtFixedRate(new AngleAnimator(), 0, 16, TimeUnit.MILLISECONDS);
        }

        // While the player is created, the ticker keeps the dash spinning in stages 1 and 2 until
        // onPrepared moves it to stage 3.
        Thread mediaThread = new Thread(new Runnable() {
            public void run() {
                initMedia();
            }
        });
        mediaThread.start();
    }

    public synchronized void stopPlay() {
        // Stage 7 is left alone so the closing animation is not restarted. Stopping before the
        // player exists only switches the stage, and initMedia then releases the new player. The
        // lock keeps the ticker from reading the player while it is released.
        if(choreographyStage == 0 || choreographyStage == 7) // not started or already finishing
        {
            return;
        }

        choreographyStage = 7;
        finalizeMedia();
    }

    /**
     * stopPlay, initMedia and the ticker call this while already holding the lock; Java monitors
     * are reentrant, so the nested synchronized does not block.
     */
    private synchronized void finalizeMedia() {
        if(mp != null) {
            // Removing the listener stops a pending onPrepared from setting stage 3 after the
            // stop.
            mp.setOnPreparedListener(null);
            mp.stop();
            mp.release();
            mp = null;
        }
    }


    /**
     * Runs on the ticker thread at the end of stage 7: shutdown lets the current tick finish and
     * stops later ones, and initValues returns choreographyStage to 0 so togglePlayPause can start
     * again.
     */
    private void finalizeLoop() {
        if (scheduler != null)
        {
            scheduler.shutdown();
            scheduler = null;
        }
        initValues();
    }

    // Media player is to be initialized on background
    private void initMedia() {
        // Created outside the lock so slow creation does not hold up the ticker, which takes the
        // same lock on every tick.
        MediaPlayer player = MediaPlayer.create(context, uri);

        synchronized (this) {
            mp = player;
            // Stopped while the player was being created: it is released and never started.
            if (choreographyStage != 1 && choreographyStage != 2) {
                finalizeMedia();
                return;
            }

            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Example: a 36000 ms clip gives degreeStep 100, so position 9000 ms maps to
                    // 90 degrees.
                    PreviewSpinnerDrawable.this.degreeStep = mp.getDuration() / 360f;
                    PreviewSpinnerDrawable.this.choreographyStage = 3;
                    mp.start();
                }
            });
        }
    }

    private int getQuadrantNumber(float angle)
    {
        // Angles run clockwise from the top. A negative angle leaves a negative remainder and
        // falls to quadrant 4, and 360 wraps to quadrant 1.
        float realAngle = angle % 360;
        if(realAngle >= 0 && realAngle < 90)
            return 1;
        else if(realAngle >= 90 && realAngle < 180)
            return 2;
        else if(realAngle >= 180 && realAngle < 270)
            return  3;
        else
            return 4;
    }

    /**
     * Adds the bounding-square corner for the quadrant: 1 top-right, 2 bottom-right, 3
     * bottom-left, 4 top-left; any other number adds nothing.
     */
    private void addQuadrantPoint(float halfWidth, int quadrNumber, ArrayList<float[]> points)
    {
        float width = 2 * halfWidth;
        switch (quadrNumber)
        {
            case 1:
                points.add(new float[]{width, 0});
                break;
            case 2:
                points.add(new float[]{width, width});
                break;
            case 3:
                points.add(new float[]{0, width});
                break;
            case 4:
                points.add(new float[]{0, 0});
                break;
        }
    }


    /**
     * Counts the quadrant steps going clockwise from back to front. Example: back 330 (quadrant 4)
     * and front 30 (quadrant 1) give 1 - 4 + 4 = 1, so corners 4 and 1 are added. Both ends in one
     * quadrant give 0 when back is at or before front, or 4 when front is behind back, so the path
     * goes all the way round.
     */
    private ArrayList<float[]> getPathMidPoints(float halfWidth, float backAngle, float frontAngle)
    {
        ArrayList<float[]> pathPoints = new ArrayList<>();

        int arcDistance = 0;

        int backAngleQuadrant = getQuadrantNumber(backAngle);
        int frontAngleQuadrant = getQuadrantNumber(frontAngle);

        if(backAngleQuadrant == frontAngleQuadrant)
        {
            if(backAngle <= frontAngle)
                arcDistance = 0;
            else
                arcDistance = 4;
        }
        else
        {
            arcDistance = frontAngleQuadrant - backAngleQuadrant;
            if (arcDistance < 0)
                arcDistance += 4;
        }

        int quadrantNumber = backAngleQuadrant;
        addQuadrantPoint(halfWidth, quadrantNumber, pathPoints);
        while(arcDistance > 0) {
            quadrantNumber++;
            // Wraps 5 back to 1.
            if(quadrantNumber > 4)
                quadrantNumber %= 4;

            addQuadrantPoint(halfWidth, quadrantNumber, pathPoints);
            arcDistance--;
        }

        return pathPoints;
    }

    /**
     * Builds a polygon from the centre to the back point on the circle, through the corners, to
     * the front point. The corners lie outside the circle, so clipping to this polygon keeps the
     * ring along that arc. Angle 0 maps to (h, 0), the top, and 90 maps to (2h, h), the right
     * side.
     */
    private ArrayList<float[]> getPathPoints(float halfWidth, float backAngle, float frontAngle)
    {
        double backRadianAngle = Math.toRadians(90 - backAngle);
        double frontRadianAngle = Math.toRadians(90 - frontAngle);
        ArrayList<float[]> points = new ArrayList<>();
        points.add(new float[]{halfWidth, halfWidth});
        float x = halfWidth + (float) ( Math.cos(backRadianAngle) * halfWidth);
        float y = halfWidth - (float)( Math.sin(backRadianAngle) * halfWidth);
        points.add(new float[]{x, y});
        ArrayList<float[]> pathMidPoints = getPathMidPoints(halfWidth, backAngle, frontAngle);
        for(float[] point : pathMidPoints) {
            points.add(new float[] {point[0], point[1]});
        }
        x = halfWidth + (float) ( Math.cos(frontRadianAngle) * halfWidth);
        y = halfWidth - (float)( Math.sin(frontRadianAngle) * halfWidth);
        points.add(new float[]{x, y});
        return points;
    }

    @Override
    public void draw(Canvas canvas)
    {
        // The cover is decoded at the first draw, sized to that canvas; a non-null task prevents a
        // second load while one is running.
        if(coverImage == null && imageLoadTask == null)
        {
            imageLoadTask  = new ImageLoadTask(canvas.getWidth(), canvas.getHeight());
            imageLoadTask.execute(resId);
        }

        // Everything is laid out in a square of side 2 * halfWidth at the canvas's top-left, sized
        // by the shorter side.
        if(canvas.getWidth() <= canvas.getHeight())
            halfWidth =  canvas.getWidth() / 2f;
        else
            halfWidth =  canvas.getHeight() / 2f;
        if(coverImageWindowRadius == -100)
        {
            // h√2 is the half diagonal of that square, so a circle of this radius covers it. With
            // halfWidth 100 it is about 141.4, which the ticker shrinks by 7 per tick, so about 21
            // ticks.
            coverImageRadius = (float)Math.sqrt(2 * Math.pow(halfWidth, 2));
            coverImageWindowRadius = coverImageRadius;
        }

        float outerRadius = halfWidth;
        float middleRadius = halfWidth * .9f;
        float innerRadius = halfWidth * .7f;
        float stopButtonRadius = halfWidth * .3f;
        float canvasW2 = halfWidth;
        float canvasH2 = halfWidth;
        // Each part gets its own layer bitmap so the CLEAR circle cuts a hole only in that part,
        // not in what is already on the canvas.
        Bitmap layerBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas layerCanvas = new Canvas(layerBitmap);

        // Until stage 4 sets outerCircleFull, only the arc from outerBackAngle to outerFrontAngle
        // is kept.
        if(!outerCircleFull) {
            Path circlePath = new Path();
            ArrayList<float[]> pathPoints = getPathPoints(halfWidth, outerBackAngle, outerFrontAngle);
            circlePath.moveTo(pathPoints.get(0)[0], pathPoints.get(0)[1]);
            for(float[] point : pathPoints)
                circlePath.lineTo(point[0], point[1]);

            layerCanvas.clipPath(circlePath);
        }
        layerCanvas.drawCircle(canvasW2, canvasH2, outerRadius, paint);


        // Clearing the middle circle leaves a ring from 0.9 to 1.0 of halfWidth.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        layerCanvas.drawCircle(canvasW2, canvasH2, middleRadius, paint);
        paint.setXfermode(null);

        canvas.drawBitmap(layerBitmap, 0, 0, paint);

        // The inner ring appears only from stage 5 and spans 0.7 to 0.9 of halfWidth; the extra
        // 0.1 pixel overlaps the outer ring's inner edge.
        if(choreographyStage >= 5)
        {
            layerBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            layerCanvas = new Canvas(layerBitmap);

            if (!innerCircleFull) {
                Path circlePath = new Path();
                ArrayList<float[]> pathPoints = getPathPoints(halfWidth, innerBackAngle, innerFrontAngle);
                circlePath.moveTo(pathPoints.get(0)[0], pathPoints.get(0)[1]);
                for (float[] point : pathPoints)
                    circlePath.lineTo(point[0], point[1]);

                layerCanvas.clipPath(circlePath);
            }
            layerCanvas.drawCircle(canvasW2, canvasH2, middleRadius + .1f, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            layerCanvas.drawCircle(canvasW2, canvasH2, innerRadius, paint);
            paint.setXfermode(null);

            canvas.drawBitmap(layerBitmap, 0, 0, paint);
        }

        // The stop square has side 0.6 * halfWidth. Its clip radius starts at 0 and grows only in
        // stages 5 and 6, so it stays hidden until then, and the clip is dropped once the radius
        // reaches halfWidth.
        if(choreographyStage >= 3)
        {
            layerBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            layerCanvas = new Canvas(layerBitmap);

            if(stopButtonWindowRadius < halfWidth) {
                Path circlePath = new Path();
                circlePath.addCircle(canvasW2, canvasH2, stopButtonWindowRadius, Path.Direction.CW);
                layerCanvas.clipPath(circlePath);
            }
            layerCanvas.drawRect(canvasW2 - stopButtonRadius, canvasH2 - stopButtonRadius,
                    canvasW2 + stopButtonRadius, canvasH2 + stopButtonRadius, paint);

            canvas.drawBitmap(layerBitmap, 0, 0, paint);
        }

        // Drawn last, so the cover sits over the rings and the square inside its window.
        if(coverImageWindowRadius > 0 && coverImage != null)
        {

            layerBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            layerCanvas = new Canvas(layerBitmap);
            Path circlePath = new Path();
            circlePath.addCircle(canvasW2, canvasH2, coverImageWindowRadius, Path.Direction.CW);
            layerCanvas.clipPath(circlePath);
            layerCanvas.drawBitmap(coverImage, 0, 0, paint);

            canvas.drawBitmap(layerBitmap, 0, 0, paint);
        }
    }

    /**
     * Alpha and color filters are ignored; every part uses the one paint color.
     */
    @Override
    public void setAlpha(final int alpha)
    {
    }

    @Override
    public void setColorFilter(final ColorFilter cf)
    {
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.UNKNOWN;
    }

    private class AngleAnimator implements Runnable {

        private void incrementImageWindow()
        {
            coverImageWindowRadius += FRAME_DEGREE_STEP * .7f;
        }
        private void decrementImageWindow()
        {
            coverImageWindowRadius -= FRAME_DEGREE_STEP * .7f;
        }

        private void incrementStopButtonWindow()
        {
            stopButtonWindowRadius  += FRAME_DEGREE_STEP * .7f;
        }

        /**
         * Runs on the executor thread every 16 ms.
         */
        public void run() {
            if(choreographyStage == 0)
                return;

            // shrinks the cover image window
            if(coverImageWindowRadius > 0 && choreographyStage < 7)
            {
                decrementImageWindow();
                // Clamped at 0 so draw's positive check hides the image and stage 7 grows it from
                // 0.
                if(coverImageWindowRadius <= 0)
                {
                    coverImageWindowRadius = 0;
                }
            }

            // The lock keeps stopPlay from releasing the player while a stage reads it.
            synchronized (PreviewSpinnerDrawable.this) {
                if(choreographyStage == 1) // start out stage
                {
                    outerFrontAngle += FRAME_DEGREE_STEP;
                    outerFrontAngle = outerFrontAngle % 360;
                    // Example: front goes 10, 20, 30, 40; only at 40 does it exceed the 30-degree
                    // dash, so stage 2 starts on the fourth tick with back still at 0.
                    if(outerFrontAngle - DASH_ANGLE_LENGTH > 0)
                        choreographyStage = 2;
                }
                else if(choreographyStage == 2) // dash spins while the media is being prepared
                {
                    outerFrontAngle += FRAME_DEGREE_STEP;
                    outerFrontAngle = outerFrontAngle % 360;
                    outerBackAngle = outerFrontAngle - DASH_ANGLE_LENGTH;
                    if(outerBackAngle < 0)
                        outerBackAngle += 360;

                } else if(choreographyStage == 3) // moving out of start
                {
                    outerFrontAngle += FRAME_DEGREE_STEP;
                    outerFrontAngle = outerFrontAngle % 360;

                    float lastOuterBackAngle = outerBackAngle;
                    outerBackAngle = outerFrontAngle - DASH_ANGLE_LENGTH;
                    if(outerBackAngle < 0)
                        outerBackAngle += 360;
                    // A smaller tail means it has crossed 0: front 20 gives tail 350, front 30
                    // gives 0. The tail is then pinned at 0 and only the head moves on.
                    if(lastOuterBackAngle > outerBackAngle){
                        outerBackAngle = 0;
                        choreographyStage = 4;
                    }

                } else if(choreographyStage == 4) //moving start up to 0
                {
                    float lastOuterFrontAngle = outerFrontAngle;

                    outerFrontAngle += FRAME_DEGREE_STEP;
                    outerFrontAngle = outerFrontAngle % 360;
                    // The head wrapping past 360 closes the outer ring, and the inner ring starts
                    // at the top.
                    if(lastOuterFrontAngle > outerFrontAngle)
                    {
                        choreographyStage = 5;
                        outerFrontAngle = 0;
                        outerCircleFull = true;

                        innerFrontAngle = outerFrontAngle;

                        float desiredPosition = mp.getCurrentPosition() / degreeStep;
                        if(desiredPosition < innerFrontAngle)
                        {
                            innerFrontAngle = desiredPosition;
                            choreographyStage = 6;
                        }
                    }

                } else if (choreographyStage == 5)
                {
                    innerFrontAngle += FRAME_DEGREE_STEP;

                    float desiredPosition = mp.getCurrentPosition() / degreeStep;
                    // The inner ring sweeps 10 degrees per tick until it passes the playback
                    // angle, then follows playback in stage 6.
                    if(desiredPosition < innerFrontAngle)
                    {
                        innerFrontAngle = desiredPosition;
                        choreographyStage = 6;
                    }
                } else if (choreographyStage == 6)
                {
                    innerFrontAngle = mp.getCurrentPosition() / degreeStep;
                    // Playback reaching the full duration gives 360, which ends playback and
                    // starts the closing stage.
                    if(innerFrontAngle >= 360)
                    {
                        innerFrontAngle = 0;
                        innerCircleFull = true;
                        choreographyStage = 7;
                        finalizeMedia();
                    }
                } else if (choreographyStage == 7)
                {
                    incrementImageWindow();
                    // Ends once the window again exceeds the covering radius.
                    if(coverImageWindowRadius > coverImageRadius)
                    {
                        finalizeLoop();
                    }
                }
            }


            // The stop square is revealed only while the inner ring runs, in stages 5 and 6.
            if(stopButtonWindowRadius < halfWidth && choreographyStage < 7 && choreographyStage >= 5)
                incrementStopButtonWindow();

            // invalidateSelf is posted to the main looper so the redraw request runs on the UI
            // thread, not the executor thread.
            Handler mainHandler = new Handler(context.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    PreviewSpinnerDrawable.this.invalidateSelf();
                }
            };
            mainHandler.post(myRunnable);

        }
    }

    class ImageLoadTask extends AsyncTask<Integer, Void, Bitmap> {

        int width;
        int height;

        public ImageLoadTask(int width, int height)
        {
            super();
            this.width = width;
            this.height = height;
        }

        private Bitmap decodeSampleBitmapFromRes(int resId) {
            Bitmap imgBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            // Scaled to the exact canvas size without keeping the aspect ratio, so it fills the
            // layer bitmap it is drawn into at (0, 0).
            return Bitmap.createScaledBitmap(imgBitmap, width, height, false);
        }

        @Override
        protected Bitmap doInBackground(Integer... ids) {
            return decodeSampleBitmapFromRes(ids[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // onPostExecute runs on the UI thread; draw starts a load only while both coverImage
            // and imageLoadTask are null, so clearing the task here starts no new load.
            coverImage = bitmap;
            imageLoadTask = null;

            Handler mainHandler = new Handler(context.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    PreviewSpinnerDrawable.this.invalidateSelf();
                }
            };
            mainHandler.post(myRunnable);
        }
    }

}
