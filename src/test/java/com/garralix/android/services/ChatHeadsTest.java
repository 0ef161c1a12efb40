package com.garralix.android.services;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.activities.EditorFloatingActivity;
import com.garralix.android.views.chatheads.ChatHeadView;
import com.garralix.stubserver.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Chat heads: the service, started with a craft (nothing in the app starts it; the test
 * starts it with its own extra), fetches the craft and floats a bubble for it; a tap on the
 * bubble opens the floating editor on it.
 */
public class ChatHeadsTest extends AppTestBase {

    /** Floats a bubble for the craft of that title and taps it: gives the Intent of the editor it opens. */
    private Intent tapBubbleOf(String title, ChatHeadService[] service) throws Exception {
        Map<Long, Model.Craft> crafts = ReflectionHelpers.getField(server.getStore(), "crafts");
        Model.Craft craft = crafts.values().stream().filter(c -> title.equals(c.title)).findFirst().get();
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, ChatHeadService.class).putExtra(ChatHeadService.JSON_CRAFT_ITEM,
                new JSONObject().put("id", craft.id).put("rootId", craft.rootId).put("languageTag", craft.languageTag).toString());

        service[0] = Robolectric.buildService(ChatHeadService.class, start).create().startCommand(0, 1).get();
        assertTrue(waitFor(() -> service[0].getChatHeads().size() == 1));

        ChatHeadView head = service[0].getChatHeads().get(0);
        long now = SystemClock.uptimeMillis();
        head.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent editor = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(EditorFloatingActivity.class.getName(), editor.getComponent().getClassName());
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ChatHeadService.class), service[0].onBind(start));
        return editor;
    }

    @Test
    public void aCraftFloatsAsABubbleThatOpensTheEditor() throws Exception {
        signIn("maria");
        Intent editor = tapBubbleOf("Lemon tart", new ChatHeadService[1]);

        // the floating editor, bound to the service, shows the bubble's craft as the server has it
        EditorFloatingActivity screen = Robolectric.buildActivity(EditorFloatingActivity.class, editor).setup().get();
        assertTrue(waitFor(() -> texts(screen).contains("Lemon tart")));
        assertTrue(texts(screen).contains("Sharp curd in a butter crust"));
    }

    /** The editor of a craft in Portuguese stays in Portuguese when its bubble is tapped again. */
    @Test
    public void theEditorKeepsTheCraftsLanguageWhenOpenedAgain() throws Exception {
        signIn("ana");
        Intent editor = tapBubbleOf("Pão de queijo", new ChatHeadService[1]);
        ActivityController<EditorFloatingActivity> screen = Robolectric.buildActivity(EditorFloatingActivity.class, editor).setup();
        assertTrue(waitFor(() -> texts(screen.get()).contains("Pão de queijo")));
        assertEquals("pt", screen.get().getResources().getConfiguration().getLocales().get(0).getLanguage());

        screen.newIntent(editor);
        assertTrue(waitFor(() -> texts(screen.get()).contains("Pão de queijo")));
        assertEquals("pt", screen.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** Back, or a tap beside the editor, before it is bound to its service closes it. */
    @Test
    public void backBeforeTheEditorIsBoundClosesIt() throws Exception {
        signIn("maria");
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).declareComponentUnbindable(new ComponentName(app, ChatHeadService.class));
        EditorFloatingActivity screen = Robolectric.buildActivity(EditorFloatingActivity.class,
                new Intent(app, EditorFloatingActivity.class)).setup().get();
        screen.findViewById(R.id.container).performClick();
        assertTrue(screen.isFinishing());
    }

    /** The phone turned while the first craft is still on its way: its bubble still comes. */
    @Test
    public void turningThePhoneBeforeTheFirstBubbleKeepsTheService() throws Exception {
        signIn("maria");
        Map<Long, Model.Craft> crafts = ReflectionHelpers.getField(server.getStore(), "crafts");
        Model.Craft tart = crafts.values().stream().filter(c -> "Lemon tart".equals(c.title)).findFirst().get();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ChatHeadService.class).putExtra(ChatHeadService.JSON_CRAFT_ITEM,
                new JSONObject().put("id", tart.id).put("rootId", tart.rootId).put("languageTag", "en-US").toString());

        ChatHeadService service = Robolectric.buildService(ChatHeadService.class, start).create().startCommand(0, 1).get();
        Configuration landscape = new Configuration(service.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(landscape);
        assertTrue(waitFor(() -> service.getChatHeads().size() == 1));
    }
}
