/*
 * A titled block of settings rows that can fold away: the header holds the title and an arrow, and
 * a tap animates the content container between zero height and its last measured height. The
 * constructor builds the layout, attaches the group to the fragment's root category, then adds
 * each item's row followed by a divider, making every item a child category so level changes can
 * hide rows and trailing dividers. Two coloured bars close the block.
 */
package app.list;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenex.library.BaseActivity;
import com.talvenex.library.ColorRes;
import com.talvenex.library.LocaleManager;

public class CollapsibleGroup extends LinearLayout implements OnClickListener, Categorized {
    private Categorized.CategoryNode category;
    public LinearLayout content;
    private boolean expanded = true;
    private BaseActivity activity = null;
    ImageView arrowIcon;
    private String title = "";
    private int expandedHeight;

    /**
     * buildLayout() has to come first because it creates content, which the item loop fills.
     */
    public CollapsibleGroup(SettingsFragment builder, int level, int titleResId, BaseItem[] elements) {
        super(builder.getBaseActivity());
        category = new CategoryNode(level, this);
        expanded = true;
        activity = builder.getBaseActivity();
        // With -1 no header is built, so arrowIcon stays null and no click listener is attached.
        if (titleResId != -1) {
            title = builder.getFormattedString(titleResId);
        }
        buildLayout();
        builder.getCategory().addChild(this);
        for (BaseItem e : elements) {
            // The divider is added to the item's category only after createLayout(), because
            // createLayout() calls setView, which clears that list.
            content.addView(e.createLayout(activity));
            BaseItem.DividerView divider = new BaseItem.DividerView(activity, 1);
            content.addView(divider);
            e.getCategory().addView(divider);
            category.addChild(e);
        }
    }

    protected void buildLayout() {
        LayoutParams wrapWidth = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        Resources.Theme theme = activity.getTheme();
        TypedValue tv = new TypedValue();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        setOrientation(LinearLayout.VERTICAL);
        if (!title.isEmpty()) {
            LinearLayout header = new LinearLayout(activity);
            header.setLayoutParams(wrapWidth);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setPadding(
                    (int) (10 * dm.density),
                    (int) (10 * dm.density),
                    (int) (10 * dm.density),
                    (int) (10 * dm.density)
            );
            final TextView titleView = new TextView(activity);
            titleView.setLayoutParams(wrapWidth);
            titleView.setText(title);
            if (theme.resolveAttribute(android.R.attr.textAppearanceSmall, tv, true)) {
                titleView.setTextAppearance(activity, tv.data);
            }
            titleView.setTextColor(activity.getResources().getColor(ColorRes.groupTitle));
            titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
            arrowIcon = new ImageView(activity);
            arrowIcon.setImageResource(android.R.drawable.arrow_up_float);
            // In right-to-left locales the arrow goes first and the title second, so the arrow
            // sits on the leading side.
            header.addView(LocaleManager.isRtl ? arrowIcon : titleView);
            header.addView(LocaleManager.isRtl ? titleView : arrowIcon);
            header.setOnClickListener(this);
            addView(header);
        }
        content = new LinearLayout(activity);
        content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content.setPadding(
                (int) (10 * dm.density),
                0,
                (int) (10 * dm.density),
                (int) (5 * dm.density)
        );
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content);
        // A 3-unit line and a 9-unit gap follow the content; their colours depend on whether the
        // activity uses its default theme.
        addView(new BaseItem.DividerView(activity, 3, activity.usesDefaultTheme() ? ColorRes.groupLine : ColorRes.groupLineAlt));
        addView(new BaseItem.DividerView(activity, 9, activity.usesDefaultTheme() ? ColorRes.groupGap : ColorRes.divider));
    }

    @Override
    public CategoryNode getCategory() {
        return category;
    }

    /**
     * The height is captured only while expanded and before the flag flips, so collapsing and the
     * next expand both animate from the same measured height.
     */
    @Override
    public void onClick(View v) {
        if (expanded) {
            expandedHeight = content.getHeight();
        }
        expanded = !expanded;
        arrowIcon.setImageResource(expanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
        content.startAnimation(new ExpandAnimation());
    }

    class ExpandAnimation extends Animation
    {
        ExpandAnimation()
        {
            setDuration(500);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The fraction grows from 0 to 1 when expanding and falls from 1 to 0 when collapsing;
            // for example collapsing with expandedHeight 400 at interpolatedTime 0.25 sets the
            // height to 300.
            float value = expanded ? interpolatedTime : 1.0f - interpolatedTime;
            // The height becomes a fixed pixel value, so after an expand finishes content stays at
            // expandedHeight instead of wrapping its children.
            content.getLayoutParams().height = (int) (expandedHeight * value);
            content.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
