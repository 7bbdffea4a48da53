/*
 * Robolectric tests that start MainActivity, drive the Mercenary Mart with touches and key events,
 * and check both drawn pixels and program state: the loop, music, team and game state. open()
 * builds a fresh activity before each test; close() resets the billing answer and destroys the
 * activity if the test hasn't. Timing checks rely on the screen's loop ticking every 100 ms, so a
 * sleep of 150 ms guarantees at least one tick.
 */
package com.alvobex.mercenary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alvobex.app.MainActivity;
import com.alvobex.game.patapon.R;
import com.sms.billing.SmsBilling;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives the mart from MainActivity as a user does, reading the drawn screen's pixels (960x640,
 * so design units are pixels) and what the program sets.
 */
@RunWith(RobolectricTestRunner.class)
public class MercenaryMartTest {
    /**
     * Exact ARGB colours of the drawn art; every check compares a whole pixel, so a change to the
     * art's colours must be matched here. MERCENARIES and INFOS are indexed by column minus one.
     */
    private static final int TABLE = 0xFF8B5A2B;
    private static final int HIGHLIGHT = 0xFFFFD700;
    private static final int[] MERCENARIES = { 0xFFFF8C00, 0xFFFF40FF, 0xFF00E5FF };
    private static final int[] INFOS = { 0xFF3C6E8F, 0xFF7A3C8F, 0xFF3C8F4E };
    private static final int BUY = 0xFF2E8B57, BUY_PRESSED = 0xFF0F3D22;
    private static final int CANCEL = 0xFFB22222, CANCEL_PRESSED = 0xFF5C0E0E;
    private static final int BACK = 0xFF1E6FD9, BACK_PRESSED = 0xFF0B2E5E;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MercenaryMartScreen screen;

