/*
 * Robolectric tests that drive the content screens as a user would: the daily motivation and tips
 * entries of the drawer, the trainer list, and the download of a trainer's media. Each screen is
 * started through start(), which stores its decor view in screen so that settle() can advance the
 * main looper, draw that view and give other threads time, often enough for animations and dialogs
 * to finish. A tap that opens another screen is read back with next(), and the test then builds
 * that screen from the intent itself. Download requests wait in HostDownloads, where queued()
 * lists their file names until HostDownloads.completeAll finishes them. Every test begins with an
 * empty user data folder.
 */
package net.p4p.sevenmin.content;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import net.p4p.sevenmin.HostDownloads;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.ResourceManager;
import net.p4p.sevenmin.model.managers.UserDataStorage;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.viewcontrollers.MainActivity;
import net.p4p.sevenmin.viewcontrollers.dailymotivation.MotivationDetailsActivity;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProPagerActivity;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProSingleActivity;
import net.p4p.sevenmin.viewcontrollers.seventips.TipDetailsActivity;
import net.p4p.sevenmin.viewcontrollers.seventips.TipListActivity;
import net.p4p.sevenmin.viewcontrollers.trainer.TrainerListActivity;
import net.p4p.sevenmin.viewcontrollers.trainer.TrainerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * HostDownloads is installed as a shadow so that the download requests the app makes stay pending
 * and can be inspected or completed from the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloads.class)
public class ContentJobsTest {

    /** The window whose frames the host draws while idling (drawer animations run on draws). */
    static View screen;

    @Before
    public void clean() {
        // With the choreographer paused, frames run only as looper time passes, so settle()
        // controls when layout and animation steps happen.
        ShadowChoreographer.setPaused(true);
        // Each frame comes 500 ms of looper time after the last, so one settle() (20 × 50 ms =
        // 1000 ms) delivers about two frames.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(500));
        // This removes stored settings and downloads left by an earlier test, so a trainer choice
        // or finished file from before cannot change what gets queued.
        delete(new File(UserDataStorage.FOLDER_PATH));
        // Storage permission is granted by default because the trainer list asks for it before
        // downloading; c3Trainer revokes it on purpose to test a refusal.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Deletes depth first, since a directory must be empty before File.delete can remove it. The
     * root folder itself is kept and only its contents go.
     */
    static void delete(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion and
        // also makes a missing folder a no-op.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        if (!f.getPath().equals(UserDataStorage.FOLDER_PATH)) f.delete();
    }

    /**
     * Each pass advances the looper clock, draws the screen so animations driven by draws move on,
     * and sleeps so work on other threads can post back.
     */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A window that has not been laid out yet has width 0 and cannot back a bitmap, so
            // drawing waits until layout has happened.
            if (screen != null && screen.getWidth() > 0) {
                screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and making it visible, so its
        // views are attached and can be measured.
        T a = Robolectric.buildActivity(type, intent).setup().get();
        // Must be set before settle() so the new screen, not the previous one, is the view that
        // gets drawn.
        screen = a.getWindow().getDecorView();
        settle();
        return a;
    }

    static Intent next(Activity a) {
        // Robolectric removes the intent it returns, so two next() calls in a row return two
        // different starts.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("no activity started", i);
        return i;
    }

    /** The main screen with the drawer row of the given title tapped. */
    static MainActivity drawer(String row) {
        MainActivity main = start(MainActivity.class, new Intent());
        Toolbar bar = main.findViewById(R.id.tool_bar);
        // Every ImageButton in the toolbar gets clicked; the navigation toggle is one of them and
        // opens the drawer.
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        settle();
        ViewGroup menu = main.findViewById(R.id.menu_container);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView t = menu.getChildAt(i).findViewById(R.id.row_text);
            // Rows without a row_text view, such as headers, give null and are skipped. Matching
            // is exact, so the title must use the drawer's upper case.
            if (t != null && t.getText().toString().equals(row)) {
                menu.getChildAt(i).performClick();
                settle();
                return main;
            }
        }
        // The error carries the row title, so a renamed or missing drawer entry shows which title
        // failed.
        throw new AssertionError(row);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // The list only binds rows near what is visible, so scrolling and settling first makes
        // sure the row has a view holder.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position);
    }

    static String visibleTitle(RecyclerView.ViewHolder h) {
        TextView clear = h.itemView.findViewById(R.id.title_text);
        TextView blurred = h.itemView.findViewById(R.id.title_blurred_text);
        // A row that shows both titles yields both parts joined, for example "open Xlocked Y", so
        // any equality check against one part also proves the other view is hidden.
        return (clear.getVisibility() == View.VISIBLE ? "open " + clear.getText() : "")
                + (blurred.getVisibility() == View.VISIBLE ? "locked " + blurred.getText() : "");
    }

