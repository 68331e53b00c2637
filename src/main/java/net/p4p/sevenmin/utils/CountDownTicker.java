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
        // The starting number shows at once. Each tick then shows the time left in whole seconds,
        // rounded up, so the first tick keeps the starting number and a skipped tick is caught up.
        this.textView.setText(String.valueOf(secondsUntilFinished));
    }

    @Override
    public void onTick(long millisUntilFinished) {
        secondsLeft = (int) Math.ceil(millisUntilFinished / 1000.0);
        textView.setText(String.valueOf(secondsLeft));
    }

    @Override
    public void onFinish() {

    }
}
