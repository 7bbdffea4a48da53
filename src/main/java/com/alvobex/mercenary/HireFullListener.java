package com.alvobex.mercenary;

import android.content.DialogInterface;

/**
 * The "hire full" dialog's OK: resumes the mart behind it.
 */
public class HireFullListener implements DialogInterface.OnClickListener {
    private final MercenaryMartScreen screen;

    public HireFullListener(MercenaryMartScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        screen.requestResume();
    }
}
