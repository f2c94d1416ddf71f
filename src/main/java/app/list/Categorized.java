/*
 * A tree that shows or hides settings views by level: each node holds its own views, a minimum
 * level and child nodes. update(level) walks the tree, shows a node's views only when the node is
 * visible and its level does not exceed the current one, and then hides the dividers of the last
 * visible child, so no divider follows the final shown entry.
 */
package app.list;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public interface Categorized {
    CategoryNode getCategory();
    public class CategoryNode {
        private int level = 0;
        private boolean visible = true;
        private List<View> views = new ArrayList<>();
        private List<Categorized> children = new ArrayList<>();
        public CategoryNode(int level_, View view) {
            level = level_;
            if (view != null) {
                views.add(view);
            }
        }

        @SuppressWarnings("UnusedReturnValue")
        public CategoryNode addChild(Categorized child) {
            children.add(child);
            return this;
        }

        @SuppressWarnings("UnusedReturnValue")
        public View addView(View view) {
            if (view != null) {
                views.add(view);
            }
            return view;
        }

        /**
         * A node appears when its flag is set and its own level is at or below the requested one;
         * for example a level 2 node shows at level 2 or 3 but not at 1.
         */
        boolean isVisibleAt(int level_) {
            return visible && level <= level_;
        }

        /**
         * Children are updated before the divider pass, so hideDividers overrides the VISIBLE
         * state that update just gave to the last visible child's divider.
         */
        public void update(int level) {
            for (View v : views) {
                v.setVisibility(isVisibleAt(level) ? View.VISIBLE : View.GONE);
            }
            Categorized lastVisible = null;
            for (Categorized c : children) {
                c.getCategory().update(level);
                if (c.getCategory().isVisibleAt(level)) {
                    lastVisible = c;
                }
            }
            if (lastVisible != null) {
                lastVisible.getCategory().hideDividers();
            }
        }

        /**
         * Only DividerView instances are hidden; the node's other views keep the state update gave
         * them.
         */
        private void hideDividers() {
            for (View v : views) {
                if (v instanceof BaseItem.DividerView) {
                    v.setVisibility(View.GONE);
                }
            }
        }

        public void setVisibleFlag(boolean visible_) {
            visible = visible_;
        }

        /**
         * A null view leaves the current list untouched; otherwise the list is cleared, so any
         * views added earlier are dropped.
         */
        public View setView(View view) {
            if (view != null) {
                views.clear();
                views.add(view);
            }
            return view;
        }
    }
}
