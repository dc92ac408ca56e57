// Stand-in for WhatsApp's conversation row view: one message in a chat, holding the FMessage it
// shows (the module finds it through getFMessage()); the list re-binds it to another message when
// it is recycled.
package com.whatsapp;

import android.content.Context;
import android.widget.LinearLayout;

public class ConversationRow extends LinearLayout {
    private FMessage fMessage;

    public ConversationRow(Context context, FMessage fMessage) {
        super(context);
        this.fMessage = fMessage;
    }

    public FMessage getFMessage() {
        return fMessage;
    }

    void bind(FMessage message) {
        fMessage = message;
    }
}