    @Test
    public void c1DailyMotivation() {
        MainActivity main = drawer("DAILY MOTIVATION");
        String quote = text(main, R.id.quote_text);
        // The quote number is taken from the quote itself, so "Quote 12." requires the author line
        // to read "Author 12".
        assertTrue(quote, quote.matches("Quote \\d+\\."));
        assertEquals("Author " + quote.replaceAll("\\D", ""), text(main, R.id.author_text));
        RecyclerView list = main.findViewById(R.id.daily_motivations_list);
        assertEquals(50, list.getAdapter().getItemCount());

        RecyclerView.ViewHolder first = row(list, 0);
        assertEquals("#1", ((TextView) first.itemView.findViewById(R.id.number_text)).getText().toString());
        // Adapter position 0 shows "#1": the shown number is the position plus one.
        assertEquals("open MOTIVATION 1", visibleTitle(first));
        first.itemView.performClick();
        MotivationDetailsActivity details = start(MotivationDetailsActivity.class, next(main));
        assertEquals("#1", text(details, R.id.number_text));
        assertEquals("Motivation 1", text(details, R.id.title_text));
        assertFalse(text(details, R.id.description_text).isEmpty());

        RecyclerView.ViewHolder eighth = row(list, 7);
        assertEquals("locked MOTIVATION 8", visibleTitle(eighth));
        // A locked row starts the single pro screen instead of the details screen.
        eighth.itemView.performClick();
        settle();
        assertEquals(ProSingleActivity.class.getName(), next(main).getComponent().getClassName());

        // An extra of 8 shows "#8", so the details screen takes the shown number, not the
        // zero-based list position.
        details = start(MotivationDetailsActivity.class, new Intent(main, MotivationDetailsActivity.class)
                .putExtra(MotivationDetailsActivity.DAILY_MOTIVATION_INDEX, 8L));
        assertEquals("#8", text(details, R.id.number_text));
        assertEquals("Motivation 8", text(details, R.id.title_text));
    }

    /** Motivations 1 to 7 are open, 8 to 50 locked. */
    @Test
    public void motivationLockAfterSeven() {
        RecyclerView list = drawer("DAILY MOTIVATION").findViewById(R.id.daily_motivations_list);
        // Positions 6 and 7 are the edge between the seventh and the eighth motivation; 49 is the
        // last of the 50.
        assertEquals("open MOTIVATION 7", visibleTitle(row(list, 6)));
        assertEquals("locked MOTIVATION 8", visibleTitle(row(list, 7)));
        assertEquals("locked MOTIVATION 50", visibleTitle(row(list, 49)));
    }

    @Test
    public void c2SevenTips() {
        MainActivity main = drawer("7 TIPS");
        assertEquals("FAT-BURNING FOODS", text(main, R.id.foods_text));
        assertEquals("LOSE WEIGHT", text(main, R.id.tips_text));
        int[] containers = {R.id.foods_container, R.id.tips_container};
        // Runs the same path for both categories: the tapped label becomes the list's heading, and
        // the seventh tip opens with the same title.
        for (int c = 0; c < 2; c++) {
            main.findViewById(containers[c]).performClick();
            TipListActivity tips = start(TipListActivity.class, next(main));
            assertEquals(text(main, c == 0 ? R.id.foods_text : R.id.tips_text), text(tips, R.id.category_text));
            RecyclerView list = tips.findViewById(R.id.tips_list);
            assertEquals(7, list.getAdapter().getItemCount());
            RecyclerView.ViewHolder last = row(list, 6);
            String title = ((TextView) last.itemView.findViewById(R.id.title_text)).getText().toString();
            last.itemView.performClick();
            TipDetailsActivity tip = start(TipDetailsActivity.class, next(tips));
            assertEquals(title, text(tip, R.id.title_text));
            assertFalse(text(tip, R.id.description_text).isEmpty());
        }
    }

    static List<String> queued() {
        List<String> names = new ArrayList<>();
        for (DownloadManager.Request r : HostDownloads.pending()) {
            String uri = String.valueOf(((ShadowDownloadManager.ShadowRequest) Shadow.extract(r)).getUri());
            // Keeps what follows the last '/'; a URI with no '/' gives index -1 + 1 = 0 and is
            // kept whole.
            names.add(uri.substring(uri.lastIndexOf('/') + 1));
        }
        return names;
    }

    static void choose(TrainerListActivity a, int view) {
        a.findViewById(view).performClick();
        settle();
    }

    static String checked(TrainerListActivity a) {
        String names = "";
        for (int id : new int[]{R.id.mark_view, R.id.belen_view, R.id.tyson_view, R.id.trissa_view, R.id.akio_view, R.id.yumi_view}) {
            TrainerView t = a.findViewById(id);
            // Titles are joined in the fixed order with no separator, so "" means none is checked
            // and two checked views would give both names run together.
            if (t.checkBox.isChecked()) names += ((TextView) t.findViewById(R.id.title_text)).getText();
        }
        return names;
    }

