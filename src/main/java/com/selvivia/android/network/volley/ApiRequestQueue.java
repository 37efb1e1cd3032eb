/*
 * Builds and hands out one shared set of request queues and image loaders for the app. getInstance
 * creates a single instance. Its constructor keeps the application context, creates the core,
 * general image, detail image and legacy queues up front, then wires the image loaders onto them;
 * the party queue is created on first use by getPartyImageRequestQueue. Each queue getter is lazy
 * and, when CompatUtil.needsTLSFixAttempt() holds, builds its queue through getTLSRequestQueue
 * instead of its usual path. Loaders that share an LruBitmapCache share its entries, so the
 * general and profile loaders see the same bitmaps, as do the detail and party loaders.
 */
package com.selvivia.android.network.volley;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.selvivia.android.network.TLSSocketFactory;
import com.selvivia.android.ui.videoprofile.ImageLoaderProfile;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.ImageLoader2;
import com.selvivia.android.utils.ImageLoaderParty;
import com.selvivia.android.utils.OkHttpStack;
import com.selvivia.android.volley.Network;
import com.selvivia.android.volley.Request;
import com.selvivia.android.volley.RequestQueue;
import com.selvivia.android.volley.toolbox.BasicNetwork;
import com.selvivia.android.volley.toolbox.ByteArrayPool;
import com.selvivia.android.volley.toolbox.DiskBasedCache;
import com.selvivia.android.volley.toolbox.HttpStack;
import com.selvivia.android.volley.toolbox.HurlStack;
import com.selvivia.android.volley.toolbox.ImageLoader;
import com.selvivia.android.volley.toolbox.Volley;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;

public class ApiRequestQueue {
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, the disk cache limit of the general image queue.
     */
    private static final int DEFAULT_DISK_USAGE_BYTES = 16 * 1024 * 1024;
    /**
     * Every queue from createImageRequestQueue puts its DiskBasedCache in this one folder under
     * the app cache directory, whatever byte limit it is given.
     */
    private static final String DEFAULT_CACHE_DIR = "volley_image";

    /**
     * Static so the queue getters can reach it; it must be set before any of them runs, which the
     * constructor does first.
     */
    private static Context appContext;
    private static ApiRequestQueue instance;

    private RequestQueue generalImageRequestQueue;
    private ImageLoader2 generalImageLoader;

    private RequestQueue detailImageRequestQueue;
    private ImageLoader2 detailImageLoader;

    private RequestQueue coreRequestQueue;
    private RequestQueue partyImageRequestQueue;
    private RequestQueue legacyImageRequestQueue;

    private ImageLoader legacyImageLoader;
    private ImageLoaderProfile profileImageLoader;
    private ImageLoaderParty partyImageLoader;

    private ApiRequestQueue(Context context) {
        // Kept as the application context so the singleton does not hold an Activity; this must
        // come before the getters below, which all read appContext.
        ApiRequestQueue.appContext = context.getApplicationContext();
        getCoreRequestQueue();
        getImageRequestQueue();
        getDetailImageRequestQueue();
        getLegacyRequestQueue();

        // One cache object, constructed with 4, is shared by the detail and party loaders below.
        LruBitmapCache partyCache = new LruBitmapCache(context, 4);

        LruBitmapCache cache = new LruBitmapCache(context, CompatUtil.inMemoryCacheSize());
        // Loaders are built after the getters above so the queue fields they take are already set,
        // not null.
        generalImageLoader = new ImageLoader2(generalImageRequestQueue, cache);
        detailImageLoader = new ImageLoader2(detailImageRequestQueue, partyCache);
        legacyImageLoader = new ImageLoader(legacyImageRequestQueue, new LruBitmapCache(context, 1));
        // The first call here creates the party queue.
        partyImageLoader = new ImageLoaderParty(getPartyImageRequestQueue(), partyCache);
        profileImageLoader = new ImageLoaderProfile(generalImageRequestQueue, cache);
    }

    /**
     * Synchronized so two threads on first use cannot both construct an instance; later calls
     * return the existing one and ignore their context argument.
     */
    public static synchronized ApiRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new ApiRequestQueue(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        coreRequestQueue.add(request);
    }

