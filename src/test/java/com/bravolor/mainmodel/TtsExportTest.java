/*
 * Exercises exporting and text-to-speech playback of favourites. Helpers add favourites, open the
 * Favorites tab, select rows by long clicks and run an action-mode item; the tests then drive the
 * export dialog or the player dialog, each found by fragment tag. Speech engines are Robolectric
 * shadows: the tests call each new engine's init listener themselves and read back the spoken
 * texts and language. The player's static engine field is cleared before each test so an engine
 * from an earlier test is not reused.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.backup.FavoriteFragment;
import com.bravolor.mainmodel.backup.TtsPlayerDialog;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.main.resources.R;

/** The TTS player and the export dialog, opened from the Favorites page. */
@RunWith(RobolectricTestRunner.class)
public class TtsExportTest {

    @Before public void resetPlayer() {
        // Reflection writes the static field; null makes the next player create its own engine.
        ReflectionHelpers.setStaticField(TtsPlayerDialog.class, "ttsEngine", null);
    }

    /** Starts the app with the given favourites (oldest first) and opens the Favorites page. */
    static FavoriteFragment favorites(MainActivity a, int... ids) {
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(a, null);
        // Favourites are added in argument order, so the last id becomes the newest, which play
        // all takes first.
        for (int id : ids) db.toggleFavorite(id, true);
        TabLayout tabs = a.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if ("Favorites".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        TestApp.idle(500);
        // Returns the first FavoriteFragment among the activity's fragments once the tab's page
        // has had time to attach.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof FavoriteFragment) return (FavoriteFragment) f;
        throw new AssertionError("no favorites page");
    }

    /** Long-clicks every row and runs the action mode's item. */
    static void selectAllAnd(FavoriteFragment fav, int action) {
        // Only laid-out rows are children, so only they get selected; the long clicks open and
        // extend the action mode, read from the fragment's actionMode field.
        RecyclerView list = fav.getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) { list.getChildAt(i).performLongClick(); TestApp.idle(50); }
        ActionMode mode = ReflectionHelpers.getField(fav, "actionMode");
        mode.getMenu().performIdentifierAction(action, 0);
        TestApp.idle(300);
    }

