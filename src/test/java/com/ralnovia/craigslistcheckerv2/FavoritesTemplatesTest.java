/*
 * Covers favorites and message templates: what the screens show, what Singleton's static lists
 * hold, and how both survive a stop. Favorites are added through Singleton.addItemToFavorites, as
 * a posting's star would add them. They are read back after AppHost.stop and a new start, and also
 * from a database built by hand at version 3. Templates are driven through a FragmentTemplate
 * opened by a FragmentChangeMessage sent through MessageCenter. The last test calls saveTemplates
 * and loadTemplates directly to check how ids, the selection and an empty list are stored.
 */
package com.ralnovia.craigslistcheckerv2;

import static com.ralnovia.craigslistcheckerv2.AppHost.click;
import static com.ralnovia.craigslistcheckerv2.AppHost.visibleTexts;
import static com.ralnovia.craigslistcheckerv2.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import adapter.ItemMain;
import adapter.ItemTemplate;
import helper.SavedPrefs;
import messagecenter.FragmentChangeMessage;
import messagecenter.MessageCenter;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTemplatesTest extends AppTest {


    @Test
    public void favoritesAreKeptListedAndRemoved() {
        View screen = AppHost.start().get().getWindow().getDecorView();
        click(screen, "Favorites");
        // With nothing saved, Favorites gives a toast instead of opening a list.
        waitFor("the empty toast", () -> "You don't have any favorites".equals(ShadowToast.getTextOfLatestToast()));

        // What a posting's star does; the next start reads the saved favorites back.
        String url = AppHost.BASE + "/boston/bia/1001.html";
        Singleton.addItemToFavorites(new ItemMain("Road bike 54cm", "Boston", "MA", "(Back Bay)", url, null, "350", "2026-12-01 10:00", false, false, false));
        // Lets the save finish. After the stop, the in-memory set is emptied, so only a read from
        // the database can bring the URL back.
        AppHost.idle(500);
        AppHost.stop();
        Singleton.FavoriteItems.clear();
        MainActivity activity = AppHost.start().get();
        View restarted = activity.getWindow().getDecorView();
        waitFor("the saved favorites", () -> Singleton.FavoriteItems.contains(url));

        click(restarted, "Favorites");
        waitFor("the favorites list", () -> visibleTexts(restarted).contains("Road bike 54cm"));
        assertTrue(visibleTexts(restarted).contains("Favorites"));
        // On a favorite row, ivExtra is the remove button.
        View remove = activity.findViewById(R.id.ivExtra);
        assertTrue("each favorite has its remove button", remove.isShown());
        remove.performClick();
        waitFor("the favorite to go", () -> !visibleTexts(restarted).contains("Road bike 54cm"));
        assertFalse(Singleton.FavoriteItems.contains(url));
        activity.onBackPressed();
        // Back leaves the favorites list for home.
        waitFor("home", () -> visibleTexts(restarted).contains("Start"));
    }

    @Test
    public void favoritesOfAnOlderDatabaseStayAfterAnUpdate() {
        // Creates DATABASE_MAIN before the app does, with the old MAIN_TABLE columns and one
        // 'FAVORITE' row, and marks it version 3. Starting the app must then keep that row as a
        // favorite.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("DATABASE_MAIN", 0, null);
        old.execSQL("CREATE TABLE MAIN_TABLE (MainID INTEGER PRIMARY KEY, Main_Pref VARCHAR(55), Main_Title VARCHAR(255), Main_City VARCHAR(100), Main_Region VARCHAR(100), "
                + "Main_Location VARCHAR(255), Main_Url VARCHAR(255) NOT NULL, Main_ImageUrl VARCHAR(255), Main_Price VARCHAR(25), Main_DateTime VARCHAR(55))");
        old.execSQL("INSERT INTO MAIN_TABLE (Main_Pref, Main_Title, Main_Url) VALUES ('FAVORITE', 'Old bike', 'u1')");
        old.setVersion(3);
        old.close();
        AppHost.start();
        waitFor("the kept favorite", () -> Singleton.FavoriteItems.contains("u1"));
    }

    /**
     * Fills in the editor's title and body, then presses the named button.
     */
    private void edit(MainActivity activity, String title, String body, String button) {
        ((TextView) activity.findViewById(R.id.etTitle)).setText(title);
        ((TextView) activity.findViewById(R.id.etDescription)).setText(body);
        click(activity.getWindow().getDecorView(), button);
    }

    @Test
    public void templatesAreCreatedSelectedRemovedAndKeptAcrossStops() {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        // The posting screen's template button sends this.
        MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment2, R.anim.anim_in, R.anim.anim_out, new FragmentTemplate()));
        AppHost.idle(300);

        click(screen, "Add Template");
        waitFor("the editor", () -> visibleTexts(screen).contains("Cancel"));
        // Title and body must each be longer than 3 characters. "Hi" fails on the title, then "ok"
        // fails on the body.
        edit(activity, "Hi", "Is it still available?", "Create");
        assertEquals("Please enter a title with more than 3 characters.", ShadowToast.getTextOfLatestToast());
        edit(activity, "Hello", "ok", "Create");
        assertEquals("Please enter a body with more than 3 characters.", ShadowToast.getTextOfLatestToast());
        edit(activity, "Hello", "Is it still available?", "Create");
        waitFor("the list", () -> visibleTexts(screen).contains("Hello"));
        click(screen, "Add Template");
        edit(activity, "Offer", "Would you take 300?", "Create");
        waitFor("the list", () -> visibleTexts(screen).contains("Offer"));
        // The newest saved template becomes the selected one, and the earlier one is deselected.
        assertEquals("a saved template is the selected one", "Offer", Singleton.CURRENT_TEMPLATE.getName());
        assertFalse(Singleton.GlobalTemplates.get(0).isSelected());

        // The tick selects Hello alone.
        ((View) AppHost.find(screen, "Hello").getParent()).findViewById(R.id.ivCheck).performClick();
        AppHost.idle(300);
        assertEquals("Template: Hello is set", ShadowToast.getTextOfLatestToast());
        assertTrue(Singleton.GlobalTemplates.get(0).isSelected());
        assertFalse(Singleton.GlobalTemplates.get(1).isSelected());

        // Removing the first renumbers the rest from 0.
        click(screen, "Hello");
        waitFor("the editor", () -> visibleTexts(screen).contains("Remove"));
        click(screen, "Remove");
        waitFor("the list", () -> !visibleTexts(screen).contains("Hello"));
        assertEquals(1, Singleton.GlobalTemplates.size());
        // After Hello at 0 is removed, Offer's id changes from 1 to 0.
        assertEquals(0, Singleton.GlobalTemplates.get(0).getId());
        assertEquals("Offer", Singleton.GlobalTemplates.get(0).getName());

        // An added template that is cancelled leaves nothing behind.
        click(screen, "Add Template");
        waitFor("the editor", () -> visibleTexts(screen).contains("Cancel"));
        activity.onBackPressed();
        waitFor("the list", () -> visibleTexts(screen).contains("Add Template"));
        assertEquals(1, Singleton.GlobalTemplates.size());

        ((View) AppHost.find(screen, "Offer").getParent()).findViewById(R.id.ivCheck).performClick();
        // Stopping the activity saves the templates and empties the list. Restarting reloads them
        // with the selection.
        controller.pause().stop();
        assertTrue("stopping saves and clears the list", Singleton.GlobalTemplates.isEmpty());
        controller.restart().resume();
        assertEquals("Offer", Singleton.GlobalTemplates.get(0).getName());
        assertEquals("Would you take 300?", Singleton.GlobalTemplates.get(0).getBody());
        assertTrue(Singleton.GlobalTemplates.get(0).isSelected());
        assertEquals("Offer", Singleton.CURRENT_TEMPLATE.getName());
    }

    @Test
    public void savedTemplatesReadBackByPositionAndNoneLeavesNothing() {
        AppHost.start();
        // Saved with ids 7 and 3, A selected.
        Singleton.GlobalTemplates.add(new ItemTemplate(7, "A", "sa", "body a", true));
        Singleton.GlobalTemplates.add(new ItemTemplate(3, "B", "sb", "body b", false));
        Singleton.saveTemplates();
        // Cleared so that its value after loading can only come from loadTemplates.
        Singleton.CURRENT_TEMPLATE = null;
        Singleton.loadTemplates();
        assertEquals(2, Singleton.GlobalTemplates.size());
        assertEquals("ids are positions", 0, Singleton.GlobalTemplates.get(0).getId());
        assertEquals(1, Singleton.GlobalTemplates.get(1).getId());
        assertEquals("A", Singleton.CURRENT_TEMPLATE.getName());
        assertEquals("sb", Singleton.GlobalTemplates.get(1).getSubject());

        Singleton.GlobalTemplates.clear();
        // Saving an empty list removes the "TEMPLATES" key instead of storing an empty value.
        Singleton.saveTemplates();
        assertNull(SavedPrefs.getPref(Singleton.getAppContext(), "TEMPLATES", null));
        Singleton.loadTemplates();
        assertTrue(Singleton.GlobalTemplates.isEmpty());
    }
}
