package ir.pelravik;

import android.media.MediaPlayer;

final class QuizVideoController$10 implements MediaPlayer.OnCompletionListener {

    final QuizVideoController controller;

    QuizVideoController$10(QuizVideoController controller) {
        this.controller = controller;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {

        // Interrupted playback counts as a failure with zero viewed seconds, which also makes
        // checkConnection suppress the view report.
        if (controller.interrupted) {
            controller.resultCode = Dgad.DGAD_RESULT_FAILED;
            controller.viewedSeconds = 0;
        } else {
            controller.resultCode = Dgad.DGAD_RESULT_OK;
        }

        controller.showResult();
    }
}
