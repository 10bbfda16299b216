package de.galnetra.android.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.GroundOverlay;

import de.galnetra.android.Constants;
import de.galnetra.android.Main;
import de.galnetra.android.MapOverlay;
import de.galnetra.android.data.ConfigSettings;
import de.galnetra.android.data.GmapImage;
import de.galnetra.android.fragment.GmapsFragment;
import de.galnetra.android.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * The Class MapFragmentTask.
 *
 */
public class MapFragmentTask extends AsyncTask<Void, Integer, Integer> implements OnMapReadyCallback
{
    /** The Constant ANIMATION_SIZE. */
    private static int ANIMATION_SIZE = (Integer) ConfigSettings.getAppSetting(Main.appSettings, "animation-size");

    /** The Constant SKIPCOUNT. */
    private static int SKIPCOUNT = (Integer) ConfigSettings.getAppSetting(Main.appSettings, "skipcount");

    /** The Constant URL_RADAR_MAPS. */
    private static String URL_RADAR_MAPS = (String) ConfigSettings.getAppSetting(Main.appSettings, "url-radar-maps");

    /** The Constant URL_LAST_TIME. */
    private static String URL_LAST_TIME = (String) ConfigSettings.getAppSetting(Main.appSettings, "url-last-time");

 // The imageList to which the slices of the images are added.
    /** The image list. */
    private ArrayList<GmapImage> imageList;



/* The Brightness */
    /** The brightness. */
    private int brightness;

    /** The map view. */
    private SupportMapFragment mapView;




    /** The context. */
    private WeakReference<Fragment> mContext;

    /** The animate. */
    private boolean animate;

    /** The google map. */
    private GoogleMap googleMap;

    /** The last time. */
    private String lastTime;

    /**
     * The Constructor.
     *
     * @param context the context
     * @param mapView the map view
     * @param animate the animate
     */
    public MapFragmentTask( Fragment context, SupportMapFragment mapView, boolean animate)
    {

        // Defaults brightness to 19; onPostExecute hands each overlay brightness / 100, so this
        // becomes 0.19.
        this(context, mapView, animate, Constants.SETTINGS_GMAPS_BRIGHTNESS_DEFAULT);

    }

    /**
     * The Constructor.
     *
     * @param context the context
     * @param mapView the map view
     * @param animate the animate
     * @param brightness the brightness
     */
    public MapFragmentTask( Fragment context, SupportMapFragment mapView, boolean animate, int brightness)
    {
        // Held weakly so the task does not keep the fragment alive; every later get() may return
        // null, and the resulting exceptions are swallowed where they occur.
        mContext = new WeakReference<Fragment>(context);
        this.mapView = mapView;
        this.animate = animate;
        imageList = new ArrayList<GmapImage>();
        this.brightness = brightness;


        // Both calls run on the thread that builds the task; getMapAsync must be called on the
        // main thread, so the task has to be constructed there.
        setAnimate();
        LoadGoogleMapAsync();



    }


    /**
       * Instanziiere die GoogleMap im Hauptthread.
       */
    private void LoadGoogleMapAsync() {
        try
        {
        // onMapReady stores the map; onPostExecute needs it set before it adds ground overlays.
        this.mapView.getMapAsync(this);

        }
        catch (Throwable e)
        {

        }
    }

    /**
     * Sets the animate.
     */
    private void  setAnimate()
    {
        try
        {
        ((GmapsFragment) mContext.get()).setAnimate(animate);
        }
        catch (Exception e)
        {
        }

    }

    /**
     * Inits the time label.
     */
    private void initTimeLabel()
    {

          getLastTime();

    }

