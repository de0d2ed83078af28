/*
 * Call answer control made of two seek bars. The accept bar rests at 10 and fires onAccept when
 * released at 90 or more; the reject bar rests at 90 and fires onReject when released at 10 or
 * less. A release short of those ends snaps the bar back to its rest value. Each bar's icon fades
 * as it is dragged toward its end. After a successful slide the bar stays where it was released
 * until resetSliders is called.
 */
package lotus.studio.pipcallerid;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.IOException;

public class SliderToReceiveCall extends LinearLayout{

	private SeekBar acceptSeekBar;
	private SeekBar rejectSeekBar;

	ImageView acceptIcon;
	ImageView rejectIcon;

	public AnswerListener answerListener;

	/**
	 * This constructor needs API 21; all four constructors inflate the same layout through
	 * initViews.
	 */
	@TargetApi(21)
	public SliderToReceiveCall(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		initViews(context);
	}

	public SliderToReceiveCall(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initViews(context);

	}

	public SliderToReceiveCall(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews(context);

	}

	public SliderToReceiveCall(Context context) {
		super(context);

		initViews(context);

	}

	public void resetSliders(){

		acceptSeekBar.setProgress(10);
		rejectSeekBar.setProgress(90);

		rejectIcon.setVisibility(View.VISIBLE);
		acceptIcon.setVisibility(View.VISIBLE);

	}

	public void initViews(Context context){

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_slider_to_receive_call, this, true);

		acceptSeekBar = (SeekBar) findViewById(R.id.seekbar_accept_call);
		rejectSeekBar = (SeekBar) findViewById(R.id.seekbar_reject_call);

		acceptIcon = (ImageView) findViewById(R.id.img_scroll_call_accept);
		rejectIcon = (ImageView) findViewById(R.id.img_scroll_call_reject);

		// Called before the listeners are attached, so setting the starting positions here
		// triggers no alpha updates.
		resetSliders();

		acceptSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				if (seekBar.getProgress() >= 90) {
					// With no listener set, a full slide does nothing, and the bar stays at the
					// end.
					if (answerListener != null) answerListener.onAccept();
				} else {
					// setProgress(10) fires onProgressChanged, which sets alpha to 255 - 25 = 230;
					// the next line then restores full opacity.
					acceptSeekBar.setProgress(10);
					acceptIcon.setAlpha(255);
				}

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Example: progress 50 gives 255 - 127 = 128, so the icon fades as the bar moves
				// right.
				acceptIcon.setAlpha(255 - (progress*255)/100);
			}
		});

		rejectSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				if (seekBar.getProgress() <= 10) {
					// An IOException from the listener is only printed, and the bar is not reset.
					if (answerListener != null) try {
						answerListener.onReject();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					rejectSeekBar.setProgress(90);
					rejectIcon.setAlpha(255);
				}

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Alpha grows with progress: 90 gives 229 and 10 gives 25, so the icon fades as
				// the bar moves left.
				rejectIcon.setAlpha((progress*255)/100);
			}

		});

	}

	public void setOnAnswerListener(AnswerListener answerListener){

		this.answerListener = answerListener;

	}


	public interface AnswerListener {

		public void onAccept();
		public void onReject() throws IOException;

	}
}
