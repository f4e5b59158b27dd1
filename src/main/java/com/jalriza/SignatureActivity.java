/*
 * Hosts a finger-drawn signature pad and returns its result to the caller. onCreate reads the
 * schedule and work order ids before building the view, because loadSignature needs them to find
 * an earlier signature. Save turns the view's bitmap into PNG bytes unless the view is empty, then
 * either writes the files or puts the bytes in the result. SignatureView keeps a stroke in a Path
 * until the finger lifts, then paints it into its own bitmap.
 */
package com.jalriza;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalriza.compatibility.CompatibilityManager;
import com.jalriza.serverdata.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures the customer's signature, drawn with the finger, for the schedule detail (request code 1).
 * With the SignatureService feature the PNG is left at Config.getSignaturesTempFilePath, or an
 * empty marker at Config.getSignaturesEmptyFilePath when the signature is saved blank, for
 * DataUpdate to upload; without it the PNG bytes go back as extra "sigByteArray" (null when
 * blank). groupPosition and childPosition go back as they came.
 */
public class SignatureActivity extends BaseActivity {
    private static final String TAG = SignatureActivity.class.getSimpleName();

    private SignatureView signatureView;
    private long scheduleID;
    private int workOrderID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature);

        Bundle extras = getIntent().getExtras();
        // These ids must be set before loadSignature is called below, because it builds the file
        // paths from them.
        scheduleID = extras.getLong("scheduleID");
        workOrderID = extras.getInt("workOrderID");

        signatureView = new SignatureView(this, loadSignature(extras.getByteArray("sigByteArray")));
        ((ViewGroup) findViewById(R.id.signaturePanel)).addView(signatureView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ((Button) findViewById(R.id.btnSignatureClear)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signatureView.clear();
            }
        });
        ((Button) findViewById(R.id.btnSignatureSave)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
    }

    /** The Cancel button (android:onClick in the layout). */
    public void cancelClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** The signature to start from: the bytes passed in, or the temp or stored file with the service. */
    private Bitmap loadSignature(byte[] raw) {
        // Bytes from the caller win over any file. decodeByteArray returns null for data it cannot
        // decode, and that starts a blank pad.
        if (raw != null) {
            return BitmapFactory.decodeByteArray(raw, 0, raw.length);
        }
        // An empty marker means the signature was last saved blank, so no file is shown even if
        // one exists. Otherwise the unsent temp file is preferred over the stored one.
        if (CompatibilityManager.isFeaturePresent("SignatureService")
                && !new File(Config.getSignaturesEmptyFilePath(scheduleID, workOrderID)).exists()) {
            File file = new File(Config.getSignaturesTempFilePath(scheduleID, workOrderID));
            if (!file.exists()) {
                file = new File(Config.getSignaturesFilePath(scheduleID, workOrderID));
            }
            if (file.exists()) {
                return BitmapFactory.decodeFile(file.getPath());
            }
        }
        return null;
    }

    private void save() {
        byte[] png = null;
        // A blank pad leaves png null, which selects either the empty marker or a null extra
        // below.
        if (!signatureView.isEmpty()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 has no effect. getBitmap gives the drawn
            // bitmap, or the loaded one if the view was never sized.
            signatureView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            png = out.toByteArray();
        }

        Intent result = new Intent();
        result.putExtra("groupPosition", getIntent().getIntExtra("groupPosition", 0));
        result.putExtra("childPosition", getIntent().getIntExtra("childPosition", 0));

        if (CompatibilityManager.isFeaturePresent("SignatureService")) {
            // Exactly one of the temp file and the empty marker is left for DataUpdate.
            File tempFile = new File(Config.getSignaturesTempFilePath(scheduleID, workOrderID));
            File emptyFile = new File(Config.getSignaturesEmptyFilePath(scheduleID, workOrderID));
            try {
                // Creating the folder first lets both createNewFile and FileOutputStream work on a
                // first save.
                tempFile.getParentFile().mkdirs();
                if (png == null) {
                    tempFile.delete();
                    emptyFile.createNewFile();
                } else {
                    emptyFile.delete();
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    try {
                        fos.write(png);
                    } finally {
                        fos.close();
                    }
                }
            } catch (IOException e) {
                // On a write failure the caller gets RESULT_CANCELED with no data.
                Log.e(TAG, "Error saving signature", e);
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        } else {
            result.putExtra("sigByteArray", png);
        }

        setResult(RESULT_OK, result);
        finish();
    }

    /** A white panel the user signs on; the strokes are drawn into a bitmap of the view's size. */
    private static class SignatureView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * initial holds the loaded signature only until onSizeChanged copies it into bitmap.
         * canvas draws into bitmap, so both stay null until the view has a size.
         */
        private Bitmap initial;
        private Bitmap bitmap;
        private Canvas canvas;
        /**
         * empty is true only while nothing has been loaded or drawn since the last clear; save
         * uses it to decide whether to produce PNG bytes.
         */
        private boolean empty;

        SignatureView(Context context, Bitmap initial) {
            super(context);
            this.initial = initial;
            empty = (initial == null);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The stroke width is 4 dp, for example 8 px at density 2.0.
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        }

        boolean isEmpty() {
            return empty;
        }

        Bitmap getBitmap() {
            // Before the first layout there is no bitmap yet, so the loaded signature is returned
            // as it is.
            return (bitmap != null) ? bitmap : initial;
        }

        void clear() {
            path.reset();
            initial = null;
            empty = true;
            if (canvas != null) {
                // Painting white over the bitmap erases the strokes already committed; path.reset
                // only drops a stroke in progress.
                canvas.drawColor(Color.WHITE);
            }
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w <= 0 || h <= 0) {
                return;
            }
            // On a resize the old content is scaled into the new bitmap, stretched to the new
            // width and height. A cleared pad starts white.
            Bitmap old = (bitmap != null) ? bitmap : initial;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            if (old != null && !empty) {
                canvas.drawBitmap(old, null, new Rect(0, 0, w, h), null);
            }
            // initial is dropped once it has been copied, so later resizes scale the current
            // bitmap instead.
            initial = null;
        }

        @Override
        protected void onDraw(Canvas c) {
            if (bitmap != null) {
                c.drawBitmap(bitmap, 0, 0, null);
            }
            c.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches that come before the first size change are not consumed, because there is no
            // bitmap yet to commit strokes into.
            if (canvas == null) {
                return false;
            }
            float x = event.getX(), y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    // The finished stroke is committed to the bitmap and the path is reset, so
                    // onDraw only ever draws the stroke in progress on top of the bitmap.
                    canvas.drawPath(path, paint);
                    path.reset();
                    empty = false;
                    break;
                default:
                    // Other actions, ACTION_CANCEL among them, return false and leave the path as
                    // it is, without a redraw.
                    return false;
            }
            invalidate();
            return true;
        }
    }
}
