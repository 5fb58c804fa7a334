package unnamed;

import android.view.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import tv.oblalix.OblaLixActivity;
import tv.oblalix.player.website.WebPagePlayerDescriptor;

/**
 * Ticket calling from a keyboard attached to the player (the descriptor's ticketCalling* fields): digits make up
 * the number, DEL takes one back, ENTER calls it. The call shows the number, written by the ticket pattern
 * ({n} = the number), for the ticket duration in the queue-management region (else the primary region): on the
 * ticket template's page ({@code index.html?ticket=...}) when the descriptor names one, else on a plain page.
 */
public final class KeyHandler {
    public static final Logger LOG = LoggerFactory.getLogger(KeyHandler.class);

    private final OblaLixActivity activity;
    private final StringBuilder number = new StringBuilder();

    public KeyHandler(OblaLixActivity activity) {
        this.activity = activity;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            number.append((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
            return true;
        }
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            number.append((char) ('0' + keyCode - KeyEvent.KEYCODE_NUMPAD_0));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (number.length() > 0) {
                number.setLength(number.length() - 1);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (number.length() > 0) {
                String ticket = number.toString();
                number.setLength(0);
                callTicket(ticket);
            }
            return true;
        }
        return false;
    }

    private void callTicket(String ticket) {
        Descriptor terminal = activity.getTerminal();
        String pattern = terminal.getTicketCallingPattern();
        String text = pattern == null || pattern.isEmpty() ? ticket : pattern.replace("{n}", ticket);
        Integer regionId = terminal.getQueueManagementRegionId();
        ScreenRegion region = regionId != null ? activity.regions.get(regionId) : null;
        if (region == null) {
            region = activity.primaryRegion;
        }
        if (region == null) {
            Log.warn(LOG, "No region to call ticket %s", text);
            return;
        }
        Media media = new Media();
        media.setId(-1);
        media.setName("Ticket " + text);
        media.setDuration(terminal.getTicketCallingDuration());
        MediaContent content = new MediaContent(media, activity);
        content.setContent(new WebPagePlayer(new WebPagePlayerDescriptor(pageFor(terminal, text), true, 0), content));
        Log.info(LOG, "Calling ticket %s in region #%s", text, region.getId());
        region.play(content);
    }

    private static String pageFor(Descriptor terminal, String text) {
        String encoded = URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
        Integer templateId = terminal.getTicketCallingTemplate();
        if (templateId != null && ContentRegistry.INSTANCE.getLayout(templateId) != null) {
            return "file://" + LayoutContent.folderOf(templateId) + "/index.html?ticket=" + encoded;
        }
        String html = "<html><body style=\"margin:0;background:#000;color:#fff;display:flex;align-items:center;"
                + "justify-content:center;height:100vh;font:bold 20vh sans-serif\">"
                + text.replace("&", "&amp;").replace("<", "&lt;") + "</body></html>";
        return "data:text/html;charset=utf-8," + URLEncoder.encode(html, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
