// Stand-in for androidx.appcompat's AppCompatTextView, whose AAR needs resources that only
// Android's Gradle plugin links: a plain TextView under the same name.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.TextView;

public class AppCompatTextView extends TextView {
    public AppCompatTextView(Context context) {
        super(context);
    }
}