    @Test
    public void c3Trainer() {
        MainActivity main = drawer("TRAINER");
        Intent gate = next(main);
        // Choosing the trainer entry from the drawer leads to the paged pro screen, and the page
        // extra must be 3; the default of -1 makes a missing extra fail.
        assertEquals(ProPagerActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals(3, gate.getIntExtra(ProPagerActivity.CURRENT_PAGE, -1));

        TrainerListActivity a = start(TrainerListActivity.class, new Intent(main, TrainerListActivity.class));
        String names = "";
        for (int id : new int[]{R.id.mark_view, R.id.belen_view, R.id.tyson_view, R.id.trissa_view, R.id.akio_view, R.id.yumi_view}) {
            names += ((TextView) a.findViewById(id).findViewById(R.id.title_text)).getText() + " ";
        }
        assertEquals("MARK BELEN TYSON TRISSA AKIO YUMI ", names);
        // On a fresh data folder the first trainer is the one checked.
        assertEquals("MARK", checked(a));

        // Picking a trainer whose media is not on disk opens a question dialog; OK queues the
        // files and shows a progress dialog.
        choose(a, R.id.belen_view);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.ok_text).performClick();
        settle();
        assertFalse(ask.isShowing());
        assertTrue(queued().contains("lq_loop_96_2.mp4"));
        assertEquals("BELEN", checked(a));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Finishing every pending download closes the progress dialog and leaves the file in the
        // resource folder.
        HostDownloads.completeAll(a);
        settle();
        assertFalse(progress.isShowing());
        assertTrue(new File(ResourceManager.getFolderPath(), "lq_loop_96_2.mp4").exists());

        choose(a, R.id.tyson_view);
        // The latest dialog is still the old progress dialog, so picking this trainer opened no
        // new question.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals("TYSON", checked(a));
        // A fresh main screen shows the chosen trainer's name from settings in the drawer's value
        // line, in title case.
        main = start(MainActivity.class, new Intent());
        assertEquals("Tyson", ((TextView) main.findViewById(R.id.menu_container).findViewById(R.id.value_text)).getText().toString());

        // A trainer view built in code, with no id, stays empty.
        assertEquals("", ((TextView) new TrainerView(a).findViewById(R.id.title_text)).getText().toString());
        // Storage refused for good: asked once, not again on the resume that the refusal brings.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage denied, building the list makes it request the permission once.
        ActivityController<TrainerListActivity> refused = Robolectric.buildActivity(TrainerListActivity.class).setup();
        Object asked = shadowOf(refused.get()).getLastRequestedPermission();
        assertNotNull(asked);
        // A pause and resume is what returning from the permission prompt does; the same request
        // object afterwards proves the list did not ask a second time.
        refused.pause().resume();
        assertSame(asked, shadowOf(refused.get()).getLastRequestedPermission());
    }

    /** A trainer's missing media: that trainer's thumbs and loops and every audio title, unless bundled, downloaded or queued. */
    @Test
    public void missingMediaForTrainer() {
        // The list is started on its own, without the drawer, so only the trainer screen's
        // behaviour is tested.
        TrainerListActivity a = start(TrainerListActivity.class, new Intent(RuntimeEnvironment.getApplication(), TrainerListActivity.class));
        choose(a, R.id.belen_view);
        // Cancel must leave the download queue empty and the old selection checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_text).performClick();
        assertTrue(queued().isEmpty());
        assertEquals("MARK", checked(a));

        choose(a, R.id.belen_view);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_text).performClick();
        List<String> belen = queued();
        assertTrue(belen.containsAll(java.util.Arrays.asList("thumb_6_2.png", "lq_loop_6_2.mp4", "lq_loop_6_2_r.mp4", "title_6.mp3", "lq_loop_22_2.mp4")));
        for (String name : belen) {
            // None of the second trainer's requests may carry the first trainer's suffix, a "null"
            // piece or a bare "lq_" name.
            assertFalse(name, name.contains("_1.") || name.contains("_1_r.") || name.contains("null") || name.equals("lq_"));
        }
        assertFalse(belen.contains("title_22.mp3"));
        assertFalse(belen.contains("lq_loop_22_2_r.mp4"));

        Dialog progress = ShadowDialog.getLatestDialog();
        // While downloads are pending, another pick reuses the progress dialog and adds no
        // request, as the unchanged queue size shows.
        choose(a, R.id.tyson_view);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals("TYSON", checked(a));
        assertEquals(belen.size(), queued().size());

        // The queue is emptied before switching back, so the next list holds only the first
        // trainer's files.
        HostDownloads.completeAll(a);
        choose(a, R.id.mark_view);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_text).performClick();
        List<String> mark = queued();
        assertTrue(mark.containsAll(java.util.Arrays.asList("thumb_6_1.png", "lq_loop_6_1.mp4", "lq_loop_6_1_r.mp4")));
        for (String name : mark) {
            // Every queued name must carry the first trainer's suffix, so no audio title is
            // fetched again on this switch.
            assertTrue(name, name.contains("_1.") || name.contains("_1_r."));
        }
        assertFalse(mark.contains("thumb_96_1.png"));
        assertEquals("MARK", checked(a));
        HostDownloads.completeAll(a);
    }
}
