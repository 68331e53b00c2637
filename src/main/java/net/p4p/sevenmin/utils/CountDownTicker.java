package net.p4p.sevenmin.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

public class CountDownTicker extends CountDownTimer {
    TextView textView;
    int secondsLeft;
    public CountDownTicker(int secondsUntilFinished, TextView textView) {
        super(secondsUntilFinished*1000, 1000);
        secondsLeft = secondsUntilFinished;
        this.textView = textView;
        // The starting number shows at once. Each tick then decrements a counter instead of
        // reading millisUntilFinished.
        this.textView.setText(String.valueOf(secondsUntilFinished));
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setText(String.valueOf(--secondsLeft));
    }

    @Override
    public void onFinish() {

    }
}
