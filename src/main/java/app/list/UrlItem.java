/*
 * A settings row that only shows a label and runs a click action, with no stored value of its own.
 * The second constructor builds that action from a URL, opening it with an ACTION_VIEW intent
 * started from the given context.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UrlItem extends BaseItem {

    private final String label;
    private final View.OnClickListener clickListener;

    public UrlItem(int level, int labelResId, View.OnClickListener clickListener) {
        // The empty key means onKeyChanged() only reacts to a change reported for "", and
        // refresh() does nothing anyway.
        super(level, "", 15, 15);
        this.clickListener = clickListener;
        label = settings.getFormattedString(labelResId);
    }

    @Override
    public LinearLayout createLayout(Context context) {
        LinearLayout lay = super.createLayout(context);
        TextView tv = createLabel(context, label, android.R.attr.textAppearanceMedium);
        lay.addView(tv);
        // The listener is set on both the row and the label, so a tap on the text and a tap on the
        // padding around it run the same action.
        lay.setOnClickListener(clickListener);
        tv.setOnClickListener(clickListener);
        return lay;
    }

    @Override
    protected void refresh() {
        // empty
    }

    public UrlItem(int level, int labelResId, final String url, final Context context) {
        this(level, labelResId, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is parsed as given; startActivity needs an activity that can handle the
                // view intent.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        });
    }


}
