// Stand-in for androidx.appcompat's Toolbar (its AAR can't be linked in this build): a horizontal
// bar that keeps and shows its subtitle.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Toolbar extends LinearLayout {
    private final TextView subtitleView;

    public Toolbar(Context context) {
        super(context);
        subtitleView = new TextView(context);
        addView(subtitleView);
    }

    public void setSubtitle(CharSequence subtitle) {
        subtitleView.setText(subtitle);
    }

    public CharSequence getSubtitle() {
        return subtitleView.getText();
    }
}
