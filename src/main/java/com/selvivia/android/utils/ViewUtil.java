/*
 * Static helpers that share no state beyond two constants. loadBitmap decodes on a new thread and
 * reports back on the main thread, and it holds the listener only weakly, so a closed screen is
 * neither kept alive nor called. The other helpers run on the calling thread, which must be the
 * main thread for those that touch views.
 */
package com.selvivia.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selvivia.android.R;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Helpers for views and bitmaps.
 */
public class ViewUtil {

    /** How long showTemporaryMessage keeps its message up. */
    private static final long TEMPORARY_MESSAGE_MILLIS = 3000;
    /** Purchased filters after which ads go away (see ADManager). */
    private static final int FILTERS_FOR_NO_ADS = 3;

    /** Told, on the main thread, how loadBitmap went. */
    public interface BitmapListener {
        void onBitmapReady(Bitmap bitmap);

        void onError();
    }

    public static int convertToPx(int dp, Resources resources) {
        // applyDimension scales by the display density, and the cast truncates. Example: 10 dp at
        // a density of 2.75 gives 27.5, returned as 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * The URL to load an image from, which is also its key in the image caches. The server serves
     * each image at one size, so this is the URL itself.
     */
    public static String getImageLoadUrl(String url) {
        return url;
    }

    /**
     * As getImageLoadUrl(String); the loaders scale the image down to the width themselves.
     */
    public static String getImageLoadUrl(String url, int width) {
        return getImageLoadUrl(url);
    }

    /**
     * Focuses the view and opens the keyboard for it even when the system would not.
     */
    public static void showKeyboardForced(View view) {
        // Focus comes first so the input method has a view to attach to. SHOW_FORCED asks for the
        // keyboard even where an implicit request would be ignored.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Shows the message in the text view and hides it again after a few seconds, unless another
     * message replaced it meanwhile.
     */
    public static void showTemporaryMessage(final String message, final TextView textView) {
        textView.setText(message);
        textView.setVisibility(View.VISIBLE);
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Compares by content. If a later call set different text, this older timer leaves
                // it showing, and the later call's own timer hides it.
                if (message.contentEquals(textView.getText())) {
                    textView.setVisibility(View.GONE);
                }
            }
        }, TEMPORARY_MESSAGE_MILLIS);
    }

    /**
     * Decodes the image file on a background thread and hands the bitmap to the listener, if it
     * is still there.
     */
    public static void loadBitmap(final String filePath, final WeakReference<BitmapListener> listenerRef) {
        Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                // decodeFile returns null for a missing or unreadable file, and the subscriber
                // turns that into onError.
                return Observable.just(BitmapFactory.decodeFile(filePath));
            }
        }).subscribeOn(Schedulers.newThread())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<Bitmap>() {
              @Override
              public void call(Bitmap bitmap) {
                  // The listener may have been collected while decoding. The bitmap is then
                  // dropped without any call.
                  BitmapListener listener = listenerRef.get();
                  if (listener == null) {
                      return;
                  }
                  if (bitmap != null) {
                      listener.onBitmapReady(bitmap);
                  } else {
                      listener.onError();
                  }
              }
          }, new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                  BitmapListener listener = listenerRef.get();
                  if (listener != null) {
                      listener.onError();
                  }
              }
          });
    }

    /**
     * A copy turned by the angle in degrees, mirrored left to right first when flip is set.
     */
    public static Bitmap rotateBitmap(Bitmap source, int rotation, boolean flip) {
        Matrix matrix = new Matrix();
        if (flip) {
            // postScale followed by postRotate applies the mirror before the turn. Example: flip
            // with 90 gives a mirrored image turned clockwise, with width and height swapped.
            matrix.postScale(-1, 1);
        }
        matrix.postRotate(rotation);
        // Filtering is on so the result is smooth when the angle is not a multiple of 90.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Tints the text cursor. Only Android 10 and later let an app change the cursor drawable;
     * earlier versions keep theirs.
     */
    public static void setCursorDrawableColor(EditText editText, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable cursor = editText.getTextCursorDrawable();
            if (cursor != null) {
                // mutate gives this field its own drawable state, so the colour filter does not
                // tint other fields that share the drawable.
                cursor = cursor.mutate();
                // SRC_IN keeps the cursor's shape and replaces its colour.
                cursor.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                editText.setTextCursorDrawable(cursor);
            }
        }
    }

    /**
     * Tells how many more filters must be bought before ads go away.
     */
    public static void setFilterCountdownMessage(TextView textView, int filtersPurchased) {
        if (textView == null) {
            return;
        }
        // Clamped at zero so that more than three purchases still give a valid count. Example: one
        // purchase leaves 2, and four leave 0.
        int remaining = Math.max(0, FILTERS_FOR_NO_ADS - filtersPurchased);
        // The count is passed twice: once to pick the plural form and once as the format argument.
        textView.setText(textView.getResources().getQuantityString(R.plurals.filters_until_no_ads, remaining, remaining));
    }
}
