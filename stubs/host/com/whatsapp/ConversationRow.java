// Stand-in for WhatsApp's conversation row view: one message in a chat, holding the FMessage it
// shows (the module finds it through getFMessage()).
package com.whatsapp;

import android.content.Context;
import android.widget.LinearLayout;

public class ConversationRow extends LinearLayout {
    private final FMessage fMessage;

    public ConversationRow(Context context, FMessage fMessage) {
        super(context);
        this.fMessage = fMessage;
    }

    public FMessage getFMessage() {
        return fMessage;
    }
}
