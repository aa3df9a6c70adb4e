// Stand-in for the target tooltip library (it.sephiroth.android.library.tooltip): a small popup with the text
// next to its anchor (on the gravity's side), styled by the style id, closed by a touch (as the close policy says)
// or after the given time (0: no timeout).
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {
    private Tooltip() {
    }

    public enum Gravity {LEFT, RIGHT, TOP, BOTTOM, CENTER}

    public static final class ClosePolicy {
        public static final ClosePolicy TOUCH_NONE = new ClosePolicy(false, false);
        public static final ClosePolicy TOUCH_INSIDE_CONSUME = new ClosePolicy(true, false);
        public static final ClosePolicy TOUCH_OUTSIDE_CONSUME = new ClosePolicy(false, true);
        public static final ClosePolicy TOUCH_ANYWHERE_CONSUME = new ClosePolicy(true, true);
        final boolean inside;
        final boolean outside;

        private ClosePolicy(boolean inside, boolean outside) {
            this.inside = inside;
            this.outside = outside;
        }
    }

    public interface TooltipView {
        void show();

        void hide();

        boolean isShown();
    }

    public static final class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = ClosePolicy.TOUCH_INSIDE_CONSUME;
        long showDuration;
        CharSequence text = "";
        int maxWidth = -1;
        /**
         * Arrow and overlay are stored but never read, so neither is drawn, while the library
         * draws an arrow toward the anchor and an overlay on it.
         */
        boolean arrow = true;
        boolean overlay = true;
        int styleId;
        boolean built;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            this.closePolicy = policy;
            this.showDuration = milliseconds;
            return this;
        }

        public Builder text(Resources res, int resId) {
            this.text = res.getString(resId);
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder build() {
            if (anchor == null) throw new IllegalStateException("anchor not set");
            built = true;
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        if (!builder.built) throw new IllegalArgumentException("Builder not closed");
        return new PopupTooltip(context, builder);
    }

    private static final class PopupTooltip implements TooltipView {
        private final Builder builder;
        private final PopupWindow popup;

        PopupTooltip(Context context, Builder builder) {
            this.builder = builder;
            TextView textView = new TextView(context, null, 0, builder.styleId);
            textView.setText(builder.text);
            if (builder.maxWidth > 0) textView.setMaxWidth(builder.maxWidth);
            int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
            textView.setPadding(pad, pad, pad, pad);
            if (textView.getBackground() == null) {
                textView.setBackgroundColor(Color.argb(230, 50, 50, 50));
                textView.setTextColor(Color.WHITE);
            }
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(builder.closePolicy.outside);
            popup.setFocusable(false);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
                    if (event.getAction() == MotionEvent.ACTION_DOWN && builder.closePolicy.inside
                            || outside && builder.closePolicy.outside) {
                        hide();
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public void show() {
            View anchor = builder.anchor;
            if (anchor.getWindowToken() == null) return;
            View content = popup.getContentView();
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int w = content.getMeasuredWidth(), h = content.getMeasuredHeight();
            int x = (anchor.getWidth() - w) / 2, y = 0;
            switch (builder.gravity) {
                case TOP:
                    y = -anchor.getHeight() - h;
                    break;
                case LEFT:
                    x = -w;
                    y = -(anchor.getHeight() + h) / 2;
                    break;
                case RIGHT:
                    x = anchor.getWidth();
                    y = -(anchor.getHeight() + h) / 2;
                    break;
                case CENTER:
                    y = -(anchor.getHeight() + h) / 2;
                    break;
                default:
                    break;
            }
            popup.showAsDropDown(anchor, x, y, android.view.Gravity.NO_GRAVITY);
            if (builder.showDuration > 0) {
                anchor.postDelayed(new Runnable() {
                    public void run() {
                        hide();
                    }
                }, builder.showDuration);
            }
        }

        @Override
        public void hide() {
            if (popup.isShowing()) popup.dismiss();
        }

        @Override
        public boolean isShown() {
            return popup.isShowing();
        }
    }
}
