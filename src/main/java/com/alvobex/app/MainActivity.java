/*
 * Starts the game and shows the Mercenary Mart as its only view. onCreate keeps a fixed order: the
 * base class records the display size, GameManager registers its shared instance, a new Game
 * replaces the static m_Game, and the mart screen becomes the content view with its loop started.
 * Pause and resume flip the suspend flag read through isAppSuspend(). MSG_RESUME sent through
 * sendEmptyMessage restarts the screen's loop on the main thread. A paid purchase of prop 4 adds
 * member 4 to the team.
 */
package com.alvobex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvobex.base.BaseActivity;
import com.alvobex.mercenary.GameManager;
import com.alvobex.mercenary.MercenaryMartScreen;
import com.sms.billing.SmsBilling;

/**
 * The start: builds the game and shows the Mercenary Mart.
 */
public class MainActivity extends BaseActivity {
    /** Message that restarts the shown screen's loop. */
    private static final int MSG_RESUME = 6;
    /** The prop that hires the mercenary, member 4. */
    private static final int PROP_MERCENARY = 4;

    /**
     * Static, so other classes reach the game through MainActivity.m_Game; each onCreate replaces
     * it, so a new activity starts with state 0 and an empty team.
     */
    public static Game m_Game = null;

    private MercenaryMartScreen screen = null;
    private boolean appSuspend = false;

    /**
     * Bound to the main looper, so startloop runs on the UI thread whichever thread sent the
     * message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // screen is null after onDestroy, so a late MSG_RESUME does nothing; other codes are
            // ignored.
            if (msg.what == MSG_RESUME && screen != null) {
                screen.startloop();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets GameManager's static instance; MercenarySlot draws through getInstance(), so this
        // must come before the screen is built.
        new GameManager(this);
        m_Game = new Game();
        screen = new MercenaryMartScreen(this);
        setContentView(screen);
        // Focus lets the screen receive key events.
        screen.requestFocus();
        screen.startloop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appSuspend = false;
    }

    @Override
    protected void onPause() {
        appSuspend = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        screen.release();
        screen = null;
        super.onDestroy();
    }

    public int getwidth() {
        return W();
    }

    public int getHeight() {
        return H();
    }

    /** Decodes a drawable at its own pixel size, with no density scaling. */
    public Bitmap LoadResImage(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeResource(getResources(), resId, options);
    }

    public boolean isAppSuspend() {
        return appSuspend;
    }

    public void sendEmptyMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    /**
     * The dialog can't be cancelled, so it closes only through OK, which runs listener.
     */
    public void ShowiPhoneMessageDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    public void ISMSPROXY_BuyProp(int propId) {
        // Only a paid result for prop 4 adds member 4; other props and unpaid answers change
        // nothing.
        SmsBilling.buyProp(propId, new SmsBilling.Listener() {
            @Override
            public void onResult(int prop, boolean paid) {
                if (paid && prop == PROP_MERCENARY) {
                    m_Game.getTeam().addMember((byte) PROP_MERCENARY);
                }
            }
        });
    }
}