    @Before
    public void open() {
        // MediaPlayer.create fails under Robolectric unless the source has media info; this gives
        // every source a 1000 ms duration and no preparation delay, so the mart's music can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // setup() runs create, start and resume, so each test begins with the loop running and the
        // app not suspended.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The mart is the only view set as content, so it is the content frame's first child.
        screen = (MercenaryMartScreen) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void close() {
        // The paid flag is static and outlives the test, so it is reset here to keep a paid answer
        // from reaching later tests.
        SmsBilling.setPaid(false);
        // Some tests destroy the activity themselves, so destroy runs at most once per activity.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    private Bitmap shot() {
        View decor = activity.getWindow().getDecorView();
        // Draws the whole window into an ARGB_8888 bitmap, so getPixel returns exact colours to
        // compare.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void touch(int action, int x, int y) {
        // Sent through the activity with times and meta state 0, so the screen receives it as it
        // would a real touch.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The highlighted column, 1 to 3, or 0 for none: the highlight's top edge is at y 190. */
    private int highlighted() {
        Bitmap shot = shot();
        int found = 0;
        // Samples x 180, 480 and 780 at y 192, two pixels into the highlight; the assert fails if
        // two columns are highlighted at once.
        for (int column = 1; column <= 3; column++) {
            if (shot.getPixel(180 + 300 * (column - 1), 192) == HIGHLIGHT) {
                assertEquals(0, found);
                found = column;
            }
        }
        return found;
    }

    /** The mart is shown, with the info art of the given mercenary (1 to 3), or the list (0). */
    private void assertShows(int detail) {
        Bitmap shot = shot();
        // At 100,150 the list shows table colour and the details show that mercenary's info
        // colour; the details also have the sprite at 187,380 and the back button at 370,490.
        assertEquals(detail == 0 ? TABLE : INFOS[detail - 1], shot.getPixel(100, 150));
        if (detail > 0) {
            assertEquals(MERCENARIES[detail - 1], shot.getPixel(187, 380));
            assertEquals(BACK, shot.getPixel(370, 490));
        }
    }

    private void assertLeft() {
        // Leaving stops the loop, stops and drops the music, and sets the game state to 2.
        assertFalse(screen.isRuning());
        assertNull(GameManager.getInstance().music);
        assertEquals(2, MainActivity.m_Game.getGameState());
    }

    @Test
    public void opensTheMart() throws Exception {
        // One second lets the loop run about ten ticks before the picture is checked; the PNG is
        // saved under target for inspection.
        Thread.sleep(1000);
        Bitmap shot = shot();
        try (FileOutputStream out = new FileOutputStream("target/mart.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(TABLE, shot.getPixel(100, 150));
        assertEquals(MERCENARIES[0], shot.getPixel(180, 400));
        assertEquals(MERCENARIES[1], shot.getPixel(480, 380));
        assertEquals(MERCENARIES[2], shot.getPixel(780, 400));
        assertEquals(BUY, shot.getPixel(180, 490));
        assertEquals(CANCEL, shot.getPixel(560, 490));
        assertEquals(0, highlighted());

        assertTrue(screen.isRuning());
        // 150 ms exceeds the 100 ms frame period, so at least one tick has advanced the sprites.
        Thread.sleep(150);
        assertFalse("the mercenaries animate", shot.sameAs(shot()));
        MediaPlayer music = GameManager.getInstance().music;
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
    }

    @Test
    public void choosesAMercenary() {
        // Only a down: the highlight follows the finger before release.
        touch(MotionEvent.ACTION_DOWN, 480, 300);
        assertEquals(2, highlighted());
        // Right and down both step forward, left and up step back, each wrapping: 2 to 3, 3 to 1,
        // 1 to 3, 3 to 2.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(3, highlighted());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, highlighted());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(3, highlighted());
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(2, highlighted());
        // An up outside every column clears the highlight without opening anything.
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals(0, highlighted());

        // With no highlight, left starts at the last column and right at the first.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("left from none", 3, highlighted());
        // Clears the highlight again, so right also starts from none.
        tap(10, 10);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("right from none", 1, highlighted());
    }

    @Test
    public void showsAMercenarysDetails() throws Exception {
        // A tap on the first column plays sound 6 and opens its details.
        tap(180, 300);
        assertTrue(shadowOf(GameManager.getInstance().soundPool).wasResourcePlayed(R.raw.sound_6));
        assertShows(1);
        Thread.sleep(150);
        Bitmap shot = shot();
        // Frame 1 of the sheet starts 20 pixels below the frame's top, 237 here.
        assertEquals(INFOS[0], shot.getPixel(187, 252));
        assertEquals(MERCENARIES[0], shot.getPixel(187, 260));
        // A second shot 150 ms later must match, so the details sprite stays on one frame while
        // the loop runs.
        Thread.sleep(150);
        assertTrue("the sprite is pinned to frame 1", shot.sameAs(shot()));

        // 400,510 is on the back button, which returns to the list.
        tap(400, 510);
        assertShows(0);
    }

    /** At 1000 wide the table is 937, which three does not divide; its last pixel is column 3. */
    @Test
    @Config(qualifiers = "w1000dp-h640dp-land")
    public void opensTheLastColumnAtTheTablesRightEdge() {
        // The table starts at x 31, so 31 + 936 = 967 is its last pixel, and a tap there must open
        // column 3.
        tap(31 + 936, 300);
        assertEquals(INFOS[2], shot().getPixel(100, 150));
        assertEquals(MERCENARIES[2], shot().getPixel(188, 380));
    }

    @Test
    public void detailsOpenForEachColumnAndCloseEveryWay() {
        // Left from no highlight picks column 3, and enter opens it.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_ENTER);
        assertShows(3);
        // On the details, right is ignored, and a lone back up with repeat count 1 is ignored too;
        // only a full back press closes them.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 1));
        assertShows(3);
        key(KeyEvent.KEYCODE_BACK);
        assertShows(0);
        assertEquals("D-pad keys do nothing on the details", 3, highlighted());

        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // DPAD_CENTER opens the details just as enter does.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertShows(2);
        // 890,100 closes the details while the loop keeps running; on the list the same tap leaves
        // the mart.
        tap(890, 100);
        assertShows(0);
        assertTrue(screen.isRuning());
    }

    @Test
    public void leavesTheMartEveryWay() {
        // A top-right tap, the cancel button, back, and enter with nothing highlighted each leave
        // the mart.
        Runnable[] ways = {
            () -> tap(890, 100),
            () -> tap(600, 510),
            () -> key(KeyEvent.KEYCODE_BACK),
            () -> key(KeyEvent.KEYCODE_ENTER),
        };
        for (Runnable way : ways) {
            // After the first way the activity is destroyed, so open() builds a fresh one and
            // reassigns activity and screen.
            if (activity.isDestroyed()) {
                open();
            }
            way.run();
            assertLeft();
            // The last activity ends destroyed, so close() skips it.
            controller.destroy();
        }
    }

    @Test
    public void showsPressedButtons() {
        // 250,510 is on buy; its sample at 180,490 darkens while pressed.
        touch(MotionEvent.ACTION_DOWN, 250, 510);
        Bitmap shot = shot();
        assertEquals(BUY_PRESSED, shot.getPixel(180, 490));
        assertEquals(CANCEL, shot.getPixel(560, 490));
        // The pressed look follows the finger onto cancel, and moving off both buttons leaves
        // neither pressed.
        touch(MotionEvent.ACTION_MOVE, 600, 510);
        shot = shot();
        assertEquals(BUY, shot.getPixel(180, 490));
        assertEquals(CANCEL_PRESSED, shot.getPixel(560, 490));
        touch(MotionEvent.ACTION_MOVE, 10, 10);
        assertEquals(CANCEL, shot().getPixel(560, 490));

        // The up off every button triggers nothing and clears the highlight, so right then picks
        // column 1 and enter opens it.
        touch(MotionEvent.ACTION_UP, 10, 10);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_ENTER);
        // Back shows pressed under the finger, but releasing off it keeps the details open.
        touch(MotionEvent.ACTION_DOWN, 400, 510);
        assertEquals(BACK_PRESSED, shot().getPixel(370, 490));
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertShows(1);
    }

    @Test
    public void hiresTheMercenary() {
        // Buy adds member 4 only when billing answers paid.
        tap(250, 510);
        assertFalse("unpaid", MainActivity.m_Game.getTeam().hasMember((byte) 4));
        SmsBilling.setPaid(true);
        tap(250, 510);
        assertTrue(MainActivity.m_Game.getTeam().hasMember((byte) 4));
        // Hiring keeps the mart running.
        assertTrue(screen.isRuning());
    }

    @Test
    public void hireFullDialogResumesTheMart() {
        MediaPlayer music = GameManager.getInstance().music;
        // requestResume while the loop runs must not restart the music; idling the main looper
        // handles any message it posted before the music object is compared.
        screen.requestResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("no resume while running", music, GameManager.getInstance().music);

        // With member 4 already on the team, buy stops the loop and music and shows a dialog
        // instead.
        MainActivity.m_Game.getTeam().addMember((byte) 4);
        tap(250, 510);
        assertFalse(screen.isRuning());
        assertNull(GameManager.getInstance().music);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("雇佣军团只能存在一个"));

        // OK runs the dialog's listener; idling the looper delivers the resume, which restarts the
        // loop and the music.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isRuning());
        assertTrue(GameManager.getInstance().music.isPlaying());
    }

    @Test
    public void pausesAndReleases() throws Exception {
        // Pausing sets the suspend flag; 150 ms lets a tick already under way finish before the
        // first shot, and 250 ms with no change shows that no ticks ran.
        controller.pause();
        Thread.sleep(150);
        Bitmap shot = shot();
        Thread.sleep(250);
        assertTrue("no OnTimer while paused", shot.sameAs(shot()));
        // After resume, 150 ms covers at least one 100 ms tick, so the picture changes again.
        controller.resume();
        Thread.sleep(150);
        assertFalse(shot.sameAs(shot()));

        // Full teardown must stop the loop, release the music and drop the slots.
        controller.pause().stop().destroy();
        assertFalse(screen.isRuning());
        assertNull(GameManager.getInstance().music);
        assertNull("released", screen.slots);
    }
}