    static Dialog dialog(MainActivity a, String tag) {
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static File exportDir(Context c) {
        // The export folder is the package name plus temp under external storage; the failure test
        // puts a plain file at this path.
        return new File(Environment.getExternalStorageDirectory(), c.getPackageName() + "/temp");
    }

    @Test public void exportingThreeFavoritesWritesAndSharesTheirTitlesAndBodies() throws Exception {
        MainActivity a = TestApp.start().get();
        selectAllAnd(favorites(a, 1, 2, 3), R.id.actionExport);
        Dialog d = dialog(a, "export_dialog");
        assertEquals("3 items selected", ((TextView) d.findViewById(R.id.export_item_count)).getText().toString());
        // Including details adds the example sentences checked below; sharing as a file first asks
        // for the storage permission.
        d.findViewById(R.id.include_details).performClick();
        d.findViewById(R.id.share_as_file).performClick();

        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertNotNull("storage permission not asked", asked);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is fed back by hand with the request code of the shadow's last request, and
        // the share must resume then; up to 60 polls of 50 ms look for a chooser intent.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = null;
        for (int i = 0; i < 60 && chooser == null; i++) {
            TestApp.idle(50);
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser = next;
        }
        assertNotNull("the share did not resume after the permission was granted", chooser);

        // The chooser wraps the real share intent, whose stream Uri must come from the app's
        // provider authority with read access granted.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme()); // Android refuses file:// Uris to other apps since API 24
        assertEquals("com.bravolor.mainmodel.provider", uri.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File[] files = exportDir(a).listFiles();
        // Exactly one file, holding each title, translation and example sentence plus the closing
        // export line.
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        for (String s : new String[]{"airport", "el aeropuerto", "We arrived at the airport early.", "apple", "la manzana",
                "bird", "A bird is singing in the tree.", "Exported from Dictionary"})
            assertTrue(s + " missing in\n" + text, text.contains(s));
    }

    @Test public void aFailedExportShowsItsMessage() throws Exception {
        MainActivity a = TestApp.start().get();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = exportDir(a);
        dir.getParentFile().mkdirs();
        // With a file in place of the folder the export fails; the test waits up to 40 polls of 50
        // ms for a toast and expects no activity started.
        assertTrue(dir.createNewFile()); // a file where the export folder should be
        selectAllAnd(favorites(a, 4, 5), R.id.actionExport);
        dialog(a, "export_dialog").findViewById(R.id.share_as_file).performClick();
        for (int i = 0; i < 40 && ShadowToast.getLatestToast() == null; i++) TestApp.idle(50);
        assertNotNull("no message for the failed export", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Plays until "Stopped playing", starting each new engine as the system would; returns the engines in order. */
    static List<TextToSpeech> playToTheEnd(Dialog d, List<String> subtitles) {
        // A LinkedHashSet keeps engines in creation order and ignores one already seen, so each is
        // initialised once with SUCCESS, as the system would do later.
        Set<TextToSpeech> engines = new LinkedHashSet<>();
        d.findViewById(R.id.playButton).performClick();
        // Up to 60 rounds of 100 ms, about six seconds, until the Stopped playing toast has shown.
        for (int i = 0; i < 60 && !ShadowToast.showedToast("Stopped playing"); i++) {
            TestApp.idle(100);
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && engines.add(tts)) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            String sub = ((TextView) d.findViewById(R.id.subtitleText)).getText().toString();
            // A subtitle is kept only when non-empty and unlike the last one kept, so repeated
            // polls of the same word add it once.
            if (!sub.isEmpty() && (subtitles.isEmpty() || !subtitles.get(subtitles.size() - 1).equals(sub))) subtitles.add(sub);
        }
        assertTrue("playback never finished", ShadowToast.showedToast("Stopped playing"));
        return new ArrayList<>(engines);
    }

    @Test public void playAllSpeaksTheFavoritesInOrderInTheirLanguages() {
        // US English and Spain Spanish are made available before the app starts; after the speed
        // tap the preference holds HIGH.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        MainActivity a = TestApp.start().get();
        favorites(a, 28, 2, 5); // gato (Spanish), apple, cat: "play all" takes the newest first
        shadowOf(a).clickMenuItem(R.id.menuPlayAll);
        TestApp.idle(300);
        Dialog d = dialog(a, "tts_dialog");
        d.findViewById(R.id.speedButton).performClick(); // 1x -> 2x
        assertEquals("2x", ((TextView) d.findViewById(R.id.speedLabel)).getText().toString());
        assertEquals("HIGH", a.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).getString("tts_dialog_speed", null));

        List<String> subtitles = new ArrayList<>();
        // Newest first: cat then apple on the first engine in English, gato on a second engine in
        // Spanish, and the counter ends at 0/3.
        List<TextToSpeech> engines = playToTheEnd(d, subtitles);
        assertEquals("cat", subtitles.get(0)); // the current word is shown
        assertEquals("gato", subtitles.get(subtitles.size() - 1));
        assertEquals(2, engines.size());
        assertEquals(List.of("cat", "apple"), shadowOf(engines.get(0)).getSpokenTextList());
        assertEquals("en", shadowOf(engines.get(0)).getCurrentLanguage().getLanguage());
        assertEquals(List.of("gato"), shadowOf(engines.get(1)).getSpokenTextList());
        assertEquals("es", shadowOf(engines.get(1)).getCurrentLanguage().getLanguage());
        assertEquals("0/3", ((TextView) d.findViewById(R.id.counterText)).getText().toString());
    }

    @Test public void aMissingTtsLanguageIsReportedAndSkipped() {
        MainActivity a = TestApp.start().get(); // the engine has no language installed
        // With no language added, the player reports English as unavailable and its engine speaks
        // nothing.
        selectAllAnd(favorites(a, 1, 2), R.id.actionSpeak);
        List<TextToSpeech> engines = playToTheEnd(dialog(a, "tts_dialog"), new ArrayList<>());
        assertTrue(ShadowToast.showedToast("Text to speech is not available for English"));
        assertEquals(List.of(), shadowOf(engines.get(0)).getSpokenTextList());
    }

    @Test public void aVoiceInstalledAfterThePlayerClosedIsSpokenWhenItOpensAgain() {
        MainActivity a = TestApp.start().get(); // the engine has no language installed
        // Ids 1 and 2 are airport and apple, so play all, newest first, speaks apple then airport
        // once the voice exists.
        favorites(a, 1, 2);
        shadowOf(a).clickMenuItem(R.id.menuPlayAll);
        TestApp.idle(300);
        playToTheEnd(dialog(a, "tts_dialog"), new ArrayList<>());
        dialog(a, "tts_dialog").findViewById(R.id.closeButton).performClick();
        TestApp.idle(300);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US); // the user installs the English voice
        ShadowToast.reset();
        shadowOf(a).clickMenuItem(R.id.menuPlayAll);
        TestApp.idle(300);
        List<TextToSpeech> engines = playToTheEnd(dialog(a, "tts_dialog"), new ArrayList<>());
        assertEquals(List.of("apple", "airport"), shadowOf(engines.get(engines.size() - 1)).getSpokenTextList());
    }

    /** Plays favourites 1 to 3 in the player until its first word ("airport") is being spoken; returns the player. */
    private Dialog playFavoritesOneToThree() {
        // Only US English is added, so all three words share one engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        MainActivity a = TestApp.start().get();
        selectAllAnd(favorites(a, 1, 2, 3), R.id.actionSpeak);
        Dialog d = dialog(a, "tts_dialog");
        d.findViewById(R.id.playButton).performClick();
        TestApp.idle(100);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Main-looper tasks run one at a time until the first utterance, so the test stops inside
        // playback rather than after it.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (shadowOf(tts).getSpokenTextList().isEmpty()) main.runOneTask();
        return d;
    }

    @Test public void nextDuringPlaybackSpeaksTheWordShown() {
        Dialog d = playFavoritesOneToThree();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Next while airport is spoken shows item 2/3; the engine must then speak airport, apple
        // and bird once each, in order.
        d.findViewById(R.id.nextButton).performClick();
        assertEquals("2/3", ((TextView) d.findViewById(R.id.counterText)).getText().toString());
        for (int i = 0; i < 40 && !ShadowToast.showedToast("Stopped playing"); i++) TestApp.idle(100);
        assertEquals(List.of("airport", "apple", "bird"), shadowOf(tts).getSpokenTextList());
    }

    @Test public void closingThePlayerWhileItSpeaksStopsIt() {
        Dialog d = playFavoritesOneToThree();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // After closing and 1.5 s, bird, the third word, must not have been spoken.
        d.findViewById(R.id.closeButton).performClick();
        TestApp.idle(1500);
        assertFalse("still speaking after the player was closed: " + shadowOf(tts).getSpokenTextList(),
                shadowOf(tts).getSpokenTextList().contains("bird"));
    }
}
