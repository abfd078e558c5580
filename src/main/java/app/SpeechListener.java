/*
 * Forwards Android speech recognizer callbacks to page script. Ready, level and partial events go
 * out as script calls through activity.evaluate. Final results and errors are packed as JSON objects
 * and passed to activity.sendSpeechResult with the requestId. Ready and partial events are dropped
 * once activity.speechRequestId no longer equals requestId, while level, results and errors are
 * not checked against it here.
 */
package app;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.ixnoren.wentread.MainActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Реализация `RecognitionListener`, отправляющая в JS готовность, уровень звука, частичные, итоговые
 * и ошибочные результаты распознавания. Готовность и частичные результаты передаются, только пока
 * `requestId` совпадает с текущей сессией.
 */
public final class SpeechListener implements RecognitionListener {
    public final MainActivity activity;
    public final int requestId;
    /**
     * Its element holds the time of the last level that was sent, and onRmsChanged reads and
     * overwrites it to throttle updates.
     */
    public final Ref.LongRef rmsState;

    public SpeechListener(MainActivity activity, int requestId, Ref.LongRef rmsState) {
        this.activity = activity;
        this.requestId = requestId;
        this.rmsState = rmsState;
    }

    @Override public void onReadyForSpeech(Bundle params) {
        // The null check must come first, because comparing the Integer speechRequestId with the
        // int requestId unboxes it, which would throw on null.
        if (activity.speechRequestId != null && activity.speechRequestId == requestId) {
            activity.evaluate("window.__went&&window.__went.ready&&window.__went.ready(" + requestId + ")");
        }
    }

    @Override public void onRmsChanged(float rmsdB) {
        long now = System.currentTimeMillis();
        // уровень отправляется не чаще раза в 80 мс
        if (now - rmsState.element < 80) return;
        rmsState.element = now;
        // Negative levels are clamped to 0, so the script never receives a value below zero.
        float clean = rmsdB < 0 ? 0f : rmsdB;
        activity.evaluate("window.__went&&window.__went.level&&window.__went.level(" + requestId + "," + clean + ")");
    }

    @Override public void onBeginningOfSpeech() {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}

    @Override public void onResults(Bundle results) {
        try {
            ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // A missing hypothesis list still produces a successful result, with an empty texts
            // array.
            if (texts == null) texts = new ArrayList<>();
            JSONArray conf = new JSONArray();
            // When the bundle holds no confidence scores, conf is sent as an empty array.
            float[] scores = results.getFloatArray("confidence_scores");
            if (scores != null) {
                for (float s : scores) conf.put(s);
            }
            activity.sendSpeechResult(requestId, new JSONObject()
                .put("ok", true)
                .put("texts", new JSONArray(texts))
                .put("conf", conf));
        } catch (Throwable e) {
            // JSONObject.put declares the checked JSONException, and rethrow lets it leave this
            // callback without being wrapped.
            throw rethrow(e);
        }
    }

    @Override public void onPartialResults(Bundle partial) {
        if (partial == null) return;
        List<String> v = partial.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the first hypothesis is forwarded, and an empty or missing list sends nothing.
        String t = (v != null && !v.isEmpty()) ? v.get(0) : null;
        if (t == null) return;
        if (activity.speechRequestId != null && activity.speechRequestId == requestId) {
            // JSONObject.quote turns the text into a quoted, escaped string literal, so quotes or
            // line breaks in the speech cannot break the script call.
            activity.evaluate("window.__went&&window.__went.partial&&window.__went.partial(" + requestId + "," + JSONObject.quote(t) + ")");
        }
    }

    @Override public void onError(int error) {
        String msg;
        // Known codes map to fixed Russian messages, and both network codes share one message. Any
        // other code falls back to a generic message that contains the number.
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:               msg = "Микрофон не отвечает"; break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: msg = "Нет доступа к микрофону"; break;
            case SpeechRecognizer.ERROR_NETWORK:             msg = "Для распознавания нужна сеть"; break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:     msg = "Для распознавания нужна сеть"; break;
            case SpeechRecognizer.ERROR_NO_MATCH:            msg = "Не расслышал"; break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:     msg = "Распознавание занято"; break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:      msg = "Ничего не услышал"; break;
            default:                                         msg = "Ошибка распознавания (" + error + ")"; break;
        }
        try {
            // The numeric code is sent alongside the message, so codes that share a message or are
            // unmapped stay distinguishable.
            activity.sendSpeechResult(requestId, new JSONObject()
                .put("ok", false)
                .put("error", msg)
                .put("code", error));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override public void onEvent(int eventType, Bundle params) {}

    // пробрасывает исключение как есть, не оборачивая проверяемые
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
