/*
 * A Loader that simulates thumbnail downloads: each request becomes a series of delayed handler
 * messages that deliver dummy drawables of increasing size, with log-normally varied delays. A
 * cache per file pair records the size of the most recently handled message, so a request at or
 * below that size is answered at once and larger requests shorten or skip the steps already
 * reached. ImageViewRegistryCallback connects this to a LoaderManager: views are registered under
 * a logical file id, the loader is obtained through initLoader, and each delivered thumbnail is
 * set on every view registered for that id. Results are dropped while the loader is reset or not
 * started.
 */
package com.lantanix.android.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.ImageView;

import com.lantanix.android.R;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.util.ReverseLookupMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Delivers dummy thumbnails after simulated, randomly varied load times.
 */
public class ThumbnailLoader extends Loader<ThumbnailLoader.Thumbnail> {

    private Drawable smDrawable;
    private Drawable mdDrawable;
    private Drawable lgDrawable;
    private Drawable xlDrawable;

    /**
     * Order matters: requests compare sizes by ordinal, with ERROR lowest.
     */
    public enum Size {
        ERROR, // used as the 'cached' size when nothing has been downloaded yet
        SMALL, MEDIUM, LARGE, EXTRA_LARGE
    }

    /**
     * Standard deviation of the log of the delay; one standard deviation scales a delay by
     * exp(±0.25), about 0.78x to 1.28x.
     */
    private final double scaleFactor = 0.25;
    private Random random;

    public ThumbnailLoader(Context context) {
        super(context);
        random = new Random();
        smDrawable = context.getResources().getDrawable(R.drawable.thumbnail_loader_dummy_s);
        mdDrawable = context.getResources().getDrawable(R.drawable.thumbnail_loader_dummy_m);
        lgDrawable = context.getResources().getDrawable(R.drawable.thumbnail_loader_dummy_l);
        xlDrawable = context.getResources().getDrawable(R.drawable.thumbnail_loader_dummy_xl);
        // ERROR has no entry, so get(Size.ERROR) yields null.
        thumbnailForSize = new HashMap<ThumbnailLoader.Size, Drawable>() {{
            put(Size.SMALL, smDrawable);
            put(Size.MEDIUM, mdDrawable);
            put(Size.LARGE, lgDrawable);
            put(Size.EXTRA_LARGE, xlDrawable);
        }};
    }

    /**
     * Keyed by (logical id, physical id); Pair equality compares both members. Values are
     * overwritten by whichever message is handled last, not kept at the maximum.
     */
    private HashMap<Pair<String, String>, Size> dummyDownloadCache = new HashMap<Pair<String,String>, ThumbnailLoader.Size>();
    private Map<Size, Drawable> thumbnailForSize;
    public void requestLoadThumbnail(HTFile file, Size expectedFinalSize) {
        requestLoadThumbnail(file, expectedFinalSize, 0);
    }

    public void requestLoadThumbnail(HTFile file, Size expectedFinalSize, int pageNum) {
        // Logical id is the file id as a string, physical id the file's physical id; the
        // two-argument overloads use page 0.
        requestLoadThumbnail(String.valueOf(file.getFileId()), file.getPhysicalFileId(), expectedFinalSize, pageNum);        
    }

    public void requestLoadThumbnail(SRTBatch.File file, Size expectedFinalSize) {
        requestLoadThumbnail(file, expectedFinalSize, 0);
    }
    
    public void requestLoadThumbnail(SRTBatch.File file, Size expectedFinalSize, int pageNum) {
        // A batch file supplies its id as both logical and physical id.
        requestLoadThumbnail(file.getId(), file.getId(), expectedFinalSize, pageNum);
    }
    
