package com.quaranor.screen.recording.firebase;

import com.quaranor.screen.recording.R;

/**
 * The evening reminder that HomeActivity.EveningTask sets.
 */
public class EveningReceiver extends ReminderReceiver {
    public EveningReceiver() {
        super(10001, R.string.reminder_evening);
    }
}
