package tv.oblalix;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void numericIdsTheCodeUsesResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("tv.oblalix", context.getPackageName());
        assertEquals(R.id.rlRoot, 2131230910);
        assertEquals("Running since 1", context.getString(R.string.black_screen_rodando_ha, 1));
        assertEquals(context.getString(R.string.default_server_address), context.getString(2131624055));
        assertEquals(1, context.getResources().getInteger(2131296258));
    }
}