    /**
     * Creates the queue on first call; any exception while building it, including from the TLS
     * socket factory, is rethrown wrapped in a RuntimeException.
     */
    public RequestQueue getCoreRequestQueue() {
        try {
            if (coreRequestQueue == null) {
                if (CompatUtil.needsTLSFixAttempt()) {
                    this.coreRequestQueue = getTLSRequestQueue();
                } else {
                    this.coreRequestQueue = Volley.newRequestQueue(appContext);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return this.coreRequestQueue;
    }

    private RequestQueue getTLSRequestQueue() throws Exception {
        // HurlStack gets a null URL rewriter and a TLSSocketFactory for its connections;
        // Volley.newRequestQueue then adds its default disk cache and starts the queue, so image
        // queues taking this path lose their own folder, size and pool settings.
        HurlStack stack = new HurlStack(null, new TLSSocketFactory());
        return Volley.newRequestQueue(appContext, stack);
    }

    public RequestQueue getPartyImageRequestQueue() {
        try {
            if (partyImageRequestQueue == null) {
                if (CompatUtil.needsTLSFixAttempt()) {
                    this.partyImageRequestQueue = getTLSRequestQueue();
                } else {
                    this.partyImageRequestQueue = Volley.newRequestQueue(appContext);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return this.partyImageRequestQueue;
    }

    /**
     * With the TLS check false this queue gets a pool size of 8 and the 16 MiB disk limit through
     * createImageRequestQueue(Context).
     */
    private RequestQueue getImageRequestQueue() {
        try {
            if (generalImageRequestQueue == null) {
                if (CompatUtil.needsTLSFixAttempt()) {
                    this.generalImageRequestQueue = getTLSRequestQueue();
                } else {
                    this.generalImageRequestQueue = createImageRequestQueue(appContext);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return this.generalImageRequestQueue;
    }

    private RequestQueue getLegacyRequestQueue() {
        try {
            if (legacyImageRequestQueue == null) {
                if (CompatUtil.needsTLSFixAttempt()) {
                    this.legacyImageRequestQueue = getTLSRequestQueue();
                } else {
                    this.legacyImageRequestQueue = createLegacyImageRequestQueue(appContext);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return this.legacyImageRequestQueue;
    }

    private RequestQueue getDetailImageRequestQueue() {
        try {
            if (detailImageRequestQueue == null) {
                if (CompatUtil.needsTLSFixAttempt()) {
                    this.detailImageRequestQueue = getTLSRequestQueue();
                } else {
                    // 2 * 1024 * 1024 = 2,097,152 bytes of disk cache and a pool size of 2.
                    this.detailImageRequestQueue = createImageRequestQueue(appContext, 2, 2 * 1024 * 1024);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return this.detailImageRequestQueue;
    }

    private RequestQueue createImageRequestQueue(Context context) {
        return createImageRequestQueue(context, 8, DEFAULT_DISK_USAGE_BYTES);
    }

    private RequestQueue createLegacyImageRequestQueue(Context context) {
        // 1048576 bytes is 1 MiB, with a pool size of 1.
        return createImageRequestQueue(context, 1, 1048576);
    }

    private RequestQueue createImageRequestQueue(Context ctx, int size, int fileSize) {
        File cacheDir = new File(ctx.getCacheDir(), DEFAULT_CACHE_DIR);

        try {
            String packageName = ctx.getPackageName();
            PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, 0);
            String userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        HttpStack stack = new OkHttpStack(new OkHttpClient());
        // 28672 = 28 * 1024 bytes for the byte-array pool BasicNetwork reuses while reading
        // bodies.
        Network network = new BasicNetwork(stack, new ByteArrayPool(28672));
        // size becomes the RequestQueue's network pool size and fileSize the DiskBasedCache's byte
        // limit.
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir, fileSize), network, size);
        // Started here because the queue is built by hand, not through Volley.newRequestQueue;
        // without start() added requests would never be dispatched.
        queue.start();

        return queue;
    }

    /**
     * Shares its bitmap cache and its queue with getProfileImageLoader().
     */
    public ImageLoader2 getImageLoader() {
        return generalImageLoader;
    }

    public ImageLoader2 getDetailImageLoader() {
        return detailImageLoader;
    }

    public ImageLoader getLegacyImageLoader() {
        return legacyImageLoader;
    }

    public ImageLoaderParty getPartyImageLoader() {
        return partyImageLoader;
    }

    public ImageLoaderProfile getProfileImageLoader() {
        return profileImageLoader;
    }

}
