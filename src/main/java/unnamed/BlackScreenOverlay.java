/*
 * Keeps a full-screen black status overlay on the activity's root layout while shown: show starts
 * a tick every 5 seconds, and each tick computes a state from region statuses, media readiness,
 * the blackSince time and any saved crash. A non-null state is drawn and reported once as an
 * error; a null state removes the view. Each tick also sends at most one page event and one idle
 * event per minute. regionStatuses and pageStates are written by setRegionStatus and removeRegion
 * and read by the tick, always under the regionStatuses lock.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import tv.oblalix.OblaLixActivity;
import tv.oblalix.R;
import tv.oblalix.errors.ErrorReporter;
import tv.oblalix.errors.ErrorSenderWorker;

/**
 * Overlay preto persistente de erro que cobre a tela quando o playback falha.
 */
public final class BlackScreenOverlay {

    // Último crash salvo, persistido em SharedPreferences.
    public static final class CrashStore {
        /**
         * Holds one crash at a time: each save overwrites the message and its wall-clock time.
         */
        private static final String PREFS = "black_screen";
        private static final String KEY_MESSAGE = "crash_message";
        private static final String KEY_TIME = "crash_at";

        /**
         * Returns null when no message is stored; a missing time reads as 0.
         */
        public OverlayStates.StateCalculator loadCrashState(Context context) {
            var prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String crashMessage = prefs.getString(KEY_MESSAGE, null);
            if (crashMessage == null) return null;
            return new OverlayStates.StateCalculator(crashMessage, prefs.getLong(KEY_TIME, 0L));
        }

