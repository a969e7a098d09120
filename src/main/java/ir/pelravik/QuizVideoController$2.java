package ir.pelravik;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the ad link outside the activity, then reports the opening and closes the quiz.
 */
final class QuizVideoController$2 implements View.OnClickListener {

    final QuizVideoController controller;

    QuizVideoController$2(QuizVideoController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View v) {
        controller.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(controller.quiz.url));

                    // Links with this store scheme are sent to that store's app. Otherwise
                    // packageName, when non-empty, pins the target app.
                    if (controller.quiz.url.startsWith("bazaar://details?id=")) {
                        intent.setPackage("com.farsitel.bazaar");
                    } else {
                        if (!controller.quiz.packageName.equals("")) {
                            intent.setPackage(controller.quiz.packageName);
                        }
                    }

                    controller.activity.startActivity(intent);
                    controller.handler.post(controller.openedReportTask);
                    controller.finishQuiz();
                } catch (Exception e) {
                    controller.finishQuiz();
                }
            }
        });
    }
}
