/*
 * A WebView that scrolls its content on each measure pass according to how the offered height
 * compares with its current height, then measures within the offered size.
 */
package nl.mividex.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;

import nl.mividex.lib.R;

public class CustomWebView extends WebView
{

	public CustomWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.simple_webview, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
		int proposedWidth = MeasureSpec.getSize(widthMeasureSpec);		
		int actualHeight = getHeight();
		// Example: a view that is 800 px tall and is offered 500 px, as when the keyboard opens,
		// scrolls down 100 px; in any other case it scrolls up 10 px.
		if (actualHeight > proposedheight)
			scrollBy(0, 100);
		else
			scrollBy(0, -10);
		// AT_MOST lets the view be smaller than the offered size but never larger.
		int hSpec = MeasureSpec.makeMeasureSpec(proposedheight, MeasureSpec.AT_MOST);
		int wSpec = MeasureSpec.makeMeasureSpec(proposedWidth, MeasureSpec.AT_MOST);
		super.onMeasure(wSpec, hSpec);
	}
}
