/*
 * Runs a question-and-answer screen over a background image inside VideoActivity and sends the
 * related reports. setupViews builds the layout and posts startReportTask. optionClickListener
 * steps through quiz.questions, appending each 1-based choice to answerTrail; after the last
 * answer it posts viewReportTask and calls finishQuiz. Playback callbacks update viewedSeconds and
 * resultCode and lead to showResult. Reports are posted to handler and sent from new threads
 * through HttpCache.prefetch with caching off. quiz, session, player, appHolder and most views are
 * read here but assigned by callers.
 */
package ir.pelravik;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class QuizVideoController {

    VideoActivity activity;
    Handler handler = new Handler();

    ScrollView questionScroll;
    LinearLayout introLayout, optionsLayout;
    AudioManager audioManager;
    WebView webView;
    ImageView volumeIcon, resultView;
    RelativeLayout rootLayout;
    TextView questionView, counterView;
    EditText feedbackInput;

    /**
     * Grows by each answer's id plus "|". For example, answers 2, 1, 3 give "2|1|3|", which is
     * trimmed to "2|1|3" after the last question.
     */
    String answerTrail = "";
    ArrayList<TextView> optionViews = new ArrayList<TextView>();

    /**
     * questionIndex is the 0-based current question. screenSize is the DeviceUtils.getScreenHeight
     * value that every view height is scaled from. viewedSeconds is the furthest whole second that
     * timerTask has reached.
     */
    int savedPosition, resultCode, viewedSeconds, screenSize, textColor, volume, questionIndex = 0;
    int durationSeconds, durationMs;

    /**
     * reported gates the view report, and promptPending lets timerTask reveal resultView once.
     * completed switches the report event codes and makes the view report carry answerTrail
     * instead of viewedSeconds.
     */
    boolean ended, interrupted, reported, promptPending = false, completed;

    AdItem quiz;
    VideoPlayer player;
    ProgressView countdownView;
    VideoAdLoader session;
    RequestParams appHolder;

    QuizVideoController(VideoActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("SetTextI18n")
    final void setupViews() {

        // quiz.textColorHex is given without the "#", so "FF0000" becomes "#FF0000"; a value that
        // cannot be parsed makes parseColor throw and stops setup.
        textColor = Color.parseColor("#" + quiz.textColorHex);
        session.needReload = true;

        rootLayout.setBackgroundColor(Color.WHITE);
        screenSize = DeviceUtils.getScreenHeight(activity);

        ImageView bgImage = new ImageView(activity);
        bgImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bgImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // The background is decoded from the file at session.videoPath and stretched to fill the
        // screen.
        bgImage.setImageBitmap(BitmapFactory.decodeFile(session.videoPath));

        rootLayout.addView(bgImage);

        // Heights are fractions of screenSize: a 0.2 spacer at the top, the 0.6 question area
        // below it, and the 0.2 counter at the bottom. For example, 1920 gives 384, 1152 and 384.
        questionScroll = new ScrollView(activity);

        // Placed below the top spacer (id 2000)
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenSize * 0.6));
        scrollParams.addRule(RelativeLayout.BELOW, 2000);
        questionScroll.setLayoutParams(scrollParams);

        LinearLayout questionLayout = new LinearLayout(activity);
        questionLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        questionLayout.setGravity(Gravity.CENTER);
        questionLayout.setOrientation(LinearLayout.VERTICAL);

        questionView = new TextView(activity);
        questionView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenSize * 0.15)));
        questionView.setTextColor(textColor);
        questionView.setGravity(Gravity.CENTER);

        questionLayout.addView(questionView);

        // questionIndex is 0 here, so setup shows the first question; an empty question list
        // throws.
        VideoPart firstQuestion = quiz.questions.get(questionIndex);
        questionView.setText(firstQuestion.text);

        optionsLayout = new LinearLayout(activity);
        // Cleared so that a repeated setup does not keep references to earlier option views.
        optionViews.clear();
        optionsLayout.setOrientation(LinearLayout.VERTICAL);

        for (int idx = 0; idx < firstQuestion.answers.length; idx++) {

            TextView optionText = new TextView(activity);
            optionText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenSize * 0.1)));
            optionText.setTextColor(textColor);
            optionText.setGravity(Gravity.CENTER);
            optionText.setText(firstQuestion.answers[idx]);
            optionText.setOnClickListener(optionClickListener);

            // Option ids are 1-based and are reported as the answer
            optionText.setId(idx + 1);
            optionViews.add(optionText);
            optionsLayout.addView(optionText);
        }

        questionLayout.addView(optionsLayout);
        questionScroll.addView(questionLayout);

        LinearLayout anchorLayout = new LinearLayout(activity);
        anchorLayout.setId(2000);

        RelativeLayout.LayoutParams anchorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenSize * 0.2));
        anchorParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        anchorLayout.setLayoutParams(anchorParams);

        rootLayout.addView(anchorLayout);
        rootLayout.addView(questionScroll);

        LinearLayout counterLayout = new LinearLayout(activity);
        counterLayout.setOrientation(LinearLayout.VERTICAL);
        counterLayout.setGravity(Gravity.CENTER);

        counterView = new TextView(activity);
        counterView.setTextColor(textColor);
        counterView.setGravity(Gravity.CENTER);
        // The counter text is "current از total" and starts at 1; optionClickListener rewrites it
        // using questionIndex + 1.
        counterView.setText("1 از " + quiz.questions.size());
        counterLayout.addView(counterView);

        RelativeLayout.LayoutParams counterParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenSize * 0.2));
        counterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        counterLayout.setLayoutParams(counterParams);
        rootLayout.addView(counterLayout);

        // A non-empty intro hides the questions and the counter until the start button brings them
        // back.
        if (!quiz.introText.equals("")) {

            questionScroll.setVisibility(View.GONE);
            counterLayout.setVisibility(View.GONE);
            introLayout = new LinearLayout(activity);
            introLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            introLayout.setOrientation(LinearLayout.VERTICAL);
            introLayout.setGravity(Gravity.CENTER);

            TextView introText = new TextView(activity);
            introText.setTextColor(textColor);
            introText.setGravity(Gravity.CENTER);
            introText.setText(quiz.introText);
            introText.setId(111);
            introLayout.addView(introText);

            Button startButton = new Button(activity);
            startButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            startButton.setGravity(Gravity.CENTER);
            startButton.setText("شروع");
            introLayout.addView(startButton);

            startButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    introLayout.setVisibility(View.GONE);
                    questionScroll.setVisibility(View.VISIBLE);
                    counterLayout.setVisibility(View.VISIBLE);
                }
            });

            rootLayout.addView(introLayout);
        }

        // The start report is posted once setup ends, even while the intro is still showing.
        handler.post(startReportTask);
    }

    /**
     * Chooses between two icon images by whether the music stream volume is 0.
     */
    final void updateVolumeIcon() {
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (volume == 0) {
            volumeIcon.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(activity, "mubn")));
        } else {
            volumeIcon.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(activity, "subn")));
        }
    }

    /**
     * Marks the session as failed and already reported when the device is offline or, for a video
     * (a quiz has no playback), no playback second was reached, so callers skip the view report.
     */
    private void checkConnection(){

        if (!DeviceUtils.isNetworkConnected(activity) || (viewedSeconds == 0 && !completed)){
            resultCode = Dgad.DGAD_RESULT_FAILED;
            reported = true;
        }
    }

    /**
     * checkConnection may first mark the session failed and reported, then the player pauses. When
     * session.imagePath is "0", the session finishes at once. Otherwise the result and web views
     * replace the player and countdown, and the view report is posted only if nothing was reported
     * and completed is false.
     */
    final void showResult() {

        checkConnection();

        player.pause();
        ended = true;

        if (session.imagePath.equals("0")) {
            finishQuiz();
            return;
        }

        resultView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        player.setVisibility(View.GONE);
        countdownView.setVisibility(View.GONE);
        volumeIcon.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(activity, "rlbn")));

        if (!reported && !completed) {
            handler.post(viewReportTask);
        }
    }

    /**
     * checkConnection runs first, so setResult and the listener in notifyAndFinish both receive
     * the same, possibly downgraded, resultCode. Config.quizRunning is cleared on every call.
     */
    final void finishQuiz() {

        checkConnection();
        Config.quizRunning = false;

        if (!reported && !completed) {
            handler.post(viewReportTask);
        }

        Intent resultIntent = new Intent();
        activity.setResult(resultCode, resultIntent);

        // The follow-up dialog needs both a non-null session.nextVideoUrl, which is shown as its
        // message, and a network connection; otherwise the activity finishes right away.
        if (session.nextVideoUrl != null && DeviceUtils.isNetworkConnected(activity)) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

            dialogBuilder.setMessage(session.nextVideoUrl);

            // Both buttons close the dialog and finish. Only the negative button posts
            // feedbackTask, and only when the input is not empty.
            dialogBuilder.setPositiveButton("بستن", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    notifyAndFinish();
                }
            });

            dialogBuilder.setNegativeButton("تایید", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if (feedbackInput.getText().toString().length() > 0) {
                        handler.post(feedbackTask);
                    }

                    dialog.cancel();
                    notifyAndFinish();
                }
            });

            // Because this cancel handler is empty, cancelling the dialog, for example with back,
            // neither sends feedback nor finishes the activity. The buttons call notifyAndFinish
            // themselves after cancel.
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });

            // feedbackTask is only posted from this dialog's button, so it always finds this input
            // assigned. The input accepts digits with an optional sign.
            feedbackInput = new EditText(activity);
            feedbackInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            feedbackInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            dialogBuilder.setView(feedbackInput);
            dialogBuilder.show();

        } else {
            notifyAndFinish();
        }
    }

    /**
     * The listener receives the same resultCode already passed to setResult, before the activity
     * finishes.
     */
    final void notifyAndFinish() {
        if (session.resultListener != null) {
            session.resultListener.onResult(resultCode);
        }

        activity.finish();
    }

    /**
     * Sent after ResultClickListener opens quiz.url, with event "3", the app token, the creative
     * id and the package name.
     */
    Runnable openedReportTask = new Runnable() {
        @Override
        public void run() {
            // The POST blocks, so it runs on a new thread; the handler only schedules its start,
            // and any error is dropped.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        String adId = quiz.creativeId;
                        // Each report task has its own request, as they can run at once.
                        HttpCache httpCache = new HttpCache();
                        httpCache.url = "https://api.videoads.example/v3/video_callback.php";

                        List<NameValuePair> nameValuePairs = new ArrayList<>();
                        nameValuePairs.add(new BasicNameValuePair("to", DeviceUtils.getAppToken(appHolder.context)));
                        nameValuePairs.add(new BasicNameValuePair("k", adId));
                        nameValuePairs.add(new BasicNameValuePair("p", appHolder.context.getPackageName()));
                        nameValuePairs.add(new BasicNameValuePair("t", "3"));

                        httpCache.params = nameValuePairs;
                        httpCache.useCache = false;
                        httpCache.setConnectionTimeout(10000).setSocketTimeout(10000).prefetch();

                    } catch (Exception ignored) {

                    }
                }
            }).start();
        }
    };

    /**
     * Each tap records the tapped view's id, which is its 1-based option position. Example with
     * three questions answered 2, 1, 3: the first two taps show the next question. The third tap
     * trims the trail to "2|1|3", shows a toast, posts the view report and finishes.
     */
    View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Incremented before the bounds test, so the tap on the last question makes
            // questionIndex equal to the size and takes the else branch.
            questionIndex++;
            answerTrail = answerTrail + v.getId() + "|";

            if (questionIndex < quiz.questions.size()) {
                VideoPart question = quiz.questions.get(questionIndex);

                questionView.setText(question.text);
                // Options are rebuilt for each question with ids restarting at 1, so an id is a
                // position within the current question only.
                optionsLayout.removeAllViews();
                optionViews.clear();

                for (int idx = 0; idx < question.answers.length; idx++) {

                    TextView option = new TextView(activity);
                    option.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenSize * 0.1)));
                    option.setTextColor(textColor);
                    option.setGravity(Gravity.CENTER);
                    option.setText(question.answers[idx]);
                    option.setOnClickListener(optionClickListener);

                    option.setId(idx + 1);
                    optionViews.add(option);
                    optionsLayout.addView(option);
                }

                // For example, questionIndex 1 with 3 questions shows "2 از 3".
                counterView.setText((questionIndex + 1) + " از " + quiz.questions.size());

            } else {

                // Drop the trailing separator
                answerTrail = answerTrail.substring(0, answerTrail.length() - 1);
                Toast.makeText(activity, "با تشکر", Toast.LENGTH_SHORT).show();

                // viewReportTask sends answerTrail only when completed is true; otherwise it sends
                // viewedSeconds.
                handler.post(viewReportTask);

                // Set after posting the report but before finishQuiz writes it as the activity
                // result. checkConnection there still changes it to FAILED when offline.
                resultCode = Dgad.DGAD_RESULT_OK;

                finishQuiz();
            }
        }
    };

    /**
     * Sends event "4" when completed is true, else "1", with only the creative id and the event.
     * completed is read when the thread runs, not when the task is posted.
     */
    Runnable startReportTask = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        String adId = quiz.creativeId;
                        String eventType = completed ? "4" : "1";

                        HttpCache httpCache = new HttpCache();
                        httpCache.url = "https://api.videoads.example/v3/video_callback.php";

                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("k", adId));
                        nameValuePairs.add(new BasicNameValuePair("t", eventType));

                        httpCache.params = nameValuePairs;
                        httpCache.useCache = false;
                        httpCache.setConnectionTimeout(10000).setSocketTimeout(10000).prefetch();
                    } catch (Exception ignored) {

                    }
                }
            }).start();
        }
    };

    /**
     * Sends event "5" with the answer trail under "r" when completed is true, else "2" with the
     * viewed seconds under "l".
     */
    Runnable viewReportTask = new Runnable() {
        @Override
        public void run() {
            // Set here on the main thread, so a report posted twice, or after checkConnection
            // failed the session, is sent at most once and never for a failed session.
            if (reported) return;
            reported = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        String adId = quiz.creativeId;
                        String eventType = completed ? "5" : "2";
                        // viewedSeconds, completed and answerTrail are read on the worker thread,
                        // so their values are the ones current when it starts.
                        String videoTime = String.valueOf(viewedSeconds);

                        HttpCache httpCache = new HttpCache();
                        httpCache.url = "https://api.videoads.example/v3/video_callback.php";

                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("to", DeviceUtils.getAppToken(appHolder.context)));
                        nameValuePairs.add(new BasicNameValuePair("k", adId));
                        nameValuePairs.add(new BasicNameValuePair("p", appHolder.context.getPackageName()));
                        nameValuePairs.add(new BasicNameValuePair("t", eventType));
                        if (completed) {
                            nameValuePairs.add(new BasicNameValuePair("r", answerTrail));
                        } else {
                            nameValuePairs.add(new BasicNameValuePair("l", videoTime));
                        }

                        httpCache.params = nameValuePairs;
                        httpCache.useCache = false;
                        httpCache.setConnectionTimeout(10000).setSocketTimeout(10000).prefetch();
                    } catch (Exception ignored) {

                    }
                }
            }).start();
        }
    };

    /**
     * Shows the remaining milliseconds; for example, durationMs 30000 at position 12500 gives
     * 17500. It repeats every 50 ms while playing; once playback is paused it stops and has to be
     * posted again.
     */
    Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            countdownView.setProgress(durationMs - player.getCurrentPosition());
            if (player.isPlaying())
                handler.postDelayed(this, 50);
        }
    };

    Runnable feedbackTask = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        String feedbackMsg = feedbackInput.getText().toString();
                        String adId = quiz.creativeId;

                        HttpCache httpCache = new HttpCache();
                        httpCache.url = "https://api.videoads.example/v3/video_callback.php";

                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("to", DeviceUtils.getAppToken(appHolder.context)));
                        nameValuePairs.add(new BasicNameValuePair("p", appHolder.context.getPackageName()));
                        nameValuePairs.add(new BasicNameValuePair("t", "8"));
                        nameValuePairs.add(new BasicNameValuePair("m", feedbackMsg));
                        nameValuePairs.add(new BasicNameValuePair("k", adId));

                        String iuCode = DeviceUtils.getIuConfig(appHolder.context);
                        if (!iuCode.equals("")) {
                            nameValuePairs.add(new BasicNameValuePair("i", iuCode));
                        }

                        httpCache.params = nameValuePairs;
                        httpCache.useCache = false;
                        httpCache.setConnectionTimeout(10000).setSocketTimeout(10000).prefetch();

                    } catch (Exception ignored) {

                    }
                }
            }).start();
        }
    };

    /**
     * Integer division floors the position, so 12999 ms counts as second 12 and, with
     * durationSeconds 30, the countdown shows 18. viewedSeconds keeps the highest second seen, so
     * seeking back does not lower the reported value.
     */
    Runnable timerTask = new Runnable() {
        @Override
        public void run() {

            int currentPos = player.getCurrentPosition() / 1000;

            countdownView.setText(String.valueOf(durationSeconds - currentPos));

            if (currentPos > viewedSeconds) {
                viewedSeconds = currentPos;
            }

            // resultView appears only on the tick whose whole second equals quiz.showResultSecond,
            // and only once per pending prompt.
            if (promptPending && quiz.showResultSecond == currentPos) {
                resultView.setVisibility(View.VISIBLE);
                promptPending = false;
            }

            // Ticks stop when playback pauses or ends, so viewedSeconds stays at the last second
            // reached.
            if (player.isPlaying())
                handler.postDelayed(this, 1000);
        }
    };

    boolean stopped = false;

    /**
     * Opens quiz.url with ACTION_VIEW from a handler post, then posts openedReportTask and
     * finishes. If startActivity throws, for example because no app handles the URL, the session
     * still finishes but without the opened report.
     */
    static final class ResultClickListener implements View.OnClickListener {

        final QuizVideoController controller;

        ResultClickListener(QuizVideoController controller) {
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

                        // A URL with this store details scheme is bound to that store's package.
                        // Other URLs go to quiz.packageName when it is set, or else to any app
                        // that handles them.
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

    /**
     * When playback ends, an interrupted session becomes FAILED with viewedSeconds 0. With
     * completed false, checkConnection in showResult then also marks it reported, so no view
     * report is sent. Otherwise the session is OK unless checkConnection finds the device offline.
     */
    static final class CompletionListener implements MediaPlayer.OnCompletionListener {

        final QuizVideoController controller;

        CompletionListener(QuizVideoController controller) {
            this.controller = controller;
        }

        @Override
        public final void onCompletion(MediaPlayer mediaPlayer) {

            if (controller.interrupted) {
                controller.resultCode = Dgad.DGAD_RESULT_FAILED;
                controller.viewedSeconds = 0;
            } else {
                controller.resultCode = Dgad.DGAD_RESULT_OK;
            }

            controller.showResult();
        }
    }
}
