/*
 * Runs a signage terminal on screen. It loads a terminal descriptor from storage, falling back to
 * a backup copy, and reconciles the shared media and layout content registries with it. It then
 * builds positioned, z-ordered screen regions for the descriptor's channel, plus a full-size
 * primary region used for the splash, activation and "Off" screens. In onCreate the order is:
 * storage checks, ROM install, content view, onTerminalUpdated, then scheduleFixedTasks. onResume
 * shows the splash through ensureServerAddress and postRestart, and loadRegions starts the regions
 * ten seconds later. The `running` flag gates every timer task created here, `loading` decides
 * whether new regions start at once, and the bound audio service plays the background playlist one
 * item at a time through the service callbacks.
 */
package tv.oblalix;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.oblalix.errors.ErrorSenderWorker;
import tv.oblalix.service.BackgroundAudioService;
import tv.oblalix.worker.CleanUpUnusedFilesWorker;
import tv.oblalix.worker.LogSenderWorker;
import tv.oblalix.worker.TmpCleanUpWorker;
import tv.oblalix.worker.TrashCleanUpWorker;

import unnamed.AccessibilityHelper;
import unnamed.ActivationContent;
import unnamed.AdManager;
import unnamed.Analytics;
import unnamed.AppConfig;
import unnamed.AppEnvironment;
import unnamed.AppRestarter;
import unnamed.AppState;
import unnamed.AudioContent;
import unnamed.AudioPlaybackTracker;
import unnamed.AudioServiceState;
import unnamed.BackgroundPainter;
import unnamed.BackgroundPlaylist;
import unnamed.BackgroundServices;
import unnamed.BackgroundTask;
import unnamed.BootInfo;
import unnamed.BreadcrumbData;
import unnamed.Breadcrumbs;
import unnamed.ContentDownloader;
import unnamed.ContentRegistry;
import unnamed.CrashHandler;
import unnamed.CrashReporter;
import unnamed.DateFormats;
import unnamed.Descriptor;
import unnamed.DescriptorFormat;
import unnamed.DescriptorLoader;
import unnamed.DeviceAdmin;
import unnamed.DeviceReboot;
import unnamed.DownloadState;
import unnamed.FileUtils;
import unnamed.ForegroundTracker;
import unnamed.FullScreenIntentHelper;
import unnamed.Globals;
import unnamed.HomeRoleHelper;
import unnamed.ImageContent;
import unnamed.KeyHandler;
import unnamed.LauncherHelper;
import unnamed.Layout;
import unnamed.LayoutContent;
import unnamed.LifecycleHandler;
import unnamed.Log;
import unnamed.Media;
import unnamed.MediaContent;
import unnamed.MediaType;
import unnamed.MemoryStats;
import unnamed.ModelFactory;
import unnamed.OrientationHelper;
import unnamed.PairingTask;
import unnamed.Permissions;
import unnamed.Playlist;
import unnamed.Recovery;
import unnamed.RecoveryPolicy;
import unnamed.Region;
import unnamed.RegionRegistry;
import unnamed.RemoteCommands;
import unnamed.ScheduledItem;
import unnamed.ScreenCapture;
import unnamed.ScreenMetrics;
import unnamed.ScreenRegion;
import unnamed.ServerApi;
import unnamed.ServerClock;
import unnamed.ServerDialog;
import unnamed.SyncCallbacks;
import unnamed.TaskExecutor;
import unnamed.TaskScheduler;
import unnamed.Template;
import unnamed.TerminalEvents;
import unnamed.TerminalProvider;
import unnamed.TerminalSync;
import unnamed.TerminalUpdater;
import unnamed.VolumeControl;
import unnamed.Watchdog;
import unnamed.ZipExtractor;

/**
 * Serves as the terminal provider through getTerminal and receives terminal updates through
 * onTerminalUpdated. It also gets audio completion and error callbacks from the bound service, and
 * is registered in onCreate as an observer of the whole process lifecycle, so
 * onStart(LifecycleOwner) and onStop(LifecycleOwner) report process foreground and background
 * rather than this activity's own visibility.
 */
