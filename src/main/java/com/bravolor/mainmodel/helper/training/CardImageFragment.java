/*
 * Shows one card image in a fragment and tells the host activity when a flip into this card ends.
 * newInstance stores the drawable id in the arguments, onCreate reads it back into resId, and
 * onCreateView puts it into the image view, falling back to the placeholder drawable. When the
 * fragment enters with the flip-enter animator, the end of that animation calls the activity
 * through OnFlipListener, passing whether resId is the placeholder.
 */
package com.bravolor.mainmodel.helper.training;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.resources.AnimatorIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

public class CardImageFragment extends Fragment {

    /**
     * Drawable id read from the "res_id" argument; it stays 0 when the fragment has no arguments.
     */
    int resId;
    ImageView imageView;

    public static CardImageFragment newInstance(int resId) {
        CardImageFragment flashcard = new CardImageFragment();
        Bundle b = new Bundle();
        b.putInt("res_id", resId);
        flashcard.setArguments(b);
        return flashcard;
    }

    /**
     * The host activity is cast to this type; load is true only when resId equals the placeholder
     * drawable.
     */
    public interface OnFlipListener {
        void onFlipFinished(boolean load);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            resId = getArguments().getInt("res_id");
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        // Only the flip-enter animator is handled here, and any other nextAnim, including 0, goes
        // to the default. The listener is attached only on the entering side, so the fragment
        // leaving during a flip never reports.
        if (nextAnim == AnimatorIds.flipEnter) {
            Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            if (enter) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Errors are swallowed, so a host that does not implement OnFlipListener,
                        // which gives a ClassCastException, just gets no callback.
                        try {
                            if(getActivity() != null) {
                                ((OnFlipListener) getActivity()).onFlipFinished(resId == DrawableIds.cardPlaceholder);
                            }
                        } catch (Exception ignored) {}
                    }
                });
            }
            return animator;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root is not laid out against container; the root must
        // be a LinearLayout for the casts that follow.
        View view = inflater.inflate(LayoutIds.flashcardImage, null);
        imageView = view.findViewById(ViewIds.cardImage);
        // If setting resId throws, the placeholder drawable is shown instead.
        try {
            imageView.setImageResource(resId);
        } catch (Exception e) {
            imageView.setImageResource(DrawableIds.cardPlaceholder);
        }
        ((LinearLayout) view).setClipChildren(false);
        ((LinearLayout) view).setClipToPadding(false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Child clipping and padding clipping are turned off again on the created view; this cast
        // needs only a ViewGroup.
        super.onViewCreated(view, savedInstanceState);
        ((ViewGroup) view).setClipChildren(false);
        ((ViewGroup) view).setClipToPadding(false);
    }
}
