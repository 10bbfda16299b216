/*
 * Base for fragments that show an animated radar image in an ImageView and tie its loading to the
 * fragment lifecycle. Subclasses implement startRadar. It is called from start() once the image
 * view has a measured size, from onResume, from onHiddenChanged when the fragment is shown, and
 * from the message dialog's cancel button. The animation lives as the ImageView's
 * AnimationDrawable background: startAnimation restarts it, repositionAnimationFrames rebuilds it
 * from the current frame, and stopAnimation halts it on destroy. onPause cancels the background
 * animation task. The static Main.width and Main.height are shared with every other user of Main,
 * so a size measured once skips the pre-draw wait later. Ads follow a fixed order: showAd creates
 * the banner and stores the publisher id, and only then can refreshAd load it.
 */
package de.galnetra.android.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.galnetra.android.Constants;
import de.galnetra.android.GlobalState;
import de.galnetra.android.Main;
import de.galnetra.android.R;
import de.galnetra.android.TrackerName;
import de.galnetra.android.data.ConfigSettings;
import de.galnetra.android.task.IAnimationTask;
import de.galnetra.android.util.RegionRadarTimer;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Subclasses must implement startRadar and must call setAnimateMenuItem before the options menu is
 * built. onViewCreated sets imageView from R.id.imageViewRadar, and onDestroyView clears it.
 */
abstract public class BaseImageFragment extends BaseFragment {

    /**
     * Set by start() after its one startRadar call; nothing shown here resets it, so a second
     * start() registers a listener that only records sizes.
     */
    protected boolean radarStarted = false;
    /**
     * Keyed by string; invalidateTimers sets the last load time of every timer in it to 0.
     */
    protected Map<String, RegionRadarTimer> timers;
    protected ImageView imageView;
    protected AlertDialog messageDialog;
    /**
     * Its icon is chosen in onCreateOptionsMenu from running and paused.
     */
    protected MenuItem animateMenuItem;

    protected ImageView playButtonView;
    protected boolean running;
    protected boolean paused;
    protected AnimationDrawable animation;
    /**
     * The frame that was last when the animation was first repositioned. It keeps the longer
     * last-frame duration after the frames are rotated. startAnimation clears it.
     */
    protected Drawable originalLastFrame;
    /**
     * Weakly held so the fragment does not keep a finished task alive. get() returns null once the
     * task is collected.
     */
    protected WeakReference<IAnimationTask> animationTask;
    protected AdView adView;
    protected boolean showAds = false;
    protected String publisherId;
    /**
     * Set on every pause.
     */
    protected boolean refreshScreen;
    /**
     * Bound to the looper of the thread that constructs the fragment.
     */
    protected Handler mHandler = new Handler();

    public ImageView getPlayButtonView() {
        return playButtonView;
    }

