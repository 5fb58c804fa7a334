package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.oblalix.OblaLixActivity;

/**
 * One play of a media in a region: preload, prepare (then onReady), play, and one end reported to its
 * callback: complete after its duration, error, or abort when stopped. This base plays nothing for the
 * media's duration (the empty placeholder).
 */
public class TaskBase {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /** What a region hears from a play. */
    public interface PlayerCallback {
        void onReady(TaskBase player);

        void onComplete(TaskBase player);

        void onAbort(TaskBase player);

        void onError(TaskBase player, Throwable e);
    }

    protected final PlayerBase player;
    protected final PlayerCallback listener;
    protected final OblaLixActivity activity;
    protected final ScreenRegion region;
    protected final int index;
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private State state;
    private volatile boolean finished;
    private volatile boolean loaded;
    private int playCount;
    private String errorLog;
    private volatile Throwable failure;
    private String finishLog;
    private final Runnable finishRunnable = this::finishPlayback;

    public TaskBase(PlayerBase player, PlayerCallback listener, OblaLixActivity activity, ScreenRegion region, int index) {
        this.player = player;
        this.listener = listener;
        this.activity = activity;
        this.region = region;
        this.index = index;
        resetState();
    }

    public State createState() {
        return new State();
    }

    public PlayerBase task() {
        return player;
    }

    public OblaLixActivity activity() {
        return activity;
    }

    public ScreenRegion region() {
        return region;
    }

    public Logger logTag() {
        return logger;
    }

    public MediaContent getMedia() {
        return player.getMedia();
    }

    public boolean isFinished() {
        return finished;
    }

    /** The length of this play: what the player measured, else the media's own duration. */
    public long getDuration() {
        long measured = state.getDuration();
        return measured > 0L ? measured : getMedia().getDuration();
    }

    public int getPosition() {
        return index;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public String getErrorLog() {
        return errorLog;
    }

    public String getFinishLog() {
        return finishLog;
    }

    public State getState() {
        return state;
    }

    public void restoreState(Object saved) {
        if (saved instanceof State) {
            state = (State) saved;
        } else {
            resetState();
        }
    }

    public void resetState() {
        state = createState();
        state.settings().setMuted(activity.getTerminal() != null && !activity.getTerminal().isAllowSound());
    }

    /** Loads the source ahead of the play, on the calling thread. */
    public void preload() {
        loadSource();
    }

    public final void loadSource() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            setUpPlayer();
        } catch (Throwable e) {
            fail(e);
        }
    }

    public void setUpPlayer() throws Exception {
    }

    /** Prepares on a background thread; the player reports onReady when it can start. A failed load throws here. */
    public void prepare() {
        if (failure != null) {
            throw new IllegalStateException("not loaded: " + getMedia().getName(), failure);
        }
        TaskExecutor.getInstance().submit(new BackgroundTask("Prepare " + getMedia().getName()) {
            @Override
            public void execute() {
                try {
                    awaitAttachAndPrepare();
                } catch (Throwable e) {
                    fail(e);
                }
            }
        });
    }

    public void awaitAttachAndPrepare() throws Exception {
        loadSource();
        onReady();
    }

    public void onReady() {
        if (!finished) {
            listener.onReady(this);
        }
    }

    /** Starts the play on the UI thread; it completes after its duration unless the player ends it first. */
    public void play() {
        startPlayback();
        HANDLER.postDelayed(finishRunnable, getDuration());
    }

    public void startPlayback() {
    }

    public boolean hasAudio() {
        return false;
    }

    public void finishPlayback() {
        if (finished) {
            return;
        }
        finished = true;
        HANDLER.removeCallbacks(finishRunnable);
        listener.onComplete(this);
    }

    public void fail(Throwable e) {
        if (finished) {
            return;
        }
        finished = true;
        HANDLER.removeCallbacks(finishRunnable);
        errorLog = e.getClass().getSimpleName();
        failure = e;
        listener.onError(this, e);
    }

    /** Stops the play; the region hears onAbort once. Players stop their media and call this. */
    public void stop() {
        if (finished) {
            return;
        }
        finished = true;
        HANDLER.removeCallbacks(finishRunnable);
        listener.onAbort(this);
    }

    /** Ends a play that outlived its time; the region completes it itself. */
    public void timeout() {
        if (finished) {
            return;
        }
        finished = true;
        finishLog = "timeout";
        HANDLER.removeCallbacks(finishRunnable);
        stop();
    }

    public void release(boolean animate) {
        HANDLER.removeCallbacks(finishRunnable);
    }

    /** Adds a media view over the whole region and brings it in with the region's transition. */
    protected void showInRegion(View view) {
        ViewGroup group = (ViewGroup) region.getView();
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        view.setAlpha(0f);
        if (region.isFlipTransition()) {
            view.setRotationY(90f);
        }
        group.addView(view);
        SlideAnimations.animateIn(view, region.transition(), animationMillis(), null);
    }

    /** Takes a media view out of the region, after the transition when animated. */
    protected void removeFromRegion(View view, boolean animate) {
        if (view == null || !(view.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view.getParent();
        if (!animate) {
            group.removeView(view);
            return;
        }
        SlideAnimations.animateOut(view, region.transition(), animationMillis(), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                group.removeView(view);
            }
        });
    }

    private long animationMillis() {
        return activity.getResources().getInteger(android.R.integer.config_longAnimTime);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[#" + index + " " + player + (finished ? " finished" : "") + "]";
    }
}
