/*
 * Keeps a single boolean state, which onDraw paints and the click listener set up in the
 * constructor flips before reporting the new value.
 */
package linktop.bw.uis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** On/off switch: a rounded track (green on, grey off) with a white knob; a tap toggles it. */
public class ShSwitchView extends View {

	public interface OnSwitchStateChangeListener {
		void onSwitchStateChange(boolean isOn);
	}

	private boolean on;
	private OnSwitchStateChangeListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public ShSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap toggles the state through setOn and only then notifies, so the listener
				// sees the new state.
				setOn(!on);
				if (listener != null) {
					listener.onSwitchStateChange(on);
				}
			}
		});
	}

	/** Sets the state without calling the listener. */
	public void setOn(boolean on) {
		this.on = on;
		invalidate();
	}

	public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		// Defaults to 52 x 32 dp, which resolveSize adjusts to the parent's exact or maximum size.
		setMeasuredDimension(resolveSize((int) (52 * d), widthMeasureSpec), resolveSize((int) (32 * d), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight(), w = getWidth(), r = h / 2;
		rect.set(0, 0, w, h);
		paint.setColor(on ? Color.parseColor("#4CD964") : Color.parseColor("#C8C8C8"));
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(Color.WHITE);
		// The knob sits at the right end when on and at the left when off, inset by 3 px. At a
		// height of 64 px, r is 32 and the knob radius is 29.
		canvas.drawCircle(on ? w - r : r, r, r - 3, paint);
	}
}