    private void requestLoadThumbnail(String logicalFileId, String physicalFileId,
            Size finalSize, int pageNum) {
        // Each delay is drawn once per request, so all steps of one request share the same draws.
        long shortLoadTime = variateRandomly(800);
        long mediumLoadTime = variateRandomly(1200);
        long longLoadTime = variateRandomly(2000);
        long extraLongLoadTime = variateRandomly(3000);

        Pair<String, String> fileIdPair = new Pair<String, String>(logicalFileId, physicalFileId);
        Size downloadedSize = dummyDownloadCache.get(fileIdPair);
        
        // Nothing cached is treated as ERROR so the ordinal comparisons below still work; an ERROR
        // request then passes the check and is delivered at once with a null drawable.
        if (downloadedSize == null) downloadedSize = Size.ERROR;
        
        // check to see if we already got this thumbnail and send the right thing
        if (downloadedSize.ordinal() >= finalSize.ordinal()) {
            // Delivered synchronously at the requested size: with LARGE cached, a MEDIUM request
            // gets the medium drawable immediately.
            deliverResult(new Thumbnail(logicalFileId, physicalFileId,
                    thumbnailForSize.get(finalSize), finalSize, pageNum));
        } else {
            switch (finalSize) {
            case SMALL:
            case ERROR:
                thmbHandler.sendThumbnailDelayed(new Thumbnail(logicalFileId, physicalFileId,
                        smDrawable, Size.SMALL, pageNum), shortLoadTime);
                break;
            case MEDIUM:
                // With nothing cached, small arrives after about 800 ms and medium about 1200 ms
                // later, around 2000 ms in total; with small cached the small step is resent at
                // delay 0.
                if (downloadedSize.ordinal() >= Size.SMALL.ordinal()) shortLoadTime = 0;
                thmbHandler.sendThumbnailDelayed(new Thumbnail(logicalFileId, physicalFileId,
                        smDrawable, Size.SMALL, pageNum), shortLoadTime);
                thmbHandler.sendThumbnailDelayed(new Thumbnail(logicalFileId, physicalFileId,
                        mdDrawable, Size.MEDIUM, pageNum), shortLoadTime + mediumLoadTime);
                break;
            case LARGE:
                // LARGE starts its ladder from medium, not small; a cached medium makes that step
                // immediate.
                if (downloadedSize.ordinal() >= Size.MEDIUM.ordinal()) mediumLoadTime = 0;
                thmbHandler.sendThumbnailDelayed(new Thumbnail(logicalFileId, physicalFileId,
                        mdDrawable, Size.MEDIUM, pageNum), mediumLoadTime);
                thmbHandler.sendThumbnailDelayed(new Thumbnail(logicalFileId, physicalFileId,
                        lgDrawable, Size.LARGE, pageNum), mediumLoadTime + longLoadTime);
                break;
            case EXTRA_LARGE:
                // With MEDIUM cached, medium is resent at 0, large after longLoadTime and
                // extra-large after a further extraLongLoadTime; with LARGE cached, both of the
                // first two delays are 0.
                if (downloadedSize.ordinal() >= Size.MEDIUM.ordinal()) mediumLoadTime = 0;
                if (downloadedSize.ordinal() >= Size.LARGE.ordinal()) longLoadTime = 0;
                // don't need to download noisy unscaled medium image we already have the large
                if (downloadedSize != Size.LARGE) {
                    thmbHandler.sendThumbnailDelayed(new Thumbnail(logicalFileId, physicalFileId,
                            mdDrawable, Size.MEDIUM, pageNum), mediumLoadTime);
                }
                thmbHandler.sendThumbnailDelayed(new Thumbnail(logicalFileId, physicalFileId,
                        lgDrawable, Size.LARGE, pageNum), mediumLoadTime + longLoadTime);
                thmbHandler.sendThumbnailDelayed(new Thumbnail(logicalFileId, physicalFileId,
                        xlDrawable, Size.EXTRA_LARGE, pageNum), mediumLoadTime + longLoadTime
                        + extraLongLoadTime);
                break;
            }
        }
    }

    /**
     * variate the input time using a log normal distribution, with
     * the time as the median
     */
    private long variateRandomly(long time) {
        // Multiplies by exp(N(0,1) * 0.25), so the median stays at time: a gaussian draw of 1.0
        // turns 800 into about 1027, and -1.0 into about 623.
        double t = (double) time;
        t = t * Math.exp(random.nextGaussian() * scaleFactor);
        return (long) t;
    }

    @Override
    public void deliverResult(Thumbnail thumbnail) {
        // A reset loader drops results entirely, and a stopped one drops them as well because only
        // started loaders pass them on.
        if (isReset()) return;
        if (isStarted()) super.deliverResult(thumbnail);
    }

    public interface ShouldLoadCB {
        boolean shouldLoad(Thumbnail t);
    }