        public void saveCrash(Context context, Throwable t) {
            try {
                String name = t.getClass().getSimpleName();
                String msg = t.getMessage();
                // A null message leaves only the class name and colon, e.g.
                // "IllegalStateException: "; the text is cut to 300 characters, and commit writes
                // synchronously so the record is stored before returning.
                String detail = name + ": " + (msg != null ? msg : "");
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_MESSAGE, StringsKt.take(detail, 300))
                        .putLong(KEY_TIME, System.currentTimeMillis())
                        .commit();
            } catch (Throwable ignored) {
                // Captura de crash nunca deve crashar a captura.
            }
        }
    }

    public static final CrashStore crashStore = new CrashStore();

    // Intervalo mínimo entre dois eventos do mesmo tipo (page ou idle).
    private static final long EVENT_INTERVAL_MS = 60000L;

    /**
     * showState looks titles up with getValue, which throws for an unknown key, so every status
     * key shown needs an entry here; subtitles are optional and "loading" has none.
     */
    public static final Map<String, Integer> titleResIds = MapsKt.mapOf(
            TuplesKt.to("crash", R.string.black_screen_crash_title), TuplesKt.to("not-ready", R.string.black_screen_not_ready_title),
            TuplesKt.to("failing", R.string.black_screen_failing_title), TuplesKt.to("loading", R.string.black_screen_loading_title),
            TuplesKt.to("idle", R.string.black_screen_idle_title));

    public static final Map<String, Integer> subtitleResIds = MapsKt.mapOf(
            TuplesKt.to("crash", R.string.black_screen_crash_subtitle), TuplesKt.to("not-ready", R.string.black_screen_not_ready_subtitle),
            TuplesKt.to("failing", R.string.black_screen_failing_subtitle), TuplesKt.to("idle", R.string.black_screen_idle_subtitle));

    public final OblaLixActivity activity;
    /**
     * regionStatuses is also the lock for pageStates. Insertion order decides which idle region
     * maybeSendIdleEvent picks first.
     */
    public final Map<Integer, OverlayStates.RegionStatus> regionStatuses = new LinkedHashMap<>();
    // Último estado de página de cada região, usado pelo envio de eventos de página.
    public final Map<Integer, StatusEvents.RegionStatusEntry> pageStates = new LinkedHashMap<>();
    /**
     * SystemClock.elapsedRealtime values of the last sent events, unaffected by wall-clock
     * changes; null lets the next event go out at once.
     */
    public Long lastPageSentAt;
    public Long lastIdleSentAt;

    // Container reusado entre atualizações.
    public LinearLayout overlayLayout;

    public boolean shown;
    /**
     * Wall-clock time when a region was last seen playing, or when the overlay was created or
     * shown.
     */
    public long blackSince;
    /**
     * (statusKey, sinceMs) of the last reported state, so each state is reported once.
     */
    public Pair<String, Long> lastShownState;

    public BlackScreenOverlay(OblaLixActivity activity) {
        this.activity = activity;
        this.blackSince = System.currentTimeMillis();
    }

    /** Grava o crash em SharedPreferences. */
    public static void recordCrash(Context context, Throwable t) {
        crashStore.saveCrash(context, t);
    }

    /** Tick agendado: atualiza e reagenda enquanto o overlay estiver ativo. */
    public static void refreshIfShown(BlackScreenOverlay self) {
        if (self.shown) {
            self.refresh();
            self.scheduleTick();
        }
    }

    /**
     * Full-size child of the RelativeLayout root with a high elevation, so it draws over the other
     * views.
     */
    public LinearLayout createContainer() {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setBackgroundColor(Color.BLACK);
        container.setPadding(48, 24, 48, 24);
        container.setElevation(10000);
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(rlParams);
        return container;
    }

    public void refresh() {
        Descriptor cfg = activity.getTerminal();
        // Without a terminal configuration the tick does nothing, not even send events.
        if (cfg == null) return;

        long now = System.currentTimeMillis();

        // Cópia feita sob o lock de regionStatuses para iterar fora dele.
        final List<OverlayStates.RegionStatus> regionStates;
        // Copied under the lock so compute and the loops below work on a snapshot while other
        // callers may update statuses.
        synchronized (regionStatuses) {
            regionStates = CollectionsKt.toList(regionStatuses.values());
        }
        boolean enabled = cfg.isBlackScreenEnabled();
        boolean hasAnyMedia = false;
        for (MediaContent m : ContentRegistry.INSTANCE.getAllMedia()) {
            if (m.isReady()) { hasAnyMedia = true; break; }
        }

        // Habilitado, o início da tela preta só é reiniciado enquanto alguma região
        // estiver tocando; desabilitado, é reiniciado a cada tick.
        boolean anyPlaying = false;
        if (enabled) {
            for (OverlayStates.RegionStatus s : regionStates) {
                if ("playing".equals(s.getStatus())) { anyPlaying = true; break; }
            }
        }
        // Example: enabled with one region "playing" sets blackSince to now; enabled with none
        // playing leaves it, so the black time grows each tick.
        if (!enabled || anyPlaying) blackSince = now;

        // O crash salvo, se houver, entra no cálculo do estado.
        OverlayStates.StateCalculator saved = crashStore.loadCrashState(activity);
        // The saved crash is reloaded from SharedPreferences on every tick.
        OverlayStates.OverlayStatus st = OverlayStates.StateCalculator.compute(
                now, enabled, hasAnyMedia, regionStates, blackSince, saved);

        if (st == null) {
            removeOverlayView();
            // Cleared so the same state is reported again if it comes back after disappearing.
            lastShownState = null;
        } else {
            // logErrorReport runs even when showState found no root view.
            showState(st);
            logErrorReport(st);

        }

        maybeSendPageEvent();
        maybeSendIdleEvent(now, st);
    }

    // Envia o evento "idle" no máximo uma vez por minuto quando
    // OverlayStates.StateCalculator.shouldSendIdle indicar, usando a primeira
    // região que está em idle.
    public void maybeSendIdleEvent(long now, OverlayStates.OverlayStatus displaying) {
        // Any region with a non-empty playlist counts as having inherited media.
        boolean hasInheritedMedia = false;
        for (ScreenRegion r : activity.getRegionMap().values()) {
            BackgroundPlaylist playlist = r.getPlaylist();
            if ((playlist != null ? playlist.size() : 0) > 0) {
                hasInheritedMedia = true;
                break;
            }
        }
        if (!OverlayStates.StateCalculator.shouldSendIdle(now, displaying, hasInheritedMedia)) {
            // Clearing the timestamp lets the next qualifying tick send immediately instead of
            // waiting out the old minute.
            lastIdleSentAt = null;
            return;
        }
        long monotonicNow = SystemClock.elapsedRealtime();
        // Example: sent at 100000 ms, a tick at 130000 is skipped and one at 160000 sends; the
        // timestamp is set before the region lookup, so a tick with no idle region still starts a
        // new minute.
        if (lastIdleSentAt != null && (monotonicNow - lastIdleSentAt) < EVENT_INTERVAL_MS) return;
        lastIdleSentAt = monotonicNow;

        Integer monitorRegionId = null;
        synchronized (regionStatuses) {
            // Re-putting an existing id in setRegionStatus keeps its place; only removeRegion
            // followed by a new status moves it to the end.
            for (Map.Entry<Integer, OverlayStates.RegionStatus> e : regionStatuses.entrySet()) {
                if ("idle".equals(e.getValue().getStatus())) { monitorRegionId = e.getKey(); break; }
            }
        }
        if (monitorRegionId == null) return;

        // Idle time is wall-clock ms since the displayed state's sinceMs.
        long idleMs = now - displaying.getSinceMs();
        activity.postStatusEvent(new StatusEvents.StatusEvent(monitorRegionId, "idle", idleMs));
    }

    // Envia o evento de página escolhido entre as regiões, com throttle de 1 minuto.
    public void maybeSendPageEvent() {
        long nowMono = SystemClock.elapsedRealtime();
        final StatusEvents.StatusEvent entry;
        // pageStates is read under regionStatuses's lock, the same lock setRegionStatus writes under.
        synchronized (regionStatuses) {
            // Receives the monotonic now and a copy of every region's latest page state; a null
            // result means nothing to send.
            entry = StatusEvents.RegionStatusEntry.pickEntry(nowMono,
                    CollectionsKt.toList(pageStates.values()));
        }
        if (entry == null) {
            lastPageSentAt = null;
            return;
        }
        // Throttle global (1 evento por minuto mesmo alternando regiões).
        if (lastPageSentAt != null && (nowMono - lastPageSentAt) < EVENT_INTERVAL_MS) return;
        lastPageSentAt = nowMono;
        activity.postStatusEvent(entry);
    }

    /** Esquece o status guardado da região. */
    public void removeRegion(int regionId) {
        // Both maps drop the region together, so idle picks and page events no longer see it.
        synchronized (regionStatuses) {
            regionStatuses.remove(regionId);
            pageStates.remove(regionId);
        }
    }

    public void removeOverlayView() {
        // Detaches the view but keeps overlayLayout for reuse by showState.
        if (overlayLayout != null && overlayLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
        }
    }


    public boolean isOverlayAttached() {
        return overlayLayout != null && overlayLayout.getParent() != null;
    }

    /**
     * Text size is in sp; padding is in pixels.
     */
    public TextView createTextView(String text, float sizeSp, float alpha, boolean bold) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(sizeSp);
        tv.setAlpha(alpha);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        if (bold) tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
        tv.setPadding(0, 8, 0, 8);
        return tv;
    }

    /** Atualiza o estado de uma região. */
    public void setRegionStatus(int regionId, @NonNull String status, @Nullable String msg) {
        // Defaults: no entity and displaying true.
        setRegionStatus(regionId, status, msg, null, true);
    }

    public void setRegionStatus(int regionId, @NonNull String status, @Nullable String msg,
                                @Nullable Long entity) {
        setRegionStatus(regionId, status, msg, entity, true);
    }

    public void setRegionStatus(int regionId, @NonNull String status, @Nullable String msg,
                                @Nullable Long entity, boolean displaying) {
        // Os dois mapas são atualizados juntos dentro do mesmo lock.
        synchronized (regionStatuses) {
            // The page state's time comes from the monotonic clock.
            regionStatuses.put(regionId, new OverlayStates.RegionStatus(status, msg));
            pageStates.put(regionId, new StatusEvents.RegionStatusEntry(
                    regionId, status, SystemClock.elapsedRealtime(), entity, displaying));
        }
        // Qualquer região voltando a "playing" zera o cronômetro do overlay,
        // contando como "última vez que algo tocou".
        if ("playing".equals(status)) blackSince = System.currentTimeMillis();
    }

    /**
     * Reporta o estado de erro do overlay quando ele muda — deduplicado por
     * (statusKey, sinceMs) — com diagnóstico de relógio e a playlist de cada
     * região, e em seguida dispara o envio dos erros pendentes.
     */
    public void logErrorReport(OverlayStates.OverlayStatus st) {
        // A tick showing the same statusKey with the same sinceMs as the last report returns
        // below.
        Pair<String, Long> key = TuplesKt.to(st.getStatusKey(), st.getSinceMs());
        if (key.equals(lastShownState)) return; // mesmo erro ainda em exibição, já reportado
        // Set before the attempt, so a report that throws is not retried for the same state.
        lastShownState = key;

        try {
            // "none yet" indica que ainda não há medição do servidor.
            ServerClock clock = ServerClock.INSTANCE;
            ServerClock.Offset offset = clock.getLastOffset();
            // blackForSec is whole seconds since sinceMs, e.g. 600 for a state that began ten
            // minutes ago; uptimeMin likewise truncates to whole minutes.
            List<Pair<String, String>> diagnostics = CollectionsKt.listOf(
                    TuplesKt.to("systemTime", ServerClock.Formatter.format(System.currentTimeMillis())),
                    TuplesKt.to("serverOffsetMs", offset != null ? String.valueOf(offset.getOffsetMs()) : "none yet"),
                    TuplesKt.to("serverRttMs", offset != null ? String.valueOf(offset.getRttMs()) : "none yet"),
                    TuplesKt.to("systemClockWrong", String.valueOf(clock.isSystemClockWrong())),
                    TuplesKt.to("localDateGood", String.valueOf(DateFormats.isClockValid(activity))),
                    TuplesKt.to("timezone", TimeZone.getDefault().getID()),
                    TuplesKt.to("uptimeMin", String.valueOf(SystemClock.elapsedRealtime() / 60000)),
                    TuplesKt.to("blackForSec", String.valueOf((System.currentTimeMillis() - st.getSinceMs()) / 1000)));
            // Regions follow the clock diagnostics in ascending id order, each with its playlist
            // name or "no playlist".
            List<Map.Entry<Integer, ScreenRegion>> sortedRegions = CollectionsKt.sortedWith(
                    activity.getRegionMap().entrySet(), new RegionKeyComparator());
            List<Pair<String, String>> regionContext =
                    new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedRegions, 10));
            for (Map.Entry<Integer, ScreenRegion> e : sortedRegions) {
                BackgroundPlaylist playlist = e.getValue().getPlaylist();
                String playlistName = playlist != null ? playlist.getName() : null;
                regionContext.add(TuplesKt.to("region " + e.getKey(),
                        playlistName != null ? playlistName : "no playlist"));
            }
            List<Pair<String, String>> fullDiagnostic =
                    CollectionsKt.plus(diagnostics, regionContext);
            Pair<String, String> errorMessageAndStack = OverlayStates.StateCalculator
                    .buildErrorDetails(st, fullDiagnostic);
            ErrorReporter.report(activity, "error", errorMessageAndStack.getFirst(),
                    errorMessageAndStack.getSecond());
            // Triggers sending of pending reports after each new report.
            ErrorSenderWorker.Companion.sendPending(activity);
        } catch (Throwable ignored) {
            // Logar erro nunca deve crashar o overlay.
        }
    }

    /** Agenda o próximo tick em 5s. */
    public void scheduleTick() {
        // The tick re-runs refresh only if shown is still set when it fires.
        activity.runDelayed(() -> refreshIfShown(this), 5000);
    }

    public void showState(@NonNull OverlayStates.OverlayStatus st) {
        RelativeLayout root = activity.findViewById(R.id.rlRoot);
        if (root == null) return;

        LinearLayout lv = overlayLayout;
        if (lv == null) {
            lv = createContainer();
            overlayLayout = lv;
        }

        // Attached only when detached; bringToFront keeps it above views added later, and the
        // children are rebuilt on each refresh.
        if (lv.getParent() == null) {
            root.addView(lv);
        }
        lv.bringToFront();
        lv.removeAllViews();

        String mainTitle = activity.getString(MapsKt.getValue(titleResIds, st.getStatusKey()));
        lv.addView(createTextView(mainTitle, 28, 1.0f, true));

        Integer subRes = subtitleResIds.get(st.getStatusKey());
        if (subRes != null) {
            String subtitle = activity.getString(subRes);
            lv.addView(createTextView(subtitle, 18, 0.8f, false));
        }

        String detail = st.getMessage();
        if (detail != null) {
            // Detail text is cut to 300 characters.
            lv.addView(createTextView(StringsKt.take(detail, 300), 14, 0.5f, false));
        }

        // The start time is formatted as a time of day in the default locale.
        String since = DateFormat.getTimeInstance().format(new Date(st.getSinceMs()));
        lv.addView(createTextView(activity.getString(R.string.black_screen_rodando_ha, since),
                14, 0.5f, false));
    }

    public void show() {
        // Does nothing while shown; otherwise clears the page throttle so the first tick can send
        // a page event, and the first refresh happens only after 5 seconds.
        if (shown) return;
        shown = true;
        lastPageSentAt = null;
        blackSince = System.currentTimeMillis();
        scheduleTick();
    }

    public void hide() {
        // A pending tick sees shown false and ends the loop; lastShownState is kept, so an
        // unchanged state is not reported again when shown next.
        shown = false;
        removeOverlayView();
    }


}
