package com.pelrero.omniid.omnitel;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextView that cuts its text with an ellipsis, within its maxLines, so that the preserved width
 * stays free at the end of the last line. Listeners learn whether the text was cut and where it
 * ends, so another view can be placed there.
 */
public class EllipsizingTextView extends TextView {
	private static final String ELLIPSIS = "\u2026";

	public interface EllipsizeListener {
		void ellipsizeStateChanged(boolean ellipsized);

		void onEllipsize(int top, int left);
	}

	private List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();
	// No initial values: TextView's constructor sets the first text before these fields are set.
	private CharSequence fullText;
	private boolean isStale;
	private boolean isEllipsized;
	private boolean programmaticChange;
	private int preserved;
	private int lastWidth;

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addEllipsizeListener(EllipsizeListener listener) {
		ellipsizeListeners.add(listener);
	}

	/**
	 * Width in pixels to keep free at the end of the last line. It applies on the next draw.
	 */
	public void setPreserved(int preserved) {
		this.preserved = preserved;
		isStale = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (!programmaticChange) {
			fullText = text.toString();
			isStale = true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isStale || getWidth() != lastWidth) {
			resetText();
		}
		super.onDraw(canvas);
	}

	private void resetText() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (fullText == null || width <= 0) {
			return;
		}
		isStale = false;
		lastWidth = getWidth();

		int maxLines = getMaxLines() > 0 ? getMaxLines() : Integer.MAX_VALUE;
		String text = fullText.toString();
		Layout layout = createLayout(text, width);
		boolean ellipsized = !fits(layout, maxLines, width);

		if (ellipsized) {
			// Keep what fits in maxLines, then drop characters until the ellipsis and the
			// preserved width fit on the last line.
			text = text.substring(0, layout.getLineEnd(Math.min(maxLines, layout.getLineCount()) - 1)).trim();
			layout = createLayout(text + ELLIPSIS, width);
			while (text.length() > 0 && !fits(layout, maxLines, width)) {
				text = text.substring(0, text.length() - 1).trim();
				layout = createLayout(text + ELLIPSIS, width);
			}
			text += ELLIPSIS;
		}

		if (!text.equals(getText().toString())) {
			programmaticChange = true;
			try {
				setText(text);
			} finally {
				programmaticChange = false;
			}
		}

		if (ellipsized != isEllipsized) {
			isEllipsized = ellipsized;
			for (EllipsizeListener listener : ellipsizeListeners) {
				listener.ellipsizeStateChanged(ellipsized);
			}
		}

		int lastLine = layout.getLineCount() - 1;
		int top = getCompoundPaddingTop() + layout.getLineTop(lastLine);
		int left = getCompoundPaddingLeft() + (int) layout.getLineWidth(lastLine);
		for (EllipsizeListener listener : ellipsizeListeners) {
			listener.onEllipsize(top, left);
		}
	}

	private boolean fits(Layout layout, int maxLines, int width) {
		int lines = layout.getLineCount();
		return lines <= maxLines && layout.getLineWidth(lines - 1) + preserved <= width;
	}

	private Layout createLayout(String text, int width) {
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
	}
}
