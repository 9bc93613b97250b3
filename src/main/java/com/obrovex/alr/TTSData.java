/*
 * Reads text aloud through one shared static engine and one shared TTSPoint. startTTS creates the
 * engine. Once the engine initializes, it sets the rate from the stored preference and seeds the
 * point, and continueTTS then fetches and speaks each next passage. Pause is only a flag that
 * continueTTS checks. stopTTS shuts the engine down and nulls it, and every other method tests for
 * that null.
 */
package com.obrovex.alr;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

public class TTSData {
	public static TextToSpeech mTts;
	/**
	 * Filled in onInit; every speak and playSilence call passes this same map with one fixed
	 * utterance id.
	 */
	static HashMap<String, String> myHashAlarm = new HashMap<String, String>();

	static TTSPoint currentPoint = new TTSPoint();
	
	/**
	 * Rates are kept in hundredths, so 290 means a rate of 2.9.
	 */
	private static final int MAX_SPEED = 290;

	private static boolean paused;
	
	public static TTSPoint continueTTS() {
		// A completion that comes after stopTTS dropped the engine has nothing left to speak.
		if (mTts == null) {
			currentPoint.currentVisual = -1;
			return currentPoint;
		}

		// While paused the point is not advanced; a second of silence is queued instead.
		if (paused) {
			mTts.playSilence(1000, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
			return currentPoint;
		}
		
		AlApp.ourInstance.getNextPointTTS(currentPoint);
		// A currentVisual of 0 means getNextPointTTS left text to speak.
		if (currentPoint.currentVisual == 0) {
			currentPoint.currentVisual = currentPoint.speakStart;
			mTts.speak(currentPoint.text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);	
		}
		
		return currentPoint;
	}
	
	public static boolean decSpeed() {
		try {
			if (mTts != null && mTts.isSpeaking()) {
				// The low 16 bits hold the rate in hundredths and the high bits are kept. Example:
				// 100 (rate 1.0) becomes 90 (rate 0.9); at 10 nothing changes and false is
				// returned.
				int cs = PrefManager.getInt(R.string.Pref_TTS_speed);
				int cs0 = cs & 0xffff;
				if (cs0 > 10) {
					mTts.setSpeechRate((cs0 - 10) / (float) 100);
					PrefManager.setInt(R.string.Pref_TTS_speed, (cs & 0xffff0000) | (cs0 - 10));
					return true;
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean incSpeed() {
		try {
			if (mTts != null && mTts.isSpeaking()) {
				int cs = PrefManager.getInt(R.string.Pref_TTS_speed);
				int cs0 = cs & 0xffff;
				if (cs0 < MAX_SPEED) {
					mTts.setSpeechRate((cs0 + 10) / (float) 100);
					PrefManager.setInt(R.string.Pref_TTS_speed, (cs & 0xffff0000) | (cs0 + 10));
					return true;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean isPaused() {
		try {	
			if (mTts != null) {
				return paused;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;	
	}
	
	public  static boolean isSpeaking() {
		try {	
			if (mTts != null) {
				return mTts.isSpeaking();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;	
	}
	
	public static void pauseTTS() {
		try {	
			if (mTts != null) {
				paused ^= true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean startTTS(final AlReader3Activity activity){
		boolean res = false;
		
		paused = false;
		
        try {
			// Only a newly created engine yields true and switches the screen mode; an existing
			// engine is left as it is.
			if (mTts == null) {
		
				// onInit runs after startTTS returns, so the rate and start point are set there.
				mTts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
		            public void onInit(int status) {
		                if (status == TextToSpeech.SUCCESS) {
		                    mTts.setOnUtteranceCompletedListener(activity);
		                    
		                    int sp = PrefManager.getInt(R.string.Pref_TTS_speed) & 0xffff;
		                    
		                    // Out-of-range values, such as 0, fall back to a rate of 1.0.
		                    if (sp >= 10 && sp <= MAX_SPEED) {
		                    	mTts.setSpeechRate(sp/ (float) 100);
		                    } else {
		                    	mTts.setSpeechRate((float) 1);
		                    }
		                    
		                    myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
		                    myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "END MESSAGE");
		                    mTts.playSilence(300, TextToSpeech.QUEUE_FLUSH, myHashAlarm);

		                    // Both ends and currentVisual start one before the reading start
		                    // point.
		                    currentPoint.speakEnd = currentPoint.speakStart = AlApp.main_calc.getStartPoint() - 1;
		                	currentPoint.currentVisual = currentPoint.speakStart;
		                	
		                } else {
		                	mTts = null;
		                }
		            }
				});
				res = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        if (res) {
        	AlApp.setScreenMode(4);
        }
			
		return res;
	}
	
	public static void stopTTS() {
		try {
			// stop and shutdown run whenever an engine exists. The reference is always
			// dropped, and the screen mode is reset either way.
			if (mTts != null) {
			    mTts.stop();
			    mTts.shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    		mTts = null;
    		AlApp.setScreenMode(0);
	}
}