    /**
     * Gets the last time.
     */
    private void getLastTime()
    {
        InputStream isLastTime = null;

        try
        {
            // The current time as a query parameter makes each request URL distinct, so a cached
            // copy of the last-time resource is not reused.
            URL urlLastTime = new URL(
                    URL_LAST_TIME + String.format("?t=%s",
                            System.currentTimeMillis()));

            URLConnection conLastTime = urlLastTime.openConnection();
            // Waits at most 5 s to connect and 60 s per read.
            conLastTime.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
            conLastTime.setReadTimeout(Constants.SOCKET_TIMEOUT);
            conLastTime.connect();

            isLastTime = conLastTime.getInputStream();
            lastTime = Util.convertStreamToString(isLastTime);

            // A response that does not parse, or a fragment that is gone, leaves the previous date
            // in place; all errors are ignored.
            if (lastTime != null)
            {
                ((GmapsFragment) mContext.get()).setLastDate(Util.parseStringToDate(lastTime));

            }
        }
        catch (MalformedURLException e)
        {

        }
        catch (IOException e)
        {

        }
        catch (ParseException e)
        {

        }
        catch (Exception e)
        {

        }
        finally
        {
            if (isLastTime != null)
            {
                try
                {
                    isLastTime.close();
                }
                catch (IOException e)
                {
                    // Do nothing
                }
            }
        }

    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Integer doInBackground(Void... params)
    {
        int imageListCount = 0;
        updateProgress(0);

        // Frames run from startIndex up to 0 in steps of SKIPCOUNT + 1. With ANIMATION_SIZE 8 and
        // SKIPCOUNT 1 this is -14, -12, …, 0, which is eight frames. Without animation only frame
        // 0 is loaded.
        int startIndex = ((animate ? -ANIMATION_SIZE + 1 : 0) * (SKIPCOUNT + 1));
         // Four slices per frame, so 8 frames give 32 progress steps.
         int progressImageCount = Constants.NUMBER_OF_SLICES * (animate ? ANIMATION_SIZE : 1);

         InputStream isRain = null;


         initTimeLabel();

         updateProgress(2);

         int mapWidth = Main.width;
         int mapHeignt = Main.height;

        for (int i = startIndex; i <= 0; i += (SKIPCOUNT + 1))
        {
            // A failure in any slice drops only this frame; the loop continues, so imageList may
            // hold fewer than ANIMATION_SIZE frames.
            try
            {      // GmapImage consists of 4 slices, representing the quadrants of the image
                GmapImage gmapImage = new GmapImage(Constants.NUMBER_OF_SLICES);
                imageListCount++;

                for (int s = 0; s < Constants.NUMBER_OF_SLICES; s++)
                {
                    // The first pass fills frame offset, width 550, height 512, the 0-based slice
                    // and the slice count 4.
                    String urlRain = String.format(URL_RADAR_MAPS,
                            i,
                            Constants.DEFAULT_IMAGE_WIDTH,
                            Constants.DEFAULT_IMAGE_HEIGHT,
                            s,
                            Constants.NUMBER_OF_SLICES);
                    // A second pass fills a specifier left in the first result (written as %% in
                    // the setting) with the 1-based slice number; String.format ignores surplus
                    // arguments, so a template without one stays unchanged.
                    urlRain = String.format(urlRain, s + 1);
                    isRain = Main.fetch(urlRain);
                    Bitmap bm = BitmapFactory.decodeStream(isRain);
                    // Each slice's stream is closed before the next slice reuses the variable.
                    isRain.close();
                    isRain = null;
                    gmapImage.addSlice(bm);
                    // Counts slices done so far: frame 2, slice 3 of 32 gives 7, and ceil(7 / 32 *
                    // 100) = 22. The last slice of a full run gives 100.
                    int completedProgressImageCount = (imageListCount - 1) * Constants.NUMBER_OF_SLICES + (s + 1);
                    int progressValue = (int) Math.ceil(((double) completedProgressImageCount) / ((double) progressImageCount) * 100);

                    publishProgress(progressValue);
                }
                // only add gmapImage if all slices are there:
                if (gmapImage.isComplete())
                    imageList.add(gmapImage);
            }

            catch (MalformedURLException e)
            {

            }
            catch (IOException e)
            {

            }
            catch (Throwable e)
            {

            }
            finally
            {
                if (isRain != null)
                {
                    try
                    {
                        isRain.close();
                    }
                    catch (IOException e)
                    {
                        // Do nothing
                    }
                    // Cleared so the next frame's finally does not close this stream again.
                    isRain = null;
                }
            }
        }

        return null;
    }

    /**
     * Update progress.
     *
     * @param value the value
     */
    private void updateProgress(int value)
    {
        try
        {
            ((GmapsFragment) mContext.get()).getProgressBar().setProgress(value);
        }
        catch (Exception e)
        {
        }
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Integer result)
    {
        // Any failure here is ignored, and the finally always dismisses the loading dialog, also
        // when no frame was loaded.
        try
        {
            // Wenn der Bilder Vektor (Anzahl der Wetterkarten) größer 0 ist
            if ((imageList.size() > 0) && !isCancelled())
            {
                super.onPostExecute(result);
                ((GmapsFragment) mContext.get()).getMapOverlays().clear();
                ((GmapsFragment) mContext.get()).getGroundOverlays().clear();




                // insert all images into map overlays
                for (int i = 0; i < Constants.NUMBER_OF_SLICES; i++)
                {
                // fill the map overlay with the values
                 MapOverlay mo = new MapOverlay(animate, i, Constants.NUMBER_OF_SLICES);
                 mo.setImageList(imageList);
                 mo.setCurrentImage(0);
                 // Every quadrant overlay shares the whole imageList, and each starts at frame 0.
                 mo.setBrightness(this.getBrightness() / 100.0F);



                 // add a ground overlay per frame
                 for (int j = 0; j < imageList.size(); ++j)
                 {
                    // One ground overlay per quadrant and frame, e.g. 4 × 8 = 32, stored in the
                    // fragment's list, which is emptied at the start of each run.
                    GroundOverlay go = googleMap.addGroundOverlay(mo.getGroundOverlayOptions(googleMap, j));
                    ((GmapsFragment) mContext.get()).getGroundOverlays().add(go);
                 }
                  ((GmapsFragment) mContext.get()).getMapOverlays().add(mo);
                }
                // draw first frame
                ((GmapsFragment) mContext.get()).drawOverlays(googleMap);

                // Update time label
                ((GmapsFragment) mContext.get()).updateTimeLabel(0, imageList.size());

                // only animate if requested:
                if (animate && !isCancelled())
                {
                    ((GmapsFragment) mContext.get()).scheduleTimer();
                }
                else
                {
                    ((GmapsFragment) mContext.get()).destroyTimerTask();

                }
            }
        }
        catch (Throwable e)
        {
            // Ignore
        }
        finally
        {
            // A fragment collected while the frames loaded has no dialog left to dismiss.
            if (mContext.get() != null)
            {
                ((GmapsFragment) mContext.get()).getLoadingDialog().dismiss();
            }
        }
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onProgressUpdate(java.lang.Object[])
     */
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        updateProgress(values[0]);
    }

    /**
     * Gets the brightness.
     *
     * @return The current value for brightness
     */
    public int getBrightness()
    {
        return brightness;
    }

    /**
     * Sets a new value for brightness.
     *
     * @param brightness the new brightness
     */
    public void setBrightness(int brightness)

    {
        this.brightness = brightness;
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.maps.OnMapReadyCallback#onMapReady(com.google.android.gms.maps.GoogleMap)
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // Init GoogleMap instance
        this.googleMap = googleMap;
        // Removes everything already on the map, such as overlays of an earlier run, before this
        // task adds its own.
        this.googleMap.clear();

    }

}