    /**
     * setImageAlpha takes 0 to 255, so 225 leaves the play button slightly see-through. The
     * annotation marks the API level that setImageAlpha needs.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    private void setAlpha() {
        playButtonView.setImageAlpha(225);
    }

    /**
     * Defers the first radar start until layout has produced a size. It uses the radar image
     * view's pre-draw callback and passes ignoreCache true.
     */
    protected void start() {
        final ImageView iv = (ImageView) getView().findViewById(R.id.imageViewRadar);

        iv.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {

                        // Before the first layout the measured size can be 0. In that case the
                        // listener stays registered and tries again on the next pre-draw, and it
                        // only writes the static size while either dimension is still 0.
                        if (Main.width == 0 || Main.height == 0) {
                            Main.height = iv.getMeasuredHeight();
                            Main.width = iv.getMeasuredWidth();
                        }

                        // radarStarted keeps startRadar from running more than once; once it
                        // has run, the listener removes itself.
                        if (Main.width > 0 && Main.height > 0 && !radarStarted) {
                            startRadar(false, true);

                            radarStarted = true;
                            iv.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        // Returning true lets the current draw pass go ahead.
                        return true;
                    }
                });

    }

    /**
     * Each call shown here passes playAnimation false. ignoreCache is true from start() and the
     * dialog's cancel button, and false from onResume with a known size and from onHiddenChanged.
     */
    abstract public void startRadar(boolean playAnimation, boolean ignoreCache);

    /**
     * Reads the "show-ads" and "admob-publisher-id" app settings. It adds a banner only when ads
     * are on and an id exists, and the id becomes the ad unit id. The banner goes at the end of
     * the LinearLayout with layoutId in the fragment view. An early return leaves adView null, and
     * any exception leaves no banner.
     */
    protected void showAd(int layoutId) {

        try {
            this.showAds = (Boolean) ConfigSettings.getAppSetting(Main.appSettings, "show-ads");
            this.publisherId = (String) ConfigSettings.getAppSetting(Main.appSettings, "admob-publisher-id");

            if (!this.showAds || this.publisherId == null) {
                return;
            }


            this.adView = new AdView(getActivity());
            this.adView.setAdSize(AdSize.BANNER);
            this.adView.setAdUnitId(this.publisherId);

            LinearLayout layout = (LinearLayout) getFragmentView().findViewById(layoutId);
            layout.addView(this.adView);
        } catch (Throwable t) {

        }


    }

    /**
     * The "show-ads" setting is read again so a later change takes effect. publisherId is non-null
     * only after showAd has created adView. A registered test device is added to the request
     * before it is loaded into that banner.
     */
    protected void refreshAd() {

        try {
            Boolean boolObj = (Boolean) ConfigSettings.getAppSetting(Main.appSettings, "show-ads");

            if (!boolObj || this.publisherId == null) {
                return;
            }

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .build();

            this.getAdView().loadAd(adRequest);

        } catch (Throwable t) {

        }

    }

    /**
     * Runs only when the fragment is visible, or on the first resume of a RadarFragment at
     * application start; clearing the flag makes that case apply once. With a known size the radar
     * restarts directly, honouring the cache. Otherwise it waits for measurement through
     * start().
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isVisible() || (Main.APPLICATION_START && this instanceof RadarFragment)) {
            Main.APPLICATION_START = false;


            // The size is static, so a size measured earlier, even by another fragment, lets the
            // radar start at once.
            if (Main.width != 0 && Main.height != 0) {
                startRadar(false, false);
            } else {
                start();
            }
            // Runs after the radar start on both paths, so the ad and screen view follow every
            // visible resume.
            refreshAd();
            trackView();
        }
    }

    /**
     * Shows a message dialog that does not dim the screen behind it. When startRadarOnCancel is
     * set, the cancel button restarts the radar, ignoring the cache. If anything fails, for example
     * with no activity, no dialog appears.
     */
    public void showMessageDialog(String message, final boolean startRadarOnCancel) {

        try {
            View alertView = View.inflate(getActivity(), R.layout.message_dialog, (ViewGroup) getView().findViewById(R.id.layout_root));

            ((TextView) alertView.findViewById(R.id.textField)).setText(message);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(alertView);

            builder.setNegativeButton(getResources().getString(R.string.button_cancel_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // This reads the field when clicked, so it cancels the dialog most recently
                    // created by this method.
                    messageDialog.cancel();

                    if (startRadarOnCancel) {
                        startRadar(false, true);
                    }
                }
            });

            messageDialog = builder.create();
            messageDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            messageDialog.show();

        } catch (Exception e) {
        }
    }

    public AdView getAdView() {
        return adView;
    }

    /**
     * Called from onPause. The task is cast to AsyncTask, and cancel(true) may interrupt its
     * worker thread. The reference is then dropped and the inherited loading dialog is hidden. The
     * try block also covers animationTask still being null before the first setAnimationTask,
     * because getAnimationTask dereferences it.
     */
    protected void cancelAnimationTask() {

        try {
            if (getAnimationTask() != null) {
                ((AsyncTask) getAnimationTask()).cancel(true);
                setAnimationTask(null);
            }

            if (getLoadingDialog() != null) {
                getLoadingDialog().hide();
            }

        } catch (Throwable t) {

        }
    }


    public IAnimationTask getAnimationTask() {
        return animationTask.get();
    }

    /**
     * Each call wraps the value in a new WeakReference. Passing null yields a reference whose
     * get() returns null, which cancelAnimationTask treats as no task.
     */
    public void setAnimationTask(IAnimationTask animationTask) {
        this.animationTask = new WeakReference<>(animationTask);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Expects the background to be an AnimationDrawable. Any other background type throws a
     * ClassCastException inside the try block, and nothing is stopped.
     */
    protected void stopAnimation() {

        try {
            if (getImageView() != null) {
                AnimationDrawable currentDrawable = (AnimationDrawable) getImageView().getBackground();

                if (currentDrawable != null && currentDrawable.isRunning()) {
                    currentDrawable.stop();
                }
            }
        } catch (Throwable t) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. onDestroyView has normally cleared imageView by then, so the
        // null check usually skips the stop.
        stopAnimation();
    }

    protected void invalidateTimers() {

        try {
            // Every timer's last load time is set to 0. If the map was never assigned, the loop
            // throws inside the try and no timer changes.
            for (RegionRadarTimer timer : this.timers.values()) {
                timer.setLastLoadTime(0);

            }
        } catch (Throwable t) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Flag first, then the task is cancelled, so the flag is set even if cancelling fails.
        this.refreshScreen = true;

        cancelAnimationTask();
    }





    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


    }

    /**
     * Restarts the background animation from its first frame. AnimationDrawable.start does nothing
     * while the animation runs, so stop must come first.
     */
    public void startAnimation() {

        try {

            // A new animation has its own last frame, recorded again on the next reposition.
            setOriginalLastFrame(null);
            if (getImageView() != null) {
                AnimationDrawable a = (AnimationDrawable) getImageView().getBackground();
                a.stop();
                a.start();
            }


        } catch (Throwable t) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }



    /**
     * Becoming visible restarts the radar, honouring the cache, then refreshes the ad and logs a
     * screen view.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            startRadar(false, false);
            refreshAd();
            trackView();
        }
    }

    private void trackView() {

        try {
            if (isVisible()) {
                Tracker t = ((GlobalState) getActivity().getApplication()).getTracker(
                        TrackerName.APP_TRACKER);
                // Only a RadarFragment reports the radar screen name; every other subclass is
                // reported as the satellite screen.
                t.setScreenName(this instanceof RadarFragment ? Constants.SCREEN_NAME_RADAR : Constants.SCREEN_NAME_SATELLITE);
                t.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } catch (Throwable t) {

        }

    }


    /**
     * Shares a fixed default text through the overload below.
     */
    protected void shareIt() {

        shareIt("http://www.weatherview.example");
    }

    /**
     * ACTION_SEND with a chooser, so the user picks the receiving app each time.
     */
    protected void shareIt(String message) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(sharingIntent, "Teilen mit"));
    }

    /**
     * Shows play when paused or stopped, and pause only while running and not paused. For example,
     * running=true with paused=true shows play. animateMenuItem must already be set, or this
     * throws.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (this.isPaused() || !this.isRunning()) {
            this.animateMenuItem.setIcon(R.drawable.ic_action_play);
        } else {
            this.animateMenuItem.setIcon(R.drawable.ic_action_pause);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }


    public MenuItem getAnimateMenuItem() {
        return animateMenuItem;
    }

    public void setAnimateMenuItem(MenuItem animateMenuItem) {
        this.animateMenuItem = animateMenuItem;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Rebuilds the background animation so it begins at the frame now showing. If the current
     * frame is not found, the old animation stays in place.
     */
    public void repositionAnimationFrames() {
        int durationLastFrame;
        int durationFrame;

        if (getImageView() != null) {

            AnimationDrawable newAnimation = new AnimationDrawable();
            AnimationDrawable currentAnimation = (AnimationDrawable) getImageView().getBackground();
            int framesCount;

            if (currentAnimation != null) {
                framesCount = currentAnimation.getNumberOfFrames();

                Drawable currentFrame = currentAnimation.getCurrent();

                if (currentFrame != null) {

                    // Recorded only once. Later repositions see rotated frame orders, where the
                    // last position no longer holds the true last frame.
                    if (getOriginalLastFrame() == null) {
                        setOriginalLastFrame(currentAnimation.getFrame(framesCount - 1));
                    }

                    //reorder frames, start with the current one
                    for (int i = 0; i < framesCount; i++) {

                        // Frames are compared by identity. In the usual case one index matches,
                        // and the loop runs on without a further match.
                        if (currentAnimation.getFrame(i) == currentFrame) {

                            // First copies from the current frame to the end. With frames A B C D
                            // and C showing, this adds C and D, and the loop below adds A and B,
                            // giving C D A B.
                            for (int x = i; x < framesCount; x++) {
                                Drawable dr = currentAnimation.getFrame(x);

                                // Drawable does not override equals, so this is also identity.
                                // Only the recorded original last frame (D in the example) gets
                                // "animation-last-frame-duration"; the others get
                                // "animation-frame-duration".
                                if (dr.equals(getOriginalLastFrame())) {
                                    durationLastFrame = (Integer) ConfigSettings.getAppSetting(Main.appSettings, "animation-last-frame-duration");
                                    newAnimation.addFrame(dr, durationLastFrame);
                                } else {
                                    durationFrame = (Integer) ConfigSettings.getAppSetting(Main.appSettings, "animation-frame-duration");
                                    newAnimation.addFrame(dr, durationFrame);
                                }
                            }

                            for (int y = 0; y < i; y++) {
                                Drawable dr = currentAnimation.getFrame(y);

                                if (dr.equals(getOriginalLastFrame())) {
                                    durationLastFrame = (Integer) ConfigSettings.getAppSetting(Main.appSettings, "animation-last-frame-duration");
                                    newAnimation.addFrame(dr, durationLastFrame);
                                } else {
                                    durationFrame = (Integer) ConfigSettings.getAppSetting(Main.appSettings, "animation-frame-duration");
                                    newAnimation.addFrame(dr, durationFrame);
                                }
                            }

                            // The rebuilt animation loops, so after B it continues at C.
                            newAnimation.setOneShot(false);

                            if (getImageView() != null) {
                                getImageView().setBackgroundDrawable(newAnimation);
                                newAnimation.start();
                                // Forces a redraw so the new background shows at once.
                                getImageView().invalidate();
                            }
                        }
                    }
                }
            }
        }
    }

    public Drawable getOriginalLastFrame() {
        return originalLastFrame;
    }

    public void setOriginalLastFrame(Drawable originalLastFrame) {
        this.originalLastFrame = originalLastFrame;
    }

    public AnimationDrawable getAnimation() {
        return animation;
    }

    public void setAnimation(AnimationDrawable animationBitmapDrawables) {
        this.animation = animationBitmapDrawables;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * Drops the view references after the view is gone, so later callbacks see null and skip their
     * view work.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setImageView(null);
        setFragmentView(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Same id that start() looks up through getView.
        setImageView((ImageView) view.findViewById(R.id.imageViewRadar));
    }
}
