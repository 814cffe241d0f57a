package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Activity;
import android.content.Intent;

/**
 * A screen change asked for by an activity; AdHelper carries it out.
 */
public class AndromoIntent {
    final Intent intent;

    public AndromoIntent(Activity source, Intent intent) {
        // source is not kept; only the intent is stored, for AdHelper to start.
        this.intent = intent;
    }
}
