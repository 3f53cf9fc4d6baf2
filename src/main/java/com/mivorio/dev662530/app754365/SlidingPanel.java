/*
 * LinearLayout panel that reads an animation duration from its styleable (300 when missing) and
 * loads the fade animation. Its listener sets the panel to GONE when an animation ends. SavedState
 * carries one int through a Parcel alongside the base view state.
 */
package com.mivorio.dev662530.app754365;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.Styleables.SlidingPanel, 0, 0);
		// Falls back to 300 when the attribute is not set.
		duration = typedArray.getInt(0, 300);
		typedArray.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			// GONE takes the panel out of layout, not just out of sight.
			SlidingPanel.this.setVisibility(GONE);
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}
	};

	static class SavedState extends View.BaseSavedState {
		int savedValue;

		private SavedState(Parcel in) {
			super(in);
			// Must read in the same order writeToParcel writes: the base state first, then the
			// int.
			savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
