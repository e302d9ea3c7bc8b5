/*
 * A Toolbar that shows its title in its own centered, single-line TextView, cut with an ellipsis
 * at the end, instead of the built-in title. Every title setter, the getter, the text color and
 * the typeface go through getCenteredTitleTextView. That method creates the view and adds it to
 * the toolbar on first use.
 */
package net.lanlelio.vpn.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class CenteredToolbar extends Toolbar {

	public CenteredToolbar(Context context) {
		super(context, null);
	}

	public CenteredToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenteredToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Stays null until the first title-related call.
	 */
	private TextView centeredTitleTextView;

	@Override
	public void setTitle(final CharSequence title) {
		getCenteredTitleTextView().setText(title);
	}

	@Override
	public void setTitle(final int resId) {
		// Resolves the resource to text and routes it through the CharSequence overload.
		setTitle(getResources().getString(resId));
	}

	@Override
	public CharSequence getTitle() {
		// Reads the centered view, so before any setTitle this is the view's initial empty text.
		return getCenteredTitleTextView().getText().toString();
	}

	@Override
	public void setTitleTextColor(final int color) {
		getCenteredTitleTextView().setTextColor(color);
	}

	public void setTypeface(final Typeface typeface) {
		getCenteredTitleTextView().setTypeface(typeface);
	}

	private TextView getCenteredTitleTextView() {
		if (centeredTitleTextView == null) {
			centeredTitleTextView = new TextView(getContext());
			centeredTitleTextView.setSingleLine();
			centeredTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
			centeredTitleTextView.setGravity(Gravity.CENTER);
			// Uses the two-argument setTextAppearance with a fixed style resource id.
			centeredTitleTextView.setTextAppearance(getContext(), 2131952102);
			// Layout params whose gravity field centers the title in the toolbar
			Toolbar.LayoutParams lp = new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			centeredTitleTextView.setLayoutParams(lp);
			// The null check above makes this addView run once per toolbar.
			addView(centeredTitleTextView);
		}
		return centeredTitleTextView;
	}

}