public class OblaLixActivity extends BaseActivity
        implements TerminalProvider, TerminalEvents.Listener, BackgroundAudioService.Listener, DefaultLifecycleObserver {
    public static final Logger LOG = LoggerFactory.getLogger(OblaLixActivity.class);
    /**
     * Separate logger handed to every ScreenRegion built by buildRegion, so region playback can be
     * logged apart from the activity log.
     */
    public static final Logger EXHIBITIONS_LOG = LoggerFactory.getLogger("oblalix.exhibitions");
    /**
     * Time of the last updateTerminal call; volatile because the TERMINAL UPDATER timer thread
     * reads it and compares it against the sync state.
     */
    public volatile long lastUpdateRequest;
    /**
     * Created at most once by startTerminalSync, and only for a registered descriptor; stays null
     * before that, so readers null-check it.
     */
    public TerminalSync terminalSync;
    /**
     * Set true in onCreate and false in shutdown and onDestroy; each TimerTask scheduled here and
     * the sync callbacks do nothing while it is false.
     */
    public boolean running;
    /**
     * Last dialog shown from this activity; onPause dismisses it so it does not outlive the
     * visible activity.
     */
    public Dialog dialog;
    /**
     * Raised while the environment dialogs are open so that holding the down key cannot stack a
     * second chooser; the dismiss listeners clear it.
     */
    public boolean dialogShowing;
    /**
     * Last seen configuration orientation, seeded in onCreate; onConfigurationChanged only re-lays
     * out regions when the new value differs.
     */
    public int orientation;
    /**
     * Current descriptor, replaced by loadTerminal through setTerminal; read on the UI thread and
     * from timer threads.
     */
    public Descriptor terminal;
    /**
     * Channel of the descriptor that was current before the last loadTerminal; buildRegions
     * compares its id with the new channel's id to decide between reusing and rebuilding regions.
     */
    public Template previousChannel;
    /**
     * Built in onTerminalUpdated only when the descriptor has a background audio playlist; a later
     * descriptor without one leaves the earlier playlist in place.
     */
    public BackgroundPlaylist backgroundPlaylist;
    /**
     * Region covering the whole channel, created lazily by the first buildRegions; null until
     * then, which is why onPairingPending checks it before showing the activation alert.
     */
    public ScreenRegion primaryRegion;
    /**
     * Set when the service connects and kept after a disconnect; serviceBound, not a null check,
     * says whether it may be used.
     */
    public BackgroundAudioService audioService;
    /**
     * Kept so that onDestroy can unregister the same listener from the LocationManager.
     */
    public LocationListener locationListener;
    public AppRestarter restarter;
    /**
     * Live ScreenRegions keyed by channel region id; buildRegions, loadRegions and
     * onConfigurationChanged all expect an entry for every region of the current channel.
     */
    public final Map<Integer, ScreenRegion> regions = new HashMap<>();
    public final AdManager adManager = new AdManager(this);
    public final Watchdog statusMonitor = new Watchdog(this);
    public final DownloadState downloadState = new DownloadState();
    /**
     * Runs the tasks registered once in scheduleFixedTasks; unlike variableScheduler it is never
     * recreated.
     */
    public final TaskScheduler fixedScheduler = new TaskScheduler("fixedPeriodTasksScheduler");
    public final TerminalUpdater terminalUpdater = new TerminalUpdater(this);
    public final AudioPlaybackTracker audioTracker = new AudioPlaybackTracker();
    public final VolumeControl volumeControl = new VolumeControl();
    /**
     * Given the descriptor supplier plus two callbacks: a pending pairing shows the activation
     * alert, and the other callback requests a terminal update.
     */
    public final PairingTask pairingTask = new PairingTask(this, this::getTerminal, () -> onPairingPending(),
            () -> updateTerminal());
    /**
     * Separate scheduler so that pairing ticks have their own start delay and stop independently
     * in onDestroy.
     */
    public final TaskScheduler pairingScheduler = new TaskScheduler("pairingScheduler");
    public final KeyHandler keyHandler = new KeyHandler(this);
    public final LifecycleHandler lifecycleHandler = new LifecycleHandler(this);
    // true while the splash screen is shown and regions are not started yet
    public boolean loading = true;
    /**
     * Replaced by a fresh scheduler each time scheduleVariableTasks runs, because its intervals
     * come from the current descriptor.
     */
    public TaskScheduler variableScheduler = new TaskScheduler("variablePeriodTasksScheduler");
    /**
     * True while the schedule says the screen should be off; the Server Off Check task uses it so
     * regions are stopped or restarted only on the transition, not on every tick.
     */
    public boolean serverOff = false;
    /**
     * Cleared both on disconnect and in onPause; playBackgroundAudio only talks to the service
     * while it is true.
     */
    public boolean serviceBound = false;
    /**
     * Binding handed to bindService in onResume and unbindService in onPause.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the service's LocalBinder, so this connection only works for the
            // in-process BackgroundAudioService.
            BackgroundAudioService.LocalBinder localBinder = (BackgroundAudioService.LocalBinder) binder;
            audioService = localBinder.getService();
            // The service reports completion, errors and state back to this activity, and shares
            // its download state and volume control.
            audioService.setListener(OblaLixActivity.this);
            audioService.setDownloadState(downloadState);
            audioService.setVolumeControl(volumeControl);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaching the listener stops callbacks into this activity after the service goes
            // away.
            audioService.setListener(null);
            serviceBound = false;
        }
    };
    /**
     * Set by the first exit key press and cleared two seconds later; a second press while it is
     * set shuts the app down.
     */
    public boolean exitPending = false;

    public static void makeToast(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Orders regions by ascending z-index by subtraction; for example z-index 2 against 5 gives
     * -3, so the first sorts below.
     */
    public static int compareByZIndex(Region first, Region second) {
        return first.getZIndex() - second.getZIndex();
    }

    /**
     * Unboxes an id for the int stream; a null id throws a NullPointerException.
     */
    public static int mediaIdToInt(Integer id) {
        return id;
    }

    public static int templateIdToInt(Integer id) {
        return id;
    }

    /**
     * Posts the toast through runOnUi, so callers on background threads can use it.
     */
    public void showToast(Context context, CharSequence text, int duration) {
        runOnUi(() -> makeToast(context, text, duration));
    }

    /**
     * Plays a synthetic media, id -1 with the given duration, whose content is an
     * ActivationContent, on the primary region; primaryRegion must already exist.
     */
    public final void showActivationAlert(long duration) {
        Media media = new Media();
        media.setId(-1);
        media.setName("Activation Alert");
        media.setDuration(duration);
        MediaContent content = new MediaContent(media, this);
        content.setContent(new ActivationContent(content));
        primaryRegion.play(content);
    }

    public final ScreenRegion createRegion(Region region) {
        return buildRegion(region, false);
    }

    public final void showTerminalInfo() {
        new AlertDialog.Builder(this).setTitle(R.string.terminal_id_title).setMessage(Globals.getTerminalId(this)).show();
    }

    /**
     * The primary flag is true only for the full-channel overlay region built in buildRegions;
     * channel regions go through createRegion with false.
     */
    public final ScreenRegion buildRegion(Region region, boolean primary) {
        return new ScreenRegion(this, region, EXHIBITIONS_LOG, this, primary);
    }

    /**
     * Preselects index 1 when the stored environment is "dev" and index 0 otherwise; a choice goes
     * to onEnvironmentChosen, and dismissing clears dialogShowing.
     */
    public final void showEnvironmentDialog() {
        dialogShowing = true;
        String environment = AppEnvironment.get(this);
        String[] options = {getString(R.string.environment_prod), getString(R.string.environment_dev)};
        dialog = new AlertDialog.Builder(this).setTitle(R.string.environment_title)
                .setSingleChoiceItems(options, "dev".equals(environment) ? 1 : 0,
                        (di, which) -> onEnvironmentChosen(environment, options, di, which))
                .setNegativeButton(R.string.cancel, null).setOnDismissListener(di -> onEnvironmentDialogDismissed(di))
                .show();
    }

    /**
     * Lays out the current channel on the rlRoot layout. When the channel id matches the previous
     * channel, it keeps ScreenRegions whose ids survive, updates their bounds and playlists,
     * creates and starts new ones, and removes those left over. Otherwise it tears everything down
     * and creates all regions, starting them only when not loading. It finally assigns view Z
     * order and creates or resizes the primary region.
     */
    public final void buildRegions() {
        Log.trace(LOG, "Building Screen Regions...");
        RelativeLayout layout = findViewById(R.id.rlRoot);
        // The layout is only resized when its rotation differs from the descriptor's; the rotation
        // itself is applied afterwards in every case.
        float rotation = getTerminal().getRotation();
        boolean rotated = layout.getRotation() != rotation;
        if (rotated) {
            ScreenMetrics.Size size = ScreenMetrics.getSize(this);
            int width;
            int height;
            // For 90 or 270 degrees width and height swap, so on a 1920x1080 screen with rotation
            // 90 the layout becomes 1080x1920, centered in its parent.
            if (Math.abs(rotation) != 90.0F && Math.abs(rotation) != 270.0F) {
                width = size.width;
                height = size.height;
            } else {
                width = size.height;
                height = size.width;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER;
            layout.setLayoutParams(params);
        }
        layout.setRotation(rotation);
        Template channel = getTerminal().getChannel();
        // Same channel id means an in-place update: existing ScreenRegions are reused so their
        // playback is not interrupted.
        if (previousChannel != null && previousChannel.getId() == channel.getId()) {
            Log.trace(LOG, "Channel not changed. Trying to use existing ScreenRegions.");
            // Ids of previous regions that still exist; the removal loop below stops everything
            // not listed here.
            List<Integer> keptIds = new ArrayList<>();
            for (Region region : channel.getRegions().values()) {
                // The previous Region is looked up by the new region's id; a region is reused only
                // when both that Region and its ScreenRegion exist.
                Region previousRegion = previousChannel.getRegions().get(region.getId());
                ScreenRegion existing = previousRegion != null ? regions.get(previousRegion.getId())
                        : null;
                if (existing != null) {
                    Log.trace(LOG, "ScreenRegion #%s already exists on Channel. Lets continue to use it.",
                            previousRegion.getName());
                    keptIds.add(previousRegion.getId());
                    existing.updateBounds(channel, region.getX(), region.getY(), region.getZIndex(), region.getWidth(),
                            region.getHeight(), rotated);
                    // A changed playlist id restarts a running region, or starts a stopped one, so
                    // it picks up the new playlist.
                    if (previousRegion.getPlaylistId() != null) {
                        Log.trace(LOG, "Current ScreenRegion #%s has a playlist.", previousRegion.getName());
                        if (!previousRegion.getPlaylistId().equals(region.getPlaylistId())) {
                            Log.trace(LOG, "Playlist of ScreenRegion #%s has changed from %s to %s",
                                    previousRegion.getName(), describePlaylist(previousRegion.getPlaylistId()),
                                    describePlaylist(region.getPlaylistId()));
                            previousRegion.setPlaylistId(region.getPlaylistId());
                            if (existing.isRunning()) {
                                existing.restart();
                            } else {
                                existing.start();
                            }
                        } else {
                            Log.trace(LOG, "Playlist of ScreenRegion #%s has not changed", previousRegion.getName());
                            // Same playlist id: the existing playlist is updated in place from the
                            // descriptor's copy instead of restarting the region.
                            Playlist playlist = getTerminal().getPlaylists().get(region.getPlaylistId());
                            if (playlist != null) {
                                Log.trace(LOG, "Updating ScreenRegion #%s playlist: %s", region.getName(), playlist);
                                if (existing.getPlaylist() != null) {
                                    existing.getPlaylist().update(playlist);
                                }
                            } else {
                                Log.error(LOG, "Playlist not found in terminal: #%s", region.getPlaylistId());
                            }
                        }
                    } else {
                        Log.trace(LOG, "Current ScreenRegion #%s has NOT a playlist. Loading the new one: %s",
                                previousRegion.getName(), describePlaylist(region.getPlaylistId()));
                        previousRegion.setPlaylistId(region.getPlaylistId());
                        existing.start();
                    }
                    // The previous Region object, which the existing ScreenRegion keeps, is
                    // updated with the new options and then put into the new channel's map in
                    // place of the freshly parsed Region.
                    previousRegion.setOptions(region.getOptions());
                    Log.trace(LOG, "Replacing ScreenRegion #%s in new channel.", previousRegion.getName());
                    channel.getRegions().put(previousRegion.getId(), previousRegion);
                } else {
                    Log.trace(OblaLixActivity.LOG,
                            "ScreenRegion #%s not exist on Channel. Create and start new Region", region.getName());
                    // In the reuse path new regions start immediately, even while loading is true,
                    // unlike the full rebuild below.
                    ScreenRegion created = createRegion(region);
                    regions.put(created.getId(), created);
                    created.attach(channel, layout, true);
                    created.start();
                }
            }
            // Every previous region not in keptIds is stopped, removed from the layout, from the
            // regions map and from RegionRegistry.
            for (Region region : previousChannel.getRegions().values()) {
                ScreenRegion screenRegion = regions.get(region.getId());
                if (!keptIds.contains(screenRegion.getId())) {
                    Log.trace(OblaLixActivity.LOG, "Remove unused ScreenRegion #%s", screenRegion.getName());
                    screenRegion.stop();
                    layout.removeView(screenRegion.getView());
                    regions.remove(screenRegion.getId());
                    RegionRegistry.INSTANCE.remove(screenRegion.getId());
                }
            }
        } else {
            Log.trace(LOG, "New Channel. Build all regions.");
            // Clearing all views also detaches the primary region's view; it is re-added further
            // down.
            layout.removeAllViews();
            // Without a previous channel there is nothing to stop, as on the first build from
            // onCreate.
            if (previousChannel != null) {
                for (Region region : previousChannel.getRegions().values()) {
                    Log.trace(OblaLixActivity.LOG, "Remove unused ScreenRegion #%s", region.getName());
                    ScreenRegion screenRegion = regions.get(region.getId());
                    screenRegion.stop();
                    layout.removeView(screenRegion.getView());
                }
                regions.clear();
                RegionRegistry.INSTANCE.clear();
            }
            for (Region region : channel.getRegions().values()) {
                Log.trace(OblaLixActivity.LOG, "Configuring and building new ScreenRegion #%s.", region.getName());
                ScreenRegion screenRegion = createRegion(region);
                regions.put(screenRegion.getId(), screenRegion);
                screenRegion.attach(channel, layout, true);
                // While the splash is showing, regions are only attached; loadRegions starts them
                // after the splash delay.
                if (!loading) {
                    screenRegion.start();
                }
            }
        }
        Map<Integer, Region> channelRegions = channel.getRegions();
        List<Region> sorted = new ArrayList<>(channelRegions.values());
        for (Region region : sorted) {
            Log.trace(OblaLixActivity.LOG, "Z-index Region #%s: %s", region.getName(), region.getZIndex());
        }
        // Regions sorted by z-index get consecutive view Z values from 0; for z-indexes 5, 2 and 9
        // the views get Z 1, 0 and 2.
        Collections.sort(sorted, (first, second) -> compareByZIndex(first, second));
        // z counts every channel region, including those without a view, so after the loop it
        // equals the number of channel regions.
        int z = 0;
        for (Region region : sorted) {
            ScreenRegion screenRegion = regions.get(region.getId());
            if (screenRegion != null && screenRegion.getView() != null) {
                screenRegion.getView().setZ(z);
            }
            z++;
        }
        // The primary region is created once, covering 0,0 to the channel's width and height, and
        // is kept across channel changes.
        if (primaryRegion == null) {
            (this.primaryRegion = buildRegion(
                    new Region(0, 0, 0, 0, channel.getWidth(), channel.getHeight(), null, false, null), true))
                    .attachPrimary(channel, layout);
            Log.trace(OblaLixActivity.LOG, "Primary ScreenRegion Created: %s", this.primaryRegion);
        } else if (primaryRegion.getWidth() != channel.getWidth()
                || this.primaryRegion.getHeight() != channel.getHeight()) {
            // A later channel with different dimensions resizes the existing primary region
            // instead of building a new one.
            this.primaryRegion.resize(channel, 0, 0, 0, channel.getWidth(), channel.getHeight());
        }
        // Re-adds the primary view whenever it is not a child of the layout, for example after
        // removeAllViews on a channel change.
        if (this.primaryRegion.getView() != null && this.primaryRegion.getView().getParent() != layout) {
            layout.addView(this.primaryRegion.getView());
        }
        // the primary region always stays above all channel regions
        if (this.primaryRegion.getView() != null) {
            this.primaryRegion.getView().setZ(z);
        }
        // The background depends on the loading and activation state, so it is repainted after
        // every build.
        applyBackground();
    }

    /**
     * Shows a splash on the primary region and sets loading so regions wait. In portrait the
     * alternative splash is also tried, and the first one that verifies as ready wins. Without
     * one, a bundled image with a 10000 ms duration is shown. After 10000 ms loadRegions starts
     * the regions with the descriptor captured here.
     */
    public final void showSplashScreen() {
        Descriptor current = getTerminal();
        loading = true;
        MediaContent splash = null;
        try {
            Integer[] splashIds;
            if (OrientationHelper.isPortrait(this)) {
                splashIds = new Integer[]{current.getSplashMediaId(), current.getAlternativeSplashMediaId()};
            } else {
                splashIds = new Integer[]{current.getSplashMediaId()};
            }
            for (Integer splashId : splashIds) {
                if (splashId != null) {
                    MediaContent content = ContentRegistry.INSTANCE.getMedia(splashId);
                    if (content != null) {
                        content.verify();
                        // Every candidate is verified, but only the first ready one is kept; in
                        // portrait the main splash takes precedence over the alternative.
                        if (content.isReady() && splash == null) {
                            splash = content;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.errorWithCause(LOG, "Error loading custom splash screen", e);
            CrashReporter.getInstance().record(e);
        }
        // Any failure above, Throwables included, leaves splash null, so the bundled image is
        // used.
        if (splash == null) {
            Media media = new Media();
            media.setId(-1);
            media.setName("Loading Screen");
            media.setDuration(10000L);
            splash = new MediaContent(media, this);
            splash.setContent(new ImageContent(splash, "file:///android_asset/templates/image/splash-screen.jpg"));
        }
        primaryRegion.play(splash);
        runDelayed(() -> loadRegions(current), 10000L);
    }

    /**
     * Lists the configured servers; a confirmed change shows a toast and deletes the descriptor
     * and contents, while a cancel does nothing.
     */
    public final void showServerDialog() {
        ServerDialog serverDialog = new ServerDialog(this, AppConfig.getServers(this));
        serverDialog.setListener(new ServerDialog.Listener() {
            @Override
            public void onServerChanged(ServerDialog changedDialog) {
                Log.info(OblaLixActivity.LOG, "using new server: %s", changedDialog.getServer());
                // Only a changed selection clears contents; the new server is logged either way.
                if (changedDialog.isChanged()) {
                    OblaLixActivity activity = OblaLixActivity.this;
                    activity.showToast(activity.getApplicationContext(), OblaLixActivity.this.getString(R.string.server_changed), Toast.LENGTH_LONG);
                    OblaLixActivity.this.clearContents();
                }
            }

            @Override
            public void onCancelled(ServerDialog cancelledDialog) {}
        });
        dialog = serverDialog.show();
    }

    /**
     * Pairing callbacks can arrive before the first buildRegions, so the alert is skipped while
     * there is no primary region.
     */
    public final void onPairingPending() {
        if (primaryRegion != null) {
            showActivationAlert(60000L);
        }
    }

    /**
     * Only on API 34 and later, and only when the helper says the accessibility service is
     * required but not enabled, does it offer to open the accessibility settings.
     */
    public final void checkAccessibilityService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && AccessibilityHelper.isRequired(getApplicationContext())
                && !AccessibilityHelper.isEnabled(getApplicationContext())) {
            new AlertDialog.Builder(this).setTitle(R.string.accessibility_title).setMessage(R.string.accessibility_message)
                    .setPositiveButton(R.string.accessibility_open, (di, which) -> openAccessibilitySettings(di, which)).show();
        }
    }

    /**
     * Clears running first so scheduled tasks stop acting, then shuts down the downloader, the
     * executor and both variable and fixed schedulers; a manual exit stores its time. finish is
     * called even if a shutdown step throws.
     */
    public void shutdown(boolean manual) {
        try {
            running = false;
            if (manual) {
                Log.info(LOG, "Application finished manually");
                Globals.getPreferences(this).edit().putLong("last_manual_exit", System.currentTimeMillis()).apply();
            }
            ContentDownloader.getInstance().shutdown();
            TaskExecutor.getInstance().shutdown();
            variableScheduler.stop();
            fixedScheduler.stop();
        } catch (Exception e) {
            Log.errorWithCause(LOG, "Error shutting activity down!", e);
            CrashReporter.getInstance().record(e);
        }
        finish();
    }

    /**
     * Runs only when the app is neither the default launcher nor holds the home role. The home
     * role prompt is shown once per installation, using a preference flag, and that run returns
     * early. Later runs go on to the accessibility and full-screen intent checks.
     */
    public final void checkHomeRole() {
        LauncherHelper.init(getApplicationContext());
        if (!LauncherHelper.isDefaultLauncher(getApplicationContext()) && !HomeRoleHelper.isHeld(this)) {
            // The flag is written before the dialog appears, so dismissing or refusing it still
            // counts as asked.
            if (!Globals.getPreferences(this).getBoolean("home_role_asked", false)) {
                Globals.getPreferences(this).edit().putBoolean("home_role_asked", true).apply();
                new AlertDialog.Builder(this).setTitle(R.string.home_role_title).setMessage(R.string.home_role_message)
                        .setPositiveButton(R.string.home_role_set, (di, which) -> requestHomeRole(di, which))
                        .setNegativeButton(R.string.not_now, null).show();
                return;
            }
            checkAccessibilityService();
            checkFullScreenIntentPermission();
        }
    }

    /**
     * Keeps only schedule items whose media is of type AUDIO, then starts playback; every
     * scheduled media id must resolve in the current descriptor.
     */
    public final void filterBackgroundAudio() {
        if (backgroundPlaylist != null) {
            List<ScheduledItem> audioItems = new ArrayList<>();
            for (ScheduledItem item : backgroundPlaylist.getSchedule().getItems()) {
                if (getTerminal().getMedia(item.getMediaId()).getType() == MediaType.AUDIO) {
                    audioItems.add(item);
                }
            }
            // Replacing the item list is what lets playBackgroundAudio cast each item's content to
            // AudioContent.
            backgroundPlaylist.getSchedule().setItems(audioItems);
            playBackgroundAudio();
        }
    }

    /**
     * Asks at most once per boot: the stored boot id is compared with the current one. The
     * decision takes the SDK level, the launcher and home role state, the overlay permission and
     * the current full-screen intent permission.
     */
    public final void checkFullScreenIntentPermission() {
        String bootId = BootInfo.getBootId(getApplicationContext());
        boolean askedThisBoot = bootId.equals(
                Globals.getPreferences(this).getString("full_screen_intent_asked_boot", null));
        int sdkInt = Build.VERSION.SDK_INT;
        boolean canDrawOverlays = Settings.canDrawOverlays(this);
        if (!FullScreenIntentHelper.shouldAsk(sdkInt, LauncherHelper.isDefaultLauncher(getApplicationContext()),
                HomeRoleHelper.isHeld(this), canDrawOverlays, FullScreenIntentHelper.canUse(this), askedThisBoot)) {
            return;
        }
        // Records the boot before showing the dialog, so a refusal suppresses the prompt until the
        // next boot.
        Globals.getPreferences(this).edit().putString("full_screen_intent_asked_boot", bootId).apply();
        new AlertDialog.Builder(this).setTitle(R.string.full_screen_intent_title).setMessage(R.string.full_screen_intent_message)
                .setPositiveButton(R.string.full_screen_intent_allow, (di, which) -> requestFullScreenIntentPermission(di, which))
                .setNegativeButton(R.string.not_now, null).show();
    }

    /**
     * Creates and starts the sync once, and only for a registered descriptor; later calls with a
     * sync already present do nothing.
     */
    public final void startTerminalSync(Descriptor descriptor) {
        if (terminalSync == null && descriptor.isRegistered()) {
            (terminalSync = new TerminalSync(this, new SyncCallbacks() {
                @Override
                public String getClientVersion() {
                    // Reports the value of ScreenCapture.getFormat() as the client version.
                    return ScreenCapture.getFormat();
                }

                @Override
                public byte[] captureScreen() {
                    // Returns null instead of a capture once the activity has stopped running.
                    return running ? ScreenCapture.capture(OblaLixActivity.this) : null;
                }

                @Override
                public void onStatusRequested() {
                    if (running) {
                        ServerApi.getInstance().sendStatus(OblaLixActivity.this);
                    }
                }

                @Override
                public void onUpdateRequested() {
                    if (running) {
                        OblaLixActivity.this.updateTerminal();
                    }
                }
            })).start();
        }
    }

    /**
     * Looks in the storage root's oblalix folder for the first file ending in ".rom.zip". When one
     * is found, it wipes the data folder, extracts the zip into the oblalix folder, deletes the
     * zip and records the current descriptor format. Recording the format is what keeps
     * loadTerminal from discarding the extracted descriptor. Errors are logged and reported.
     */
    public final void installRomIfPresent() {
        try {
            File directory = new File(Globals.getStorageRoot() + "/oblalix/");
            if (directory.exists() && directory.isDirectory()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().endsWith(".rom.zip")) {
                            FileUtils.deleteRecursively(new File(Globals.getStorageRoot() + "/oblalix/data/"));
                            new ZipExtractor().extract(file.getAbsolutePath(), directory.getAbsolutePath());
                            file.delete();
                            Globals.getPreferences(this).edit().putInt(DescriptorFormat.PREFERENCE, DescriptorFormat.CURRENT).apply();
                            Log.info(LOG, "NEW ROM FOUND. TERMINAL UPDATED!");
                            // Only the first ROM found is installed per call; others remain for a
                            // later start.
                            return;
                        }
                    }
                    return;
                }
            }
        } catch (Exception e) {
            Log.errorWithCause(LOG, "Error loading ROM", e);
            CrashReporter.getInstance().record(e);
        }
    }

    /**
     * The loop is inside a single try, so a region whose stop throws leaves the regions after it
     * running.
     */
    public final void stopRegions() {
        try {
            for (ScreenRegion screenRegion : regions.values()) {
                screenRegion.stop();
            }
        } catch (Exception e) {
            Log.errorWithCause(LOG, "Error stopping regions", e);
            CrashReporter.getInstance().record(e);
        }
    }

    /**
     * Passes the ids of all medias and layouts in the current descriptor to a one-time worker, so
     * files belonging to other ids can be told apart; a new request is enqueued on each call.
     */
    public final void scheduleUnusedFilesCleanUp() {
        int[] usedMedias = new ArrayList<>(terminal.getMedias().keySet()).stream()
                .mapToInt(id -> mediaIdToInt(id)).toArray();
        int[] usedTemplates = new ArrayList<>(terminal.getLayouts().keySet()).stream()
                .mapToInt(id -> templateIdToInt(id)).toArray();
        Data data = new Data.Builder().putIntArray("usedMedias", usedMedias)
                .putIntArray("usedTemplates", usedTemplates).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CleanUpUnusedFilesWorker.class).setInputData(data).build();
        WorkManager.getInstance(getApplicationContext()).enqueue(request);
    }

    /**
     * Stores the environment, deletes the descriptor and contents, and restarts the app so
     * everything is reloaded for the new environment.
     */
    public final void switchEnvironmentTo(String environment) {
        Log.info(LOG, "switching the environment to %s", environment);
        AppEnvironment.set(this, environment);
        clearContents();
        restarter.restart();
    }

    /**
     * Deletes the descriptor file and the contents folder; the descriptor's ".backup" copy is not
     * touched, so loadTerminal can still fall back to it.
     */
    public final void clearContents() {
        try {
            new File(Globals.getDescriptorPath()).delete();
            FileUtils.deleteRecursively(new File(Globals.getContentsPath()));
        } catch (Exception e) {
            Log.errorWithCause(LOG, "Error replacing contents", e);
            CrashReporter.getInstance().record(e);
        }
    }

    public final void applyBackground() {
        Descriptor current = getTerminal();
        RelativeLayout layout = findViewById(R.id.rlRoot);
        float rotation = current.getRotation();
        ScreenMetrics.Size size = ScreenMetrics.getSize(this);
        // Like buildRegions, 90 or 270 degrees swap the painted width and height.
        boolean rotated = Math.abs(rotation) == 90.0F || Math.abs(rotation) == 270.0F;
        BackgroundPainter.paint(this, layout,
                ModelFactory.Companion.createBackground(current.getBackground(), loading, current.isActivated()),
                rotated ? size.height : size.width, rotated ? size.width : size.height);
    }

    /**
     * Asks for confirmation with the environment's label; only the positive button switches.
     */
    public final void confirmEnvironmentSwitch(String environment, String label) {
        dialogShowing = true;
        dialog = new AlertDialog.Builder(this).setTitle(R.string.attention).setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.environment_switch_message, label))
                .setPositiveButton(R.string.environment_switch, (di, which) -> onSwitchConfirmed(environment, di, which))
                .setNegativeButton(R.string.cancel, null).setOnDismissListener(di -> onSwitchDialogDismissed(di)).show();
    }

    public final void updateTerminal() {
        // The time stamp lets the TERMINAL UPDATER task judge whether the sync is up to date
        // relative to the last request.
        lastUpdateRequest = System.currentTimeMillis();
        terminalUpdater.requestUpdate(getApplicationContext());
    }

    /**
     * Runs on the TaskExecutor and does nothing for a terminal that is not activated. It reports a
     * ready splash, then walks medias in their sorted order, reporting each one not yet reported
     * and verifying it. Layouts are then checked in sorted order, and only those whose registry
     * content is not yet downloaded are queued with the ContentDownloader.
     */
    public final void downloadContents() {
        TaskExecutor.getInstance().submit(new BackgroundTask("Download Contents") {
            @Override
            public void execute() {
                Descriptor current = OblaLixActivity.this.getTerminal();
                if (!current.isActivated()) {
                    return;
                }
                List<Media> medias = new ArrayList<>();
                // The splash is only reported here, not downloaded; verify decides whether it is
                // ready.
                Integer splashId = current.getSplashMediaId();
                if (splashId != null) {
                    MediaContent splash = ContentRegistry.INSTANCE.getMedia(splashId);
                    if (splash != null) {
                        splash.verify();
                        if (splash.isReady()) {
                            ServerApi.getInstance().reportMedia(OblaLixActivity.this.getApplicationContext(), splash);
                        }
                    }
                }
                // The descriptor's download order is copied onto each media before sorting, so the
                // sort can use it.
                for (Media media : current.getMedias().values()) {
                    media.setDownloadOrder(current.getDownloadOrder());
                    medias.add(media);
                }
                Collections.sort(medias);
                for (Media media : medias) {
                    try {
                        MediaContent content = ContentRegistry.INSTANCE.getMedia(media.getId());
                        if (content != null) {
                            // A failure on one media is logged and the loop goes on with the next
                            // one.
                            if (!content.isNotified()) {
                                ServerApi.getInstance().reportMedia(OblaLixActivity.this, content);
                            }
                            content.verify();
                        }
                    } catch (Exception e) {
                        Log.errorWithCause(OblaLixActivity.LOG, "OblaLixActivity.downloadContents()", e);
                    }
                }
                List<Layout> layouts = new ArrayList<>(current.getLayouts().values());
                Collections.sort(layouts);
                for (Layout layout : layouts) {
                    // Starts true, so if the registry lookup throws before an assignment the
                    // layout is still downloaded.
                    boolean download = true;
                    try {
                        LayoutContent content = ContentRegistry.INSTANCE.getLayout(layout.getId());
                        if (content != null) {
                            if (!content.isNotified()) {
                                ServerApi.getInstance().reportLayout(OblaLixActivity.this, content);
                            }
                            download = !content.isDownloaded();
                        } else {
                            // A layout without registry content is skipped; onTerminalUpdated is
                            // the place that adds layouts to the registry.
                            download = false;
                        }
                    } catch (Exception e) {}
                    if (download) {
                        ContentDownloader.getInstance().downloadLayout(layout, OblaLixActivity.this);
                    }
                }
            }
        });
    }

    /**
     * When the server is configurable, resets the stored address to the default once; a preference
     * flag records that the migration ran.
     */
    public final void migrateServerAddress() {
        if (!AppConfig.isServerConfigurable(this)) {
            return;
        }
        SharedPreferences preferences = Globals.getPreferences(getApplicationContext());
        if (!preferences.getBoolean("server.secure.20220917", false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("server.address", getString(R.string.default_server_address));
            editor.putBoolean("server.secure.20220917", true);
            editor.apply();
        }
    }

    // the app exits only when the exit key is pressed twice within two seconds
    public final void onExitKeyPressed() {
        // The second press inside the window shuts down as a manual exit and stores the exit time.
        if (exitPending) {
            shutdown(true);
            return;
        }
        exitPending = true;
        Toast.makeText(getApplicationContext(), getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
        // Clears the pending flag after 2000 ms so a later single press starts over.
        runDelayed(() -> clearExitPending(), 2000L);
    }

    /**
     * Runs the given action in every branch, right away when the server is not configurable. When
     * no address is stored yet, it first deletes the descriptor and contents and stores the
     * default address, so content from another server is not reused.
     */
    public final void ensureServerAddress(Runnable runnable) {
        if (!AppConfig.isServerConfigurable(this)) {
            runnable.run();
            return;
        }
        SharedPreferences preferences = Globals.getPreferences(this);
        String string = preferences.getString("server.address", null);
        if (string == null) {
            clearContents();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("server.address", getString(R.string.default_server_address));
            editor.apply();
            Log.info(LOG, "using default server: " + getString(R.string.default_server_address));
            runnable.run();
        } else {
            Log.debug(LOG, "using existing server: " + string);
            runnable.run();
        }
    }

    /**
     * Hides only the navigation bar; the flag is cleared again by the system after user
     * interaction.
     */
    public final void hideNavigation() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Creates the data, log and trash folders when absent and prunes the tmp path with an age of
     * 180000 ms, three minutes. Any failure shows a toast and shuts the app down after 5000 ms,
     * since later steps need these folders.
     */
    public final void verifyDirectories() {
        try {
            File dataDir = new File(Globals.getStorageRoot() + "/oblalix/data/");
            if (!dataDir.exists() && !dataDir.mkdirs()) {
                throw new IllegalStateException("unable to create data dir");
            }
            File logDir = new File(Globals.getStorageRoot() + "/oblalix/log/");
            if (!logDir.exists() && !logDir.mkdirs()) {
                throw new IllegalStateException("unable to create logs dir");
            }
            File trashDir = new File(Globals.getTrashPath());
            if (!trashDir.exists() && !trashDir.mkdirs()) {
                throw new IllegalStateException("unable to create trash dir");
            }
            FileUtils.deleteOlderThan(Globals.getTmpPath(), "tmp", 180000L);
        } catch (Exception e) {
            Log.errorWithCause(LOG, "Error verifying directories", e);
            showToast(getApplicationContext(),
                    "Error creating required directories. Please check SIGNAGE App permissions!", Toast.LENGTH_LONG);
            CrashReporter.getInstance().record(e);
            runDelayed(() -> shutdownAfterError(), 5000L);
        }
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public LifecycleHandler getLifecycleHandler() {
        return lifecycleHandler;
    }

    public AdManager getAdManagerInstance() {
        return adManager;
    }

    public void postStatusEvent(unnamed.StatusEvents.StatusEvent event) {
        ServerApi.getInstance().sendStatusEvent(this, event);
    }

    public PairingTask getPairingTaskInstance() {
        return pairingTask;
    }

    public ScreenRegion getPrimaryRegionInstance() {
        return primaryRegion;
    }

    /**
     * Returns the live map, not a copy, so callers see and affect the regions used here.
     */
    public Map<Integer, ScreenRegion> getRegionMap() {
        return regions;
    }

    /**
     * Registers the WorkManager jobs and the in-process timers that do not depend on the
     * descriptor. Unique work names make repeated calls on later launches not duplicate the jobs.
     */
    public final void scheduleFixedTasks() {
        // Log and error uploads wait for a connected network; the clean-up jobs have no
        // constraints.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest logSender = new PeriodicWorkRequest.Builder(LogSenderWorker.class, 1L, TimeUnit.HOURS).setConstraints(constraints).build();
        // KEEP leaves an already enqueued job and its timing untouched; TrashCleanUp uses UPDATE
        // instead, so its definition is replaced on each launch.
        WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("LogSender", ExistingPeriodicWorkPolicy.KEEP, logSender);
        PeriodicWorkRequest errorSender = new PeriodicWorkRequest.Builder(ErrorSenderWorker.class, 1L, TimeUnit.HOURS).setConstraints(constraints).build();
        WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("ErrorSender", ExistingPeriodicWorkPolicy.KEEP, errorSender);
        PeriodicWorkRequest trashCleanUp = new PeriodicWorkRequest.Builder(TrashCleanUpWorker.class, 1L, TimeUnit.HOURS).build();
        WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("TrashCleanUp", ExistingPeriodicWorkPolicy.UPDATE, trashCleanUp);
        PeriodicWorkRequest tmpCleanUp = new PeriodicWorkRequest.Builder(TmpCleanUpWorker.class, 1L, TimeUnit.DAYS).build();
        WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("TmpCleanUp", ExistingPeriodicWorkPolicy.KEEP, tmpCleanUp);
        // Purges expired executor tasks, registered with an interval of 86400000 ms, one day.
        fixedScheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                if (running) {
                    TaskExecutor.getInstance().purgeExpired(new Date());
                }
            }
        }, 86400000L, "[Expired tasks monitor]");
        // Every 60000 ms sends the sync connection state, or null without a sync, and traces
        // memory and download statistics.
        fixedScheduler.scheduleRepeating(new TimerTask() {
            @Override
            public void run() {
                if (running) {
                    ServerApi.getInstance().forContext(OblaLixActivity.this.getApplicationContext())
                            .sendSyncState(terminalSync != null ? terminalSync.getConnectionState() : null);
                    ActivityManager.MemoryInfo info = MemoryStats.getMemoryInfo(
                            OblaLixActivity.this.getApplicationContext());
                    Log.trace(LOG, "signage memory: %s", MemoryStats.getUsedMemory());
                    Log.trace(LOG, "signage memory available: %s", info.availMem);
                    Log.trace(LOG, "signage memory total: %s", info.totalMem);
                    Log.trace(LOG, "signage memory free: %s", info.totalMem - info.availMem);
                    Log.trace(LOG, "signage memory threshold: %s", info.threshold);
                    Log.trace(LOG, "signage memory low: %s", info.lowMemory);
                    Log.trace(LOG, "signage statics pending download count: %s",
                            ContentDownloader.getInstance().getPendingCount());
                    Log.trace(LOG, "signage statics pending download summary: %s",
                            ContentDownloader.getInstance().getPendingSummary());
                    Log.trace(LOG, "signage statics media count: %s", ContentRegistry.INSTANCE.getMediaCount());
                    Log.trace(LOG, "signage statics template count: %s", ContentRegistry.INSTANCE.getLayoutCount());
                }
            }
        }, 60000L, "[Download Notifications]", true);
        // Checked with an interval of 60000 ms. An inactive terminal gets the activation alert.
        // Otherwise, once the clock is synchronized with the server or automatic time is on, the
        // schedule decides whether to show the black "Off" image and stop regions, or to restart
        // them after an off period.
        fixedScheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                if (running) {
                    if (!terminal.isActivated()) {
                        showActivationAlert(60000L);
                    } else {
                        ServerClock clock = ServerClock.INSTANCE;
                        // Without a trusted time source neither branch runs, so regions are
                        // neither stopped nor restarted on a device clock that may be wrong.
                        if (clock.isSynchronized()
                                || DateFormats.isAutoTimeEnabled(OblaLixActivity.this.getApplicationContext())) {
                            // The Off image is replayed on every tick while off, each time with a
                            // 60000 ms duration.
                            if (!OblaLixActivity.this.getTerminal().isScheduledOn(clock.currentTime())) {
                                Media media = new Media();
                                media.setId(-1);
                                media.setName("Off");
                                media.setDuration(60000L);
                                MediaContent content = new MediaContent(media, OblaLixActivity.this);
                                content.setContent(new ImageContent(content,
                                        "file:///android_asset/templates/image/black-bg.jpg"));
                                Log.trace(OblaLixActivity.LOG, "Playing ServerOff Media");
                                primaryRegion.play(content);
                                // Regions are stopped only on the first tick of an off period.
                                if (!serverOff) {
                                    serverOff = true;
                                    stopRegions();
                                }
                            } else if (serverOff) {
                                // Coming back on restarts every region and clears the flag, so the
                                // next on tick does nothing.
                                serverOff = false;
                                for (ScreenRegion screenRegion : regions.values()) {
                                    screenRegion.start();
                                }
                            }
                        }
                    }
                }
            }
        }, 60000L, "[Server Off Check]");
        // With an interval of 300000 ms, reports the state of every registered media and layout.
        fixedScheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                if (running) {
                    for (MediaContent content : ContentRegistry.INSTANCE.getAllMedia()) {
                        ServerApi.getInstance().reportMediaState(OblaLixActivity.this, content, true);
                    }
                    for (LayoutContent content : ContentRegistry.INSTANCE.getAllLayouts()) {
                        ServerApi.getInstance().reportLayoutState(OblaLixActivity.this, content, true);
                    }
                }
            }
        }, 300000L, "[Notify content download]");
        // Started with 20000 ms.
        fixedScheduler.start(20000L);
        // Pairing ticks run with an interval of 15000 ms on their own scheduler, started with
        // 30000 ms; an exception from a tick is logged and does not leave the task.
        pairingScheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                if (running) {
                    try {
                        pairingTask.tick();
                    } catch (Exception e) {
                        Log.errorWithCause(OblaLixActivity.LOG, "Error on the pairing tick", e);
                    }
                }
            }
        }, 15000L, "[Pairing]");
        pairingScheduler.start(30000L);
    }

    /**
     * Stops the previous variable scheduler and builds a new one from the current descriptor, so
     * intervals follow each descriptor load. Update interval: activated with 2 minutes set gives
     * 120000 ms; otherwise 300000 ms. Dynamic content interval: 0 falls back to 600000 ms.
     */
    public final void scheduleVariableTasks() {
        if (variableScheduler != null) {
            variableScheduler.stop();
        }
        this.variableScheduler = new TaskScheduler("variablePeriodTaskScheduler");
        Descriptor current = getTerminal();
        long updatePeriod = current.isActivated() && current.getUpdateIntervalMinutes() > 0L
                ? current.getUpdateIntervalMinutes() * 60000L : 300000L;
        long dynamicContentPeriod = current.getDynamicContentIntervalMinutes() > 0L
                ? current.getDynamicContentIntervalMinutes() * 60000L : 600000L;
        this.variableScheduler.scheduleRepeating(new TimerTask() {
            @Override
            public void run() {
                // An update is requested when there is no sync, or the sync does not count as up
                // to date given the last request and the period; errors are logged.
                try {
                    if (running && (terminalSync == null
                            || !terminalSync.isUpToDate(lastUpdateRequest, System.currentTimeMillis(), updatePeriod))) {
                        updateTerminal();
                    }
                } catch (Exception e) {
                    Log.errorWithCause(OblaLixActivity.LOG, "Error trying to update terminal", e);
                }
            }
        }, updatePeriod, "[TERMINAL UPDATER]", true);
        // Runs the ad manager's cut with 30000 ms.
        this.variableScheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                if (running) {
                    adManager.cut();
                }
            }
        }, 30000L, "[AD CUT]");
        // Re-runs downloadContents on the dynamic content interval.
        this.variableScheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                if (running) {
                    downloadContents();
                }
            }
        }, dynamicContentPeriod, "[DYNAMIC CONTENT UPDATER]");
        Date restartDate = current.getRestartDate();
        if (restartDate != null) {
            // An overlay permission request is made before the restart is scheduled.
            Permissions.requestOverlay(this);
            // delay until the restart date, rounded up to whole ten seconds
            long restartDelay = (long) (Math.ceil((restartDate.getTime() - System.currentTimeMillis()) / 10000.0F)
                    * 10000.0);
            // Example: a restart date 25 s ahead gives ceil(2.5) = 3, so 30000 ms; a date 5 s in
            // the past gives ceil(-0.5) = -0.0, cast to 0.
            this.variableScheduler.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (running) {
                        restarter.restart();
                    }
                }
            }, restartDelay, "[APP RESTARTER]");
        }
        // Started with 30000 ms.
        this.variableScheduler.start(30000L);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The dialog and button index are ignored; the callback only launches the system screen.
     */
    public final void openAccessibilitySettings(DialogInterface di, int which) {
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    public final void requestHomeRole(DialogInterface di, int which) {
        HomeRoleHelper.request(this);
    }

    public final void requestFullScreenIntentPermission(DialogInterface di, int which) {
        FullScreenIntentHelper.request(this);
    }

    /**
     * Stored globally so code outside this activity can read the service state.
     */
    @Override
    public void onAudioServiceState(AudioServiceState state) {
        Globals.audioServiceState = state;
    }

    /**
     * Records the finished item as a success and moves to the next item; onAudioError does the
     * same with a failure.
     */
    @Override
    public void onAudioCompleted() {
        audioTracker.setSucceeded(true);
        playBackgroundAudio();
    }

    /**
     * Reloads the descriptor and reconciles the content registries with it. Registered items still
     * listed are updated in place, new ones are created and loaded, and ids no longer listed are
     * removed. With registry {1,2,3} and descriptor {2,4}: 2 is updated, 4 created, 1 and 3
     * removed. It then rebuilds regions, reschedules variable tasks and starts the sync.
     */
    @Override
    public void onTerminalUpdated() {
        Log.debug(LOG, "Loading Playlist");
        loadTerminal();
        Descriptor current = getTerminal();
        // Starts as every registered media id; each id found in the descriptor is taken out, so
        // what remains is stale.
        List<Integer> staleMedias = new ArrayList<>(ContentRegistry.INSTANCE.getMediaMap().keySet());
        for (Media media : current.getMedias().values()) {
            ContentRegistry registry = ContentRegistry.INSTANCE;
            MediaContent content = registry.getMedia(media.getId());
            if (content != null) {
                // Integer.valueOf makes List.remove(Object) remove the id value instead of
                // treating it as a list index.
                staleMedias.remove(Integer.valueOf(media.getId()));
                content.update(media);
                continue;
            }
            // A media whose creation or load fails is logged and left out of the registry, and the
            // rest continue.
            try {
                MediaContent created = new MediaContent(media, this);
                created.load();
                registry.addMedia(created);
            } catch (Exception e) {
                Log.errorWithCauseFormatted(LOG, "Error creating/loading new Media #%s", e, media.getId());
                CrashReporter.getInstance().record(e);
            }
        }
        for (Integer id : staleMedias) {
            ContentRegistry.INSTANCE.removeMedia(id);
        }
        // Layouts are reconciled exactly like medias above.
        List<Integer> staleLayouts = new ArrayList<>(ContentRegistry.INSTANCE.getLayoutMap().keySet());
        for (Layout layout : current.getLayouts().values()) {
            ContentRegistry registry = ContentRegistry.INSTANCE;
            LayoutContent content = registry.getLayout(layout.getId());
            if (content != null) {
                staleLayouts.remove(Integer.valueOf(layout.getId()));
                content.update(layout);
                continue;
            }
            try {
                LayoutContent created = new LayoutContent(layout);
                created.load();
                registry.addLayout(created);
            } catch (Exception e) {
                Log.errorWithCauseFormatted(LOG, "Error creating/loading new Template #%s", e, layout.getId());
                CrashReporter.getInstance().record(e);
            }
        }
        for (Integer id : staleLayouts) {
            ContentRegistry.INSTANCE.removeLayout(id);
        }
        Log.info(LOG, "Terminal Loaded: %s", current);
        Playlist playlist = current.getBackgroundAudioPlaylist();
        if (playlist != null) {
            backgroundPlaylist = new BackgroundPlaylist(this, playlist);
        }
        // Downloads start 5000 ms later, off the calling thread.
        runDelayed(() -> downloadContents(), 5000L);
        // Building regions touches views, so it runs on the UI thread; called from onCreate it
        // runs at once, which is why setContentView must come before onTerminalUpdated.
        runOnUiThread(() -> buildRegions());
        // Unregistered terminals skip file clean-up and the status report.
        if (current.isRegistered()) {
            scheduleUnusedFilesCleanUp();
            if (getTerminal().isStatusReportEnabled()) {
                ServerApi.getInstance().sendStatus(this);
            }
        }
        scheduleVariableTasks();
        startTerminalSync(current);
        // Background audio is filtered and started 10000 ms later.
        runDelayed(() -> filterBackgroundAudio(), 10000L);
    }

    public final void onSwitchDialogDismissed(DialogInterface di) {
        dialogShowing = false;
    }

    public final void onSwitchConfirmed(String environment, DialogInterface di, int which) {
        switchEnvironmentTo(environment);
    }

    public final void clearExitPending() {
        exitPending = false;
    }

    /**
     * Remote commands call this from outside the UI thread; the update request is posted to the UI
     * thread.
     */
    public final void requestTerminalUpdate() {
        runOnUiThread(() -> updateTerminal());
    }

    /**
     * Restarts every region; the watchdog's RELOAD step uses this on the UI thread.
     */
    public final void reloadRegions() {
        for (ScreenRegion screenRegion : regions.values()) {
            screenRegion.restart();
        }
    }

    public final void exitApp() {
        shutdown(true);
    }

    /**
     * Used from onResume through ensureServerAddress: each resume shows the splash again and
     * starts regions after its delay.
     */
    public final void restartIfRunning() {
        if (running) {
            showSplashScreen();
        }
    }

    public final void postRestart() {
        runOnUi(() -> restartIfRunning());
    }

    @Override
    public void onAudioError() {
        audioTracker.setSucceeded(false);
        playBackgroundAudio();
    }

    public final void updateAudio() {
        playBackgroundAudio();
    }

    /**
     * Index 1 means "dev" and anything else "prod"; picking the current environment only closes
     * the chooser, and any other choice asks for confirmation with that option's label.
     */
    public final void onEnvironmentChosen(String current, String[] labels, DialogInterface di, int which) {
        di.dismiss();
        String chosen;
        if (which == 1) {
            chosen = "dev";
        } else {
            chosen = "prod";
        }
        if (!chosen.equals(current)) {
            confirmEnvironmentSwitch(chosen, labels[which]);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.info(LOG, "onActivityResult() 1 overlay permission: %s, %s", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the overlay request is checked, and a refusal is only logged.
        if (requestCode == Permissions.OVERLAY_REQUEST_CODE) {
            Log.info(LOG, "onActivityResult() overlay permission: %s, %s", requestCode, resultCode);
            if (!Settings.canDrawOverlays(this)) {
                Log.warn(LOG, "ACTION_MANAGE_OVERLAY_PERMISSION was not enabled");
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On an orientation change, every channel region and the primary region get their bounds
     * recomputed from the channel with the rotated flag; every channel region must have a
     * ScreenRegion in the map.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int orientation = configuration.orientation;
        if (orientation != this.orientation) {
            this.orientation = orientation;
            Template channel = getTerminal().getChannel();
            if (channel != null) {
                Map<Integer, Region> channelRegions = channel.getRegions();
                for (Integer regionId : channelRegions.keySet()) {
                    Region region = channelRegions.get(regionId);
                    regions.get(regionId).updateBounds(channel, region.getX(), region.getY(), region.getZIndex(),
                            region.getWidth(), region.getHeight(), true);
                }
                if (primaryRegion != null) {
                    primaryRegion.updateBounds(channel, 0, 0, 0, channel.getWidth(), channel.getHeight(), true);
                }
            }
        }
    }

    /**
     * Initialises the app in a fixed order. Config, lifecycle, watchdog and analytics come first,
     * then crash handling, permissions, location and storage folders. Downloader and executor init
     * and the ROM install follow, then the content view and the first descriptor load with region
     * build, then the fixed tasks. Window flags, logging, navigation and battery checks come last
     * inside their own try.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppConfig.init(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        Log.trace(LOG, "Application Created!");
        AppState.activityAlive = true;
        // Starts the app watchdog with 180000 ms and marks the activity alive; onDestroy clears
        // the mark and stops the watchdog when finishing.
        AppState.startWatchdog(this, 180000L);
        Analytics.init(this);
        // Remote commands can request a terminal update only when the config enables them.
        if (AppConfig.isRemoteCommandsEnabled(this)) {
            RemoteCommands.register(this, () -> requestTerminalUpdate());
        }
        restarter = new AppRestarter(this);
        DeviceAdmin.init(this);
        Intent intent = getIntent();
        orientation = getResources().getConfiguration().orientation;
        // The intent is rewritten below with restarted=true, so a later relaunch of this same
        // intent is logged as a restart.
        if (intent.getBooleanExtra("restarted", false)) {
            Log.warn(LOG, "Application restarted after crash or low memory!");
        }
        setIntent(new Intent(intent).putExtra("restarted", true));
        // Uncaught exceptions on any thread go to the app's CrashHandler from here on.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        running = true;
        Permissions.requestAll(this);
        requestLocationUpdates();
        // Folders must exist before the downloader and executor start and before the ROM is
        // extracted.
        verifyDirectories();
        ContentDownloader.getInstance().init(this);
        TaskExecutor.getInstance().init(getApplicationContext());
        // A ROM is installed before the descriptor is read, so its descriptor is the one
        // loadTerminal finds.
        installRomIfPresent();
        // Must precede onTerminalUpdated, since buildRegions looks up rlRoot in this layout.
        setContentView(R.layout.activity_main);
        onTerminalUpdated();
        // Fixed tasks check terminal, so they are scheduled after the first descriptor load.
        scheduleFixedTasks();
        TerminalEvents.getInstance().register(this);
        migrateServerAddress();
        Log.trace(LOG, " ================ onCreate()  ================\n%s", this);
        try {
            // Keeps the display on and shows it over the lock screen, waking the screen when the
            // activity appears.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (bundle != null) {
                Log.debug(LOG, "----- Instance restored -----\n%s", this);
            }
            // Loads an external logging configuration if present; the battery exemption request
            // also leads into the home role checks.
            configureLogging();
            hideNavigation();
            requestBatteryOptimizationExemption();
        } catch (Throwable e) {
            Log.errorWithCause(OblaLixActivity.LOG, "Error creating activity", e);
            CrashReporter.getInstance().record(e);
        }
    }

    /**
     * Item ids 1, 2 and 3 are the server dialog, terminal info and quit, matched in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, R.string.menu_server);
        menu.add(0, 2, 0, R.string.menu_terminal_info);
        menu.add(0, 3, 0, R.string.menu_quit);
        return true;
    }

    /**
     * Cleans up listeners, timers, location updates and the sync. The app watchdog and background
     * services are only stopped when the activity is really finishing, not when it is destroyed
     * for recreation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Breadcrumbs.add("activity-destroy", new BreadcrumbData("finishing", isFinishing()));
        AppState.activityAlive = false;
        if (isFinishing()) {
            AppState.stopWatchdog(this);
        }
        if (isFinishing()) {
            BackgroundServices.stop(getApplicationContext());
        }
        Log.trace(LOG, " ================ onDestroy() ================\n%s", this);
        TerminalEvents.getInstance().unregister(this);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        // Cleared before the schedulers stop, so a task already running sees it and skips its
        // work.
        running = false;
        pairingScheduler.stop();
        fixedScheduler.stop();
        variableScheduler.stop();
        // Only set when location permission was granted in requestLocationUpdates.
        if (locationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
        statusMonitor.stop();
        if (terminalSync != null) {
            terminalSync.stop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // holding the down key for five seconds opens the environment chooser
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getRepeatCount() > 0 && !dialogShowing
                && event.getEventTime() - event.getDownTime() >= 5000L) {
            // Needs a repeated event held for at least 5000 ms since the key went down, and no
            // environment dialog already showing.
            showEnvironmentDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return super.onKeyUp(keyCode, event);
        }
        boolean ctrlPressed = event.isCtrlPressed();
        boolean handled = true;
        // Home and Back return handled without reaching the framework, so they never close the
        // activity directly.
        if (!ctrlPressed) {
            if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
                onExitKeyPressed();
                return handled;
            }
            // The keyboard handler's work does not affect the return value; the framework still
            // sees the key below.
            if (terminal != null && terminal.isKeyboardEnabled()) {
                keyHandler.onKeyUp(keyCode, event);
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_I) {
                showTerminalInfo();
                return handled;
            }
            if (keyCode == KeyEvent.KEYCODE_Q) {
                shutdown(true);
                return handled;
            }
            if (keyCode == KeyEvent.KEYCODE_S) {
                showServerDialog();
                return handled;
            }
        }
        // handled stays true unless the framework declines the key.
        if (!super.onKeyUp(keyCode, event)) {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.warn(LOG, "OblaLixActivity.onLowMemory(). System is running on low memory");
    }

    /**
     * Item 1 opens the server dialog, 2 shows terminal info and 3 quits; the framework result is
     * returned in all cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != 1) {
            if (itemId != 2) {
                if (itemId == 3) {
                    shutdown(true);
                }
            } else {
                showTerminalInfo();
            }
        } else {
            showServerDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Log.trace(LOG, " ================ onPause() ================\n%s", this);
        super.onPause();
        Breadcrumbs.add("activity-pause", new BreadcrumbData("finishing", isFinishing()));
        // The audio service is unbound on every pause and bound again in onResume.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * For the app's own permission request code this shows the permissions toast and calls exitApp
     * after 4000 ms.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Permissions.REQUEST_CODE) {
            showToast(this, getString(R.string.permissions_required), Toast.LENGTH_LONG);
            runDelayed(() -> exitApp(), 4000L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Breadcrumbs.add("activity-resume");
        ForegroundTracker.markResumed(this);
        Log.trace(LOG, " ================ onResume() ================\n%s", this);
        // BIND_AUTO_CREATE creates the service if needed; serviceConnection records it once
        // connected.
        bindService(new Intent(getApplicationContext(), BackgroundAudioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        ServerApi.getInstance().forContext(getApplicationContext());
        lifecycleHandler.onResume();
        // Ensures a server address, then posts the splash and delayed region start to the UI
        // thread.
        ensureServerAddress(() -> postRestart());
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Log.trace(LOG, " ================ Saving instance ================\n%s", this);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Enables WebView remote debugging for this process on every start.
        WebView.setWebContentsDebuggingEnabled(true);
        Breadcrumbs.add("activity-start");
        Log.trace(LOG, " ================ onStart() ================\n%s", this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Breadcrumbs.add("activity-stop", new BreadcrumbData("finishing", isFinishing()));
        Log.trace(LOG, " ================ onStop() ================\n%s", this);
        lifecycleHandler.onStop();
        // Regions stop whenever the activity stops; they restart from onResume through the splash
        // and loadRegions.
        stopRegions();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Forces a collection on every trim signal. At RUNNING_CRITICAL, with low-memory restart
     * enabled, it logs an analytics event and then reboots or restarts. At RUNNING_LOW it only
     * lets the downloader trim itself.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.warn(LOG, "OblaLixActivity.onTrimMemory(). System is running on low memory: %d", level);
        Breadcrumbs.add("trim-memory", new BreadcrumbData("level", level));
        System.gc();
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            if (getTerminal().isLowMemoryRestartEnabled()) {
                Log.warn(LOG, "OblaLixActivity.onTrimMemory(). Restarting app due to low memory: %d", level);
                // The event carries app version, flavor and the terminal's project, player and
                // device ids.
                Bundle bundle = new Bundle();
                bundle.putString("app_version_code", Integer.toString(getResources().getInteger(R.integer.version_code)));
                bundle.putString("app_version_name", getString(R.string.app_version_name));
                bundle.putString("app_flavor", getString(R.string.app_flavor));
                bundle.putString("project_id", Integer.toString(getTerminal().getProjectId()));
                bundle.putString("player_id", getTerminal().getPlayerId());
                bundle.putString("device_id", getTerminal().getDeviceId());
                Analytics.logEvent("terminal_restarted_low_memory", bundle);
                // A device reboot is tried only in DEVICE mode with active device admin and the
                // recovery policy's consent; Boolean.TRUE.equals treats a null admin state as
                // inactive. A successful reboot ends here, otherwise the app restarts.
                if ("DEVICE".equals(getTerminal().getMode()) && Boolean.TRUE.equals(DeviceAdmin.isActive(this))
                        && new RecoveryPolicy(getApplicationContext()).shouldReboot("low-memory")
                        && DeviceReboot.reboot()) {
                    return;
                }
                restarter.restart();
            }
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            // Other trim levels are only logged and recorded.
            ContentDownloader.getInstance().onTrimMemory();
        }
    }

    public final void onEnvironmentDialogDismissed(DialogInterface di) {
        dialogShowing = false;
    }

    /**
     * Ends the splash phase: clears loading, shows a 10000 ms activation alert for an inactive
     * terminal, and requests an update when inactive or the activation token is empty. It then
     * starts every region of the current channel and repaints the background for the new loading
     * state.
     */
    public final void loadRegions(Descriptor descriptor) {
        loading = false;
        if (!descriptor.isActivated()) {
            showActivationAlert(10000L);
        }
        if (!descriptor.isActivated() || "".equals(descriptor.getActivationToken())) {
            try {
                if (running) {
                    updateTerminal();
                }
            } catch (Exception e) {
                Log.errorWithCause(LOG, "Error trying to update terminal", e);
            }
        }
        // Each channel region must already have a ScreenRegion, which buildRegions provides.
        for (Region region : getTerminal().getChannel().getRegions().values()) {
            regions.get(region.getId()).start();
        }
        applyBackground();
    }

    public final void shutdownAfterError() {
        shutdown(true);
    }

    /**
     * Builds the next descriptor from the descriptor file, or from its ".backup" copy when the
     * file gives no registered terminal. With neither, a first load gets defaults applied while
     * later loads keep the current descriptor. The previous channel is remembered for buildRegions
     * before the descriptor is replaced.
     */
    public final void loadTerminal() {
        Descriptor current = getTerminal();
        Descriptor loaded = new Descriptor();
        try {
            File file = new File(Globals.getDescriptorPath());
            // A stored format of 0, the default when nothing was recorded, or any non-current
            // format discards both the file and its backup.
            if (!DescriptorFormat.isCurrent(Globals.getPreferences(this).getInt(DescriptorFormat.PREFERENCE, 0))) {
                Log.warn(OblaLixActivity.LOG, "Terminal descriptor of an older format. Discarding it and its backup.");
                file.delete();
                new File(file.getAbsolutePath() + ".backup").delete();
            }
            if (file.exists()) {
                try {
                    Log.debug(LOG, "Loading terminal from file: %s", file.getAbsoluteFile());
                    loaded = DescriptorLoader.parser.parse(new FileInputStream(file), this);
                    Log.info(LOG, "Terminal loaded from descriptor: %s", loaded);
                } catch (Exception e) {
                    OblaLixActivity.LOG.error("Error loading Terminal from descriptor", e);
                    // An unreadable descriptor file is deleted so it is not parsed again.
                    file.delete();
                }
            } else {
                Log.warn(OblaLixActivity.LOG, "Terminal descriptor not found. Trying to use backup");
            }
            // A parsed but unregistered descriptor also triggers the backup attempt.
            if (!loaded.isRegistered()) {
                File backup = new File(file.getAbsolutePath() + ".backup");
                if (backup.exists()) {
                    try {
                        Log.debug(LOG, "Loading terminal from backup file: %s", backup.getAbsoluteFile());
                        loaded = DescriptorLoader.parser.parse(new FileInputStream(backup), this);
                        Log.info(LOG, "Terminal loaded from backup descriptor: %s", loaded);
                    } catch (Exception e) {
                        OblaLixActivity.LOG.error("Error loading Terminal from backup descriptor", e);
                        backup.delete();
                    }
                } else {
                    Log.info(OblaLixActivity.LOG, "Terminal backup descriptor not found. Creating a new terminal: %s",
                            loaded);
                }
            }
            if (!loaded.isRegistered()) {
                // Only the first load, with no current descriptor, applies the template defaults.
                if (current == null) {
                    Template.Companion.applyDefaults(this, loaded);
                    Log.warn(OblaLixActivity.LOG, "Terminal descriptors not found. Creating a new terminal: %s", loaded);
                } else {
                    // Keeps running with the descriptor already in memory rather than falling back
                    // to an unregistered one.
                    Log.warn(OblaLixActivity.LOG, "Terminal loaded from current (not reloaded): %s", current);
                    loaded = current;
                }
            }
        } catch (Exception e) {
            OblaLixActivity.LOG.error("Error loading Terminal", e);
            CrashReporter.getInstance().record(e);
        }
        // previousChannel is taken from the old descriptor even if loading kept that same
        // descriptor.
        if (current != null) {
            previousChannel = current.getChannel();
        }
        setTerminal(loaded);
    }

    @Override
    public Descriptor getTerminal() {
        return terminal;
    }

    /**
     * Asks the recovery policy for the next step for a stuck region, with every step allowed and
     * RELOAD as the starting step. A null step means no action. Example: region 3 playing "Clip"
     * for 95000 ms is described as "region 3 Clip for 95s".
     */
    public void onWatchdogStuck(Watchdog.StuckEvent event) {
        String description = "region " + event.getRegionId() + " " + event.getContentName() + " for "
                + event.getDurationMillis() / 1000L + "s";
        Recovery.Step step = new RecoveryPolicy(getApplicationContext()).nextStep("stuck",
                EnumSet.allOf(Recovery.Step.class), Recovery.Step.RELOAD, true, description);
        if (step == null) {
            return;
        }
        Log.error(LOG, "WatchDog: %s, step: %s", description, step);
        switch (step) {
            // Reload restarts all regions on the UI thread.
            case RELOAD:
                runOnUiThread(() -> reloadRegions());
                break;
            case RESTART:
                new AppRestarter(this).restart();
                break;
            // If the reboot does not succeed, the app is restarted instead.
            case REBOOT:
                if (!DeviceReboot.reboot()) {
                    new AppRestarter(this).restart();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return "[[ Terminal: " + Globals.getTerminalId(this) + "]]";
    }

    /**
     * Plays the next playlist item on the bound service and tells the tracker. When the playlist
     * is empty or at its end, the item is null, the service is not bound or playback throws, it
     * retries through updateAudio after 5000 ms. Completion and error callbacks from the service
     * call it again for the next item.
     */
    public final void playBackgroundAudio() {
        if (backgroundPlaylist == null) {
            Log.warn(LOG, "No BackgroundAudio playlist");
            return;
        }
        try {
            if (backgroundPlaylist.size() > 0 && backgroundPlaylist.hasNext()) {
                MediaContent content = backgroundPlaylist.next();
                if (content != null && serviceBound) {
                    Log.debug(LOG, "Playing BG Audio: %s", content);
                    // The cast relies on filterBackgroundAudio having left only AUDIO items in the
                    // schedule.
                    audioService.play(((AudioContent) content.getContent()).getPath());
                    audioTracker.onPlaying(content, backgroundPlaylist);
                    return;
                }
            }
        } catch (Exception e) {
            Log.errorWithCause(LOG, "Error playing bg audio", e);
            CrashReporter.getInstance().record(e);
        }
        runDelayed(() -> updateAudio(), 5000L);
    }

    /**
     * Formats a playlist for logs. Null gives "none". Quotes and whitespace runs become one space,
     * the text is trimmed and cut to 60 characters. For id 7 with description Morning  "news", the
     * result is #7 "Morning news". A missing or empty description gives "#7".
     */
    public final String describePlaylist(Integer playlistId) {
        if (playlistId == null) {
            return "none";
        }
        Playlist playlist = getTerminal().getPlaylists().get(playlistId);
        String description;
        if (playlist != null && playlist.getDescription() != null) {
            description = playlist.getDescription().replaceAll("[\"\\s]+", " ").trim();
        } else {
            description = "";
        }
        return description.isEmpty() ? "#" + playlistId
                : new StringBuilder().append("#").append(playlistId).append(" \"")
                .append(description.length() > 60 ? description.substring(0, 60) : description).append("\"")
                .toString();
    }

    public void requestLocationUpdates() {
        try {
            // Location updates are only requested with fine location permission; without it
            // nothing is registered.
            if (Permissions.isGranted("android.permission.ACCESS_FINE_LOCATION", this)) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Globals.setLocation(location);
                    }

                    @Override
                    public void onProviderDisabled(String provider) {}

                    @Override
                    public void onProviderEnabled(String provider) {}

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {}
                };
                // Stored before registering, so onDestroy can remove it even if a later request
                // throws.
                locationListener = listener;
                // Each enabled provider among gps, network and passive is asked for updates at
                // most every 60000 ms or 100 m; each fix is stored in Globals.
                if (locationManager.isProviderEnabled("gps")) {
                    locationManager.requestLocationUpdates("gps", 60000L, 100.0F, listener);
                }
                if (locationManager.isProviderEnabled("network")) {
                    locationManager.requestLocationUpdates("network", 60000L, 100.0F, listener);
                }
                if (locationManager.isProviderEnabled("passive")) {
                    locationManager.requestLocationUpdates("passive", 60000L, 100.0F, listener);
                }
            }
        } catch (SecurityException e) {
            Log.errorWithCause(LOG, "Error requesting location", e);
        } catch (Throwable e) {
            Log.errorWithCause(LOG, "Error requesting location", e);
        }
    }

    /**
     * Called for the whole process through ProcessLifecycleOwner; it only updates the global
     * foreground flag.
     */
    @Override
    public void onStop(LifecycleOwner owner) {
        Log.info(LOG, "App entered BACKGROUND (Process)");
        AppState.inForeground = false;
    }

    /**
     * Opens the system prompt to exempt the app from battery optimizations when it is not already
     * exempt, then goes on to the home role checks.
     */
    public final void requestBatteryOptimizationExemption() {
        String packageName = getPackageName();
        if (!((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(packageName)) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        }
        checkHomeRole();
    }

    /**
     * Stamps the device's terminal id onto the descriptor before it becomes current; a null
     * descriptor throws a NullPointerException.
     */
    public void setTerminal(Descriptor terminal) {
        terminal.setTerminalId(Globals.getTerminalId(getApplicationContext()));
        this.terminal = terminal;
    }

    /**
     * Process-wide foreground signal, the counterpart of onStop(LifecycleOwner).
     */
    @Override
    public void onStart(LifecycleOwner owner) {
        Log.info(LOG, "App entered FOREGROUND (Process)");
        AppState.inForeground = true;
    }

    // an optional logback.xml on the storage overrides the bundled logging configuration
    public final void configureLogging() {
        File file = new File(Globals.getStorageRoot() + "/oblalix/logback.xml");
        if (file.exists()) {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            try {
                JoranConfigurator configurator = new JoranConfigurator();
                configurator.setContext(loggerContext);
                // The context is reset before configuring, so the file's settings replace the
                // current ones instead of adding to them.
                loggerContext.reset();
                configurator.doConfigure(file);
            } catch (JoranException e) {}
            // A JoranException is swallowed above; the status printer is then what reports
            // configuration errors or warnings.
            StatusPrinter.printInCaseOfErrorsOrWarnings(loggerContext);
        }
    }
}