    public static class ImageViewRegistryCallback implements LoaderManager.LoaderCallbacks<Thumbnail>, ShouldLoadCB {
        /**
         * Maps each view to the logical id it shows; lookups go the other way, from an id to all
         * views waiting on it.
         */
        private ReverseLookupMap<ImageView, String> imageViewRegistry;
        private Context cxt;
        private LoaderManager lm;
        private int loaderId;
        
        public ImageViewRegistryCallback(Context cxt, LoaderManager lm, int loaderId) {
            this.cxt = cxt;
            this.lm = lm;
            this.loaderId = loaderId;
            imageViewRegistry = new ReverseLookupMap<ImageView, String>();
        }
        
        /**
         * submits to the ImageViewRegisteryCallback that the loader should load
         * into this image view
         * 
         * @param imageView
         * @param file
         * @param expectedSize
         */
        public void submitForThumbnail(ImageView imageView, HTFile file, Size expectedSize) {
            String logicalFileId = String.valueOf(file.getFileId());
            
            imageViewRegistry.put(imageView, logicalFileId);
            
            // start the loader if its not started
            ThumbnailLoader tl = (ThumbnailLoader)lm.initLoader(loaderId, null, this);
            tl.requestLoadThumbnail(file, expectedSize);
        }
        public void submitForThumbnail(ImageView imageView, SRTBatch.File file, Size expectedSize) {
            String logicalFileId = String.valueOf(file.getId());
            
            imageViewRegistry.put(imageView, logicalFileId);

            // start the loader if its not started
            ThumbnailLoader tl = (ThumbnailLoader)lm.initLoader(loaderId, null, this);
            tl.requestLoadThumbnail(file, expectedSize);
        }

        @Override
        public Loader<Thumbnail> onCreateLoader(int id, Bundle args) {
            return new ThumbnailLoader(cxt);
        }

        @Override
        public void onLoadFinished(Loader<Thumbnail> loader, Thumbnail t) {
            // Matches on logical id only, so every page and physical variant of a file reaches all
            // views registered for it.
            Set<ImageView> registeredImageViews = imageViewRegistry.getByValue(t.logicalFileId);
            for (ImageView each : registeredImageViews) {
                each.setImageDrawable(t.thumbDrawable);
            }
        }

        @Override
        public void onLoaderReset(Loader<Thumbnail> loader) {
        }

        @Override 
        // whether any image view is currently registered for this thumbnail
        public boolean shouldLoad(Thumbnail t) {
            // True while at least one view is registered for the thumbnail's logical id.
            Set<ImageView> registeredImageViews = imageViewRegistry.getByValue(t.logicalFileId);
            return !registeredImageViews.isEmpty();
        }
    }
    
    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so
     * delayed thumbnails are delivered on that thread.
     */
    private ThumbnailHandler thmbHandler = new ThumbnailHandler();

    public static class Thumbnail {
        public String logicalFileId;
        public String physicalFileId;
        public Drawable thumbDrawable;
        public Size size;
        public int pageNum;

        public Thumbnail(String logicalFileId, String physicalFileId, Drawable d, Size s, int pageNum) {
            this.logicalFileId = logicalFileId;
            this.physicalFileId = physicalFileId;
            thumbDrawable = d;
            size = s;
            this.pageNum = pageNum;
        }
    }

    private class ThumbnailHandler extends Handler {
        /**
         * The message's what code is a random key into this array, because the message itself
         * carries no thumbnail.
         */
        private SparseArray<Thumbnail> msgWhatToThumbs = new SparseArray<ThumbnailLoader.Thumbnail>();
        Random random = new Random();
        
        @Override
        public void handleMessage(Message msg) {
            Thumbnail result = msgWhatToThumbs.get(msg.what);
            // Removing the entry once it is read keeps the array from growing with every delivered
            // message.
            msgWhatToThumbs.remove(msg.what);
            // The cache is updated before deliverResult, so it advances even when a stopped or
            // reset loader drops the result.
            dummyDownloadCache.put(new Pair<String, String>(result.logicalFileId, result.physicalFileId), result.size);
            deliverResult(result);
        }
        
        public void sendThumbnailDelayed(Thumbnail thumb, long delay) {
            Message thumbMsg = new Message();
            thumbMsg.what = random.nextInt();
            msgWhatToThumbs.put(thumbMsg.what, thumb);
            sendMessageDelayed(thumbMsg, delay);
        }
    }
}
