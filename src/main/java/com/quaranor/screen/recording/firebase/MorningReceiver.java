package com.quaranor.screen.recording.firebase;

import com.quaranor.screen.recording.R;

/**
 * The morning reminder that HomeActivity.MorningTask sets.
 */
public class MorningReceiver extends ReminderReceiver {
    public MorningReceiver() {
        super(10000, R.string.reminder_morning);
    }
}
